/*
 * Spring wiring for the WebSocket module. It binds the settings under the "dframe.websocket"
 * prefix into a properties object, creates the session cache, the data cache and the default
 * listener as singletons, and passes all four to the manager's constructor. The manager then
 * starts the configured servers in its own init callback, so nothing here opens a port.
 */
package site.evviren.dframe.websocket;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * DFrame WebSocket 配置类
 * 特性：
 * 1. 可以多实例化
 * 2. 通过 DFrameWebSocketProperties 配置动态设置
 * 3. 默认使用 DFrameWebSocketServer
 * 4. 可通过配置自定义监听器处理消息
 */
@Configuration
public class DFrameWebSocketConfigure {

    private static final Logger log = LoggerFactory.getLogger(DFrameWebSocketConfigure.class);

    @Bean
    @ConfigurationProperties(prefix = "dframe.websocket")
    public DFrameWebSocketProperties dFrameWebSocketProperties() {
        log.info("创建 DFrameWebSocketProperties Bean");
        return new DFrameWebSocketProperties();
    }

    /**
     * Spring resolves each parameter to the bean of that type defined below. The manager's
     * ApplicationContext field is not passed in here; it is injected afterwards, because the
     * returned object is still autowired by the container.
     */
    @Bean
    public DFrameWebSocketManager dFrameWebSocketManager(
            DFrameWebSocketProperties webSocketProperties,
            DFrameWebSocketSessionCache dFrameWebSocketSessionCache,
            DFrameWebSocketDataCache dFrameWebSocketDataCache,
            DFrameDefaultWebSocketListener dFrameDefaultWebSocketListener) {
        log.info("创建 DFrameWebSocketManager Bean");
        log.info("注入的 webSocketProperties: {}", webSocketProperties);
        log.info("servers 配置: {}", webSocketProperties.getServers());
        return new DFrameWebSocketManager(
                webSocketProperties,
                dFrameWebSocketSessionCache,
                dFrameWebSocketDataCache,
                dFrameDefaultWebSocketListener
        );
    }

    @Bean
    public DFrameWebSocketSessionCache dFrameWebSocketSessionCache() {
        log.info("创建 DFrameWebSocketSessionCache Bean");
        return new DFrameWebSocketSessionCache();
    }

    @Bean
    public DFrameWebSocketDataCache dFrameWebSocketDataCache() {
        log.info("创建 DFrameWebSocketDataCache Bean");
        return new DFrameWebSocketDataCache();
    }

    /**
     * The returned listener is also the fallback the manager uses whenever a server's listener
     * setting is blank or its class cannot be loaded or created.
     */
    @Bean
    public DFrameDefaultWebSocketListener dFrameDefaultWebSocketListener() {
        log.info("创建 DFrameDefaultWebSocketListener Bean");
        return new DFrameDefaultWebSocketListener();
    }

    @PostConstruct
    public void init() {
        log.info("DFrameWebSocketConfigure 初始化完成");
    }
}
