/*
 * Shows one bound bike's details, fetched from the server using the bike_id passed in the
 * launching Intent, and lets the user rename it or go on to unbinding or buying. onCreate builds
 * the views and starts the fetch right away. The response is parsed into mBike, and showDevice
 * copies its fields into the text views. A rename goes out as a PUT with the id and the trimmed
 * name. A 200 status then updates both the displayed name and the locally stored Bike rows with
 * that bike_id. Unbinding and buying are handed to UIHelper, and nothing local changes here for
 * them.
 */
package com.velviria.jusgo.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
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
import com.velviria.jusgo.util.StringUtil;
import com.velviria.jusgo.util.ToastUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.litepal.crud.DataSupport;

/**
 * One switch keyed on view id handles clicks for the unbind, buy, rename, close and confirm
 * controls.
 */
public class DeviceDetailActivity extends BaseActivity implements View.OnClickListener{

    private TextView mSafetyCountTv, mSafetyTimeTv, mRemainTimeTv, mDeviceNameTv, mDeviceNoTv, mDevideBindTimeTv, mCloseTv;
    private EditText mNameEt;
    private Button mYesBtn;
    private LinearLayout mEditLayout;
    /**
     * Bike id read from the launching Intent, where -1 means no extra was supplied. It is used in
     * the fetch URL, in the rename request body and in the LitePal update.
     */
    private int mId;
    /**
     * Filled only by a successful fetch and null until then, which is why showDevice is called
     * only from that success path.
     */
    private Bike mBike;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_detail);
        initTop();
        initView();
    }

    private void initView() {
        mTitletv.setText("关于设备");
        mBackImg.setVisibility(View.VISIBLE);
        mBackImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent resultIntent = new Intent();
                // Returns RESULT_OK with an empty Intent, whether or not a rename happened.
                setResult(RESULT_OK,resultIntent);
                finish();
            }
        });

        mSafetyCountTv = findViewById(R.id.device_count_tv);
        mSafetyTimeTv = findViewById(R.id.device_safety_time_tv);
        mRemainTimeTv = findViewById(R.id.device_remain_time_tv);
        mDeviceNameTv = findViewById(R.id.device_name);
        mDeviceNoTv = findViewById(R.id.device_no);
        mDevideBindTimeTv = findViewById(R.id.device_bind_time);
        mNameEt = findViewById(R.id.device_name_et);
        mEditLayout = findViewById(R.id.layout_edit);
        mCloseTv = findViewById(R.id.close_tv);
        mYesBtn = findViewById(R.id.yes_btn);
        findViewById(R.id.unbind_btn).setOnClickListener(this);
        findViewById(R.id.buy_btn).setOnClickListener(this);
        findViewById(R.id.change_devide_name).setOnClickListener(this);

        // Must be read before getDeviceInfo runs, because the fetch depends on it.
        mId = getIntent().getIntExtra("bike_id",-1);
        getDeviceInfo();

        // The edit panel starts hidden; the rename control shows it, and close or confirm hides it
        // again.
        mEditLayout.setVisibility(View.GONE);

        mCloseTv.setOnClickListener(this);
        mYesBtn.setOnClickListener(this);
    }

    private void getDeviceInfo(){
        // -1 is the default given to getIntExtra, so a missing extra stops here with a toast and
        // sends no request.
        if (mId == -1){
            ToastUtil.showToast(this,"获取信息失败");
        }else{
            NetUtil.checkNetwork(this);
            showProgressDialog(getString(R.string.dialog_search));
            // The id goes in the query string, so an id of 42 gives SEARCH_DEVICE + "?bike_id=42".
            // Connect and read timeouts are 10 seconds each.
            NetRequest.get()
                    .url(HttpUrl.SEARCH_DEVICE+"?bike_id="+mId)
                    .addHeader("Content-Type","application/json")
                    .addHeader("Authorization", "Bearer " + MyPreference.getInstance(this).getToken())
                    .build()
                    .connTimeOut(10000L)
                    .readTimeOut(10000L)
                    .execute(new NetResponseListener() {
                        @Override
                        public void onSuccess(NetResponse netResponse) {
                            String result = netResponse.getResult().toString();
                            try {
                                // The body is parsed as JSON twice: once for status and once for
                                // the bike object. A parse failure, a missing key or a fastjson
                                // error falls to the catch, and the progress dialog is dismissed
                                // in every case.
                                if (new JSONObject(result).getInt("status")==200){
                                    JSONObject bikeObject = new JSONObject(result).getJSONObject("bike");
                                    // fastjson maps the bike object's fields onto a new Bike
                                    // instance.
                                    mBike = com.alibaba.fastjson.JSONObject.parseObject(bikeObject.toString(),Bike.class);
                                    showDevice();
                                }else{
                                    // Any status other than 200 passes the raw body to
                                    // LoginUtil.login instead of showing an error here.
                                    LoginUtil.login(DeviceDetailActivity.this,result);
                                }
                            }catch (Exception e){
                                ToastUtil.showToast(DeviceDetailActivity.this,"获取失败");
                                e.printStackTrace();
                            }
                            dismissProgressDialog();
                        }

                        @Override
                        public void onFailed(NetResponse netResponse) {
                            ToastUtil.showToast(DeviceDetailActivity.this,R.string.error_msg);
                            dismissProgressDialog();
                        }
                    });
        }
    }

    private void showDevice(){
        mDeviceNameTv.setText(mBike.getName());
        mDeviceNoTv.setText(mBike.getToken());
        mDevideBindTimeTv.setText(mBike.getCreated());
        // Appending an empty string turns each value into a String for setText.
        mSafetyCountTv.setText(mBike.getAlarm_count()+"");
        mSafetyTimeTv.setText(mBike.getGuard_duration()+"");
        mRemainTimeTv.setText(mBike.getRemain_guard_duration()+"");
    }

    private void updateDevice(String name){
        // Empty names, including all-space input that onClick has trimmed to nothing, are refused
        // before any request is made.
        if (StringUtil.isEmpty(name)){
            ToastUtil.showToast(this,"名称不能为空");
        }else{
            NetUtil.checkNetwork(this);
            showProgressDialog(getString(R.string.dialog_change_name));
            // The request body is {bike_id, name}, sent as JSON with PUT.
            Map<String, Object> params = new HashMap<>();
            params.put("bike_id",mId);
            params.put("name",name);
            NetRequest.put()
                    .url(HttpUrl.UPDATE_DEVICE)
                    .addHeader("Content-Type","application/json")
                    .addHeader("Authorization", "Bearer " + MyPreference.getInstance(this).getToken())
                    .jsonObject(params)
                    .build()
                    .connTimeOut(10000L)
                    .readTimeOut(10000L)
                    .execute(new NetResponseListener() {
                        @Override
                        public void onSuccess(NetResponse netResponse) {
                            String result = netResponse.getResult().toString();
                            try {
                                if (new JSONObject(result).getInt("status")==200){
                                    // On success, both the shown name and every local Bike row
                                    // with this bike_id get the new name, so the LitePal copy
                                    // stays in step with the server.
                                    mDeviceNameTv.setText(name);
                                    ContentValues values = new ContentValues();
                                    values.put("name",name);
                                    DataSupport.updateAll(Bike.class,values,"bike_id = ?",String.valueOf(mId));
                                }else{
                                    LoginUtil.login(DeviceDetailActivity.this,result);
                                }
                            }catch (Exception e){
                                ToastUtil.showToast(DeviceDetailActivity.this,"修改失败");
                                e.printStackTrace();
                            }
                            dismissProgressDialog();
                        }

                        @Override
                        public void onFailed(NetResponse netResponse) {
                            ToastUtil.showToast(DeviceDetailActivity.this,R.string.error_msg);
                            dismissProgressDialog();
                        }
                    });
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.unbind_btn:
                // Unbinding runs in a separate screen that receives this bike's id.
                UIHelper.showDeviceUnbind(DeviceDetailActivity.this,mId);
                break;
            case R.id.buy_btn:
                UIHelper.showInsurance(this);
                break;
            case R.id.change_devide_name:
                mEditLayout.setVisibility(View.VISIBLE);
                break;
            case R.id.close_tv:
                mEditLayout.setVisibility(View.GONE);
                break;
            case R.id.yes_btn:
                // The input is trimmed, so "  x " becomes "x" and "   " becomes empty, which
                // updateDevice then refuses.
                String name = mNameEt.getText().toString().trim();
                updateDevice(name);
                // The panel is hidden as soon as the request is sent, and also when the name was
                // refused.
                mEditLayout.setVisibility(View.GONE);
                break;
        }
    }
}
