/*
 * Plain category record whose toString returns only the name, so converting an instance to a
 * string shows that name.
 */
package com.nordenia.stencil.lib.core.catalogs.entity;

public class ProductCategory {

	public String id;
	
	
	public String name;
	
	public String hierarchy;
	
	public String sequenceRule;
	
	@Override
	public String toString() {
	
		return this.name;
	}
}
