/*
 * Serializable holder of payment transaction reply fields, all strings, read via Gson.
 * @SerializedName maps each underscored key, such as ccAuthReply_avsCode, onto a camelCase field.
 * The remaining fields use their own names as keys.
 */
package com.nordenia.networkbuilder.core.common.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class TransDetail implements Serializable {
	@Expose
	public String reasonCode;
	@Expose
	public String requestID;
	@Expose
	public String requestToken;
	@Expose
	@SerializedName("ccAuthReply_reasonCode")
    public String ccAuthReplyReasonCode;
	@Expose
	@SerializedName("ccAuthReply_avsCodeRaw")
    public String ccAuthReplyAvsCodeRaw;
	@Expose
	@SerializedName("ccAuthReply_authorizedDateTime")
    public String ccAuthReplyAuthorizedDateTime;
	@Expose
	@SerializedName("ccAuthReply_reconciliationID")
    public String ccAuthReplyReconciliationID;
	@Expose
	@SerializedName("ccAuthReply_processorResponse")
    public String ccAuthReplyProcessorResponse;
	@Expose
	@SerializedName("ccAuthReply_avsCode")
    public String ccAuthReplyAvsCode;
	/**
	 * Kept as a raw string; nothing here parses or checks the decision value.
	 */
	@Expose
	public String decision;
	@Expose
	public String merchantReferenceCode;
	@Expose
	@SerializedName("purchaseTotals_currency")
    public String purchaseTotalsCurrency;
}
