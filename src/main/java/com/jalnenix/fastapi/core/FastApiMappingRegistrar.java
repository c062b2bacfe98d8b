/*
 * After the context refreshes, puts the JSON-body resolver at the head of the handler adapter's
 * resolver list. It then registers a POST route for each public, non-static method declared by
 * each bean whose class carries FastApiMapping. Each route is /{beanName}/{methodName}, produces
 * JSON and is bound to the bean by name, so Spring MVC looks the bean up when a request arrives.
 */
package com.jalnenix.fastapi.core;

import com.jalnenix.fastapi.core.customizer.MethodChooseCustomizer;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.util.ClassUtils;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerAdapter;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

/**
 * 容器刷新后，把 MethodChooseCustomizer 选中的 bean 方法注册为 POST /{beanName}/{methodName} 接口
 */
public class FastApiMappingRegistrar implements ApplicationListener<ContextRefreshedEvent> {
    private static final Logger LOGGER = LoggerFactory.getLogger(FastApiMappingRegistrar.class);

    private final RequestMappingHandlerMapping requestMappingHandlerMapping;

    private final RequestMappingHandlerAdapter requestMappingHandlerAdapter;

    private final MethodChooseCustomizer methodChooseCustomizer;

    private final FastApiArgumentResolver fastApiArgumentResolver;

    public FastApiMappingRegistrar(RequestMappingHandlerMapping requestMappingHandlerMapping,
                                   RequestMappingHandlerAdapter requestMappingHandlerAdapter,
                                   MethodChooseCustomizer methodChooseCustomizer,
                                   FastApiArgumentResolver fastApiArgumentResolver) {
        this.requestMappingHandlerMapping = requestMappingHandlerMapping;
        this.requestMappingHandlerAdapter = requestMappingHandlerAdapter;
        this.methodChooseCustomizer = methodChooseCustomizer;
        this.fastApiArgumentResolver = fastApiArgumentResolver;
    }

    @Override
    public void onApplicationEvent(ContextRefreshedEvent event) {
        // 放在最前，使 Map 等类型的参数也从请求体取值
        List<HandlerMethodArgumentResolver> resolvers = new ArrayList<>();
        resolvers.add(fastApiArgumentResolver);
        // The adapter asks resolvers in list order and uses the first one that supports a
        // parameter. Copying the existing resolvers after this one keeps them available for all
        // other handlers.
        resolvers.addAll(requestMappingHandlerAdapter.getArgumentResolvers());
        requestMappingHandlerAdapter.setArgumentResolvers(resolvers);

        ApplicationContext context = event.getApplicationContext();
        for (String beanName : context.getBeanDefinitionNames()) {
            // getType can return null when a bean's type cannot be determined; such beans are
            // skipped.
            Class<?> beanType = context.getType(beanName);
            // getUserClass strips a CGLIB subclass, so the annotation check and the method list
            // use the user's class. For example, a proxied DemoService is checked as DemoService,
            // not as the generated subclass.
            if (beanType == null || !methodChooseCustomizer.isHandler(ClassUtils.getUserClass(beanType))) {
                continue;
            }
            // getDeclaredMethods leaves out inherited methods, so only methods written in the
            // class itself become routes.
            for (Method method : ClassUtils.getUserClass(beanType).getDeclaredMethods()) {
                if (methodChooseCustomizer.supportsMethodType(method)) {
                    // For example, bean demoService with method hello gives /demoService/hello.
                    String path = "/" + beanName + "/" + method.getName();
                    RequestMappingInfo requestMappingInfo = RequestMappingInfo.paths(path)
                            .methods(RequestMethod.POST)
                            .produces("application/json")
                            .options(requestMappingHandlerMapping.getBuilderConfiguration())
                            .build();
                    // The handler is passed as a bean name, which the mapping resolves against the
                    // context.
                    requestMappingHandlerMapping.registerMapping(requestMappingInfo, beanName, method);
                    LOGGER.info("[fast-api]API 注册成功,地址:{}", path);
                }
            }
        }
    }
}
