/*
 * Drives the login and home activities under Robolectric with native graphics, and saves each
 * rendered window as a PNG under target/screens. The test fills the phone and password fields from
 * system properties (with defaults), clicks login and waits for the login activity to finish. It
 * then builds the home activity from the intent that login started. save idles the main looper
 * before drawing the decor view, so pending posted work and layout have already run.
 */
package com.velviria.jusgo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.velviria.jusgo.activity.HomeActivity;
import com.velviria.jusgo.activity.LoginActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host (README): login screen, log in as a user would, home screen; writes a
 * PNG of each. The stand-in API server must be running on -Dproxy.port (default 8080).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // A proxy.port that is not a number fails the test here with NumberFormatException, before
        // any activity is built.
        AppTestBase.useServer(Integer.parseInt(System.getProperty("proxy.port", "8080")));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.phone_et)).setText(System.getProperty("phone", "13800138000"));
        ((EditText) login.findViewById(R.id.pwd_et)).setText(System.getProperty("password", "123456"));
        save(login, "login");
        login.findViewById(R.id.login_btn).performClick();
        // Login counts as done only once the login activity finishes itself.
        AppTestBase.waitUntil(login::isFinishing);
        // getNextStartedActivity gives the intent the login activity started, so HomeActivity
        // receives whatever extras login put in it.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        // Waits until the title no longer equals the literal 未连接, so the home screenshot shows the
        // title after the screen has changed it.
        AppTestBase.waitUntil(() -> !"未连接".equals(AppTestBase.text(home, R.id.tv_title)));
        save(home, "home");
    }

    private static void save(Activity activity, String name) throws Exception {
        // Without this idle the decor view could still be unmeasured, with zero width and height.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        // createBitmap throws IllegalArgumentException when the decor view's width or height is
        // zero.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        // mkdirs creates target/screens on first use; a file of the same name is overwritten on
        // every run.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + file.getAbsolutePath());
    }
}
