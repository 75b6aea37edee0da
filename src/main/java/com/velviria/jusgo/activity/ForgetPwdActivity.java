/*
 * Resets a forgotten password by phone verification, reusing the register screen it extends and
 * retitling its password hint and submit button. Tapping the code button requests a code for the
 * action password; a 200 reply stores the returned noncestr and starts a 60-second countdown on
 * the button. Submitting hashes the new password with SHA1Util.shaEncrypt and PUTs it to
 * CHANGE_PWD together with the phone, code and noncestr. On a 200 reply the new password is saved
 * in MyPreference and the page closes. Clicks this class does not handle are passed on to
 * RegisterActivity.
 */
package com.velviria.jusgo.activity;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.velviria.jusgo.R;
import com.velviria.jusgo.http.HttpUrl;
import com.velviria.jusgo.http.okhttp.NetRequest;
import com.velviria.jusgo.http.okhttp.callback.NetResponse;
import com.velviria.jusgo.http.okhttp.callback.NetResponseListener;
import com.velviria.jusgo.http.okhttp.utils.MyPreference;
import com.velviria.jusgo.util.LoginUtil;
import com.velviria.jusgo.util.NetUtil;
import com.velviria.jusgo.util.SHA1Util;
import com.velviria.jusgo.util.StringUtil;
import com.velviria.jusgo.util.ToastUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 忘记密码：沿用注册页的输入框、手机号格式化和密码显示，验证码用于修改密码
 */
public class ForgetPwdActivity extends RegisterActivity {
    private EditText mCodeEt, mPwdEt;
    private TextView mCodeBtn;
    /**
     * The server nonce from the last successful code request. It keeps its initial value until
     * that request succeeds, and until then changePwd refuses to submit.
     */
    private String mNoncestr = "";
    /**
     * Kept so that onDestroy can cancel it; otherwise its ticks would keep updating the button
     * after the page is gone.
     */
    private CountDownTimer mTimer;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after RegisterActivity.onCreate, so the title, hint and button text set in initView
        // replace whatever the parent set on those views.
        initTop();
        initView();
    }

    private void initView() {
        mTitletv.setText("忘记密码");
        mBackImg.setVisibility(View.VISIBLE);
        mBackImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        mCodeEt = findViewById(R.id.code_et);
        mPwdEt = findViewById(R.id.pwd_et);
        mPwdEt.setHint("请输入新密码");
        mCodeBtn = findViewById(R.id.code_btn);
        ((Button) findViewById(R.id.register_btn)).setText("修改密码");
    }

    private void setTimer() {
        // Disabled at once so that the code cannot be requested again while the countdown runs.
        mCodeBtn.setEnabled(false);
        // Runs for 60000 ms in 1000 ms ticks and shows whole seconds, since the division
        // truncates; for example, 59999 ms shows 59s. When it finishes, the button shows the
        // send-code text again and is re-enabled.
        mTimer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                mCodeBtn.setText(millisUntilFinished / 1000 + "s");
            }

            @Override
            public void onFinish() {
                mCodeBtn.setText(getString(R.string.reg_send_code));
                mCodeBtn.setEnabled(true);
            }
        }.start();
    }

    private void sendCode() {
        NetUtil.checkNetwork(this);
        showProgressDialog(getString(R.string.dialog_code));
        Map<String, String> params = new HashMap<>();
        // getPhone is inherited from RegisterActivity, and the action value for this flow is
        // password.
        params.put("phone", getPhone());
        params.put("action", "password");
        NetRequest.post()
                .url(HttpUrl.GET_CODE)
                .addHeader("Content-Type", "application/json")
                .jsonObject(params)
                .build()
                .connTimeOut(10000L)
                .readTimeOut(10000L)
                .execute(new NetResponseListener() {
                    @Override
                    public void onSuccess(NetResponse netResponse) {
                        String r = netResponse.getResult().toString();
                        try {
                            JSONObject json = new JSONObject(r);
                            if (json.getInt("status") == 200) {
                                mNoncestr = json.getString("noncestr");
                                setTimer();
                            } else {
                                // On a non-200 reply the server's message text is shown and no
                                // countdown starts, so the user can request again immediately.
                                ToastUtil.showToast(ForgetPwdActivity.this, json.getString("message"));
                            }
                        } catch (Exception e) {
                            // A malformed reply is only logged; the dialog is still dismissed just
                            // below.
                            e.printStackTrace();
                        }
                        dismissProgressDialog();
                    }

                    @Override
                    public void onFailed(NetResponse netResponse) {
                        ToastUtil.showToast(ForgetPwdActivity.this, R.string.error_msg);
                        dismissProgressDialog();
                    }
                });
    }

    private void changePwd() {
        final String pwd = mPwdEt.getText().toString().trim();
        String code = mCodeEt.getText().toString().trim();
        // Checks run in screen order (phone, code, password, then nonce), so only the first
        // missing item is reported.
        if (StringUtil.isEmpty(getPhone())) {
            ToastUtil.showToast(this, R.string.login_phone_input);
            return;
        }
        if (StringUtil.isEmpty(code)) {
            ToastUtil.showToast(this, R.string.login_code_input);
            return;
        }
        if (StringUtil.isEmpty(pwd)) {
            ToastUtil.showToast(this, R.string.login_pwd_input);
            return;
        }
        if (mNoncestr.equals("")) {
            ToastUtil.showToast(this, "请检查验证码");
            return;
        }
        NetUtil.checkNetwork(this);
        showProgressDialog(getString(R.string.dialog_search));
        Map<String, Object> params = new HashMap<>();
        params.put("phone", getPhone());
        params.put("code", code);
        params.put("nonce_str", mNoncestr);
        // Only the SHA1Util hash is sent; the plain text stays in pwd so it can be saved locally
        // on success.
        params.put("password", SHA1Util.shaEncrypt(pwd));
        NetRequest.put()
                .url(HttpUrl.CHANGE_PWD)
                .addHeader("Content-Type", "application/json")
                .jsonObject(params)
                .build()
                .connTimeOut(10000L)
                .readTimeOut(10000L)
                .execute(new NetResponseListener() {
                    @Override
                    public void onSuccess(NetResponse netResponse) {
                        String result = netResponse.getResult().toString();
                        try {
                            if (new JSONObject(result).getInt("status") == 200) {
                                // The new password is stored locally through MyPreference only
                                // after the server has accepted it.
                                MyPreference.getInstance(getApplicationContext()).putPwd(pwd);
                                ToastUtil.showToast(ForgetPwdActivity.this, "修改成功");
                                finish();
                            } else {
                                LoginUtil.login(ForgetPwdActivity.this, result);
                            }
                        } catch (Exception e) {
                            ToastUtil.showToast(ForgetPwdActivity.this, "修改失败");
                            e.printStackTrace();
                        }
                        dismissProgressDialog();
                    }

                    @Override
                    public void onFailed(NetResponse netResponse) {
                        ToastUtil.showToast(ForgetPwdActivity.this, R.string.error_msg);
                        dismissProgressDialog();
                    }
                });
    }

    @Override
    protected void onDestroy() {
        // The timer is null when no code request ever succeeded.
        if (mTimer != null) {
            mTimer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.code_btn:
                sendCode();
                break;
            case R.id.register_btn:
                changePwd();
                break;
            default:
                // Any other view id goes to RegisterActivity's handler, which serves the reused
                // controls.
                super.onClick(view);
        }
    }
}
