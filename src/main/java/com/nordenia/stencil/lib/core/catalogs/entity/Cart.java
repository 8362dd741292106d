/*
 * Mutable cart record held entirely in public fields with no behaviour. Flags such as syncronized
 * and isRemote are ints, not booleans.
 */
package com.nordenia.stencil.lib.core.catalogs.entity;

import java.util.List;

public class Cart {

	public long id;
	
	public long creationDate;
	
	public String name;
	
	public String total;
	
	public int syncronized;
	
	public String buyerType;
	
	public int isRemote;
	
	public double pendingPayment;
	
	public String type;
	
	/**
	 * Untyped list, so any element type can be stored and callers must cast on read.
	 */
	public List<Object> items;

	public String credit;
	
	public String partyId;
	
	public String extraData;

}
