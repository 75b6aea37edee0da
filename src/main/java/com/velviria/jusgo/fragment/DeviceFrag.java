/*
 * Runs the bike screen inside HomeActivity. It shows an AMap map with the user's location, lists
 * the account's bikes, and sends lock, unlock, ring and OTA commands to the selected bike. A
 * command goes over BLE, encrypted with the secret and IV held by HomeActivity, when the bike is
 * connected with notifications on. Otherwise it goes to the server as an RPC, and getBikeInfo is
 * then polled until the lock state changes. Bike state arrives as raw BLE hex frames pushed by
 * HomeActivity and parsed by showBike, and from a 30-second Timer whose handler fetches the bike
 * from the server; lock state from either source is shown by showDevice or showLock. The bike list
 * is cached in the LitePal Bike table, and the chosen bike id is kept in MyPreference.
 */
package com.velviria.jusgo.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import anet.channel.util.StringUtils;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.CoordinateConverter;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.route.BusRouteResult;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.RideRouteResult;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.WalkPath;
import com.amap.api.services.route.WalkRouteResult;
import com.inuker.bluetooth.library.connect.response.BleWriteResponse;
import com.velviria.jusgo.R;
import com.velviria.jusgo.http.HttpUrl;
import com.velviria.jusgo.activity.HomeActivity;
import com.velviria.jusgo.adapter.DevicePopAdapter;
import com.velviria.jusgo.adapter.MyViewPagerAdapter;
import com.velviria.jusgo.http.okhttp.NetRequest;
import com.velviria.jusgo.http.okhttp.callback.NetResponse;
import com.velviria.jusgo.http.okhttp.callback.NetResponseListener;
import com.velviria.jusgo.http.okhttp.utils.MyPreference;
import com.velviria.jusgo.manager.ClientManager;
import com.velviria.jusgo.manager.UIHelper;
import com.velviria.jusgo.model.Bike;
import com.velviria.jusgo.model.UmengAlarm;
import com.velviria.jusgo.overlay.WalkRouteOverlay;
import com.velviria.jusgo.util.AMapUtil;
import com.velviria.jusgo.util.AesUtils;
import com.velviria.jusgo.util.Constants;
import com.velviria.jusgo.util.CrcUtil;
import com.velviria.jusgo.util.LogUtil;
import com.velviria.jusgo.util.LoginUtil;
import com.velviria.jusgo.util.NetUtil;
import com.velviria.jusgo.util.ToastUtil;
import com.velviria.jusgo.view.ChildViewPager;
import com.velviria.jusgo.view.LoadingDialog;
import com.velviria.jusgo.view.RecyclerItemClickListener;
import com.xys.libzxing.zxing.activity.CaptureActivity;
import com.zhy.magicviewpager.transformer.ScaleInTransformer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import me.relex.circleindicator.CircleIndicator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

import static com.inuker.bluetooth.library.Constants.REQUEST_SUCCESS;
import static com.inuker.bluetooth.library.Constants.STATUS_DEVICE_CONNECTED;

/**
 * 描述:车辆Fragment
 */

public class DeviceFrag extends Fragment implements View.OnClickListener, LocationSource,
        AMapLocationListener, AMap.CancelableCallback, GeocodeSearch.OnGeocodeSearchListener, RouteSearch.OnRouteSearchListener {

    /**
     * 地图
     */
    private MapView mMapView = null;
    /**
     * Map controller taken from mMapView in initMap and kept once set; camera moves, markers and
     * route overlays all go through it.
     */
    private AMap aMap = null;
    /**
     * Map-coordinate bike positions collected from BLE position records. showBikeInfo adds the
     * distance between the last two entries to mDistance, and picking a different bike in the
     * popup starts a fresh list.
     */
    private List<LatLng> mBikeLatLngs = new ArrayList<>();
    /**
     * Views
     */
    private View mRootView;
    /**
     * ViewPager
     */
    private ChildViewPager mViewPager;
    private MyViewPagerAdapter mAdapter;
    private CircleIndicator mCircleIndicator;
    /**
     * Pages for the ViewPager, built in initViewPager in the order speed, time, map.
     */
    private List<Fragment> mFragmentList;
    private TextView mBleStatusTv, mTitleTv;
    private ImageView mTitleImg, mAddImg, mLockImg, mStopImg, mGoImg;
    private ImageView mStopLoadImg, mGoLoadImg, mLockLoadImg;
    private PopupWindow mPop;
    private TextView mDistanceTv, mVoltageTv, mSpeedTv, mTimeTv, mTotalTv, mDataTv, mOpearTv;
    private LinearLayout mBikeInfoLayout;
    /**
     * Speed decoded from a BLE position record or copied from the server bike, shown with two
     * decimals by showData.
     */
    private float mSpeed = 0;                 //速度
    /**
     * Raw voltage reading. Values of 100 or more are shown divided by 100 in showData, so 3098
     * reads as 30.98V; smaller values are shown as they are.
     */
    private double mVoltage = 0;             //电压
    /**
     * isData flips the ride-data panel on each tap. isBleDis becomes true once the connected
     * banner has been hidden, and from then on a reconnect does not make the banner visible again.
     */
    private boolean isData, isBleDis;
    private LinearLayout mMainSetLayout, mGoSetLayout;
    private RelativeLayout mLayout, mMainLayout, mGoLayout;
    private Button mBikeBtn, mNavigationBtn, mGoNavigationBtn;
    private Animation hyperspaceJumpAnimation, pauseHyperspaceJumpAnimation;
    private TextView mLocationTv, mAlarmNameTv, mAlarmTimeTv, mAlarmLocationTv;
    private LinearLayout mAlarmLayout, mLocationLayout;
    private Polyline mPolyline;
    /**
     * A value of (0,0) means no fix yet; the navigation buttons refuse to plan a route while any
     * coordinate of the user or the bike is zero.
     */
    private LatLng mUserll = new LatLng(0, 0);
    private LatLng mBikell = new LatLng(0, 0);
    /**
     * 时间控制
     */
    private Timer timer;
    /**
     * 变量
     */
    private onVoltageListener voltageListener;
    private onSpeedListener speedListener;
    private UmengAlarm umengAlarm;
    private Marker mMarker;
    private Dialog progDialog = null;
    private DevicePopAdapter mPopAdapter;
    private int mPopPos = 0;
    private List<Bike> mBikes = new ArrayList<>();
    private Bike mBike;//当前车辆
    /**
     * Raw latitude and longitude decoded from the last BLE position record, before conversion to
     * map coordinates.
     */
    private double mBikeLat, mBikeLng;
    /**
     * Distance of the current ride, shown as meters. doGo resets it to zero, getBikeInfo takes it
     * from the server mileage, and showBikeInfo grows it from consecutive BLE positions.
     */
    private double mDistance;
    /**
     * Set true when HomeActivity delivers a BLE bike frame. The delayed retry threads in doGo,
     * doLock and the stop button resend their command only if it is still false two seconds later.
     */
    private boolean isBack;
    private RouteSearch mRouteSearch;
    private GeocodeSearch mGeocoderSearch;
    private AMapLocationClient mLocationClient = null;
    private AMapLocationClientOption mLocationOption = null;
    private LocationSource.OnLocationChangedListener mListener;
    /**
     * Timestamp of the last accepted tap for each action; a tap within FAST_CLICK_DELAY_TIME of
     * the previous one for the same action is ignored.
     */
    private long unlockLastClickTime, lockLastClickTime, ringLastClickTime, stopLastClickTime;
    /**
     * Last known lock state, from the server bike or a BLE lock record. The stop button uses it to
     * choose between unlocking and locking.
     */
    private boolean isLock = false;
    /**
     * Number of repeat getBikeInfo polls after an RPC. bikeRpc resets it to zero, and polling
     * gives up after five repeats.
     */
    private int count = 0;
    /**
     * Only the first successful location fix moves the camera to the user.
     */
    private boolean isFirstLoc = true;
    private int mTotalMileage;          //车辆总里程
    /**
     * Request code for the QR scanner activity, matched in onActivityResult.
     */
    private static final int DEVICE = 7;
    /**
     * Debounce window in milliseconds for the command buttons.
     */
    private static final int FAST_CLICK_DELAY_TIME = 1000;
    /**
     * Time of the last command tap; showDevice and showLock display the milliseconds since then as
     * a response time. It starts at construction time, so a state shown before any tap is measured
     * from when the fragment was created.
     */
    private long operaTime = System.currentTimeMillis(), showTime = 0;
    /**
     * Lock state the bike had before the last RPC command; getBikeInfo keeps polling while the
     * server still reports this value.
     */
    private boolean isLockBefore, isUIVisible, isViewCreated;
    /**
     * True after the stop button is used. Lock updates then only swap the stop button icon instead
     * of switching between the parked and riding layouts, and the lock and go buttons set it back
     * to false.
     */
    private boolean isStop;
    /**
     * Shared callback for every BLE write in this class.
     */
    private final BleWriteResponse mWriteRsp = new BleWriteResponse() {
        @Override
        public void onResponse(int code) {
            // A failed write is only logged.
            if (code == REQUEST_SUCCESS) {
                Log.w("ble", "写入成功");
            } else {
                Log.w("ble", "写入失败");
            }
        }
    };

    /**
     * One record split from a BLE frame: result holds the record text, and resultTotal holds the
     * unparsed text after it, which is empty after the last record.
     */
    private class Str {
        String result;
        String resultTotal;

        public String getResult() {
            return result;
        }

        public void setResult(String result) {
            this.result = result;
        }

        public String getResultTotal() {
            return resultTotal;
        }

        public void setResultTotal(String resultTotal) {
            this.resultTotal = resultTotal;
        }
    }


    /**
     * Creates the fragment with an empty argument bundle.
     */
    public static DeviceFrag newInstance() {
        Bundle args = new Bundle();
        DeviceFrag fragment = new DeviceFrag();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Polls the server for the selected bike every 30 seconds; it is created and cancelled only in
     * startTimer and stopTimer.
     */
    Timer bikeTimer;       //车辆定时器
    TimerTask bikeTimerTask;
    /**
     * Guards startTimer and stopTimer so the polling task is scheduled at most once at a time.
     */
    private boolean isStartTimer;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated root is kept in mRootView and reused if the view is created again, while
        // the map view still receives onCreate every time.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.frag_device, container, false);
        }
        mMapView = mRootView.findViewById(R.id.mapview);
        // The map view receives onCreate with the saved state, as the map SDK needs before its map
        // is read.
        mMapView.onCreate(savedInstanceState);
        // initMap reads the map from mMapView, so it must follow the onCreate call above; getBikes
        // then starts loading the bike list.
        initMap();
        getBikes();
        isViewCreated = true;
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initView searches the activity's window rather than mRootView, so it runs here, after
        // onCreateView has returned the root.
        initView();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * getBikes
     */
    private void getBikes() {
        Log.w("getBikes", "开始请求车辆列表");
        NetUtil.checkNetwork(getActivity());
        // The loading dialog closes itself after two seconds through showProgressDialog, and both
        // callbacks also close it.
        showProgressDialog(getString(R.string.dialog_search));
        // The stored token is sent as a bearer header, and both timeouts are ten seconds.
        NetRequest.get().url(HttpUrl.SEARCH_DEVICES)
                .addHeader("Content-Type", "application/json")
                .addHeader("Authorization", "Bearer " + MyPreference.getInstance(getActivity()).getToken())
                .build()
                .connTimeOut(10 * 1000)
                .readTimeOut(10 * 1000)
                .execute(new NetResponseListener() {
                    @Override
                    public void onSuccess(NetResponse netResponse) {
                        String result = netResponse.getResult().toString();
                        Log.w("getBikes", "bikes:" + result);
                        try {
                            // Status 200 replaces the local Bike table with the server list; any
                            // other status is handed to LoginUtil.login with the whole response
                            // body.
                            if (new JSONObject(result).getInt("status") == 200) {
                                JSONArray json = new JSONObject(result).getJSONArray("bikes");
                                // The table is cleared before the parsed list is saved, so bikes
                                // removed on the server also disappear locally. If parsing throws
                                // after this line, the table stays empty until the next successful
                                // call.
                                DataSupport.deleteAll(Bike.class);
                                mBikes = com.alibaba.fastjson.JSONObject.parseArray(json.toString(), Bike.class);
                                for (Bike bike : mBikes) {
                                    // The server id is copied into bike_id, the column that
                                    // showTitle, showBikes and the popup use to find and compare
                                    // bikes.
                                    bike.setBike_id(bike.getId());
                                }
                                DataSupport.saveAll(mBikes);
                                // showTitle then picks the current bike from the rows just saved.
                                showTitle();
                            } else {
                                LoginUtil.login(getActivity(), result);
                            }
                        } catch (Exception E) {
                            // Parse errors are only printed; the dialog is still dismissed below.
                            E.printStackTrace();
                        }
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
     * 地图处理
     */
    private void initMap() {
        // The map is fetched once; later calls keep the same AMap instance.
        if (aMap == null) {
            aMap = mMapView.getMap();
        }
        aMap.getUiSettings().setZoomControlsEnabled(false);
        // Registers this fragment as the map's location source, so the map calls activate and
        // deactivate, which create and release the location client.
        aMap.setLocationSource(this);//设置了定位的监听
        // 显示定位层并触发定位
        aMap.setMyLocationEnabled(true);
        // Walking-route and reverse-geocode searches report back to this fragment through
        // onWalkRouteSearched and onRegeocodeSearched.
        mRouteSearch = new RouteSearch(getActivity());
        mRouteSearch.setRouteSearchListener(this);
        //构造 GeocodeSearch 对象，并设置监听。
        mGeocoderSearch = new GeocodeSearch(getActivity());
        mGeocoderSearch.setOnGeocodeSearchListener(this);
    }

    private void setBlueMap(Context context, String keyFileName) {
        File cacheFile = new File(context.getCacheDir(), keyFileName);
        try {
            InputStream inputStream = context.getAssets().open(keyFileName);
            try {
                FileOutputStream outputStream = new FileOutputStream(cacheFile);
                try {
                    byte[] buffer = new byte[1024];
                    int len = 0;
                    while ((len = inputStream.read(buffer)) > 0) {
                        outputStream.write(buffer, 0, len);
                    }
                } finally {
                    outputStream.close();
                }
            } finally {
                inputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        aMap.setCustomMapStylePath(cacheFile.getAbsolutePath());
        aMap.setMapCustomEnable(true);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the ride ticker so it no longer posts to a destroyed view; showVP creates a new
        // one after the view is rebuilt.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        // Releases the location client if activate created one and deactivate has not already
        // cleared it.
        if (null != mLocationClient) {
            mLocationClient.unRegisterLocationListener(this);
            mLocationClient.stopLocation();
            mLocationClient.onDestroy();
        }
        mMapView.onDestroy();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mMapView.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The map view receives resume and pause together with the fragment.
        mMapView.onResume();
        // The client exists here only if activate ran and deactivate has not cleared it; onPause
        // calls deactivate, so right after a pause this check is false.
        if (null != mLocationClient) {
            mLocationClient.startLocation();
        }
        // Resets the zoom to 17 on every resume, then refreshes the title from the local table and
        // restarts server polling.
        aMap.moveCamera(CameraUpdateFactory.zoomTo(17));
        showTitle();
        startTimer();
    }

    @Override
    public void onPause() {
        super.onPause();
        mMapView.onPause();
        if (null != mLocationClient) {
            mLocationClient.unRegisterLocationListener(this);
            mLocationClient.stopLocation();
        }
        // deactivate destroys the location client and clears mListener, so fixes that arrive later
        // are ignored by onLocationChanged.
        deactivate();
        // Server polling is stopped while the fragment is not in the foreground.
        stopTimer();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The map view's state is saved together with the fragment's state.
        mMapView.onSaveInstanceState(outState);
    }

    private void initView() {
        // Every view is found through the activity, so each of these IDs must exist in the
        // activity's window when onViewCreated runs, including those in this fragment's own
        // layout.
        mTitleTv = getActivity().findViewById(R.id.tv_title);
        mTitleImg = getActivity().findViewById(R.id.iv_name);
        mAddImg = getActivity().findViewById(R.id.img_add);
        mGoImg = getActivity().findViewById(R.id.go_img);           //前进图片
        mLockImg = getActivity().findViewById(R.id.lock_img);       //锁车图片
        mStopImg = getActivity().findViewById(R.id.stop_img);         //暂停/启动
        mMainLayout = getActivity().findViewById(R.id.layout_main);
        mGoLayout = getActivity().findViewById(R.id.layout_go);
        mBleStatusTv = getActivity().findViewById(R.id.ble_status_tv);
        mViewPager = getActivity().findViewById(R.id.viewpager_device);
        mCircleIndicator = getActivity().findViewById(R.id.circleIndicator);
        mLayout = getActivity().findViewById(R.id.layout_device);
        mLocationTv = getActivity().findViewById(R.id.bike_location_tv);
        mBikeBtn = getActivity().findViewById(R.id.bike_btn);
        mLocationLayout = getActivity().findViewById(R.id.layout_location);
        mAlarmLayout = getActivity().findViewById(R.id.layout_alarm);
        mAlarmNameTv = getActivity().findViewById(R.id.alarm_name_tv);
        mAlarmTimeTv = getActivity().findViewById(R.id.alarm_time_tv);
        mAlarmLocationTv = getActivity().findViewById(R.id.alarm_location_tv);
        mVoltageTv = getActivity().findViewById(R.id.voltage_tv);
        mTimeTv = getActivity().findViewById(R.id.time_tv);
        mSpeedTv = getActivity().findViewById(R.id.speed_tv);
        mDistanceTv = getActivity().findViewById(R.id.distance_tv);
        mTotalTv = getActivity().findViewById(R.id.total_tv);
        mDataTv = getActivity().findViewById(R.id.data_tv);
        mBikeInfoLayout = getActivity().findViewById(R.id.layout_bike_info);
        mMainSetLayout = getActivity().findViewById(R.id.layout_main_set);
        mGoSetLayout = getActivity().findViewById(R.id.layout_go_set);
        mNavigationBtn = getActivity().findViewById(R.id.navigation_btn);
        mGoNavigationBtn = getActivity().findViewById(R.id.go_navigation_btn);
        mGoLoadImg = getActivity().findViewById(R.id.go_loading_image);
        mLockLoadImg = getActivity().findViewById(R.id.lock_loading_image);
        mStopLoadImg = getActivity().findViewById(R.id.stop_loading_image);
        mOpearTv = getActivity().findViewById(R.id.opera_time);

        // Starting state: the address row is shown instead of the alarm row, and no loading
        // spinner is visible.
        mAlarmLayout.setVisibility(View.GONE);
        mLocationLayout.setVisibility(View.VISIBLE);
        mLockLoadImg.setVisibility(View.GONE);
        mGoLoadImg.setVisibility(View.GONE);
        mStopLoadImg.setVisibility(View.GONE);
        // The stop button's spinner gets its own animation instance, while the lock and go
        // spinners share the first one.
        hyperspaceJumpAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.loading_animation);
        pauseHyperspaceJumpAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.loading_animation);
        // Placeholder title until showTitle or showDevice replace it with a bike name.
        mTitleTv.setText("未连接");
        // Click handlers need the views found above; initListener then registers this fragment's
        // callbacks with HomeActivity.
        initClick();
        initViewPager();
        initListener();
    }

    /**
     * 初始化点击事件
     */
    private void initClick() {
        // Each button is routed to onClick, which switches on the view id.
        mTitleTv.setOnClickListener(this);
        mAddImg.setOnClickListener(this);
        mBikeBtn.setOnClickListener(this);
        mAlarmLayout.setOnClickListener(this);
        mTitleImg.setOnClickListener(this);
        mDataTv.setOnClickListener(this);
        mNavigationBtn.setOnClickListener(this);
        mGoNavigationBtn.setOnClickListener(this);
        mStopImg.setOnClickListener(this);
        mLockImg.setOnClickListener(this);
        // Views that have no field are looked up again only to attach the listener.
        getActivity().findViewById(R.id.go_img).setOnClickListener(this);
        getActivity().findViewById(R.id.ring_btn).setOnClickListener(this);
        getActivity().findViewById(R.id.ota_begin).setOnClickListener(this);
        getActivity().findViewById(R.id.ota_stop).setOnClickListener(this);
        getActivity().findViewById(R.id.lock).setOnClickListener(this);
        getActivity().findViewById(R.id.unlock).setOnClickListener(this);
        getActivity().findViewById(R.id.bikes_btn).setOnClickListener(this);
    }

    private void showTitle() {
        try {
            // Reads the cached bikes. The stored device id picks the current bike, and the first
            // row is used when no row has that bike_id.
            mBikes = DataSupport.findAll(Bike.class);
            if (mBikes.size() > 0) {
                int bikeid = MyPreference.getInstance(getActivity()).getDeviceId();
                List<Bike> bikeresult = DataSupport.where("bike_id = ?", String.valueOf(bikeid)).find(Bike.class);
                if (bikeresult.size() > 0) {
                    mBike = bikeresult.get(0);
                } else {
                    mBike = mBikes.get(0);
                }
                ((HomeActivity) getActivity()).changeBleConnnect(mBike);
                mTitleTv.setText(mBike.getName());
                mTitleTv.setTextColor(ContextCompat.getColor(getActivity(), R.color.bar_bg));
                mTitleImg.setVisibility(View.VISIBLE);
            } else {
                // With no cached bikes the title shows the unbound placeholder and the bike-picker
                // arrow is hidden.
                mTitleTv.setText("未绑定");
                mTitleImg.setVisibility(View.GONE);
                mTitleTv.setTextColor(ContextCompat.getColor(getActivity(), R.color.color_marker));
            }
        } catch (Exception E) {
            // Any failure, such as a database error or a host of another type, falls back to the
            // unbound placeholder text.
            E.printStackTrace();
            mTitleTv.setText("未绑定");
            mTitleImg.setVisibility(View.VISIBLE);
            mTitleTv.setTextColor(ContextCompat.getColor(getActivity(), R.color.color_marker));
        }
    }

    /**
     * viewpager
     */
    private void initViewPager() {
        // Three fixed pages, managed by the child fragment manager so they live inside this
        // fragment.
        mFragmentList = new ArrayList<>();
        mFragmentList.add(new SpeedFrag());
        mFragmentList.add(new TimeFrag());
        mFragmentList.add(new MapFrag());
        mAdapter = new MyViewPagerAdapter(getChildFragmentManager(), mFragmentList);
        mViewPager.setAdapter(mAdapter);
        mViewPager.setPageTransformer(true, new ScaleInTransformer());
        // The indicator takes its dot count from the pager's adapter, so it is attached after
        // setAdapter.
        mCircleIndicator.setViewPager(mViewPager);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    private void initListener() {
        ((HomeActivity) getActivity()).setonBleListener(new HomeActivity.onBleListener() {
            @Override
            public void getBike(String bikeInfo) {
                // Marks that the bike answered, which stops the pending two-second command
                // retries, then parses the frame.
                isBack = true;
                showBike(bikeInfo);
            }
        });
        ((HomeActivity) getActivity()).setStatusListener(new HomeActivity.onStatusListener() {
            @Override
            public void getStatus(boolean isConnected) {
                // On connect the banner is made visible only until it has been hidden once; after
                // that, reconnects update its text and colour but leave it hidden.
                if (isConnected) {
                    if (!isBleDis) {
                        mBleStatusTv.setVisibility(View.VISIBLE);
                    }
                    mBleStatusTv.setText(R.string.ble_status_link);
                    mBleStatusTv.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.color_link));
                    // The activity is captured before the sleep, so the UI update does not depend
                    // on calling getActivity three seconds later.
                    final Activity activity = getActivity();
                    new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            try {
                                // Hides the banner after three seconds, on the UI thread.
                                Thread.sleep(3000);
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mBleStatusTv.setVisibility(View.GONE);
                                        isBleDis = true;
                                    }
                                });
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }.start();
                    // While BLE is connected the bike pushes its own updates, so server polling
                    // stops; a disconnect restarts it.
                    stopTimer();
                } else {
                    mBleStatusTv.setVisibility(View.VISIBLE);
                    mBleStatusTv.setText(R.string.ble_status_unlink);
                    mBleStatusTv.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.color_unlink));
                    startTimer();
                }
            }
        });
        ((HomeActivity) getActivity()).setConnectingListener(new HomeActivity.onConnectingListener() {
            @Override
            public void isConnecting(boolean isConnecting) {
                // Only the start of connecting is shown; false leaves the banner as it is.
                if (isConnecting) {
                    mBleStatusTv.setVisibility(View.VISIBLE);
                    mBleStatusTv.setText(R.string.ble_status_linking);
                    mBleStatusTv.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.color_linking));
                }
            }
        });
        ((HomeActivity) getActivity()).setOtaListener(new HomeActivity.onOtaListener() {
            @Override
            public void getOta(String ota) {
                // Each OTA request from the bike is answered with the firmware chunk it asks for.
                otaSend(ota);
            }
        });
    }

    /**
     * 不同页面展示
     */
    //1.展示报警
    private void showAlarm() {
        mLocationLayout.setVisibility(View.GONE);
        mAlarmLayout.setVisibility(View.VISIBLE);
        mAlarmNameTv.setText(umengAlarm.getAlarm_name());
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String time = sdf.format(new Date(umengAlarm.getAlarm_time()));
        mAlarmTimeTv.setText(time);
        LatLonPoint latLonPoint = new LatLonPoint(umengAlarm.getAlarm_lat(), umengAlarm.getAlarm_lng());
        RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 200,
                GeocodeSearch.AMAP);
        mGeocoderSearch.getFromLocationAsyn(query);
    }

    //2.显示行进界面
    private void showVP() {
        // Switches to the riding layout and sets the stop button to its pause selector.
        mMainSetLayout.setVisibility(View.GONE);
        mGoSetLayout.setVisibility(View.VISIBLE);
        mGoLayout.setVisibility(View.VISIBLE);
        mMainLayout.setVisibility(View.GONE);
        mStopImg.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.selector_pause));
        // The ride ticker is created once and kept while the view lives, so repeated calls only
        // refresh the numbers.
        if (timer == null) {
            startRideTimer();
        }
        showData();
    }

    private void showData() {
        String voltageStr;
        // Voltage is shown with two decimals and an exact zero as a plain 0; for example 3098
        // becomes 30.98V and 12.5 becomes 12.50V.
        if (mVoltage == 0) {
            voltageStr = "0";

        } else if (mVoltage < 100) {
            voltageStr = String.format("%.2f", mVoltage);
        } else {
            voltageStr = String.format("%.2f", mVoltage / 100);
        }
        mVoltageTv.setText(voltageStr + "V");
        LogUtil.d("speed::" + mSpeed);
        String speedStr;
        // Speed uses two decimals, with an exact zero shown as 0.
        if (mSpeed == 0) {
            speedStr = "0";
        } else {
            speedStr = String.format("%.2f", mSpeed);
        }
        mSpeedTv.setText(speedStr);
        //本次骑行距离
        String distanceStr, unit;
        // A distance under 1000 keeps the M unit with one decimal; from 1000 up it is divided by
        // 1000 and shown in Km, so 1534.2 becomes 1.5Km.
        if (mDistance == 0) {
            distanceStr = "0";
            unit = "M";
        } else if (mDistance < 1000) {
            distanceStr = String.format("%.1f", mDistance);
            unit = "M";
        } else {
            distanceStr = String.format("%.1f", mDistance / 1000);
            unit = "Km";
        }
        //总骑行里程
        double total = mBike.getTotal_mileage() + mDistance;
        String totalStr, totalUnit;
        if (total == 0) {
            totalStr = "0";
            totalUnit = "M";
        } else if (total < 1000) {
            totalStr = String.format("%.1f", total);
            totalUnit = "M";
        } else {
            totalStr = String.format("%.1f", total / 1000);
            totalUnit = "Km";
        }
        mDistanceTv.setText(distanceStr + unit);
        mTotalTv.setText(totalStr + totalUnit);
    }

    //3.展示主界面
    private void showMain() {
        // Switches to the parked layout, then reloads the cached bikes to choose between the bike
        // view and the empty view.
        mMainSetLayout.setVisibility(View.VISIBLE);
        mGoSetLayout.setVisibility(View.GONE);
        mGoLayout.setVisibility(View.GONE);
        mMainLayout.setVisibility(View.VISIBLE);
        mBikes = DataSupport.findAll(Bike.class);
        if (mBikes.size() > 0) {
            showBikes();
        } else {
            showNoBike();
        }
    }

    //展示有车
    private void showBikes() {
        // A stored id of -1 or 0 means no saved choice, so the first cached bike is used; an id
        // with no matching row leaves mBike as it was.
        int bikeid = MyPreference.getInstance(getActivity()).getDeviceId();
        if (bikeid == -1 || bikeid == 0) {
            mBike = DataSupport.findFirst(Bike.class);
        } else {
            String id = "" + bikeid;
            List<Bike> bikeresult = DataSupport.where("bike_id = ?", id).find(Bike.class);
            if (bikeresult.size() > 0) {
                mBike = bikeresult.get(0);
            }
        }
        if (mBike.getTotal_mileage() != 0) {
            //总里程
            if (mBike.getTotal_mileage() < 1000) {
                String.format("%.2fm", (double) mBike.getTotal_mileage());
            } else {
                String.format("%.2fkm", mBike.getTotal_mileage() / 1000.0);
            }
        }
        // Shows the map and the main bar, and hides the ride pages and their indicator.
        mMapView.setVisibility(View.VISIBLE);
        mMainLayout.setVisibility(View.VISIBLE);
        mViewPager.setVisibility(View.INVISIBLE);
        mCircleIndicator.setVisibility(View.GONE);
        mAddImg.setVisibility(View.VISIBLE);
    }

    //5.展示无车
    private void showNoBike() {

    }

    /**
     * 车辆选择框
     */
    private void showPop() {
        // Builds a new popup on each call. Bike names are listed in the same order as mBikes, so a
        // tapped position indexes mBikes directly.
        View popView = getActivity().getLayoutInflater().inflate(R.layout.view_pop, null);
        mPop = new PopupWindow(popView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
        // A background drawable is set so that, together with setOutsideTouchable, a touch outside
        // the popup dismisses it.
        mPop.setBackgroundDrawable(new BitmapDrawable());
        mPop.setFocusable(true);
        mPop.setOutsideTouchable(true);
        mPop.update();
        // Placed at the top centre of the device layout, 60 dp down.
        mPop.showAtLocation(mLayout, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, Constants.dp2px(60));
        RecyclerView recyclerView = popView.findViewById(R.id.devide_rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        List<String> names = new ArrayList<>();
        for (Bike bike : mBikes) {
            names.add(bike.getName());
        }
        mPopAdapter = new DevicePopAdapter(names);
        recyclerView.setAdapter(mPopAdapter);
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The popup closes on any tap; choosing the bike that is already current changes
                // nothing else.
                mPop.dismiss();
                if (mBike.getBike_id() != mBikes.get(position).getBike_id()) {
                    mBike = mBikes.get(position);
                    // Saves the choice so showTitle and getBikeInfo use it later, shows the
                    // disconnected banner, and resumes server polling until BLE reports a
                    // connection.
                    MyPreference.getInstance(getActivity()).putDeviceId(mBike.getBike_id());
                    mTitleTv.setText(mBike.getName());
                    mTitleTv.setTextColor(ContextCompat.getColor(getActivity(), R.color.bar_bg));
                    mBleStatusTv.setVisibility(View.VISIBLE);
                    mBleStatusTv.setText(R.string.ble_status_unlink);
                    mBleStatusTv.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.color_unlink));
                    startTimer();
                    // A new bike starts a new position trace, so no distance is added between
                    // positions of two different bikes.
                    mBikeLatLngs = new ArrayList<>();
                    ((HomeActivity) getActivity()).setNotify(false);
                    ((HomeActivity) getActivity()).changeBleConnnect(mBike);
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        }));
    }

    /**
     * 请求车辆详细信息
     */
    private void getBikeInfo(int id, final boolean is_rpc) {
        int bikeid;
        // An id of -1 means the stored device id; if the id is then -1 or 0 there is no bike and
        // nothing is requested.
        if (id == -1) {
            bikeid = MyPreference.getInstance(getActivity()).getDeviceId();
        } else {
            bikeid = id;
        }
        if (bikeid == -1 || bikeid == 0) return;
        NetUtil.checkNetwork(getActivity());
        NetRequest.get().url(HttpUrl.SEARCH_DEVICE + "?bike_id=" + bikeid)
                .addHeader("Content-Type", "application/json")
                .addHeader("Authorization", "Bearer " + MyPreference.getInstance(getActivity()).getToken())
                .build()
                .connTimeOut(10 * 1000)
                .readTimeOut(10 * 1000)
                .execute(new NetResponseListener() {
                    @Override
                    public void onSuccess(NetResponse netResponse) {
                        String result = netResponse.getResult().toString();
                        try {
                            if (new JSONObject(result).getInt("status") == 200) {
                                JSONObject json = new JSONObject(result).getJSONObject("bike");
                                // The parsed server bike replaces mBike, with its server id copied
                                // into bike_id as in getBikes.
                                mBike = com.alibaba.fastjson.JSONObject.parseObject(json.toString(), Bike.class);
                                mBike.setBike_id(mBike.getId());
                                // The bike's GPS position is converted for the map by
                                // AMapUtil.GpsConvertToGD and kept in mBikell for navigation and
                                // the bike marker.
                                mBikell = AMapUtil.GpsConvertToGD(getActivity(), new LatLng(mBike.getLat(), mBike.getLng()));
                                // Server values overwrite the BLE-derived voltage, speed and ride
                                // distance.
                                mVoltage = mBike.getVoltage();
                                mSpeed = mBike.getSpeed();
                                mDistance = mBike.getMileage();
                                mTotalMileage = mBike.getTotal_mileage();
                                LogUtil.d("showDevice:isLock>" + isLock + " bike_islock>" + mBike.is_lock());
                                // After an RPC command the new state is shown only once the lock
                                // state differs from isLockBefore. Otherwise the request repeats
                                // one second later while count is under five; bikeRpc sets count
                                // to 0, so at most five repeats follow the first reply, and a
                                // sixth unchanged reply only closes the dialog.
                                if (is_rpc) {
                                    if (isLockBefore == mBike.is_lock()) {
                                        LogUtil.d("showDevice:车锁状态一致");
                                        // The delay runs on the main looper, so the retry and the
                                        // dialog dismissal happen on the UI thread.
                                        Handler handler = new Handler(Looper.getMainLooper());
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (count < 5) {
                                                    count++;
                                                    getBikeInfo(mBike.getBike_id(), true);
                                                } else {
                                                    dismissProgressDialog();
                                                }
                                            }
                                        }, 1000);
                                    } else {
                                        showDevice(mBike);
                                        dismissProgressDialog();
                                    }
                                } else {
                                    // Timer polls show the state at once, without comparing lock
                                    // states.
                                    showDevice(mBike);
                                }
                                //设置车辆位置
                                LatLonPoint latLonPoint = new LatLonPoint(mBikell.latitude, mBikell.longitude);
                                RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 200,
                                        GeocodeSearch.AMAP);
                                mGeocoderSearch.getFromLocationAsyn(query);
                            } else {
                                // A non-200 status is handed to LoginUtil.login with the response
                                // body.
                                LoginUtil.login(getActivity(), result);
                            }
                        }catch (Exception E){
                            E.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailed(NetResponse netResponse) {
                        ToastUtil.showToast(getActivity(), R.string.error_msg);
                    }
                });
    }

    private void showDevice(Bike bike) {
        // Shows the milliseconds since the last command tap as the response time.
        if (operaTime != 0) {
            long time = System.currentTimeMillis() - operaTime;
            mOpearTv.setText("响应时间：" + time);
        }
        isLock = bike.is_lock();
        // Looks the title up again if initView has not run yet.
        if (mTitleTv == null) {
            mTitleTv = getActivity().findViewById(R.id.tv_title);
        }
        mTitleTv.setText(bike.getName());
        mTitleTv.setTextColor(ContextCompat.getColor(getActivity(), R.color.bar_bg));
        mTitleImg.setVisibility(View.VISIBLE);
        mAddImg.setVisibility(View.VISIBLE);
        // After a stop-button command only the stop icon changes: proceed when locked, pause when
        // unlocked. Otherwise a locked bike shows the parked layout and an unlocked bike the
        // riding layout.
        if (isStop) {
            if (bike.is_lock()) {
                mStopImg.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.selector_proceed));
            } else {
                mStopImg.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.selector_pause));
            }
        } else if (bike.is_lock()) {
            LogUtil.d("showDevice:已锁车");
            showMain();
        } else {
            LogUtil.d("showDevice:已开锁");
            showVP();
        }
        //设置车辆位置
        LatLonPoint latLonPoint = new LatLonPoint(mBike.getLat(), mBike.getLng());
        RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 200,
                GeocodeSearch.AMAP);
        mGeocoderSearch.getFromLocationAsyn(query);
        // Every command spinner stops once a state has been shown.
        mGoLoadImg.setVisibility(View.GONE);
        mLockLoadImg.setVisibility(View.GONE);
        mStopLoadImg.setVisibility(View.GONE);
        mGoLoadImg.clearAnimation();
        mLockLoadImg.clearAnimation();
        mStopLoadImg.clearAnimation();
    }

    @Override
    public void activate(LocationSource.OnLocationChangedListener listener) {
        // The listener is kept so onLocationChanged can tell whether the source is active.
        mListener = listener;
        // A client is created only when none exists; deactivate clears the field, so the next
        // activate builds a new client.
        if (mLocationClient == null) {
            mLocationClient = new AMapLocationClient(getActivity());
            mLocationOption = new AMapLocationClientOption();
            //设置定位间隔,单位毫秒
            mLocationOption.setInterval(10000);
            mLocationClient.setLocationListener(this);
            mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Battery_Saving);   //省电模式
            // Once-location is requested, so each startLocation asks for a single fix.
            mLocationOption.setOnceLocation(true);
            mLocationClient.setLocationOption(mLocationOption);
            mLocationOption.setNeedAddress(true);
            mLocationOption.setLocationCacheEnable(false);
            mLocationClient.startLocation();
        }
    }

    @Override
    public void deactivate() {
        // Clears the listener first so that a fix arriving during shutdown is ignored, then stops
        // and destroys the client and drops the reference.
        mListener = null;
        if (mLocationClient != null) {
            mLocationClient.stopLocation();
            mLocationClient.onDestroy();
        }
        mLocationClient = null;
    }

    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        // Fixes are used only while the source is active. Error code 0 marks a successful fix; any
        // other code is logged with its text.
        if (mListener != null && amapLocation != null) {
            if (amapLocation != null
                    && amapLocation.getErrorCode() == 0) {
                mUserll = new LatLng(amapLocation.getLatitude(), amapLocation.getLongitude());
                // The first fix animates the camera to the user at zoom 17; later fixes only
                // update mUserll for route planning.
                if (isFirstLoc) {
                    if (aMap != null) {
                        changeCamera(
                                CameraUpdateFactory.newCameraPosition(new CameraPosition(
                                        mUserll, 17, 0, 0)), this);
                    }
                    isFirstLoc = false;
                }
            } else {
                String errText = "定位失败," + amapLocation.getErrorCode() + ": " + amapLocation.getErrorInfo();
                Log.e("AmapErr", errText);
            }
        }
    }

    private void changeCamera(CameraUpdate update, AMap.CancelableCallback callback) {
        // Animates over 600 ms and reports completion to the given callback.
        aMap.animateCamera(update, 600, callback);
    }

    @Override
    public void onFinish() {

    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int rCode) {
        // 1000 is treated as success here; any other code leaves the address text unchanged.
        if (rCode == 1000) {
            try {
                mLocationTv.setText(regeocodeResult.getRegeocodeAddress().getFormatAddress());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onGeocodeSearched(GeocodeResult geocodeResult, int i) {

    }

    @Override
    public void onBusRouteSearched(BusRouteResult busRouteResult, int i) {

    }

    @Override
    public void onDriveRouteSearched(DriveRouteResult result, int errorCode) {

    }

    @Override
    public void onWalkRouteSearched(WalkRouteResult result, int errorCode) {
        // Draws the first walking path returned, removing this overlay's earlier drawing first,
        // zooms to fit it, and removes the bike marker. A null result or path list gives a
        // no-result toast, an empty path list draws nothing, and a failed search shows the raw
        // error code as a toast.
        if (errorCode == 1000) {
            if (result != null && result.getPaths() != null) {
                if (result.getPaths().size() > 0) {
                    final WalkPath walkPath = result.getPaths()
                            .get(0);
                    if (walkPath != null) {
                        WalkRouteOverlay walkRouteOverlay = new WalkRouteOverlay(
                                getActivity(), aMap, walkPath,
                                result.getStartPos(),
                                result.getTargetPos());
                        walkRouteOverlay.removeFromMap();
                        walkRouteOverlay.addToMap();
                        walkRouteOverlay.zoomToSpan();
                        if (mMarker != null) {
                            mMarker.remove();
                        }
                    }
                } else if (result != null && result.getPaths() == null) {
                    ToastUtil.showToast(getActivity(), R.string.no_result);
                }

            } else {
                ToastUtil.showToast(getActivity(), R.string.no_result);

            }
        } else {
            ToastUtil.showToast(getActivity().getApplicationContext(), String.valueOf(errorCode));
        }
    }

    @Override
    public void onRideRouteSearched(RideRouteResult rideRouteResult, int i) {

    }

    /**
     * 回调
     */
    private onTraceDistance distanceListener;

    /**
     * Registers the receiver of the running ride distance, which showBikeInfo reports after each
     * new pair of BLE positions.
     */
    public void setOnTraceDistance(onTraceDistance distance) {
        this.distanceListener = distance;
    }

    /**
     * getTrace receives the same distance twice, as a double and cast to int, so 12.9 arrives as
     * 12.9 and 12.
     */
    public interface onTraceDistance {
        void getTrace(double longDistance, int distance);
    }

    public void setOnSpeedListener(onSpeedListener listener) {
        this.speedListener = listener;
    }

    public interface onSpeedListener {
        void getSpeed(float speed);
    }

    public void setVoltageListener(onVoltageListener voltageListener) {
        this.voltageListener = voltageListener;
    }

    public interface onVoltageListener {
        void getVoltage(double voltage);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful scans are handled. For request code DEVICE the scanner's ecu_uuid extra
        // goes to the bind screen; a missing extras bundle throws inside the try and shows the QR
        // mismatch toast.
        if (resultCode == Activity.RESULT_OK) {
            Bundle extras = data.getExtras();
            try {
                String ecu_uuid = extras.getString("ecu_uuid");
                switch (requestCode) {
                    case DEVICE://扫码绑定
                        UIHelper.showBind(getActivity(), ecu_uuid);
                        break;
                }
            } catch (Exception E) {
                E.printStackTrace();
                ToastUtil.showToast(getActivity(), "二维码信息不对应");
            }
        }
    }

    public void showProgressDialog(String message) {
        // Reuses the current dialog or creates one, so the message only takes effect when a new
        // dialog is created.
        if (progDialog == null) {
            LoadingDialog loadingDialog = new LoadingDialog();
            progDialog = loadingDialog.createLoadingDialog(getActivity(), message);
        }
        progDialog.show();
        // Each call starts its own one-shot Timer that dismisses whatever dialog is current two
        // seconds later on the main thread, even one shown by a later call.
        final Timer t = new Timer();
        t.schedule(new TimerTask() {
            public void run() {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgressDialog();// 2秒后自动关闭
                    }
                });
                // The Timer cancels itself after its single run so its thread ends.
                t.cancel();
            }
        }, 2000);
    }

    public void dismissProgressDialog() {
        // Repeated calls do nothing once the field is cleared; clearing it makes the next show
        // create a new dialog.
        if (progDialog != null) {
            Log.w("ble", "对话框关闭");
            progDialog.dismiss();
            progDialog = null;
        }
    }

    /**
     * 后台
     */
    private void bikeRpc(String action) {
        // Resets the poll counter used by getBikeInfo, then posts bike_id and the action name as
        // JSON. A status 200 reply starts polling getBikeInfo with is_rpc true until the lock
        // state changes.
        count = 0;
        final int id = mBike.getBike_id();
        // A bike id of -1 means no bike, so nothing is sent.
        if (id == -1) return;
        NetUtil.checkNetwork(getActivity());
        Map<String, Object> params = new HashMap<>();
        params.put("bike_id", id);
        params.put("action", action);
        // Same bearer header and ten-second timeouts as the bike list request.
        NetRequest.post().url(HttpUrl.RPC_DEVICE)
                .addHeader("Content-Type", "application/json")
                .addHeader("Authorization", "Bearer " + MyPreference.getInstance(getActivity()).getToken())
                .jsonObject(params)
                .build()
                .connTimeOut(10 * 1000)
                .readTimeOut(10 * 1000)
                .execute(new NetResponseListener() {
                    @Override
                    public void onSuccess(NetResponse netResponse) {
                        String result = netResponse.getResult().toString();
                        try {
                            if (new JSONObject(result).getInt("status") == 200) {
                                getBikeInfo(id, true);
                            } else {
                                // A non-200 status closes the dialog and hands the body to
                                // LoginUtil.login.
                                dismissProgressDialog();
                                LoginUtil.login(getActivity(), result);
                            }
                        } catch (Exception E) {
                            // An unparseable reply shows the operation-failed toast and closes the
                            // dialog.
                            ToastUtil.showToast(getActivity(), "操作失败");
                            E.printStackTrace();
                            dismissProgressDialog();
                        }
                    }

                    @Override
                    public void onFailed(NetResponse netResponse) {
                        ToastUtil.showToast(getActivity(), R.string.error_msg);
                        dismissProgressDialog();
                    }
                });
    }

    /**
     * 开锁
     */
    private void doGo() {
        try {
            // Starts a new ride: the ride distance resets even when the debounce below ignores the
            // tap.
            mDistance = 0;
            if (System.currentTimeMillis() - unlockLastClickTime >= FAST_CLICK_DELAY_TIME) {
                unlockLastClickTime = System.currentTimeMillis();
                String mac = ((HomeActivity) getActivity()).getMac();
                int status = ClientManager.getClient().getConnectStatus(mac);
                boolean isNotify = ((HomeActivity) getActivity()).isNotify();
                // Bluetooth is used only when the device is connected and notifications are on.
                // Otherwise the command goes through the server RPC.
                if (status == STATUS_DEVICE_CONNECTED && isNotify) {
                    unlock();
                    // isLockBefore true records that the bike was locked before this command.
                    isLockBefore = true;
                    isBack = false;
                    // One retry: if no BLE bike frame has set isBack within two seconds, the
                    // unlock frame is written once more.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(2000);
                                if (!isBack) {
                                    unlock();
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                } else {
                    //后台获取
                    LogUtil.d("showDevice:开锁");
                    isLockBefore = true;
                    bikeRpc("unlock");
                }
                // The ride start time is saved for chargeSecondsToNowTime on every accepted tap,
                // whichever transport was used.
                MyPreference.getInstance(getActivity()).putTime(System.currentTimeMillis());
            }
        } catch (Exception E) {
            // Errors, including a host that is not HomeActivity, are only printed.
            E.printStackTrace();
        }
    }

    /**
     * 响铃
     */
    private void doRing() {
        try {
            // Rings over BLE when connected with notifications on, otherwise through the server
            // beep action; ringing has no retry thread.
            if (System.currentTimeMillis() - ringLastClickTime >= FAST_CLICK_DELAY_TIME) {
                ringLastClickTime = System.currentTimeMillis();
                String mac = ((HomeActivity) getActivity()).getMac();
                int status = ClientManager.getClient().getConnectStatus(mac);
                boolean isNotify = ((HomeActivity) getActivity()).isNotify();
                if (status == STATUS_DEVICE_CONNECTED && isNotify) {
                    ring();
                } else {
                    //后台获取
                    bikeRpc("beep");
                }
            }
        } catch (Exception E) {
            E.printStackTrace();
        }
    }

    /**
     * 锁车
     */
    private void doLock() {
        try {
            if (System.currentTimeMillis() - lockLastClickTime >= FAST_CLICK_DELAY_TIME) {
                lockLastClickTime = System.currentTimeMillis();
                String mac = ((HomeActivity) getActivity()).getMac();
                int status = ClientManager.getClient().getConnectStatus(mac);
                boolean isNotify = ((HomeActivity) getActivity()).isNotify();
                if (status == STATUS_DEVICE_CONNECTED && isNotify) {
                    // BLE lock, with the same single two-second retry as doGo.
                    lock();
                    isBack = false;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(2000);
                                if (!isBack) {
                                    lock();
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                } else {
                    //后台获取
                    LogUtil.d("showDevice:锁车");
                    // isLockBefore false makes getBikeInfo keep polling until the server reports
                    // the bike locked.
                    isLockBefore = false;
                    bikeRpc("lock");
                }
            }
        } catch (Exception E) {
            E.printStackTrace();
        }
    }

    /**
     * 开锁
     */
    private void unlock() {
        // Takes the fixed command text, adds the checksum from CrcUtil.setParamCRC, encrypts that
        // hex with the BLE secret and IV held by HomeActivity, wraps the ciphertext in $ and !,
        // turns that text into bytes and writes it without waiting for a reply. lock and ring
        // build their frames the same way.
        String serect = ((HomeActivity) getActivity()).getSecret();
        String mac = ((HomeActivity) getActivity()).getMac();
        UUID service = ((HomeActivity) getActivity()).getService();
        UUID character = ((HomeActivity) getActivity()).getCharacter();
        byte[] iv = ((HomeActivity) getActivity()).mIv;
        // Differs from the lock frame only in the 5A byte, the value that showLock reads from the
        // bike as unlocked.
        String unlock = "80030080" + "01" + "5A" + "0000000000000000";
        //获取校验CRC
        byte[] crcData = CrcUtil.setParamCRC(AesUtils.toBytes(unlock));
        String crcResult = StringUtils.bytesToHexString(crcData);
        try {
            String result = "$" + AesUtils.encrypt(AesUtils.toBytes(serect), crcResult, iv) + "!";
            String hexStr = AesUtils.stringToHexString(result);
            byte[] resultByte = AesUtils.toBytes(hexStr);
            // The write result only reaches mWriteRsp, which logs it; the callers check delivery
            // only by waiting for a bike frame in their retry threads.
            ClientManager.getClient().writeNoRsp(mac, service, character, resultByte, mWriteRsp);
            Log.w("ble", "发送开锁" + hexStr + "  crcResult：" + crcResult);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 锁车
     */
    private void lock() {
        String serect = ((HomeActivity) getActivity()).getSecret();
        String mac = ((HomeActivity) getActivity()).getMac();
        UUID service = ((HomeActivity) getActivity()).getService();
        UUID character = ((HomeActivity) getActivity()).getCharacter();
        byte[] iv = ((HomeActivity) getActivity()).mIv;
        // Same layout as the unlock frame with A5, the value that showLock reads as locked.
        String lock = "80030080" + "01" + "A5" + "0000000000000000";
        //获取校验CRC
        byte[] crcData = CrcUtil.setParamCRC(AesUtils.toBytes(lock));
        String crcResult = StringUtils.bytesToHexString(crcData);
        try {
            String result = "$" + AesUtils.encrypt(AesUtils.toBytes(serect), crcResult, iv) + "!";
            String hexStr = AesUtils.stringToHexString(result);
            byte[] resultByte = AesUtils.toBytes(hexStr);
            ClientManager.getClient().writeNoRsp(mac, service, character, resultByte, mWriteRsp);
            Log.w("ble", "发送锁车" + hexStr + "  crcResult：" + crcResult);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 响铃
     */
    private void ring() {
        String serect = ((HomeActivity) getActivity()).getSecret();
        String mac = ((HomeActivity) getActivity()).getMac();
        UUID service = ((HomeActivity) getActivity()).getService();
        UUID character = ((HomeActivity) getActivity()).getCharacter();
        byte[] iv = ((HomeActivity) getActivity()).mIv;
        // Ring frame, built and sent like the lock frames, with no log line after the write.
        String lock = "80030081" + "01" + "03" + "0000000000000000";
        //获取校验CRC
        byte[] crcData = CrcUtil.setParamCRC(AesUtils.toBytes(lock));
        String crcResult = StringUtils.bytesToHexString(crcData);
        try {
            String result = "$" + AesUtils.encrypt(AesUtils.toBytes(serect), crcResult, iv) + "!";
            String hexStr = AesUtils.stringToHexString(result);
            byte[] resultByte = AesUtils.toBytes(hexStr);
            ClientManager.getClient().writeNoRsp(mac, service, character, resultByte, mWriteRsp);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 计时器
     */
    public String chargeSecondsToNowTime() {
        // Time since the ride start saved by doGo, formatted as HH:mm:ss in GMT so the millisecond
        // difference reads as a duration: 3,725,000 ms gives 01:02:05. A stored -1 returns 0, and
        // HH is the hour of day, so 25 hours shows as 01.
        long start = MyPreference.getInstance(getActivity()).getTime();
        String s;
        if (start == -1) {
            s = "0";
        } else {
            long diff = System.currentTimeMillis() - start;
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss");
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            Date date = new Date(diff);
            s = simpleDateFormat.format(date);
        }
        return s;
    }

    /**
     * 骑行计时，每秒刷新骑行时间
     */
    private void startRideTimer() {
        // Updates the ride time every second after a two-second delay; the task runs on the Timer
        // thread and moves to the UI thread to set the text.
        timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // getActivity is called on the Timer thread every second, so the timer has to be
                // cancelled before the fragment loses its activity, which onDestroyView does.
                getActivity().runOnUiThread(new Runnable() { // UI thread
                    @Override
                    public void run() {
                        String timeStr = chargeSecondsToNowTime();
                        mTimeTv.setText(timeStr);
                    }
                });
            }
        };

        timer.schedule(task, 2000, 1000); // 延迟2S，每1S执行一次run方法
    }

    /**
     * 获取ota升级包的大小
     */
    public static int getOtaSize(Context context) {
        // Size of the bundled firmware asset as reported by available(), or 0 if it cannot be
        // opened; otaBegin sends this size to the bike.
        AssetManager am = context.getResources().getAssets();
        InputStream in = null;
        int inSize = 0;
        try {
            in = am.open("syx0802_otatest_output.bin");
            inSize = in.available();
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
            inSize = 0;
        }
        return inSize;
    }

    /**
     * 读取ota升级包
     */
    private byte[] readOtaData() {
        // Reads the whole firmware asset into memory on each call; an IOException yields an empty
        // array.
        AssetManager am = getActivity().getResources().getAssets();
        InputStream is = null;
        byte[] bytes = new byte[0];
        try {
            is = am.open("syx0802_otatest_output.bin");
            bytes = toByteArray(is);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bytes;
    }

    /**
     * Get byte[] from InputStream
     */
    private byte[] toByteArray(InputStream input) throws IOException {
        // Copies in 4096-byte blocks until read returns -1; the stream is closed by the caller,
        // not here.
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n = 0;
        while (-1 != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
        }
        return output.toByteArray();
    }

    /**
     * Ota开始
     */
    private void otaBegin() {
        String serect = ((HomeActivity) getActivity()).getSecret();
        String mac = ((HomeActivity) getActivity()).getMac();
        UUID service = ((HomeActivity) getActivity()).getService();
        UUID character = ((HomeActivity) getActivity()).getCharacter();
        byte[] iv = ((HomeActivity) getActivity()).mIv;
        // The firmware size goes into the fixed header as the four bytes from
        // CrcUtil.intToBytesLittle4, and the frame is then checksummed, encrypted and wrapped like
        // the lock commands.
        int size = getOtaSize(getActivity());
        StringBuffer sizeStr = new StringBuffer(AesUtils.bytesToHexString(CrcUtil.intToBytesLittle4(size)));
        LogUtil.w("ble  ota size::" + sizeStr);
        String crcResult = StringUtils.bytesToHexString(CrcUtil.setParamCRC(AesUtils.toBytes("800F" + "00" + "C0" + "0D" + sizeStr + "000000000100000000000000000000000000000000")));
        try {
            String result = "$" + AesUtils.encrypt(AesUtils.toBytes(serect), crcResult, iv) + "!";
            String hexStr = AesUtils.stringToHexString(result);
            byte[] resultByte = AesUtils.toBytes(hexStr);
            // The dialog closes itself after two seconds and is not tied to the bike's reply.
            showProgressDialog("正在OTA");
            ClientManager.getClient().writeNoRsp(mac, service, character, resultByte, mWriteRsp);
            Log.w("ble", "发送OTA" + hexStr + "  crcResult：" + crcResult);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private byte[] getBytes(char[] chars) {
        Charset cs = Charset.forName("UTF-8");
        CharBuffer cb = CharBuffer.allocate(chars.length);
        cb.put(chars);
        cb.flip();
        ByteBuffer bb = cs.encode(cb);
        return bb.array();
    }

    /**
     * OTA发送数据：803B00C139 + 下标 + 00000000 + 升级包数据
     */
    private void otaSend(String data) {
        //获取不定长数据index
        String fromStr = data.replace("$", "").split("3108")[1].substring(0, 8);
        //获取下标fromStr
        int from = CrcUtil.bytesToIntLittle(AesUtils.toBytes(fromStr), 0) * 2;
        // The chunk index is the eight hex characters after the first 3108 in the bike's request,
        // with $ removed. from is the integer CrcUtil.bytesToIntLittle reads from them, doubled
        // because the firmware is handled as two hex characters per byte. Each chunk covers 98
        // characters, 49 bytes, so index 16 gives from 32 and end 130.
        int end = from + 98;
        String serect = ((HomeActivity) getActivity()).getSecret();
        String mac = ((HomeActivity) getActivity()).getMac();
        UUID service = ((HomeActivity) getActivity()).getService();
        UUID character = ((HomeActivity) getActivity()).getCharacter();
        byte[] iv = ((HomeActivity) getActivity()).mIv;
        // The whole firmware is read and hex-encoded again for every chunk request.
        byte[] ota = readOtaData();
        String otaStr = AesUtils.bytesToHexString(ota);
        // add counts the zeros needed to pad the last chunk. With a 100-byte file, 200 characters,
        // index 80 gives from 160 and end 258, so end is clipped to 200 and the 40 data characters
        // get 58 zeros, keeping the chunk at 98 characters.
        int add = end - ota.length * 2;
        if (otaStr.length() < end) {
            end = otaStr.length();
        }
        StringBuffer addStr = new StringBuffer("");
        String otaResult = otaStr.substring(from, end);
        if (add > 0) {
            for (int i = 0; i < add; i++) {
                addStr.append("0");
            }
        }
        otaResult = otaResult + addStr;
        LogUtil.d("otaStr::" + otaResult);
        // Chunk frame: fixed header, the index echoed as received, eight zero characters, then the
        // data.
        String sendOta = "803B00" + "C1" + "39" + fromStr + "00000000" + otaResult;
        byte[] crcData = CrcUtil.setParamCRC(AesUtils.toBytes(sendOta));
        String crcResult = StringUtils.bytesToHexString(crcData);
        try {
            String result = "$" + AesUtils.encrypt(AesUtils.toBytes(serect), crcResult, iv) + "!";
            String hexStr = AesUtils.stringToHexString(result);
            // An odd-length hex string gets a trailing 0 so toBytes receives whole byte pairs.
            if (hexStr.length() % 2 != 0) {
                hexStr += "0";
            }
            byte[] resultByte = AesUtils.toBytes(hexStr);
            showProgressDialog("正在OTA");
            ClientManager.getClient().writeNoRsp(mac, service, character, resultByte, mWriteRsp);
            Log.w("ble", "发送OTA:" + hexStr + "  crcResult：" + crcResult);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void otaStop() {
        // Sends the fixed OTA exit frame, built and wrapped like the other commands.
        String serect = ((HomeActivity) getActivity()).getSecret();
        String mac = ((HomeActivity) getActivity()).getMac();
        UUID service = ((HomeActivity) getActivity()).getService();
        UUID character = ((HomeActivity) getActivity()).getCharacter();
        byte[] iv = ((HomeActivity) getActivity()).mIv;
        String sendOta = "8003" + "00" + "C2" + "01" + "01" + "0000000000000000";
        byte[] crcData = CrcUtil.setParamCRC(AesUtils.toBytes(sendOta));
        String crcResult = StringUtils.bytesToHexString(crcData);
        try {
            String result = "$" + AesUtils.encrypt(AesUtils.toBytes(serect), crcResult, iv) + "!";
            String hexStr = AesUtils.stringToHexString(result);
            byte[] resultByte = AesUtils.toBytes(hexStr);
            showProgressDialog("退出OTA");
            ClientManager.getClient().writeNoRsp(mac, service, character, resultByte, mWriteRsp);
            Log.w("ble", "退出OTA:" + hexStr + "  crcResult：" + crcResult);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static float byte2float(byte[] b, int index) {
        int l;
        l = b[index + 0];
        l &= 0xff;
        l |= ((long) b[index + 1] << 8);
        l &= 0xffff;
        l |= ((long) b[index + 2] << 16);
        l &= 0xffffff;
        l |= ((long) b[index + 3] << 24);
        return Float.intBitsToFloat(l);
    }

    private void alarm() {
        mAlarmLayout.setVisibility(View.GONE);
        mLocationLayout.setVisibility(View.VISIBLE);
        UIHelper.showAlarm(getActivity(), umengAlarm.getBike_id());
    }

    /**
     * 显示车辆信息
     */
    private void showBike(String string) {
        // The frame's second byte, characters 2–4, gives the payload length in bytes, and the
        // payload starts at character 6; a length byte of 0D, 13 bytes, takes characters 6 to 32.
        String conStr = string.substring(6, (Integer.parseInt(string.substring(2, 4), 16) * 2 + 6));
        List<Str> strs = new ArrayList<>();
        Str str1 = splitRecord(conStr);
        strs.add(str1);
        // Splits records until the remainder is empty. For payload 00015A followed by a
        // 20-character 2808 record, the first split gives 00015A with 20 characters left, the
        // second gives the 2808 record with nothing left, and both go to showInfo.
        for (int i = 1; ; i++) {
            String data = strs.get(i - 1).getResultTotal();
            if (data.equals("")) {
                showInfo(strs);
                return;
            }
            Str str = splitRecord(data);
            strs.add(str);
            if (str.getResultTotal().equals("")) {
                break;
            }
        }
        showInfo(strs);
    }

    private void showInfo(List<Str> strs) {
        for (Str str : strs) {
            String result = str.getResult();
            // The first four characters pick the record type: 0001 lock state, 2024 position and
            // speed, 2808 voltage; any other type is skipped.
            String begin = result.substring(0, 4);
            String conStr = result.substring(4);
            if (begin.equals("0001")) {
                showLock(conStr);
                continue;
            }
            //位置与速度
            if (begin.equals("2024")) {
                showBikeInfo(conStr);
                continue;
            }
            //电压
            if (begin.equals("2808")) {
                showVoltage(conStr);
            }
        }
    }

    /**
     * 显示锁车信息
     */
    private void showLock(String conStr) {
        // Shows the milliseconds since the last command tap as the response time.
        if (operaTime != 0) {
            long time = System.currentTimeMillis() - operaTime;
            mOpearTv.setText("响应时间：" + time);
        }
        // Only the first payload byte is read: 5A marks unlocked and A5 locked. Outside stop mode
        // these switch to the riding or parked layout, and in stop mode only the stop icon
        // changes; any other value leaves the lock state unchanged.
        String lockStr = conStr.substring(0, 2);
        if (lockStr.equals("5A")) {
            isLock = false;
            if (isStop) {
                mStopImg.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_stop));
            } else {
                showVP();
            }
        } else if (lockStr.equals("A5")) {
            isLock = true;
            if (isStop) {
                mStopImg.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_start));
            } else {
                showMain();
            }
        }
        // Spinners stop after any lock record, whatever its value.
        mGoLoadImg.setVisibility(View.GONE);
        mLockLoadImg.setVisibility(View.GONE);
        mStopLoadImg.setVisibility(View.GONE);
        mGoLoadImg.clearAnimation();
        mLockLoadImg.clearAnimation();
        mStopLoadImg.clearAnimation();
    }

    /**
     * 1.显示电压
     */
    private void showVoltage(String conStr) {
        // Reads the last two of the eight payload bytes, characters 12–16, swapped into high-low
        // order: 1A0C becomes 0C1A, 3098, which showData shows as 30.98V.
        String vstr = conStr.substring(14, 16) + conStr.substring(12, 14);
        mVoltage = Long.parseLong(vstr, 16);
    }

    /**
     * 2.显示车辆信息
     */
    private void showBikeInfo(String conStr) {
        //lng
        String lngStr = conStr.substring(0, 16);
        //lat
        String latStr = conStr.substring(16, 32);
        // The first 16 characters hold the longitude and the next 16 the latitude, eight bytes
        // each; any drawn polyline is removed first.
        if (mPolyline != null) {
            mPolyline.remove();
        }
        // 坐标按字节倒序(小端)后解析为double
        StringBuffer s1 = new StringBuffer(latStr);
        StringBuffer slat = new StringBuffer("");
        StringBuffer s2 = new StringBuffer(lngStr);
        StringBuffer slng = new StringBuffer("");
        // Inserting a colon at every third position splits the hex into byte pairs, and appending
        // them in reverse order reverses the bytes: 0102030405060708 becomes 0807060504030201,
        // whose bits Double.longBitsToDouble reads as the coordinate.
        for (int index1 = 2; index1 < s1.length(); index1 += 3) {
            s1.insert(index1, ':');
        }
        String[] rt1 = s1.toString().split(":");
        for (int i = rt1.length; i > 0; i--) {
            slat.append(rt1[i - 1]);
        }
        for (int index2 = 2; index2 < s1.length(); index2 += 3) {
            s2.insert(index2, ':');
        }
        String[] rt2 = s2.toString().split(":");
        for (int i = rt2.length; i > 0; i--) {
            slng.append(rt2[i - 1]);
        }
        mBikeLat = Double.longBitsToDouble(Long.valueOf(slat.toString(), 16));
        mBikeLng = Double.longBitsToDouble(Long.valueOf(slng.toString(), 16));
        LatLng sourceLatLng = new LatLng(mBikeLat, mBikeLng);
        // The raw GPS position is converted to the map's coordinate system before it is stored or
        // drawn.
        CoordinateConverter converter = new CoordinateConverter(getActivity());
        // CoordType.GPS 待转换坐标类型
        converter.from(CoordinateConverter.CoordType.GPS);
        // sourceLatLng待转换坐标点 LatLng类型
        converter.coord(sourceLatLng);
        // 执行转换操作
        mBikell = converter.convert();

        // A position of exactly 0,0 is neither added to the trace nor reverse-geocoded.
        if (mBikeLat != 0 || mBikeLng != 0) {
            mBikeLatLngs.add(mBikell);
            LatLonPoint latLonPoint = new LatLonPoint(mBikell.latitude, mBikell.longitude);
            RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 200,
                    GeocodeSearch.AMAP);
            mGeocoderSearch.getFromLocationAsyn(query);
        }
        // Each new point adds its straight-line distance from the previous point, from
        // AMapUtils.calculateLineDistance, to the ride distance, and the new total is passed to
        // distanceListener.
        if (mBikeLatLngs.size() > 1) {
            double distance = AMapUtils.calculateLineDistance(mBikeLatLngs.get(mBikeLatLngs.size() - 2), mBikeLatLngs.get(mBikeLatLngs.size() - 1));
            mDistance += distance;
            if (distanceListener != null) {
                distanceListener.getTrace(mDistance, (int) mDistance);
            }
        }
        // Speed is the four bytes at characters 48–56. They are split into pairs and listed in
        // reverse order, and the resulting bytes go through CrcUtil.bytesToIntBig before
        // Float.intBitsToFloat reads them as a float.
        String str = conStr.substring(48, 56);
        StringBuffer speedSb = new StringBuffer(str);

        for (int index = 2; index < speedSb.length(); index += 3) {
            speedSb.insert(index, ':');
        }
        String[] rt = speedSb.toString().split(":");
        List<Integer> value = new ArrayList<>();
        for (int i = rt.length; i > 0; i--) {
            value.add(Integer.parseInt(rt[i - 1], 16));
        }
        byte[] speedBy = new byte[4];
        speedBy[0] = (byte) value.get(0).intValue();
        speedBy[1] = (byte) value.get(1).intValue();
        speedBy[2] = (byte) value.get(2).intValue();
        speedBy[3] = (byte) value.get(3).intValue();
        mSpeed = Float.intBitsToFloat(CrcUtil.bytesToIntBig(speedBy, 0));
        LogUtil.d("speed>>string:" + str + " float:" + mSpeed);
    }

    private Str splitRecord(String str) {
        // A record is its two-byte header plus the byte count given by its second byte, so (count
        // + 2) × 2 characters: a 2808 record with count 08 spans 20 characters and a 0001 record
        // spans 6. Everything after it becomes resultTotal.
        int len = (Integer.parseInt(str.substring(2, 4), 16) + 2) * 2;
        String record = str.substring(0, len);
        String rest = str.substring(len);
        Str s = new Str();
        s.setResult(record);
        s.setResultTotal(rest);
        return s;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.layout_alarm://展示地图
                alarm();
                break;
            // The title or its arrow opens the bike picker when at least one bike is cached.
            case R.id.tv_title:
            case R.id.iv_name:
                if (mBikes.size() > 0) {
                    showPop();
                }
                break;
            case R.id.img_add://扫码连接
                // Without camera permission this tap only requests it, with request code 1, and
                // the scanner opens on a later tap once permission is granted. Scan results come
                // back to onActivityResult under DEVICE.
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, 1);
                } else {
                    Intent openCameraIntent = new Intent(getActivity(), CaptureActivity.class);
                    startActivityForResult(openCameraIntent, DEVICE);
                }
                break;
            // These two buttons always use the server, with no BLE path and no debounce.
            case R.id.unlock:
                bikeRpc("unlock");
                break;
            case R.id.lock:
                bikeRpc("lock");
                break;
            case R.id.lock_img:
                // Lock button: records the tap time for the response label, leaves stop mode, and
                // shows the lock spinner until a state arrives.
                operaTime = System.currentTimeMillis();
                isStop = false;
                mLockLoadImg.setVisibility(View.VISIBLE);
                mLockLoadImg.startAnimation(hyperspaceJumpAnimation);
                doLock();
                break;
            case R.id.stop_img:
                // Stop button: toggles the lock state without leaving the riding layout, since
                // isStop makes later state updates change only this button's icon.
                operaTime = System.currentTimeMillis();
                getActivity().overridePendingTransition(0, 0);
                mStopLoadImg.setVisibility(View.VISIBLE);
                mStopLoadImg.startAnimation(pauseHyperspaceJumpAnimation);
                try {
                    if (System.currentTimeMillis() - stopLastClickTime >= FAST_CLICK_DELAY_TIME) {
                        stopLastClickTime = System.currentTimeMillis();
                        isStop = true;
                        String mac = ((HomeActivity) getActivity()).getMac();
                        int status = ClientManager.getClient().getConnectStatus(mac);
                        boolean isNotify = ((HomeActivity) getActivity()).isNotify();
                        // When locked it unlocks, over BLE with one retry or through the server
                        // proceed action; when unlocked it locks, over BLE with one retry or
                        // through the server pause action.
                        if (isLock) {
                            if (status == STATUS_DEVICE_CONNECTED && isNotify) {
                                unlock();
                                isBack = false;
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            Thread.sleep(2000);
                                            if (!isBack) {
                                                unlock();
                                            }
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }).start();
                            } else {
                                //后台获取
                                LogUtil.d("showDevice:开锁");
                                isLockBefore = true;
                                bikeRpc("proceed");
                            }
                        } else {
                            if (status == STATUS_DEVICE_CONNECTED && isNotify) {
                                lock();
                                isBack = false;
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            Thread.sleep(2000);
                                            if (!isBack) {
                                                lock();
                                            }
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }).start();
                            } else {
                                //后台获取
                                LogUtil.d("showDevice:锁车");
                                isLockBefore = false;
                                bikeRpc("pause");
                            }

                            // The unlocked branch then also runs doLock, which has its own
                            // debounce timestamp, so a second lock is sent over BLE, or the server
                            // lock action when BLE is unavailable, unless the lock button was
                            // tapped within the last second.
                            doLock();
                        }
                    }
                } catch (Exception E) {
                    E.printStackTrace();
                }
                break;
            case R.id.data_tv:
                // isData starts false, so the first tap hides the ride-data panel and shows the
                // off icon; each later tap flips the panel.
                if (isData) {
                    mBikeInfoLayout.setVisibility(View.VISIBLE);
                    mDataTv.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ic_bike_data_on));
                } else {
                    mDataTv.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ic_bike_data));
                    mBikeInfoLayout.setVisibility(View.GONE);
                }
                isData = !isData;
                break;
            case R.id.go_navigation_btn:
            case R.id.navigation_btn:
                // Needs both the user fix and the bike position; a zero in any coordinate means
                // that position is not known yet.
                if (mUserll.latitude == 0 || mUserll.longitude == 0 || mBikell.latitude == 0 || mBikell.longitude == 0) {
                    ToastUtil.showToast(getActivity(), "起始点定位有误");
                    return;
                }
                mNavigationBtn.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ic_navigation_map_on));
                mGoNavigationBtn.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ic_navigation_go_on));
                // aMap.clear removes markers and any earlier route before the new walking route is
                // requested; the result arrives in onWalkRouteSearched.
                aMap.clear();
                RouteSearch.FromAndTo fromAndTo = new RouteSearch.FromAndTo(new LatLonPoint(mUserll.latitude, mUserll.longitude),
                        new LatLonPoint(mBikell.latitude, mBikell.longitude));
                final int ROUTE_TYPE_WALK = 3;
                RouteSearch.WalkRouteQuery query = new RouteSearch.WalkRouteQuery(fromAndTo, ROUTE_TYPE_WALK);
                mRouteSearch.calculateWalkRouteAsyn(query);//异步路径规划步行模式查询
                break;
            case R.id.go_img:
                // Go button: leaves stop mode, shows the go spinner and unlocks; the tap time is
                // recorded after doGo returns.
                isStop = false;
                mGoLoadImg.setVisibility(View.VISIBLE);
                mGoLoadImg.startAnimation(hyperspaceJumpAnimation);
                doGo();
                operaTime = System.currentTimeMillis();
                break;
            case R.id.ota_begin:
                otaBegin();
                break;
            case R.id.ota_stop:
                otaStop();
                break;
            case R.id.bike_btn:
                // Clears the map, then, if the bike position is known, animates to it at zoom 17
                // and replaces the single bike marker kept in mMarker.
                aMap.clear();
                if (mBikell == null || mBikell.latitude == 0 || mBikell.longitude == 0) {
                    ToastUtil.showToast(getActivity(), "未获取到当前车辆位置");
                    return;
                }
                mNavigationBtn.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.selector_navigation));
                changeCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(mBikell, 17, 0, 0)), this);

                if (mMarker != null) {
                    mMarker.remove();
                }
                MarkerOptions bikeOption = new MarkerOptions()
                        .position(mBikell)
                        .anchor(0.5f, 0.5f)
                        .icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_location_map)))
                        .draggable(false)
                        .setFlat(true);
                mMarker = aMap.addMarker(bikeOption);
                break;
            case R.id.ring_btn:
                // Records the tap time for the response label before ringing.
                operaTime = System.currentTimeMillis();
                doRing();
                break;
            case R.id.bikes_btn:
                // Opens the bike details only once a current bike is set.
                if (mBike != null) {
                    UIHelper.showBikeDetail(getActivity(), mBike.getBike_id(),mBike.getName());
                }
                break;
            default:
                break;
        }
    }

    /**
     * 每30秒查询一次车辆信息
     */
    private void startTimer() {
        // isStartTimer keeps repeated calls from scheduling a second task. The task posts
        // DEVICE_INFO to the handler one second after start and every 30 seconds after that.
        if (!isStartTimer) {
            LogUtil.d("查询车辆信息:开始");
            isStartTimer = true;
            if (bikeTimer == null) {
                bikeTimer = new Timer();
            }
            if (bikeTimerTask == null) {
                bikeTimerTask = new TimerTask() {
                    @Override
                    public void run() {
                        sendMessage(DEVICE_INFO);
                    }
                };
            }

            if (bikeTimer != null && bikeTimerTask != null)
                bikeTimer.schedule(bikeTimerTask, 1000, 30000); // 延时1000ms后执行，每30000ms执行一次
        }
    }

    private void stopTimer() {
        // A cancelled Timer or TimerTask cannot be scheduled again, so both are dropped here and
        // startTimer creates new ones.
        if (isStartTimer) {
            LogUtil.d("查询车辆信息:停止");
            isStartTimer = false;
            if (bikeTimer != null) {
                bikeTimer.cancel();
                bikeTimer = null;
            }
            if (bikeTimerTask != null) {
                bikeTimerTask.cancel();
                bikeTimerTask = null;
            }
        }
    }

    /**
     * Message code for the polling timer; the handler treats codes 1 and 2 as lock and unlock
     * requests sent through the server.
     */
    private static final int DEVICE_INFO = 3;
    /**
     * Created with the no-argument constructor, so it runs on the looper of the thread that
     * constructs the fragment, and messages posted from the Timer thread are handled there.
     * Exceptions while handling a message are only printed.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                if (msg.what == 1) {
                    //后台获取
                    bikeRpc("lock");
                } else if (msg.what == 2) {
                    //后台获取
                    bikeRpc("unlock");
                } else if (msg.what == DEVICE_INFO) {
                    // Polls without RPC tracking, so the state is shown at once.
                    getBikeInfo(mBike.getBike_id(), false);
                    LogUtil.d("查询车辆信息");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Public entry for posting a message code to the handler; the polling timer uses it for
     * DEVICE_INFO.
     */
    public void sendMessage(int i) {
        if (handler != null) {
            Message msg = Message.obtain(handler, i);
            handler.sendMessage(msg);
        }
    }
}
