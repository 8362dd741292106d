/*
 * Shows the differences between an order as the app holds it and as the backend reports it, and
 * lets the user resolve them. The ConciliateOrderResponse comes from the fragment arguments and
 * feeds two lists, matches and differences. Each list mixes String section headers with the
 * entities of that section. In the difference list, mobile and backend versions are placed next to
 * each other. Accept passes the difference list to the listener only when every entity in it is
 * selected or disabled; otherwise an alert is shown and the dialog stays open.
 * setOnConciliationDoneListener needs to be called before the user accepts, because the listener
 * is invoked without a null check.
 */
package com.nordenia.partyplanning.ui;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nordenia.networkbuilder.core.common.entity.Address;
import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.networkbuilder.core.common.entity.Special;
import com.nordenia.partyplanning.core.entity.ConciliateAddress;
import com.nordenia.partyplanning.core.entity.Reward;
import com.nordenia.partyplanning.core.entity.responses.ConciliateOrderResponse;
import com.nordenia.partyplanning.ui.adapter.OrderDiffItemsAdapter;
import com.nordenia.partyplanning.ui.adapter.OrderMatchItemsAdapter;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.fragment.BaseDialogFragment;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ConciliateFragment extends BaseDialogFragment implements View.OnClickListener{
	
	/*
	 * GLOBALS
	 */
	public final static String EXTRA_CONCILIATE_ORDER = "extraConciliateOrder";
	
	private ConciliateOrderResponse conciliateOrder;
	
	/**
	 * Both lists hold String headers followed by the OrderItem, Special, Reward or Address objects
	 * of that section.
	 */
	private List<Object> orderMatchItems;
	private List<Object> orderDiffItems;
	
	private OrderMatchItemsAdapter mCartItemsAdapter;
	private OrderDiffItemsAdapter mDiffItemsAdapter;
			
	private OnConciliationDoneListener mOnConciliationDoneListener;

	/*
	 * LAYOUT ELEMENTS
	 */
	private ListView mLvMatches;
	private ListView mLvDiffItems;
	private TextView btnAccept;
	private ImageView btnClose;
	
	/*
	 * LISTENERS
	 */
	public interface OnConciliationDoneListener {
		/**
		 * Receives the adapter's whole difference list, headers included, once every entity is
		 * selected or disabled.
		 */
		void onAcceptConciliation(List<Object> list);
   }
	
	/*
	 * CONSTRUCTORS
	 */
	public ConciliateFragment() {
		super();
	}
	
	/*
	 * LIFECYCLE
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.stencil__dialogfragment_conciliate, container, false);
		
		return v;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		
		getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		
		super.onViewCreated(view, savedInstanceState);
		
		/*
		 *  Set up the view elements
		 */
		mLvMatches = (ListView) view.findViewById(R.id.partyplanning_conciliation_matches_list);
		mLvDiffItems = (ListView) view.findViewById(R.id.partyplanning_conciliation_different_list);
		
		btnAccept = (TextView) view.findViewById(R.id.stencil__conciliation_done_button);
		btnClose = (ImageView) view.findViewById(R.id.stencil__conciliation_close_button);
		
		btnAccept.setOnClickListener(this);
		btnClose.setOnClickListener(this);
		
		this.conciliateOrder = getArguments().getParcelable(EXTRA_CONCILIATE_ORDER);
		
		prepareLists();
	}
	
	/*
	 * PRIVATE
	 */
	private void prepareLists() {
		//prepare list match
		orderMatchItems = new ArrayList<Object>();
		// A header is added only for a non-empty section, so an order with no matched specials
		// shows no Specials header at all.
		if(conciliateOrder.Match.Items.size() > 0){
			orderMatchItems.add(getString(R.string.stencil__conciliation_items));
			orderMatchItems.addAll(conciliateOrder.Match.Items);
		}
		if(conciliateOrder.Match.Specials.size() > 0){
			orderMatchItems.add(getString(R.string.stencil__conciliation_specials));
			orderMatchItems.addAll(conciliateOrder.Match.Specials);
		}
		if(conciliateOrder.Match.Rewards.size() > 0){
			orderMatchItems.add(getString(R.string.stencil__conciliation_rewards));
			orderMatchItems.addAll(conciliateOrder.Match.Rewards);
		}
		
		mCartItemsAdapter = new OrderMatchItemsAdapter(getActivity(), orderMatchItems);
		mLvMatches.setAdapter(mCartItemsAdapter);
		
		//prepare list different
		final List<Object> tempDiffItems = new ArrayList<Object>();
		
		orderDiffItems = new ArrayList<Object>();
		if(conciliateOrder.Addresses.size() > 0) {
			orderDiffItems.add(getString(R.string.stencil__conciliation_addresses));
			// Each address difference becomes an adjacent pair, app version first. Both versions
			// get the pair's AddressId and start unselected and enabled, and only the backend copy
			// is flagged as a backend item.
			for(ConciliateAddress conciliateAddress : conciliateOrder.Addresses) {
				conciliateAddress.AppAddress.Id = conciliateAddress.AddressId;
				conciliateAddress.BkdAddress.Id = conciliateAddress.AddressId;
				
				conciliateAddress.AppAddress.selected = false;
				conciliateAddress.BkdAddress.selected = false;
				conciliateAddress.AppAddress.disabled = false;
				conciliateAddress.BkdAddress.disabled = false;
				conciliateAddress.AppAddress.isBackendItem = false;
				conciliateAddress.BkdAddress.isBackendItem = true;
				
				orderDiffItems.add(conciliateAddress.AppAddress);
				orderDiffItems.add(conciliateAddress.BkdAddress);
			}
		}
		if((conciliateOrder.DiffMobile.Items.size() > 0) || (conciliateOrder.DiffBackEnd.Items.size() > 0)) {
			orderDiffItems.add(getString(R.string.stencil__conciliation_items));
			
			// The backend flag is set before merging, because after sorting, the flag is the only
			// thing that tells the two sources apart.
			for (OrderItem item : conciliateOrder.DiffBackEnd.Items) {
				item.isBackendItem = true;
			}
			
			tempDiffItems.addAll(conciliateOrder.DiffMobile.Items);
			tempDiffItems.addAll(conciliateOrder.DiffBackEnd.Items);
			
			// Sorting by Sku ignoring case puts both versions of a SKU next to each other; mobile
			// "ab-1" and backend "AB-1" compare equal, and since Collections.sort is stable, the
			// mobile one, added first, stays in front.
			Collections.sort(tempDiffItems, new Comparator<Object>() {
				@Override
				public int compare(Object i1, Object i2) {
					return ((OrderItem)i1).Sku.compareToIgnoreCase(((OrderItem)i2).Sku);
				}
			});
			
			orderDiffItems.addAll(tempDiffItems);
		}
		
		if((conciliateOrder.DiffMobile.Specials.size() > 0) || (conciliateOrder.DiffBackEnd.Specials.size() > 0)) {
			orderDiffItems.add(getString(R.string.stencil__conciliation_specials));
			
			tempDiffItems.clear();
			
			for (Special item : conciliateOrder.DiffBackEnd.Specials) {
				item.isBackendItem = true;
			}
			
			tempDiffItems.addAll(conciliateOrder.DiffMobile.Specials);
			tempDiffItems.addAll(conciliateOrder.DiffBackEnd.Specials);
			
			Collections.sort(tempDiffItems, new Comparator<Object>() {
				@Override
				public int compare(Object i1, Object i2) {
					return ((Special)i1).Sku.compareToIgnoreCase(((Special)i2).Sku);
				}
			});
			
			orderDiffItems.addAll(tempDiffItems);
		}
		
		if((conciliateOrder.DiffMobile.Rewards.size() > 0) || (conciliateOrder.DiffBackEnd.Rewards.size() > 0)) {
			orderDiffItems.add(getString(R.string.stencil__conciliation_rewards));

			tempDiffItems.clear();
			
			for (Reward item : conciliateOrder.DiffBackEnd.Rewards) {
				item.isBackendItem = true;
			}
			
			tempDiffItems.addAll(conciliateOrder.DiffMobile.Rewards);
			tempDiffItems.addAll(conciliateOrder.DiffBackEnd.Rewards);
			
			Collections.sort(tempDiffItems, new Comparator<Object>() {
				@Override
				public int compare(Object i1, Object i2) {
					return ((Reward)i1).Sku.compareToIgnoreCase(((Reward)i2).Sku);
				}
			});
			
			orderDiffItems.addAll(tempDiffItems);
		}
		
		mDiffItemsAdapter = new OrderDiffItemsAdapter(getActivity(), orderDiffItems);
		mLvDiffItems.setAdapter(mDiffItemsAdapter);
	}
	
	@Override
	public void onClick(View v) {
		if(v.equals(btnAccept)) {
			// Resolution state is checked on the list the adapter exposes, where the user's
			// selections are recorded.
			processConciliation(mDiffItemsAdapter.getItems());
		}
		else if(v.equals(btnClose)) {
			closeDialog();
		}
	}
	
	private void processConciliation(List<Object> itemsList){
		// String headers match no branch and are skipped; the loop stops at the first entity that
		// is neither selected nor disabled, so one unresolved address pair is enough to block
		// acceptance.
		boolean allDifferencesSolved = true;
		
		for (Object item : itemsList) {
			if (item instanceof OrderItem) {
				if (!((OrderItem) item).selected && !((OrderItem) item).disabled) {
					allDifferencesSolved = false;
					break;
				}
			}
			else if (item instanceof Reward) {
				if (!((Reward) item).selected && !((Reward) item).disabled) {
					allDifferencesSolved = false;
					break;
				}
			}
			else if (item instanceof Special) {
				if (!((Special) item).selected && !((Special) item).disabled) {
					allDifferencesSolved = false;
					break;
				}
			}
			else if (item instanceof Address) {
				if (!((Address) item).selected && !((Address) item).disabled) {
					allDifferencesSolved = false;
					break;
				}
			}	
		}
		if(allDifferencesSolved){
			mOnConciliationDoneListener.onAcceptConciliation(itemsList);	
			closeDialog();
		}
		else{
			// Alert with request code 1 shown on top of this dialog, which stays open so the user
			// can keep resolving.
			DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 1, MyAlertDialogFragment.ARG_DIALOG_ALERT, null, getString(R.string.stencil__conciliation_differences_not_solved_message), getString(android.R.string.ok), null, null);
			showDialogOnTop(dialog);
		}
	}
	
	private void closeDialog(){
		dismiss();	
	}
	
	public void setOnConciliationDoneListener(OnConciliationDoneListener mOnConciliationDoneListener){
		this.mOnConciliationDoneListener = mOnConciliationDoneListener;
	}		
}
