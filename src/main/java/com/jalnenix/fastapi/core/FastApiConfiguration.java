package com.jalnenix.fastapi.core;

import com.jalnenix.fastapi.core.customizer.MethodChooseCustomizer;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * fast-api 服务方法发布配置
 */
@Configuration
public class FastApiConfiguration {

    @Bean
    public MethodChooseCustomizer methodChooseCustomizer() {
        return new MethodChooseCustomizer();
    }
}
