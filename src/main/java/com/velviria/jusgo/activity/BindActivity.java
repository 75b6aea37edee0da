/*
 * Binds a device, identified by the ecu_uuid passed in the launching Intent, to the logged-in
 * account under a name the user types. The request is an authorised JSON POST to
 * HttpUrl.BIND_DEVICE. A status 200 reply opens the home screen and closes this page; any other
 * status sends the raw body to LoginUtil.login.
 */
package com.velviria.jusgo.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.velviria.jusgo.R;
import com.velviria.jusgo.http.HttpUrl;
import com.velviria.jusgo.http.okhttp.NetRequest;
import com.velviria.jusgo.http.okhttp.callback.NetResponse;
import com.velviria.jusgo.http.okhttp.callback.NetResponseListener;
import com.velviria.jusgo.http.okhttp.utils.MyPreference;
import com.velviria.jusgo.manager.UIHelper;
import com.velviria.jusgo.util.LoginUtil;
import com.velviria.jusgo.util.NetUtil;
import com.velviria.jusgo.util.StringUtil;
import com.velviria.jusgo.util.ToastUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class BindActivity extends BaseActivity {
    private EditText mNameEt;
    /**
     * The device id received from the Intent extra ecu_uuid; it is shown on screen and sent
     * unchanged in the bind request.
     */
    private String mEcuUuid;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind);
        initTop();
        initView();
    }

    private void initView() {
        mTitletv.setText("绑定车辆");
        mBackImg.setVisibility(View.VISIBLE);
        mBackImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        mEcuUuid = getIntent().getStringExtra("ecu_uuid");
        ((TextView) findViewById(R.id.ecu_uuid_tv)).setText("设备编号：" + mEcuUuid);
        mNameEt = findViewById(R.id.bike_name_et);
        findViewById(R.id.bind_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bind();
            }
        });
    }

    private void bind() {
        // Trimmed so that a name made only of spaces counts as empty and is rejected before any
        // network call.
        String name = mNameEt.getText().toString().trim();
        if (StringUtil.isEmpty(name)) {
            ToastUtil.showToast(this, "名称不能为空");
            return;
        }
        NetUtil.checkNetwork(this);
        // Both onSuccess and onFailed close this dialog, so every path after this point dismisses
        // it.
        showProgressDialog(getString(R.string.dialog_search));
        Map<String, String> params = new HashMap<>();
        params.put("ecu_uuid", mEcuUuid);
        params.put("name", name);
        // The token from MyPreference is sent as a Bearer header; both the connect and read
        // timeouts are 10 seconds.
        NetRequest.post()
                .url(HttpUrl.BIND_DEVICE)
                .addHeader("Content-Type", "application/json")
                .addHeader("Authorization", "Bearer " + MyPreference.getInstance(this).getToken())
                .jsonObject(params)
                .build()
                .connTimeOut(10000L)
                .readTimeOut(10000L)
                .execute(new NetResponseListener() {
                    @Override
                    public void onSuccess(NetResponse netResponse) {
                        String result = netResponse.getResult().toString();
                        // Dismissed before parsing, so a malformed body, which is caught below,
                        // still leaves no dialog on screen.
                        dismissProgressDialog();
                        try {
                            if (new JSONObject(result).getInt("status") == 200) {
                                ToastUtil.showToast(BindActivity.this, "绑定成功");
                                // Home is started and this page is finished, so pressing back from
                                // home does not return to the bind form.
                                UIHelper.showHome(BindActivity.this);
                                finish();
                            } else {
                                LoginUtil.login(BindActivity.this, result);
                            }
                        } catch (Exception e) {
                            // Reached when the body is not JSON or has no integer status; the user
                            // sees a bind-failed toast.
                            ToastUtil.showToast(BindActivity.this, "绑定失败");
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailed(NetResponse netResponse) {
                        ToastUtil.showToast(BindActivity.this, R.string.error_msg);
                        dismissProgressDialog();
                    }
                });
    }
}
