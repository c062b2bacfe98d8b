/*
 * Reads table and column metadata through JDBC DatabaseMetaData on a connection taken from the
 * JdbcTemplate's DataSource, returning each table or column as a map of plain values. Both methods
 * get the connection via DataSourceUtils and release it in finally, so a connection bound to a
 * running Spring transaction is reused rather than closed. On Oracle, the driver connection is
 * unwrapped and remark reporting is switched on so that REMARKS carries table and column comments.
 */
package com.jalnenix.fastapi.core.dynamic;

import com.jalnenix.fastapi.core.util.DataTypeUtil;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.jdbc.OracleConnection;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceUtils;

public class DynamicMetaSupport {
    private final JdbcTemplate jdbcTemplate;


    public DynamicMetaSupport(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    /**
     * 获取表字段信息
     */
    public List<Map<String, Object>> getTableColumnsAndComments(String tableName) {
        // An empty list is returned when no column matches the table name.
        List<Map<String, Object>> columnInfoList = new ArrayList<>();
        Connection connection = null;
        try {
            connection = DataSourceUtils.getConnection(this.jdbcTemplate.getDataSource());

            if (connection.getMetaData().getDatabaseProductName().contains("Oracle")) {
                OracleConnection oracleConnection = connection.unwrap(OracleConnection.class);
                oracleConnection.setRemarksReporting(true);
                connection = oracleConnection;
            }
            String catalog = connection.getCatalog();
            String schema = connection.getSchema();
            DatabaseMetaData metaData = connection.getMetaData();
            // The table name is passed as a JDBC pattern, and the null column pattern selects
            // every column of the table.
            ResultSet columns = metaData.getColumns(catalog, schema, tableName, null);

            while (columns.next()) {
                String columnName = columns.getString("COLUMN_NAME");
                String columnType = columns.getString("TYPE_NAME");
                String columnComment = columns.getString("REMARKS");// 字段备注
                // getInt returns 0 when the metadata value is SQL NULL. NULLABLE holds the JDBC
                // codes 0 for no nulls, 1 for nullable and 2 for unknown.
                int length = columns.getInt("COLUMN_SIZE");
                int nullable = columns.getInt("NULLABLE");
                int decimalDigits = columns.getInt("DECIMAL_DIGITS");

                // 输出列信息到map，并存入list中
                Map<String, Object> columnInfo = new HashMap<>();
                columnInfo.put("columnName", columnName);
                columnInfo.put("columnType", columnType);
                columnInfo.put("columnComment", columnComment);
                columnInfo.put("length", length);
                columnInfo.put("nullable", nullable);
                columnInfo.put("decimalDigits", decimalDigits);

                // 获取jdbc类型对应java类型
                String shortTypeName = DataTypeUtil.jdbcTypeToJavaType(columnType);
                String fieldName = DynamicRepositorySupport.toCamelCase(columnName);
                columnInfo.put("shortTypeName", shortTypeName);
                columnInfo.put("fieldName", fieldName);

                columnInfoList.add(columnInfo);
            }
            columns.close();

            // 获取主键信息
            ResultSet keysRs = metaData.getPrimaryKeys(catalog, null, tableName);

            // For each key column, the matching entry gets pk true and the others get false only
            // if unset. With key columns A then B, A becomes true and B false; then B is
            // overwritten to true and A stays true. A table without a primary key leaves every
            // entry without a pk key.
            while (keysRs.next()) {
                String columnName = keysRs.getString("COLUMN_NAME");
                // 打标是否为主键
                for (Map<String, Object> map : columnInfoList) {
                    if (columnName.equals(map.get("columnName"))) {
                        map.put("pk", true);
                    } else {
                        map.putIfAbsent("pk", false);
                    }
                }
            }
            keysRs.close();
        } catch (Exception e) {
            // Any failure, including SQLException, is wrapped as unchecked, and finally still
            // releases the connection.
            throw new RuntimeException(e);
        } finally {
            DataSourceUtils.releaseConnection(connection, this.jdbcTemplate.getDataSource());
        }

        return columnInfoList;
    }

    /**
     * 获取所有表信息
     *
     * @return 表信息列表
     */
    public List<Map<String, Object>> getTablesAndComments() throws SQLException {
        List<Map<String, Object>> tableInfoList = new ArrayList<>();
        Connection connection = null;
        try {
            connection = DataSourceUtils.getConnection(this.jdbcTemplate.getDataSource());
            DatabaseMetaData metaData = connection.getMetaData();

            if (connection.getMetaData().getDatabaseProductName().contains("Oracle")) {
                OracleConnection oracleConnection = connection.unwrap(OracleConnection.class);
                oracleConnection.setRemarksReporting(true);
                connection = oracleConnection;
            }
            String catalog = connection.getCatalog();
            String schema = connection.getSchema();

            // "%" matches every table name, and the type filter keeps only ordinary tables,
            // leaving out views. SQLException reaches the caller unwrapped.
            ResultSet rs = metaData.getTables(catalog, schema, "%", new String[]{"TABLE"});
            while (rs.next()) {
                Map<String, Object> map = new HashMap<>();
                map.put("tableType", rs.getString("TABLE_TYPE"));
                map.put("tableCatalog", rs.getString("TABLE_CAT"));
                map.put("tableName", rs.getString("TABLE_NAME"));
                map.put("remarks", rs.getString("REMARKS")); // 表备注
                map.put("scheme", rs.getString("TABLE_SCHEM"));
                tableInfoList.add(map);
            }
            rs.close();
        } finally {
            DataSourceUtils.releaseConnection(connection, this.jdbcTemplate.getDataSource());
        }

        return tableInfoList;
    }

}
