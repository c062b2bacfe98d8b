/*
 * Serves the OpenAPI document through springdoc's Web MVC resource while letting a
 * MethodChooseCustomizer admit extra handler methods. Springdoc consults isRestController for each
 * handler method while it collects operations. Methods the customizer accepts are included even
 * when the default check would drop them. refreshCache forces one uncached regeneration of the
 * document for the current locale, temporarily overriding the shared cache setting.
 */
package com.jalnenix.fastapi.core.plugin.springdoc;

import com.jalnenix.fastapi.core.customizer.MethodChooseCustomizer;

import java.util.Map;

import org.springdoc.core.customizers.SpringDocCustomizers;
import org.springdoc.core.properties.SpringDocConfigProperties;
import org.springdoc.core.providers.SpringDocProviders;
import org.springdoc.core.service.AbstractRequestService;
import org.springdoc.core.service.GenericResponseService;
import org.springdoc.core.service.OpenAPIService;
import org.springdoc.core.service.OperationService;
import org.springdoc.webmvc.api.OpenApiWebMvcResource;
import org.springframework.beans.factory.ObjectFactory;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.web.method.HandlerMethod;

/**
 * fast-api FastApiOpenApiWebMvcResource
 *
 */
public class FastApiOpenApiWebMvcResource extends OpenApiWebMvcResource {

    /**
     * Receives the same MethodChooseCustomizer bean as FastApiOperationCustomizer, so the methods
     * let in here are the ones that customizer rewrites.
     */
    private final MethodChooseCustomizer methodChooseCustomizer;

    public FastApiOpenApiWebMvcResource(ObjectFactory<OpenAPIService> openAPIBuilderObjectFactory,
                                        AbstractRequestService requestBuilder,
                                        GenericResponseService responseBuilder, OperationService operationParser,
                                        SpringDocConfigProperties springDocConfigProperties,
                                        SpringDocProviders springDocProviders,
                                        SpringDocCustomizers springDocCustomizers,
                                        MethodChooseCustomizer methodChooseCustomizer) {

        super(openAPIBuilderObjectFactory,
                requestBuilder,
                responseBuilder,
                operationParser,
                springDocConfigProperties,
                springDocProviders,
                springDocCustomizers);

        this.methodChooseCustomizer = methodChooseCustomizer;
    }

    /**
     * 扩展方法判断
     */
    @Override
    protected boolean isRestController(Map<String, Object> restControllers, HandlerMethod handlerMethod, String operationPath) {
        // Both the bean type and the method must pass. If either check fails, the decision falls
        // back to springdoc's own rules rather than returning false.
        if (methodChooseCustomizer.isHandler(handlerMethod.getBeanType())
                && methodChooseCustomizer.supportsMethodType(handlerMethod.getMethod())) {
            return true;
        }
        return super.isRestController(restControllers, handlerMethod, operationPath);
    }


    /**
     * 临时关闭缓存重新生成API文档，刷新缓存
     */
    public void refreshCache() {
        // The cache flag is switched off only around one regeneration and then restored, even if
        // getOpenApi throws, so later requests use the cache setting that was configured.
        boolean originValue = springDocConfigProperties.getCache().isDisabled();
        // With the cache disabled, getOpenApi rebuilds the document instead of reusing a stored
        // one. The call is made only for that effect, and its returned document is ignored.
        springDocConfigProperties.getCache().setDisabled(true);
        try {
            this.getOpenApi(LocaleContextHolder.getLocale());
        } finally {
            springDocConfigProperties.getCache().setDisabled(originValue);
        }
    }
}
