/*
 * Builds one started push consumer for each entry in the consumer settings and exposes them as a
 * bean map under the same keys. Each consumer subscribes to its topic with its tags and passes
 * every batch to ConsumerService along with the configured topic. Each consumer that starts is
 * recorded in a shared list, which the shutdown hook walks when the context closes.
 */
package site.evviren.dframe.rocketmq;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javax.annotation.PreDestroy;

import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import org.apache.rocketmq.common.consumer.ConsumeFromWhere;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class MQConsumerConfig {

	private final Logger logger = LoggerFactory.getLogger(MQConsumerConfig.class);

	private final List<DefaultMQPushConsumer> startedConsumers = new CopyOnWriteArrayList<>();

	@Bean
	public Map<String, DefaultMQPushConsumer> mqConsumers(RocketMQProperties properties,
			ConsumerService consumerService) {
		Map<String, RocketMQProperties.ConsumerConfig> consumerConfigs = properties.getConsumers();

		// Consumers start while the stream runs, so the first one that fails aborts the bean, and
		// any consumers already started stay in startedConsumers.
		return consumerConfigs.entrySet().stream()
				.collect(Collectors.toMap(Map.Entry::getKey,
						entry -> createConsumer(entry.getValue(), properties.getNameServer(), consumerService)));
	}

	private DefaultMQPushConsumer createConsumer(RocketMQProperties.ConsumerConfig config, String nameServer,
			ConsumerService consumerService) {
		DefaultMQPushConsumer consumer = new DefaultMQPushConsumer(config.getGroup());
		consumer.setNamesrvAddr(nameServer);
		// The first-offset rule only applies to a group with no stored position; a known group
		// resumes where it stopped.
		consumer.setConsumeFromWhere(ConsumeFromWhere.CONSUME_FROM_FIRST_OFFSET);

		try {
			// Tags are joined into RocketMQ's tag expression, so ["A","B"] becomes "A || B" and
			// matches either tag.
			consumer.subscribe(config.getTopic(), String.join(" || ", config.getTags()));
			consumer.registerMessageListener((MessageListenerConcurrently) (msgs, context) -> {
				return consumerService.processMessages(msgs, config.getTopic());
			});
			consumer.start();
			// A consumer is recorded only after start() returns, so the shutdown hook touches only
			// started consumers.
			startedConsumers.add(consumer);
			logger.info("Consumer started: " + config.getGroup() + " for topic: " + config.getTopic());
			return consumer;
		} catch (Exception e) {
			// Wrapping the checked client exception lets it escape the toMap lambda.
			throw new RuntimeException("Failed to start consumer: " + config.getGroup(), e);
		}
	}

	/**
	 * Stops every consumer started here when the context closes, also when a later consumer
	 * failed to start and so the start itself fails.
	 */
	@PreDestroy
	public void shutdownConsumers() {
		startedConsumers.forEach(DefaultMQPushConsumer::shutdown);
	}
}
