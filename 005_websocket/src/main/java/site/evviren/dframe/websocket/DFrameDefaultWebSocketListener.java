/*
 * Default fallback handler for socket events: on connect it greets the client with a fixed welcome
 * text, each text message is echoed back with the prefix "DFrame Echo: ", and close and error
 * events are only logged together with the server name.
 */
package site.evviren.dframe.websocket;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 默认的 DFrame WebSocket 监听器
 * 特性：
 * 1. 实现 DFrameWebSocketListener 接口
 * 2. 提供默认的消息处理逻辑
 * 3. 作为用户自定义监听器的回退实现
 */
@Component
public class DFrameDefaultWebSocketListener implements DFrameWebSocketListener {

    private static final Logger log = LoggerFactory.getLogger(DFrameDefaultWebSocketListener.class);

    @Override
    public void onOpen(String serverName, WebSocket conn, ClientHandshake handshake) {
        log.info("[DFrame-{}] Default listener - Client connected", serverName);
        // 默认行为：发送欢迎消息
        conn.send("Welcome to DFrame WebSocket Server!");
    }

    @Override
    public void onClose(String serverName, WebSocket conn, int code, String reason, boolean remote) {
        log.info("[DFrame-{}] Default listener - Client disconnected: {}", serverName, reason);
        // 默认行为：记录日志
    }

    @Override
    public void onMessage(String serverName, WebSocket conn, String message) {
        // The echo goes only to the sending connection, so "ping" comes back as "DFrame Echo:
        // ping". When a server has no listener configured, or its listener cannot be created, the
        // manager hands this same instance to that server, so it keeps no state for any one
        // server.
        log.info("[DFrame-{}] Default listener - Received message: {}", serverName, message);
        // 默认行为：简单回显
        conn.send("DFrame Echo: " + message);
    }

    @Override
    public void onError(String serverName, WebSocket conn, Exception ex) {
        log.error("[DFrame-{}] Default listener - WebSocket error", serverName, ex);
        // 默认行为：记录错误日志
    }
}
