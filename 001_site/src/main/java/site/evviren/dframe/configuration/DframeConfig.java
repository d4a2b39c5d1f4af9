package site.evviren.dframe.configuration;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * 配置域扫描
 */
@Configuration
@ComponentScan( basePackages = {"site.evviren.dframe"})
public class DframeConfig {
}
