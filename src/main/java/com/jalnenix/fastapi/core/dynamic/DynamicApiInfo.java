/*
 * A mutable bean holding one stored dynamic API. It carries the route path, the action to run, a
 * display label and a data schema naming the table to work on. DynamicApiTableHandler keys its
 * registration and lookup by the path, returning the same object that was registered.
 */
package com.jalnenix.fastapi.core.dynamic;

import java.util.Map;

/**
 * 动态接口配置，对应表 DYNAMIC_API_INFO
 */
public class DynamicApiInfo {
    /**
     * The tests set the id equal to the path.
     */
    private String id;
    /**
     * The route pattern matched by Spring MVC, e.g. /demo/user/list; under a context path /app,
     * the request /app/demo/user/list still finds this configuration.
     */
    private String path;
    private String type;
    private String name;
    /**
     * Selects the operation, e.g. "List". An unsupported name such as "Export" makes the executor
     * throw IllegalArgumentException.
     */
    private String actionName;
    /**
     * Used as the prefix of handleTable's message, e.g. "查询" gives "查询--操作成功".
     */
    private String actionLabel;
    /**
     * The tests use "table" together with a dataSchema holding tableName.
     */
    private String dataType;
    /**
     * 数据配置，如 {"tableName": "..."}，入库为 json 字符串
     */
    private Map<String, Object> dataSchema;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getActionName() {
        return actionName;
    }

    public void setActionName(String actionName) {
        this.actionName = actionName;
    }

    public String getActionLabel() {
        return actionLabel;
    }

    public void setActionLabel(String actionLabel) {
        this.actionLabel = actionLabel;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public Map<String, Object> getDataSchema() {
        return dataSchema;
    }

    public void setDataSchema(Map<String, Object> dataSchema) {
        this.dataSchema = dataSchema;
    }
}
