/*
 * Payment-card data that is Serializable and mapped by Gson: card identity, holder, billing
 * address, amount, and the transaction's status and codes. createEmpty gives a card whose main
 * strings are blank instead of null.
 */
package com.nordenia.networkbuilder.core.common.entity;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Card implements Serializable {
	
	@Expose
	public Address Address_2;
	
	@Expose
	public double Amount;
	
	@Expose
	public String NumberMasked;
	
	@Expose
	public String ApprovalCode;
	
	@Expose
	public String AuthorizationCode;
	
	@Expose
	public String TransactionStatus;
	
	@Expose
	public String Number;
	
	@Expose
	public String CVV;
	
	@Expose
	public String CVV2;
	
	@Expose
    public String CardName;
	
	@Expose
    public String CardType;
    
    @Expose
    public String CardNumber;
    
    @Expose
	public String NameOnCard;
    
    @Expose
	public String ExpirationMonth;
    
    @Expose
	public String ExpirationYear;
    
    @Expose
    public String Token;

	@Expose
    public String PaymentToken;
	
	@Expose
	public String Email;
	
	@Expose
	public String MemberId;
	
	@Expose
	public String TransactionId;
	
	@Expose
	public String TransactionCode;
	
	@Expose
	public String FirstName;
	
	@Expose
	public String LastName;
	
	@Expose
	public String Trademark;
	
	/**
	 * Because it is transient, Gson skips this list under default settings and Java serialization
	 * leaves it out, so a deserialized Card holds null here instead of an empty list.
	 */
	@Expose
	public transient List<AdditionalData> AdditionalData = new ArrayList<AdditionalData>();
	
	@Expose
    public TransDetail TransDetail;
	
	@Expose
    public String CapturedResult;
	
	@Expose
    public String TransactionFailed;
	
    /**
     * Sets the listed strings to "" and gives Address_2 and TransDetail new objects. Other fields,
     * such as CVV2, Token and NameOnCard, stay null, and Amount stays 0.
     */
    public static Card createEmpty ()
    {
    	Card card= new Card();
    	
    	card.Address_2= Address.createEmpty();
    	card.CardName="";
    	card.CardType="";
    	card.CVV="";
    	card.Email="";
    	card.ExpirationMonth="";
    	card.ExpirationYear="";
    	card.Number="";
    	card.PaymentToken="";
    	card.Trademark="";
    	
    	card.FirstName="";
    	card.LastName="";
    	
    	card.ApprovalCode="";
    	card.TransDetail= new TransDetail();
    	return card;
    }
    
    @Override
    public String toString ()
    {
    	// Returns the raw Number: "" for a createEmpty card and null for one made with new Card().
    	return Number;
    }
    
    
}
