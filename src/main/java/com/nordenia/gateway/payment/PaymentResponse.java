package com.nordenia.gateway.payment;

/**
 * Mutable result that PaymentTask passes from proccessPayment to PaymentListener.onResponse. It
 * carries the message, error, transaction id and operation.
 */
public interface PaymentResponse {

	public String getResponseMessage();

	/**
	 * @param responseMessage
	 *            the responseMessage to set
	 */
	public void setResponseMessage(String responseMessage);

	/**
	 * @return the errorMessage
	 */
	public String getErrorMessage();

	/**
	 * @param errorMessage
	 *            the errorMessage to set
	 */
	public void setErrorMessage(String errorMessage);

	/**
	 * @return the transactionId
	 */
	public String getTransactionId();

	/**
	 * @param transactionId
	 *            the transactionId to set
	 */
	public void setTransactionId(String transactionId);

	/**
	 * @return the operation
	 */
	public String getOperation();

	/**
	 * @param operation
	 *            the operation to set
	 */
	public void setOperation(String operation);
}
