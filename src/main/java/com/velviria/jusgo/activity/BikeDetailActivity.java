/*
 * Detail screen for one bike, identified by the bike_id extra and titled with the bike_name extra.
 * It fetches the bike from the server, parses the "bike" object into a Bike, and shows its alarm
 * count, guard duration and remaining guard duration. The title bar menu and the five tappable
 * sections open other screens through UIHelper, and each is passed the same bike id.
 */
package com.velviria.jusgo.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import com.velviria.jusgo.R;
import com.velviria.jusgo.http.HttpUrl;
import com.velviria.jusgo.http.okhttp.NetRequest;
import com.velviria.jusgo.http.okhttp.callback.NetResponse;
import com.velviria.jusgo.http.okhttp.callback.NetResponseListener;
import com.velviria.jusgo.http.okhttp.utils.MyPreference;
import com.velviria.jusgo.manager.UIHelper;
import com.velviria.jusgo.model.Bike;
import com.velviria.jusgo.util.LoginUtil;
import com.velviria.jusgo.util.NetUtil;
import com.velviria.jusgo.util.ToastUtil;

import org.json.JSONObject;

public class BikeDetailActivity extends BaseActivity implements View.OnClickListener {

    /**
     * -1 when the intent has no bike_id. The fetch is skipped in that case, but the navigation
     * handlers still pass -1 on.
     */
    private int mId;
    private Bike mBike;
    private TextView mSafetyCountTv;
    private TextView mSafetyTimeTv;
    private TextView mRemainTimeTv;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bike_detail);
        initTop();
        initView();
    }


    private void initView() {
        mId = getIntent().getIntExtra("bike_id", -1);
        String name = getIntent().getStringExtra("bike_name");
        mTitletv.setText(name);
        mBackImg.setVisibility(View.VISIBLE);
        mBackImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        mMenuTv.setVisibility(View.VISIBLE);
        mMenuTv.setText("设置");
        mMenuTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The "设置" menu opens the device detail screen for this bike id.
                UIHelper.showDeviceDetail(BikeDetailActivity.this,mId);

            }
        });

        // The fetch starts before the TextViews below are looked up. showDevice, reached from the
        // response, reads those fields, so they must be assigned by the time the response is
        // handled.
        getDeviceInfo();
        mSafetyCountTv = findViewById(R.id.device_count_tv);
        mSafetyTimeTv = findViewById(R.id.device_safety_time_tv);
        mRemainTimeTv = findViewById(R.id.device_remain_time_tv);

        findViewById(R.id.layout_history).setOnClickListener(this);
        findViewById(R.id.layout_alarm).setOnClickListener(this);
        findViewById(R.id.layout_fence).setOnClickListener(this);
        findViewById(R.id.layout_alarm_settting).setOnClickListener(this);
        findViewById(R.id.buy_btn).setOnClickListener(this);

    }

    //获取设备信息

    private void getDeviceInfo() {
        // Without a bike id no request is made; only a toast is shown.
        if (mId == -1) {
            ToastUtil.showToast(this, "获取信息失败");
        } else {
            NetUtil.checkNetwork(this);
            showProgressDialog(getString(R.string.dialog_search));

            // GET request with bike_id in the query string and the stored bearer token, following
            // the same pattern as the other screens.
            NetRequest.get()
                    .url(HttpUrl.SEARCH_DEVICE + "?bike_id=" + mId)
                    .addHeader("Content-Type", "application/json")
                    .addHeader("Authorization", "Bearer " + MyPreference.getInstance(this).getToken())
                    .build()
                    .connTimeOut(10000)
                    .readTimeOut(10000)
                    .execute(new NetResponseListener() {
                        @Override
                        public void onSuccess(NetResponse netResponse) {
                            String result = netResponse.getResult().toString();
                            try {
                                // A "status" of 200 means success, and the "bike" object is mapped
                                // to Bike by fastjson. Any other status sends the raw body to
                                // LoginUtil.login. Parse failures show a toast. The progress
                                // dialog is dismissed in every case.
                                if (new JSONObject(result).getInt("status") == 200) {
                                    JSONObject json = new JSONObject(result).getJSONObject("bike");
                                    mBike = com.alibaba.fastjson.JSONObject.parseObject(json.toString(), Bike.class);
                                    showDevice();
                                } else {
                                    LoginUtil.login(BikeDetailActivity.this, result);
                                }
                            } catch (Exception e) {
                                ToastUtil.showToast(BikeDetailActivity.this, "获取失败");
                                e.printStackTrace();
                            }
                            dismissProgressDialog();
                        }

                        @Override
                        public void onFailed(NetResponse netResponse) {
                            ToastUtil.showToast(BikeDetailActivity.this, R.string.error_msg);
                            dismissProgressDialog();
                        }
                    });
        }

    }

    private void showDevice() {
        // Prefixing "" turns each value into a String. setText then receives text rather than a
        // number, which TextView.setText(int) would treat as a resource id.
        mSafetyCountTv.setText("" + mBike.getAlarm_count());
        mSafetyTimeTv.setText("" + mBike.getGuard_duration());
        mRemainTimeTv.setText("" + mBike.getRemain_guard_duration());
    }

    @Override
    public void onClick(View view) {
        // Dispatches by view id for the sections registered in initView. Every screen except
        // insurance receives mId.
        switch (view.getId()) {
            case R.id.layout_alarm:
                UIHelper.showAlarm(BikeDetailActivity.this,mId);
                break;
            case R.id.buy_btn:
                UIHelper.showInsurance(BikeDetailActivity.this);
                break;
            case R.id.layout_history:
                UIHelper.showHistory(BikeDetailActivity.this,mId);
                break;
            case R.id.layout_fence:
                UIHelper.showFence(BikeDetailActivity.this,mId);
                break;
            case R.id.layout_alarm_settting:
                UIHelper.showAlarmSetting(this,mId);
                break;
            default:
                break;
        }
    }

}
