/*
 * Copies the schemas gathered by the shared FastApiOperationCustomizer into the OpenAPI
 * components, and also adds one fixed two-property schema named NewSchema.
 */
package com.jalnenix.fastapi.core.plugin.springdoc;

import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.media.Schema;

import java.util.Map;

import org.springdoc.core.customizers.OpenApiCustomizer;

/**
 * fast-api OpenApiCustomizer
 */
public class FastApiOpenApiCustomizer implements OpenApiCustomizer {

    private final FastApiOperationCustomizer fastApiOperationCustomizer;

    public FastApiOpenApiCustomizer(FastApiOperationCustomizer fastApiOperationCustomizer) {
        this.fastApiOperationCustomizer = fastApiOperationCustomizer;
    }

    public void customise(OpenAPI openApi) {


        Schema<?> newSchema = createDynamicSchema();
        // The loop below runs after this, so a schemaMap entry keyed NewSchema would replace this
        // schema.
        openApi.getComponents().addSchemas("NewSchema", newSchema);

        // This is the same live map the operation customizer fills, so it holds whatever that
        // customizer has stored up to this call, including Param-<operationId> schemas.
        Map<String, Schema> schemaMap = fastApiOperationCustomizer.getSchemaMap();
        for (Map.Entry<String, Schema> item : schemaMap.entrySet()) {
            openApi.getComponents().addSchemas(item.getKey(), item.getValue());
        }

    }

    /**
     * Builds a schema with property1 typed string and property2 typed integer.
     */
    private Schema<?> createDynamicSchema() {
        Schema<?> newSchema = new Schema<>();
        newSchema.addProperties("property1", new Schema<>().type("string"));
        newSchema.addProperties("property2", new Schema<>().type("integer"));
        return newSchema;
    }


}
