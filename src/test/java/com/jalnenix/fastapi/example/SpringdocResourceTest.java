/*
 * Starts a separate context with spring.fast-api.api-resource.enabled=false. It checks that
 * springdoc's own OpenApiWebMvcResource is kept and still serves an OpenAPI 3.0 document. The
 * different properties give this test its own cached context. The data script points at an
 * optional missing file, so no seed data loads.
 */
package com.jalnenix.fastapi.example;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.jalnenix.fastapi.core.plugin.springdoc.FastApiOpenApiWebMvcResource;

import org.hamcrest.Matchers;
import org.junit.jupiter.api.Test;
import org.springdoc.webmvc.api.OpenApiWebMvcResource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;

// 动态接口缓存是静态的：这个上下文不再读取示例的 data.sql，以免与主上下文重复注册
@SpringBootTest(properties = {"spring.fast-api.api-resource.enabled=false",
        "spring.sql.init.data-locations=optional:classpath:none.sql"})
@AutoConfigureMockMvc
class SpringdocResourceTest {

    @Autowired
    MockMvc mockMvc;

    @Autowired
    OpenApiWebMvcResource openApiResource;

    @Test
    void disabledSettingLeavesSpringdocResource() throws Exception {
        // With the setting off, the FastApi resource does not replace springdoc's bean.
        assertThat(openApiResource).isNotInstanceOf(FastApiOpenApiWebMvcResource.class);
        // The default resource still answers 200 with a 3.0 document.
        mockMvc.perform(get("/v3/api-docs"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.openapi", Matchers.startsWith("3.0")));
    }
}
