/*
 * Starts the app's shared services once per process: LitePal's local database, ClientManager and
 * the Umeng push agent. Custom push messages become MessageItem events on the default EventBus.
 * When push registration succeeds, the device token is saved in MyPreference.
 */
package com.velviria.jusgo;

import android.app.Application;
import android.content.Context;

import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengMessageHandler;
import com.umeng.message.entity.UMessage;
import com.velviria.jusgo.http.okhttp.utils.MyPreference;
import com.velviria.jusgo.manager.ClientManager;
import com.velviria.jusgo.model.MessageItem;
import com.velviria.jusgo.util.LogUtil;

import org.greenrobot.eventbus.EventBus;
import org.litepal.LitePal;

/**
 * 应用入口：本地数据库、蓝牙、推送
 */
public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Initialised first so that any DataSupport query made by later screens finds the database
        // ready.
        LitePal.initialize(this);
        ClientManager.init(this);
        PushAgent pushAgent = PushAgent.getInstance(this);
        // 推送的报警消息交给当前页面显示
        pushAgent.setMessageHandler(new UmengMessageHandler() {
            @Override
            public void dealWithCustomMessage(Context context, UMessage msg) {
                // The event carries the tag UMENGALARM and the raw msg.custom payload, and it
                // reaches whichever subscriber is registered on the default EventBus.
                EventBus.getDefault().post(new MessageItem("UMENGALARM", msg.custom));
            }
        });
        pushAgent.register(new IUmengRegisterCallback() {
            @Override
            public void onSuccess(String deviceToken) {
                MyPreference.getInstance(App.this).putDeviceToken(deviceToken);
            }

            @Override
            public void onFailure(String code, String message) {
                LogUtil.w("push register failed: " + code + " " + message);
            }
        });
    }
}
