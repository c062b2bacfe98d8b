/*
 * Clears springdoc's cached handler map before each read, so the parent rebuilds it from the
 * current mappings and routes registered or removed at runtime appear in the generated docs.
 */
package com.jalnenix.fastapi.core.plugin.springdoc;

import java.util.Map;

import org.springdoc.webmvc.core.providers.SpringWebMvcProvider;

/**
 * 每次读取当前的接口映射，使运行时注册的接口（动态接口）也能生成文档
 */
public class FastApiSpringWebMvcProvider extends SpringWebMvcProvider {

    @Override
    public Map getHandlerMethods() {
        this.handlerMethods = null;
        return super.getHandlerMethods();
    }
}
