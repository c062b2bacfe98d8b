/*
 * Binds each argument of a published service method from a single JSON object in the request body.
 * The parameter's name picks a property, and Jackson converts that property to the parameter's
 * declared generic type. The body stream is parsed on the first argument and cached as a request
 * attribute, so later arguments of the same call read the cached tree.
 */
package com.jalnenix.fastapi.core;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalnenix.fastapi.core.customizer.MethodChooseCustomizer;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.core.MethodParameter;
import org.springframework.web.bind.support.WebDataBinderFactory;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.ModelAndViewContainer;

/**
 * FastApiMapping 方法的参数解析：请求体是一个 JSON 对象，每个参数取同名属性并转换为参数的声明类型
 */
public class FastApiArgumentResolver implements HandlerMethodArgumentResolver {

    /**
     * The key is qualified by the class name so it cannot clash with other request attributes.
     */
    private static final String BODY_ATTRIBUTE = FastApiArgumentResolver.class.getName() + ".body";

    private final MethodChooseCustomizer methodChooseCustomizer;

    private final ObjectMapper objectMapper;

    public FastApiArgumentResolver(MethodChooseCustomizer methodChooseCustomizer, ObjectMapper objectMapper) {
        this.methodChooseCustomizer = methodChooseCustomizer;
        this.objectMapper = objectMapper;
    }

    @Override
    public boolean supportsParameter(MethodParameter parameter) {
        // Uses the same two checks the registrar uses to pick routes. Because this resolver sits
        // first in the adapter's list, it takes every parameter of those methods before any other
        // resolver sees them.
        return methodChooseCustomizer.isHandler(parameter.getContainingClass())
                && methodChooseCustomizer.supportsMethodType(parameter.getMethod());
    }

    @Override
    public Object resolveArgument(MethodParameter parameter, ModelAndViewContainer mavContainer,
                                  NativeWebRequest webRequest, WebDataBinderFactory binderFactory) throws Exception {
        // 请求体只能读取一次，解析后存入请求属性供其余参数使用
        JsonNode body = (JsonNode) webRequest.getAttribute(BODY_ATTRIBUTE, RequestAttributes.SCOPE_REQUEST);
        if (body == null) {
            // Reading the servlet input stream consumes it, which is why the parsed tree is stored
            // instead of being read again for the next parameter.
            body = objectMapper.readTree(webRequest.getNativeRequest(HttpServletRequest.class).getInputStream());
            webRequest.setAttribute(BODY_ATTRIBUTE, body, RequestAttributes.SCOPE_REQUEST);
        }
        // Properties are matched by the Java parameter name. For example, the body
        // {"name":"x","times":2} gives hello(name, times) the values "x" and 2.
        JsonNode value = body.get(parameter.getParameterName());
        // An absent property and an explicit JSON null both resolve to null here, rather than
        // raising an error in this resolver.
        if (value == null || value.isNull()) {
            return null;
        }
        // constructType keeps generic information, so [1,2] for a List<Integer> parameter becomes
        // a list of Integers, and a nested object becomes the declared record.
        return objectMapper.convertValue(value, objectMapper.constructType(parameter.getGenericParameterType()));
    }
}
