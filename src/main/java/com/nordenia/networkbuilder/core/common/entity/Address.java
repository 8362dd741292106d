/*
 * Postal address and contact name held in fields exposed to Gson. Id and the flags selected,
 * disabled and isBackendItem have no @Expose, so a Gson built with
 * excludeFieldsWithoutExposeAnnotation leaves them out.
 */
package com.nordenia.networkbuilder.core.common.entity;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class Address implements Serializable{
	
	public static String BILL_ADDRESS_ID = "BillAddress";
	
	public static String SHIP_ADDRESS_ID = "ShipAddress";
	
	@Expose
	public String Address1;
	
	@Expose
	public String Address2;
	
	@Expose
	public String Address3;
	
	@Expose
	public String City;
	
	@Expose
	public String Country;
	
	@Expose
	public String County;
	
	@Expose
    public String FirstName;
	
	@Expose
    public String LastName;
	
	@Expose
    public String Phone;
	
	@Expose
    public String State;
	
	@Expose
    public String Zip;
	
	//end server fields
	public String Id;
	public boolean selected;

	public boolean disabled;
	public boolean isBackendItem;
	
	public Address() {
		//default constructor
	}

	/**
	 * Sets nothing, so every string is null and every flag is false.
	 */
	public static Address createEmpty()
	{
		Address address= new Address();
		 
		return address;
		
	}
}
