/*
 * Renders CartItem rows in a ListView through ArrayAdapter, with views and their child lookups
 * reused through a ViewHolder kept in each row's tag. Each row shows the picture from a file path,
 * SKU, two-digit quantity and a price split into two text parts. The HIDE_PRICE boolean resource
 * hides the price fields. In an editable cart, the add and remove icons forward the row's item and
 * position to OnItemSelectedListener and then refresh the list; otherwise the icons are removed
 * from the layout.
 */
package com.nordenia.partyplanning.ui.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.catalogs.entity.CartItem;
import com.nordenia.stencil.lib.ui.util.NumberUtils;

import java.util.List;

public class CartItemAdapter extends ArrayAdapter<CartItem> {

	private LayoutInflater mLayoutInflater;
	private OnItemSelectedListener mOnItemSelectedListener;
	/**
	 * Set only in the constructor, so all rows of one adapter take the same editable or read-only
	 * branch in getView.
	 */
	private boolean isEditableCart;
	
	
	public OnItemSelectedListener getmOnItemSelectedListener() {
		return mOnItemSelectedListener;
	}


	public void setmOnItemSelectedListener(
			OnItemSelectedListener mOnItemSelectedListener) {
		this.mOnItemSelectedListener = mOnItemSelectedListener;
	}



	/**
	 * Receives add and remove taps. The listener updates the quantities or the list, and the
	 * adapter only redraws after the call.
	 */
	public interface OnItemSelectedListener {
		public void OnItemRemoved(CartItem cartItem, int position);	
		public void OnItemAdded(CartItem cartItem, int position);
	}


	public CartItemAdapter(Context context, List<CartItem> objects, boolean isEditableCart) {
		super(context, R.layout.stencil__partyplanning_view_cart_item, objects);
		mLayoutInflater = LayoutInflater.from(context);
		this.isEditableCart = isEditableCart;
	}


	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder viewHolder;

		// A null convertView gets a new row and holder, which is stored in the tag. A recycled row
		// reuses its holder and skips the findViewById lookups.
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.stencil__view_item, parent, false);
			viewHolder = new ViewHolder(convertView);
			convertView.setTag(viewHolder);
		} else
			viewHolder = (ViewHolder) convertView.getTag();

		final CartItem item = getItem(position);

		viewHolder.labTitle.setText(item.description);
		// Decodes the bitmap from disk on every bind. A null or empty path clears the image, so a
		// recycled row does not keep the previous item's picture.
		if (item.drawablePath != null && !item.drawablePath.isEmpty())
			viewHolder.imgPicture.setImageBitmap(BitmapFactory.decodeFile(item.drawablePath));
		else
			viewHolder.imgPicture.setImageDrawable(null);
		viewHolder.labSku.setText(item.sku);
		// Pads to at least two digits: quantity 5 shows "05", and 123 shows "123".
		viewHolder.labQuantity.setText(String.format("%02d", item.quantity));
		// Element 0 of the split price goes to labPrice and element 1 to labCents.
		final String[] priceParts = NumberUtils.getDecimalNumberParts(item.basePrice);
		String price = priceParts[0];
		String cents = priceParts[1];

		Boolean hidePrice = getContext().getResources().getBoolean(R.bool.HIDE_PRICE);
		// INVISIBLE keeps the price fields' space so row layouts stay aligned. While hidden, the
		// price text is not updated.
		if(hidePrice)
		{
			viewHolder.labPriceTitle.setVisibility(View.INVISIBLE);
			viewHolder.labPrice.setVisibility(View.INVISIBLE);
			viewHolder.labCents.setVisibility(View.INVISIBLE);
		}

		else
		{
			viewHolder.labPriceTitle.setVisibility(View.VISIBLE);
			viewHolder.labPrice.setVisibility(View.VISIBLE);
			viewHolder.labCents.setVisibility(View.VISIBLE);
			
			viewHolder.labPrice.setText(price);
			viewHolder.labCents.setText(cents);
			
		}
		
		if(isEditableCart)
		{

			// New listeners are set on every bind, so each captures this row's own item and
			// position rather than those of a view's earlier use.
			viewHolder.imgRemove.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (mOnItemSelectedListener != null) {
						mOnItemSelectedListener.OnItemRemoved(item, position);
						// Redraws only when a listener is set. With no listener, a tap does
						// nothing.
						notifyDataSetChanged();
					}
				}
			});
			viewHolder.imgAdd.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (mOnItemSelectedListener != null) {
						mOnItemSelectedListener.OnItemAdded(item, position);
						notifyDataSetChanged();
					}
				}
			});
		}
		
		else
		{
			// GONE removes the icons from layout entirely. Because isEditableCart is fixed per
			// adapter, rows never need them restored to VISIBLE.
			viewHolder.imgRemove.setVisibility(View.GONE);
			viewHolder.imgAdd.setVisibility(View.GONE);
		}
		
		

		return convertView;
	}


	private class ViewHolder {

		ImageView imgPicture;
		ImageView imgRemove;
		ImageView imgAdd;

		TextView labTitle;
		TextView labPriceTitle;
		TextView labPrice;
		TextView labCents;
		TextView labSku;
		TextView labQuantity;
		LinearLayout linearParentLayout;


		public ViewHolder(View v) {
			imgPicture = (ImageView) v.findViewById(R.id.stencil__dynamic_catalog_detail_image);
			imgRemove = (ImageView) v.findViewById(R.id.stencil__dynamic_catalog_delete);
			imgAdd = (ImageView) v.findViewById(R.id.stencil__dynamic_catalog_add);
			labTitle = (TextView) v.findViewById(R.id.stencil__dynamic_catalog_detail_title);
			labPriceTitle = (TextView) v.findViewById(R.id.stencil__dynamic_catalog_detail_price_title);
			labPrice = (TextView) v.findViewById(R.id.textViewPriceViewPrice);
			labCents = (TextView) v.findViewById(R.id.stencil__dynamic_catalog_cents);
			labSku = (TextView) v.findViewById(R.id.stencil__dynamic_catalog_detail_sku);
			labQuantity = (TextView) v.findViewById(R.id.stencil__dynamic_catalog_quantity);
			linearParentLayout = (LinearLayout) v.findViewById(R.id.stencil__layout_parent);
		}


	}

}
