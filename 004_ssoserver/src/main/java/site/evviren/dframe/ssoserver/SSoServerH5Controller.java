/*
 * Returns the address a logged-in browser should go to next in the SSO flow. In simple mode it
 * returns the redirect itself after checking it. Otherwise it returns a URL built from the login
 * id, the client and the redirect. Any exception thrown in this controller comes back as an error
 * result that carries the exception message.
 */
package site.evviren.dframe.ssoserver;

import cn.dev33.satoken.sso.template.SaSsoUtil;
import cn.dev33.satoken.stp.StpUtil;
import cn.dev33.satoken.util.SaFoxUtil;
import cn.dev33.satoken.util.SaResult;

import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * H5 ticket 接口
 */
@RestController
public class SSoServerH5Controller {
    // 路由：获取 ticket 重定向地址
    @RequestMapping("/sso/getRedirectUrl")
    private Object getRedirectUrl(String redirect, String mode, String client) {

        // 判断是否登录，未登录返回 401
        if (!StpUtil.isLogin()) {
            // Without a session the call ends here with code 401, and the redirect is never
            // checked.
            return SaResult.code(401);
        }

        // 获取使用什么模式
        if ("simple".equals(mode)) {

            // 校验 redirect 合法性
            SaSsoUtil.checkRedirectUrl(SaFoxUtil.decoderUrl(redirect));

            // 直接返回 redirect
            return SaResult.data(redirect);
        } else {
            // 构建完整的 redirect，交由 SSO-Client 端发起请求
            String redirectUrl = SaSsoUtil.buildRedirectUrl(StpUtil.getLoginId(), client, redirect);
            return SaResult.data(redirectUrl);
        }

    }

    // 全局异常拦截
    @ExceptionHandler
    public SaResult handlerException(Exception e) {
        // A redirect rejected by checkRedirectUrl ends up here, and its message becomes the error
        // text.
        e.printStackTrace();
        return SaResult.error(e.getMessage());
    }

}
