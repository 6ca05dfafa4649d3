/*
 * Serves archived voicemails to other components through content URIs and hands storage work to an
 * ArchiveStore built from the provider's context. A static UriMatcher sorts incoming URIs into a
 * list code and a single-item code. query, getType and delete branch on that code and throw for
 * anything else. query and insert delegate to the store and register or fire change notifications
 * on the content resolver, while update and openFile change nothing. The store is created in
 * onCreate and can be rebuilt at any time with refreshArchives.
 */
package fr.evvizo.android.vvm.customui;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import app.log.AppLogger;

import java.util.HashMap;

/**
 * Content provider exposing archived voicemails.
 */
public class ArchiveProvider extends ContentProvider {

    /**
     * Final Logger for that class
     */
    private static final AppLogger log = AppLogger.forClass(ArchiveProvider.class);

    /**
     * Maps the archives authority to codes: 1 for the list path and 2 for archives followed by a
     * numeric id. Code 3 has no branch in any switch below, so a URI matched to it reaches the
     * default branch and throws.
     */
    private static final UriMatcher uriMatcher;
    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("it.iliad.vvm.provider.archives", "archives", 1);
        uriMatcher.addURI("it.iliad.vvm.provider.archives", "archives/#", 2);
        uriMatcher.addURI("it.iliad.vvm.provider.archives", "archives/#?source_package=#", 3);
    }
    /**
     * Archive store
     */
    private ArchiveStore archiveStore = null;

    private static final HashMap<String, String> projectionMap;
    static {
        projectionMap = new HashMap<String, String>();
        projectionMap.put("_id", "_id");
        projectionMap.put("date", "date");
        projectionMap.put("duration", "duration");
        projectionMap.put("has_content", "has_content");
        projectionMap.put("is_archived", "is_archived");
        projectionMap.put("is_deleted", "is_deleted");
        projectionMap.put("is_read", "is_read");
        projectionMap.put("number", "number");
        projectionMap.put("source_data", "source_data");
        projectionMap.put("source_package", "source_package");
    }


    @Override
    public boolean onCreate() {
        log.debug("onCreate");
        // Builds the store here so that query, insert and delete, which use it without a null
        // check, always find one once the provider has been created.
        this.refreshArchives();
        return true;
    }

    /**
     * Recreates the archive store
     */
    public void refreshArchives(){
        log.debug("refreshArchives");
        // Replaces the store with a new instance, and every later call on this provider uses the
        // new one.
        this.archiveStore = new ArchiveStore(getContext());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        log.debug("query ! " + uri + " - " + selection + " - " +sortOrder);
        Cursor queryCursor = null;
        int type = uriMatcher.match(uri);
        switch (type) {
            case 1: // archive list
                log.debug("ARCHIVE_TYPE_LIST");
                // A null id asks the store for every archive. The caller's selection, selection
                // arguments and sort order are not passed on.
                queryCursor = this.archiveStore.queryArchives(null, projection);
                break;
            case 2: // single archive
                log.debug("ARCHIVE_TYPE_ONE");
                // Path segment 1 is the numeric id, e.g. archives/7 gives "7".
                String archiveID = uri.getPathSegments().get(1);
                queryCursor = this.archiveStore.queryArchives(archiveID,projection);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // Registers the request URI so that content observers of the returned cursor are told when
        // a change is notified for it.
        queryCursor.setNotificationUri(getContext().getContentResolver(), uri);
        log.debug("queryCursor="+queryCursor);
        return queryCursor;
    }

    @Override
    public String getType(Uri uri) {
        log.debug("MessageProvider getType ! "+uri);
        switch (uriMatcher.match(uri)) {
            case 1:
                return "vnd.android.cursor.dir/vnd.it.iliad.vvm.archives";
            case 2:
                return "vnd.android.cursor.item/vnd.it.iliad.vvm.archive";
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        log.debug("Insert ! "+uri+" - "+values);
        long rowId = this.archiveStore.insertArchive(values);
        // The row id returned by the store is appended to ARCHIVES_URI, so id 12 gives
        // ARCHIVES_URI/12. The incoming uri is not checked against the matcher first.
        Uri insertedUri = ContentUris.withAppendedId(ArchiveStore.ARCHIVES_URI, rowId);
        getContext().getContentResolver().notifyChange(insertedUri, null);
        return insertedUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        log.debug("delete ! " + uri );
        // Starts at 1 so that a single-archive delete reports one row whatever the store did. The
        // list case resets it to 0 and removes nothing, but listeners are still notified.
        int nbResult = 1;
        switch (uriMatcher.match(uri)) {
            case 1:
                log.debug("REMOVE ALL ARCHIVES IS NOT CURRENTLY SUPPORTED");
                nbResult = 0;
                break;
            case 2:
                String archiveID = uri.getPathSegments().get(1);
                this.archiveStore.deleteArchive(archiveID);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // Notify registered listeners of the change
        getContext().getContentResolver().notifyChange(uri, null);
        return nbResult;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        log.debug("update ! " + uri + " - " + values + " - type:" + uriMatcher.match(uri));
        // Nothing is written, so every update reports zero rows changed and fires no notification.
        return 0;

    }
    
    @Override
    public android.os.ParcelFileDescriptor openFile(Uri url, String mode) {
        // No file is served for archives, so callers get null for any uri and mode.
        return null;
    }
}
