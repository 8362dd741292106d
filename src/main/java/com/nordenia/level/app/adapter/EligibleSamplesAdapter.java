/*
 * Shows eligible sample items in a RecyclerView, each row bound to one OrderItem through an
 * ItemCountView listener. The listeners write a row's count straight into OrderItem.Qty and share
 * globalCount, which is raised and lowered so additions stop once it equals maximumSampleItems.
 * getItemsAdded then returns the items with a positive Qty, and refusals appear as error dialogs
 * added through the activity's fragment manager.
 */
package com.nordenia.level.app.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nordenia.level.R;
import com.nordenia.level.app.adapter.viewholder.EligibleSampleVH;
import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.widget.ItemCountView;

import java.util.ArrayList;

public class EligibleSamplesAdapter extends RecyclerView.Adapter<EligibleSampleVH> {

    // Global count of all the items on the adapter
    private int globalCount = 0;
    // Maximum total quantity of sample items that can be added
    private int maximumSampleItems;

    private FragmentManager fragmentManager;
    private ArrayList<OrderItem> orderItems;
    private Context context;

    public EligibleSamplesAdapter(@NonNull Context context, @NonNull ArrayList<OrderItem> orderItems) {
        this.orderItems = orderItems;
        // The cast means the context must be a FragmentActivity, or construction throws
        // ClassCastException.
        this.fragmentManager = ((FragmentActivity) context).getSupportFragmentManager();
        this.context = context;
    }

    public void setMaximumSampleItems(int maximumSampleItems) {
        this.maximumSampleItems = maximumSampleItems;
    }

    @Override
    public EligibleSampleVH onCreateViewHolder(final ViewGroup parent, int viewType) {
        View viewHolder = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.stencil__item_eligible_sample, parent, false);
        return new EligibleSampleVH(viewHolder);
    }

    @Override
    public void onBindViewHolder(EligibleSampleVH holder, int position) {
        final OrderItem orderItem = orderItems.get(position);
        holder.setDataFromOrderItem(orderItem, new ItemCountView.OnItemCountListener() {
            @Override
            public void onItemCountMax() {
                showDialogError(context.getString(R.string.stencil__add_more_items_error));
            }

            @Override
            public void onItemCountQuantity(int qty) {
                orderItem.Qty = qty;
            }

            @Override
            public boolean onItemAdded() {
                boolean itemAdded = false;
                // Uses != rather than <, so adds stop exactly when globalCount equals the limit;
                // example: a limit of 3 allows three adds and refuses the fourth.
                if (globalCount != maximumSampleItems) {
                    globalCount++;
                    itemAdded = true;
                } else {
                    showDialogError(context.getString(R.string.stencil__add_more_items_global_error));
                }
                return itemAdded;
            }

            @Override
            public void onItemDeleted() {
                // Lowers the shared count, freeing one unit for any row.
                globalCount--;
            }
        });
    }

    @Override
    public int getItemCount() {
        return orderItems.size();
    }

    /**
     * Builds a new list on each call, holding the same OrderItem objects whose Qty is positive.
     */
    public ArrayList<OrderItem> getItemsAdded() {
        ArrayList<OrderItem> itemsAdded = new ArrayList<>();
        for (OrderItem orderItem : orderItems) {
            if (orderItem.Qty > 0) {
                itemsAdded.add(orderItem);
            }
        }
        return itemsAdded;
    }

    private void showDialogError(@NonNull String message) {
        DialogFragment newFragment = MyAlertDialogFragment.newInstance(
                102, MyAlertDialogFragment.ARG_DIALOG_ERROR,
                message, "",
                context.getString(android.R.string.ok), null, null);
        showDialogOnTop(newFragment);
    }

    /**
     * Show a dialog on top of the activity.
     */
    protected final void showDialogOnTop(DialogFragment newFragment) {
        // The dialog is added without a tag or container, and commit() schedules the transaction
        // rather than running it at once.
        android.support.v4.app.FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.add(newFragment, null);
        ft.commit();
    }
}
