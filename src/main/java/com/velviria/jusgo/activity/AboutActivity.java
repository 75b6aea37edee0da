/*
 * Shows a static About page with the app name and the installed version name, which is read from
 * the PackageManager.
 */
package com.velviria.jusgo.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import com.velviria.jusgo.R;

public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        initTop();
        initView();
    }

    private void initView() {
        // The title and back arrow are the header views that BaseActivity.initTop sets up, so
        // initTop must run before this.
        mTitletv.setText("关于");
        mBackImg.setVisibility(View.VISIBLE);
        mBackImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        ((TextView) findViewById(R.id.app_name_tv)).setText(R.string.app_name);
        try {
            // Reads versionName from this app's own package; the NameNotFoundException branch only
            // logs, leaving the version label as laid out.
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            ((TextView) findViewById(R.id.version_tv)).setText("版本号：" + version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
