/*
 * Wires up publishing of service methods. One MethodChooseCustomizer instance is shared by the
 * registrar and by the argument resolver, so the methods that get routes and the parameters read
 * from the JSON body follow the same rules. The resolver is not a bean: it is handed only to the
 * registrar, which installs it into the handler adapter.
 */
package com.jalnenix.fastapi.core;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalnenix.fastapi.core.customizer.MethodChooseCustomizer;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerAdapter;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

/**
 * fast-api 服务方法发布配置
 */
@Configuration
public class FastApiConfiguration {

    @Bean
    public MethodChooseCustomizer methodChooseCustomizer() {
        // Declared as a bean so that both factory methods receive the same instance.
        return new MethodChooseCustomizer();
    }

    @Bean
    public FastApiMappingRegistrar fastApiMappingRegistrar(RequestMappingHandlerMapping requestMappingHandlerMapping,
                                                           RequestMappingHandlerAdapter requestMappingHandlerAdapter,
                                                           MethodChooseCustomizer methodChooseCustomizer,
                                                           ObjectMapper objectMapper) {
        return new FastApiMappingRegistrar(requestMappingHandlerMapping, requestMappingHandlerAdapter,
                methodChooseCustomizer, new FastApiArgumentResolver(methodChooseCustomizer, objectMapper));
    }
}
