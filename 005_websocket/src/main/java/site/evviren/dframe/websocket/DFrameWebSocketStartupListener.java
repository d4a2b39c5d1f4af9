/*
 * Logs how many DFrame WebSocket servers the injected manager reports, once Spring Boot signals
 * the application is ready.
 */
package site.evviren.dframe.websocket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;

/**
 * DFrame WebSocket 启动监听器
 * 在Spring Boot启动完成后记录WebSocket服务器数量
 */
@Component
public class DFrameWebSocketStartupListener implements ApplicationListener<ApplicationReadyEvent> {

	private static final Logger log = LoggerFactory.getLogger(DFrameWebSocketStartupListener.class);

	/**
	 * Field injection: startup fails if no DFrameWebSocketManager bean exists.
	 */
	@Autowired
	private DFrameWebSocketManager serverManager;

	/**
	 * ApplicationReadyEvent fires after the context refresh and runners, so the count is read late
	 * in startup.
	 */
	@Override
	public void onApplicationEvent(ApplicationReadyEvent event) {
		// 这里只是记录启动完成的日志
		log.info("DFrame WebSocket servers initialized. Total servers: {}", serverManager.getServerCount());
	}
}
