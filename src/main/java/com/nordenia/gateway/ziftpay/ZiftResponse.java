/*
 * Carries one parsed Zift Pay reply. ZiftManager.processResponse fills the public String fields
 * through Gson, matching reply keys to field names exactly, so a field stays null when the reply
 * lacks its key. The PaymentResponse accessors read and write errorMessage, responseMessage and
 * transactionId, which parsing may already have set, and the private operation value.
 */
package com.nordenia.gateway.ziftpay;

import com.nordenia.gateway.payment.PaymentResponse;

public class ZiftResponse implements PaymentResponse {

    /**
     * Every field is a String, amounts and codes included, because the parser builds a
     * string-to-string map; a caller needing a number such as amount must parse it.
     */
    public String responseType;
    public String responseCode;
    public String responseMessage;
    public String errorCode;
    public String errorMessage;
    public String transactionCode;
    public String transactionId;
    public String providerTransactionCode;
    public String providerTransactionId;
    public String providerResponseCode;
    public String providerResponseMessage;
    public String amount;
    public String approvalCode;
    public String processorCode;
    public String accountNumberMasked;
    public String avsResponseCode;
    public String cscResponseCode;
    public String providerCscResponseCode;
    public String providerAvsResponseCode;
    public String holderName;
    public String transactionDate;
    public String passwordExpirationDate;
    public String balance;
    public String accountId;
    public String token;
    public String accountAccessory;
    public String accountType;
    public String field;
    public String value;
    public String terminalMessage;
    public String entryMediumType;
    public String entryModeType;
    public String holderVerificationModeType;
    public String originalTransactionCode;
    public String remainingAmount;
    public String originalAmount;
    public String voidAmount;
    public String voidReasonCode;
    public String extendedAccountType;
    public String avsResultCode;
    public String failedRequestType;
    public String failureCode;
    public String failureMessage;
    public String warningCode;
    public String processorResponse;
    public String cycleCode;
    public String temporaryPassword;
    public String format;
    public String level;
    public String hint;
    public String cause;

    /**
     * Gson fills private fields too, so a reply key named operation would set this; otherwise it
     * is null until setOperation is called.
     */
    private String operation;

    @Override
    public void setOperation(String operationValue) {
        operation = operationValue;
    }

    @Override
    public String getOperation() {
        return operation;
    }

    /****
     * Get error message from response
     */
    @Override
    public String getErrorMessage() {
        // Returns the parsed value as is, null when the reply had no errorMessage key;
        // setErrorMessage overwrites it.
        return errorMessage;
    }

    /****
     * Set error message
     */
    @Override
    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /**
     * Returns response message from the response
     */
    @Override
    public String getResponseMessage() {
        return responseMessage;
    }

    /**
     * Sets response message from the response
     */
    @Override
    public void setResponseMessage(String responseMessage) {
        this.responseMessage = responseMessage;
    }

    /**
     * Returns transaction id from the response
     */
    @Override
    public String getTransactionId() {
        // Shares the public transactionId field that parsing fills, so calling setTransactionId
        // replaces the server's value.
        return transactionId;
    }

    /**
     * Sets transaction id from the response
     */
    @Override
    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }
}
