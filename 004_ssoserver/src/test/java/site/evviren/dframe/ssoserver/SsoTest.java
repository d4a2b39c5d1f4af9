package site.evviren.dframe.ssoserver;

import static org.assertj.core.api.Assertions.assertThat;

import cn.dev33.satoken.secure.SaSecureUtil;
import cn.dev33.satoken.sign.SaSignUtil;

import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.jdbc.core.JdbcTemplate;

import site.evviren.dframe.DframeTestSupport;

@ExtendWith(OutputCaptureExtension.class)
class SsoTest extends DframeTestSupport {

    static final String CLIENT_LOGIN = BASE + "/sso/login?back=" + BASE + "/";

    @Autowired
    JdbcTemplate jdbcTemplate;

    @BeforeEach
    void backOfficeUser() {
        jdbcTemplate.update("merge into sys_user(username, password) key(username) values (?, ?)", "admin", SaSecureUtil.sha256("admin-pw"));
    }

    @Test
    void ticketRoundTripFromClientThroughServerAndBack() throws Exception {
        HttpClient user = browser();
        assertThat(location(get(user, CLIENT_LOGIN))).startsWith(BASE + "/sso/auth?redirect=" + BASE + "/sso/login");
        assertThat(location(get(user, BASE + "/sso/auth?redirect=" + CLIENT_LOGIN))).isEqualTo(BASE + "/nacos-login.html");
        assertThat(get(user, BASE + "/sso/doLogin?name=admin&pwd=admin-pw").body()).contains("\"code\":200", "登录成功");

        String withTicket = location(get(user, BASE + "/sso/auth?redirect=" + CLIENT_LOGIN));
        assertThat(withTicket).contains("ticket=");
        HttpResponse<String> clientLogin = get(browser(), withTicket);
        assertThat(location(clientLogin)).isEqualTo(BASE + "/");
        assertThat(clientLogin.headers().firstValue("Set-Cookie")).hasValueSatisfying(cookie -> assertThat(cookie).startsWith("satoken="));
    }

    @Test
    void wrongPasswordIsRefusedWithTheScriptsCode() throws Exception {
        assertThat(get(browser(), BASE + "/sso/doLogin?name=admin&pwd=wrong").body()).contains("\"code\":401", "用户名或密码不正确");
    }

    @Test
    void redirectThatIsNotAllowedIsRefused() throws Exception {
        HttpClient user = loggedIn();
        HttpResponse<String> refused = get(user, BASE + "/sso/auth?redirect=http://evil.example/sso/login");
        assertThat(refused.statusCode()).isEqualTo(500);
        assertThat(refused.headers().firstValue("Location")).isEmpty();
    }

    @Test
    void h5RedirectUrlNeedsLoginAndAnswersSimpleOrTicketMode() throws Exception {
        String url = BASE + "/sso/getRedirectUrl?redirect=" + BASE + "/sso/login";
        assertThat(get(browser(), url + "&mode=simple").body()).contains("\"code\":401");
        HttpClient user = loggedIn();
        assertThat(get(user, url + "&mode=simple").body()).contains("\"data\":\"" + BASE + "/sso/login\"");
        assertThat(get(user, url).body()).contains("/sso/login?ticket=");
        assertThat(get(user, BASE + "/sso/getRedirectUrl?mode=simple&redirect=http://evil.example/").body()).contains("\"code\":500");
    }

    @Test
    void getDataAnswersOnlySignedRequests() throws Exception {
        assertThat(get(browser(), BASE + "/sso/getData?apiType=userinfo&loginId=7").statusCode()).isEqualTo(500);
        String signed = SaSignUtil.addSignParamsAndJoin(new HashMap<>(Map.of("apiType", "userinfo", "loginId", "7")));
        assertThat(get(browser(), BASE + "/sso/getData?" + signed).body()).contains("\"code\":200", "\"id\":\"7\"");
    }

    @Test
    void signoutLogsOutAndCallsTheClientsLogoutCall(CapturedOutput output) throws Exception {
        HttpClient user = loggedIn();
        get(browser(), location(get(user, BASE + "/sso/auth?redirect=" + CLIENT_LOGIN)));
        get(user, BASE + "/sso/signout?back=" + URLEncoder.encode(BASE + "/", StandardCharsets.UTF_8));
        assertThat(output).contains("调用客户端 logoutCall");
        assertThat(get(user, BASE + "/sso/getRedirectUrl?mode=simple&redirect=" + BASE + "/sso/login").body()).contains("\"code\":401");
    }

    @Test
    void clientLogoutLogsOut() throws Exception {
        HttpClient user = loggedIn();
        assertThat(location(get(user, BASE + "/sso/logout?back=" + BASE + "/"))).isEqualTo(BASE + "/");
        assertThat(get(user, BASE + "/sso/getRedirectUrl?mode=simple&redirect=" + BASE + "/sso/login").body()).contains("\"code\":401");
    }

    private HttpClient loggedIn() throws Exception {
        HttpClient user = browser();
        get(user, BASE + "/sso/doLogin?name=admin&pwd=admin-pw");
        return user;
    }

    private static String location(HttpResponse<String> response) {
        return response.headers().firstValue("Location").orElse("");
    }
}
