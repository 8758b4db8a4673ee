/*
 * Wraps one private preferences file and picks the typed getter or putter from the runtime type of
 * the value.
 */
package com.peldevo.www.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本地存储，按值的类型读写
 */
public class SharedPreferencesHelper {

    private static final String FILE_NAME = "peldevo_sdk";

    private final SharedPreferences mSharedPreferences;

    public SharedPreferencesHelper(Context context) {
        mSharedPreferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * String、Integer、Long、Float、Boolean按原类型存储，其他对象存为toString()的结果
     */
    public void put(String key, Object value) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        // Double, null and any other type fall through to putString. null is stored as the text
        // "null".
        if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            editor.putString(key, String.valueOf(value));
        }
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // following read sees the new value.
        editor.apply();
    }

    /**
     * 按默认值的类型读取
     */
    public Object getSharedPreference(String key, Object defaultValue) {
        // The default's type must match how the key was stored, or SharedPreferences throws
        // ClassCastException. For example, a key stored as a Long must be read with default 0L,
        // not 0.
        if (defaultValue instanceof Integer) {
            return mSharedPreferences.getInt(key, (Integer) defaultValue);
        } else if (defaultValue instanceof Long) {
            return mSharedPreferences.getLong(key, (Long) defaultValue);
        } else if (defaultValue instanceof Float) {
            return mSharedPreferences.getFloat(key, (Float) defaultValue);
        } else if (defaultValue instanceof Boolean) {
            return mSharedPreferences.getBoolean(key, (Boolean) defaultValue);
        }
        // A default that is neither null nor one of the types above, such as a Double, fails this
        // cast.
        return mSharedPreferences.getString(key, (String) defaultValue);
    }
}
