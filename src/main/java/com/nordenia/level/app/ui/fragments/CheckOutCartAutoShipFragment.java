/*
 * Shows the auto-ship step of checkout. The cart arrives as JSON in the "extraData" argument, is
 * parsed into mDataCheckOut, and its items are listed with totals while the user picks a day and a
 * month for the next run. On each resume it shows CheckOutCartAutomateFragment until that dialog
 * answers through notifyLater, which clears the auto-ship cart and advances the checkout, or
 * through notifyProceed. A loader re-prices the listed items from the product price provider.
 * validateInfo then writes the chosen items and next-run date back into mDataCheckOut and
 * jsonData.
 */
package com.nordenia.level.app.ui.fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.inject.Inject;
import com.nordenia.level.R;
import com.nordenia.level.app.adapter.AutoShipItemsAdapter;
import com.nordenia.level.app.entity.AutoShipOrder;
import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.networkbuilder.util.TotalsHelper;
import com.nordenia.partyplanning.core.checkout.BaseFragmentCheckOut;
import com.nordenia.partyplanning.core.checkout.CheckOutCartFragment;
import com.nordenia.partyplanning.core.checkout.CheckOutNavigationManager;
import com.nordenia.partyplanning.core.checkout.entity.CheckOutPojo;
import com.nordenia.partyplanning.core.checkout.entity.PopUpMenuItem;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.core.commons.CommonsService;
import com.nordenia.stencil.lib.core.commons.entity.Setting;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.ProductsQuery;
import com.nordenia.stencil.lib.ui.util.ValidatorUtils;
import com.nordenia.stencil.lib.ui.variants.VariantDialogActivity;
import com.nordenia.stencil.lib.ui.widget.PopupEditAdapter;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class CheckOutCartAutoShipFragment extends BaseFragmentCheckOut implements CheckOutCartAutomateFragment.CheckoutCartAutomateListener, PopupEditAdapter.OnPopUpItemClickListener, AutoShipItemsAdapter.OnVerifyListListener, LoaderManager.LoaderCallbacks<Cursor> {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.partyplanning__fragment_check_out_cart_autoship, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ValidatorUtils.getAllPopupEditTextFromView(view);
        // Reset on every new view so onResume shows the automate dialog again; notifyLater and
        // notifyProceed set it back to true.
        getArguments().putBoolean("AutomateOrderShown", false);
        mTotalsHelper.onViewCreated(view);
        // Looked up before loadData, which sets its adapter on this list.
        mOrderProductsList = (ListView)view.findViewById(R.id.summary_initial_order_lv);

        jsonData = getArguments().getString("extraData");
        // mDataCheckOut is only set here, so without extraData it stays null.
        if (jsonData != null) {
            mDataCheckOut = gson.fromJson(jsonData, CheckOutPojo.class);
            loadData();
        }

        mAdapterDay = (PopupEditAdapter) view.findViewById(R.id.stencil__txt_adapter_autoship_day);
        mAdapterMonth = (PopupEditAdapter) view.findViewById(R.id.stencil__txt_adapter_autoship_month);
        mTextViewLabel = (TextView) view.findViewById(R.id.stencil__checkout_autoship_label);

        // Must follow the popup lookups above, since loadSettings fills both the day and the month
        // popup.
        loadSettings();
    }

    /**
     * Reads the frequency JSON from the AutoShipFrequency_en setting, or from a string resource
     * when no such setting exists. If several settings match, the last one wins because the loop
     * does not stop. The JSON must be an array of AutoShipOrder. On a syntax error the stack trace
     * is printed and neither popup is filled, since the month list is built inside the same try
     * block.
     */
    private void loadSettings(){
        String data = null;
        List<Setting> settings = commonModuleManager.getSettings();
        for(Setting setting : settings){
            if(setting.key.equals("AutoShipFrequency_en")){
                data = setting.value;
            }
        }
        if(data==null){
            data = getResources().getString(R.string.SETTINGS_AUTOSHIP_FRECUENNCY_DEFAULT);
        }
        try{
            AutoShipOrder[] mListOrder = new Gson().fromJson(data, AutoShipOrder[].class);
            mAdapterDay.setPopUpMenu(mListOrder);
            mAdapterDay.setOnPopUpItemClickListener(this);

            getOptionByDay(mListOrder);
        }catch(JsonSyntaxException e){
            e.printStackTrace();
        }
    }

    /**
     * Day and month popups for the next run; validateInfo turns their focus off after a successful
     * check and onResume turns it back on.
     */
    private PopupEditAdapter mAdapterDay, mAdapterMonth;
    private TextView mTextViewLabel;
    private ListView mOrderProductsList;
    private TotalsHelper mTotalsHelper = new TotalsHelper();
    private CheckOutPojo mDataCheckOut;

    @Inject
    private AuthenticatorService authenticatorService;

    @Inject
    private CommonsService commonModuleManager;

    /**
     * Created in loadData, so it stays null when no extraData was given.
     */
    private AutoShipItemsAdapter autoShipItemsAdapter;

    @Override
    public void onPopUpItemClick(View view, PopUpMenuItem popUpMenuItem, int position) {

    }

    /**
     * Makes AutoshipCart.Items the same list object as Items, so the per-item changes below show
     * in both. Items with overridePrice take a settings image for their SKU when one exists, and
     * every item gets the account currency. Totals are then recalculated and the list adapter is
     * attached. The initial order subtotal and total are copied before the totals view is
     * refreshed in PARTY mode.
     */
    private void loadData(){
        mTotalsHelper.mTotals = mDataCheckOut.totals;
        String currency = authenticatorService.getCurrencyCode();
        mDataCheckOut.AutoshipCart.Items = mDataCheckOut.Items;
        for (OrderItem item : mDataCheckOut.AutoshipCart.Items) {
            String newImageSKU = commonModuleManager.getImageFromSettings(item.Sku);
            if(item.overridePrice) {
                if(newImageSKU!=null){
                    item.drawablePathLarge = newImageSKU; //If SKU have special image
                }
            }

            item.currency = currency;
        }

        mTotalsHelper.mTotals.calculate();

        autoShipItemsAdapter = new AutoShipItemsAdapter(this, mDataCheckOut.AutoshipCart.Items);
        autoShipItemsAdapter.setOnVerifyListListener(this);
        mOrderProductsList.setAdapter(autoShipItemsAdapter);

        mTotalsHelper.mTotals.initialOrderTotals.SubtotalAmount = mDataCheckOut.totals.initialOrderTotals.SubtotalAmount;
        mTotalsHelper.mTotals.initialOrderTotals.TotalAmount = mDataCheckOut.totals.initialOrderTotals.TotalAmount;
        mTotalsHelper.updateTotals(TotalsHelper.PARTY, isAnonymous);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Focus is turned back on here after validateInfo turned it off.
        mAdapterDay.setFocusable(true);
        mAdapterMonth.setFocusable(true);
        if(!getArguments().getBoolean("AutomateOrderShown", false)){
            FragmentManager fm = getFragmentManager();
            // The dialog shares this fragment's arguments bundle and targets this fragment, which
            // is how its buttons reach notifyLater and notifyProceed here.
            CheckOutCartAutomateFragment automateOrderDialog = CheckOutCartAutomateFragment.newInstance();
            automateOrderDialog.setArguments(getArguments());
            automateOrderDialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppThemeNoAction);
            automateOrderDialog.setTargetFragment(this, 0);
            automateOrderDialog.show(fm, "automate_dialog");
        }
    }

    /**
     * Last value reported by onVerifyList; validateInfo uses it to skip the date check.
     */
    private boolean isEmpty = false;

    @Override
    public void onVerifyList(boolean isEmpty) {
        this.isEmpty = isEmpty;
        setNextMenu(isEmpty);
        mAdapterDay.setVisibility(View.VISIBLE);
        mAdapterMonth.setVisibility(View.VISIBLE);
        mTextViewLabel.setVisibility(View.VISIBLE);
        if(isEmpty){
            mAdapterDay.setText("");
            mAdapterDay.setEnabled(false);
            mAdapterMonth.setText("");
            mAdapterMonth.setEnabled(false);

            mAdapterDay.setVisibility(View.GONE);
            mAdapterMonth.setVisibility(View.GONE);
            mTextViewLabel.setVisibility(View.GONE);
        }else if(mAdapterDay.getString().isEmpty()){
            loadSettings();
        }
    }

    /**
     * Sets the right action bar button to the Skip or the Next string; does nothing when the
     * activity has no action bar or the bar has no custom view.
     */
    public void setNextMenu(boolean doSkip) {
        Activity activity = getActivity();
        ActionBar actionBar = activity.getActionBar();
        if (actionBar != null) {
            View customView = actionBar.getCustomView();
            if (customView != null) {
                Button rightButton = (Button) customView.findViewById(R.id.actionbar_right);
                if (doSkip) {
                    rightButton.setText(getString(R.string.stencil__skip));
                }
                else {
                    rightButton.setText(getString(R.string.stencil__next));
                }
            }
        }
    }

    @Override
    public void validateInfo() {
        isValidInfo = true;
        if (isEmpty) {
            mDataCheckOut.AutoshipCart.Items = null;
            mDataCheckOut.AutoshipCart.NextRun = "";
        } else {
            if(check(true)) {
                mDataCheckOut.AutoshipCart.Items = autoShipItemsAdapter.getOrderItems();
                mDataCheckOut.AutoshipCart.NextRun = getNextRun();
            }else{
                isValidInfo = false;
                return;
            }
        }
        jsonData = gson.toJson(mDataCheckOut);
        mAdapterDay.setFocusable(false);
        mAdapterMonth.setFocusable(false);
    }

    /**
     * Fills the month popup with the next two months. today starts as the current zero-based month
     * plus one, which Calendar reads as next month, and each id is that zero-based number: in
     * April (MONTH 3) the entries are id 4 "May" and id 5 "June". In December today is 12, which
     * the lenient Calendar rolls to January, and the second pass wraps 13 to 1, giving February.
     * Names use the default locale, and the returned option stays -1.
     */
    private int getOptionByDay(AutoShipOrder[] listOrders){
        Calendar cal = Calendar.getInstance();
        int today = cal.get(Calendar.MONTH) + 1;
        int option = -1;
        SimpleDateFormat month_date = new SimpleDateFormat("MMMM", Locale.getDefault());
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.MONTH, today);
        AutoShipOrder[] listMonth = new AutoShipOrder[2];
        for(int i=0; i<2; i++){
            if(i!=0){
                today+=i;
            }
            if(today>12){
                today = today%12;
            }
            cal.set(Calendar.MONTH, today);
            AutoShipOrder autoShip = new AutoShipOrder();
            autoShip.id = String.valueOf(today);
            autoShip.description = month_date.format(cal.getTime());
            listMonth[i] = autoShip;
        }
        mAdapterMonth.setPopUpMenu(listMonth);
        return option;
    }

    /**
     * Combines the current year with the chosen month and day ids, or the next year when that date
     * has passed: February (id 1) picked in December gives next year's February. Both ids must
     * parse as integers, or this throws NumberFormatException. Month id 4 with day id 15 gives
     * "yyyy-05-15". The Calendar is lenient, so day 31 with month id 3 rolls over to May 1.
     */
    private String getNextRun(){
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.MONTH, Integer.parseInt(mAdapterMonth.getIdPopUp()));
        cal.set(Calendar.DATE, Integer.parseInt(mAdapterDay.getIdPopUp()));
        if (cal.before(Calendar.getInstance())) cal.add(Calendar.YEAR, 1);
        SimpleDateFormat month_date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        return month_date.format(cal.getTime());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onViewCreated, so the cart is already parsed when onCreateLoader reads it;
        // restartLoader with id 12 drops any earlier result and queries again.
        getLoaderManager().restartLoader(12, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int token, Bundle bundle) {
        // Needs a non-null, non-empty AutoshipCart.Items. The SKUs are quoted and comma-joined,
        // and the last comma is cut with substring, so SKUs A1 and B2 give 'A1','B2'.
        String skuS = "";

        for (OrderItem item : mDataCheckOut.AutoshipCart.Items)
            skuS += "'"+item.Sku+"',";
        skuS = skuS.substring(0, skuS.length() - 1);

        // Limits the query to the cart's SKUs among products whose custom1 starts with "A::", on
        // the Customer price list and member type, within one master catalog.
        String selection = "products.sku IN (" + skuS + ") AND products.custom1 like 'A::%'";
        String memberType = "Customer";
        selection += " AND prices_lists.priceList = '" + memberType + "' AND products.custom5 = '" + memberType + "'";
        String masterCatalogId = "catalogLevelMaster-USV4";
        selection += " AND products.catalogId='" + masterCatalogId + "'";


        StencilContentUri content = new StencilContentUri(getActivity());
        return new CursorLoader(getActivity(), content.getProductPriceUri(), ProductsQuery.PROJECTION, selection, null, null);

    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Only the first row is read, with column 5 as the SKU and column 7 as the price,
        // following ProductsQuery.PROJECTION. A matching item keeps any markup above its origin
        // price: Price 12 and OriginPrice 10 with a new price of 11 become 13. When Price is not
        // above OriginPrice, it becomes the new price. An empty cursor changes nothing.
        if (data.moveToFirst()) {
            String sku = data.getString(5);
            double price = data.getDouble(7);

            for (OrderItem item : autoShipItemsAdapter.getOrderItems()) {
                if (item.Sku.equals(sku)) {
                    double dif = 0;
                    if (item.Price > item.OriginPrice) {
                        dif = item.Price - item.OriginPrice;
                    }

                    item.Price = price + dif;
                }

            }
            // The adapter gets the whole cursor together with the auto-ship items as JSON.
            autoShipItemsAdapter.setListProductsByCursor(getContext(), data, gson.toJson(mDataCheckOut.AutoshipCart.Items));

            autoShipItemsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public void notifyLater() {
        clearAutoshipItemns();
        getArguments().putBoolean("AutomateOrderShown", true);
        moveToNext();
    }

    @Override
    public void notifyProceed() {
        getArguments().putBoolean("AutomateOrderShown", true);
    }

    /**
     * Besides jsonData, the cleared cart goes to a new CheckOutNavigationManager and into the
     * extraData argument that onViewCreated reads.
     */
    private void clearAutoshipItemns(){
        mDataCheckOut.AutoshipCart.Items = null;
        mDataCheckOut.AutoshipCart.NextRun = "";
        jsonData = gson.toJson(mDataCheckOut);
        CheckOutNavigationManager mCheckOutNavigationManager = new CheckOutNavigationManager(getActivity());
        mCheckOutNavigationManager.setJsonData(jsonData);
        getArguments().putString("extraData", jsonData);
    }

    private void moveToNext(){
        // Moves the CheckOutCartFragment obtained for these arguments one position forward, then
        // updates its back and next buttons and passes false to its progress setter.
        CheckOutCartFragment checkOutCartFragment = CheckOutCartFragment.getInstance(getArguments());
        int nextPosition = checkOutCartFragment.getmCurrentPosition() + 1;
        checkOutCartFragment.setmCurrentPosition(nextPosition);
        checkOutCartFragment.setBackMenu();
        checkOutCartFragment.setNextMenu(false);
        checkOutCartFragment.setProgress(false);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Only RESULT_FIRST_USER is handled. The "variants" extra must hold an OrderItem.
            case VariantDialogActivity.REQUEST_VARIANTS:
                if(resultCode == Activity.RESULT_FIRST_USER) {
                    OrderItem itemCatalog = (OrderItem) data.getSerializableExtra("variants");
                    // Applies the same settings image override as loadData before the variant is
                    // handed to the adapter's increase.
                    if(itemCatalog.overridePrice) {
                        String newImageSKU = commonModuleManager.getImageFromSettings(itemCatalog.Sku);
                        if(newImageSKU!=null){
                            itemCatalog.drawablePathLarge = newImageSKU; //If SKU have special image
                        }
                    }
                    autoShipItemsAdapter.increase(itemCatalog);
                }
                break;
        }
    }
}
