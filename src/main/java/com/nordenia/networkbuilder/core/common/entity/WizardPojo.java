package com.nordenia.networkbuilder.core.common.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.nordenia.networkbuilder.core.enroll.entity.Totals;

/**
 * pojo class for wizard <br>
 * submitJson holds the wizard's json, totals its totals.
 */
public class WizardPojo {
	/**
	 * Read from the upper-case TOTALS key. It starts as an empty Totals, so it is non-null unless
	 * parsing replaces it.
	 */
	@Expose
	@SerializedName("TOTALS")
	public Totals totals = new Totals();
	@Expose
	public String submitJson;

}
