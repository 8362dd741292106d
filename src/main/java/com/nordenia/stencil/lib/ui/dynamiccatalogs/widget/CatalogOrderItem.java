/*
 * Shows one party row with its name, an optional party date and how many carts belong to that
 * party. initView fills the row from a PartyItem. It decodes the party JSON with Gson for the date
 * and counts the matching carts through a content-resolver query on the UI thread. It then colours
 * the row to mark the currently selected party. The PartyItem is kept as the view tag for later
 * lookup.
 */
package com.nordenia.stencil.lib.ui.dynamiccatalogs.widget;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.nordenia.partyplanning.core.entity.PartyPojo;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.entity.CartItem;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.entity.PartyItem;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.CartsQuery;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Widget used to display a single order item.
 *
 */
public class CatalogOrderItem extends LinearLayout {
	
    /**
     * The Gson to parse mJsonData
     */
    protected final Gson gson = new Gson();
    
    /**
     * The inner container toggled by hideItem and showItem; the outer view itself stays in its
     * parent.
     */
    private LinearLayout mLinearContainer;

	private TextView mLabName,mLabDate;
    private TextView mLabCountItems;
    
    private OnItemCartClickListener onItemCartClickListener ;
    private OnItemPartyClickListener onItemPartyClickListener ;

    public void setOnItemCartClickListener(OnItemCartClickListener onItemCartClickListener) {
		this.onItemCartClickListener = onItemCartClickListener;
	}
    
    public void setOnItemPartyClickListener(
			OnItemPartyClickListener onItemPartyClickListener) {
		this.onItemPartyClickListener = onItemPartyClickListener;
	}

    /**
     * Creates a new CatalogOrderItem
     */
    public CatalogOrderItem(Context context) {
        super(context);
        inflate(context, R.layout.stencil__view_catalog_item, this);
        setOrientation(LinearLayout.HORIZONTAL);
        this.mLinearContainer = (LinearLayout) findViewById(R.id.layout_container);
        this.mLabName = (TextView) findViewById(R.id.stencil__lab_single_orders);
        this.mLabDate = (TextView) findViewById(R.id.stencil__lab_date);
        this.mLabCountItems=(TextView) findViewById(R.id.stencil__lab_count_carts);
    }

    /**
     * convnertView must be a CatalogOrderItem; any other view type throws ClassCastException on
     * the cast.
     */
    public static CatalogOrderItem getFromView(View convnertView) {
        CatalogOrderItem item = (CatalogOrderItem) convnertView;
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
     * Set a single order item's data
     */
    public void initView(final PartyItem partyItem,String partyId) {
        mLabName.setText(partyItem.getName());
        // Party id "0" gets no date and a black background. Any other id decodes getJsonData into
        // a PartyPojo to read PartyDate.
        if (partyItem.getPartyId().equals("0")) {
			mLabDate.setVisibility(View.GONE);
			this.setBackgroundColor(Color.BLACK);
		} else {
        	mLabDate.setVisibility(View.VISIBLE);
        	
        	PartyPojo party = this.gson.fromJson(partyItem.getJsonData(),PartyPojo.class);
        	
        	// For example, "2000-01-15" is shown as "Jan 15, 2000" under an English default
        	// locale.
        	mLabDate.setText(getDate(party.PartyDate,"MMM dd, yyyy"));
			this.setBackgroundColor(Color.TRANSPARENT);
		}
        int count = getCountCart(partyItem.getSubscriberId(),partyItem.getPartyId());
        // A count above 1 picks the plural string; 0 and 1 both use the single-cart string, with
        // the count passed as the format argument.
        String txt = getContext().getString((count > 1) ? R.string.stencil__catalog_list_many_carts : R.string.stencil__catalog_list_1_cart,count);
        mLabCountItems.setText(txt);
	       
        // Blue marks the row whose id matches the selected party, except when both are "0". Every
        // other row is reset to white, which clears colour left over from reuse.
        if(partyItem.getPartyId().equals(partyId) && !partyId.equals("0")){
        	mLabName.setTextColor(getResources().getColor(R.color.stencil__blue));
			mLabDate.setTextColor(getResources().getColor(R.color.stencil__blue));
			mLabCountItems.setTextColor(getResources().getColor(R.color.stencil__blue));
		}else{
        	mLabName.setTextColor(getResources().getColor(R.color.white));
			mLabDate.setTextColor(getResources().getColor(R.color.white));
			mLabCountItems.setTextColor(getResources().getColor(R.color.white));
		}
        
		setTag(partyItem);
    }
    
    /**
     * Parses with the fixed "yyyy-MM-dd" pattern and formats with the caller's pattern, both in
     * the default locale and time zone. Text that fails to parse prints the stack trace and yields
     * an empty string.
     */
    private String getDate(final String stringDate, final String format){
    	DateFormat simpleDateFormatJsonServer = new SimpleDateFormat("yyyy-MM-dd"); //"2000-01-15"
    	Date data = null;
    	try {
			data = simpleDateFormatJsonServer.parse(stringDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
    	String strData = "";
    	if(data != null){
    		long milliSeconds = data.getTime();
    		SimpleDateFormat formatter = new SimpleDateFormat(format);

    		Calendar calendar = Calendar.getInstance();
    		calendar.setTimeInMillis(milliSeconds);

    		strData = formatter.format(calendar.getTime());
    	}
    	return strData;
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
    
}
