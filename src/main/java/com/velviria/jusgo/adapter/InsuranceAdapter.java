/*
 * Offers insurance price options as selectable tiles. Each tile shows the number of months, the
 * amount with a yuan sign, and a sale label when the price has a discount. A parallel Boolean list
 * decides which tiles draw a blue background with white text and which draw a white background
 * with black text. Tapping a tile does not change that list; it reports the toggled state to
 * OnItemClickListener, and the caller redraws by passing a new list to setDataChanged, which
 * refreshes every tile.
 */
package com.velviria.jusgo.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velviria.jusgo.R;
import com.velviria.jusgo.model.Price;

import java.util.List;

public class InsuranceAdapter extends RecyclerView.Adapter<InsuranceAdapter.ViewHolder> {
    private List<Price> mDatas;
    private Context mContext;
    private OnItemClickListener onItemClickListener;
    /**
     * Indexed like mDatas and read for every bound position, so it must have at least as many
     * entries as there are prices.
     */
    private List<Boolean> mCheckList;

    public InsuranceAdapter(Context context, List<Price> prices, List<Boolean> checkList) {
        this.mContext = context;
        this.mDatas = prices;
        mCheckList = checkList;
    }

    @Override
    public InsuranceAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with the constructor's context rather than the parent's, so theme attributes in
        // the layout resolve against that context.
        View view = LayoutInflater.from(mContext).inflate(R.layout.layout_insurance, parent, false);
        ViewHolder holder = new ViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(final InsuranceAdapter.ViewHolder holder, final int position) {
        Price price = mDatas.get(position);
        // A price of 6 months with amount 99 shows 6 followed by the Chinese month unit, then a
        // yuan sign and 99.
        holder.mTimeTv.setText(price.getMonths() + "个月");
        holder.mMoneytV.setText("￥" + price.getAmount());
        // Both branches set the background and both text colors, so a recycled tile never keeps
        // the colors of its previous position.
        if (mCheckList.get(position)) {
            holder.view.setBackground(ContextCompat.getDrawable(mContext, R.drawable.shape_blue));
            holder.mTimeTv.setTextColor(ContextCompat.getColor(mContext, R.color.color_white));
            holder.mMoneytV.setTextColor(ContextCompat.getColor(mContext, R.color.color_white));
        } else {
            holder.view.setBackground(ContextCompat.getDrawable(mContext, R.drawable.shape_white));
            holder.mTimeTv.setTextColor(ContextCompat.getColor(mContext, R.color.color_black));
            holder.mMoneytV.setTextColor(ContextCompat.getColor(mContext, R.color.color_black));
        }
        // Any nonzero discount shows the sale label. The label's text comes from the layout, not
        // from the discount value.
        if (price.getDiscount() != 0) {
            holder.mSaleTv.setVisibility(View.VISIBLE);
        } else {
            holder.mSaleTv.setVisibility(View.GONE);
        }
        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onItemClickListener != null) {
                    // The listener receives the opposite of the stored state. With checkList
                    // [false, true, false], tapping position 1 reports (1, false) and tapping
                    // position 0 reports (0, true). With no listener set, a tap does nothing.
                    if (mCheckList.get(position)) {
                        onItemClickListener.setOnItemClick(position, false);
                    } else {
                        onItemClickListener.setOnItemClick(position, true);
                    }
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    public void setOnItemListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * Only the check states change here; the prices list given to the constructor stays the same.
     */
    public void setDataChanged(List<Boolean> checkList) {
        mCheckList = checkList;
        notifyDataSetChanged();
    }

    private void setClick(InsuranceAdapter.ViewHolder holder, int position) {
        if (mCheckList.get(position)) {
            holder.view.setBackground(ContextCompat.getDrawable(mContext, R.drawable.shape_white));
            holder.mTimeTv.setTextColor(ContextCompat.getColor(mContext, R.color.color_black));
            holder.mMoneytV.setTextColor(ContextCompat.getColor(mContext, R.color.color_black));
            onItemClickListener.setOnItemClick(position, false);
        } else {
            holder.view.setBackground(ContextCompat.getDrawable(mContext, R.drawable.shape_blue));
            holder.mTimeTv.setTextColor(ContextCompat.getColor(mContext, R.color.color_white));
            holder.mMoneytV.setTextColor(ContextCompat.getColor(mContext, R.color.color_white));
            onItemClickListener.setOnItemClick(position, true);
        }
    }

    /**
     * data is the state the tapped tile should take next.
     */
    public interface OnItemClickListener {
        public void setOnItemClick(int position, boolean data);
    }

    /**
     * Keeps the tile root, used for the background and for taps, plus the tile's three text views.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView mTimeTv;
        private TextView mMoneytV;
        private TextView mSaleTv;
        private View view;

        public ViewHolder(View itemView) {
            super(itemView);
            this.view = itemView;
            mTimeTv = itemView.findViewById(R.id.insurance_time);
            mMoneytV = itemView.findViewById(R.id.insurance_money);
            mSaleTv = itemView.findViewById(R.id.insurance_sale);
        }
    }
}
