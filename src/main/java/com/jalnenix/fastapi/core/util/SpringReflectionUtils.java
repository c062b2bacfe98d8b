/*
 * Invokes a no-argument method by name, looked up on clazz and its superclasses and made
 * accessible first, so non-public methods can be called. clazz may be a supertype of target's
 * class.
 */
package com.jalnenix.fastapi.core.util;

import java.lang.reflect.Method;

import org.springframework.util.ReflectionUtils;

/**
 * 反射工具
 */
public final class SpringReflectionUtils {

    private SpringReflectionUtils() {
    }

    /**
     * 调用 clazz 上名为 methodName 的无参方法，返回其结果
     */
    public static Object invokeMethod(Object target, Class<?> clazz, String methodName) {
        Method method = ReflectionUtils.findMethod(clazz, methodName);
        ReflectionUtils.makeAccessible(method);
        return ReflectionUtils.invokeMethod(method, target);
    }
}
