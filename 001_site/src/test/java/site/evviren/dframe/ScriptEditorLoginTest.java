/*
 * Exercises the script editor's login against the api_user table. A seeded row must log in through
 * HTTP and get its stored token in the magic-token header. A wrong password and an unknown token
 * are refused with the shown messages. ScriptAuthorizationInterceptor must resolve users by token,
 * and after refreshToken only the new token is accepted.
 */
package site.evviren.dframe;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import cn.hutool.crypto.digest.DigestUtil;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.ssssssss.magicapi.core.context.MagicUser;
import org.ssssssss.magicapi.core.exception.MagicLoginException;

import site.evviren.dframe.configuration.ScriptAuthorizationInterceptor;

class ScriptEditorLoginTest extends DframeTestSupport {

    @Autowired
    JdbcTemplate jdbcTemplate;

    @Autowired
    ScriptAuthorizationInterceptor interceptor;

    @Test
    void editorLoginTokenLookupRefreshAndRefusals() throws Exception {
        // The password column holds the MD5 hex digest of the plain password, and the token column
        // is what a successful login hands back.
        jdbcTemplate.update("insert into api_user(username, password, token) values (?, ?, ?)", "editor", DigestUtil.md5Hex("editor-pw"), "first-token");

        HttpResponse<String> login = login("editor-pw");
        assertThat(login.headers().firstValue("magic-token")).contains("first-token");
        assertThat(login("wrong").body()).contains("用户名或密码不正确");
        assertThat(post("/magic/web/user", "", "bad-token").body()).contains("token无效");

        MagicUser user = interceptor.getUserByToken("first-token");
        assertThat(user.getUsername()).isEqualTo("editor");
        // refreshToken writes a new token to the row, so it is read back through JDBC rather than
        // from the user object.
        interceptor.refreshToken(user);
        String refreshed = jdbcTemplate.queryForObject("select token from api_user where username = 'editor'", String.class);
        assertThat(refreshed).isNotEqualTo("first-token");
        assertThat(interceptor.getUserByToken(refreshed).getUsername()).isEqualTo("editor");
        // The replaced token no longer resolves and now throws MagicLoginException.
        assertThatThrownBy(() -> interceptor.getUserByToken("first-token")).isInstanceOf(MagicLoginException.class);
    }

    private HttpResponse<String> login(String password) throws Exception {
        // Login sends an empty magic-token header, since no token exists before logging in.
        return post("/magic/web/login", "username=editor&password=" + password, "");
    }

    private static HttpResponse<String> post(String path, String form, String token) throws Exception {
        // A fresh client without cookies per request; the token header is always sent, and the
        // body is form-urlencoded.
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(BASE + path)).header("magic-token", token)
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
    }
}
