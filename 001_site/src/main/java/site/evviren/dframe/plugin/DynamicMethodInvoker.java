/*
 * Creates objects and calls methods by reflection, working either from a Class or from a class
 * name resolved through the CodeBasedDependencyManager, and picks among overloads by the runtime
 * classes of the arguments. Constructors and methods share one two-pass search: findExactMatch
 * accepts a candidate whose parameter types equal the argument classes, and only if none fits does
 * findCompatibleMatch also accept primitive/wrapper pairs and subtypes. Both passes require the
 * parameter count to equal the argument count and return the first fitting candidate in list
 * order. Types with the same fully qualified name count as equal even when their Class objects
 * differ.
 */
package site.evviren.dframe.plugin;

import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DynamicMethodInvoker {
    /**
     * Used to turn a class name into a Class in the by-name entry points; the Class-based
     * overloads and invokeInstanceMethod do not touch it.
     */
    private final CodeBasedDependencyManager dependencyManager;
    private static final Logger log = LoggerFactory.getLogger(DynamicMethodInvoker.class);

    public DynamicMethodInvoker(CodeBasedDependencyManager dependencyManager) {
        this.dependencyManager = dependencyManager;
    }

    /**
     * 实例化对象（通过类名）
     */
    public Object instantiateClass(String className, ArrayList<Object> params) throws Exception {
        // Any exception from loading the name propagates unchanged, before any constructor is
        // examined.
        Class<?> clazz = dependencyManager.loadClass(className);
        return instantiateWithConstructor(clazz, params);
    }

    /**
     * 实例化对象（通过类名，无参数）
     */
    public Object instantiateClass(String className) throws Exception {
        // A null list and an empty list take the same path: both try the no-argument constructor
        // first, and both call newInstance with an empty array later.
        return instantiateClass(className, null);
    }

    /**
     * 实例化对象（通过Class对象）
     */
    public Object instantiateClass(Class<?> clazz, ArrayList<Object> params) throws Exception {
        return instantiateWithConstructor(clazz, params);
    }

    /**
     * 实例化对象（通过Class对象，无参数）
     */
    public Object instantiateClass(Class<?> clazz) throws Exception {
        return instantiateClass(clazz, null);
    }

    /**
     * 使用构造函数实例化对象
     */
    private Object instantiateWithConstructor(Class<?> clazz, ArrayList<Object> params) throws Exception {
        // 无参数时优先尝试使用getDeclaredConstructor获取无参构造函数
        if (params == null || params.isEmpty()) {
            try {
                // Unlike the getConstructors search below, getDeclaredConstructor also finds
                // non-public constructors; only a missing no-argument constructor falls through,
                // and any other failure of newInstance propagates.
                return clazz.getDeclaredConstructor().newInstance();
            } catch (NoSuchMethodException e) {
                // 继续尝试其他构造函数
            }
        }
        
        // 寻找最佳匹配的构造函数：与方法一样，参数类型完全一致的优先，否则用第一个兼容的。
        // A null argument has no class to check, so it fits any parameter type. With nulls present,
        // several constructors can fit exactly, and the first one in getConstructors order is used.
        List<Constructor<?>> constructors = Arrays.asList(clazz.getConstructors());
        // Exact pass example: arguments ["a", 5] match a (String, Integer) constructor here. A
        // (String, int) constructor matches only in the compatible pass, because int and
        // java.lang.Integer have different names.
        Constructor<?> targetConstructor = findExactMatch(constructors, params);
        if (targetConstructor == null) {
            // The compatible pass also accepts a parameter type that is a supertype of the
            // argument class, such as Object or CharSequence for a String. A primitive parameter
            // accepts only its own wrapper, so an Integer argument does not fit a long parameter.
            targetConstructor = findCompatibleMatch(constructors, params);
        }
        
        // The message gives each argument's runtime class, or null, so it can be compared with the
        // public constructors of the class.
        if (targetConstructor == null) {
            StringBuilder errorMsg = new StringBuilder();
            errorMsg.append("未找到匹配的构造函数。")
                   .append("类: ").append(clazz.getName())
                   .append(", 参数: ");
            
            if (params != null) {
                for (int i = 0; i < params.size(); i++) {
                    Object param = params.get(i);
                    errorMsg.append("参数").append(i).append(": ")
                           .append(param != null ? param.getClass().getName() : "null");
                    if (i < params.size() - 1) errorMsg.append(", ");
                }
            }
            
            throw new NoSuchMethodException(errorMsg.toString());
        }
        
        // Reflection unboxes wrapper arguments into primitive parameters here, which is why the
        // compatible pass lets an Integer fill an int.
        return targetConstructor.newInstance(params == null ? new Object[0] : params.toArray());
    }

    /**
     * 动态调用静态方法
     */
    public Object invokeStaticMethod(String className, String methodName, ArrayList<Object> params) throws Exception {
        Class<?> clazz = dependencyManager.loadClass(className);
        return invokeMethod(clazz, null, methodName, params);
    }
    
    /**
     * 动态调用实例方法
     */
    public Object invokeInstanceMethod(Object target, String methodName, ArrayList<Object> params) throws Exception {
        // Overloads are looked up on the runtime class of target, so target must not be null, and
        // public methods declared only on that subtype are found as well.
        return invokeMethod(target.getClass(), target, methodName, params);
    }
    
    /**
     * 通用方法调用
     */
    private Object invokeMethod(Class<?> clazz, Object target, String methodName, ArrayList<Object> params) 
            throws Exception {
        
        // 查找匹配的方法（考虑参数类型兼容性）
        Method targetMethod = findBestMatchingMethod(clazz, methodName, params);
        
        // For a static method reflection ignores the null target; the list is copied to an array
        // in list order, the same order used to check parameters during matching.
        return targetMethod.invoke(target, params == null ? new Object[0] : params.toArray());
    }
    
    /**
     * 查找最佳匹配的方法
     */
    private Method findBestMatchingMethod(Class<?> clazz, String methodName, ArrayList<Object> params) 
            throws Exception {

        log.debug("查找方法: {}.{}, 参数数量: {}", 
                clazz.getName(), methodName, params == null ? 0 : params.size());
        
        // 获取所有方法（包括继承的）
        Method[] methods = clazz.getMethods();
        // Candidates are public methods, inherited ones included, kept in getMethods order, and
        // that order decides which overload wins when several fit.
        List<Method> candidateMethods = new ArrayList<>();
        
        for (Method method : methods) {
            if (method.getName().equals(methodName)) {
                candidateMethods.add(method);
                log.debug("候选方法: {}", method);
            }
        }
        
        // The name check comes before any argument check, so an unknown name is reported even when
        // no arguments were given.
        if (candidateMethods.isEmpty()) {
            throw new NoSuchMethodException("方法 " + methodName + " 不存在");
        }
        
        // 首先尝试精确匹配
        Method exactMatch = findExactMatch(candidateMethods, params);
        if (exactMatch != null) {
            log.debug("找到精确匹配的方法: {}", exactMatch);
            return exactMatch;
        }
        
        // 精确匹配失败，尝试兼容性匹配
        Method compatibleMatch = findCompatibleMatch(candidateMethods, params);
        // If neither pass matches and params is null or empty, the code returns the first
        // candidate. That happens only when no candidate takes zero parameters, since a
        // zero-parameter candidate would already have matched exactly.
        if (compatibleMatch != null) {
            log.debug("找到兼容匹配的方法: {}", compatibleMatch);
            return compatibleMatch;
        }
        
        // 有参数但无匹配的重载版本时报错
        if (params != null && !params.isEmpty()) {
            StringBuilder errorMsg = new StringBuilder();
            errorMsg.append("方法 ").append(methodName).append(" 未找到匹配的重载版本。\n");
            errorMsg.append("类: ").append(clazz.getName()).append("\n");
            errorMsg.append("参数: ");
            
            if (params != null) {
                for (int i = 0; i < params.size(); i++) {
                    Object param = params.get(i);
                    errorMsg.append("参数").append(i).append(": ")
                           .append(param != null ? param.getClass().getName() : "null");
                    // Class loaders are printed beside the candidates' parameter loaders.
                    // Same-named types already pass isExactTypeMatch, so a mismatch listed here
                    // comes from parameter count, a primitive/wrapper pair or a missing subtype
                    // relation.
                    if (param != null) {
                        errorMsg.append(" (加载器: ").append(param.getClass().getClassLoader()).append(")");
                    }
                    if (i < params.size() - 1) {
                        errorMsg.append(", ");
                    }
                }
            }
            
            errorMsg.append("\n候选方法:\n");
            // Every overload with the right name is listed with each parameter type and its
            // loader, including overloads whose parameter count differs from the argument count.
            for (Method method : candidateMethods) {
                errorMsg.append("  ").append(method).append("\n");
                Class<?>[] paramTypes = method.getParameterTypes();
                for (int i = 0; i < paramTypes.length; i++) {
                    errorMsg.append("    参数").append(i).append(": ")
                           .append(paramTypes[i].getName())
                           .append(" (加载器: ").append(paramTypes[i].getClassLoader()).append(")\n");
                }
            }
            
            throw new NoSuchMethodException(errorMsg.toString());
        }
        
        // 无参数时返回第一个候选方法
        return candidateMethods.get(0);
    }
    
    /**
     * 查找精确匹配的方法或构造函数
     */
    private <T extends Executable> T findExactMatch(List<T> candidateMethods, ArrayList<Object> params) {
        for (T method : candidateMethods) {
            Class<?>[] paramTypes = method.getParameterTypes();
            
            if (paramTypes.length == (params == null ? 0 : params.size())) {
                boolean exactMatch = true;
                
                if (params != null) {
                    for (int i = 0; i < params.size(); i++) {
                        Object param = params.get(i);
                        Class<?> paramType = paramTypes[i];
                        
                        if (param != null && !isExactTypeMatch(paramType, param.getClass())) {
                            exactMatch = false;
                            break;
                        }
                    }
                }
                
                if (exactMatch) {
                    return method;
                }
            }
        }
        return null;
    }
    
    /**
     * 查找兼容匹配的方法或构造函数
     */
    private <T extends Executable> T findCompatibleMatch(List<T> candidateMethods, ArrayList<Object> params) {
        for (T method : candidateMethods) {
            Class<?>[] paramTypes = method.getParameterTypes();
            
            if (paramTypes.length == (params == null ? 0 : params.size())) {
                boolean compatible = true;
                
                if (params != null) {
                    for (int i = 0; i < params.size(); i++) {
                        Object param = params.get(i);
                        Class<?> paramType = paramTypes[i];
                        
                        if (param != null && !isCompatibleType(paramType, param.getClass())) {
                            compatible = false;
                            break;
                        }
                    }
                }
                
                if (compatible) {
                    return method;
                }
            }
        }
        return null;
    }
    
    /**
     * 检查类型是否完全匹配（同一类或类名相同）
     */
    private boolean isExactTypeMatch(Class<?> expected, Class<?> actual) {
        if (expected == actual) {
            return true;
        }
        
        // 如果类名相同但类加载器不同，也认为匹配
        if (expected.getName().equals(actual.getName())) {
            // Two distinct Class objects with one name come from different class loaders; the
            // match rests on the name alone.
            log.debug("类名相同但类加载器不同 - 认为匹配: {} (loader1: {}, loader2: {})", 
                    expected.getName(), expected.getClassLoader(), actual.getClassLoader());
            return true;
        }
        
        return false;
    }
    
    /**
     * 检查类型兼容性
     */
    private boolean isCompatibleType(Class<?> expected, Class<?> actual) {
        // 首先检查完全匹配
        if (isExactTypeMatch(expected, actual)) {
            return true;
        }
        
        // 检查基本类型包装类
        if (expected.isPrimitive()) {
            // Each primitive accepts only its exact wrapper, with no widening: a Long argument
            // does not fit an int parameter, and an Integer does not fit a long or double one.
            if (expected == boolean.class && actual == Boolean.class) return true;
            if (expected == byte.class && actual == Byte.class) return true;
            if (expected == char.class && actual == Character.class) return true;
            if (expected == short.class && actual == Short.class) return true;
            if (expected == int.class && actual == Integer.class) return true;
            if (expected == long.class && actual == Long.class) return true;
            if (expected == float.class && actual == Float.class) return true;
            if (expected == double.class && actual == Double.class) return true;
        } else {
            // 检查继承关系
            return expected.isAssignableFrom(actual);
        }
        
        // Only a primitive parameter that failed every wrapper check gets here. Non-primitive
        // parameters returned above through isAssignableFrom, which relates types by Class
        // identity rather than by name.
        return false;
    }
    
    /**
     * 获取依赖管理器
     */
    public CodeBasedDependencyManager getDependencyManager() {
        // Returns the manager given to the constructor, the one both by-name entry points use to
        // load classes.
        return dependencyManager;
    }
}
