/*
 * Rewrites each springdoc operation whose handler the MethodChooseCustomizer accepts into a JSON
 * request-body call. The operation's parameters are folded into one object schema, stored in
 * schemaMap as Param-<operationId> and referenced from a required application/json body. Methods
 * without parameters get an optional object body instead. Model schemas for the method's parameter
 * types are resolved with ModelConverters into the same map, which FastApiOpenApiCustomizer reads
 * to publish components.
 */
package com.jalnenix.fastapi.core.plugin.springdoc;

import com.jalnenix.fastapi.core.customizer.MethodChooseCustomizer;

import io.swagger.v3.core.converter.AnnotatedType;
import io.swagger.v3.core.converter.ModelConverters;
import io.swagger.v3.oas.models.Operation;
import io.swagger.v3.oas.models.media.Content;
import io.swagger.v3.oas.models.media.MediaType;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.oas.models.parameters.Parameter;
import io.swagger.v3.oas.models.parameters.RequestBody;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.springdoc.core.customizers.OperationCustomizer;
import org.springframework.web.method.HandlerMethod;

/**
 * fast-api OperationCustomizer ---> OpenApiCustomizer
 */
public class FastApiOperationCustomizer implements OperationCustomizer {

    /**
     * This is a plain HashMap, and this class only adds to it. A Param- key is overwritten by a
     * later put, while model schemas keep their first value.
     */
    private Map<String, Schema> schemaMap = new HashMap<>();

    /**
     * Records the types already passed through ModelConverters, so each type is resolved once per
     * instance. The stored value is always true.
     */
    private final Map<Type, Boolean> registeredTypes = new ConcurrentHashMap<>();

    private final MethodChooseCustomizer methodChooseCustomizer;

    public FastApiOperationCustomizer(MethodChooseCustomizer methodChooseCustomizer) {
        this.methodChooseCustomizer = methodChooseCustomizer;
    }



    @Override
    public Operation customize(Operation operation, HandlerMethod handlerMethod) {
        // Operations whose handler fails either check are returned untouched.
        if (methodChooseCustomizer.isHandler(handlerMethod.getBeanType())
                && methodChooseCustomizer.supportsMethodType(handlerMethod.getMethod())) {

            Type[] paramTypes = handlerMethod.getMethod().getGenericParameterTypes();
            for (Type paramType : paramTypes) {
                registerSchema(paramType);
            }

            // 获取请求参数
            List<Parameter> parameters = operation.getParameters();
            // 生成请求参数的 schema
            Schema<?> requestBodySchema = generateRequestSchema(parameters);

            // 创建 RequestBody
            if (requestBodySchema != null) {

                // For example, operationId getUser gives Param-getUser, and another operation with
                // the same id would overwrite this entry.
                String paramSchemaName = "Param-" + operation.getOperationId();
                // 存入待生成的schema
                schemaMap.put(paramSchemaName, requestBodySchema);

                // For example, a method find with parameters id and name gets the summary
                // find(id,name).
                List<String> paramList = parameters.stream().map(
                        item -> item.getName()
                ).collect(Collectors.toList());
                // 请求参数
                String methodNameAlias = handlerMethod.getMethod().getName()
                        + "(" + String.join(",", paramList) + ")" ;

                // 设置摘要
                operation.setSummary(methodNameAlias);
                // 设置描述
                requestBodySchema.setDescription(methodNameAlias + "入参");


                // The body points to the stored schema by $ref, so the target exists only once
                // FastApiOpenApiCustomizer copies schemaMap into components.
                Schema<?> request = new Schema<>();
                request.set$ref("#/components/schemas/" + paramSchemaName);

                RequestBody requestBody = new RequestBody()
                        .content(new Content().addMediaType("application/json", new MediaType()
                                .schema(request))).required(true);

                operation.requestBody(requestBody);
                // Clearing the parameters stops each value from appearing both as an individual
                // parameter and as a body property.
                operation.setParameters(new ArrayList<>());
            } else {
                // 设置摘要
                operation.setSummary(handlerMethod.getMethod().getName() + "()");

                // A method with no arguments still gets a body: a bare object schema marked not
                // required.
                Schema<?> schema = new Schema<>();
                schema.setType("object");
                RequestBody requestBody = new RequestBody()
                        .content(new Content().addMediaType("application/json", new MediaType()
                                .schema(schema))).required(false);

                operation.requestBody(requestBody);
                operation.setParameters(new ArrayList<>());
            }


            // NOTE: 放在后面，使注解中的值覆盖上面生成的摘要
            // 获取 Operation 注解
            io.swagger.v3.oas.annotations.Operation operationAnnotation = handlerMethod.getMethod()
                    .getAnnotation(io.swagger.v3.oas.annotations.Operation.class);
            // Only a summary or description that the annotation gives replaces the generated one.
            if (operationAnnotation != null) {
                // 优先使用注解中的 summary 和 description
                if (!operationAnnotation.summary().isEmpty()) {
                    operation.setSummary(operationAnnotation.summary());
                }
                if (!operationAnnotation.description().isEmpty()) {
                    operation.setDescription(operationAnnotation.description());
                }
            }

        }
        return operation;
    }


    /**
     * Returns null for a null or empty list, which sends customize into the no-argument branch.
     */
    private Schema<?> generateRequestSchema(List<Parameter> parameters) {
        if (parameters == null || parameters.isEmpty()) {
            return null;
        }

        Schema<?> requestBodySchema = new Schema<>();

        Schema<?> propertiesSchema = new Schema<>();

        // 遍历所有参数，将它们加入到 requestBody 的 properties 中
        parameters.forEach(parameter -> {
                    // 每个参数作为属性加入：name -> schema
                    propertiesSchema.addProperties(parameter.getName(), parameter.getSchema());
        });

        // Only the collected properties are copied, with no type or required list set. If two
        // parameters share a name, the later parameter's schema wins.
        requestBodySchema.setProperties(propertiesSchema.getProperties());

        return requestBodySchema;
    }



    private void registerObjectParameters(Class<?>[] paramTypes) {
        for (Class<?> paramType : paramTypes) {
            if (!isSimpleType(paramType) && !registeredTypes.containsKey(paramType)) {
                registerSchema(paramType);
            }
        }
    }

    /**
     * Skips null, simple and already-seen types. With resolveAsRef, nested models become separate
     * named schemas, and they are merged without replacing existing names.
     */
    private void registerSchema(Type type) {

        if (type == null ||isSimpleType(type) || registeredTypes.containsKey(type)) {
            return;
        }
        AnnotatedType annotatedType = new AnnotatedType().type(type).resolveAsRef(true);
        Map<String, Schema> generatedSchemas = ModelConverters.getInstance().readAll(annotatedType);
        for (Map.Entry<String, Schema> entry : generatedSchemas.entrySet()) {
            // 仅当映射表中不存在当前 key 时才添加
            schemaMap.putIfAbsent(entry.getKey(), entry.getValue());
        }
        // A type is marked only after readAll returns, so if the read throws, the type is retried
        // on the next call.
        registeredTypes.put(type, true);

    }

    /**
     * Only raw Class objects can be simple. Parameterized and other non-Class types always go to
     * the converter.
     */
    private boolean isSimpleType(Type type) {
        if (!(type instanceof Class)) {
            return false;
        }
        Class<?> clazz = (Class<?>) type;

        // For example, int, String, Long, Date and any enum are simple, but Character is not,
        // since it is neither a CharSequence nor a Number.
        return clazz.isPrimitive() || CharSequence.class.isAssignableFrom(clazz) ||
                Number.class.isAssignableFrom(clazz) ||
                Boolean.class.equals(clazz) ||
                Date.class.isAssignableFrom(clazz) ||
                clazz.isEnum();

    }
    /**
     * Returns the live map rather than a copy.
     */
    public Map<String, Schema> getSchemaMap() {
        return schemaMap;
    }

}
