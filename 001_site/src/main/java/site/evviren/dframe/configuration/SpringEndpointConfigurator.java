/*
 * Lets jakarta WebSocket endpoints be Spring beans. Spring hands its context to this component,
 * which keeps it in a static field. The container then asks the configurator for each endpoint
 * instance, which is looked up by type.
 */
package site.evviren.dframe.configuration;

import jakarta.websocket.server.ServerEndpointConfig;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Spring WebSocket端点配置器
 * 用于支持WebSocket端点的依赖注入
 */
@Component
public class SpringEndpointConfigurator extends ServerEndpointConfig.Configurator implements ApplicationContextAware {

    /**
     * Static, so configurator instances the container creates outside Spring still see the
     * context.
     */
    private static volatile ApplicationContext context;

    @Override
    public <T> T getEndpointInstance(Class<T> clazz) throws InstantiationException {
        return context.getBean(clazz);
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        context = applicationContext;
    }
}
