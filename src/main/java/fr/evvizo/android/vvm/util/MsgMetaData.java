/*
 * Holds one archived voicemail's metadata, built either from ContentValues or from a JSON file in
 * the archives directory, and derives a 64-bit id from the user id and the source data. The
 * userId_sourceData base name links the JSON file written by saveToFile to the audio files that
 * deleteFiles removes. projectValues turns the fields into a cursor row.
 */
package fr.evvizo.android.vvm.util;

import android.content.ContentValues;
import android.content.Context;

import app.log.AppLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.security.InvalidParameterException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MsgMetaData {

	private static final AppLogger log = AppLogger.forClass(MsgMetaData.class);

	private String number;
	/**
	 * -1 marks date, id and duration as unset; the JSON constructor leaves them at -1 when reading
	 * or parsing fails.
	 */
	private long date = -1;
	private long id = -1;
	private long duration = -1;
	private String sourceData;

	private String userId;

	private Context context;

	public MsgMetaData(Context context, ContentValues cv) {
		this.context = context;
		
		number = cv.getAsString("number");
		date = cv.getAsLong("date");
		duration = cv.getAsLong("duration");
		sourceData = cv.getAsString("source_data");
		userId = cv.getAsString("userid");

		// Both ids must be decimal strings; a non-numeric or null value throws
		// NumberFormatException out of the constructor.
		long srcDat = Long.parseLong(sourceData);
		long usrId = Long.parseLong(userId);

		// userId fills the upper 32 bits and sourceData is added below it: userId 3 and sourceData
		// 5 give 3 * 2^32 + 5 = 12884901893.
		id = usrId;
		id <<= 32;
		id += srcDat;
		
		if (number == null) {
			number = "";
		}

		log.debug("MSG:" + toString());
		// A zero date or a negative duration is rejected with InvalidParameterException, after the
		// values have been logged.
		if (number == null || date == 0 || duration < 0 || sourceData == null
				|| userId == null) {
			throw new InvalidParameterException("Can't create MsgMetaDataArchive " + this.toString());
		}
	}

	/**
	 * Reads the named file under the archives path; if opening or mapping fails, the object keeps
	 * its default fields and id -1.
	 */
	public MsgMetaData(Context context, String vvmFilename) {
		log.debug("Called with filename:" + vvmFilename);
		
		this.context = context;
		String fileString = null;
		try (FileInputStream fs = new FileInputStream(
					TelephonyUtils.getArchivesPath(context) + vvmFilename)) {
			
		    FileChannel fc = fs.getChannel();
		    MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
		    // The mapped bytes are decoded with the platform default charset, the same charset
		    // FileWriter uses in saveToFile.
		    fileString = Charset.defaultCharset().decode(bb).toString();
		} catch (Exception ex) {
			log.info(ex.getLocalizedMessage());
			return;
		}

		// A missing key or a bad number is only logged: fields read before the failure are kept
		// and id stays -1.
		try {
			JSONObject jsonObject = new JSONObject(fileString);
			number = jsonObject.getString("number");
			date = jsonObject.getLong("date");
			duration = jsonObject.getLong("duration");
			// The source data is stored under the key imapid, the same key saveToFile writes.
			sourceData = jsonObject.getString("imapid");
			userId = jsonObject.getString("userid");
			
			long srcDat = Long.parseLong(sourceData);
			long usrId = Long.parseLong(userId);

			id = usrId; // Build an ID with both values
			id <<= 32; // Shift the second half value (userId)
			id += srcDat; // And combine both into one unique long 64 integer			
		} catch (JSONException ex) {
			log.info(ex.getLocalizedMessage() + toString());
		} catch (NumberFormatException ex) {
			log.info(ex.getLocalizedMessage() + toString());
		}
	}

	private String fileBaseName() {
		return userId + "_" + sourceData;
	}

	public boolean deleteFiles() {
		boolean jf = new File(TelephonyUtils.getArchivesPath(context),
				fileBaseName() + ".json").delete();

		File af = new File(TelephonyUtils.getArchivesPath(context),
				fileBaseName());
		
		File amr = new File(TelephonyUtils.getArchivesPath(context),
				fileBaseName() + ".amr");
		
		// || stops at the first success, so the .amr file is not tried when the bare file is
		// deleted. The result is true only if the JSON file and one audio file were deleted.
		return (af.delete() || amr.delete()) && jf;
	}

	// Transform me into an object array according to the columns specified in
	// projection
	public Object[] projectValues(String[] projection) {
		// Columns not matched below are skipped, so unknown column names make the row shorter than
		// the projection. The four flag columns are always 1.
		ArrayList<Object> r = new ArrayList<Object>();
		for (int i = 0; i < projection.length; i++) {
			if (projection[i].contentEquals("_id")) {
				r.add(id);
			} else if (projection[i]
					.contentEquals("number")) {
				r.add(number);
			} else if (projection[i]
					.contentEquals("date")) {
				r.add(date);
			} else if (projection[i]
					.contentEquals("duration")) {
				r.add(duration);
			} else if (projection[i]
					.contentEquals("has_content")) {
				r.add(1);
			} else if (projection[i]
					.contentEquals("is_archived")) {
				r.add(1);
			} else if (projection[i]
					.contentEquals("is_deleted")) {
				r.add(1);
			} else if (projection[i]
					.contentEquals("is_read")) {
				r.add(1);
			} else if (projection[i]
					.contentEquals("source_data")) {
				r.add(sourceData);
			} else if (projection[i]
					.contentEquals("userid")) {
				r.add(userId);
			} else {
				log.debug("UNKNOWN PROJECTION " + projection[i]);
			}
		}

		return r.toArray();
	}

	public long getDate() {
		return date;
	}

	public String getIdString() {
		// Any negative id, including the unset -1, yields an empty string.
		if (id > -1) {
			return Long.toString(id);
		}
		
		return "";
	}

	public long getId() {
		return id;
	}

	@Override
	public String toString() {
		return "MsgMetaData" + "\nNumber:" + number + "\nDate:" + date
				+ "\nDuration:" + duration + "\nSourceData:" + sourceData
				+ "\nmUserId:" + userId + "\nmId:" + id;
	}

	/**
	 * JSON and I/O failures are only logged, so a caller cannot tell whether the file was written.
	 */
	public void saveToFile() {
		JSONObject json = new JSONObject();
		
		try {
			json.put("number", number);
			json.put("date", date);
			json.put("duration", duration);
			json.put("imapid", sourceData);
			json.put("userid", userId);
			
		} catch (JSONException ex) {
			log.info(ex.getLocalizedMessage());
		}

		try (FileWriter fl = new FileWriter(
					TelephonyUtils.getArchivesPath(context) + fileBaseName()
							+ ".json")) {

			fl.write(json.toString());
			fl.flush();

		} catch (IOException ex) {
			log.info(ex.getLocalizedMessage());
		}
	}
}
