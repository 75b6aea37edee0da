/*
 * Binds bike names and remaining protection durations like a plain bike list, but inflates each
 * item from the layout_slider_card layout. That card layout must therefore contain both text view
 * ids. The backing list is used by reference, and setDataChanged replaces it before a full
 * refresh.
 */
package com.velviria.jusgo.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velviria.jusgo.R;
import com.velviria.jusgo.model.Bike;

import java.util.List;

public class BikeAdapter extends RecyclerView.Adapter<BikeAdapter.ViewHolder> {

    private List<Bike> mDatas;

    public BikeAdapter(List<Bike> mDatas) {
        this.mDatas = mDatas;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_slider_card, parent, false);
        ViewHolder viewHolder = new ViewHolder(v);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Bike bike = mDatas.get(position);
        holder.mNameTv.setText(bike.getName());
        // The raw duration value sits between the Chinese label and the Chinese day unit, with no
        // rounding or unit conversion.
        holder.mTimeTv.setText("剩余保护时间：" + bike.getRemain_guard_duration() + "天");

    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    public void setDataChanged(List<Bike> bikes) {
        mDatas = bikes;
        notifyDataSetChanged();
    }

    /**
     * Keeps the card's two text views so that rebinding needs no lookups.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView mNameTv;
        TextView mTimeTv;

        public ViewHolder(View view) {
            super(view);
            mNameTv = view.findViewById(R.id.device_name_tv);
            mTimeTv = view.findViewById(R.id.device_time_tv);
        }
    }
}
