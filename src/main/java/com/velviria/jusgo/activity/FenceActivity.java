/*
 * Shows and edits a bike's geofence on an AMap map. The bike position and the current fence are
 * fetched together when the page opens. Each reply is routed by an action code through onResult,
 * which updates mBikeJson or mFence and redraws the map from both. Setting a fence sends the
 * bike's last known position with the typed radius, using POST when no fence exists and PUT
 * otherwise; deleting sends a DELETE with the bike id. The activity forwards its lifecycle
 * callbacks to the MapView.
 */
package com.velviria.jusgo.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.MarkerOptions;
import com.velviria.jusgo.R;
import com.velviria.jusgo.http.HttpUrl;
import com.velviria.jusgo.http.okhttp.NetRequest;
import com.velviria.jusgo.http.okhttp.callback.NetResponse;
import com.velviria.jusgo.http.okhttp.callback.NetResponseListener;
import com.velviria.jusgo.http.okhttp.utils.MyPreference;
import com.velviria.jusgo.util.AMapUtil;
import com.velviria.jusgo.util.DeviceUtil;
import com.velviria.jusgo.util.LoginUtil;
import com.velviria.jusgo.util.NetUtil;
import com.velviria.jusgo.util.StringUtil;
import com.velviria.jusgo.util.ToastUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FenceActivity extends BaseActivity implements View.OnClickListener {
    private MapView mMapView;
    private AMap aMap;
    private TextView mFenceTv;
    private EditText mRadiusEt;
    /**
     * The bike id from the Intent extra bike_id, or -1 when the extra is absent; it is appended to
     * every query and request body.
     */
    private int mId;
    // GPS position of the bike as the server keeps it; null until loaded.
    private JSONObject mBikeJson;
    /**
     * The current fence as the server returned it, with lat, lng and radius. It is null when there
     * is none, which also makes setFence choose POST instead of PUT.
     */
    private JSONObject mFence;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fence);
        mMapView = findViewById(R.id.fence_map);
        mMapView.onCreate(savedInstanceState);
        aMap = mMapView.getMap();
        initTop();
        initView();
        // Both requests run at the same time. Because onResult redraws from both fields, the map
        // ends up correct whichever reply arrives last.
        getBike();
        getFence();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mMapView.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mMapView.onSaveInstanceState(outState);
    }

    private void initView() {
        mTitletv.setText("电子围栏");
        mBackImg.setVisibility(View.VISIBLE);
        mBackImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        mFenceTv = findViewById(R.id.fence_tv);
        mRadiusEt = findViewById(R.id.radius_et);
        findViewById(R.id.set_fence_btn).setOnClickListener(this);
        findViewById(R.id.delete_fence_btn).setOnClickListener(this);
        mId = getIntent().getIntExtra("bike_id", -1);
    }

    /**
     * Shared sender for all four calls. It adds the JSON and Bearer headers and attaches a body
     * only when params is non-null; the two GETs pass null. It hands the parsed reply to onResult
     * with the caller's action code: 0 for bike, 1 for fence, 2 for set, 3 for delete.
     */
    private void request(NetRequest request, Map<String, Object> params, final int action) {
        NetUtil.checkNetwork(this);
        showProgressDialog(getString(R.string.dialog_search));
        request.addHeader("Content-Type", "application/json")
                .addHeader("Authorization", "Bearer " + MyPreference.getInstance(this).getToken());
        if (params != null) {
            request.jsonObject(params);
        }
        request.build()
                .connTimeOut(10000L)
                .readTimeOut(10000L)
                .execute(new NetResponseListener() {
                    @Override
                    public void onSuccess(NetResponse netResponse) {
                        String result = netResponse.getResult().toString();
                        try {
                            onResult(action, new JSONObject(result), result);
                        } catch (Exception e) {
                            ToastUtil.showToast(FenceActivity.this, "操作失败");
                            e.printStackTrace();
                        }
                        // Runs after onResult whether onResult returned normally or threw.
                        dismissProgressDialog();
                    }

                    @Override
                    public void onFailed(NetResponse netResponse) {
                        ToastUtil.showToast(FenceActivity.this, R.string.error_msg);
                        dismissProgressDialog();
                    }
                });
    }

    private void onResult(int action, JSONObject json, String result) throws Exception {
        int status = json.getInt("status");
        // A 404 on the fetch-fence action is treated as no fence: mFence is cleared and the map is
        // still redrawn, unlike with other non-200 statuses.
        if (action == 1 && status == 404) {
            mFence = null;
        } else if (status != 200) {
            // Any other non-200 status returns here without redrawing, leaving the map as it was.
            LoginUtil.login(this, result);
            return;
        } else if (action == 0) {
            mBikeJson = json.getJSONObject("bike");
        } else if (action == 1) {
            mFence = json.getJSONObject("fence");
        } else if (action == 2) {
            ToastUtil.showToast(this, "设置成功");
            // After a successful set, the fence is fetched again so the drawn circle follows the
            // server copy; meanwhile showMap below redraws with the old mFence.
            getFence();
        } else {
            ToastUtil.showToast(this, "删除成功");
            mFence = null;
        }
        showMap();
    }

    private void getBike() {
        request(NetRequest.get().url(HttpUrl.SEARCH_DEVICE + "?bike_id=" + mId), null, 0);
    }

    private void getFence() {
        request(NetRequest.get().url(HttpUrl.GET_FENCE + "?bike_id=" + mId), null, 1);
    }

    private void setFence() {
        String radius = mRadiusEt.getText().toString().trim();
        if (StringUtil.isEmpty(radius)) {
            ToastUtil.showToast(this, "请输入围栏半径");
            return;
        }
        if (mBikeJson == null) {
            ToastUtil.showToast(this, "获取车辆位置失败");
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("bike_id", mId);
        // The fence is centred on the bike's last fetched position, using the server's coordinates
        // rather than the map-converted ones.
        params.put("lat", mBikeJson.optDouble("lat"));
        params.put("lng", mBikeJson.optDouble("lng"));
        params.put("radius", Integer.parseInt(radius));
        if (mFence == null) {
            request(NetRequest.post().url(HttpUrl.CREATE_FENCE), params, 2);
        } else {
            request(NetRequest.put().url(HttpUrl.UPDATE_FENCE), params, 2);
        }
    }

    private void deleteFence() {
        if (mFence == null) {
            ToastUtil.showToast(this, "未设置围栏");
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("bike_id", mId);
        request(NetRequest.delete().url(HttpUrl.DELETE_FENCE), params, 3);
    }

    private LatLng toMap(JSONObject json) {
        // Server coordinates pass through AMapUtil.GpsConvertToGD before drawing, and the bike and
        // the fence centre are converted the same way.
        return AMapUtil.GpsConvertToGD(this, new LatLng(json.optDouble("lat"), json.optDouble("lng")));
    }

    private void showMap() {
        // Everything is redrawn from scratch on each call, so stale markers and circles never
        // remain.
        aMap.clear();
        LatLng center = null;
        if (mBikeJson != null) {
            center = toMap(mBikeJson);
            aMap.addMarker(new MarkerOptions().position(center));
        }
        if (mFence != null) {
            // When a fence exists, its centre replaces the bike position as the camera target.
            center = toMap(mFence);
            double radius = mFence.optDouble("radius");
            aMap.addCircle(new CircleOptions().center(center).radius(radius));
            mFenceTv.setText("围栏半径：" + mFence.optInt("radius") + "米");
            // frame the whole circle: its radius in degrees of latitude and of longitude
            double lat = radius / 111320, lng = lat / Math.cos(Math.toRadians(center.latitude));
            // Example: a radius of 500 gives lat = 500 / 111320 ≈ 0.00449 degrees. At a centre
            // latitude of 60°, cos is 0.5, so lng ≈ 0.00898, twice as wide in degrees.
            LatLngBounds bounds = new LatLngBounds(new LatLng(center.latitude - lat, center.longitude - lng),
                    new LatLng(center.latitude + lat, center.longitude + lng));
            // The bounds are fitted with 50 dp of padding, which DeviceUtil.dp2px converts to
            // pixels.
            aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, DeviceUtil.dp2px(this, 50)));
        } else {
            mFenceTv.setText("未设置围栏");
            if (center != null) {
                // With no fence, the camera centres on the bike at zoom 16 with no tilt or
                // bearing. With neither a bike nor a fence, the camera is left alone.
                aMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(center, 16, 0, 0)));
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.set_fence_btn:
                setFence();
                break;
            case R.id.delete_fence_btn:
                deleteFence();
                break;
        }
    }
}
