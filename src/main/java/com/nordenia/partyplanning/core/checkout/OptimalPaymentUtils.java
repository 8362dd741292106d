/*
 * Helpers for the card-gateway step of checkout. They build a member-search payload, convert
 * amounts to cents, and build gateway Request objects for authorization, capture and void, and
 * they also check lists of gateway responses. The two authorization builders differ only in whose
 * name and email fill the profile: the checkout customer or the party host order's customer.
 * Capture and void requests carry only the given transaction id as merchantRefNum, with dupCheck
 * off.
 */
package com.nordenia.partyplanning.core.checkout;

import android.app.Activity;

import com.nordenia.gateway.optimal.entity.BillingDetails;
import com.nordenia.gateway.optimal.entity.CardExpiry;
import com.nordenia.gateway.optimal.entity.Profile;
import com.nordenia.gateway.optimal.entity.Request;
import com.nordenia.gateway.optimal.entity.Response;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.networkbuilder.core.common.entity.Card;
import com.nordenia.networkbuilder.core.common.entity.Consumer;
import com.nordenia.partyplanning.core.checkout.entity.CheckOutPojo;
import com.nordenia.stencil.lib.ui.util.Utils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OptimalPaymentUtils {
	
	public static final String TAG_DEBUG = "resourcesLF";
	
	/**
	 * orderPojo.Customer must be non-null. A name that is null or empty counts as missing.
	 */
	public static boolean isValidSearchMember(CheckOutPojo orderPojo) {
		//Valid if the customer has a first or last name
		if ( (orderPojo.Customer.FirstName != null && orderPojo.Customer.FirstName.length() > 0) ||
			 (orderPojo.Customer.LastName != null && orderPojo.Customer.LastName.length() > 0) ) {
			return true;
		}
		return false;
	}
	
	/**
	 * Builds the member-search payload from the checkout customer and the current member id.
	 * org.json's put removes the key when given a null value, so null customer fields are left out
	 * of the payload.
	 */
	public static JSONObject getSearchMemberJson(Activity mActivity, 
												 MobileLibraryManager mobileLibraryManager,
												 CheckOutPojo orderPojo) throws JSONException, LeapException {
		
		String corporateID = Utils.getCurrentMemberId(mActivity, mobileLibraryManager);
		
		JSONObject memberJS = new JSONObject();			
		//Make a search member
		Consumer customer = orderPojo.Customer;
	
		memberJS.put("CorporateId", corporateID);
		// MemberType is always "Customer", whatever type the customer object holds.
		memberJS.put("MemberType", "Customer");
		memberJS.put("MemberId", customer.MemberId );
		memberJS.put("SponsorId", customer.SponsorID );
		memberJS.put("FirstName", customer.FirstName );		
		memberJS.put("LastName", customer.LastName );		
		memberJS.put("Email", customer.Email );			
		memberJS.put("Phone",  customer.Phone);
		
		return memberJS;
		
	}
	
	/**
	 * For example, 19.99 × 100 is 1998.9999999999998 in floating point; Math.round brings it to
	 * 1999, and the result is "1999". Math.round returns a long, so the string has no decimal
	 * point.
	 */
	public static String getAmountGatewayOP(double aumount) {
		
		//Amount in cents for the gateway
		String amount = String.valueOf(Math.round(aumount * 100));
		return amount;
	}
	
	/**
	 * The profile comes from cpojo.Customer and the billing details from the card's Address_2;
	 * both must be non-null. merchantRefNum is the party id, and amount is the card's Amount in
	 * cents.
	 */
	public static Request getRequestGateway(Card cardCurrent,
											CheckOutPojo cpojo) {
		/*
		 * Create the Profile with User Information 
		 */
		CardExpiry cardExpiry = new CardExpiry();
		cardExpiry.month = cardCurrent.ExpirationMonth;
		cardExpiry.year = cardCurrent.ExpirationYear;
		
		com.nordenia.gateway.optimal.entity.Card card = new com.nordenia.gateway.optimal.entity.Card();
		card.cardNum = cardCurrent.Number;
		card.cvv = cardCurrent.CVV;
		card.cardExpiry = cardExpiry;
		
		Profile profile = new Profile();
		profile.firstName = cpojo.Customer.FirstName;
		profile.lastName = cpojo.Customer.LastName;
		profile.email = cpojo.Customer.Email;
			
		BillingDetails billingDetails = new BillingDetails();
		billingDetails.street = cardCurrent.Address_2.Address1;
		billingDetails.state = cardCurrent.Address_2.State;
		billingDetails.city = cardCurrent.Address_2.City;
		billingDetails.zip = cardCurrent.Address_2.Zip;
		
		Request requestAuth = new Request();
		requestAuth.profile = profile;
		requestAuth.billingDetails = billingDetails;
		requestAuth.card = card;
		requestAuth.dupCheck = false;
		requestAuth.merchantRefNum = cpojo.partyId;
		requestAuth.amount = getAmountGatewayOP(cardCurrent.Amount);
		return requestAuth;
	}
	
	/**
	 * Same as getRequestGateway except that the profile comes from cpojo.party.HostOrder.Customer,
	 * so that whole chain must be non-null.
	 */
	public static Request getRequestGatewayAuth(Card cardCurrent,
												CheckOutPojo cpojo) {
		
		/*
		 * Create the Profile with User Information 
		 */
		CardExpiry cardExpiry = new CardExpiry();
		cardExpiry.month = cardCurrent.ExpirationMonth;
		cardExpiry.year = cardCurrent.ExpirationYear;
		
		com.nordenia.gateway.optimal.entity.Card card = new com.nordenia.gateway.optimal.entity.Card();
		card.cardNum = cardCurrent.Number;
		card.cvv = cardCurrent.CVV;
		card.cardExpiry = cardExpiry;
		
		Profile profile = new Profile();
		profile.firstName = cpojo.party.HostOrder.Customer.FirstName;
		profile.lastName = cpojo.party.HostOrder.Customer.LastName;
		profile.email = cpojo.party.HostOrder.Customer.Email;
			
		BillingDetails billingDetails = new BillingDetails();
		billingDetails.street = cardCurrent.Address_2.Address1;
		billingDetails.state = cardCurrent.Address_2.State;
		billingDetails.city = cardCurrent.Address_2.City;
		billingDetails.zip = cardCurrent.Address_2.Zip;
		
		Request requestAuth = new Request();
		requestAuth.profile = profile;
		requestAuth.billingDetails = billingDetails;
		requestAuth.card = card;
		requestAuth.dupCheck = false;
		requestAuth.merchantRefNum = cpojo.partyId;
		requestAuth.amount = getAmountGatewayOP(cardCurrent.Amount);
		return requestAuth;
	}
	
	/**
	 * Sets only merchantRefNum and dupCheck; no card or amount is attached.
	 */
	public static Request getRequestGatewayCapture(String authTransactionNO) {
		/*
		 * Actual charging with the id
		 */		
		Request requestCapture = new Request();
		requestCapture.merchantRefNum = authTransactionNO;
		requestCapture.dupCheck = false;
		return requestCapture;
	}
	
	public static Request getRequestGatewayVoidAuth(String authTransactionNO) {
		
		/*
		 *  Create the admin request object for voiding a transaction
		 */
		Request requestVoidAuth = new Request();
		requestVoidAuth.merchantRefNum = authTransactionNO;
		requestVoidAuth.dupCheck = false;
		return requestVoidAuth;
	}
	
	/**
	 * Stops at the first response whose error is non-null and returns true. An empty list returns
	 * false.
	 */
	public static boolean hasErrorsAuth(List<Response> mResponsesAuth) {
		boolean executeVoidAuth = false;
    	for (Response responseAuth: mResponsesAuth) {
			if (responseAuth.error != null) {
				executeVoidAuth = true;
				break;
			}
		}
    	return executeVoidAuth;
	}
	
	/**
	 * Returns true whenever the list holds at least one response; the contents of the responses
	 * are not read. An empty list returns false.
	 */
	public static boolean hasErrorCapture(List<Response> mResponsesCapture) {
		boolean executeVoidCapture = false;
		if (mResponsesCapture.size() > 0) {
			executeVoidCapture = true;
		}
		return executeVoidCapture;
	}
	
}
