/*
 * Shows a list of name strings in a RecyclerView, one padded full-width TextView per entry, built
 * in code rather than inflated from a layout. The caller's list is kept by reference, so later
 * changes to it appear only after the caller notifies the adapter.
 */
package com.velviria.jusgo.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

/**
 * 车辆选择框：车辆名称列表
 */
public class DevicePopAdapter extends RecyclerView.Adapter<DevicePopAdapter.ViewHolder> {
    private final List<String> mNames;

    public DevicePopAdapter(List<String> names) {
        mNames = names;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView nameTv = new TextView(parent.getContext());
        // Scales 12 by the screen density; at density 2.0 this gives 24 px top and bottom and 48
        // px left and right.
        int padding = (int) (12 * parent.getResources().getDisplayMetrics().density);
        nameTv.setPadding(padding * 2, padding, padding * 2, padding);
        nameTv.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new ViewHolder(nameTv);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.mNameTv.setText(mNames.get(position));
    }

    @Override
    public int getItemCount() {
        return mNames.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView mNameTv;

        public ViewHolder(TextView view) {
            super(view);
            mNameTv = view;
        }
    }
}
