/*
 * Hands each batch of RocketMQ messages to the magic-api script at "/mq/onmessage", one message at
 * a time, passing the body, id, tags and topic as parameters. Each message is logged at debug
 * level and the script's result at info level. The batch is reported as consumed only when every
 * message got through, and the first exception stops the loop for the rest of the batch.
 */
package site.evviren.dframe.rocketmq;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.common.message.MessageExt;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.ssssssss.magicapi.core.service.MagicAPIService;

@Service
public class ConsumerService {

    private final Logger logger = LoggerFactory.getLogger(ConsumerService.class);

    @Autowired
    MagicAPIService service;
    
    /**
     * The status covers the whole batch, so on redelivery the messages before a failing one may
     * reach the script a second time.
     */
    public ConsumeConcurrentlyStatus processMessages(List<MessageExt> msgs, String topic) {
        for (MessageExt msg : msgs) {
            try {
                logger.debug("\n======= 收到消息 =======");
                logger.debug("主题: " + topic);
                logger.debug("标签: " + msg.getTags());
                logger.debug("内容: " + new String(msg.getBody()));
                logger.debug("消息ID: " + msg.getMsgId());

                // 实现消息处理逻辑
                Map<String,Object> params = new HashMap<String,Object>();
                // The body is decoded with the platform default charset, the same one
                // ProducerService uses to encode it.
                params.put("content", new String(msg.getBody()));
                params.put("id", msg.getMsgId());
                params.put("tags", msg.getTags());
                params.put("topic", topic);
                
                // The script sees the four values under the names content, id, tags and topic.
                Object value = service.invoke("/mq/onmessage", params);
                
                logger.info("调用onMessage结束："+ value.toString());
                
                logger.debug("========================\n");
            } catch (Exception e) {
                logger.error("Process MQ Message Exception", e);
                // A script that throws or returns null fails the batch, and RocketMQ redelivers it
                // later.
                return ConsumeConcurrentlyStatus.RECONSUME_LATER;
            }
        }
        return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
    }
}
