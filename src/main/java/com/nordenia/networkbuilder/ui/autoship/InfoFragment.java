/*
 * Runs one step of the autoship flow that shows the member's shipping details and the order
 * totals. On resume it reads the flow's shared JSON from AutoshipNavegationManager. If a stored
 * autoship order is there, it fills the personal information form from it. If only a stored
 * NBGetAutoship response is there, it shows its error or fills the form from it. Otherwise it
 * sends an NBGetAutoship request, and the reply comes back through onResponse and is written into
 * the shared JSON. On pause, toJson merges the form values into the stored order, so later steps
 * and the next onResume see the edits.
 */
package com.nordenia.networkbuilder.ui.autoship;

import android.content.Context;
import android.database.Cursor;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.networkbuilder.core.autoship.AutoshipNavegationManager;
import com.nordenia.networkbuilder.core.autoship.AutoshipPersonalInformationInterface;
import com.nordenia.networkbuilder.core.autoship.entity.NBGetAutoOrder;
import com.nordenia.networkbuilder.core.autoship.entity.NBPlaceAutoship;
import com.nordenia.networkbuilder.core.common.entity.Address;
import com.nordenia.networkbuilder.core.common.entity.Consumer;
import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.networkbuilder.core.common.entity.OrderTotal;
import com.nordenia.networkbuilder.core.common.entity.ResultAddr;
import com.nordenia.networkbuilder.core.common.entity.ValidateAddressResponse;
import com.nordenia.networkbuilder.core.enroll.entity.AutoshipOrder;
import com.nordenia.networkbuilder.core.enroll.entity.Totals;
import com.nordenia.networkbuilder.ui.tasks.MessengerTask;
import com.nordenia.networkbuilder.ui.tasks.TaskListener;
import com.nordenia.networkbuilder.util.TotalsHelper;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.commons.CommonsService;
import com.nordenia.stencil.lib.core.director.TTAHelper;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.databinding.AutohipInfoBinding;
import com.nordenia.stencil.lib.ui.activity.MainActivity;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.AssetQuery;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.Utils;
import com.nordenia.total.CommonsTotalInterface;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Autoship step showing the shipping information and the order totals.
 */
public class InfoFragment extends BaseFragment implements TaskListener {

    /**
     * Owns the shipping form: it is bound to the view in onViewCreated, filled through setData and
     * fillShipAddress, and read back in toJson.
     */
    @Inject
    private AutoshipPersonalInformationInterface personalInformation;

    @Inject
    private TTAHelper ttaService;

    /**
     * Current member id, read in onViewCreated and reused as the request MemberId and as the
     * order's CorporateID and default CustomerID.
     */
    private String corporateID;

    private final Executor executor = Executors.newSingleThreadExecutor();

    /**
     * Created in onViewCreated; onResume, onPause, toJson and proccessGetAutoship all read or
     * write the shared JSON through it, so they rely on onViewCreated having run first.
     */
    private AutoshipNavegationManager enm;

    @Inject
    private MobileLibraryManager mobileLibraryManager;

    /**
     * Totals widget for the autoship flow; it is attached to the view on every onResume, and the
     * "info" fields are hidden.
     */
    @Inject
    @Named("AutoshipTotalInterfaceImpl")
    private CommonsTotalInterface totalsModule;

    @Inject
    private CommonsService commonModuleManager;

    private View mView;

    private AutohipInfoBinding binding;


    /**
     * Receives the first returned order's totals in fillDataWithResponse before updateTotals is
     * called with the AUTOSHIP mode.
     */
    private TotalsHelper mTotalsHelper = new TotalsHelper();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        binding =  DataBindingUtil.inflate(inflater, R.layout.networkbuilder__fragment_autoship_shippig_information, container, false);
        return binding.getRoot();
    }



    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mView=view;

        // Must be set before onResume, because the request body and toJson both embed this id.
        corporateID = Utils.getCurrentMemberId(getActivity(), mobileLibraryManager);

        enm = new AutoshipNavegationManager(getActivity());

        ActionBarCustomizationUtil.makeActionBar(enm.getFragmentTitle(this),
                getString(R.string.stencil__next),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The step advances only when check(true) from the base fragment accepts
                        // the current input.
                        if(check(true)) {
                            moveToNextFragment();
                        }
                    }
                },
                getString(R.string.stencil__back),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        getFragmentManager().popBackStack();
                    }
                }, getActivity());

        //Check to NB

        boolean toNb = getActivity().getSharedPreferences("Session", Context.MODE_PRIVATE).getBoolean("TO_NB",false);
        // A pending TO_NB flag is consumed here: the flag is reset to false and its data to an
        // empty JSON object; commit writes each change synchronously.
        if (toNb) {

            getActivity().getSharedPreferences("Session", Context.MODE_PRIVATE).edit().putBoolean("TO_NB", false).commit();
            getActivity().getSharedPreferences("Session", Context.MODE_PRIVATE).edit().putString("TO_NB_DATA", "{}").commit();
        }

        //Here we call bind to personal information interface.
        personalInformation.onViewCreated(view);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Holds the JSON accumulated by the whole flow; each branch below depends on which tags
        // earlier steps or earlier visits stored in it.
        String json = enm.getJsonData();
        JSONObject jsonObj = null;

        try {

            jsonObj = new JSONObject(json);
            // PLACE_AUTOSHIP_TAG is checked first, so once proccessGetAutoship has stored both
            // tags, later visits fill the form from the saved order and never re-read the raw
            // response.
            if(jsonObj.has("PLACE_AUTOSHIP_TAG")) {
                JSONObject data = jsonObj.getJSONObject("PLACE_AUTOSHIP_TAG");

                JSONObject autoship = data.getJSONObject("AutoshipOrder");

                fillData(autoship);


            } else if(jsonObj.has("AUTOSHIP_ORDERS_TAG")) {
                NBGetAutoOrder getAutoshipResponse = gson.fromJson(jsonObj.getJSONObject("AUTOSHIP_ORDERS_TAG").toString(), NBGetAutoOrder.class);

                String errorCode = getAutoshipResponse.getResponseStatus().ErrorCode;
                String errorMessage = getAutoshipResponse.getResponseStatus().Message;

                // A null or empty ErrorCode counts as success; any other value is shown to the
                // user in an alert dialog instead of filling the form.
                if(errorCode != null && errorCode.length() != 0) {
                    //Alert dialog
                    com.nordenia.partyplanning.core.entity.Error e = new com.nordenia.partyplanning.core.entity.Error();
                    e.ErrorCode = errorCode;
                    e.Message = errorMessage;

                    String dialogTitle = getString(R.string.stencil__dialog_alert_title);

                    DialogFragment df = MyAlertDialogFragment.newInstance(e, dialogTitle, getString(android.R.string.ok));
                    showDialogOnTop(df);
                } else {
                    fillDataWithResponse(getAutoshipResponse);
                }

            } else {
                // Builds the request body by string concatenation, e.g. corporateID "123" gives
                // {"MemberId":"123"}.
                String params = "{" +
                        "\"MemberId\":\"" + corporateID + "\"" +
                        "}";

                String ElementName = "ElementName=" + corporateID + ";";
                ttaService.sendLog("readRequest", "Autoship", ElementName, "", "", "");

                // Asynchronous: the reply arrives in onResponse with message type "NBGetAutoship",
                // and the form stays empty until then.
                MessengerTask.execute(getActivity(), (TaskListener) InfoFragment.this, params, "NBGetAutoship");

            }

            // Runs after whichever branch was taken, including the one that only started a
            // request, so the totals area is always prepared once the JSON parses.
            totalsModule.onViewCreated(getActivity(),mView,isTablet());
            totalsModule.hideFields("info");
            OrderTotal orderTotal;


            // Without a TOTALS entry, an empty OrderTotal is bound so the layout still has an
            // object to render.
            if(jsonObj.has("TOTALS")){
                Totals mTotals= gson.fromJson(jsonObj.get("TOTALS").toString(), Totals.class);
                orderTotal =getTotalBinding(mTotals);

            }else {
                orderTotal = new OrderTotal();
            }
            binding.setOrderTotal(orderTotal);
            binding.executePendingBindings();

        } catch (NullPointerException NPE) {

            NPE.printStackTrace();

        } catch (JSONException JSONE) {

            JSONE.printStackTrace();

        }
    }

    /**
     * Copies only initialOrderTotals into the bindable OrderTotal and forces both credit flags
     * off, so credits are never shown as applied on this screen.
     */
    private OrderTotal getTotalBinding(Totals mTotals){
        OrderTotal orderTotal = new OrderTotal();
        orderTotal.TaxAmount = mTotals.initialOrderTotals.TaxAmount;
        orderTotal.SubtotalAmount = mTotals.initialOrderTotals.SubtotalAmount;
        orderTotal.ShippingCost = mTotals.initialOrderTotals.ShippingCost;
        orderTotal.ShipCost = mTotals.initialOrderTotals.ShipCost;
        orderTotal.TotalPV = mTotals.initialOrderTotals.TotalPV;
        orderTotal.Donations = mTotals.initialOrderTotals.Donations;
        orderTotal.TotalAmount = mTotals.initialOrderTotals.TotalAmount;
        orderTotal.AvailableCredits = mTotals.initialOrderTotals.AvailableCredits;
        orderTotal.AppliedCredits = mTotals.initialOrderTotals.AppliedCredits;
        orderTotal.ApplyCredits = false;
        orderTotal.hasCredits = false;
        return orderTotal;
    }


    /**
     * Uses only the first order in the list. It returns null when there are no orders;
     * proccessGetAutoship passes that null to JSONObject.put, which removes PLACE_AUTOSHIP_TAG.
     */
    private JSONObject fillDataWithResponse(NBGetAutoOrder getAutoshipResponse) throws JSONException {
        List<AutoshipOrder> autoOrders = getAutoshipResponse.getAutoOrders();
        if(autoOrders == null || autoOrders.isEmpty()) {
            return null;
        }
        AutoshipOrder autoshipOrder = autoOrders.get(0);

        NBPlaceAutoship autoship = new NBPlaceAutoship();

        autoship.AutoshipOrder = autoshipOrder;

        // The totals helper must receive the autoship order totals before updateTotals runs.
        mTotalsHelper.mTotals.autoshipOrderTotals = autoshipOrder.OrderTotal;

        mTotalsHelper.updateTotals(TotalsHelper.AUTOSHIP);

        boolean editable = getArguments().getBoolean("editable");
        String memberType = getArguments().getString("MemberType");
        personalInformation.setData(autoshipOrder, memberType, editable);

        // The result wraps the order in an NBPlaceAutoship, so it has the same shape that onResume
        // and toJson read under PLACE_AUTOSHIP_TAG.
        JSONObject jsonObj = new JSONObject(gson.toJson(autoship));
        return jsonObj;
    }

    /**
     * Turns the stored AutoshipOrder JSON back into an entity and passes it to the form, together
     * with the member type and editable flag from the fragment arguments.
     */
    private void fillData(JSONObject autoshipOrder) throws JSONException {

        boolean editable = getArguments().getBoolean("editable");
        String memberType = getArguments().getString("MemberType");
        personalInformation.setData(gson.fromJson(autoshipOrder.toString(), AutoshipOrder.class), memberType, editable);

    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Saves the form edits into the shared JSON each time the screen leaves the
            // foreground. If building the JSON hits a null, the stored data is left as it was.
            enm.setJsonData(toJson());
        } catch(NullPointerException NPE) {

        }
    }

    /**
     * Here we move from the current fragment to the next fragment. We usually just get the
     * next fragment in the list and add it to the main activity.
     */
    public void moveToNextFragment()
    {
        try {

            //Get next fragment from navigation manager
            Fragment destination = enm.next(this);

            // The next step receives the same MemberType and editable arguments, so both values
            // travel unchanged through the flow.
            String memberType = getArguments().getString("MemberType");
            boolean editable = getArguments().getBoolean("editable");

            Bundle b = new Bundle();
            b.putString("MemberType", memberType);
            b.putBoolean("editable", editable);

            destination.setArguments(b);



            //Add the fragment
            ((MainActivity) getActivity()).addFragment(destination);

        } catch (JSONException exception) {

            exception.printStackTrace();
        } catch (ClassNotFoundException exception) {

            exception.printStackTrace();
        } catch (java.lang.InstantiationException exception) {

            exception.printStackTrace();
        } catch (IllegalAccessException exception) {

            exception.printStackTrace();
        }
    }

    /**
     * Returns the shared JSON with PLACE_AUTOSHIP_TAG rewritten from the form. On a JSONException,
     * it returns the stored string unchanged.
     */
    public String toJson()
    {
        //Get the member type
        String memberType = getArguments().getString("MemberType");

        //Get current json data
        String json = enm.getJsonData();
        JSONObject jsonObj;
        Consumer consumer = null;
        NBPlaceAutoship submitAutoOrder = new NBPlaceAutoship();

        try {

            jsonObj = new JSONObject(json);

            if(jsonObj.has("PLACE_AUTOSHIP_TAG")) {
                submitAutoOrder = gson.fromJson(jsonObj.getJSONObject("PLACE_AUTOSHIP_TAG").toString(),NBPlaceAutoship.class);
                consumer = gson.fromJson(jsonObj.getJSONObject("PLACE_AUTOSHIP_TAG").getString("Consumer"), Consumer.class);

                // Fills in a ship address from the form only when the saved consumer has none.
                if(consumer.ShipAddress == null) {
                    consumer.ShipAddress = personalInformation.getShippingAddress();
                }
            }

            if(submitAutoOrder != null) {

                consumer.FirstName = personalInformation.getFirstName();
                consumer.LastName = personalInformation.getLastName();
                consumer.Phone = personalInformation.getPhone();

                submitAutoOrder.Consumer = consumer;

                // The same form address is written both to the consumer and to the autoship order,
                // so the two always match after a save.
                submitAutoOrder.Consumer.ShipAddress = personalInformation.getShippingAddress();

                submitAutoOrder.AutoshipOrder.AutoshipAddress = personalInformation.getShippingAddress();

                submitAutoOrder.AutoshipOrder.CorporateID = corporateID;

                // CustomerID falls back to the member id only when it is missing; a value that is
                // already set is kept.
                if(submitAutoOrder.AutoshipOrder.CustomerID == null) {
                    submitAutoOrder.AutoshipOrder.CustomerID = corporateID;
                }

                // The member type from the arguments is stored as the order's price type.
                submitAutoOrder.AutoshipOrder.PriceType = memberType;

                String path;
                String pathimgLarge;

                for(OrderItem item: submitAutoOrder.AutoshipOrder.OrderItems) {

                    path = item.Path;
                    // A missing image path is looked up in the local asset provider. An empty
                    // result is still stored as "", which is not null, so later saves do not
                    // repeat the lookup.
                    if(path == null) {
                        path = getProductImagePath(item.Sku);
                        item.Path = path;
                    }

                    // The large image path comes from settings and replaces the item's value only
                    // when the settings return one.
                    pathimgLarge = commonModuleManager.getImageFromSettings(item.Sku);
                    if(pathimgLarge!=null){

                        item.drawablePathLarge= pathimgLarge;
                    }

                }

                // Replaces the whole tag with the merged order, so fields that the form does not
                // own keep their stored values.
                jsonObj.put("PLACE_AUTOSHIP_TAG", new JSONObject(gson.toJson(submitAutoOrder)));
                json = jsonObj.toString();

            }

        } catch (JSONException exception) {

            exception.printStackTrace();
        }

        return json;

    }

    private String getProductImagePath(String sku) {

        StencilContentUri stencilContentUri = new StencilContentUri(getContext());

        String select = "assetid LIKE ?";
        // Matches asset ids that start with the SKU followed by "-01", e.g. SKU "AB12" matches
        // "AB12-01…".
        String[] selectArgs = new String[] { sku + "-01%" };

        Cursor cursor = getContext().getContentResolver().query(stencilContentUri.getAssetUri(), AssetQuery.PROJECTION, select, selectArgs, null);

        String path = "";

        // Reads column 5 of AssetQuery.PROJECTION from the first matching row only, and returns ""
        // when nothing matches.
        if (cursor.moveToNext()){
            path = cursor.getString(5);
        }

        cursor.close();

        return path;
    }

    /**
     * Method met when autoship data are retrieved
     * @param getAutoshipResponse
     */

    private void proccessGetAutoship(NBGetAutoOrder getAutoshipResponse) throws JSONException {

        String errorCode = getAutoshipResponse.getResponseStatus().ErrorCode;

        String errorMessage = getAutoshipResponse.getResponseStatus().Message;

        if(errorCode != null && errorCode.length() != 0) {

            // Skips the dialog when the fragment is no longer attached, because getString and
            // showing the dialog need an attached fragment.
            if(!isAdded()) {
                return;
            }

            //Alert dialog
            com.nordenia.partyplanning.core.entity.Error e = new com.nordenia.partyplanning.core.entity.Error();
            e.ErrorCode = errorCode;
            e.Message = errorMessage;

            String dialogTitle = getString(R.string.stencil__dialog_alert_title);

            DialogFragment df = MyAlertDialogFragment.newInstance(e, dialogTitle, getString(android.R.string.ok));
            showDialogOnTop(df);
            return;
        }

        // On success, both the saved order built from the first result and the raw response are
        // stored, so the next onResume takes the PLACE_AUTOSHIP_TAG branch.
        JSONObject mainJsonObject = new JSONObject(enm.getJsonData());

        JSONObject getShipAddResponseJS = new JSONObject(gson.toJson(getAutoshipResponse));

        mainJsonObject.put("PLACE_AUTOSHIP_TAG", fillDataWithResponse(getAutoshipResponse));

        mainJsonObject.put("AUTOSHIP_ORDERS_TAG", getShipAddResponseJS);

        enm.setJsonData(mainJsonObject.toString());

        List<AutoshipOrder> orders = getAutoshipResponse.getAutoOrders();
        if(orders!=null) {
            String paramsPV = "memberId=" + corporateID + ";";
            // Sends one readOrder log entry per returned order, each tagged with the member id.
            for (AutoshipOrder order : orders) {
                String ElementName = "ElementName=" + order.OrderID + ";";
                ttaService.sendLog("readOrder", "Autoship", ElementName, paramsPV, "", "");
            }
        }
    }

    /**
     * Method met when address is validated
     * @param jsonresult
     */

    private void proccessValidateAddress(ValidateAddressResponse jsonresult) {

        // Navigation goes ahead unless the first result lacks an address; a null or empty result
        // list also counts as success.
        boolean vOk = true;
        //success vs fail
        if(jsonresult.ResultAddr != null && jsonresult.ResultAddr.size() > 0) {

            // Only the first validation result is used; any other results are ignored.
            ResultAddr resultAddr = jsonresult.ResultAddr.get(0);
            String Id = resultAddr.Id;
            boolean vAddErr = (resultAddr.Address == null);

            if(!vAddErr) {
                //valid
                personalInformation.fillShipAddress(resultAddr.Address);
            }

            // A result without an address blocks navigation and shows that result's own error code
            // and message.
            if(vAddErr) {
                vOk = false;

                //Alert dialog
                com.nordenia.partyplanning.core.entity.Error e = new com.nordenia.partyplanning.core.entity.Error();
                e.ErrorCode = resultAddr.ErrorCode;
                e.Message = resultAddr.Message;

                String dialogTitle = getString(R.string.stencil__dialog_alert_title);

                DialogFragment df = MyAlertDialogFragment.newInstance(e, dialogTitle, getString(android.R.string.ok));
                showDialogOnTop(df);
            }

        }

        if(vOk) {

            moveToNextFragment();
        }

    }

    @Override
    public void onDialogShow(DialogFragment dialogFragment) {
        //Here we can do or action when the dialog is showed.

        showDialogOnTop(dialogFragment);
    }

    @Override
    public void onDialogDismis(DialogFragment dialogFragment) {
        //Here we can do or action when the dialog is dismissed

        dismissDialogOnTop(dialogFragment);
    }

    @Override
    public void onResponse(String messageType, String msg) {
        // Every message type other than NBGetAutoship is parsed as an address validation response.
        if("NBGetAutoship".equals(messageType)) {
            try {
                proccessGetAutoship(gson.fromJson(msg, NBGetAutoOrder.class));
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
            proccessValidateAddress(gson.fromJson(msg, ValidateAddressResponse.class));
        }
    }



    /**
     * event met when exception is thrown.
     * @param messageType
     * @param exception
     */
    @Override
    public void onError(String messageType, Exception exception) {

    }

    /**
     * Builds {"Addresses":[{"Id":"ShippingAddress","Address":{…}}]} with Country fixed to "USA".
     * When Address1 is null, no entry is added, so "Addresses" is an empty array.
     */
    private JSONObject getAddressJson(Address addressOB) throws JSONException {
        JSONArray addresses = new JSONArray();//To Address info
        JSONObject addressShippingJS = new JSONObject();
        JSONObject objectShippingJS = new JSONObject();
        JSONObject addressesReq = new JSONObject();

        if(addressOB.Address1 != null) {

            addressShippingJS.put("Address1", addressOB.Address1);
            addressShippingJS.put("Address2", addressOB.Address2);

            addressShippingJS.put("Zip", addressOB.Zip);
            addressShippingJS.put("City", addressOB.City);
            addressShippingJS.put("State", addressOB.State);
            addressShippingJS.put("Country", "USA");

            objectShippingJS.put("Id", "ShippingAddress");
            objectShippingJS.put("Address", addressShippingJS);
            addresses.put(objectShippingJS);

        }

        addressesReq.put("Addresses", addresses);

        return addressesReq;
    }

}
