package com.velviria.jusgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.Marker;
import com.velviria.jusgo.activity.BindActivity;
import com.velviria.jusgo.activity.HomeActivity;
import com.velviria.jusgo.fragment.DeviceFrag;
import com.velviria.jusgo.http.okhttp.utils.MyPreference;
import com.velviria.jusgo.model.Bike;
import com.xys.libzxing.zxing.activity.CaptureActivity;

import devlight.io.library.ntb.NavigationTabBar;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class HomeTest extends AppTestBase {
    private static final String ADDRESS = "浙江省杭州市西湖区文三路";
    private String token;

    /** Home as the logged-in owner of bikes 1 and 2; waits for the first status poll (its address). */
    private HomeActivity home(int bikeId) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        token = login("13800138000", "123456");
        MyPreference.getInstance(app).putDeviceId(bikeId);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA);
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).create();
        // the first poll (1 s after DeviceFrag resumes) reverse-geocodes through the Geocoder its GeocodeSearch holds
        controller.get().getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle savedInstanceState) {
                if (f instanceof DeviceFrag) {
                    Address address = new Address(Locale.CHINA);
                    address.setAddressLine(0, ADDRESS);
                    Object search = ReflectionHelpers.getField(f, "mGeocoderSearch");
                    shadowOf((Geocoder) ReflectionHelpers.getField(search, "mGeocoder")).setFromLocation(Collections.singletonList(address));
                }
            }
        }, false);
        HomeActivity home = controller.start().postCreate(null).resume().visible().get();
        waitUntil(() -> ADDRESS.equals(text(home, R.id.bike_location_tv)));
        return home;
    }

    private JSONObject get(String path) throws Exception {
        Request request = new Request.Builder().url("https://dev.api.bike.example/v1/" + path)
                .header("Authorization", "Bearer " + token).build();
        return new JSONObject(new OkHttpClient().newCall(request).execute().body().string());
    }

    private boolean serverLocked(int bikeId) {
        try {
            return get("bike?bike_id=" + bikeId).getJSONObject("bike").getBoolean("is_lock");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static int stopIcon(Activity activity) {
        return shadowOf(((ImageView) activity.findViewById(R.id.stop_img)).getDrawable()).getCreatedFromResId();
    }

    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void homeLoadsBikesAndChooserSwitchesBike() throws Exception {
        HomeActivity home = home(-1);
        waitUntil(() -> "小蓝".equals(text(home, R.id.tv_title)));
        List<Bike> bikes = DataSupport.findAll(Bike.class);
        assertEquals(2, bikes.size());
        assertEquals("通勤车", bikes.get(1).getName());
        assertEquals(2, bikes.get(1).getBike_id());
        assertEquals(1, MyPreference.getInstance(home).getDeviceId());

        click(home, R.id.tv_title);
        RecyclerView list = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.devide_rv);
        assertEquals(2, list.getAdapter().getItemCount());
        View row = list.getChildAt(1);
        tap(list, row.getLeft() + row.getWidth() / 2f, row.getTop() + row.getHeight() / 2f);
        assertEquals("通勤车", text(home, R.id.tv_title));
        assertEquals(2, MyPreference.getInstance(home).getDeviceId());

        NavigationTabBar tabs = home.findViewById(R.id.ntb_horizontal);
        assertEquals(2, tabs.getModels().size());
        tap(tabs, tabs.getWidth() * 0.75f, tabs.getHeight() / 2f);
        assertEquals(1, ((ViewPager) home.findViewById(R.id.main_mypager)).getCurrentItem());
        assertEquals(View.GONE, home.findViewById(R.id.ble_time_tv).getVisibility());
    }

    @Test
    public void userTabShowsUserAndCurrentBike() throws Exception {
        HomeActivity home = home(1);
        waitUntil(() -> "张三".equals(text(home, R.id.tv_name)));
        assertEquals("138 **** 8000", text(home, R.id.tv_phone));
        assertEquals("小蓝", text(home, R.id.device_name_tv));
        assertEquals("剩余保护时间：200天", text(home, R.id.device_time_tv));
    }

    @Test
    public void statusPollAndRemoteControlOverServer() throws Exception {
        HomeActivity home = home(2);
        waitUntil(() -> shown(home, R.id.layout_go));
        assertFalse(shown(home, R.id.layout_main));
        assertEquals("46.50V", text(home, R.id.voltage_tv));
        assertEquals("18.50", text(home, R.id.speed_tv));
        assertEquals("1.3Km", text(home, R.id.distance_tv));
        assertEquals("10.0Km", text(home, R.id.total_tv));

        click(home, R.id.lock_img);
        waitUntil(() -> shown(home, R.id.layout_main) && !shown(home, R.id.layout_go));
        assertTrue(serverLocked(2));

        ((TextView) home.findViewById(R.id.opera_time)).setText("");
        click(home, R.id.ring_btn);
        waitUntil(() -> text(home, R.id.opera_time).startsWith("响应时间"));
        assertNull(ShadowToast.getTextOfLatestToast());
        assertTrue(serverLocked(2));

        // the view made anew, the riding time counts again
        FragmentManager fm = home.getSupportFragmentManager();
        Fragment device = fm.getFragments().get(0);
        fm.beginTransaction().detach(device).commitNow();
        fm.beginTransaction().attach(device).commitNow();
        click(home, R.id.go_img);
        waitUntil(() -> shown(home, R.id.layout_go) && !shown(home, R.id.layout_main));
        assertFalse(serverLocked(2));
        ((TextView) home.findViewById(R.id.time_tv)).setText("");
        waitUntil(() -> !text(home, R.id.time_tv).isEmpty());

        click(home, R.id.stop_img);
        waitUntil(() -> serverLocked(2));
        long paused = System.currentTimeMillis();
        waitUntil(() -> System.currentTimeMillis() - paused > 1000);
        assertTrue(shown(home, R.id.layout_go));
        assertEquals(R.drawable.selector_proceed, stopIcon(home));
        click(home, R.id.stop_img);
        waitUntil(() -> !serverLocked(2) && stopIcon(home) == R.drawable.selector_pause);
        assertTrue(shown(home, R.id.layout_go));
    }

    @Test
    public void findBikeMarksItAndWalksThereFromUser() throws Exception {
        HomeActivity home = home(1);
        AMap map = ((MapView) home.findViewById(R.id.mapview)).getMap();
        click(home, R.id.navigation_btn);
        assertEquals("起始点定位有误", ShadowToast.getTextOfLatestToast());
        ((DeviceFrag) home.getSupportFragmentManager().getFragments().get(0)).onWalkRouteSearched(null, 1802);
        assertEquals("1802", ShadowToast.getTextOfLatestToast());

        click(home, R.id.bike_btn);
        assertEquals(1, map.getMarkers().size());
        Marker bike = map.getMarkers().get(0);
        // the server's GPS position 30.27415, 120.15515 in map coordinates
        assertEquals(30.271821, bike.getPosition().latitude, 1e-6);
        assertEquals(120.159844, bike.getPosition().longitude, 1e-6);

        Location user = new Location(LocationManager.NETWORK_PROVIDER);
        user.setLatitude(30.2801);
        user.setLongitude(120.1502);
        user.setTime(System.currentTimeMillis());
        user.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) home.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(user);
        shadowOf(Looper.getMainLooper()).idle();
        click(home, R.id.navigation_btn);
        assertEquals(1, map.getPolylines().size());
        assertEquals(2, map.getMarkers().size());
        assertEquals("起点", map.getMarkers().get(0).getTitle());
        // the GPS fix 30.2801, 120.1502 in map coordinates
        assertEquals(30.277780, map.getMarkers().get(0).getPosition().latitude, 1e-6);
        assertEquals(120.154909, map.getMarkers().get(0).getPosition().longitude, 1e-6);
        assertEquals("终点", map.getMarkers().get(1).getTitle());
        assertEquals(bike.getPosition().latitude, map.getMarkers().get(1).getPosition().latitude, 1e-9);
    }

    @Test
    public void scannedBikeIsBound() throws Exception {
        HomeActivity home = home(1);
        click(home, R.id.img_add);
        ShadowActivity.IntentForResult scan = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        shadowOf(home).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("ecu_uuid", "ECU-0003"));
        Intent bindIntent = next(home);
        assertEquals(BindActivity.class.getName(), bindIntent.getComponent().getClassName());
        assertEquals("ECU-0003", bindIntent.getStringExtra("ecu_uuid"));

        BindActivity bind = launch(BindActivity.class, bindIntent);
        click(bind, R.id.bind_btn);
        assertEquals("名称不能为空", ShadowToast.getTextOfLatestToast());
        ((EditText) bind.findViewById(R.id.bike_name_et)).setText("新车A");
        click(bind, R.id.bind_btn);
        waitForToast("绑定成功");
        Intent back = next(bind);
        assertEquals(HomeActivity.class.getName(), back.getComponent().getClassName());
        JSONArray bikes = get("bikes").getJSONArray("bikes");
        assertEquals(3, bikes.length());
        assertEquals("新车A", bikes.getJSONObject(2).getString("name"));

        // the home below is closed and made anew (not kept as it was), so its chooser lists the new bike
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, back.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        HomeActivity again = launch(HomeActivity.class, back);
        waitUntil(() -> DataSupport.findAll(Bike.class).size() == 3);
        click(again, R.id.tv_title);
        RecyclerView list = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.devide_rv);
        assertEquals(3, list.getAdapter().getItemCount());
    }
}
