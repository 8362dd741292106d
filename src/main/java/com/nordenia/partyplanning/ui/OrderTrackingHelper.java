/*
 * Shows shipment tracking for orders in a floating popup. The constructor reads the
 * "OrderTrackingCompanies" setting, a JSON array, into a map from company id to description. Each
 * onTrack overload runs an OrderTrackingTask in the background, and its results reach the caller
 * through the given listener. onResponse then shows a popup anchored to a view, listing the tracks
 * with company names from that map, or shows a long toast when there are no tracks.
 * closeFloatingView removes the popup that the last onResponse showed.
 */
package com.nordenia.partyplanning.ui;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.nordenia.partyplanning.core.entity.OrderTrackingCompany;
import com.nordenia.partyplanning.core.entity.responses.OrderTrackingResponse;
import com.nordenia.partyplanning.core.task.OrderTrackingTask;
import com.nordenia.partyplanning.core.task.OrderTrackingTaskListener;
import com.nordenia.partyplanning.ui.adapter.OrderTrackingAdapter;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.catalogs.entity.Cart;
import com.nordenia.stencil.lib.core.commons.entity.Setting;
import com.nordenia.stencil.lib.ui.widget.FloatingView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class OrderTrackingHelper {

    private final Context mContext;
    private final Gson gson = new Gson();
    private LinearLayout trackingLayout;
    private FloatingView.Builder mFloatingViewBuilder;
    private FloatingView toolTipView;
    /**
     * Stays empty when the setting is absent; a repeated company id keeps the description that was
     * read last.
     */
    private Map<String, String> mOrderTrackingCompanies = new HashMap();

    public OrderTrackingHelper(Context context, List<Setting> allSettings) {
        mContext = context;
        // Inflated once and reused as the content of every popup this helper shows.
        trackingLayout = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.stencil__layout_tracking_list, null);

        String orderTrackingCompanies = null;

        // The loop stops at the first setting with a matching key, so later duplicates are
        // ignored.
        for (Setting setting : allSettings) {
            if (setting.key.equals("OrderTrackingCompanies")) {
                orderTrackingCompanies = setting.value;
                break;
            }
        }

        // Map company id to its description for the tracking list
        if (null != orderTrackingCompanies) {
            OrderTrackingCompany[] companies = gson.fromJson(orderTrackingCompanies, OrderTrackingCompany[].class);
            for (OrderTrackingCompany company : companies) {
                mOrderTrackingCompanies.put(company.id, company.description);
            }
        }
    }

    public void onTrack(View parentView, Cart cart, OrderTrackingTaskListener mOrderTrackingTaskListener) {
        // Each call gets its own single-thread executor; shutdown lets the queued task finish, and
        // the thread then ends.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new OrderTrackingTask(mContext, cart, parentView, mOrderTrackingTaskListener).future());
        executor.shutdown();
    }

    public void onTrack(View parentView, String orderId, OrderTrackingTaskListener mOrderTrackingTaskListener) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new OrderTrackingTask(mContext, orderId, parentView, mOrderTrackingTaskListener).future());
        executor.shutdown();
    }

    public void onResponse(View parentView, OrderTrackingResponse response, OrderTrackingAdapter.OnTrackNumberListener mOrderTrackingListener) {

        // An empty track list skips the popup and shows the toast instead.
        if (response.tracks.size() > 0) {
            mFloatingViewBuilder = new FloatingView.Builder(mContext)
                    .withAnchor(parentView).withLayout(trackingLayout)
                    .withBackgroundColor(Color.DKGRAY)
                    .withGravity(Gravity.BOTTOM);

            // Each call replaces the stored builder and view, so closeFloatingView only reaches
            // the most recent popup.
            toolTipView = mFloatingViewBuilder.build();
            toolTipView.show();
            RecyclerView trackingList = (RecyclerView) trackingLayout.findViewById(R.id.tracking__list);
            trackingList.setAdapter(new OrderTrackingAdapter(response.tracks, mOrderTrackingCompanies, mOrderTrackingListener));
        } else {
            Toast.makeText(mContext, mContext.getString(R.string.stencil__no_tracking), Toast.LENGTH_LONG).show();
        }
    }

    public void closeFloatingView() {
        // Call this only after onResponse has shown a popup, because toolTipView is assigned
        // nowhere else.
        toolTipView.remove();
    }
}
