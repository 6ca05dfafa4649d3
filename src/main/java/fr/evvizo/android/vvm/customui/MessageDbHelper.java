/*
 * Opens the "messages.db" SQLite database and creates the tbl_messages table the first time it is
 * opened. Any version upgrade drops the table and creates it again, so stored messages are not
 * carried across versions.
 */
package fr.evvizo.android.vvm.customui;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.log.AppLogger;

public class MessageDbHelper extends SQLiteOpenHelper {
	private static final AppLogger log = AppLogger.forClass(MessageDbHelper.class);
    private static final String DATABASE_NAME = "messages.db";
    /**
     * Raising this value makes existing databases run onUpgrade, which erases every message row.
     */
    private static final int DATABASE_VERSION = 14;

    public MessageDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    	// source_data is NOT NULL UNIQUE, so inserting a row without it, or with a repeated value,
    	// breaks the constraint. AUTOINCREMENT keeps _id values from being reused after deletes.
    	String sql = "CREATE TABLE tbl_messages (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "userid TEXT, " +
                "date LONG, " +
                "duration LONG, " +
                "has_content INTEGER DEFAULT 0, " +
                "mime_type STRING, " +
                "is_archived INTEGER DEFAULT 0, " +
                "is_deleted INTEGER DEFAULT 0, " +
                "is_read INTEGER DEFAULT 0, " +
                "number TEXT, " +
                "source_data STRING NOT NULL UNIQUE, " +
                "source_package STRING" +
                ");" ;
    	log.debug("TABLE CREATE:" + sql);
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
    	log.debug("================== ON UPGRADE ====================");
        // Ignores oldVer and newVer. Every upgrade path wipes the table instead of migrating it.
        db.execSQL("DROP TABLE IF EXISTS tbl_messages;");

        onCreate(db);
    }
}
