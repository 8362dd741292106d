/*
 * Shows one row of an order list in two modes: a single cart with its item count, or a party with
 * its summed cart total and cart count. Each initView fills the shared labels and re-attaches a
 * click handler on the container for the matching listener type. Counts and totals come from
 * synchronous content-resolver queries on the carts and cart-items tables, keyed by cart id or by
 * buyer plus party id. The buyer-type strip is only updated in cart mode.
 */
package com.nordenia.stencil.lib.ui.dynamiccatalogs.widget;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.catalogs.entity.CustomerTypes;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.entity.CartItem;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.entity.PartyItem;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.CartItemsQuery;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.CartsQuery;
import com.nordenia.stencil.lib.ui.util.NumberUtils;

/**
 * Widget used to display a single order item.
 *
 */
public class DynamicOrderItem extends LinearLayout {
    
    /**
     * mLinearContainer receives the click handlers and is toggled by hideItem and showItem;
     * buyerTypeLinearlayout holds the host badge in cart mode.
     */
    private LinearLayout mLinearContainer,buyerTypeLinearlayout;

    private TextView mLabName,mLabPrice,mLabCents;
    private TextView mLabCountItems;
    
    private OnItemCartClickListener onItemCartClickListener ;
    private OnItemPartyClickListener onItemPartyClickListener ;

    public void setOnItemCartClickListener(
			OnItemCartClickListener onItemCartClickListener) {
		this.onItemCartClickListener = onItemCartClickListener;
	}
    
    public void setOnItemPartyClickListener(
			OnItemPartyClickListener onItemPartyClickListener) {
		this.onItemPartyClickListener = onItemPartyClickListener;
	}

    /**
     * Creates a new DynamicOrderItem
     */
    public DynamicOrderItem(Context context) {
        super(context);
        inflate(context, R.layout.stencil__view_item_cart_list, this);
        setOrientation(LinearLayout.HORIZONTAL);
        this.mLabName = (TextView) findViewById(R.id.stencil_lab_name_cart);
        this.mLabPrice = (TextView) findViewById(R.id.stencil__lab_cart_total_price);
        this.mLabCents = (TextView) findViewById(R.id.stencil__lab_cart_total_cents);
        this.mLabCountItems=(TextView) findViewById(R.id.stencil__lab_cart_count_items);
        this.mLinearContainer = (LinearLayout) findViewById(R.id.stencil__linear_container);
        this.buyerTypeLinearlayout = (LinearLayout) findViewById(R.id.stencil__dynamic_catalog_buyer_type);
    }

    /**
     * convnertView must be a DynamicOrderItem; any other view type throws ClassCastException on
     * the cast.
     */
    public static DynamicOrderItem getFromView(View convnertView) {
        DynamicOrderItem item = (DynamicOrderItem) convnertView;
        return item;
    }
    
    public void hideItem(){
    	this.mLinearContainer.setVisibility(View.GONE);
    }
    
    public void showItem(){
    	this.mLinearContainer.setVisibility(View.VISIBLE);
    }
    
    public interface OnItemCartClickListener{
    	void onItemCartClick(CartItem item);
    }
    public interface OnItemPartyClickListener{
    	void onItemPartyClick(PartyItem item);
    }
    
    /**
     * Set a single order's data
     */
    public void initView(final CartItem cartItem) {
        if (cartItem == null)
            return;
        // Keeps the text before the first hyphen without trimming. "Anna-Host" shows "Anna", and
        // "-Anna" shows an empty string because split yields "" first. getName must not be null.
        this.mLabName.setText(cartItem.getName().split("-")[0]);
        
        final String[] number = NumberUtils.getDecimalNumberParts(cartItem.getTotal());
	       
    	final String price = number[0];
    	final String cents = number[1];
        
    	this.mLabPrice.setText(price);
    	this.mLabCents.setText(cents);
        
        // The count is the number of cart-item rows for this cart id, not a sum of quantities.
        int count = getCountItem(cartItem.getId());
        String txt = getContext().getString(R.string.stencil__catalog_list_item,count);
        this.mLabCountItems.setText(txt);
        
        // getBuyerType must not be null. Non-host rows hide the strip explicitly, so a reused row
        // never keeps an earlier host badge.
        if(cartItem.getBuyerType().equals("Host")) {
            this.buyerTypeLinearlayout.setVisibility(View.VISIBLE);
            CustomerTypes.fillBuyerTypeLinearlayout(this.buyerTypeLinearlayout, cartItem.getBuyerType());
        } else {
            this.buyerTypeLinearlayout.setVisibility(View.GONE);
        }
        
        // A new handler is set on each bind and captures this cartItem. The listener field is read
        // at click time, so a listener set after initView still receives the click.
        this.mLinearContainer.setOnClickListener(new OnClickListener() {
        	
        	@Override
        	public void onClick(View v) {
        		if(onItemCartClickListener != null)
        			onItemCartClickListener.onItemCartClick(cartItem);
        	}
        });
       
    }
    
    /**
     * Runs two separate queries with the same buyer and party selection, one summing totals and
     * one counting rows. The buyer-type strip is left unchanged in this mode.
     */
    public void initView(final PartyItem partyItem) {
        this.mLabName.setText(partyItem.getName());
        
        
        final String[] number = NumberUtils.getDecimalNumberParts(getTotalCart(partyItem.getSubscriberId(), partyItem.getPartyId()));
	       
    	final String price = number[0];
    	final String cents = number[1];
        
    	this.mLabPrice.setText(price);
    	this.mLabCents.setText(cents);
        
        int count = getCountCart(partyItem.getSubscriberId(),partyItem.getPartyId());
        String txt = getContext().getString(R.string.stencil__catalog_list_cart,count);
        this.mLabCountItems.setText(txt);
       
        this.mLinearContainer.setOnClickListener(new OnClickListener() {
        	
        	@Override
        	public void onClick(View v) {
        		if(onItemPartyClickListener != null)
        			onItemPartyClickListener.onItemPartyClick(partyItem);
        	}
        });
       
    }
    
    /**
     * Get count's item on cart
     */
    private int getCountItem(final String cartId) {
    	StencilContentUri uri = new StencilContentUri(getContext());
    	int countItems = 0;
    	String selection = "cart_id=?";

		Cursor query = getContext().getContentResolver().query(uri.getCartItemsUri(), CartItemsQuery.PROJECTION, selection, new String[] { cartId }, null);

		if (query != null) {
			countItems = query.getCount();

			query.close();
		}
		return countItems;
	}
    
    /**
     * Get count's cart
     */
    private int getCountCart(final String subscriberId, final String partyId) {
    	StencilContentUri uri = new StencilContentUri(getContext());
    	int countCarts = 0;
    	String selection = "buyer=? AND party_id=?";

		Cursor query = getContext().getContentResolver().query(uri.getCartsUri(), CartsQuery.PROJECTION, selection, new String[] { subscriberId,partyId }, null);

		if (query != null) {
			countCarts = query.getCount();

			query.close();
		}
		return countCarts;
	}
    
    /**
     * Get total cart
     */
    private String getTotalCart(final String subscriberId, final String partyId) {
    	StencilContentUri uri = new StencilContentUri(getContext());
    	double total = 0;
    	String selection = "buyer=? AND party_id=?";

		Cursor query = getContext().getContentResolver().query(uri.getCartsUri(), CartsQuery.PROJECTION, selection, new String[] { subscriberId,partyId }, null);

		if (query != null) {
			while (query.moveToNext()) {
				String number = query.getString(4);
				
				total += Double.parseDouble(number);
			}
			query.close();
		}
		return String.valueOf(total);
	}
}
