/*
 * Integration tests for table-backed dynamic APIs: CRUD and filter routes loaded from stored
 * configurations, runtime registration and removal, the configuration repository, table metadata
 * and handleTable's answer map. Each test also checks /v3/api-docs where the routes should appear.
 * All tests share one context and the DEMO_USER table, and the handler's path registry is static.
 */
package com.jalnenix.fastapi.example;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.jalnenix.fastapi.core.dynamic.DynamicApiInfo;
import com.jalnenix.fastapi.core.dynamic.DynamicApiRepository;
import com.jalnenix.fastapi.core.dynamic.DynamicApiTableHandler;
import com.jalnenix.fastapi.core.dynamic.DynamicExecutor;
import com.jalnenix.fastapi.core.dynamic.DynamicMetaSupport;
import com.jalnenix.fastapi.core.dynamic.DynamicRepositorySupport;
import com.jalnenix.fastapi.core.plugin.springdoc.FastApiOpenApiWebMvcResource;

import java.util.List;
import java.util.Map;

import org.hamcrest.Matchers;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.servlet.HandlerMapping;

@SpringBootTest
@AutoConfigureMockMvc
class DynamicApiTest {

    @Autowired
    MockMvc mockMvc;

    @Autowired
    JdbcTemplate jdbcTemplate;

    @Autowired
    DynamicApiTableHandler dynamicApiTableHandler;

    @Autowired
    DynamicApiRepository dynamicApiRepository;

    @Autowired
    DynamicMetaSupport dynamicMetaSupport;

    @Autowired
    DynamicRepositorySupport dynamicRepositorySupport;

    @Autowired
    DynamicExecutor dynamicExecutor;

    @Autowired
    FastApiOpenApiWebMvcResource openApiResource;

    /**
     * Always sends a JSON content type with the given body.
     */
    private ResultActions call(String path, String body) throws Exception {
        return mockMvc.perform(post(path).contentType(MediaType.APPLICATION_JSON).content(body));
    }

    /**
     * Builds a configuration for DEMO_USER that is not stored; id, path and name all use the path,
     * so configurations with different paths never collide.
     */
    private static DynamicApiInfo api(String path, String actionName) {
        DynamicApiInfo apiInfo = new DynamicApiInfo();
        apiInfo.setId(path);
        apiInfo.setPath(path);
        apiInfo.setName(path);
        apiInfo.setActionName(actionName);
        apiInfo.setActionLabel("查询");
        apiInfo.setDataType("table");
        apiInfo.setDataSchema(Map.of("tableName", "DEMO_USER"));
        return apiInfo;
    }

    @Test
    void storedApisRoundTrip() throws Exception {
        // Clearing the table first makes the row counts and ids below independent of seed rows and
        // of other tests.
        jdbcTemplate.update("DELETE FROM DEMO_USER");
        // create answers with the affected row count, written as "1".
        call("/demo/user/create", "{\"id\":1,\"userName\":\"ann\",\"age\":30}").andExpect(content().string("1"));
        call("/demo/user/create", "{\"id\":2,\"userName\":\"bob\",\"age\":40}").andExpect(content().string("1"));
        // With no body at all, list applies no conditions and returns both rows.
        mockMvc.perform(post("/demo/user/list"))
                .andExpect(jsonPath("$[*].userName", Matchers.containsInAnyOrder("ann", "bob")));
        // Condition keys are a field name plus an operator suffix. userName_like "o" keeps only
        // bob, and age_gt 35 keeps age 40, so only id 2 remains.
        call("/demo/user/list", "{\"userName_like\":\"o\",\"age_gt\":35}")
                .andExpect(jsonPath("$[*].id", Matchers.contains(2)));
        // id_in [1,2] matches both rows, and age_le 30 keeps ann (30), so only id 1 remains.
        call("/demo/user/list", "{\"id_in\":[1,2],\"age_le\":30}").andExpect(jsonPath("$[*].id", Matchers.contains(1)));
        // A bare field name means equality.
        call("/demo/user/list", "{\"userName\":\"bob\"}").andExpect(jsonPath("$[*].id", Matchers.contains(2)));
        // With a page size of 1, page 2 holds id 2, while total still counts both rows.
        call("/demo/user/page", "{\"page\":{\"pageIndex\":2,\"pageSize\":1}}")
                .andExpect(jsonPath("$.total").value(2))
                .andExpect(jsonPath("$.rows[*].id", Matchers.contains(2)));
        // update locates the row by id 1 and sets age 31, and delete removes id 2, so the final
        // list holds only age 31.
        call("/demo/user/update", "{\"id\":1,\"age\":31}").andExpect(content().string("1"));
        call("/demo/user/delete", "{\"id\":2}").andExpect(content().string("1"));
        mockMvc.perform(post("/demo/user/list")).andExpect(jsonPath("$[*].age", Matchers.contains(31)));
        // 应用带上下文路径时按匹配的接口路径查找配置
        mockMvc.perform(post("/app/demo/user/list").contextPath("/app")).andExpect(jsonPath("$[*].age", Matchers.contains(31)));

        // 没有主键的修改和删除、未知的查询条件和操作类型都被拒绝
        assertThatThrownBy(() -> call("/demo/user/update", "{\"age\":32}")).hasRootCauseMessage("未找到主键数据");
        // delete without an id is rejected with the same message as update.
        assertThatThrownBy(() -> call("/demo/user/delete", "{\"age\":31}")).hasRootCauseMessage("未找到主键数据");
        // user_name is the column name, not the field name userName, so it is an unknown
        // condition.
        assertThatThrownBy(() -> call("/demo/user/list", "{\"user_name\":\"bob\"}")).hasRootCauseInstanceOf(IllegalArgumentException.class);
        // Calling the executor directly shows the IllegalArgumentException unwrapped.
        assertThatThrownBy(() -> dynamicExecutor.execute(api("/demo/user/export", "Export"), Map.of()))
                .isInstanceOf(IllegalArgumentException.class);

        // Routes loaded from the table at startup are documented like annotated routes.
        mockMvc.perform(get("/v3/api-docs")).andExpect(jsonPath("$.paths").value(Matchers.allOf(
                Matchers.hasKey("/demo/user/list"), Matchers.hasKey("/demo/user/page"), Matchers.hasKey("/demo/user/create"),
                Matchers.hasKey("/demo/user/update"), Matchers.hasKey("/demo/user/delete"))));
    }

    @Test
    void registersAndUnregistersAtRunTime() throws Exception {
        DynamicApiInfo apiInfo = api("/demo/user/runtime", "List");
        // refreshCache is called after each change, before /v3/api-docs is read.
        dynamicApiTableHandler.register(apiInfo);
        openApiResource.refreshCache();
        call(apiInfo.getPath(), "{}").andExpect(status().isOk());
        mockMvc.perform(get("/v3/api-docs")).andExpect(jsonPath("$.paths", Matchers.hasKey(apiInfo.getPath())));
        // The static lookup by URI returns the very object that was registered.
        assertThat(DynamicApiTableHandler.getDynamicApiInfoByUri(apiInfo.getPath())).isSameAs(apiInfo);
        assertThat(dynamicApiTableHandler.findApis()).contains(apiInfo);
        // A second registration of the same configuration is rejected.
        assertThatThrownBy(() -> dynamicApiTableHandler.register(apiInfo)).isInstanceOf(IllegalArgumentException.class);

        dynamicApiTableHandler.unregister(apiInfo);
        openApiResource.refreshCache();
        // After unregistering, the route answers 404 and the docs no longer list it.
        call(apiInfo.getPath(), "{}").andExpect(status().isNotFound());
        mockMvc.perform(get("/v3/api-docs")).andExpect(jsonPath("$.paths", Matchers.not(Matchers.hasKey(apiInfo.getPath()))));
    }

    @Test
    void repositoryStoresApis() {
        // Uses a path not used by other tests, so storing and deleting it leaves the routes they
        // use alone.
        DynamicApiInfo apiInfo = api("/demo/user/stored", "List");
        assertThat(dynamicApiRepository.insertApiSql(apiInfo)).isEqualTo(1);
        DynamicApiInfo stored = dynamicApiRepository.findByPath(apiInfo.getPath());
        assertThat(stored.getActionName()).isEqualTo("List");
        // dataSchema is stored as a JSON string and read back as an equal map.
        assertThat(stored.getDataSchema()).isEqualTo(Map.of("tableName", "DEMO_USER"));
        assertThat(dynamicApiRepository.findApis()).extracting(DynamicApiInfo::getPath).contains(apiInfo.getPath());
        assertThat(dynamicApiRepository.delete(apiInfo)).isEqualTo(1);
        // Deleting the row restores the table for the other tests.
        assertThat(dynamicApiRepository.findApis()).extracting(DynamicApiInfo::getPath).doesNotContain(apiInfo.getPath());
    }

    @Test
    void readsTableMetadata() throws Exception {
        // The table comment is returned under "remarks".
        assertThat(dynamicMetaSupport.getTablesAndComments())
                .anySatisfy(table -> assertThat(table).containsEntry("tableName", "DEMO_USER").containsEntry("remarks", "示例用户"));
        List<Map<String, Object>> columns = dynamicMetaSupport.getTableColumnsAndComments("DEMO_USER");
        // Each column entry gives the database name, the camelCase field name, a short Java type
        // and a primary-key flag; for example, USER_NAME becomes userName, String, false.
        assertThat(columns).extracting(column -> column.get("columnName") + ":" + column.get("fieldName") + ":"
                        + column.get("shortTypeName") + ":" + column.get("pk"))
                .containsExactly("ID:id:Integer:true", "USER_NAME:userName:String:false", "AGE:age:Integer:false");

        // MERGE ... KEY (ID) inserts or replaces row 100 whatever state earlier tests left behind.
        // findAll then returns the row with keys renamed to field names.
        jdbcTemplate.update("MERGE INTO DEMO_USER KEY (ID) VALUES (100, 'meta', 1)");
        assertThat(dynamicRepositorySupport.findAll("DEMO_USER")).contains(Map.of("id", 100, "userName", "meta", "age", 1));
    }

    @Test
    void handleTableAnswersDebugMap() throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/demo/user/list");
        // handleTable finds its configuration through the best-matching pattern attribute, so the
        // test sets it and binds the request to the thread itself.
        request.setAttribute(HandlerMapping.BEST_MATCHING_PATTERN_ATTRIBUTE, "/demo/user/list");
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
        try {
            // The answer is a map with code "0", a message built from the action label, and a
            // detail map that includes the path.
            Map<String, Object> answer = dynamicApiTableHandler.handleTable(null, null, Map.of("id", 1));
            assertThat(answer).containsEntry("message", "查询--操作成功").containsEntry("code", "0");
            assertThat((Map<String, Object>) answer.get("detail")).containsEntry("path", "/demo/user/list");
        } finally {
            // Resetting in finally keeps the thread-bound request from leaking into later tests on
            // the same thread.
            RequestContextHolder.resetRequestAttributes();
        }
    }
}
