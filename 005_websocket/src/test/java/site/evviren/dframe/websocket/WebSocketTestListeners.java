package site.evviren.dframe.websocket;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.context.annotation.Bean;

/** Listener classes named in the test configuration, one for each way the manager finds a listener. */
@TestConfiguration
public class WebSocketTestListeners {

    /** Found as a bean of its type. */
    public static class TypedListener extends DFrameDefaultWebSocketListener {
    }

    /** Not a bean of its type; a bean named "namedListener" stands for it. */
    public static class NamedListener extends DFrameDefaultWebSocketListener {
    }

    /** Not a bean: created by the manager, its fields autowired. */
    public static class CreatedListener extends DFrameDefaultWebSocketListener {
        @Autowired
        DFrameWebSocketDataCache dataCache;
    }

    @Bean
    TypedListener typedListener() {
        return new TypedListener();
    }

    @Bean
    DFrameWebSocketListener namedListener() {
        return new DFrameDefaultWebSocketListener();
    }
}
