/*
 * Sends one text message synchronously through a producer picked by name from the producer map. An
 * unknown name is rejected with IllegalArgumentException before anything is sent. Any send failure
 * is logged by kind and then rethrown as a single RuntimeException, so a caller never gets a null
 * result.
 */
package site.evviren.dframe.rocketmq;

import java.util.Map;

import org.apache.rocketmq.client.exception.MQBrokerException;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.client.producer.SendResult;
import org.apache.rocketmq.common.message.Message;
import org.apache.rocketmq.remoting.exception.RemotingException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ProducerService {

	private final Logger logger = LoggerFactory.getLogger(ProducerService.class);

	@Autowired
	private Map<String, DefaultMQProducer> producers;

	public SendResult sendMessage(String producerName, String topic, String tag, String message) {
		DefaultMQProducer producer = producers.get(producerName);
		if (producer == null) {
			throw new IllegalArgumentException("Producer not found: " + producerName);
		}

		try {
			// getBytes() uses the platform default charset, which matches the decoding in
			// ConsumerService.
			Message msg = new Message(topic, tag, message.getBytes());

			return producer.send(msg);
		} catch (MQClientException e) {
			logger.error("客户端配置错误", e);
		} catch (RemotingException e) {
			logger.error("网络通信异常", e);
		} catch (InterruptedException e) {
			// Restoring the interrupt flag keeps the interrupt visible to code on this thread
			// after the exception propagates.
			Thread.currentThread().interrupt();
			logger.error("发送被中断", e);
		} catch (MQBrokerException e) {
			logger.error("Broker处理错误: {}", e.getErrorMessage(), e);
		} catch (Exception e) {
			logger.error("其他异常: {}", e.getMessage(), e);
		}

		// This line is reached only after a catch block runs; the cause is not attached, so the
		// details exist only in the log.
		throw new RuntimeException("消息发送失败");
	}
}
