/*
 * Opens the accounts database through SQLiteOpenHelper at schema version 3, with the table layout
 * taken from AccountColumn through a TableSchema. One shared instance is created on the first
 * getInstance call and keeps that caller's context. A new database gets a CREATE TABLE with the
 * columns introduced up to version 3. Upgrades from below version 3 rewrite each account's stored
 * IMAP user name and password through AccountsDatabase, and later upgrades run the schema's column
 * additions.
 */
package fr.evvizo.android.vvm.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.log.AppLogger;
import fr.evvizo.android.vvm.m.AccountColumn;
import fr.evvizo.android.vvm.m.AccountsDatabase;
import fr.evvizo.android.vvm.util.StringConstants;
import fr.evvizo.android.vvm.util.TelephonyUtils;

import java.util.ArrayList;
import java.util.List;

public class VoicemailDatabaseHelper extends SQLiteOpenHelper {
    static {
        // logger lookup kept for its side effects
        AppLogger.forClass(AccountsDatabase.class);
    }

    /**
     * Holds the one helper that getInstance returns. Later calls reuse it and ignore their context
     * argument.
     */
    private static VoicemailDatabaseHelper instance = null;


    private final Context context;
    private final TableSchema schema;
    /**
     * The version the helper opens at, which also decides which columns onCreate includes.
     */
    private final int version;
    private String databaseName;

    private VoicemailDatabaseHelper(
            Context context,
            String databaseName,
            int version,
            String table,
            ColumnSpec[] columns) {
        super(context, databaseName, null, version);

        this.version = version;
        this.schema = new TableSchema(table, columns);
        this.context = context;
        this.databaseName = databaseName;
    }

    public static VoicemailDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            // Every argument is fixed here, so the database name, table, columns and version 3 are
            // the same for all callers.
            instance = new VoicemailDatabaseHelper(
                    context,
                    StringConstants.DATABASE_NAME,
                    3,
                    StringConstants.ACCOUNTS_TABLE,
                    AccountColumn.values());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Only columns whose version is at most 3 go into the CREATE TABLE statement.
        db.execSQL(schema.buildCreateTable(version));
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrades from versions below 3 add no columns in this branch. Instead, each account row
        // is rewritten in place.
        if(oldVersion < 3){
            String accountIdColumn = AccountColumn.ACCOUNT_ID.getColumnName();
            String imapUserNameColumn = AccountColumn.IMAP_USER_NAME.getColumnName();
            String imapPasswordColumn = AccountColumn.IMAP_PASSWORD.getColumnName();

            Cursor cursor = null;
            try {
                List<String> columnsList = new ArrayList<>();
                columnsList.add(accountIdColumn);
                columnsList.add(AccountColumn.IMAP_USER_NAME.getColumnName());
                columnsList.add(AccountColumn.IMAP_PASSWORD.getColumnName());
                String[] columns = columnsList.toArray(new String[columnsList.size()]);
                // rewrite the stored IMAP credentials of every account
                cursor = db.query(StringConstants.ACCOUNTS_TABLE, columns , null, null, null, null, null);
                if (cursor.getCount() > 0) {
                    // AccountsDatabase is built only when there are rows to rewrite.
                    AccountsDatabase accountsDatabase = new AccountsDatabase(this.context);
                    while (cursor.moveToNext()) {
                        String accountId = cursor.getString(
                                cursor.getColumnIndexOrThrow(accountIdColumn));
                        // Rows missing an account id, user name or password are skipped and keep
                        // their stored values.
                        if (accountId == null || accountId.isEmpty()) {
                            continue;
                        }
                        String imapUserName = cursor.getString(
                                cursor.getColumnIndexOrThrow(imapUserNameColumn));
                        if (imapUserName == null || imapUserName.isEmpty()) {
                            continue;
                        }

                        String imapPassword = cursor.getString(
                                cursor.getColumnIndexOrThrow(imapPasswordColumn));
                        if (imapPassword == null || imapPassword.isEmpty()) {
                            continue;
                        }

                        // The user name goes through encryptWithIv and the password through
                        // encrypt. The row is then updated through an equality clause on
                        // ACCOUNT_ID.
                        String imapUserNameEncrypted = accountsDatabase.encryptWithIv(imapUserName);
                        String imapPasswordEncrypted = accountsDatabase.encrypt(imapPassword);
                        String whereClause = TelephonyUtils.buildSqlEqualsClause(
                                AccountColumn.ACCOUNT_ID, accountId);
                        final ContentValues contentValues = new ContentValues();
                        contentValues.put(accountIdColumn, accountId);
                        contentValues.put(imapUserNameColumn, imapUserNameEncrypted);
                        contentValues.put(imapPasswordColumn, imapPasswordEncrypted);
                        db.update(StringConstants.ACCOUNTS_TABLE, contentValues, whereClause, null);
                    }
                }
            } finally {
                // The cursor is closed even when a query, encryption or update throws, and such an
                // exception still propagates out of onUpgrade.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        else {
            context.deleteDatabase(databaseName);
            // For upgrades starting at version 3 or later, the schema produces ALTER TABLE ADD
            // COLUMN statements for columns whose version is above oldVersion and at most
            // newVersion.
            db.execSQL(schema.buildUpgradeSql(oldVersion, newVersion));
        }
    }
}
