/*
 * Builds the beans for table-backed dynamic APIs: metadata support over JdbcTemplate, repository
 * support over NamedParameterJdbcTemplate, and a default executor on top of the repository
 * support. A startup runner reads every stored API configuration and passes each one to
 * DynamicApiTableHandler.register, so routes from the table exist once the application has
 * started.
 */
package com.jalnenix.fastapi.core.dynamic;

import org.springframework.boot.ApplicationRunner;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

/**
 * 动态接口配置
 */
@Configuration
public class DynamicApiConfiguration {

    @Bean
    public DynamicMetaSupport dynamicMetaSupport(JdbcTemplate jdbcTemplate) {
        return new DynamicMetaSupport(jdbcTemplate);
    }

    @Bean
    public DynamicRepositorySupport dynamicRepositorySupport(NamedParameterJdbcTemplate namedParameterJdbcTemplate,
                                                             DynamicMetaSupport dynamicMetaSupport) {
        return new DynamicRepositorySupport(namedParameterJdbcTemplate, dynamicMetaSupport);
    }

    /**
     * 默认执行器，应用可定义自己的 DynamicExecutor 替换
     */
    @Bean
    @ConditionalOnMissingBean(DynamicExecutor.class)
    public DynamicDefaultExecutor dynamicExecutor(DynamicRepositorySupport dynamicRepositorySupport) {
        return new DynamicDefaultExecutor(dynamicRepositorySupport);
    }

    /**
     * 启动时注册 DYNAMIC_API_INFO 中的全部接口
     */
    @Bean
    public ApplicationRunner dynamicApiRegistrar(DynamicApiRepository dynamicApiRepository,
                                                 DynamicApiTableHandler dynamicApiTableHandler) {
        // ApplicationRunner beans run after the context refresh. Registering the same
        // configuration twice throws IllegalArgumentException, and an exception here fails
        // startup.
        return args -> dynamicApiRepository.findApis().forEach(dynamicApiTableHandler::register);
    }
}
