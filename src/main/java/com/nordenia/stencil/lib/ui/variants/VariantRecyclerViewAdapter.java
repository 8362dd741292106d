/*
 * Shows one step's candidate variant values as rows, each with a priority icon and its value text,
 * and passes clicks to the VariantsHelperListener. A row click first stores the value through
 * addItem, which may lower the item's maxSteps. If the adapter's step has then reached maxSteps,
 * the row becomes the single selection and shows its Add button; otherwise the listener moves to
 * the next step. The Add button finishes through onListFragmentInteraction, and onBindViewHolder
 * redraws each row from selectedPosition.
 */
package com.nordenia.stencil.lib.ui.variants;

import android.content.res.ColorStateList;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.catalogs.entity.CustomerTypes;
import com.nordenia.stencil.lib.ui.util.NumberUtils;
import com.nordenia.stencil.lib.ui.util.ValidatorUtils;
import com.nordenia.stencil.lib.ui.variants.model.VariantAttributeValue;

import java.util.List;

public class VariantRecyclerViewAdapter extends RecyclerView.Adapter<VariantRecyclerViewAdapter.ViewHolder> {

    private final List<VariantAttributeValue> mValues;
    private final VariantFragment.VariantsHelperListener mVariantsHelper;
    /**
     * Fixed for the adapter's life; compared with each item's maxSteps to decide whether a click
     * selects the row or moves to the next step.
     */
    private final int currentStep;
    private String currency;
    /**
     * Adapter position of the selected row, or -1 while none is selected.
     */
    private int selectedPosition = -1;

    VariantRecyclerViewAdapter(List<VariantAttributeValue> items, VariantFragment.VariantsHelperListener listener, int currentStep, String currency) {
        mValues = items;
        mVariantsHelper = listener;
        this.currentStep = currentStep;
        this.currency = currency;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.shopfactor__fragment_nsxp_variant, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // A holder is rebound for each new position, so mItem and both listeners below are
        // replaced each time, and the click handlers read the item through the holder.
        holder.mItem = mValues.get(position);

        holder.mIdView.setImageResource(CustomerTypes.getResourceIdForCustomerType(holder.mItem.priority));
        String centsValue;
        String priceValue;

        if (showPrice(holder.mItem)) {
            String[] prices = NumberUtils.getDecimalNumberParts(String.valueOf(holder.mItem.itemCatalog.Price));

            priceValue = prices[0];
            centsValue = prices[1];
            String priceString = " + " + currency + " " + priceValue + "." + centsValue;
        }

        holder.mContentView.setText(holder.mItem.value);

        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // addItem runs before the check below because it can set mItem.maxSteps from the
                // values chosen so far, which turns this click into a selection instead of a step
                // forward.
                mVariantsHelper.addItem(holder.mItem);

                if (currentStep >= holder.mItem.maxSteps) {
                    // Redraws the previously selected row so it loses its Add button and blue
                    // text, then the newly clicked one; with selectedPosition at -1 only the new
                    // row is refreshed.
                    if (selectedPosition >= 0) {
                        notifyItemRangeChanged(selectedPosition, 1);
                    }

                    selectedPosition = position;
                    notifyItemRangeChanged(selectedPosition, 1);
                } else {
                    mVariantsHelper.onListFragmentInteraction(holder.mItem);
                }
            }
        });

        holder.mAddView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mVariantsHelper) {
                    mVariantsHelper.onListFragmentInteraction(holder.mItem);
                }
            }
        });

        // Both branches set visibility and colour explicitly, because recycled holders keep
        // whatever an earlier binding left on them.
        if (selectedPosition == position) {
            holder.mAddView.setVisibility(View.VISIBLE);
            holder.mContentView.setTextColor(holder.mContentView.getContext().getResources().getColor(R.color.stencil__blue));
            holder.priceView.setVisibility(View.GONE);
        } else {
            holder.mAddView.setVisibility(View.GONE);
            // Restores the colours captured when the holder was created, undoing the blue of a
            // holder that was selected at another position.
            holder.mContentView.setTextColor(holder.textColor);
            if (currentStep >= holder.mItem.maxSteps) {
                // The price string is split into parts: index 0 fills the whole-number view and
                // index 1 the cents view.
                String[] prices = NumberUtils.getDecimalNumberParts(String.valueOf(holder.mItem.itemCatalog.Price));

                priceValue = prices[0];
                centsValue = prices[1];
                holder.price.setText(priceValue);
                holder.cents.setText(centsValue);

                holder.priceView.setVisibility(View.GONE);
            } else {
                holder.priceView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when any metadata entry has a non-empty PRICELIST; false for null metadata, an empty
     * list, or entries without one.
     */
    private boolean showPrice(VariantAttributeValue item) {
        if (item.metaData != null) {
            for (VariantAttributeValue.MetaDataValue metaDataItem : item.metaData) {

                if (metaDataItem.PRICELIST != null && !metaDataItem.PRICELIST.isEmpty()) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        final View mView;
        final ImageView mIdView;
        final TextView mContentView;
        final Button mAddView;
        final View priceView;
        final TextView price;
        final TextView cents;
        /**
         * Text colours read from the inflated layout before any binding, so unselected rows can be
         * reset to them.
         */
        final ColorStateList textColor;
        VariantAttributeValue mItem;

        ViewHolder(View view) {
            super(view);
            mView = view;
            mIdView = (ImageView) view.findViewById(R.id.shopfactor__nsxp_variant_icon);
            mContentView = (TextView) view.findViewById(R.id.shopfactor__nsxp_variant_value);
            mAddView = (Button) view.findViewById(R.id.shopfactor__nsxp_add);
            priceView = view.findViewById(R.id.shopfactor__nsxp_price);
            price = (TextView) view.findViewById(R.id.textViewPriceViewPrice);
            cents = (TextView) view.findViewById(R.id.textViewPriceViewCents);
            textColor = mContentView.getTextColors();

            ValidatorUtils.getAllPopupEditTextFromView(view);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mContentView.getText() + "'";
        }
    }
}
