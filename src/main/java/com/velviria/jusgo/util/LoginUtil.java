package com.velviria.jusgo.util;

import android.app.Activity;

import com.velviria.jusgo.http.okhttp.utils.MyPreference;
import com.velviria.jusgo.manager.UIHelper;

import org.json.JSONObject;

/**
 * 处理非 200 的应答：token 无效或过期时重新登录，否则提示服务器消息
 */
public class LoginUtil {

    public static void login(Activity activity, String result) {
        try {
            JSONObject json = new JSONObject(result);
            if (json.optInt("status") == 401) {
                MyPreference.getInstance(activity).putToken("");
                UIHelper.showLogin(activity);
            } else {
                ToastUtil.showToast(activity, json.optString("message"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
