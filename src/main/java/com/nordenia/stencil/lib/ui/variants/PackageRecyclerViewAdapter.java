/*
 * Shows a list of product SKUs with their quantities, and fills each row with an image and a name
 * looked up through the content provider. The map passed to the constructor sets the row order
 * through a key array taken once at construction, and it supplies the quantity shown for each key.
 * Each bind runs two synchronous provider queries for the row's SKU, using the context saved when
 * the first holder was created.
 */
package com.nordenia.stencil.lib.ui.variants;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.util.ValidatorUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class PackageRecyclerViewAdapter extends RecyclerView.Adapter<PackageRecyclerViewAdapter.ViewHolder> {

	private final Map mValues;
	/**
	 * Key order is fixed at construction, and row position n shows the n-th entry of this array.
	 */
	private final Object[] keys;
	private Context context;

	PackageRecyclerViewAdapter (HashMap items){
		mValues = items;
		keys = mValues.keySet().toArray();
	}

	@Override
	public ViewHolder onCreateViewHolder (final ViewGroup parent, int viewType){
		// Saved here so the lookup helpers can reach the content resolver; RecyclerView always
		// creates a holder before binding it, so this is set before onBindViewHolder runs.
		context = parent.getContext();

		View view = LayoutInflater.from(context).inflate(R.layout.shopfactor__fragment_nsxp_package, parent, false);

		return new ViewHolder(view);
	}

	@Override
	public void onBindViewHolder (final ViewHolder holder, int position){
		String psku = (String) keys[position];
		// Both keys and values are cast to String, so the map must hold SKU strings mapped to
		// quantity strings, or binding throws ClassCastException.
		String qty  = (String) mValues.get(keys[position]);
		// The image is loaded from a local file whose path comes from the asset table.
		Uri uri = Uri.fromFile(new File(getProductImagePath(psku, this.context)));
		holder.productImage.setImageURI(uri);
		holder.productName.setText(getNameProduct(psku, this.context));
		holder.productSku.setText(psku);
		holder.productQty.setText(qty);
	}

	@Override
	public int getItemCount (){
		return mValues.size();
	}

	public class ViewHolder extends RecyclerView.ViewHolder {

		final SimpleDraweeView productImage;
		final TextView productName;
		final TextView productSku;
		final TextView productQty;

		ViewHolder (View view){
			super(view);
			productImage = (SimpleDraweeView) view.findViewById(R.id.shopfactor__nsxp_product_image);
			productName  = (TextView) view.findViewById(R.id.shopfactor__nsxp_product_name);
			productSku   = (TextView) view.findViewById(R.id.shopfactor__nsxp_product_sku);
			productQty   = (TextView) view.findViewById(R.id.shopfactor__nsxp_product_qty);
			ValidatorUtils.getAllPopupEditTextFromView(view);
		}
	}

	/**
	 * Returns the contentpath of the first asset row matching the id, or an empty string when
	 * there is no row or the cursor is null; the cursor is closed in either case.
	 */
	private String getProductImagePath(String productID, Context context) {
		String[] PROJECTION = {
				"assets.contentpath"
		};
		String productImagePath = "";
		StencilContentUri content = new StencilContentUri(context);
		String selection = "assetid LIKE ?";
		Cursor cursor = context.getContentResolver().query(content.getAssetUri(), PROJECTION, selection, new String[]{productID}, null);
		if (cursor != null && cursor.moveToNext()) {
			productImagePath = cursor.getString(0);
		}
		if (cursor != null) {
			cursor.close();
		}
		return productImagePath;
	}

	/**
	 * Follows the same pattern as the image lookup, but against the product table with an exact
	 * sku match, and returns an empty string when nothing matches.
	 */
	private String getNameProduct(String productID, Context context) {
		String[] PROJECTION = {
				"products.name"
		};
		String nameProduct  = "";
		String selection    = "sku=?";
		StencilContentUri content = new StencilContentUri(context);
		Cursor cursor  = context.getContentResolver().query(content.getProductUri(), PROJECTION, selection, new String[]{productID}, null);
		if (cursor!=null&&cursor.moveToNext()){
			nameProduct  = cursor.getString(0);
		}
		if (cursor != null) {
			cursor.close();
		}
		return nameProduct;
	}
}
