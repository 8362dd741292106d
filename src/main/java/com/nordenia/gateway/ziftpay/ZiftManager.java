/*
 * Sends Zift Pay requests over HTTPS and turns the replies into ZiftResponse objects. Each public
 * execute method reads the endpoint from a string resource, opens a POST connection that uses
 * TLSSocketFactory sockets, and writes a form-encoded body built by the matching private create
 * method. It then reads the reply from the input stream on status 200, or from the error stream
 * otherwise. convertStreamToString joins the reply lines, and processResponse splits the key=value
 * pairs, URL-decodes the values and maps them onto ZiftResponse fields through Gson. Apart from
 * the context and log flag given to the constructor, no state is kept between calls, and every
 * execute call does blocking network I/O on the calling thread.
 */
package com.nordenia.gateway.ziftpay;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.nordenia.stencil.lib.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class ZiftManager {

    private static final String TAG = "ZiftManager";
    /**
     * Used only to read the ZIFT_URL string resource at the start of each execute call.
     */
    private Context context;
    /**
     * When true, each execute call logs the endpoint URL at info level under TAG; no request body,
     * and so no password, is logged.
     */
    private boolean showLogs;

    /****
     * Constructor
     */
    public ZiftManager(Context context, boolean showLogs) {
        this.context = context;
        this.showLogs = showLogs;
    }

    /****
     * Execute sale auth operation
     */
    public ZiftResponse executeSaleAuth(ZiftSaleAuthRequest saleRequest) throws Exception {

        // Network and I/O failures propagate as exceptions, but a non-200 status does not throw:
        // it still yields a parsed ZiftResponse, so the caller has to read responseCode or
        // errorMessage to tell success from failure.
        HttpsURLConnection connection;

        // All five execute methods post to this same endpoint; the server tells the operations
        // apart by the requestType field in the body.
        String url_checkout = context.getResources().getString(R.string.ZIFT_URL);
        if(showLogs) Log.i(TAG, "URL " + url_checkout);

        // Define url and connection
        URL url = new URL(url_checkout);
        // openConnection does not connect yet; the cast requires an https URL in the resource,
        // otherwise it throws ClassCastException.
        connection = (HttpsURLConnection) url.openConnection();

        // Set content type
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // Headers and method must be set before getOutputStream, which opens the connection;
        // setting them afterwards fails.
        connection.setRequestMethod("POST");

        // Set the SSL Handler
        TLSSocketFactory tlsSocketFactory = new TLSSocketFactory();
        // A new factory is made per call; it has to be installed before the connection opens,
        // because the handshake uses it.
        connection.setSSLSocketFactory(tlsSocketFactory);

        OutputStream outputStream = connection.getOutputStream();
        // The form encoding turns any non-ASCII character into percent escapes of its UTF-8 bytes,
        // for example holderName José becomes Jos%C3%A9, so the body is plain ASCII and getBytes
        // gives the same bytes under any ASCII-compatible default charset.
        outputStream.write(createSaleAuthRequest(saleRequest).getBytes());
        outputStream.flush();
        // The body is fully written and closed before getResponseCode, which completes the request
        // and blocks until the status line arrives.
        outputStream.close();

        InputStream responseStream;
        // Only a status of exactly 200 reads the normal stream; any other code, including other
        // 2xx codes, reads the error stream.
        if (connection.getResponseCode() == 200) {
            // Success
            responseStream = connection.getInputStream();
        } else {
            // getErrorStream can return null when the server sent no body, which
            // convertStreamToString turns into an empty string.
            responseStream = connection.getErrorStream();
        }
        String response = convertStreamToString(responseStream);
        // The status code is not stored in the result; only the parsed body fields reach the
        // caller.
        ZiftResponse ziftResponse = processResponse(response);

        return ziftResponse;
    }

    /****
     * Execute sale operation
     */
    public ZiftResponse executeSale(ZiftSaleRequest saleRequest) throws Exception {

        // Same connection flow as executeSaleAuth, with the body built by createSaleRequest.
        HttpsURLConnection connection;

        String url_checkout = context.getResources().getString(R.string.ZIFT_URL);
        if(showLogs) Log.i(TAG, "URL " + url_checkout);

        // Define url and connection
        URL url = new URL(url_checkout);
        connection = (HttpsURLConnection) url.openConnection();

        // Set content type
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        connection.setRequestMethod("POST");

        // Set the SSL Handler
        TLSSocketFactory tlsSocketFactory = new TLSSocketFactory();
        connection.setSSLSocketFactory(tlsSocketFactory);

        OutputStream outputStream = connection.getOutputStream();
        outputStream.write(createSaleRequest(saleRequest).getBytes());
        outputStream.flush();
        outputStream.close();

        InputStream responseStream;
        if (connection.getResponseCode() == 200) {
            // Success
            responseStream = connection.getInputStream();
        } else {
            responseStream = connection.getErrorStream();
        }
        String response = convertStreamToString(responseStream);
        ZiftResponse ziftResponse = processResponse(response);

        return ziftResponse;
    }

    /****
     * Execute void operation
     */
    public ZiftResponse executeVoid(ZiftVoidRequest voidRequest) throws Exception {

        // Same flow as executeSaleAuth; the body from createVoidRequest carries only credentials,
        // accountId and transactionId.
        HttpsURLConnection connection;

        String url_checkout = context.getResources().getString(R.string.ZIFT_URL);
        if(showLogs) Log.i(TAG, "URL " + url_checkout);

        // Define url and connection
        URL url = new URL(url_checkout);
        connection = (HttpsURLConnection) url.openConnection();

        // Set content type
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        connection.setRequestMethod("POST");

        // Set the SSL Handler
        TLSSocketFactory tlsSocketFactory = new TLSSocketFactory();
        connection.setSSLSocketFactory(tlsSocketFactory);

        OutputStream outputStream = connection.getOutputStream();
        outputStream.write(createVoidRequest(voidRequest).getBytes());
        outputStream.flush();
        outputStream.close();

        InputStream responseStream;
        if (connection.getResponseCode() == 200) {
            // Success
            responseStream = connection.getInputStream();
        } else {
            responseStream = connection.getErrorStream();
        }
        String response = convertStreamToString(responseStream);
        ZiftResponse ziftResponse = processResponse(response);

        return ziftResponse;
    }

    /****
     * Execute capture operation
     */
    public ZiftResponse executeCapture(ZiftCaptureRequest captureRequest) throws Exception {

        // Same flow as executeSaleAuth; the body from createCaptureRequest adds accountType to the
        // fields a void sends.
        HttpsURLConnection connection;

        String url_checkout = context.getResources().getString(R.string.ZIFT_URL);
        if(showLogs) Log.i(TAG, "URL " + url_checkout);

        // Define url and connection
        URL url = new URL(url_checkout);
        connection = (HttpsURLConnection) url.openConnection();

        // Set content type
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        connection.setRequestMethod("POST");

        // Set the SSL Handler
        TLSSocketFactory tlsSocketFactory = new TLSSocketFactory();
        connection.setSSLSocketFactory(tlsSocketFactory);

        OutputStream outputStream = connection.getOutputStream();
        outputStream.write(createCaptureRequest(captureRequest).getBytes());
        outputStream.flush();
        outputStream.close();

        InputStream responseStream;
        if (connection.getResponseCode() == 200) {
            // Success
            responseStream = connection.getInputStream();
        } else {
            responseStream = connection.getErrorStream();
        }
        String response = convertStreamToString(responseStream);
        ZiftResponse ziftResponse = processResponse(response);

        return ziftResponse;
    }

    /****
     * Execute temp auth operation
     */
    public ZiftResponse executeTempAuth(ZiftTempAuthRequest tempAuthenticationRequest) throws Exception {

        // Same flow as executeSaleAuth; the body from createTempAuthRequest holds only requestType
        // and the credentials.
        HttpsURLConnection connection;

        String url_checkout = context.getResources().getString(R.string.ZIFT_URL);
        if(showLogs) Log.i(TAG, "URL " + url_checkout);

        // Define url and connection
        URL url = new URL(url_checkout);
        connection = (HttpsURLConnection) url.openConnection();

        // Set content type
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        connection.setRequestMethod("POST");

        // Set the SSL Handler
        TLSSocketFactory tlsSocketFactory = new TLSSocketFactory();
        connection.setSSLSocketFactory(tlsSocketFactory);

        OutputStream outputStream = connection.getOutputStream();
        outputStream.write(createTempAuthRequest(tempAuthenticationRequest).getBytes());
        outputStream.flush();
        outputStream.close();

        InputStream responseStream;
        if (connection.getResponseCode() == 200) {
            // Success
            responseStream = connection.getInputStream();
        } else {
            responseStream = connection.getErrorStream();
        }
        String response = convertStreamToString(responseStream);
        ZiftResponse ziftResponse = processResponse(response);

        return ziftResponse;
    }

    /****
     * Create sale auth request
     */
    private String createSaleAuthRequest(ZiftSaleAuthRequest saleAuthRequest) {

        // Pairs are written in list order; the ZiftSaleAuthRequest fields not added here, token
        // and cscIndicator, are not sent.
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("requestType", saleAuthRequest.requestType));
        params.add(new BasicNameValuePair("userName", saleAuthRequest.userName));
        params.add(new BasicNameValuePair("password", saleAuthRequest.password));
        params.add(new BasicNameValuePair("accountId", saleAuthRequest.accountId));
        params.add(new BasicNameValuePair("transactionIndustryType", saleAuthRequest.transactionIndustryType));
        params.add(new BasicNameValuePair("amount", saleAuthRequest.amount));
        params.add(new BasicNameValuePair("holderType", saleAuthRequest.holderType));
        params.add(new BasicNameValuePair("holderName", saleAuthRequest.holderName));
        params.add(new BasicNameValuePair("street", saleAuthRequest.street));
        params.add(new BasicNameValuePair("city", saleAuthRequest.city));
        params.add(new BasicNameValuePair("state", saleAuthRequest.state));
        params.add(new BasicNameValuePair("zipCode", saleAuthRequest.zipCode));
        params.add(new BasicNameValuePair("accountType", saleAuthRequest.accountType));
        params.add(new BasicNameValuePair("accountNumber", saleAuthRequest.accountNumber));
        params.add(new BasicNameValuePair("accountAccessory", saleAuthRequest.accountAccessory));
        params.add(new BasicNameValuePair("csc", saleAuthRequest.csc));
        params.add(new BasicNameValuePair("transactionCode", saleAuthRequest.transactionCode));
        params.add(new BasicNameValuePair("isCscVerificationEnabled", saleAuthRequest.isCscVerificationEnabled));
        params.add(new BasicNameValuePair("isAvsVerificationEnabled", saleAuthRequest.isAvsVerificationEnabled));

        // format percent-encodes names and values and joins them with & and =, so userName a b and
        // password p&q come out as userName=a+b&password=p%26q; a null field is written as its
        // bare name with no equals sign.
        return URLEncodedUtils.format(params, "utf-8");
    }

    /****
     * Create sale request
     */
    private String createSaleRequest(ZiftSaleRequest saleRequest) {

        // Unlike createSaleAuthRequest, this sends token and cscIndicator and leaves out
        // accountNumber and csc.
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("requestType", saleRequest.requestType));
        params.add(new BasicNameValuePair("userName", saleRequest.userName));
        params.add(new BasicNameValuePair("password", saleRequest.password));
        params.add(new BasicNameValuePair("accountId", saleRequest.accountId));
        params.add(new BasicNameValuePair("transactionIndustryType", saleRequest.transactionIndustryType));
        params.add(new BasicNameValuePair("amount", saleRequest.amount));
        params.add(new BasicNameValuePair("holderType", saleRequest.holderType));
        params.add(new BasicNameValuePair("holderName", saleRequest.holderName));
        params.add(new BasicNameValuePair("street", saleRequest.street));
        params.add(new BasicNameValuePair("city", saleRequest.city));
        params.add(new BasicNameValuePair("state", saleRequest.state));
        params.add(new BasicNameValuePair("zipCode", saleRequest.zipCode));
        params.add(new BasicNameValuePair("accountType", saleRequest.accountType));
        params.add(new BasicNameValuePair("accountAccessory", saleRequest.accountAccessory));
        params.add(new BasicNameValuePair("transactionCode", saleRequest.transactionCode));
        params.add(new BasicNameValuePair("token", saleRequest.token));
        params.add(new BasicNameValuePair("cscIndicator", saleRequest.cscIndicator));
        params.add(new BasicNameValuePair("isCscVerificationEnabled", saleRequest.isCscVerificationEnabled));
        params.add(new BasicNameValuePair("isAvsVerificationEnabled", saleRequest.isAvsVerificationEnabled));

        return URLEncodedUtils.format(params, "utf-8");
    }

    /****
     * Create void request
     */
    private String createVoidRequest(ZiftVoidRequest voidRequest) {

        // The void body has five pairs; requestType defaults to void in ZiftVoidRequest but is a
        // public field that callers can change.
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("requestType", voidRequest.requestType));
        params.add(new BasicNameValuePair("userName", voidRequest.userName));
        params.add(new BasicNameValuePair("password", voidRequest.password));
        params.add(new BasicNameValuePair("accountId", voidRequest.accountId));
        params.add(new BasicNameValuePair("transactionId", voidRequest.transactionId));

        return URLEncodedUtils.format(params, "utf-8");
    }

    /****
     * Create capture request
     */
    private String createCaptureRequest(ZiftCaptureRequest captureRequest) {

        // Same pairs as the void body plus accountType; requestType defaults to capture.
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("requestType", captureRequest.requestType));
        params.add(new BasicNameValuePair("userName", captureRequest.userName));
        params.add(new BasicNameValuePair("password", captureRequest.password));
        params.add(new BasicNameValuePair("accountId", captureRequest.accountId));
        params.add(new BasicNameValuePair("accountType", captureRequest.accountType));
        params.add(new BasicNameValuePair("transactionId", captureRequest.transactionId));

        return URLEncodedUtils.format(params, "utf-8");
    }

    /****
     * Create temp auth request
     */
    private String createTempAuthRequest(ZiftTempAuthRequest tempAuthRequest) {

        // Only the credentials and requestType, which defaults to authentication, are sent.
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("requestType", tempAuthRequest.requestType));
        params.add(new BasicNameValuePair("userName", tempAuthRequest.userName));
        params.add(new BasicNameValuePair("password", tempAuthRequest.password));

        return URLEncodedUtils.format(params, "utf-8");
    }

    /****
     * Convert response stream to string
     */
    private String convertStreamToString(InputStream is) throws IOException {

        StringBuilder sb = new StringBuilder();
        // A null stream, as from getErrorStream with no body, gives an empty string.
        if (is == null) return "";
        // InputStreamReader here decodes with the platform default charset.
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        String line;
        // readLine drops the line terminators and the lines are joined with no separator, so a
        // reply sent as a=1 and b=2 on two lines becomes a=1b=2.
        while((line = br.readLine()) != null) {
            sb.append(line);
        }
        return sb.toString();
    }

    /****
     * Process response: parses the key=value&key=value body into a ZiftResponse
     */
    public ZiftResponse processResponse(String response) {

        // Values are URL-decoded: a reply value "A+B%26C" is stored as "A B&C". An
        // empty reply gives one empty segment, which maps key "" to "" and leaves every field
        // null.
        String[] keyvalues = response.split("&");
        // A later duplicate of a key replaces the earlier value.
        Map<String, String> map = new HashMap<String, String>();
        for (String temp : keyvalues) {
            // split drops trailing empty strings: key= yields one element and maps to an empty
            // value, a bare = yields none and is skipped, and key=a=b yields three elements, of
            // which only a is kept.
            String[] tempkeyvalues = temp.split("=");
            if (tempkeyvalues.length > 0) {
                if (tempkeyvalues.length == 1) {
                    map.put(tempkeyvalues[0].trim(), "");
                } else {
                    // Keys and values are trimmed before use; only the value is URL-decoded, and
                    // the key is kept as sent.
                    map.put(tempkeyvalues[0].trim(), decodeValue(tempkeyvalues[1].trim()));
                }
            }

        }
        Gson gson = new Gson();
        // Round-tripping the map through JSON lets Gson copy each key onto the ZiftResponse field
        // of the same name; keys with no such field are ignored, and fields whose key is missing
        // stay null.
        String jsontext = gson.toJson(map);
        ZiftResponse ziftResponse = gson.fromJson(jsontext, ZiftResponse.class);

        return ziftResponse;
    }

    private static String decodeValue(String value) {
        try {
            // A malformed escape such as 50% makes decode throw IllegalArgumentException; the
            // catch then returns the trimmed raw text unchanged.
            return URLDecoder.decode(value, "UTF-8");
        } catch (Exception e) {
            return value;
        }
    }



}
