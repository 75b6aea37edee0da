/*
 * Shows the user's profile and lets them rename themselves or log out. Profile data arrive as a
 * JSON string in the content Intent extra and are parsed with fastjson into a User for the avatar,
 * name and phone. Renaming PUTs the new name to CHANGE_NAME and updates the label only on a 200
 * reply. Logging out POSTs to LOGOUT; on a 200 reply it overwrites the stored credentials, opens
 * the login page and pops the activity stack.
 */
package com.velviria.jusgo.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.velviria.jusgo.R;
import com.velviria.jusgo.http.HttpUrl;
import com.velviria.jusgo.http.okhttp.NetRequest;
import com.velviria.jusgo.http.okhttp.callback.NetResponse;
import com.velviria.jusgo.http.okhttp.callback.NetResponseListener;
import com.velviria.jusgo.http.okhttp.utils.MyPreference;
import com.velviria.jusgo.manager.ActivityManager;
import com.velviria.jusgo.manager.UIHelper;
import com.velviria.jusgo.model.User;
import com.velviria.jusgo.util.LoginUtil;
import com.velviria.jusgo.util.NetUtil;
import com.velviria.jusgo.util.StringUtil;
import com.velviria.jusgo.util.ToastUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import de.hdodenhof.circleimageview.CircleImageView;

public class UserCenterActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Shows the current name, which is updated from the edit box only after the server confirms
     * the change.
     */
    private TextView mNameTv;
    private EditText mNameEt;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_center);
        initTop();
        initView();
    }

    private void initView() {
        mTitletv.setText("个人中心");
        mBackImg.setVisibility(View.VISIBLE);
        mBackImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        mNameTv = findViewById(R.id.user_name_tv);
        mNameEt = findViewById(R.id.user_name_et);
        findViewById(R.id.change_name_btn).setOnClickListener(this);
        findViewById(R.id.logout_btn).setOnClickListener(this);

        String content = getIntent().getStringExtra("content");
        // Without the extra, the profile views keep their layout contents; nothing is fetched
        // here.
        if (!StringUtil.isEmpty(content)) {
            User user = com.alibaba.fastjson.JSONObject.parseObject(content, User.class);
            // Glide loads user.getPortrait() asynchronously into the circular image view.
            Glide.with(this).load(user.getPortrait()).into((CircleImageView) findViewById(R.id.user_head_img));
            mNameTv.setText(user.getName());
            ((TextView) findViewById(R.id.user_phone_tv)).setText(user.getPhone());
        }
    }

    private void changeName() {
        // Declared final so the callback can copy it into the label after a successful reply.
        final String name = mNameEt.getText().toString().trim();
        if (StringUtil.isEmpty(name)) {
            ToastUtil.showToast(this, "名称不能为空");
            return;
        }
        NetUtil.checkNetwork(this);
        showProgressDialog(getString(R.string.dialog_change_name));
        // The body holds only the name; the only other user-specific data in the request is the
        // Bearer token header.
        Map<String, String> params = new HashMap<>();
        params.put("name", name);
        NetRequest.put()
                .url(HttpUrl.CHANGE_NAME)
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
                        try {
                            if (new JSONObject(result).getInt("status") == 200) {
                                // The label takes the submitted name, not a value echoed back by
                                // the server.
                                mNameTv.setText(name);
                                ToastUtil.showToast(UserCenterActivity.this, "修改成功");
                            } else {
                                LoginUtil.login(UserCenterActivity.this, result);
                            }
                        } catch (Exception e) {
                            ToastUtil.showToast(UserCenterActivity.this, "修改失败");
                            e.printStackTrace();
                        }
                        dismissProgressDialog();
                    }

                    @Override
                    public void onFailed(NetResponse netResponse) {
                        ToastUtil.showToast(UserCenterActivity.this, R.string.error_msg);
                        dismissProgressDialog();
                    }
                });
    }

    private void logout() {
        NetUtil.checkNetwork(this);
        showProgressDialog(getString(R.string.dialog_search));
        // A POST with headers only and no body; the token sent is the one currently stored in
        // MyPreference.
        NetRequest.post()
                .url(HttpUrl.LOGOUT)
                .addHeader("Content-Type", "application/json")
                .addHeader("Authorization", "Bearer " + MyPreference.getInstance(this).getToken())
                .build()
                .connTimeOut(10000L)
                .readTimeOut(10000L)
                .execute(new NetResponseListener() {
                    @Override
                    public void onSuccess(NetResponse netResponse) {
                        String result = netResponse.getResult().toString();
                        // Dismissed first, because on success this activity is finished shortly
                        // afterwards.
                        dismissProgressDialog();
                        try {
                            if (new JSONObject(result).getInt("status") == 200) {
                                MyPreference myPreference = MyPreference.getInstance(getApplicationContext());
                                // Token and password are overwritten in MyPreference, so the
                                // stored credentials no longer hold the old values.
                                myPreference.putToken("");
                                myPreference.putPwd("");
                                // Login is opened first; then ActivityManager.popAllActivity is
                                // given this activity, and this page finishes as well.
                                UIHelper.showLogin(UserCenterActivity.this);
                                ActivityManager.getScreenManager().popAllActivity(UserCenterActivity.this);
                                finish();
                            } else {
                                LoginUtil.login(UserCenterActivity.this, result);
                            }
                        } catch (Exception e) {
                            // Parse errors here are only logged, with no toast, unlike in the
                            // rename path.
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailed(NetResponse netResponse) {
                        // A transport failure leaves the user logged in locally, with the stored
                        // token and password unchanged.
                        ToastUtil.showToast(UserCenterActivity.this, R.string.error_msg);
                        dismissProgressDialog();
                    }
                });
    }

    @Override
    public void onClick(View view) {
        // Only the rename and logout buttons use this listener; the back arrow has its own.
        switch (view.getId()) {
            case R.id.change_name_btn:
                changeName();
                break;
            case R.id.logout_btn:
                logout();
                break;
        }
    }
}
