/*
 * Binds a cursor of catalog products to list rows, each showing a picture, a description, the
 * whole part of the price labelled "pts", a two-digit quantity, and add and remove buttons. The
 * buttons call increaseQuantity and decreaseQuantity, which change the OrderItem stored under the
 * row's SKU in a shared map, adjust a running unit total, and refresh the list. The map is
 * supplied through the two-argument swapCursor and read back through getItems. increaseQuantity
 * checks an overall cap set by setMaxItems, and the item's own increase result, and shows a
 * warning dialog on the hosting activity when either blocks the change. Filter queries use the
 * filter provider if one is set, and otherwise a contacts filter URI.
 */
package com.nordenia.networkbuilder.ui.myorder.adapters;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FilterQueryProvider;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.networkbuilder.core.common.entity.Product;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.catalogs.entity.ProductItem;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.ProductsQuery;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.util.NumberUtils;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;

import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

public class ProductsAdapter extends CursorAdapter implements Filterable {
	/**
	 * Running count of units added through the buttons across all SKUs; decreaseQuantity never
	 * lets it go below zero.
	 */
	private int totalItems;
	/**
	 * Starts at Integer.MAX_VALUE, so in practice there is no overall cap until setMaxItems is
	 * called.
	 */
	private int maxItems = Integer.MAX_VALUE;
	private LayoutInflater mInflater;
	private Context ctx;
	private ContentResolver mContent;
	/**
	 * SKU to OrderItem map that the quantity buttons act on; an entry must exist for every SKU
	 * that can be tapped, or items.get returns null.
	 */
	private Hashtable<String, OrderItem> items = new Hashtable<String, OrderItem>();

	public ProductsAdapter(Context context, Cursor c, int flags) {
		super(context, c, flags);
		this.ctx = context;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mContent = context.getContentResolver();
	}

	/**
	 * Holds the child views found once in newView, so bindView can reach them through the row's
	 * tag without looking them up again.
	 */
	static class ViewHolder {
		LinearLayout layoutParent;
		LinearLayout layoutPercentages;
		RelativeLayout layoutPercentage1;
		RelativeLayout layoutPercentage2;
		RelativeLayout layoutPercentage3;
		LinearLayout layoutPrice;
		LinearLayout buyerTypeLinearlayout;
		TextView title;
		ImageView picture;
		ImageView addPic;
		ImageView deletePic;
		ImageView editPriceImage;
		ImageView resetPriceImage;
		TextView priceTitle;
		TextView percentage1;
		TextView percentage2;
		TextView percentage3;
		TextView qty;
		TextView centsRow;
		TextView priceRow;
		PopupEditText editPriceText;
	}

	@Override
	public void bindView(View v, Context context, Cursor cursor) {
		final ViewHolder holder = (ViewHolder) v.getTag();
		// The SKU comes from cursor column 5 and is captured by both click listeners, so each
		// button acts on the product bound to this row.
		final String sku = cursor.getString(5);
		ProductItem item = ProductItem.initWithCursor(cursor);
		// Reset on every bind so a recycled row never shows these controls.
		holder.editPriceImage.setVisibility(View.GONE);
		holder.resetPriceImage.setVisibility(View.GONE);
		// The file is decoded on the UI thread at each bind. A null or empty path clears the image
		// so a reused row does not keep the previous product's picture.
		if (item.Path != null && !item.Path.isEmpty())
			holder.picture.setImageBitmap(BitmapFactory.decodeFile(item.Path));
		else
			holder.picture.setImageDrawable(null);
		holder.title.setText(item.Description);
		// Only the whole part, index 0, is shown; the cents slot is given the "pts" label instead.
		String[] price = NumberUtils.getDecimalNumberParts(item.Price);
		String priceEntero = price[0];
		String priceEnteroCents = price[1];
		holder.priceRow.setText(priceEntero);
		holder.centsRow.setText("pts");
		// Qty must parse as an integer, or parseInt throws; "%02d" pads single digits, so 3 shows
		// as "03".
		holder.qty.setText(String.format("%02d", Integer.parseInt(item.Qty)));
		holder.addPic.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				increaseQuantity(sku);
			}
		});
		holder.deletePic.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				decreaseQuantity(sku);
			}
		});

	}

	private OrderItem createItem(String sku, Cursor cursor) {
		OrderItem item;
		if (items.containsKey(sku))
			item = items.get(sku);
		else {
			item = new Product(ctx, cursor, false);
			items.put(sku, item);
		}
		return item;
	}

	public void decreaseQuantity(String sku) {
		// The total and the list change only when the item reports that the decrease happened.
		if (items.get(sku).decrease()) {
			if (totalItems > 0)
				totalItems--;
			notifyDataSetChanged();
		}
	}

	public void increaseQuantity(String sku) {
		// mContext is the context held by CursorAdapter; the cast requires it to be a
		// BaseFragmentActivity, which is needed to show the dialogs.
		BaseFragmentActivity baseActivity = (BaseFragmentActivity) mContext;
		// The cap counts units across all SKUs. With maxItems 5 and totalItems 5, the dialog is
		// shown and no item changes.
		if (totalItems >= maxItems) {
			String title = mContext.getString(R.string.networkbuilder__enroll_warning);
			String messageError = mContext.getString(R.string.networkbuilder__enroll_max_group);
			MyAlertDialogFragment msgDialog = MyAlertDialogFragment.newInstance(mContext.getResources(), title, messageError);
			baseActivity.showDialogOnTop(msgDialog);
		} else {
			// A false result from increase means this item refused another unit, which gets the
			// separate per-SKU warning.
			if (items.get(sku).increase()){
				notifyDataSetChanged();
				totalItems++;
			} else {
				String title = mContext.getString(R.string.networkbuilder__enroll_warning);
				String messageError = mContext.getString(R.string.networkbuilder__enroll_max_sku);
				MyAlertDialogFragment msgDialog = MyAlertDialogFragment.newInstance(mContext.getResources(), title, messageError);
				baseActivity.showDialogOnTop(msgDialog);
			}
		}
	}
	
	public List<OrderItem> getItems() {
		// Copies the map values into a new list, in Hashtable enumeration order rather than
		// insertion order.
		return Collections.list(this.items.elements());
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// attachToRoot is false because the list view attaches the row itself.
		View rootView = mInflater.inflate(R.layout.stencil__view_item, parent, false);
		ViewHolder holder = new ViewHolder();
		// Child views are looked up by id in the inflated layout. A missing id gives null here.
		holder.layoutParent = (LinearLayout) rootView.findViewById(R.id.stencil__layout_parent);
		holder.layoutPercentages = (LinearLayout) rootView.findViewById(R.id.layout_percentage);
		holder.layoutPercentage1 = (RelativeLayout) rootView.findViewById(R.id.layout_percentage_1);
		holder.layoutPercentage2 = (RelativeLayout) rootView.findViewById(R.id.layout_percentage_2);
		holder.layoutPercentage3 = (RelativeLayout) rootView.findViewById(R.id.layout_percentage_3);
		holder.layoutPrice = (LinearLayout) rootView.findViewById(R.id.layout_price);
		holder.picture = (ImageView) rootView.findViewById(R.id.stencil__dynamic_catalog_detail_image);
		holder.title = (TextView) rootView.findViewById(R.id.stencil__dynamic_catalog_detail_title);
		holder.priceTitle = (TextView) rootView.findViewById(R.id.stencil__dynamic_catalog_detail_price_title);
		holder.priceRow = (TextView) rootView.findViewById(R.id.textViewPriceViewPrice);
		holder.centsRow = (TextView) rootView.findViewById(R.id.stencil__dynamic_catalog_cents);
		holder.qty = (TextView) rootView.findViewById(R.id.stencil__dynamic_catalog_quantity);
		holder.addPic = (ImageView) rootView.findViewById(R.id.stencil__dynamic_catalog_add);
		holder.deletePic = (ImageView) rootView.findViewById(R.id.stencil__dynamic_catalog_delete);
		holder.buyerTypeLinearlayout = (LinearLayout) rootView.findViewById(R.id.stencil__dynamic_catalog_buyer_type);
		holder.editPriceText = (PopupEditText) rootView.findViewById(R.id.stencil__edit_price);
		holder.percentage1 = (TextView) rootView.findViewById(R.id.percent_1);
		holder.percentage2 = (TextView) rootView.findViewById(R.id.percent_2);
		holder.percentage3 = (TextView) rootView.findViewById(R.id.percent_3);
		holder.editPriceImage = (ImageView) rootView.findViewById(R.id.stencil__dynamic_edit_price);
		holder.resetPriceImage = (ImageView) rootView.findViewById(R.id.stencil__dynamic_reset_price);
		// This unkeyed tag is what bindView reads.
		rootView.setTag(holder);
		return rootView;
	}

	/**
	 * A null map keeps the current one. A non-null map replaces it by reference, so the caller and
	 * the adapter share it afterwards. totalItems is left unchanged.
	 */
	public void swapCursor(Cursor cursor, Hashtable<String, OrderItem> items) {
		if (items != null)
			this.items = items;
		super.swapCursor(cursor);
	}

	@Override
	public Cursor runQueryOnBackgroundThread(CharSequence constraint) {

		final FilterQueryProvider filter = getFilterQueryProvider();
		Cursor cursor;

		// A FilterQueryProvider set on the adapter takes precedence; without one, constraint must
		// be non-null because toString is called on it.
		if (filter != null) {
			cursor = filter.runQuery(constraint);
		} else {
			// The constraint is URI-encoded before being appended, so spaces and slashes stay
			// inside a single path segment.
			Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI, Uri.encode(constraint.toString()));
			cursor = mContent.query(uri, ProductsQuery.PROJECTION, null, null, null);
		}

		return cursor;
	}

	/**
	 * Sets the overall unit cap that increaseQuantity checks.
	 */
	public void setMaxItems(int maxItems) {
		this.maxItems = maxItems;
	}
}
