/*
 * Covers the screens used after login: user centre, bike list and detail, device detail and
 * unbinding, alarm settings, fence, insurance, feedback and about. logIn runs before every test
 * and keeps the returned token, which get sends as a bearer header to read the server's state
 * directly. This confirms that what a screen shows was really saved. Local bikes go into the
 * LitePal store through saveBikes, list rows are pressed with tap, and choose confirms an alert
 * dialog's options. Each test can therefore check the screen, the local data and the server
 * together.
 */
package com.velviria.jusgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.velviria.jusgo.activity.AboutActivity;
import com.velviria.jusgo.activity.AlarmRecordActivity;
import com.velviria.jusgo.activity.AlarmSetActivity;
import com.velviria.jusgo.activity.AllBikesActivity;
import com.velviria.jusgo.activity.BikeDetailActivity;
import com.velviria.jusgo.activity.DeviceDetailActivity;
import com.velviria.jusgo.activity.DeviceUnbindActivity;
import com.velviria.jusgo.activity.FeedbackActivity;
import com.velviria.jusgo.activity.FenceActivity;
import com.velviria.jusgo.activity.HistoryActivity;
import com.velviria.jusgo.activity.HomeActivity;
import com.velviria.jusgo.activity.InsuranceActivity;
import com.velviria.jusgo.activity.LoginActivity;
import com.velviria.jusgo.activity.UserCenterActivity;
import com.velviria.jusgo.http.okhttp.utils.MyPreference;
import com.velviria.jusgo.model.Bike;

import java.time.Duration;
import java.util.Arrays;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.litepal.crud.DataSupport;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ScreensTest extends AppTestBase {
    /**
     * Holds the bearer token from the latest login; logIn sets it again for each test.
     */
    private String token;

    @Before
    public void logIn() throws Exception {
        token = login("13800138000", "123456");
    }

    private JSONObject get(String path) throws Exception {
        Request request = new Request.Builder().url("https://dev.api.bike.example/v1/" + path)
                .header("Authorization", "Bearer " + token).build();
        // The body is parsed as JSON without checking the HTTP code, so errors are read from its
        // status field, such as 401 or 404.
        return new JSONObject(new OkHttpClient().newCall(request).execute().body().string());
    }

    private static MyPreference preference() {
        return MyPreference.getInstance(RuntimeEnvironment.getApplication());
    }

    private static Intent bike(int id) {
        return new Intent().putExtra("bike_id", id);
    }

    /**
     * Saves two local bikes with different remaining guard days, 200 and 45, so list rows and
     * renames can be told apart.
     */
    private static void saveBikes() {
        Bike first = new Bike();
        first.setBike_id(1);
        first.setName("小蓝");
        first.setRemain_guard_duration(200);
        Bike second = new Bike();
        second.setBike_id(2);
        second.setName("通勤车");
        second.setRemain_guard_duration(45);
        DataSupport.saveAll(Arrays.asList(first, second));
    }

    private static void type(Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    private static void assertStarted(Activity activity, Class<?> cls, int bikeId) {
        Intent intent = next(activity);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        assertEquals(bikeId, intent.getIntExtra("bike_id", -1));
    }

    /**
     * Reads from the row's child view, so the row must already be laid out; callers wait for the
     * child count first.
     */
    private static String rowText(RecyclerView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    /** Taps a list row the way a finger does, for RecyclerItemClickListener; apart in time so no double tap. */
    private static void tap(RecyclerView list, int row) {
        // Advancing the main looper clock by 1 s also runs any pending layout before the row's
        // position is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View child = list.getChildAt(row);
        float x = child.getX() + child.getWidth() / 2f, y = child.getY() + child.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // DOWN and UP share one time and one point, so the touch is a press with no movement.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void userCentreChangesNameAndLogsOut() throws Exception {
        // The screen takes the user JSON from its content extra, so the JSON is fetched from the
        // server first.
        String json = get("user").getJSONObject("user").toString();
        UserCenterActivity activity = launch(UserCenterActivity.class, new Intent().putExtra("content", json));
        assertEquals("张三", text(activity, R.id.user_name_tv));
        assertEquals("13800138000", text(activity, R.id.user_phone_tv));
        click(activity, R.id.change_name_btn);
        // An empty name is rejected with a toast before any request is sent.
        waitForToast("名称不能为空");
        type(activity, R.id.user_name_et, "王五");
        click(activity, R.id.change_name_btn);
        waitForToast("修改成功");
        assertEquals("王五", text(activity, R.id.user_name_tv));
        // Reading the server confirms that the rename was stored, not only shown.
        assertEquals("王五", get("user").getJSONObject("user").getString("name"));

        click(activity, R.id.logout_btn);
        waitUntil(activity::isFinishing);
        assertEquals(LoginActivity.class.getName(), next(activity).getComponent().getClassName());
        // Logout clears the saved token and password to empty strings, and the server now answers
        // the old token with status 401.
        assertEquals("", preference().getToken());
        assertEquals("", preference().getPwd());
        assertEquals(401, get("user").getInt("status"));
    }

    @Test
    public void allBikesListsLocalBikesAndOpensDetail() {
        saveBikes();
        AllBikesActivity activity = launch(AllBikesActivity.class, new Intent());
        RecyclerView list = activity.findViewById(R.id.all_rv);
        // The list is filled from the local store, so the two saved bikes give two rows.
        waitUntil(() -> list.getChildCount() == 2);
        assertEquals("通勤车", rowText(list, 1, R.id.device_name_tv));
        // A remaining guard duration of 45 is shown as a count of days.
        assertEquals("剩余保护时间：45天", rowText(list, 1, R.id.device_time_tv));
        tap(list, 1);
        Intent intent = next(activity);
        assertEquals(BikeDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(2, intent.getIntExtra("bike_id", -1));
        // The detail screen receives both bike_id and bike_name from the tapped row's bike.
        assertEquals("通勤车", intent.getStringExtra("bike_name"));
    }

    @Test
    public void bikeDetailShowsDurationsAndOpensScreens() {
        BikeDetailActivity activity = launch(BikeDetailActivity.class, bike(1).putExtra("bike_name", "小蓝"));
        // The device count appearing shows the bike's data has loaded, after which 365 and 200 are
        // read as the total and remaining protection times.
        waitUntil(() -> "3".equals(text(activity, R.id.device_count_tv)));
        assertEquals("小蓝", text(activity, R.id.tv_title_dd));
        assertEquals("365", text(activity, R.id.device_safety_time_tv));
        assertEquals("200", text(activity, R.id.device_remain_time_tv));
        int[] ids = {R.id.layout_history, R.id.layout_alarm, R.id.layout_fence, R.id.layout_alarm_settting, R.id.tv_menu};
        Class<?>[] screens = {HistoryActivity.class, AlarmRecordActivity.class, FenceActivity.class,
                AlarmSetActivity.class, DeviceDetailActivity.class};
        // Each entry must start its own screen with bike_id 1. assertStarted reads the next
        // started intent each time, so ids and screens must stay in the same order.
        for (int i = 0; i < ids.length; i++) {
            click(activity, ids[i]);
            assertStarted(activity, screens[i], 1);
        }
        click(activity, R.id.buy_btn);
        // The buy button's intent is checked only for its target class, with no bike_id.
        assertEquals(InsuranceActivity.class.getName(), next(activity).getComponent().getClassName());
    }

    @Test
    public void deviceDetailShowsBikeAndRenames() throws Exception {
        saveBikes();
        DeviceDetailActivity activity = launch(DeviceDetailActivity.class, bike(1));
        waitUntil(() -> "小蓝".equals(text(activity, R.id.device_name)));
        assertEquals("C4A8280B1A01", text(activity, R.id.device_no));
        assertEquals("2019-03-12 10:20:30", text(activity, R.id.device_bind_time));
        assertEquals("3 365 200", text(activity, R.id.device_count_tv) + " " + text(activity, R.id.device_safety_time_tv)
                + " " + text(activity, R.id.device_remain_time_tv));
        click(activity, R.id.change_devide_name);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_edit).getVisibility());
        click(activity, R.id.yes_btn);
        waitForToast("名称不能为空");
        click(activity, R.id.change_devide_name);
        type(activity, R.id.device_name_et, "大蓝");
        click(activity, R.id.yes_btn);
        waitUntil(() -> "大蓝".equals(text(activity, R.id.device_name)));
        assertEquals("大蓝", get("bike?bike_id=1").getJSONObject("bike").getString("name"));
        // Only the local row for bike 1 is renamed, and bike 2 keeps its name.
        assertEquals("大蓝", DataSupport.where("bike_id = ?", "1").find(Bike.class).get(0).getName());
        assertEquals("通勤车", DataSupport.where("bike_id = ?", "2").find(Bike.class).get(0).getName());
        click(activity, R.id.unbind_btn);
        assertStarted(activity, DeviceUnbindActivity.class, 1);

        // no bike info (not this user's bike): renaming is still put to the server, which refuses
        DeviceDetailActivity other = launch(DeviceDetailActivity.class, bike(4));
        waitForToast("车辆不存在");
        // Clearing the toasts makes the second wait see a new refusal rather than the one shown
        // while loading.
        ShadowToast.reset();
        click(other, R.id.change_devide_name);
        type(other, R.id.device_name_et, "大蓝");
        click(other, R.id.yes_btn);
        waitForToast("车辆不存在");
    }

    @Test
    public void unbindChecksPasswordThenUnbinds() throws Exception {
        saveBikes();
        // Bike 1 is also stored as the current device in preferences, which the unbind must reset.
        preference().putDeviceId(1);
        DeviceUnbindActivity activity = launch(DeviceUnbindActivity.class, bike(1));
        click(activity, R.id.yes_btn);
        waitForToast("请输入登录密码");
        type(activity, R.id.pwd_et, "654321");
        click(activity, R.id.yes_btn);
        // A wrong password is refused with a toast before anything is removed.
        waitForToast("密码输入错误");
        type(activity, R.id.pwd_et, "123456");
        click(activity, R.id.yes_btn);
        // The right password deletes bike 1's local row, and waiting for that row to vanish marks
        // the unbind as done.
        waitUntil(() -> DataSupport.where("bike_id = ?", "1").find(Bike.class).isEmpty());
        assertEquals(HomeActivity.class.getName(), next(activity).getComponent().getClassName());
        assertEquals(1, DataSupport.findAll(Bike.class).size());
        // The current device id falls back to -1, bike 2 stays in the local store, and the server
        // no longer knows bike 1.
        assertEquals(-1, preference().getDeviceId());
        assertEquals(404, get("bike?bike_id=1").getInt("status"));
    }

    /**
     * Taps a row to open its alert dialog, clicks each given option image in turn, then confirms
     * with yes. Each performClick must return true, which asserts that every view has a click
     * listener.
     */
    private static void choose(RecyclerView list, int row, int... images) {
        tap(list, row);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        for (int image : images) {
            assertTrue(dialog.findViewById(image).performClick());
        }
        assertTrue(dialog.findViewById(R.id.yes_btn).performClick());
    }

    private String methods(int row) throws Exception {
        // Reads the methods string the server keeps for the row-th notification of bike 1; the
        // server's order matches the screen rows.
        return get("notify_method?bike_id=1").getJSONArray("notifications").getJSONObject(row).getString("methods");
    }

    @Test
    public void alarmSettingsShowAndChangeMethods() throws Exception {
        AlarmSetActivity activity = launch(AlarmSetActivity.class, bike(1));
        RecyclerView list = activity.findViewById(R.id.alarm_rv);
        waitUntil(() -> list.getChildCount() == 3);
        assertEquals("震动报警", rowText(list, 0, R.id.alarm_type_tv));
        assertEquals("短信, 电话", rowText(list, 0, R.id.alarm_methods));
        assertEquals("关闭", rowText(list, 2, R.id.alarm_methods));

        // Choosing message and then WeChat on the row that was off stores both, listed WeChat
        // first regardless of click order.
        choose(list, 2, R.id.msg_select_img, R.id.wechat_select_img);
        waitUntil(() -> "微信, 短信".equals(rowText(list, 2, R.id.alarm_methods)));
        assertEquals("wechat, sms", methods(2));
        // Ending with the no-notification option turns row 0 off, both on screen and on the
        // server.
        choose(list, 0, R.id.phone_select_img, R.id.no_select_img);
        waitUntil(() -> "关闭".equals(rowText(list, 0, R.id.alarm_methods)));
        assertEquals("off", methods(0));
        // For row 1 this pair of choices also ends as off, on screen and on the server.
        choose(list, 1, R.id.msg_select_img, R.id.phone_select_img);
        waitUntil(() -> "关闭".equals(rowText(list, 1, R.id.alarm_methods)));
        assertEquals("off", methods(1));
    }

    @Test
    public void fenceShowsSetsAndDeletes() throws Exception {
        FenceActivity activity = launch(FenceActivity.class, bike(1));
        AMap map = ((MapView) activity.findViewById(R.id.fence_map)).getMap();
        // Once the fence has loaded, one marker for the bike and one circle for the fence appear.
        waitUntil(() -> map.getMarkers().size() == 1 && map.getCircles().size() == 1);
        assertEquals("围栏半径：500米", text(activity, R.id.fence_tv));
        assertEquals(500, map.getCircles().get(0).getRadius(), 0);

        type(activity, R.id.radius_et, "800");
        click(activity, R.id.set_fence_btn);
        waitUntil(() -> "围栏半径：800米".equals(text(activity, R.id.fence_tv)));
        assertEquals(800, map.getCircles().get(0).getRadius(), 0);
        MapView view = activity.findViewById(R.id.fence_map);
        // Converts the circle radius to screen pixels: metres divided by 111320 metres per degree,
        // times 256 pixels per tile times 2 to the zoom, divided by 360 degrees. At zoom 15, 800 m
        // comes to about 167 px. The camera must zoom so the whole circle fits within half the
        // map's shorter side.
        double pixels = 800 / 111320.0 * 256 * Math.pow(2, map.getCameraPosition().zoom) / 360;
        assertTrue(pixels <= Math.min(view.getWidth(), view.getHeight()) / 2);
        assertEquals(800, get("fence?bike_id=1").getJSONObject("fence").getInt("radius"));

        click(activity, R.id.delete_fence_btn);
        waitForToast("删除成功");
        assertEquals("未设置围栏", text(activity, R.id.fence_tv));
        assertEquals(0, map.getCircles().size());
        // After the delete, the label and circle are gone and the server answers 404 for the
        // fence.
        assertEquals(404, get("fence?bike_id=1").getInt("status"));
    }

    @Test
    public void insuranceListsPricesAndPaymentStaysUnpaid() {
        // The insurance screen gets no bike extra, so the device id stored in preferences is set
        // first.
        preference().putDeviceId(1);
        InsuranceActivity activity = launch(InsuranceActivity.class, new Intent());
        RecyclerView list = activity.findViewById(R.id.insurance_rv);
        waitUntil(() -> list.getChildCount() == 3);
        assertEquals("12个月", rowText(list, 2, R.id.insurance_time));
        assertEquals("￥99", rowText(list, 2, R.id.insurance_money));
        click(activity, R.id.pay_btn);
        // Paying with no plan selected is refused with a toast.
        waitForToast("请选择套餐");
        assertTrue(list.getChildAt(1).performClick());
        click(activity, R.id.pay_btn);
        // After a plan is selected, the payment attempt still ends with the unpaid toast.
        waitForToast("未支付");
    }

    @Test
    public void feedbackIsSubmitted() {
        FeedbackActivity activity = launch(FeedbackActivity.class, new Intent());
        type(activity, R.id.content_tv, "刹车有异响");
        click(activity, R.id.feedback_btn);
        waitForToast("提交成功");
    }

    @Test
    public void aboutShowsNameAndVersion() {
        AboutActivity activity = launch(AboutActivity.class, new Intent());
        assertEquals("JusGo", text(activity, R.id.app_name_tv));
        // Both labels are set when the screen is created, so they are read without waiting.
        assertEquals("版本号：1.0", text(activity, R.id.version_tv));
    }
}
