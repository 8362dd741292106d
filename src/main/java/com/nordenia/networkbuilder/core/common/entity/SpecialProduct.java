package com.nordenia.networkbuilder.core.common.entity;

/**
 * A product that is a part of a Special.
 *
 */
public class SpecialProduct extends OrderItem {


	private static final long serialVersionUID = 1L;
	
	/**
	 * Every instance starts with the description "SpecialProduct" until real data replaces it.
	 */
	public SpecialProduct(){
		Description = "SpecialProduct";
	}


}
