/*
 * Wraps the app's private SharedPreferences file named jusgo with typed getters and setters for
 * login, device and Bluetooth values. Every getInstance call makes a new wrapper, but all of them
 * share the same file, opened through the application context so no Activity is held.
 */
package com.velviria.jusgo.http.okhttp.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本地存储：登录 token、密码、当前车辆、推送 token、蓝牙参数
 */
public class MyPreference {
    private final SharedPreferences sp;

    private MyPreference(Context context) {
        sp = context.getApplicationContext().getSharedPreferences("jusgo", Context.MODE_PRIVATE);
    }

    public static MyPreference getInstance(Context context) {
        return new MyPreference(context);
    }

    private void put(String key, String value) {
        // apply updates memory at once and writes to disk in the background, so a get right after
        // a put already sees the new value.
        sp.edit().putString(key, value).apply();
    }

    public String getToken() {
        // Strings that were never stored read back as empty text, not null.
        return sp.getString("token", "");
    }

    public void putToken(String token) {
        put("token", token);
    }

    public String getPwd() {
        return sp.getString("pwd", "");
    }

    public void putPwd(String pwd) {
        put("pwd", pwd);
    }

    public int getDeviceId() {
        // Returns -1 when no device id has been stored.
        return sp.getInt("deviceId", -1);
    }

    public void putDeviceId(int deviceId) {
        sp.edit().putInt("deviceId", deviceId).apply();
    }

    public String getDeviceToken() {
        return sp.getString("deviceToken", "");
    }

    public void putDeviceToken(String deviceToken) {
        put("deviceToken", deviceToken);
    }

    public String getBleToken() {
        return sp.getString("bleToken", "");
    }

    public void putBleToken(String bleToken) {
        put("bleToken", bleToken);
    }

    public String getService() {
        return sp.getString("service", "");
    }

    public void putService(String service) {
        put("service", service);
    }

    public String getCharacter() {
        return sp.getString("character", "");
    }

    public void putCharacter(String character) {
        put("character", character);
    }

    public String getSecret() {
        return sp.getString("secret", "");
    }

    public void putSecret(String secret) {
        put("secret", secret);
    }

    public long getTime() {
        // Likewise returns -1 when no time has been stored.
        return sp.getLong("time", -1);
    }

    public void putTime(long time) {
        sp.edit().putLong("time", time).apply();
    }
}
