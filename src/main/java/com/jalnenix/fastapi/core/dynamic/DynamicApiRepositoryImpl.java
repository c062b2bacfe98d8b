/*
 * Reads and writes rows of the DYNAMIC_API_INFO table through a NamedParameterJdbcTemplate,
 * turning JSON text columns into Java objects when reading and Map properties into JSON text when
 * writing. Queries map rows with the inner row mapper, which parses Map-typed properties with the
 * shared ObjectMapper. Insert and delete bind bean properties through the inner parameter source,
 * which serializes the dataSchema Map. Both inner classes are non-static so they can reach the
 * outer objectMapper.
 */
package com.jalnenix.fastapi.core.dynamic;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.beans.PropertyDescriptor;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Repository;

@Repository
public class DynamicApiRepositoryImpl implements DynamicApiRepository {
    @Autowired
    private NamedParameterJdbcTemplate namedParameterJdbcTemplate;

    /**
     * Shared by both inner classes for parsing and writing JSON, with default ObjectMapper
     * settings.
     */
    private ObjectMapper objectMapper = new ObjectMapper();

    @Override
    public List<DynamicApiInfo> findApis() {
        // No JSON field names are given, so only properties whose declared type is exactly Map are
        // parsed from JSON; all other columns use the standard bean mapping.
        return namedParameterJdbcTemplate.query("SELECT * FROM DYNAMIC_API_INFO", Collections.emptyMap(),
                new JsonBeanPropertyRowMapper<>(DynamicApiInfo.class));
    }

    @Override
    public DynamicApiInfo findByPath(String path) {
        String sql = "SELECT * FROM DYNAMIC_API_INFO where path = :path";
        Map<String, String> param = new HashMap<>();
        param.put("path", path);
        // queryForObject expects exactly one row. Spring throws EmptyResultDataAccessException
        // when no row has this path and IncorrectResultSizeDataAccessException when several do.
        return namedParameterJdbcTemplate.queryForObject(sql, param, new JsonBeanPropertyRowMapper<DynamicApiInfo>(DynamicApiInfo.class));
    }

    @Override
    public int insertApiSql(DynamicApiInfo dynamicApiInfo) {
        String sql = "INSERT INTO DYNAMIC_API_INFO (id, path, type, name, action_name, action_label, data_type, data_schema)"
                + " VALUES (:id, :path, :type, :name, :actionName, :actionLabel, :dataType, :dataSchema)";
        // Named parameters resolve to bean properties of the same name, so :actionName reads
        // getActionName(). dataSchema must be a Map or null, or binding throws
        // IllegalArgumentException.
        BeanPropertySqlParameterSource parameters = new JsonBeanPropertySqlParameterSource(dynamicApiInfo, "dataSchema");
        return namedParameterJdbcTemplate.update(sql, parameters);
    }

    @Override
    public int delete(DynamicApiInfo dynamicApiInfo) {
        String sql = "DELETE FROM DYNAMIC_API_INFO WHERE path = :path";
        // Only :path appears in the statement, so it is the only property read from the bean.
        BeanPropertySqlParameterSource parameters = new JsonBeanPropertySqlParameterSource(dynamicApiInfo, "dataSchema");
        return namedParameterJdbcTemplate.update(sql, parameters);
    }

    private class JsonBeanPropertyRowMapper<T> extends BeanPropertyRowMapper<T> {
        private final String[] jsonFields;

        public JsonBeanPropertyRowMapper(Class<T> mappedClass, String... jsonFields) {
            super(mappedClass);
            this.jsonFields = jsonFields;
        }

        @Override
        protected Object getColumnValue(ResultSet rs, int index, PropertyDescriptor pd) throws SQLException {
            // The column is read by name rather than by the index passed in. underscoreName turns
            // the property name into lower-case underscore form, so dataSchema becomes
            // data_schema.
            String columnName = underscoreName(pd.getName());
            // A column gets JSON handling when its property is listed in jsonFields
            // (case-insensitive) or is declared as Map. A SQL NULL maps to null without parsing.
            if (isJsonField(pd.getName()) || pd.getPropertyType() == Map.class) {
                String jsonString = rs.getString(columnName);
                if (jsonString == null) {
                    return null;
                }
                try {
                    // 如果属性类型是Map，但是不是自定义多字段构造，那使用ObjectMapper将JSON字符串转化成Map
                    if (pd.getPropertyType() == Map.class) {
                        return objectMapper.readValue(jsonString, Map.class);
                    } else {
                        // 非map类型属性
                        return objectMapper.readValue(jsonString, pd.getPropertyType());
                    }

                } catch (Exception ex) {
                    // Any parse failure, including text that is not a JSON object for a Map
                    // property, is rethrown without the original cause.
                    throw new IllegalArgumentException("对象读取json转map失败");
                }
            }
            return super.getColumnValue(rs, index, pd);
        }

        private boolean isJsonField(String columnName) {
            return Arrays.stream(jsonFields).anyMatch(s -> s.equalsIgnoreCase(columnName));
        }
    }

    public class JsonBeanPropertySqlParameterSource extends BeanPropertySqlParameterSource {
        private final String[] jsonFields;

        public JsonBeanPropertySqlParameterSource(Object object, String... jsonFields) {
            super(object);
            this.jsonFields = jsonFields;
        }

        @Nullable
        @Override
        public Object getValue(String paramName) throws IllegalArgumentException {
            Object value = super.getValue(paramName);
            // Null values pass through unchanged. A non-null value for a listed JSON field must be
            // a Map, which is written out as JSON text; for example, {tableName=user} becomes
            // {"tableName":"user"}.
            if (value != null && isJsonField(paramName)) {
                // json字段按Map序列化为字符串入库
                if (value instanceof Map) {
                    try {
                        return objectMapper.writeValueAsString(value);
                    } catch (JsonProcessingException e) {
                        throw new RuntimeException("map to json string error:" + e.getMessage());
                    }
                } else {
                    // 不入库
                    throw new IllegalArgumentException("Value for parameter '" + paramName + "' is not a Map");
                }
            }

            return value;
        }

        private boolean isJsonField(String paramName) {
            return Arrays.stream(jsonFields).anyMatch(s -> s.equalsIgnoreCase(paramName));
        }
    }


}
