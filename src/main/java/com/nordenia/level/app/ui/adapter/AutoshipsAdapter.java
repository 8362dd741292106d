/*
 * List adapter that shows one row per AutoshipOrder and passes row actions to an
 * OnAutoshipSelectedListener. getView reuses rows through a ViewHolder stored in the view's tag,
 * fills in total, address, zip, next run date and an active or paused status, and wires new click
 * listeners on every bind. Pause/resume, delete and select clicks report the order, and for the
 * first two also its position, to the listener, which is expected to call setActivate or
 * removeItem so the local list matches. Whether the row offers a text or an image "next" control
 * depends on AuthenticatorService.isAnonymousUser.
 */
package com.nordenia.level.app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.nordenia.level.R;
import com.nordenia.networkbuilder.core.enroll.entity.AutoshipOrder;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.ui.util.Utils;
import com.nordenia.stencil.lib.ui.util.ValidatorUtils;

import java.util.ArrayList;
import java.util.List;

public class AutoshipsAdapter extends BaseAdapter {

    private Context ctx;
    private LayoutInflater mLayoutInflater;

    private OnAutoshipSelectedListener mOnAutoshipSelectedListener;

    /**
     * The constructors copy the caller's list into this one, so removeItem does not change the
     * caller's list; the AutoshipOrder objects are shared, so setActivate's IsActive change is
     * seen through both lists.
     */
    private List<AutoshipOrder> items = new ArrayList<AutoshipOrder>();

    /**
     * getView calls isAnonymousUser on this service, so with the two-argument constructor it has
     * to be filled in by injection before the list is drawn.
     */
    @Inject
    private AuthenticatorService authenticatorService;

    public AutoshipsAdapter(Context ctx, List<AutoshipOrder> items) {
        this.ctx = ctx;
        this.mLayoutInflater = LayoutInflater.from(ctx);
        this.items.addAll(items);
    }

    public AutoshipsAdapter(Context ctx, List<AutoshipOrder> items, AuthenticatorService authenticatorService) {
        this.ctx = ctx;
        this.mLayoutInflater = LayoutInflater.from(ctx);
        this.items.addAll(items);
        this.authenticatorService = authenticatorService;
    }

    public void setAutoshipSelectedListener(OnAutoshipSelectedListener mOnAutoshipSelectedListener) {
        this.mOnAutoshipSelectedListener = mOnAutoshipSelectedListener;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int i) {
        return this.items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position serves as the id, so ids shift after removeItem and are not stable.
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        /**
         * Implement ViewHolder pattern
         */
        ViewHolder holder;
        // A recycled row already holds its ViewHolder in the tag; only new rows are inflated and
        // looked up.
        if (view == null) {
            view = mLayoutInflater.inflate(R.layout.stencil__fragment_autoship_item, viewGroup, false);
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        final AutoshipOrder autoshipOrder = (AutoshipOrder) getItem(position);

        // Shows the currency code, a space, then TotalAmount formatted by
        // Utils.formatNumberDefault with 2 as the digits argument.
        holder.orderTotal.setText(autoshipOrder.currency + " " + Utils.formatNumberDefault(autoshipOrder.OrderTotal.TotalAmount, 2));


        holder.shippingAddress.setText(autoshipOrder.AutoshipAddress.Address1);
        // The zip is trimmed and put in parentheses, e.g. " 12345 " becomes "(12345)".
        holder.zip.setText("(" + autoshipOrder.AutoshipAddress.Zip.trim() + ")");
        holder.nextRun.setText(Utils.getDateAutoship(autoshipOrder.NextRun));

        // An active order shows the pause icon and a paused order shows the ok icon, so the button
        // shows the action a tap asks for.
        if (autoshipOrder.IsActive) {
            holder.activate.setImageDrawable(ctx.getResources().getDrawable(R.drawable.ic_autoship_pause));
            holder.status.setText(ctx.getString(R.string.stencil__autoship_status_activated));
        } else {
            holder.activate.setImageDrawable(ctx.getResources().getDrawable(R.drawable.ic_autoship_ok));
            holder.status.setText(ctx.getString(R.string.stencil__autoship_status_paused));
        }

        // Listeners are replaced on every bind because a recycled row may have held another order;
        // each one captures this bind's order and position.
        holder.activate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnAutoshipSelectedListener != null) {
                    mOnAutoshipSelectedListener.OnItemChangeState(autoshipOrder, position);
                }
            }
        });

        holder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnAutoshipSelectedListener != null) {
                    mOnAutoshipSelectedListener.OnItemRemoved(autoshipOrder, position);
                }
            }
        });

        // The text and image "next" controls both report OnItemSelect; only one of them is visible
        // at a time.
        holder.next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnAutoshipSelectedListener != null) {
                    mOnAutoshipSelectedListener.OnItemSelect(autoshipOrder);
                }
            }
        });

        holder.nextPic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnAutoshipSelectedListener != null) {
                    mOnAutoshipSelectedListener.OnItemSelect(autoshipOrder);
                }

            }
        });

        // Anonymous users get the image control; signed-in users get the text control.
        if (authenticatorService.isAnonymousUser()) {
            // Is anonymous
            holder.next.setVisibility(View.GONE);
            holder.nextPic.setVisibility(View.VISIBLE);
        } else {
            holder.next.setVisibility(View.VISIBLE);
            holder.nextPic.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * Changes the shared order in place and redraws; a position outside the list throws
     * IndexOutOfBoundsException.
     */
    public void setActivate(int position, boolean value) {
        AutoshipOrder item = this.items.get(position);
        item.IsActive = value;
        this.notifyDataSetChanged();
    }

    /**
     * Later items move down one index; notifyDataSetChanged rebinds the rows so their listeners
     * capture the new positions.
     */
    public void removeItem(int position) {
        this.items.remove(position);
        this.notifyDataSetChanged();
    }

    private class ViewHolder {

        TextView orderTotal;
        TextView shippingAddress;
        TextView zip;
        TextView nextRun;
        TextView status;
        ImageView activate;
        ImageView delete;
        TextView next;
        ImageView nextPic;

        public ViewHolder(View v) {
            this.orderTotal = (TextView) v.findViewById(R.id.autoship_order_total);
            this.shippingAddress = (TextView) v.findViewById(R.id.autoship_shipping_address);
            this.zip = (TextView) v.findViewById(R.id.autoship_shipping_address_zip);
            this.nextRun = (TextView) v.findViewById(R.id.autoship_next_run);
            this.status = (TextView) v.findViewById(R.id.autoship_status);
            this.activate = (ImageView) v.findViewById(R.id.autoship_activate);
            this.delete = (ImageView) v.findViewById(R.id.autoship_delete);
            this.next = (TextView) v.findViewById(R.id.autoship_next);
            this.nextPic = (ImageView) v.findViewById(R.id.autoship_next_pic);

            ValidatorUtils.getAllPopupEditTextFromView(v);
        }
    }

    /**
     * Callbacks for row actions; positions are indexes into this adapter's own copy of the list.
     */
    public interface OnAutoshipSelectedListener {

        void OnItemChangeState(AutoshipOrder autoshipOrder, int position);

        void OnItemRemoved(AutoshipOrder autoshipOrder, int position);

        void OnItemSelect(AutoshipOrder autoshipOrder);
    }
}
