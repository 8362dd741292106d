package com.nordenia.networkbuilder.ui.myorder.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Space;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.variants.PackageDialogActivity;
import com.nordenia.stencil.lib.ui.widget.PriceView;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * List adapter over OrderItems with the same mutation methods as ArrayAdapter. Each change is made
 * while holding mLock, and observers are notified after the lock is released.
 */
public class SummaryAdapter extends BaseAdapter {

    private Context mContext;

    private List<OrderItem> mObjects;

    private final Object mLock = new Object();

    /**
     * Read once from resources when the adapter is built. Changing the resource needs a new
     * adapter.
     */
    private final boolean hidePV;

    /**
     * While false, mutators skip notifying. The next notifyDataSetChanged() sets it back to true.
     */
    private boolean mNotifyOnChange = true;

    private LayoutInflater mInflater;

    public SummaryAdapter(Context context) {
        init(context, new ArrayList<OrderItem>());
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        hidePV = context.getResources().getBoolean(R.bool.HIDE_PV);
    }

    /**
     * Adds the specified object at the end of the array.
     *
     * @param object
     *            The object to add at the end of the array.
     */
    public void add(OrderItem object) {
        synchronized (mLock) {
            mObjects.add(object);
        }
        if (mNotifyOnChange) notifyDataSetChanged();
    }

    /**
     * Adds the specified Collection at the end of the array.
     *
     * @param collection
     *            The Collection to add at the end of the array.
     */
    public void addAll(Collection<? extends OrderItem> collection) {
        synchronized (mLock) {
            mObjects.addAll(collection);
        }
        if (mNotifyOnChange) notifyDataSetChanged();
    }

    /**
     * Adds the specified items at the end of the array.
     *
     * @param items
     *            The items to add at the end of the array.
     */
    public void addAll(OrderItem ... items) {
        synchronized (mLock) {
            Collections.addAll(mObjects, items);
        }
        if (mNotifyOnChange) notifyDataSetChanged();
    }

    /**
     * Inserts the specified object at the specified index in the array.
     *
     * @param object
     *            The object to insert into the array.
     * @param index
     *            The index at which the object must be inserted.
     */
    public void insert(OrderItem object, int index) {
        synchronized (mLock) {
            // index must be between 0 and size, or an IndexOutOfBoundsException is thrown.
            mObjects.add(index, object);
        }
        if (mNotifyOnChange) notifyDataSetChanged();
    }

    /**
     * Removes the specified object from the array.
     *
     * @param object
     *            The object to remove.
     */
    public void remove(OrderItem object) {
        synchronized (mLock) {
            // Removes only the first equal item. If nothing matches, the list is unchanged but
            // observers are still notified.
            mObjects.remove(object);
        }
        if (mNotifyOnChange) notifyDataSetChanged();
    }

    /**
     * Remove all elements from the list.
     */
    public void clear() {
        synchronized (mLock) {
            mObjects.clear();
        }
        if (mNotifyOnChange) notifyDataSetChanged();
    }

    /**
     * Sorts the content of this adapter using the specified comparator.
     *
     * @param comparator
     *            The comparator used to sort the objects contained in this
     *            adapter.
     */
    public void sort(Comparator<? super OrderItem> comparator) {
        synchronized (mLock) {
            Collections.sort(mObjects, comparator);
        }
        if (mNotifyOnChange) notifyDataSetChanged();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // Resetting after notifying means a single setNotifyOnChange(false) covers only the
        // changes made before the next notify.
        mNotifyOnChange = true;
    }

    /**
     * <p>
     * Control whether methods that change the list ({@link #add},
     * {@link #insert}, {@link #remove}, {@link #clear}) automatically call
     * {@link #notifyDataSetChanged}. If set to false, caller must manually call
     * notifyDataSetChanged() to have the changes reflected in the attached
     * view.
     *
     * The default is true, and calling notifyDataSetChanged() resets the flag
     * to true.
     *
     * @param notifyOnChange
     *            if true, modifications to the list will automatically call
     *            {@link #notifyDataSetChanged}
     */
    public void setNotifyOnChange(boolean notifyOnChange) {
        mNotifyOnChange = notifyOnChange;
    }

    /**
     * Initializes this adapter.
     *
     * @param context
     *            The context in which this adapter is created
     * @param objects
     *            The object used as the initial backing collection for this
     *            adapter
     */
    private void init(Context context, List<OrderItem> objects) {
        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mObjects = objects;
    }

    /**
     * @return the context with which this adapter was created
     */
    public Context getContext() {
        return mContext;
    }

    /**
     * {@inheritDoc}
     */
    public int getCount() {
        return mObjects.size();
    }

    /**
     * {@inheritDoc}
     */
    public OrderItem getItem(int position) {
        return mObjects.get(position);
    }

    /**
     * {@inheritDoc}
     */
    public int getPosition(OrderItem item) {
        return mObjects.indexOf(item);
    }

    /**
     * The id is the position, so ids shift whenever items are inserted or removed.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup viewGroup) {
        View view;

        // A Space has no ViewHolder tag, so a recycled Space cannot be rebound and a new row is
        // inflated instead.
        if (convertView == null || convertView instanceof Space) {
            view = newView(viewGroup);
        } else {
            view = convertView;
        }

        final ViewHolder holder = (ViewHolder) view.getTag();

        final OrderItem item = getItem(position);

        if (item.disabled) {
            // Disabled items are shown as an empty Space, and the row inflated above is thrown
            // away.
            view = new Space(mContext);
        } else {

            // Items with AdditionalData get a one-line title and a button that opens
            // PackageDialogActivity with "items" and "title" extras. Other items get two lines and
            // the button is hidden.
            if (item.AdditionalData != null && item.AdditionalData.size() > 0) {

                holder.nameTextView.setLines(1);
                holder.packageDetail.setVisibility(View.VISIBLE);
                holder.packageDetail.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Log.i("Variant", "Package detail");
                        Intent launchActivity = new Intent(getContext(), PackageDialogActivity.class);
                        launchActivity.putExtra("items", item.AdditionalData);
                        launchActivity.putExtra("title", item.Description);
                        getContext().startActivity(launchActivity);
                    }

                });
            } else {
                holder.nameTextView.setLines(2);
                holder.packageDetail.setVisibility(View.GONE);
            }

            holder.mPriceView.setPrice(item.Price);
            holder.mPriceView.setCurrency(item.currency);
            holder.nameTextView.setText(Html.fromHtml(item.Description));
            // The prefix is added unless the SKU already starts with "sku" in any case, e.g.
            // "SKU42" stays as is and "42" becomes "SKU: 42".
            holder.skuTextView.setText(item.Sku.toLowerCase(Locale.getDefault()).startsWith("sku") ? item.Sku : "SKU: " + item.Sku);
            // A whole PV shows without decimals, e.g. 25.0 shows as "PV: 25" and 25.5 as "PV:
            // 25.5". A PV of zero or less falls back to the price's whole part.
            if (item.PV > 0) {
                // drop a trailing ".0" from whole values
                holder.pvTextView.setText("PV: " + String.valueOf(item.PV).replaceAll("\\.0$", "").trim());
            } else {
                setPrice(item.Price, holder.pvTextView);
            }
            if (hidePV) {
                holder.pvTextView.setVisibility(View.GONE);
            } else {
                holder.pvTextView.setVisibility(View.VISIBLE);
            }
            NumberFormat formatter = NumberFormat.getNumberInstance();
            // Pads to at least two digits in the default locale, e.g. 3 shows as "03".
            formatter.setMinimumIntegerDigits(2);
            holder.qtyTextView.setText(formatter.format(item.Qty));
            if (item.Path != null && !item.Path.isEmpty()) {
                Uri path = Uri.fromFile(new File(item.Path));
                holder.image.setImageURI(path);
            } else {
                holder.image.setImageURI("");
            }

            // The overlay needs both overridePrice and a large drawable path. Otherwise it is
            // cleared with "" so a recycled row does not keep an old overlay.
            if (item.overridePrice && item.drawablePathLarge != null) {
                Uri path = Uri.fromFile(new File(item.drawablePathLarge));
                holder.imageUpgrade.setImageURI(path);                
            } else {
                holder.imageUpgrade.setImageURI("");
            }
        }

        return view;
    }

    /**
     * Rounds to cents first and then cuts at the dot, with US grouping kept. For example, 12.999
     * becomes "13.00" and shows as "PV: 13", and 1234.5 becomes "1,234.50" and shows as "PV:
     * 1,234".
     */
    private void setPrice(double price, TextView tv) {
        // Locale.US keeps '.' as the decimal separator used below
        NumberFormat npf = NumberFormat.getNumberInstance(Locale.US);
        npf.setMinimumFractionDigits(2);
        npf.setMaximumFractionDigits(2);
        npf.setMinimumIntegerDigits(1);
        String pvString = npf.format(price);
        int dot = pvString.indexOf(".");
        pvString = pvString.substring(0, dot);
        tv.setText("PV: " + pvString);
    }

    private View newView(ViewGroup parent) {
        final View result = mInflater.inflate(R.layout.item_product_summary_my_order, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.mPriceView = (PriceView)result.findViewById(R.id.nb_myorder__product_price);
        holder.nameTextView = (TextView)result.findViewById(R.id.nb_myorder__product_title);
        holder.skuTextView = (TextView)result.findViewById(R.id.nb_myorder__product_sku);
        holder.pvTextView = (TextView)result.findViewById(R.id.nb_myorder__product_pv);
        holder.qtyTextView = (TextView)result.findViewById(R.id.nb_myorder__product_quantity);
        holder.image = (SimpleDraweeView)result.findViewById(R.id.stencil__detail_image);
        holder.imageUpgrade = (SimpleDraweeView)result.findViewById(R.id.stencil__detail_image_overlay);
        holder.packageDetail = (Button)result.findViewById(R.id.stencil__product_detail_button);
        result.setTag(holder);
        return result;
    }

    static class ViewHolder {
        PriceView mPriceView;
        TextView nameTextView;
        TextView skuTextView;
        TextView pvTextView;
        TextView qtyTextView;
        SimpleDraweeView image;
        SimpleDraweeView imageUpgrade;
        Button packageDetail;
    }

    /**
     * Returns the backing list itself. Changes made through it skip mLock and do not notify.
     */
    public List<OrderItem> getItems() {
        return mObjects;
    }

}
