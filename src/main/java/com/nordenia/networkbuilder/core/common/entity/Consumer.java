/*
 * Person record mapped to and from JSON by Gson: names, identity numbers, spouse and enroller
 * details, contact data, three addresses, an order, signatures, social links, a bonus account and
 * status fields. Each field name serves as its JSON key, except order, which is bound to "Order".
 */
package com.nordenia.networkbuilder.core.common.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.nordenia.networkbuilder.core.enroll.entity.Signatures;
import com.nordenia.networkbuilder.core.enroll.entity.SocialNetworks;
import com.nordenia.networkbuilder.core.myorder.entity.Order;
import com.nordenia.partyplanning.core.entity.BonusAccount;

import java.util.ArrayList;
import java.util.List;

public class Consumer {

	@Expose
	public String EnrolleeID;
	
	@Expose
	public String Title;
	
	@Expose
	public String FirstName;

	@Expose
	public String MiddleName;
	
	@Expose
	public String LastName;
	
	@Expose
	public String PreferredName;

	@Expose
	public String DateOfBirth;
	
	@Expose
	public String Gener;
	
	@Expose
	public String Gender;
	
	@Expose
	public String SpouseFirstName;
	
	@Expose
	public String SpouseNIN1;
	
	@Expose
	@SerializedName("Order")
	public Order order;
	
	public String cartId;
	
	@Expose
	public String EnrollerID;
	
	@Expose
	public String EnrollerFirstName;
	
	@Expose
	public String EnrollerLastName;
	
	@Expose
	public String SponsorID;
	
	@Expose
	public String SpouseLastName;
	
	@Expose
	public String SpouseMiddleName;
	
	@Expose
	public String SpouseNIN2;
	
	/**
	 * Starts as an empty list, so responses can be added without a null check. Every other
	 * reference field in the class starts null.
	 */
	@Expose
	public List<CustomResponse> CustomResponse = new ArrayList<CustomResponse>();
	
	@Expose
	public Signatures Signatures;
	
	@Expose
	public String NIN;
	
	@Expose
	public String NIN2;
	
	@Expose
	public String Email;
	
	@Expose
	public String Password;
	
	@Expose
	public SocialNetworks SocialNetworks;
	
	@Expose
	public String SubscriptionType;
	
	@Expose
	public String MemberId;
	
	@Expose
	public String MemberType;
	
	@Expose
	public Address BillAddress;
	
	@Expose
	public Address MailAddress;
	
	@Expose
	public Address ShipAddress;
	
	@Expose
	public String CorporateID;
	
	@Expose
	public String Phone;
	
	@Expose
	public String Mobile;
	
	@Expose
	public String Fax;
	
    @Expose
	public String Company;
	
    /**
     * A boxed Boolean, so an absent value stays null instead of becoming false.
     */
    @Expose
    public Boolean AcceptConditions;
    
    @Expose
    public Warning Warning;
    
    @Expose
    public BonusAccount BonusAccount;
    
    @Expose
    public String OrgUnit;
    
    @Expose
    public String MaritalStatus;
    
    @Expose
    public String PayoutMethod;
    
    /**
     * Typed Object, so Gson fills it with whatever the JSON holds: a map for an object, a list for
     * an array, a Double for a number.
     */
    @Expose
    public Object AdditionalData;
    
    @Expose
    public String DeviceType;
    
    @Expose
    public String UserName;
    
    @Expose
    public String Locale;
    
    @Expose
    public String PaymentType;
    
    @Expose
    public String ShipMethod;
    
    @Expose 
    public String Pin;

    @Expose
    public String Signature;

    @Expose
    public ResponseStatus ResponseStatus;
    
    @Expose
    public String TimeZone;
    
    @Expose
    public String Phone2;
    
    @Expose
    public BankDetail BankDetail;
}
