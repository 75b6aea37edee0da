/*
 * Sends the text typed into the content field to the feedback endpoint as a POST with a JSON body
 * and the stored bearer token. The button click runs feedback, which reads the field without
 * trimming or checking it. A 200 status shows a success toast. Any other status passes the
 * response to LoginUtil.login, and a transport failure shows the shared error string.
 */
package com.velviria.jusgo.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.EditText;

import com.velviria.jusgo.R;
import com.velviria.jusgo.http.HttpUrl;
import com.velviria.jusgo.http.okhttp.NetRequest;
import com.velviria.jusgo.http.okhttp.callback.NetResponse;
import com.velviria.jusgo.http.okhttp.callback.NetResponseListener;
import com.velviria.jusgo.http.okhttp.utils.MyPreference;
import com.velviria.jusgo.util.LoginUtil;
import com.velviria.jusgo.util.NetUtil;
import com.velviria.jusgo.util.ToastUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FeedbackActivity extends BaseActivity {
    private EditText mContentEt;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        initTop();
        initView();
    }

    private void initView(){
        mContentEt = findViewById(R.id.content_tv);
        mTitletv.setText("APP问题反馈");

        mBackImg.setVisibility(View.VISIBLE);
        mBackImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Each tap sends a new request; nothing here blocks repeat taps.
        findViewById(R.id.feedback_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                feedback();
            }
        });
    }

    private void feedback(){
        NetUtil.checkNetwork(this);
        // The text is sent as typed, so empty or whitespace-only content is posted too.
        String content = mContentEt.getText().toString();

        Map<String,String> params = new HashMap<>();
        // The body is a single-key JSON object {content}.
        params.put("content",content);

        NetRequest.post()
                .url(HttpUrl.USER_FEEDBACK)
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
                        try{
                            // Only an exact status of 200 counts as success, read from the
                            // response's string form.
                            if (new JSONObject(result).getInt("status")==200){
                                ToastUtil.showToast(FeedbackActivity.this,"提交成功");
                            }else{
                                dismissProgressDialog();
                                LoginUtil.login(FeedbackActivity.this,result);
                            }
                        }catch (Exception e){
                            // A parse failure or a missing status key ends here with the failure
                            // toast.
                            ToastUtil.showToast(FeedbackActivity.this,"操作失败");
                            e.printStackTrace();
                            dismissProgressDialog();
                        }
                    }

                    @Override
                    public void onFailed(NetResponse netResponse) {
                        ToastUtil.showToast(FeedbackActivity.this,R.string.error_msg);
                        dismissProgressDialog();
                    }
                });
    }
}
