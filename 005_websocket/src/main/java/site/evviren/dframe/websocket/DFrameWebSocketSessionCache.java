/*
 * Registry of open WebSocket connections, grouped first by server name and then by client id,
 * shared by every server the manager starts. Servers add an entry on open, find an id again by
 * comparing connection objects, and remove the entry on close. Readers get copies or counts rather
 * than the inner maps. The outer and inner maps are concurrent, because each server fires its
 * events on its own threads.
 */
package site.evviren.dframe.websocket;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.java_websocket.WebSocket;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DFrame WebSocket 会话缓存管理器
 * 特性：
 * 1. 管理每个 WebSocket 服务器下的会话
 * 2. 支持会话的添加、移除、查询
 * 3. 支持按服务器分组管理
 */
public class DFrameWebSocketSessionCache {
    
    private static final Logger log = LoggerFactory.getLogger(DFrameWebSocketSessionCache.class);
    
    // 会话缓存: server-name -> client-id -> WebSocket
    private final ConcurrentHashMap<String, ConcurrentHashMap<String, WebSocket>> sessionCache = new ConcurrentHashMap<>();
    
    /**
     * 添加会话
     * @param serverName 服务器名称
     * @param clientId 客户端ID
     * @param webSocket WebSocket连接
     */
    public void addSession(String serverName, String clientId, WebSocket webSocket) {
        // computeIfAbsent creates a server's inner map atomically on that server's first session.
        // Putting an id that is already present replaces its connection.
        sessionCache.computeIfAbsent(serverName, k -> new ConcurrentHashMap<>())
                   .put(clientId, webSocket);
        log.debug("[DFrame-{}] Added session: {}, total sessions: {}", 
                 serverName, clientId, getSessionCount(serverName));
    }
    
    /**
     * 移除会话
     * @param serverName 服务器名称
     * @param clientId 客户端ID
     */
    public void removeSession(String serverName, String clientId) {
        ConcurrentHashMap<String, WebSocket> serverSessions = sessionCache.get(serverName);
        if (serverSessions != null) {
            serverSessions.remove(clientId);
            log.debug("[DFrame-{}] Removed session: {}, remaining sessions: {}", 
                     serverName, clientId, getSessionCount(serverName));
        }
    }
    
    /**
     * 获取会话
     * @param serverName 服务器名称
     * @param clientId 客户端ID
     * @return WebSocket连接，不存在返回null
     */
    public WebSocket getSession(String serverName, String clientId) {
        ConcurrentHashMap<String, WebSocket> serverSessions = sessionCache.get(serverName);
        return serverSessions != null ? serverSessions.get(clientId) : null;
    }
    
    /**
     * 获取服务器的所有会话
     * @param serverName 服务器名称
     * @return 会话Map
     */
    public Map<String, WebSocket> getServerSessions(String serverName) {
        ConcurrentHashMap<String, WebSocket> serverSessions = sessionCache.get(serverName);
        // Returns a snapshot copy; an unknown server yields an empty map rather than null.
        return serverSessions != null ? new ConcurrentHashMap<>(serverSessions) : new ConcurrentHashMap<>();
    }
    
    /**
     * 根据WebSocket连接查找会话ID
     * @param serverName 服务器名称
     * @param webSocket WebSocket连接
     * @return 会话ID，未找到返回null
     */
    public String findSessionId(String serverName, WebSocket webSocket) {
        ConcurrentHashMap<String, WebSocket> serverSessions = sessionCache.get(serverName);
        if (serverSessions != null) {
            // This is a linear scan over all of that server's sessions, matched with equals, so
            // the cost grows with the number of connections. Because ids are unique keys, at most
            // one id is expected to point to a given connection.
            return serverSessions.entrySet().stream()
                    .filter(entry -> entry.getValue().equals(webSocket))
                    .map(Map.Entry::getKey)
                    .findFirst()
                    .orElse(null);
        }
        return null;
    }
    
    /**
     * 获取服务器会话数量
     * @param serverName 服务器名称
     * @return 会话数量
     */
    public int getSessionCount(String serverName) {
        ConcurrentHashMap<String, WebSocket> serverSessions = sessionCache.get(serverName);
        return serverSessions != null ? serverSessions.size() : 0;
    }
    
    /**
     * 清空服务器的所有会话
     * @param serverName 服务器名称
     */
    public void clearServerSessions(String serverName) {
        // The server's whole inner map is dropped; a later addSession for the same name starts a
        // new empty one.
        sessionCache.remove(serverName);
        log.info("[DFrame-{}] Cleared all sessions", serverName);
    }
    
    /**
     * 获取所有服务器名称及会话数量
     * @return 服务器会话数量统计
     */
    public Map<String, Integer> getAllSessionCounts() {
        // removeSession leaves empty inner maps in place, so a server whose clients have all left
        // still shows up here with a count of 0. Each count is read as the loop reaches that
        // server, so the total is not an atomic snapshot.
        Map<String, Integer> counts = new ConcurrentHashMap<>();
        sessionCache.forEach((serverName, sessions) -> {
            counts.put(serverName, sessions.size());
        });
        return counts;
    }
}
