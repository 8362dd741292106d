package com.nordenia.stencil.lib.buy;

import android.app.Activity;
import android.app.Application;

import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.messaging.api.MessagingModuleManager;
import com.nordenia.stencil.lib.buy.util.Purchase;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in: in-app billing (no store on this device). The store answers that nothing was bought,
 * so the purchase list stays empty and the expiry check decides.
 */
public class BuySubscriptionHelperImpl {

    /**
     * Progress of the billing start and of the purchase and inventory queries.
     */
    public interface ItemsLoadedListener {
        void iabStartedSuccess();

        void iabStartedFail();

        void purchasedProductsLoaded();

        void inventoryLoaded();
    }

    private final List<Purchase> purchasedItems = new ArrayList<>();
    private ItemsLoadedListener listener;

    public BuySubscriptionHelperImpl(Application application, MobileLibraryManager mobileLibraryManager,
            MessagingModuleManager messagingModuleManager) {
    }

    public void setItemsLoadedListener(ItemsLoadedListener listener) {
        this.listener = listener;
    }

    /**
     * Starts billing and runs the queries asked for; the answers come to the listener.
     */
    public void init(Activity activity, boolean queryPurchases, boolean queryInventory) {
        if (listener == null) return;
        listener.iabStartedSuccess();
        if (queryPurchases) listener.purchasedProductsLoaded();
        if (queryInventory) listener.inventoryLoaded();
    }

    public List<Purchase> getPurcahsedItems() {
        return new ArrayList<>(purchasedItems);
    }
}
