/*
 * Creates an account from a phone number, a verification code and a password, then logs in and
 * registers the push token the same way the login screen does. sendCode() asks the server for a
 * code and keeps the returned nonce string, which register() requires. A successful code request
 * also starts a 60-second countdown on a worker thread whose ticks reach the code button through
 * the Handler. A 200 from register chains into login() and then bindDevice(), and home opens only
 * when the push-token call returns 200.
 */
package com.velviria.jusgo.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.velviria.jusgo.R;
import com.velviria.jusgo.http.HttpUrl;
import com.velviria.jusgo.http.okhttp.NetRequest;
import com.velviria.jusgo.http.okhttp.callback.NetResponse;
import com.velviria.jusgo.http.okhttp.callback.NetResponseListener;
import com.velviria.jusgo.http.okhttp.utils.MyPreference;
import com.velviria.jusgo.manager.UIHelper;
import com.velviria.jusgo.util.LogUtil;
import com.velviria.jusgo.util.LoginUtil;
import com.velviria.jusgo.util.NetUtil;
import com.velviria.jusgo.util.SHA1Util;
import com.velviria.jusgo.util.StringUtil;
import com.velviria.jusgo.util.ToastUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class RegisterActivity extends BaseActivity implements View.OnClickListener {
    private EditText mPhoneEt, mCodeEt, mPwdEt;
    private TextView mCodeBtn;
    private ImageView mVisibleImg;
    private Button mRegisterBtn;
    /**
     * Seconds left in the countdown. The worker thread writes it and the handler reads it for the
     * button label; setTimer resets it to 60.
     */
    private int delayTime = 60;
    /**
     * True while a countdown thread runs. It is volatile because the worker loop reads it while
     * the main thread clears it from the handler or onDestroy.
     */
    private volatile boolean isStart = false;
    private boolean isVisible = false;
    /**
     * Nonce from the last successful code request. It stays empty until then, register() refuses
     * to submit while it is empty, and each new successful request overwrites it.
     */
    private String mNoncestr = "";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        initView();
    }

    @Override
    protected void onDestroy() {
        // Clearing isStart ends the worker loop after its current sleep. Removing queued 20001
        // messages keeps the handler from touching views after destruction.
        isStart = false;
        handler.removeMessages(20001);
        super.onDestroy();
    }

    private void initView() {
        mPhoneEt = findViewById(R.id.phone_et);
        mCodeEt = findViewById(R.id.code_et);
        mPwdEt = findViewById(R.id.pwd_et);
        mCodeBtn = findViewById(R.id.code_btn);
        mVisibleImg = findViewById(R.id.visible_btn);
        mVisibleImg.setOnClickListener(this);
        mRegisterBtn = findViewById(R.id.register_btn);
        mRegisterBtn.setOnClickListener(this);
        findViewById(R.id.code_btn).setOnClickListener(this);
        mPhoneEt.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                // Same 3-4-4 spacing as the login screen: spaces are kept only at positions 3 and
                // 8, one is inserted when the builder reaches length 4 or 9, and the equality
                // check stops setText from recursing more than once.
                if (s != null && s.length() != 0) {
                    // Format the phone number as "xxx xxxx xxxx"
                    int index = 0;
                    StringBuilder sb = new StringBuilder();
                    while (index < s.length()) {
                        if (index != 3 && index != 8 && s.charAt(index) == ' ') {
                            index++;
                            continue;
                        }

                        sb.append(s.charAt(index));


                        if ((sb.length() == 4 || sb.length() == 9)
                                && sb.charAt(sb.length() - 1) != ' ') {
                            sb.insert(sb.length() - 1, ' ');
                        }
                        index++;
                    }
                    if (!TextUtils.isEmpty(sb.toString().trim())) {

                    }
                    if (!TextUtils.isEmpty(sb.toString().trim()) && !sb.toString().equals(s.toString())) {
                        mPhoneEt.setText(sb.toString());
                        mPhoneEt.setSelection(sb.length());
                    }
                    // The register button depends only on the phone reaching 13 characters,
                    // meaning 11 digits and two spaces. Code and password are checked later in
                    // register().
                    if (s.length() == 13) {
                        mRegisterBtn.setEnabled(true);
                        mRegisterBtn.setBackground(ContextCompat.getDrawable(RegisterActivity.this, R.drawable.ic_button_bg));
                    } else {
                        mRegisterBtn.setEnabled(false);
                        mRegisterBtn.setBackground(ContextCompat.getDrawable(RegisterActivity.this, R.drawable.ic_text_input));
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    /**
     * The isStart guard keeps a repeat success from starting a second thread. Each pass decrements
     * first and then posts a tick, so the label starts at 59s. The loop ends when delayTime
     * reaches 0 or isStart is cleared; about 60 passes run over a minute, and the last one posts
     * 0.
     */
    private void setTimer() {
        if (isStart) {
            return;
        }
        mCodeBtn.setEnabled(false);
        isStart = true;
        delayTime = 60;
        new Thread(new Runnable() {
            @Override
            public void run() {
                do {
                    delayTime--;
                    handler.sendEmptyMessage(20001);
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } while (isStart && delayTime > 0);
            }
        }).start();
    }


    /**
     * Created during construction on the main thread, so handleMessage runs there and may update
     * views. It is the only route from the worker's countdown to the UI.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 20001:
                    mCodeBtn.setText(delayTime + "s");
                    mCodeBtn.setEnabled(false);
                    // delayTime is read when the message is handled, not when it was sent. The 0
                    // tick clears isStart and restores the send-code label so a new code can be
                    // requested.
                    if (delayTime == 0) {
                        isStart = false;
                        mCodeBtn.setText(getString(R.string.reg_send_code));
                        mCodeBtn.setEnabled(true);
                    }
                    break;
            }
        }
    };

    /**
     * Requests a code for the phone with spaces stripped and action register. The countdown, which
     * disables the code button, starts only on a 200 status. Until then the button can be tapped
     * again, including while this request is pending.
     */
    private void sendCode() {
        NetUtil.checkNetwork(this);
        showProgressDialog(getString(R.string.dialog_code));
        Map<String, String> params = new HashMap<>();
        params.put("phone", getPhone());
        params.put("action", "register");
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
                            int status = new JSONObject(r).getInt("status");
                            if (status == 200) {
                                // The nonce must be stored here, because register() sends it as
                                // nonce_str and blocks submission while it is empty.
                                mNoncestr = new JSONObject(r).getString("noncestr");
                                setTimer();
                            } else {
                                String msg = new JSONObject(r).getString("message");
                                ToastUtil.showToast(RegisterActivity.this, msg);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The dialog closes on every onSuccess path. A parse failure is only
                        // printed, so no message is shown.
                        dismissProgressDialog();
                    }

                    @Override
                    public void onFailed(NetResponse netResponse) {
                        ToastUtil.showToast(RegisterActivity.this, R.string.error_msg);
                        dismissProgressDialog();
                    }
                });
    }

    /**
     * Strips all whitespace from the formatted field, so 138 0013 8000 becomes 13800138000. Both
     * the code request and registration send this form.
     */
    public String getPhone() {
        String str = mPhoneEt.getText().toString();
        return replaceBlank(str);
    }

    private String replaceBlank(String str) {
        String dest = "";
        if (str != null) {
            Pattern p = Pattern.compile("\\s*|\t|\r|\n");
            Matcher m = p.matcher(str);
            dest = m.replaceAll("");
        }
        return dest;
    }

    private void setVisible() {
        isVisible = !isVisible;
        if (isVisible) {
            mVisibleImg.setImageDrawable(ContextCompat.getDrawable(RegisterActivity.this, R.drawable.ic_login_invisible));
            mPwdEt.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        } else {
            mVisibleImg.setImageDrawable(ContextCompat.getDrawable(RegisterActivity.this, R.drawable.ic_login_visible));
            mPwdEt.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
    }

    /**
     * Checks run in the order phone, code, password, nonce, and the first failure shows its toast
     * and returns. The phone check uses the trimmed formatted text, while the request uses
     * getPhone(), which removes every space.
     */
    private void register() {
        String phone = mPhoneEt.getText().toString().trim();
        final String pwd = mPwdEt.getText().toString().trim();
        String code = mCodeEt.getText().toString().trim();
        if (StringUtil.isEmpty(phone)) {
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
        showProgressDialog(getString(R.string.dialog_login));
        Map<String, Object> params = new HashMap<>();
        params.put("phone", getPhone());
        params.put("code", code);
        params.put("nonce_str", mNoncestr);
        // Only the SHA-1 hash of the trimmed password is sent; the plain value is kept in pwd for
        // the login that follows.
        params.put("password", SHA1Util.shaEncrypt(pwd));
        NetRequest.post()
                .url(HttpUrl.REGISTER)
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
                            int status = new JSONObject(result).getInt("status");
                            if (status == 200) {
                                // A 200 status logs in at once with the stripped phone and the
                                // unhashed password, which login() hashes again for its own
                                // request. Any other status hands the raw response body to
                                // LoginUtil.login.
                                login(getPhone(), pwd);
                            } else {
                                LoginUtil.login(RegisterActivity.this, result);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // This dismiss runs after login() has already been called and has shown
                        // its own progress dialog.
                        dismissProgressDialog();
                    }

                    @Override
                    public void onFailed(NetResponse netResponse) {
                        ToastUtil.showToast(RegisterActivity.this, R.string.error_msg);
                        dismissProgressDialog();
                    }
                });
    }

    /**
     * Same request and token handling as the login screen's login, without the empty-field checks
     * and without the device id reset. phone arrives already stripped of spaces.
     */
    private void login(String phone, final String pwd) {
        showProgressDialog(getString(R.string.dialog_login));

        NetUtil.checkNetwork(this);

        Map<String, String> params = new HashMap<>();

        params.put("phone", phone);
        params.put("password", SHA1Util.shaEncrypt(pwd));
        NetRequest.post()
                .url(HttpUrl.LOGIN)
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
                            int status = new JSONObject(r).getInt("status");
                            // status and message must both exist, and on 200 so must user.token.
                            // Any missing field throws into the catch, which only prints it.
                            String message = new JSONObject(r).getString("message");
                            if (status == 200) {
                                String token = new JSONObject(r).getJSONObject("user").getString("token");
                                MyPreference myPreference = MyPreference.getInstance(getApplicationContext());
                                // The token has to be stored before bindDevice, which reads it
                                // back for the Authorization header.
                                myPreference.putToken(token);
                                myPreference.putPwd(pwd);
                                bindDevice(pwd);
                            } else {
                                ToastUtil.showToast(RegisterActivity.this, message);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        dismissProgressDialog();
                    }

                    @Override
                    public void onFailed(NetResponse netResponse) {
                        ToastUtil.showToast(RegisterActivity.this, R.string.error_msg);
                        dismissProgressDialog();
                    }
                });
    }

    /**
     * Unlike the login screen, the push-token PUT is sent whether or not a device token is stored,
     * and the log call runs only when it is empty. Home opens only on status 200. Other statuses
     * show the server message, parse errors are only printed, and the user stays on this screen.
     */
    private void bindDevice(String pwd) {
        String deviceToken = MyPreference.getInstance(this).getDeviceToken();
        if (deviceToken.equals("")) {
            LogUtil.d("deviceToken" + deviceToken);
        }
        Map<String, String> params = new HashMap<>();
        params.put("action", "ack");
        params.put("platform","android");
        params.put("push_token", deviceToken);
        NetRequest.put()
                .url(HttpUrl.PUSH_TOKEN)
                .addHeader("Content-Type", "application/json")
                .addHeader("Authorization", "Bearer " + MyPreference.getInstance(this).getToken())
                .jsonObject(params)
                .build()
                .connTimeOut(10000L)
                .readTimeOut(10000L)
                .execute(new NetResponseListener() {
                    @Override
                    public void onSuccess(NetResponse netResponse) {
                        String r = netResponse.getResult().toString();
                        try {
                            int status = new JSONObject(r).getInt("status");
                            if (status == 200) {
                                finish();
                                UIHelper.showHome(RegisterActivity.this);
                            } else {
                                ToastUtil.showToast(RegisterActivity.this, new JSONObject(r).getString("message"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailed(NetResponse netResponse) {
                        ToastUtil.showToast(RegisterActivity.this, R.string.error_msg);
                    }
                });
    }


    @Override
    public void onClick(View view) {
        // Taps from the code button, eye icon and register button all arrive here and are told
        // apart by view id.
        switch (view.getId()) {
            case R.id.code_btn://发送验证码
                sendCode();
                break;
            case R.id.visible_btn://显示密码
                setVisible();
                break;
            case R.id.register_btn://注册
                register();
                break;
        }
    }
}
