/*
 * Sums initial and autoship order totals into subtotal, total, PV and UV. The summed fields change
 * only when calculate runs, so it must be called after both OrderTotal objects are filled.
 */
package com.nordenia.networkbuilder.core.enroll.entity;

import com.google.gson.annotations.Expose;
import com.nordenia.networkbuilder.core.common.entity.OrderTotal;

public class Totals {

   public static final String TAG = "TOTALS";
   public boolean hasCredits = false;

   public boolean availableCredits = true;
   @Expose
   public double subtotal;
   @Expose
   public double total;
   @Expose
   public double totalPv;
   @Expose
   public double totalUv;
    @Expose
    public OrderTotal initialOrderTotals;
    @Expose
    public OrderTotal autoshipOrderTotals;

    public Totals() {
        initialOrderTotals = new OrderTotal();
        autoshipOrderTotals = new OrderTotal();
    }

    public void calculate(){
       // A null autoshipOrderTotals makes the result come from the initial order alone.
       // initialOrderTotals must not be null on either branch. Example: subtotals of 40.0 and 25.5
       // give a subtotal of 65.5.
       if(autoshipOrderTotals == null){
           subtotal = initialOrderTotals.SubtotalAmount;
           total = initialOrderTotals.TotalAmount;
           totalPv = initialOrderTotals.TotalPV;
           totalUv = initialOrderTotals.TotalUV;
       } else {
           subtotal = initialOrderTotals.SubtotalAmount + autoshipOrderTotals.SubtotalAmount;
           total = initialOrderTotals.TotalAmount + autoshipOrderTotals.TotalAmount;
           totalPv = initialOrderTotals.TotalPV + autoshipOrderTotals.TotalPV;
           totalUv = initialOrderTotals.TotalUV + autoshipOrderTotals.TotalUV;
       }
    }
}
