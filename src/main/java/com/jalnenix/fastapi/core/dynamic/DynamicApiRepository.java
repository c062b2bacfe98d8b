/*
 * Stores and reads dynamic API configurations. insertApiSql and delete return the affected row
 * count, which is 1 for a single configuration in the tests, and findByPath returns dataSchema as
 * a map again.
 */
package com.jalnenix.fastapi.core.dynamic;

import java.util.List;

/**
 * 动态接口配置的存取（表 DYNAMIC_API_INFO）
 */
public interface DynamicApiRepository {

    List<DynamicApiInfo> findApis();

    DynamicApiInfo findByPath(String path);

    int insertApiSql(DynamicApiInfo dynamicApiInfo);

    int delete(DynamicApiInfo dynamicApiInfo);
}
