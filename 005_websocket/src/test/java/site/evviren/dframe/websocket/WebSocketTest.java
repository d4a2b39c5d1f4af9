package site.evviren.dframe.websocket;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.ApplicationContext;
import org.springframework.test.util.ReflectionTestUtils;

import site.evviren.dframe.DframeTestSupport;

@ExtendWith(OutputCaptureExtension.class)
class WebSocketTest extends DframeTestSupport {

    @Autowired
    DFrameWebSocketManager manager;

    @Autowired
    ApplicationContext context;

    @Test
    void defaultListenerWelcomesAndEchoesAndClosingDropsSessionAndAudio() throws Exception {
        Client client = new Client(18887);
        assertThat(client.next()).isEqualTo("Welcome to DFrame WebSocket Server!");
        client.send("one");
        client.send("two");
        assertThat(client.next()).isEqualTo("DFrame Echo: one");
        assertThat(client.next()).isEqualTo("DFrame Echo: two");

        String clientId = manager.getSessionCache().getServerSessions("echo").keySet().iterator().next();
        manager.getDataCache().putAudioData("echo", clientId, 1, "chunk");
        client.closeBlocking();
        Thread.sleep(500);
        assertThat(manager.getSessionCache().getSessionCount("echo")).isZero();
        assertThat(manager.getDataCache().getAudioDataCount("echo", clientId)).isZero();
    }

    @Test
    void listenerIsTheBeanByTypeOrByNameOrANewAutowiredInstanceOrTheDefault() {
        assertThat(listener("typed")).isSameAs(context.getBean(WebSocketTestListeners.TypedListener.class));
        assertThat(listener("named")).isSameAs(context.getBean("namedListener"));
        assertThat(listener("created")).isInstanceOf(WebSocketTestListeners.CreatedListener.class);
        assertThat(((WebSocketTestListeners.CreatedListener) listener("created")).dataCache).isSameAs(manager.getDataCache());
        assertThat(listener("unknown")).isSameAs(context.getBean("dFrameDefaultWebSocketListener"));
        assertThat(listener("echo")).isSameAs(context.getBean("dFrameDefaultWebSocketListener"));
    }

    @Test
    void serversStopOnShutdown(CapturedOutput output) throws Exception {
        DFrameWebSocketProperties properties = new DFrameWebSocketProperties();
        DFrameWebSocketProperties.ServerConfig config = new DFrameWebSocketProperties.ServerConfig();
        config.setPort(18892);
        properties.setServers(Map.of("solo", config));
        DFrameWebSocketManager solo = new DFrameWebSocketManager(properties, new DFrameWebSocketSessionCache(),
                new DFrameWebSocketDataCache(), new DFrameDefaultWebSocketListener());
        solo.init();
        Client client = new Client(18892);
        assertThat(client.next()).startsWith("Welcome");
        solo.destroy();
        assertThat(output).contains("已停止 DFrame WebSocket 服务器: solo");
        assertThat(new Client(18892, false).isOpen()).isFalse();
    }

    @Test
    void aServerStartsAgainAtOnceOnThePortItsClosedConnectionsStillHold() throws Exception {
        for (int round = 1; round <= 2; round++) {
            DFrameWebSocketServer server = new DFrameWebSocketServer("again", 18893, new DFrameDefaultWebSocketListener(),
                    new DFrameWebSocketSessionCache(), new DFrameWebSocketDataCache());
            server.start();
            Thread.sleep(500);
            Client client = new Client(18893);
            assertThat(client.next()).startsWith("Welcome");
            client.closeBlocking();
            server.stop();
        }
    }

    private Object listener(String server) {
        return ReflectionTestUtils.getField(manager.getServer(server), "messageListener");
    }

    static class Client extends WebSocketClient {
        final BlockingQueue<String> received = new LinkedBlockingQueue<>();

        Client(int port) throws InterruptedException {
            this(port, true);
        }

        Client(int port, boolean expectOpen) throws InterruptedException {
            super(URI.create("ws://127.0.0.1:" + port));
            assertThat(connectBlocking(5, TimeUnit.SECONDS)).isEqualTo(expectOpen);
        }

        String next() throws InterruptedException {
            return received.poll(5, TimeUnit.SECONDS);
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
        }

        @Override
        public void onMessage(String message) {
            received.add(message);
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
        }

        @Override
        public void onError(Exception ex) {
        }
    }
}
