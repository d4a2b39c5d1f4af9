package site.evviren.dframe.websocket;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;

/**
 * DFrame WebSocket 监听器接口
 * 定义WebSocket事件的处理方法
 */
public interface DFrameWebSocketListener {

    /**
     * 处理连接建立事件
     * @param serverName 服务器名称
     * @param conn WebSocket连接
     * @param handshake 握手信息
     */
    void onOpen(String serverName, WebSocket conn, ClientHandshake handshake) throws Exception;

    /**
     * 处理连接关闭事件
     * @param serverName 服务器名称
     * @param conn WebSocket连接
     * @param code 关闭代码
     * @param reason 关闭原因
     * @param remote 是否由远程关闭
     */
    void onClose(String serverName, WebSocket conn, int code, String reason, boolean remote) throws Exception;

    /**
     * 处理消息接收事件
     * @param serverName 服务器名称
     * @param conn WebSocket连接
     * @param message 收到的消息
     */
    void onMessage(String serverName, WebSocket conn, String message) throws Exception;

    /**
     * 处理错误事件
     * @param serverName 服务器名称
     * @param conn WebSocket连接
     * @param ex 异常信息
     */
    void onError(String serverName, WebSocket conn, Exception ex) throws Exception;
}
