/*
 * Launcher for a real RocketMQ name server and broker (rocketmq-namesrv / rocketmq-broker from Maven Central,
 * the client's version), started in one JVM through their own start classes with the settings in
 * namesrv.conf and broker.conf beside this file (127.0.0.1, a small store).
 * Start: mvn -q test-compile exec:java -Dexec.mainClass=rocketmq.RocketMQStandIn
 */
package rocketmq;

import org.apache.rocketmq.broker.BrokerController;
import org.apache.rocketmq.broker.BrokerStartup;
import org.apache.rocketmq.namesrv.NamesrvController;
import org.apache.rocketmq.namesrv.NamesrvStartup;

public class RocketMQStandIn {

    private final NamesrvController namesrv;
    private final BrokerController broker;

    public RocketMQStandIn(String namesrvConf, String brokerConf) {
        if (System.getProperty("rocketmq.home.dir") == null && System.getenv("ROCKETMQ_HOME") == null) {
            System.setProperty("rocketmq.home.dir", "stubs/rocketmq");
        }
        namesrv = NamesrvStartup.main0(new String[] {"-c", namesrvConf});
        broker = BrokerStartup.start(BrokerStartup.createBrokerController(new String[] {"-c", brokerConf}));
    }

    public static void main(String[] args) throws InterruptedException {
        RocketMQStandIn standIn = new RocketMQStandIn("stubs/rocketmq/namesrv.conf", "stubs/rocketmq/broker.conf");
        Runtime.getRuntime().addShutdownHook(new Thread(standIn::stop));
        Thread.currentThread().join();
    }

    public void stop() {
        BrokerStartup.shutdown(broker);
        NamesrvStartup.shutdown(namesrv);
    }
}
