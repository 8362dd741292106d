/*
 * Shows the party-closing summary: guest, host and outside order amounts, total sales, the party
 * rewards list and the shared totals view that TotalsHelper draws. onViewCreated decodes the
 * checkout state from PartyClosingNavigationManager's JSON into data. When the order is editable
 * it asks the server for fresh party totals on a background thread and fills the screen from
 * onResponse or onError; otherwise proccessJSON computes the figures locally. onPause writes data
 * back as JSON for the other closing steps, and onResume copies order totals into the helper and
 * redraws them. The Next button moves on only while isValidData is still true.
 */
package com.nordenia.partyplanning.ui;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.nordenia.networkbuilder.ui.tasks.MessengerTask;
import com.nordenia.networkbuilder.ui.tasks.TaskListener;
import com.nordenia.networkbuilder.ui.widget.TotalsView;
import com.nordenia.networkbuilder.util.TotalsHelper;
import com.nordenia.partyplanning.core.PartyClosingNavigationManager;
import com.nordenia.partyplanning.core.checkout.entity.CheckOutPojo;
import com.nordenia.partyplanning.core.entity.responses.PartyTotalsResponse;
import com.nordenia.partyplanning.ui.activities.PartyClosingActivity;
import com.nordenia.partyplanning.ui.adapter.PartyRewardsAdapter;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.NumberUtils;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PartyClosingInfoFragment extends BaseFragment implements TaskListener, TotalsView.OnDonationsClickListener {

	/**
	 * Created in onViewCreated; supplies the screen title, the following step and the JSON
	 * checkout state shared between closing steps.
	 */
	private PartyClosingNavigationManager partyClosingNavManager;
    private TextView labGuestOrders;
    private TextView labHostOrder;
    private TextView labOutsideOrders;
    private TextView labTotalSales;
    /**
     * A single worker thread, so server requests started here run one after another; it is shut
     * down in onDestroy.
     */
    final Executor executor = Executors.newSingleThreadExecutor();

	private TotalsHelper mTotalsHelper = new TotalsHelper();
    /**
     * Starts true and only processPartyTotals sets it false, on a missing or failed response;
     * nothing here sets it back, so after such a failure Next does nothing.
     */
    private boolean isValidData = true;
    /**
     * The whole checkout state decoded from the navigation manager's JSON; the methods below
     * change it in place, and onPause saves it back.
     */
    private CheckOutPojo data;
	private PartyRewardsAdapter mPartyRewardsAdapter;
    private ListView mListViewRewards;
    /**
     * Copied from data.editableOrder; it chooses between the server request and local calculation,
     * and decides which totals onResume copies.
     */
    private boolean editableOrder;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.partyplanning__fragment_party_closing_info, container, false);
        return v;
    }

    @Override
    protected String getSectionId() {
        return "ClosePartyInfo";
    }

	@Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    	super.onViewCreated(view, savedInstanceState);

    	mTotalsHelper.onViewCreated(view, this);

        this.partyClosingNavManager = new PartyClosingNavigationManager(getActivity());
        final String title = partyClosingNavManager.getFragmentTitle(this);
        getActivity().setTitle(title);

        ActionBarCustomizationUtil.makeActionBar(title,
                getString(R.string.stencil__next), 0, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						nextFragment();
					}
				}, getString(R.string.stencil__back), 0, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        getFragmentManager().popBackStack();
                    }
                }, getActivity());

        labGuestOrders = (TextView) view.findViewById(R.id.partyplanning_guest_orders);
        labHostOrder = (TextView) view.findViewById(R.id.partyplanning_host_order);
        labOutsideOrders = (TextView) view.findViewById(R.id.partyplanning_outside_orders);
        labTotalSales = (TextView) view.findViewById(R.id.partyplanning_total_sales);
        mListViewRewards = (ListView) view.findViewById(R.id.partyplanning_list_rewards);

        String jsonData = partyClosingNavManager.getJsonData();
        // Gson returns null for null or empty JSON, and the next line would then throw, so the
        // navigation manager must already hold a CheckOutPojo here.
        data = gson.fromJson(jsonData, CheckOutPojo.class);

        editableOrder = data.editableOrder;

        // The donations button is disabled on both paths; only the source of the figures differs.
        if (editableOrder) {
		mTotalsHelper.disableDonationsButton();
        	// The request body is the party as JSON from prepareJsons; its reply comes back to
        	// this fragment's onResponse or onError under the type "PPGetPartyTotals".
        	executor.execute(new MessengerTask(
        			getActivity(), this, prepareJsons(), "PPGetPartyTotals")
        	.future());
        } else {

		mTotalsHelper.disableDonationsButton();
        	proccessJSON();
        }
    }

    /**
     * Points the helper at the same totals object as data.totals and redraws before the request
     * goes out, so later changes to data.totals are seen by the helper too. It returns the party
     * serialized with gson.
     */
    private String prepareJsons() {
    	mTotalsHelper.mTotals = data.totals;

		mTotalsHelper.updateTotals(TotalsHelper.PARTY_CLOSING);

    	String jsonPartyResume = gson.toJson(data.party);
    	return jsonPartyResume;
	}

    private void proccessJSON() {
        // Local path: every figure comes from the saved checkout state and no server call is made.
        labGuestOrders.setText(NumberUtils.formatNumber(data.totals.initialOrderTotals.AmountGuestOrders, 2));

        // Example with RoundUp: TotalAmount 42.30 and Donations 1.50 give ceil 43 + 1.50 = 44.50
        // as the host order amount.
        if(data.submitOrder.RoundUp){
            // Round the order total up to the next whole amount before adding donations
            data.totals.initialOrderTotals.AmountHostOrder = NumberUtils.round(
                    Math.ceil(data.totals.initialOrderTotals.TotalAmount) + data.totals.initialOrderTotals.Donations, 2);
        }else{
            // Without round-up the total is used as it is, e.g. 42.30 + 1.50 = 43.80.
            data.totals.initialOrderTotals.AmountHostOrder = data.totals.initialOrderTotals.TotalAmount + data.totals.initialOrderTotals.Donations;
        }

        labHostOrder.setText(NumberUtils.formatNumber(data.totals.initialOrderTotals.AmountHostOrder, 2));

        labOutsideOrders.setText(NumberUtils.formatNumber(data.totals.initialOrderTotals.AmountOutsideOrders, 2));

        // Total sales are recomputed from the three amounts, e.g. 100.00 + 44.50 + 20.00 = 164.50,
        // and stored in data so onPause saves them.
        data.totals.initialOrderTotals.TotalSales =
        		data.totals.initialOrderTotals.AmountGuestOrders +
        		data.totals.initialOrderTotals.AmountHostOrder +
        		data.totals.initialOrderTotals.AmountOutsideOrders;
        labTotalSales.setText(NumberUtils.formatNumber(data.totals.initialOrderTotals.TotalSales, 2));

        // The rewards list is built from the saved PartyRewards; on the server path
        // processPartyTotals builds it instead.
        mPartyRewardsAdapter = new PartyRewardsAdapter(getActivity(), data.PartyRewards);
        mListViewRewards.setAdapter(mPartyRewardsAdapter);
	}

	@Override
    public void onPause() {
        super.onPause();

		// Saves the checkout state with any changes made on this screen so the next or previous
		// step, or this fragment's next onViewCreated, reads the current values.
		String jsonString = gson.toJson(data);

        partyClosingNavManager.setJsonData(jsonString);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Editable orders copy subtotal, tax, shipping and total only; the helper's discount and
        // donations are not touched.
        if (editableOrder) {
			mTotalsHelper.mTotals.initialOrderTotals.SubtotalAmount = data.totals.initialOrderTotals.SubtotalAmount;
			mTotalsHelper.mTotals.initialOrderTotals.TaxAmount = data.totals.initialOrderTotals.TaxAmount;
			mTotalsHelper.mTotals.initialOrderTotals.ShippingCost = data.totals.initialOrderTotals.ShippingCost;
            mTotalsHelper.mTotals.initialOrderTotals.TotalAmount = data.totals.initialOrderTotals.TotalAmount;
		} else {
			// Read-only orders also copy discount and donations, and the total shown includes
			// donations, rounded up first when RoundUp is set, the same rule proccessJSON applies
			// to the host order.
			mTotalsHelper.mTotals.initialOrderTotals.TaxAmount = data.totals.initialOrderTotals.TaxAmount;
			mTotalsHelper.mTotals.initialOrderTotals.SubtotalAmount = data.totals.initialOrderTotals.SubtotalAmount;
			mTotalsHelper.mTotals.initialOrderTotals.Discount = data.totals.initialOrderTotals.Discount;
			mTotalsHelper.mTotals.initialOrderTotals.Donations = data.totals.initialOrderTotals.Donations;
			mTotalsHelper.mTotals.initialOrderTotals.ShippingCost = data.totals.initialOrderTotals.ShippingCost;
			if (data.submitOrder.RoundUp) {
				mTotalsHelper.mTotals.initialOrderTotals.TotalAmount = NumberUtils.round(
						Math.ceil(data.totals.initialOrderTotals.TotalAmount) + data.totals.initialOrderTotals.Donations,
						2);
			} else {
				mTotalsHelper.mTotals.initialOrderTotals.TotalAmount = data.totals.initialOrderTotals.TotalAmount +
						data.totals.initialOrderTotals.Donations;
			}
		}

		// Redraws the totals view from the values just copied.
		mTotalsHelper.updateTotals(TotalsHelper.PARTY_CLOSING);
    }

    private void nextFragment() {
        if (isValidData) {
            // Builds the following step and passes this fragment's arguments on; it is only shown
            // when the host activity is a PartyClosingActivity.
            Fragment f = partyClosingNavManager.next(this);
            f.setArguments(getArguments());
            if(getActivity() instanceof PartyClosingActivity) {
                ((PartyClosingActivity)getActivity()).addFragment(f);
            }
        }
    }

	@Override
	public void onDialogShow(DialogFragment dialogFragment) {
		showDialogOnTop(dialogFragment);
	}

	@Override
	public void onDialogDismis(DialogFragment dialogFragment) {
		dismissDialogOnTop(dialogFragment);
	}

	@Override
	public void onResponse(String messageType, String msg) {
		// Every reply is logged at verbose level with its message type as tag; only party-totals
		// replies are decoded.
		Log.v(messageType, msg);
		if ("PPGetPartyTotals".equals(messageType)) {
			PartyTotalsResponse responseTotals = gson.fromJson(
					msg, PartyTotalsResponse.class);
			processPartyTotals(responseTotals);
		}
	}

	@Override
	public void onError(String messageType, Exception e) {
		if ("PPGetPartyTotals".equals(messageType)) {
			// processPartyTotals(null) only marks the data invalid and shows nothing, so the
			// generic error dialog is shown here.
			processPartyTotals(null);
			DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 1, MyAlertDialogFragment.ARG_DIALOG_ERROR, null,
					getString(R.string.stencil__error_generic), getString(android.R.string.ok), null, null);
			showDialogOnTop(dialog);
		}
	}

	@Override
	public void onDestroy() {
		// After the base teardown the worker thread is shut down: tasks already queued may still
		// run, but no new ones are accepted.
		super.onDestroy();
		((ExecutorService) executor).shutdown();
	}

	/**
	 * Three outcomes: null marks data invalid; a response whose Error has a non-empty ErrorCode
	 * marks it invalid and shows that error in a dialog; anything else, including an Error with an
	 * empty code, is accepted and copied into data and the screen.
	 */
	private void processPartyTotals(PartyTotalsResponse response) {
		if (response == null) {
			isValidData = false;
		} else if ((response != null) && (response.Error != null) && !response.Error.ErrorCode.isEmpty()) {
			isValidData = false;
			String title = getString(R.string.stencil__dialog_alert_title);
			DialogFragment dialog = MyAlertDialogFragment.newInstance(this,
					1,
					response.Error, title, getString(android.R.string.ok));

			showDialogOnTop(dialog);
		} else {
			// Server values are taken as they are; unlike proccessJSON, no round-up or sum is
			// recomputed, so TotalSales is exactly what the server sent.
			data.party.HostOrder.OrderId = response.HostOrderId;
			data.PartyRewards = response.PartyRewards;

			data.totals.initialOrderTotals.AmountGuestOrders = response.AmountGuestOrders;
			data.totals.initialOrderTotals.AmountHostOrder = response.AmountHostOrder;
			data.totals.initialOrderTotals.AmountOutsideOrders = response.AmountOutsideOrders;
			data.totals.initialOrderTotals.TotalSales = response.TotalSales;

			labGuestOrders.setText(NumberUtils.formatNumber(response.AmountGuestOrders, 2));
			labHostOrder.setText(NumberUtils.formatNumber(response.AmountHostOrder, 2));
			labOutsideOrders.setText(NumberUtils.formatNumber(response.AmountOutsideOrders, 2));
			labTotalSales.setText(NumberUtils.formatNumber(response.TotalSales, 2));

	        data.PartyRewards = response.PartyRewards;

	        // The rewards list is rebuilt from the reply, whose list was also stored in data so
	        // onPause saves it.
	        this.mPartyRewardsAdapter = new PartyRewardsAdapter(this.getActivity(), response.PartyRewards);
	        this.mListViewRewards.setAdapter(this.mPartyRewardsAdapter);
		}
	}

	@Override
	public void OnDonationsClick() {
		//ShowDonations To Edit
		DonationsDialogFragment donationsFragment = new DonationsDialogFragment();
		Bundle b = new Bundle();

        // The donations dialog gets the donation list, donation sum, order total, round-up flag
        // and edit permission as arguments under these keys.
        b.putParcelableArrayList("extraDonations", data.submitOrder.Donations);
        b.putDouble("extraDonationsValue", data.totals.initialOrderTotals.Donations);
        b.putDouble("extraDonationsTotal", data.totals.initialOrderTotals.TotalAmount);
        b.putBoolean("extraDonationsRoundUp", data.submitOrder.RoundUp);
        b.putBoolean("extraDonationsEditable", editableOrder);
        donationsFragment.setArguments(b);

		showDialogOnTop(donationsFragment);
	}

}
