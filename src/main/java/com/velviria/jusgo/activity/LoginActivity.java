/*
 * Signs a user in with a phone number and password, then registers the device's push token before
 * opening the home screen. initView goes straight to home when a token is already stored.
 * Otherwise two text watchers space the phone as 3-4-4 digits and switch the login button between
 * its disabled and enabled styles. login() posts the phone without spaces and a SHA-1 hash of the
 * password; a 200 status stores the returned token and password and calls bindDevice(). A double
 * back press within two seconds closes every activity and exits.
 */
package com.velviria.jusgo.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.velviria.jusgo.R;
import com.velviria.jusgo.http.HttpUrl;
import com.velviria.jusgo.http.okhttp.NetRequest;
import com.velviria.jusgo.http.okhttp.callback.NetResponse;
import com.velviria.jusgo.http.okhttp.callback.NetResponseListener;
import com.velviria.jusgo.http.okhttp.utils.MyPreference;
import com.velviria.jusgo.manager.ActivityManager;
import com.velviria.jusgo.manager.UIHelper;
import com.velviria.jusgo.util.LogUtil;
import com.velviria.jusgo.util.NetUtil;
import com.velviria.jusgo.util.SHA1Util;
import com.velviria.jusgo.util.StringUtil;
import com.velviria.jusgo.util.ToastUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener {
    private EditText mPhoneEt, mPwdEt;
    private ImageView mVisibleImg;
    private Button mLoginBtn;
    /**
     * False means the next tap on the eye icon shows the password as plain text; setVisible flips
     * it on every tap.
     */
    private boolean isVisible = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        initView();
    }

    private void initView() {
        // A stored token means an earlier login succeeded, so home opens and this activity
        // finishes. finish() only schedules the close, so the view setup below still runs.
        if (!StringUtil.isEmpty(MyPreference.getInstance(this).getToken())) {
            UIHelper.showHome(this);
            finish();
        }
        mPhoneEt= findViewById(R.id.phone_et);
        mPwdEt= findViewById(R.id.pwd_et);
        mVisibleImg= findViewById(R.id.visible_btn);
        mVisibleImg.setOnClickListener(this);
        findViewById(R.id.register_btn).setOnClickListener(this);
        findViewById(R.id.forget_pwd_tv).setOnClickListener(this);
        mLoginBtn= findViewById(R.id.login_btn);
        // The button starts disabled with the input-style background; only the two watchers below
        // move it to the enabled style.
        mLoginBtn.setEnabled(false);
        mLoginBtn.setBackground(ContextCompat.getDrawable(LoginActivity.this, R.drawable.ic_text_input));
        mLoginBtn.setTextColor(ContextCompat.getColor(LoginActivity.this, R.color.color_text));
        mLoginBtn.setOnClickListener(this);
        mPwdEt.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                // The enabled style needs a non-empty password and a non-empty trimmed phone.
                // Unlike the phone watcher, this path does not require the 13-character formatted
                // length.
                String phone = mPhoneEt.getText().toString().trim();
                if (s.length() == 0||StringUtil.isEmpty(phone)) {
                    mLoginBtn.setEnabled(false);
                    mLoginBtn.setBackground(ContextCompat.getDrawable(LoginActivity.this, R.drawable.ic_text_input));
                    mLoginBtn.setTextColor(ContextCompat.getColor(LoginActivity.this, R.color.color_text));
                }else {
                    mLoginBtn.setEnabled(true);
                    mLoginBtn.setBackground(ContextCompat.getDrawable(LoginActivity.this, R.drawable.ic_button_bg));
                    mLoginBtn.setTextColor(ContextCompat.getColor(LoginActivity.this, R.color.color_white));
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        mPhoneEt.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                // The block only runs for non-empty text. It rebuilds the text, keeping spaces
                // only at positions 3 and 8 and dropping all others. Whenever the builder reaches
                // length 4 or 9 with a digit last, a space is inserted before that digit.
                if (s != null && s.length() != 0) {
                    // Format the phone number as "xxx xxxx xxxx"
                    int index = 0;
                    StringBuilder sb = new StringBuilder();
                    while (index < s.length()) {
                        // A space at index 3 or 8 is already where the 3-4-4 format puts one, so
                        // it is kept; any other space is skipped.
                        if (index != 3 && index != 8 && s.charAt(index) == ' ') {
                            index++;
                            continue;
                        }

                        sb.append(s.charAt(index));

                        if ((sb.length() == 4 || sb.length() == 9)
                                && sb.charAt(sb.length() - 1) != ' ') {
                            // Example: appending the fourth digit of 13800138000 gives 1380, which
                            // becomes 138 0. Later, 138 00138 (length 9) becomes 138 0013 8.
                            sb.insert(sb.length() - 1, ' ');
                        }
                        index++;
                    }
                    if (!TextUtils.isEmpty(sb.toString().trim())) {

                    }
                    // setText re-enters this watcher with the formatted text. That pass rebuilds
                    // the same string, the equality test fails, and the recursion stops after one
                    // level. The cursor is moved to the end because setText otherwise leaves it at
                    // the start.
                    if (!TextUtils.isEmpty(sb.toString().trim()) && !sb.toString().equals(s.toString())) {
                        mPhoneEt.setText(sb.toString());
                        mPhoneEt.setSelection(sb.length());
                    }
                    String pwd = mPwdEt.getText().toString().trim();
                    // 13 is 11 digits plus the two inserted spaces, as in 138 0013 8000; a shorter
                    // number or an empty password gives the disabled style.
                    if (s.length() == 13&&!StringUtil.isEmpty(pwd)) {
                        mLoginBtn.setEnabled(true);
                        mLoginBtn.setBackground(ContextCompat.getDrawable(LoginActivity.this, R.drawable.ic_button_bg));
                        mLoginBtn.setTextColor(ContextCompat.getColor(LoginActivity.this, R.color.color_white));
                    } else {
                        mLoginBtn.setEnabled(false);
                        mLoginBtn.setBackground(ContextCompat.getDrawable(LoginActivity.this, R.drawable.ic_text_input));
                        mLoginBtn.setTextColor(ContextCompat.getColor(LoginActivity.this, R.color.color_text));
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    /**
     * Checks run phone first, then password, and the first empty one shows a toast and returns.
     * The password is trimmed before hashing, so leading or trailing spaces are never part of what
     * is sent.
     */
    private void login() {
        String phone = getPhone();
        final String pwd = mPwdEt.getText().toString().trim();
        if (StringUtil.isEmpty(phone)) {
            ToastUtil.showToast(this, "请输入账号");
            return;
        }
        if (StringUtil.isEmpty(pwd)) {
            ToastUtil.showToast(this, "请输入密码");
            return;
        }

        showProgressDialog(getString(R.string.dialog_login));

        NetUtil.checkNetwork(this);

        Map<String, String> params = new HashMap<>();

        params.put("phone", phone);
        // Only the SHA1Util.shaEncrypt result of the password is sent; the trimmed plain password
        // is what gets stored after a successful login.
        params.put("password", SHA1Util.shaEncrypt(pwd));
        // Connect and read timeouts are both 10000 ms. onFailed shows the generic error string and
        // closes the progress dialog.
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
                            // status and message must both exist, and on 200 so must user.token. A
                            // missing field throws JSONException, which the catch turns into a
                            // toast of the exception text.
                            int status = new JSONObject(r).getInt("status");
                            String message = new JSONObject(r).getString("message");
                            if (status == 200) {
                                MyPreference.getInstance(LoginActivity.this).putDeviceId(-1);

                                String token = new JSONObject(r).getJSONObject("user").getString("token");

                                MyPreference myPreference = MyPreference.getInstance(getApplicationContext());
                                // The token must be saved before bindDevice runs, because
                                // bindDevice reads it back for its Bearer header. It is also what
                                // initView checks on the next launch.
                                myPreference.putToken(token);
                                myPreference.putPwd(pwd);
                                bindDevice(pwd);
                            } else {
                                ToastUtil.showToast(LoginActivity.this, message);
                            }
                        } catch (Exception e) {
                            ToastUtil.showToast(LoginActivity.this, e.getMessage());
                            e.printStackTrace();
                        }
                        // This runs on every path through onSuccess, including error statuses and
                        // parse failures. The dialog therefore closes while bindDevice's request
                        // may still be in flight.
                        dismissProgressDialog();
                    }

                    @Override
                    public void onFailed(NetResponse netResponse) {
                        ToastUtil.showToast(LoginActivity.this, R.string.error_msg);
                        dismissProgressDialog();
                    }
                });
    }

    /**
     * An empty stored device token means nothing to register, so home opens at once. Otherwise a
     * PUT to PUSH_TOKEN, authorized with the saved login token, must return status 200 before home
     * opens. On any other status or a failed request the user stays here with a toast, although
     * the login token is already saved.
     */
    private void bindDevice(String pwd) {
        String deviceToken = MyPreference.getInstance(LoginActivity.this).getDeviceToken();
        if (!deviceToken.equals("")) {
            LogUtil.d("deviceToken" + deviceToken);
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
                                    UIHelper.showHome(LoginActivity.this);
                                } else {
                                    ToastUtil.showToast(LoginActivity.this, new JSONObject(r).getString("message"));
                                }
                            } catch (Exception e) {
                                // A parse error is only printed, so the user stays on this screen
                                // without any message.
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailed(NetResponse netResponse) {
                            ToastUtil.showToast(LoginActivity.this, R.string.error_msg);
                        }
                    });
        } else {
            finish();
            UIHelper.showHome(this);
        }
    }

    /**
     * Each call flips isVisible. HideReturnsTransformationMethod shows the characters,
     * PasswordTransformationMethod masks them, and the icon is swapped to match.
     */
    private void setVisible() {
        isVisible = !isVisible;
        if (isVisible) {
            mVisibleImg.setImageDrawable(ContextCompat.getDrawable(LoginActivity.this,R.drawable.ic_login_invisible));
            mPwdEt.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        } else {
            mVisibleImg.setImageDrawable(ContextCompat.getDrawable(LoginActivity.this,R.drawable.ic_login_visible));
            mPwdEt.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
    }

    /**
     * Removes every whitespace character, so 138 0013 8000 becomes 13800138000. This is the form
     * sent to the server.
     */
    public String getPhone() {
        String str = mPhoneEt.getText().toString();
        return replaceBlank(str);
    }

    private String replaceBlank(String str) {
        String dest = "";
        if (str != null) {
            // \\s* also matches the empty string, where replacing with an empty string changes
            // nothing. The net effect is that all whitespace is removed; a null input yields an
            // empty string.
            Pattern p = Pattern.compile("\\s*|\t|\r|\n");
            Matcher m = p.matcher(str);
            dest = m.replaceAll("");
        }
        return dest;
    }

    /**
     * Time of the last back press that showed the exit prompt. It starts at 0, so the first press
     * after launch always only shows the prompt.
     */
    private long mExitTime;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first down event of a back press counts; key repeats from holding it are
        // ignored. Example: presses at 10000 ms and 11500 ms are 1500 ms apart, inside the 2000 ms
        // window, so the second one pops every activity and ends the process. A later press only
        // re-arms the prompt.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
            if ((System.currentTimeMillis() - mExitTime) > 2000) {
                mExitTime = System.currentTimeMillis();
                ToastUtil.showToast(this, "再按一次退出程序");
            } else {
                ActivityManager.getScreenManager().popAllActivity(LoginActivity.this);
                System.exit(0);
            }
            return true;
        }

        // Other keys return false without calling super.onKeyDown.
        return false;
    }

    @Override
    public void onClick(View view) {
        // Taps from the eye icon, forgot-password link, register button and login button all
        // arrive here and are told apart by view id.
        switch (view.getId()) {
            case R.id.visible_btn://显示密码
                setVisible();
                break;
            case R.id.forget_pwd_tv://忘记密码
                UIHelper.showForgetPwd(LoginActivity.this);
                break;
            case R.id.register_btn://注册
                UIHelper.showRegister(LoginActivity.this);
                break;
            case R.id.login_btn://登录
                login();
                break;
        }
    }
}
