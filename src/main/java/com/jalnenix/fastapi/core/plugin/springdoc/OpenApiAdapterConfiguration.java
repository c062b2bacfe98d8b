/*
 * Swaps parts of springdoc's Web MVC setup for fast-api versions. It registers the provider, a
 * builder customizer that widens bean scanning, and the operation customizer that rewrites
 * accepted handlers into JSON-body calls. It also registers an OpenApiCustomizer that publishes
 * the schemas the operation customizer gathers, plus the document resource. The provider and
 * resource back off when another bean of their type exists, and a property can switch the resource
 * off.
 */
package com.jalnenix.fastapi.core.plugin.springdoc;

import com.jalnenix.fastapi.core.customizer.MethodChooseCustomizer;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springdoc.core.customizers.OpenApiBuilderCustomizer;
import org.springdoc.core.customizers.OpenApiCustomizer;
import org.springdoc.core.customizers.SpringDocCustomizers;
import org.springdoc.core.properties.SpringDocConfigProperties;
import org.springdoc.core.providers.SpringDocProviders;
import org.springdoc.core.providers.SpringWebProvider;
import org.springdoc.core.service.AbstractRequestService;
import org.springdoc.core.service.GenericResponseService;
import org.springdoc.core.service.OpenAPIService;
import org.springdoc.core.service.OperationService;
import org.springdoc.webmvc.api.OpenApiWebMvcResource;
import org.springframework.beans.factory.ObjectFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * fast-api就是用来替换 springdoc 的配置
 */
@Configuration
public class OpenApiAdapterConfiguration {

    private static final Logger LOGGER = LoggerFactory.getLogger(OpenApiAdapterConfiguration.class);

    /**
     * NOTE 1: 定义 SpringWebProvider
     */
    @Bean
    @ConditionalOnMissingBean
    @org.springframework.context.annotation.Lazy(false)
    SpringWebProvider springWebProvider() {
        // Taking Map off springdoc's list of ignored request wrappers lets Map-typed handler
        // parameters appear in generated requests instead of being dropped.
        AbstractRequestService.removeRequestWrapperToIgnore(Map.class);
        LOGGER.info("[fast-api] 启动fast-api(openapi)");
        // Lazy(false) creates this bean at context startup rather than on first use, so the
        // removal above runs early.
        return new FastApiSpringWebMvcProvider();
    }

    /**
     * NOTE 2: 定义 FastApiOpenApiBuilderCustomizer
     */
    @Bean
    public OpenApiBuilderCustomizer openApiBuilderCustomizer() {
        // Created unconditionally, unlike the provider and the resource.
        return new FastApiOpenApiBuilderCustomizer();
    }

    /**
     * NOTE 3: 定义 FastApiOperationCustomizer 来配置接口生成
     */
    @Bean
    public FastApiOperationCustomizer fastApiOperationCustomizer(MethodChooseCustomizer methodChooseCustomizer



    ) {
        // The one instance is injected into openApiCustomizer below, because it collects the
        // schemas that the other bean publishes.
        return new FastApiOperationCustomizer(methodChooseCustomizer);
    }

    /**
     * NOTE 3: 配置 OpenAPI
     */
    @Bean
    public OpenApiCustomizer openApiCustomizer(
            FastApiOperationCustomizer fastApiOperationCustomizer) {
        return new FastApiOpenApiCustomizer(fastApiOperationCustomizer);
    }

    /**
     * NOTE 4: 定义 FastApiOpenApiWebMvcResource 提供接口文档内容
     */
    @Bean
    @ConditionalOnMissingBean
    @ConditionalOnProperty(name = "spring.fast-api.api-resource.enabled", havingValue = "true", matchIfMissing = true)
    @org.springframework.context.annotation.Lazy(false)
    OpenApiWebMvcResource openApiResource(ObjectFactory<OpenAPIService> openAPIBuilderObjectFactory,
                                          AbstractRequestService requestBuilder,
                                          GenericResponseService responseBuilder, OperationService operationParser,
                                          SpringDocConfigProperties springDocConfigProperties,
                                          SpringDocProviders springDocProviders,
                                          SpringDocCustomizers springDocCustomizers,
                                          MethodChooseCustomizer methodChooseCustomizer

    ) {


        // The method's return type is OpenApiWebMvcResource, so ConditionalOnMissingBean checks
        // for that type. matchIfMissing keeps the resource on unless
        // spring.fast-api.api-resource.enabled is set to something other than true.
        return new FastApiOpenApiWebMvcResource(openAPIBuilderObjectFactory,
                requestBuilder, responseBuilder, operationParser, springDocConfigProperties,
                springDocProviders, springDocCustomizers, methodChooseCustomizer);
    }


}
