/*
 * Keeps voicemail messages in a SQLite table, tbl_messages, and serves them through content URIs
 * for the list and for a single message by id, together with the audio file behind each message.
 * Rows are tied to the IMAP user name of the current account: insert writes it into userid, and
 * query and list delete filter on it. A message's file lives in the app's files directory under
 * messages and is named from the user name and the row's source_data; getMessageFile resolves it
 * for openFile and delete. Once past their checks, insert, delete and update notify content
 * observers and refresh the voicemail notification, and update also broadcasts a change intent.
 */
package fr.evvizo.android.vvm.customui;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import app.log.AppLogger;
import fr.evvizo.android.vvm.provider.ProviderDataConstants;
import fr.evvizo.android.vvm.customui.notification.VoicemailNotificationManager;
import fr.evvizo.android.vvm.dependency.DependencyResolver;
import fr.evvizo.android.vvm.m.AccountInfo;
import fr.evvizo.android.vvm.util.AccountStoreWrapper;
import fr.evvizo.android.vvm.util.FileLogger;
import fr.evvizo.android.vvm.util.ImapAccount;
import fr.evvizo.android.vvm.util.TelephonyUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;

/**
 * Content provider exposing the stored voicemail messages.
 */
public class MessageProvider extends ContentProvider {

    private static final AppLogger log = AppLogger.forClass(MessageProvider.class);
    private static final FileLogger logger = FileLogger.forClass(MessageProvider.class);

    /**
     * Codes are 1 for the voicemails list, 2 for voicemails followed by a numeric id, and 3 for
     * the pattern with a source_package segment. Only update has a branch for code 3.
     */
    private static final UriMatcher uriMatcher;
    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("it.iliad.vvm.provider.messages", "voicemails", 1);
        uriMatcher.addURI("it.iliad.vvm.provider.messages", "voicemails/#", 2);
        uriMatcher.addURI("it.iliad.vvm.provider.messages", "voicemails/#?source_package=#", 3);
    }

    private static final HashMap<String, String> projectionMap;
    static {
        projectionMap = new HashMap<String, String>();
        projectionMap.put("_id", "_id");
        projectionMap.put("userid", "userid");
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

    /**
     * Created in onCreate. Every database access below opens the database through this helper.
     */
    private MessageDbHelper dbHelper;

    @Override
    public boolean onCreate() {
        this.dbHelper = new MessageDbHelper(getContext());
        return true;
    }

    private void checkNotification() {
        log.verbose("checkNotification");
        // A new manager is built on each call. insert, delete and update call this after their
        // writes.
        new VoicemailNotificationManager(getContext()).showNotification();
    }

    /**
     * Looks up the phone number in the device contacts through PhoneLookup and wraps the result in
     * a ContactDto. Anonymous numbers skip the lookup. Anonymous numbers, numbers with no match
     * and lookups that throw, for instance without contacts permission, all give a ContactDto with
     * null name, id and lookup key and type 0.
     */
    public static ContactDto lookupContact(Context context, String phone) {
        // lookup contact data
        String contactName = null;
        String contactId = null;
        int contactType = 0;
        String contactLookup = null;
        if (!TelephonyUtils.isAnonymousNumber(phone)) {
            String[] projection = new String[]{
                    ContactsContract.PhoneLookup.DISPLAY_NAME,
                    ContactsContract.PhoneLookup.TYPE,
                    ContactsContract.PhoneLookup._ID,
                    ContactsContract.PhoneLookup.LOOKUP_KEY
            };
            // The number is URI-encoded so that characters such as + or spaces stay inside one
            // path segment of the filter URI.
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(phone));
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri, projection, null, null, null);
                // When several contacts share the number, only the first row is read.
                if (cursor != null && cursor.moveToFirst()) {
                    contactName = cursor.getString(cursor.getColumnIndex(
                            ContactsContract.PhoneLookup.DISPLAY_NAME));
                    contactType = cursor.getInt(cursor.getColumnIndex(
                            ContactsContract.PhoneLookup.TYPE));
                    contactId = cursor.getString(cursor.getColumnIndex(
                            ContactsContract.PhoneLookup._ID));
                    contactLookup = cursor.getString(cursor.getColumnIndex(
                            ContactsContract.PhoneLookup.LOOKUP_KEY));
                }
            } catch (Exception e) {
                logger.debug("Can't access to contact : " + e.getMessage());
            } finally {
                // The cursor is closed on every path, including after a caught exception.
                if (cursor != null)
                    cursor.close();
            }
        }
        return new ContactDto(context, contactName, phone, contactId, contactType,
                contactLookup);
    }

    /**
     * Resolves the audio file for the message whose id is path segment 1 of uri, creating
     * files/messages first if needed. The file is named from the current IMAP user name and the
     * row's source_data, so user u1 with source_data 42 gives messages/u1_42. Returns null when no
     * row has that id, and the returned file may not exist yet.
     */
    private File getMessageFile(Uri uri) {
        log.debug("getPath uri="+uri);
        File file = null;
        File fp = new File(getContext().getFilesDir(),"messages");
        if(fp.mkdirs()) log.debug("mkDirs ok");
        else log.debug("mkDirs already exists");
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("tbl_messages");
        qb.setProjectionMap(projectionMap);
        qb.appendWhere("_id = ");
        // The id is added as an escaped, quoted SQL literal, not concatenated into the clause.
        qb.appendWhereEscapeString(uri.getPathSegments().get(1));
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        Cursor cursor = qb.query(db, new String[]{"_id", "source_data"}, null, null, null, null, null);
        String messageId = null;
        if(cursor == null){
            log.debug("Cursor is null");
        }
        else{
            if(cursor.getCount() > 0){
                log.debug("Cursor > 0");
                cursor.moveToFirst();
                messageId = cursor.getString(cursor.getColumnIndex("source_data"));
            }
            else{
                log.info("Cursor <= 0 , Problem on getPath, uri ="+ uri);
                messageId = null;
            }
            cursor.close();
        }
        // The user name is read from the account store at call time, not from the row's userid
        // column.
        AccountStoreWrapper accountStore = DependencyResolver.getInstance().getAccountStore();
        ImapAccount imapAccountInfo = ImapAccount.fromAccountStore(accountStore);
        if(messageId != null) file = new File(fp,imapAccountInfo.getUserName()+"_"+messageId);
        return file;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        log.debug("query ! " + uri + " - " + selection + " - " +sortOrder);
        //READ USERNAME
        String imapUserName = "-1";

        // Returns null instead of a cursor when the resolver or the READ_PHONE_STATE permission is
        // missing, so callers must handle a null cursor.
        DependencyResolver resolver = DependencyResolver.getInstance();
        if (resolver == null) {
            return null;
        }

        AccountStoreWrapper accountStore = resolver.getAccountStore();
        int perm = ContextCompat.checkSelfPermission(getContext().getApplicationContext(), Manifest.permission.READ_PHONE_STATE);
        if (perm != PackageManager.PERMISSION_GRANTED) {
            return null;
        }

        // With no account or no IMAP user name, the filter keeps the value -1, so the list then
        // matches only rows whose userid is -1.
        AccountInfo accountInfo = accountStore.getAccount();
        if (accountInfo == null){
            log.info("accountInfo is null");
        }
        else{
            if(accountInfo.getImapUserName() == null){
                log.info("imapUserName is null");
            }
            else{
                imapUserName = accountInfo.getImapUserName();
                log.debug("imapUsername = " + imapUserName);
            }
        }

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        switch (uriMatcher.match(uri)) {
            case 1: // message list
                qb.setTables("tbl_messages");
                qb.setProjectionMap(projectionMap);
                qb.appendWhere("userid = ");
                qb.appendWhereEscapeString(imapUserName);
                break;
            case 2: // single message
                qb.setTables("tbl_messages");
                qb.setProjectionMap(projectionMap);
                // Path segment 1 is the digits matched by #, so voicemails/5 for user u1 gives _id
                // = 5 AND userid = 'u1'.
                qb.appendWhere("_id = " + uri.getPathSegments().get(1));
                qb.appendWhere(" AND userid = ");
                qb.appendWhereEscapeString(imapUserName);
                break;
            default:
                // Unknown URIs return null here, while getType throws for them.
                log.info("Unknown URI: " + uri);
                return null;
        }

        SQLiteDatabase db = this.dbHelper.getReadableDatabase();

        // The caller's selection, arguments and sort order are combined with the clause built
        // above. A null projection returns every column in projectionMap.
        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        // Registers the request URI so that observers of the returned cursor hear of changes later
        // notified for it.
        c.setNotificationUri(getContext().getContentResolver(), uri);

        return c;
    }

    @Override
    public String getType(Uri uri) {
        log.debug("getType ! "+uri);
        switch (uriMatcher.match(uri)) {
            case 1:
                return "vnd.android.cursor.item/vnd.it.iliad.vvm.messages";
            case 2:
                return "vnd.android.cursor.item/vnd.it.iliad.vvm.message";
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        logger.debug("MessageProvider - insert ! "+uri+" - "+values);
        long rowId = 0;
        // The account's IMAP user name is put into userid before anything else, which modifies the
        // caller's ContentValues and overrides any userid given. Without a user name, nothing is
        // inserted and null is returned, even for an unknown URI.
        AccountInfo accountInfo = DependencyResolver.getInstance().getAccountStore().getAccount();
        String imapUserName = accountInfo == null ? null : accountInfo.getImapUserName();
        if(imapUserName == null) {
            logger.debug("MessageProvider - insert ===> [ERROR] imapUserName is null");
            return null;
        }
        else {
            values.put("userid", imapUserName);
        }
        /*
         * Validate the requested uri
         */
        if (uriMatcher.match(uri) != 1) {
            // Only the list URI accepts inserts.
            throw new IllegalArgumentException("[Insert](01)Unknown URI: " + uri);
        }

        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        try{
            // SQLiteDatabase.insert returns -1 on failure, and a thrown exception is logged and
            // leaves rowId at 0. Both cases fail the rowId > 0 test below.
            rowId = db.insert("tbl_messages", null, values);
        }
        catch (Exception e){
            logger.debug("MessageProvider ===> [ERROR] Exception on insert : "+e.getLocalizedMessage());
        }
        Uri insertedUri = null;
        if (rowId > 0) {
            logger.debug("MessageProvider - insert - INSERTED rowId:"+rowId+" source_uri:"+uri);
            // The new row's URI is VOICEMAILS_URI with the id appended, so id 8 gives
            // VOICEMAILS_URI/8. When the insert failed, null is returned instead.
            insertedUri = ContentUris.withAppendedId(MessageUris.VOICEMAILS_URI, rowId);
            getContext().getContentResolver().notifyChange(insertedUri, null);
        }else{
            logger.debug("MessageProvider - insert ===> [ERROR] OCCURRED(02)Unknown URI: " + uri );
        }
        // Notify registered listeners of the change
        getContext().getContentResolver().notifyChange(uri, null);

        // Runs even when the insert failed.
        this.checkNotification();
        return insertedUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        log.debug("delete ! " + uri + " - " );
        File fp = null;
        // The file must be resolved before the row is deleted, because getMessageFile reads
        // source_data from that row. Only URIs with an id segment have a file.
        if(uri.getPathSegments().size() > 1){
            fp = getMessageFile(uri);
        }
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        int count = 0;
        switch (uriMatcher.match(uri)) {
            case 1:
                log.debug("DELETE LIST !!!");
                AccountStoreWrapper storeWrapper = DependencyResolver.getInstance().getAccountStore();
                if(storeWrapper != null){
                    AccountInfo accountInfo = storeWrapper.getAccount();
                    if(accountInfo != null){
                        String imapUserName = accountInfo.getImapUserName();
                        if(imapUserName != null){
                            // The list delete covers only the current user's rows, with any caller
                            // selection added in parentheses, e.g. userid = 'u1' AND (is_read =
                            // 1). Without an account store, account or user name, nothing is
                            // deleted and count stays 0.
                            String myWhere = "userid = "+DatabaseUtils.sqlEscapeString(imapUserName);
                            log.debug("DELETE WHERE : "+myWhere);
                            count = db.delete("tbl_messages", myWhere
                                    + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
                        }
                    }
                }
                break;
            case 2:
                // The single delete matches on the id only, not on the user.
                count = db.delete("tbl_messages",
                    "_id = " + uri.getPathSegments().get(1)
                    + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // The file is removed after the row delete, whether or not a row matched, and the result
        // of File.delete is ignored.
        log.debug("deletefile uri="+uri);
        //If this is a file so we have to delete the file supporting the voicemail
        if(fp != null) fp.delete();
        // Notify registered listeners of the change
        getContext().getContentResolver().notifyChange(uri, null);
        this.checkNotification();
        log.debug("Nb deleted in db : "+count);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        log.debug("update ! uri = "+String.valueOf(uri)+" - values = "+String.valueOf(values)+" - type ="+uriMatcher.match(uri));
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        int count = 0;
        int type = uriMatcher.match(uri);
        String tmpUri = null;
        switch (type) {
            case 1:
                // Update every entry
                log.debug("MESSAGE_TYPE_LIST");
                // Code 1 and code 3 update with the caller's selection alone, without the userid
                // filter that query applies.
                count = db.update("tbl_messages", values, selection, selectionArgs);
                break;
            case 2:
                log.debug("MESSAGE_TYPE_ONE");
                tmpUri = uri.getScheme()+"://"+uri.getHost()+"/"+uri.getPathSegments().get(0)+"/"+uri.getPathSegments().get(1);
                count = db.update("tbl_messages", values, "_id = " + uri.getPathSegments().get(1)
                        + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
                break;
            case 3:
                log.debug("MESSAGE_TYPE_FILE");
                log.debug("MESSAGE_TYPE_LIST");
                // Update every entry
                count = db.update("tbl_messages", values, selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri );
        }
        log.debug("count:" + count);
        Boolean selfChanged = false;
        // selfChanged is true only when the values carry source_package equal to
        // it.iliad.android.vvm. values must not be null, because it is read without a check.
        if(values.containsKey("source_package") && values.get("source_package").equals("it.iliad.android.vvm")){
            selfChanged = true;
        }
        // broadcast the voicemail change
        String providerData = (String) values.get("source_data");
        // source_data is null when the values do not carry it, and it is sent as the
        // PROVIDER_DATA_ACTION extra.
        log.debug("Send VOICEMAIL_CHANGED intent : " + providerData + " - " + uri);
        // The broadcast goes out after every update that reaches this point, even when count is
        // zero.
        Intent intent = new Intent("it.iliad.android.vvm.VOICEMAIL_CHANGED");
        intent.putExtra(ProviderDataConstants.PROVIDER_DATA_ACTION, providerData);
        intent.setData(uri);
        intent.putExtra("com.android.voicemail.extra.SELF_CHANGE", selfChanged);
        getContext().sendBroadcast(intent);
        // Notify registered listeners of the change
        if(tmpUri == null){
            // Without a rebuilt URI, as for codes 1 and 3, the request URI itself is notified.
            getContext().getContentResolver().notifyChange(uri, null);
            log.debug("NOTIFY CHANGES : tmpUri is null");
        }
        else{
            getContext().getContentResolver().notifyChange(Uri.parse(tmpUri), null);
            log.debug("NOTIFY CHANGES : "+Uri.parse(tmpUri));
        }
        this.checkNotification();
        return count;
    }
    
    @Override
    public android.os.ParcelFileDescriptor openFile(Uri url, String mode) throws FileNotFoundException {
        // Returns null when no message row has this id. Otherwise the file is opened with flags
        // built from the letters in mode.
        File fp = getMessageFile(url);
        if(fp == null) return null;
        int imode = 0;
        // w adds write access and creates a missing file, r adds read access and + adds append.
        // For rw, MODE_WRITE_ONLY and MODE_READ_ONLY are combined, and their bits together equal
        // MODE_READ_WRITE.
        if (mode.contains("w")) {
            imode |= ParcelFileDescriptor.MODE_WRITE_ONLY;
            if(fp.exists() != true){
                try {
                    fp.createNewFile();
                } catch (IOException e) {
                    // A failed create is only logged. The open below then throws
                    // FileNotFoundException if the file is still missing.
                    log.error("Can't create new File",e);
                }
            }
        }
        if (mode.contains("r"))
            imode |= ParcelFileDescriptor.MODE_READ_ONLY;
        if (mode.contains("+"))
            imode |= ParcelFileDescriptor.MODE_APPEND;
        return ParcelFileDescriptor.open(fp, imode);
    }
}
