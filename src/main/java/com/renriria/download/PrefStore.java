/*
 * Thin wrapper over one private SharedPreferences file whose puts commit synchronously. A value is
 * therefore on disk, and visible to any other PrefStore of the same name, as soon as put returns.
 */
package com.renriria.download;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * One named SharedPreferences
 */
public class PrefStore {
    private final SharedPreferences prefs;

    public PrefStore(Context context, String name) {
        this.prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public int getInt(String key) {
        // A missing key reads as 0, so a count that was never stored starts at 0.
        return prefs.getInt(key, 0);
    }

    /**
     * @return 1111111111 when absent: not yet done
     */
    public long getLong(String key) {
        return prefs.getLong(key, 1111111111);
    }

    public String getString(String key) {
        // Returns null when the key is absent, which tells a missing entry apart from a stored
        // one.
        return prefs.getString(key, null);
    }

    public void put(String key, int value) {
        prefs.edit().putInt(key, value).commit();
    }

    public void put(String key, long value) {
        prefs.edit().putLong(key, value).commit();
    }

    public void put(String key, String value) {
        prefs.edit().putString(key, value).commit();
    }
}
