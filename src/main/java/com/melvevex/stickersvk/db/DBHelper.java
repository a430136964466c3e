/*
 * Stores the app's local data in SQLite through one shared helper: sticker sets, favourites,
 * identifiers of uploaded stickers, recent stickers, added stickers, profiles, chat and user
 * caches, categories, promos and queued stats. Browsing starts in buildFilter, which turns a
 * category, a search query and stored settings into a WHERE clause with its arguments;
 * getStickers, getStickersTotal, getRelated and getTopStickers extend that clause, and
 * getStickerSets turns each row into a VK, Custom or Archive set according to its type column.
 * Favourites sit in their own table, keyed by set_id and joined to sticker_sets for display.
 * Removed sets are queued in deleted_sets, and getSetsForDelete later drains that queue. Most
 * methods catch and log database errors and return a default, so a failure shows up as an empty
 * list, null, zero or the caller's default.
 */
package com.melvevex.stickersvk.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.melvevex.apphelpers.CalcExec;
import com.melvevex.apphelpers.MyLog;
import com.melvevex.apphelpers.Sets;
import com.melvevex.apphelpers.Utils;
import com.melvevex.stickersvk.App;
import com.melvevex.stickersvk.Flavors;
import com.melvevex.stickersvk.entities.Category;
import com.melvevex.stickersvk.entities.Promo;
import com.melvevex.stickersvk.entities.RelatedStickers;
import com.melvevex.stickersvk.entities.StickerSet;
import com.melvevex.stickersvk.entities.StickerSet.Types;
import com.melvevex.stickersvk.entities.StickerSetArchive;
import com.melvevex.stickersvk.entities.StickerSetCustom;
import com.melvevex.stickersvk.entities.StickerSetVk;
import com.melvevex.stickersvk.helpers.StaticStorage;
import com.melvevex.stickersvk.helpers.StaticStorage.Storage;
import com.melvevex.stickersvk.utils.Analytics;
import com.melvevex.stickersvk.utils.Statistics;
import com.melvevex.stickersvk.vk.entities.Attachment.Graffiti;
import com.melvevex.stickersvk.vk.entities.VKDialogCached;
import com.melvevex.stickersvk.vk.entities.VKUser;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

public class DBHelper extends Database {

	/**
	 * Shared helper, built lazily by getInstance. closeDB sets it back to null, so the next
	 * getInstance builds a new one.
	 */
	private static DBHelper Instance;
    /**
     * Guards the creation and closing of Instance, and the bulk write in saveStickers. Other
     * methods use db without taking this lock.
     */
    private static Object LOCK = new Object();

	/**
	 * Returns the shared helper, creating it under LOCK on first use. The check that reopens the
	 * connection runs outside the lock, on whichever instance is current.
	 */
	public static DBHelper getInstance() {
        synchronized (LOCK)
        {
            if (Instance == null)
                Instance = createInstance();
        }

        if (Instance == null)
            Instance = createInstance();

		// If the connection is null or has been closed, openDb is called again, so an existing
		// helper is reused instead of rebuilt.
		if (Instance.dbIsNull()) Instance.openDb();
		return Instance;
	}

	private boolean dbIsNull() {
        return db == null || !db.isOpen();
    }

    /**
     * Takes its Context from App.getContext(), so callers of getInstance never pass one.
     */
    private static DBHelper createInstance()
    {
        return new DBHelper(App.getContext());
    }

	/**
	 * Opens the database as soon as the helper is built. The constructor is public, so an instance
	 * made directly has its own connection, separate from the shared Instance.
	 */
	public DBHelper(Context context) {
		super(context);
        openDb();
	}

	/**
	 * Closes both the raw db handle and the helper, then drops the shared reference.
	 */
	public static void closeDB() {
        synchronized (LOCK) {
            if (Instance != null) {
                try {
                    Instance.db.close();
                    Instance.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // This runs after the try block, so the reference is cleared even when a close
                // call throws, and the next getInstance starts fresh.
                Instance = null;
                MyLog.log("db closed");
            }
        }
	}

	/**
	 * Key/value lookup in the options table. Returns def when there is no matching row or the
	 * query throws. For example, getLastSyncId passes "0".
	 */
	public String getOption(String name, String def) {
		try {
			Cursor cursor = db.rawQuery("SELECT value FROM options WHERE option=?",
					new String[] { name });

			if (cursor != null && cursor.moveToFirst()) {
				String value = cursor.getString(0);
				cursor.close();
				return value;
			}
            cursor.close();
        } catch (Exception e) {
			e.printStackTrace();
		}
		return def;
	}

	/**
	 * An empty value deletes the option instead of storing "", so a later getOption returns the
	 * caller's default. value must not be null, because isEmpty is called on it.
	 */
	public void setOptionNoEmpty(String key, String value) {
		if(!value.isEmpty())
			setOption(key, value);
		else
			removeOption(key);
	}

	/**
	 * With CONFLICT_REPLACE, a row that clashes on a uniqueness constraint is deleted and the new
	 * row inserted in its place. Errors are logged, not thrown.
	 */
	public void setOption(String key, String value) {
		ContentValues args = new ContentValues(1);
		args.put("option", key);
		args.put("value", value);

		try {
			db.insertWithOnConflict("options", null, args,
					SQLiteDatabase.CONFLICT_REPLACE);
		} catch (Exception e) {
			MyLog.log(e);
		}
	}

	public void removeOption(String key) {
		try {
			db.delete("options", "option=?", new String[] { key });
		} catch (Exception e) {
			MyLog.log(e);
		}
	}

	/**
	 * Reads the last_sync_index that saveStickers records; gives 0 when none is stored. A stored
	 * value that is not an integer makes Integer.parseInt throw here, because nothing catches it.
	 */
	public int getLastSyncId() {
		return Integer.parseInt(getOption("last_sync_index", "0"));
	}

	/**
	 * Inserts the set_id and position of every set in one transaction. With CONFLICT_IGNORE, an
	 * insert that conflicts with an existing row is skipped, so the positions of favourites
	 * already stored stay unchanged.
	 */
	public void setFavourites(ArrayList<StickerSet> setIds) {
		try {
			db.beginTransaction();
			try {
			ContentValues args = new ContentValues(2);

			for (StickerSet set : setIds) {
				args.put("set_id", set.set_id);
				args.put("position", set.position);

				db.insertWithOnConflict("stickers_favourite", null, args,
						SQLiteDatabase.CONFLICT_IGNORE);

				// The same ContentValues object is reused for each set, so it is emptied between
				// rows.
				args.clear();
			}

			// Success is marked only after every row is inserted. If an insert throws, this line
			// is skipped, endTransaction rolls back the whole batch, and the outer catch logs the
			// error.
			db.setTransactionSuccessful();
			} finally {
			db.endTransaction();
			}
		} catch (Exception e) {
			MyLog.log(e);
		}
	}

	/**
	 * Builds the WHERE clause for sticker_sets and its bind arguments. Conditions are joined with
	 * AND, and the result always starts with " WHERE ". Arguments appear only for the category and
	 * query placeholders; every settings-based condition is written into the SQL as a literal.
	 */
	private StickersFilter buildFilter(String category, String query) {
        boolean isAdult = Sets.getBoolean("setting.adult.enabled", false);
        String filter = "";
        String[] filterWhere = null;

		if (!TextUtils.isEmpty(category)) {
			// The type column holds getType().name(). SQLite's LIKE ignores case for ASCII
			// letters, so "vk" matches stored "VK" rows.
			if(category.equals("vk")){
				filter = " WHERE type LIKE ? ";
				filterWhere = new String[] { "vk" };
			} else if (category.equals("telegram")) {
                filter = " WHERE tags LIKE ? ";
                filterWhere = new String[]{"%telegram%"};
            }else {
				// Any other category name must match the category column exactly, bound as a
				// single argument.
				filter = " WHERE category=? ";
				filterWhere = new String[] { category };
			}
		}

		// The query is lowercased and bound to eight LIKE placeholders. For example, category "vk"
		// with query "Cat" gives the arguments ["vk", "%cat%" ×8], so the category argument comes
		// first, matching the order of the placeholders in the clause.
		if (query != null) {
            query = query.toLowerCase();
			if (filter.isEmpty()) {
                // " WHERE 1 " is always true, which lets the search condition below be appended
                // with a leading AND in both branches.
                filter = " WHERE 1 ";
                filterWhere = new String[]{"%" + query + "%", "%" + query + "%", "%" + query + "%", "%" + query + "%", "%" + query + "%", "%" + query + "%", "%" + query + "%", "%" + query + "%"};
			} else {
                // Keeps the single category argument at index 0 and follows it with the eight
                // search arguments, in the same order as the placeholders.
                filterWhere = new String[]{filterWhere[0], "%" + query + "%", "%" + query + "%", "%" + query + "%", "%" + query + "%", "%" + query + "%", "%" + query + "%", "%" + query + "%", "%" + query + "%"};
            }
            filter += " AND (set_id LIKE ? OR title LIKE ? OR category LIKE ? OR tags LIKE ? OR description LIKE ? or title_en LIKE ? or description_en LIKE ? OR search_str_low LIKE ?)";
        }

		// Unless the setting.adult.enabled setting is on, sets whose tags contain any of the three
		// listed substrings are excluded. These are literals in the SQL, so the argument array is
		// not changed.
		if(!isAdult){
            if (filter.isEmpty()) filter = " WHERE " + " tags NOT LIKE '%mature%' AND tags NOT LIKE '%\u043c\u0430\u0442%' AND tags NOT LIKE '%mdfngr%' ";
            else filter += " AND " + " tags NOT LIKE '%mature%' AND tags NOT LIKE '%\u043c\u0430\u0442%' AND tags NOT LIKE '%mdfngr%' ";
        }

        // Applies only where the flavor asks for it. Unless db_enabled is present and true, the
        // listing is limited by the fixed s_index bounds and exclusions written here.
        if (Flavors.needApplyEnabledDBFilter()) {
            boolean dbEnabled = Sets.has("db_enabled") && Sets.getBoolean("db_enabled", false);

            if (!dbEnabled) {
                if (filter.isEmpty()) filter = " WHERE " + " s_index<=124 AND tags NOT LIKE '%mdfngr%' AND s_index NOT IN(123,121,120, 118) ";
                else filter += " AND " + " s_index<=124 AND tags NOT LIKE '%mdfngr%' AND s_index NOT IN(123,121,120, 118) ";
            }
        }

		// The force_filter setting is inserted into the SQL as it stands. When joined to earlier
		// conditions it is wrapped in parentheses, so an OR inside it stays grouped.
		if(Sets.has("force_filter")){
			String parameter = Sets.getString("force_filter", "");

			if (filter.isEmpty()) filter = " WHERE " + parameter;
			else filter += " AND (" + parameter +")";
		}

		// Added last in every case, so the returned clause is never empty. Rows with a negative
		// s_index are left out; clearCustomSets and getMissingFavouritesCustom treat those rows as
		// custom sets.
		if (filter.isEmpty()) filter = " WHERE s_index>=0 ";
		else filter += " AND s_index>=0";

        return new StickersFilter(filter, filterWhere);
	}

	/**
	 * Counts the rows that match buildFilter. The pinned-set condition that getStickers adds is
	 * not applied here.
	 */
	public int getStickersTotal(String category, String query){
        StickersFilter filter = buildFilter(category, query);
        return getCount("SELECT COUNT(1) FROM sticker_sets" + filter.filterString, filter.whereArgs);
    }

    public int getFavouriteCount(){
        return getCount("SELECT COUNT(1) FROM stickers_favourite");
    }

    /**
     * Returns column 0 of the first row. Gives 0 when there is no row or the query throws.
     */
    private int getCount(String query, String... args) {
        try {
            Cursor totalCount = db.rawQuery(query, args);

            if (totalCount.moveToFirst()) {
                int total = totalCount.getInt(0);
                totalCount.close();

                return total;
            }

            totalCount.close();
        } catch (Exception e){
            e.printStackTrace();
        }

        return 0;
    }

	/**
	 * Swaps the stored positions of two favourites. For example, what.position 3 and
	 * forWhere.position 7 leave what's row at 7 and forWhere's row at 3. Only the database rows
	 * change; the position fields of the two objects keep their old values.
	 */
	public void swapMyStickersSetsPositions(StickerSet what, StickerSet forWhere) {
		int whatPosition = forWhere.position;
		int forWherePosition = what.position;

		try {
            ContentValues args = new ContentValues(1);
            args.put("position", whatPosition);
            db.update("stickers_favourite", args, "set_id=?", new String[]{what.set_id});

            // put overwrites the position key in the same ContentValues, so the second update
            // writes the other position.
            args.put("position", forWherePosition);
            db.update("stickers_favourite", args, "set_id=?", new String[]{forWhere.set_id});
            Sets.set("favourite_stickers_changed", true);
		} catch (Exception e) {
			MyLog.log(e);
		}
	}

	/**
	 * Keeps the 500 recent_stickers rows with the highest _id and deletes the rest.
	 */
	public void clearOldRecent() {
		try {
			db.execSQL("DELETE FROM recent_stickers WHERE _id NOT IN (SELECT _id FROM recent_stickers ORDER BY _id DESC  LIMIT 500);");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Empties sticker_identifiers, then trims recent_stickers. getRecentStickers uses an inner
	 * join on identifiers, so recent entries whose identifier row is gone drop out of its results.
	 */
	public void clearCache() {
		try {
			db.delete("sticker_identifiers", null, null);
			clearOldRecent();
		} catch (Exception e) {
			MyLog.log(e);
		}
	}

	public void clearAdded() {
		try {
			db.delete("stickers_added", null, null);
		} catch (Exception e) {
			MyLog.log(e);
		}
	}

	public void clearFavourite() {
		try {
			db.delete("stickers_favourite", null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Wraps one set for saveStickers. skipped = -1 leaves last_sync_index unchanged, and true
	 * stamps modified_check_ts with the current time.
	 */
	public void saveStickerSet(StickerSet set) {
		ArrayList<StickerSet> al = new ArrayList<>(1);
		al.add(set);
		saveStickers(al, -1, true);
	}

	/**
	 * Deletes cached custom sets whose last check is older than the cache window, except sets that
	 * are favourites. With the default 24 hours, the cutoff is now minus 86,400,000 ms, compared
	 * against modified_check_ts in milliseconds.
	 */
	public void clearCachedCustomSets() {
		int cacheHours = Sets.getInteger("custom_sets_cache_time_h", 24);
		String filetr = " set_id LIKE 'GRAF_cid_%'" + " AND modified_check_ts < " + (System.currentTimeMillis() - cacheHours * 3600 * 1000) + " AND set_id NOT IN (SELECT set_id FROM stickers_favourite)";

		try {
			int cleared = db.delete("sticker_sets", filetr, null);
			MyLog.log("cleared custom cached: " + cleared);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Stamps the set's check time with the current time in milliseconds.
	 */
	public void updateStickerSetModifiedCheckDate(String setId) {
        long now = System.currentTimeMillis();
        setStickerSetModifiedCheckDate(setId, now);
    }

    /**
     * Writes modified_check_ts in milliseconds, the same unit clearCachedCustomSets compares
     * against.
     */
    public void setStickerSetModifiedCheckDate(String setId, long timestamp){
        ContentValues args = new ContentValues(1);
        args.put("modified_check_ts", timestamp);

        try {
            int res = db.update("sticker_sets", args, "set_id=?", new String[]{setId});
            MyLog.log("modified ts updated for: " + res);
        } catch (Exception e) {
            MyLog.log(e);
        }
    }

    /**
     * Matches either set_id or s_index, so a row that shares only the index is overwritten as
     * well. It then deletes the set's rows in sticker_identifiers, so getStickerById finds nothing
     * for it afterwards. Returns the number of rows updated, or 0 on error.
     */
    public int updateStickerSet(StickerSet newSet) {
        ContentValues sticker = buildContentValuesForSticker(newSet);
        sticker.put("modified_check_ts", System.currentTimeMillis());

        try {
            int res = db.update("sticker_sets", sticker, "set_id=? OR s_index=?", new String[]{newSet.set_id, "" + newSet.index});
            db.delete("sticker_identifiers", "set_id=?", new String[]{newSet.set_id});
            return res;
        } catch (Exception e) {
            MyLog.log(e);
        }
        return 0;
    }

    /**
     * Builds a quoted, comma-separated IN list and strips the final comma. setIds must not be
     * empty: with no ids, substring(0, -1) throws StringIndexOutOfBoundsException, which the
     * SQLException catch does not handle.
     */
    private void deleteFromFavouritesList(ArrayList<String> setIds){
        try {
            StringBuilder list = new StringBuilder();

            for(String id : setIds) {
                list.append(DatabaseUtils.sqlEscapeString(String.valueOf(id)));
                list.append(",");
            }

            String query = "DELETE FROM stickers_favourite WHERE set_id IN (" + list.toString().substring(0, list.toString().length() - 1) + ")";
            db.execSQL(query);
        } catch (SQLException e) {
            MyLog.log(e);
        }
    }

    /**
     * Sets isFavourite on each set whose id appears in stickers_favourite, using a single IN
     * query. Sets are looked up by set_id in a map, so when the list holds two objects with the
     * same id, only the one stored last is flagged. The list must not be empty, because an empty
     * IN list is not valid SQL.
     */
    private void markSetsAsFavourite(ArrayList<StickerSet> sets) {
        String[] ids = new String[sets.size()];
        ArrayMap<String, StickerSet> setsMap = new ArrayMap<>(sets.size());

        for (int i = 0; i < sets.size(); i++) {
            StickerSet set = sets.get(i);
            ids[i] = DatabaseUtils.sqlEscapeString(String.valueOf(set.set_id));
            setsMap.put(set.set_id, set);
        }

        String placeholders = TextUtils.join(",", ids);
        Cursor c = db.rawQuery("SELECT set_id FROM stickers_favourite WHERE set_id IN(" + placeholders + ")", null);

        if (c.moveToFirst()) {
            do {
                String set_id = c.getString(0);
                StickerSet set = setsMap.get(set_id);

                if (set != null)
                    set.isFavourite = true;

            } while (c.moveToNext());
        }

        c.close();
        setsMap.clear();
    }

    /**
     * Non-pinned listing; it excludes pinned sets whenever a pinned list is configured.
     */
    public ArrayList<StickerSet> getStickers(int offset, int limit, String category, String query, boolean isRandom) {
        return getStickers(offset, limit, category, query, false, isRandom);
    }

	/**
	 * First 200 pinned sets. Returns null when no pinned list is configured.
	 */
	public ArrayList<StickerSet> getPinnedStickerSets() {
		return getStickers(0, 200, null, null, true, false);
    }

	/**
	 * Pages through sticker_sets with the buildFilter clause. When a pinned list exists, pinned
	 * sets are kept only in the pinned listing and removed from the normal one, so no set appears
	 * in both. The found sets are then marked as favourites.
	 */
	public ArrayList<StickerSet> getStickers(int offset, int limit, String category, String query, boolean isPinned, boolean isRandom) {
        StickersFilter filter = buildFilter(category, query);
		String pinnedIds = getPinnedCollectionsIds();

		if (pinnedIds != null) {
			if (isPinned) {
				filter.filterString += " AND (set_id IN (" + pinnedIds + ") )";
			} else {
				filter.filterString += " AND (set_id NOT IN (" + pinnedIds + ") )";
			}
		} else if (isPinned) {
			// A pinned listing without a configured pinned list returns null, not an empty list.
			return null;
		}

		ArrayList<StickerSet> list = new ArrayList<>();

        try {
            // LIMIT takes offset first, then count. For example, offset 40 and limit 20 return
            // rows 41–60 in descending s_index order.
            String order = isRandom ? "RANDOM()" : "s_index DESC";
            Cursor c = db.rawQuery("SELECT * FROM sticker_sets"
                    + filter.filterString
                    + " ORDER BY " + order + " LIMIT " + offset + ", "
                    + limit, filter.whereArgs);

            // getStickerSets closes the cursor itself.
            list = getStickerSets(c, false);

            if (!list.isEmpty()) {
                markSetsAsFavourite(list);
            }
        } catch (Exception e) {
            MyLog.log(e);
        }
        return list;
    }

	/**
	 * Turns the tag_pinned_sets CSV into a quoted SQL list. For example, "a, b ,c" becomes
	 * 'a','b','c', since sqlEscapeString wraps each value in single quotes and doubles any quote
	 * inside it. Returns null when the setting is missing or empty.
	 */
	private String getPinnedCollectionsIds() {
		String csv = Sets.getString("tag_pinned_sets", null);

		if (TextUtils.isEmpty(csv)) {
			return null;
		}

		String[] splitIds = csv.split("\\s*,\\s*");

		// A string made only of separators, such as ",", splits into an empty array, which leads
		// here.
		if (splitIds.length == 0) {
			return null;
		} else {
			String[] quotedIds = new String[splitIds.length];

			for (int i = 0; i < splitIds.length; i++) {
				quotedIds[i] = DatabaseUtils.sqlEscapeString(splitIds[i]);
			}

			return TextUtils.join(",", quotedIds);
		}
	}

	/**
	 * Maps a set to sticker_sets columns, with extra columns that depend on the type.
	 * search_str_low joins title, description, tags and titleEn in lowercase. For example, "Cats",
	 * no description, tags "cute", titleEn "Kitty" give "cats  cutekitty", since no space is added
	 * before titleEn.
	 */
	private static ContentValues buildContentValuesForSticker(StickerSet set) {
		ContentValues sticker = new ContentValues(16);
		sticker.put("set_id", set.set_id);
		sticker.put("title", set.title);
		sticker.put("thumb_url", set.thumb_url);
		sticker.put("category", set.category);
		sticker.put("count", set.count);
		sticker.put("tags", set.tags);
		sticker.put("s_index", set.index);
		sticker.put("type", set.getType().name());
		sticker.put("modified_ts", set.modified_files_ts);
		sticker.put("modified_info_ts", set.modified_info_ts);
		sticker.put("description", set.description);
		sticker.put("description_en", set.descriptionEn);
		sticker.put("title_en", set.titleEn);
		// Stored as 1 or 0; getStickerSets reads it back as true only when the value equals 1.
		sticker.put("canShare", set.canShare ? 1 : 0);

		sticker.put("search_str_low",
												(set.title + " "
												  + (TextUtils.isEmpty(set.description) ? "" : set.description) + " "
												  + set.tags + (TextUtils.isEmpty(set.titleEn) ? "" : set.titleEn)).toLowerCase()
		);

		// Any type other than VK or Custom must be a StickerSetArchive, or this cast throws
		// ClassCastException.
		if (set.getType() == StickerSet.Types.VK) {
			StickerSetVk vk = (StickerSetVk) set;
			sticker.put("vk_range", vk.fileIds);
		} else if (set.getType() == Types.Custom) {
			StickerSetCustom stickerSetCustom = (StickerSetCustom) set;
			sticker.put("custom_set_items", stickerSetCustom.itemsStr);
		} else {
			StickerSetArchive archive = (StickerSetArchive) set;
			sticker.put("archive_thumbs", archive.thumbs_url);
			sticker.put("archive_files", archive.files_url);
			sticker.put("archive_thumbs_2", archive.thumbs_2);
			sticker.put("archive_files_2", archive.files_2);

			// thumbs_ext is written only when it is not "jpg". In updateStickerSet the key is then
			// missing, so the previously stored extension stays. getStickerSets keeps the object's
			// default when the column is null.
			if (!archive.thumb_ext.equals("jpg")) {
				sticker.put("thumbs_ext", archive.thumb_ext);
			}
		}
		return sticker;
	}

	/**
	 * Writes every set in one transaction while holding LOCK. updateCacheTime false stamps
	 * modified_check_ts with 0 instead of the current time. When CONFLICT_REPLACE replaces a row,
	 * columns missing from the new values, such as downloaded and last_access_ts, are not kept
	 * from the old row.
	 */
	public void saveStickers(ArrayList<StickerSet> list, int skipped, boolean updateCacheTime) {
        synchronized (LOCK) {
            try {
                db.beginTransaction();
                try {
                long updateChecksStamp = updateCacheTime ? System.currentTimeMillis() : 0;

                for (StickerSet set : list) {
                    ContentValues sticker = buildContentValuesForSticker(set);
                    sticker.put("modified_check_ts", updateChecksStamp);
                    db.insertWithOnConflict("sticker_sets", null, sticker, SQLiteDatabase.CONFLICT_REPLACE);
                }

                // skipped = -1 means the sync position is not recorded. Any other value is stored
                // as last_sync_index inside the same transaction, so it is rolled back together
                // with the sets.
                if (skipped != -1)
                    setOption("last_sync_index", skipped + "");
	
	            db.setTransactionSuccessful();
                } finally {
	            db.endTransaction();
                }
	            
            } catch (Exception e) {
                MyLog.log(e);
            }
        }
    }

	/**
	 * Android stores the boolean as 1 or 0; getStickerSets reads it back into isStickersLoaded.
	 */
	public void setDownloaded(String setId, boolean downloaded) {
		ContentValues values = new ContentValues(1);
		values.put("downloaded", downloaded);
		
		try {
			db.update("sticker_sets", values, "set_id=?", new String[]{setId});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Finds a stored identifier for one file of a set. The docId parameter is matched against the
	 * file_id column. Returns null when nothing matches or the query fails.
	 */
	public Graffiti getStickerById(String setId, String docId, String ownerId) {
        try {
            Cursor c = db.rawQuery("SELECT * FROM sticker_identifiers WHERE set_id=? AND file_id=? AND owner_id=? LIMIT 1", new String[]{setId, docId, ownerId});
            ArrayList<Graffiti> list = getGraffities(c);

            if (!list.isEmpty())
                return list.get(0);

        } catch (Exception e) {
            MyLog.log(e);
        }
        return null;
    }

	/**
	 * With no peerId, the recent-sticker entry is keyed by the sticker's owner_id.
	 */
	public void saveStickerIdentifier(String setId, String fileId, Graffiti graffiti) {
		saveStickerIdentifier(setId, fileId, graffiti, null);
	}
	
	/**
	 * Saves or replaces the sticker's identifier row and copies the returned row id into
	 * graffiti.local_db_id. It then adds a recent-sticker entry, keyed by peerId or, when peerId
	 * is null, by the owner.
	 */
	public void saveStickerIdentifier(String setId, String fileId, Graffiti graffiti, String peerId) {
		ContentValues values = new ContentValues(4);
		values.put("set_id", setId);
		values.put("file_id", fileId);
		values.put("owner_id", graffiti.owner_id);
		values.put("acc_key", graffiti.acc_key);
		values.put("doc_id", graffiti.id);
		values.put("thumb_url", graffiti.preview_url);
		values.put("src_url", graffiti.url);

        try {
            long id = db.insertWithOnConflict("sticker_identifiers", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            graffiti.local_db_id = id;
            saveRecentStickerId(id, peerId == null ? graffiti.owner_id : peerId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
	
	/**
	 * Same as saveStickerIdentifier, but marks the row with type "photo".
	 */
	public void savePhotoStickerIdentifier(String setId, String fileId, Graffiti graffiti, String peerId) {
		ContentValues values = new ContentValues(4);
		values.put("set_id", setId);
		values.put("file_id", fileId);
		values.put("owner_id", graffiti.owner_id);
		values.put("acc_key", graffiti.acc_key);
		values.put("doc_id", graffiti.id);
		values.put("thumb_url", graffiti.preview_url);
		values.put("src_url", graffiti.url);
		values.put("type", "photo");

        try {
            long id = db.insertWithOnConflict("sticker_identifiers", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            graffiti.local_db_id = id;
            saveRecentStickerId(id, peerId == null ? graffiti.owner_id : peerId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * last_access_ts is stored in seconds, while modified_check_ts is in milliseconds.
	 */
	public void updateStickersetLastAccess(String setId) {
		ContentValues values = new ContentValues(1);
		values.put("last_access_ts", System.currentTimeMillis()/1000);

		try {
			db.update("sticker_sets", values, "set_id=?", new String[]{setId});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * Returns the ids of sets not opened since the cutoff, in seconds. With the default of 7 days
     * the cutoff is now/1000 − 604,800; all shortens it to 1 day. When justCount is false, the
     * found rows are reset to 0, so the next call does not return them again.
     */
    public ArrayList<String> getStickersetsWithOldLastAccess(boolean all, boolean justCount) {
        int clearDays = all ? 1 : Sets.getInteger("days_clear_accessless", 7);
        long clearDate = System.currentTimeMillis()/1000 - clearDays * 86400;
        ArrayList<String> sets = new ArrayList<>();

        try {
            // last_access_ts > 0 leaves out sets that were never opened and sets already reset by
            // an earlier call.
            String where = "last_access_ts < ? AND last_access_ts>0";
            String[] whereArgs = new String[]{"" + clearDate};

            Cursor c = db.query("sticker_sets", new String[]{"set_id"}, where, whereArgs, null, null, null);

            if (c.moveToFirst()) {
                do {
                    String set_id = c.getString(c.getColumnIndex("set_id"));
                    sets.add(set_id);
                } while (c.moveToNext());
            }

            c.close();
            // When nothing matched, or the caller only wants the list, the method returns before
            // resetting anything or sending a report.
            if (sets.isEmpty() || justCount) return sets;
            ContentValues vals = new ContentValues(1);
            vals.put("last_access_ts", 0);
            db.update("sticker_sets", vals, where, whereArgs);
            if(!sets.isEmpty())
                Analytics.sendReport("Info", "accesslesCount", "" + sets.size());
        } catch (Exception e) {
            MyLog.log(e);
        }

        return sets;
    }

	/**
	 * Turns each row into a StickerSet subclass chosen by the type column, then closes the cursor.
	 * withPosition needs a position column, which only the favourites join supplies.
	 */
	private ArrayList<StickerSet> getStickerSets(Cursor c, boolean withPosition) {
		ArrayList<StickerSet> list = new ArrayList<>(c.getCount());

		if (c.moveToFirst()) {
			do {
				int dbIndex;
				StickerSet set;
				String typeStr = c.getString(c.getColumnIndex("type"));
				// An unknown type string makes valueOf throw IllegalArgumentException, and a null
				// one throws NullPointerException. Either ends the whole read inside the caller's
				// catch.
				Types type = Types.valueOf(typeStr);
				String setId = c.getString(c.getColumnIndex("set_id"));

				if (type == Types.VK) {
					StickerSetVk vkSet = new StickerSetVk();
					vkSet.fileIds = c.getString(c.getColumnIndex("vk_range"));
					set = vkSet;
				} else if (type == Types.Custom) {
					StickerSetCustom customSet = new StickerSetCustom();
					customSet.itemsStr = c.getString(c.getColumnIndex("custom_set_items"));
					set = customSet;
				} else {
					StickerSetArchive a = new StickerSetArchive();
					a.thumbs_url = c.getString(c.getColumnIndex("archive_thumbs"));
					a.files_url = c.getString(c.getColumnIndex("archive_files"));
					a.thumbs_2 = c.getString(c.getColumnIndex("archive_thumbs_2"));
					a.files_2 = c.getString(c.getColumnIndex("archive_files_2"));
					// A null thumbs_ext leaves the archive object's own default extension in
					// place.
					String ext = c.getString(c.getColumnIndex("thumbs_ext"));

					if (ext != null)
						a.thumb_ext = ext;

					set = a;
				}
				
				set.title = c.getString(c.getColumnIndex("title"));
                set.titleEn = c.getString(c.getColumnIndex("title_en"));
				set.set_id = setId;
				// dbIndex holds the downloaded flag; only 1 counts as loaded.
				dbIndex = c.getInt(c.getColumnIndex("downloaded"));
				set.isStickersLoaded = (dbIndex == 1);

				set.tags = c.getString(c.getColumnIndex("tags"));
				set.thumb_url = c.getString(c.getColumnIndex("thumb_url"));
				set.category = c.getString(c.getColumnIndex("category"));
				set.count = c.getInt(c.getColumnIndex("count"));
				set.index = c.getInt(c.getColumnIndex("s_index"));
				set.description = c.getString(c.getColumnIndex("description"));
				set.descriptionEn = c.getString(c.getColumnIndex("description_en"));
				set.canShare = c.getInt(c.getColumnIndex("canShare")) == 1;

				set.modified_files_ts = c.getLong(c.getColumnIndex("modified_ts"));
				set.modified_info_ts = c.getLong(c.getColumnIndex("modified_info_ts"));
				set.modified_check_ts = c.getLong(c.getColumnIndex("modified_check_ts"));

				if (withPosition) {
                    set.position = c.getInt(c.getColumnIndex("position"));
                }

				list.add(set);
			} while (c.moveToNext());
		}

		c.close();
		return list;
	}

    /**
     * Returns favourites in pages, ordered by position descending, as StickerSetArchive objects
     * that carry only set_id and position. custom true selects ids that start with the GRAF_cid_
     * pattern; false selects all other ids.
     */
    public ArrayList<StickerSet> getFavouritesForSync(int skip, int count, boolean custom) {
        String filter = custom ? "set_id LIKE 'GRAF_cid_%'" : "set_id NOT LIKE 'GRAF_cid_%'";
        ArrayList<StickerSet> list = new ArrayList<>();

        try {
            Cursor c = db.query("stickers_favourite",
                    new String[]{"set_id", "position"}, filter,
                    null, null, null, "position DESC", skip + ", " + count);

            if (c.moveToFirst()) {
                do {
                    StickerSet set = new StickerSetArchive();
                    set.set_id = c.getString(c.getColumnIndex("set_id"));
                    set.position = c.getInt(c.getColumnIndex("position"));
                    list.add(set);
                } while (c.moveToNext());
            }

        } catch (Exception e){
            e.printStackTrace();
        }
        return list;
    }

	public ArrayList<StickerSet> getStickerSetsFavourite(int skip, int limit) {
		return getStickerSetsFavourite(skip, limit, null);
	}
	
	/**
	 * Reads favourites joined to their sticker_sets rows, ordered by position descending and
	 * marked isFavourite. A non-null filter matches it as a substring of search_str_low or title.
	 * Returns an empty list when nothing matches or the query fails.
	 */
	public ArrayList<StickerSet> getStickerSetsFavourite(int skip, int limit, String filter) {
        try {
            String[] columns = new String[]{
                    "st.set_id",
                    "st.type",
                    "fav.position",
                    "st.title",
                    "st.tags",
                    "st.thumb_url",
                    "description",
                    "st.category",
                    "st.downloaded",
                    "st.count",
                    "st.s_index",
                    "vk_range",
                    "archive_thumbs",
                    "archive_thumbs_2",
                    "archive_files_2",
                    "custom_set_items",
                    "modified_info_ts",
                    "search_str_low",
                    "archive_files",
                    "thumbs_ext",
                    "modified_ts",
                    "modified_check_ts",
                    "title_en",
                    "description_en",
                    "canShare",
            };

            String limitStr = skip + ", " + limit;
            String where = null;
            String[] whereArgs = null;

            // The filter is not lowercased, but SQLite's LIKE ignores case for ASCII letters, so a
            // mixed-case filter still matches the lowercase search_str_low.
            if (filter != null) {
                where = "search_str_low LIKE ? OR title LIKE ?";
                whereArgs = new String[]{"%" + filter + "%", "%" + filter + "%"};
            }

            Cursor c = db.query("stickers_favourite AS fav INNER JOIN sticker_sets AS st ON fav.set_id = st.set_id",
                    columns, where, whereArgs, null, null, "position DESC", limitStr);

            if (c.moveToFirst()) {
                c.moveToFirst();

				ArrayList<StickerSet> favourites = getStickerSets(c, true);

				for (StickerSet stickerSet : favourites) {
					stickerSet.isFavourite = true;
				}

                c.close();
                return favourites;
            }

            c.close();
        } catch (Exception e) {
            MyLog.log(e);
        }
        return new ArrayList<>();
    }

    /**
     * Adds a favourite placed above the others. The row id returned by insert becomes the
     * position, unless MAX(position) is at least that id, in which case the position is max + 1.
     * For example, row id 12 with max position 30 gives 31, and row id 12 with max 5 gives 12.
     */
    public void addStickerSetToFavourite(String setId) {
		ContentValues vals = new ContentValues(1);
		vals.put("set_id", setId);

		try {
			long pos = db.insert("stickers_favourite", null, vals);

			Cursor c = db.rawQuery("SELECT MAX(position) FROM stickers_favourite", null);

			long maxPos = pos;

			if (c.moveToFirst()) {
				long dbPos = c.getLong(0);

				if (dbPos >= pos)
					maxPos = dbPos + 1;
			}

			c.close();

			vals.clear();
			vals.put("position", maxPos);
			// Finds the new row by comparing _id with the value returned from insert.
			db.update("stickers_favourite", vals, "_id=?", new String[]{"" + pos});
			// Removes any pending removal of this set from deleted_sets, so getSetsForDelete no
			// longer reports it and its files stay.
			db.delete("deleted_sets", "set_id=?",
			new String[]{setId});
			Sets.set("favourite_stickers_changed", true);
			Analytics.sendReport("StickerSetInstalled", setId);

            // Custom sets are reported to Statistics without their GRAF_cid_ prefix; all other
            // sets are reported by their full id.
            if (setId.startsWith("GRAF_cid_")) {
                Statistics.customStickerSetInstalled(setId.replaceFirst("GRAF_cid_", ""));
            } else {
                Statistics.stickerSetInstalled(setId);
            }

		} catch (Exception e) {
			MyLog.log(e);
		}
	}

    /**
     * Removes the favourite and queues the set's files for removal with the current time, so
     * getSetsForDelete reports it only after its one-hour delay. Adding the set again within that
     * hour cancels the queued removal.
     */
    public void removeStickerSetFromFavourite(String setId) {
		try {
            db.delete("stickers_favourite", "set_id = ?", new String[]{setId});
            addTaskRemoveStickerSetFiles(setId, false);
            Sets.set("favourite_stickers_changed", true);

            Analytics.sendReport("StickerSetRemoved", setId);

            if (setId.startsWith("GRAF_cid_")) {
                Statistics.customStickerSetRemoved(setId.replaceFirst("GRAF_cid_", ""));
            } else {
                Statistics.stickerSetRemoved(setId);
            }
        } catch (Exception e) {
			MyLog.log(e);
		}
	}
	/**
	 * delete_ts is 1 for an immediate removal, which is always older than the one-hour cutoff in
	 * getSetsForDelete. Otherwise it is the current time in seconds. Any exception is ignored
	 * without logging.
	 */
	public void addTaskRemoveStickerSetFiles(String setId, boolean immediately) {
		try {
			ContentValues args = new ContentValues(2);
			args.put("set_id", setId);
			args.put("delete_ts", immediately ? 1 : System.currentTimeMillis() / 1000);

			db.insertWithOnConflict("deleted_sets", null, args,
			SQLiteDatabase.CONFLICT_REPLACE);
		} catch (Exception ignored) {
		}
	}

    /**
     * True when the set is in stickers_favourite.
     */
    public boolean isAdded(String setId) {
        return isRowExists("stickers_favourite", "set_id", setId);
    }

    public void saveRecentStickerId(long sticker_id, String owner_id) {
		ContentValues args = new ContentValues(1);
		args.put("sticker_id", sticker_id);
		args.put("owner_id", owner_id);

		try {
			db.insertWithOnConflict("recent_stickers", null, args,
			SQLiteDatabase.CONFLICT_REPLACE);
		} catch (Exception e) {
			MyLog.log(e);
		}
	}
	
    /**
     * Builds Graffiti objects from identifier rows, then closes the cursor. It needs the _id,
     * doc_id, owner_id, thumb_url, src_url and acc_key columns.
     */
    private ArrayList<Graffiti> getGraffities(Cursor c) {
        ArrayList<Graffiti> list = new ArrayList<>();

        if (c.moveToFirst()) {
            do {
                Graffiti graffiti = new Graffiti();
                graffiti.local_db_id = c.getLong(c.getColumnIndex("_id"));
                graffiti.id = c.getString(c.getColumnIndex("doc_id"));
                graffiti.owner_id = c.getString(c.getColumnIndex("owner_id"));

                graffiti.preview_url = c.getString(c.getColumnIndex("thumb_url"));
                graffiti.url = c.getString(c.getColumnIndex("src_url"));
                graffiti.acc_key = c.getString(c.getColumnIndex("acc_key"));

                list.add(graffiti);
            } while (c.moveToNext());
        }

        c.close();

        return list;
    }

	/**
	 * Returns the newest recent stickers for one owner, up to count, joined to their identifier
	 * rows. String.valueOf turns a null owner_id into the text "null".
	 */
	public ArrayList<Graffiti> getRecentStickers(int count, String owner_id) {
		String query = "SELECT table_ids._id,doc_id, table_ids.owner_id,thumb_url,src_url,acc_key" + " FROM sticker_identifiers AS table_ids" + " INNER JOIN recent_stickers AS table_recents" + " ON table_ids._id = table_recents.sticker_id" + " WHERE table_recents.owner_id=? ORDER BY table_recents._id DESC LIMIT " + count;

		try {
			Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(owner_id)});
			return getGraffities(cursor);
		} catch (Exception e) {
			MyLog.log(e);
		}
		return new ArrayList<>();
	}

    /**
     * Looks up one identifier by its local row id. Returns null when there is no row or the query
     * fails.
     */
    public Graffiti getRecentSticker(long sticker_ident) {
        try {
            Cursor c = db.rawQuery("SELECT * FROM sticker_identifiers WHERE _id=? LIMIT 1", new String[]{sticker_ident + ""});
            
            ArrayList<Graffiti> graffs = getGraffities(c);
            if(graffs.size() > 0)
                return graffs.get(0);
        } catch (Exception e) {
            MyLog.log(e);
        }
        return null;
    }

	/**
	 * In stickers_added the access key column is named access_key, while sticker_identifiers uses
	 * acc_key. With CONFLICT_IGNORE, a row that conflicts with an existing one is not inserted.
	 */
	public void addExternalSticker(Graffiti gr) {
		ContentValues args = new ContentValues(4);
		args.put("doc_id", gr.id);
		args.put("owner_id", gr.owner_id);
		args.put("access_key", gr.acc_key);
		args.put("src_url", gr.url);
		args.put("thumb_url", gr.preview_url);

		try {
			db.insertWithOnConflict("stickers_added", null, args,
					SQLiteDatabase.CONFLICT_IGNORE);
		} catch (Exception e) {
			MyLog.log(e);
		}
	}

	/**
	 * Inserts all stickers in one transaction. addExternalSticker catches its own errors, so a
	 * failing row is only logged and the remaining rows are still committed.
	 */
	public void insertAddedStickersBatch(ArrayList<Graffiti> array) {
		db.beginTransaction();
		try {

		for (Graffiti gr : array) {
			addExternalSticker(gr);
		}

		db.setTransactionSuccessful();
		} finally {
		db.endTransaction();
		}
	}

	/**
	 * Reads one added sticker by _id. preview_url is not filled here, although getAddedStickers
	 * does fill it. Returns null when no row matches.
	 */
	public Graffiti getAddedGraffiti(long _id) {
		try {
			Cursor c = db.rawQuery("SELECT * FROM stickers_added"
					+ " WHERE _id=?", new String[] { "" + _id });

			if (c.moveToFirst()) {
				Graffiti g = new Graffiti();
				g.local_db_id = c.getLong(c.getColumnIndex("_id"));
				g.id = c.getString(c.getColumnIndex("doc_id"));
				g.owner_id = c.getString(c.getColumnIndex("owner_id"));
				g.acc_key = c.getString(c.getColumnIndex("access_key"));
				g.url = c.getString(c.getColumnIndex("src_url"));

				return g;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public int getAddedStickersCount() {
		try {
			Cursor c = db.rawQuery("SELECT COUNT(1) FROM stickers_added",
					null);
			if (c.moveToFirst()) {
				int count = c.getInt(0);
				c.close();
				return count;
			}
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Pages through added stickers, newest first, and tags each one with localType "added".
	 * Returns an empty list when there are no rows and null when the query throws.
	 */
	public ArrayList<Graffiti> getAddedStickers(int loaded, int perPage) {
        String q = "SELECT * FROM stickers_added"
        		+ " ORDER BY _id DESC LIMIT " + loaded + ", "
        		+ perPage;

        try {
            Cursor c = db.rawQuery(q, null);
            ArrayList<Graffiti> arr = new ArrayList<>(c.getCount());

            if (c.moveToFirst()) {
                do {
                    Graffiti g = new Graffiti();
                    g.local_db_id = c.getLong(c.getColumnIndex("_id"));
                    g.id = c.getString(c.getColumnIndex("doc_id"));
                    g.owner_id = c.getString(c.getColumnIndex("owner_id"));
                    g.acc_key = c.getString(c.getColumnIndex("access_key"));
                    g.url = c.getString(c.getColumnIndex("src_url"));
                    g.preview_url = c.getString(c.getColumnIndex("thumb_url"));
                    g.localType = "added";
                    arr.add(g);
                } while (c.moveToNext());
            }

            c.close();
            return arr;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

	public void clearRecent() {
		try {
			db.delete("recent_stickers", null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes the set row, queues an immediate removal of its files, and removes the set from
	 * favourites. The first delete is not inside a try block, so its exceptions reach the caller.
	 */
	public void deleteSet(String set_id) {
		db.delete("sticker_sets", "set_id=?",
				new String[] { set_id });
		addTaskRemoveStickerSetFiles(set_id, true);

		ArrayList<String> ids = new ArrayList<>(1);
		ids.add(set_id);
		deleteFromFavouritesList(ids);
	}

	/**
	 * Deletes sets by s_index values, passed as bind arguments. For example, ["5","9"] gives "?,?"
	 * with those two arguments.
	 */
	public void deleteSets(ArrayList<String> index_list) {
		String ids = TextUtils.join(",", Collections.nCopies(index_list.size(), "?"));
		String[] idArgs = index_list.toArray(new String[0]);
		
		try {
			// The set_ids are collected before the delete, because afterwards no row is left to
			// map an index to its set_id.
			Cursor cIds = db.rawQuery("SELECT set_id FROM sticker_sets" + String.format(" WHERE s_index in(%s)", ids), idArgs);
			ArrayList<String> setIds = new ArrayList<>();
			
			if(cIds.moveToFirst()){
				do{
					setIds.add(cIds.getString(0));
				}while (cIds.moveToNext());
			}
			cIds.close();
			String sql = String.format("DELETE FROM sticker_sets WHERE s_index in(%s)", ids);
			db.execSQL(sql, idArgs);
			
			for(String id : setIds){
				addTaskRemoveStickerSetFiles(id, true); // чтобы удалились файлы набора
			}
            if (!setIds.isEmpty())
                deleteFromFavouritesList(setIds);

        } catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the first set with this s_index, or null.
	 */
	public StickerSet getStickerSetByIndex(int index) {
        try {
            Cursor c = db.rawQuery("SELECT * FROM sticker_sets WHERE s_index=? ", new String[]{index + ""});
            ArrayList<StickerSet> sets = getStickerSets(c, false);
            if (!sets.isEmpty()) {
                return sets.get(0);
            }
        } catch (Exception e) {
            MyLog.log(e);
        }
        return null;
    }

    /**
     * Returns the set with this set_id, or null.
     */
    public StickerSet getStickerSetById(String setId) {
        try {
            Cursor c = db.rawQuery("SELECT * FROM sticker_sets WHERE set_id=? ", new String[]{setId});
            ArrayList<StickerSet> sets = getStickerSets(c, false);
            if (!sets.isEmpty()) {
                return sets.get(0);
            }
        } catch (Exception e) {
            MyLog.log(e);
        }
        return null;
    }

    /**
     * Also removes last_sync_index, so getLastSyncId returns 0 afterwards. These deletes are not
     * inside a try block.
     */
    public void clearAllStickers() {
		db.delete("sticker_sets", null, null);
		db.delete("options", "option=?", new String[] { "last_sync_index" });

		clearCache();
	}

	/**
	 * Deletes by doc_id and owner_id together, then sets added_stickers_changed.
	 */
	public void removeAddedSticker(Graffiti g) {
		try {
			db.delete("stickers_added",
					"doc_id=? AND owner_id=?",
					new String[] { g.id, g.owner_id });
			
			Sets.set("added_stickers_changed", true);
			
		} catch (Exception e) {
			MyLog.log(e);
		}
	}

	/**
	 * Replaces the whole categories table in one transaction; an empty list leaves it empty. A
	 * null icon is stored as "".
	 */
	public void saveCategories(ArrayList<Category> categories) {
		try {
			db.beginTransaction();
			try {
			db.delete("categories", null, null);

			for (Category c : categories) {
				ContentValues args = new ContentValues(4);
				args.put("name", c.mName);
				args.put("title", c.mTitle);
				args.put("title_ru", c.mTitleRu);
                args.put("icon", c.iconSrc == null ? "" : c.iconSrc);

                db.insertWithOnConflict("categories", null, args, SQLiteDatabase.CONFLICT_REPLACE);
			}

			db.setTransactionSuccessful();
			} finally {
			db.endTransaction();
			}
		} catch (Exception e) {
			Analytics.sendError("Save categories error", e);
		}
	}

	/**
	 * Reads all categories. Returns an empty list when the query fails.
	 */
	public ArrayList<Category> getCategories() {
		try {
			Cursor c = this.db.rawQuery("SELECT * FROM categories", null);

			if (c != null) {
				ArrayList<Category> categories = new ArrayList<>(c.getCount());

				if (c.moveToFirst()) {
					do {
						Category cat = new Category();
						cat.mName = c.getString(c.getColumnIndex("name"));
						cat.mTitle = c.getString(c.getColumnIndex("title"));
						cat.mTitleRu = c.getString(c.getColumnIndex("title_ru"));
						cat.iconSrc = c.getString(c.getColumnIndex("icon"));
						categories.add(cat);
					} while (c.moveToNext());
				}
				c.close();
				return categories;
			}
		} catch (Exception e) {
			Analytics.sendError("Select categories error", e);
		}

		return new ArrayList<>();
	}

	/**
	 * Replaces all promos in one transaction, then stores version as promos_update_id. If the
	 * transaction throws, the catch skips the version update.
	 */
	public void savePromo(ArrayList<Promo> promos, int version) {
		try {
			db.beginTransaction();
			try {
			db.delete("promo", null, null);

			for (Promo c : promos) {
				ContentValues args = new ContentValues(4);
				args.put("title", c.title);
				args.put("text", c.text);
				args.put("icon", c.icon);
				args.put("url", c.url);
				args.put("is_ad", c.isAd);

				db.insertWithOnConflict("promo", null, args, SQLiteDatabase.CONFLICT_REPLACE);
			}

			db.setTransactionSuccessful();
			} finally {
			db.endTransaction();
			}
			setOption("promos_update_id", version + "");
		} catch (Exception e) {
			Analytics.sendError("Save promo error", e);
		}
	}

	/**
	 * Reads all promos; is_ad counts as true only when the value equals 1.
	 */
	public ArrayList<Promo> getPromo() {
		try {
			Cursor c = this.db.rawQuery("SELECT * FROM promo", null);

			if (c != null) {
				ArrayList<Promo> promos = new ArrayList<>(c.getCount());

				if (c.moveToFirst()) {
					do {
						Promo promo = new Promo();
						promo.title = c.getString(c.getColumnIndex("title"));
						promo.text = c.getString(c.getColumnIndex("text"));
						promo.url = c.getString(c.getColumnIndex("url"));
						promo.icon = c.getString(c.getColumnIndex("icon"));
						promo.isAd = c.getInt(c.getColumnIndex("is_ad")) == 1;
						promos.add(promo);
					} while (c.moveToNext());
				}
				c.close();
				return promos;
			}
		} catch (Exception e) {
			Analytics.sendError("Select promo's error", e);
		}

		return new ArrayList<>(0);
	}

	/**
	 * Returns the queued set ids: all of them when need_all is true, otherwise only rows whose
	 * delete_ts is more than 3600 seconds old. When removeIdentifiers is true, it also deletes
	 * each set's cached identifiers and then the matching queue rows.
	 */
	public ArrayList<String> getSetsForDelete(boolean need_all, boolean removeIdentifiers) {
		long ts = System.currentTimeMillis()/1000 - 60*60; // час назад
        String where = need_all ? null : "delete_ts < ?";
        String[] whereArgs = need_all ? null : new String[]{"" + ts};

		ArrayList<String> items = new ArrayList<>();

		try {
			Cursor cur = db.query("deleted_sets", new String[]{"set_id"}, where, whereArgs, null, null, null);

			if (cur.moveToFirst()) {
				do {
					String set_id = cur.getString(cur.getColumnIndex("set_id"));
					items.add(set_id);
                    if (removeIdentifiers)
                        db.delete("sticker_identifiers", "set_id=?", new String[]{set_id});

				} while (cur.moveToNext());
			}
			cur.close();

			if (!items.isEmpty() && removeIdentifiers) // удаляем уже удаленные наборы из этой таблицы
                db.delete("deleted_sets", where, whereArgs);

        } catch (Exception e) {
            MyLog.log(e);
			Analytics.sendError("AutoDeletedError", e);
        }
        return items;
	}

	/**
	 * Finds sets that share any comma-separated tag of the parent, in either tags or category,
	 * excluding the parent itself. For example, tags "cat, cute" give tags LIKE '%cat%' OR
	 * category LIKE '%cat%' OR the same two tests for '%cute%'. parent.tags must not be null.
	 */
	public RelatedStickers getRelated(StickerSet parent, int skip, int perPage) {
		String splitter = ",";
		String[] tagsSplitted = parent.tags.split(splitter);
        RelatedStickers stickers = new RelatedStickers();

        // A tags value made only of commas splits into an empty array, and an empty result is
        // returned.
        if (tagsSplitted.length == 0) return stickers;
		String where = "";

		for (String tag : tagsSplitted) {
            String tagEscaped = DatabaseUtils.sqlEscapeString("%" + tag.trim() + "%");
			String itemWhere = "  tags LIKE " + tagEscaped + " OR category LIKE " + tagEscaped;
			
			if(where.isEmpty())
				where = itemWhere;
			else
				where += " OR " + itemWhere;
		}

		// With no category and no query, buildFilter produces no placeholders, so both queries
		// below can pass null as their arguments.
		StickersFilter filter = buildFilter(null, null);
		String fullWhere = (filter.filterString.isEmpty() ? " WHERE 1 " : filter.filterString) + " AND (" + where + ")";
		String parentIdEscaped = DatabaseUtils.sqlEscapeString(String.valueOf(parent.set_id));

		try {
            Cursor c = db.rawQuery("SELECT * FROM sticker_sets"
            		+ fullWhere + " AND set_id NOT LIKE " + parentIdEscaped + " "
            		+ " ORDER BY s_index DESC" + " LIMIT " + skip
            		+ ", " + perPage, null);

			stickers.list = getStickerSets(c, false);

			// The total count is computed only for the first page; on later pages totalCount keeps
			// the value RelatedStickers starts with.
			if(skip == 0) {
                Cursor cTotal = db.rawQuery("SELECT COUNT(1) FROM sticker_sets"
                		+ fullWhere + " AND set_id NOT LIKE " + parentIdEscaped, null);

                if (cTotal.moveToFirst()) {
                    stickers.totalCount = cTotal.getInt(0);
                }
                cTotal.close();
            }
        } catch (Exception e) {
            MyLog.log(e);
        }
        return stickers;
    }

	/**
	 * Inserts the profile with vers 2. If the insert is ignored and returns -1, the row with the
	 * same user_id is updated instead. The log shows the new row id or the number of rows updated.
	 */
	public void addProfile(String userId, String token, String firstName, String lastName,
						   String picUrl) {

		ContentValues args = new ContentValues(5);
		args.put("user_id", userId);
		args.put("token", token);
		args.put("first_name", firstName);
		args.put("last_name", lastName);
		args.put("photo_url", picUrl);
		args.put("vers", 2);

		try {
			long res = db.insertWithOnConflict("profiles", null, args, SQLiteDatabase.CONFLICT_IGNORE);
			if (res == -1) {
				res = db.update("profiles", args, "user_id=?", new String[]{userId});
			}
			MyLog.log("addProfile id: " + res);
		} catch (Exception e) {
			MyLog.log(e);
		}
	}

    /**
     * Returns every profile, newest _id first. user_id is read as an integer and turned back into
     * a string.
     */
    public ArrayList<VKUser> getProfiles() {
        ArrayList<VKUser> profiles = new ArrayList<>();

        try {
            Cursor c = db.rawQuery("SELECT * FROM profiles"
                    + " ORDER BY _id DESC", null);

            if (c.moveToFirst()) {
                do {
                    VKUser user = new VKUser();
                    user.id = c.getInt(c.getColumnIndex("user_id")) + "";
                    String token = c.getString(c.getColumnIndex("token"));
                    String first_name = c.getString(c.getColumnIndex("first_name"));
                    String last_name = c.getString(c.getColumnIndex("last_name"));
                    String photo_url = c.getString(c.getColumnIndex("photo_url"));
                    String version = c.getInt(c.getColumnIndex("vers")) + "";

                    user.setParam("token", token);
                    user.setParam("first_name", first_name);
                    user.setParam("last_name", last_name);
                    user.setParam("photo_url", photo_url);
                    user.setParam("version", version);
                    profiles.add(user);
                } while (c.moveToNext());
            }
            c.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return profiles;
    }

	/**
	 * Finds the first profile whose token matches, and returns a VKUser that carries only its id,
	 * version and token. The cursor is closed in the finally block on every path. Returns null
	 * when nothing matches.
	 */
	public VKUser getProfileVersion(String token) {
		Cursor c = null;

		try {
			c = db.rawQuery("SELECT user_id, vers FROM profiles WHERE token LIKE ?", new String[] { token });

			if (c.moveToFirst()) {
				int version = c.getInt(c.getColumnIndex("vers"));
				int userId = c.getInt(c.getColumnIndex("user_id"));
				VKUser u = new VKUser();
				u.id = userId + "";
				u.setParam("version", version + "");
				u.setParam("token", token);
				return u;
			}
		} catch (Exception e) {
			MyLog.log(e);
		} finally {
			if (c != null && !c.isClosed())
				c.close();
		}

		return null;
	}

	/**
	 * Also removes the chat cache stored for that user.
	 */
	public void deleteProfile(String user_id) {
		try {
			db.delete("profiles", "user_id=?", new String[]{user_id});
			db.delete("dlg_cache", "owner_id=?", new String[]{user_id});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Maps a product id to a set index through vk_ids. Returns -1 when there is no mapping or the
	 * query fails.
	 */
	public int getVKStickerSetIndex(int product_id) {
        int index = -1;

        try {
            Cursor c = db.rawQuery("SELECT * FROM vk_ids WHERE product_id=?", new String[]{product_id + ""});
            if (c.moveToFirst()) {
                index = c.getInt(c.getColumnIndex("set_index"));
            }
            c.close();
        } catch (Exception e) {
            Analytics.sendError("DBGetVKIndex", e);
        }
        return index;
    }

	/**
	 * Removes every set whose type is VK (LIKE ignores case) and clears the whole vk_ids mapping.
	 */
	public void eraseVKOfficialStickersByCopyrightsHolder() {
		try {
			int cnt = db.delete("sticker_sets", "type LIKE ?", new String[]{"vk"});
			MyLog.log("removed "+ cnt + " official stickers");
			cnt = db.delete("vk_ids", null, null);
			MyLog.log("removed "+ cnt + " vk indexies");
		} catch (Exception e) {
			MyLog.log(e);
		}
	}

	/**
	 * Upserts the given vk_ids rows in one transaction; any failure rolls back the whole batch.
	 */
	public void setVKIndexies(ArrayList<ContentValues> array) {
		try {
			db.beginTransaction();
			try {
			
			for(ContentValues cv : array){
				db.insertWithOnConflict("vk_ids", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
			}

			db.setTransactionSuccessful();
			} finally {
			db.endTransaction();
			}
		} catch (Exception e) {
			e.printStackTrace();
            Analytics.sendError("DBSetVKIndex", e);
		}
	}
    
    /**
     * Sets modified_ts to 0 on every row of sticker_sets.
     */
    public void resetSetsLastUpdate(){
        ContentValues cv = new ContentValues(1);
        cv.put("modified_ts", 0);
        
        try {
            db.update("sticker_sets", cv, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * Returns the ids of custom favourites that have no matching sticker_sets row with a negative
	 * s_index. Returns null when there are none or the query fails. The query time is logged.
	 */
	public ArrayList<String> getMissingFavouritesCustom() {
		try {
			CalcExec calc = CalcExec.newInstance().start();
			String q = "SELECT set_id FROM stickers_favourite WHERE "
					   + " set_id LIKE 'GRAF_cid_%' AND "
					   + " set_id NOT IN (SELECT set_id FROM sticker_sets WHERE s_index<0" + ")" ;
			
			Cursor c = db.rawQuery(q, null);
			calc.current();
			MyLog.log("" + calc.getExecTime());
			
			if(c.moveToFirst()){
				ArrayList<String> ids = new ArrayList<>(c.getCount());
				
				do{
					String s = c.getString(0);
					ids.add(s);
				}while (c.moveToNext());
				c.close();
				return ids;
			}
			c.close();
		} catch (Exception e) {
			MyLog.log(e);
		}
		return null;
	}

	/**
	 * Deletes every row with a negative s_index, the rows buildFilter always leaves out.
	 */
	public void clearCustomSets() {
        db.delete("sticker_sets", "s_index<0", null);
	}

	/**
	 * Queues one stat row, then trims the table to the newest 500 rows. clearOldStats can throw,
	 * and the catch here handles it.
	 */
	public void putStat(String uid, String action, String value) {
		ContentValues values = new ContentValues(3);
		values.put("uid", uid);
		values.put("s_action", action);
		values.put("value", value);

		try {
			db.insertWithOnConflict("stats", null, values, SQLiteDatabase.CONFLICT_REPLACE);
			clearOldStats();
		} catch (Exception e) {
			MyLog.log(e);
		}
	}

	/**
	 * Packs the 250 oldest stats into a Storage: items as a JSON array, ids as a comma list for
	 * removeStatIds, and hasNext true when exactly 250 rows were read. For example, value
	 * "set=abc" becomes {"action":…,"uid":…,"set":"abc"}. Returns null when the table is empty or
	 * a read fails.
	 */
	public StaticStorage.Storage getStats() {
		Storage storage = null;

		try {
			String limit = "SELECT `s_action`, uid, value, _id FROM stats ORDER BY _id LIMIT 250";
			Cursor c = db.rawQuery(limit, null);

			if (c.moveToFirst()) {
				storage = new Storage();
				JSONArray arr = new JSONArray();
				StringBuilder ids_sql = new StringBuilder();

				do{
					String action = c.getString(0);
					String uid = c.getString(1);
					// Splits only at the first "=". A value with no "=" has no second element, so
					// reading it throws and the whole call returns null.
					String[] value_str = c.getString(2).split("=", 2);
					int id = c.getInt(3);

					String value_key = value_str[0];
					String value = value_str[1];

					ids_sql.append(id);
					// isLast keeps a trailing separator out of the list, so it can go straight
					// into an IN (…) clause.
					if(!c.isLast()) ids_sql.append(", ");

					JSONObject obj = new JSONObject();
					obj.put("action", action);
					obj.put("uid", uid);
					obj.put(value_key, value);

					arr.put(obj);
				} while (c.moveToNext());

				storage.put(arr.toString(), "items");
				storage.put(ids_sql.toString(), "ids");
				storage.put(c.getCount() == 250, "hasNext");
			}
			c.close();
		} catch (Exception e) {
			MyLog.log(e);
			return null;
		}

		return storage;
	}

	/**
	 * ids_str is put into the SQL as it stands; it must be a comma list such as the ids entry from
	 * getStats.
	 */
	public void removeStatIds(String ids_str) {
		try {
			String where = "_id IN (" + ids_str + ")";
			int deleted = db.delete("stats", where, null);
			MyLog.log( deleted + " deleted stat ids");
		} catch (Exception e) {
			MyLog.log(e);
		}
	}

	/**
	 * Keeps the 500 stat rows with the highest _id.
	 */
	private void clearOldStats() {
        db.execSQL("DELETE FROM stats WHERE _id NOT IN (SELECT _id FROM stats ORDER BY _id DESC LIMIT 500);");
    }

    /**
     * True when the db handle is not null, whether or not it is open.
     */
    public boolean ok() {
        return db != null;
    }

    /**
     * Picks updateStickerSet when a row with this set_id exists; otherwise inserts through
     * saveStickerSet, which stamps the check time.
     */
    public void insertOrUpdateStickerSet(StickerSet set) {
        boolean exists = isRowExists("sticker_sets", "set_id", set.set_id);

        if (exists) {
            updateStickerSet(set);
        } else {
            saveStickerSet(set);
        }
    }

    /**
     * Rebuilds the database file with VACUUM, only when Utils.cacheExpired returns true for
     * db_vacuum_cache_ts with 43200. Errors are logged and reported.
     */
    public static void vacuum(){
		if (Utils.cacheExpired("db_vacuum_cache_ts", 43200)) {
            try {
                DBHelper db = DBHelper.getInstance();
                db.db.execSQL("VACUUM");
            } catch (SQLException e) {
                MyLog.log(e);
                Analytics.sendError("DB Vacuum", e);
            }
        }
    }

	/**
	 * join is placed inside IN (…) as it stands, so it must already be a quoted SQL list. The rows
	 * also pass the default buildFilter conditions and are marked as favourites. Returns null when
	 * the query fails.
	 */
	public ArrayList<StickerSet> getTopStickers(String join) {
        StickersFilter filter = buildFilter(null, null);
		String q = "SELECT * FROM sticker_sets" + (filter.filterString.isEmpty() ? " WHERE 1 " : filter.filterString)
                   + " AND set_id IN (" + join + ") ";

		try {
			Cursor c = db.rawQuery(q, null);
			ArrayList<StickerSet> sets = getStickerSets(c, false);

			if (!sets.isEmpty())
				markSetsAsFavourite(sets);

            return sets;
        } catch (Exception e) {
            MyLog.log(e);
        }
        return null;
    }


    /**
     * Returns the category with this name, or null when there is none.
     */
    public Category getCategoryByName(String name) {
		try{
			Cursor c = db.rawQuery("SELECT * FROM categories WHERE name = ?", new String[]{name});
			Category category = null;
			if(c.moveToFirst()) {
				category = new Category();
				category.mName = c.getString(c.getColumnIndex("name"));
				category.mTitle = c.getString(c.getColumnIndex("title"));
				category.mTitleRu = c.getString(c.getColumnIndex("title_ru"));
                category.iconSrc = c.getString(c.getColumnIndex("icon"));
            }
			c.close();
			return category;
		}catch (Exception e){
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * For each dialog, inserts a row for its owner and peer. If the insert is ignored, the
	 * existing row's date and json are updated instead, all in one transaction.
	 */
	public void addCachedChats(ArrayList<VKDialogCached> dialogs) {
        try {
            db.beginTransaction();
            try {
            for (VKDialogCached dialog : dialogs) {
                ContentValues args = new ContentValues(4);
                args.put("owner_id", dialog.owner);
                args.put("date", dialog.message_date);
                args.put("json", dialog.jsonData);
                args.put("peer_id", dialog.peer_id);

                long res = db.insertWithOnConflict("dlg_cache", null, args, SQLiteDatabase.CONFLICT_IGNORE);

                if (res == -1) {

                    // The key columns are removed so the update changes only date and json for the
                    // row it matches.
                    args.remove("peer_id");
                    args.remove("owner_id");

                    int updated = db.updateWithOnConflict("dlg_cache", args, "owner_id=? AND peer_id=?", new String[]{dialog.owner, dialog.peer_id}, SQLiteDatabase.CONFLICT_IGNORE);
                    MyLog.log("updated " + updated);
                }
            }

            db.setTransactionSuccessful();
            } finally {
            db.endTransaction();
            }
        } catch (Exception e) {
            MyLog.log(e);
        }
    }

    /**
     * Writes messageId into the date column, which getChatsCache sorts by.
     */
    public void updateCacheDialogPosition(String owner, String peerja, String messageId) {
        ContentValues args = new ContentValues(1);
        args.put("date", messageId);

        try {
            db.update("dlg_cache", args, "owner_id=? AND peer_id=?", new String[]{owner, peerja});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
	
	/**
	 * Returns the json of up to 100 cached dialogs for the owner, by date descending. Returns null
	 * when there are none.
	 */
	public ArrayList<String> getChatsCache(String ownerId) {
        String q = "SELECT * FROM dlg_cache WHERE owner_id=? ORDER BY date DESC LIMIT 100 ";
        try {
            Cursor c = db.rawQuery(q, new String[]{ownerId});

            if (c.moveToFirst()) {
                ArrayList<String> conversations = new ArrayList<>(c.getColumnCount());

                do {
                    String json = c.getString(c.getColumnIndex("json"));
                    conversations.add(json);
                } while (c.moveToNext());

                c.close();
                return conversations;
            }
            c.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
	
	/**
	 * Empties both the dialog cache and the users cache.
	 */
	public void clearChatsCache() {
        try {
            db.delete("dlg_cache", null, null);
            db.delete("users_cache", null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * idsString is stored in the json_string column and json in the type column. Existing rows are
	 * matched on owner_id and that type value, and updated when the insert is ignored.
	 */
	public void cacheUsers(String ownerId, String idsString, String json) {
        ContentValues args = new ContentValues(3);
        args.put("owner_id", ownerId);
        args.put("json_string", idsString);
        args.put("type", json);

        try {
            long res = db.insertWithOnConflict("users_cache", null, args, SQLiteDatabase.CONFLICT_IGNORE);
            if (res == -1) {
                db.updateWithOnConflict("users_cache", args, "owner_id=? AND type=?", new String[]{ownerId, json}, SQLiteDatabase.CONFLICT_IGNORE);
            }
        } catch (Exception e) {
            MyLog.log(e);
        }
    }

    /**
     * Looks up by owner and the same type value that cacheUsers stored, and returns json_string.
     * Returns null when there is no row.
     */
    public String getUsersCache(String ownerId, String json) {
        try {
            Cursor c = db.rawQuery("SELECT * FROM users_cache WHERE owner_id=? AND type=? ", new String[]{ownerId, json});

            if (c.moveToFirst()) {
                String jsonDb = c.getString(c.getColumnIndex("json_string"));
                c.close();
                return jsonDb;
            }
            c.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

	/**
	 * Deletes all profiles together with the chat and users caches.
	 */
	public void clearProfiles() {
		try {
			db.delete("profiles", null, null);
			clearChatsCache();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A token counts only when it is neither null nor empty, so one cleared by removeUserSyncToken
	 * reads as absent.
	 */
	public boolean hasSyncToken(String uid) {
        boolean has = false;

        try {
            Cursor c = db.rawQuery("SELECT COUNT(1) FROM profiles WHERE user_id=? AND token_sync IS NOT NULL AND token_sync != \"\"", new String[]{uid});
            if (c.moveToFirst()) {
                int count = c.getInt(0);
                has = count > 0;
            }
            c.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return has;
    }

    /**
     * Returns "" when no non-empty token is stored, never null.
     */
    public String getUserSyncToken(String user_id) {
        try {
            Cursor c = db.rawQuery("SELECT token_sync FROM profiles WHERE user_id=? AND token_sync IS NOT NULL AND token_sync != ''", new String[]{user_id});
            if (c.moveToFirst()) {
                String token = c.getString(0);
                c.close();
                return token;
            }
            c.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public void addSyncTokenToProfile(String user_id, String token_sync) {
        ContentValues args = new ContentValues(1);
        args.put("token_sync", token_sync);

        try {
            int ok = db.update("profiles", args, "user_id=?", new String[]{user_id});
            MyLog.log("addSyncTokenToProfile " + ok);
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
	
	/**
	 * Clears the token by writing "". Both lookups above treat "" as no token.
	 */
	public void removeUserSyncToken(String user_id) {
        ContentValues args = new ContentValues(1);
        args.put("token_sync", "");

        try {
            int ok = db.update("profiles", args, "user_id=?", new String[]{user_id});
            MyLog.log("removeUserSyncToken " + ok);
        } catch (Exception e) {
            e.printStackTrace();
        }
	}

	public void setProfileVersion(String user_id, int version) {
		ContentValues args = new ContentValues(1);
        args.put("vers", version);

        try {
            int ok = db.update("profiles", args, "user_id=?", new String[]{user_id});
            MyLog.log("setProfileVersion " + ok);
        } catch (Exception e) {
            e.printStackTrace();
		}
	}

	/**
	 * Also removes promos_update_id, so getOption returns the caller's default for it afterwards.
	 */
	public void clearPromo() {
		try {
			db.delete("promo", null, null);
			removeOption("promos_update_id");
		} catch (Exception e) {
			MyLog.log(e);
		}
	}

	/**
	 * Holds a WHERE clause that starts with " WHERE ", plus its bind arguments; whereArgs is null
	 * when the clause has no placeholders. filterString can be changed, so getStickers appends the
	 * pinned-set condition to it.
	 */
	private static class StickersFilter {

        String filterString;
        String[] whereArgs;

        public StickersFilter(String filter, String[] filterWhere) {
            this.filterString = filter;
            this.whereArgs = filterWhere;
        }
    }
}
