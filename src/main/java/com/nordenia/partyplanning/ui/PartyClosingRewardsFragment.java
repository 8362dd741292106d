/*
 * Lets the host pick redeemable party rewards and keeps the order totals in step with each pick.
 * onViewCreated decodes the checkout state from PartyClosingNavigationManager, merges rewards
 * already in the order into the available list and hands data to PartyRedeemableRewardsAdapter,
 * which calls back into OnRewardSelected, OnRewardAdded, OnRewardDeleted and OnRewardOutOfLimit.
 * Each reward change edits data.totals, mirrors the values into TotalsHelper and redraws. onPause
 * saves data back as JSON for the other closing steps, and onResume copies totals into the helper
 * again.
 */
package com.nordenia.partyplanning.ui;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.inject.Inject;
import com.nordenia.networkbuilder.ui.widget.TotalsView;
import com.nordenia.networkbuilder.util.TotalsHelper;
import com.nordenia.partyplanning.core.PartyClosingNavigationManager;
import com.nordenia.partyplanning.core.checkout.entity.CheckOutPojo;
import com.nordenia.partyplanning.core.entity.PartyReward;
import com.nordenia.partyplanning.core.entity.Reward;
import com.nordenia.partyplanning.ui.activities.PartyClosingActivity;
import com.nordenia.partyplanning.ui.adapter.PartyRedeemableRewardsAdapter;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.commons.CommonsService;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.NumberUtils;

import java.util.Iterator;

public class PartyClosingRewardsFragment extends BaseFragment
    implements PartyRedeemableRewardsAdapter.OnRewardSelectedListener,
        TotalsView.OnDonationsClickListener {
    /**
     * Created in onViewCreated; supplies the title, the following step and the JSON checkout state
     * shared by the closing steps.
     */
    private PartyClosingNavigationManager partyClosingNavManager;
    /**
     * Checkout state that the reward callbacks change in place and onPause saves.
     */
    private CheckOutPojo data;
    private PartyRedeemableRewardsAdapter adapter;
    private ListView mListViewAvailableRewards;
    /**
     * Set by field injection rather than in this class, and only passed on to the adapter.
     */
    @Inject
    private CommonsService commonModuleManager;
    /**
     * Read from a boolean resource in onViewCreated and passed to the adapter unchanged.
     */
    private boolean usesIEPRewardsProducts;
    private boolean editableOrder;

    private TotalsHelper mTotalsHelper = new TotalsHelper();
    /**
     * Starts true and nothing in this class sets it false, so Next moves on whenever the host
     * allows it.
     */
    private boolean isValidData = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.partyplanning__fragment_party_closing_rewards, container, false);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Makes sure the action bar is visible before it is customized below.
        if (!ActionBarCustomizationUtil.isActionBarShowing(getActivity())) {
            ActionBarCustomizationUtil.showActionBar(getActivity());
        }

        usesIEPRewardsProducts = getResources().getBoolean(R.bool.PP_USES_IEP_REWARDS_PRODUCTS);

        mTotalsHelper.onViewCreated(view, this);

        partyClosingNavManager = new PartyClosingNavigationManager(getActivity());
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

        String jsonData = partyClosingNavManager.getJsonData();
        data = gson.fromJson(jsonData, CheckOutPojo.class);

        editableOrder = data.editableOrder;

        // Must run before the adapter is built so the list shows the quantities of rewards already
        // in the order.
        reviewRewards();

        // Donations are disabled only for editable orders here; the same flag also tells the
        // adapter whether picks may change.
        if (editableOrder) mTotalsHelper.disableDonationsButton();

        mListViewAvailableRewards = (ListView) view.findViewById(R.id.partyplanning_redeemable_rewards_list_items);
        searchAndShowRewards(editableOrder);

        // The container is looked up and made focusable only when this layout contains it.
        if (view.findViewById(R.id.stencil__linear_container) != null) {
            view.findViewById(R.id.stencil__linear_container).setFocusable(true);
        }
    }

    /*
     * Adds the quantities and amounts of rewards already in the order to the matching available rewards
     */
    private void reviewRewards() {
        // Example: two order rewards with id R1, each Qty 1 and Price 5, turn an available R1 with
        // Qty 0 into Qty 2 and Amount 10. Entries that already hold a quantity keep it. Both lists
        // must be non-null or the loop throws.
        for (PartyReward r : data.PartyRewards) { // review all available rewards
            if (r.Qty == 0) { //search previous selected rewards
                for (Reward rw: data.Order.Rewards) {
                    if (rw.RewardId.equals(r.RewardId)) {
                        r.Qty += rw.Qty;
                        r.Amount += rw.Price;
                    }
                }
            }
        }
    }

    private void searchAndShowRewards(boolean isEditable) {
        // The adapter receives the whole checkout state and reports each pick, addition, deletion
        // or limit hit back to this fragment.
        adapter = new PartyRedeemableRewardsAdapter(getActivity(), data, commonModuleManager, usesIEPRewardsProducts, isEditable);
        adapter.setOnRewardSelectedListener(this);
        mListViewAvailableRewards.setAdapter(adapter);


    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the rewards and totals changed on this screen so the other closing steps read the
        // current values.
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
            mTotalsHelper.mTotals.initialOrderTotals.TaxAmount = data.totals.initialOrderTotals.TaxAmount;
            mTotalsHelper.mTotals.initialOrderTotals.SubtotalAmount = data.totals.initialOrderTotals.SubtotalAmount;
            mTotalsHelper.mTotals.initialOrderTotals.Discount = data.totals.initialOrderTotals.Discount;
            mTotalsHelper.mTotals.initialOrderTotals.Donations = data.totals.initialOrderTotals.Donations;
            mTotalsHelper.mTotals.initialOrderTotals.ShippingCost = data.totals.initialOrderTotals.ShippingCost;
            // For read-only orders the total shown includes donations, rounded up first when
            // RoundUp is set, e.g. 42.30 with 1.50 donations gives 43 + 1.50 = 44.50.
            if (data.submitOrder.RoundUp) {
                mTotalsHelper.mTotals.initialOrderTotals.TotalAmount = NumberUtils.round(
                        Math.ceil(data.totals.initialOrderTotals.TotalAmount) + data.totals.initialOrderTotals.Donations, 2);
            } else {
                mTotalsHelper.mTotals.initialOrderTotals.TotalAmount = data.totals.initialOrderTotals.TotalAmount + data.totals.initialOrderTotals.Donations;
            }
        }

        mTotalsHelper.updateTotals(TotalsHelper.PARTY_CLOSING);
    }

    private void nextFragment() {
        if (isValidData) {
            // Builds the following step and passes this fragment's arguments on; it is only shown
            // when the host activity is a PartyClosingActivity.
            Fragment f = partyClosingNavManager.next(this);
            f.setArguments(getArguments());
            if (getActivity() instanceof PartyClosingActivity) {
                ((PartyClosingActivity) getActivity()).addFragment(f);
            }
        }
    }

    @Override
    public void OnRewardSelected(Reward r, int idx) {
        // A new pick is appended to the order's rewards; the subtotal grows by its price, tax and
        // shipping are reset to 0 and the total equals the subtotal, e.g. 20.00 + 5.00 gives
        // subtotal and total 25.00.
        data.Order.Rewards.add(r);
        data.totals.initialOrderTotals.SubtotalAmount = data.totals.initialOrderTotals.SubtotalAmount + r.RewardPrice;
        data.totals.initialOrderTotals.TaxAmount = 0;
        data.totals.initialOrderTotals.ShippingCost = 0;
        data.totals.initialOrderTotals.TotalAmount = data.totals.initialOrderTotals.SubtotalAmount;
        // The same values go into the helper's totals so updateTotals redraws them.
        mTotalsHelper.mTotals.initialOrderTotals.SubtotalAmount = data.totals.initialOrderTotals.SubtotalAmount;
        mTotalsHelper.mTotals.initialOrderTotals.TaxAmount = data.totals.initialOrderTotals.TaxAmount;
        mTotalsHelper.mTotals.initialOrderTotals.ShippingCost = data.totals.initialOrderTotals.ShippingCost;
        mTotalsHelper.mTotals.initialOrderTotals.TotalAmount = data.totals.initialOrderTotals.TotalAmount;
        mTotalsHelper.updateTotals(TotalsHelper.PARTY_CLOSING);
    }

    @Override
    public void OnRewardAdded(Reward r, int idx) {
        // Unlike OnRewardSelected, the order's reward list is left as it is; only the totals grow
        // by the price, with the same tax and shipping reset.
        data.totals.initialOrderTotals.SubtotalAmount = data.totals.initialOrderTotals.SubtotalAmount + r.RewardPrice;
        data.totals.initialOrderTotals.TaxAmount = 0;
        data.totals.initialOrderTotals.ShippingCost = 0;
        data.totals.initialOrderTotals.TotalAmount = data.totals.initialOrderTotals.SubtotalAmount;
        mTotalsHelper.mTotals.initialOrderTotals.SubtotalAmount = data.totals.initialOrderTotals.SubtotalAmount;
        mTotalsHelper.mTotals.initialOrderTotals.TaxAmount = data.totals.initialOrderTotals.TaxAmount;
        mTotalsHelper.mTotals.initialOrderTotals.ShippingCost = data.totals.initialOrderTotals.ShippingCost;
        mTotalsHelper.mTotals.initialOrderTotals.TotalAmount = data.totals.initialOrderTotals.TotalAmount;
        mTotalsHelper.updateTotals(TotalsHelper.PARTY_CLOSING);
    }

    @Override
    public void OnRewardDeleted(Reward r, int idx) {
        // An iterator lets matching entries be removed during the walk without a
        // ConcurrentModificationException.
        Iterator<Reward> iter = data.Order.Rewards.iterator();
        while (iter.hasNext()) {
            Reward re = iter.next();
            // A match needs both RewardId and Sku to be equal. Each matching entry, not only the
            // first, takes its price off the subtotal and redraws the totals, e.g. 25.00 - 5.00 =
            // 20.00.
            if (re.RewardId.equals(r.RewardId) && re.Sku.equals(r.Sku)) {
                data.totals.initialOrderTotals.SubtotalAmount = data.totals.initialOrderTotals.SubtotalAmount - re.RewardPrice;
                data.totals.initialOrderTotals.TaxAmount = 0;
                data.totals.initialOrderTotals.ShippingCost = 0;
                data.totals.initialOrderTotals.TotalAmount = data.totals.initialOrderTotals.SubtotalAmount;
                mTotalsHelper.mTotals.initialOrderTotals.SubtotalAmount = data.totals.initialOrderTotals.SubtotalAmount;
                mTotalsHelper.mTotals.initialOrderTotals.TaxAmount = data.totals.initialOrderTotals.TaxAmount;
                mTotalsHelper.mTotals.initialOrderTotals.ShippingCost = data.totals.initialOrderTotals.ShippingCost;
                mTotalsHelper.mTotals.initialOrderTotals.TotalAmount = data.totals.initialOrderTotals.TotalAmount;
                mTotalsHelper.updateTotals(TotalsHelper.PARTY_CLOSING);
                try {
                    // The entry leaves the order only once its own Qty is 0; otherwise it stays
                    // and only the money changes.
                    if (re.Qty == 0) {
                        iter.remove();
                    }
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void OnRewardOutOfLimit(String rewardType) {
        // The message stays empty for a rewardType not listed below, and a null rewardType throws,
        // since switching on a null String throws NullPointerException.
        String message = "";

        switch (rewardType) {
            case "Discount":
                message = getString(R.string.party_planning__closing_rewards_discount_out_of_limit_message);
                break;
            case "Free":
                message = getString(R.string.party_planning__closing_rewards_discount_out_of_limit_message);
                break;
            case "Product":
                message = getString(R.string.party_planning__closing_rewards_discount_out_of_limit_message);
                break;
            case "Credit":
                message = getString(R.string.party_planning__closing_rewards_discount_out_of_limit_message);
                break;
        }


        // Shows the chosen message under the error title with a single OK button.
        DialogFragment dialog = MyAlertDialogFragment.newInstance(this,
                0, MyAlertDialogFragment.ARG_DIALOG_ERROR, getString(R.string.stencil__dialog_Error), message, getString(android.R.string.ok), null, null);
        showDialogOnTop(dialog);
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
