/*
 * Runs the stock CRUD action for a table-type dynamic API by reading the table name from its data
 * schema and calling the matching DynamicRepositorySupport method.
 */
package com.jalnenix.fastapi.core.dynamic;

import java.util.HashMap;
import java.util.Map;

/**
 * 默认动态资源接口处理，无二次开发需求使用，默认详见crud接口
 */
public class DynamicDefaultExecutor implements DynamicExecutor {
    private final DynamicRepositorySupport dynamicRepositorySupport;

    public DynamicDefaultExecutor(DynamicRepositorySupport dynamicRepositorySupport) {
        this.dynamicRepositorySupport = dynamicRepositorySupport;
    }

    @Override
    public Object execute(DynamicApiInfo apiInfo, Map<String, Object> paramMap) throws Exception {
        // Stays an empty map when the data type is not "table", so such APIs return {} without
        // touching the database.
        Object result = new HashMap<>();

        // dataSchema must be non-null even for non-table types, because the table name is read
        // before the type check.
        String tableName = (String) apiInfo.getDataSchema().get("tableName");

        if ("table".equals(apiInfo.getDataType())) {
            // A null action name makes the switch throw NullPointerException, and names are
            // matched case-sensitively.
            switch (apiInfo.getActionName()) {
                case "List":
                    result = dynamicRepositorySupport.findAllByCondition(tableName, paramMap);
                    break;
                case "Page":
                    // 解析分页数据
                    Map<String, Object> page = (Map<String, Object>) paramMap.get("page");
                    int pageIndex = (int) page.get("pageIndex");
                    int pageSize = (int)page.get("pageSize");
                    result = dynamicRepositorySupport.findByPage(tableName, pageIndex, pageSize);
                    break;
                case "Create":
                    result = dynamicRepositorySupport.insert(tableName, paramMap);
                    break;
                case "Update":
                    result = dynamicRepositorySupport.updateById(tableName, paramMap);
                    break;
                case "Delete":
                    result = dynamicRepositorySupport.deleteById(tableName, paramMap);
                    break;
                default:
                    throw new IllegalArgumentException("不支持操作类型:" + apiInfo.getActionName());
            }
        }

        return result;
    }
}
