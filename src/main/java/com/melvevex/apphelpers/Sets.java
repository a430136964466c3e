/*
 * Stores and reads typed key-value settings through Android SharedPreferences, reached through one
 * shared instance. init must supply a Context before any read or write. setSettingsFile can switch
 * from the default preferences to a named file, and because the preferences are resolved again on
 * each access, a switch affects every later call. Static helpers forward to the instance methods.
 * Reads return the caller's default when the lookup throws, such as on a stored type mismatch, and
 * writes choose the putter from the value's runtime type.
 */
package com.melvevex.apphelpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Sets {
    /**
     * Created eagerly at class load, so mContext stays null until init runs, which isNull reports.
     */
    private static final Sets instance = new Sets();
    Context mContext;
    private String settings_file = null;

    public static Sets getInstance() {
        return instance;
    }

    public void init(Context context) {
        mContext = context;
    }

    public void setSettingsFile(String mPrefName) {
        this.settings_file = mPrefName;
    }

    private static SharedPreferences pref() {
        return getInstance().getPref();
    }

    private SharedPreferences getPref() {
        // A null name selects the app's default preferences; otherwise the named file is opened
        // with mode 0, which is Context.MODE_PRIVATE.
        if (settings_file != null)
            return mContext.getSharedPreferences(settings_file, 0);
        else
            return PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    public static void clearSettings() {
        SharedPreferences.Editor editor = pref().edit();
        editor.clear();
        // commit writes to disk synchronously before returning, unlike the apply used by setParam.
        editor.commit();
    }

    public static void removeSetting(String key) {
        getInstance().removeParam(key);
    }

    public void removeParam(String key) {
        SharedPreferences.Editor editor = getPref().edit();
        editor.remove(key);
        editor.commit();
    }

    /**
     * The runtime type of defaultVal picks the getter, e.g. an Integer 5 reads with getInt and
     * returns 5 if the key is absent. A null default or an unlisted type such as Double skips
     * every branch and comes back unchanged, as does any exception thrown by a getter.
     */
    public static Object getSetting(String key, Object defaultVal,
                                    Context ctx) {
        try {
            if (defaultVal instanceof String)
                return (getString(key, (String) defaultVal));
            else if (defaultVal instanceof Integer)
                return (pref().getInt(key, (Integer) defaultVal));
            else if (defaultVal instanceof Boolean)
                return (pref().getBoolean(key, (Boolean) defaultVal));
            else if (defaultVal instanceof Long)
                return (pref().getLong(key, (Long) defaultVal));
            else if (defaultVal instanceof Float)
                return (pref().getFloat(key, (Float) defaultVal));
        } catch (Exception ex) {

        }
        return defaultVal;
    }

    public String readString(String key, String defaultValue) {
        try {
            return getPref().getString(key, defaultValue);
        } catch (Exception ex) {
            return defaultValue;
        }
    }

    public static String getString(String key, String defaultValue) {
        return getInstance().readString(key, defaultValue);
    }

    public boolean readBool(String key, Boolean defaultValue) {
        try {
            return getPref().getBoolean(key, defaultValue);
        } catch (Exception ex) {
            return defaultValue;
        }
    }

    public static Boolean getBoolean(String key, Boolean defaultValue) {
        return getInstance().readBool(key, defaultValue);
    }

    public void setParam(String key, Object value) {


        SharedPreferences.Editor editor = getPref().edit();
        // A null value or an unlisted type matches no branch, so the edit is empty and the key
        // keeps its previous value.
        if (value instanceof String)
            editor.putString(key, (String) value);
        else if (value instanceof Boolean)
            editor.putBoolean(key, (Boolean) value);
        else if (value instanceof Integer)
            editor.putInt(key, (Integer) value);
        else if (value instanceof Long)
            editor.putLong(key, (Long) value);
        else if (value instanceof Float)
            editor.putFloat(key, (Float) value);

        // apply updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
    }
    public static void set(String key, Object value) {
        getInstance().setParam( key, value);
    }


    public int readInt(String key, int defaultValue) {
        try {
            return getPref().getInt(key, defaultValue);
        } catch (Exception ex) {
            return defaultValue;
        }
    }
    public long readLong(String key, long defaultValue) {
        try {
            return getPref().getLong(key, defaultValue);
        } catch (Exception ex) {
            return defaultValue;
        }
    }

    public static int getInteger(String key, int defaultValue) {
        return getInstance().readInt(key, defaultValue);
    }
    public static long getLong(String key, long defaultValue) {
        return getInstance().readLong(key, defaultValue);
    }


    public static float getFloat(String key, float defaultValue,
                                 Context ctx) {
        try {
            return pref().getFloat(key, defaultValue);
        } catch (Exception ex) {
            return defaultValue;
        }
    }


    /**
     * Reports only whether the key exists, whatever type its stored value has.
     */
    public static boolean has(String key) {
        return pref().contains(key);
    }

    public boolean isNull() {
        return mContext==null;
    }
}
