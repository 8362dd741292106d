package com.nordenia.promotion.adapter;

import android.databinding.DataBindingUtil;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nordenia.promotion.entity.Promotion;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.databinding.PromoItemBinding;
import com.nordenia.stencil.lib.ui.util.ValidatorUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows promotions from the caller's list. Rows only change on screen after a matching notify
 * call.
 */
public class PromotionAdapter extends RecyclerView.Adapter<PromotionAdapter.ViewHolder>{
    private List<Promotion> data;
    private OnPromotionDeleteListener onPromotionDeleteListener;

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        private PromoItemBinding mBinding;
        private ImageView deletePromo;

        public ViewHolder(PromoItemBinding binding) {
            super(binding.getRoot());
            ValidatorUtils.getAllPopupEditTextFromView(binding.getRoot());
            mBinding = binding;
            deletePromo = (ImageView) binding.getRoot().findViewById(R.id.networkbuilder__promo_delete);
            deletePromo.setOnClickListener(this);
            // Visibility is decided once, when the holder is created. Set the delete listener
            // before rows are created, or those rows keep the button hidden. INVISIBLE keeps its
            // space, so the row layout is the same either way.
            if(onPromotionDeleteListener == null){
                deletePromo.setVisibility(View.INVISIBLE);
            }

        }

        public void bind (@NonNull Promotion promotion) {
            mBinding.setPromotion (promotion);
            mBinding.executePendingBindings ();
        }

        @Override
        public void onClick(View view) {
            // The position is read at click time, not bind time, so it stays correct after rows
            // above are inserted or removed.
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            Promotion current = data.get(position);
            // The row is not removed here. The listener gets the code and the position and can
            // call removeItem itself.
            if(onPromotionDeleteListener != null){
                onPromotionDeleteListener.onDeletePromotion(current.codePromotion, position);
            }


        }
    }

    // Provide a suitable constructor (depends on the kind of dataset)
    public PromotionAdapter(List<Promotion> myDataset) {
        // Keeps the given list by reference. addItem, removeItem and addAll change that same list.
        data = myDataset;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,
                                                           int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from (parent.getContext ());
        PromoItemBinding binding = DataBindingUtil.inflate(layoutInflater, R.layout.networkbuilder__promo_row, parent, false);
        return new ViewHolder(binding);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        Promotion promotion = data.get(position);
        holder.bind (promotion);
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * position must be in 0..size, since it goes straight to List.add.
     */
    public void addItem(Promotion item, int position){
        data.add(position, item);
        notifyItemInserted(position);
    }

    public void removeItem(int position){
        data.remove(position);
        notifyItemRemoved(position);
    }

    public void setOnPromotionDeleteListener(OnPromotionDeleteListener onPromotionDeleteListener){
        this.onPromotionDeleteListener = onPromotionDeleteListener;
    }

    public List<Promotion> getData() {
        return data;
    }

    /**
     * Replaces every row with new promotions that hold only a code. An empty list clears the view.
     * A full refresh is used because every row changes.
     */
    public void addAll(ArrayList<String> codes){
        data.clear();
        for (String code : codes){
            Promotion promo = new Promotion();
            promo.codePromotion = code;
            data.add(promo);
        }

        notifyDataSetChanged();
    }

    public interface OnPromotionDeleteListener{
        void onDeletePromotion(String code, int rowPosition);
    }

}
