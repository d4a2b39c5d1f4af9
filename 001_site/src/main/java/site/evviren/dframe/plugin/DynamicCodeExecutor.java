/*
 * Exposes dependency loading, reflective construction and calls, Java source compilation and class
 * generation to magic-api scripts as the module "dynamiccode". Each public method only adapts its
 * arguments and hands the work to one of four injected collaborators. The dependency manager's
 * state is shared across calls: added coordinates stay registered, and its class loader, once
 * built, is reused. Methods that resolve classes by name, compile or generate first call
 * ensureClassLoader. Methods that already hold a Class or an object skip that step.
 */
package site.evviren.dframe.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.ssssssss.magicapi.core.annotation.MagicModule;
import org.ssssssss.script.annotation.Comment;

/**
 * magic-api 动态代码模块：加载依赖、反射调用、编译源码、生成类
 */
@MagicModule("dynamiccode")
public class DynamicCodeExecutor {

    /**
     * All four collaborators come in through the constructor and are never reassigned, so every
     * script call uses the same dependency set and compiler.
     */
    private final CodeBasedDependencyManager dependencyManager;
    private final DynamicJavaCompiler dynamicJavaCompiler;
    private final DynamicMethodInvoker dynamicMethodInvoker;
    private final ClassLoaderCompatibilityHelper compatibilityHelper;

    public DynamicCodeExecutor(CodeBasedDependencyManager dependencyManager,
                               DynamicJavaCompiler dynamicJavaCompiler,
                               DynamicMethodInvoker dynamicMethodInvoker,
                               ClassLoaderCompatibilityHelper compatibilityHelper) {
        this.dependencyManager = dependencyManager;
        this.dynamicJavaCompiler = dynamicJavaCompiler;
        this.dynamicMethodInvoker = dynamicMethodInvoker;
        this.compatibilityHelper = compatibilityHelper;
    }

    @Comment("从配置的Maven仓库加载依赖")
    public void loadDependency(@Comment("groupId") String groupId,
                               @Comment("artifactId") String artifactId,
                               @Comment("version") String version) throws CodeBasedDependencyManager.DependencyResolutionException {
        // The coordinate is registered before resolution, so loadDependencies resolves it together
        // with whatever the manager already holds.
        dependencyManager.addDependency(groupId, artifactId, version);
        try {
            dependencyManager.loadDependencies();
        } catch (CodeBasedDependencyManager.DependencyResolutionException e) {
            // 解析失败的依赖不留在管理器中，否则之后的每次加载都会失败
            dependencyManager.removeDependency(groupId, artifactId, version);
            // The original exception is rethrown unchanged after the cleanup, so callers still see
            // which coordinate failed through its sub-exceptions.
            throw e;
        }
    }

    @Comment("创建类的实例")
    public Object newInstance(@Comment("类名") String className,
                              @Comment("构造参数") List<Object> params) throws Exception {
        ensureClassLoader();
        // The list is copied first, and a null params list becomes an empty one, which selects the
        // no-argument constructor.
        return dynamicMethodInvoker.instantiateClass(className, toArrayList(params));
    }

    @Comment("创建类的实例（编译或生成得到的类）")
    public Object newInstance(@Comment("类") Class<?> clazz,
                              @Comment("构造参数") List<Object> params) throws Exception {
        // The class here was produced by compile or a generate method, so no class loader check is
        // made before constructing it.
        return dynamicMethodInvoker.instantiateClass(clazz, toArrayList(params));
    }

    @Comment("调用实例方法")
    public Object invoke(@Comment("对象") Object target, @Comment("方法名") String methodName,
                         @Comment("参数") List<Object> params) throws Exception {
        // A Long argument does not match an int parameter on this path, and the call throws
        // NoSuchMethodException, as the tests expect.
        return dynamicMethodInvoker.invokeInstanceMethod(target, methodName, toArrayList(params));
    }

    @Comment("调用静态方法")
    public Object invokeStatic(@Comment("类名") String className, @Comment("方法名") String methodName,
                               @Comment("参数") List<Object> params) throws Exception {
        ensureClassLoader();
        return dynamicMethodInvoker.invokeStaticMethod(className, methodName, toArrayList(params));
    }

    @Comment("调用方法，参数类型按类名兼容（对象来自不同类加载器时）")
    public Object invokeSafely(@Comment("对象") Object target, @Comment("方法名") String methodName,
                               @Comment("参数") List<Object> params) throws Exception {
        // Unlike the other call paths, the helper receives a plain Object[] built from the copied
        // list rather than the list itself.
        return compatibilityHelper.invokeMethodSafely(target, methodName, toArrayList(params).toArray());
    }

    @Comment("编译Java源码并加载类")
    public Class<?> compile(@Comment("类名") String className, @Comment("源码") String sourceCode) throws Exception {
        ensureClassLoader();
        // Returns the loaded Class, so scripts pass it to the Class overload of newInstance; a
        // syntax error comes back as DynamicJavaCompiler.CompilationException.
        return dynamicJavaCompiler.compileSource(className, sourceCode);
    }

    @Comment("按字符串实现生成接口实现类或子类")
    public Class<?> generateClass(@Comment("类名") String className, @Comment("接口或父类名") String targetName,
                                  @Comment("方法名 -> 构造表达式") Map<String, String> methodImplementations) throws Exception {
        ensureClassLoader();
        // Here the compiler decides between interface implementation and subclass; the tests pass
        // both an interface and an abstract class through this one entry.
        return dynamicJavaCompiler.generateClass(className, targetName, methodImplementations);
    }

    @Comment("按字符串实现生成接口实现类（目标必须是接口）")
    public Class<?> generateInterfaceImplementation(@Comment("类名") String className, @Comment("接口名") String interfaceName,
                                                    @Comment("方法名 -> 构造表达式") Map<String, String> methodImplementations) throws Exception {
        ensureClassLoader();
        // If the named target is a class rather than an interface, this throws
        // DynamicJavaCompiler.GenerationException.
        return dynamicJavaCompiler.generateInterfaceImplementationWithStrings(className, interfaceName, methodImplementations);
    }

    @Comment("按字符串实现生成子类（目标不能是接口）")
    public Class<?> generateSubclass(@Comment("类名") String className, @Comment("父类名") String superClassName,
                                     @Comment("方法名 -> 构造表达式") Map<String, String> methodImplementations) throws Exception {
        ensureClassLoader();
        return dynamicJavaCompiler.generateSubclassWithStrings(className, superClassName, methodImplementations);
    }

    @Comment("按拦截器对象生成接口实现类")
    public Class<?> generateInterfaceWithInterceptors(@Comment("类名") String className, @Comment("接口名") String interfaceName,
                                                      @Comment("方法名 -> 拦截器对象") Map<String, Object> interceptors) throws Exception {
        ensureClassLoader();
        // The map values here are interceptor objects rather than expression strings; any
        // interface method left out of the map is still generated but throws when called.
        return dynamicJavaCompiler.generateInterfaceImplementation(className, interfaceName, interceptors);
    }

    @Comment("按拦截器对象生成子类")
    public Class<?> generateSubclassWithInterceptors(@Comment("类名") String className, @Comment("父类名") String superClassName,
                                                     @Comment("方法名 -> 拦截器对象") Map<String, Object> interceptors) throws Exception {
        ensureClassLoader();
        return dynamicJavaCompiler.generateSubclass(className, superClassName, interceptors);
    }

    /**
     * 编译、生成与按类名加载都需要依赖管理器的类加载器，未加载过依赖时先建立它
     */
    private void ensureClassLoader() throws CodeBasedDependencyManager.DependencyResolutionException {
        // A null loader means nothing has been loaded yet. Once a loader exists, this check never
        // reloads, so within this class only loadDependency picks up newly added coordinates.
        if (dependencyManager.getClassLoader() == null) {
            dependencyManager.loadDependencies();
        }
    }

    /**
     * Every callee gets a fresh mutable ArrayList: a null list becomes empty, and an immutable
     * List.of("x") is copied into a new list.
     */
    private static ArrayList<Object> toArrayList(List<Object> params) {
        return params == null ? new ArrayList<>() : new ArrayList<>(params);
    }
}
