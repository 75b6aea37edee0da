/*
 * Lists notification settings, showing each Notification's name and its delivery methods in a
 * layout_alarm_setting row. Binding takes the raw methods string and swaps the English keywords
 * wechat, sms, call and off for Chinese labels before display, so any other text in that string
 * appears unchanged. The list is kept by reference, and setDataChanged replaces it and refreshes
 * all rows.
 */
package com.velviria.jusgo.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velviria.jusgo.R;
import com.velviria.jusgo.model.Notification;

import java.util.List;

public class AlarmSettingAdapter extends RecyclerView.Adapter<AlarmSettingAdapter.ViewHolder> {

    private List<Notification> mDatas;
    private Activity mContext;

    public AlarmSettingAdapter(List<Notification> mDatas, Activity context) {
        this.mDatas = mDatas;
        mContext = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_alarm_setting, parent, false);
        ViewHolder holder = new ViewHolder(v);
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Notification notification = mDatas.get(position);
        // The replacements are plain substring swaps applied in order, so a value such as
        // "sms,call" becomes two Chinese labels joined by the same comma. getMethods must not
        // return null here.
        String methods = notification.getMethods().replace("wechat","微信").replace("sms","短信")
                .replace("call","电话").replace("off","关闭");
        holder.typeTv.setText(notification.getName());
        holder.methodsTv.setText(methods);
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    public void setDataChanged(List<Notification> notifications) {
        mDatas = notifications;
        notifyDataSetChanged();
    }

    /**
     * Caches the type and methods text views and the row's root view, found once per inflated row.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView typeTv, methodsTv;
        View view;

        public ViewHolder(View itemView) {
            super(itemView);
            view = itemView;
            typeTv = itemView.findViewById(R.id.alarm_type_tv);
            methodsTv = itemView.findViewById(R.id.alarm_methods);
        }


    }
}
