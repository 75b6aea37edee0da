/*
 * Shows ride history rows with the ride start time, a colored summary of duration and distance,
 * and an optional checkbox for multi-select editing. Each bind parses the start and end strings
 * with the pattern yyyy-MM-dd HH:mm:ss and splits the gap into days, hours, minutes and seconds.
 * It also picks meters or kilometers for the mileage and renders the summary as HTML. A parallel
 * Boolean list holds each row's checked state; the adapter only reads it and reports checkbox and
 * row taps to OnItemClickListener, so the caller updates that list and passes it back through
 * setDataChanged.
 */
package com.velviria.jusgo.adapter;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.velviria.jusgo.R;
import com.velviria.jusgo.model.Ride;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.ViewHolder> {

    private List<Ride> mDatas;
    /**
     * Indexed like mDatas. In edit mode each bound position reads its entry, so this list needs at
     * least as many entries as there are rides.
     */
    private List<Boolean> mCheckList;
    private OnItemClickListener onItemClickListener;
    private boolean isAll;
    private boolean isEdit = false;
    private Context context;

    public HistoryAdapter(Context context, List<Ride> historys, List<Boolean> checkList) {
        mDatas = historys;
        mCheckList = checkList;
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_history, parent, false);
        ViewHolder viewHolder = new ViewHolder(v);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final Ride ride = mDatas.get(position);
        holder.dateTv.setText(ride.getTime_from());
        // A new formatter is built on every bind. A ParseException from either time string jumps
        // to the catch, so the detail text is not set for that row, while the checkbox and click
        // setup below still run.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date startDate = null;
        try {
            startDate = df.parse(ride.getTime_from());
            Date endDate = df.parse(ride.getTime_to());
            // The duration parts come from the millisecond gap: for 3,725,000 ms, day is 0, hour
            // is 1, minute is 2 and second is 5.
            long l = endDate.getTime() - startDate.getTime();
            long day = l / (24 * 60 * 60 * 1000);
            long hour = (l / (60 * 60 * 1000) - day * 24);
            long min = ((l / (60 * 1000)) - day * 24 * 60 - hour * 60);
            long s = (l / 1000 - day * 24 * 60 * 60 - hour * 60 * 60 - min * 60);
            StringBuilder time = new StringBuilder();
            // A unit is added only when it is nonzero, and seconds appear only when days, hours
            // and minutes are all zero. So 3,725,000 ms shows 1 hour 2 minutes, 45,000 ms shows 45
            // seconds, and a zero gap yields empty text.
            if (day != 0) {
                time.append(day + "天");
            }
            if (hour != 0) {
                time.append(hour + "小时");
            }
            if (min != 0) {
                time.append(min + "分");
            }
            if (day == 0 && hour == 0 && min == 0 && s != 0) {
                time.append(s + "秒");
            }
            String distance = "0";
            String unit = "M";
            // Below 1000 the mileage is shown in meters with one decimal; otherwise it is divided
            // by 1000 for kilometers. So 850 shows as 850.0 M and 2500 as 2.5 KM.
            if (ride.getMileage() == 0) {
                distance = "0";
                unit = "M";
            } else if (ride.getMileage() < 1000) {
                distance = String.format("%.1f", ride.getMileage());
                unit = "M";
            } else {
                distance = String.format("%.1f", ride.getMileage() / 1000);
                unit = "KM";
            }
            String content = "<font color=\"#4A4A4A\">" + "骑行时间 " + "</font>" + "<font color=\"#00B2FF\">" + time.toString() + "</font>"
                    + "<font color=\"#4A4A4A\">" + " 骑行距离" + "</font>" + "<font color=\"#00B2FF\">" + distance + "</font>"
                    + "<font color=\"#4A4A4A\">" + unit + "</font>";
            CharSequence charSequence;
            // FROM_HTML_MODE_LEGACY exists only from API 24, so older devices use the
            // single-argument fromHtml to parse the same font color markup.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                charSequence = Html.fromHtml(content, Html.FROM_HTML_MODE_LEGACY);
            } else {
                charSequence = Html.fromHtml(content);
            }
            holder.detailTv.setText(charSequence);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (isEdit) {
            holder.editCb.setVisibility(View.VISIBLE);
            // The checked state is read from mCheckList on each bind, so a recycled row shows the
            // caller's list rather than its own earlier state.
            holder.editCb.setChecked(mCheckList.get(position));
            holder.editCb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onItemClickListener != null) {
                        // Flips the box away from the list's current value and reports the new
                        // state with isEdit true. The list itself is left for the listener to
                        // update.
                        if (mCheckList.get(position)) {
                            holder.editCb.setChecked(false);
                            onItemClickListener.setOnItemClick(position, false, true);
                        } else {
                            holder.editCb.setChecked(true);
                            onItemClickListener.setOnItemClick(position, true, true);
                        }
                    }
                }
            });
        } else {
            holder.editCb.setVisibility(View.GONE);
        }

        JSONObject.toJSONString(ride);
        // A row tap always reports data true and isEdit false, whatever the edit mode.
        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onItemClickListener.setOnItemClick(position, true, false);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    public void setEditChanged(boolean edit) {
        isEdit = edit;
        notifyDataSetChanged();
    }

    /**
     * Replaces rides and check states together, keeping the two lists in step for the next bind.
     */
    public void setDataChanged(List<Ride> histories, List<Boolean> checkList) {
        mDatas = histories;
        mCheckList = checkList;
        notifyDataSetChanged();
    }

    public void setAll() {
        isAll = true;
        notifyDataSetChanged();
    }

    public void setOnItemListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * Replaces only the rides and keeps the current check list, which in edit mode must still
     * cover the new size.
     */
    public void setDataChanged(List<Ride> rides) {
        mDatas = rides;
        notifyDataSetChanged();
    }


    /**
     * data carries the new checked state for a checkbox tap and true for a row tap; isEdit tells
     * the two apart.
     */
    public interface OnItemClickListener {
        public void setOnItemClick(int position, boolean data, boolean isEdit);
    }

    /**
     * view is looked up by the layout_history id inside the row rather than taken as the row root,
     * so row taps register on that child.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView dateTv;
        TextView detailTv;
        AppCompatCheckBox editCb;
        View view;

        public ViewHolder(View itemView) {
            super(itemView);
            dateTv = itemView.findViewById(R.id.history_date);
            detailTv = itemView.findViewById(R.id.history_detail_tv);
            editCb = itemView.findViewById(R.id.history_cb);
            view = itemView.findViewById(R.id.layout_history);
        }
    }
}
