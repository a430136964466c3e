/*
 * Defines and migrates the app's SQLite schema through SQLiteOpenHelper, with fourteen tables for
 * sticker sets, categories, options, favourites, recent and added stickers, promos, profiles,
 * stats, and chat and user caches. A fresh install runs createTables, and an older file runs the
 * stepwise blocks in onUpgrade. Any exception during an upgrade drops every table and rebuilds the
 * empty schema. openDb fills the public db field that isRowExists queries, so it has to run first.
 */
package com.melvevex.stickersvk.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.melvevex.apphelpers.MyLog;
import com.melvevex.stickersvk.utils.Analytics;

import java.util.ArrayList;
import java.util.List;

public class Database extends SQLiteOpenHelper {
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version as oldVersion the
	 * next time the database is opened.
	 */
	static final int DATABASE_VERSION = 12;

	/**
	 * Null until openDb succeeds.
	 */
	public SQLiteDatabase db;

	static final String TABLE_CATEGORIES = "categories";
	static final String TABLE_STICKERS = "sticker_sets";
	static final String TABLE_OPTIONS = "options";
	static final String TABLE_STICKER_IDS = "sticker_identifiers";
	static final String TABLE_FAV_STICKERS = "stickers_favourite";
	static final String TABLE_RECENT_STICKERS = "recent_stickers";
	static final String TABLE_ADDED_STICKERS = "stickers_added";
	static final String TABLE_PROMO = "promo";
	static final String TABLE_DELETED_SETS = "deleted_sets";
	static final String TABLE_PROFILES = "profiles";
	static final String TABLE_VK_SET_IDS = "vk_ids";
	static final String TABLE_STATS = "stats";
	static final String TABLE_CHATS_CACHE = "dlg_cache";
	static final String TABLE_USERS_CACHE = "users_cache";

	/**
	 * The version 4 rebuild in onUpgrade reuses this statement for a temporary copy and then
	 * copies rows back with SELECT *. That copy relies on both tables having exactly this column
	 * order.
	 */
	private static final String CREATE_TABLE_STICKERS = "CREATE TABLE "
			+ TABLE_STICKERS
			+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "set_id TEXT UNIQUE, downloaded INTEGER DEFAULT 0, title TEXT, title_en TEXT, "
			+ "thumb_url TEXT, category TEXT, tags TEXT, count INTEGER, "
			+ "type TEXT, vk_range TEXT, s_index INTEGER, archive_thumbs TEXT, "
			+ "archive_files TEXT, archive_files_2 TEXT,archive_thumbs_2 TEXT,"
			+ "custom_set_items TEXT, thumbs_ext TEXT, "
			+ "modified_ts INTEGER DEFAULT 0, modified_info_ts INTEGER DEFAULT 0, "
			+ "modified_check_ts INTEGER DEFAULT 0,"
			+ "description TEXT, description_en TEXT,last_access_ts INTEGER,canShare INTEGER DEFAULT 1, "
			+ "search_str_low TEXT" + ");";

	private static final String CREATE_TABLE_CATEGORIES = "CREATE TABLE "
			+ TABLE_CATEGORIES + " (name TEXT UNIQUE, title TEXT, title_ru TEXT, icon TEXT ); ";

	private static final String CREATE_TABLE_OPTIONS = "CREATE TABLE " + TABLE_OPTIONS + " (option TEXT UNIQUE, value TEXT );";

	private static final String CREATE_TABLE_STICKER_IDS = "CREATE TABLE " + TABLE_STICKER_IDS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, set_id TEXT, "
			+ "file_id TEXT, owner_id TEXT, doc_id TEXT,acc_key TEXT, thumb_url TEXT, src_url TEXT, UNIQUE (set_id, file_id));";

	private static final String CREATE_TABLE_FAV_STICKERS = "CREATE TABLE "
			+ TABLE_FAV_STICKERS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, set_id TEXT UNIQUE,position INTEGER);";

	private static final String CREATE_TABLE_RECENT_STICKERS = "CREATE TABLE " + TABLE_RECENT_STICKERS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, sticker_id INTEGER UNIQUE,owner_id TEXT);";
	
	private static final String CREATE_TABLE_ADDED_STICKERS = "CREATE TABLE " + TABLE_ADDED_STICKERS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, doc_id TEXT, owner_id TEXT, access_key TEXT,thumb_url TEXT,src_url TEXT,UNIQUE (doc_id, owner_id));";
	
	private static final String CREATE_TABLE_PROMO = "CREATE TABLE " + TABLE_PROMO + " (title TEXT, text TEXT,icon TEXT,url TEXT, is_ad INTEGER);";
	
	private static final String CREATE_TABLE_DELETED_SETS = "CREATE TABLE " + TABLE_DELETED_SETS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,set_id TEXT UNIQUE,delete_ts INTEGER);";

	private static final String CREATE_TABLE_PROFILES = "CREATE TABLE " + TABLE_PROFILES + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, user_id INTEGER UNIQUE, first_name TEXT,last_name TEXT, photo_url TEXT,token TEXT,token_sync TEXT,vers INTEGER);";

	private static final String CREATE_TABLE_VK_IDS = "CREATE TABLE " + TABLE_VK_SET_IDS + " (product_id INTEGER UNIQUE,set_index INTEGER);";
	
	private static final String CREATE_TABLE_STATS = "CREATE TABLE " + TABLE_STATS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, uid TEXT, s_action TEXT, value TEXT, UNIQUE (uid, s_action, value));";

	private static final String CREATE_TABLE_CHATS_CACHE = "CREATE TABLE " + TABLE_CHATS_CACHE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, owner_id TEXT, peer_id TEXT, date INTEGER, json TEXT, UNIQUE (owner_id, peer_id));";

	private static final String CREATE_TABLE_USERS_CACHE = "CREATE TABLE " + TABLE_USERS_CACHE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, owner_id TEXT, json_string TEXT, type TEXT, UNIQUE (owner_id, type));";

	public Database(Context context) {
		super(context, "database.db", null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// A failed statement is only printed. The tables created before it remain, and the ones
		// after it are not created.
		try{
			createTables(db);
		}catch (SQLException e){
			e.printStackTrace();
		}

	}

	/**
	 * Shared by onCreate and by recreateDatase after it has dropped every table.
	 */
	private void createTables(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE_CATEGORIES);
		db.execSQL(CREATE_TABLE_STICKERS);
		db.execSQL(CREATE_TABLE_OPTIONS);
		db.execSQL(CREATE_TABLE_STICKER_IDS);
		db.execSQL(CREATE_TABLE_FAV_STICKERS);
		db.execSQL(CREATE_TABLE_RECENT_STICKERS);
		db.execSQL(CREATE_TABLE_ADDED_STICKERS);
		db.execSQL(CREATE_TABLE_PROMO);
		db.execSQL(CREATE_TABLE_DELETED_SETS);
		db.execSQL(CREATE_TABLE_PROFILES);
		db.execSQL(CREATE_TABLE_VK_IDS);
		db.execSQL(CREATE_TABLE_STATS);
		db.execSQL(CREATE_TABLE_CHATS_CACHE);
		db.execSQL(CREATE_TABLE_USERS_CACHE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		try {
			// Each block tests oldVersion on its own, so a file several versions behind runs every
			// later block in turn. For oldVersion 3, the two earlier blocks are skipped and
			// everything from the version 4 rebuild onward runs.
			if (oldVersion < 2) {

				db.execSQL("ALTER TABLE " + TABLE_STICKERS
						+ " ADD COLUMN modified_ts INTEGER DEFAULT 0");
				db.execSQL("ALTER TABLE " + TABLE_STICKERS
						+ " ADD COLUMN modified_check_ts INTEGER DEFAULT 0");
				db.execSQL("ALTER TABLE " + TABLE_STICKERS
						+ " ADD COLUMN description TEXT");

				db.execSQL("ALTER TABLE " + TABLE_RECENT_STICKERS
						+ " ADD COLUMN owner_id TEXT");
			}
			if (oldVersion < 3) {
				// Keeps only the row with the lowest ROWID for each set_id, so the unique index
				// below can be created without hitting duplicates.
				db.execSQL("DELETE FROM " + TABLE_DELETED_SETS
						+ " WHERE ROWID NOT IN (SELECT MIN(ROWID) FROM "
						+ TABLE_DELETED_SETS + " GROUP BY set_id)");
				db.execSQL("CREATE UNIQUE INDEX ux_setid ON "
						+ TABLE_DELETED_SETS + " (set_id);");
			}
			if (oldVersion < 4) {
				// The temporary table gets the full current column set, and columns missing from
				// the old table are filled with defaults or null.
				String create_tmp = CREATE_TABLE_STICKERS.replace(TABLE_STICKERS, "table_tmp");
				db.execSQL(create_tmp);
				// Only columns expected in a version 3 table are copied, because naming a column
				// the old table lacks would make the insert fail.
				String columns = "_id, set_id, downloaded, title, thumb_url, category, tags, count, type, vk_range, s_index, archive_thumbs,  "
						+ "archive_files, thumbs_ext, modified_ts, modified_check_ts, description";
				db.execSQL(" INSERT INTO table_tmp (" + columns + ") SELECT "
						+ columns + " FROM " + TABLE_STICKERS);
				db.execSQL("DROP TABLE " + TABLE_STICKERS);
				db.execSQL(CREATE_TABLE_STICKERS);
				db.execSQL(" INSERT INTO " + TABLE_STICKERS + " SELECT * FROM table_tmp; ");
				db.execSQL("DROP TABLE table_tmp; ");

			}

			Cursor c = db.rawQuery("PRAGMA table_info(" + TABLE_STICKERS + ")", null);
			List<String> cols = new ArrayList<>(c.getCount());

			if (c.moveToFirst()) {
				do {
					cols.add(c.getString(1));
				} while (c.moveToNext());
				c.close();
			}

			if (!cols.contains("search_str_low"))
				db.execSQL("ALTER TABLE " + TABLE_STICKERS
						+ " ADD COLUMN search_str_low TEXT");
			if (!cols.contains("archive_files_2"))
				db.execSQL("ALTER TABLE " + TABLE_STICKERS
						+ " ADD COLUMN archive_files_2 TEXT");
			if (!cols.contains("archive_thumbs_2"))
				db.execSQL("ALTER TABLE " + TABLE_STICKERS
						+ " ADD COLUMN archive_thumbs_2 TEXT");
			if (!cols.contains("custom_set_items"))
				db.execSQL("ALTER TABLE " + TABLE_STICKERS
						+ " ADD COLUMN custom_set_items TEXT");
			if (!cols.contains("modified_info_ts"))
				db.execSQL("ALTER TABLE " + TABLE_STICKERS
						+ " ADD COLUMN modified_info_ts INTEGER DEFAULT 0");

			if (oldVersion < 5) {
				db.execSQL(CREATE_TABLE_PROFILES);
			}
			if (oldVersion < 6) {
				db.execSQL(CREATE_TABLE_VK_IDS);
			}
			// For oldVersion 6 or 7 the table already exists and is emptied. Below 6 it was just
			// created empty above.
			if (oldVersion >= 6 && oldVersion < 8) { // clear table
				db.delete(TABLE_VK_SET_IDS, null, null);
			}

			if (oldVersion < 8) {
				db.execSQL(CREATE_TABLE_STATS);
			}

			if (oldVersion < 9){
				db.execSQL(CREATE_TABLE_CHATS_CACHE);
				db.execSQL(CREATE_TABLE_USERS_CACHE);
			}

			// Profiles created by the version 5 block already use the current statement with
			// token_sync and vers. Only files that had the table before need the extra columns:
			// oldVersion 5 through 9 here, and 5 through 10 below.
			if (oldVersion >= 5 && oldVersion < 10) {
				db.execSQL("ALTER TABLE " + TABLE_PROFILES + " ADD COLUMN token_sync TEXT");
			}

			if (oldVersion >= 5 && oldVersion < 11) {
				db.execSQL("ALTER TABLE " + TABLE_PROFILES + " ADD COLUMN vers INTEGER DEFAULT 1");
			}

			// Stats and promo are recreated empty, and the promos_update_id option is removed.
			if (oldVersion < 12){
				db.execSQL("DROP TABLE stats");
				db.execSQL(CREATE_TABLE_STATS);

				db.execSQL("DROP TABLE promo");
				db.execSQL(CREATE_TABLE_PROMO);

				db.delete(TABLE_OPTIONS, "option=?", new String[]{"promos_update_id"});
			}
		} catch (Exception e) {
			// Any failure in the steps above ends here, so all stored data is discarded and the
			// empty current schema is rebuilt.
			MyLog.log(e);
			Log.e("vkstickers",e.getMessage());
			recreateDatase(db, oldVersion, newVersion);

		}
	}


	private void recreateDatase(SQLiteDatabase db, int oldVersion, int newVersion){
		try {
			// sqlite_master lists every table. Names starting with sqlite_, such as the
			// sqlite_sequence table that AUTOINCREMENT uses, are internal and skipped.
			Cursor c2 = db.rawQuery("SELECT name FROM sqlite_master WHERE type IS 'table' AND name NOT LIKE ('sqlite_%')", null);
			if (c2.moveToFirst()){
				do {
					db.execSQL("DROP TABLE " + c2.getString(0));
				}while (c2.moveToNext());
				c2.close();
			}
			createTables(db);

		}catch (Exception e){
			e.printStackTrace();
			Analytics.sendError("UpdateDB " + oldVersion + " " + newVersion, e);
			// The error is first reported with both versions, and rethrowing it then makes the
			// open call that triggered the upgrade fail.
			throw new RuntimeException(e);
		}
	}

	
	/**
	 * Opens the database writable, falling back to read-only
	 */

	public void openDb() {
		// If neither open succeeds, db keeps its previous value and the error goes to the log and
		// to Analytics.
		try{
			db = this.getWritableDatabase();
		}catch (Exception e){
			try {
				db = this.getReadableDatabase();
			}catch (Exception e1){
				e1.printStackTrace();
				Log.e("vkstickers", e1.getMessage());
				Analytics.sendError("OpenDbError", e1);
			}

		}
	}

	/**
	 * The value is bound as a parameter, but table and column are joined into the SQL text, so
	 * they must be valid identifiers. Returns true when at least one row matches. Returns false on
	 * no match or on any exception, such as db still being null.
	 */
	public boolean isRowExists(String table, String idColumn, String itemId) {
		boolean result = false;
		try {
			Cursor c = db.rawQuery("SELECT COUNT(1) FROM " + table + " WHERE "
					+ idColumn + "=?", new String[] { itemId });
			if (c.moveToFirst()) {
				result = c.getInt(0)>0;
			}
			c.close();
				
		} catch (Exception e) {
			MyLog.log(e);
		}
		return result;
	}

}
