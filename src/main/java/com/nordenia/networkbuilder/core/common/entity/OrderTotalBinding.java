/*
 * Carries the bindable subset of the order totals: the same amounts as OrderTotal, without order
 * numbers, tax codes or discount detail, plus the plain hasCredits flag. It extends
 * BaseObservable, so views bound to it refresh a property only when notifyPropertyChanged is
 * called with that property's BR id.
 */
package com.nordenia.networkbuilder.core.common.entity;

import android.databinding.BaseObservable;
import android.databinding.Bindable;

import com.nordenia.stencil.lib.BR;

public class OrderTotalBinding extends BaseObservable {

	@Bindable
	public double TotalAmount; //Product Total Amount
	@Bindable
	public double TotalUV;
	@Bindable
	public double TotalPV; //Total Product PV
	@Bindable
	public double AvailableCredits;
	@Bindable
	public boolean ApplyCredits;
	@Bindable
	public double AppliedCredits;
	@Bindable
	public double ShippingCost; //Product Shipping Cost
	@Bindable
	public double ShipTaxPercent; //Shipping Tax Percentage
	@Bindable
	public double ShippingTax; //Shipping Tax Cost
	@Bindable
	public double TaxAmount; //Product Tax Amount
	@Bindable
	public double TaxPercent;
	@Bindable
	public double Donations;
	@Bindable
	public double Adjustment; 
	@Bindable
	public double Discount;
	@Bindable
	public double SubtotalAmount; //Product Subtotal
	
	public boolean hasCredits;
	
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
	 * Computed from AppliedCredits on each call, e.g. 12.5 gives true and 0 gives false.
	 */
	@Bindable
	public Boolean getShowAppliedCredits() {
		return AppliedCredits > 0;
	}

	private Boolean showAppliedCredits;

	/**
	 * Fires the BR.showAppliedCredits change so views re-evaluate the getter after AppliedCredits
	 * changes.
	 */
	public void setShowAppliedCredits(Boolean n) {
		this.showAppliedCredits = n;
		notifyPropertyChanged(BR.showAppliedCredits);
	}

	@Bindable
	public Boolean getShowAutoshipSection() {
		// Compares AutoshipTotalAmount with zero each time it is read, so the result follows that
		// field directly.
		return AutoshipTotalAmount > 0;
	}
	private Boolean showAutoshipSection;

	public void setShowAutoshipSection(Boolean n) {
		this.showAutoshipSection = n;
		notifyPropertyChanged(BR.showAutoshipSection);
	}
}
