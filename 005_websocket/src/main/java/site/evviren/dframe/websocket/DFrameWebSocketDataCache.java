package site.evviren.dframe.websocket;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DFrame WebSocket 数据缓存管理器
 * 特性：
 * 1. 缓存 WebSocket 业务数据
 * 2. 支持不同数据类型的缓存
 * 3. 提供数据访问和管理接口
 */
public class DFrameWebSocketDataCache {
    
    /**
     * All maps are ConcurrentHashMap, which rejects null keys and values. A null serverName,
     * dataKey, sessionKey, sequence or data throws NullPointerException instead of being stored.
     */
    private static final Logger log = LoggerFactory.getLogger(DFrameWebSocketDataCache.class);
    
    // 数据缓存: serverName -> dataKey -> Object
    private final ConcurrentHashMap<String, ConcurrentHashMap<String, Object>> dataCache = new ConcurrentHashMap<>();
    
    // 音频数据缓存: serverName -> sessionKey -> sequence -> audioData
    private final ConcurrentHashMap<String, ConcurrentHashMap<String, ConcurrentHashMap<Integer, String>>> audioDataCache = new ConcurrentHashMap<>();
    
    /**
     * 存入数据
     * @param serverName 服务器名称
     * @param dataKey 数据键
     * @param data 数据对象
     */
    public void put(String serverName, String dataKey, Object data) {
        // The per-server map is created on first put. An existing value under the same key is
        // replaced.
        dataCache.computeIfAbsent(serverName, k -> new ConcurrentHashMap<>())
                .put(dataKey, data);
        log.debug("[DFrame-{}] Put data with key: {}", serverName, dataKey);
    }
    
    /**
     * 获取数据
     * @param serverName 服务器名称
     * @param dataKey 数据键
     * @return 数据对象，不存在返回null
     */
    public Object get(String serverName, String dataKey) {
        ConcurrentHashMap<String, Object> serverData = dataCache.get(serverName);
        Object result = serverData != null ? serverData.get(dataKey) : null;
        log.debug("[DFrame-{}] Get data with key: {}, found: {}", serverName, dataKey, result != null);
        return result;
    }
    
    /**
     * 移除数据
     * @param serverName 服务器名称
     * @param dataKey 数据键
     */
    public void remove(String serverName, String dataKey) {
        ConcurrentHashMap<String, Object> serverData = dataCache.get(serverName);
        if (serverData != null) {
            serverData.remove(dataKey);
            log.debug("[DFrame-{}] Removed data with key: {}", serverName, dataKey);
        }
    }
    
    /**
     * 清空服务器的所有数据
     * @param serverName 服务器名称
     */
    public void clearServerData(String serverName) {
        // This drops both the generic data and the audio data for the server. Maps obtained
        // earlier through the getters are copies and keep their contents.
        dataCache.remove(serverName);
        audioDataCache.remove(serverName);
        log.info("[DFrame-{}] Cleared all data", serverName);
    }
    
    /**
     * 获取服务器的所有数据
     * @param serverName 服务器名称
     * @return 数据Map
     */
    public Map<String, Object> getServerData(String serverName) {
        ConcurrentHashMap<String, Object> serverData = dataCache.get(serverName);
        // This returns a copy, so changes to the result never reach the cache. An unknown server
        // gives an empty map, not null.
        return serverData != null ? new ConcurrentHashMap<>(serverData) : new ConcurrentHashMap<>();
    }
    
    // ====== 音频数据缓存方法 ======
    
    /**
     * 缓存音频数据片段
     * @param serverName 服务器名称
     * @param sessionKey 会话键
     * @param sequence 序列号
     * @param audioData 音频数据
     */
    public void putAudioData(String serverName, String sessionKey, Integer sequence, String audioData) {
        // The server and session maps are created on demand. A repeated sequence number overwrites
        // the earlier fragment.
        audioDataCache.computeIfAbsent(serverName, k -> new ConcurrentHashMap<>())
                .computeIfAbsent(sessionKey, k -> new ConcurrentHashMap<>())
                .put(sequence, audioData);
        log.debug("[DFrame-{}] Put audio data for session: {}, sequence: {}", serverName, sessionKey, sequence);
    }
    
    /**
     * 获取音频数据片段
     * @param serverName 服务器名称
     * @param sessionKey 会话键
     * @param sequence 序列号
     * @return 音频数据，不存在返回null
     */
    public String getAudioData(String serverName, String sessionKey, Integer sequence) {
        ConcurrentHashMap<String, ConcurrentHashMap<Integer, String>> serverAudioData = audioDataCache.get(serverName);
        if (serverAudioData != null) {
            ConcurrentHashMap<Integer, String> sessionData = serverAudioData.get(sessionKey);
            if (sessionData != null) {
                return sessionData.get(sequence);
            }
        }
        return null;
    }
    
    /**
     * 获取会话的所有音频数据
     * @param serverName 服务器名称
     * @param sessionKey 会话键
     * @return 序列号到音频数据的映射
     */
    public Map<Integer, String> getSessionAudioData(String serverName, String sessionKey) {
        ConcurrentHashMap<String, ConcurrentHashMap<Integer, String>> serverAudioData = audioDataCache.get(serverName);
        if (serverAudioData != null) {
            ConcurrentHashMap<Integer, String> sessionData = serverAudioData.get(sessionKey);
            // The copy is not ordered by sequence. Callers that reassemble fragments must sort the
            // keys themselves.
            return sessionData != null ? new ConcurrentHashMap<>(sessionData) : new ConcurrentHashMap<>();
        }
        return new ConcurrentHashMap<>();
    }
    
    /**
     * 移除特定序列号的音频数据
     * @param serverName 服务器名称
     * @param sessionKey 会话键
     * @param sequence 序列号
     */
    public void removeAudioData(String serverName, String sessionKey, Integer sequence) {
        ConcurrentHashMap<String, ConcurrentHashMap<Integer, String>> serverAudioData = audioDataCache.get(serverName);
        if (serverAudioData != null) {
            ConcurrentHashMap<Integer, String> sessionData = serverAudioData.get(sessionKey);
            if (sessionData != null) {
                // Removing the last fragment leaves an empty session map, which getAudioDataCount
                // reports as 0.
                sessionData.remove(sequence);
                log.debug("[DFrame-{}] Removed audio data for session: {}, sequence: {}", serverName, sessionKey, sequence);
            }
        }
    }
    
    /**
     * 清空会话的所有音频数据
     * @param serverName 服务器名称
     * @param sessionKey 会话键
     */
    public void clearSessionAudioData(String serverName, String sessionKey) {
        ConcurrentHashMap<String, ConcurrentHashMap<Integer, String>> serverAudioData = audioDataCache.get(serverName);
        if (serverAudioData != null) {
            // DFrameWebSocketServer.onClose calls this with the connection's clientId. Audio
            // stored under that clientId as sessionKey is discarded when the client disconnects.
            serverAudioData.remove(sessionKey);
            log.info("[DFrame-{}] Cleared all audio data for session: {}", serverName, sessionKey);
        }
    }
    
    /**
     * 获取会话的音频数据数量
     * @param serverName 服务器名称
     * @param sessionKey 会话键
     * @return 音频数据条数
     */
    public int getAudioDataCount(String serverName, String sessionKey) {
        ConcurrentHashMap<String, ConcurrentHashMap<Integer, String>> serverAudioData = audioDataCache.get(serverName);
        if (serverAudioData != null) {
            ConcurrentHashMap<Integer, String> sessionData = serverAudioData.get(sessionKey);
            return sessionData != null ? sessionData.size() : 0;
        }
        return 0;
    }
}
