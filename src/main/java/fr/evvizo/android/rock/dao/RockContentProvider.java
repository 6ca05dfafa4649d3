/*
 * Serves three SQLite tables under one content authority: rocks, history rows tied to a rock, and
 * temp history not yet tied to one. Each call maps its URI to a table through the UriMatcher. It
 * then hands projection, selection, arguments and values directly to the database from
 * RockDatabaseHelper, so callers such as RockService and RockToServerTask write their own WHERE
 * clauses. Every URI reports a null MIME type.
 */
package fr.evvizo.android.rock.dao;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import fr.evvizo.android.rock.dao.RockSchema.RockColumns;

/**
 * Rock rows, their history and the history not yet given to a rock (temp), over RockDatabaseHelper.
 * Selections are handed to SQLite as given.
 */
public class RockContentProvider extends ContentProvider {

    private static final String AUTHORITY = "it.iliad.vvm.provider.rock";

    public static final Uri ROCK_URI = Uri.parse("content://" + AUTHORITY + "/rock");
    public static final Uri HISTORY_URI = Uri.parse("content://" + AUTHORITY + "/history");
    public static final Uri TEMP_URI = Uri.parse("content://" + AUTHORITY + "/temp");

    /**
     * Codes 1, 2 and 3 stand for the rock, history and temp paths. They are only read back by
     * table().
     */
    private static final UriMatcher uriMatcher;
    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(AUTHORITY, "rock", 1);
        uriMatcher.addURI(AUTHORITY, "history", 2);
        uriMatcher.addURI(AUTHORITY, "temp", 3);
    }

    private RockDatabaseHelper helper;

    /**
     * Only the three exact paths match. A URI with an appended id, such as the one insert returns,
     * throws IllegalArgumentException if passed back in.
     */
    private static String table(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case 1:
                return RockColumns.ROCK_TABLE;
            case 2:
                return RockColumns.HISTORY_TABLE;
            case 3:
                return RockColumns.TEMP_TABLE;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public boolean onCreate() {
        helper = new RockDatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Grouping and having are always null. A null sortOrder leaves the row order to SQLite.
        return helper.getReadableDatabase().query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // SQLiteDatabase.insert returns -1 when the row cannot be written, and that value is
        // appended unchanged, giving a URI ending in /-1 rather than an exception.
        return ContentUris.withAppendedId(uri, helper.getWritableDatabase().insert(table(uri), null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Returns the number of deleted rows. A null selection deletes every row of the table,
        // which RockService relies on to empty temp.
        return helper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
