/*
 * Decides what gets published. A class qualifies when FastApiMapping is found on it, on a
 * supertype or as a meta-annotation, as AnnotatedElementUtils.hasAnnotation searches. A method
 * qualifies when it is public and not static, because routes are invoked on the bean instance.
 */
package com.jalnenix.fastapi.core.customizer;

import com.jalnenix.fastapi.core.annotation.FastApiMapping;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.springframework.core.annotation.AnnotatedElementUtils;

/**
 * 选择发布为接口的 bean 和方法
 */
public class MethodChooseCustomizer {

    /**
     * 带 FastApiMapping 注解的类
     */
    public boolean isHandler(Class<?> beanType) {
        return AnnotatedElementUtils.hasAnnotation(beanType, FastApiMapping.class);
    }

    /**
     * 公共的非静态方法
     */
    public boolean supportsMethodType(Method method) {
        int modifiers = method.getModifiers();
        return Modifier.isPublic(modifiers) && !Modifier.isStatic(modifiers);
    }
}
