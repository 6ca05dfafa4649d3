package fr.evvizo.android.vvm.database;

import fr.evvizo.android.vvm.m.AccountColumn;

public class TableSchema {
    private final String tableName;
    private final ColumnSpec[] columns;

    /**
     * Schema of the table. If database version change, more recent columns will
     * be added.
     *
     * @param tableName table name
     * @param columns list of table's columns
     */
    public TableSchema(String tableName, ColumnSpec[] columns) {
        this.tableName = tableName;
        this.columns = columns;
    }

    public String buildCreateTable(int version) {
        StringBuilder columnsBuilder = new StringBuilder();
        for (ColumnSpec spec: columns) {
            AccountColumn column = (AccountColumn) spec;
            // we don't add column that shouldn't yet exist in this db version
            if (column.getVersion() > version) continue;
            if (columnsBuilder.length() != 0) {
                columnsBuilder.append(", ");
            }
            columnsBuilder.append(column.getColumnName());
            columnsBuilder.append(" ");
            columnsBuilder.append(column.getColumnType());
        }
        return String.format("CREATE TABLE %s (%s);", tableName, columnsBuilder.toString());
    }

    public String buildUpgradeSql(int oldVersion, int newVersion) {
        StringBuilder sql = new StringBuilder();
        for (ColumnSpec spec: columns) {
            AccountColumn column = (AccountColumn) spec;
            int columnVersion = column.getVersion();
            if (columnVersion > oldVersion && columnVersion <= newVersion) {
                sql.append("ALTER TABLE ").append(tableName);
                sql.append(" ADD COLUMN ").append(column.getColumnName());
                sql.append(" ").append(column.getColumnType());
                sql.append(";");
            }
        }
        return sql.toString();
    }
}
