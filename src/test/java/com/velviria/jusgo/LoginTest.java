package com.velviria.jusgo;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;

import com.velviria.jusgo.activity.HomeActivity;
import com.velviria.jusgo.activity.LoginActivity;
import com.velviria.jusgo.http.okhttp.utils.MyPreference;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LoginTest extends AppTestBase {

    @Test
    public void loginStoresTokenAndOpensHome() {
        LoginActivity activity = launch(LoginActivity.class, new Intent());
        ((EditText) activity.findViewById(R.id.phone_et)).setText("13800138000");
        ((EditText) activity.findViewById(R.id.pwd_et)).setText("123456");
        assertEquals("138 0013 8000", text(activity, R.id.phone_et));
        click(activity, R.id.login_btn);
        waitUntil(() -> activity.isFinishing());
        assertEquals(HomeActivity.class.getName(), next(activity).getComponent().getClassName());
        assertEquals("123456", MyPreference.getInstance(RuntimeEnvironment.getApplication()).getPwd());
    }
}
