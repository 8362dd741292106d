/*
 * A country choice for a pop-up menu: id is its key and description is both its title and its text
 * form, and countries sort by description.
 */
package com.nordenia.networkbuilder.ui.enroll.entity;

import com.google.gson.annotations.Expose;
import com.nordenia.partyplanning.core.checkout.entity.PopUpMenuItem;

public class Country extends PopUpMenuItem implements Comparable<Country>{
	@Expose
	public String id;
	@Expose
	public String description;
	
	public String toString() {
		return description;
	}


    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getTitle() {
        return description;
    }

	@Override
	public int compareTo(Country another) {
		return this.toString().compareTo(another.toString());
	}
	
	
}
