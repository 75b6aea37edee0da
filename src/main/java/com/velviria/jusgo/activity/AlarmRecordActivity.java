/*
 * Lists a bike's alarm records page by page and marks the selected one on a map. The bike id comes
 * from the bike_id Intent extra. getAlarm uses it to fetch one page from the alarm search URL,
 * appends the parsed alarms to mAlarms, and then shows either an empty-state image or the list and
 * map. Pulling down calls refresh, which swaps in a new empty list and restarts at page 1; pulling
 * up calls loadMore, which advances page. The page counter is rolled back when a request fails or
 * returns nothing. After each load the first alarm is marked and centred, and tapping a row marks
 * that row's alarm instead.
 */
package com.velviria.jusgo.activity;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.velviria.jusgo.R;
import com.velviria.jusgo.http.HttpUrl;
import com.velviria.jusgo.adapter.AlarmAdapter;
import com.velviria.jusgo.http.okhttp.NetRequest;
import com.velviria.jusgo.http.okhttp.callback.NetResponse;
import com.velviria.jusgo.http.okhttp.callback.NetResponseListener;
import com.velviria.jusgo.http.okhttp.utils.MyPreference;
import com.velviria.jusgo.manager.UIHelper;
import com.velviria.jusgo.model.Alarm;
import com.velviria.jusgo.util.AMapUtil;
import com.velviria.jusgo.util.LoginUtil;
import com.velviria.jusgo.util.NetUtil;
import com.velviria.jusgo.util.ToastUtil;
import com.velviria.jusgo.view.RecyclerItemClickListener;
import com.velviria.jusgo.view.SwipyRefreshLayout;
import com.velviria.jusgo.view.SwipyRefreshLayoutDirection;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlarmRecordActivity extends BaseActivity implements View.OnClickListener,SwipyRefreshLayout.OnRefreshListener,AMap.CancelableCallback {


    private ImageView mNoImg;
    private SwipyRefreshLayout mSwipeLayout;
    private RecyclerView mAlarmRv;
    private LinearLayout mAlarmLayout;
    private Marker mMarker;
    private AlarmAdapter mAdapter;
    /**
     * Page number of the last request: loadMore raises it before asking, and getAlarm's reply
     * handlers lower it again on an empty or failed reply, so after a failed or empty first page
     * it can be 0.
     */
    private int page = 1;// 当前页码
    private int count = HttpUrl.COUNT;// 每页的数据是10个
    private List<Alarm> mAlarms = new ArrayList<>();
    /**
     * -1 marks a missing bike id; getAlarm then shows a toast and sends no request.
     */
    private int mId=-1;
    private MapView mMapView = null;
    private AMap aMap = null;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_record);
        mMapView = findViewById(R.id.alarm_map);
        mMapView.onCreate(savedInstanceState);// 此方法必须重写
        // initTop is called before initView, which sets text, visibility and click handlers on the
        // title, menu and back views.
        initTop();
        initView();
    }

    private void initMap(){
        if (aMap == null) {
            aMap = mMapView.getMap();
        }
        UiSettings uiSettings=aMap.getUiSettings();
        uiSettings.setZoomControlsEnabled(false);
    }

    /**
     * 方法必须重写
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mMapView.onDestroy();
    }

    /**
     * 方法必须重写
     */
    @Override
    protected void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    /**
     * 方法必须重写
     */
    @Override
    protected void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    /**
     * 方法必须重写
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mMapView.onSaveInstanceState(outState);
    }

    private void initView(){
        mId =getIntent().getIntExtra("bike_id",-1);
        mTitletv.setText("报警记录");
        mMenuTv.setText("警报设置");
        mMenuTv.setVisibility(View.VISIBLE);
        mMenuTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu opens alarm settings for the same bike id.
                UIHelper.showAlarmSetting(AlarmRecordActivity.this, mId);
            }
        });
        mBackImg.setVisibility(View.VISIBLE);
        mBackImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mSwipeLayout = findViewById(R.id.swipeLayout);
        mAlarmRv= findViewById(R.id.alarm_rv);
        mAlarmLayout= findViewById(R.id.layout_alarm);
        mNoImg= findViewById(R.id.no_img);
        // The list layout is shown and the empty image hidden until the first reply decides which
        // one to keep.
        mNoImg.setVisibility(View.GONE);
        mAlarmLayout.setVisibility(View.VISIBLE);
        initMap();
        initSwipe();
        // The first page is loaded as soon as the views are ready.
        getAlarm(page,count);
    }

    private void initSwipe(){
        mAlarmRv.setLayoutManager(new LinearLayoutManager(this));
        mSwipeLayout.setColorSchemeResources(R.color.colorPrimary);// 设置进度条样式与颜色
        mSwipeLayout.setEnabled(true); // 设置是否可以上拉或者下拉
        mSwipeLayout.setOnRefreshListener(this);// 设置下拉和上拉监听事件
        // 设置支持上下拉
        mSwipeLayout.setDirection(SwipyRefreshLayoutDirection.BOTH);
    }

    /**
     * The parameters shadow the fields, so the reply handlers change the field through
     * AlarmRecordActivity.this.page. The query for bike 5 on page 2 reads
     * ?bike_id=5&page=2&per_page= followed by HttpUrl.COUNT.
     */
    private void getAlarm(int page,int count){
        if (mId==-1) {
            ToastUtil.showToast(AlarmRecordActivity.this,"查询失败");
        } else {
            NetUtil.checkNetwork(AlarmRecordActivity.this);
            showProgressDialog(getString(R.string.dialog_search));
            String pageParam="&page="+page;
            String perPageParam="&per_page="+count;
            // Sends the saved login token as a bearer header, with 10-second connect and read
            // timeouts.
            NetRequest.get().url(HttpUrl.SEARCH_ALARM+"?bike_id="+mId+pageParam+perPageParam)
                    .addHeader("Content-Type","application/json")
                    .addHeader("Authorization", "Bearer " + MyPreference.getInstance(this).getToken())
                    .build()
                    .connTimeOut(10000)
                    .readTimeOut(10000)
                    .execute(new NetResponseListener() {
                        @Override
                        public void onSuccess(NetResponse response) {
                            String result=response.getResult().toString();
                            try {
                                int status=new JSONObject(result).getInt("status");
                                // A positive alarm_counter means the alarms array is parsed and
                                // appended; zero means this page added nothing.
                                int counter=new JSONObject(result).getInt("alarm_counter");
                                if (status==200){
                                    if(counter>0) {
                                        JSONArray json=new JSONObject(result).getJSONArray("alarms");
                                        // The org.json array is turned back into text so that
                                        // fastjson can map each entry to an Alarm.
                                        List<Alarm> alarms=com.alibaba.fastjson.JSONObject.parseArray(json.toString(),Alarm.class);
                                        for (Alarm alarm:alarms){
                                            mAlarms.add(alarm);
                                        }
                                    } else {
                                        ToastUtil.showToast(AlarmRecordActivity.this,"没有更多");
                                    }
                                    // Emptiness is judged on the whole accumulated list, not on
                                    // this page, so an empty later page keeps showing the earlier
                                    // alarms.
                                    if (mAlarms.size()==0){
                                        mNoImg.setVisibility(View.VISIBLE);
                                        mAlarmLayout.setVisibility(View.GONE);
                                    } else {
                                        mNoImg.setVisibility(View.GONE);
                                        mAlarmLayout.setVisibility(View.VISIBLE);
                                        showAlarms();
                                    }
                                    // An empty page is not kept: the next pull asks for it again.
                                    if (counter == 0) {
                                        AlarmRecordActivity.this.page--;
                                    }
                                } else {
                                    // Any status other than 200 passes the raw reply to
                                    // LoginUtil.login.
                                    LoginUtil.login(AlarmRecordActivity.this,result);
                                }
                            } catch (Exception e){
                                ToastUtil.showToast(AlarmRecordActivity.this,"查询失败");
                                e.printStackTrace();
                            }
                            dismissProgressDialog();
                        }

                        @Override
                        public void onFailed(NetResponse response) {
                            ToastUtil.showToast(AlarmRecordActivity.this,R.string.error_msg);
                            // A failed page is rolled back so the next pull-up asks for it again.
                            // After a failed refresh this leaves page at 0 and mAlarms empty, so
                            // loadMore does nothing until the next pull-down.
                            AlarmRecordActivity.this.page--;
                            dismissProgressDialog();
                        }
                    });
        }
    }

    /**
     * Called only after a successful load with at least one alarm; it binds the list, wires row
     * taps and centres the map on the first alarm.
     */
    private void showAlarms(){
        // Page 1 needs a new adapter because refresh() replaces mAlarms with a new list object.
        // Later pages hand the same list to setDataChanged.
        if (page==1){
            mAdapter=new AlarmAdapter(mAlarms,this);
            mAlarmRv.setAdapter(mAdapter);
        } else {
            mAdapter.setDataChanged(mAlarms);
        }
        // Row taps read mAlarms at tap time, so each position indexes whatever list the field
        // holds then.
        mAlarmRv.addOnItemTouchListener(new RecyclerItemClickListener(this,mAlarmRv,
                new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        // Clearing the map removes every marker before the tapped alarm is drawn,
                        // so one alarm marker shows at a time.
                        aMap.clear();
                        // Alarm coordinates are converted from GPS before being placed, the same
                        // way as for the first-alarm marker below.
                        LatLng sourceLatLng=AMapUtil.GpsConvertToGD(AlarmRecordActivity.this,
                                new LatLng(mAlarms.get(position).getLat(),mAlarms.get(position).getLng()));
                        MarkerOptions markerOption = new MarkerOptions().position(sourceLatLng)
                                .icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_fence_bound))).draggable(false).setFlat(true);
                        mMarker = aMap.addMarker(markerOption);
                        // The alarm id is attached to the marker as its object.
                        mMarker.setObject(mAlarms.get(position).getId());
                        changeCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(sourceLatLng,
                                        17.0f, 0.0f, 0.0f)),AlarmRecordActivity.this);

                    }

                    @Override
                    public void onItemLongClick(View view, int position) {

                    }
                }));
        // After every load, only the first alarm in the list is marked and centred. The caller only
        // reaches here when the list is non-empty.
        aMap.clear();
        Alarm alarm=mAlarms.get(0);
        LatLng sourceLatLng=AMapUtil.GpsConvertToGD(this,
                new LatLng(alarm.getLat(), alarm.getLng()));
        MarkerOptions markerOption = new MarkerOptions().position(sourceLatLng)
                .icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_fence_bound))).draggable(false).setFlat(true);
        mMarker = aMap.addMarker(markerOption);
        mMarker.setObject(alarm.getId());
        changeCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(sourceLatLng,
                        17.0f, 0.0f, 0.0f)),AlarmRecordActivity.this);
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onRefresh(SwipyRefreshLayoutDirection direction) {
        // The swipe spinner is stopped right after the request starts; getAlarm's progress dialog
        // covers the wait.
        if (SwipyRefreshLayoutDirection.TOP == direction) {
            refresh();
            mSwipeLayout.setRefreshing(false);
        } else if (SwipyRefreshLayoutDirection.BOTTOM == direction) {
            loadMore();
            mSwipeLayout.setRefreshing(false);
        }
    }

    /**
     * 上拉加载
     */
    private void loadMore() {
        // An empty list has nothing to page past, so no request is sent.
        if (mAlarms.size() != 0) {
            page += 1;
            getAlarm(page,count);
        }
    }

    /**
     * 刷新数据
     */
    private void refresh() {
        // Old alarms are dropped and paging restarts at 1; if the reply fails, the list stays
        // empty while the views keep what they showed.
        mAlarms = new ArrayList<>();
        page = 1;
        getAlarm(page,count);
    }

    /**
     * Animates over 600 ms; onFinish and onCancel are empty, so nothing follows the move.
     */
    private void changeCamera(CameraUpdate update, AMap.CancelableCallback callback) {
        aMap.animateCamera(update, 600, callback);
    }

    @Override
    public void onFinish() {

    }

    @Override
    public void onCancel() {

    }
}
