/*
 * Shows an order's money breakdown and offers close and donations actions. Outside a layout
 * editor's preview, initView inflates the layout, looks up every text field and wires the close
 * button. setTotals then writes a Totals object into those fields, formatting each figure with
 * formatNumber and putting the currency symbol before most of them. onClick hides the whole view
 * for the close button and forwards donations taps to the optional listener, which only works once
 * enableDonations has hooked the donations button to this view.
 */
package com.nordenia.networkbuilder.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordenia.networkbuilder.core.enroll.entity.Totals;
import com.nordenia.stencil.lib.R;

import java.text.NumberFormat;

/**
 * This is the custom view which shows the order monetary values calculation. That is, subtotal, taxes, shipping, etc.
 * 
 *
 */
public class MyOrderTotalsView extends LinearLayout implements View.OnClickListener{
	
	//controls		
	private TextView btnDonations;
	private TextView tvSubtotalTotal;
	private TextView tvTaxTitle;
	private TextView tvTax;
	private TextView tvShipping;
	private TextView tvShTaxTitle;
	private TextView tvShTax;
	private TextView tvTotal;
	private TextView tvPv;
	private TextView tvDonations;

	/**
	 * Optional; while it is null, donations taps do nothing.
	 */
	private TotalsView.OnDonationsClickListener onDonationsClickListener;
	public void setOnDonationsClickListener(TotalsView.OnDonationsClickListener onDonationsClickListener){
		this.onDonationsClickListener = onDonationsClickListener;
	}
	
	//resources
	private Context ctx;
	
	public MyOrderTotalsView(Context context) {
		super(context);
		initView(context);
	}
	
	public MyOrderTotalsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.ctx = context;
		initView(context);
	}

	public MyOrderTotalsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.ctx = context;
		initView(context);
	}	
	
	private void initView(Context context){
		inflate(context, R.layout.myorder_totals_view, this);	
		// ctx is also set here, so it is filled even for the one-argument constructor, which does
		// not assign it itself.
		this.ctx = context;
		setOrientation(LinearLayout.VERTICAL);
		
		// No field is looked up in preview mode, so setTotals and enableDonations need a runtime
		// view.
		if(!isInEditMode()){
			//controls
			Button closeBtn = (Button)this.findViewById(R.id.networkbuilder__totals_close_button);
			closeBtn.setOnClickListener(this);		
			this.tvSubtotalTotal = (TextView)findViewById(R.id.networkbuilder__myorder_totals_subtotal);
			this.tvTaxTitle = (TextView)findViewById(R.id.networkbuilder__myorder_totals_taxes_title);
			this.tvTax = (TextView)findViewById(R.id.networkbuilder__myorder_totals_taxes);
			this.tvShipping = (TextView)findViewById(R.id.networkbuilder__myorder_totals_shipping);		
			this.tvShTaxTitle = (TextView)findViewById(R.id.networkbuilder__myorder_totals_sh_taxes_title);
			this.tvShTax = (TextView)findViewById(R.id.networkbuilder__myorder_totals_sh_taxes);		
			this.tvTotal = (TextView)findViewById(R.id.networkbuilder__myorder_totals_total);
			this.tvPv = (TextView)findViewById(R.id.networkbuilder__myorder_totals_pv);
			this.tvDonations = (TextView) findViewById(R.id.networkbuilder__order_donations);
			this.btnDonations = (TextView)findViewById(R.id.btn_donations);
		}
		
		// Registering a click listener makes the panel clickable. Taps on its background then come
		// to onClick, where they match neither id and do nothing, instead of reaching views behind
		// it.
		this.setOnClickListener(this);
	}
	
	/**
	 * The click listener for the donations button is attached only here, so its taps never reach
	 * onClick before this runs; passing false disables the button while keeping the listener.
	 */
	public void enableDonations(boolean donationsEnabled) {
		btnDonations.setEnabled(donationsEnabled);
		btnDonations.setOnClickListener(this);
	}

	public void setTotals(Totals mTotals){
		this.tvSubtotalTotal.setText(ctx.getResources().getString(R.string.stencil__currency_symbol) +" "+ formatNumber(mTotals.subtotal, 2));
		// The tax percent fills the title's format argument with one decimal, so in a locale that
		// uses a dot, 7.5 shows as 7.5 and 8 shows as 8.0.
		this.tvTaxTitle.setText(ctx.getResources().getString(R.string.myorder_totals_taxes, formatNumber(mTotals.initialOrderTotals.TaxPercent, 1)));
		this.tvTax.setText(ctx.getResources().getString(R.string.stencil__currency_symbol) +" "+ formatNumber(mTotals.initialOrderTotals.TaxAmount,2));
		this.tvShipping.setText(ctx.getResources().getString(R.string.stencil__currency_symbol) +" "+ formatNumber(mTotals.initialOrderTotals.ShippingCost,2));
		this.tvShTaxTitle.setText(ctx.getResources().getString(R.string.enroll_totals_sh_taxes, formatNumber(mTotals.initialOrderTotals.ShipTaxPercent, 1)));
		this.tvShTax.setText(ctx.getResources().getString(R.string.stencil__currency_symbol) +" "+ formatNumber(mTotals.initialOrderTotals.ShippingTax,2));
		// PV is shown without a currency symbol and without decimals, so 12.6 shows as 13.
		this.tvPv.setText(formatNumber(mTotals.initialOrderTotals.TotalPV, 0));
		this.tvTotal.setText(ctx.getResources().getString(R.string.stencil__currency_symbol) +" "+ formatNumber(mTotals.initialOrderTotals.TotalAmount,2));
		this.tvDonations.setText(ctx.getResources().getString(R.string.stencil__currency_symbol) +" "+ formatNumber(mTotals.initialOrderTotals.Donations,2));
	}
	
	/**
	 * Builds a new formatter for the default locale on each call. Setting equal minimum and
	 * maximum fraction digits fixes the number of decimals, and one minimum integer digit keeps a
	 * leading zero. In an English locale, (1234.5, 2) gives "1,234.50" and (0.5, 2) gives "0.50".
	 */
	private String formatNumber(double number, int decimals){
		NumberFormat formatter = NumberFormat.getNumberInstance();		
		formatter.setMaximumFractionDigits(decimals);					
		formatter.setMinimumFractionDigits(decimals);
		formatter.setMinimumIntegerDigits(1);
		return formatter.format(number);			
	}
	
	public void onClick(View v) {
		int vId = v.getId();
		if (vId == R.id.networkbuilder__totals_close_button) {
			this.setVisibility(View.GONE);
		} else if (vId == R.id.btn_donations) {
			if(this.onDonationsClickListener!=null)
				this.onDonationsClickListener.OnDonationsClick();
		}
	}
}
