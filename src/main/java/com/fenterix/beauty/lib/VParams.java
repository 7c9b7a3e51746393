/*
 * Stores typed settings in one SharedPreferences file, choosing the type from the key's suffix, so
 * a key always reads and writes the same type. init must run before any get or set, and only its
 * first call opens a file; later calls with another file name are ignored. Writes go through
 * apply, which updates memory at once and saves to disk in the background.
 */
package com.fenterix.beauty.lib;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

/**
 * 备份参数
 */
public class VParams {
    private static final String DATA_STRING = "_tagstring";
    private static final String DATA_BOOLEAN = "_tagboolean";
    public static final String DATA_INT = "_tagint";
    private static final String DATA_FLOAT = "_tagfloat";
    private static final String DATA_LONG = "_taglong";
    private static final String DATA_SET = "_tagset";

    /**************************DATA_TAG STRING ********************************/
    public static final String APP_LANGUAGE = "app_language" + DATA_STRING;
    public static final String APP_LICENSE_VER = "app_license_ver" + DATA_STRING;   // 当前版本协议版本
    public static final String ANDROID_ID = "my_android_id" + DATA_STRING;          // 应用启动时，自动生成ID 随机数，用于唯一标识该手机


    /**************************DATA_TAG Boolean********************************/
    public static final String APP_LICENSE_AGREEMENT = "app_license_agreement" + DATA_BOOLEAN; // 是否需要重新同意协议



    private static SharedPreferences params;
    public static void init(Context context, String paramFileName) {
        if (params == null){
            params = context.getSharedPreferences(paramFileName, Context.MODE_PRIVATE);
        }
    }

    /**
     * 根据key的后缀返回相应数据类型
     * @param key 以类型后缀结尾的key
     * @param def 默认值
     * @return 如果存在该值，返回它，否则返回默认值
     */
    public static <T> T getParam(String key, T def ) {
        // def must be of the type the suffix names, or the cast fails; for a key with no known
        // suffix, def is returned unchanged.
        T value = def;
        // Only the end of the key is matched, so "app_language_tagstring" takes the string branch.
        if (key.endsWith(DATA_BOOLEAN)){
            value = (T)(Boolean)params.getBoolean(key, (Boolean) def);
        }else if (key.endsWith(DATA_INT)){
            value = (T)(Integer)params.getInt(key, (Integer) def);
        }else if (key.endsWith(DATA_LONG)){
            value = (T)(Long)params.getLong(key, (Long) def);
        }else if (key.endsWith(DATA_STRING)){
            value = (T)params.getString(key, (String) def);
        }else if (key.endsWith(DATA_FLOAT)){
            value = (T)(Float)params.getFloat(key, (Float) def);
        }else if (key.endsWith(DATA_SET)){
            value = (T)params.getStringSet(key,(Set<String>) def);
        }
        return value;
    }

    /**
     * value must be of the type the key's suffix names; a key with no known suffix still applies
     * an empty edit.
     */
    public static void setParam(final String key, final Object value) {
        SharedPreferences.Editor editor = params.edit();
        if (key.endsWith(DATA_BOOLEAN)){
            editor.putBoolean(key, (Boolean)value);
        }else if (key.endsWith(DATA_INT)){
            editor.putInt(key, (Integer)value);
        }else if (key.endsWith(DATA_LONG)){
            editor.putLong(key, (Long)value);
        }else if (key.endsWith(DATA_STRING)){
            editor.putString(key, (String)value);
        }else if (key.endsWith(DATA_FLOAT)){
            editor.putFloat(key, (Float)value);
        }else if (key.endsWith(DATA_SET)){
            editor.putStringSet(key, (Set<String>)value);
        }
        //避免卡的情况，直接自动调用
        editor.apply();
    }
}
