/*
 * Keeps an in-memory list of archived message metadata and serves it through insert, delete and
 * query calls. The constructor fills the list from the ".json" files found in the archives
 * directory, so it must run before any other call. Inserts add an entry to the list and save it to
 * disk. Deletes remove an entry from the list and delete its files. Queries sort the list and copy
 * the requested columns into a MatrixCursor.
 */
package fr.evvizo.android.vvm.customui;

import android.content.ContentValues;
import android.content.Context;
import android.database.MatrixCursor;
import android.net.Uri;

import app.log.AppLogger;

import fr.evvizo.android.vvm.util.MsgMetaData;
import fr.evvizo.android.vvm.util.MsgMetaDataComparator;
import fr.evvizo.android.vvm.util.TelephonyUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;

public class ArchiveStore {
    private static final AppLogger log = AppLogger.forClass(ArchiveStore.class);

    /**
     * Shared state for all three operations. Each query also sorts it in place, so its order
     * changes between calls.
     */
    private ArrayList<MsgMetaData> archives = null;

    public final static Uri ARCHIVES_URI = Uri.parse("content://it.iliad.vvm.provider.archives/archives");

    private Context context;

    public ArchiveStore(Context context) {
        this.context = context;

        archives = new ArrayList<>();

        File file;
        String[] arch_names;
        // Keeps only names ending in ".json". For example, "m1.json" is kept and "m1.wav" is
        // skipped.
        FilenameFilter filter = new FilenameFilter() {

            @Override
            public boolean accept(File dir, String filename) {
                if (filename.endsWith(".json"))
                    return true;
                else
                    return false;
            }
        };

        file = new File(TelephonyUtils.getArchivesPath(context));
        // File.list returns null when the path is not a readable directory. In that case the store
        // starts with an empty list.
        arch_names = file.list(filter);
        if (arch_names != null){
            for (int i=0; i < arch_names.length; i++) {
                String name = arch_names[i];
                // Each entry is built from the bare file name returned by list, not from a full
                // path.
                archives.add(new MsgMetaData(context, name));
            }
        }
    }

    public boolean deleteArchive(String _id) {
        log.debug("DELETE " + _id);

        boolean res_delete = false;

        // Linear scan that stops at the first entry whose id string matches. If no id matches, the
        // method returns false and the list is unchanged.
        for (int i = 0; i < archives.size(); i++) {
            if(archives.get(i).getIdString().contentEquals(_id)){
                res_delete = archives.get(i).deleteFiles();
                // The entry leaves the list whatever deleteFiles reported. The method returns that
                // report.
                archives.remove(i);
                break;
            }
            log.info("Impossible de supprimer : "+_id+" - "+archives.get(i).getIdString());
        }

        return res_delete;
    }

    public Long insertArchive(ContentValues values) {
        log.debug("INSERT " + values);

        MsgMetaData archive = new MsgMetaData(this.context, values);

        // The entry joins the list before it is written, so a later query sees it even if saving
        // fails.
        archives.add(archive);
        archive.saveToFile();

        return archive.getId();
    }

    public MatrixCursor queryArchives(String _id, String[] projection) {
        log.debug("QUERY " + _id + " archives.size()=" + archives.size());

        // The comparator sorts the list itself, not a copy, so rows come out in the same order as
        // the list.
        Collections.sort(archives, new MsgMetaDataComparator(true));

        MatrixCursor res_cursor;
        // With an id, the cursor holds at most one row, the first match in sorted order. It is
        // empty when nothing matches.
        if (_id != null) {
            res_cursor = new MatrixCursor(projection, 0);
            for (int j = 0; j < archives.size(); j++) {
                log.debug("LOOP : "+archives.get(j).getIdString()+" - "+_id);
                if(archives.get(j).getIdString().contentEquals(_id)){
                    res_cursor.addRow(archives.get(j).projectValues(projection));
                    break;
                }
            }
        }
        else {

            res_cursor = new MatrixCursor(projection, archives.size());

            // Iterates over an array copy of the sorted list, adding one row per archive.
            for (MsgMetaData msg_vocal : archives.toArray(new MsgMetaData[archives.size()])) {
                res_cursor.addRow(msg_vocal.projectValues(projection));
            }

        }

        return res_cursor;
    }
}
