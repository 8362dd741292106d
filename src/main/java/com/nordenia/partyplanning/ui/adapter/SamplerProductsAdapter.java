/*
 * Shows sampler products in a RecyclerView list and lets the user pick at most one of them.
 * Selection is tracked by adapter position in three places: selectedItems, lastSelectedPos and
 * lastSelectedView. The click handler in ProductsViewHolder updates these, and onBindViewHolder
 * reads them back whenever rows are recycled. A sample can also be preselected from outside by
 * inventory id through setSamplerIdSelected. Only taps made while an item click listener is set
 * change the selection, and each such tap reports the selected position, or -1 when nothing is
 * selected.
 */
package com.nordenia.partyplanning.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordenia.partyplanning.core.samplerorder.entity.Sample;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.interfaces.RecyclerListener;
import com.nordenia.stencil.lib.ui.util.NumberUtils;
import com.nordenia.stencil.lib.ui.util.ValidatorUtils;

import java.util.List;

public class SamplerProductsAdapter extends RecyclerView.Adapter<SamplerProductsAdapter.ProductsViewHolder> {

    /**
     * Used as given, not copied, so the size and order seen by getItemCount and onBindViewHolder
     * follow whatever list the caller passed in.
     */
    private List<Sample> sampleList;
    private RecyclerListener.OnItemClickListener mOnItemClickListener;
    /**
     * Position of the one selected row, or -1 when none is selected.
     */
    private int lastSelectedPos = -1;
    /**
     * One-shot inventory id to preselect; cleared by the first bind whose sample matches it.
     */
    private String samplerIdSelected = null;
    /**
     * Background view of the selected row, so that the next tap on another row can unhighlight it
     * directly.
     */
    private View lastSelectedView;

    /**
     * Selection keyed by adapter position; a missing key reads as false.
     */
    private SparseBooleanArray selectedItems = new SparseBooleanArray();

    public SamplerProductsAdapter(List<Sample> sampleList) {
        this.sampleList = sampleList;
    }

    @Override
    public ProductsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.stencil_sampler_product_item, parent, false);
        return new ProductsViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ProductsViewHolder holder, int position) {
        // Rows are recycled, so the highlight is restored from selectedItems on every bind;
        // without this a reused row would keep the previous item's state.
        holder.background.setSelected(selectedItems.get(position, false));

        // Preselect the sample whose inventory id was set from outside
        Sample sample = sampleList.get(position);
        if (samplerIdSelected != null && samplerIdSelected.equals(sample.InventoryId)) {
            lastSelectedPos = position;
            lastSelectedView = holder.background;
            selectedItems.put(lastSelectedPos, true);
            holder.background.setSelected(true);
            // Clearing the id makes the preselection happen once, even if the row is bound again
            // later.
            samplerIdSelected = null;
        }


        String[] numberParts = NumberUtils.getDecimalNumberParts(String.valueOf(sample.Price));
        String priceValue = numberParts[0];//numbers before decimal point
        String centsValue = numberParts[1];//numbers after decimal point

        holder.price.setText(priceValue);
        holder.cents.setText(centsValue);
        holder.name.setText(sample.Name);

        // The description holds HTML markup, which is rendered rather than shown as raw tags.
        holder.description.setText(Html.fromHtml(sample.Description));
        // Follows the selected state set just above, so the check mark matches the highlight.
        holder.selectedImdicator.setVisibility(holder.background.isSelected() ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return sampleList.size();
    }


    public class ProductsViewHolder extends RecyclerView.ViewHolder {

        public LinearLayout background;
        public TextView price;
        public TextView name;
        public TextView description;
        public TextView cents;
        public View selectedImdicator;

        public ProductsViewHolder(View view) {
            super(view);

            // The return value is not used here.
            ValidatorUtils.getAllPopupEditTextFromView(view);

            background = (LinearLayout) view.findViewById(R.id.layout_sampler_product);
            price = (TextView) view.findViewById(R.id.lab_product_price);
            name = (TextView) view.findViewById(R.id.lab_product_name);
            description = (TextView) view.findViewById(R.id.lab_product_description);
            cents = (TextView) view.findViewById(R.id.lab_product_price_cents);
            selectedImdicator = view.findViewById(R.id.image_sampler_selected_product);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without a listener the tap is ignored entirely and the selection stays
                    // unchanged.
                    if (mOnItemClickListener != null) {
                        int positionSelected = getAdapterPosition();
                        // A tap on the selected row deselects it, so the listener then receives
                        // -1.
                        if (selectedItems.get(positionSelected, false)) {
                            lastSelectedPos = -1;
                            selectedItems.delete(positionSelected);
                            background.setSelected(false);
                            selectedImdicator.setVisibility(View.GONE);
                        } else {

                            // A tap on a different row first clears the old one, which keeps the
                            // selection single. Example: with row 2 selected, tapping row 4
                            // removes key 2, rebinds row 2 unhighlighted, stores row 4 and reports
                            // 4.
                            if (lastSelectedPos != -1) {
                                lastSelectedView.setSelected(false);
                                selectedItems.delete(lastSelectedPos);
                                // The rebind matters when the stored view has since been recycled
                                // for another row; the row is redrawn from selectedItems either
                                // way.
                                notifyItemChanged(lastSelectedPos);
                            }
                            lastSelectedView = background;
                            lastSelectedPos = positionSelected;
                            selectedItems.put(positionSelected, true);
                            background.setSelected(true);
                            selectedImdicator.setVisibility(View.VISIBLE);
                        }

                        if (lastSelectedPos == -1) {
                            mOnItemClickListener.onItemClick(v, -1);
                        } else {
                            mOnItemClickListener.onItemClick(v, lastSelectedPos);
                        }
                    }
                }
            });

        }

    }

    public void setOnItemClickListener(RecyclerListener.OnItemClickListener mItemClickListener) {
        this.mOnItemClickListener = mItemClickListener;
    }

    /**
     * Takes effect when the matching row is next bound, so call it before the list is shown or
     * refreshed.
     */
    public void setSamplerIdSelected(String samplerIdSelected) {
        this.samplerIdSelected = samplerIdSelected;
    }
}
