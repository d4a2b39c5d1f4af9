package site.evviren.dframe.plugin;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.bytebuddy.implementation.bind.annotation.AllArguments;
import net.bytebuddy.implementation.bind.annotation.Origin;
import net.bytebuddy.implementation.bind.annotation.RuntimeType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StringMethodExecutor {
    private static final Logger log = LoggerFactory.getLogger(StringMethodExecutor.class);
    private final Map<String, String> methodImplementations;
    private final CodeBasedDependencyManager dependencyManager;

    public StringMethodExecutor(Map<String, String> methodImplementations, 
                              CodeBasedDependencyManager dependencyManager) {
        this.methodImplementations = new HashMap<>(methodImplementations);
        this.dependencyManager = dependencyManager;
    }

    @RuntimeType
    public Object execute(@Origin Method method, @AllArguments Object[] args) throws Exception {
        String methodName = method.getName();
        String implementation = methodImplementations.get(methodName);

        if (implementation == null) {
            // 对于抽象方法，如果没有提供实现，抛出异常
            if (Modifier.isAbstract(method.getModifiers())) {
                throw new UnsupportedOperationException("抽象方法 " + methodName + " 未实现");
            }
            // 对于非抽象方法，返回默认值
            return getDefaultValue(method.getReturnType());
        }

        log.debug("执行方法: {}, 实现: {}", methodName, implementation);

        try {
            return executeConstructorExpression(implementation, method.getReturnType());
        } catch (Exception e) {
            log.error("执行方法 {} 失败: {}", methodName, e.getMessage());
            throw new RuntimeException("执行方法 " + methodName + " 失败: " + e.getMessage(), e);
        }
    }

    /**
     * 执行构造函数表达式
     */
    private Object executeConstructorExpression(String implementation, Class<?> returnType) 
            throws Exception {
        try {
            // 解析构造函数表达式
            String expression = implementation.trim();
            
            // 移除 new 关键字和结尾的分号
            if (expression.startsWith("new ")) {
                expression = expression.substring(4);
            }
            if (expression.endsWith(";")) {
                expression = expression.substring(0, expression.length() - 1);
            }
            
            // 找到第一个左括号的位置
            int parenIndex = expression.indexOf('(');
            if (parenIndex == -1) {
                throw new RuntimeException("无效的构造函数表达式: " + expression);
            }
            
            // 提取类名
            String className = expression.substring(0, parenIndex).trim();
            
            // 提取参数部分
            String paramsStr = expression.substring(parenIndex + 1, expression.lastIndexOf(')'));
            
            // 使用依赖管理器加载类
            Class<?> targetClass;
            try {
                targetClass = dependencyManager.loadClass(className);
                log.debug("使用依赖管理器成功加载类: {}", className);
            } catch (ClassNotFoundException e) {
                log.debug("依赖管理器无法加载类 {}，尝试系统类加载器", className);
                targetClass = Class.forName(className);
            }
            
            // 解析参数
            Object[] constructorArgs = parseParameters(paramsStr);
            log.debug("解析参数完成: {}", Arrays.toString(constructorArgs));
            
            // 查找匹配的构造函数
            Constructor<?>[] constructors = targetClass.getConstructors();
            log.debug("找到 {} 个构造函数", constructors.length);
            
            for (Constructor<?> constructor : constructors) {
                Class<?>[] paramTypes = constructor.getParameterTypes();
                log.debug("检查构造函数: {}，参数类型: {}", constructor, Arrays.toString(paramTypes));
                
                if (paramTypes.length == constructorArgs.length) {
                    boolean compatible = true;
                    for (int i = 0; i < paramTypes.length; i++) {
                        if (constructorArgs[i] != null && 
                            !isCompatibleType(paramTypes[i], constructorArgs[i].getClass())) {
                            compatible = false;
                            log.debug("参数 {} 不兼容: 期望 {}, 实际 {}", 
                                    i, paramTypes[i], constructorArgs[i].getClass());
                            break;
                        }
                    }
                    if (compatible) {
                        log.debug("找到兼容的构造函数: {}", constructor);
                        return constructor.newInstance(constructorArgs);
                    }
                }
            }
            
            throw new RuntimeException("未找到匹配的构造函数: " + expression + "，参数: " + Arrays.toString(constructorArgs));
            
        } catch (Exception e) {
            throw new RuntimeException("执行构造函数表达式失败: " + implementation, e);
        }
    }

    /**
     * 解析参数字符串为对象数组
     */
    private Object[] parseParameters(String paramsStr) {
        if (paramsStr.trim().isEmpty()) {
            return new Object[0];
        }
        
        List<Object> params = new ArrayList<>();
        StringBuilder currentParam = new StringBuilder();
        boolean inString = false;
        char stringChar = '"';
        
        for (int i = 0; i < paramsStr.length(); i++) {
            char c = paramsStr.charAt(i);
            
            if (inString) {
                if (c == stringChar) {
                    // 字符串结束
                    inString = false;
                    // 添加字符串参数
                    params.add(currentParam.toString());
                    currentParam = new StringBuilder();
                    
                    // 跳过后面的逗号和空格
                    while (i + 1 < paramsStr.length() && 
                           (paramsStr.charAt(i + 1) == ',' || Character.isWhitespace(paramsStr.charAt(i + 1)))) {
                        i++;
                    }
                } else {
                    currentParam.append(c);
                }
            } else if (c == '"' || c == '\'') {
                // 字符串开始
                inString = true;
                stringChar = c;
            } else if (c == ',') {
                // 参数分隔符
                if (currentParam.length() > 0) {
                    // 添加当前参数（如果不是字符串）
                    String param = currentParam.toString().trim();
                    params.add(parseSingleParameter(param));
                    currentParam = new StringBuilder();
                }
            } else {
                // 普通字符
                currentParam.append(c);
            }
        }
        
        // 添加最后一个参数
        if (currentParam.length() > 0) {
            String param = currentParam.toString().trim();
            params.add(parseSingleParameter(param));
        }
        
        return params.toArray();
    }
    
    /**
     * 解析单个参数
     */
    private Object parseSingleParameter(String param) {
        // 处理null
        if ("null".equals(param)) {
            return null;
        }
        
        // 处理字符串（双引号或单引号）
        if ((param.startsWith("'") && param.endsWith("'")) || 
            (param.startsWith("\"") && param.endsWith("\""))) {
            return param.substring(1, param.length() - 1);
        }
        
        // 处理布尔值
        if ("true".equalsIgnoreCase(param)) {
            return true;
        }
        if ("false".equalsIgnoreCase(param)) {
            return false;
        }
        
        // 处理数字：与 Java 字面量一致，整数在 int 范围内为 Integer（超出为 Long），小数带 f 后缀为 Float
        try {
            if (param.contains(".")) {
                return param.endsWith("f") || param.endsWith("F") ? (Object) Float.parseFloat(param) : Double.parseDouble(param);
            } else {
                long value = Long.parseLong(param);
                return value == (int) value ? (Object) (int) value : value;
            }
        } catch (NumberFormatException e) {
            // 如果不是数字，返回字符串
            return param;
        }
    }

    /**
     * 检查类型兼容性
     */
    private boolean isCompatibleType(Class<?> expected, Class<?> actual) {
        if (expected.getName().equals(actual.getName())) {
            log.debug("类名相同但类加载器不同 - 认为兼容: {} (loader1: {}, loader2: {})", 
                    expected.getName(), expected.getClassLoader(), actual.getClassLoader());
            return true;
        }

        if (expected.isPrimitive()) {
            // 基本类型与包装类兼容
            if (expected == boolean.class && actual == Boolean.class) return true;
            if (expected == byte.class && actual == Byte.class) return true;
            if (expected == char.class && actual == Character.class) return true;
            if (expected == short.class && actual == Short.class) return true;
            if (expected == int.class && actual == Integer.class) return true;
            // 与 Java 一样可拓宽：int 到 long、float、double，long 到 float、double，float 到 double
            if (expected == long.class && (actual == Long.class || actual == Integer.class)) return true;
            if (expected == float.class && (actual == Float.class || actual == Integer.class || actual == Long.class)) return true;
            if (expected == double.class && (actual == Double.class || actual == Float.class || actual == Integer.class || actual == Long.class)) return true;
            return false;
        }

        // 检查继承关系
        return expected.isAssignableFrom(actual);
    }

    /**
     * 获取默认值
     */
    private Object getDefaultValue(Class<?> returnType) {
        if (returnType == void.class) return null;
        if (returnType == boolean.class) return false;
        if (returnType == char.class) return '\u0000';
        // 每种数值类型返回自己的零值，Integer 0 无法转换为 long、float、double 等返回类型
        if (returnType == byte.class) return (byte) 0;
        if (returnType == short.class) return (short) 0;
        if (returnType == int.class) return 0;
        if (returnType == long.class) return 0L;
        if (returnType == float.class) return 0F;
        if (returnType == double.class) return 0D;
        return null;
    }
}
