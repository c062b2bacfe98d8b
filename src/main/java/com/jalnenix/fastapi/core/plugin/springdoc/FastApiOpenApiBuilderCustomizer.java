/*
 * Widens the beans springdoc scans for endpoints. Beans annotated with FastApiMapping, Service or
 * RequestMapping are handed to the OpenAPIService as mappings before the document is built.
 */
package com.jalnenix.fastapi.core.plugin.springdoc;

import com.jalnenix.fastapi.core.annotation.FastApiMapping;

import org.springdoc.core.customizers.OpenApiBuilderCustomizer;
import org.springdoc.core.service.OpenAPIService;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * fast-api 自定义 OpenApiBuilderCustomizer 扫描 FastApiMapping 生成 openapi 接口
 */
public class FastApiOpenApiBuilderCustomizer implements OpenApiBuilderCustomizer {

    public void customise(OpenAPIService openApiService) {

        openApiService.addMappings(
                openApiService.getContext().getBeansWithAnnotation(FastApiMapping.class));
        // Adding Service beans lets plain service classes, not only controllers, be scanned for
        // operations.
        openApiService.addMappings(
                openApiService.getContext().getBeansWithAnnotation(Service.class));
        openApiService.addMappings(
                openApiService.getContext().getBeansWithAnnotation(RequestMapping.class));

    }

}
