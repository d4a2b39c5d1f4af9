/*
 * Wires the dynamic-code beans into Spring. One dependency manager is built from the configured
 * repository URLs. The method invoker, the Java compiler and the class-loader helper each receive
 * that manager, and the code executor takes all four. Because the manager comes from a singleton
 * factory, every bean here works on the same registered dependencies.
 */
package site.evviren.dframe.configuration;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import site.evviren.dframe.plugin.ClassLoaderCompatibilityHelper;
import site.evviren.dframe.plugin.CodeBasedDependencyManager;
import site.evviren.dframe.plugin.DynamicCodeExecutor;
import site.evviren.dframe.plugin.DynamicJavaCompiler;
import site.evviren.dframe.plugin.DynamicMethodInvoker;

@Configuration
public class CodeDependConfig {

    /**
     * Read from plugins.codedepend.mavenurls. With the empty default, the manager falls back to
     * its built-in repositories, since it treats both a null and an empty array that way.
     */
    @Value("${plugins.codedepend.mavenurls:}")
    String[] mavenurls;

    @Bean
    public CodeBasedDependencyManager codeBasedDependencyManager() {
        // getInstance returns a process-wide singleton, so these URLs take effect only if this
        // call is the one that creates it.
        return CodeBasedDependencyManager.getInstance(mavenurls);
    }

    @Bean
    public DynamicMethodInvoker dynamicMethodInvoker(CodeBasedDependencyManager codeBasedDependencyManager) {
        return new DynamicMethodInvoker(codeBasedDependencyManager);
    }

    @Bean
    public DynamicJavaCompiler dynamicJavaCompiler(CodeBasedDependencyManager codeBasedDependencyManager) {
        return new DynamicJavaCompiler(codeBasedDependencyManager);
    }

    @Bean
    public ClassLoaderCompatibilityHelper classLoaderCompatibilityHelper(CodeBasedDependencyManager codeBasedDependencyManager) {
        return new ClassLoaderCompatibilityHelper(codeBasedDependencyManager);
    }

    /**
     * The capitalized method name becomes the bean name, and the four collaborators are the beans
     * defined above.
     */
    @Bean
    public DynamicCodeExecutor DynamicCodeExecutor(
            CodeBasedDependencyManager dependencyManager,
            DynamicJavaCompiler dynamicJavaCompiler,
            DynamicMethodInvoker dynamicMethodInvoker,
            ClassLoaderCompatibilityHelper compatibilityHelper
    ) {
        return new DynamicCodeExecutor(
                dependencyManager,
                dynamicJavaCompiler,
                dynamicMethodInvoker,
                compatibilityHelper
        );
    }

}
