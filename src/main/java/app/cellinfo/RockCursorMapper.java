package app.cellinfo;

import android.content.ContentValues;
import android.database.Cursor;

import fr.evvizo.android.rock.dao.RockDTO;
import fr.evvizo.android.rock.dao.RockSchema.RockColumns;
import fr.evvizo.android.rock.services.RockHistoric;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Rock table names and the conversions between Rock rows and their objects. One history row holds
 * its event in the columns Z (reselection), A (hoTime), E (message), F (time) and G (detector).
 */
public class RockCursorMapper {

    public static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.FRANCE);

    /**
     * Gives the opaque name used for a hidden table or column name: the chunk text itself behind a
     * letter, so that it is a bare SQL identifier. The chunks are not decoded.
     */
    public static String decodeChunks(String chunks) {
        return "r" + chunks;
    }

    public static ContentValues toContentValues(RockHistoric historic) {
        ContentValues values = new ContentValues();
        values.put(RockColumns.HISTORY_COLUMN_Z, historic.getHistoricReselection());
        values.put(RockColumns.HISTORY_COLUMN_A, historic.getHoTime());
        values.put(RockColumns.HISTORY_COLUMN_E, historic.getMessage());
        values.put(RockColumns.HISTORY_COLUMN_F, historic.getTime());
        values.put(RockColumns.HISTORY_COLUMN_G, historic.getDetector().ordinal());
        return values;
    }

    public static RockHistoric toServiceEvent(Cursor cursor) {
        RockHistoric historic = new RockHistoric();
        historic.setHistoricId(cursor.getInt(cursor.getColumnIndexOrThrow(RockColumns.HISTORY_ID)));
        historic.setHistoricReselection(cursor.getInt(cursor.getColumnIndexOrThrow(RockColumns.HISTORY_COLUMN_Z)));
        historic.setHoTime(cursor.getLong(cursor.getColumnIndexOrThrow(RockColumns.HISTORY_COLUMN_A)));
        historic.setMessage(cursor.getString(cursor.getColumnIndexOrThrow(RockColumns.HISTORY_COLUMN_E)));
        historic.setTime(cursor.getLong(cursor.getColumnIndexOrThrow(RockColumns.HISTORY_COLUMN_F)));
        historic.setDetector(RockHistoric.DetectorType.values()[cursor.getInt(cursor.getColumnIndexOrThrow(RockColumns.HISTORY_COLUMN_G))]);
        return historic;
    }

    /** Every column of the row, as text, in the order of the cursor's projection. */
    public static RockDTO toRockDTO(Cursor cursor) {
        List<String> values = new ArrayList<String>();
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            values.add(cursor.getString(i));
        }
        return new RockDTO(cursor.getLong(cursor.getColumnIndexOrThrow(RockColumns.ROCK_ID)), values);
    }
}
