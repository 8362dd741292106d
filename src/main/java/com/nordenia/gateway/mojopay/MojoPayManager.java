/*
 * Sends card-payment operations to one gateway endpoint as XML over HTTP POST and turns each XML
 * reply into a MojoPayResponse. Each of the five public execute methods reads the endpoint URL and
 * token from the app's string resources, has its private builder serialize the request object's
 * fields into a UAPIRequest document, posts that document with the token in a header, and passes
 * the reply body to processResponse. All five share the same endpoint, header, serialization
 * settings and parser; the request content and the caller-supplied process and type values tell
 * the operations apart. Only the context and logging flag are shared between calls, and no call
 * order is needed.
 */
package com.nordenia.gateway.mojopay;

import android.content.Context;
import android.util.Log;

import com.nordenia.stencil.lib.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Holds no per-request state, so one instance can serve repeated calls; every call builds its own
 * HTTP client, DOM document and pull parser.
 */
public class MojoPayManager {
	
	/** TAG to be used for logging **/
	private static final String TAG = "MojoPayManager";
	
	/**
	 * Used only to look up the endpoint URL and token string resources, which are read fresh on
	 * each execute call.
	 */
	private Context context;
	
	/**
	 * When true, each call writes the URL, the request (in full or only its length, depending on
	 * the operation) and the full response body to the Android info log.
	 */
	private boolean showLogs;
	
	/**
	 * Stores both values as given without checking them; a null context fails only later, with a
	 * NullPointerException at the first getResources call.
	 */
	public MojoPayManager(Context context, boolean showLogs) {
		this.context = context;		
		this.showLogs = showLogs;
	}	
	
	/**
	 * Posts a sale built from the order, billing, card token and currency fields and returns the
	 * parsed reply. Any failure in building, sending or parsing propagates to the caller, and no
	 * response object is returned in that case.
	 */
	public MojoPayResponse executeSale(MojoPaySaleRequest request) throws Exception {
        
		// The same URL and token resources serve every operation; the token travels in the header
		// set below, never inside the XML body.
		String url = context.getResources().getString(R.string.MOJO_AUTHENTICATION_URL);
		String token = context.getResources().getString(R.string.MOJO_AUTHENTICATION_TOKEN);
		
		if(showLogs) { Log.i(TAG, "URL " + url); }
		
		// Builds the full XML text before any network work starts, so a serialization error throws
		// before a connection is opened.
		String resource = parseReqCreateSaleRequestXML(request, context);
		
		if(showLogs) { Log.i(TAG, "REQUEST " + resource); }
		
        // A new client per call, so nothing is pooled or reused between operations.
        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(url);
 
        // The body is encoded as UTF-8, which matches the encoding named in the XML declaration
        // that the builder writes.
        StringEntity se = new StringEntity(resource, HTTP.UTF_8);
        se.setContentType("text/xml");
        // The header name is sent exactly as written, with the raw resource value as its content.
        httpPost.addHeader("authorized", token);
        httpPost.setEntity(se);

        // This blocks until the gateway answers, so on Android it has to run off the main thread.
        HttpResponse httpResponse = httpClient.execute(httpPost);
        HttpEntity resEntity = httpResponse.getEntity();

        String responseXML = null;
		        
        // The whole body is read into one string; the status code is not consulted, so this text
        // is what processResponse parses whatever the status.
        responseXML = EntityUtils.toString(resEntity);
        
        if(showLogs) { Log.i(TAG, "RESPONSE " + responseXML); }
        
        return processResponse(responseXML);
	}
	
	/**
	 * Builds the sale document: a UAPIRequest root holding transaction (process, type) and then
	 * requestData (orderId, orderAmount, a billing group, cardToken, currencyCode). Every value is
	 * copied as text exactly as held by the request; nothing is formatted or validated, so an
	 * orderAmount of "10.00" goes out as <orderAmount>10.00</orderAmount>.
	 */
	private String parseReqCreateSaleRequestXML(MojoPaySaleRequest request, Context ctx) throws ParserConfigurationException, TransformerException, SAXException, IOException{
    	
        //create documentBuilderFactory
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();

        //create documentBuilder
        DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();

        //create document
        Document document = documentBuilder.newDocument();

        //create root element
        Element uapiRequest = document.createElement("UAPIRequest");
        // The document can have only this one root element; every later element hangs below it.
        document.appendChild(uapiRequest);

        // create elements under the root element
        Element transactionTag = document.createElement("transaction");
        // Children appear in the output in the order they are appended, so transaction precedes
        // requestData; reordering these calls changes the order on the wire.
        uapiRequest.appendChild(transactionTag);
        
        Element transactionProcess = document.createElement("process");
        transactionTag.appendChild(transactionProcess);
        // Text nodes are escaped when serialized, so a value such as "A&B" is written as A&amp;B
        // and cannot break the surrounding markup.
        transactionProcess.appendChild(document.createTextNode(request.process));
        Element transactionType = document.createElement("type");
        transactionTag.appendChild(transactionType);
        transactionType.appendChild(document.createTextNode(request.type));
        
        Element requestDataTag = document.createElement("requestData");
        uapiRequest.appendChild(requestDataTag);
        
        Element requestDataOrderId = document.createElement("orderId");
        requestDataTag.appendChild(requestDataOrderId);
        requestDataOrderId.appendChild(document.createTextNode(request.orderId));
        Element requestDataOrderAmount = document.createElement("orderAmount");
        requestDataTag.appendChild(requestDataOrderAmount);
        requestDataOrderAmount.appendChild(document.createTextNode(request.orderAmount));
		// The nine billing fields are nested inside this billing element rather than placed
		// directly under requestData.
		Element requestDataBilling = document.createElement("billing");
		requestDataTag.appendChild(requestDataBilling);
        Element requestDataBillingFirstName = document.createElement("billingFirstName");
        requestDataBilling.appendChild(requestDataBillingFirstName);
        requestDataBillingFirstName.appendChild(document.createTextNode(request.billingFirstName));
        Element requestDataBillingLastName = document.createElement("billingLastName");
        requestDataBilling.appendChild(requestDataBillingLastName);
        requestDataBillingLastName.appendChild(document.createTextNode(request.billingLastName));
        Element requestDataBillingAddressLine1 = document.createElement("billingAddressLine1");
        requestDataBilling.appendChild(requestDataBillingAddressLine1);
        requestDataBillingAddressLine1.appendChild(document.createTextNode(request.billingAddressLine1));
        Element requestDataBillingCity = document.createElement("billingCity");
        requestDataBilling.appendChild(requestDataBillingCity);
        requestDataBillingCity.appendChild(document.createTextNode(request.billingCity));
        Element requestDataBillingState = document.createElement("billingState");
        requestDataBilling.appendChild(requestDataBillingState);
        requestDataBillingState.appendChild(document.createTextNode(request.billingState));
        Element requestDataBillingZipCode = document.createElement("billingZipCode");
        requestDataBilling.appendChild(requestDataBillingZipCode);
        requestDataBillingZipCode.appendChild(document.createTextNode(request.billingZipCode));
        Element requestDataBillingCountry = document.createElement("billingCountry");
        requestDataBilling.appendChild(requestDataBillingCountry);
        requestDataBillingCountry.appendChild(document.createTextNode(request.billingCountry));
        Element requestDataBillingEmail = document.createElement("billingEmail");
        requestDataBilling.appendChild(requestDataBillingEmail);
        requestDataBillingEmail.appendChild(document.createTextNode(request.billingEmail));
        Element requestDataBillingPhone = document.createElement("billingPhone");
        requestDataBilling.appendChild(requestDataBillingPhone);
        requestDataBillingPhone.appendChild(document.createTextNode(request.billingPhone));
        
        // A sale carries a card token here rather than raw card data; the authorization builder is
        // the one that sends number, expiration and CVV.
        Element requestDataCardToken = document.createElement("cardToken");
        requestDataTag.appendChild(requestDataCardToken);
        requestDataCardToken.appendChild(document.createTextNode(request.cardToken));
        
        Element requestDataCurrencyCode = document.createElement("currencyCode");
        requestDataTag.appendChild(requestDataCurrencyCode);
        requestDataCurrencyCode.appendChild(document.createTextNode(request.currencyCode));
        
        // An identity transformer turns the DOM into text; these properties set indented output,
        // the xml method and an explicit version 1.0, UTF-8 declaration.
        TransformerFactory factory = TransformerFactory.newInstance();
        Transformer transformer = factory.newTransformer();
        Properties outFormat = new Properties();
        outFormat.setProperty( OutputKeys.INDENT, "yes" );
        outFormat.setProperty( OutputKeys.METHOD, "xml" );
        outFormat.setProperty( OutputKeys.OMIT_XML_DECLARATION, "no" );
        outFormat.setProperty( OutputKeys.VERSION, "1.0" );
        outFormat.setProperty( OutputKeys.ENCODING, "UTF-8" );
        transformer.setOutputProperties( outFormat );

        // Only the root element is passed in, but the declaration is still written because
        // OMIT_XML_DECLARATION is "no".
        DOMSource domSource = new DOMSource( document.getDocumentElement() );
        OutputStream output = new ByteArrayOutputStream();
        StreamResult result = new StreamResult( output );
        transformer.transform( domSource, result );
        
        // toString dispatches to ByteArrayOutputStream, which decodes the bytes with the platform
        // default charset; on Android that is UTF-8, matching the ENCODING property, so characters
        // survive the round trip.
        return output.toString();
	}
	
	/**
	 * Posts a tokenize request carrying an order id and card number and returns the parsed reply.
	 * The flow is the same as executeSale; the returned object holds whichever recognised tags the
	 * reply contains.
	 */
	public MojoPayResponse executeTokenize(MojoPayTokenizeRequest request) throws Exception {
        
		String url = context.getResources().getString(R.string.MOJO_AUTHENTICATION_URL);
		String token = context.getResources().getString(R.string.MOJO_AUTHENTICATION_TOKEN);
		
		if(showLogs) { Log.i(TAG, "URL " + url); }
		
		// The builder runs before the log line below, which therefore reports the length of the
		// finished XML.
		String resource = parseReqCreateTokenizeRequestXML(request, context);
		
		// the request carries the card number, so only its size is logged
		if(showLogs) { Log.i(TAG, "REQUEST " + resource.length() + " chars"); }
		
        // A fresh client again; no connection state carries over from an earlier call.
        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(url);
 
        StringEntity se = new StringEntity(resource, HTTP.UTF_8);
        se.setContentType("text/xml");
        httpPost.addHeader("authorized", token);
        httpPost.setEntity(se);

        HttpResponse httpResponse = httpClient.execute(httpPost);
        HttpEntity resEntity = httpResponse.getEntity();
        String responseXML = null;
		        
        // As with a sale, the body is read regardless of the status code and passed straight to
        // the parser.
        responseXML = EntityUtils.toString(resEntity);
        
        if(showLogs) { Log.i(TAG, "RESPONSE " + responseXML); }
        
        return processResponse(responseXML);
	}
	
	/**
	 * Builds the tokenize document: the same transaction block as the other builders, then
	 * requestData with orderId and cardNumber placed directly under it, unlike the authorization
	 * document, which wraps the card number in a card element.
	 */
	private String parseReqCreateTokenizeRequestXML(MojoPayTokenizeRequest request, Context ctx) throws ParserConfigurationException, TransformerException, SAXException, IOException{
    	
        //create documentBuilderFactory
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();

        //create documentBuilder
        DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();

        //create document
        Document document = documentBuilder.newDocument();

        //create root element
        Element uapiRequest = document.createElement("UAPIRequest");
        document.appendChild(uapiRequest);

        // create elements under the root element
        Element transactionTag = document.createElement("transaction");
        uapiRequest.appendChild(transactionTag);
        
        Element transactionProcess = document.createElement("process");
        transactionTag.appendChild(transactionProcess);
        transactionProcess.appendChild(document.createTextNode(request.process));
        Element transactionType = document.createElement("type");
        transactionTag.appendChild(transactionType);
        transactionType.appendChild(document.createTextNode(request.type));
        
        Element requestDataTag = document.createElement("requestData");
        uapiRequest.appendChild(requestDataTag);
        
        Element requestDataOrderId = document.createElement("orderId");
        requestDataTag.appendChild(requestDataOrderId);
        requestDataOrderId.appendChild(document.createTextNode(request.orderId));
        Element requestDataCardNumber = document.createElement("cardNumber");
        requestDataTag.appendChild(requestDataCardNumber);
        // The card number is written as plain text, exactly as supplied, with no masking or
        // formatting.
        requestDataCardNumber.appendChild(document.createTextNode(request.cardNumber));
        
        // Serialization settings are identical in all five builders, so every request shares the
        // same declaration and indentation.
        TransformerFactory factory = TransformerFactory.newInstance();
        Transformer transformer = factory.newTransformer();
        Properties outFormat = new Properties();
        outFormat.setProperty( OutputKeys.INDENT, "yes" );
        outFormat.setProperty( OutputKeys.METHOD, "xml" );
        outFormat.setProperty( OutputKeys.OMIT_XML_DECLARATION, "no" );
        outFormat.setProperty( OutputKeys.VERSION, "1.0" );
        outFormat.setProperty( OutputKeys.ENCODING, "UTF-8" );
        transformer.setOutputProperties( outFormat );

        DOMSource domSource = new DOMSource( document.getDocumentElement() );
        OutputStream output = new ByteArrayOutputStream();
        StreamResult result = new StreamResult( output );
        transformer.transform( domSource, result );
        
        // Decoded with the platform default charset, as in the sale builder.
        String xmlString = output.toString();
        
        return xmlString;
	}
	
	/**
	 * Posts a void that refers to an earlier transaction by its uapiTransactionId and returns the
	 * parsed reply. It needs no order, billing or card data.
	 */
	public MojoPayResponse executeVoid(MojoPayVoidRequest request) throws Exception {
        
		String url = context.getResources().getString(R.string.MOJO_AUTHENTICATION_URL);
		String token = context.getResources().getString(R.string.MOJO_AUTHENTICATION_TOKEN);
		
		if(showLogs) { Log.i(TAG, "URL " + url); }
		
		// The void document is small and holds no card data; the full text is logged when logging
		// is on.
		String resource = parseReqCreateVoidRequestXML(request, context);
		
		if(showLogs) { Log.i(TAG, "REQUEST " + resource); }
		
        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(url);
 
        StringEntity se = new StringEntity(resource, HTTP.UTF_8);
        se.setContentType("text/xml");
        httpPost.addHeader("authorized", token);
        httpPost.setEntity(se);

        HttpResponse httpResponse = httpClient.execute(httpPost);
        HttpEntity resEntity = httpResponse.getEntity();
        String responseXML = null;
		        
        // Whatever body comes back, error or success, is handed to processResponse unchanged.
        responseXML = EntityUtils.toString(resEntity);
        
        if(showLogs) { Log.i(TAG, "RESPONSE " + responseXML); }
        
        return processResponse(responseXML);
	}
	
	/**
	 * Builds the void document, whose requestData holds a single uapiTransactionId element after
	 * the usual transaction block.
	 */
	private String parseReqCreateVoidRequestXML(MojoPayVoidRequest request, Context ctx) throws ParserConfigurationException, TransformerException, SAXException, IOException{
    	
        //create documentBuilderFactory
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();

        //create documentBuilder
        DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();

        //create document
        Document document = documentBuilder.newDocument();

        //create root element
        Element uapiRequest = document.createElement("UAPIRequest");
        document.appendChild(uapiRequest);

        // create elements under the root element
        Element transactionTag = document.createElement("transaction");
        uapiRequest.appendChild(transactionTag);
        
        Element transactionProcess = document.createElement("process");
        transactionTag.appendChild(transactionProcess);
        transactionProcess.appendChild(document.createTextNode(request.process));
        Element transactionType = document.createElement("type");
        transactionTag.appendChild(transactionType);
        transactionType.appendChild(document.createTextNode(request.type));
        
        Element requestDataTag = document.createElement("requestData");
        uapiRequest.appendChild(requestDataTag);
        
        Element requestDataUapiTransactionId = document.createElement("uapiTransactionId");
        requestDataTag.appendChild(requestDataUapiTransactionId);
        // The id is copied verbatim; its value is presumably taken from a response of an earlier
        // call, but nothing here checks it.
        requestDataUapiTransactionId.appendChild(document.createTextNode(request.uapiTransactionId));
        
        TransformerFactory factory = TransformerFactory.newInstance();
        Transformer transformer = factory.newTransformer();
        Properties outFormat = new Properties();
        outFormat.setProperty( OutputKeys.INDENT, "yes" );
        outFormat.setProperty( OutputKeys.METHOD, "xml" );
        outFormat.setProperty( OutputKeys.OMIT_XML_DECLARATION, "no" );
        outFormat.setProperty( OutputKeys.VERSION, "1.0" );
        outFormat.setProperty( OutputKeys.ENCODING, "UTF-8" );
        transformer.setOutputProperties( outFormat );

        DOMSource domSource = new DOMSource( document.getDocumentElement() );
        OutputStream output = new ByteArrayOutputStream();
        StreamResult result = new StreamResult( output );
        transformer.transform( domSource, result );
        
        String xmlString = output.toString();
        
        return xmlString;
	}
	
	/**
	 * Posts an authorization carrying order, billing, full card details and currency, and returns
	 * the parsed reply. Transport and parsing follow the same path as the other execute methods.
	 */
	public MojoPayResponse executeAuthorization(MojoPayAuthorizationRequest request) throws Exception {
        
		String url = context.getResources().getString(R.string.MOJO_AUTHENTICATION_URL);
		String token = context.getResources().getString(R.string.MOJO_AUTHENTICATION_TOKEN);
		
		if(showLogs) { Log.i(TAG, "URL " + url); }
		
		// The resulting XML contains the card number, expiration and CVV in plain text.
		String resource = parseReqCreateAuthRequestXML(request, context);
		
		// the request carries full card data, so only its size is logged
		if(showLogs) { Log.i(TAG, "REQUEST " + resource.length() + " chars"); }
		
        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(url);
 
        StringEntity se = new StringEntity(resource, HTTP.UTF_8);
        se.setContentType("text/xml");
        httpPost.addHeader("authorized", token);
        httpPost.setEntity(se);

        HttpResponse httpResponse = httpClient.execute(httpPost);
        HttpEntity resEntity = httpResponse.getEntity();
        String responseXML = null;
		        
        // The body is read in full before parsing; a read failure propagates as an IOException
        // through the throws clause.
        responseXML = EntityUtils.toString(resEntity);
        
        if(showLogs) { Log.i(TAG, "RESPONSE " + responseXML); }
        
        return processResponse(responseXML);
	}
	
	/**
	 * Builds the authorization document: the same shape as the sale document up to the billing
	 * group, then a card element holding cardNumber, cardExpiration and cardCVV in place of
	 * cardToken, then currencyCode.
	 */
	private String parseReqCreateAuthRequestXML(MojoPayAuthorizationRequest request, Context ctx) throws ParserConfigurationException, TransformerException, SAXException, IOException{
    	
        //create documentBuilderFactory
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();

        //create documentBuilder
        DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();

        //create document
        Document document = documentBuilder.newDocument();

        //create root element
        Element uapiRequest = document.createElement("UAPIRequest");
        document.appendChild(uapiRequest);

        // create elements under the root element
        Element transactionTag = document.createElement("transaction");
        uapiRequest.appendChild(transactionTag);
        
        Element transactionProcess = document.createElement("process");
        transactionTag.appendChild(transactionProcess);
        transactionProcess.appendChild(document.createTextNode(request.process));
        Element transactionType = document.createElement("type");
        transactionTag.appendChild(transactionType);
        transactionType.appendChild(document.createTextNode(request.type));
        
        Element requestDataTag = document.createElement("requestData");
        uapiRequest.appendChild(requestDataTag);
        
        Element requestDataOrderId = document.createElement("orderId");
        requestDataTag.appendChild(requestDataOrderId);
        requestDataOrderId.appendChild(document.createTextNode(request.orderId));
        Element requestDataOrderAmount = document.createElement("orderAmount");
        requestDataTag.appendChild(requestDataOrderAmount);
        requestDataOrderAmount.appendChild(document.createTextNode(request.orderAmount));
		// Billing fields are laid out exactly as in the sale document, so both requests share one
		// billing structure.
		Element requestDataBilling = document.createElement("billing");
		requestDataTag.appendChild(requestDataBilling);
        Element requestDataBillingFirstName = document.createElement("billingFirstName");
        requestDataBilling.appendChild(requestDataBillingFirstName);
        requestDataBillingFirstName.appendChild(document.createTextNode(request.billingFirstName));
        Element requestDataBillingLastName = document.createElement("billingLastName");
        requestDataBilling.appendChild(requestDataBillingLastName);
        requestDataBillingLastName.appendChild(document.createTextNode(request.billingLastName));
        Element requestDataBillingAddressLine1 = document.createElement("billingAddressLine1");
        requestDataBilling.appendChild(requestDataBillingAddressLine1);
        requestDataBillingAddressLine1.appendChild(document.createTextNode(request.billingAddressLine1));
        Element requestDataBillingCity = document.createElement("billingCity");
        requestDataBilling.appendChild(requestDataBillingCity);
        requestDataBillingCity.appendChild(document.createTextNode(request.billingCity));
        Element requestDataBillingState = document.createElement("billingState");
        requestDataBilling.appendChild(requestDataBillingState);
        requestDataBillingState.appendChild(document.createTextNode(request.billingState));
        Element requestDataBillingZipCode = document.createElement("billingZipCode");
        requestDataBilling.appendChild(requestDataBillingZipCode);
        requestDataBillingZipCode.appendChild(document.createTextNode(request.billingZipCode));
        Element requestDataBillingCountry = document.createElement("billingCountry");
        requestDataBilling.appendChild(requestDataBillingCountry);
        requestDataBillingCountry.appendChild(document.createTextNode(request.billingCountry));
        Element requestDataBillingEmail = document.createElement("billingEmail");
        requestDataBilling.appendChild(requestDataBillingEmail);
        requestDataBillingEmail.appendChild(document.createTextNode(request.billingEmail));
        Element requestDataBillingPhone = document.createElement("billingPhone");
        requestDataBilling.appendChild(requestDataBillingPhone);
        requestDataBillingPhone.appendChild(document.createTextNode(request.billingPhone));
        
        // The three card fields are grouped under this card element, not placed directly under
        // requestData as cardNumber is in the tokenize document.
        Element requestDataCard = document.createElement("card");
        requestDataTag.appendChild(requestDataCard);
        Element requestDataCardNumber = document.createElement("cardNumber");
        requestDataCard.appendChild(requestDataCardNumber);
        requestDataCardNumber.appendChild(document.createTextNode(request.cardNumber));
        Element requestDataCardExpiration = document.createElement("cardExpiration");
        requestDataCard.appendChild(requestDataCardExpiration);
        requestDataCardExpiration.appendChild(document.createTextNode(request.cardExpiration));
        Element requestDataCardCVV = document.createElement("cardCVV");
        requestDataCard.appendChild(requestDataCardCVV);
        requestDataCardCVV.appendChild(document.createTextNode(request.cardCVV));
        
        // currencyCode is appended after card, so it comes last in requestData, as in the sale
        // document.
        Element requestDataCurrencyCode = document.createElement("currencyCode");
        requestDataTag.appendChild(requestDataCurrencyCode);
        requestDataCurrencyCode.appendChild(document.createTextNode(request.currencyCode));
        
        TransformerFactory factory = TransformerFactory.newInstance();
        Transformer transformer = factory.newTransformer();
        Properties outFormat = new Properties();
        outFormat.setProperty( OutputKeys.INDENT, "yes" );
        outFormat.setProperty( OutputKeys.METHOD, "xml" );
        outFormat.setProperty( OutputKeys.OMIT_XML_DECLARATION, "no" );
        outFormat.setProperty( OutputKeys.VERSION, "1.0" );
        outFormat.setProperty( OutputKeys.ENCODING, "UTF-8" );
        transformer.setOutputProperties( outFormat );

        DOMSource domSource = new DOMSource( document.getDocumentElement() );
        OutputStream output = new ByteArrayOutputStream();
        StreamResult result = new StreamResult( output );
        transformer.transform( domSource, result );
        
        // Same default-charset decode as the other builders.
        return output.toString();
	}
	
	/**
	 * Posts a capture that refers to an earlier transaction by id along with an amount, and
	 * returns the parsed reply.
	 */
	public MojoPayResponse executeCapture(MojoPayCaptureRequest request) throws Exception {
        
		String url = context.getResources().getString(R.string.MOJO_AUTHENTICATION_URL);
		String token = context.getResources().getString(R.string.MOJO_AUTHENTICATION_TOKEN);
		
		if(showLogs) { Log.i(TAG, "URL " + url); }
		
		// Capture XML holds no card data; the full text is logged when logging is on.
		String resource = parseReqCreateCaptureRequestXML(request, context);
		
		if(showLogs) { Log.i(TAG, "REQUEST " + resource); }
		
        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(url);
 
        StringEntity se = new StringEntity(resource, HTTP.UTF_8);
        se.setContentType("text/xml");
        httpPost.addHeader("authorized", token);
        httpPost.setEntity(se);

        HttpResponse httpResponse = httpClient.execute(httpPost);
        HttpEntity resEntity = httpResponse.getEntity();
        String responseXML = null;
		        
        // As elsewhere, the status code is ignored and only the body text is parsed.
        responseXML = EntityUtils.toString(resEntity);
        
        if(showLogs) { Log.i(TAG, "RESPONSE " + responseXML); }
        
        return processResponse(responseXML);
	}
	
	/**
	 * Builds the capture document: requestData holds orderAmount followed by uapiTransactionId,
	 * with no orderId, billing or card elements.
	 */
	private String parseReqCreateCaptureRequestXML(MojoPayCaptureRequest request, Context ctx) throws ParserConfigurationException, TransformerException, SAXException, IOException{
    	
        //create documentBuilderFactory
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();

        //create documentBuilder
        DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();

        //create document
        Document document = documentBuilder.newDocument();

        //create root element
        Element uapiRequest = document.createElement("UAPIRequest");
        document.appendChild(uapiRequest);

        // create elements under the root element
        Element transactionTag = document.createElement("transaction");
        uapiRequest.appendChild(transactionTag);
        
        Element transactionProcess = document.createElement("process");
        transactionTag.appendChild(transactionProcess);
        transactionProcess.appendChild(document.createTextNode(request.process));
        Element transactionType = document.createElement("type");
        transactionTag.appendChild(transactionType);
        transactionType.appendChild(document.createTextNode(request.type));
        
        Element requestDataTag = document.createElement("requestData");
        uapiRequest.appendChild(requestDataTag);
        
        Element requestDataOrderAmount = document.createElement("orderAmount");
        requestDataTag.appendChild(requestDataOrderAmount);
        // The amount is sent as the caller's string, unchanged; a capture of "5.00" against an
        // earlier transaction writes exactly <orderAmount>5.00</orderAmount>.
        requestDataOrderAmount.appendChild(document.createTextNode(request.orderAmount));
        
        Element requestDataUapiTransactionId = document.createElement("uapiTransactionId");
        requestDataTag.appendChild(requestDataUapiTransactionId);
        requestDataUapiTransactionId.appendChild(document.createTextNode(request.uapiTransactionId));
        
        TransformerFactory factory = TransformerFactory.newInstance();
        Transformer transformer = factory.newTransformer();
        Properties outFormat = new Properties();
        outFormat.setProperty( OutputKeys.INDENT, "yes" );
        outFormat.setProperty( OutputKeys.METHOD, "xml" );
        outFormat.setProperty( OutputKeys.OMIT_XML_DECLARATION, "no" );
        outFormat.setProperty( OutputKeys.VERSION, "1.0" );
        outFormat.setProperty( OutputKeys.ENCODING, "UTF-8" );
        transformer.setOutputProperties( outFormat );

        DOMSource domSource = new DOMSource( document.getDocumentElement() );
        OutputStream output = new ByteArrayOutputStream();
        StreamResult result = new StreamResult( output );
        transformer.transform( domSource, result );
        
        String xmlString = output.toString();
        
        return xmlString;
	}
		
	
	/**
	 * Walks the reply with a pull parser and copies the text of each recognised element into a new
	 * MojoPayResponse, keeping the raw XML as well. Matching is by element name only, at any
	 * depth, so the nesting of the reply does not matter. Unrecognised elements are skipped, and a
	 * name that appears twice keeps the later value. Malformed XML makes the parser throw, so the
	 * caller gets an exception instead of a partial result.
	 */
	private MojoPayResponse processResponse(String responseXML) throws Exception {
		
	    // After setInput the first event reported is START_DOCUMENT, so this is replaced by a real
	    // object on the first loop pass before any tag is read.
	    MojoPayResponse result = null;

	    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
	    // With namespaces on, getName returns the local name, so a prefixed element is matched by
	    // its name without the prefix.
	    factory.setNamespaceAware(true);
	    
	    XmlPullParser xpp = factory.newPullParser();
	    // A null string fails here, because the StringReader constructor throws a
	    // NullPointerException.
	    xpp.setInput( new StringReader ( responseXML ) );
	    int eventType = xpp.getEventType();
	   	    
	    while (eventType != XmlPullParser.END_DOCUMENT) {

	        if(eventType == XmlPullParser.START_DOCUMENT) {

	        	// The object is created once per document, so the raw XML is stored even when the
	        	// reply has none of the recognised tags.
	        	result = new MojoPayResponse();
	        	result.xml = responseXML;

	        } else if(eventType == XmlPullParser.START_TAG) {
	        	
	        	// Names are compared case-sensitively against the constants in MojoPayResponse; an
	        	// element whose name differs only in case is ignored.
	        	String xppName = xpp.getName();
	        	
	        	if(xppName.equals(MojoPayResponse.AUTH_CODE)){
	        		
	        		// nextText returns the element's text and leaves the parser on its END_TAG; an
	        		// empty element yields "", and an element containing child elements makes it
	        		// throw.
	        		result.authCode = xpp.nextText();

	        	}
	        	else if(xppName.equals(MojoPayResponse.AVS_RESPONSE)){
	        		
	        		result.avsResponse = xpp.nextText();

	        	}
	        	else if(xppName.equals(MojoPayResponse.BIN)){
	        		
	        		result.bin = xpp.nextText();

	        	}
	        	else if(xppName.equals(MojoPayResponse.PROCESSOR)){
	        		
	        		result.processor = xpp.nextText();

	        	}
	        	else if(xppName.equals(MojoPayResponse.PROCESSOR_RESP)){
	        		
	        		result.processorResponse = xpp.nextText();

	        	}
	        	else if(xppName.equals(MojoPayResponse.PROCESSOR_RESPONSE_CODE)){
	        		
	        		result.processorResponseCode = xpp.nextText();

	        	}
	        	else if(xppName.equals(MojoPayResponse.PROCESSOR_TRANS_ID)){
	        		
	        		result.processorTransactionID = xpp.nextText();

	        	}
	        	else if(xppName.equals(MojoPayResponse.STATUS_CODE)){
	        		
	        		result.statusCode = xpp.nextText();

	        	}
	        	else if(xppName.equals(MojoPayResponse.STATUS_MESSAGE)){
	        		
	        		result.statusMessage = xpp.nextText();
	        		
	        	}
	        	else if(xppName.equals(MojoPayResponse.TOKEN)){
	        		
	        		result.token = xpp.nextText();

	        	}
	        	else if(xppName.equals(MojoPayResponse.TYPE)){
	        		
	        		result.type = xpp.nextText();

	        	}
	        	else if(xppName.equals(MojoPayResponse.CVV_RESPONSE)){
	        		
	        		result.cvvResponse = xpp.nextText();

	        	}
	        	else if(xppName.equals(MojoPayResponse.TRANSACTION_ID)){
	        		
	        		// This branch is the last one; any other start tag falls through without
	        		// changing the result.
	        		result.transactionId = xpp.nextText();
	        	}
	        }

	        // After a nextText call this steps past the consumed END_TAG; otherwise it moves to
	        // the next token, and the loop ends at END_DOCUMENT.
	        eventType = xpp.next();
	    }
		
		// Never null for well-formed input, because the START_DOCUMENT branch always creates the
		// object before the loop can finish.
		return result;
	}

}
