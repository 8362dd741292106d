/*
 * Shows the products and totals of an autoship order as one step of a fragment flow, then hands
 * the order to the next step. When the view is created, the order JSON is taken from the
 * navigation manager and its product rows are parsed into a list. A totals request is then sent
 * asynchronously: to the injected gateway when one is bound, otherwise as a "CalculateOrder"
 * message. onResponse writes the returned totals back into the JSON under "TOTALS", refreshes the
 * list and the totals view, and the Next button passes the JSON and flags on to the following
 * fragment.
 */
package com.nordenia.networkbuilder.ui.autoship;

import android.database.Cursor;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.nordenia.comunication.ComunicationGatewayInterface;
import com.nordenia.networkbuilder.core.autoship.AutoshipNavegationManager;
import com.nordenia.networkbuilder.core.common.entity.CalculateOrderResponse;
import com.nordenia.networkbuilder.core.common.entity.ModalMessageResponse;
import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.networkbuilder.core.common.entity.OrderTotal;
import com.nordenia.networkbuilder.core.common.entity.ResponseStatus;
import com.nordenia.networkbuilder.ui.myorder.adapters.SummaryAdapter;
import com.nordenia.networkbuilder.ui.tasks.MessengerTask;
import com.nordenia.networkbuilder.ui.tasks.TaskListener;
import com.nordenia.networkbuilder.util.TotalsHelper;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.core.commons.CommonsService;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.databinding.AutoshipSummaryBinding;
import com.nordenia.stencil.lib.ui.activity.MainActivity;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.AssetQuery;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.ModalMessageDialogFragment;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.Utils;
import com.nordenia.total.CommonsTotalInterface;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SummaryFragment extends BaseFragment implements MyAlertDialogFragment.MyAlertDialogFragmentListener,
        ModalMessageDialogFragment.ModalMessageDialogFragmentListener, TaskListener {

    @Inject
    private AuthenticatorService authenticatorService;
    @Inject
    private CommonsService commonModuleManager;
    private ListView initialOrderProductsList;
    private SummaryAdapter mSummaryAdapter;
    boolean isAnonymous = false;
    private AutoshipSummaryBinding binding;
    /**
     * Optional binding; whether it is present decides both which request onViewCreated sends and
     * how onResponse reads the reply.
     */
    @Inject(optional = true)
    private ComunicationGatewayInterface comunicationGatewayService;
    /**
     * Rows shown by the adapter, first parsed from "AutoshipOrderProducts" and later replaced by
     * updateProducts.
     */
    private List<OrderItem> localOrderItems;
    /**
     * Working copy of the autoship order JSON; response handlers reload it from the navigation
     * manager and add a "TOTALS" object before it is handed on.
     */
    private String jsonData;
    private TotalsHelper mTotalsHelper = new TotalsHelper();
    private View mView;
    /**
     * Set from the gateway reply and forwarded to the next fragment's arguments; stays false on
     * the CalculateOrder path.
     */
    boolean hasProp65Warning = false;
    /**
     * Created in onViewCreated, so any use before the view exists would hit null.
     */
    private AutoshipNavegationManager enm;
    /**
     * Totals widget that receives the computed totals and hides the fields named by the "summary"
     * key.
     */
    @Inject
    @Named("AutoshipTotalInterfaceImpl")
    private CommonsTotalInterface totalsModule;

    /**
     * Inflates through data binding so later steps can push an OrderTotal into the layout with
     * setOrderTotal.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        binding = DataBindingUtil.inflate(inflater, R.layout.networkbuilder__fragment_autoship_summary, container, false);
        return binding.getRoot();
    }

    /**
     * Steps run in a fixed order: the navigation manager must exist before the title and Next
     * handler use it, and the list view must be found before prepareJsons attaches its adapter.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mView = view;

        isAnonymous = authenticatorService.isAnonymousUser();

        enm = new AutoshipNavegationManager(getActivity());
        String title = enm.getFragmentTitle(this);


        ActionBarCustomizationUtil.makeActionBar(title,
                getString(R.string.stencil__next),
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        moveToNextFragment();
                    }

                    // Asks the navigation manager for the following fragment, stores the current
                    // JSON back into it, and copies MemberType, editable and the Prop 65 flag into
                    // fresh arguments; reflection or JSON failures are only logged, so the screen
                    // stays put.
                    private void moveToNextFragment() {
                        try {
                            Fragment fragment = enm.next(SummaryFragment.this);
                            enm.setJsonData(jsonData);
                            // Assumes this fragment was given arguments; getArguments() returning
                            // null would throw here.
                            String memberType = getArguments().getString("MemberType");
                            boolean isEditable = getArguments().getBoolean("editable");
                            Bundle extra = new Bundle();
                            extra.putString("MemberType", memberType);
                            extra.putBoolean("editable", isEditable);
                            extra.putBoolean("hasProp65Warning", hasProp65Warning);
                            fragment.setArguments(extra);
                            ((MainActivity) getActivity()).addFragment(fragment);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (ClassNotFoundException e) {
                            e.printStackTrace();
                        } catch (java.lang.InstantiationException e) {
                            e.printStackTrace();
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        }

                    }
                },
                getString(R.string.stencil__back), new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Back simply pops this fragment without saving the JSON into the
                        // navigation manager.
                        getFragmentManager().popBackStack();
                    }
                }, getActivity());


        initialOrderProductsList = (ListView) view.findViewById(R.id.summary_initial_order_lv);
        // Read from the manager so each step of the flow works on the same shared order data.
        jsonData = enm.getJsonData();
        prepareJsons(jsonData);

        // A JSONException while building the CalculateOrder body is only logged, leaving the
        // screen with no totals request in flight.
        try {
            if (comunicationGatewayService != null) {
                MessengerTask.execute(getActivity(), this, comunicationGatewayService.getRequestGetTotals(jsonData), "PPGetTotals");
            }else{
                MessengerTask.execute(getActivity(), this, getOrderJson(jsonData), "CalculateOrder");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        // Refills the list on each resume; on the first resume this shows the rows parsed by
        // prepareJsons before any response arrives.
        if (localOrderItems != null && mSummaryAdapter != null && localOrderItems.size() > 0) {
            mSummaryAdapter.clear();
            mSummaryAdapter.addAll(localOrderItems);
        }

        // The totals module is rebuilt against the current view each resume, then given the
        // "TOTALS" stored in jsonData.
        totalsModule.onViewCreated(this.getActivity(), mView, isTablet());
        totalsModule.hideFields("summary");
        binding.setOrderTotal(getTotalBinding());
        binding.executePendingBindings();
    }

    /**
     * Builds the bound totals from the "TOTALS" object inside jsonData; if that key is missing or
     * the JSON fails to parse, the exception is logged and an OrderTotal with default field values
     * is returned.
     */
    private OrderTotal getTotalBinding(){
        OrderTotal orderTotalBinding = new OrderTotal();
        JSONObject jsonTotalsResponse;
        try {
            JSONObject jsonObj = new JSONObject(jsonData);
            jsonTotalsResponse = jsonObj.getJSONObject("TOTALS");
            OrderTotal autoshipTotal = gson.fromJson(jsonTotalsResponse.toString(), OrderTotal.class);

            orderTotalBinding.currency= authenticatorService.getCurrencyCode();
            orderTotalBinding.TaxAmount= autoshipTotal.TaxAmount;
            orderTotalBinding.SubtotalAmount= autoshipTotal.SubtotalAmount;
            orderTotalBinding.ShippingCost= autoshipTotal.ShippingCost;
            orderTotalBinding.ShipCost = autoshipTotal.ShipCost;
            orderTotalBinding.TotalPV= autoshipTotal.TotalPV;
            orderTotalBinding.Donations= autoshipTotal.Donations;
            orderTotalBinding.TotalAmount= autoshipTotal.TotalAmount;
            orderTotalBinding.AvailableCredits= autoshipTotal.AvailableCredits;
            orderTotalBinding.AppliedCredits= autoshipTotal.AppliedCredits;

            // Credits are always shown as not applied and unavailable on this screen, whatever the
            // stored totals say.
            orderTotalBinding.ApplyCredits = false;
            orderTotalBinding.hasCredits = false;

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return orderTotalBinding;
    }


    /**
     * Same copy as the no-argument version but from an object already parsed from a response; the
     * currency comes from the signed-in account, not from the response.
     */
    private OrderTotal getTotalBinding(OrderTotal orderTotal){

        OrderTotal orderTotalBinding = new OrderTotal();
        orderTotalBinding.currency= authenticatorService.getCurrencyCode();
        orderTotalBinding.TaxAmount= orderTotal.TaxAmount;
        orderTotalBinding.SubtotalAmount= orderTotal.SubtotalAmount;
        orderTotalBinding.ShippingCost= orderTotal.ShippingCost;
        orderTotalBinding.ShipCost= orderTotal.ShipCost;
        orderTotalBinding.TotalPV= orderTotal.TotalPV;
        orderTotalBinding.Donations= orderTotal.Donations;
        orderTotalBinding.TotalAmount= orderTotal.TotalAmount;
        orderTotalBinding.AvailableCredits = orderTotal.AvailableCredits;
        orderTotalBinding.AppliedCredits= orderTotal.AppliedCredits;
        orderTotalBinding.ApplyCredits = false;
        orderTotalBinding.hasCredits = false;

        return orderTotalBinding;
    }
    /**
     * Parses every entry of "AutoshipOrderProducts" into an OrderItem; a missing key aborts the
     * loop, leaving only the items parsed so far.
     */
    private void prepareJsons(String jsonData) {


        try {

            JSONObject jres = new JSONObject(jsonData);
            JSONArray autoShipOrderItems = jres.getJSONArray("AutoshipOrderProducts");
            localOrderItems = new ArrayList<OrderItem>();
            Gson gson = new Gson();
            for( int i = 0; i< autoShipOrderItems.length(); i++){
                JSONObject productJson = autoShipOrderItems.getJSONObject(i);
                // Gson fills what matches, then the key fields are re-read explicitly so a
                // mismatch between JSON and field types is corrected; "Path" is optional, the
                // other five are required.
                OrderItem orderItem = gson.fromJson(productJson.toString(), OrderItem.class);
                orderItem.Description = productJson.getString("Description");
                orderItem.PV = productJson.getInt("PV");
                if( productJson.has("Path")){
                    orderItem.Path = productJson.getString("Path");
                }
                orderItem.Price = productJson.getDouble("Price");
                orderItem.Sku = productJson.getString("Sku");
                orderItem.Qty = productJson.getInt("Qty");
                localOrderItems.add(orderItem);
            }
            //Set adapter
            mSummaryAdapter = new SummaryAdapter(getActivity());
            // The adapter starts empty; rows are added in onResume and after each response.
            initialOrderProductsList.setAdapter(mSummaryAdapter);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles the CalculateOrder reply: a null ErrorCode means success, anything else shows an
     * alert with dialog id 1, whose OK goes back through onPositiveClick.
     */
    private void proccessResponse(CalculateOrderResponse response) {

        if (response != null) {
            ResponseStatus status =response.order.ResponseStatus;

            if (status.ErrorCode == null) {

                OrderTotal autoshipOrderTotal = response.order.OrderTotal;
                OrderTotal totalsBinding = getTotalBinding(autoshipOrderTotal);
                totalsModule.setTotals(totalsBinding);
                totalsModule.setTotals(totalsBinding);
                totalsModule.hideFields("summary");
                // Lets the response update the local rows before the adapter is refilled from them
                // below.
                response.order.updateProducts(localOrderItems);
                // Reloaded from the manager so the new "TOTALS" replace any stale copy rather than
                // being stacked onto an already edited string.
                jsonData = enm.getJsonData();

                JSONObject jsonObj;
                try {
                    jsonObj = new JSONObject(jsonData);
                    String json = gson.toJson(response.order.OrderTotal);
                    jsonObj.put("TOTALS", new JSONObject(json));
                    jsonData = jsonObj.toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                mSummaryAdapter.clear();
                mSummaryAdapter.addAll(localOrderItems);
            } else {

                // The alert reuses the status code and message; its id 1 is the value
                // onPositiveClick treats as "leave this screen".
                com.nordenia.partyplanning.core.entity.Error error = new com.nordenia.partyplanning.core.entity.Error();
                error.ErrorCode = status.ErrorCode;
                error.Message = status.Message;
                String title = getString(R.string.stencil__dialog_alert_title);
                String defaultButton = getString(android.R.string.ok);
                DialogFragment newFragment = MyAlertDialogFragment.newInstance(null, error, 1, title, defaultButton);
                showDialogOnTop(newFragment);
            }

        }
    }

    /**
     * Gateway path: pushes the totals to both the totals module and the data-bound layout, and
     * records them as "TOTALS" in jsonData for the next step.
     */
    private void proccessGetTotalResponse( OrderTotal autoshipOrderTotals ){

        OrderTotal totalsBinding = getTotalBinding(autoshipOrderTotals);

        totalsModule.setTotals(totalsBinding);
        totalsModule.hideFields("summary");
        JSONObject jsonObj;
        // Must run before processUpdateItems, which builds on this jsonData when it writes the
        // updated order items back.
        jsonData = enm.getJsonData();

        try {
            jsonObj = new JSONObject(jsonData);
            String json = gson.toJson(autoshipOrderTotals);
            jsonObj.put("TOTALS", new JSONObject(json));
            jsonData = jsonObj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        binding.setOrderTotal(totalsBinding);
        binding.executePendingBindings();
    }

    /**
     * Rebuilds the rows from the gateway reply, then shows them.
     */
    private void processUpdateItems (List<OrderItem> orderItems ){
        updateProducts(orderItems);
        mSummaryAdapter.clear();
        mSummaryAdapter.addAll(localOrderItems);
    }

    /**
     * Turns the reply's items into display rows, groups package items, and stores them both
     * locally and as "OrderItems" in PLACE_AUTOSHIP_TAG.AutoshipOrder of the manager's JSON.
     */
    private void updateProducts(List<OrderItem> items){
        String currency = authenticatorService.getCurrencyCode();
        int pos = 0;
        ArrayList<OrderItem> newItemList = new ArrayList<OrderItem>();
        for (OrderItem remoteProduct : items) {
            OrderItem newSubmitItem = new OrderItem();

            // Package members (non-null ParentSKU and non-zero PackageNumber) are disabled; e.g.
            // ParentSKU "P1" with PackageNumber 2 is disabled, while PackageNumber 0 is not.
            if(remoteProduct.ParentSKU != null && remoteProduct.PackageNumber != 0 ){
                newSubmitItem.disabled = true;
            }else{
                newSubmitItem.disabled = false;
            }
            newSubmitItem.Sku = remoteProduct.Sku;
            // A missing description falls back to the product name from the local catalog, or ""
            // when the SKU is unknown there.
            newSubmitItem.Description = remoteProduct.Description==null?getNameProduct(remoteProduct.Sku):remoteProduct.Description;

            newSubmitItem.Qty = remoteProduct.Qty;
            newSubmitItem.Price = remoteProduct.Price;
            newSubmitItem.QV = remoteProduct.QV;
            // PV is derived, not copied: QV 2 with Price 10 gives PV 20.
            newSubmitItem.PV = remoteProduct.QV *remoteProduct.Price;
            newSubmitItem.PackageNumber = remoteProduct.PackageNumber;
            newSubmitItem.ParentSKU = remoteProduct.ParentSKU;
            newSubmitItem.currency = currency;
            // The asset path always comes from the local catalog; the settings image only fills
            // drawablePathLarge when it returns non-null.
            String path = getProductImagePath(newSubmitItem.Sku);
            String newImageSKU = commonModuleManager.getImageFromSettings(newSubmitItem.Sku);
            newSubmitItem.Path = path;

            if (newImageSKU != null) {
                newSubmitItem.drawablePathLarge = newImageSKU;
            }
            newItemList.add(newSubmitItem);
            pos++;
        }

        Utils.groupPackageItems(newItemList);
        localOrderItems = newItemList;
        try {
            JSONObject jsonAutoship = new JSONObject(jsonData);
            // Throws if PLACE_AUTOSHIP_TAG or AutoshipOrder is absent, in which case the manager's
            // JSON is left unchanged but localOrderItems is already replaced.
            JSONObject autoShipOrder = jsonAutoship.getJSONObject("PLACE_AUTOSHIP_TAG").getJSONObject("AutoshipOrder");
            autoShipOrder.put("OrderItems",new JSONArray(new Gson().toJson(localOrderItems)));
            enm.setJsonData(jsonAutoship.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the catalog name for one SKU; returns "" when nothing matches.
     */
    private String getNameProduct( String sku ){
        final String PROJECTION[] = {
                "products.sku",
                "products.name"
        };
        String nameProduct = "";
        final String selection = "sku=?";
        StencilContentUri content = new StencilContentUri(getActivity());

        Cursor cursor = getActivity().getContentResolver().query(content.getProductUri(), PROJECTION, selection, new String[]{sku}, null);

        if (cursor != null && cursor.moveToNext()) {
            // Index 1 is "products.name" in the projection above.
            nameProduct = cursor.getString(1);
        }
        if (cursor != null) {
            cursor.close();
        }
        return nameProduct;
    }
    /**
     * Finds the first asset whose id starts with the SKU plus "-01", e.g. SKU "A7" matches
     * "A7-01.jpg", and returns column 5 of AssetQuery.PROJECTION or "" when there is no match.
     */
    private String getProductImagePath(String sku) {

        StencilContentUri content = new StencilContentUri(getActivity());

        final String selection = "assetid LIKE ?";
        Cursor cursor = getActivity().getContentResolver().query(content.getAssetUri(), AssetQuery.PROJECTION, selection, new String[]{sku + "-01%"}, null);
        String path = "";
        if (cursor.moveToNext()) {
            path = cursor.getString(5);
        }
        cursor.close();

        return path;
    }
    /**
     * Builds the CalculateOrder body {"Order": {...}} from PLACE_AUTOSHIP_TAG.AutoshipOrder; any
     * missing field throws, and the caller then sends nothing.
     */
    private JSONObject getOrderJson( String jsonData) throws JSONException {

        JSONObject jsonDataObj = new JSONObject(jsonData);
        JSONObject autoShipOrder = jsonDataObj.getJSONObject("PLACE_AUTOSHIP_TAG").getJSONObject("AutoshipOrder");


        String autoShipOrderCorporateID = autoShipOrder.getString("CorporateID");
        String autoShipOrderFirstName = autoShipOrder.getString("FirstName");
        String autoShipOrderLastName = autoShipOrder.getString("LastName");
        String autoShipOrderShipMethod = autoShipOrder.getString("ShipMethod");
        JSONObject autoshipAddress = autoShipOrder.getJSONObject("AutoshipAddress");
        JSONArray autoShipOrderItems = autoShipOrder.getJSONArray("OrderItems");


        JSONObject calculateOrder = new JSONObject();
        calculateOrder.put("CorporateID", autoShipOrderCorporateID);
        calculateOrder.put("FirstName", autoShipOrderFirstName);
        calculateOrder.put("LastName", autoShipOrderLastName);
        // Price type is fixed here rather than read from the order.
        calculateOrder.put("PriceType", "Promoter");
        calculateOrder.put("OrderItems", autoShipOrderItems);
        calculateOrder.put("ShippingAddress", autoshipAddress);
        calculateOrder.put("ShipMethod", autoShipOrderShipMethod);

        JSONObject jsonRequest = new JSONObject();
        jsonRequest.put("Order", calculateOrder);
        return jsonRequest;
    }

    /**
     * Id 1 is the error alert from proccessResponse; confirming it leaves this screen.
     */
    @Override
    public void onPositiveClick(int id) {
        switch (id) {
            case 1:
                ((MainActivity) getActivity()).onBackPressed();
                break;

            default:
                break;
        }

    }

    /**
     * Declining a CancelAccept modal message leaves this screen.
     */
    @Override
    public void onNegativeClick(int id) {
        switch (id) {
            case ModalMessageDialogFragment.ARG_DIALOG_MODAL_MESSAGE_CANCELACCEPT:
                getFragmentManager().popBackStack();
                break;

            default:
                break;
        }

    }

    @Override
    public void onHelpClick(int id) {
    }

    @Override
    public void onDialogShow(DialogFragment dialog) {
        showDialogOnTop(dialog);
    }

    @Override
    public void onDialogDismis(DialogFragment dialog) {
        dismissDialogOnTop(dialog);
    }

    /**
     * The reply format follows the request that was sent, so the same gateway check as in
     * onViewCreated chooses the parser.
     */
    @Override
    public void onResponse(String messageType, String msg) {

        if (comunicationGatewayService != null) {
            proccessGetTotalResponse(comunicationGatewayService.processResponseGetTotals(msg));
            // Runs after the totals step, which has just refreshed jsonData from the manager.
            processUpdateItems(comunicationGatewayService.updateItemsAutoship(msg));
            // Stored for the Next button, which puts it into the next fragment's arguments.
            hasProp65Warning = comunicationGatewayService.showProp65Warning(msg);
            ModalMessageResponse modalMessageResponse = comunicationGatewayService.getModalMessage(msg);
            showDialogModalMessage(modalMessageResponse);
        } else {
            proccessResponse(gson.fromJson(msg, CalculateOrderResponse.class));
        }

    }

    @Override
    public void onError(String messageType, Exception exception) {

    }
    /**
     * Only the "Ok" (ARG_DIALOG_MODAL_MESSAGE_OK) and "CancelAccept"
     * (ARG_DIALOG_MODAL_MESSAGE_CANCELACCEPT) types show a dialog. A null response or any other type
     * shows nothing.
     */
    private void showDialogModalMessage(ModalMessageResponse modalMessageResponse){
        if(modalMessageResponse != null){
            String title = modalMessageResponse.Title;
            String text = modalMessageResponse.Text;
            String type = modalMessageResponse.Type;


            if(type.equals("Ok")){
                DialogFragment newFragment = ModalMessageDialogFragment.newInstance(
                        this, ModalMessageDialogFragment.ARG_DIALOG_MODAL_MESSAGE_OK,
                        ModalMessageDialogFragment.ARG_DIALOG_MODAL_MESSAGE_OK, title, text, type);
                showDialogOnTop(newFragment);
            }
            else if(type.equals("CancelAccept")){
                DialogFragment newFragment = ModalMessageDialogFragment.newInstance(
                        this, ModalMessageDialogFragment.ARG_DIALOG_MODAL_MESSAGE_CANCELACCEPT,
                        ModalMessageDialogFragment.ARG_DIALOG_MODAL_MESSAGE_CANCELACCEPT, title, text, type);
                showDialogOnTop(newFragment);
            }
        }
    }
}
