/*
 * Holds an order's product, shipping, tax, credit, donation and autoship totals as an observable
 * model for Android data binding. Fields marked @Bindable get generated BR ids, but assigning a
 * public field does not by itself notify bound views. Two computed flags, showAppliedCredits and
 * showAutoshipSection, are derived from the amount fields. Their setters fire the change
 * notification that makes bound views re-read those flags.
 */
package com.nordenia.networkbuilder.core.common.entity;

import android.databinding.BaseObservable;
import android.databinding.Bindable;

import com.nordenia.stencil.lib.BR;

import java.util.Map;

/**
 * Order information.
 */
public class OrderTotal extends BaseObservable {

	public String OrderNumber;
	public String OrderStatus;
	@Bindable
	public double TotalAmount; //Product Total Amount
	@Bindable
	public double TotalUV;
	@Bindable
	public double TotalPV; //Total Product PV 
	public double TotalSales;
	@Bindable
	public double AvailableCredits;
	@Bindable
	public boolean ApplyCredits;
	@Bindable
	public double AppliedCredits;
	@Bindable
	public double ShippingCost; //Product Shipping Cost
	public String ShipTaxCode;
	@Bindable
	public double ShipTaxPercent; //Shipping Tax Percentage
	@Bindable
	public double ShippingTax; //Shipping Tax Cost
	@Bindable
	public double TaxAmount; //Product Tax Amount
	/**
	 * Null until assigned; nothing here creates the map.
	 */
	public Map<String, Double> DiscountDetail;
	public String TaxCode;
	@Bindable
	public double TaxPercent;
	@Bindable
	public double Donations;
	@Bindable
	public double Adjustment; 
	@Bindable
	public double Discount; 
	
	public double SalesTaxableAmount;
	@Bindable
	public double SubtotalAmount; //Product Subtotal
	
	public double AmountOutsideOrders; 
	public double AmountGuestOrders;
	public double AmountHostOrder;
	public double ApplicableRewardAmount;
	public String currency = "";
	public boolean hasCredits;
	public double CashAmount;
	public double CreditAmount;
	
	public double GuestOrders;
	public double OutsideOrders;

	@Bindable
	public double ShipCost; //Product shipping cost
	@Bindable
	public double AutoshipTaxAmount;
	
	@Bindable
	public double AutoshipAvailableCredits;
	@Bindable
	public boolean AutoshipApplyCredits;
	@Bindable
	public double AutoshipAppliedCredits; //Autoship Product credits

	@Bindable
	public double AutoshipShipCost; 
	@Bindable
	public double AutoshipDonations;
	@Bindable
	public double AutoshipShippingCost;
	@Bindable
	public double AutoshipTotalPV; //Total Autoship Product PV
	@Bindable
	public double AutoshipSubtotalAmount; //Autoship Product Subtotal
	@Bindable
	public double AutoshipTotalAmount; //Total Autoship Amount


	/**
	 * Derived from AppliedCredits on every read rather than from the stored field: AppliedCredits
	 * 5.0 gives true, while 0 or a negative amount gives false.
	 */
	@Bindable
	public Boolean getShowAppliedCredits() {
		return AppliedCredits > 0;
	}

	private Boolean showAppliedCredits;

	/**
	 * Call after changing AppliedCredits so bound views re-query getShowAppliedCredits; the value
	 * passed in is kept in the private field, while the getter answers from AppliedCredits.
	 */
	public void setShowAppliedCredits(Boolean n) {
		this.showAppliedCredits = n;
		notifyPropertyChanged(BR.showAppliedCredits);
	}

	/**
	 * True only when AutoshipTotalAmount is above zero, so an order with no autoship amount gives
	 * false.
	 */
	@Bindable
	public Boolean getShowAutoshipSection() {
		return AutoshipTotalAmount > 0;
	}
	private Boolean showAutoshipSection;

	public void setShowAutoshipSection(Boolean n) {
		this.showAutoshipSection = n;
		notifyPropertyChanged(BR.showAutoshipSection);
	}

}
