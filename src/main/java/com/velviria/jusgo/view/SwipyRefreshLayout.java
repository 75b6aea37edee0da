package com.velviria.jusgo.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * 上下拉刷新：列表在顶部时下拉回调 TOP，在底部时上拉回调 BOTTOM
 */
public class SwipyRefreshLayout extends FrameLayout {
    private final ProgressBar mProgress;
    private final int mTouchSlop;
    private OnRefreshListener mListener;
    private SwipyRefreshLayoutDirection mDirection = SwipyRefreshLayoutDirection.TOP;
    private SwipyRefreshLayoutDirection mPulling;
    private float mDownY;

    public interface OnRefreshListener {
        void onRefresh(SwipyRefreshLayoutDirection direction);
    }

    public SwipyRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mProgress = new ProgressBar(context);
        mProgress.setVisibility(GONE);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        addView(mProgress, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mListener = listener;
    }

    public void setDirection(SwipyRefreshLayoutDirection direction) {
        mDirection = direction;
    }

    public void setColorSchemeResources(int... colorResIds) {
        mProgress.setIndeterminateTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), colorResIds[0])));
    }

    public void setRefreshing(boolean refreshing) {
        mProgress.setVisibility(refreshing ? VISIBLE : GONE);
    }

    private boolean allows(SwipyRefreshLayoutDirection direction) {
        return mDirection == SwipyRefreshLayoutDirection.BOTH || mDirection == direction;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        View target = getChildAt(0);
        if (!isEnabled() || target == mProgress) {
            return false;
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownY = ev.getY();
            mPulling = null;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && mPulling == null) {
            float dy = ev.getY() - mDownY;
            if (dy > mTouchSlop && allows(SwipyRefreshLayoutDirection.TOP) && !target.canScrollVertically(-1)) {
                mPulling = SwipyRefreshLayoutDirection.TOP;
            } else if (-dy > mTouchSlop && allows(SwipyRefreshLayoutDirection.BOTTOM) && !target.canScrollVertically(1)) {
                mPulling = SwipyRefreshLayoutDirection.BOTTOM;
            }
        }
        return mPulling != null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_UP && mPulling != null) {
            SwipyRefreshLayoutDirection direction = mPulling;
            mPulling = null;
            setRefreshing(true);
            if (mListener != null) {
                mListener.onRefresh(direction);
            }
        }
        return mPulling != null || action == MotionEvent.ACTION_DOWN;
    }
}
