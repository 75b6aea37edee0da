/*
 * Drives the login screen under Robolectric through the AppTestBase helpers. fill launches
 * LoginActivity and types a phone and password; each test then taps, waits, and checks what was
 * saved to MyPreference and which screen was started next. All tests share the MyPreference
 * singleton, so a token written by one step decides whether LoginActivity skips straight to
 * HomeActivity, as storedTokenSkipsLogin shows.
 */
package com.velviria.jusgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.widget.EditText;

import com.velviria.jusgo.activity.HomeActivity;
import com.velviria.jusgo.activity.LoginActivity;
import com.velviria.jusgo.http.okhttp.utils.MyPreference;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class LoginTest extends AppTestBase {

    private LoginActivity fill(String phone, String pwd) {
        LoginActivity activity = launch(LoginActivity.class, new Intent());
        ((EditText) activity.findViewById(R.id.phone_et)).setText(phone);
        ((EditText) activity.findViewById(R.id.pwd_et)).setText(pwd);
        return activity;
    }

    @Test
    public void loginStoresTokenAndOpensHome() {
        LoginActivity activity = fill("13800138000", "123456");
        // The field regroups the eleven digits 3-4-4 with spaces as they are typed, so its text
        // differs from the string that was set.
        assertEquals("138 0013 8000", text(activity, R.id.phone_et));
        click(activity, R.id.login_btn);
        // Login completes asynchronously, so the next intent is read only after the activity has
        // finished on a successful reply.
        waitUntil(activity::isFinishing);
        assertEquals(HomeActivity.class.getName(), next(activity).getComponent().getClassName());
        MyPreference preference = MyPreference.getInstance(RuntimeEnvironment.getApplication());
        assertEquals("123456", preference.getPwd());
        assertFalse(preference.getToken().isEmpty());
    }

    @Test
    public void loginWithoutPushTokenOpensHome() {
        LoginActivity activity = fill("13800138000", "123456");
        // An empty device token must not block login: the test expects the same route to
        // HomeActivity as when a token is present.
        MyPreference.getInstance(activity).putDeviceToken("");
        click(activity, R.id.login_btn);
        waitUntil(activity::isFinishing);
        assertEquals(HomeActivity.class.getName(), next(activity).getComponent().getClassName());
    }

    /** A loading dialog's 5 s timer closes only the showing that started it. */
    @Test
    public void laterLoadingDialogOutlivesEarlierTimer() throws Exception {
        LoginActivity activity = launch(LoginActivity.class, new Intent());
        activity.showProgressDialog("a");
        activity.dismissProgressDialog();
        // Timeline: "a" starts its 5 s timer at 0 s, and "b" appears at 2.5 s. Idling at about 6 s
        // runs the timer from "a", 3.5 s into the showing of "b", which must survive it.
        Thread.sleep(2500);
        activity.showProgressDialog("b");
        Dialog later = ShadowDialog.getLatestDialog();
        Thread.sleep(3500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(later.isShowing());
    }

    @Test
    public void mistakesShowTheirMessage() {
        LoginActivity activity = fill("13800138000", "");
        // With an empty password the login button stays disabled, so no request can be sent.
        assertFalse(activity.findViewById(R.id.login_btn).isEnabled());
        ((EditText) activity.findViewById(R.id.pwd_et)).setText("wrong");
        click(activity, R.id.login_btn);
        waitForToast("密码错误");
        assertFalse(activity.isFinishing());
        // A rejected login leaves the stored token empty and keeps the login screen open.
        assertTrue(MyPreference.getInstance(activity).getToken().isEmpty());
    }

    @Test
    public void eyeTogglesAndBackAsksTwice() {
        LoginActivity activity = fill("", "123456");
        EditText pwd = activity.findViewById(R.id.pwd_et);
        click(activity, R.id.visible_btn);
        assertTrue(pwd.getTransformationMethod() instanceof HideReturnsTransformationMethod);
        click(activity, R.id.visible_btn);
        assertTrue(pwd.getTransformationMethod() instanceof PasswordTransformationMethod);
        // onKeyDown returns true for the first back press, consuming it and showing a toast
        // instead of leaving.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        waitForToast("再按一次退出程序");
    }

    @Test
    public void storedTokenSkipsLogin() {
        // The token is written before launch because the screen checks the stored token as it
        // starts, and finishes at once if one exists.
        MyPreference.getInstance(RuntimeEnvironment.getApplication()).putToken("t");
        LoginActivity activity = launch(LoginActivity.class, new Intent());
        assertTrue(activity.isFinishing());
        assertEquals(HomeActivity.class.getName(), next(activity).getComponent().getClassName());
    }
}
