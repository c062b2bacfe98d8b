/*
 * Checks in a full context that DemoService methods are served from JSON bodies. It also checks
 * they are documented in /v3/api-docs, with each method's arguments gathered into one request-body
 * schema named Param-{method}.
 */
package com.jalnenix.fastapi.example;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import org.hamcrest.Matchers;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;

@SpringBootTest
@AutoConfigureMockMvc
class ServiceMethodTest {

    @Autowired
    MockMvc mockMvc;

    @Test
    void servesMethodsWithJsonBody() throws Exception {
        // name and times come from body properties, and times 2 repeats the greeting twice.
        mockMvc.perform(post("/demoService/hello").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"name\":\"x\",\"times\":2}"))
                .andExpect(content().string("hello x hello x"));
        // The nested object converts to the DemoUser record and the array to List<Integer>; the
        // response's tags come from the tags argument.
        mockMvc.perform(post("/demoService/tag").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"user\":{\"name\":\"ann\",\"age\":30},\"tags\":[1,2]}"))
                .andExpect(jsonPath("$.name").value("ann"))
                .andExpect(jsonPath("$.tags", Matchers.contains(1, 2)));
    }

    @Test
    void documentsMethods() throws Exception {
        // No query or path parameters are listed because every argument comes from the body, and
        // the summary is built from the method name plus its parameter names.
        mockMvc.perform(get("/v3/api-docs"))
                .andExpect(jsonPath("$.paths['/demoService/hello'].post.summary").value("hello(name,times)"))
                .andExpect(jsonPath("$.paths['/demoService/hello'].post.parameters").isEmpty())
                .andExpect(jsonPath("$.paths['/demoService/hello'].post.requestBody.required").value(true))
                .andExpect(jsonPath("$.paths['/demoService/hello'].post.requestBody.content['application/json'].schema.$ref")
                        .value("#/components/schemas/Param-hello"))
                .andExpect(jsonPath("$.components.schemas['Param-hello'].properties.name.type").value("string"))
                .andExpect(jsonPath("$.components.schemas['Param-hello'].properties.times.type").value("integer"))
                .andExpect(jsonPath("$.components.schemas['Param-tag'].properties.user.$ref")
                        .value("#/components/schemas/DemoUser"))
                .andExpect(jsonPath("$.components.schemas.DemoUser.properties.tags.type").value("array"))
                // @Operation 只给出 description：保留生成的摘要，请求体为可选的 object
                .andExpect(jsonPath("$.paths['/demoService/name'].post.summary").value("name()"))
                .andExpect(jsonPath("$.paths['/demoService/name'].post.description").value("服务名称"))
                .andExpect(jsonPath("$.paths['/demoService/name'].post.requestBody.required").value(false))
                .andExpect(jsonPath("$.paths['/demoService/name'].post.requestBody.content['application/json'].schema.type")
                        .value("object"));
    }
}
