/*
 * Shows a list of alarm records in a RecyclerView, with one layout_alarm row per Alarm.
 * onCreateViewHolder inflates a row, and its ViewHolder looks up the three text views once.
 * onBindViewHolder then fills those views from the Alarm at that position with its creation time,
 * name and position text. The list is held by reference, so getItemCount and binding read
 * whichever list was last passed to the constructor or to setDataChanged.
 */
package com.velviria.jusgo.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velviria.jusgo.R;
import com.velviria.jusgo.model.Alarm;

import java.util.ArrayList;
import java.util.List;

public class AlarmAdapter extends RecyclerView.Adapter<AlarmAdapter.ViewHolder> {
    private List<Alarm> mDatas = new ArrayList<>();
    private Context mContext;
    private ViewHolder mVh;

    /**
     * The given list is stored as is, not copied, and it must not be null because getItemCount
     * calls size on it.
     */
    public AlarmAdapter(List<Alarm> alarmRecordList,Context context) {
        mDatas = alarmRecordList;
        mContext=context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_alarm, parent, false);
        mVh = new ViewHolder(v);
        return mVh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        Alarm alarm = mDatas.get(position);
        holder.mDateTv.setText(alarm.getCreated());
        holder.mActionTv.setText(alarm.getName());
        holder.mAddressTv.setText(alarm.getAlarm_position());
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    /**
     * Swaps in a new list and has the RecyclerView rebind every visible row, since no finer change
     * notice is sent.
     */
    public void setDataChanged(List<Alarm> alarms) {
        mDatas = alarms;
        notifyDataSetChanged();
    }

    /**
     * Holds the row's text views so that rebinding a recycled row does not repeat findViewById.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView mDateTv;
        TextView mActionTv;
        TextView mAddressTv;

        public ViewHolder(View itemView) {
            super(itemView);
            mDateTv = itemView.findViewById(R.id.alarm_date);
            mActionTv = itemView.findViewById(R.id.alarm_action);
            mAddressTv = itemView.findViewById(R.id.alarm_address);

        }
    }
}
