package site.evviren.dframe.ssoserver.config;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

//SSO-Server 组件扫描配置
@Configuration
@ComponentScan(basePackages = {"site.evviren.dframe.ssoserver"})
public class DframeSSOServerConfig {
}
