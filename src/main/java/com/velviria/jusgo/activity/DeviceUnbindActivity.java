/*
 * Confirms unbinding a bike by asking for the login password again, then sends a DELETE for the
 * bike_id passed in the launching Intent. onResume reloads the stored password every time the
 * screen comes back and opens login when none is stored. unbind checks the typed text against that
 * password before doUnbind runs. On a 200 status the matching local Bike row is removed, the
 * stored device id is set to -1 and the home screen opens. The eye button switches the password
 * field between masked and plain text.
 */
package com.velviria.jusgo.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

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
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.litepal.crud.DataSupport;

public class DeviceUnbindActivity extends BaseActivity implements View.OnClickListener {

    private EditText mPwdEt;
    private ImageView mVisibleImg;
    /**
     * false means the password field is masked, and setVisible flips this flag before picking the
     * icon and transform.
     */
    private boolean isVisible = false;
    /**
     * The stored login password, reloaded in every onResume so it is current when the screen comes
     * back from login.
     */
    private String mPwd;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_unbind);
        initTop();
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mPwd = MyPreference.getInstance(this).getPwd();
        if (StringUtil.isEmpty(mPwd)){
            UIHelper.showLogin(this);
        }
    }

    private void initView(){
        mTitletv.setVisibility(View.GONE);
        mBackImg.setVisibility(View.VISIBLE);
        mBackImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        mPwdEt = findViewById(R.id.pwd_et);
        mVisibleImg = findViewById(R.id.visible_btn);
        mVisibleImg.setOnClickListener(this);
        findViewById(R.id.forget_pwd_tv).setOnClickListener(this);
        findViewById(R.id.yes_btn).setOnClickListener(this);
    }

    private void setVisible(){
        // The flag is flipped first, so the first tap (false to true) shows plain text and swaps
        // in the invisible icon.
        isVisible = !isVisible;

        if (isVisible) {
            mVisibleImg.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_login_invisible));
            mPwdEt.setTransformationMethod(HideReturnsTransformationMethod
                                                   .getInstance());
        } else {
            mVisibleImg.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_login_visible));
            mPwdEt.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
    }

    private void unbind(){
        // The input is trimmed, so leading and trailing spaces are dropped before the comparison.
        String pwd = mPwdEt.getText().toString().trim();
        if (StringUtil.isEmpty(pwd)){
            ToastUtil.showToast(this,"请输入登录密码");
        }else if (!pwd.equals(mPwd)){
            ToastUtil.showToast(this,"密码输入错误");
        }else{
            doUnbind();
        }
    }

    private void doUnbind(){
        // A -1 default means the bike_id extra is missing, and no request is sent in that case.
        final int id = getIntent().getIntExtra("bike_id",-1);
        if (id == -1){
            ToastUtil.showToast(this,"获取信息失败");
        }else{
            NetUtil.checkNetwork(this);
            showProgressDialog(getString(R.string.dialog_change_name));
            Map<String, Object> params = new HashMap<>();
            params.put("bike_id",id);
            // Sends a DELETE whose JSON body holds only bike_id, with 10-second connect and read
            // timeouts.
            NetRequest.delete()
                    .url(HttpUrl.DELETE_DEVICE)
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
                                    // Deletes only the first local row with this bike_id. If no
                                    // row is found, nothing is deleted locally but the rest of the
                                    // flow still runs.
                                    List<Bike> bikeresult = DataSupport.where("bike_id = ?",String.valueOf(id)).find(Bike.class);
                                    if (bikeresult.size()>0){
                                        Bike bike = bikeresult.get(0);
                                        bike.delete();
                                    }
                                    // Stores -1 as the device id, the same value this code uses
                                    // when bike_id is missing.
                                    MyPreference.getInstance(DeviceUnbindActivity.this).putDeviceId(-1);
                                    UIHelper.showHome(DeviceUnbindActivity.this);
                                }else{
                                    // A status other than 200 passes the raw body to
                                    // LoginUtil.login, so no local row is deleted.
                                    LoginUtil.login(DeviceUnbindActivity.this,result);
                                }
                            }catch (Exception e){
                                // JSON errors and LitePal errors both end here with a failure
                                // toast, and the dialog is then dismissed.
                                ToastUtil.showToast(DeviceUnbindActivity.this,"解绑失败");
                                e.printStackTrace();
                            }
                            dismissProgressDialog();
                        }

                        @Override
                        public void onFailed(NetResponse netResponse) {
                            ToastUtil.showToast(DeviceUnbindActivity.this,R.string.error_msg);
                            dismissProgressDialog();
                        }
                    });
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.visible_btn:
                setVisible();
                break;
            case R.id.forget_pwd_tv:
                UIHelper.showForgetPwd(this);
                break;
            case R.id.yes_btn:
                unbind();
                break;
        }
    }
}
