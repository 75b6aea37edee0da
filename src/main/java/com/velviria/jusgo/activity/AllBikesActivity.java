/*
 * Lists every Bike saved in the local LitePal database and opens a bike's detail page when its row
 * is tapped. The list is reloaded from the database in onResume, so bikes added or changed while
 * another screen was on top appear on return.
 */
package com.velviria.jusgo.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.velviria.jusgo.R;
import com.velviria.jusgo.adapter.AllAdapter;
import com.velviria.jusgo.manager.UIHelper;
import com.velviria.jusgo.model.Bike;
import com.velviria.jusgo.view.RecyclerItemClickListener;

import java.util.ArrayList;
import java.util.List;

import org.litepal.crud.DataSupport;

public class AllBikesActivity extends BaseActivity {
    private List<Bike> mBikes;
    private AllAdapter mAdapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all);
        initTop();
        initView();
    }

    private void initView() {
        mTitletv.setText("全部车辆");
        mBackImg.setVisibility(View.VISIBLE);
        mBackImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        RecyclerView allRv = findViewById(R.id.all_rv);
        allRv.setLayoutManager(new LinearLayoutManager(this));
        // Starts empty; the real rows arrive in onResume, which always runs after onCreate.
        mAdapter = new AllAdapter(new ArrayList<Bike>());
        allRv.setAdapter(mAdapter);
        allRv.addOnItemTouchListener(new RecyclerItemClickListener(this, allRv, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The position indexes mBikes directly, which matches the adapter because both
                // hold the same list from the last onResume.
                Bike bike = mBikes.get(position);
                UIHelper.showBikeDetail(AllBikesActivity.this, bike.getBike_id(), bike.getName());
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        }));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-queries all rows each time the screen returns, replacing the list that both the
        // adapter and the click handler use.
        mBikes = DataSupport.findAll(Bike.class);
        mAdapter.setDataChanged(mBikes);
    }
}
