/*
 * Binds rows of a product cursor to ProductListItem views inside a catalog dialog fragment.
 * bindView reads fixed column positions, fills the row and tags the view with its cursor position.
 * Tapping a row moves the cursor back to that position and starts a detail screen for result with
 * request code 101. The add-to-cart image forwards the cursor and a tag position to an optional
 * OnAddItemCartListener, and the cart from setCart goes into the order item built on tap.
 */
package com.nordenia.stencil.lib.ui.dynamiccatalogs;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.entity.ItemCatalog;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.ProductsQuery;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.newshoppingxp.NewShoppingExperienceActivity;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.widget.ProductListItem;

public class ProductsListAdapter extends CursorAdapter {

	private boolean mHidePrice = false;
	private boolean mHideDisc = false;
	private DialogCatalogListFragment mContext;
	private StencilContentUri content;
	private String mCatalogId;
	private OnAddItemCartListener onAddItemCartListener;
	private Cart mCart;
	
	public ProductsListAdapter(DialogCatalogListFragment context, boolean hidePrice, boolean hideDisc, String catalogId) {
		// Passes a null cursor and flags 0, so the list stays empty until a cursor is swapped in,
		// and no auto-requery observer is registered.
		super(context.getContext(), null, 0);
		mContext = context;
		mHidePrice = hidePrice;
		mHideDisc = hideDisc;
		mCatalogId = catalogId;
		content = new StencilContentUri(mContext.getActivity());
	}
	
	public void setOnAddItemCartListener(OnAddItemCartListener onAddItemCartListener){
		this.onAddItemCartListener = onAddItemCartListener;
	}
	
	public void setCart(Cart cart){
		mCart = cart;
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return new ProductListItem(context);
	}

	@Override
	public void bindView(View view, Context context, final Cursor cursor) {
		final ProductListItem v = (ProductListItem)view;
		// Each column index is written as an offset plus one; for example the name comes from
		// column 3 and the catalog id from column 1.
		final String productName = cursor.getString(2 + 1);
		final String productCode = cursor.getString(4 + 1);
		final String productPrice = String.valueOf(cursor.getDouble(6 + 1));
		cursor.getString(3 + 1);
		final String discriminator = cursor.getString(18 + 1);
		final String pathImage = cursor.getString(17 + 1);
		final String catalogId = cursor.getString(0 + 1);
		v.set(productCode, productName, productPrice, pathImage, mHidePrice, mHideDisc, discriminator, cursor.getPosition());
		// The click listener reads this position tag because the cursor handed to bindView keeps
		// moving as other rows are bound.
		v.setTag(Integer.valueOf(cursor.getPosition()));
		v.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				final int position = ((Integer)view.getTag()).intValue();
				Intent i = null;
				// Phones use the new shopping experience when it is enabled
				if(!mContext.isTablet() && mContext.getResources().getBoolean(R.bool.USE_NEW_SHOPPING_XP)){
					i = new Intent(mContext.getActivity(), NewShoppingExperienceActivity.class);	
				} else {
					i = new Intent(mContext.getActivity(), ProductDetailActivity.class);
				}
				final Bundle bundle = new Bundle();
				bundle.putBoolean("hidePrice", mHidePrice);
				bundle.putString("catalogId", mCatalogId);
				bundle.putBoolean("fromCatalog", true);
				bundle.putBoolean("isActivePurchase", true);
				// By click time the shared cursor points at whichever row was bound last, so it is
				// moved back to the tapped row before the order item is built.
				cursor.moveToPosition(position);
				final OrderItem lItemCatalog = ItemCatalog.initWithAttributesByCursor(cursor, mCart);
				lItemCatalog.Path = pathImage;
				bundle.putSerializable("name", lItemCatalog);
				bundle.putInt("position", position);
				// The detail screen re-queries the product price URI with this selection: price
				// list "Base", this row's code and its catalog id.
				bundle.putString("selection", "prices_lists.priceList=? AND products.sku =? AND products.catalogId =?");
				bundle.putStringArray("selection_args", new String[] {"Base", productCode, catalogId});
				bundle.putStringArray("projection", ProductsQuery.PROJECTION);
				bundle.putString("sort", null);
				bundle.putParcelable("uri", content.getProductPriceUri());
                i.putExtras(bundle);
                mContext.startActivityForResult(i, 101);
			}
		});
		v.imgAddItemCart.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {				
				// The listener is optional; with none set, taps on the add-to-cart image do
				// nothing.
				if(onAddItemCartListener != null){
					onAddItemCartListener.onAddItemCart(cursor, (Integer)v.getTag());
				}
			}
		});
	}
	
	public interface OnAddItemCartListener{
		void onAddItemCart(Cursor cursor, int pos);
	}

}
