/*
 * Shows the alarm notification settings for the bike whose id comes in the intent, and lets the
 * user choose how each alarm type is delivered. On create it fetches the list from the server and
 * parses the "notifications" array into Notification objects. It hands that list to the adapter,
 * and tapping a row opens a dialog with four toggles: WeChat, SMS, call and off. The four boolean
 * fields are shared by the dialog's click handlers and setMethods, so they hold the dialog's
 * choice only until confirm sends it. A successful save fetches the list again, so the rows show
 * the value the server stored.
 */
package com.velviria.jusgo.activity;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.velviria.jusgo.R;
import com.velviria.jusgo.http.HttpUrl;
import com.velviria.jusgo.adapter.AlarmSettingAdapter;
import com.velviria.jusgo.http.okhttp.NetRequest;
import com.velviria.jusgo.http.okhttp.callback.NetResponse;
import com.velviria.jusgo.http.okhttp.callback.NetResponseListener;
import com.velviria.jusgo.http.okhttp.utils.MyPreference;
import com.velviria.jusgo.model.Notification;
import com.velviria.jusgo.util.LogUtil;
import com.velviria.jusgo.util.LoginUtil;
import com.velviria.jusgo.util.NetUtil;
import com.velviria.jusgo.util.ToastUtil;
import com.velviria.jusgo.view.RecyclerItemClickListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlarmSetActivity extends BaseActivity {

    private RecyclerView mAlarmRv;
    private AlarmSettingAdapter mAdapter;
    /**
     * Each successful fetch replaces this list rather than filling it. Row positions from the
     * click listener index into whichever list was fetched last, which is also the one the adapter
     * was given.
     */
    private List<Notification> mNotifications = new ArrayList<>();
    /**
     * The method dialog that is currently open. The confirm button cancels it and sets this back
     * to null.
     */
    private AlertDialog dialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarmsetting);
        // initTop must run after setContentView, because it looks up the title bar views in the
        // inflated layout. It must also run before initView, which uses mTitletv and mBackImg.
        initTop();
        initView();
        // The fetch starts after initView so that mAdapter exists when showAlarms is reached from
        // the response.
        getAlarmSetting();
    }

    @Override
    protected void onResume() {

        super.onResume();
    }

    //初始化View
    private void initView() {
        mTitletv.setText("警报设置");
        mBackImg.setVisibility(View.VISIBLE);
        mBackImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        mAlarmRv = findViewById(R.id.alarm_rv);
        mAlarmRv.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new AlarmSettingAdapter(mNotifications, this);
        mAlarmRv.setAdapter(mAdapter);
        // A tap on a row opens the delivery method dialog for that row's Notification; long
        // presses do nothing.
        mAlarmRv.addOnItemTouchListener(new RecyclerItemClickListener(this, mAlarmRv, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                showMethods(position);
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        }));
    }
    //获取警报设置信息

    private void getAlarmSetting() {
        // -1 marks a missing extra. In that case no request is sent and only a toast is shown.
        int id = getIntent().getIntExtra("bike_id", -1);

        if (id == -1) {
            ToastUtil.showToast(this, "查询失败");
        } else {
            // The result of this call is not used, so the request below is sent whatever it finds.
            NetUtil.checkNetwork(this);
            showProgressDialog(getString(R.string.dialog_search));

            // GET request with bike_id in the query string, authorised with the bearer token kept
            // in MyPreference.
            NetRequest.get()
                    .url(HttpUrl.GET_NOTIFY_METHOD + "?bike_id=" + id)
                    .addHeader("Content-Type", "application/json")
                    .addHeader("Authorization", "Bearer " + MyPreference.getInstance(this).getToken())
                    .build()
                    .connTimeOut(10000)
                    .readTimeOut(10000)
                    .execute(new NetResponseListener() {
                        @Override
                        public void onSuccess(NetResponse netResponse) {
                            String result = netResponse.getResult().toString();
                            LogUtil.d(result);

                            try {
                                // A "status" of 200 means success. Any other status passes the raw
                                // body to LoginUtil.login. Malformed JSON or missing keys fall
                                // into the catch and show a toast. The progress dialog is
                                // dismissed on every path.
                                if (new JSONObject(result).getInt("status") == 200) {
                                    JSONArray json = new JSONObject(result).getJSONArray("notifications");
                                    // fastjson builds a new list from the array. It is stored in
                                    // the field so that showMethods reads the same items the
                                    // adapter displays.
                                    mNotifications = com.alibaba.fastjson.JSONObject.parseArray(json.toString(), Notification.class);
                                    showAlarms();

                                } else {
                                    LoginUtil.login(AlarmSetActivity.this, result);
                                }
                            } catch (Exception e) {
                                ToastUtil.showToast(AlarmSetActivity.this, "获取失败");
                                e.printStackTrace();
                            }
                            dismissProgressDialog();
                        }

                        @Override
                        public void onFailed(NetResponse netResponse) {
                            ToastUtil.showToast(AlarmSetActivity.this, R.string.error_msg);
                            dismissProgressDialog();
                        }
                    });
        }

    }

    //展示警报设置
    private void showAlarms() {
        mAdapter.setDataChanged(mNotifications);
    }

    /**
     * Selection state of the open dialog. The toggle handlers change these flags, and setMethods
     * reads them when confirm is pressed.
     */
    boolean isWechat = false,
            isMsg = false,
            isPhone = false,
            isNo = false;

    /**
     * Builds and shows the dialog for the tapped row. It first sets the flags and icons from that
     * row's stored methods string, then attaches toggle handlers that keep "off" and the three
     * channels mutually exclusive.
     */
    private void showMethods(int pos) {
        final Notification notification = mNotifications.get(pos);
        final String methods = notification.getMethods();

        final int type = notification.getAlarm_type();

        // 每次打开对话框前重置选择状态
        isWechat = false;
        isMsg = false;
        isPhone = false;
        isNo = false;

        // The stored string is matched by substring, so order and separators don't matter:
        // "wechat, sms" sets isWechat and isMsg. "off" is checked last and wins over any channel
        // found in the same string.
        if (methods.contains("wechat")) {
            isWechat = true;
            isNo = false;
        }
        if (methods.contains("sms")) {
            isMsg = true;
            isNo = false;
        }
        if (methods.contains("call")) {
            isPhone = true;
            isNo = false;
        }
        if (methods.contains("off")) {
            isMsg = false;
            isWechat = false;
            isPhone = false;
            isNo = true;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = View.inflate(this, R.layout.layout_alarm_dialog, null);
        builder.setView(view);
        builder.setCancelable(true);
        Button btn_comfirm = view.findViewById(R.id.yes_btn);
        final ImageView wechatImg = view.findViewById(R.id.wechat_select_img);
        final ImageView msgImg = view.findViewById(R.id.msg_select_img);
        final ImageView phoneImg = view.findViewById(R.id.phone_select_img);
        final ImageView noImg = view.findViewById(R.id.no_select_img);

        // ic_pay_yes marks a selected option and ic_pay_no an unselected one. Any selected channel
        // also forces the off icon to unselected.
        if (isWechat) {
            wechatImg.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_pay_yes));
            noImg.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_pay_no));
        } else {
            wechatImg.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_pay_no));
        }
        if (isPhone) {
            phoneImg.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_pay_yes));
            noImg.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_pay_no));
        } else {
            phoneImg.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_pay_no));
        }
        if (isMsg) {
            msgImg.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_pay_yes));
            noImg.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_pay_no));
        } else {
            msgImg.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_pay_no));
        }
        // When off is selected, all channel icons and flags are cleared, so the dialog opens with
        // only off marked.
        if (isNo) {
            noImg.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_pay_yes));
            msgImg.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_pay_no));
            wechatImg.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_pay_no));
            phoneImg.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_pay_no));
            isMsg = false;
            isPhone = false;
            isWechat = false;
        } else {
            noImg.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_pay_no));
        }

        // Turning a channel on clears isNo and its icon. Turning it off leaves the other flags as
        // they are, so all three channels can end up false with isNo also false; setMethods then
        // still sends "off".
        wechatImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isWechat = !isWechat;
                if (isWechat) {
                    isNo = false;
                    wechatImg.setImageDrawable(ContextCompat.getDrawable(AlarmSetActivity.this, R.drawable.ic_pay_yes));
                    noImg.setImageDrawable(ContextCompat.getDrawable(AlarmSetActivity.this, R.drawable.ic_pay_no));
                } else {
                    wechatImg.setImageDrawable(ContextCompat.getDrawable(AlarmSetActivity.this, R.drawable.ic_pay_no));
                }
            }
        });

        msgImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isMsg = !isMsg;
                if (isMsg) {
                    isNo = false;
                    msgImg.setImageDrawable(ContextCompat.getDrawable(AlarmSetActivity.this, R.drawable.ic_pay_yes));
                    noImg.setImageDrawable(ContextCompat.getDrawable(AlarmSetActivity.this, R.drawable.ic_pay_no));
                } else {
                    msgImg.setImageDrawable(ContextCompat.getDrawable(AlarmSetActivity.this, R.drawable.ic_pay_no));
                }
            }
        });

        phoneImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isPhone = !isPhone;
                if (isPhone) {
                    isNo = false;
                    phoneImg.setImageDrawable(ContextCompat.getDrawable(AlarmSetActivity.this, R.drawable.ic_pay_yes));
                    noImg.setImageDrawable(ContextCompat.getDrawable(AlarmSetActivity.this, R.drawable.ic_pay_no));
                } else {
                    phoneImg.setImageDrawable(ContextCompat.getDrawable(AlarmSetActivity.this, R.drawable.ic_pay_no));
                }
            }
        });

        // Turning off on clears all three channels. Turning it off again selects nothing, which
        // also saves as "off".
        noImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isNo = !isNo;
                if (isNo) {
                    noImg.setImageDrawable(ContextCompat.getDrawable(AlarmSetActivity.this, R.drawable.ic_pay_yes));
                    msgImg.setImageDrawable(ContextCompat.getDrawable(AlarmSetActivity.this, R.drawable.ic_pay_no));
                    wechatImg.setImageDrawable(ContextCompat.getDrawable(AlarmSetActivity.this, R.drawable.ic_pay_no));
                    phoneImg.setImageDrawable(ContextCompat.getDrawable(AlarmSetActivity.this, R.drawable.ic_pay_no));
                    isMsg = false;
                    isPhone = false;
                    isWechat = false;
                } else {
                    noImg.setImageDrawable(ContextCompat.getDrawable(AlarmSetActivity.this, R.drawable.ic_pay_no));
                }

            }
        });

        // The confirm listener is attached after show. This works because btn_comfirm was found in
        // the inflated view, not through the dialog.
        dialog = builder.create();
        dialog.show();
        btn_comfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
                dialog = null;
                // setMethods reads the flags to build its list, so it must run before the flags
                // are reset. type is the alarm type of the row tapped when the dialog was opened.
                setMethods(type);
                isWechat = false;
                isMsg = false;
                isPhone = false;

            }
        });
    }

    //保存警报设置到服务器
    private void setMethods(int type) {
        // Reads the same bike_id extra as getAlarmSetting; -1 means nothing is sent.
        int mId = getIntent().getIntExtra("bike_id", -1);
        if (mId == -1) {
            ToastUtil.showToast(this, "设置失败");
        } else {
            List<String> methods = new ArrayList<>();
            if (isWechat) {
                methods.add("wechat");
            }
            if (isMsg) {
                methods.add("sms");
            }
            if (isPhone) {
                methods.add("call");
            }
            // With no channel selected, the request carries the single value "off". This matches
            // how showMethods reads "off" back.
            if (!isWechat && !isMsg && !isPhone) {
                methods = new ArrayList<>();
                methods.add("off");
            }

            // Example: the list ["wechat", "call"] prints as "[wechat, call]", and stripping the
            // brackets gives "wechat, call". A lone "off" gives "off". This is the comma-separated
            // form that showMethods later matches by substring.
            String methodsStr = methods.toString().replace("[", "").replace("]", "");


            NetUtil.checkNetwork(this);
            showProgressDialog(getString(R.string.dialog_rpc));
            // PUT body: bike_id, alarm_type and methods, sent as a JSON object through
            // jsonObject(params).
            Map<String, Object> params = new HashMap<>();
            params.put("bike_id", mId);
            params.put("alarm_type", type);
            params.put("methods", methodsStr);

            NetRequest.put()
                    .url(HttpUrl.SET_NOTIFY_METHOD)
                    .addHeader("Content-Type", "application/json")
                    .addHeader("Authorization", "Bearer " + MyPreference.getInstance(this).getToken())
                    .jsonObject(params)
                    .build()
                    .connTimeOut(10000)
                    .readTimeOut(10000)
                    .execute(new NetResponseListener() {
                        @Override
                        public void onSuccess(NetResponse netResponse) {
                            String result = netResponse.getResult().toString();
                            try {
                                // On success the list is fetched again, so the adapter shows what
                                // the server now stores instead of a value set locally.
                                if (new JSONObject(result).getInt("status") == 200) {
                                    getAlarmSetting();
                                } else {
                                    LoginUtil.login(AlarmSetActivity.this, result);
                                }
                            } catch (Exception e) {
                                ToastUtil.showToast(AlarmSetActivity.this, "设置失败");
                                e.printStackTrace();
                            }
                            dismissProgressDialog();
                        }

                        @Override
                        public void onFailed(NetResponse netResponse) {
                            ToastUtil.showToast(AlarmSetActivity.this, R.string.error_msg);
                            dismissProgressDialog();
                        }
                    });
        }

    }

}
