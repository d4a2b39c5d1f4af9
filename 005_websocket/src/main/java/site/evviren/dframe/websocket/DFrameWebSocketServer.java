/*
 * One named Java-WebSocket server bound to a port on all local addresses. The library calls its
 * event methods, and each one keeps the shared caches in step before handing the event to the
 * configured listener, with the server name attached. A connection is registered under a generated
 * client id when it opens, and that id is found again by searching the session cache. On close the
 * session and any audio data stored under that id are dropped. Exceptions thrown by the listener
 * are logged and swallowed, so they never reach the library's event thread.
 */
package site.evviren.dframe.websocket;

import java.net.InetSocketAddress;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DFrame WebSocket 服务器
 * 基于 Java-WebSocket 库实现，支持多实例和自定义监听器
 */
public class DFrameWebSocketServer extends WebSocketServer {
    
    private static final Logger log = LoggerFactory.getLogger(DFrameWebSocketServer.class);
    
    private final String serverName;
    private final DFrameWebSocketListener messageListener;
    private final DFrameWebSocketSessionCache sessionCache;
    private final DFrameWebSocketDataCache dataCache;
    
    public DFrameWebSocketServer(String serverName, int port, 
                               DFrameWebSocketListener messageListener,
                               DFrameWebSocketSessionCache sessionCache,
                               DFrameWebSocketDataCache dataCache) {
        // InetSocketAddress built from a port alone uses the wildcard address, so the server
        // accepts connections on every interface.
        super(new InetSocketAddress(port));
        // lets a restart bind the port while connections just closed on it are in TIME_WAIT
        setReuseAddr(true);
        this.serverName = serverName;
        this.messageListener = messageListener;
        this.sessionCache = sessionCache;
        this.dataCache = dataCache;
    }
    
    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        String clientId = generateClientId(conn);
        sessionCache.addSession(serverName, clientId, conn);
        
        log.info("[DFrame-{}] Client connected: {} - {}", serverName, clientId, 
                conn.getRemoteSocketAddress().getAddress().getHostAddress());
        
        // 调用自定义监听器
        if (messageListener != null) {
            try {
                messageListener.onOpen(serverName, conn, handshake);
            } catch (Exception ex) {
                log.error("[DFrame-{}] Open listener exception", serverName, ex);
            }
        }
    }
    
    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        // The id is null if the connection was never registered here; cleanup is then skipped, but
        // the close is still logged and passed to the listener.
        String clientId = findClientId(conn);
        if (clientId != null) {
            sessionCache.removeSession(serverName, clientId);
            // Audio data is cleared under the client id used as the session key, so only audio
            // stored under that same id is removed when the client disconnects.
            dataCache.clearSessionAudioData(serverName, clientId);
        }
        
        log.info("[DFrame-{}] Client disconnected: {} - {}", serverName, clientId, reason);
        
        // 调用自定义监听器
        if (messageListener != null) {
            try {
                messageListener.onClose(serverName, conn, code, reason, remote);
            } catch (Exception ex) {
                log.error("[DFrame-{}] Close listener exception", serverName, ex);
            }
        }
    }
    
    @Override
    public void onMessage(WebSocket conn, String message) {
        String clientId = findClientId(conn);
        log.debug("[DFrame-{}] Received message from {}: {}", serverName, clientId, message);
        
        // 调用自定义监听器
        if (messageListener != null) {
            try {
                messageListener.onMessage(serverName, conn, message);
            } catch (Exception ex) {
                log.error("[DFrame-{}] Message listener exception", serverName, ex);
            }
        }
    }
    
    @Override
    public void onError(WebSocket conn, Exception ex) {
        // Java-WebSocket may pass a null connection for errors tied to no client, such as a bind
        // failure; the lookup then finds no match and the id is null.
        String clientId = findClientId(conn);
        log.error("[DFrame-{}] WebSocket error for client {}: {}", serverName, clientId, ex.getMessage());
        
        // 调用自定义监听器
        if (messageListener != null) {
            try {
                messageListener.onError(serverName, conn, ex);
            } catch (Exception e) {
                log.error("[DFrame-{}] Error listener exception", serverName, e);
            }
        }
    }
    
    @Override
    public void onStart() {
        log.info("[DFrame-{}] WebSocket server started on port: {}", serverName, getPort());
        // Java-WebSocket measures this interval in seconds: a connection that has not answered a
        // ping within about that time is closed as lost.
        setConnectionLostTimeout(100);
    }
    
    /**
     * 生成客户端ID
     * @param conn WebSocket连接
     * @return 客户端ID
     */
    private String generateClientId(WebSocket conn) {
        return conn.getRemoteSocketAddress().toString() + "-" + System.currentTimeMillis();
    }
    
    /**
     * 查找客户端ID
     * @param conn WebSocket连接
     * @return 客户端ID
     */
    private String findClientId(WebSocket conn) {
        return sessionCache.findSessionId(serverName, conn);
    }
    
    /**
     * 获取服务器名称
     * @return 服务器名称
     */
    public String getServerName() {
        return serverName;
    }
    
    /**
     * 获取数据缓存
     * @return 数据缓存
     */
    public DFrameWebSocketDataCache getDataCache() {
        return dataCache;
    }
    
    /**
     * 获取会话缓存
     * @return 会话缓存
     */
    public DFrameWebSocketSessionCache getSessionCache() {
        return sessionCache;
    }
}
