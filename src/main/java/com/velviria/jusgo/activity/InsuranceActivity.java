/*
 * Lets the user pick one insurance price plan and pay for it. Plans are fetched once when the page
 * opens into mPrices, alongside mCheckList, which holds one flag per plan for the adapter to
 * display. Tapping a plan rebuilds the flags so that at most one is true. pay then sends the
 * chosen plan id with the stored device id to DEVICE_RECHARGE.
 */
package com.velviria.jusgo.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.velviria.jusgo.R;
import com.velviria.jusgo.adapter.InsuranceAdapter;
import com.velviria.jusgo.http.HttpUrl;
import com.velviria.jusgo.http.okhttp.NetRequest;
import com.velviria.jusgo.http.okhttp.callback.NetResponse;
import com.velviria.jusgo.http.okhttp.callback.NetResponseListener;
import com.velviria.jusgo.http.okhttp.utils.MyPreference;
import com.velviria.jusgo.model.Price;
import com.velviria.jusgo.util.LoginUtil;
import com.velviria.jusgo.util.NetUtil;
import com.velviria.jusgo.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class InsuranceActivity extends BaseActivity {
    private RecyclerView mInsuranceRv;
    private InsuranceAdapter mAdapter;
    /**
     * Plans parsed from the prices array with fastjson; index i here matches index i in
     * mCheckList.
     */
    private List<Price> mPrices = new ArrayList<>();
    /**
     * Selection flags, the same length as mPrices once prices have loaded. The list is empty
     * before that, so pay finds no selection.
     */
    private List<Boolean> mCheckList = new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_insurance);
        initTop();
        initView();
        getPrice();
    }

    private void initView() {
        mTitletv.setText("购买保险");
        mBackImg.setVisibility(View.VISIBLE);
        mBackImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        mInsuranceRv = findViewById(R.id.insurance_rv);
        mInsuranceRv.setLayoutManager(new LinearLayoutManager(this));
        findViewById(R.id.pay_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pay();
            }
        });
    }

    private void getPrice() {
        NetUtil.checkNetwork(this);
        showProgressDialog(getString(R.string.dialog_search));
        // An authorised GET with the Bearer token, no body and 10-second timeouts.
        NetRequest.get()
                .url(HttpUrl.GET_PRICE)
                .addHeader("Content-Type", "application/json")
                .addHeader("Authorization", "Bearer " + MyPreference.getInstance(this).getToken())
                .build()
                .connTimeOut(10000L)
                .readTimeOut(10000L)
                .execute(new NetResponseListener() {
                    @Override
                    public void onSuccess(NetResponse netResponse) {
                        String result = netResponse.getResult().toString();
                        try {
                            JSONObject json = new JSONObject(result);
                            if (json.getInt("status") == 200) {
                                // fastjson parses the array's text into Price objects, while the
                                // outer reply is read with org.json.
                                mPrices = com.alibaba.fastjson.JSONObject.parseArray(json.getJSONArray("prices").toString(), Price.class);
                                // Fresh all-false flags, one per plan, so no plan is preselected.
                                mCheckList = new ArrayList<>();
                                for (int i = 0; i < mPrices.size(); i++) {
                                    mCheckList.add(false);
                                }
                                showPrices();
                            } else {
                                // Non-200 statuses leave the lists as they were and pass the raw
                                // body to LoginUtil.login.
                                LoginUtil.login(InsuranceActivity.this, result);
                            }
                        } catch (Exception e) {
                            ToastUtil.showToast(InsuranceActivity.this, "获取失败");
                            e.printStackTrace();
                        }
                        dismissProgressDialog();
                    }

                    @Override
                    public void onFailed(NetResponse netResponse) {
                        // On a transport failure the user sees a generic error toast and the lists
                        // stay unchanged.
                        ToastUtil.showToast(InsuranceActivity.this, R.string.error_msg);
                        dismissProgressDialog();
                    }
                });
    }

    private void showPrices() {
        // A new adapter is built on each load because both lists are replaced rather than changed
        // in place.
        mAdapter = new InsuranceAdapter(this, mPrices, mCheckList);
        mAdapter.setOnItemListener(new InsuranceAdapter.OnItemClickListener() {
            @Override
            public void setOnItemClick(int position, boolean data) {
                // Rebuilds the flags so that only the tapped row can be selected. Example: with
                // three plans, tapping position 1 with data true gives false, true, false. With
                // data false every flag is false, and pay will ask for a choice again.
                mCheckList = new ArrayList<>();
                for (int i = 0; i < mPrices.size(); i++) {
                    mCheckList.add(i == position && data);
                }
                mAdapter.setDataChanged(mCheckList);
            }
        });
        mInsuranceRv.setAdapter(mAdapter);
    }

    private void pay() {
        // indexOf returns the first true flag, or -1 if there is none; the single-select rebuild
        // keeps at most one flag true.
        int index = mCheckList.indexOf(true);
        if (index < 0) {
            ToastUtil.showToast(this, "请选择套餐");
            return;
        }
        NetUtil.checkNetwork(this);
        showProgressDialog(getString(R.string.dialog_search));
        Map<String, Object> params = new HashMap<>();
        // The target bike comes from MyPreference.getDeviceId, not from anything on this screen.
        params.put("bike_id", MyPreference.getInstance(this).getDeviceId());
        // mPrices and mCheckList share indexes, so the flag's position picks the plan.
        params.put("price_id", mPrices.get(index).getId());
        NetRequest.post()
                .url(HttpUrl.DEVICE_RECHARGE)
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
                            // 非 200（如未支付）由 LoginUtil 提示服务器消息
                            if (new JSONObject(result).getInt("status") == 200) {
                                // Success only shows a toast; the page stays open and the
                                // selection remains.
                                ToastUtil.showToast(InsuranceActivity.this, "支付成功");
                            } else {
                                LoginUtil.login(InsuranceActivity.this, result);
                            }
                        } catch (Exception e) {
                            // Also reached when the reply is not JSON or lacks an integer status.
                            ToastUtil.showToast(InsuranceActivity.this, "支付失败");
                            e.printStackTrace();
                        }
                        dismissProgressDialog();
                    }

                    @Override
                    public void onFailed(NetResponse netResponse) {
                        ToastUtil.showToast(InsuranceActivity.this, R.string.error_msg);
                        dismissProgressDialog();
                    }
                });
    }
}
