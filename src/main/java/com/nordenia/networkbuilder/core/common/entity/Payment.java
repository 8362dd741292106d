/*
 * Gson-mapped payment record linking a member, order and payer to cards, cash, coupons, extra data
 * and response status. The four lists start empty, so callers can add to them without a null
 * check.
 */
package com.nordenia.networkbuilder.core.common.entity;

import com.google.gson.annotations.Expose;
import com.nordenia.partyplanning.core.entity.Point;

import java.util.ArrayList;
import java.util.List;

public class Payment {
	@Expose
	public String MemberId;
	
	@Expose
	public String OrderID;
	
	@Expose
	public String CorporateID;
	@Expose
	public String PayerId;
	@Expose
	public List<Card> Cards = new ArrayList<Card>();
	@Expose
	public String PayerAccount;
	@Expose
	public Cash Cash;
	@Expose
	public List<Coupon> Coupons = new ArrayList<Coupon>();
	@Expose
	public String OrgUnitID;
	@Expose
	public String SponsorID;
	@Expose
	public List<AdditionalData> AdditionalData = new ArrayList<AdditionalData>();
	@Expose
	public List<CustomResponse> CustomResponse = new ArrayList<CustomResponse>();
	@Expose
	public ResponseStatus ResponseStatus;
	@Expose
	public Warning Warning;
	@Expose
	public Point Points;
	
	
	public Payment(){
		
	}
	
	/**
	 * Copies every field of other. The four lists become new ArrayLists holding the same element
	 * objects, while Cash, ResponseStatus, Warning and Points are shared references. Adding to the
	 * copy's Cards leaves other's list unchanged, but a null other or a null list inside it throws
	 * NullPointerException.
	 */
	public Payment (Payment other){
		this.MemberId = other.MemberId;
		this.OrderID = other.OrderID;
		this.CorporateID = other.CorporateID;
		this.PayerId = other.PayerId;
		this.PayerAccount = other.PayerAccount;
		this.Cards = new ArrayList<Card>(other.Cards);
		this.Cash = other.Cash;
		this.Coupons = new ArrayList<Coupon>(other.Coupons);
		this.OrgUnitID = other.OrgUnitID;
		this.SponsorID = other.SponsorID;
		this.AdditionalData = new ArrayList<AdditionalData>(other.AdditionalData);
		this.CustomResponse = new ArrayList<CustomResponse>(other.CustomResponse);
		this.ResponseStatus = other.ResponseStatus;
		this.Warning = other.Warning;
		this.Points = other.Points;
		
	}
	
}
