/*
 * Holds int ids for named properties that cover order totals, credits, autoship amounts, promotion
 * codes and display flags. The ids run from 0 to 31 with no gaps or repeats.
 */
package com.nordenia.stencil.lib;

/**
 * All members are static final int, so code that uses them gets the literal values at compile
 * time.
 */
public class BR {
  /**
   * _all holds 0 and sits first, ahead of the names in the alphabetical run that follows.
   */
  public static final int _all = 0;
  public static final int Adjustment = 1;
  public static final int AppliedCredits = 2;
  public static final int ApplyCredits = 3;
  public static final int AutoshipAppliedCredits = 4;
  public static final int AutoshipApplyCredits = 5;
  public static final int AutoshipAvailableCredits = 6;
  public static final int AutoshipDonations = 7;
  public static final int AutoshipShipCost = 8;
  public static final int AutoshipShippingCost = 9;
  public static final int AutoshipSubtotalAmount = 10;
  public static final int AutoshipTaxAmount = 11;
  public static final int AutoshipTotalAmount = 12;
  public static final int AutoshipTotalPV = 13;
  /**
   * The capitalised names, each a money, tax, credit or volume figure, take ids 1 through 26 in
   * ASCII order.
   */
  public static final int AvailableCredits = 14;
  public static final int Discount = 15;
  public static final int Donations = 16;
  public static final int ShipCost = 17;
  public static final int ShipTaxPercent = 18;
  public static final int ShippingCost = 19;
  public static final int ShippingTax = 20;
  public static final int SubtotalAmount = 21;
  public static final int TaxAmount = 22;
  public static final int TaxPercent = 23;
  public static final int TotalAmount = 24;
  public static final int TotalPV = 25;
  public static final int TotalUV = 26;
  /**
   * The names that start with a lowercase letter come after every capitalised name, as ASCII
   * ordering places them.
   */
  public static final int codePromotion = 27;
  public static final int orderTotal = 28;
  public static final int promotion = 29;
  /**
   * These two names read as show/hide switches rather than amounts.
   */
  public static final int showAppliedCredits = 30;
  public static final int showAutoshipSection = 31;
}
