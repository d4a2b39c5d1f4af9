/*
 * Checks that NacosConfig returns YAML from the Nacos server as nested maps, both from Java and
 * from a script importing nacosconfig. Also checks that the SSO login redirect follows a later
 * edit to that YAML without a restart.
 */
package site.evviren.dframe;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Files;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import site.evviren.dframe.commet.NacosConfig;

class NacosConfigTest extends DframeTestSupport {

    @Autowired
    NacosConfig nacosConfig;

    @Test
    void getconfigReturnsTheYamlHeldInNacos() {
        Properties properties = nacosConfig.getconfig("dframe.yaml", "DEFAULT_GROUP");
        // The nested YAML key comes back as nested maps, not as a dotted key such as
        // sample.nested.key.
        assertThat(properties.get("sample")).isEqualTo(Map.of("nested", Map.of("key", "value")));
        assertThat(script("import nacosconfig;\nreturn nacosconfig.getconfig('dframe.yaml', 'DEFAULT_GROUP').sample.nested.key", Map.of()))
                .isEqualTo("value");
    }

    @Test
    void ssoLoginPageComesFromNacosAndIsRefreshed() throws Exception {
        assertThat(get(browser(), BASE + "/sso/auth").headers().firstValue("Location")).contains(BASE + "/nacos-login.html");

        String original = Files.readString(NACOS_CONFIG);
        try {
            Files.writeString(NACOS_CONFIG, original.replace("nacos-login.html", "changed-login.html"));
            String location = "";
            // Polls up to 100 times 300 ms apart, about 30 seconds, until the redirect shows the
            // edited page.
            for (int i = 0; i < 100 && !location.endsWith("changed-login.html"); i++) {
                Thread.sleep(300);
                location = get(browser(), BASE + "/sso/auth").headers().firstValue("Location").orElse("");
            }
            assertThat(location).isEqualTo(BASE + "/changed-login.html");
        } finally {
            // Restores the original YAML even when the assertion fails, so other tests see the
            // original login page.
            Files.writeString(NACOS_CONFIG, original);
        }
    }
}
