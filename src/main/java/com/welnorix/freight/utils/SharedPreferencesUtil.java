/*
 * Wraps one private preferences file, "SP_TOKEN", behind typed getters and setters. It also keeps
 * the login data the web pages need: a token, a phone number, a user id and an expiry set 29 days
 * after saving. getH5Param turns that data into a query string, and clears it once expired.
 */
package com.welnorix.freight.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.welnorix.freight.AppAplication;
import com.welnorix.freight.entity.H5CachedEntity;

import java.net.URLEncoder;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;

public class SharedPreferencesUtil {
    private SharedPreferences sharedPreferences;
    /**
     * One editor is reused by every setter; each put is followed by apply, which writes to disk in
     * the background.
     */
    private SharedPreferences.Editor editor;
    private static SharedPreferencesUtil mInstance;

    @SuppressLint("CommitPrefEdits")
    private SharedPreferencesUtil(Context mContext) {
        if (mContext != null) {
            sharedPreferences = mContext.getSharedPreferences("SP_TOKEN", Context.MODE_PRIVATE);
            editor = sharedPreferences.edit();
            editor.apply();
        }
    }

    public static SharedPreferencesUtil getInstance() {
        if (mInstance == null) {
            synchronized (SharedPreferencesUtil.class) {
                if (mInstance == null) {
                    // Built from the application object's static instance, so getInstance needs no
                    // Context argument.
                    mInstance = new SharedPreferencesUtil(AppAplication.instance);
                }
            }
        }
        return mInstance;
    }

    /**
     * 保存字符串
     */
    public void saveString(String key, String value) {
        editor.putString(key, value).apply();
    }
    /**
     * 获取字符串
     */
    public String getString(String key, String defValue) {
        return sharedPreferences.getString(key, defValue);
    }
    /**
     * 保存int
     */
    public void saveInt(String key, int value) {
        editor.putInt(key, value).apply();
    }
    /**
     * 获取int
     */
    public int getInt(String key, int defValue) {
        return sharedPreferences.getInt(key, defValue);
    }

    /**
     * 保存boolean
     */
    public void putBoolean(String key, boolean value) {
        editor.putBoolean(key, value).apply();
    }

    /**
     * 获取boolean
     */
    public boolean getBoolean(String key, boolean defValue) {
        return sharedPreferences.getBoolean(key, defValue);
    }

    public void saveLong(String key, Long value){
        editor.putLong(key,value).apply();
    }
    /**
     * 获取Long
     */
    public long getLong(String key, Long defValue) {
        return sharedPreferences.getLong(key, defValue);
    }
    /**
     * 保存boolean
     */
    public void saveBoolean(String key, Boolean value) {
        editor.putBoolean(key, value).apply();
    }

    /**
     * 获取boolean
     */
    public Boolean getBoolean(String key, Boolean defValue) {
        // The Boolean default is unboxed before the lookup; a call with a literal boolean default
        // picks the primitive overload instead.
        return sharedPreferences.getBoolean(key, defValue);
    }


    public void saveH5Cache(H5CachedEntity entity){
        Date date = new Date();
        // Null or empty values from the entity are stored as "".
        saveString("TOKEN", StringUtils.defaultIfEmpty(entity.getToken(),""));
        saveString("CACHED_PHONE", StringUtils.defaultIfEmpty(entity.getPhone(),""));
        // Expiry in epoch milliseconds: the save time plus 29 × 86,400,000 = 2,505,600,000 ms.
        saveLong("TOKEN_TIME", DateUtils.addDays(date,29).getTime());
        saveString("user_id", StringUtils.defaultIfEmpty(entity.getUserId(),""));
    }

    /**
     * @param isQuit 清除token其他数据
     */
    public void removeH5Cache(boolean isQuit){
        // With isQuit false, only ROLLBACK_URL is dropped and the login data stays.
        if (isQuit){
            editor.remove("TOKEN");
            editor.remove("TOKEN_TIME");
            editor.remove("CACHED_PHONE");
            editor.remove("user_id");
        }
        editor.remove("ROLLBACK_URL");
        // commit writes synchronously, so the removal is already stored when getH5Param returns
        // its empty result.
        editor.commit();
    }

    public String getH5Param(){
        long tokenTime = getLong("TOKEN_TIME", 0L);
        // A missing TOKEN_TIME reads as 0, which is before the current time, so no saved expiry is
        // treated as expired and the login data is cleared.
        if (tokenTime < System.currentTimeMillis()) {
            removeH5Cache(true);
            return "";
        }
        // Example: token "a b", empty phone and no ROLLBACK_URL give
        // "?_token=a+b&phone=&rollBackUrl=", since URLEncoder turns a space into '+'.
        String token = getString("TOKEN", "");
        if (StringUtils.isEmpty(token)){
            return "";
        }
        // ROLLBACK_URL is stored already encoded (X5WebView's retry).
        return "?_token=" + URLEncoder.encode(token) + "&phone=" + URLEncoder.encode(getString("CACHED_PHONE", "")) + "&rollBackUrl=" + getString("ROLLBACK_URL", "");
    }

    public void updateImageWatter(int flag){
        // Stored under IMG_WATTER; getImageWatter returns 0 until a value has been saved.
        saveInt("IMG_WATTER",flag);
    }

    public int getImageWatter(){
        return  getInt("IMG_WATTER", 0);
    }
}
