package site.evviren.dframe.rocketmq;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.List;

import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.client.producer.SendStatus;
import org.apache.rocketmq.common.message.MessageExt;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

import site.evviren.dframe.DframeTestSupport;

class RocketMQTest extends DframeTestSupport {

    @Autowired
    ProducerService producerService;

    @Autowired
    ConsumerService consumerService;

    @Autowired
    JdbcTemplate jdbcTemplate;

    @Test
    void subscribedTagsReachTheOnMessageScriptOthersDoNot() throws Exception {
        for (String tag : new String[] {"TagA", "TagB", "TagC"}) {
            assertThat(producerService.sendMessage("default", "DframeTopic", tag, "hello " + tag).getSendStatus()).isEqualTo(SendStatus.SEND_OK);
        }
        List<String> received = List.of();
        for (int i = 0; i < 200 && received.size() < 2; i++) {
            Thread.sleep(300);
            received = jdbcTemplate.queryForList("select tags from mq_message where content like 'hello Tag%' order by tags", String.class);
        }
        Thread.sleep(2000);
        assertThat(jdbcTemplate.queryForList("select tags from mq_message where content like 'hello Tag%' order by tags", String.class))
                .containsExactly("TagA", "TagB");
        assertThat(jdbcTemplate.queryForObject("select count(*) from mq_message where topic = 'DframeTopic' and msg_id is not null", Integer.class))
                .isEqualTo(2);
    }

    @Test
    void messageTheScriptFailsOnIsLeftForRedelivery() {
        MessageExt tooLong = new MessageExt();
        tooLong.setTags("TagA");
        tooLong.setBody("x".repeat(4001).getBytes());
        assertThat(consumerService.processMessages(List.of(tooLong), "DframeTopic")).isEqualTo(ConsumeConcurrentlyStatus.RECONSUME_LATER);
    }

    @Test
    void unknownProducerIsRefused() {
        assertThatThrownBy(() -> producerService.sendMessage("nobody", "DframeTopic", "TagA", "x"))
                .isInstanceOf(IllegalArgumentException.class).hasMessage("Producer not found: nobody");
    }
}
