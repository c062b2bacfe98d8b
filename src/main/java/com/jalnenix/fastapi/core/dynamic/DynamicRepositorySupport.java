/*
 * Builds SQL at runtime for any table name and runs it through Spring's
 * NamedParameterJdbcTemplate, covering update and delete by key, insert, full and filtered
 * selects, and paged selects. Request maps use camelCase keys while the database uses underscore
 * column names, so toCamelCase and toUnderscore translate between the two. Every read turns each
 * result row's keys into camelCase before returning it. Update and delete first ask
 * DynamicMetaSupport for each column's name and primary-key flag, so only key columns reach their
 * WHERE clauses. Values are bound as named parameters, while table and column names are joined
 * into the SQL text.
 */
package com.jalnenix.fastapi.core.dynamic;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

/**
 * Keeps no state beyond its two injected collaborators, so one instance can serve calls for any
 * table.
 */
public class DynamicRepositorySupport {
    private static final Logger LOGGER = LoggerFactory.getLogger(DynamicRepositorySupport.class);

    /**
     * Runs every statement built here, binding each :name placeholder from a parameter source or
     * map.
     */
    private final NamedParameterJdbcTemplate namedParameterJdbcTemplate;
    /**
     * Supplies per-column metadata maps read under the keys "columnName" and "pk", used by update
     * and delete.
     */
    private final DynamicMetaSupport dynamicMetaSupport;

    public DynamicRepositorySupport(NamedParameterJdbcTemplate namedParameterJdbcTemplate, DynamicMetaSupport dynamicMetaSupport) {
        this.namedParameterJdbcTemplate = namedParameterJdbcTemplate;
        this.dynamicMetaSupport = dynamicMetaSupport;
    }

    /**
     * Walks the table's column metadata and looks up each column's value under its camelCase name.
     * Key columns with a value become WHERE terms joined by AND, and all other columns with a
     * value become SET terms. A null or absent value leaves the column out, so this cannot set a
     * column to NULL. For columns USER_ID (pk) and USER_NAME with input {userId: 7, userName:
     * "a"}, the SQL is UPDATE t SET USER_NAME = :userName WHERE USER_ID = :userId. Returns the
     * affected row count.
     */
    public int updateById(String tableName, Map<String, Object> columnValues) {
        List<Map<String, Object>> columnMetaList = dynamicMetaSupport.getTableColumnsAndComments(tableName);
        StringBuilder setClause = new StringBuilder();
        StringBuilder whereClause = new StringBuilder();
        MapSqlParameterSource parameters = new MapSqlParameterSource();

        for (Map<String, Object> columnMeta : columnMetaList) {
            String columnName = (String) columnMeta.get("columnName");
            Object columnValue = columnValues.get(toCamelCase(columnName));
            // When a metadata row has no "pk" entry, the flag defaults to false, so that column is
            // treated as updatable.
            boolean isPrimaryKey = (boolean) columnMeta.getOrDefault("pk", false);

            if (columnValue != null) {
                // The camelCase key is unique per column, so reusing it as the parameter name
                // keeps placeholders from colliding.
                String paramName = toCamelCase(columnName);
                parameters.addValue(paramName, columnValue);

                if (isPrimaryKey) {
                    if (whereClause.length() > 0) {
                        whereClause.append(" AND ");
                    }
                    whereClause.append(columnName).append(" = :").append(paramName);
                } else {
                    if (setClause.length() > 0) {
                        setClause.append(", ");
                    }
                    setClause.append(columnName).append(" = :").append(paramName);
                }
            }
        }

        // The SET check runs before the key check, so input holding only key values fails with the
        // no-update-columns message.
        if (setClause.length() == 0) {
            throw new IllegalArgumentException("未找到更新列数据");
        }

        StringBuilder sql = new StringBuilder("UPDATE " + tableName + " SET " + setClause.toString());

        if (whereClause.length() > 0) {
            sql.append(" WHERE ").append(whereClause);

            // Logs the finished SQL and its parameters at info level before running it.
            LOGGER.info("[dynamic-api]excute:{} parameters:{}", sql, parameters);

            return namedParameterJdbcTemplate.update(sql.toString(), parameters);
        } else {
            throw new IllegalArgumentException("未找到主键数据");
        }
    }

    /**
     * Column names come from turning each key into underscore form, while placeholders keep the
     * original camelCase key, which is also the name buildParameters binds under. For example,
     * {userName: "a", age: 3} gives INSERT INTO t (user_name, age) VALUES (:userName, :age).
     */
    public int insert(String tableName, Map<String, Object> columnValues) {
        // Each key must be letters, digits or underscores before it is joined into the SQL text.
        columnValues.keySet().forEach(columnName -> checkIdentifier(columnName));
        StringBuilder sql = new StringBuilder("INSERT INTO " + tableName + " (");
        Map<String, Object> underscoreColumnValues = convertKeysToUnderscore(columnValues);
        underscoreColumnValues.keySet().forEach(columnName -> sql.append(columnName).append(", "));

        // Drops the trailing ", " left after the last column.
        sql.delete(sql.length() - 2, sql.length());
        sql.append(") VALUES (");

        // This second pass visits the same keys in the same order as the column list, which the
        // LinkedHashMap in convertKeysToUnderscore preserves, so each placeholder lines up with
        // its column.
        columnValues.keySet().forEach(columnName -> sql.append(":").append(columnName).append(", "));
        sql.delete(sql.length() - 2, sql.length());
        sql.append(")");

        MapSqlParameterSource parameters = buildParameters(columnValues);

        LOGGER.info("[dynamic-api]excute:{} parameters:{}", sql, parameters);
        return namedParameterJdbcTemplate.update(sql.toString(), parameters);
    }

    /**
     * Only key columns with a non-null value form the WHERE clause. Values for other columns are
     * bound but never referenced. With no key value present it throws instead of running a DELETE
     * without a WHERE clause.
     */
    public int deleteById(String tableName, Map<String, Object> columnValues) {
        List<Map<String, Object>> columnMetaList = dynamicMetaSupport.getTableColumnsAndComments(tableName);
        StringBuilder whereClause = new StringBuilder();
        MapSqlParameterSource parameters = new MapSqlParameterSource();

        for (Map<String, Object> columnMeta : columnMetaList) {
            String columnName = (String) columnMeta.get("columnName");
            Object columnValue = columnValues.get(toCamelCase(columnName));
            boolean isPrimaryKey = (boolean) columnMeta.getOrDefault("pk", false);

            if (columnValue != null) {
                String paramName = toCamelCase(columnName);
                parameters.addValue(paramName, columnValue);

                if (isPrimaryKey) { // 仅根据主键删除
                    if (whereClause.length() > 0) {
                        whereClause.append(" AND ");
                    }
                    whereClause.append(columnName).append(" = :").append(paramName);
                }
            }
        }

        StringBuilder sql = new StringBuilder("DELETE FROM " + tableName);

        if (whereClause.length() > 0) {
            sql.append(" WHERE ").append(whereClause);

            LOGGER.info("[dynamic-api]excute:{} parameters:{}", sql, parameters);

            return namedParameterJdbcTemplate.update(sql.toString(), parameters);
        } else {
            throw new RuntimeException("未找到主键数据") ;
        }
    }

    /**
     * Returns every row, each as a new map keyed by camelCase column names.
     */
    public List<Map<String, Object>> findAll(String tableName) {
        String sql = "SELECT * FROM " + tableName;
        return namedParameterJdbcTemplate.queryForList(sql, new HashMap<>())
                .stream()
                .map(item -> convertKeysToCamelCase(item))
                .map(item -> convertDataType(item))
                .collect(Collectors.toList());
    }

    /**
     * Each query key has the form field_operator, such as age_gt or name_like, and a key without
     * an underscore is treated as field_eq. Conditions are joined by AND. Bound values are read
     * from modifiedQueryMap under the same field_operator names, so the merged rules only decide
     * which operators apply. Because the first underscore splits field from operator, field names
     * must be camelCase: user_name_eq yields field user and operator name_eq, which the switch
     * rejects.
     */
    public List<Map<String, Object>> findAllByCondition(String tableName, Map<String, Object> queryMap) {
        // 检查表名是否为空
        if (StringUtils.isEmpty(tableName)) {
            throw new IllegalArgumentException("查询表不能为空");
        }

        // 检查queryMap是否为空
        if (queryMap == null || queryMap.isEmpty()) {
            // The constant 1=1 lets every later condition start the same way, with AND.
            StringBuilder sqlBuilder = new StringBuilder("SELECT * FROM " + tableName)
                    .append(" WHERE 1=1");
            return namedParameterJdbcTemplate.queryForList(sqlBuilder.toString(), new HashMap<>())
                    .stream()
                    .map(item -> convertKeysToCamelCase(item))
                    .map(item -> convertDataType(item))
                    .collect(Collectors.toList());
        }

        // 处理queryMap中的键
        Map<String, Object> modifiedQueryMap = new HashMap<>();
        queryMap.forEach((key, value) -> {
            // 如果key中不存在_，则默认添加`_eq`
            String modifiedKey = key.contains("_") ? key : key + "_eq";
            modifiedQueryMap.put(modifiedKey, value);
        });
        Map<String, Map<String, Object>> queryColumnMap = mergeConditionMap(modifiedQueryMap);
        // 构建SQL查询语句
        StringBuilder sqlBuilder = new StringBuilder("SELECT * FROM " + tableName)
                .append(" WHERE 1=1");

        // 遍历查询字段，构建查询条件
        for (Map.Entry<String, Map<String, Object>> entry : queryColumnMap.entrySet()) {
            // 获取字段名和查询条件
            String fieldName = entry.getKey(); // 字段名
            // Only the field name is joined into the SQL text, so it is checked here; the switch
            // below limits the operator to a fixed set.
            checkIdentifier(fieldName);
            Map<String, Object> rules = entry.getValue();  // 查询规则

            // 遍历查询条件
            for (Map.Entry<String, Object> rule : rules.entrySet()) {
                // For the key age_gt, the field is age, the operator is gt and the parameter is
                // age_gt, which gives AND age > :age_gt.
                String operator = rule.getKey(); // 查询操作符
                Object value = rule.getValue(); // 查询值

                // 构建参数名称
                String parameterName = fieldName + "_" + operator;

                // 将字段名转换为下划线形式
                String columnName = toUnderscore(fieldName);

                // 根据操作符添加查询条件
                switch (operator) {
                    case "eq":
                        sqlBuilder.append(" AND ").append(columnName).append(" = :").append(parameterName);
                        break;
                    case "ne":
                        sqlBuilder.append(" AND ").append(columnName).append(" != :").append(parameterName);
                        break;
                    case "gt":
                        sqlBuilder.append(" AND ").append(columnName).append(" > :").append(parameterName);
                        break;
                    case "ge":
                        sqlBuilder.append(" AND ").append(columnName).append(" >= :").append(parameterName);
                        break;
                    case "lt":
                        sqlBuilder.append(" AND ").append(columnName).append(" < :").append(parameterName);
                        break;
                    case "le":
                        sqlBuilder.append(" AND ").append(columnName).append(" <= :").append(parameterName);
                        break;
                    case "like":
                        // Wraps the bound value in % on both sides so LIKE matches it anywhere in
                        // the column; a value of ab is bound as %ab%.
                        modifiedQueryMap.replace(parameterName, "%"+modifiedQueryMap.get(parameterName)+"%");
                        sqlBuilder.append(" AND ").append(columnName).append(" LIKE :").append(parameterName);
                        break;
                    // NamedParameterJdbcTemplate expands a collection value into one placeholder
                    // per element inside the parentheses.
                    case "in":
                        sqlBuilder.append(" AND ").append(columnName).append(" IN (:").append(parameterName).append(")");
                        break;
                    case "notIn":
                        sqlBuilder.append(" AND ").append(columnName).append(" NOT IN (:").append(parameterName).append(")");
                        break;
                    // Any other operator fails the whole query, and the message names the
                    // parameter.
                    default:
                        throw new IllegalArgumentException("Invalid query operator: " + parameterName);
                }
            }
        }
        System.out.println("查询sql:" + sqlBuilder.toString());
        // 执行查询
        return namedParameterJdbcTemplate.queryForList(sqlBuilder.toString(), modifiedQueryMap).stream()
                .map(item -> convertKeysToCamelCase(item))
                .map(item -> convertDataType(item)).collect(Collectors.toList());
    }

    // 字段名直接拼接进SQL，只允许字母、数字和下划线
    private static void checkIdentifier(String name) {
        // In Java's default mode, \w matches only ASCII letters, digits and underscore; null and
        // empty names fail as well.
        if (name == null || !name.matches("\\w+")) {
            throw new IllegalArgumentException("Invalid column name: " + name);
        }
    }

    /**
     * 将映射表转换为查询条件映射表。
     * @param originalMap 原始映射表，其中键可能包含下划线表示的嵌套结构。
     * @return 转换后的查询条件映射表。
     */
    private Map<String, Map<String, Object>> mergeConditionMap(Map<String, Object> originalMap) {
        // 初始化作为最终结果的Map，键为原始字段名，值为查询条件映射表
        Map<String, Map<String, Object>> mergedMap = new HashMap<>();
        // 遍历原始映射表的每一项
        for (Map.Entry<String, Object> entry : originalMap.entrySet()) {
            // Groups field_operator keys into field → (operator → value), splitting each key only
            // at its first underscore. A String value is wrapped as {eq: value} under its
            // operator, so age_gt = "18" becomes {age: {gt: {eq: "18"}}. Other values are stored
            // directly, and a key with no underscore becomes {key: {eq: value}}.
            String key = entry.getKey();
            Object value = entry.getValue();
            // 检查键是否包含下划线，表示可能的嵌套查询条件
            if (key.contains("_")) {
                // 分割字段名和查询条件
                String[] parts = key.split("_", 2);
                // With split limit 2, everything after the first underscore stays in the operator
                // part.
                String newKey = parts[0];
                String nestedKey = parts[1];

                // 获取或创建对应字段的查询条件映射表
                Map<String, Object> nestedMap = mergedMap.computeIfAbsent(newKey, k -> new HashMap<>());

                // 检查查询条件是否已存在，如果存在且为Map则合并，否则替换
                if (nestedMap.containsKey(nestedKey) && nestedMap.get(nestedKey) instanceof Map) {
                    ((Map)nestedMap.get(nestedKey)).putAll((Map)value);
                } else {
                    // 创建临时Map存储单个查询条件，然后添加到nestedMap
                    Map<String, Object> tempMap = new HashMap<>();
                    if (value instanceof String) {
                        tempMap.put("eq", value);
                        nestedMap.put(nestedKey, tempMap);
                    }else{
                        nestedMap.put(nestedKey, value);
                    }
                }
            } else {
                // 如果键不包含下划线，直接添加为单个查询条件
                Map<String, Object> tempMap = new HashMap<>();
                tempMap.put("eq", value);
                mergedMap.put(key, tempMap);
            }
        }
        return mergedMap;
    }

    /**
     * Counts all rows, then fetches one page with LIMIT and OFFSET. Pages start at 1, and any page
     * below 1 reads from offset 0. Page 3 with pageSize 20 gives offset 40, which covers rows 41
     * to 60.
     */
    public Map<String, Object> findByPage(String tableName, int page, int pageSize) {
        // 查询总数
        String countSql = "SELECT COUNT(*) FROM " + tableName;
        // The total counts the whole table, whatever page is asked for.
        Long total = namedParameterJdbcTemplate.queryForObject(countSql, new MapSqlParameterSource(), Long.class);

        // 计算分页起始位置
        int offset = page >= 1 ? (page - 1) * pageSize : 0;

        // 查询分页数据
        String sql = "SELECT * FROM " + tableName + " LIMIT :pageSize OFFSET :offset";
        MapSqlParameterSource parameters = new MapSqlParameterSource();
        parameters.addValue("pageSize", pageSize);
        parameters.addValue("offset", offset);
        List<Map<String, Object>> resultList = namedParameterJdbcTemplate.queryForList(sql, parameters);

        // 转换数据类型
        List<Map<String, Object>> convertedList = resultList.stream()
                .map(item -> convertKeysToCamelCase(item)) // 将列名转换为驼峰命名
                .map(item -> convertDataType(item)) // 转换数据类型
                .collect(Collectors.toList());

        // 创建结果Map
        Map<String, Object> result = new HashMap<>();
        // The result carries the converted rows, the table total, the page number as requested
        // (pageIndex) and the page size.
        result.put("rows", convertedList);
        result.put("total", total);
        result.put("pageIndex", page);
        result.put("pageSize", pageSize);

        return result;
    }

    /**
     * Makes a shallow copy in a new HashMap; keys and values pass through unchanged.
     */
    private Map<String, Object> convertDataType(Map<String, Object> item) {
        // 创建一个新的Map来存储转换后的数据
        Map<String, Object> convertedItem = new HashMap<>();
        // 遍历原始Map中的每个条目
        for (Map.Entry<String, Object> entry : item.entrySet()) {
            // 直接将每个条目添加到转换后的Map中
            convertedItem.put(entry.getKey(), entry.getValue());
        }
        // 返回转换后的Map
        return convertedItem;
    }

    /**
     * Returns a copy whose keys carry the table name as a prefix, so key id for table user becomes
     * user.id.
     */
    private Map<String, Object> convertNameSpace(String tableName, Map<String, Object> item) {
        // 创建一个新的Map来存储转换后的数据
        Map<String, Object> convertedItem = new HashMap<>();

        // 遍历原始Map中的每个条目
        for (Map.Entry<String, Object> entry : item.entrySet()) {
            // 键加上表名前缀后添加到转换后的Map中
            convertedItem.put(tableName+"."+entry.getKey(), entry.getValue());
        }

        // 返回转换后的Map
        return convertedItem;
    }

    private LocalDateTime parseDateTime(String dateTimeString, String dataFormat) {
        // Parsing uses the fixed pattern yyyyMMddHHmmss, so the text must be 14 digits: year,
        // month, day, hour, minute and second run together. Other text makes it throw
        // DateTimeParseException.
        return LocalDateTime.parse(dateTimeString, DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
    }

    /**
     * Binds each entry under its own key, matching the :key placeholders built by insert.
     */
    private MapSqlParameterSource buildParameters(Map<String, Object> columnValues) {
        MapSqlParameterSource parameters = new MapSqlParameterSource();
        for (Map.Entry<String, Object> entry : columnValues.entrySet()) {
            // Any String that is exactly a date-time in the pattern yyyy-MM-dd HH:mm:ss is bound
            // as a java.util.Date. Other values are bound unchanged.
            if (entry.getValue() instanceof String && isDateString((String) entry.getValue())) {
                // 如果值是日期字符串，则转换为Date对象
                parameters.addValue(entry.getKey(), parseDateString((String) entry.getValue()));
            } else {
                parameters.addValue(entry.getKey(), entry.getValue());
            }
        }
        return parameters;
    }

    // 日期格式判断
    private boolean isDateString(String value) {
        // SimpleDateFormat keeps mutable parse state, so each call makes its own instance instead
        // of sharing one.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            // Parsing, reformatting and comparing rejects text that only loosely fits the pattern.
            // The default lenient parser rolls an out-of-range field such as month 13 over into
            // the next year. Single-digit fields or trailing text also reformat differently, so
            // such input returns false.
            return dateFormat.format(dateFormat.parse(value)).equals(value);
        } catch (ParseException e) {
            return false;
        }
    }

    // 日期解析
    private Date parseDateString(String value) {
        // Only called after isDateString has accepted the text, so the exception path is not
        // reached from buildParameters.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            return dateFormat.parse(value);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Invalid date format: " + value);
        }
    }

    /*
        将map key小写转驼峰
     */
    public static Map<String, Object> convertKeysToCamelCase(Map<String, Object> inputMap) {
        // Keys that differ only in case or underscores end up as the same camelCase key, and the
        // entry met later in iteration wins; USER_NAME and user_name both become userName.
        Map<String, Object> outputMap = new HashMap<>();
        for (Map.Entry<String, Object> entry : inputMap.entrySet()) {
            String camelCaseKey = toCamelCase(entry.getKey());
            outputMap.put(camelCaseKey, entry.getValue());
        }
        return outputMap;
    }

    /*
    将map key驼峰转下划线
     */
    public static Map<String, Object> convertKeysToUnderscore(Map<String, ?> inputMap) {
        Map<String, Object> outputMap = new LinkedHashMap<>(); // 使用LinkedHashMap保持顺序
        for (Map.Entry<String, ?> entry : inputMap.entrySet()) {
            // For example, userName is stored as user_name, and keys already in lowercase stay as
            // they are.
            String underscoreKey = toUnderscore(entry.getKey());
            outputMap.put(underscoreKey, entry.getValue());
        }
        return outputMap;
    }

    /**
     * 将字符串从下划线格式转换为驼峰命名格式。
     *
     * @param s 需要转换的字符串，下划线用来分隔单词。
     * @return 转换后的驼峰命名格式字符串。
     */
    public static String toCamelCase(String s) {
        if (s == null) {
            return null;
        }

        // Because everything is lowercased first, camelCase input loses its capitals: userName
        // becomes username, while USER_NAME becomes userName.
        s = s.toLowerCase(); // 首先将整个字符串转换为小写

        StringBuilder sb = new StringBuilder(s.length());
        boolean upperCase = false;

        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);

            // Each underscore is dropped and raises the next character, so a trailing underscore
            // just disappears and a__b gives aB.
            if (c == '_') {
                upperCase = true; // 遇到下划线，下一个字符转为大写
            } else if (upperCase) {
                sb.append(Character.toUpperCase(c)); // 将下划线后的字符转为大写
                upperCase = false;
            } else {
                sb.append(c);
            }
        }

        return sb.toString();
    }

    /**
     * 将驼峰命名转换为下划线命名。
     *
     * @param s 需要转换的驼峰命名字符串
     * @return 转换后的下划线命名字符串
     */
    public static String toUnderscore(String s) {
        if (s == null) {
            return null;
        }

        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);

            // Each uppercase letter becomes an underscore plus its lowercase form, so userName
            // becomes user_name. A leading capital gives a leading underscore, so UserName becomes
            // _user_name; digits and lowercase letters pass through.
            if (Character.isUpperCase(c)) {
                sb.append("_").append(Character.toLowerCase(c)); // 将大写字母转为小写并添加下划线
            } else {
                sb.append(c);
            }
        }

        return sb.toString();
    }
}
