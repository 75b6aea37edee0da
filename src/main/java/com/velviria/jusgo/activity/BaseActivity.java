/*
 * Shared base for the app's screens. On create it registers the activity with ActivityManager,
 * sets a white status bar with dark icons through ImmersionBar, starts the Umeng push agent and
 * subscribes to EventBus; onDestroy undoes the registration and the subscription. Subclasses call
 * initTop after setContentView to bind the common title bar views. They wrap network requests in
 * showProgressDialog and dismissProgressDialog.
 */
package com.velviria.jusgo.activity;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.gyf.barlibrary.ImmersionBar;
import com.velviria.jusgo.R;
import com.velviria.jusgo.manager.ActivityManager;
import com.velviria.jusgo.manager.UIHelper;
import com.velviria.jusgo.model.MessageItem;
import com.velviria.jusgo.view.LoadingDialog;
import com.umeng.message.PushAgent;

import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * BaseActivity
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * At most one loading dialog per activity; null means none is showing.
     */
    private Dialog progDialog = null;
    private Activity activity;
    private ImmersionBar mImmersionBar;
    private PushAgent mPushAgent;

    TextView mTitletv;
    TextView mMenuTv;
    ImageView mBackImg;
    ImageView mMenuImg;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityManager.getScreenManager().pushActivity(this);
        // 初始化沉浸式
        mImmersionBar = ImmersionBar.with(this);
        mImmersionBar.barColor(R.color.color_white).statusBarDarkFont(true);
        mImmersionBar.init();
        mPushAgent = PushAgent.getInstance(this);
        mPushAgent.onAppStart();
        activity = this;
        EventBus.getDefault().register(this);
    }

    public void initTop() {
        mTitletv = findViewById(R.id.tv_title_dd);
        mMenuTv = findViewById(R.id.tv_menu);
        mBackImg = findViewById(R.id.iv_back_dd);
        mMenuImg = findViewById(R.id.iv_add);

    }


    /**
     * 显示加载框
     */
    public void showProgressDialog(String str) {

        // An existing dialog is reused. A second call while one is showing keeps the first dialog
        // and its original text.
        if (progDialog == null) {
            LoadingDialog loadingDialog = new LoadingDialog();
            progDialog = loadingDialog.createLoadingDialog(this, str);

        }

        progDialog.show();
        // Each call starts its own 5 second timer. The timer closes the dialog only if progDialog
        // is still the same instance, so a dialog shown later by another call is left alone. The
        // check is posted to the UI thread because the timer runs on its own thread.
        final Dialog shown = progDialog;
        final Timer t = new Timer();
        t.schedule(new TimerTask() {
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (progDialog == shown) {
                            dismissProgressDialog();
                        }
                    }
                });
                // Stops the timer's thread after its single run.
                t.cancel();
            }
        }, 5000); //延时5秒，只关闭这次显示的加载框
    }

    /**
     * 关闭加载框
     */
    public void dismissProgressDialog() {
        if (progDialog != null) {
            Log.w("ble", "对话框关闭");
            progDialog.dismiss();
            progDialog = null;
        }
    }

    @Override
    protected void onDestroy() {
        ActivityManager.getScreenManager().popActivity(this);
        // Closes any loading dialog before the window goes away and drops the reference.
        dismissProgressDialog();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    public interface onUmengListener {
        void getAlarm(String distance);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MessageItem msg) {
        // Only "UMENGALARM" messages are handled, and only by the activity ActivityManager reports
        // as current. Every registered activity receives the event, so this check makes the dialog
        // appear once rather than once per open screen. It is also skipped while
        // AlarmDialogActivity is current.
        if (msg.getType().equals("UMENGALARM")) {
            Activity activity = ActivityManager.getScreenManager().currentActivity();
            if (activity == this && !activity.getComponentName().
                    getClassName().
                    equals("com.velviria.jusgo.activity.AlarmDialogActivity")) {
                UIHelper.showDialog(activity, msg.getType(), msg.getContent());
            }

        }

    }

    private onUmengListener umengListener;

    public void setUmengListener(onUmengListener umengListener) {
        this.umengListener = umengListener;
    }


}
