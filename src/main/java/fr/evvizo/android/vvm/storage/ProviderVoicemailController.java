/*
 * Maps VoicemailImpl to and from MessageProvider rows through the ContentResolver. Reads go
 * through one query helper that builds a VoicemailImpl for each row. Writes go through toValues,
 * which copies only the fields the voicemail holds. Audio is written to a row's file with
 * writeData, and the row's flags are updated only after the bytes are written.
 */
package fr.evvizo.android.vvm.storage;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import app.log.AppLogger;

import fr.evvizo.android.vvm.customui.MessageUris;
import fr.evvizo.android.vvm.voicemail.VoicemailController;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Voicemails as rows of MessageProvider: date, number, duration, source_data (the server's id),
 * source_package, is_read, is_deleted, has_content; a row's audio is the file the provider opens
 * for its uri.
 */
class ProviderVoicemailController implements VoicemailController {
    private static final AppLogger logger = AppLogger.forClass(ProviderVoicemailController.class);

    private final Context context;

    ProviderVoicemailController(Context context) {
        this.context = context;
    }

    /**
     * The resolver is taken from the context on each call rather than kept in a field.
     */
    private ContentResolver resolver() {
        return context.getContentResolver();
    }

    @Override
    public Uri insert(VoicemailImpl voicemail) {
        logger.debug("insert " + voicemail);
        return resolver().insert(MessageUris.VOICEMAILS_URI, toValues(voicemail));
    }

    @Override
    public int update(Uri uri, VoicemailImpl voicemail) {
        return resolver().update(uri, toValues(voicemail), null, null);
    }

    @Override
    public List<VoicemailImpl> getAll() {
        return query(null, null);
    }

    @Override
    public VoicemailImpl findByProviderData(String providerData) {
        // source_data is matched exactly. If several rows share it, the first row the cursor
        // returns is used. No match gives null.
        List<VoicemailImpl> found = query("source_data=?", new String[]{providerData});
        return found.isEmpty() ? null : found.get(0);
    }

    /** Writes the audio into the row's file, then marks the row as having content. */
    @Override
    public void writeData(Uri uri, byte[] bytes, String mimeType) throws IOException {
        // If opening or writing throws, the IOException leaves the method before the update runs,
        // so the row's has_content is not changed.
        OutputStream out = resolver().openOutputStream(uri);
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
        ContentValues values = new ContentValues();
        values.put("has_content", 1);
        values.put("mime_type", mimeType);
        // Stamping the row with this app's package happens together with the content flag.
        values.put("source_package", context.getPackageName());
        resolver().update(uri, values, null, null);
    }

    @Override
    public int delete(Uri uri) {
        return resolver().delete(uri, null, null);
    }

    private List<VoicemailImpl> query(String selection, String[] selectionArgs) {
        List<VoicemailImpl> voicemails = new ArrayList<>();
        Cursor cursor = resolver().query(MessageUris.VOICEMAILS_URI, new String[]{"_id", "date", "number",
                "duration", "source_data", "source_package", "is_read", "is_deleted", "has_content"},
                selection, selectionArgs, null);
        // A null cursor gives an empty list rather than an error.
        if (cursor == null) {
            return voicemails;
        }
        try {
            while (cursor.moveToNext()) {
                // The indexes 0 to 8 follow the order of the projection above. Changing that
                // projection means changing these indexes too.
                long id = cursor.getLong(0);
                // Each row's uri is the table uri plus its id, the form that update, delete and
                // writeData expect.
                voicemails.add(VoicemailImpl.create(cursor.getLong(1), cursor.getString(2))
                        .setId(id)
                        .setUri(ContentUris.withAppendedId(MessageUris.VOICEMAILS_URI, id))
                        .setDuration(cursor.getLong(3))
                        .setProviderData(cursor.getString(4))
                        .setSource(cursor.getString(5))
                        .setRead(cursor.getInt(6) == 1)
                        .setDeleted(cursor.getInt(7) == 1)
                        .setHasContent(cursor.getInt(8) == 1)
                        .build());
            }
        } finally {
            cursor.close();
        }
        return voicemails;
    }

    /**
     * Fields the voicemail does not hold are left out, so an update keeps those columns as they
     * are. is_deleted is never written here.
     */
    private static ContentValues toValues(VoicemailImpl voicemail) {
        ContentValues values = new ContentValues();
        if (voicemail.hasTimestamp()) {
            values.put("date", voicemail.getTimestamp());
        }
        if (voicemail.hasNumber()) {
            values.put("number", voicemail.getNumber());
        }
        if (voicemail.hasDuration()) {
            values.put("duration", voicemail.getDuration());
        }
        if (voicemail.hasProviderData()) {
            values.put("source_data", voicemail.getProviderData());
        }
        if (voicemail.hasSource()) {
            values.put("source_package", voicemail.getSource());
        }
        if (voicemail.hasRead()) {
            values.put("is_read", voicemail.isRead() ? 1 : 0);
        }
        // has_content is always written. An update with a voicemail that has no content sets the
        // column back to 0.
        values.put("has_content", voicemail.hasContent() ? 1 : 0);
        return values;
    }
}
