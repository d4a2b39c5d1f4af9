/*
 * Declares the RocketMQProperties bean and turns each producer entry into a started
 * DefaultMQProducer. The producers are exposed as a map keyed by entry name, which ProducerService
 * looks up at send time. Started producers are recorded so the shutdown hook can stop them.
 */
package site.evviren.dframe.rocketmq;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javax.annotation.PreDestroy;

import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class MQProducerConfig {

	private final Logger logger = LoggerFactory.getLogger(MQProducerConfig.class);

	private final List<DefaultMQProducer> startedProducers = new CopyOnWriteArrayList<>();

	/**
	 * MQConsumerConfig receives this same instance, so producers and consumers read one name
	 * server address.
	 */
	@Bean
	public RocketMQProperties rocketMQProperties() {
		return new RocketMQProperties();
	}

	@Bean
	public Map<String, DefaultMQProducer> mqProducers(RocketMQProperties properties) {
		Map<String, RocketMQProperties.ProducerConfig> producerConfigs = properties.getProducers();

		return producerConfigs.entrySet().stream()
				.collect(Collectors.toMap(Map.Entry::getKey,
						entry -> createProducer(entry.getValue(), properties.getNameServer())));
	}

	private DefaultMQProducer createProducer(RocketMQProperties.ProducerConfig config, String nameServer) {
		DefaultMQProducer producer = new DefaultMQProducer(config.getGroup());
		producer.setNamesrvAddr(nameServer);
		producer.setVipChannelEnabled(false);
		// A send waits up to 10000 ms, and a failed synchronous send is retried 5 times, for up to
		// 6 attempts.
		producer.setSendMsgTimeout(10000);
		producer.setRetryTimesWhenSendFailed(5);
		// When a broker answers with a store status other than OK, the retry goes to a different
		// broker.
		producer.setRetryAnotherBrokerWhenNotStoreOK(true);

		try {
			producer.start();
			// As with the consumers, a producer is recorded only after it starts, and a failure
			// here aborts the whole map bean.
			startedProducers.add(producer);
			logger.info("Producer started: " + config.getGroup());
			return producer;
		} catch (Exception e) {
			throw new RuntimeException("Failed to start producer: " + config.getGroup(), e);
		}
	}

	/**
	 * Stops every producer started here when the context closes, as MQConsumerConfig does for
	 * its consumers.
	 */
	@PreDestroy
	public void shutdownProducers() {
		startedProducers.forEach(DefaultMQProducer::shutdown);
	}
}
