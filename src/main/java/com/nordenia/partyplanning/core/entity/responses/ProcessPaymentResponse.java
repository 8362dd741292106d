/*
 * Payment reply that Gson fills and that the PaymentResponse interface exposes. The transaction id
 * and error text map directly onto the JSON fields transactionId and Error, while the operation is
 * set only locally.
 */
package com.nordenia.partyplanning.core.entity.responses;

import com.google.gson.annotations.Expose;
import com.nordenia.gateway.payment.PaymentResponse;

public class ProcessPaymentResponse implements PaymentResponse {

    @Expose public String type;
    @Expose public String Error;
    @Expose public String Code;
    @Expose public String transactionId;
    @Expose public String NumberMasked;

    /**
     * Labels for transaction kinds; nothing in this class compares them with type or operation.
     */
    public static final String TYPE_AUTHORIZATION = "Authorization";
    public static final String TYPE_CAPTURE = "Capture";
    public static final String TYPE_SALE = "Sale";
    public static final String TYPE_VOID = "Void";
    public static final String TYPE_TOKENIZE = "Tokenize";

    /**
     * Not exposed and not read from JSON; it holds whatever setOperation last stored, and is null
     * until then.
     */
    private String operation;

    @Override
    public String getResponseMessage() {
        return null; //there is a public String Code
    }

    @Override
    public void setResponseMessage(String responseMessage) {

    }

    @Override
    public String getTransactionId() {
        return transactionId;
    }

    @Override
    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    @Override
    public String getErrorMessage() {
        // Returns the serialized Error string, so a call to setErrorMessage also changes what Gson
        // would write.
        return Error;
    }

    @Override
    public void setErrorMessage(String error) {
        this.Error = error;
    }

    @Override
    public void setOperation(String operation) {
        this.operation = operation;
    }

    @Override
    public String getOperation() {
        return operation;
    }

}
