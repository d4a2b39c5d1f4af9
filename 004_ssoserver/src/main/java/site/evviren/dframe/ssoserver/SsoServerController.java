/*
 * Wires up the SSO server. Three paths are forwarded to the Sa-Token processor, and /sso/auth logs
 * the redirect before it runs the auth step. configSso installs the callbacks that the processor
 * calls later: login is handed to the magic-api script /system/security/login, and ticket pushes
 * to clients go out as GET requests through Forest. Users who are not logged in are redirected to
 * the configured login page. /sso/getData checks the request signature before it answers.
 */
package site.evviren.dframe.ssoserver;

import cn.dev33.satoken.context.SaHolder;
import cn.dev33.satoken.sign.SaSignUtil;
import cn.dev33.satoken.sso.config.SaSsoServerConfig;
import cn.dev33.satoken.sso.processor.SaSsoServerProcessor;
import cn.dev33.satoken.util.SaResult;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.alibaba.nacos.api.config.annotation.NacosValue;
import com.dtflys.forest.Forest;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.ModelAndView;
import org.ssssssss.magicapi.core.service.MagicAPIService;

/*
  SsoServerController
  位于SSO-Server的统一认证和鉴权控制器
 */
@RestController
public class SsoServerController {
    private final Logger log = LoggerFactory.getLogger(SsoServerController.class);
    @Autowired
    MagicAPIService service;

    /**
     * With autoRefreshed, a change made in Nacos updates this field. The notLoginView lambda reads
     * the field on every call, so it sees the new value.
     */
    @NacosValue(value = "${dframe.sso.login:http://localhost:5173/#/login}", autoRefreshed = true)
    private String loginpage;

    //SSO-Server端：处理所有SSO相关请求
    @RequestMapping({"/sso/doLogin", "/sso/checkTicket", "/sso/signout"})
    public Object ssoRequest() {
        // dister() chooses the handler from the current request path, so it serves doLogin,
        // checkTicket and signout from one method.
        return SaSsoServerProcessor.instance.dister();
    }

    //SSO-Server端：认证地址
    @RequestMapping("/sso/auth")
    public Object ssoAuth() {
        String redirect = SaHolder.getRequest().getParam("redirect");
        log.info("login from :{" + redirect + "}");

        return SaSsoServerProcessor.instance.ssoAuth();
    }

    /**
     * Spring calls this injected method while it builds the bean, so the callbacks are set on the
     * shared config object before the processor uses them.
     */
    @Autowired
    private void configSso(SaSsoServerConfig ssoServer) {
        log.info(ssoServer.toString());
        // 未登录的视图
        ssoServer.notLoginView = () -> new ModelAndView("redirect:" + loginpage);

        // 登录处理函数
        ssoServer.doLoginHandle = (name, pwd) -> {
            try {

                String code = SaHolder.getRequest().getParam("code");
                String uuid = SaHolder.getRequest().getParam("uuid");
                log.debug(SaHolder.getRequest().getSource().toString());
                log.debug("code is : " + code);
                Map<String, Object> params = new HashMap<>();
                // The handler receives only name and pwd, so code and uuid are read from the
                // current request and sent with them as the JSON body of the script call.
                JSONObject bodyparam = JSONUtil.createObj().set("username", name).set("password", pwd).set("code", code).set("uuid", uuid);
                params.put("body", bodyparam);
                Object value = service.execute("POST", "/system/security/login", params);
                // A String result counts as success and is returned as data. Any other result must
                // parse to an object whose values array holds a code and then a payload. For
                // example, values [500, x] gives code 500, message "error" and data x.
                if (value instanceof String) {
                    return SaResult.ok("登录成功！").setData(value);
                } else {
                    JSONObject returnobj = JSONUtil.parseObj(value);
                    return new SaResult(Integer.parseInt(returnobj.getJSONArray("values").get(0).toString()), "error", returnobj.getJSONArray("values").get(1));
                }
            } catch (Exception e) {
                // Any failure, including a result that does not have that shape, is logged and
                // answered with a generic login failure.
                log.error("登录过程异常", e);
                return SaResult.error("登录失败！");
            }
        };

        // 配置：向 Client 端推送 ticket 码
        ssoServer.sendHttp = (url) -> {
            try {
                log.info("------ 发起请求：" + url);
                String resStr = Forest.get(url)
                        .executeAsString();

                log.info("------ 请求结果：" + resStr);
                return resStr;
            } catch (Exception e) {
                e.printStackTrace();
                // The exception stays inside this callback, and the push returns null instead of a
                // response body.
                return null;
            }
        };
    }

    // 获取用户数据
    @RequestMapping("/sso/getData")
    public SaResult getData(String apiType, String loginId) {
        log.info("---------------- 获取数据 ----------------");
        log.info("apiType=" + apiType);
        log.info("loginId=" + loginId);

        // 校验签名合法性
        SaSignUtil.checkRequest(SaHolder.getRequest());

        // This line is reached only when checkRequest did not throw.
        return SaResult.ok().set("id", loginId).set("name", "LinXiaoYu").set("sex", "女").set("age", 18);
    }
}
