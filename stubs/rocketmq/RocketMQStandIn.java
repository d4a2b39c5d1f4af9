/*
 * Launcher for a real RocketMQ name server and broker (rocketmq-namesrv / rocketmq-broker from Maven Central,
 * the client's version) in one JVM on 127.0.0.1, with the settings of rocketmq.properties beside this file.
 * Topics are created automatically when first sent to.
 * Start: mvn -q test-compile exec:java -Dexec.mainClass=rocketmq.RocketMQStandIn
 */
package rocketmq;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import org.apache.rocketmq.broker.BrokerController;
import org.apache.rocketmq.common.BrokerConfig;
import org.apache.rocketmq.common.MixAll;
import org.apache.rocketmq.common.namesrv.NamesrvConfig;
import org.apache.rocketmq.namesrv.NamesrvController;
import org.apache.rocketmq.remoting.netty.NettyClientConfig;
import org.apache.rocketmq.remoting.netty.NettyServerConfig;
import org.apache.rocketmq.store.config.MessageStoreConfig;

public class RocketMQStandIn {

    private final NamesrvController namesrv;
    private final BrokerController broker;

    public RocketMQStandIn(Properties settings) throws Exception {
        NettyServerConfig namesrvNetty = new NettyServerConfig();
        NamesrvConfig namesrvConfig = new NamesrvConfig();
        MixAll.properties2Object(part(settings, "namesrv."), namesrvNetty);
        MixAll.properties2Object(part(settings, "namesrv."), namesrvConfig);
        namesrv = new NamesrvController(namesrvConfig, namesrvNetty);

        BrokerConfig brokerConfig = new BrokerConfig();
        NettyServerConfig brokerNetty = new NettyServerConfig();
        MessageStoreConfig storeConfig = new MessageStoreConfig();
        MixAll.properties2Object(part(settings, "broker."), brokerConfig);
        MixAll.properties2Object(part(settings, "broker."), brokerNetty);
        MixAll.properties2Object(part(settings, "store."), storeConfig);
        storeConfig.setStorePathCommitLog(Paths.get(storeConfig.getStorePathRootDir(), "commitlog").toString());
        broker = new BrokerController(brokerConfig, brokerNetty, new NettyClientConfig(), storeConfig);
    }

    public static void main(String[] args) throws Exception {
        RocketMQStandIn standIn = new RocketMQStandIn(settings(args.length > 0 ? args[0] : "stubs/rocketmq/rocketmq.properties"));
        Runtime.getRuntime().addShutdownHook(new Thread(standIn::stop));
        standIn.start();
        System.out.println("RocketMQ name server and broker started");
        Thread.currentThread().join();
    }

    public static Properties settings(String file) throws IOException {
        Properties settings = new Properties();
        try (InputStream in = Files.newInputStream(Paths.get(file))) {
            settings.load(in);
        }
        return settings;
    }

    public void start() throws Exception {
        if (!namesrv.initialize() || !broker.initialize()) {
            throw new IllegalStateException("RocketMQ name server or broker failed to initialize");
        }
        namesrv.start();
        broker.start();
    }

    public void stop() {
        broker.shutdown();
        namesrv.shutdown();
    }

    private static Properties part(Properties settings, String prefix) {
        Properties part = new Properties();
        settings.stringPropertyNames().stream().filter(key -> key.startsWith(prefix))
                .forEach(key -> part.setProperty(key.substring(prefix.length()), settings.getProperty(key)));
        return part;
    }
}
