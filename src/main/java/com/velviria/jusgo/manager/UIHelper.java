/*
 * Starts the app's screens with explicit Intents, each public method picking the target Activity
 * and the extras it needs. Extra keys are plain strings that the target screens must read back
 * with the same spelling: bike_id, bike_name, ecu_uuid, type and content.
 */
package com.velviria.jusgo.manager;

import android.content.Context;
import android.content.Intent;

import com.velviria.jusgo.activity.AboutActivity;
import com.velviria.jusgo.activity.AlarmDialogActivity;
import com.velviria.jusgo.activity.AlarmRecordActivity;
import com.velviria.jusgo.activity.AlarmSetActivity;
import com.velviria.jusgo.activity.AllBikesActivity;
import com.velviria.jusgo.activity.BikeDetailActivity;
import com.velviria.jusgo.activity.BindActivity;
import com.velviria.jusgo.activity.DeviceDetailActivity;
import com.velviria.jusgo.activity.DeviceUnbindActivity;
import com.velviria.jusgo.activity.FeedbackActivity;
import com.velviria.jusgo.activity.FenceActivity;
import com.velviria.jusgo.activity.ForgetPwdActivity;
import com.velviria.jusgo.activity.HistoryActivity;
import com.velviria.jusgo.activity.HomeActivity;
import com.velviria.jusgo.activity.InsuranceActivity;
import com.velviria.jusgo.activity.LoginActivity;
import com.velviria.jusgo.activity.RegisterActivity;
import com.velviria.jusgo.activity.UserCenterActivity;

/**
 * 页面跳转
 */
public class UIHelper {

    /**
     * No flags are added, so callers of this and of most methods below should pass an Activity;
     * Android requires NEW_TASK when starting from a non-Activity context.
     */
    private static void show(Context context, Class<?> cls) {
        context.startActivity(new Intent(context, cls));
    }

    private static void showBike(Context context, Class<?> cls, int bikeId) {
        // Shared by the bike-scoped screens below, all of which receive the id under bike_id.
        context.startActivity(new Intent(context, cls).putExtra("bike_id", bikeId));
    }

    public static void showLogin(Context context) {
        // NEW_TASK lets this start from a non-Activity context such as the application or a
        // service.
        context.startActivity(new Intent(context, LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public static void showRegister(Context context) {
        show(context, RegisterActivity.class);
    }

    public static void showForgetPwd(Context context) {
        show(context, ForgetPwdActivity.class);
    }

    /**
     * 已有首页时关闭其上的页面并回到首页
     */
    public static void showHome(Context context) {
        // With CLEAR_TOP, every Activity above an existing HomeActivity in the task is finished;
        // when none is present a new one is simply started.
        context.startActivity(new Intent(context, HomeActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }

    public static void showDialog(Context context, String type, String content) {
        // type and content are passed through as given; the same content key carries the JSON text
        // in showUserCenter.
        context.startActivity(new Intent(context, AlarmDialogActivity.class)
                .putExtra("type", type).putExtra("content", content));
    }

    public static void showUserCenter(Context context, String json) {
        // The json string is passed as plain text under content.
        context.startActivity(new Intent(context, UserCenterActivity.class).putExtra("content", json));
    }

    public static void showAll(Context context) {
        show(context, AllBikesActivity.class);
    }

    public static void showFeedback(Context context) {
        show(context, FeedbackActivity.class);
    }

    public static void showAbout(Context context) {
        show(context, AboutActivity.class);
    }

    public static void showInsurance(Context context) {
        show(context, InsuranceActivity.class);
    }

    public static void showBind(Context context, String ecuUuid) {
        // ecuUuid is forwarded untouched under ecu_uuid.
        context.startActivity(new Intent(context, BindActivity.class).putExtra("ecu_uuid", ecuUuid));
    }

    public static void showBikeDetail(Context context, int bikeId, String bikeName) {
        // Unlike showBike, this also adds bike_name alongside bike_id.
        context.startActivity(new Intent(context, BikeDetailActivity.class)
                .putExtra("bike_id", bikeId).putExtra("bike_name", bikeName));
    }

    public static void showDeviceDetail(Context context, int bikeId) {
        showBike(context, DeviceDetailActivity.class, bikeId);
    }

    public static void showDeviceUnbind(Context context, int bikeId) {
        showBike(context, DeviceUnbindActivity.class, bikeId);
    }

    public static void showAlarm(Context context, int bikeId) {
        showBike(context, AlarmRecordActivity.class, bikeId);
    }

    public static void showAlarmSetting(Context context, int bikeId) {
        showBike(context, AlarmSetActivity.class, bikeId);
    }

    public static void showHistory(Context context, int bikeId) {
        showBike(context, HistoryActivity.class, bikeId);
    }

    public static void showFence(Context context, int bikeId) {
        showBike(context, FenceActivity.class, bikeId);
    }
}
