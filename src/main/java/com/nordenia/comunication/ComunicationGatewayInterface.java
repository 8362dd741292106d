/*
 * Contract for sending a JSON body to a route path and for turning JSON response strings into
 * order, payment, member and modal-message entities.
 */
package com.nordenia.comunication;

import android.content.Context;

import com.nordenia.networkbuilder.core.common.entity.ModalMessageResponse;
import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.networkbuilder.core.common.entity.OrderTotal;
import com.nordenia.networkbuilder.core.common.entity.Payment;
import com.nordenia.partyplanning.core.entity.responses.PaymentMethodPayloadResponse;
import com.nordenia.partyplanning.core.entity.responses.SearchMemberConsumerResponse;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.List;

import org.json.JSONException;

public interface ComunicationGatewayInterface {

    /**
     * Returns the response body as a string; the declared exceptions cover JSON, certificate, key
     * store, key-management and I/O failures, so callers must handle every one of them.
     */
    String comunicationGateway (String routePath, String jsonObject, Context context) throws JSONException, CertificateException, NoSuchAlgorithmException, IOException, KeyStoreException, KeyManagementException, UnrecoverableKeyException;

    Payment getPayments(String jsonObject);

    SearchMemberConsumerResponse proccessSearchMember(String jsonObjectResponse);

    OrderTotal processResponseGetTotals(String jsonObjectResponse);

    /**
     * Builds a request string from the given JSON and may throw JSONException, unlike the response
     * parsers.
     */
    String getRequestGetTotals (String jsonObject) throws JSONException;

    List<OrderItem> updateItemsAutoship(String jsonObjectResponse);

    PaymentMethodPayloadResponse processPaymentMethodPayload(String jsonObjectResponse);

    /**
     * Reads the response and gives only a yes/no answer for whether to show the warning.
     */
    boolean showProp65Warning(String jsonObjectResponse);

    ModalMessageResponse getModalMessage(String jsonObjectResponse);

}
