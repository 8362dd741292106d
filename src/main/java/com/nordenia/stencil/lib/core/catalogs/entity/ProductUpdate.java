/*
 * Pairs a SKU with an amount, both held as strings.
 */
package com.nordenia.stencil.lib.core.catalogs.entity;

public class ProductUpdate {

	public String sku;
	
	public String ammount;
}
