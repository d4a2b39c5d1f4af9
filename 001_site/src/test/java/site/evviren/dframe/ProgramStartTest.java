/*
 * Confirms that one application context holds beans of every listed type. Also confirms the
 * WebSocket manager counts five servers, one for each dframe.websocket.servers entry in
 * DframeTestSupport, the "unknown" entry with its nonexistent listener class included. The startup
 * listener, fired by hand, must log that total.
 */
package site.evviren.dframe;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.ApplicationContext;

import site.evviren.dframe.admin.config.ApiAutoConfig;
import site.evviren.dframe.commet.NacosConfig;
import site.evviren.dframe.configuration.ScriptAuthorizationInterceptor;
import site.evviren.dframe.configuration.SpringEndpointConfigurator;
import site.evviren.dframe.plugin.DynamicCodeExecutor;
import site.evviren.dframe.rocketmq.ConsumerService;
import site.evviren.dframe.rocketmq.ProducerService;
import site.evviren.dframe.ssoclient.SSoClientController;
import site.evviren.dframe.ssoserver.SsoServerController;
import site.evviren.dframe.ssoserver.SysSsoServerTemplate;
import site.evviren.dframe.websocket.DFrameWebSocketManager;
import site.evviren.dframe.websocket.DFrameWebSocketStartupListener;

@ExtendWith(OutputCaptureExtension.class)
class ProgramStartTest extends DframeTestSupport {

    @Autowired
    ApplicationContext context;

    @Test
    void everyPartIsInTheOneProgram(CapturedOutput output) throws Exception {
        for (Class<?> part : new Class<?>[] {ScriptAuthorizationInterceptor.class, NacosConfig.class, DynamicCodeExecutor.class,
                SSoClientController.class, ApiAutoConfig.class, ProducerService.class, ConsumerService.class,
                SsoServerController.class, SysSsoServerTemplate.class, DFrameWebSocketManager.class}) {
            // Labels each failure with the type's simple name, so a missing bean is easy to
            // identify.
            assertThat(context.getBeanNamesForType(part)).as(part.getSimpleName()).isNotEmpty();
        }
        assertThat(context.getBean(DFrameWebSocketManager.class).getServerCount()).isEqualTo(5);
        // The listener is invoked directly with a null event, and only its log line is checked in
        // the captured output.
        context.getBean(DFrameWebSocketStartupListener.class).onApplicationEvent(null);
        assertThat(output).contains("DFrame WebSocket servers initialized. Total servers: 5");
        // SpringEndpointConfigurator is registered, so JSR-356 endpoints get the Spring bean
        assertThat(new SpringEndpointConfigurator().getEndpointInstance(ProducerService.class))
                .isSameAs(context.getBean(ProducerService.class));
    }
}
