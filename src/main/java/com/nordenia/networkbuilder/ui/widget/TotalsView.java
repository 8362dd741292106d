/*
 * Android compound view that inflates a totals panel and fills it with formatted money and point
 * values for one of several order flows. A caller may first register listeners and the anonymous
 * flag, then calls the public setTotals with a Totals object and a flow. That method shows or
 * hides table rows for the flow and passes the matching OrderTotal to a private overload that
 * writes the text. A flow set as a layout attribute overrides the flow passed in. The close button
 * slides the view out; when the animation ends, the view notifies the stored click listener, hides
 * itself and calls the close listener.
 */
package com.nordenia.networkbuilder.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.nordenia.networkbuilder.core.common.entity.OrderTotal;
import com.nordenia.networkbuilder.core.enroll.entity.Totals;
import com.nordenia.networkbuilder.util.TotalsHelper;
import com.nordenia.stencil.lib.R;

import java.text.NumberFormat;
import java.util.Locale;

public class TotalsView extends LinearLayout implements View.OnClickListener {
	// ui elements
    private LinearLayout ioLayout; // initial order details layout
    /**
     * Initial order (ENROLL flow) value views, filled only by the ENROLL branch of the private
     * setTotals.
     */
    private TextView ioSubtotal;
    private TextView ioTaxesTitle;
    private TextView ioTaxes;
    private TextView ioShipping;
    private TextView ioShippingTaxesTitle;
    private TextView ioShippingTaxes;
    private TextView ioPvTotal;
    private TextView ioTotal;
    
    /**
     * Values for the AUTOSHIP flow, written by the final else branch of the private setTotals.
     */
    private TextView asSubtotal; // autoship order details
    private TextView asTaxesTitle;
    private TextView asTaxes;
    private TextView asShipping;
    private TextView asShippingTaxesTitle;
    private TextView asShippingTaxes;
    private TextView asPvTotal;
    private TextView asTotal;
    
    /**
     * Value views shared by the ORDER, ORDER_PUBLIC, PARTIAL_PAYMENT, PARTY and PARTY_CLOSING
     * flows; each flow writes only the subset it uses.
     */
    private TextView odSubTotal;
    private TextView odDiscount;
    private TextView odTaxesTitle;
    private TextView odTaxes;
    private TextView odShipping;
    private TextView odTotal;
    private TextView odPartyCredit;
    private TextView odDonations;
    private TextView odCreditPartial;
    private TextView odPaymentPartial;
    private TextView odBalancePartial;
    private TextView odTotalPV;
    private TextView odGiveBack;
	/**
	 * Row containers whose visibility the public setTotals sets per flow. Any row a branch does
	 * not mention keeps whatever visibility it had from the layout or from an earlier call.
	 */
	private TableRow tableRow2;
	private TableRow tableRow3;
	private TableRow tableRow4;
	private TableRow tableRow5;
	private TableRow tableRow6;
	private TableRow tableRow7;
	private TableRow tableRow8;
	private TableRow tableRow9;
	private TableRow tableRow10;
	private TableRow tableRow11;
	private TableRow tableRow12;
	private TableRow tableRow13;
	private TableRow tableRow14;
	private TableRow tableRow15;
    private TableRow tableRow16;
    private TableRow tableRow17;
    private TableRow tableRow18;
    private TableRow tableRow19;
    private TableRow tableRow20;
    private TableRow tableRow21;
    private TableRow tableRow22;
    private TableRow tableRow23;
    private TableRow tableRow24;
    private TableRow tableRow25;
    private TableRow tableRow26;
    /**
     * Looked up as a LinearLayout rather than a TableRow; showGiveBack makes it visible, and
     * setTotals hides it for every flow except PARTY.
     */
    private LinearLayout tableRow27;
    private TableRow tableRowOrderTotalPV;
	/**
	 * Disabled by the PARTY and PARTY_CLOSING flows when no donations listener is set, and by
	 * disableDonationsButton; no shown code enables it again.
	 */
	private TextView mBtnDonations;
	private TextView mLabOrderNumber;
    private TextView mLabOrderStatus;
    /**
     * Slide-down animation started by the close button; its listener finishes the close sequence.
     */
    private Animation slideOut;
    /**
     * Holds the listener given to the overridden setOnClickListener; initView stores this view
     * here, and a caller's listener replaces it.
     */
    private OnClickListener onClickListener;
    /**
     * Kept from the constructor and used for string lookups in the private setTotals.
     */
    private Context ctx;
    /**
     * Flow read from the layout attribute, or -1 when the attribute is absent. A positive value
     * overrides the flow argument of setTotals.
     */
    private int wizardFlow;
    /**
     * Chooses which boolean resource decides the donations row in the PARTY and PARTY_CLOSING
     * flows, so it must be set before setTotals.
     */
    protected boolean isAnonymous = false;
    /**
     * Public, non-final copies of the TotalsHelper flow codes, compared with the flow argument in
     * both setTotals overloads.
     */
    public static int AUTOSHIP = TotalsHelper.AUTOSHIP;
    public static int ENROLL = TotalsHelper.ENROLL;
    public static int ORDER = TotalsHelper.ORDER;
    public static int PARTIAL_PAYMENT = TotalsHelper.PARTIAL_PAYMENT;
    public static int ORDER_PUBLIC = TotalsHelper.ORDER_PUBLIC;
    public static int PARTY = TotalsHelper.PARTY;
    public static int PARTY_CLOSING = TotalsHelper.PARTY_CLOSING;

	/**
	 * Besides receiving the donations click, its presence decides whether the PARTY and
	 * PARTY_CLOSING flows leave the donations button enabled.
	 */
	private OnDonationsClickListener mOnDonationsClickListener;
	/**
	 * Called with onClose after the slide-out animation ends and the view is set to GONE.
	 */
	private TotalsViewListener mTotalsViewListener;

	/**
	 * Both constructors keep the context and run initView, so every instance inflated from XML is
	 * built the same way.
	 */
	public TotalsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		ctx = context;
		initView(context, attrs);
	}

	public TotalsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		ctx = context;
		initView(context, attrs);
	}
	
	/**
	 * Overrides the View method without calling super, so the listener is only stored, not
	 * registered with the platform. It is later invoked from the end of the slide-out animation,
	 * not on a tap of the view itself.
	 */
	public void setOnClickListener(OnClickListener l){
	    onClickListener = l;
	}

	/**
	 * Inflates the panel into this view, reads the optional flow attribute, and, outside the
	 * layout editor, looks up every child view and builds the close animation. In edit mode the
	 * child fields and slideOut stay null.
	 */
	private void initView(Context context, AttributeSet attrs) {
		inflate(context, R.layout.networkbuilder__view_enroll_totals, this);
		setOrientation(LinearLayout.VERTICAL);

		final TypedArray a = getContext().obtainStyledAttributes(attrs,
				R.styleable.TotalsView); // look for custom attributes

		// The default of -1 means no override, because setTotals only applies wizardFlow when it
		// is greater than 0.
		wizardFlow = -1;
		// getIndexCount covers only the attributes actually set in the layout, so the loop skips
		// attributes that were left out.
		int N = a.getIndexCount(); // check the attrs set in the layout
		for (int i = 0; i < N; ++i) {
			int attr = a.getIndex(i);
			if (attr == R.styleable.TotalsView_Flow) {
			    wizardFlow = a.getInt(attr, -1);
			}
		}
		// The TypedArray is released only after all reads, because it cannot be used after
		// recycle.
		a.recycle(); // free the typed array

		// The layout editor skips the lookups and the animation setup, so only a running app has
		// the fields that setTotals and onClick use.
		if (!isInEditMode()) {
			Button closeBtn = (Button) findViewById(R.id.networkbuilder__totals_close_button);
			closeBtn.setOnClickListener(this);
			
			mBtnDonations = (TextView)findViewById(R.id.btn_donations);
			mBtnDonations.setOnClickListener(this);
			
			mLabOrderNumber = (TextView)findViewById(R.id.stencil__lab_order_number);
			mLabOrderStatus = (TextView)findViewById(R.id.stencil__lab_order_status);

			// The casts require each id to be a TableRow in the inflated layout, except
			// tableRow27, which is cast to LinearLayout below.
			tableRow2 = (TableRow) findViewById(R.id.tableRow2);
			tableRow3 = (TableRow) findViewById(R.id.tableRow3);
			tableRow4 = (TableRow) findViewById(R.id.tableRow4);
			tableRow5 = (TableRow) findViewById(R.id.tableRow5);
			tableRow6 = (TableRow) findViewById(R.id.tableRow6);
			tableRow7 = (TableRow) findViewById(R.id.tableRow7);
			tableRow8 = (TableRow) findViewById(R.id.tableRow8);
			tableRow9 = (TableRow) findViewById(R.id.tableRow9);
			tableRow10 = (TableRow) findViewById(R.id.tableRow10);
			tableRow11 = (TableRow) findViewById(R.id.tableRow11);
			tableRow12 = (TableRow) findViewById(R.id.tableRow12);
            tableRow13 = (TableRow) findViewById(R.id.tableRow13);
            tableRow14 = (TableRow) findViewById(R.id.tableRow14);
            tableRow15 = (TableRow) findViewById(R.id.tableRow15);
            tableRow16 = (TableRow) findViewById(R.id.tableRow16);
            tableRow17 = (TableRow) findViewById(R.id.tableRow17);
            tableRow18 = (TableRow) findViewById(R.id.tableRow18);
            tableRow19 = (TableRow) findViewById(R.id.tableRow19);
            tableRow20 = (TableRow) findViewById(R.id.tableRow20);
            tableRow21 = (TableRow) findViewById(R.id.tableRow21);
            tableRow22 = (TableRow) findViewById(R.id.tableRow22);
            tableRow23 = (TableRow) findViewById(R.id.tableRow23);
            tableRow24 = (TableRow) findViewById(R.id.tableRow24);
            tableRow25 = (TableRow) findViewById(R.id.tableRow25);
            tableRow26 = (TableRow) findViewById(R.id.tableRow26);
            tableRow27 = (LinearLayout) findViewById(R.id.tableRow27);
            tableRowOrderTotalPV = (TableRow) findViewById(R.id.tableRowOrderTotalPV);

            ioSubtotal = (TextView) findViewById(R.id.networkbuilder__initialorder_totals_subtotal);
            ioTaxesTitle = (TextView) findViewById(R.id.networkbuilder__initial_enroll_totals_taxes_title);
            ioTaxes = (TextView) findViewById(R.id.networkbuilder__initialorder_totals_taxes);
            ioShipping = (TextView) findViewById(R.id.networkbuilder__initialorder_totals_shipping);
            ioShippingTaxesTitle = (TextView) findViewById(R.id.networkbuilder__initial_enroll_totals_sh_taxes_title);
            ioShippingTaxes = (TextView) findViewById(R.id.networkbuilder__initialorder_totals_sh_taxes);
            ioPvTotal = (TextView) findViewById(R.id.networkbuilder__initialorder_totals_pv);
            ioTotal = (TextView) findViewById(R.id.networkbuilder__initialorder_totals_total);
            
            asSubtotal = (TextView) findViewById(R.id.networkbuilder__autoship_totals_subtotal);
            asTaxesTitle = (TextView) findViewById(R.id.networkbuilder__autoship_enroll_totals_taxes_title);
            asTaxes = (TextView) findViewById(R.id.networkbuilder__autoship_totals_taxes);
            asShipping = (TextView) findViewById(R.id.networkbuilder__autoship_totals_shipping);
            asShippingTaxesTitle = (TextView) findViewById(R.id.networkbuilder__autoship_enroll_totals_sh_taxes_title);
            asShippingTaxes = (TextView) findViewById(R.id.networkbuilder__autoship_totals_sh_taxes);
            asPvTotal = (TextView) findViewById(R.id.networkbuilder__autoship_totals_pv);
            asTotal = (TextView) findViewById(R.id.networkbuilder__autoship_totals_total);

			odSubTotal = (TextView) findViewById(R.id.networkbuilder__order_subtotal);
			odDiscount = (TextView) findViewById(R.id.networkbuilder__order_discount);
			odTaxesTitle = (TextView) findViewById(R.id.networkbuilder__order_taxes_title);
			odTaxes = (TextView) findViewById(R.id.networkbuilder__order_taxes);
			odShipping = (TextView) findViewById(R.id.networkbuilder__order_shipping);
			odTotal = (TextView) findViewById(R.id.networkbuilder__order_total);
			odDonations = (TextView) findViewById(R.id.networkbuilder__order_donations);
			odPartyCredit = (TextView) findViewById(R.id.partyplanning__party_credit);
			odCreditPartial = (TextView) findViewById(R.id.cashcarry_credit_order_total);
			odPaymentPartial = (TextView) findViewById(R.id.cashcarry_payment_order_total);
			odBalancePartial = (TextView) findViewById(R.id.cashcarry_balance_order_total);
			odGiveBack  = (TextView) findViewById(R.id.cashcarry_giveback_total);
			odTotalPV = (TextView) findViewById(R.id.networkbuilder__order_total_pv);
			

            // The listener does the close work in onAnimationEnd, so the view stays visible while
            // it slides and disappears only when the slide finishes.
            slideOut = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_down);
            slideOut.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationEnd(Animation animation) {
                    if(onClickListener!=null) {
                        // Passes whatever child has focus, which can be null; with the default set
                        // in initView this reaches this view's onClick, where a null view is
                        // ignored.
                        onClickListener.onClick(getFocusedChild());
                    }
                    // The view is hidden before onClose runs, so a close listener already sees it
                    // as GONE.
                    TotalsView.this.setVisibility(View.GONE);
                    if(mTotalsViewListener != null)
                        mTotalsViewListener.onClose();
                }
                @Override
                public void onAnimationRepeat(Animation animation) {
                }
                @Override
                public void onAnimationStart(Animation animation) {
                }
            });
		}
		// Because of the override above, this only stores this view as the listener used at the
		// end of the close animation.
		this.setOnClickListener(this);
	}

	/**
	 * Chooses row visibility for the effective flow and delegates the text to the private
	 * overload. Example: if the layout sets the flow attribute to ENROLL and the caller passes
	 * ORDER, the ENROLL branch runs. A null Totals changes nothing, and a flow that matches no
	 * branch also changes nothing.
	 */
	public void setTotals(Totals totalsInput, int flow) {
	    if (wizardFlow > 0) {
	        flow = wizardFlow;
	    }
	    // This check runs before the null test on totalsInput, so a flow below 1 throws even when
	    // there is nothing to show.
	    if (flow < 1) {
	        throw new RuntimeException("Flow must be > 0");
	    }
		// Each branch reads a field of totalsInput; only AUTOSHIP uses autoshipOrderTotals, and
		// all other flows use initialOrderTotals.
		if (totalsInput != null) {
			// Shows rows 2 to 5 and 8 and hides 6, 7 and 16 to 27. Rows 9 to 15 are hidden only
			// when a cashCarry or partyPlanning resource flag is set.
			if (flow == ENROLL) {
				tableRow2.setVisibility(View.VISIBLE);
				tableRow3.setVisibility(View.VISIBLE);
				tableRow4.setVisibility(View.VISIBLE);
				tableRow5.setVisibility(View.VISIBLE);
				tableRow6.setVisibility(View.GONE);
				tableRow7.setVisibility(View.GONE);
				tableRow8.setVisibility(View.VISIBLE);
				// Both flags are boolean resources, so the result depends on the resource
				// configuration the app is built with.
				boolean hasCashCarry = getResources().getBoolean(
						R.bool.cashCarry);
				boolean hasPP = getResources().getBoolean(
						R.bool.partyPlanning);
				if (hasCashCarry || hasPP) {
					tableRow9.setVisibility(View.GONE);
					tableRow10.setVisibility(View.GONE);
					tableRow11.setVisibility(View.GONE);
					tableRow12.setVisibility(View.GONE);
					tableRow13.setVisibility(View.GONE);
					tableRow14.setVisibility(View.GONE);
					tableRow15.setVisibility(View.GONE);
				}
				tableRow16.setVisibility(View.GONE);
				tableRow17.setVisibility(View.GONE);
				tableRow18.setVisibility(View.GONE);
				tableRow19.setVisibility(View.GONE);
				tableRow20.setVisibility(View.GONE);
				tableRow21.setVisibility(View.GONE);
				tableRow22.setVisibility(View.GONE);
				tableRow23.setVisibility(View.GONE);
				tableRow24.setVisibility(View.GONE);
				tableRow25.setVisibility(View.GONE);
				tableRow26.setVisibility(View.GONE);
				tableRow27.setVisibility(View.GONE);
				// Calls the private overload; Java chooses it over this method because the
				// argument has the static type OrderTotal.
				setTotals(totalsInput.initialOrderTotals, flow);
			} else if (flow == AUTOSHIP) {
			    // Hides rows 2 to 8 and 21 to 27 but does not touch 9 to 20, which keep their
			    // layout or earlier visibility.
			    tableRow2.setVisibility(View.GONE);
                tableRow3.setVisibility(View.GONE);
                tableRow4.setVisibility(View.GONE);
                tableRow5.setVisibility(View.GONE);
                tableRow6.setVisibility(View.GONE);
                tableRow7.setVisibility(View.GONE);
                tableRow8.setVisibility(View.GONE);
                
                tableRow21.setVisibility(View.GONE);
                tableRow22.setVisibility(View.GONE);
                tableRow23.setVisibility(View.GONE);
                tableRow24.setVisibility(View.GONE);
                tableRow25.setVisibility(View.GONE);
                tableRow26.setVisibility(View.GONE);
                tableRow27.setVisibility(View.GONE);
                // The only branch that reads autoshipOrderTotals.
                setTotals(totalsInput.autoshipOrderTotals, flow);
            } else if (flow == ORDER) {
			    // Hides rows 2 to 15, 21 to 25 and 27, and leaves row 26 and rows 16 to 20
			    // untouched.
			    tableRow2.setVisibility(View.GONE);
                tableRow3.setVisibility(View.GONE);
                tableRow4.setVisibility(View.GONE);
                tableRow5.setVisibility(View.GONE);
                tableRow6.setVisibility(View.GONE);
                tableRow7.setVisibility(View.GONE);
                tableRow8.setVisibility(View.GONE);
                tableRow9.setVisibility(View.GONE);
                tableRow10.setVisibility(View.GONE);
                tableRow11.setVisibility(View.GONE);
                tableRow12.setVisibility(View.GONE);
                tableRow13.setVisibility(View.GONE);
                tableRow14.setVisibility(View.GONE);
                tableRow15.setVisibility(View.GONE);
                
                tableRow21.setVisibility(View.GONE);
                tableRow22.setVisibility(View.GONE);
                tableRow23.setVisibility(View.GONE);
                tableRow24.setVisibility(View.GONE);
                tableRow25.setVisibility(View.GONE);
                tableRow27.setVisibility(View.GONE);
                // Writes the subtotal, tax title, taxes, shipping, discount and total views
                // through the ORDER branch of the private overload.
                setTotals(totalsInput.initialOrderTotals, flow);
            } else if (flow == ORDER_PUBLIC) {
                // Like ORDER, but also hides rows 17 and 26, and it sets the order status label
                // before the totals are written.
                tableRow2.setVisibility(View.GONE);
                tableRow3.setVisibility(View.GONE);
                tableRow4.setVisibility(View.GONE);
                tableRow5.setVisibility(View.GONE);
                tableRow6.setVisibility(View.GONE);
                tableRow7.setVisibility(View.GONE);
                tableRow8.setVisibility(View.GONE);
                tableRow9.setVisibility(View.GONE);
                tableRow10.setVisibility(View.GONE);
                tableRow11.setVisibility(View.GONE);
                tableRow12.setVisibility(View.GONE);
                tableRow13.setVisibility(View.GONE);
                tableRow14.setVisibility(View.GONE);
                tableRow15.setVisibility(View.GONE);
                tableRow17.setVisibility(View.GONE);
                
                tableRow21.setVisibility(View.GONE);
                tableRow22.setVisibility(View.GONE);
                tableRow23.setVisibility(View.GONE);
                tableRow24.setVisibility(View.GONE);
                tableRow25.setVisibility(View.GONE);
                tableRow26.setVisibility(View.GONE);
                tableRow27.setVisibility(View.GONE);
                
                // The status label is optional in the layout, so a missing view skips the status
                // handling.
                if(mLabOrderStatus != null) {
                    // Reads initialOrderTotals without a null check, so this branch expects it to
                    // be present whenever totalsInput is.
                    if(totalsInput.initialOrderTotals.OrderStatus != null) {
                        mLabOrderStatus.setVisibility(View.VISIBLE);
                	    // Compares the status with localized string resources, so it must equal
                	    // the resource text for the current locale. The matched text is then shown
                	    // with its own text and background colors.
                	    if(totalsInput.initialOrderTotals.OrderStatus.equals(getResources().getString(R.string.party_planning_sampler_order_status_empty))) {
                	        mLabOrderStatus.setText(getResources().getString(R.string.party_planning_sampler_order_status_empty));
                	        mLabOrderStatus.setTextColor(getResources().getColor(R.color.white));
                	        mLabOrderStatus.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                	    } else if(totalsInput.initialOrderTotals.OrderStatus.equals(getResources().getString(R.string.party_planning_sampler_order_status_created))) {
                	        mLabOrderStatus.setText(getResources().getString(R.string.party_planning_sampler_order_status_created));
                	        mLabOrderStatus.setTextColor(getResources().getColor(R.color.stencil__sampler_order_submitted));
                	        mLabOrderStatus.setBackgroundColor(getResources().getColor(R.color.stencil__bg_sampler_order_submitted));
                	    } else if(totalsInput.initialOrderTotals.OrderStatus.equals(getResources().getString(R.string.party_planning_sampler_order_status_shipped))) {
                            mLabOrderStatus.setText(getResources().getString(R.string.party_planning_sampler_order_status_shipped));
                            mLabOrderStatus.setTextColor(getResources().getColor(R.color.stencil__sampler_order_shipped));
                            mLabOrderStatus.setBackgroundColor(getResources().getColor(R.color.stencil__bg_sampler_order_shipped));
                        } else {
                            // Any non-null status that matches none of the three strings above is
                            // shown with the voided text.
                            mLabOrderStatus.setText(getResources().getString(R.string.party_planning_sampler_order_status_voided));
                            mLabOrderStatus.setTextColor(getResources().getColor(R.color.white));
                            mLabOrderStatus.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                        }
                    } else {
                        // A null status hides the label instead of leaving stale text.
                        mLabOrderStatus.setVisibility(View.GONE);
                    }
                }
                // Fills the subtotal, taxes, shipping and total views; the ORDER_PUBLIC branch of
                // the private overload leaves the tax title and discount untouched.
                setTotals(totalsInput.initialOrderTotals, flow);
            } else if (flow == PARTIAL_PAYMENT) {
                // Hides rows 2 to 20 and 24 to 27, so among the numbered rows only 21 to 23 keep
                // their visibility.
                tableRow2.setVisibility(View.GONE);
                tableRow3.setVisibility(View.GONE);
                tableRow4.setVisibility(View.GONE);
                tableRow5.setVisibility(View.GONE);
                tableRow6.setVisibility(View.GONE);
                tableRow7.setVisibility(View.GONE);
                tableRow8.setVisibility(View.GONE);
                tableRow9.setVisibility(View.GONE);
                tableRow10.setVisibility(View.GONE);
                tableRow11.setVisibility(View.GONE);
                tableRow12.setVisibility(View.GONE);
                tableRow13.setVisibility(View.GONE);
                tableRow14.setVisibility(View.GONE);
                tableRow15.setVisibility(View.GONE);
                tableRow16.setVisibility(View.GONE);
                tableRow17.setVisibility(View.GONE);
                tableRow18.setVisibility(View.GONE);
                tableRow19.setVisibility(View.GONE);
                tableRow20.setVisibility(View.GONE);
                
                // Rows 21 to 23 are not touched, so they show the credit, payment and balance
                // values only if they are visible in the layout.
                tableRow24.setVisibility(View.GONE);
                tableRow25.setVisibility(View.GONE);
                tableRow26.setVisibility(View.GONE);
                tableRow27.setVisibility(View.GONE);
                // Only the credit, payment and balance views are written for this flow.
                setTotals(totalsInput.initialOrderTotals, flow);
            } else if (flow == PARTY) {
			    // Hides rows 2 to 15, 21 to 23, 25 and 26. Unlike the other non-enroll flows, it
			    // leaves row 27 as it is, so a give-back row shown earlier stays visible.
			    tableRow2.setVisibility(View.GONE);
                tableRow3.setVisibility(View.GONE);
                tableRow4.setVisibility(View.GONE);
                tableRow5.setVisibility(View.GONE);
                tableRow6.setVisibility(View.GONE);
                tableRow7.setVisibility(View.GONE);
                tableRow8.setVisibility(View.GONE);
                tableRow9.setVisibility(View.GONE);
                tableRow10.setVisibility(View.GONE);
                tableRow11.setVisibility(View.GONE);
                tableRow12.setVisibility(View.GONE);
                tableRow13.setVisibility(View.GONE);
                tableRow14.setVisibility(View.GONE);
                tableRow15.setVisibility(View.GONE);
                
                // Row 24 is not hidden here; the checks below may hide it.
                tableRow21.setVisibility(View.GONE);
                tableRow22.setVisibility(View.GONE);
                tableRow23.setVisibility(View.GONE);
                tableRow25.setVisibility(View.GONE);
                tableRow26.setVisibility(View.GONE);
                // Row 24 can only be hidden, never shown, here; when the resource flags allow it,
                // it keeps its earlier visibility.
                boolean hasShopFactor = getResources().getBoolean(R.bool.hasShopFactor);
                //SF Specifics, set visibility of Donations row
                if(isAnonymous && hasShopFactor){
                	// This flag applies only when the user is anonymous and the shop-factor flag
                	// is set.
                	boolean hideDonationsInShopfactor = getResources().getBoolean(R.bool.SF_HIDE_DONATIONS);
                	if(hideDonationsInShopfactor){
                		tableRow24.setVisibility(View.GONE);
                	}
                }else{
                	// Every other combination of the anonymous flag and the shop-factor flag uses
                	// this flag.
                	boolean hideDonations = getResources().getBoolean(R.bool.PP_HIDE_DONATIONS);
                	if (hideDonations) {
                      tableRow24.setVisibility(View.GONE);
                    }
                }
                // The listener must be set before setTotals, or the button is disabled here.
                if(mOnDonationsClickListener == null){
                	mBtnDonations.setEnabled(false);
                }
                // The order number label is optional in the layout; when present, it is made
                // visible even if there is no number to put in it.
                if (mLabOrderNumber != null){
                	mLabOrderNumber.setVisibility(View.VISIBLE);
                	// With a null order number the label keeps its previous text.
                	if(totalsInput.initialOrderTotals.OrderNumber!=null){
                        // Example: an OrderNumber of "1042" produces the label text "Order #1042".
                        String formatOrderNumber = String.format(Locale.getDefault(),"Order #%s", totalsInput.initialOrderTotals.OrderNumber);
                        mLabOrderNumber.setText(formatOrderNumber);
                	}
                }
                // The PARTY branch of the private overload also computes the give-back amount.
                setTotals(totalsInput.initialOrderTotals, flow);
            } else if (flow == PARTY_CLOSING) {
                // Like PARTY, but also hides rows 17 and 27 and leaves 24 and 25 to the checks and
                // layout, and it makes the PV total row visible.
                tableRow2.setVisibility(View.GONE);
                tableRow3.setVisibility(View.GONE);
                tableRow4.setVisibility(View.GONE);
                tableRow5.setVisibility(View.GONE);
                tableRow6.setVisibility(View.GONE);
                tableRow7.setVisibility(View.GONE);
                tableRow8.setVisibility(View.GONE);
                tableRow9.setVisibility(View.GONE);
                tableRow10.setVisibility(View.GONE);
                tableRow11.setVisibility(View.GONE);
                tableRow12.setVisibility(View.GONE);
                tableRow13.setVisibility(View.GONE);
                tableRow14.setVisibility(View.GONE);
                tableRow15.setVisibility(View.GONE);
                tableRow17.setVisibility(View.GONE);
                
                tableRow21.setVisibility(View.GONE);
                tableRow22.setVisibility(View.GONE);
                tableRow23.setVisibility(View.GONE);
                tableRow26.setVisibility(View.GONE);
                tableRow27.setVisibility(View.GONE);
                // The total PV row is shown only by this flow; the other branches do not touch it.
                tableRowOrderTotalPV.setVisibility(View.VISIBLE);
                // Same donations-row rule as the PARTY flow, and it likewise depends on
                // setAnonymousUser being called first.
                boolean hasShopFactor = getResources().getBoolean(R.bool.hasShopFactor);
                //SF Specifics, set visibility of Donations row
                if(isAnonymous && hasShopFactor){
                  boolean hideDonationsInShopfactor = getResources().getBoolean(R.bool.SF_HIDE_DONATIONS);
                  if(hideDonationsInShopfactor){
                    tableRow24.setVisibility(View.GONE);
                  }
                }else{
                  boolean hideDonations = getResources().getBoolean(R.bool.PP_HIDE_DONATIONS);
                  if (hideDonations) {
                    tableRow24.setVisibility(View.GONE);
                  }
                }
                // As in PARTY, the button stays enabled only if a donations listener was set
                // before this call.
                if(mOnDonationsClickListener == null){
                  mBtnDonations.setEnabled(false);
                }
                // Writes the totals, donations, party credit and PV values through the
                // PARTY_CLOSING branch of the private overload.
                setTotals(totalsInput.initialOrderTotals, flow);
            }
		}
	}

	/**
	 * Read only during setTotals, so changing it afterwards has no effect until setTotals runs
	 * again.
	 */
	public void setAnonymousUser(boolean anonymousUser) {
		this.isAnonymous = anonymousUser;
	}

	/**
	 * Disables the button immediately; setTotals only disables it and never enables it again.
	 */
	public void disableDonationsButton() {
		mBtnDonations.setEnabled(false);
	}

    /**
     * Must be called after setTotals, because every flow except PARTY hides row 27 again.
     */
    public void showGiveBack() {
        tableRow27.setVisibility(View.VISIBLE);
    }

	/**
	 * Formats with the default locale's number format, using exactly the given number of decimals
	 * and at least one integer digit. Example in an English locale: 1234.5 with 2 decimals gives
	 * "1,234.50", and 0.5 gives "0.50". With 0 decimals the value is rounded half-even, so 12.5
	 * gives "12" and 12.6 gives "13".
	 */
	private String formatNumber(double d, int decimals) {
		// A new formatter is made on each call, so the shared default instance is never changed.
		NumberFormat formatter = NumberFormat.getNumberInstance();
		formatter.setMaximumFractionDigits(decimals);
		formatter.setMinimumFractionDigits(decimals);
		formatter.setMinimumIntegerDigits(1);
		return formatter.format(d);
	}

	/**
	 * Called once per close, after the slide-out animation ends.
	 */
	public interface TotalsViewListener {
	    public void onClose();
	}
	
	@Override
	public void onClick(View v) {
		// A null view can arrive from the animation end path, which passes getFocusedChild.
		if (v != null) {
			int id = v.getId();
			// Only the close button starts the animation; the rest of the close sequence runs in
			// the animation listener.
			if (id == R.id.networkbuilder__totals_close_button) {
				this.startAnimation(slideOut);
			} else if (id == R.id.btn_donations) {
				// A tap with no listener does nothing, and the PARTY flows also disable the button
				// in that case.
				if(mOnDonationsClickListener != null)
					mOnDonationsClickListener.OnDonationsClick();
			}
		}
	}

	/**
	 * Writes the text views for the given flow, each money value as the currency symbol, a space
	 * and the number with two decimals. A null OrderTotal writes nothing. The final else branch
	 * handles AUTOSHIP and any flow value not matched earlier.
	 */
	private void setTotals(OrderTotal orderTotals, int flow) {
		if (orderTotals != null) {
			// The only flow that puts the tax percentage into the tax title.
			if (flow == ORDER) {
				odSubTotal.setText(ctx.getString(R.string.stencil__currency_symbol)
						+ " " + formatNumber(orderTotals.SubtotalAmount, 2));
				// Example: a TaxPercent of 7.5 is formatted as "7.50" and passed as the format
				// argument of the tax title string.
				odTaxesTitle
						.setText(getResources().getString(
								R.string.myorder_totals_taxes,
								formatNumber((orderTotals.TaxPercent), 2)));
				odTaxes.setText(ctx.getString(R.string.stencil__currency_symbol) + " "
						+ formatNumber(orderTotals.TaxAmount, 2));
				odShipping.setText(ctx.getString(R.string.stencil__currency_symbol) + " "
						+ formatNumber(orderTotals.ShippingCost, 2));
				odDiscount.setText(ctx.getString(R.string.stencil__currency_symbol) + " "
						+ formatNumber(orderTotals.Adjustment, 2));
				odTotal.setText(ctx.getString(R.string.stencil__currency_symbol) + " "
						+ formatNumber(orderTotals.TotalAmount, 2));
			} else if (flow == ORDER_PUBLIC) {
                // Writes four of the order views and leaves the tax title and discount as they
                // were.
                odSubTotal.setText(ctx.getString(R.string.stencil__currency_symbol) + " "
                        + formatNumber(orderTotals.SubtotalAmount, 2));
                odTaxes.setText(ctx.getString(R.string.stencil__currency_symbol) + " "
                        + formatNumber(orderTotals.TaxAmount, 2));
                odShipping.setText(ctx.getString(R.string.stencil__currency_symbol) + " "
                        + formatNumber(orderTotals.ShippingCost, 2));
                odTotal.setText(ctx.getString(R.string.stencil__currency_symbol) + " "
                        + formatNumber(orderTotals.TotalAmount, 2));
            } else if (flow == PARTIAL_PAYMENT) {
                // Shows the balance as the absolute difference. Example: credit 20.00 and cash
                // 50.00 give -30.00, which becomes 30.00.
                double balance = orderTotals.CreditAmount - orderTotals.CashAmount;
                if (balance < 0) {
                    balance = balance * -1;
                }
                // Credit and payment are shown as they are; only the balance is made positive.
                odCreditPartial.setText(ctx.getString(R.string.stencil__currency_symbol) + " "
                        + formatNumber(orderTotals.CreditAmount, 2));
                odPaymentPartial.setText(ctx.getString(R.string.stencil__currency_symbol) + " "
                        + formatNumber(orderTotals.CashAmount, 2));
                odBalancePartial.setText(ctx.getString(R.string.stencil__currency_symbol) + " "
                        + formatNumber(balance, 2));
            } else if (flow == PARTY) {
                // In this flow the discount view shows Discount, while ORDER writes Adjustment to
                // the same view.
                odSubTotal.setText(ctx.getString(R.string.stencil__currency_symbol) + " "
                        + formatNumber(orderTotals.SubtotalAmount, 2));
                odTaxes.setText(ctx.getString(R.string.stencil__currency_symbol) + " "
                        + formatNumber(orderTotals.TaxAmount, 2));
                odShipping.setText(ctx.getString(R.string.stencil__currency_symbol) + " "
                        + formatNumber(orderTotals.ShippingCost, 2));
                odTotal.setText(ctx.getString(R.string.stencil__currency_symbol) + " "
                        + formatNumber(orderTotals.TotalAmount, 2));
                odDonations.setText(ctx.getString(R.string.stencil__currency_symbol) + " "
                        + formatNumber(orderTotals.Donations, 2));
                odDiscount.setText(ctx.getString(R.string.stencil__currency_symbol) + " "
                        + formatNumber(orderTotals.Discount, 2));
                
                // Example: a subtotal of 100.00 and donations of 10.00 give 110.00 * 0.3 = 33.00.
                // The formatted number goes into the give-back format string, which comes after
                // the currency symbol and a space.
                double giveBack = (orderTotals.SubtotalAmount + orderTotals.Donations) * 0.3d;
                odGiveBack.setText(ctx.getString(R.string.stencil__currency_symbol)
                        + " "
                        + ctx.getString(
                                R.string.party_planning_giveback,
                                formatNumber(giveBack, 2)));
            } else if (flow == PARTY_CLOSING) {
                // Shows the Discount value in the party credit view instead of the discount view,
                // and PV without a currency prefix.
                odSubTotal.setText(ctx.getString(R.string.stencil__currency_symbol) + " "
                        + formatNumber(orderTotals.SubtotalAmount, 2));
                odTaxes.setText(ctx.getString(R.string.stencil__currency_symbol) + " "
                        + formatNumber(orderTotals.TaxAmount, 2));
                odShipping.setText(ctx.getString(R.string.stencil__currency_symbol) + " "
                        + formatNumber(orderTotals.ShippingCost, 2));
                odTotal.setText(ctx.getString(R.string.stencil__currency_symbol) + " "
                        + formatNumber(orderTotals.TotalAmount, 2));
                odDonations.setText(ctx.getString(R.string.stencil__currency_symbol) + " "
                        + formatNumber(orderTotals.Donations, 2));
                odPartyCredit.setText(ctx.getString(R.string.stencil__currency_symbol) + " "
                        + formatNumber(orderTotals.Discount, 2));
                // PV is rounded to whole units with 0 decimals, for example 149.6 becomes "150".
                odTotalPV.setText(formatNumber(orderTotals.TotalPV, 0));
            } else if (flow == ENROLL) {
				// ENROLL fills only the initial order views; its tax title views are not written.
				String ioSub = formatNumber(orderTotals.SubtotalAmount, 2);
				ioSubtotal.setText(ctx.getString(R.string.stencil__currency_symbol)
						+ " " + ioSub);
				ioTaxes.setText(ctx.getString(R.string.stencil__currency_symbol) + " "
						+ formatNumber(orderTotals.TaxAmount, 2));
				ioShipping.setText(ctx.getString(R.string.stencil__currency_symbol)
						+ " "
						+ formatNumber(orderTotals.ShippingCost, 2));
				// Shipping tax is shown only in the ENROLL and AUTOSHIP flows.
				ioShippingTaxes.setText(ctx.getString(R.string.stencil__currency_symbol)
				        + " " + formatNumber(orderTotals.ShippingTax, 2));
				// PV uses 0 decimals but keeps the currency prefix in this flow.
				ioPvTotal.setText(ctx.getString(R.string.stencil__currency_symbol) + " "
						+ formatNumber(orderTotals.TotalPV, 0));
				ioTotal.setText(ctx.getString(R.string.stencil__currency_symbol) + " "
						+ formatNumber(orderTotals.TotalAmount, 2));
			} else {
				// autoship
				asSubtotal.setText(ctx.getString(R.string.stencil__currency_symbol) + " "
						+ formatNumber(orderTotals.SubtotalAmount, 2));
				// Uses the tax title string with no format argument, unlike the ORDER flow, which
				// passes the tax percentage.
				asTaxesTitle.setText(getResources().getString(R.string.myorder_totals_taxes));
				asTaxes.setText(ctx.getString(R.string.stencil__currency_symbol) + " "
				        + formatNumber(orderTotals.TaxAmount, 2));
				asShipping.setText(ctx.getString(R.string.stencil__currency_symbol) + " "
				        + formatNumber(orderTotals.ShippingCost, 2));
				asShippingTaxes.setText(ctx.getString(R.string.stencil__currency_symbol)
				        + " " + formatNumber(orderTotals.ShippingTax, 2));
				// As in ENROLL, PV is shown with 0 decimals after the currency symbol.
				asPvTotal.setText(ctx.getString(R.string.stencil__currency_symbol) + " "
				        + formatNumber(orderTotals.TotalPV, 0));
				asTotal.setText(ctx.getString(R.string.stencil__currency_symbol) + " "
				        + formatNumber(orderTotals.TotalAmount, 2));
				
			}
		}
	}

	/**
	 * Returns the listener that onClick and the PARTY flows check.
	 */
	public OnDonationsClickListener getOnDonationsClickListener() {
		return mOnDonationsClickListener;
	}

	/**
	 * Must be called before setTotals in the PARTY flows for the donations button to stay enabled;
	 * a null value leaves taps ignored.
	 */
	public void setOnDonationsClickListener(OnDonationsClickListener mOnDonationsClickListener) {
		this.mOnDonationsClickListener = mOnDonationsClickListener;
	}

	/**
	 * Called from onClick when the donations button is tapped and a listener is set.
	 */
	public interface OnDonationsClickListener {
	    public void OnDonationsClick();
	}
	
	/**
	 * The listener is called once the slide-out animation has finished and the view is GONE.
	 */
	public void setTotalsViewListener(TotalsViewListener listener) {
		this.mTotalsViewListener = listener;
	}
}
