/*
 * Shared base for the integration tests, which all run against one application on fixed local
 * ports with an in-memory H2 database in MySQL mode. Its static block runs once, when the first
 * subclass is initialized. It wipes target/test-data, writes the Nacos YAML, starts the
 * NacosStandIn and RocketMQStandIn servers, and sends one warm-up message. The helpers save a
 * script as a magic-api endpoint and execute it. They also open a cookie-keeping HTTP client that
 * does not follow redirects, and delete directory trees.
 */
package site.evviren.dframe;

import java.io.IOException;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Stream;

import nacos.NacosStandIn;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.common.message.Message;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.ssssssss.magicapi.core.model.ApiInfo;
import org.ssssssss.magicapi.core.model.Group;
import org.ssssssss.magicapi.core.service.MagicAPIService;
import org.ssssssss.magicapi.core.service.MagicResourceService;
import rocketmq.RocketMQStandIn;

/**
 * One program context for all tests, started against the Nacos stand-in and a real RocketMQ name server and
 * broker that this class starts first, on ports of their own.
 */
@SpringBootTest(classes = DframeApplication.class, webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT, properties = {
        "server.port=18080",
        "spring.datasource.url=jdbc:h2:mem:dframe;MODE=MySQL;DATABASE_TO_LOWER=TRUE;DB_CLOSE_DELAY=-1",
        "magic-api.resource.location=target/test-data/magic-api",
        "nacos.config.server-addr=127.0.0.1:18848",
        "dframe.rocketmq.name-server=127.0.0.1:19876",
        "dframe.websocket.servers.echo.port=18887",
        "dframe.websocket.servers.typed.port=18888",
        "dframe.websocket.servers.typed.listener=site.evviren.dframe.websocket.WebSocketTestListeners$TypedListener",
        "dframe.websocket.servers.named.port=18889",
        "dframe.websocket.servers.named.listener=site.evviren.dframe.websocket.WebSocketTestListeners$NamedListener",
        "dframe.websocket.servers.created.port=18890",
        "dframe.websocket.servers.created.listener=site.evviren.dframe.websocket.WebSocketTestListeners$CreatedListener",
        "dframe.websocket.servers.unknown.port=18891",
        "dframe.websocket.servers.unknown.listener=site.evviren.dframe.NoSuchListener",
        "plugins.codedepend.mavenurls=file:target/test-repo/"})
public abstract class DframeTestSupport {

    // Must match server.port in the annotation, since every HTTP helper builds its URLs from this
    // value.
    protected static final String BASE = "http://127.0.0.1:18080";
    // The path is laid out as group directory then data id under the directory served on port
    // 18848; NacosConfigTest edits this file to test refreshing.
    protected static final Path NACOS_CONFIG = Paths.get("target/test-data/nacos/DEFAULT_GROUP/dframe.yaml");

    static {
        try {
            // Clearing this tree first means each run starts with no saved magic-api scripts, no
            // old Nacos files and no old broker store.
            deleteTree(Paths.get("target/test-data"));
            Files.createDirectories(NACOS_CONFIG.getParent());
            // Yields dframe.sso.login pointing at BASE/nacos-login.html and sample.nested.key set
            // to value, which NacosConfigTest reads back.
            Files.writeString(NACOS_CONFIG, "dframe:\n  sso:\n    login: " + BASE + "/nacos-login.html\nsample:\n  nested:\n    key: value\n");
            new NacosStandIn(18848, Paths.get("target/test-data/nacos")).start();

            Path mq = Files.createDirectories(Paths.get("target/test-data/rocketmq"));
            Files.writeString(mq.resolve("namesrv.conf"), "listenPort=19876\nbindAddress=127.0.0.1\n");
            Files.writeString(mq.resolve("broker.conf"), Files.readString(Paths.get("stubs/rocketmq/broker.conf"))
                    .replace("listenPort=10911", "listenPort=20911").replace("127.0.0.1:9876", "127.0.0.1:19876")
                    .replace("target/rocketmq-store", "target/test-data/rocketmq/store"));
            new RocketMQStandIn(mq.resolve("namesrv.conf").toString(), mq.resolve("broker.conf").toString());
            // the first message creates the topic, so the program's consumer finds its route when it starts
            DefaultMQProducer producer = new DefaultMQProducer("dframe-test-warmup");
            producer.setNamesrvAddr("127.0.0.1:19876");
            producer.start();
            // the broker registers its routes with the name server shortly after it starts
            for (int attempt = 1; ; attempt++) {
                try {
                    producer.send(new Message("DframeTopic", "Warmup", "warmup".getBytes()));
                    break;
                } catch (MQClientException e) {
                    // Up to 30 attempts one second apart, about 30 seconds in all; the thirtieth
                    // failure rethrows its MQClientException.
                    if (attempt == 30) {
                        throw e;
                    }
                    Thread.sleep(1000);
                }
            }
            producer.shutdown();
        } catch (Exception e) {
            // An exception escaping a static initializer makes class initialization fail, so no
            // test in a subclass runs without these services.
            throw new IllegalStateException(e);
        }
    }

    @Autowired
    protected MagicResourceService resourceService;

    @Autowired
    protected MagicAPIService magicAPIService;

    /** Saves the script as an API of the group "test" and runs it the way a request would. */
    protected Object script(String body, Map<String, Object> context) {
        // Reuses the top-level group "test" if one exists, otherwise creates it under parent "0".
        // Either way the script's request path is /test/ followed by its name.
        Group group = apiGroup("test").orElseGet(() -> {
            Group g = new Group();
            g.setName("test");
            g.setPath("/test");
            g.setType("api");
            g.setParentId("0");
            resourceService.saveGroup(g);
            return g;
        });
        ApiInfo api = new ApiInfo();
        // A random UUID without dashes gives a name unique per call, so repeated or identical
        // scripts never overwrite each other.
        String name = "s" + UUID.randomUUID().toString().replace("-", "");
        api.setName(name);
        api.setPath("/" + name);
        api.setMethod("GET");
        api.setGroupId(group.getId());
        api.setScript(body);
        resourceService.saveFile(api);
        // Passes a mutable HashMap copy, because callers often hand in immutable Map.of contexts.
        return magicAPIService.execute("GET", "/test/" + name, new HashMap<>(context));
    }

    /** The top-level API group of that name. */
    protected Optional<Group> apiGroup(String name) {
        // Only direct children of the "api" tree are searched, and the first group with an equal
        // name wins.
        return resourceService.tree("api").getChildren().stream().map(node -> node.getNode())
                .filter(g -> name.equals(g.getName())).findFirst();
    }

    protected static HttpClient browser() {
        // Each call gets its own CookieManager, so sessions never carry across tests, and
        // redirects are not followed, so tests can read the Location header.
        return HttpClient.newBuilder().cookieHandler(new CookieManager()).followRedirects(HttpClient.Redirect.NEVER).build();
    }

    protected static HttpResponse<String> get(HttpClient client, String url) throws IOException, InterruptedException {
        return client.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
    }

    protected static void deleteTree(Path root) throws IOException {
        if (Files.exists(root)) {
            try (Stream<Path> paths = Files.walk(root)) {
                // Sorting paths in reverse order puts children before their parents, so each
                // directory is empty when deleted; a missing root does nothing.
                for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) {
                    Files.delete(path);
                }
            }
        }
    }
}
