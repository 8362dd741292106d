/*
 * Builds the parameter lists and endpoint URLs for two credit card web service methods: one taking
 * a card info key, an amount and an invoice number, and one taking full customer, contract,
 * schedule and card details. The constructor reads the settings once and keeps the
 * "PaymentsNetworkUrl" value as a base URL. Both URL getters append a method path to that base, or
 * return a full default URL when the setting was not found. The fill methods never touch that
 * state; they copy entity fields into name-value lists in a fixed order. Sending the request with
 * these pieces is left to the caller.
 */
package com.nordenia.gateway.ipayment;

import android.content.Context;

import com.nordenia.gateway.ipayment.entity.ProcessCreditCard;
import com.nordenia.gateway.ipayment.entity.RecurringCreditCard;
import com.nordenia.stencil.lib.core.commons.CommonsService;
import com.nordenia.stencil.lib.core.commons.entity.Setting;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class IPManager {
  private Context ctx;
  private CommonsService commonModuleManager;

  private String paymentUserName    =null;
  private String paymentPassword    =null;
  /**
   * Stays null unless a "PaymentsNetworkUrl" setting is found, and null makes both getters return
   * the defaults.
   */
  private String paymentURL         =null;

  /**
   * Each default already includes the method path and a trailing "?", so a query string can be
   * appended straight after it.
   */
  private static final String WS_URL_PROCCESS_CREDITCARD_DEFAULT="https://gateway.epaymentsnetwork.com/admin/ws/recurring.asmx/ProcessCreditCard?";
  private static final String WS_URL_RECURRING_CREDITCARD_DEFAULT="https://gateway.epaymentsnetwork.com/admin/ws/recurring.asmx/AddRecurringCreditCard?";

  /**
   * These names match the last path segment of each endpoint URL.
   */
  public static final String PROCESS_METHOD_NAME = "ProcessCreditCard";
  public static final String RECURRING_METHOS_NAME = "AddRecurringCreditCard";



  //Modo de uso: Instanciar el objeto IPManager y luego para setear los parametros  a la clase, por ejemplo para el pago recurrente:
  //IPManager.fillRecurringCreditCard(...)
  //una vez seteado los parametros obtenemos el correspondiente URL y lo llamamos, por ejemplo para el pago recurrente:
  //IPManager.getRecurringURL()


  public IPManager(Context context, CommonsService cMM){
    // Settings are read only here, so later changes to the settings are not seen by this instance.
    this.ctx=context;
    this.commonModuleManager=cMM;
    this.loadSetting();
  }


  private void loadSetting(){

      // getSettings() must return a list, and every key must be non-null because equals is called
      // on it. If the key appears more than once, the last match wins.
      List<Setting> lSetting = commonModuleManager.getSettings();
      Setting tmpSetting=null;

      for (int i=0; i< lSetting.size();i++){

          tmpSetting = lSetting.get(i);
              
          if (tmpSetting.key.equals("PaymentsNetworkUrl")){
            this.paymentURL = tmpSetting.value;
          }

      }

  }


  /**
   * Maps each RecurringCreditCard field to the parameter name the service expects, in a fixed
   * order; recCard must be non-null, and a null field is added as a pair with a null value.
   */
  public List<BasicNameValuePair> fillRecurringCreditCard(RecurringCreditCard recCard){


    List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		
    params.add(new BasicNameValuePair("UserName", recCard.userName));
    params.add(new BasicNameValuePair("Password", recCard.password));
    params.add(new BasicNameValuePair("Vendor", recCard.vendor));

    params.add(new BasicNameValuePair("DayPhone", recCard.dayPhone));
    params.add(new BasicNameValuePair("NightPhone", recCard.nightPhone));
    params.add(new BasicNameValuePair("Fax", recCard.fax));
    params.add(new BasicNameValuePair("CustomerID", recCard.customerID));
    params.add(new BasicNameValuePair("CustomerName", recCard.customerName));
    params.add(new BasicNameValuePair("FirstName", recCard.firstName));
    params.add(new BasicNameValuePair("LastName", recCard.lastName));
    params.add(new BasicNameValuePair("Title", recCard.title));
    params.add(new BasicNameValuePair("Department", recCard.department));
    params.add(new BasicNameValuePair("Street1", recCard.street1));
    params.add(new BasicNameValuePair("Street2", recCard.street2));
    params.add(new BasicNameValuePair("Street3", recCard.street3));
    params.add(new BasicNameValuePair("City", recCard.city));
    params.add(new BasicNameValuePair("StateID", recCard.stateID));
    params.add(new BasicNameValuePair("Province", recCard.province));
    params.add(new BasicNameValuePair("Zip", recCard.zip));
    params.add(new BasicNameValuePair("CountryID", recCard.countryID));
    params.add(new BasicNameValuePair("Email", recCard.email));
    params.add(new BasicNameValuePair("Mobile", recCard.mobile));
    params.add(new BasicNameValuePair("ContractID", recCard.contractID));
    params.add(new BasicNameValuePair("ContractName", recCard.contractName));
    params.add(new BasicNameValuePair("BillAmt",recCard.billAmt));
    params.add(new BasicNameValuePair("TaxAmt", recCard.totalAmt));//taxAmt=totalAmnt
    params.add(new BasicNameValuePair("TotalAmt", recCard.totalAmt));
    params.add(new BasicNameValuePair("StartDate", recCard.startDate));
    params.add(new BasicNameValuePair("EndDate", recCard.endDate));
    params.add(new BasicNameValuePair("BillingPeriod", recCard.billingPeriod));
    params.add(new BasicNameValuePair("BillingInterval", recCard.billingInterval));
    params.add(new BasicNameValuePair("MaxFailures", recCard.maxFailures));
    params.add(new BasicNameValuePair("FailureInterval", recCard.failureInterval));

    params.add(new BasicNameValuePair("EmailCustomer", recCard.emailCustomer));
    params.add(new BasicNameValuePair("EmailMerchant", recCard.emailMerchant));
    params.add(new BasicNameValuePair("EmailCustomerFailure", recCard.emailCustomerFailure));
    params.add(new BasicNameValuePair("EmailMerchantFailure", recCard.emailMerchantFailure));
    params.add(new BasicNameValuePair("CcAccountNum", recCard.ccAccountNum));
    params.add(new BasicNameValuePair("CcExpdate", recCard.ccExpdate));
    params.add(new BasicNameValuePair("CcNameOnCard", recCard.ccNameOnCard));
    params.add(new BasicNameValuePair("CcStreet", recCard.ccStreet));
    params.add(new BasicNameValuePair("CcZip", recCard.ccZip));

    params.add(new BasicNameValuePair("ExtData", recCard.extData));


    return params;

  }

  /**
   * Same pattern for the shorter method: credentials, vendor, card info key, amount, invoice
   * number and extra data, in that order; proccessCard must be non-null.
   */
  public List<BasicNameValuePair> fillProccessCreditCard(ProcessCreditCard proccessCard){

    List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();

    params.add(new BasicNameValuePair("UserName", proccessCard.userName));
    params.add(new BasicNameValuePair("Password", proccessCard.password));
    params.add(new BasicNameValuePair("Vendor", proccessCard.vendor));
    params.add(new BasicNameValuePair("CcInfoKey", proccessCard.ccInfoKey));
    params.add(new BasicNameValuePair("Amount", proccessCard.amount));
    params.add(new BasicNameValuePair("InvNum", proccessCard.invNum));
    params.add(new BasicNameValuePair("ExtData", proccessCard.extData));


    return params;

  }

  /**
   * With a base setting B the result is B + "/AddRecurringCreditCard?", so the setting needs no
   * trailing slash and no method path of its own.
   */
  public String getRecurringURL(){

     if (this.paymentURL==null)
       return this.WS_URL_RECURRING_CREDITCARD_DEFAULT;
    else
       return this.paymentURL+"/AddRecurringCreditCard?";
  }


  /**
   * With a base setting B the result is B + "/ProcessCreditCard?"; with no setting it is the full
   * default process URL.
   */
  public String getProccesURL(){

    if (this.paymentURL==null)
       return this.WS_URL_PROCCESS_CREDITCARD_DEFAULT;
    else
       return this.paymentURL+"/ProcessCreditCard?";
  }




  
}
