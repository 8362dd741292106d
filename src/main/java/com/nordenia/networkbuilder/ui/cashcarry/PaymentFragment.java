/*
 * Collects the cash payment for a cash-and-carry enrollment and submits the whole enrollment once
 * the cash covers the total. onResume reloads the enrollment JSON, takes its stored total as the
 * amount owed and gives that total to the card pager. A text watcher on the cash field keeps
 * totalPendingPayment and the pending label in step, and the Done button sends the request through
 * MessengerTask only when nothing is pending. The reply arrives in onResponse, where
 * proccessSubmitEnroll reports the first error it finds or shows a success dialog whose OK
 * restarts the flow with empty enrollment data.
 */
package com.nordenia.networkbuilder.ui.cashcarry;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.networkbuilder.core.cashcarry.EnrollNavegationManager;
import com.nordenia.networkbuilder.core.cashcarry.entity.EnrollPojo;
import com.nordenia.networkbuilder.core.common.entity.Card;
import com.nordenia.networkbuilder.core.common.entity.Cash;
import com.nordenia.networkbuilder.core.common.entity.Payment;
import com.nordenia.networkbuilder.core.enroll.entity.SubmitEnroll;
import com.nordenia.networkbuilder.ui.cashcarry.adapters.CardInfoAdapter;
import com.nordenia.networkbuilder.ui.tasks.MessengerTask;
import com.nordenia.networkbuilder.ui.tasks.TaskListener;
import com.nordenia.networkbuilder.util.TotalsHelper;
import com.nordenia.shopfactor.ui.WSHMainActivity;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.menu.DrawerItemClickListener;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.CreditCardUtils;
import com.nordenia.stencil.lib.ui.util.Utils;
import com.nordenia.stencil.lib.ui.widget.CirclePageIndicator;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;

public class PaymentFragment extends BaseFragment implements MyAlertDialogFragment.MyAlertDialogFragmentListener,
        TaskListener{

	private PopupEditText cashcarryEnrollCashAmountPopup;
	private PopupEditText cashcarryEnrollCreditAmountPopup;
	private TextView creditAmountTitle;
	private TextView cashcarryPaymentPending;
	/**
	 * Its mTotals is replaced in onResume with the totals from the stored enrollment.
	 */
	private TotalsHelper mTotalsHelper = new TotalsHelper();
	private ViewPager pager;
	@Inject private DrawerItemClickListener mDrawerItemClickListener;
	private CardInfoAdapter mCardInfoAdapter;
	private EnrollNavegationManager enm;
	/**
	 * Loaded in onResume and then filled and serialized by getSubmitEnroll, so a submit depends on
	 * onResume having run first.
	 */
	private EnrollPojo mEnrollPojo;	
    @Inject
    private MobileLibraryManager mobileLibraryManager;

	/**
	 * -1 means no valid cash amount has been typed yet. The Done button treats it the same as an unpaid
	 * balance.
	 */
	private double totalPendingPayment=-1;
	/**
	 * The amount owed, set in onResume from the stored total. The cash watcher measures each typed
	 * amount against it.
	 */
	private double dresultOrigin;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.cashcarry__fragment_enroll_payment,
				container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The helper is bound to this view before onResume gives it any totals.
		mTotalsHelper.onViewCreated(view, savedInstanceState);
		cashcarryEnrollCashAmountPopup = (PopupEditText) view.findViewById(R.id.cashcarry__enroll_cash_amount_popup);
		cashcarryEnrollCashAmountPopup.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i2,
                    int i3) {
            }
            @Override
            public void onTextChanged(CharSequence s, int i, int i2,
                    int i3) {
            }
            @Override
            public void afterTextChanged(Editable s) {
				// Empty or unparsable text counts as 0, so clearing the field sets pending back to
				// the full total.
				double dresult =0;
				if (s.toString().length()>0) {
					try {
						dresult = Double.parseDouble(s.toString());
					} catch (NumberFormatException e) {
					}
				}
				// Example: total 120 and cash 45 give pending 75. A value above the total sets
				// pending to -1 and shows the error dialog instead.
				if (dresult >=0 && dresult <= dresultOrigin) {
					totalPendingPayment = dresultOrigin - dresult;
					cashcarryPaymentPending.setText(getString(R.string.cash_carry_pending_payment,totalPendingPayment));
				}

				// Request code 3 is not handled in onPositiveClick, so OK only closes this dialog.
				if (dresult > dresultOrigin) {
					totalPendingPayment = -1;
	                DialogFragment dialog = MyAlertDialogFragment.newInstance(
	                		PaymentFragment.this,
	                        3,
	                        MyAlertDialogFragment.ARG_DIALOG_ERROR,
	                        getString(R.string.stencil__dialog_Error),
	                        getString(R.string.stencil__confirmation_order_payment_error_message_cash),
	                        getString(android.R.string.ok),
	                        null,
	                        null
	                	);
	                showDialogOnTop(dialog);
				
				}        
            }
        });
		
		creditAmountTitle = (TextView) view.findViewById(R.id.cashcarry__enroll_credit_amount_title);
		cashcarryEnrollCreditAmountPopup = (PopupEditText) view.findViewById(R.id.cashcarry__enroll_credit_amount_popup);

		// The credit amount title and field stay hidden, and only the cash field feeds the pending
		// amount.
		creditAmountTitle.setVisibility(View.GONE);
		cashcarryEnrollCreditAmountPopup.setVisibility(View.GONE);
		cashcarryPaymentPending = (TextView) view.findViewById(R.id.cashcarry__payment_pending);
		pager = (ViewPager) view.findViewById(R.id.pager);
		// The field is created here, so onResume can use it only after the view exists.
		enm = new EnrollNavegationManager(getActivity());
		String title = enm.getFragmentTitle(this);
		String next = getResources().getString(R.string.stencil__payment_done);
        ActionBarCustomizationUtil.makeActionBar(title, next, 0,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						boolean acceptMultiCards = getResources().getBoolean(R.bool.CC_PAYMENT_MULTI_CARDS);
						// Submits only when pending is exactly 0, that is, when the cash equals
						// the total. With CC_PAYMENT_MULTI_CARDS set, any card number of INVALID
						// type stops the submit without a message. Pending is -1 or at least 0,
						// because an amount is computed only when the cash is at most the total.
						if (totalPendingPayment == 0) {
							if (acceptMultiCards) {
								if (validateCard()) {
									MessengerTask.execute(getActivity(),
											PaymentFragment.this,
											getSubmitEnroll(), "CCSubmitEnroll");
								}
							} else {
								MessengerTask.execute(getActivity(),
										PaymentFragment.this,
										getSubmitEnroll(), "CCSubmitEnroll");
							}
						}
						else if (totalPendingPayment > 0 || totalPendingPayment == -1) {
				                DialogFragment dialog = MyAlertDialogFragment.newInstance(
				                		PaymentFragment.this,
				                        3,
				                        MyAlertDialogFragment.ARG_DIALOG_ERROR,
				                        getString(R.string.stencil__dialog_Error),
				                        getString(R.string.cash_carry_pending_payment_message),
				                        getString(android.R.string.ok),
				                        null,
				                        null
				                	);
				                showDialogOnTop(dialog);
						}
					}
				}, getString(R.string.stencil__back), 0, new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (ActionBarCustomizationUtil
								.isActionBarShowing(getActivity())) {
							ActionBarCustomizationUtil
									.hideActionBar(getActivity());
						}
						// send to the previous screen
						getFragmentManager().popBackStack();
					}
				}, getActivity());		
		// The card pages use the child fragment manager because they live inside this fragment,
		// and the indicator follows the same pager.
		mCardInfoAdapter = new CardInfoAdapter(getChildFragmentManager(), pager, CardInfoAdapter.FLOW_ENROLL);
		CirclePageIndicator titleIndicator = (CirclePageIndicator) view.findViewById(R.id.cashcarry__fragment_cards_indicators);
		titleIndicator.setViewPager(pager);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Reloaded on every resume so the latest stored enrollment is used. Resetting
		// dresultOrigin here does not recompute totalPendingPayment, which changes only when the
		// cash text changes.
		mEnrollPojo = gson.fromJson(enm.getJsonData(),
				EnrollPojo.class);	
		mTotalsHelper.mTotals = mEnrollPojo.totals;	
		mTotalsHelper.updateTotals(TotalsHelper.ENROLL);
		dresultOrigin = mTotalsHelper.mTotals.total;
		String sresult = getString(R.string.cash_carry_pending_payment,mTotalsHelper.mTotals.total);
		cashcarryPaymentPending.setText(sresult);
		
		// The card pager gets the full total, not the pending amount.
		mCardInfoAdapter.setTotalAmount(mTotalsHelper.mTotals.total);
	}
	
	/**
	 * Returns false at the first card whose number CreditCardUtils reports as INVALID. An empty
	 * card list passes.
	 */
	private boolean validateCard() {
        boolean valid = true;
        for (Card card: mCardInfoAdapter.getCards()) {
    		CreditCardUtils.CardType cardType = CreditCardUtils.getCardType(card.Number);
    		if (cardType == CreditCardUtils.CardType.INVALID) {
    			valid = false;
    			break;
    		}            	
        }
        return valid;
	}

	@Override
	public void onPositiveClick(int requestCode) {
		// Only request code 2, the success dialog, acts: it re-enables drawer navigation and
		// restarts the flow.
		switch (requestCode) {
		// enrollment succeeded: restart the flow
		case 2:
			mDrawerItemClickListener.setNavigationAllowed(true);
			goInitialFragment();

			break;
		default:
			break;
		}
	}

	@Override
	public void onNegativeClick(int requestCode) {
	}

	@Override
	public void onHelpClick(int requestCode) {
	}
	
	public void goInitialFragment() {
		// Asks the navigation manager for the fragment that follows null, clears the stored JSON
		// to an empty object so the next run starts blank, and reuses the same arguments.
		Fragment fragment = enm.next(null);
		enm.setJsonData("{}");
		fragment.setArguments(getArguments());
		((WSHMainActivity) getActivity()).addFragment(fragment);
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
	public void onResponse(String action, String response) {
		// Every action is handled here without checking its name. The only action this fragment
		// sends is CCSubmitEnroll.
		proccessSubmitEnroll(response);
	}

	@Override
	public void onError(String action, Exception e) {
	}
	
	private void proccessSubmitEnroll(String response) {
		// Checks run in this order: no reply, consultant error, payment error, transaction error.
		// Each later check runs only if none was found earlier, so the first error wins. A
		// transaction ErrorCode that is an empty string counts as success.
		SubmitEnroll respSubmitEnroll = gson.fromJson(response, SubmitEnroll.class);
		boolean error = respSubmitEnroll == null;
		com.nordenia.partyplanning.core.entity.Error msgError = null;
		if (error) {
			msgError = new com.nordenia.partyplanning.core.entity.Error();
			msgError.ErrorCode = getString(R.string.stencil__dialog_error_iep_code_11000);
			msgError.Message = getString(R.string.stencil__dialog_error_iep_message_11000);
		} else if(!error && respSubmitEnroll.Consultant != null && respSubmitEnroll.Consultant.ResponseStatus != null && respSubmitEnroll.Consultant.ResponseStatus.ErrorCode != null) {
			error = true;
			msgError = new com.nordenia.partyplanning.core.entity.Error();
			msgError.ErrorCode = respSubmitEnroll.Consultant.ResponseStatus.ErrorCode;
			msgError.Message = respSubmitEnroll.Consultant.ResponseStatus.Message;				
		}
		if (!error && respSubmitEnroll.Payment != null && respSubmitEnroll.Payment.ResponseStatus != null && respSubmitEnroll.Payment.ResponseStatus.ErrorCode != null) {
			error = true;
			msgError = new com.nordenia.partyplanning.core.entity.Error();
			msgError.ErrorCode = respSubmitEnroll.Payment.ResponseStatus.ErrorCode;
			msgError.Message = respSubmitEnroll.Payment.ResponseStatus.Message;				
		}
		if (!error && respSubmitEnroll.TransactionStatus != null && respSubmitEnroll.TransactionStatus.ErrorCode != null && !respSubmitEnroll.TransactionStatus.ErrorCode.equals("")) {
			error = true;
			msgError = new com.nordenia.partyplanning.core.entity.Error();
			msgError.ErrorCode = respSubmitEnroll.TransactionStatus.ErrorCode;
			msgError.Message = respSubmitEnroll.TransactionStatus.Message;				
		}
		if (!error) {
			// On success the Session preference TO_NB_INFO is reset to an empty JSON object before
			// the dialog with the new EnrolleeID appears. commit writes synchronously.
			SharedPreferences preferences = getActivity().getSharedPreferences("Session", Context.MODE_PRIVATE);
			preferences.edit().putString("TO_NB_INFO", "{}").commit();
			
			// Request code 2 ties this dialog to the restart branch in onPositiveClick.
			DialogFragment dialog = MyAlertDialogFragment.newInstance(
					this,
					2,
					MyAlertDialogFragment.ARG_DIALOG_SUCCESSFUL,
					getString(R.string.stencil__enroll_enrollment),
					getString(R.string.stencil__enroll_success, respSubmitEnroll.Consultant.EnrolleeID),
					getString(android.R.string.ok),
					null, null);
			showDialogOnTop(dialog);
		} else {
	        String margs = getString(R.string.stencil__dialog_alert_title);
	        DialogFragment dialog =  MyAlertDialogFragment.newInstance(msgError, margs, getString(android.R.string.ok));
	        showDialogOnTop(dialog);
		}
	}	

	private String getSubmitEnroll() {
		// The current member ID becomes the CorporateID of the payment, the consultant and the
		// initial order.
		String CorporateID = Utils.getCurrentMemberId(getActivity(), mobileLibraryManager);
		if (mEnrollPojo.submitEnroll.Payment == null) {
			mEnrollPojo.submitEnroll.Payment = new Payment();
		}
		if (mEnrollPojo.submitEnroll.Payment.Cash == null) {
			mEnrollPojo.submitEnroll.Payment.Cash = new Cash();			
		}
		mEnrollPojo.submitEnroll.Payment.Cards = mCardInfoAdapter.getCards();
        // A blank or non-numeric cash text leaves Cash.Amount at whatever it held, because the
        // exception is ignored. CorporateID is set before the parse, so it is kept either way.
        try {
        	mEnrollPojo.submitEnroll.Payment.CorporateID = CorporateID;
        	mEnrollPojo.submitEnroll.Payment.Cash.Amount = Double.parseDouble(cashcarryEnrollCashAmountPopup.getText().toString());
		} catch (Exception e) {
		}
		
		mEnrollPojo.submitEnroll.Consultant.CorporateID = CorporateID;
		mEnrollPojo.submitEnroll.Consultant.AcceptConditions = true;
		mEnrollPojo.submitEnroll.Consultant.DeviceType = "ANDROID";
		mEnrollPojo.submitEnroll.Consultant.SubscriptionType = "None";
		mEnrollPojo.submitEnroll.Consultant.MemberType = "Customer";
		
		
		// InitialOrder must already exist in the stored enrollment. Contact details and both
		// addresses are copied from the consultant.
		mEnrollPojo.submitEnroll.InitialOrder.CorporateID = CorporateID;
		mEnrollPojo.submitEnroll.InitialOrder.Email = mEnrollPojo.submitEnroll.Consultant.Email;
		mEnrollPojo.submitEnroll.InitialOrder.Phone = mEnrollPojo.submitEnroll.Consultant.Phone;
		mEnrollPojo.submitEnroll.InitialOrder.BillingAddress = mEnrollPojo.submitEnroll.Consultant.BillAddress;
		mEnrollPojo.submitEnroll.InitialOrder.ShippingAddress = mEnrollPojo.submitEnroll.Consultant.ShipAddress;
		mEnrollPojo.submitEnroll.InitialOrder.PriceType = "Customer";
		mEnrollPojo.submitEnroll.InitialOrder.OrderType = "Order";
		
		
		// Only submitEnroll is sent, and its OrderTotal reuses the initial-order totals saved with
		// the enrollment.
		mEnrollPojo.submitEnroll.OrderTotal = mEnrollPojo.totals.initialOrderTotals;
		return gson.toJson(mEnrollPojo.submitEnroll);
	}	
}
