/*
 * Gson-mapped warning with message, error text, code and arguments, each tied to its JSON key by
 * @SerializedName.
 */
package com.nordenia.networkbuilder.core.common.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/*
"Warning":
    {
   "Args": [],
   "Message": "",
   "Error": "",
   "WarnCode": ""
    }
*/
public class Warning {
	/**
	 * Starts as an empty list, so Args is non-null when the JSON omits it.
	 */
	@Expose
	@SerializedName("Args")
    public List<String> Args = new ArrayList<String>();
	@Expose
	@SerializedName("Message")
    public String Message;
	@Expose
	@SerializedName("Error")
    public String Error;
	@Expose
	@SerializedName("WarnCode")
    public String WarnCode;
}
