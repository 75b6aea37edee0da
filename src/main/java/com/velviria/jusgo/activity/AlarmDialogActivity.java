/*
 * Shows a full-screen alarm popup for one bike. When the launching Intent's type extra is
 * UMENGALARM, the JSON in its content extra is parsed into a UmengAlarm. Its GPS position is
 * converted and drawn as a bike marker, and its name, time and address fill the text views. The
 * map uses this activity as its location source, so the map drives activate and deactivate:
 * activate starts a single low-power location request, and onLocationChanged draws the user marker
 * and animates the camera there only on the first successful result. The bike id kept from the
 * alarm is what the check button passes on before the popup closes.
 */
package com.velviria.jusgo.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.CoordinateConverter;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.velviria.jusgo.R;
import com.velviria.jusgo.manager.UIHelper;
import com.velviria.jusgo.model.UmengAlarm;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AlarmDialogActivity extends Activity implements View.OnClickListener, LocationSource, GeocodeSearch.OnGeocodeSearchListener, AMapLocationListener,AMap.CancelableCallback{

    private TextView mAlarmTypeTv;
    private TextView mAlarmTimeTv;
    private TextView mAlarmLocationTv;
    private Marker mBikeMarker;
    private Marker mUserMarker;
    private MapView mMapView = null;
    private AMap aMap = null;
    private OnLocationChangedListener mListener;
    private AMapLocationClientOption mLocationOption = null;
    private AMapLocationClient mLocationClient = null;
    private GeocodeSearch mGeocoderSearch;
    /**
     * Cleared after the first successful location, so later results move the user marker without
     * moving the camera again.
     */
    private boolean isFirstLoc=true;
    /**
     * Bike id from the alarm; it stays at 0 when the type extra is not UMENGALARM, because
     * showAlarm is then never run.
     */
    private int mId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_dialog);
        // Sets the window to fill the screen in both width and height.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,WindowManager.LayoutParams.MATCH_PARENT);
        mMapView = findViewById(R.id.map);
        mMapView.onCreate(savedInstanceState);// 此方法必须重写
        initView();
    }

    private void initView(){
        findViewById(R.id.ignore_btn).setOnClickListener(this);
        findViewById(R.id.check_btn).setOnClickListener(this);
        mAlarmTypeTv= findViewById(R.id.alarm_type_tv);
        mAlarmTimeTv= findViewById(R.id.alarm_time_tv);
        mAlarmLocationTv= findViewById(R.id.alarm_location_tv);
        initMap();
        Intent intent=getIntent();
        // Only this type value leads to an alarm being parsed and drawn; for any other value the
        // map still starts locating, but the text views and bike marker stay empty.
        if(intent.getStringExtra("type").equals("UMENGALARM")){
            showAlarm();
        }
    }

    private void showAlarm(){
        String alarm=getIntent().getStringExtra("content");
        final UmengAlarm umengAlarm= JSONObject.parseObject(alarm,UmengAlarm.class);
        mId=umengAlarm.getBike_id();
        // The alarm's coordinates are raw GPS; they are converted below into the map's own
        // coordinate system so the marker lines up with the map.
        LatLng sourceLatLng=new LatLng(umengAlarm.getAlarm_lat(),umengAlarm.getAlarm_lng());
        // Removing the old marker keeps at most one bike marker on the map.
        if(mBikeMarker!=null){
            mBikeMarker.remove();
        }
        CoordinateConverter converter  = new CoordinateConverter(this);
        converter.from(CoordinateConverter.CoordType.GPS);
        converter.coord(sourceLatLng);
        MarkerOptions markerOption = new MarkerOptions().position(converter.convert())
                .icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(),
                        R.drawable.ic_end_map))).draggable(false).setFlat(true);
        mBikeMarker = aMap.addMarker(markerOption);
        // Bike name and alarm name are joined by four spaces on one line.
        mAlarmTypeTv.setText(umengAlarm.getBike_name()+"    "+umengAlarm.getAlarm_name());
        // alarm_time is in seconds, shown on a 24-hour clock.
        String time=formatDate("yyyy-MM-dd HH:mm:ss",umengAlarm.getAlarm_time());
        mAlarmTimeTv.setText(time);
        mAlarmLocationTv.setText(umengAlarm.getBike_address());
    }

    /**
     * Turns a timestamp in seconds into text with the given pattern, using the device's default
     * locale and time zone; 0 means no time and gives an empty string. For example, 90 becomes
     * 90000 ms after the epoch, which with pattern HH:mm:ss reads 00:01:30 in a UTC zone.
     */
    public static String formatDate(String dateFormat,
                                    long timeStamp) {
        String result = "";
        if (timeStamp == 0) {
            result = "";
        } else {
            SimpleDateFormat format = new SimpleDateFormat(dateFormat);
            // timeStamp is a long, so the multiplication by 1000 is done in long arithmetic and
            // large second counts do not overflow an int.
            result = format.format(new Date(timeStamp * 1000));
        }
        return result;
    }

    /**
     * 初始化AMap对象
     */
    private void initMap() {
        if (aMap == null) {
            aMap = mMapView.getMap();
        }
        UiSettings uiSettings=aMap.getUiSettings();
        uiSettings.setZoomControlsEnabled(false);
        // Registering as the location source lets the map call activate and deactivate on this
        // activity.
        aMap.setLocationSource(this);//设置定位监听
        aMap.setMyLocationEnabled(true);// 设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位
        mGeocoderSearch = new GeocodeSearch(this);
        mGeocoderSearch.setOnGeocodeSearchListener(this);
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
        // Unregistering first detaches this activity from the client before deactivate stops and
        // destroys it.
        if (mLocationClient != null) {
            mLocationClient.unRegisterLocationListener(this);
            mLocationClient.stopLocation();
        }

        deactivate();
    }

    /**
     * 方法必须重写
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mMapView.onSaveInstanceState(outState);
    }

    /**
     * 激活定位
     */
    @Override
    public void activate(OnLocationChangedListener listener) {
        // The listener is kept only as a gate: onLocationChanged ignores results while it is null,
        // and it draws its own marker instead of passing the location to the listener.
        mListener = listener;
        // A client is built only when none exists, so repeated activate calls do not start a
        // second request; deactivate nulls the field so that the next activate builds a fresh one.
        if (mLocationClient == null) {
            mLocationClient = new AMapLocationClient(this);
            mLocationOption = new AMapLocationClientOption();
            //设置定位间隔,单位毫秒
            mLocationOption.setInterval(10000);
            //设置定位监听
            mLocationClient.setLocationListener(this);
            //设置为低功耗定位模式
            mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Battery_Saving);
            //设置只定位一次
            mLocationOption.setOnceLocation(true);
            //设置定位参数
            mLocationClient.setLocationOption(mLocationOption);
            mLocationOption.setNeedAddress(true);// 设置是否需要显示地址信息
            mLocationOption.setLocationCacheEnable(false);
            //启动定位
            mLocationClient.startLocation();
        }
    }
    /**
     * 停止定位
     */
    @Override
    public void deactivate() {
        mListener = null;
        if (mLocationClient != null) {
            mLocationClient.stopLocation();
            mLocationClient.onDestroy();
        }
        mLocationClient = null;
    }

    /**
     * Geocode results are not handled; both callbacks are empty bodies required by the listener
     * interface.
     */
    @Override
    public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int i) {

    }

    @Override
    public void onGeocodeSearched(GeocodeResult geocodeResult, int i) {

    }

    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        // Results arriving after deactivate has cleared mListener are dropped.
        if (mListener != null && amapLocation != null) {
            if (amapLocation != null
                    && amapLocation.getErrorCode() == 0) {
                LatLng mUserll=new LatLng(amapLocation.getLatitude(), amapLocation.getLongitude());
                // The user marker is replaced on each successful result, so only the latest
                // position is shown.
                if(mUserMarker!=null){
                    mUserMarker.remove();
                }
                // An anchor of 0.5, 0.5 centres the icon on the position.
                MarkerOptions userOption = new MarkerOptions().position(mUserll).anchor(0.5f, 0.5f)
                        .icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(),
                                R.drawable.ic_location_map))).draggable(false).setFlat(true);
                mUserMarker = aMap.addMarker(userOption);
                if (isFirstLoc) {
                    if (aMap != null) {
                        // The CameraPosition arguments are the user's position as target, zoom 17,
                        // tilt 0 and bearing 0, giving a flat, north-up close view.
                        changeCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(mUserll,
                                        17.0f, 0.0f, 0.0f)),this);
                    }
                    isFirstLoc = false;
                }
            } else {
                // A non-zero error code is only logged; no marker or camera change happens.
                String errText = "定位失败," + amapLocation.getErrorCode()+ ": " + amapLocation.getErrorInfo();
                Log.e("AmapErr", errText);
            }
        }
    }

    /**
     * Animates over 600 ms; the callback's onFinish and onCancel below are empty, so nothing runs
     * when the move ends or is interrupted.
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

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.ignore_btn:
                finish();
                break;
            case R.id.check_btn:
                // Opens the alarm view for the kept bike id and then closes this popup; the ignore
                // button only closes it.
                UIHelper.showAlarm(AlarmDialogActivity.this,mId);
                finish();
                break;
        }
    }
}
