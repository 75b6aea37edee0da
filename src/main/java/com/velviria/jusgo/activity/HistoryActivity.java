/*
 * Shows a bike's ride history as a paged, pull-to-refresh list and draws the chosen ride on an
 * AMap map. The bike id comes from the launching intent. getHisroty fetches one page of rides and
 * appends those with non-zero mileage to mRides; showRides then binds them to HistoryAdapter and
 * draws the last ride through addPolyline. Pulling down restarts at page 1, pulling up asks for
 * the next page, and page is stepped back when a request fails or returns nothing. An edit mode
 * ticks rides in mCheckList, which is kept parallel to mRides, deletes them on the server and then
 * reloads page 1.
 */
package com.velviria.jusgo.activity;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.velviria.jusgo.R;
import com.velviria.jusgo.http.HttpUrl;
import com.velviria.jusgo.adapter.HistoryAdapter;
import com.velviria.jusgo.adapter.InfoWinAdapter;
import com.velviria.jusgo.http.okhttp.NetRequest;
import com.velviria.jusgo.http.okhttp.callback.NetResponse;
import com.velviria.jusgo.http.okhttp.callback.NetResponseListener;
import com.velviria.jusgo.http.okhttp.utils.MyPreference;
import com.velviria.jusgo.model.Extra;
import com.velviria.jusgo.model.Ride;
import com.velviria.jusgo.util.AMapUtil;
import com.velviria.jusgo.util.DeviceUtil;
import com.velviria.jusgo.util.LogUtil;
import com.velviria.jusgo.util.LoginUtil;
import com.velviria.jusgo.util.NetUtil;
import com.velviria.jusgo.util.ToastUtil;
import com.velviria.jusgo.view.SwipyRefreshLayout;
import com.velviria.jusgo.view.SwipyRefreshLayoutDirection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as its own refresh listener for both swipe directions and as the click listener for the
 * select-all and delete buttons of the edit bar.
 */
public class HistoryActivity extends BaseActivity implements SwipyRefreshLayout.OnRefreshListener, View.OnClickListener {

    /**
     * True while the edit bar is showing. edit() flips it and passes it to the adapter, whose item
     * callback then reports check changes instead of map taps.
     */
    private boolean isEdit = false;
    /**
     * Holds one flag for each entry of mRides at the same index. onClick reads index i of both
     * lists, so they must stay the same length: showRides pads this list and the delete loop
     * removes from both.
     */
    private List<Boolean> mCheckList = new ArrayList<>();
    private List<Ride> mRides = new ArrayList<>();
    private HistoryAdapter mAdapter;
    /**
     * Holds the last page requested, starting at 1. loadMore raises it before a request, and it is
     * lowered again when that request fails or returns zero rides, so the next pull asks for the
     * same page.
     */
    private int page = 1;
    /**
     * Page size sent to the server as per_page.
     */
    private int count = HttpUrl.COUNT;
    private SwipyRefreshLayout mSwipeLayout;
    private RecyclerView mHistoryRv;
    private LinearLayout mHistoryLayout;
    private MapView mMapView = null;
    /**
     * Obtained once from mMapView in initMap; each redraw clears this same map object and draws on
     * it again.
     */
    private AMap aMap = null;
    /**
     * Installed on aMap as its info-window adapter, so it supplies the window that showInfoWindow
     * opens over the max-speed marker.
     */
    private InfoWinAdapter adapter;
    private Polyline mPolyline;
    private LinearLayout mEditLayout;
    private ImageView mNoImg;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById lookups in the init methods below.
        setContentView(R.layout.activity_history);

        mMapView = findViewById(R.id.history_map);
        // The MapView gets this lifecycle call, with the saved state, before initMap asks it for
        // its map.
        mMapView.onCreate(savedInstanceState);

        initTop();

        initView();

        initMap();

        // Runs after initView, which assigns the mHistoryRv and mSwipeLayout fields this method
        // uses.
        initSwipe();

        // Loads the first page.
        getHisroty(page, count);
    }

    /**
     * Hides the zoom buttons and installs the info-window adapter. The null check keeps an
     * existing map object if the method runs again.
     */
    private void initMap() {
        if (aMap == null) {
            aMap = mMapView.getMap();
        }
        aMap.getUiSettings().setZoomControlsEnabled(false);

        adapter = new InfoWinAdapter();
        aMap.setInfoWindowAdapter(adapter);

    }


    /**
     * This override and the three below pass each activity lifecycle step on to mMapView, which
     * needs them to draw, pause, keep its state and release its resources.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mMapView.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mMapView.onSaveInstanceState(outState);
    }

    /**
     * Sets up the title bar with back and edit actions, and shows the list area with the empty
     * image and edit bar hidden. initSwipe and the request callbacks rely on the view fields
     * assigned here.
     */
    private void initView() {
        mTitletv.setText("历史轨迹");

        mBackImg.setVisibility(View.VISIBLE);
        mBackImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        mMenuTv.setVisibility(View.VISIBLE);
        mMenuTv.setText("编辑");
        mMenuTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                edit();
            }
        });

        mEditLayout = findViewById(R.id.layout_edit);
        mSwipeLayout = findViewById(R.id.swipeLayout);
        mHistoryRv = findViewById(R.id.history_rv);
        mHistoryLayout = findViewById(R.id.layout_history);
        mNoImg = findViewById(R.id.no_img);

        mNoImg.setVisibility(View.GONE);
        mHistoryLayout.setVisibility(View.VISIBLE);
        mEditLayout.setVisibility(View.GONE);

        // Both edit-bar buttons go to this activity's onClick, which tells them apart by view id.
        findViewById(R.id.edit_all_tv).setOnClickListener(this);
        findViewById(R.id.edit_delete_tv).setOnClickListener(this);
    }

    private void initSwipe() {
        mHistoryRv.setLayoutManager(new LinearLayoutManager(this));
        mSwipeLayout.setColorSchemeResources(R.color.colorPrimary);
        mSwipeLayout.setEnabled(true);
        mSwipeLayout.setOnRefreshListener(this);
        // BOTH lets the single onRefresh listener receive pulls from the top and from the bottom.
        mSwipeLayout.setDirection(SwipyRefreshLayoutDirection.BOTH);
    }

    /**
     * With no rides it only shows a toast and leaves isEdit unchanged. Otherwise mAdapter already
     * exists, because rides are only added in getHisroty's success path, which then calls
     * showRides.
     */
    private void edit() {
        if (mRides.size() == 0) {
            ToastUtil.showToast(this, "当前没有历史轨迹");
            return;
        } else {
            isEdit = !isEdit;
            if (isEdit) {
                mMenuTv.setText("完成");
                mMenuTv.setVisibility(View.VISIBLE);
                mEditLayout.setVisibility(View.VISIBLE);
            } else {
                mMenuTv.setText("编辑");
                mMenuTv.setVisibility(View.VISIBLE);
                mEditLayout.setVisibility(View.GONE);
            }

            mAdapter.setEditChanged(isEdit);
        }

    }


    /**
     * Requests one page of rides for the bike id passed in the intent as bike_id, sending a bearer
     * token from MyPreference. Without that extra it shows a toast and sends nothing.
     */
    private void getHisroty(int page, int count) {
        int id = getIntent().getIntExtra("bike_id", -1);

        if (id == -1) {
            ToastUtil.showToast(this, "查询失败");
            return;
        }

        NetUtil.checkNetwork(this);
        // This progress dialog is closed at the end of both callbacks, and in onSuccess even after
        // a parse exception.
        showProgressDialog(getString(R.string.dialog_search));

        // Page numbers start at 1. page 2 and count 10 give "&page=2&per_page=10", which is the
        // second page of ten.
        String pageParam = "&page=" + page;
        String perPageParam = "&per_page=" + count;
        String url = HttpUrl.SEARCH_RIDES + "?bike_id=" + id + pageParam + perPageParam;
        NetRequest.get().url(url)
                .addHeader("Content-Type", "application/json")
                .addHeader("Authorization", "Bearer " + MyPreference.getInstance(this).getToken())
                .build().connTimeOut(10000).readTimeOut(10000)
                .execute(new NetResponseListener() {
                    @Override
                    public void onSuccess(NetResponse netResponse) {
                        String result = netResponse.getResult().toString();
                        LogUtil.d(result);
                        try {
                            // Both status and amount are read before anything else, so a response
                            // missing either key throws and ends in the catch, which shows a
                            // toast.
                            int status = new JSONObject(result).getInt("status");
                            int amount = new JSONObject(result).getInt("amount");

                            if (status == 200) {
                                if (amount > 0) {
                                    JSONArray json = new JSONObject(result).getJSONArray("rides");
                                    // fastjson maps the rides array onto Ride objects. Rides with
                                    // zero mileage are then dropped, so a page can add fewer rides
                                    // than amount, or none at all.
                                    List<Ride> rides = com.alibaba.fastjson.JSONObject.parseArray(json.toString(), Ride.class);

                                    for (Ride ride : rides) {
                                        if (ride.getMileage() != 0) {
                                            mRides.add(ride);
                                        }
                                    }
                                } else {
                                    ToastUtil.showToast(HistoryActivity.this, "没有更多");
                                }

                                // The choice between the empty image and the list depends on all
                                // accumulated rides, not on this page alone, so an empty later
                                // page keeps the rides already shown.
                                if (mRides.size() == 0) {
                                    mNoImg.setVisibility(View.VISIBLE);
                                    mHistoryLayout.setVisibility(View.GONE);
                                } else {
                                    mNoImg.setVisibility(View.GONE);
                                    mHistoryLayout.setVisibility(View.VISIBLE);
                                    showRides();
                                }
                                // An empty page is not kept: the next pull asks for it again.
                                if (amount == 0) {
                                    HistoryActivity.this.page--;
                                }

                            } else {
                                // Any status other than 200 is passed to LoginUtil.login together
                                // with the raw response.
                                LoginUtil.login(HistoryActivity.this, result);
                            }

                        } catch (Exception e) {
                            ToastUtil.showToast(HistoryActivity.this, "获取失败");
                            e.printStackTrace();
                        }

                        dismissProgressDialog();
                    }

                    @Override
                    public void onFailed(NetResponse netResponse) {
                        ToastUtil.showToast(HistoryActivity.this, R.string.error_msg);
                        // Undoes the increment made by loadMore, so the next pull asks for the
                        // same page again.
                        HistoryActivity.this.page--;
                        dismissProgressDialog();
                    }
                });
    }

    /**
     * Binds mRides to the list and draws a ride. On page 1 it builds a new HistoryAdapter over the
     * current lists, so a refresh that replaced mRides is picked up. On later pages it hands the
     * grown list to the existing adapter. The item listener is set again on every call.
     */
    private void showRides() {
        if (page == 1) {
            mMenuTv.setText("编辑");
            mAdapter = new HistoryAdapter(HistoryActivity.this, mRides, mCheckList);
            mHistoryRv.setAdapter(mAdapter);
            // Clearing after the adapter is built drops the flags from an earlier load, and the
            // loop below then gives every ride a fresh false flag. Example: a refresh that returns
            // 8 rides takes the list from 10 stale flags to 0, then to 8.
            mCheckList.clear();
        } else {
            mAdapter.setDataChanged(mRides);
        }

        // mCheckList is read by the same positions as mRides, both in the item listener and in the
        // delete loop, so only the rides added since the last call get an entry.
        for (int i = mCheckList.size(); i < mRides.size(); i++) {
            mCheckList.add(false);
        }

        mAdapter.setOnItemListener(new HistoryAdapter.OnItemClickListener() {
            @Override
            public void setOnItemClick(int position, boolean isCheck, boolean isEdit) {
                // In edit mode a tap only records the check state at that position. Outside edit
                // mode the previous ride is cleared from the map and the tapped ride is drawn.
                if (isEdit) {
                    mCheckList.set(position, isCheck);
                } else {
                    aMap.clear();
                    Ride ride = mRides.get(position);
                    addPolyline(ride);
                }

            }
        });

        // Until a ride is tapped, the map shows only the last ride in the list.
        aMap.clear();
        // showRides is only called when mRides holds at least one ride, so this index is never
        // negative.
        Ride ride = mRides.get(mRides.size()-1);
        addPolyline(ride);
    }

    /**
     * Sends the selected ride ids to the delete endpoint as ride_ids in a JSON body. onClick has
     * already trimmed the local lists. On status 200, refresh reloads page 1 from the server; a
     * failed request only shows a toast and leaves the trimmed lists as they are.
     */
    private void deleteOrbit(List<Integer> ids) {
        NetUtil.checkNetwork(this);
        showProgressDialog(getString(R.string.dialog_change_name));

        Map<String, Object> params = new HashMap<>();
        params.put("ride_ids", ids);
        NetRequest.delete().url(HttpUrl.DELETE_RIDES)
                .addHeader("Content-Type", "application/json")
                .addHeader("Authorization", "Bearer " + MyPreference.getInstance(this).getToken())
                .jsonObject(params).build().connTimeOut(10000).readTimeOut(10000)
                .execute(new NetResponseListener() {
                    @Override
                    public void onSuccess(NetResponse netResponse) {
                        String result = netResponse.getResult().toString();
                        try {
                            int status = new JSONObject(result).getInt("status");
                            if (status == 200) {
                                refresh();
                            } else {
                                LoginUtil.login(HistoryActivity.this, result);
                            }
                        } catch (Exception e) {
                            ToastUtil.showToast(HistoryActivity.this, "删除失败");
                            e.printStackTrace();
                        }
                        dismissProgressDialog();
                    }

                    @Override
                    public void onFailed(NetResponse netResponse) {
                        ToastUtil.showToast(HistoryActivity.this, R.string.error_msg);
                        dismissProgressDialog();
                    }
                });
    }

    @Override
    public void onRefresh(SwipyRefreshLayoutDirection direction) {

        // A top pull restarts from page 1 and a bottom pull loads the next page. The swipe spinner
        // stops as soon as the request is sent, while the progress dialog opened by getHisroty
        // stays up until the reply.
        if (SwipyRefreshLayoutDirection.TOP == direction) {
            refresh();
            mSwipeLayout.setRefreshing(false);
        } else if (SwipyRefreshLayoutDirection.BOTTOM == direction) {
            loadMore();
            mSwipeLayout.setRefreshing(false);
        }

    }

    private void loadMore() {
        // With no rides loaded a bottom pull does nothing. Otherwise page is raised before the
        // request, and getHisroty lowers it again on failure or an empty reply.
        if (mRides.size() != 0) {
            page++;
            getHisroty(page, count);
        }
    }

    private void refresh() {
        // A new empty list is assigned rather than the old one cleared, and the page-1 branch of
        // showRides hands the new list to a new adapter. mCheckList is only reset there, which
        // happens when the reply keeps at least one ride.
        mRides = new ArrayList<Ride>();
        page = 1;
        getHisroty(page, count);
    }

    /**
     * Converts each Extra point from GPS to AMap coordinates, picks a color for it by speed and
     * widens the camera bounds to include it. The polyline, start and end markers and camera move
     * follow only when there are at least two points, so null extras or a single point draw
     * nothing.
     */
    private void addPolyline(Ride ride) {
        List<LatLng> points = new ArrayList<LatLng>();
        List<Integer> colors = new ArrayList<>();

        List<Extra> extras = ride.getExtra();
        LatLng maxll = null;

        if (extras != null) {
            LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();

            for (Extra e : extras) {
                LatLng sourceLatLng = AMapUtil.GpsConvertToGD(HistoryActivity.this, new LatLng(e.getLat(), e.getLng()));
                points.add(sourceLatLng);
                boundsBuilder.include(sourceLatLng);

                // For any numeric speed the seven bands neither overlap nor leave a gap, so each
                // point adds exactly one color and colors stays index-aligned with points for
                // colorValues. Example: speed 20 lands in the first band, 25 in the second, 70 in
                // the sixth and 71 in the seventh.
                if (e.getSpeed() <= 20) {
                    colors.add(ContextCompat.getColor(this, R.color.color_map_1));
                }

                if (e.getSpeed() <= 30 && e.getSpeed() > 20) {
                    colors.add(ContextCompat.getColor(this, R.color.color_map_2));
                }

                if (e.getSpeed() <= 40 && e.getSpeed() > 30) {
                    colors.add(ContextCompat.getColor(this, R.color.color_map_3));
                }

                if (e.getSpeed() <= 50 && e.getSpeed() > 40) {
                    colors.add(ContextCompat.getColor(this, R.color.color_map_4));
                }

                if (e.getSpeed() <= 60 && e.getSpeed() > 50) {
                    colors.add(ContextCompat.getColor(this, R.color.color_map_5));
                }

                if (e.getSpeed() <= 70 && e.getSpeed() > 60) {
                    colors.add(ContextCompat.getColor(this, R.color.color_map_6));
                }

                if (e.getSpeed() > 70) {
                    colors.add(ContextCompat.getColor(this, R.color.color_map_7));
                }

                // The match is by equality, so the last point whose speed equals max_speed wins.
                // If no point equals it exactly, maxll stays null and no max-speed marker is
                // drawn.
                if (e.getSpeed() == ride.getMax_speed()){
                    maxll = sourceLatLng;
                }
            }

            if (points.size() > 1) {
                mPolyline = aMap.addPolyline(new PolylineOptions().addAll(points).width(10).colorValues(colors));

                // The start marker goes on the first converted point and the end marker on the
                // last. Both markers are flat and cannot be dragged.
                MarkerOptions markerOption1 = new MarkerOptions().position(points.get(0))
                        .icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(),
                                R.drawable.ic_begin_map)))
                        .draggable(false).setFlat(true);
                aMap.addMarker(markerOption1);
                MarkerOptions markerOption2 = new MarkerOptions().position(points.get(points.size()-1))
                        .icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(),
                                R.drawable.ic_end_map)))
                        .draggable(false).setFlat(true);
                aMap.addMarker(markerOption2);

                if (maxll != null) {
                    // The title is the ride's max speed as text, and the info window opens at once
                    // through the adapter set in initMap.
                    aMap.addMarker(new MarkerOptions().position(maxll).title(String.valueOf(ride.getMax_speed()))
                            .icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(),
                                            R.drawable.ic_fence_bound)))).showInfoWindow();
                }

                // Fits the camera to every converted point, with 50 dp of padding on each side
                // converted to pixels for this screen.
                aMap.animateCamera(CameraUpdateFactory.newLatLngBoundsRect(boundsBuilder.build(), DeviceUtil.dp2px(this, 50),
                        DeviceUtil.dp2px(this, 50),DeviceUtil.dp2px(this, 50),DeviceUtil.dp2px(this, 50)));

            }
        }

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.edit_all_tv:
                for (int i = 0; i < mRides.size(); i++) {
                    mCheckList.set(i, true);
                }
                mAdapter.setDataChanged(mRides, mCheckList);
                break;
            case R.id.edit_delete_tv:
                List<Integer> ids = new ArrayList<>();
                // Walks from the end so that removing index i never shifts an index still to be
                // visited. Example: flags [true, false, true] remove index 2 and then index 0,
                // leaving one ride, and ids holds their ids in that reverse order.
                for (int i = mCheckList.size() - 1; i >= 0; i--) {
                    if (mCheckList.get(i)) {
                        ids.add(mRides.get(i).getId());
                        mCheckList.remove(i);
                        mRides.remove(i);
                    }
                }

                deleteOrbit(ids);
                // The list is redrawn at once from the trimmed lists, without waiting for
                // deleteOrbit's reply.
                mAdapter.setDataChanged(mRides, mCheckList);
                mEditLayout.setVisibility(View.GONE);
                break;

        }

    }


}
