/*
 * Dialog that asks for a cart name and, where shown, a buyer type, then inserts a new cart row
 * through ContentUriCarts. The buyer types come from a pipe-separated fragment argument, and the
 * party id and party state come from the arguments in onViewCreated. Save runs
 * createNewShoppingCart, which first checks for a cart with the same name. If there is none, it
 * inserts the cart, may mark the party row, notifies each registered listener and dismisses.
 * Otherwise it shows a duplicate-name alert and stays open. When the partyPlanning or
 * hasShopFactor resource flag is on, the buyer-type list is hidden and only a name is needed.
 */
package com.nordenia.stencil.lib.ui.dynamiccatalogs;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ListView;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.partyplanning.core.checkout.JsonExtraData;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.provider.ContentUriCarts;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.adapter.BuyerTypeAdapter;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.CartsQuery;
import com.nordenia.stencil.lib.ui.fragment.BaseDialogFragment;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.util.Utils;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CreateCartDialogFragment extends BaseDialogFragment implements View.OnClickListener, BuyerTypeAdapter.OnBuyerTypeClickListener {

    /**
     * Argument keys the caller uses to pass party state, party id and the buyer-type string.
     */
    public static final String EXTRA_PARTY_STATE = "partyStatus";
    public static final String EXTRA_PARTY_ID = "partyId";
    public static final String EXTRA_TYPE_BUYER = "buyerType";

    @Inject
    private MobileLibraryManager mobileLibraryManager;

    private PopupEditText nameEdit;
    private Button cancel, save;
    private ListView discriminator;
    private String currentSelectBuyerType;
    private String[] buyerTypes;
    private BuyerTypeAdapter discriminatorAdapter;
    private NewCartContentListener newCartListContentListener;
    private DynamicCatalogFragment.RefreshCartContentListener refreshContentListener;
    private DynamicCatalogListFragment.RefreshCartListContentListener refreshListContentListener;
    private boolean fromDynCatList;
    private int mPartyState;
    /**
     * Replaced in onViewCreated by the EXTRA_PARTY_ID argument, which may be null.
     */
    private String mPartyId = "0";
    private boolean hasPartyPlannig;
    private boolean hasShopFactor;
    private String buyerType;
    /**
     * Called with the stored cart row once a cart has been inserted.
     */
    private Cart.OnCartCreatedListener onCartCreatedListener;

    public void setOnCartCreatedListener(Cart.OnCartCreatedListener onCartCreatedListener) {
        this.onCartCreatedListener = onCartCreatedListener;
    }

    /**
     * Item to be placed in the new cart. When it is set, the cart's extra data is built from it
     * instead of from the party.
     */
    private OrderItem itemAdd;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(STYLE_NO_FRAME, 0);

        Bundle args = getArguments();
        if (args != null) {
            buyerType = args.getString(EXTRA_TYPE_BUYER);
            // The buyer-type argument is split on literal '|' characters, so "A|B" gives ["A",
            // "B"].
            if (buyerType.length() > 0)
                buyerTypes = buyerType.split("[|]");
        }
        // No buyer type is selected at start. This keeps Save disabled in the buyer-type mode
        // until a type is picked.
        currentSelectBuyerType = null;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.stencil__fragment_newshopping_cart, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // An argument "type" equal to 2 marks the dialog as opened from the dynamic catalog list.
        fromDynCatList = getArguments().getInt("type") == 2;
        mPartyId = getArguments().getString(EXTRA_PARTY_ID);
        mPartyState = getArguments().getInt(EXTRA_PARTY_STATE);
        nameEdit = (PopupEditText) view.findViewById(R.id.stencil__shoppingcart_name);
        nameEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Without party planning or shop factor, Save needs both a non-empty name and a
                // chosen buyer type. Otherwise only the name counts. OnBuyerTypeClick covers the
                // case where the type is chosen after the name.
                if (!hasPartyPlannig && !hasShopFactor) {
                    if (s.length() == 0 || currentSelectBuyerType == null) {
                        save.setEnabled(false);
                    } else {
                        save.setEnabled(true);
                    }
                } else {
                    if (s.length() > 0) {
                        save.setEnabled(true);
                    } else {
                        save.setEnabled(false);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }

        });

        cancel = (Button) view.findViewById(R.id.stencil__shoppingcart_cancel_button);
        cancel.setOnClickListener(this);

        save = (Button) view.findViewById(R.id.stencil__shoppingcart_save_button);
        save.setOnClickListener(this);

        discriminator = (ListView) view.findViewById(R.id.stencil__dynamic_catalog_buyer_type);

        hasPartyPlannig = getResources().getBoolean(R.bool.partyPlanning);
        hasShopFactor = getResources().getBoolean(R.bool.hasShopFactor);

        // In party-planning or shop-factor mode no buyer-type list is shown, so
        // currentSelectBuyerType stays null and the cart is later stored as "Customer".
        if (hasPartyPlannig || hasShopFactor) {
            discriminator.setVisibility(View.GONE);
        } else {
            List<String> discriminators = new ArrayList<>();
            // With no buyer-type argument, the list is built from an empty list.
            if (buyerTypes != null) {
                discriminators = Arrays.asList(buyerTypes);
            }

            boolean flagSelectDefaultType = true;

            // The third argument is true here because flagSelectDefaultType is set just above.
            discriminatorAdapter = new BuyerTypeAdapter(getActivity(), discriminators,
                    (newCartListContentListener != null || flagSelectDefaultType) ? true : false);

            discriminator.setAdapter(discriminatorAdapter);
            discriminatorAdapter.setOnBuyerTypeClickListener(this);
        }

        // show the keyboard
        Handler handler = new Handler();
        // Focus and the soft keyboard are requested 500 ms later on the thread that created the
        // Handler, not during view creation.
        handler.postDelayed(new Runnable() {
                                public void run() {
                                    nameEdit.requestFocus();
                                    Utils.showKeyboard(nameEdit);
                                }
                            }, 500
        );
    }

    @Override
    public void onClick(View view) {
        if (view == cancel) {
            dismiss();
        } else if (view == save) {
            try {
                //If First time and not select any buyer set first of list
                if (currentSelectBuyerType == null && buyerTypes != null && buyerTypes.length > 0) {
                    currentSelectBuyerType = buyerTypes[0];
                }
                createNewShoppingCart();
                // createNewShoppingCart closes the dialog itself after a successful insert. A
                // LeapException leaves the dialog open and is only
                // logged.
            } catch (LeapException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Does nothing when the name is empty, and leaves the dialog open. Profile lookup may throw
     * LeapException, which onClick catches.
     */
    private void createNewShoppingCart() throws LeapException {

        String name = nameEdit.getText().toString();

        if (name.length() <= 0) {
            return;
        }

        // Two-digit year, month and day, so "Weekly" is stored as "Weekly - " followed by six
        // digits.
        SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd", Locale.getDefault());
        Date date = Calendar.getInstance().getTime();
        String nameDate = sdf.format(date);

        Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();

        ContentUriCarts contentCarts = new ContentUriCarts(getActivity());

        // Matches carts whose name equals the typed name case-insensitively, without the date
        // suffix added below, and whose sincronized column is the bound value 0 or the literal 4.
        String selection = "lower(name) = lower(?)"
                + " AND (sincronized=?" + " OR ("
                + "sincronized = 4 ))";
        String notSyncronized = String.valueOf(0);

        // Se verifica si existe un registro de carrito con ese nombre
        Cursor cursor = contentCarts.query(CartsQuery.PROJECTION, selection, new String[]{name, notSyncronized}, null);

        // A cart is inserted only when the query returned a cursor with no rows. A null cursor or
        // any match falls through to the duplicate-name alert.
        if (cursor != null && !cursor.moveToNext()) {
            ContentValues values = new ContentValues();
            // The current time in milliseconds serves as the cart id. creation_date below reads
            // the clock again, so the two values can differ slightly.
            String cartId = String.valueOf(System.currentTimeMillis());
            values.put("cart_id", cartId);
            values.put("cart_type", "0");
            values.put("party_id", mPartyId);
            values.put("is_host", 0);
            values.put("creation_date", String.valueOf(System.currentTimeMillis()));
            values.put("name", name + " - " + nameDate);
            values.put("total", "0");
            // When no buyer type was chosen, including in party-planning or shop-factor mode, the
            // cart is stored as "Customer".
            values.put("buyerType", currentSelectBuyerType != null ? currentSelectBuyerType : "Customer");
            // Subscriber id of the current profile, which is also used as the filter for the party
            // update below.
            values.put("buyer", profile.subscriberId);
            values.put("type_order", 0);
            values.put("sincronized", 0);
            values.put("is_myshopping_cart", 0);

            if (itemAdd == null) {
                values.put("extra_data", JsonExtraData.getJsonItems(getActivity(), null, mPartyId, cartId));
            } else {
                values.put("extra_data", JsonExtraData.getJsonCartNew(itemAdd, mPartyId, cartId));
            }

            //Cart Creation
            contentCarts.insert(values);

            // The party row's state is set to 1 only for a numeric, non-zero party id that was
            // passed with a non-zero party state.
            if (mPartyId != null && Long.valueOf(mPartyId) != 0L && mPartyState != 0) {
                StencilContentUri content = new StencilContentUri(getActivity());
                ContentValues valuesParty = new ContentValues();
                valuesParty.put("state", 1);
                getActivity().getContentResolver().update(content.getPartiesUri(), valuesParty,
                        "subscriber_id=? " + "AND " + "party_id=?",
                        new String[]{profile.subscriberId, mPartyId});
            }

            // Each listener that was set is notified in turn. onCartCreatedListener receives the
            // cart re-read by its id.
            if (refreshContentListener != null)
                refreshContentListener.refreshCartList();

            if (newCartListContentListener != null)
                newCartListContentListener.newCart(cartId);

            if (refreshListContentListener != null)
                refreshListContentListener.refreshCartList();

            if (onCartCreatedListener != null)
                onCartCreatedListener.OnCartCreated(contentCarts.getCartItemById(cartId));

            // Hides the keyboard before the dialog closes.
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(nameEdit.getWindowToken(), 0);

            dismiss();
        } else {
            DialogFragment dialog = MyAlertDialogFragment.newInstance(
                    getResources(), getString(R.string.stencil__catalog_shoppingcart_duplicate));

            showDialogOnTop(dialog);
        }
        // The cursor is closed on both the insert and duplicate paths.
        if (cursor != null) {
            cursor.close();
        }
    }

    public void setRefreshCartContentListener(DynamicCatalogFragment.RefreshCartContentListener listener) {
        refreshContentListener = listener;
    }

    public void setNewCartListContentListener(NewCartContentListener listener) {
        newCartListContentListener = listener;
    }

    public void setRefreshCartListContentListener(DynamicCatalogListFragment.RefreshCartListContentListener listener) {
        refreshListContentListener = listener;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void OnBuyerTypeClick(int position, String type) {
        // Picking a type enables Save only if a name is already typed. The text watcher handles
        // the reverse order.
        if (nameEdit.getText().length() > 0) {
            save.setEnabled(true);
        }
        currentSelectBuyerType = type;
    }

    /**
     * Receives the id of the newly inserted cart.
     */
    public interface NewCartContentListener {
        void newCart(String cartId);
    }

    /**
     * Must be called before Save to have the cart's extra data built from this item.
     */
    public void setItemAdd(OrderItem itemAdd) {
        this.itemAdd = itemAdd;
    }

}
