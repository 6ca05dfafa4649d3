/*
 * Holds the table and column names and the SQL that RockDatabaseHelper runs to create and drop its
 * three tables. Each name is the value returned by RockCursorMapper.decodeChunks, computed once
 * when RockColumns is first loaded, so none is a compile-time constant and none can serve as a
 * switch label. The outer class builds two projection arrays and the CREATE and DROP strings from
 * those names. The two history tables share one column list in one order, and the rock table has
 * its own.
 */
package fr.evvizo.android.rock.dao;

import android.provider.BaseColumns;

import app.cellinfo.RockCursorMapper;

/**
 * Structure des tables
 */
public class RockSchema {
	
	/****************************************************************/
	/**************************** COLONNES **************************/
	/****************************************************************/

	public static abstract class RockColumns implements BaseColumns {
		

		/**
		 * Name of the rock table, used by CREATE_ROCK_TABLE and DROP_ROCK_TABLE.
		 */
		public final static String ROCK_TABLE = RockCursorMapper
				.decodeChunks("1wue1uob1unn1wu0");

		// Rock ID
		public final static String ROCK_ID = RockCursorMapper
				.decodeChunks("1vnw1wn51th51x861qpr1x8o1thh1wn11vn6");

		/**
		 * Declared INTEGER in both history tables; it is not a column of the rock table.
		 */
		public final static String HISTORY_ROCK_ID = RockCursorMapper
				.decodeChunks("1xfn1x1b1th51x861ri31toi1v981vv11ytc1v2h1y7z1sp51san1sol1y7z1v1x1yta1vu91v9e1toc1rib1x8o1thh1x1b1xff");
		
		// Columns 
		public final static String ROCK_COLUMN_D = RockCursorMapper
				.decodeChunks("1ym51ua51u2e1t3f1t2r1u2w1u9d1ym9");

		/**
		 * E, D and F are the rock table's first three TEXT columns, declared after ROCK_ID in the
		 * order E, D, F, while ROCK_COLUMNS lists D, E, ROCK_ID, F.
		 */
		public final static String ROCK_COLUMN_E = RockCursorMapper
				.decodeChunks("1w221wu81unn1vni1qpr1vnk1uob1wu61w1g");

		public final static String ROCK_COLUMN_F = RockCursorMapper
				.decodeChunks("1v9q1uob1rwh1t3f1t2r1rwd1unn1v8w");

		/**
		 * G through K are declared INTEGER, so SQLite gives them integer affinity.
		 */
		public final static String ROCK_COLUMN_G = RockCursorMapper
				.decodeChunks("1v9q1ua51u2e1t3f1t2r1u2w1u9d1v8w");

		public final static String ROCK_COLUMN_H = RockCursorMapper
				.decodeChunks("1vgt1vut1san1t3f1t2r1san1vuh1vg1");

		
		public final static String ROCK_COLUMN_I = RockCursorMapper
				.decodeChunks("1wg81xtn1vfz1wu01qpr1wue1vgv1xtv1wfq");

		
		public final static String ROCK_COLUMN_J = RockCursorMapper
				.decodeChunks("1vnw1x8e1wmh1x861qpr1w1u1vn61y1020731y0q1vnw1w1o1qpr1x8o1wnp1x8g1vn6");

		public final static String ROCK_COLUMN_K = RockCursorMapper
				.decodeChunks("1vnw1uve1unn1tvr1qpr1y871v1x1wg81ym71wfq1v2h1y7r1qpr1tvb1uob1uus1vn6");

		/**
		 * The only TEXT column in the rock table after the first three.
		 */
		public final static String ROCK_COLUMN_L = RockCursorMapper
				.decodeChunks("1vnw1wn51rwh1w1o1qpr1y871v1x1wg81ym71wfq1v2h1y7r1qpr1w1u1rwd1wn11vn6");

		/**
		 * Declared INTEGER, between the TEXT column L and the run of LONG columns.
		 */
		public final static String ROCK_COLUMN_M = RockCursorMapper
				.decodeChunks("1wg81x8e1rwh1t3f1unf1x1b1uoj1t2r1rwd1x8g1wfq");
		
		/**
		 * N, O, R, S, T, U, V, W, P and Q are declared LONG; that type name contains none of
		 * SQLite's affinity keywords, so these columns get NUMERIC affinity.
		 */
		public final static String ROCK_COLUMN_N = RockCursorMapper
				.decodeChunks("1svy1t331x151shm1vvd1vtx1shw1x1h1t331sw0");
				
		public final static String ROCK_COLUMN_O = RockCursorMapper
				.decodeChunks("1svy1th91w8t1ri71zly1tv31tvz1zlk1ri71w8x1thd1sw0");
				
		/**
		 * P is the last column in CREATE_ROCK_TABLE but comes after W and before Q in
		 * ROCK_COLUMNS.
		 */
		public final static String ROCK_COLUMN_P = RockCursorMapper
				.decodeChunks("1vg11t331v2b1v8s1z0p1qpr1z051v9u1v231t331vgt");
				
		/**
		 * Q is created just before P, the reverse of their order in ROCK_COLUMNS, so cursor
		 * indices from that array do not match the table's column order.
		 */
		public final static String ROCK_COLUMN_Q = RockCursorMapper
				.decodeChunks("1u2g1vn61wfw1vu120041rw91wn31tvz1tv31wn31rwl1zzu1vv91wg21vnw1u2u");

		/**
		 * In both ROCK_COLUMNS and the table, R and S come straight after N, before T and O.
		 */
		public final static String ROCK_COLUMN_R = RockCursorMapper
				.decodeChunks("1mzg1j8x1tak1saj1x1v1ugc1thb1uhe1x0r1sar1t9u1j651mxu");
		
		public final static String ROCK_COLUMN_S = RockCursorMapper
				.decodeChunks("1mzg1jg01tak1saj1x1v1ugc1thb1uhe1x0r1sar1t9u1jda1mxu");

		
		public final static String ROCK_COLUMN_T = RockCursorMapper
				.decodeChunks("1uus1w1c1w1q1saj1x8y1qpr1ta81vnw1vn61ta61qpr1x7w1sar1w1s1w261uve");

		public final static String ROCK_COLUMN_U = RockCursorMapper
				.decodeChunks("1mzg1j1u1tak1saj1xg11to01ua51y7z1u9d1tou1xf11sar1t9u1iz01mxu");

		public final static String ROCK_COLUMN_V = RockCursorMapper
				.decodeChunks("1mzg1j8x1tak1saj1xg11to01ua51y7z1u9d1tou1xf11sar1t9u1j651mxu");

		public final static String ROCK_COLUMN_W = RockCursorMapper
				.decodeChunks("1svy1uuu1wfw1wfa1vvd1rw91zlu1ugu1ugw1zlo1rwl1vtx1wgo1wg21uvc1sw0");

		// Rock History
		public final static String HISTORY_TABLE = RockCursorMapper
				.decodeChunks("1v9q1vut1v8w1w8r1uui1wfo1unz1wga1uvo1w8z1v9q1vuh1v8w");

		/**
		 * Primary key of both history tables, declared INTEGER PRIMARY KEY AUTOINCREMENT, so it is
		 * the rowid and a deleted id is not handed out again.
		 */
		public final static String HISTORY_ID = RockCursorMapper
				.decodeChunks("1vgt1vut1rib1tvr1sol1w8l1vuh1yta1ytc1vut1w951sp51tvb1ri31vuh1vg1");

		
		/**
		 * Z, A, B, C and D are the first five INTEGER value columns of both history tables, in
		 * that order.
		 */
		public final static String HISTORY_COLUMN_Z = RockCursorMapper
				.decodeChunks("1v9q1ua51u2e1t3f1ri31ugu1wfq1xtv1z0f1xtn1wg81ugw1rib1t2r1u2w1u9d1v8w");

		public final static String HISTORY_COLUMN_A = RockCursorMapper
				.decodeChunks("1vgt1vut1san1t3f1ri31ugu1wfq1xtv1z0f1xtn1wg81ugw1rib1t2r1san1vuh1vg1");

		
		public final static String HISTORY_COLUMN_B = RockCursorMapper
				.decodeChunks("1wg81xtn1vfz1wu01qpr1tac1unz1yf41y101y0q1yf21unz1ta21qpr1wue1vgv1xtv1wfq");
		
		
		public final static String HISTORY_COLUMN_C = RockCursorMapper
				.decodeChunks("1vnw1x8e1wmh1x861qpr1uv01wfq1xtv1zlo1y0q1vnw1vne1rib1ri31vno1vn61y101zlu1xtn1wg81uv61qpr1x8o1wnp1x8g1vn6");

		public final static String HISTORY_COLUMN_D = RockCursorMapper
				.decodeChunks("1v9q1xtn1uuq1t3f1ri31ugu1wfq1xtv1z0f1xtn1wg81ugw1rib1t2r1uvg1xtv1v8w");

		/**
		 * The first TEXT column in the history tables.
		 */
		public final static String HISTORY_COLUMN_E = RockCursorMapper
				.decodeChunks("1y7z1x1b1vn21thl1ugc1toi1w1k1xtv1uvo1w8z1y7z1vuh1w8b1uui1uvc1uuu1uvo1w9f1vut1y7z1w8r1uui1xtn1w1y1toc1uhe1th11vo01x1b1y7z");

		/**
		 * Declared LONG and so NUMERIC affinity in SQLite, unlike its INTEGER neighbours.
		 */
		public final static String HISTORY_COLUMN_F = RockCursorMapper
				.decodeChunks("1vnw1wn51th51x861qpr1tac1unz1yf41y101y0q1yf21unz1ta21qpr1x8o1thh1wn11vn6");
	
		public final static String HISTORY_COLUMN_G = RockCursorMapper
				.decodeChunks("1y7z1x1b1vn21tvr1rw91wmr1tvn1vny1uvo1uob1wg81wfq1unn1uui1vn41tvf1wnf1rwl1tvb1vo01x1b1y7z");

		/**
		 * Last column of both history tables, stored as TEXT.
		 */
		public final static String HISTORY_COLUMN_H = RockCursorMapper
				.decodeChunks("1vnw1vgn1rwh1x131unf1toi1vgb1uoj1vo01vut1y7z1vuh1vn21unf1vgj1toc1uoj1x1j1rwd1vg71vn6");

		
		/**
		 * Named in CREATE_HISTORY_TEMP_TABLE. A plain CREATE TABLE stores it in the database file,
		 * so its rows outlive the connection and are lost only when the table is dropped.
		 */
		public final static String TEMP_TABLE = RockCursorMapper
				.decodeChunks("1xtt1wn51sot1x861qpr1tac1unz1yf41y101y0q1yf21unz1ta21qpr1x8o1sox1wn11xtp");
	}

	/****************************************************************/
	/******************************** INIT **************************/
	/****************************************************************/

	public static final String[] ROCK_COLUMNS = { RockColumns.ROCK_COLUMN_D,
			RockColumns.ROCK_COLUMN_E, RockColumns.ROCK_ID, RockColumns.ROCK_COLUMN_F,
			RockColumns.ROCK_COLUMN_G, RockColumns.ROCK_COLUMN_H,
			RockColumns.ROCK_COLUMN_I, RockColumns.ROCK_COLUMN_J,
			RockColumns.ROCK_COLUMN_K, RockColumns.ROCK_COLUMN_L,
			RockColumns.ROCK_COLUMN_M, RockColumns.ROCK_COLUMN_N,
			RockColumns.ROCK_COLUMN_R, RockColumns.ROCK_COLUMN_S,
			RockColumns.ROCK_COLUMN_T, RockColumns.ROCK_COLUMN_O,
			RockColumns.ROCK_COLUMN_U, RockColumns.ROCK_COLUMN_V,
			RockColumns.ROCK_COLUMN_W, RockColumns.ROCK_COLUMN_P,
			RockColumns.ROCK_COLUMN_Q };

	/**
	 * Follows the exact column order of both history CREATE statements, 12 names, so cursor
	 * indices from this projection match the table's declared order.
	 */
	public static final String[] HISTORY_COLUMNS = { RockColumns.HISTORY_ID,
			RockColumns.ROCK_ID, RockColumns.HISTORY_ROCK_ID,
			RockColumns.HISTORY_COLUMN_Z, RockColumns.HISTORY_COLUMN_A, 
			RockColumns.HISTORY_COLUMN_B, RockColumns.HISTORY_COLUMN_C,
			RockColumns.HISTORY_COLUMN_D, RockColumns.HISTORY_COLUMN_E,
			RockColumns.HISTORY_COLUMN_F, RockColumns.HISTORY_COLUMN_G,
			RockColumns.HISTORY_COLUMN_H };
	
	/****************************************************************/
	/******************************** CREATE TABLE QUERIES **********/
	/****************************************************************/

	public static final String CREATE_ROCK_TABLE = new StringBuilder(
			"CREATE TABLE IF NOT EXISTS ").append(RockColumns.ROCK_TABLE)
			.append(" (").append(RockColumns.ROCK_ID).append(" LONG ")
			.append(" PRIMARY KEY ").append(",").append(RockColumns.ROCK_COLUMN_E).append(" TEXT ")
			.append(",").append(RockColumns.ROCK_COLUMN_D).append(" TEXT ")
			.append(",").append(RockColumns.ROCK_COLUMN_F).append(" TEXT ")
			.append(",").append(RockColumns.ROCK_COLUMN_G).append(" INTEGER ")
			.append(",").append(RockColumns.ROCK_COLUMN_H).append(" INTEGER ")
			.append(",").append(RockColumns.ROCK_COLUMN_I).append(" INTEGER ")
			.append(",").append(RockColumns.ROCK_COLUMN_J).append(" INTEGER ")
			.append(",").append(RockColumns.ROCK_COLUMN_K).append(" INTEGER ")
			.append(",").append(RockColumns.ROCK_COLUMN_L).append(" TEXT ")
			.append(",").append(RockColumns.ROCK_COLUMN_M).append(" INTEGER ")
			.append(",").append(RockColumns.ROCK_COLUMN_N).append(" LONG ")
			.append(",").append(RockColumns.ROCK_COLUMN_R).append(" LONG ")
			.append(",").append(RockColumns.ROCK_COLUMN_S).append(" LONG ")
			.append(",").append(RockColumns.ROCK_COLUMN_T).append(" LONG ")
			.append(",").append(RockColumns.ROCK_COLUMN_O).append(" LONG ")
			.append(",").append(RockColumns.ROCK_COLUMN_U).append(" LONG ")
			.append(",").append(RockColumns.ROCK_COLUMN_V).append(" LONG ")
			.append(",").append(RockColumns.ROCK_COLUMN_W).append(" LONG ")
			.append(",").append(RockColumns.ROCK_COLUMN_Q).append(" LONG ")
			.append(",").append(RockColumns.ROCK_COLUMN_P).append(" LONG ")
			.append(" )").toString();

	/**
	 * IF EXISTS makes this a no-op when the table is absent, so onUpgrade can run it on any prior
	 * state.
	 */
	public static final String DROP_ROCK_TABLE = "DROP TABLE IF EXISTS "
			+ RockColumns.ROCK_TABLE;

	/**
	 * Key ROCK_ID in the rock table is declared LONG PRIMARY KEY rather than INTEGER PRIMARY KEY,
	 * so it is a separate unique column beside the hidden rowid. Here ROCK_ID is a plain LONG
	 * column with no key or constraint.
	 */
	public static final String CREATE_HISTORY_TABLE = new StringBuilder(
			"CREATE TABLE IF NOT EXISTS ")
			.append(RockColumns.HISTORY_TABLE)
			.append(" (").append(RockColumns.HISTORY_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT  ")
			.append(",").append(RockColumns.ROCK_ID).append(" LONG ")
			.append(",").append(RockColumns.HISTORY_ROCK_ID).append(" INTEGER ")
			.append(",").append(RockColumns.HISTORY_COLUMN_Z).append(" INTEGER ")
			.append(",").append(RockColumns.HISTORY_COLUMN_A).append(" INTEGER ")
			.append(",").append(RockColumns.HISTORY_COLUMN_B).append(" INTEGER ")
			.append(",").append(RockColumns.HISTORY_COLUMN_C).append(" INTEGER ")
			.append(",").append(RockColumns.HISTORY_COLUMN_D).append(" INTEGER ")
			.append(",").append(RockColumns.HISTORY_COLUMN_E).append(" TEXT ")
			.append(",").append(RockColumns.HISTORY_COLUMN_F).append(" LONG ")
			.append(",").append(RockColumns.HISTORY_COLUMN_G).append(" INTEGER ")
			.append(",").append(RockColumns.HISTORY_COLUMN_H).append(" TEXT ")
			.append(" )").toString();

	/**
	 * Drops the history table and its AUTOINCREMENT counter, so ids restart after a rebuild.
	 */
	public static final String DROP_HISTORY_TABLE = "DROP TABLE IF EXISTS "
			+ RockColumns.HISTORY_TABLE;
	
	
	/**
	 * Same columns, types and order as CREATE_HISTORY_TABLE, only the table name differs, so a row
	 * of one table fits the other column for column. Its AUTOINCREMENT counter is kept separately
	 * from the history table's.
	 */
	public static final String CREATE_HISTORY_TEMP_TABLE = new StringBuilder(
			"CREATE TABLE IF NOT EXISTS ")
			.append(RockColumns.TEMP_TABLE)
			.append(" (").append(RockColumns.HISTORY_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT  ")
			.append(",").append(RockColumns.ROCK_ID).append(" LONG ")
			.append(",").append(RockColumns.HISTORY_ROCK_ID).append(" INTEGER ")
			.append(",").append(RockColumns.HISTORY_COLUMN_Z).append(" INTEGER ")
			.append(",").append(RockColumns.HISTORY_COLUMN_A).append(" INTEGER ")
			.append(",").append(RockColumns.HISTORY_COLUMN_B).append(" INTEGER ")
			.append(",").append(RockColumns.HISTORY_COLUMN_C).append(" INTEGER ")
			.append(",").append(RockColumns.HISTORY_COLUMN_D).append(" INTEGER ")
			.append(",").append(RockColumns.HISTORY_COLUMN_E).append(" TEXT ")
			.append(",").append(RockColumns.HISTORY_COLUMN_F).append(" LONG ")
			.append(",").append(RockColumns.HISTORY_COLUMN_G).append(" INTEGER ")
			.append(",").append(RockColumns.HISTORY_COLUMN_H).append(" TEXT ")
			.append(" )").toString();
	
	/**
	 * Last of the three drops onUpgrade runs before onCreate rebuilds the tables.
	 */
	public static final String DROP_HISTORY_TEMP_TABLE = "DROP TABLE IF EXISTS "
			+ RockColumns.TEMP_TABLE;
	
	
}
