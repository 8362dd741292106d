/*
 * Tablet list adapter over a mixed list in which AutoshipOrder entries become order rows and every
 * other object becomes a header row. getItemViewType picks between the two layouts, and getView
 * fills in only the order rows, using a ViewHolder stored in the tag; header rows are inflated
 * once and never bound to their data. Order rows show total, address with zip, next run and
 * status, and send pause/resume, delete and select clicks to an OnAutoshipTabletSelectedListener.
 * Unlike the phone adapter, it makes no anonymous-user check, so both "next" controls keep their
 * layout visibility.
 */
package com.nordenia.level.app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordenia.level.R;
import com.nordenia.networkbuilder.core.enroll.entity.AutoshipOrder;
import com.nordenia.stencil.lib.ui.util.Utils;
import com.nordenia.stencil.lib.ui.util.ValidatorUtils;

import java.util.ArrayList;
import java.util.List;

public class AutoshipsTabletAdapter extends BaseAdapter {

    private Context ctx;
    private LayoutInflater mLayoutInflater;

    private OnAutoshipTabletSelectedListener mOnAutoshipSelectedListener;

    /**
     * Holds orders and headers together; getItemViewType treats any element that is not an
     * AutoshipOrder as a header.
     */
    private List<Object> items = new ArrayList<Object>();

    public static final int TYPE_HEADER = 0;
    public static final int TYPE_ITEM = 1;

    public AutoshipsTabletAdapter(Context ctx, List<Object> items) {
        this.ctx = ctx;
        this.mLayoutInflater = LayoutInflater.from(ctx);
        this.items.addAll(items);

    }


    public void setAutoshipSelectedListener(OnAutoshipTabletSelectedListener mOnAutoshipSelectedListener) {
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
        return i;
    }

    @Override
    public int getViewTypeCount() {
        // Matches TYPE_HEADER and TYPE_ITEM; ListView recycles views per type, so a view handed
        // back for an order row is always one that carries a ViewHolder tag.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        final Object item = getItem(position);

        // Example: a list of [header, order, order] yields types 0, 1, 1.
        if (item instanceof AutoshipOrder) {
            return TYPE_ITEM;
        } else {
            return TYPE_HEADER;
        }

    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {

        int type = getItemViewType(position);


        if (type == TYPE_ITEM) {
            /**
             * Implement ViewHolder pattern
             */
            ViewHolder holder;
            if (view == null) {
                view = mLayoutInflater.inflate(R.layout.stencil__fragment_autoship_tablet_item, viewGroup, false);
                holder = new ViewHolder(view);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            // The cast is safe here because TYPE_ITEM is returned only for AutoshipOrder
            // instances.
            final AutoshipOrder autoshipOrder = (AutoshipOrder) getItem(position);

            // Uses Utils.formatNumber rather than the formatNumberDefault used by the phone
            // adapter, with 2 as the digits argument.
            holder.orderTotal.setText(autoshipOrder.currency + " " + Utils.formatNumber(autoshipOrder.OrderTotal.TotalAmount, 2));

            // Address and zip are joined into one text, e.g. "Main St 1" and " 12345 " give "Main
            // St 1 (12345)".
            holder.shippingAddress.setText(autoshipOrder.AutoshipAddress.Address1 + " (" + autoshipOrder.AutoshipAddress.Zip.trim() + ")");
            holder.nextRun.setText(Utils.getDateAutoship(autoshipOrder.NextRun));

            if (autoshipOrder.IsActive) {
                holder.activate.setImageDrawable(ctx.getResources().getDrawable(R.drawable.ic_autoship_pause));
                holder.status.setText(ctx.getString(R.string.stencil__autoship_status_activated));
            } else {
                holder.activate.setImageDrawable(ctx.getResources().getDrawable(R.drawable.ic_autoship_ok));
                holder.status.setText(ctx.getString(R.string.stencil__autoship_status_paused));
            }

            // Listeners are set again on every bind so a recycled row reports this bind's order
            // and position.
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
        } else {
            // The header layout is static; a recycled header view is returned unchanged, and the
            // header object itself is never read.
            if (view == null) {
                view = mLayoutInflater.inflate(R.layout.stencil__fragment_autoship_tablet_header, viewGroup, false);
            }
        }

        return view;
    }

    public void setActivate(int position, boolean value) {
        // The element is cast to AutoshipOrder, so passing a header position throws
        // ClassCastException.
        AutoshipOrder item = (AutoshipOrder) this.items.get(position);
        item.IsActive = value;
        this.notifyDataSetChanged();
    }

    public void removeItem(int position) {
        // Removes only the element at this position; header entries stay even if their section has
        // no orders left, and later positions shift down by one.
        this.items.remove(position);
        this.notifyDataSetChanged();
    }

    private class ViewHolder {

        TextView orderTotal;
        TextView shippingAddress;
        TextView nextRun;
        TextView status;
        ImageView activate;
        ImageView delete;
        TextView next;
        ImageView nextPic;

        /**
         * Looks up the order row's views once per inflated view; this layout has no separate zip
         * view.
         */
        public ViewHolder(View v) {
            this.orderTotal = (TextView) v.findViewById(R.id.autoship_order_total);
            this.shippingAddress = (TextView) v.findViewById(R.id.autoship_shipping_address);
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
     * Row action callbacks; positions index the mixed list, headers included.
     */
    public interface OnAutoshipTabletSelectedListener {

        void OnItemChangeState(AutoshipOrder autoshipOrder, int position);

        void OnItemRemoved(AutoshipOrder autoshipOrder, int position);

        void OnItemSelect(AutoshipOrder autoshipOrder);
    }
}
