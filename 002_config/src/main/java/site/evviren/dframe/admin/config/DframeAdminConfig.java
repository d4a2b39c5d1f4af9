package site.evviren.dframe.admin.config;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * Scans all of site.evviren.dframe, so ApiAutoConfig and the other framework beans are registered.
 */
@Configuration
@ComponentScan(basePackages = {"site.evviren.dframe"})
public class DframeAdminConfig {
    
}
