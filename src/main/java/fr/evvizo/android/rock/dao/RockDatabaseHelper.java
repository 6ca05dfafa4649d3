/*
 * Opens the app's SQLite database, named by RockCursorMapper.decodeChunks, at schema version 14
 * and builds its three tables from the SQL in RockSchema. A new file goes through onCreate; when
 * the stored version differs, onUpgrade or onDowngrade drops every table and rebuilds it, so any
 * version change discards all stored rows.
 */
package fr.evvizo.android.rock.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.cellinfo.RockCursorMapper;
import fr.evvizo.android.vvm.util.FileLogger;

/**
 * Gestion du helper base de données
 */
public class RockDatabaseHelper extends SQLiteOpenHelper {

	/****************************************************************/
	/******************************** INIT **************************/
	/****************************************************************/

	private static final FileLogger LOG = FileLogger
			.forClass(RockDatabaseHelper.class);

	// Nom et version de la base de données
	private static final String DATABASE_NAME = RockCursorMapper
			.decodeChunks("1oq71uve1hv81vgf1hsa1uus1or3");
	/**
	 * Changing this number, up or down, makes the next open drop and recreate all three tables.
	 */
	private static final int DATABASE_VERSION = 14;

	public RockDatabaseHelper(Context context) {
		// SQLiteOpenHelper keeps the context it is given, so passing the application context means
		// the helper holds no Activity.
		super(context.getApplicationContext(), DATABASE_NAME, null,
				DATABASE_VERSION);

		LOG.debug("-> RockDAOHelper constructor ");
	}

	/****************************************************************/
	/******************************** CREATE ************************/
	/****************************************************************/

	@Override
	public void onCreate(SQLiteDatabase db) {
		LOG.debug(new StringBuilder("-> RockDAOHelper onCreate ").append(
				RockSchema.CREATE_ROCK_TABLE).toString());
		// Each statement uses IF NOT EXISTS and none refers to another table, so the three can run
		// in any order and an existing table is left as it is.
		db.execSQL(RockSchema.CREATE_ROCK_TABLE);
		LOG.debug("-> RockDAOHelper onCreate Rock created ");

		db.execSQL(RockSchema.CREATE_HISTORY_TABLE);
		LOG.debug("-> RockDAOHelper onCreate RockHistory created ");

		db.execSQL(RockSchema.CREATE_HISTORY_TEMP_TABLE);
		LOG.debug("-> RockDAOHelper onCreate RockHistoryTemp created ");
	}

	/****************************************************************/
	/******************************** DROP **************************/
	/****************************************************************/

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		LOG.debug("-> TestDAOHelper onDowngrade ");
		// Delegating replaces SQLiteOpenHelper's default downgrade, which throws, with the same
		// drop-and-rebuild as an upgrade.
		onUpgrade(db, oldVersion, newVersion);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		LOG.debug("-> RockDAOHelper onUpgrade ");
		// IF EXISTS lets a missing table pass without error; the onCreate call below must follow
		// or the database would be left with no tables.
		db.execSQL(RockSchema.DROP_ROCK_TABLE);
		db.execSQL(RockSchema.DROP_HISTORY_TABLE);
		db.execSQL(RockSchema.DROP_HISTORY_TEMP_TABLE);
		onCreate(db);
	}
}
