package com.dalterex.libs.comnutils.utils.storage;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Wraps one SharedPreferences file, and every put commits synchronously on the calling thread.
 */
public class BaseSetting {
    public SharedPreferences prefs;
    public static BaseSetting instance;
    /**
     * 独立初始化
     */
    public static void init(Context context){
        // Only the first init() creates the default file. Later calls keep whatever instance
        // already exists.
        if(instance == null){
            synchronized(BaseSetting.class){
                if(instance == null){
                    // An empty name gives the file "<package>_", for example "com.example.app_".
                    instance = new BaseSetting(context, Context.MODE_PRIVATE, "");
                }
            }
        }
    }

    /**
     * Returns null until init() or a constructor has run.
     */
    public static BaseSetting setting(){
        return instance;
    }

    /**
     * 初始化参数
     * @param context
     * @param mode 参见SharedPreference的参数设置
     */
    public BaseSetting(Context context, int mode, String name) {
        // Null is treated as empty, so it opens the same file as init().
        if (name == null) {
            name = "";
        }
        prefs = context.getSharedPreferences(context.getPackageName() + "_" + name, mode);
        // Every construction replaces the shared instance, so setting() returns the last
        // BaseSetting built, even after init().
        instance = this;
    }

    public SharedPreferences params() {
        return prefs;
    }

    /**
     * 是否存在该key
     * @param key
     * @return
     */
    public boolean contains(String key) {
        return params().contains(key);
    }

    /**
     * 获取所有配置
     * @return
     */
    public Map<String, ?> getAll() {
        // Copied because the map returned by SharedPreferences.getAll() must not be modified;
        // callers may change this copy freely.
        return new HashMap<>(params().getAll());
    }

    /**
     * 获取boolean
     * @param key
     * @param defaultV
     * @return
     */
    public boolean getBoolean(String key, boolean defaultV) {
        // Like every typed getter here, this throws ClassCastException if the key holds a value of
        // another type.
        return params().getBoolean(key, defaultV);
    }

    /**
     * 获取float
     * @param key
     * @param defaultV
     * @return
     */
    public float getFloat(String key, float defaultV) {
        return params().getFloat(key, defaultV);
    }

    /**
     * 获取int
     * @param key
     * @param defaultV
     * @return
     */
    public int getInt(String key, int defaultV) {
        return params().getInt(key, defaultV);
    }

    /**
     * 获取long
     * @param key
     * @param defaultV
     * @return
     */
    public long getLong(String key, long defaultV) {
        return params().getLong(key, defaultV);
    }

    /**
     * 获取string
     * @param key
     * @param defaultV
     * @return
     */
    public String getString(String key, String defaultV) {
        return params().getString(key, defaultV);
    }

    /**
     * 获取string set
     * @param key
     * @param defaultV
     * @return
     */
    public Set<String> getStringSet(String key, Set<String> defaultV) {
        // The returned set comes straight from SharedPreferences and must not be modified.
        return params().getStringSet(key, defaultV);
    }

    /**
     * 存放boolean
     * @param key
     * @param val
     */
    public void putBoolean(String key, boolean val) {
        SharedPreferences.Editor editor = params().edit();
        editor.putBoolean(key, val);
        // commit() blocks until the write finishes, and its boolean result is discarded, so
        // callers never learn whether it succeeded.
        editor.commit();
    }

    /**
     * 存放float
     * @param key
     * @param val
     */
    public void putFloat(String key, float val) {
        SharedPreferences.Editor editor = params().edit();
        editor.putFloat(key, val);
        editor.commit();
    }

    /**
     * 存放int
     * @param key
     * @param val
     */
    public void putInt(String key, int val) {
        SharedPreferences.Editor editor = params().edit();
        editor.putInt(key, val);
        editor.commit();
    }

    /**
     * 存放long
     * @param key
     * @param val
     */
    public void putLong(String key, long val) {
        SharedPreferences.Editor editor = params().edit();
        editor.putLong(key, val);
        editor.commit();
    }

    /**
     * 存放string
     * @param key
     * @param val
     */
    public void putString(String key, String val) {
        SharedPreferences.Editor editor = params().edit();
        editor.putString(key, val);
        editor.commit();
    }

    /**
     * 存放string set
     * @param key
     * @param val
     */
    public void putStringSet(String key, Set<String> val) {
        SharedPreferences.Editor editor = params().edit();
        editor.putStringSet(key, val);
        editor.commit();
    }

    /**
     * 清除这个key的配置
     * @param key
     */
    public void remove(String key) {
        SharedPreferences.Editor editor = params().edit();
        editor.remove(key);
        editor.commit();
    }

    /**
     * 清除所有的配置
     */
    public void clear() {
        SharedPreferences.Editor editor = params().edit();
        editor.clear();
        editor.commit();
    }
}
