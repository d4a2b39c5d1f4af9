/*
 * Gives the Sa-Token SSO server its allowed client address list. The list is read from the
 * magic-api script /ssocoinfig/getssoclient each time getAllowUrl is called.
 */
package site.evviren.dframe.ssoserver;

import cn.dev33.satoken.sso.template.SaSsoServerTemplate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.ssssssss.magicapi.core.service.MagicAPIService;

//SSO-Server 模板实现
@Component
public class SysSsoServerTemplate extends SaSsoServerTemplate {
    private final Logger log = LoggerFactory.getLogger(SysSsoServerTemplate.class);
    @Autowired
    MagicAPIService service;

    //获取允许的 SSO 客户端地址
    //通过 magic-api 接口读取，异常时返回空字符串
    @Override
    public String getAllowUrl() {
        String rs = "";
        try {
            Object value = service.invoke("/ssocoinfig/getssoclient", null);
            // A null script result makes toString throw. The catch then logs it and the empty
            // string is returned.
            rs = value.toString();
            log.info("allow SSO client: {" + rs + "}");
        } catch (Exception e) {
            log.error("配置allow url 异常： " + e);
        }
        return rs;
    }
}
