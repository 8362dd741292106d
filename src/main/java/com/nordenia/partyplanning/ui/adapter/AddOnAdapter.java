/*
 * Feeds an array of AddOn.AddOns into a RecyclerView list, one row each showing Description and
 * Price. All rows share one click listener. Each bind stores the row's item in the row view's tag,
 * and a click reads the tag and passes that item to OnAddOnListener.onClick.
 */
package com.nordenia.partyplanning.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nordenia.partyplanning.core.samplerorder.entity.AddOn;
import com.nordenia.stencil.lib.R;

public class AddOnAdapter extends RecyclerView.Adapter<AddOnAdapter.AddOnViewHolder> {
	/**
	 * Extends PopupWindow.OnDismissListener, so one implementation can also serve as a popup's
	 * dismiss callback.
	 */
	public interface OnAddOnListener extends PopupWindow.OnDismissListener{
		void onClick(AddOn.AddOns gift);
		void onDismiss();
	}


	/**
	 * Shown in array order; the adapter never changes it, and getItemCount is its length.
	 */
	private final AddOn.AddOns[] arrayAddOns;
	private final OnAddOnListener mOnGiftListener;

	public AddOnAdapter(AddOn.AddOns[] addons, OnAddOnListener mOnGiftListener) {
		this.arrayAddOns=addons;
		this.mOnGiftListener=mOnGiftListener;
	}

	static class AddOnViewHolder extends RecyclerView.ViewHolder{

		TextView description,price;
		public AddOnViewHolder(View itemView) {
			super(itemView);
			description=(TextView) itemView.findViewById(R.id.stencil__gift_description);
			price=(TextView) itemView.findViewById(R.id.stencil__gift_price);
		}
	}

	/**
	 * A single listener shared by every row. It knows which item was tapped only through the view
	 * tag set in onBindViewHolder, and it calls the constructor's listener without a null check.
	 */
	private View.OnClickListener clickListener=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			AddOn.AddOns gift=(AddOn.AddOns) v.getTag();
			mOnGiftListener.onClick(gift);
		}
	};

	@Override
	public AddOnViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Passing parent with attachToRoot false applies the row's layout params without adding
		// the view to the parent, which RecyclerView does itself.
		View v = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.stencil__item_gift, parent, false);
		v.setOnClickListener(clickListener);
		return new AddOnViewHolder(v);
	}

	@Override
	public void onBindViewHolder(AddOnViewHolder holder, int position) {
		AddOn.AddOns mAddOn=arrayAddOns[position];
		holder.description.setText(mAddOn.Description);
		holder.price.setText(mAddOn.Price);
		// Must be reset on every bind: a recycled view still carries its previous item until this
		// line, so a click would report the wrong add-on.
		holder.itemView.setTag(mAddOn);
	}

	@Override
	public int getItemCount() {
		return arrayAddOns.length;
	}
}
