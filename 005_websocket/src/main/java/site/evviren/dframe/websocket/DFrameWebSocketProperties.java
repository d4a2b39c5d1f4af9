package site.evviren.dframe.websocket;

import java.util.HashMap;
import java.util.Map;

/**
 * DFrame WebSocket 配置：dframe.websocket.servers.{name}.port / listener
 */
public class DFrameWebSocketProperties {

    // 服务器配置: server-name -> ServerConfig
    private Map<String, ServerConfig> servers = new HashMap<>();

    public Map<String, ServerConfig> getServers() {
        return servers;
    }

    public void setServers(Map<String, ServerConfig> servers) {
        this.servers = servers;
    }

    public static class ServerConfig {

        private int port;

        // 监听器类全名，为空时使用默认监听器
        private String listener;

        public int getPort() {
            return port;
        }

        public void setPort(int port) {
            this.port = port;
        }

        public String getListener() {
            return listener;
        }

        public void setListener(String listener) {
            this.listener = listener;
        }
    }
}
