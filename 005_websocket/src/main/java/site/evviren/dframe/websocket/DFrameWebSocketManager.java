/*
 * Starts and owns one WebSocket server for each entry in the configured server map. During Spring
 * init it walks that map, resolves the entry's listener class name to a listener instance, builds
 * a DFrameWebSocketServer with the shared session and data caches, starts it, and records it by
 * name. Every server shares the same two cache objects and tells its data apart by server name. On
 * shutdown each recorded server is stopped. Callers then look servers up by name or take a copy of
 * the whole map.
 */
package site.evviren.dframe.websocket;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

/**
 * DFrame WebSocket 管理器
 * 特性：
 * 1. 根据配置文件自动初始化多个 WebSocket 服务器实例
 * 2. 管理服务器的生命周期（启动、停止）
 * 3. 提供服务器访问接口
 * 4. 使用反射实例化用户自定义监听器
 */
public class DFrameWebSocketManager {
    
    private static final Logger log = LoggerFactory.getLogger(DFrameWebSocketManager.class);
    
    private final DFrameWebSocketProperties webSocketProperties;
    @Autowired
    private ApplicationContext applicationContext;
    private final DFrameWebSocketSessionCache sessionCache;
    private final DFrameWebSocketDataCache dataCache;
    private final DFrameDefaultWebSocketListener defaultWebSocketListener;
    
    // WebSocket 服务器实例映射：server-name -> DFrameWebSocketServer
    private final Map<String, DFrameWebSocketServer> servers = new HashMap<>();
    
    public DFrameWebSocketManager(
            DFrameWebSocketProperties webSocketProperties,
            DFrameWebSocketSessionCache sessionCache,
            DFrameWebSocketDataCache dataCache,
            DFrameDefaultWebSocketListener defaultWebSocketListener) {
        this.webSocketProperties = webSocketProperties;
        this.sessionCache = sessionCache;
        this.dataCache = dataCache;
        this.defaultWebSocketListener = defaultWebSocketListener;
    }
    
    /**
     * 初始化所有配置的 WebSocket 服务器
     */
    @PostConstruct
    public void init() {
        log.info("开始初始化 DFrame WebSocket 服务器...");
        
        // 检查配置是否正确加载
        if (webSocketProperties == null) {
            log.error("WebSocketProperties 为 null，配置未正确加载");
            return;
        }
        
        log.info("WebSocketProperties 加载成功: {}", webSocketProperties.getClass().getName());
        
        if (webSocketProperties.getServers() == null) {
            log.warn("webSocketProperties.getServers() 返回 null");
            return;
        }
        
        if (webSocketProperties.getServers().isEmpty()) {
            log.warn("没有配置任何 DFrame WebSocket 服务器，请检查 application.yml 配置");
            log.info("当前配置的服务器数量: 0");
            return;
        }
        
        log.info("找到 {} 个配置的 WebSocket 服务器", webSocketProperties.getServers().size());
        
        // Each entry is handled on its own: if its listener lookup or server start throws, the
        // error is logged and the loop goes on, and the failed name is never added to servers, so
        // getServerCount counts only the servers started here.
        webSocketProperties.getServers().forEach((serverName, config) -> {
            log.info("正在初始化服务器: {} -> 端口: {}, 监听器: {}", 
                    serverName, config.getPort(), config.getListener());
            
            try {
                // 创建监听器
                DFrameWebSocketListener listener = createListener(config.getListener());
                
                // 创建并启动服务器
                DFrameWebSocketServer server = new DFrameWebSocketServer(
                        serverName, 
                        config.getPort(), 
                        listener,
                        sessionCache,
                        dataCache
                );
                
                // In Java-WebSocket, start() launches the server on its own thread and returns at
                // once, which is why the server is recorded right after the call.
                server.start();
                servers.put(serverName, server);
                
                log.info("成功启动 DFrame WebSocket 服务器: {} 在端口: {}", serverName, config.getPort());
            } catch (Exception e) {
                log.error("启动 DFrame WebSocket 服务器失败: {}", serverName, e);
            }
        });
        
        log.info("DFrame WebSocket 服务器初始化完成，成功启动 {} 个服务器", servers.size());
    }
    
    /**
     * 销毁所有 WebSocket 服务器
     */
    @PreDestroy
    public void destroy() {
        log.info("正在关闭 {} 个 DFrame WebSocket 服务器", servers.size());
        
        // Stop failures are caught per server, so one server that throws does not keep the
        // remaining ones from being stopped.
        servers.forEach((name, server) -> {
            try {
                server.stop();
                log.info("已停止 DFrame WebSocket 服务器: {}", name);
            } catch (Exception e) {
                log.error("停止 DFrame WebSocket 服务器时出错: {}", name, e);
            }
        });
    }
    
    /**
     * 创建监听器实例
     * @param listenerClassName 监听器类名
     * @return 监听器实例
     */
    private DFrameWebSocketListener createListener(String listenerClassName) {
        log.debug("创建监听器: {}", listenerClassName);
        
        // A null, empty or whitespace-only setting selects the shared default listener without any
        // class loading.
        if (listenerClassName == null || listenerClassName.trim().isEmpty()) {
            log.info("使用默认 DFrame WebSocket 监听器");
            return defaultWebSocketListener;
        }
        
        // Lookup order: a container bean of the named type, then a bean whose name is the class's
        // simple name with its first letter lowered, then a new instance made with the no-argument
        // constructor and autowired. A class that is missing, or that fails to load or construct,
        // falls back to the default listener.
        try {
            // 加载类
            Class<?> listenerClass = Class.forName(listenerClassName);
            
            // 检查是否在 Spring 容器中已有实例
            String[] beanNames = applicationContext.getBeanNamesForType(listenerClass);
            // getBeanNamesForType also matches subclasses, so when several beans fit, the first
            // name returned is used.
            if (beanNames.length > 0) {
                // 如果在 Spring 容器中找到，使用容器中的实例（这样依赖注入才能生效）
                DFrameWebSocketListener listener = (DFrameWebSocketListener) applicationContext.getBean(beanNames[0]);
                log.info("从 Spring 容器获取监听器: {} (Bean名称: {})", listenerClassName, beanNames[0]);
                return listener;
            }
            
            // 如果不在容器中，尝试通过类名获取
            try {
                String simpleName = listenerClass.getSimpleName();
                // For a class named MyListener the candidate bean name is myListener. Any
                // exception in this inner block only skips the name lookup and moves on to direct
                // instantiation.
                String beanName = simpleName.substring(0, 1).toLowerCase() + simpleName.substring(1);
                if (applicationContext.containsBean(beanName)) {
                    DFrameWebSocketListener listener = (DFrameWebSocketListener) applicationContext.getBean(beanName);
                    log.info("从 Spring 容器按名称获取监听器: {}", beanName);
                    return listener;
                }
            } catch (Exception e) {
                log.debug("按名称获取 Bean 失败，尝试直接实例化");
            }
            
            // 如果在容器中找不到，手动创建实例并注入依赖
            DFrameWebSocketListener listener = (DFrameWebSocketListener) listenerClass.getDeclaredConstructor().newInstance();
            
            // 手动注入依赖
            try {
                // autowireBean fills the instance's injected fields and methods without
                // registering it as a bean, so a second server naming the same class gets its own
                // separate instance.
                applicationContext.getAutowireCapableBeanFactory().autowireBean(listener);
                log.info("手动注入依赖并实例化监听器: {}", listenerClassName);
            } catch (Exception e) {
                log.warn("手动注入依赖失败，监听器中的 @Autowired 将不会生效: {}", listenerClassName);
            }
            
            return listener;
        } catch (ClassNotFoundException e) {
            log.warn("监听器类未找到: {}, 使用默认监听器", listenerClassName);
            return defaultWebSocketListener;
        } catch (Exception e) {
            // This also catches a loaded class that does not implement DFrameWebSocketListener,
            // since the cast then throws ClassCastException, and a class with no accessible
            // no-argument constructor.
            log.error("创建监听器失败: {}", listenerClassName, e);
            return defaultWebSocketListener;
        }
    }
    
    /**
     * 获取指定名称的服务器
     * @param serverName 服务器名称
     * @return 服务器实例，不存在则返回 null
     */
    public DFrameWebSocketServer getServer(String serverName) {
        // Returns null for a name that was never configured or whose server failed to start.
        return servers.get(serverName);
    }
    
    /**
     * 获取所有服务器
     * @return 服务器映射
     */
    public Map<String, DFrameWebSocketServer> getServers() {
        // The copy lets callers change the returned map without adding or removing servers here,
        // but the server objects inside are the live ones.
        return new HashMap<>(servers);
    }
    
    /**
     * 获取服务器数量
     * @return 服务器数量
     */
    public int getServerCount() {
        return servers.size();
    }
    
    /**
     * 获取数据缓存对象
     * @return 数据缓存实例
     */
    public DFrameWebSocketDataCache getDataCache() {
        return dataCache;
    }
    
    /**
     * 获取会话缓存对象
     * @return 会话缓存实例
     */
    public DFrameWebSocketSessionCache getSessionCache() {
        return sessionCache;
    }
}
