/*
 * Contract for turning an API's configuration and request body into the response object.
 */
package com.jalnenix.fastapi.core.dynamic;

import java.util.Map;

/**
 * 动态资源接口处理，返回resultMap转json输出，急速使用，详见crud接口
 */
public interface DynamicExecutor {
    Object execute(DynamicApiInfo apiInfo, Map<String, Object> paramMap) throws Exception;
}
