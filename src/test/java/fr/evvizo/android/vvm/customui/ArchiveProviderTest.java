/*
 * Inserts three archives through the ArchiveStore uri and checks they are listed by ascending
 * date. It then fetches and deletes one by id, and confirms its JSON file is gone. A fresh
 * ArchiveStore rereads the remaining files and must agree. Storage permission and the file tree
 * come first because archives live as files under the archives path. A second test gives
 * MsgMetaData a file that cannot be read.
 */
package fr.evvizo.android.vvm.customui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import fr.evvizo.android.vvm.VoicemailApp;
import fr.evvizo.android.vvm.util.MsgMetaData;
import fr.evvizo.android.vvm.util.TelephonyUtils;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ArchiveProviderTest {

    @Test
    public void archivesAreListedByDateAndDeletedWithTheirFiles() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        VoicemailApp.createAppFileTree(app);
        ContentResolver resolver = app.getContentResolver();
        // The dates are inserted out of order (3000, 1000, 2000), so a sorted result shows the
        // provider orders by date rather than by insertion.
        long[] dates = {3000L, 1000L, 2000L};
        for (int i = 0; i < dates.length; i++) {
            ContentValues values = new ContentValues();
            values.put("userid", "601020304");
            values.put("number", "061122334" + i);
            values.put("date", dates[i]);
            values.put("duration", 5L);
            // The source_data values are 10, 11 and 12 for the three inserts.
            values.put("source_data", String.valueOf(10 + i));
            resolver.insert(ArchiveStore.ARCHIVES_URI, values);
        }
        assertArrayEquals(new long[]{1000L, 2000L, 3000L}, dates(resolver.query(ArchiveStore.ARCHIVES_URI, new String[]{"_id", "date"}, null, null, null)));

        // The id puts the user number in the upper 32 bits and source_data in the lower ones.
        // (601020304 << 32) + 11 is the second insert, dated 1000.
        long first = (601020304L << 32) + 11;
        // one archive: the id is the one in the uri, with no selection
        assertArrayEquals(new long[]{1000L}, dates(resolver.query(Uri.withAppendedPath(ArchiveStore.ARCHIVES_URI, String.valueOf(first)), new String[]{"_id", "date"}, null, null, null)));
        assertEquals(1, resolver.delete(Uri.withAppendedPath(ArchiveStore.ARCHIVES_URI, String.valueOf(first)), null, null));
        // The deleted archive's file is named after the user and source_data, 601020304_11.json.
        assertFalse(new File(TelephonyUtils.getArchivesPath(app), "601020304_11.json").exists());
        // a new store reads what is left from the archive files
        assertArrayEquals(new long[]{2000L, 3000L}, dates(new ArchiveStore(app).queryArchives(null, new String[]{"_id", "date"})));
    }

    @Test
    public void archiveFileThatCannotBeReadGivesNoId() {
        assertEquals("", new MsgMetaData(RuntimeEnvironment.getApplication(), "missing.json").getIdString());
    }

    /**
     * Copies column 1 at each row's cursor position. Callers must therefore project date as the
     * second column.
     */
    private static long[] dates(Cursor cursor) {
        long[] dates = new long[cursor.getCount()];
        while (cursor.moveToNext()) {
            dates[cursor.getPosition()] = cursor.getLong(1);
        }
        return dates;
    }
}
