/*
 * Compiles Java source strings in memory with the JDK's javac and defines the results in the
 * dependency manager's class loader, and also builds classes at runtime with ByteBuddy whose
 * methods delegate to supplied objects or to a StringMethodExecutor. For compilation,
 * compileSource puts one StringJavaFileObject into compilationUnits, builds a classpath from
 * java.class.path plus the loader's file URLs, and runs javac through CustomJavaFileManager, which
 * stores each class file's bytes in compiledClasses when javac closes its stream. The stored bytes
 * are then defined by reflective calls to ClassLoader.defineClass, top-level class first.
 * compilationUnits is emptied after every compile, while compiledClasses keeps growing. Classes
 * built from string implementations are cached in generatedClassCache under
 * "className:targetName:loader identity hash".
 */
package site.evviren.dframe.plugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.FileObject;
import javax.tools.ForwardingJavaFileManager;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;
import javax.tools.JavaFileObject.Kind;
import javax.tools.SimpleJavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.dynamic.DynamicType;
import net.bytebuddy.dynamic.loading.ClassLoadingStrategy;
import net.bytebuddy.implementation.MethodDelegation;
import net.bytebuddy.implementation.bind.annotation.AllArguments;
import net.bytebuddy.implementation.bind.annotation.Origin;
import net.bytebuddy.implementation.bind.annotation.RuntimeType;
import net.bytebuddy.implementation.bind.annotation.SuperCall;
import net.bytebuddy.matcher.ElementMatchers;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Java代码动态编译器
 * 实现Java源码的动态编译和加载
 */
public class DynamicJavaCompiler {
    private static final Logger log = LoggerFactory.getLogger(DynamicJavaCompiler.class);
    
    /**
     * Supplies the class loader used to resolve target types, to define compiled bytecode and to
     * contribute classpath entries.
     */
    private final CodeBasedDependencyManager dependencyManager;
    private final JavaCompiler compiler;
    private final JavaFileManager fileManager;
    /**
     * Holds the sources for the next javac task; compileSource adds exactly one and clears the
     * list in its finally block, so every task compiles a single source.
     */
    private final List<SimpleJavaFileObject> compilationUnits;
    /**
     * Bytecode keyed by binary class name, filled only by CustomJavaFileManager's output streams;
     * it is never cleared, so it holds every class this instance has compiled.
     */
    private final Map<String, byte[]> compiledClasses;
    
    // 类缓存：使用类名、目标名称和类加载器ID组合作为键，避免重复生成
    private final Map<String, Class<?>> generatedClassCache = new ConcurrentHashMap<>();
    
    public DynamicJavaCompiler(CodeBasedDependencyManager dependencyManager) {
        this.dependencyManager = dependencyManager;
        this.compiler = ToolProvider.getSystemJavaCompiler();
        this.compilationUnits = new ArrayList<>();
        this.compiledClasses = new HashMap<>();
        
        // getSystemJavaCompiler returns null on a runtime without javac, and every later method
        // depends on the compiler, so construction fails here.
        if (compiler == null) {
            throw new RuntimeException("无法获取Java编译器，请确保在JDK环境中运行");
        }
        
        // 创建文件管理器
        StandardJavaFileManager standardFileManager = compiler.getStandardFileManager(null, null, null);
        // Lookups of sources and classpath entries go to the standard manager; only output files
        // are redirected to memory.
        this.fileManager = new CustomJavaFileManager(standardFileManager);
        
        log.info("DynamicJavaCompiler 初始化完成");
    }
    
    /**
     * 编译Java源码
     */
    public Class<?> compileSource(String className, String sourceCode) throws CompilationException {
        return compileSource(className, sourceCode, Collections.emptyList());
    }
    
    /**
     * 编译Java源码（支持额外编译选项）
     */
    public Class<?> compileSource(String className, String sourceCode, List<String> additionalOptions) 
            throws CompilationException {
        try {
            // 创建源文件对象
            SimpleJavaFileObject sourceFile = new StringJavaFileObject(className, sourceCode);
            // Added to the shared list so getTask can read it; the finally block removes it even
            // when compilation fails, so a failed source is not recompiled on the next call.
            compilationUnits.add(sourceFile);
            
            // 设置编译选项
            List<String> options = new ArrayList<>();
            options.add("-classpath");
            // The classpath is rebuilt on each call, so jars added to the dependency manager's
            // loader between compiles become visible to javac.
            options.add(getClassPath());
            options.add("-parameters"); // 保留方法参数名
            options.add("-proc:none"); // 禁用注解处理
            options.add("-Xlint:-options"); // 禁用选项相关的警告
            // Caller options come after the defaults, so they are passed to javac after them.
            options.addAll(additionalOptions);
            
            // 创建诊断收集器
            DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<>();
            
            // 创建编译任务
            JavaCompiler.CompilationTask task = compiler.getTask(
                null, fileManager, diagnostics, options, null, compilationUnits
            );
            
            // 执行编译
            boolean success = task.call();
            
            // All collected diagnostics are joined, warnings included; a diagnostic without a
            // source position reports -1 for line and column.
            if (!success) {
                StringBuilder errorMsg = new StringBuilder();
                errorMsg.append("编译失败:\n");
                for (Diagnostic<? extends JavaFileObject> diagnostic : diagnostics.getDiagnostics()) {
                    errorMsg.append(String.format("行 %d, 列 %d: %s\n", 
                        diagnostic.getLineNumber(),
                        diagnostic.getColumnNumber(),
                        diagnostic.getMessage(Locale.getDefault())));
                }
                throw new CompilationException(errorMsg.toString());
            }
            
            // 加载编译后的类
            if (!compiledClasses.containsKey(className)) {
                throw new CompilationException("编译成功但未找到生成的类: " + className);
            }
            
            byte[] bytecode = compiledClasses.get(className);
            
            // A name already defined in that loader makes defineClass fail, which surfaces as a
            // RuntimeException rather than CompilationException.
            Class<?> compiledClass = loadClassFromBytes(className, bytecode);
            // 嵌套类与匿名类（Outer$Inner）也要定义，否则用到时 NoClassDefFoundError。父类是另一个
            // 嵌套类的，要等父类定义后才能定义，所以每轮只留下失败的，轮数不超过嵌套类的个数
            List<String> nestedClasses = new ArrayList<>(compiledClasses.keySet());
            // Keeps only types nested under this class; for "a.Outer" that means names such as
            // "a.Outer$Inner", "a.Outer$1" and "a.Outer$Inner$Deep".
            nestedClasses.removeIf(name -> !name.startsWith(className + "$"));
            // HashMap key order is arbitrary, so a nested class may be tried before the nested
            // class it extends. Example with three names: round 3 defines two, round 2 defines the
            // third, and round 1 sees an empty list. Names that still fail after the last round
            // stay undefined without an error.
            for (int round = nestedClasses.size(); round > 0; round--) {
                // Returning true drops a name once it is defined; a failure (defineClass errors
                // arrive wrapped in RuntimeException by loadClassFromBytes) keeps the name for the
                // next round.
                nestedClasses.removeIf(name -> {
                    try {
                        loadClassFromBytes(name, compiledClasses.get(name));
                        return true;
                    } catch (RuntimeException e) {
                        return false;
                    }
                });
            }
            return compiledClass;
            
        } finally {
            compilationUnits.clear();
        }
    }
    
    /**
     * 为Java接口生成实现类
     */
    public Class<?> generateInterfaceImplementation(String className, String interfaceName, 
                                                  Map<String, Object> methodImplementations) 
            throws ClassNotFoundException, GenerationException {
        // The catch below also wraps the ClassNotFoundException from loadClass, so any failure
        // reaches the caller as GenerationException.
        try {
            Class<?> interfaceClass = dependencyManager.loadClass(interfaceName);
            
            DynamicType.Builder<?> builder = new ByteBuddy()
                .subclass(Object.class)
                .name(className)
                .implement(interfaceClass);
            
            // 为每个方法添加实现
            for (Method method : interfaceClass.getMethods()) {
                String methodName = method.getName();
                Object implementation = methodImplementations.get(methodName);
                
                if (implementation != null) {
                    builder = builder.method(ElementMatchers.named(methodName))
                        .intercept(MethodDelegation.to(implementation));
                } else {
                    // 为未提供实现的方法提供默认实现
                    builder = builder.method(ElementMatchers.named(methodName))
                        .intercept(MethodDelegation.to(new DefaultMethodInterceptor()));
                }
            }
            
            DynamicType.Unloaded<?> unloadedType = builder.make();
            
            // WRAPPER puts the class in a new child loader of the dependency manager's loader, so
            // repeated calls with the same className each yield a distinct class and never
            // collide.
            return unloadedType
                .load(dependencyManager.getClassLoader(), ClassLoadingStrategy.Default.WRAPPER)
                .getLoaded();
            
        } catch (Exception e) {
            throw new GenerationException("动态生成接口实现类失败: " + className, e);
        }
    }
    
    /**
     * 为抽象类生成子类
     */
    public Class<?> generateSubclass(String className, String superClassName, 
                                   Map<String, Object> methodImplementations) 
            throws ClassNotFoundException, GenerationException {
        try {
            // Only methods named in the map are intercepted; all other superclass methods are
            // inherited unchanged.
            Class<?> superClass = dependencyManager.loadClass(superClassName);
            
            DynamicType.Builder<?> builder = new ByteBuddy()
                .subclass(superClass)
                .name(className);
            
            // 为每个方法添加实现
            for (Map.Entry<String, Object> entry : methodImplementations.entrySet()) {
                String methodName = entry.getKey();
                Object implementation = entry.getValue();
                
                builder = builder.method(ElementMatchers.named(methodName))
                    .intercept(MethodDelegation.to(implementation));
            }
            
            DynamicType.Unloaded<?> unloadedType = builder.make();
            
            return unloadedType
                .load(dependencyManager.getClassLoader(), ClassLoadingStrategy.Default.WRAPPER)
                .getLoaded();
            
        } catch (Exception e) {
            throw new GenerationException("动态生成子类失败: " + className, e);
        }
    }
    
    /**
     * 生成简单的动态类
     */
    public Class<?> generateSimpleClass(String className, 
                                      Map<String, Object> methodImplementations) 
            throws GenerationException {
        // Each entry defines a brand-new public method taking Object[] and returning Object; no
        // interface declares these, so callers reach them only through reflection.
        try {
            // 创建基础类
            DynamicType.Builder<?> builder = new ByteBuddy()
                .subclass(Object.class)
                .name(className);
            
            // 为每个方法添加实现
            for (Map.Entry<String, Object> entry : methodImplementations.entrySet()) {
                String methodName = entry.getKey();
                Object implementation = entry.getValue();
                
                // Map keys are unique, so no two entries define the same signature.
                builder = builder.defineMethod(methodName, Object.class, Modifier.PUBLIC)
                    .withParameters(Object[].class)
                    .intercept(MethodDelegation.to(implementation));
            }
            
            DynamicType.Unloaded<?> unloadedType = builder.make();
            
            return unloadedType
                .load(dependencyManager.getClassLoader(), ClassLoadingStrategy.Default.WRAPPER)
                .getLoaded();
            
        } catch (Exception e) {
            throw new GenerationException("动态生成简单类失败: " + className, e);
        }
    }
    
    /**
     * 从字节码加载类
     */
    private Class<?> loadClassFromBytes(String className, byte[] bytecode) {
        // Goes through reflection because defineClass is protected; where java.lang is not opened
        // to this code, setAccessible throws and the failure is rethrown below as
        // RuntimeException.
        try {
            // 使用反射调用defineClass
            Method defineClassMethod = ClassLoader.class.getDeclaredMethod(
                "defineClass", String.class, byte[].class, int.class, int.class);
            defineClassMethod.setAccessible(true);
            
            // The class is defined directly in the dependency manager's loader, unlike the
            // ByteBuddy classes, which go into child loaders.
            return (Class<?>) defineClassMethod.invoke(
                dependencyManager.getClassLoader(), className, bytecode, 0, bytecode.length);
                
        } catch (Exception e) {
            throw new RuntimeException("加载编译后的类失败: " + className, e);
        }
    }
    
    /**
     * 获取编译时的类路径
     */
    private String getClassPath() {
        try {
            StringBuilder classPathBuilder = new StringBuilder();
            
            // 首先添加系统类路径
            String systemClassPath = System.getProperty("java.class.path");
            classPathBuilder.append(systemClassPath);
            
            // 然后添加依赖管理器的类路径
            ClassLoader classLoader = dependencyManager.getClassLoader();
            // Only a URLClassLoader adds entries, and only its file: URLs; jar:, http: and other
            // URLs are skipped.
            if (classLoader instanceof URLClassLoader urlClassLoader) {
                for (URL url : urlClassLoader.getURLs()) {
                    if (url.getProtocol().equals("file")) {
                        // getFile() keeps URL escapes such as %20, which javac cannot find on disk
                        classPathBuilder.append(File.pathSeparator).append(new File(url.toURI()).getPath());
                    }
                }
            }
            
            String fullClassPath = classPathBuilder.toString();
            log.debug("编译类路径长度: {}", fullClassPath.length());
            
            return fullClassPath;
            
        } catch (Exception e) {
            log.warn("获取类路径失败，使用系统默认类路径", e);
            return System.getProperty("java.class.path");
        }
    }
    
    /**
     * 字符串源文件对象
     */
    private static class StringJavaFileObject extends SimpleJavaFileObject {
        private final String sourceCode;
        
        protected StringJavaFileObject(String className, String sourceCode) {
            super(URI.create("string:///" + className.replace('.', '/') + Kind.SOURCE.extension), Kind.SOURCE);
            this.sourceCode = sourceCode;
        }
        
        @Override
        public CharSequence getCharContent(boolean ignoreEncodingErrors) {
            // The source is already a String, so ignoreEncodingErrors has no effect.
            return sourceCode;
        }
    }
    
    /**
     * 自定义文件管理器
     */
    private class CustomJavaFileManager extends ForwardingJavaFileManager<JavaFileManager> {
        
        protected CustomJavaFileManager(JavaFileManager fileManager) {
            super(fileManager);
        }
        
        @Override
        public JavaFileObject getJavaFileForOutput(Location location, String className, 
                                                 Kind kind, FileObject sibling) {
            // 创建内存中的类文件对象
            return new SimpleJavaFileObject(URI.create("string:///" + className.replace('.', '/') + kind.extension), kind) {
                @Override
                public OutputStream openOutputStream() {
                    return new ByteArrayOutputStream() {
                        @Override
                        public void close() throws IOException {
                            super.close();
                            // Bytes are recorded only when javac closes the stream. They are keyed
                            // by the binary name javac passes in, so a nested type lands under a
                            // name like "a.Outer$Inner" and is loaded after its top-level class.
                            // Entries are never removed; a later compile of the same name
                            // overwrites them.
                            compiledClasses.put(className, toByteArray());
                        }
                    };
                }
            };
        }
    }
    
    /**
     * 动态方法拦截器 - 使用ByteBuddy的MethodDelegation
     */
    public static class DynamicMethodInterceptor {
        private final String implementationCode;
        
        public DynamicMethodInterceptor(String implementationCode) {
            this.implementationCode = implementationCode;
        }
        
        @RuntimeType
        public Object intercept(@AllArguments Object[] args, @Origin Method method) {
            log.info("执行方法: {}, 实现代码: {}", method.getName(), implementationCode);
            return implementationCode;
        }
    }
    
    /**
     * 默认方法拦截器
     */
    public static class DefaultMethodInterceptor {
        @RuntimeType
        public Object intercept(@SuperCall(nullIfImpossible = true) Callable<?> superCall, @Origin Method method) throws Exception {
            throw new UnsupportedOperationException("方法 " + method.getName() + " 未实现");
        }
    }
    
    /**
     * 编译异常
     */
    public static class CompilationException extends Exception {
        public CompilationException(String message) {
            super(message);
        }
        
        public CompilationException(String message, Throwable cause) {
            super(message, cause);
        }
    }
    
    /**
     * 生成异常
     */
    public static class GenerationException extends Exception {
        public GenerationException(String message) {
            super(message);
        }
        
        public GenerationException(String message, Throwable cause) {
            super(message, cause);
        }
    }
    
    /**
     * 生成接口实现类（使用字符串方法实现）
     */
    public Class<?> generateInterfaceImplementationWithStrings(String className, String interfaceName,
                                                             Map<String, String> methodImplementations)
            throws ClassNotFoundException, GenerationException {
        // The GenerationException thrown for a non-interface is caught below and wrapped again, so
        // callers see the outer message with the specific one as its cause.
        try {
            Class<?> interfaceClass = dependencyManager.loadClass(interfaceName);
            
            if (!interfaceClass.isInterface()) {
                throw new GenerationException(interfaceName + " 不是接口，请使用 generateClass 方法");
            }
            
            return generateClass(className, interfaceName, methodImplementations);
            
        } catch (Exception e) {
            throw new GenerationException("动态生成接口实现类失败: " + className, e);
        }
    }
    
    /**
     * 生成类的子类（使用字符串方法实现）
     */
    public Class<?> generateSubclassWithStrings(String className, String superClassName,
                                              Map<String, String> methodImplementations)
            throws ClassNotFoundException, GenerationException {
        // As in the interface variant, the "is an interface" error and any error from
        // generateClass arrive wrapped in one more GenerationException.
        try {
            Class<?> superClass = dependencyManager.loadClass(superClassName);
            
            if (superClass.isInterface()) {
                throw new GenerationException(superClassName + " 是接口，请使用 generateInterfaceImplementationWithStrings 方法");
            }
            
            return generateClass(className, superClassName, methodImplementations);
            
        } catch (Exception e) {
            throw new GenerationException("动态生成子类失败: " + className, e);
        }
    }
    
    /**
     * 统一的类生成方法（使用字符串方法实现）
     * 不强制限制继承类型；生成的类按类加载器缓存，避免重复生成
     */
    public Class<?> generateClass(String className, String targetName,
                                Map<String, String> methodImplementations)
            throws ClassNotFoundException, GenerationException {

        // 获取当前类加载器作为缓存键的一部分
        ClassLoader currentClassLoader = dependencyManager.getClassLoader();
        // Taking the loader's identity into the key means that after the dependency manager
        // switches loaders, classes built against the old loader are no longer returned.
        String classLoaderId = Integer.toHexString(System.identityHashCode(currentClassLoader));

        // 使用类名、目标名称和类加载器ID组合成缓存键
        String cacheKey = className + ":" + targetName + ":" + classLoaderId;

        log.debug("生成缓存键: {}, 类加载器: {}", cacheKey, currentClassLoader);

        // On a hit the target is reloaded by name and checked again, so a target that can no
        // longer be loaded, or that the class no longer extends or implements, leads to
        // rebuilding.
        if (generatedClassCache.containsKey(cacheKey)) {
            Class<?> cachedClass = generatedClassCache.get(cacheKey);
            log.debug("从缓存获取已生成的类: {}", className);
            // Validation creates no instance, so a cache hit runs no constructor.
            if (isClassValid(cachedClass, targetName)) {
                return cachedClass;
            } else {
                // 如果缓存的类无效，则重新生成并更新缓存
                log.debug("缓存的类已失效，重新生成: {}", className);
                generatedClassCache.remove(cacheKey);
            }
        }

        try {
            // 检查目标类型
            Class<?> targetClass = dependencyManager.loadClass(targetName);
            log.debug("成功加载目标类: {}", targetName);

            // 创建通用的字符串方法执行器
            StringMethodExecutor executor = new StringMethodExecutor(methodImplementations, dependencyManager);

            // 根据目标类型选择生成策略
            DynamicType.Builder<?> builder;
            // Interfaces are implemented on top of Object; any other class, abstract or concrete,
            // is subclassed directly.
            if (targetClass.isInterface()) {
                // 生成接口实现类
                builder = new ByteBuddy()
                    .subclass(Object.class)
                    .name(className)
                    .implement(targetClass);
                log.debug("生成接口实现类: {} -> {}", className, targetName);
            } else {
                // 生成子类（包括抽象类）
                builder = new ByteBuddy()
                    .subclass(targetClass)
                    .name(className);
                log.debug("生成子类: {} -> {}", className, targetName);
            }

            // 为每个方法添加实现
            for (String methodName : methodImplementations.keySet()) {
                // A name matches every method of that name, overloads included, and also Object
                // methods such as toString; a name matching nothing adds no method.
                builder = builder.method(ElementMatchers.named(methodName))
                    .intercept(MethodDelegation.to(executor));
                log.debug("为方法 {} 添加实现", methodName);
            }

            DynamicType.Unloaded<?> unloadedType = builder.make();
            log.debug("ByteBuddy 生成类完成: {}", className);

            // 使用当前的类加载器加载生成的类
            Class<?> generatedClass = unloadedType
                .load(currentClassLoader, ClassLoadingStrategy.Default.WRAPPER_PERSISTENT)
                .getLoaded();

            // 验证生成的类是否有效
            if (isClassValid(generatedClass, targetName)) {
                // 将生成的类添加到缓存
                generatedClassCache.put(cacheKey, generatedClass);
                log.info("成功生成并缓存类: {} -> {} (类加载器: {})", className, targetName, classLoaderId);
                return generatedClass;
            } else {
                // Thrown inside the try, so it is logged and wrapped again by the catch below.
                throw new GenerationException("生成的类验证失败: " + className);
            }

        } catch (Exception e) {
            log.error("动态生成类失败: {} -> {}, 错误: {}", className, targetName, e.getMessage(), e);
            throw new GenerationException("动态生成类失败: " + className + " -> " + targetName, e);
        }
    }
    
    /**
     * 验证生成的类是否有效
     */
    private boolean isClassValid(Class<?> generatedClass, String targetName) {
        // The check relies on modifiers and class names only; no instance is created.
        try {
            // 检查生成的类是否可以实例化（不调用构造函数：父类可能只有带参构造函数，构造函数也可能有副作用）
            if (Modifier.isAbstract(generatedClass.getModifiers())) {
                return false;
            }
            
            // 检查目标类是否存在
            Class<?> currentTargetClass = dependencyManager.loadClass(targetName);
            
            // 验证继承/实现关系
            if (currentTargetClass.isInterface()) {
                // 检查是否实现了该接口
                for (Class<?> iface : generatedClass.getInterfaces()) {
                    // Names are compared, not Class objects, and only directly declared interfaces
                    // are checked, so a same-named interface from another loader still passes.
                    if (iface.getName().equals(targetName)) {
                        return true;
                    }
                }
                return false;
            } else {
                // 检查是否继承了该类
                return generatedClass.getSuperclass().getName().equals(targetName);
            }
        } catch (Exception e) {
            log.debug("类验证失败: {}, 原因: {}", generatedClass.getName(), e.getMessage());
            return false;
        }
    }
    
    /**
     * 清除特定目标类的缓存，强制重新生成
     */
    public void clearCacheForTarget(String targetName) {
        // 找到所有包含目标名称的缓存键
        List<String> keysToRemove = new ArrayList<>();
        for (String key : generatedClassCache.keySet()) {
            // The colons bound the target segment: "com.x.Api" matches "Foo:com.x.Api:7a81197d"
            // but not "Foo:com.x.ApiImpl:7a81197d". Entries for every class name and every loader
            // are removed.
            if (key.contains(":" + targetName + ":")) {
                keysToRemove.add(key);
            }
        }

        // 移除这些缓存项
        for (String key : keysToRemove) {
            generatedClassCache.remove(key);
            log.debug("清除缓存: {}", key);
        }

        log.info("已清除目标类 {} 的缓存，移除 {} 个缓存项", targetName, keysToRemove.size());
    }

    /**
     * 强制重新生成类（清除缓存）
     */
    public Class<?> generateClassForce(String className, String targetName,
                                     Map<String, String> methodImplementations)
            throws ClassNotFoundException, GenerationException {

        // 首先清除该目标类的缓存
        clearCacheForTarget(targetName);

        // 然后重新生成
        return generateClass(className, targetName, methodImplementations);
    }

    /**
     * 检查类是否兼容
     */
    private boolean isClassCompatible(Class<?> generatedClass, Class<?> targetClass) {
        // Unlike isClassValid, this compares Class objects, so a same-named type from a different
        // loader does not match; again only the direct superclass or declared interfaces count.
        try {
            if (targetClass.isInterface()) {
                // 检查是否实现了该接口
                Class<?>[] interfaces = generatedClass.getInterfaces();
                for (Class<?> iface : interfaces) {
                    if (iface.equals(targetClass)) {
                        return true;
                    }
                }
                return false;
            } else {
                // 检查是否继承了该类
                return generatedClass.getSuperclass().equals(targetClass);
            }
        } catch (Exception e) {
            log.debug("类兼容性检查失败", e);
            return false;
        }
    }
    
    /**
     * 获取生成的类（从缓存中）
     */
    public Class<?> getGeneratedClass(String className, String targetName) {
        // Uses the same key recipe as generateClass; returns null when nothing is cached or the
        // loader has changed, and does no validation.
        String classLoaderId = Integer.toHexString(System.identityHashCode(dependencyManager.getClassLoader()));
        String cacheKey = className + ":" + targetName + ":" + classLoaderId;
        return generatedClassCache.get(cacheKey);
    }
    
    /**
     * 清除类缓存
     */
    public void clearClassCache() {
        // Only the cache map is emptied; classes already handed out stay usable.
        generatedClassCache.clear();
        log.info("已清除生成的类缓存");
    }
    
    /**
     * 检查目标类型（帮助调试）
     */
    public String checkTargetType(String targetName) throws ClassNotFoundException {
        Class<?> targetClass = dependencyManager.loadClass(targetName);
        // Interfaces are tested first because an interface also carries the ABSTRACT modifier and
        // would otherwise be reported as an abstract class.
        if (targetClass.isInterface()) {
            return "接口";
        } else if (Modifier.isAbstract(targetClass.getModifiers())) {
            return "抽象类";
        } else {
            return "具体类";
        }
    }
    
    /**
     * 获取抽象方法列表（帮助调试）
     */
    public List<String> getAbstractMethods(String targetName) throws ClassNotFoundException {
        Class<?> targetClass = dependencyManager.loadClass(targetName);
        List<String> abstractMethods = new ArrayList<>();
        
        // getDeclaredMethods omits inherited abstract methods. Each entry is the name joined to
        // toString(), e.g. "runpublic abstract void com.x.Task.run()".
        for (Method method : targetClass.getDeclaredMethods()) {
            if (Modifier.isAbstract(method.getModifiers())) {
                abstractMethods.add(method.getName() + method.toString());
            }
        }
        
        return abstractMethods;
    }
}
