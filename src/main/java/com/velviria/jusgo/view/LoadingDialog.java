package com.velviria.jusgo.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 加载框：转圈和提示文字
 */
public class LoadingDialog {

    public Dialog createLoadingDialog(Context context, String msg) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        int padding = (int) (20 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        layout.addView(new ProgressBar(context));
        TextView tipTv = new TextView(context);
        tipTv.setText(msg);
        layout.addView(tipTv);
        Dialog dialog = new Dialog(context);
        dialog.setCancelable(true);
        dialog.setContentView(layout);
        return dialog;
    }
}
