/*
 * Exercises ride history, alarm records, pushed alarm dialogs, registration and password reset
 * against the app's backend, logging in through AppTestBase first where a screen needs a token.
 * Lists are driven by real touch sequences from touch, where the drag direction chooses between
 * pull-down refresh and pull-up paging. Map state is read back from each MapView's AMap. smsCode
 * captures standard output while the code button is tapped, so the six-digit code the server
 * prints can be typed into the register and reset forms.
 */
package com.velviria.jusgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.Marker;
import com.umeng.message.PushAgent;
import com.velviria.jusgo.activity.AboutActivity;
import com.velviria.jusgo.activity.AlarmDialogActivity;
import com.velviria.jusgo.activity.AlarmRecordActivity;
import com.velviria.jusgo.activity.AlarmSetActivity;
import com.velviria.jusgo.activity.ForgetPwdActivity;
import com.velviria.jusgo.activity.HistoryActivity;
import com.velviria.jusgo.activity.HomeActivity;
import com.velviria.jusgo.activity.RegisterActivity;
import com.velviria.jusgo.http.okhttp.utils.MyPreference;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class RecordsTest extends AppTestBase {

    @Test
    public void rideHistoryPagesTrackAndDelete() throws Exception {
        login("13800138000", "123456");
        HistoryActivity activity = launch(HistoryActivity.class, new Intent().putExtra("bike_id", 1));
        RecyclerView rv = (RecyclerView) activity.findViewById(R.id.history_rv);
        // The first page holds ten rides, so waiting for that count means the first request has
        // returned and the adapter is installed.
        waitUntil(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == 10);

        rv.scrollToPosition(2);
        // Scrolling only takes effect after the main looper runs layout, so position 2 has a view
        // holder to click once idle returns.
        shadowOf(Looper.getMainLooper()).idle();
        rv.findViewHolderForAdapterPosition(2).itemView.performClick();
        AMap map = ((MapView) activity.findViewById(R.id.history_map)).getMap();
        assertEquals(1, map.getPolylines().size());
        // The selected ride's single polyline carries one colour per track point, five here, and
        // they are checked in order.
        List<Integer> expected = Arrays.asList(R.color.color_map_2, R.color.color_map_4, R.color.color_map_5,
                R.color.color_map_7, R.color.color_map_1);
        for (int i = 0; i < expected.size(); i++) {
            assertEquals(ContextCompat.getColor(activity, expected.get(i)), (int) map.getPolylines().get(0).getColorValues().get(i));
        }
        // Three markers sit on the first, fifth and fourth track points, in that order.
        List<Marker> markers = map.getMarkers();
        assertEquals(3, markers.size());
        assertEquals(map.getPolylines().get(0).getPoints().get(0), markers.get(0).getPosition());
        assertEquals(map.getPolylines().get(0).getPoints().get(4), markers.get(1).getPosition());
        assertEquals(map.getPolylines().get(0).getPoints().get(3), markers.get(2).getPosition());

        // all checked, then pulled down: the new page 1 starts unchecked, so none is to be deleted
        click(activity, R.id.tv_menu);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_edit).getVisibility());
        click(activity, R.id.edit_all_tv);
        rv.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        View swipe = activity.findViewById(R.id.swipeLayout);
        RecyclerView.Adapter<?> before = rv.getAdapter();
        // Dragging down 150 px from the middle of the swipe layout triggers a refresh, which
        // installs a new adapter. Waiting for a different adapter instance shows that page 1 was
        // reloaded.
        touch(swipe, swipe.getWidth() / 2f, swipe.getHeight() / 2f, swipe.getHeight() / 2f + 150);
        waitUntil(() -> rv.getAdapter() != before);
        click(activity, R.id.edit_delete_tv);
        // The reload cleared every check, so delete finds nothing selected and all ten rows
        // remain.
        waitForToast("请选择要删除的轨迹");
        assertEquals(10, rv.getAdapter().getItemCount());

        rv.scrollToPosition(9);
        shadowOf(Looper.getMainLooper()).idle();
        // Dragging up at the last row loads the next page. The count of 12 means two rides were
        // added to the ten, while the drawn track stays a single polyline.
        touch(swipe, swipe.getWidth() / 2f, swipe.getHeight() / 2f, swipe.getHeight() / 2f - 150);
        waitUntil(() -> rv.getAdapter().getItemCount() == 12);
        assertEquals(1, map.getPolylines().size());

        // Selecting every row across both pages and deleting them empties the list, so the
        // empty-state image becomes visible.
        click(activity, R.id.edit_all_tv);
        click(activity, R.id.edit_delete_tv);
        waitUntil(() -> activity.findViewById(R.id.no_img).getVisibility() == View.VISIBLE);
    }

    @Test
    public void alarmRecordsMarkTappedAlarm() throws Exception {
        login("13800138000", "123456");
        AlarmRecordActivity activity = launch(AlarmRecordActivity.class, new Intent().putExtra("bike_id", 1));
        RecyclerView rv = (RecyclerView) activity.findViewById(R.id.alarm_rv);
        waitUntil(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == 3);
        AMap map = ((MapView) activity.findViewById(R.id.alarm_map)).getMap();
        // Before any tap, the map shows one marker whose object is 3.
        assertEquals(3, map.getMarkers().get(0).getObject());

        View row = rv.getChildAt(1);
        // A DOWN and UP at the same y act as a tap on the middle of row 1, which replaces the
        // markers with one for that alarm, object 2.
        touch(rv, row.getX() + row.getWidth() / 2f, row.getY() + row.getHeight() / 2f, row.getY() + row.getHeight() / 2f);
        assertEquals(1, map.getMarkers().size());
        assertEquals(2, map.getMarkers().get(0).getObject());
        // pulled up past the last page: the first alarm is marked alone again
        rv.scrollToPosition(2);
        shadowOf(Looper.getMainLooper()).idle();
        View swipe = activity.findViewById(R.id.swipeLayout);
        touch(swipe, swipe.getWidth() / 2f, swipe.getHeight() / 2f, swipe.getHeight() / 2f - 150);
        // The toast reports that no further page exists, and the marking then returns to the alarm
        // with object 3 alone.
        waitForToast("没有更多");
        assertEquals(1, map.getMarkers().size());
        assertEquals(3, map.getMarkers().get(0).getObject());

        click(activity, R.id.tv_menu);
        Intent setting = next(activity);
        assertEquals(AlarmSetActivity.class.getName(), setting.getComponent().getClassName());
        // The settings screen receives the same bike_id that this screen was opened with.
        assertEquals(1, setting.getIntExtra("bike_id", -1));

        // A second account opens bike 4, which has no alarms, so the empty-state image must show
        // instead of a list.
        login("13900139000", "abc123");
        AlarmRecordActivity none = launch(AlarmRecordActivity.class, new Intent().putExtra("bike_id", 4));
        waitUntil(() -> none.findViewById(R.id.no_img).getVisibility() == View.VISIBLE);
    }

    @Test
    public void pushedAlarmShowsDialogAndChecks() {
        String json = "{\"bike_id\":1,\"bike_name\":\"小蓝\",\"alarm_name\":\"震动报警\",\"alarm_time\":1562083200,"
                + "\"alarm_lat\":30.27415,\"alarm_lng\":120.15515,\"bike_address\":\"浙江省杭州市西湖区文三路\"}";
        // Two AboutActivity instances are open so the test can prove that one push yields one
        // dialog, started from the top screen, not one per screen.
        launch(AboutActivity.class, new Intent());
        AboutActivity about = launch(AboutActivity.class, new Intent());
        PushAgent.getInstance(RuntimeEnvironment.getApplication()).receive(json);
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = next(about);
        assertEquals(AlarmDialogActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("UMENGALARM", intent.getStringExtra("type"));
        // The raw JSON is forwarded unchanged in the content extra, and the dialog parses it
        // itself.
        assertEquals(json, intent.getStringExtra("content"));
        assertNull("one dialog, though two screens are open", next(about));

        // alarm_time is in epoch seconds and is formatted in the default time zone, so pinning UTC
        // makes the expected text fixed.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        AlarmDialogActivity dialog = launch(AlarmDialogActivity.class, intent);
        // The bike name and the alarm name are joined with four spaces.
        assertEquals("小蓝    震动报警", text(dialog, R.id.alarm_type_tv));
        assertEquals("2019-07-02 16:00:00", text(dialog, R.id.alarm_time_tv));
        assertEquals("浙江省杭州市西湖区文三路", text(dialog, R.id.alarm_location_tv));
        Marker bike = ((MapView) dialog.findViewById(R.id.map)).getMap().getMarkers().get(0);
        // the alarm's GPS position in map coordinates
        assertEquals(30.271821, bike.getPosition().latitude, 1e-6);
        assertEquals(120.159844, bike.getPosition().longitude, 1e-6);
        // Ignore only closes the dialog. Check, on a fresh dialog built from the same intent,
        // opens AlarmRecordActivity for the bike named in the push.
        click(dialog, R.id.ignore_btn);
        assertTrue(dialog.isFinishing());

        AlarmDialogActivity other = launch(AlarmDialogActivity.class, intent);
        click(other, R.id.check_btn);
        Intent check = next(other);
        assertEquals(AlarmRecordActivity.class.getName(), check.getComponent().getClassName());
        assertEquals(1, check.getIntExtra("bike_id", -1));
    }

    @Test
    public void registerWithSmsCodeLogsIn() throws Exception {
        RegisterActivity activity = launch(RegisterActivity.class, new Intent());
        ((EditText) activity.findViewById(R.id.phone_et)).setText("13700137000");
        assertEquals("137 0013 7000", text(activity, R.id.phone_et));
        String code = smsCode(activity);
        // A label such as 59s shows that the countdown started after the code was sent.
        waitUntil(() -> text(activity, R.id.code_btn).matches("5\\ds"));
        ((EditText) activity.findViewById(R.id.code_et)).setText(code);
        ((EditText) activity.findViewById(R.id.pwd_et)).setText("pass99");
        click(activity, R.id.register_btn);
        waitUntil(() -> activity.isFinishing());
        assertEquals(HomeActivity.class.getName(), next(activity).getComponent().getClassName());
        assertTrue(!MyPreference.getInstance(activity).getToken().isEmpty());
        // Logging in again with the new phone and password confirms the account now exists on the
        // server.
        login("13700137000", "pass99");
    }

    @Test
    public void forgottenPasswordChangesLogin() throws Exception {
        ForgetPwdActivity activity = launch(ForgetPwdActivity.class, new Intent());
        ((EditText) activity.findViewById(R.id.phone_et)).setText("13800138000");
        String code = smsCode(activity);
        ((EditText) activity.findViewById(R.id.code_et)).setText(code);
        ((EditText) activity.findViewById(R.id.pwd_et)).setText("newpw1");
        click(activity, R.id.register_btn);
        waitForToast("修改成功");
        // After the reset, logging in must succeed with the new password.
        login("13800138000", "newpw1");
    }

    /** Taps code_btn and reads the code the stand-in server prints in place of an SMS. */
    private static String smsCode(Activity activity) {
        // System.out is swapped for a buffer only while the button is tapped and the code is
        // awaited. The finally block restores it even when the wait fails, so later output still
        // reaches the console.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            click(activity, R.id.code_btn);
            // Both conditions are needed: the printed code shows the server sent one, and the
            // disabled button shows the screen accepted the reply and started its countdown.
            waitUntil(() -> printed.toString().contains(" code: ") && !activity.findViewById(R.id.code_btn).isEnabled());
        } finally {
            System.setOut(out);
        }
        // The first six digits after " code: " are taken, and a missing match fails the test here
        // rather than typing an empty code.
        Matcher matcher = Pattern.compile(" code: (\\d{6})").matcher(printed.toString());
        assertTrue(matcher.find());
        return matcher.group(1);
    }

    private static void touch(View view, float x, float fromY, float toY) {
        // Sends DOWN at fromY, MOVE to toY 50 ms later and UP 100 ms later, all at the same x.
        // Equal fromY and toY make a tap, a toY above fromY makes a pull-up, and one below makes a
        // pull-down. Idling afterwards runs the handlers the gesture posted.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, toY, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
