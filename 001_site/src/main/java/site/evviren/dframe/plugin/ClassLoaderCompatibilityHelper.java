/*
 * Loads classes through the shared dependency manager, with a name cache per instance. It matches
 * reflective calls whose classes may come from different class loaders by comparing class names
 * instead of Class identity. invokeMethodSafely scans the target's public methods and calls the
 * first one whose name, arity and argument types pass isParameterCompatible. That check accepts
 * equal names, primitive wrappers, and supertypes or interfaces matched by name.
 */
package site.evviren.dframe.plugin;

import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 类加载器兼容性帮助类
 * 用于处理不同类加载器加载的同名类之间的兼容性问题
 */
public class ClassLoaderCompatibilityHelper {
    private static final Logger log = LoggerFactory.getLogger(ClassLoaderCompatibilityHelper.class);

    private final CodeBasedDependencyManager dependencyManager;
    /**
     * Filled only after a successful load, because a failed load throws before the put. Entries
     * are never evicted, so classes cached before a later loadDependencies call still come from
     * the earlier loader.
     */
    private final Map<String, Class<?>> classCache = new HashMap<>();

    public ClassLoaderCompatibilityHelper(CodeBasedDependencyManager dependencyManager) {
        this.dependencyManager = dependencyManager;
    }

    /**
     * 安全地加载类
     *
     * @param className 类名
     * @return 类对象
     * @throws ClassNotFoundException 类未找到
     */
    public Class<?> loadClassSafely(String className) throws ClassNotFoundException {
        if (classCache.containsKey(className)) {
            return classCache.get(className);
        }

        // The manager throws IllegalStateException if its dependencies were not loaded yet, and it
        // also tries the inner-class form of the name.
        Class<?> clazz = dependencyManager.loadClass(className);
        classCache.put(className, clazz);
        return clazz;
    }

    /**
     * 检查类兼容性
     * 检查两个类是否兼容（即使它们来自不同的类加载器）
     *
     * @param class1 第一个类
     * @param class2 第二个类
     * @return 是否兼容
     */
    public boolean isClassCompatible(Class<?> class1, Class<?> class2) {
        // 如果是同一个类，直接兼容
        if (class1 == class2) {
            return true;
        }

        // 如果类名相同但来自不同类加载器，认为兼容
        if (class1.getName().equals(class2.getName())) {
            log.debug("类名相同但类加载器不同 - 认为兼容: {} (loader1: {}, loader2: {})",
                    class1.getName(), class1.getClassLoader(), class2.getClassLoader());
            return true;
        }

        return false;
    }

    /**
     * 安全地调用对象的方法
     * 处理因类加载器不同导致的方法调用兼容性问题
     *
     * @param target     目标对象
     * @param methodName 方法名
     * @param params     参数数组
     * @return 方法调用结果
     * @throws Exception 调用异常
     */
    public Object invokeMethodSafely(Object target, String methodName, Object[] params) throws Exception {
        Class<?> targetClass = target.getClass();

        // 查找方法
        Method[] methods = targetClass.getMethods();
        // getMethods has no specified order, so when several overloads match, which one runs is
        // not fixed.
        for (Method method : methods) {
            if (method.getName().equals(methodName) &&
                    method.getParameterCount() == params.length) {

                // 检查参数兼容性
                boolean compatible = true;
                Class<?>[] paramTypes = method.getParameterTypes();
                for (int i = 0; i < paramTypes.length; i++) {
                    // A null argument passes for any parameter, even a primitive one, in which
                    // case invoke throws IllegalArgumentException.
                    if (params[i] != null && !isParameterCompatible(paramTypes[i], params[i].getClass())) {
                        compatible = false;
                        break;
                    }
                }

                if (compatible) {
                    return method.invoke(target, params);
                }
            }
        }

        throw new NoSuchMethodException("未找到兼容的方法: " + methodName);
    }

    /**
     * 检查参数类型兼容性
     *
     * @param expectedType 期望的类型
     * @param actualType   实际类型
     * @return 是否兼容
     */
    protected boolean isParameterCompatible(Class<?> expectedType, Class<?> actualType) {
        // 如果类名相同，认为兼容
        if (expectedType.getName().equals(actualType.getName())) {
            return true;
        }

        // 基本类型参数接受对应的包装类（参数总是以包装类传入）
        if (expectedType.isPrimitive()) {
            // Wrapping a method type whose return type is the primitive yields its box. For
            // example, int gives Integer, so an Integer argument matches an int parameter but a
            // Long does not.
            return MethodType.methodType(expectedType).wrap().returnType() == actualType;
        }

        // 检查继承关系
        Class<?> currentClass = actualType;
        // Walks the superclass chain comparing names, checking the interfaces at each level; for
        // example, an ArrayList argument matches a List parameter.
        while (currentClass != null) {
            if (currentClass.getName().equals(expectedType.getName())) {
                return true;
            }
            // 检查接口实现：每一层父类实现的接口，以及接口继承的接口
            for (Class<?> iface : currentClass.getInterfaces()) {
                // Recursion reaches superinterfaces, because those are found only through
                // getInterfaces.
                if (isParameterCompatible(expectedType, iface)) {
                    return true;
                }
            }
            currentClass = currentClass.getSuperclass();
        }

        return false;
    }
}
