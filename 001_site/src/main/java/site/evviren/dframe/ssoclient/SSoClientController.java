/*
 * Exposes three HTTP endpoints for the single sign-on client (login, logout, and the server's
 * logout callback), each logging the call and then handing it to Sa-Token's SSO client processor.
 * Spring calls configSso once when it wires this bean, so that the processor's requests to the SSO
 * server go out as Forest GETs.
 */
package site.evviren.dframe.ssoclient;

import cn.dev33.satoken.sso.config.SaSsoClientConfig;
import cn.dev33.satoken.sso.processor.SaSsoClientProcessor;

import com.dtflys.forest.Forest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 单点登录
 */
@RestController
public class SSoClientController {

	private final Logger log = LoggerFactory.getLogger(SSoClientController.class);

	/** 单点登入地址 (处理 sso 登录流程) */
	@RequestMapping("/sso/login")
	public Object ssoLogin() {
		log.info("**********调用客户端 login ");
		return SaSsoClientProcessor.instance.ssoLogin();
	}

	/** 客户端单点注销地址 */
	@RequestMapping("/sso/logout")
	public Object ssoLogout() {
		log.info("**********调用客户端 logout ");
		return SaSsoClientProcessor.instance.ssoLogout();
	}

	/** 单点注销回调 */
	@RequestMapping("/sso/logoutCall")
	public Object ssoLogoutCall() {
		log.info("**********调用客户端 logoutCall ");
		return SaSsoClientProcessor.instance.ssoLogoutCall();
	}

	/** HTTP 模式：向 SSO-Server 校验 ticket、发起注销 */
	@Autowired
	private void configSso(SaSsoClientConfig ssoClient) {
		// Each call blocks until the server answers, and the response body becomes the string the
		// processor reads.
		ssoClient.sendHttp = url -> Forest.get(url).executeAsString();
	}
}
