/*
 * A state choice for a pop-up menu, keyed by id, shown and sorted by description. Unlike Country,
 * its fields carry no @Expose.
 */
package com.nordenia.networkbuilder.ui.enroll.entity;

import com.nordenia.partyplanning.core.checkout.entity.PopUpMenuItem;

public class State extends PopUpMenuItem implements Comparable<State>{
	public String id;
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
	public int compareTo(State another) {
		return this.toString().compareTo(another.toString());
	}
		
}
