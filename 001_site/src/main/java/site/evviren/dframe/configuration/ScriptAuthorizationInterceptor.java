/*
 * Backs magic-api's login and token checks with the api_user table through JdbcTemplate. login
 * hashes the password with MD5 and matches both username and hash, and getUserByToken matches the
 * stored token. Both lookups build the MagicUser from the id, username and token columns of the
 * first matching row. refreshToken stores a new random UUID as that user's token.
 */
package site.evviren.dframe.configuration;

import cn.hutool.crypto.digest.DigestUtil;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;
import org.ssssssss.magicapi.core.context.MagicUser;
import org.ssssssss.magicapi.core.exception.MagicLoginException;
import org.ssssssss.magicapi.core.interceptor.AuthorizationInterceptor;

/**
 * magic-api授权拦截器
 */
@Component
public class ScriptAuthorizationInterceptor implements AuthorizationInterceptor {

    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * 是否需要登录
     */
    @Override
    public boolean requireLogin() {
        // Returning true tells magic-api that a login is required.
        return true;
    }

    /**
     * 根据token获取用户
     */
    @Override
    public MagicUser getUserByToken(String token) throws MagicLoginException {
        List<Map<String, Object>> mapList = jdbcTemplate.queryForList("select * from api_user where token=?", token);
        if (!mapList.isEmpty()) {
            Map<String, Object> apiuser = mapList.get(0);
            // Only the first row is used when several rows share the token, and a null id,
            // username or token column makes toString throw NullPointerException.
            return new MagicUser(apiuser.get("id").toString(), apiuser.get("username").toString(), apiuser.get("token").toString());
        }
        throw new MagicLoginException("token无效");

    }

    /**
     * 用户登录
     */
    @Override
    public MagicUser login(String username, String password) throws MagicLoginException {
        // The password column must hold the lowercase hex MD5 of the plain password, 32 hex
        // characters, for the query to match.
        String dbpassword = DigestUtil.md5Hex(password);
        List<Map<String, Object>> mapList = jdbcTemplate.queryForList("select * from api_user where username=? and password=?", username, dbpassword);
        if (!mapList.isEmpty()) {
            Map<String, Object> apiuser = mapList.get(0);
            return new MagicUser(apiuser.get("id").toString(), apiuser.get("username").toString(), apiuser.get("token").toString());
        }
        throw new MagicLoginException("用户名或密码不正确");
    }

    /**
     * 更新用户token
     */
    @Override
    public void refreshToken(MagicUser user) {
        String token = UUID.randomUUID().toString();
        // The row is matched by username, so every row with that username receives the same new
        // token.
        jdbcTemplate.update("update api_user set token =? where username = ?", token, user.getUsername());
    }
}
