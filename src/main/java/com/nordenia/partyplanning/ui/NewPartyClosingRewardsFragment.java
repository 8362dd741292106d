/*
 * Lets the user pick one of the party's rewards from a popup, lists the products it can be
 * redeemed for, and records each add or remove as Reward lines in the checkout order. The checkout
 * state is a CheckOutPojo parsed from the navigation manager's JSON in onViewCreated and written
 * back as JSON in onPause, so edits carry over to the other closing steps. A popup click calls
 * searchSelectedReward, which sets mSelectedReward and builds the list adapter in showRewards. The
 * adapter then calls OnItemAdded or OnItemRemoved, which update the selected reward's running Qty
 * and Amount, data.Order.Rewards and data.totals, then copy the totals into mTotalsHelper for
 * display.
 */
package com.nordenia.partyplanning.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.nordenia.networkbuilder.ui.widget.TotalsView;
import com.nordenia.networkbuilder.util.TotalsHelper;
import com.nordenia.partyplanning.core.PartyClosingNavigationManager;
import com.nordenia.partyplanning.core.checkout.entity.CheckOutPojo;
import com.nordenia.partyplanning.core.checkout.entity.PopUpMenuItem;
import com.nordenia.partyplanning.core.entity.PartyReward;
import com.nordenia.partyplanning.core.entity.Reward;
import com.nordenia.partyplanning.core.entity.RewardProduct;
import com.nordenia.partyplanning.ui.activities.PartyClosingActivity;
import com.nordenia.partyplanning.ui.adapter.NewPartyRedeemableRewardsAdapter;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.commons.CommonsService;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.AssetQuery;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.NumberUtils;
import com.nordenia.stencil.lib.ui.widget.PopupEditAdapter;

import java.util.Iterator;
import java.util.List;

/**
 * Implements both listener interfaces so the totals widget and the rewards adapter call back into
 * this fragment.
 */
public class NewPartyClosingRewardsFragment extends BaseFragment implements TotalsView.OnDonationsClickListener, NewPartyRedeemableRewardsAdapter.OnItemSelectedListener {

	/**
	 * Injected service; getRewards is called with a category string when the IEP products flag is
	 * off.
	 */
	@Inject private CommonsService commonModuleManager;

	private ListView mListViewAvailableRewards;
	private TextView mLabAvailableRewards;
	/**
	 * Set by searchSelectedReward to an element of data.PartyRewards itself, so changes to its Qty
	 * and Amount land in data and are saved in onPause. While null, showRewards does nothing and
	 * no adapter exists to send item callbacks.
	 */
	private PartyReward mSelectedReward;
	private NewPartyRedeemableRewardsAdapter adapter;

	/**
	 * Checkout state shared with the other closing steps through the navigation manager's JSON.
	 */
	private CheckOutPojo data;
	private TotalsHelper mTotalsHelper = new TotalsHelper();

	private PartyClosingNavigationManager partyClosingNavManager;
	/**
	 * Copied from data; passed to the adapter and decides which totals fields onResume copies.
	 */
	private boolean editableOrder;
	/**
	 * nextFragment only moves forward while this is true; it starts true.
	 */
	private boolean isValidData = true;
	/**
	 * Read from a boolean resource; picks whether the listed items come from the selected reward's
	 * own Products or from commonModuleManager.
	 */
	private boolean usesIEPRewardsProducts;

	private PopupEditAdapter partyRewardSelector;
	/**
	 * A JSON round-trip copy of data.PartyRewards in the popup's item type; clicks are resolved by
	 * id against data.PartyRewards, not against this array.
	 */
	private PartyReward.PartyRewards[] partyRewards;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(
				R.layout.partyplanning__fragment_party_closing_rewards_new,
				container, false);
	}

	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Makes sure the action bar is visible, because the Next and Back buttons below are placed
		// on it.
		if (!ActionBarCustomizationUtil.isActionBarShowing(getActivity())) {
			ActionBarCustomizationUtil.showActionBar(getActivity());
		}

		// Read on every view creation, so showRewards always uses the current resource value.
		usesIEPRewardsProducts = getResources().getBoolean(R.bool.PP_USES_IEP_REWARDS_PRODUCTS);

		// Binds the totals widget to this view, with this fragment as its donations listener.
		mTotalsHelper.onViewCreated(view, this);
		partyClosingNavManager = new PartyClosingNavigationManager(
				getActivity());
		// The title depends on this fragment's place in the closing flow as known to the
		// navigation manager.
		String title = partyClosingNavManager.getFragmentTitle(this);
		getActivity().setTitle(title);
		ActionBarCustomizationUtil.makeActionBar(title,
				getString(R.string.stencil__next), 0, new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Next advances only through nextFragment's validity check.
						nextFragment();
					}
				}, getString(R.string.stencil__back), 0, new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Back just pops the back stack; onPause has already saved the JSON.
						getFragmentManager().popBackStack();
					}
				}, getActivity());
		// Parsed again on each view creation, so the state is whatever any step, including this
		// one's onPause, last stored.
		String jsonData = partyClosingNavManager.getJsonData();
		data = gson.fromJson(jsonData, CheckOutPojo.class);

		editableOrder = data.editableOrder;

		// Must run before partyRewards is copied below so the popup's copy carries the backfilled
		// Qty and Amount.
		reviewRewards();

		// A selection kept from an earlier view must point at the party reward in the new data.
		if (mSelectedReward != null) {
			String selectedId = mSelectedReward.RewardId;
			mSelectedReward = null;
			// The last match wins; with no match the selection stays null and nothing is listed
			// until the user picks again.
			for (PartyReward pr : data.PartyRewards) {
				if (pr.RewardId.equals(selectedId)) {
					mSelectedReward = pr;
				}
			}
		}

		//Hide pay donation button on this fragment
		mTotalsHelper.disableDonationsButton();

		mLabAvailableRewards = (TextView) view
				.findViewById(R.id.stencil_rewards_available);
		partyRewardSelector = (PopupEditAdapter) view.findViewById(R.id.popup_rewards);
		mListViewAvailableRewards = (ListView) view
				.findViewById(R.id.partyplanning_redeemable_rewards_list_items);

		// Serialising and parsing converts the party rewards into the array type that setPopUpMenu
		// accepts.
		partyRewards = gson.fromJson(gson.toJson(data.PartyRewards), PartyReward.PartyRewards[].class);
		partyRewardSelector.setPopUpMenu(partyRewards);
		partyRewardSelector.setOnPopUpItemClickListener(onPopUpItemClickListener);

		// Guarded because the container may be absent from the layout.
		if (view.findViewById(R.id.stencil__linear_container) != null) {
			view.findViewById(R.id.stencil__linear_container).setFocusable(true);
		}
	}

	@Override
	protected String getSectionId() {
		// Fixed section id returned to the base fragment.
		return "ClosePartyRewards";
	}

	/**
	 * Backfills party rewards that have Qty 0 by summing the order's lines with the same RewardId:
	 * Qty gets each line's Qty and Amount gets each line's Price. For example, lines with Qty 2 at
	 * price 10 and Qty 1 at price 5 give Qty 3 and Amount 15. Rewards with a nonzero Qty are left
	 * alone, so a second run does not count them again.
	 */
	private void reviewRewards() {

		for (PartyReward pr : data.PartyRewards) {
			if (pr.Qty == 0) {
				for (Reward reward : data.Order.Rewards) {
					if (reward.RewardId.equals(pr.RewardId)) {
						pr.Qty += reward.Qty;
						pr.Amount += reward.Price;
					}
				}
			}
		}

	}

	private void showRewards() {

		if (mSelectedReward != null) {
			// A MaxItems of exactly 99999 clears the availability label instead of showing a
			// count.
			if (mSelectedReward.MaxItems == 99999) {
				mLabAvailableRewards
						.setText("");
			} else {
				// Counts what is left from the order lines, not from mSelectedReward.Qty: MaxItems
				// 5 with lines of Qty 2 and 1 shows 2.
				int qtyRewardsSelected = 0;

				for (Reward reward : data.Order.Rewards) {
					if (reward.RewardId.equals(mSelectedReward.RewardId)) {
						qtyRewardsSelected += reward.Qty;
					}
				}

				mLabAvailableRewards
						.setText(getString(R.string.party_planning__closing_rewards_availability, String.valueOf(mSelectedReward.MaxItems - qtyRewardsSelected)));
			}

			List<com.nordenia.stencil.lib.core.commons.entity.Reward> listAvailableRewards;

			if (usesIEPRewardsProducts) {

				List<RewardProduct> listAvailableProducts = mSelectedReward.Products;

				for (RewardProduct RP : listAvailableProducts) {

					// Items with no image path get one looked up by SKU from the asset provider.
					if (RP.Path == null || RP.Path.isEmpty()) {
						RP.Path = getPathImageProduct(RP.Sku);
					}

					// Shows how many of each product the order already holds for this reward; if
					// several lines match, the last one wins.
					for (Reward reward : data.Order.Rewards) {
						if (reward.RewardId.equals(mSelectedReward.RewardId) && RP.Sku.equals(reward.Sku)) {
							RP.QtySelected = reward.Qty;
						}
					}
				}

				adapter = new NewPartyRedeemableRewardsAdapter(
						getActivity(), listAvailableProducts, editableOrder);

			} else {

				// Drops the first and last character of the category string form, for example "[A,
				// B]" becomes "A, B", and passes the rest to getRewards.
				String listCategories = mSelectedReward.Categories.toString();
				listCategories = listCategories.substring(1, listCategories.length() - 1);
				listAvailableRewards = commonModuleManager
						.getRewards(listCategories);

				for (com.nordenia.stencil.lib.core.commons.entity.Reward reward : listAvailableRewards) {

					// Same path backfill as the product branch, keyed by the reward's sku.
					if (reward.Path == null || reward.Path.isEmpty()) {
						reward.Path = getPathImageProduct(reward.sku);
					}

					for (Reward rewardSelected : data.Order.Rewards) {
						if (rewardSelected.RewardId.equals(mSelectedReward.RewardId) && reward.sku.equals(rewardSelected.Sku)) {
							reward.QtySelected = rewardSelected.Qty;
						}
					}
				}

				// This form of the adapter also receives the reward's Discount and Type.
				adapter = new NewPartyRedeemableRewardsAdapter(getActivity(), listAvailableRewards,
						editableOrder, mSelectedReward.Discount, mSelectedReward.Type);

			}

			// Registers this fragment so the adapter's add and remove clicks reach OnItemAdded and
			// OnItemRemoved.
			adapter.setmOnItemSelectedListener(this);

			mListViewAvailableRewards.setAdapter(adapter);
		}
	}

	/**
	 * Picks the last party reward whose RewardId matches. If none matches, the earlier selection
	 * is kept and its list is rebuilt.
	 */
	private void searchSelectedReward(String RewardId) {

		for (PartyReward reward : data.PartyRewards) {

			if (reward.RewardId.equals(RewardId)) {

				mSelectedReward = reward;
			}
		}
		showRewards();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saves every change made on this screen so the next step, or this fragment's next
		// onViewCreated, reads it.
		String jsonData = gson.toJson(data);
		partyClosingNavManager.setJsonData(jsonData);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Rebuilds the list and label first, then copies the stored totals into the widget.
		showRewards();
			// An editable order copies only subtotal, tax, shipping and total. A non-editable one
			// also copies discount and donations and adds donations into the total.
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
				// With RoundUp, the total is rounded up to a whole number before donations are
				// added: 42.30 with donations 1.50 gives 43 + 1.50 = 44.50. Without RoundUp it
				// gives 43.80.
				if (data.submitOrder.RoundUp)
					mTotalsHelper.mTotals.initialOrderTotals.TotalAmount = NumberUtils.round((Math
							.ceil(data.totals.initialOrderTotals.TotalAmount) + data.totals.initialOrderTotals.Donations),
							2);
				else
					mTotalsHelper.mTotals.initialOrderTotals.TotalAmount =  data.totals.initialOrderTotals.TotalAmount + data.totals.initialOrderTotals.Donations;

		}
		// Redraws the totals widget in party-closing mode.
		mTotalsHelper.updateTotals(TotalsHelper.PARTY_CLOSING);
	}

	/**
	 * Asks the navigation manager for the step after this one and passes it the same arguments. It
	 * is only shown when the host is a PartyClosingActivity.
	 */
	private void nextFragment() {
		Fragment fragment;
		if (isValidData) {
			fragment = partyClosingNavManager.next(this);
			fragment.setArguments(getArguments());
			if (getActivity() instanceof PartyClosingActivity) {
				((PartyClosingActivity) getActivity()).addFragment(fragment);
			}

		}
	}

	/*
		OnItemSelectedListener methods
	 */

	@Override
	public void OnItemAdded(Object object, int position) {

		// Converts either adapter item type into the commons Reward, so the code below reads sku,
		// name, price and Path from one type.
		com.nordenia.stencil.lib.core.commons.entity.Reward rewardSelected = null;
		if(object instanceof com.nordenia.stencil.lib.core.commons.entity.Reward) {
			rewardSelected = (com.nordenia.stencil.lib.core.commons.entity.Reward) object;
		} else if (object instanceof RewardProduct) {
			rewardSelected = RewardProduct.RewardWithObject((RewardProduct) object);
		}

		//Check if the item is already selected
		Reward rewardToIncrease = null;
		// Looks for an existing order line for this reward and SKU; the last match wins.
		for (Reward reward : data.Order.Rewards) {
			if (reward.RewardId.equals(mSelectedReward.RewardId) && rewardSelected.sku.equals(reward.Sku)) {
				rewardToIncrease = reward;
			}
		}

		//If there is already selected this item
		if (rewardToIncrease != null) {
			// The limit is checked against the party reward's running Qty across all its SKUs, not
			// against this one line. Credit rewards are checked against their running Amount.
			boolean isCredit = "Credit".equals(mSelectedReward.Type);
			// For example, MaxItems 3 and Qty 2 gives 1 > 0, so the add is allowed and Qty becomes
			// 3; the next click gives 0 and shows the limit dialog. For Credit, MaxAmount 50,
			// Amount 30 and price 20 gives 0 and is refused, so the amount must stay strictly
			// below the maximum.
			if (isCredit ? mSelectedReward.MaxAmount - (mSelectedReward.Amount + rewardToIncrease.Price) > 0
					: mSelectedReward.MaxItems - (mSelectedReward.Qty) > 0) {
				mSelectedReward.Qty += 1;
				if (isCredit) {
					mSelectedReward.Amount = mSelectedReward.Amount + rewardToIncrease.Price;
				}
				rewardToIncrease.Qty += 1;
				// Adds one unit's RewardPrice of the existing line to the subtotal.
				rewardAdded(rewardToIncrease, position);
				//Update QTY available label
				if (mSelectedReward.MaxItems != 99999) {
					if (isCredit) {
						mLabAvailableRewards.setText(getString(R.string.party_planning__closing_rewards_credit_availability,
								String.valueOf(mSelectedReward.MaxAmount - (mSelectedReward.Amount))));
					} else {
						mLabAvailableRewards.setText(getString(R.string.party_planning__closing_rewards_availability,
								String.valueOf(mSelectedReward.MaxItems - mSelectedReward.Qty)));
					}
				}
				// Marks the row as selected and redraws the list.
				adapter.addSelected(position);
				adapter.notifyDataSetChanged();
			} else {
				rewardOutOfLimit(mSelectedReward.Type);
			}

		} else { //IF THE REWARD IS NOT CURRENTLY SELECTED

			// No line exists yet for this SKU, so one with Qty 1 is built in a way that depends on
			// the reward Type.
			double percentage = 0;

			switch (mSelectedReward.Type) {
				case "Discount":

					if (mSelectedReward.MaxItems - (mSelectedReward.Qty) > 0) {

						mSelectedReward.Qty += 1;

						Reward reward = new Reward();
						reward.RewardId = mSelectedReward.RewardId;
						reward.Description = rewardSelected.name;
						reward.Sku = rewardSelected.sku;
						reward.Qty = 1;
						// The price comes from a string; text that is not a number makes
						// parseDouble throw NumberFormatException.
						reward.Price = Double.parseDouble(rewardSelected.price);
						reward.Path = rewardSelected.Path;
						// Discount 25 gives a factor of 0.75, so a 20.00 item is charged 15.00.
						percentage = (100.0 - mSelectedReward.Discount) / 100.0;
						reward.RewardPrice = reward.Price * percentage;

						rewardSelected(reward, position);

						//Update QTY available label
						if (mSelectedReward.MaxItems != 99999) {
							mLabAvailableRewards.setText(getString(R.string.party_planning__closing_rewards_availability,
									String.valueOf(mSelectedReward.MaxItems - (mSelectedReward.Qty))));
						}

						adapter.addSelected(position);
						adapter.notifyDataSetChanged();

					} else {
						rewardOutOfLimit(mSelectedReward.Type);
					}


					break;
				case "Free":

					if (mSelectedReward.MaxItems - (mSelectedReward.Qty) > 0) {

						mSelectedReward.Qty += 1;

						Reward reward = new Reward();
						reward.RewardId = mSelectedReward.RewardId;
						reward.Description = rewardSelected.name;
						reward.Sku = rewardSelected.sku;
						reward.Qty = 1;
						reward.Price = Double.parseDouble(rewardSelected.price);
						// Free items keep their list Price, but RewardPrice is 0, so the subtotal
						// does not change.
						reward.RewardPrice = reward.Price * 0;
						reward.Path = rewardSelected.Path;

						rewardSelected(reward, position);

						//Update QTY available label
						if (mSelectedReward.MaxItems != 99999) {
							mLabAvailableRewards.setText(getString(R.string.party_planning__closing_rewards_availability,
									String.valueOf(mSelectedReward.MaxItems - (mSelectedReward.Qty))));
						}

						adapter.addSelected(position);
						adapter.notifyDataSetChanged();

					} else {
						rewardOutOfLimit(mSelectedReward.Type);
					}

					break;
				case "Product":

					break;
				case "Credit":

					// The limit check includes the new item's price, like the credit check for
					// existing lines.
					double currentAmount = mSelectedReward.Amount + Double.parseDouble(rewardSelected.price);

					if (mSelectedReward.MaxAmount - (currentAmount) > 0) {
						mSelectedReward.Qty += 1;
						mSelectedReward.Amount = mSelectedReward.Amount + Double.parseDouble(rewardSelected.price);

						Reward reward = new Reward();
						reward.RewardId = mSelectedReward.RewardId;
						reward.Description = rewardSelected.name;
						reward.Sku = rewardSelected.sku;
						reward.Qty = 1;
						reward.Price = Double.parseDouble(rewardSelected.price);
						// Credit items are charged in full, so the subtotal grows by the whole
						// price.
						reward.RewardPrice = reward.Price;
						reward.Path = rewardSelected.Path;

						rewardSelected(reward, position);

						// The label shows the credit left, MaxAmount minus Amount, unless MaxItems
						// is 99999.
						if (mSelectedReward.MaxItems != 99999) {
							mLabAvailableRewards.setText(
									getString(R.string.party_planning__closing_rewards_credit_availability, String.valueOf(mSelectedReward.MaxAmount - (mSelectedReward.Amount))));
						}

						adapter.addSelected(position);
						adapter.notifyDataSetChanged();

					} else {
						rewardOutOfLimit(mSelectedReward.Type);
					}

					break;
			}

		}

	}

	@Override
	public void OnItemRemoved(Object object, int position) {

		com.nordenia.stencil.lib.core.commons.entity.Reward rewardSelected = null;
		if(object instanceof com.nordenia.stencil.lib.core.commons.entity.Reward) {
			rewardSelected = (com.nordenia.stencil.lib.core.commons.entity.Reward) object;
		} else if (object instanceof RewardProduct) {
			rewardSelected = RewardProduct.RewardWithObject((RewardProduct) object);
		}

		Reward rewardToIncrease = null;
		for (Reward reward : data.Order.Rewards) {
			if (reward.RewardId.equals(mSelectedReward.RewardId) && rewardSelected.sku.equals(reward.Sku)) {
				rewardToIncrease = reward;
			}
		}

		if (rewardToIncrease != null && mSelectedReward.Qty > 0) {
			mSelectedReward.Qty -= 1;
			rewardToIncrease.Qty -= 1;

			// Discount rewards take back RewardPrice; every other type takes back the full Price.
			if (mSelectedReward.Type.equals("Discount")) {
				mSelectedReward.Amount = mSelectedReward.Amount - rewardToIncrease.RewardPrice;
			} else {
				mSelectedReward.Amount = mSelectedReward.Amount - rewardToIncrease.Price;
			}

			// Called after the line's Qty has been lowered, so a line that drops to 0 is removed
			// from the order there.
			rewardDeleted(rewardToIncrease, position);

			switch (mSelectedReward.Type) {
				case "Discount":
					if (mSelectedReward.MaxItems != 99999) {
						mLabAvailableRewards.setText(getString(R.string.party_planning__closing_rewards_availability,
								String.valueOf(mSelectedReward.MaxItems - (mSelectedReward.Qty))));
					}

					break;
				case "Free":
					if (mSelectedReward.MaxItems != 99999) {
						mLabAvailableRewards.setText(getString(R.string.party_planning__closing_rewards_availability,
								String.valueOf(mSelectedReward.MaxItems - (mSelectedReward.Qty))));
					}

					break;
				case "Product":
					if (mSelectedReward.MaxItems != 99999) {
						mLabAvailableRewards.setText(getString(R.string.party_planning__closing_rewards_availability,
								String.valueOf(mSelectedReward.MaxItems - (mSelectedReward.Qty))));
					}
					break;
				case "Credit":

					if (mSelectedReward.MaxItems != 99999) {
						mLabAvailableRewards.setText(
								getString(R.string.party_planning__closing_rewards_credit_availability, String.valueOf(mSelectedReward.MaxAmount - (mSelectedReward.Amount)))
						);
					}

					break;
				// CreditOnOrder clears the label whatever MaxItems is.
				case "CreditOnOrder":
					mLabAvailableRewards.setText("");
					break;
			}

		}

	}

	/**
	 * Shows an error dialog when an add would pass the selected reward's limit; the message is
	 * chosen by the reward type.
	 */
	private void rewardOutOfLimit(String RewardType){
		String message = "";
		switch (RewardType) {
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

		// Built with no callback buttons beyond OK and shown above this fragment.
		DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 0, MyAlertDialogFragment.ARG_DIALOG_ERROR,
				getString(R.string.stencil__dialog_alert_title),
				message,
				getString(android.R.string.ok), null, null);
		showDialogOnTop(dialog);
	}

	/**
	 * Adds one unit of an existing line to the totals. Tax and shipping are set to 0 and the total
	 * equals the subtotal, so subtotal 40.00 plus RewardPrice 15.00 gives a total of 55.00. The
	 * result is then mirrored into the widget.
	 */
	private void rewardAdded(Reward reward, int position) {

		data.totals.initialOrderTotals.SubtotalAmount = data.totals.initialOrderTotals.SubtotalAmount + reward.RewardPrice;
		data.totals.initialOrderTotals.TaxAmount = 0d;
		data.totals.initialOrderTotals.ShippingCost = 0d;
		data.totals.initialOrderTotals.TotalAmount = data.totals.initialOrderTotals.SubtotalAmount;

		mTotalsHelper.mTotals.initialOrderTotals.SubtotalAmount = data.totals.initialOrderTotals.SubtotalAmount;
		mTotalsHelper.mTotals.initialOrderTotals.TaxAmount = data.totals.initialOrderTotals.TaxAmount;
		mTotalsHelper.mTotals.initialOrderTotals.ShippingCost = data.totals.initialOrderTotals.ShippingCost;
		mTotalsHelper.mTotals.initialOrderTotals.TotalAmount = data.totals.initialOrderTotals.TotalAmount;

		mTotalsHelper.updateTotals(TotalsHelper.PARTY_CLOSING);
	}

	/**
	 * Appends a new order line, then applies the same totals arithmetic as rewardAdded.
	 */
	private void rewardSelected(Reward reward, int position) {

 		data.Order.Rewards.add(reward);

		data.totals.initialOrderTotals.SubtotalAmount = data.totals.initialOrderTotals.SubtotalAmount + reward.RewardPrice;
		data.totals.initialOrderTotals.TaxAmount = 0d;
		data.totals.initialOrderTotals.ShippingCost = 0d;
		data.totals.initialOrderTotals.TotalAmount = data.totals.initialOrderTotals.SubtotalAmount;

		mTotalsHelper.mTotals.initialOrderTotals.SubtotalAmount = data.totals.initialOrderTotals.SubtotalAmount;
		mTotalsHelper.mTotals.initialOrderTotals.TaxAmount = data.totals.initialOrderTotals.TaxAmount;
		mTotalsHelper.mTotals.initialOrderTotals.ShippingCost = data.totals.initialOrderTotals.ShippingCost;
		mTotalsHelper.mTotals.initialOrderTotals.TotalAmount = data.totals.initialOrderTotals.TotalAmount;

		mTotalsHelper.updateTotals(TotalsHelper.PARTY_CLOSING);
	}

	/**
	 * For each order line that matches on RewardId and Sku, subtracts its RewardPrice, refreshes
	 * the totals, and removes the line once its Qty is 0.
	 */
	private void rewardDeleted(Reward reward, int position) {

		Iterator<Reward> it = data.Order.Rewards.iterator();

		while (it.hasNext()) {

			Reward itemToRemove = it.next();

			if (itemToRemove.RewardId.equals(reward.RewardId) && itemToRemove.Sku.equals(reward.Sku)) {

				data.totals.initialOrderTotals.SubtotalAmount = data.totals.initialOrderTotals.SubtotalAmount - itemToRemove.RewardPrice;
				data.totals.initialOrderTotals.TaxAmount = 0d;
				data.totals.initialOrderTotals.ShippingCost = 0d;
				data.totals.initialOrderTotals.TotalAmount = data.totals.initialOrderTotals.SubtotalAmount;

				mTotalsHelper.mTotals.initialOrderTotals.SubtotalAmount = data.totals.initialOrderTotals.SubtotalAmount;
				mTotalsHelper.mTotals.initialOrderTotals.TaxAmount = data.totals.initialOrderTotals.TaxAmount;
				mTotalsHelper.mTotals.initialOrderTotals.ShippingCost = data.totals.initialOrderTotals.ShippingCost;
				mTotalsHelper.mTotals.initialOrderTotals.TotalAmount = data.totals.initialOrderTotals.TotalAmount;

				mTotalsHelper.updateTotals(TotalsHelper.PARTY_CLOSING);

				try {
					// Only lines emptied by the caller's decrement are dropped, so lines still
					// holding units stay in the order.
					if (itemToRemove.Qty == 0) {
						it.remove();
					}
				} catch (IndexOutOfBoundsException e) {
					e.printStackTrace();
				}

			}
		}

	}

	/**
	 * Passes the order's donation list, the donation and total amounts, and the round-up and
	 * editable flags to the donations dialog as arguments.
	 */
	@Override
	public void OnDonationsClick() {

		DonationsDialogFragment donationsFragment = new DonationsDialogFragment();
		Bundle args = new Bundle();
		args.putParcelableArrayList("extraDonations", data.submitOrder.Donations);
		args.putDouble("extraDonationsValue", data.totals.initialOrderTotals.Donations);
		args.putDouble("extraDonationsTotal", data.totals.initialOrderTotals.TotalAmount);
		args.putBoolean("extraDonationsRoundUp", data.submitOrder.RoundUp);
		args.putBoolean("extraDonationsEditable", editableOrder);

		donationsFragment.setArguments(args);

		showDialogOnTop(donationsFragment);
	}

	/**
	 * Queries the asset provider for rows whose assetid equals the SKU and returns column 5 of the
	 * last row, or an empty string when there are no rows.
	 */
	private String getPathImageProduct(String SKU) {

		StencilContentUri stencilUri = new StencilContentUri(getActivity());
		String where = "assetid=?";
		String path = "";

		Cursor cursorCatalogAsset = getActivity().getContentResolver().query(stencilUri.getAssetUri(),
				AssetQuery.PROJECTION, where, new String[]{SKU}, null);

		while (cursorCatalogAsset.moveToNext()) {
			path = cursorCatalogAsset.getString(5);
		}

		// Closed once the rows are read, before the path is returned.
		cursorCatalogAsset.close();

		return path;

	}

	/**
	 * Reacts only to clicks from the rewards popup view, and selects the party reward whose
	 * RewardId equals the clicked item's id.
	 */
	private PopupEditAdapter.OnPopUpItemClickListener onPopUpItemClickListener = new PopupEditAdapter.OnPopUpItemClickListener() {
		@Override
		public void onPopUpItemClick(View view, PopUpMenuItem item, int position) {
			int id = view.getId();
			if (id == R.id.popup_rewards) {
				searchSelectedReward(item.getId());
			}
		}
	};

}
