/*
 * Keeps a process-wide stack of Activities, pushed and popped by callers, so other code can reach
 * the top Activity or close many at once. The single instance is created on first use.
 */
package com.velviria.jusgo.manager;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Stack;

/**
 * Activity 栈管理
 */
public class ActivityManager {
    private static ActivityManager instance;
    private final Stack<Activity> activityStack = new Stack<>();

    public static ActivityManager getScreenManager() {
        if (instance == null) {
            instance = new ActivityManager();
        }
        return instance;
    }

    public void pushActivity(Activity activity) {
        activityStack.add(activity);
    }

    public void popActivity(Activity activity) {
        if (activity != null) {
            activityStack.remove(activity);
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }

    public Activity currentActivity() {
        // Returns the most recently pushed Activity still in the stack, or null when the stack is
        // empty.
        return activityStack.isEmpty() ? null : activityStack.lastElement();
    }

    /**
     * 关闭栈中除 keep 以外的所有 Activity
     */
    public void popAllActivity(Activity keep) {
        // Iterates over a copy because popActivity removes from the stack; keep is matched by
        // identity, and a null keep closes everything.
        for (Activity activity : new ArrayList<>(activityStack)) {
            if (activity != keep) {
                popActivity(activity);
            }
        }
    }
}
