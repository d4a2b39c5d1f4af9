package site.evviren.dframe.rocketmq;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * RocketMQ 配置：dframe.rocketmq.*
 */
@ConfigurationProperties(prefix = "dframe.rocketmq")
public class RocketMQProperties {

	private String nameServer;

	private Map<String, ProducerConfig> producers = new HashMap<>();

	private Map<String, ConsumerConfig> consumers = new HashMap<>();

	public String getNameServer() {
		return nameServer;
	}

	public void setNameServer(String nameServer) {
		this.nameServer = nameServer;
	}

	public Map<String, ProducerConfig> getProducers() {
		return producers;
	}

	public void setProducers(Map<String, ProducerConfig> producers) {
		this.producers = producers;
	}

	public Map<String, ConsumerConfig> getConsumers() {
		return consumers;
	}

	public void setConsumers(Map<String, ConsumerConfig> consumers) {
		this.consumers = consumers;
	}

	public static class ProducerConfig {

		private String group;

		public String getGroup() {
			return group;
		}

		public void setGroup(String group) {
			this.group = group;
		}
	}

	public static class ConsumerConfig {

		private String group;

		private String topic;

		private List<String> tags;

		public String getGroup() {
			return group;
		}

		public void setGroup(String group) {
			this.group = group;
		}

		public String getTopic() {
			return topic;
		}

		public void setTopic(String topic) {
			this.topic = topic;
		}

		public List<String> getTags() {
			return tags;
		}

		public void setTags(List<String> tags) {
			this.tags = tags;
		}
	}
}
