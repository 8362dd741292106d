/*
 * Lets the user add donations to an order and optionally round the total up to the next whole
 * unit. The arguments supply the base total, the round-up flag, the editable flag, earlier
 * selections and the donation subtotal. When the dialog is editable, onStart restarts a cursor
 * loader whose rows replace the donation list. Quantities chosen so far are carried across reloads
 * through selectedDonations. The adapter's add and remove callbacks change each quantity along
 * with the running donation sum and total, and updateTotals refreshes the labels. Accept reports
 * the donations with a quantity above zero, together with the totals.
 */
package com.nordenia.partyplanning.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.nordenia.partyplanning.core.entity.Donation;
import com.nordenia.partyplanning.ui.adapter.DonationsAdapter;
import com.nordenia.partyplanning.ui.loader.DonationsCursorLoader;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.catalogs.CatalogsService;
import com.nordenia.stencil.lib.ui.util.NumberUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;

import roboguice.fragment.RoboDialogFragment;

public class DonationsDialogFragment extends RoboDialogFragment implements View.OnClickListener,
		DonationsAdapter.OnDonationSelectedListener, LoaderManager.LoaderCallbacks<Cursor> {
	
	/*
	 * GLOBALS
	 */
	public final static String EXTRA_DONATIONS = "extraDonations";
	public final static String EXTRA_TOTAL = "extraDonationsTotal";
	public final static String EXTRA_DONATIONS_VALUE = "extraDonationsValue";
	public final static String EXTRA_ROUND_UP = "extraDonationsRoundUp";
	public final static String EXTRA_EDITABLE = "extraDonationsEditable";
	
	private static final int ALERT_SIMPLE = 100;
	/**
	 * Starts as the argument total and rises or falls by each donation's price as quantities
	 * change, so it already includes the added donations.
	 */
	private double total;
	/**
	 * Running sum of donation prices, shown as the subtotal.
	 */
	private double donation = 0;
	
	/**
	 * Difference between the total and its ceiling, reported on accept whether or not rounding is
	 * on.
	 */
	private double roundUpValue = 0;
	private boolean roundUp = false;
	
	private boolean isEditable = true;
	
	private ArrayList<Object> donations;
	private ArrayList<Donation> acceptedDonations;
	/**
	 * Quantities to restore when the loader delivers rows; taken from the arguments at first and
	 * later replaced by keepSelectedDonations.
	 */
	private ArrayList<Donation> selectedDonations;
	private DonationsAdapter donationsAdapter;
	
	@Inject private CatalogsService catalogsService;
	
	private OnDonationsAcceptedListener mOnDonationsAcceptedListener;
	
	/*
	 * EXTERNAL INTERFACES
	 */
	public interface OnDonationsAcceptedListener{
		void onAcceptDonations(double total, ArrayList<Donation> selectedDonations, double donation, boolean roundUp, double roundUpValue);
	}
	
	/*
	 * LAYOUT ELEMENTS
	 */
	private CheckBox checkRoundUp;
	private LinearLayout linearRoundUp;
	private TextView labTotal;
	private TextView labRoundUp;
	private TextView labSubTotal;
	private TextView labNewTotal;
	private Button btnAccept;
	private ImageView btnClose;
	private ListView lvDonations;
	
	/*
	 * STATIC
	 */
	public static double round(double value, int places) {
	    if (places < 0) throw new IllegalArgumentException();

	    BigDecimal bd = new BigDecimal(value);
	    bd = bd.setScale(places, RoundingMode.HALF_UP);
	    return bd.doubleValue();
	}
	
	/*
	 * CONSTRUCTORS
	 */
	public DonationsDialogFragment() {}
	
	/*
	 * LIFECYCLE
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_FRAME, 0);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.stencil__dialogfragment_donations, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// Filled only when Accept is pressed, with donations whose quantity is above zero.
		acceptedDonations = new ArrayList<Donation>();
		
		/*
		 *  Set up the view elements
		 */
		this.linearRoundUp = (LinearLayout) view.findViewById(R.id.linear_roundup);
		this.checkRoundUp = (CheckBox) view.findViewById(R.id.stencil__donations_roundup_check);
		this.labTotal = (TextView) view.findViewById(R.id.lab_order_total);
		this.labRoundUp = (TextView) view.findViewById(R.id.lab_order_roundup);
		this.labSubTotal = (TextView) view.findViewById(R.id.lab_order_subtotal);
		this.labNewTotal = (TextView) view.findViewById(R.id.lab_order_new_total);
		
		this.lvDonations = (ListView) view.findViewById(R.id.stencil__donations_listview);
		
		this.btnAccept = (Button) view.findViewById(R.id.stencil__donations_accept_button);
		this.btnClose = (ImageView) view.findViewById(R.id.stencil__donations_close_button);
		
		this.total = getArguments().getDouble(EXTRA_TOTAL);
		this.roundUp = getArguments().getBoolean(EXTRA_ROUND_UP);
		// Bundle.getBoolean returns false for a missing key, so the dialog is editable only if the
		// caller passes true.
		this.isEditable = getArguments().getBoolean(EXTRA_EDITABLE);
		this.selectedDonations = getArguments().getParcelableArrayList(EXTRA_DONATIONS);
		
		this.donations = new ArrayList<Object>();
		// The adapter starts over an empty list; onLoadFinished later swaps in a new adapter with
		// the loaded rows.
		this.donationsAdapter = new DonationsAdapter(getActivity(), this.donations, isEditable);
		this.donationsAdapter.setOnDonationSelectedListener(this);
		this.lvDonations.setAdapter(donationsAdapter);
		
		// The round-up row is hidden when the total is already whole and rounding was not
		// requested; a total of 23.0 gives 23.0 % 1 == 0 and hides it, while 23.40 keeps it
		// visible.
		if((total % 1) == 0 && !roundUp) {
			this.linearRoundUp.setVisibility(View.GONE);
		}
		
		// The listener is registered before setChecked(true) further down, so restoring a checked
		// state also updates roundUp and the labels.
		this.checkRoundUp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				roundUp = isChecked;
				updateTotals();
			}
		});
		
		this.btnAccept.setOnClickListener(this);
		this.btnClose.setOnClickListener(this);
		
		roundUpValue = round(Math.ceil(this.total + this.donation), 2) - (this.total + this.donation);
		
		// Only the subtotal label uses this value; it is not added to total here.
		this.donation = getArguments().getDouble(EXTRA_DONATIONS_VALUE, 0);
		
		labTotal.setText(NumberUtils.formatNumber(total,2));
		labRoundUp.setText(NumberUtils.formatNumber(roundUpValue, 2));
		labSubTotal.setText(NumberUtils.formatNumber(donation, 2));
		labNewTotal.setText(NumberUtils.formatNumber(total,2));
		
		updateTotals();
		
		// Read-only mode leaves only the close button working, and onStart also skips loading
		// donations.
		if(!isEditable) {
			this.checkRoundUp.setEnabled(false);
			this.btnAccept.setVisibility(View.GONE);
		}
		
		if(roundUp == true) {
			this.checkRoundUp.setChecked(true);
		}
		
		// The resource flag hides the round-up row even if rounding is active.
		if(this.getResources().getBoolean(R.bool.HIDE_ROUNDUP)) {
			this.linearRoundUp.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onClick(View v) {
		if(v.equals(btnAccept)) {
			// Only Donation entries with a positive quantity are accepted; any other objects in
			// the list are skipped.
			for (int i = 0; i < this.donations.size(); i++) {
				if(donations.get(i) instanceof Donation) {
					Donation donation = (Donation) this.donations.get(i);
					if(donation.Qty > 0) {
						acceptedDonations.add(donation);
					}
				}
			}
			if(this.mOnDonationsAcceptedListener != null) {
				this.mOnDonationsAcceptedListener.onAcceptDonations(total, this.acceptedDonations, donation, roundUp, roundUpValue);
			}
			closeDialog();
		}
		else if(v.equals(btnClose)) {
			closeDialog();
		}
	}
	
	/*
	 * PRIVATE
	 */
	private void closeDialog(){
		dismiss();	
	}
	
	/*
	 * OVERRIDES
	 */
	@Override
	public void onStart() {
		super.onStart();
		// The loader is restarted on each start so the list is rebuilt, with kept quantities,
		// whenever the dialog becomes visible again.
		if(isEditable) {
			getLoaderManager().restartLoader(0, null, this);
		}
	}
	
	/*
	 * GETTERS/SETTERS
	 */
	public OnDonationsAcceptedListener getOnDonationsAcceptedListener() {
		return mOnDonationsAcceptedListener;
	}

	public void setOnDonationsAcceptedListener(OnDonationsAcceptedListener mOnDonationsAcceptedListener) {
		this.mOnDonationsAcceptedListener = mOnDonationsAcceptedListener;
	}	
	
	/*
	 * DONATION ITEM EVENT LISTENERS
	 */
	@Override
	public void OnItemAdded(Donation donationAdded, int position) {
		if(isEditable) {
			// Adding a donation priced 5.00 to a total of 23.40 gives a subtotal up by 5.00 and a
			// total of 28.40, and with rounding on the new total shows 29 with about 0.60
			// round-up.
			donationAdded.Qty++;
			this.donation += donationAdded.Price;
			this.total += donationAdded.Price;
			updateTotals();
		}
	}
	
	@Override
	public void OnItemRemoved(Donation donationRemoved, int position) {
		if(isEditable) {
			// The quantity guard keeps Qty from going below zero, so the sums never subtract a
			// donation that was not added.
			if(donationRemoved.Qty > 0) {
				donationRemoved.Qty--;
				this.donation -= donationRemoved.Price;
				this.total -= donationRemoved.Price;
				updateTotals();
			}
		}
	}
	
	/*
	 * ROUND UP AND SUBTOTAL FUNCTIONS
	 */
	private void updateTotals() {
		// With rounding on, the new total is the ceiling; without it, the plain total is shown,
		// but the round-up amount is still computed and displayed as an offer. A whole total such
		// as 23.0 gives a round-up of 0.
		if(roundUp) {
			double roundTotal = round(Math.ceil(this.total), 2);
			roundUpValue = roundTotal - this.total;
			labRoundUp.setText(NumberUtils.formatNumber(roundUpValue, 2));
			labSubTotal.setText(NumberUtils.formatNumber(donation, 2));
			labNewTotal.setText(NumberUtils.formatNumber(roundTotal,2));
		} else {
			roundUpValue = round(Math.ceil(this.total), 2) - this.total;
			labRoundUp.setText(NumberUtils.formatNumber(roundUpValue, 2));
			labSubTotal.setText(NumberUtils.formatNumber(donation, 2));
			labNewTotal.setText(NumberUtils.formatNumber(total,2));
		}
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new DonationsCursorLoader(this.getActivity(), catalogsService);
	}
	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// Loaded items replace the existing list, keeping the current quantities, and a new
		// adapter is set over it.
		keepSelectedDonations();
		this.donations.clear();
		this.donations.addAll(Donation.getObjectDonations(data, selectedDonations));
		this.donationsAdapter = new DonationsAdapter(this.getActivity(), this.donations, isEditable);
		this.donationsAdapter.setOnDonationSelectedListener(this);
		this.lvDonations.setAdapter(this.donationsAdapter);
	}
	
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Quantities are saved before the list is emptied so the next load can restore them.
		keepSelectedDonations();
		this.donations.clear();		
	}
	
	private void keepSelectedDonations() {
		// On the first load the list is still empty, so this returns early and keeps the
		// selections that came from the arguments.
		if(this.donations.isEmpty()) return;
		ArrayList<Donation> kept = new ArrayList<Donation>();
		for (Object item : this.donations) {
			if(item instanceof Donation && ((Donation) item).Qty > 0) {
				kept.add((Donation) item);
			}
		}
		this.selectedDonations = kept;
	}
}
