/*
 * Shows the signed-in user's profile and current bike on a page, and sends taps on its rows to
 * other screens. getUser and getBikes each show a shared loading dialog and call an authorised
 * REST endpoint with the stored bearer token. A status of 200 updates state: the user JSON goes
 * into mJson and mUser and is drawn by setData. The bike list replaces the local LitePal Bike
 * table and is drawn by showBikes. Any other status hands the raw body to LoginUtil.login.
 * onResume refreshes the user and redraws bikes from the local table.
 */
package com.velviria.jusgo.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.velviria.jusgo.R;
import com.velviria.jusgo.http.HttpUrl;
import com.velviria.jusgo.http.okhttp.NetRequest;
import com.velviria.jusgo.http.okhttp.callback.NetResponse;
import com.velviria.jusgo.http.okhttp.callback.NetResponseListener;
import com.velviria.jusgo.http.okhttp.utils.MyPreference;
import com.velviria.jusgo.manager.UIHelper;
import com.velviria.jusgo.model.Bike;
import com.velviria.jusgo.model.User;
import com.velviria.jusgo.util.LogUtil;
import com.velviria.jusgo.util.LoginUtil;
import com.velviria.jusgo.util.NetUtil;
import com.velviria.jusgo.util.ToastUtil;
import com.velviria.jusgo.view.LoadingDialog;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

public class UserFrag extends Fragment implements View.OnClickListener{
    /**
     * One dialog is shared by both requests. Null means none exists, and showProgressDialog builds
     * a new one only in that case.
     */
    private Dialog progDialog = null;

    private TextView mNameTv, mPhoneTv, mBikeNameTv, mBikeTimeTv;
    private CircleImageView mHeadImg;
    private LinearLayout mBikeLayout;

    private View mRootView;
    private boolean isViewCreated;    // 界面是否已创建完成
    private boolean isUIVisible;      // 是否可见状态

    private User mUser;  // 当前用户信息
    /**
     * Starts empty so showBikes can call size() before any load. getBikes and onResume replace the
     * list object rather than editing it.
     */
    private List<Bike> mBikes = new ArrayList<>();

    // 创建实例
    public static UserFrag newInstance() {
        Bundle args = new Bundle();
        UserFrag fragment = new UserFrag();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept in mRootView and returned again on later calls instead of
        // inflating a second copy.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.frag_user, container, false);
        }
        // The view is marked as created before lazyLoad runs, so a visibility hint that arrived
        // earlier can trigger the bike fetch now.
        this.isViewCreated = true;
        lazyLoad();
        return mRootView;
    }

    /**
     * When the page becomes visible the flag is set and lazyLoad runs, but it fetches only if the
     * view already exists.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            isUIVisible = true;
            lazyLoad();
        } else {
            isUIVisible = false;
        }
    }

    /**
     * Fetches bikes only when both flags are set, then clears isUIVisible. A later onCreateView
     * call therefore does not fetch again until the page is shown again.
     */
    private void lazyLoad() {
        if(isViewCreated && isUIVisible) {
            getBikes();
            isUIVisible = false;
        }
    }

    /**
     * initView must run before getBikes, because showBikes, reached from the bike callback, writes
     * into the views that initView looks up.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView();
        getBikes();
    }

    /**
     * Each resume requests the user profile again. It also redraws the bike row at once from the
     * local Bike table, so the row shows the last saved list without waiting for the network.
     */
    @Override
    public void onResume() {
        super.onResume();
        getUser();
        mBikes = DataSupport.findAll(Bike.class);
        showBikes();
    }

    /**
     * Raw user JSON from the last successful getUser. onClick passes it to the user center, so it
     * is null until one request has succeeded.
     */
    private String mJson;

    /**
     * 初始化view
     */
    private void initView() {
        // Views are looked up through the host activity rather than mRootView. Every id here,
        // including the title bar's iv_add and tv_title_dd, must be in the activity's current view
        // tree.
        getActivity().findViewById(R.id.iv_add).setVisibility(View.INVISIBLE);
        ((TextView) getActivity().findViewById(R.id.tv_title_dd)).setText("我的");
        mHeadImg = getActivity().findViewById(R.id.head_img);
        mNameTv = getActivity().findViewById(R.id.tv_name);
        mPhoneTv = getActivity().findViewById(R.id.tv_phone);
        mBikeNameTv = getActivity().findViewById(R.id.device_name_tv);
        mBikeTimeTv = getActivity().findViewById(R.id.device_time_tv);
        mBikeLayout = getActivity().findViewById(R.id.layout_current_bike);
        getActivity().findViewById(R.id.user_layout).setOnClickListener(this);
        getActivity().findViewById(R.id.layout_feedback).setOnClickListener(this);
        getActivity().findViewById(R.id.layout_about).setOnClickListener(this);
        getActivity().findViewById(R.id.all_tv).setOnClickListener(this);
        mBikeLayout.setOnClickListener(this);

    }

    /**
     * 获得用户信息
     */
    private void getUser() {
        NetUtil.checkNetwork(getActivity());
        showProgressDialog(getString(R.string.dialog_search));
        // Both timeouts are 10000 ms, and the Authorization header carries the token saved in
        // MyPreference.
        NetRequest.get().url(HttpUrl.SEARCH_USER)
                .addHeader("Content-Type", "application/json")
                .addHeader("Authorization", "Bearer " + MyPreference.getInstance(getActivity()).getToken())
                .build().connTimeOut(10000).readTimeOut(10000)
                .execute(new NetResponseListener() {
                    @Override
                    public void onSuccess(final NetResponse netResponse) {
                        // JSON parsing and the fastjson conversion run on a new worker thread.
                        // Only setData is posted back to the UI thread, because it touches views.
                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                String result = netResponse.getResult().toString();
                                LogUtil.d("user:" + result);
                                try {
                                    // Any status other than 200 is passed to LoginUtil.login with
                                    // the whole response body.
                                    int status = new JSONObject(result).getInt("status");
                                    if(status == 200) {
                                        JSONObject json = new JSONObject(result).getJSONObject("user");
                                        mJson = json.toString();
                                        mUser = com.alibaba.fastjson.JSONObject.parseObject(mJson, User.class);
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                setData();
                                            }
                                        });
                                    }else{
                                        LoginUtil.login(getActivity(), result);
                                    }
                                } catch (Exception e) {
                                    // A parse error only prints the stack trace, and the screen
                                    // keeps what it showed before.
                                    e.printStackTrace();
                                }
                            }
                        });
                        thread.start();
                        // Runs right after the worker starts, so the dialog closes without waiting
                        // for parsing to finish.
                        dismissProgressDialog();
                    }

                    @Override
                    public void onFailed(NetResponse netResponse) {
                        ToastUtil.showToast(getActivity(), R.string.error_msg);
                        dismissProgressDialog();
                    }
                });
    }

    /**
     * 获取车辆列表
     */
    private void getBikes() {
        Log.w("getBikes", "开始请求车辆列表");
        NetUtil.checkNetwork(getActivity());
        showProgressDialog(getString(R.string.dialog_search));
        NetRequest.get().url(HttpUrl.SEARCH_DEVICES)
                .addHeader("Content-Type", "application/json")
                .addHeader("Authorization", "Bearer " + MyPreference.getInstance(getActivity()).getToken())
                .build().connTimeOut(10000).readTimeOut(10000)
                .execute(new NetResponseListener() {
                    @Override
                    public void onSuccess(final NetResponse netResponse) {
                        String result = netResponse.getResult().toString();
                        Log.w("getBikes", "bikes:" + result);
                        try {
                            int status = new JSONObject(result).getInt("status");
                            if (status == 200) {
                                JSONArray json = new JSONObject(result).getJSONArray("bikes");
                                // Only a 200 status clears the Bike table. The delete runs before
                                // saveAll, so the table ends up holding just the latest server
                                // list.
                                DataSupport.deleteAll(Bike.class);
                                mBikes = com.alibaba.fastjson.JSONObject.parseArray(json.toString(), Bike.class);
                                for(Bike bike : mBikes){
                                    // showBikes and onClick look up bikes by bike_id, so each
                                    // server id is copied into that field before the rows are
                                    // saved.
                                    bike.setBike_id(bike.getId());
                                }
                                DataSupport.saveAll(mBikes);
                                showBikes();
                            } else {
                                LoginUtil.login(getActivity(), result);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Reached on every success response, including non-200 statuses and parse
                        // errors.
                        dismissProgressDialog();
                    }

                    @Override
                    public void onFailed(NetResponse netResponse) {
                        ToastUtil.showToast(getActivity(), R.string.error_msg);
                        dismissProgressDialog();
                    }
                });
    }

    private Bike mBike;

    // 显示车辆信息
    private void showBikes() {
        if (mBikes.size() > 0) {
            mBikeLayout.setVisibility(View.VISIBLE);
            // Prefers the stored bike whose bike_id equals the device id saved in MyPreference,
            // and falls back to the first bike in mBikes. For example, with a saved id of 5 and a
            // row with bike_id 5, that row is shown; with no match, mBikes.get(0) is shown.
            int bikeid = MyPreference.getInstance(getActivity()).getDeviceId();
            List<Bike> bikeresult = DataSupport.where("bike_id = ?", String.valueOf(bikeid)).find(Bike.class);
            if (bikeresult.size() > 0) {
                mBike = bikeresult.get(0);
            } else {
                mBike = mBikes.get(0);
            }
            mBikeNameTv.setText(mBike.getName());
            mBikeTimeTv.setText("剩余保护时间：" + mBike.getRemain_guard_duration() + "天");
        } else {
            // An empty list hides the whole current-bike row.
            mBikeLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 显示用户信息，手机号中间四位隐藏
     */
    private void setData(){
        // Needs mUser to be set by getUser first. Glide loads the portrait URL into the round
        // image asynchronously.
        String portrait = mUser.getPortrait();
        Glide.with(getActivity()).load(portrait).into(mHeadImg);
        mNameTv.setText(mUser.getName());
        String s = mUser.getPhone();
        // The phone must be non-null and at least 3 characters long for replace. Traced for
        // 12345678901: replace(3, 7) gives 123****8901, the space at index 3 gives 123 ****8901,
        // and the space at index 8 gives 123 **** 8901.
        StringBuilder builder = new StringBuilder(s);
        builder.replace(3, 7, "****");
        for (int i = 0; i < s.length(); i++) {
            if (((i == 8)) || (i == 3))
                builder.insert(i, " ");
        }
        mPhoneTv.setText(builder.toString());
    }

    /**
     * 显示进度对话框
     *
     * @param message 显示信息
     */
    public void showProgressDialog(String message) {
        // Reuses the dialog while it exists. A new one is built only after a dismiss has cleared
        // the field.
        if (progDialog == null) {
            LoadingDialog loadingDialog = new LoadingDialog();
            progDialog = loadingDialog.createLoadingDialog(getActivity(), message);
        }
        progDialog.show();
        // Every call starts its own one-shot timer that closes the dialog after 2000 ms, even if
        // the request is still running. The dismiss is posted to the main looper because timer
        // tasks run on the timer's own thread, and the timer cancels itself after firing.
        final Timer t = new Timer();
        t.schedule(new TimerTask() {
            @Override
            public void run() {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgressDialog();
                    }
                });
                t.cancel();
            }
        }, 2000);
    }

    /**
     * 关闭进度对话框
     */
    public void dismissProgressDialog() {
        // Does nothing when no dialog exists, so the timer and the request callbacks can both call
        // it. Clearing the field makes the next show create a fresh dialog.
        if (progDialog != null) {
            Log.w("ble", "对话框关闭");
            progDialog.dismiss();
            progDialog = null;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.user_layout:
                // mJson is passed as it is, so before the first successful profile load the user
                // center receives null.
                UIHelper.showUserCenter(getActivity(), mJson);
                break;
            case R.id.all_tv:
                UIHelper.showAll(getActivity());
                break;
            case R.id.layout_current_bike:
                // The bike row opens details only after showBikes has picked a bike.
                if(mBike != null)
                    UIHelper.showBikeDetail(getActivity(), mBike.getBike_id(), mBike.getName());
                break;
            case R.id.layout_feedback:
                UIHelper.showFeedback(getActivity());
                break;
            case R.id.layout_about:
                UIHelper.showAbout(getActivity());
                break;
        }
    }
}
