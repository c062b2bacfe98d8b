/*
 * Maps a JDBC column type name to a short Java type name by testing patterns in a fixed order,
 * where the first match wins. Matching is case-insensitive, and null or unmatched names fall back
 * to String.
 */
package com.jalnenix.fastapi.core.util;

import java.util.Locale;

/**
 * 数据库类型与 java 类型转换
 */
public final class DataTypeUtil {

    private DataTypeUtil() {
    }

    /**
     * 按字段的 JDBC TYPE_NAME 给出 java 类型短名
     */
    public static String jdbcTypeToJavaType(String typeName) {
        String type = typeName == null ? "" : typeName.toUpperCase(Locale.ROOT);
        // Must come before the "ends with INT" rule, since BIGINT also ends with INT and would
        // otherwise become Integer.
        if (type.startsWith("BIGINT")) {
            return "Long";
        }
        // Covers INT, SMALLINT and TINYINT; for example, "int" becomes INT and maps to Integer.
        if (type.equals("INTEGER") || type.endsWith("INT")) {
            return "Integer";
        }
        if (type.startsWith("NUMBER") || type.startsWith("NUMERIC") || type.startsWith("DECIMAL")) {
            return "BigDecimal";
        }
        if (type.startsWith("DOUBLE") || type.startsWith("FLOAT") || type.startsWith("REAL")) {
            return "Double";
        }
        if (type.startsWith("BOOL") || type.equals("BIT")) {
            return "Boolean";
        }
        // DATE, TIME, TIMESTAMP and DATETIME all map to Date.
        if (type.startsWith("DATE") || type.startsWith("TIME")) {
            return "Date";
        }
        // For example, VARBINARY and LONGBLOB map to byte[].
        if (type.contains("BLOB") || type.contains("BINARY") || type.equals("RAW")) {
            return "byte[]";
        }
        return "String";
    }
}
