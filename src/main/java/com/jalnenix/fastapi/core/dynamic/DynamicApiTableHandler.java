/*
 * Publishes each DynamicApiInfo as a POST endpoint at runtime by adding a mapping to
 * RequestMappingHandlerMapping that points at this bean's handle method. The infos are kept in a
 * static map keyed by path. On a request, handle looks up the matched path pattern in that map and
 * passes the info and request body to the DynamicExecutor. Spring must set the bean name before
 * register is called.
 */
package com.jalnenix.fastapi.core.dynamic;

import com.jalnenix.fastapi.core.util.SpringReflectionUtils;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.BeanNameAware;
import org.springframework.stereotype.Controller;
import org.springframework.util.ReflectionUtils;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.servlet.HandlerMapping;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

/**
 * table类型动态接口实现，目前仅做http处理
 */
@Controller
public class DynamicApiTableHandler implements BeanNameAware {
    private static final Logger LOGGER = LoggerFactory.getLogger(DynamicApiTableHandler.class);

    /**
     * 按路径缓存已注册的接口配置
     */
    private static ConcurrentHashMap<String, DynamicApiInfo> apiInfoCache = new ConcurrentHashMap<>();
    /**
     * 映射options配置，用于构造RequestMappingInfo
     */
    private RequestMappingInfo.BuilderConfiguration config = new RequestMappingInfo.BuilderConfiguration();

    private final RequestMappingHandlerMapping requestMappingHandlerMapping;

    private final DynamicExecutor dynamicExecutor;

    /**
     * springdoc 按 bean 名称识别控制器，映射以此名称注册
     */
    private String beanName;

    public DynamicApiTableHandler(RequestMappingHandlerMapping requestMappingHandlerMapping,
                                  DynamicExecutor dynamicExecutor) {
        this.requestMappingHandlerMapping = requestMappingHandlerMapping;
        this.dynamicExecutor = dynamicExecutor;
    }

    @Override
    public void setBeanName(String beanName) {
        // Passed as the handler in registerMapping, so the handler mapping resolves this bean by
        // name on each request.
        this.beanName = beanName;
    }

    /**
     * 动态添加接口
     */
    public void register(DynamicApiInfo apiInfo) {
        try{
            // The path must match the key that handle uses, which is the best-matching pattern.
            // Registering the same path twice is rejected before any mapping is added.
            if (apiInfoCache.containsKey(apiInfo.getPath())) {
                throw new IllegalArgumentException("dynamic-api接口重复");
            }
            // The mapping is added before caching so that a failure there leaves nothing in the
            // cache; the exception is logged and rethrown.
            registerMapping(apiInfo);
            apiInfoCache.put(apiInfo.getPath(), apiInfo);
            LOGGER.info("[dynamic-api]API:[{}] 注册成功,地址:{}", apiInfo.getName(), apiInfo.getPath());
        }catch (Exception e){
            LOGGER.error("【接口[{}]注册失败】{}", apiInfo.getName(), apiInfo.getPath(), e.getMessage());
            throw e;
        }

    }

    /**
     * 取消注册
     */
    public void unregister(DynamicApiInfo apiInfo) {
        // The mapping is removed before the cache entry, so new requests stop matching this path
        // before its info disappears.
        unregisterMappings(apiInfo);
        apiInfoCache.remove(apiInfo.getPath());
        LOGGER.info("[dynamic-api]API:[{}] 取消注册成功,地址:{}", apiInfo.getName(), apiInfo.getPath());
    }

    /**
     * 注册动态api接口
     */
    private void registerMapping(DynamicApiInfo apiInfo) {
        RequestMappingInfo requestMappingInfo = RequestMappingInfo.paths(apiInfo.getPath())
                .methods(RequestMethod.POST)
                .produces("application/json")
                .options(config)
                .build();

        // AopUtils.getTargetClass looks past any proxy so the method is found on the real class.
        // The (Map, Map) signature must match handle.
        Method handleMethod = ReflectionUtils.findMethod(AopUtils.getTargetClass(this), "handle", Map.class, Map.class);
        requestMappingHandlerMapping.registerMapping(requestMappingInfo, beanName, handleMethod);
    }

    /**
     * 取消注册
     */
    private void unregisterMappings(DynamicApiInfo apiInfo) {
        // The built info must equal the one from registerMapping, because unregisterMapping finds
        // the entry by equality. Any change to paths, methods, produces or options must be made in
        // both places.
        RequestMappingInfo requestMappingInfo = RequestMappingInfo.paths(apiInfo.getPath())
                .methods(RequestMethod.POST)
                .produces("application/json")
                .options(config)
                .build();
        requestMappingHandlerMapping.unregisterMapping(requestMappingInfo);
    }

    /**
     * 动态接口统一处理方法
     */
    @ResponseBody
    public Map<String, Object> handleTable(@PathVariable(required = false) Map<String, Object> pathVariable,
                                           @RequestParam(required = false) Map<String, Object> requestParam,
                                           @RequestBody(required = false) Map<String, Object> requestBody) throws Exception {
        // Echoes the inputs back under detail, with a success message built from the cached action
        // label and code "0"; data stays null.
        String path = currentUri();

        DynamicApiInfo apiInfo = apiInfoCache.get(currentPattern());

        Object data = null;
        // 以下数据用于调试
        Map<String, Object> detail = new HashMap<>();
        detail.put("requestParam", requestParam);
        detail.put("requestBody", requestBody);
        detail.put("path", path);
        Map<String, Object> map = new HashMap<>();
        map.put("message", apiInfo.getActionLabel() + "--操作成功");
        map.put("code", "0");
        map.put("data", data);
        map.put("detail", detail);
        return map;
    }

    /**
     * 按当前请求匹配的接口路径查找接口配置并交给执行器处理
     */
    @ResponseBody
    public Object handle(@PathVariable(required = false) Map<String, Object> pathVariable,
                         @RequestBody(required = false) Map<String, Object> requestBody) throws Exception {
        // The best-matching pattern keeps variables as placeholders. A request to /api/user/5 that
        // matched /api/user/{id} yields /api/user/{id}, which is the key register stored.
        String path = currentPattern();

        DynamicApiInfo apiInfo = apiInfoCache.get(path);

        // Only the request body is passed on; path variables are not forwarded to the executor.
        return dynamicExecutor.execute(apiInfo, requestBody);
    }

    public List<DynamicApiInfo> findApis() {
        // Returns a new list of the cached infos, in the map's iteration order, which is not
        // fixed.
        return apiInfoCache.entrySet().stream().map(item -> item.getValue()).collect(Collectors.toList());
    }

    /**
     * 根据path获取接口配置
     */
    public static DynamicApiInfo getDynamicApiInfoByUri(String uri) {
        return apiInfoCache.get(uri);
    }

    /**
     * 获取当前请求地址
     */
    private String currentUri() throws Exception {
        // Gets the servlet request reflectively from the thread's request attributes and then
        // reads its URI, so a request must be bound to the current thread.
        Object request = RequestContextHolder.getRequestAttributes().getClass()
                .getMethod("getRequest")
                .invoke(RequestContextHolder.getRequestAttributes());
        return (String) SpringReflectionUtils.invokeMethod(request, request.getClass(), "getRequestURI");
    }

    /**
     * 获取当前请求匹配的接口路径（不含上下文路径，路径变量保持占位形式）
     */
    private String currentPattern() {
        // currentRequestAttributes throws IllegalStateException when no request is bound. Spring
        // MVC sets this attribute after a mapping matches.
        return (String) RequestContextHolder.currentRequestAttributes()
                .getAttribute(HandlerMapping.BEST_MATCHING_PATTERN_ATTRIBUTE, RequestAttributes.SCOPE_REQUEST);
    }
}
