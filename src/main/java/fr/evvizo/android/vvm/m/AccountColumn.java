package fr.evvizo.android.vvm.m;

import fr.evvizo.android.vvm.database.ColumnSpec;

/**
 * Columns of the accounts table, with the database version that added each one. ACCOUNT_ID is
 * the primary key, so that a replace of the same account overwrites its row.
 */
public enum AccountColumn implements ColumnSpec {
    ACCOUNT_ID("account_id", "TEXT PRIMARY KEY", 1),
    PROVISIONING_STATUS("provisioning_status", "TEXT", 1),
    SUBSCRIPTION_URL("subscription_url", "TEXT", 1),
    SERVER_ADDRESS("server_address", "TEXT", 1),
    TUI_NUMBER("tui_number", "TEXT", 1),
    CLIENT_SMS_NUMBER("client_sms_number", "TEXT", 1),
    IMAP_PORT("imap_port", "TEXT", 1),
    IMAP_USER_NAME("imap_user_name", "TEXT", 1),
    IMAP_PASSWORD("imap_password", "TEXT", 1);
    private final String columnName;
    private final String columnType;
    private final int version;

    AccountColumn(String columnName, String columnType, int version) {
        this.columnName = columnName;
        this.columnType = columnType;
        this.version = version;
    }

    public String getColumnName() {
        return this.columnName;
    }

    public String getColumnType() {
        return this.columnType;
    }

    public int getVersion() {
        return this.version;
    }
}
