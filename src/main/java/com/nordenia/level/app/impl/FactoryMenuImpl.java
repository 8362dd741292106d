/*
 * Builds the app's left navigation drawer: a header with the user's name, a cart shortcut and a
 * logout button, plus a list of menu items that depends on the kind of user. getItems picks one of
 * three item sets from two inputs: whether authenticatorService reports an anonymous user, and
 * whether settingsManager holds anonymous user info that Gson can parse. Each set starts with the
 * catalog and message items and ends with logout. Each item's click casts the context to an
 * activity, swaps in a fragment with replaceFragment and refreshes the adapter; counter items
 * listen to a service or to Realm between subscribe and unsubscribe. Logout runs LogoutTask off
 * the main thread, which then starts the next activity and finishes the current one.
 */
package com.nordenia.level.app.impl;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.api.ProfileService;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.level.R;
import com.nordenia.level.app.chatsupport.fragment.CloudChatFragment;
import com.nordenia.level.app.chatsupport.model.ChannelRealm;
import com.nordenia.level.app.ui.LevelMainActivity;
import com.nordenia.level.app.ui.fragments.BecomePromoterFragment;
import com.nordenia.level.app.ui.fragments.CreateAccountFragment;
import com.nordenia.level.app.ui.fragments.JoinUsFragment;
import com.nordenia.level.app.ui.fragments.MyAccountFragment;
import com.nordenia.networkbuilder.core.autoship.AutoshipNavegationManager;
import com.nordenia.networkbuilder.core.myorder.MyOrderNavegationManager;
import com.nordenia.partyplanning.core.checkout.CartUtils;
import com.nordenia.share.ui.ShareAppFragment;
import com.nordenia.shopfactor.data.AnonymousUserInfo;
import com.nordenia.shopfactor.settings.SettingsFragment;
import com.nordenia.shopfactor.settings.SettingsManager;
import com.nordenia.shopfactor.ui.WSHMainActivity;
import com.nordenia.shopfactor.vcatalogs.VerticalCatalogMenuItem;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.core.catalogs.CatalogsService;
import com.nordenia.stencil.lib.core.messages.MessagesService;
import com.nordenia.stencil.lib.core.provider.ContentUriCarts;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.core.resources.ResourcesService;
import com.nordenia.stencil.lib.core.resources.Type;
import com.nordenia.stencil.lib.ui.activity.MainActivity;
import com.nordenia.stencil.lib.ui.authenticator.UserDataUtil;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.Cart;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.entity.CartItem;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.CartsQuery;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.ProductsQuery;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.fragment.MyProgressDialogFragment;
import com.nordenia.stencil.lib.ui.menu.FactoryMenu;
import com.nordenia.stencil.lib.ui.menu.MenuItem;
import com.nordenia.stencil.lib.ui.message.MessagesFragment;
import com.nordenia.stencil.lib.ui.presentations.PresentationsFragment;
import com.nordenia.stencil.lib.ui.resource.CategoryTreeFragment;
import com.nordenia.stencil.lib.ui.resource.ResourceType;
import com.nordenia.stencil.lib.ui.util.Utils;
import com.nordenia.stencil.lib.ui.util.ValidatorUtils;
import com.nordenia.stencil.lib.ui.videos.VideosFragment;

import io.realm.Realm;
import io.realm.RealmChangeListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

import org.json.JSONException;

/**
 * The final customization for the layout of the side left menu (with Fragments).
 */
@SuppressLint("InflateParams")
public class FactoryMenuImpl implements FactoryMenu {

    /**
     * Guice fills this and the fields below it on injection; none of them is checked for null
     * before use.
     */
    @Inject
    private MobileLibraryManager mobileLibraryManager;
    @Inject
    private Application application;
    @Inject
    private AuthenticatorService authenticatorService;
    @Inject
    private MessagesService messagesService;
    @Inject
    private ResourcesService resourcesService;
    @Inject
    private CatalogsService catalogsService;
    @Inject
    private SettingsManager settingsManager;

    /**
     * Set by getHeader and handed back by getHeaderView, so getHeaderView returns null until
     * getHeader has run once; each later getHeader call inflates and stores a new view.
     */
    private View headerView;

    /**
     * Returns the size in pixels of the aperture for the given screen density.
     *
     * @param density The screen density in dpi.
     * @return The size of the aperture, or 0 for an unknown density.
     */
    @Override
    public int getApertureSize(int density) {
        // Only four density buckets are mapped. For example, DENSITY_HIGH (240 dpi) gives 400,
        // while DENSITY_LOW or DENSITY_XXXHIGH match no case and leave 0.
        int size = 0;
        switch (density) {
            case DisplayMetrics.DENSITY_MEDIUM: {
                size = 300;
                break;
            }
            case DisplayMetrics.DENSITY_HIGH: {
                size = 400;
                break;
            }
            case DisplayMetrics.DENSITY_XHIGH: {
                size = 600;
                break;
            }
            case DisplayMetrics.DENSITY_XXHIGH: {
                size = 800;
                break;
            }
        }

        return size;
    }

    /**
     * Defines the initial option on menu.
     *
     * @return The integer representing the initialState
     */
    @Override
    public int getInitialItem() {
        // Position 0 of the list built by getItems is the VerticalCatalogMenuItem in all three
        // branches.
        return 0;
    }

    @Override
    public View getHeaderView() {
        return headerView;
    }

    /**
     * Creates the header view.
     *
     * @param ctx The context.
     * @return The view created.
     */
    @Override
    public View getHeader(final Context ctx) {
        //need to inflate the menu_logo here (explicit inflate)
        LayoutInflater inflater =
                (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null parent and attachToRoot false, so no parent is used to build layout
        // params; the class-level InflateParams suppression covers this call.
        headerView = inflater.inflate(R.layout.stencil__menu_logo, null, false);
        ValidatorUtils.getAllPopupEditTextFromView(headerView);
        TextView user = (TextView) headerView.findViewById(R.id.stencil_text_user);
        // The context must be a MainActivity, or the cast throws ClassCastException before any
        // listener is set.
        final MainActivity act = (MainActivity) ctx;
        if (!act.isTablet()) {
            // setPadding takes raw pixels, so phones get a fixed 30 px left inset that does not
            // scale with density.
            user.setPadding(30, 0, 0, 0);
        }
        ImageView imageCart = (ImageView) headerView.findViewById(R.id.stencil__image_cart);
        ImageView imageLogout = (ImageView) headerView.findViewById(R.id.stencil__image_logout);
        // getUserName returns null when the profile can't be read. For example, first name "Ana"
        // and last name "Lopez" give "Ana L."; otherwise the generic header string is shown.
        String userName = getUserName();
        if (userName != null && !userName.isEmpty()) {
            user.setText(userName);
        } else {
            user.setText(application.getResources().getString(R.string.stencil__item_header_user));
        }
        // Only anonymous users get the cart shortcut; for other users it is removed from the
        // layout with GONE.
        if (authenticatorService.isAnonymousUser()) {
            imageCart.setVisibility(View.VISIBLE);
            imageCart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The context is cast again at click time, so a click needs a WSHMainActivity
                    // even though the header itself only needed a MainActivity.
                    WSHMainActivity act = (WSHMainActivity) ctx;
                    Cart mCart = new Cart(act);
                    mCart.setPartyId("0");
                    mCart.setRefreshCart(true);
                    mCart.setMobileLibraryManager(mobileLibraryManager);
                    mCart.mCartUtils = new CartUtils(act);
                    // mFromMenu is set on the Cart class rather than on this instance, so it is
                    // seen by every Cart, not just mCart.
                    Cart.mFromMenu = true;
                    try {
                        // getCurrentProfile can throw LeapException; the catch below only prints
                        // it, and the drawer still closes at the end of the click.
                        Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();
                        ContentUriCarts contentCarts = new ContentUriCarts(act);
                        // The three placeholders bind by position to the argument array:
                        // sincronized to "0", is_myshopping_cart to "1" and buyer to the profile's
                        // subscriberId.
                        String selection = "sincronized=? AND is_myshopping_cart=? AND buyer=?";
                        String notSynchronized = String.valueOf(0);
                        String shoppingCart = String.valueOf(1);
                        Cursor cursor = contentCarts.query(CartsQuery.PROJECTION, selection, new String[]{notSynchronized, shoppingCart, profile.subscriberId}, null);

                        try {
                            // Only the first matching row is used. Column 1 is read as the cart
                            // id, which relies on the column order of CartsQuery.PROJECTION; when
                            // nothing matches, no cart is opened.
                            if (cursor != null && cursor.moveToFirst()) {
                                String cartId = cursor.getString(1);
                                CartItem cartItem = contentCarts.getCartItemById(cartId);
                                mCart.addNewCart(cartItem);
                                mCart.openCart(cartItem);
                            }
                        } finally {
                            // The finally block closes the cursor even if addNewCart or openCart
                            // throws.
                            if (cursor != null) cursor.close();
                        }

                    } catch (LeapException e) {
                        e.printStackTrace();
                    }
                    // The drawer closes whether or not a cart was found or the profile lookup
                    // failed.
                    act.closeDrawer();
                }
            });
        } else {
            imageCart.setVisibility(View.GONE);
        }
        // The header's logout image starts LogoutTask at once, without the confirmation dialog
        // that LogoutMenuItem shows.
        imageLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WSHMainActivity act = (WSHMainActivity) ctx;
                act.closeDrawer();
                // AsyncTask.execute must be called on the main thread; click listeners run there,
                // so this call meets that rule.
                new LogoutTask(act).execute();

            }
        });
        return headerView;
    }

    /**
     * Adds all the menuItems to a list and returns it.
     *
     * @param ctx The context.
     * @return The list with all the menuItems.
     */
    @Override
    public List<MenuItem> getItems(Context ctx) {
        List<MenuItem> menuItemList = new ArrayList<>();
        // For a null string Gson returns null, so userInfo is null both when no anonymous info was
        // saved and after LogoutTask resets it.
        AnonymousUserInfo userInfo = new Gson().fromJson(settingsManager.getAnonymousUserInfo(), AnonymousUserInfo.class);
        // These first two items are added in every branch, ahead of the branch-specific items.
        menuItemList.add(new VerticalCatalogMenuItem(catalogsService, ctx));
        menuItemList.add(new MessageMenuItem(messagesService, ctx));

        // Three cases: anonymous with no saved info, anonymous with saved info, and not anonymous.
        // For example, anonymous with saved info yields catalog, messages, videos, documents,
        // share, become a promoter, autoship "Customer", separator, settings and logout, which is
        // ten entries.
        if (authenticatorService.isAnonymousUser() && userInfo == null) {
            menuItemList.add(new JoinUsMenuItem());
            menuItemList.add(new VideoMenuItem(resourcesService, ctx));
            menuItemList.add(new DocumentMenuItem(resourcesService, ctx));
            menuItemList.add(new CreateAccountItem());
            menuItemList.add(new MenuItem.SeparatorItem());

        } else if (authenticatorService.isAnonymousUser() && userInfo != null) {
            menuItemList.add(new VideoMenuItem(resourcesService, ctx));
            menuItemList.add(new DocumentMenuItem(resourcesService, ctx));
            menuItemList.add(new ShareMenuItem());
            menuItemList.add(new BecomeAPromoterMenuItem());
            menuItemList.add(new AutoShipMenuItem("Customer"));
            menuItemList.add(new MenuItem.SeparatorItem());
            menuItemList.add(new FactoryMenuImpl.SettingsMenuItem());

        } else {
            // The MainActivity cast happens only in this branch, to ask isTablet; the other
            // branches never need it.
            MainActivity act = (MainActivity) ctx;
            menuItemList.add(new VideoMenuItem(resourcesService, ctx));
            menuItemList.add(new DocumentMenuItem(resourcesService, ctx));
            menuItemList.add(new SponsorMenuItem());
            menuItemList.add(new MyOrderMenuItem(catalogsService));
            // The string passed here is used as the price list name in AutoShipMenuItem's query
            // and is also sent to the autoship fragment, so it must match a stored price list.
            menuItemList.add(new AutoShipMenuItem("Promoter"));
            // The presentations entry is added only on tablets, so the phone list in this branch
            // has one entry fewer.
            if (act.isTablet()) menuItemList.add(new PresentationsMenuItem());
            menuItemList.add(new CloudChatMenuItem());
            menuItemList.add(new MenuItem.SeparatorItem());
            menuItemList.add(new AccountMenuItem());
        }

        // Logout is added last in every branch, so it is always the final row.
        menuItemList.add(new LogoutMenuItem());
        return menuItemList;
    }

    /**
     * Gets the username for the current profile in the library.
     *
     * @return The username.
     */
    private String getUserName() {
        // Stays null if anything below throws, which makes getHeader fall back to the default
        // header text.
        String name = null;
        try {
            Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();
            // substring(0, 1) throws on an empty last name, and a null profile or name throws too;
            // the broad catch turns each of these into a null result.
            name = profile.firstName + " " + profile.lastName.substring(0, 1) + ".";
        } catch (Exception e) {
            // nothing to do
        }
        return name;
    }

    /**
     * Shows an Alert Dialog asking the user whether or not he/she wants to logout.
     *
     * @param ctx The context.
     */
    private void showDialogLogout(Context ctx) {
        // Requires a LevelMainActivity, a narrower type than the WSHMainActivity the logout item
        // casts to before calling this.
        LevelMainActivity activity = (LevelMainActivity) ctx;
        String title = ctx.getString(R.string.stencil__logout_title);
        String message = ctx.getString(R.string.stencil_members_area_logout);
        String possitiveButton = ctx.getString(android.R.string.ok);
        String negativeButton = ctx.getString(android.R.string.cancel);
        // The title, the message and the platform's OK and Cancel labels are resolved from
        // resources; showDialogOnTop then puts the dialog above the current content.
        DialogFragment dialog = MyAlertDialogFragment.newInstance(2, MyAlertDialogFragment.ARG_DIALOG_GENERAL, title, message, possitiveButton, negativeButton, null);
        activity.showDialogOnTop(dialog);
    }

    //region MenuItems

    private static class JoinUsMenuItem extends MenuItem {
        /**
         * Passed to setTtaTitle; each item sets one such fixed label next to its localized title.
         */
        private final String ttaTitle = "JoinUs";

        public JoinUsMenuItem() {
            // Every item in this file passes these same layout, badge background, badge and text
            // color resources; only the icons, title and quantity handling differ.
            super(R.layout.stencil__view_menuitem_type2,
                    R.drawable.stencil__menu_countbgread,
                    R.drawable.ic_badge, 0, 0,
                    R.color.stencil__menu_item_text, 0);
            setIcons(R.drawable.ic_sponsor, R.drawable.ic_sponsor_on);
            setTitle(R.string.stencil__item_join_us);
            setTtaTitle(ttaTitle);
            // JoinUs, AutoShip, Account, Share, BecomeAPromoter, CreateAccount and Settings call
            // disableQuantity. Sponsor, MyOrder, Presentations, Videos, Documents, Messages, Cloud
            // chat and Logout don't.
            disableQuantity();
        }

        @Override
        public void click(Context context) {
            WSHMainActivity act = (WSHMainActivity) context;
            Fragment fragment = new JoinUsFragment();
            act.replaceFragment(fragment);
            // The adapter is refreshed after the fragment swap so the drawer list redraws to match
            // the new selection; the other items follow the same order.
            getAdapter().notifyDataSetChanged();
        }
    }

    private static class AutoShipMenuItem extends MenuItem {
        private final String ttaTitle = "AutoShip";
        /**
         * Holds "Customer" or "Promoter", as passed by getItems.
         */
        private String memberType;

        public AutoShipMenuItem(String memberType) {
            super(R.layout.stencil__view_menuitem_type2,
                    R.drawable.stencil__menu_countbgread,
                    R.drawable.ic_badge, 0, 0,
                    R.color.stencil__menu_item_text, 0);

            setIcons(R.drawable.ic_autoship_menu, R.drawable.ic_autoship_menu_on);
            setTitle(R.string.stencil__item_auto_ship);
            setTtaTitle(ttaTitle);
            disableQuantity();
            this.memberType = memberType;
        }

        @Override
        public void click(Context context) {
            try {
                // Matches products whose custom1 begins with "A::" (LIKE with a trailing %) and
                // whose price list equals memberType, which is placed inside quotes in the SQL
                // text.
                String selection = "products.custom1 like 'A::%' AND prices_lists.priceList = '" + memberType + "'";
                StencilContentUri content = new StencilContentUri(context);
                Cursor cursor = context.getContentResolver().query(content.getProductPriceUri(), ProductsQuery.PROJECTION, selection, null, null);
                try {
                    MainActivity act = (MainActivity) context;
                    // On a new cursor, moveToNext moves to the first row, so this only checks that
                    // at least one product matches. With no match the click does nothing, not even
                    // an adapter refresh.
                    if (cursor.moveToNext()) {
                        Fragment fragment;
                        AutoshipNavegationManager manager = new AutoshipNavegationManager(act);
                        try {
                            // Passing null asks the navigation manager for its first fragment; the
                            // reflection and JSON exceptions it may throw are caught below, and
                            // the screen stays unchanged.
                            fragment = manager.next(null);
                            Bundle params = new Bundle();
                            // The same memberType used in the query goes to the fragment under the
                            // "MemberType" key.
                            params.putString("MemberType", memberType);
                            fragment.setArguments(params);
                            act.replaceFragment(fragment);
                            getAdapter().notifyDataSetChanged();
                        } catch (ClassNotFoundException | InstantiationException | JSONException | IllegalAccessException e) {
                            e.printStackTrace();
                        }
                    }
                } finally {
                    // A null cursor reaches moveToNext above first and throws
                    // NullPointerException; the finally block skips closing it, and the outer
                    // catch prints it.
                    if (cursor != null) cursor.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
    }

    private static class AccountMenuItem extends MenuItem {
        private final String ttaTitle = "Account";

        AccountMenuItem() {
            super(R.layout.stencil__view_menuitem_type2,
                    R.drawable.stencil__menu_countbgread,
                    R.drawable.ic_badge, 0, 0,
                    R.color.stencil__menu_item_text, 0);
            setIcons(R.drawable.ic_settings, R.drawable.ic_settings_on);
            setTitle(R.string.action_settings);
            setTtaTitle(ttaTitle);
            disableQuantity();
        }

        @Override
        public void click(Context context) {
            MainActivity act = (MainActivity) context;
            MyAccountFragment myAccountFragment = new MyAccountFragment();
            act.replaceFragment(myAccountFragment);
            getAdapter().notifyDataSetChanged();
        }
    }

    public static class MyOrderMenuItem extends MenuItem {
        private final String ttaTitle = "Sponsor";
        private CatalogsService catalogsService;

        public MyOrderMenuItem(CatalogsService catalogsService) {
            super(R.layout.stencil__view_menuitem_type2,
                    R.drawable.stencil__menu_countbgread,
                    R.drawable.ic_badge, 0, 0,
                    R.color.stencil__menu_item_text, 0);

            setIcons(R.drawable.ic_orders, R.drawable.ic_orders_on);
            setTitle(R.string.stencil__item_my_order);
            setTtaTitle(ttaTitle);
            // Kept from the constructor; click never reads it.
            this.catalogsService = catalogsService;
        }

        @Override
        public void click(Context context) {
            WSHMainActivity act = (WSHMainActivity) context;
            try {
                Bundle extra = new Bundle();
                MyOrderNavegationManager navigationManager = new MyOrderNavegationManager(context);
                // The manager gets an empty JSON object before next is called, so it starts with
                // no data.
                navigationManager.setJsonData("{}");
                Fragment fragment = navigationManager.next(null);
                // Unlike AutoShipMenuItem, this always sends "Promoter", whichever branch of
                // getItems added the item.
                extra.putString("MemberType", "Promoter");
                fragment.setArguments(extra);
                act.replaceFragment(fragment);

            } catch (JSONException | ClassNotFoundException | IllegalAccessException | InstantiationException e) {
                e.printStackTrace();
            }
            // Runs after the try/catch, so the adapter is refreshed even when building the
            // fragment failed.
            getAdapter().notifyDataSetChanged();
        }
    }

    public static class ShareMenuItem extends MenuItem {
        private final String ttaTitle = "Share";

        public ShareMenuItem() {
            super(R.layout.stencil__view_menuitem_type2,
                    R.drawable.stencil__menu_countbgread,
                    R.drawable.ic_badge, 0, 0,
                    R.color.stencil__menu_item_text, 0);

            setIcons(R.drawable.ic_person_off, R.drawable.ic_person_on);
            setTitle(R.string.stencil__item_share);
            setTtaTitle(ttaTitle);
            disableQuantity();
        }

        @Override
        public void click(Context context) {
            WSHMainActivity act = (WSHMainActivity) context;
            Fragment fragment = new ShareAppFragment();
            act.replaceFragment(fragment);
            getAdapter().notifyDataSetChanged();

        }
    }

    public static class BecomeAPromoterMenuItem extends MenuItem {
        private final String ttaTitle = "Become a Promoter";

        public BecomeAPromoterMenuItem() {
            super(R.layout.stencil__view_menuitem_type2,
                    R.drawable.stencil__menu_countbgread,
                    R.drawable.ic_badge, 0, 0,
                    R.color.stencil__menu_item_text, 0);
            setIcons(R.drawable.ic_sponsor, R.drawable.ic_sponsor_on);
            setTitle(R.string.stencil__item_become_promoter);
            setTtaTitle(ttaTitle);
            disableQuantity();
        }

        @Override
        public void click(Context context) {
            WSHMainActivity act = (WSHMainActivity) context;
            Fragment fragment = new BecomePromoterFragment();
            act.replaceFragment(fragment);
            getAdapter().notifyDataSetChanged();
        }
    }

    public static class CreateAccountItem extends MenuItem {
        private final String ttaTitle = "Share";

        public CreateAccountItem() {
            super(R.layout.stencil__view_menuitem_type2,
                    R.drawable.stencil__menu_countbgread,
                    R.drawable.ic_badge, 0, 0,
                    R.color.stencil__menu_item_text, 0);
            setIcons(R.drawable.ic_person_off, R.drawable.ic_person_on);
            setTitle(R.string.stencil__item_share);
            setTtaTitle(ttaTitle);
            disableQuantity();
        }

        @Override
        public void click(Context context) {
            WSHMainActivity act = (WSHMainActivity) context;
            Fragment fragment = new CreateAccountFragment();
            Bundle args = new Bundle();
            // Both flags are read by CreateAccountFragment from its arguments; this item is the
            // only one that sets them.
            args.putBoolean("FromMenu", true);
            args.putBoolean("CLOSE_WHEN_FINISH", true);
            fragment.setArguments(args);
            act.replaceFragment(fragment);
            getAdapter().notifyDataSetChanged();
        }
    }

    public static class SponsorMenuItem extends MenuItem {
        private final String ttaTitle = "Sponsor";

        public SponsorMenuItem() {
            super(R.layout.stencil__view_menuitem_type2,
                    R.drawable.stencil__menu_countbgread,
                    R.drawable.ic_badge, 0, 0,
                    R.color.stencil__menu_item_text, 0);
            setIcons(R.drawable.ic_person_off, R.drawable.ic_person_on);
            setTitle(R.string.stencil__item_share_promoters);
            setTtaTitle(ttaTitle);
        }

        @Override
        public void click(Context context) {
            WSHMainActivity act = (WSHMainActivity) context;
            // Opens the same ShareAppFragment as ShareMenuItem, but with its own title, and it
            // keeps the quantity counter that ShareMenuItem turns off.
            Fragment fragment = new ShareAppFragment();
            act.replaceFragment(fragment);
            getAdapter().notifyDataSetChanged();
        }
    }

    public static class SettingsMenuItem extends MenuItem {
        private final String ttaTitle = "Settings";

        public SettingsMenuItem() {
            super(R.layout.stencil__view_menuitem_type2,
                    R.drawable.stencil__menu_countbgread,
                    R.drawable.ic_badge, 0, 0,
                    R.color.stencil__menu_item_text, 0);
            setIcons(R.drawable.ic_settings, R.drawable.ic_settings_on);
            setTitle(R.string.stencil__item_setting);
            setTtaTitle(ttaTitle);
            disableQuantity();
        }

        @Override
        public void click(Context context) {
            WSHMainActivity act = (WSHMainActivity) context;
            Fragment fragment = new SettingsFragment();
            act.replaceFragment(fragment);
            getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Non-static, so each instance holds a reference to its FactoryMenuImpl; it uses nothing from
     * the outer class.
     */
    private class PresentationsMenuItem extends MenuItem {
        private final String ttaTitle = "Presentations";

        PresentationsMenuItem() {
            super(R.layout.stencil__view_menuitem_type2,
                    R.drawable.stencil__menu_countbgread,
                    R.drawable.ic_badge, 0, 0,
                    R.color.stencil__menu_item_text, 0);
            setIcons(R.drawable.ic_menu_presentations, R.drawable.ic_menu_presentations_on);
            setTitle(R.string.presentations);
            setTtaTitle(ttaTitle);
        }

        @Override
        public void click(Context context) {
            MainActivity act = (MainActivity) context;
            act.replaceFragment(new PresentationsFragment());
            getAdapter().notifyDataSetChanged();
        }
    }

    public static class VideoMenuItem extends MenuItem {
        private final String ttaTitle = "Videos";
        private final ResourcesService resourcesService;

        public VideoMenuItem(ResourcesService resourcesService, Context ctx) {
            super(R.layout.stencil__view_menuitem_type2,
                    R.drawable.stencil__menu_countbgread,
                    R.drawable.ic_badge, 0, 0,
                    R.color.stencil__menu_item_text, 0);
            setIcons(R.drawable.ic_video, R.drawable.ic_video_on);
            setTitle(R.string.stencil__item_video);
            setTtaTitle(ttaTitle);
            this.resourcesService = resourcesService;
        }

        @Override
        public void click(Context context) {
            MainActivity act = (MainActivity) context;
            // Tablets get the video category tree and phones a flat videos list; both are created
            // for ResourceType.VIDEO.
            if (Utils.isTablet(context))
                act.replaceFragment(CategoryTreeFragment.newInstance(ResourceType.VIDEO));
            else
                act.replaceFragment(VideosFragment.newInstance(ResourceType.VIDEO));
            getAdapter().notifyDataSetChanged();
        }

        @Override
        public void subscribe() {
            // Registers for VIDEO changes only; each later notification reaches update, and
            // unsubscribe must be called with this same item to stop them.
            resourcesService.registerObserver(Type.VIDEO, this);
        }

        @Override
        public void unsubscribe() {
            resourcesService.unregisterObserver(Type.VIDEO, this);
        }

        @Override
        public void update(Observable observable, Object data) {
            // The cast assumes the service always sends a ResourcesService.Notification; any other
            // payload throws ClassCastException.
            ResourcesService.Notification notification =
                    (ResourcesService.Notification) data;

            // Both the badge count and the unread flag come straight from the notification, not
            // from a new service query.
            setQuantity(notification.getCount());
            setUnreaded(notification.hasUnread());
        }
    }

    public static class DocumentMenuItem extends MenuItem {
        private final String ttaTitle = "Documents";
        private final ResourcesService resourcesService;

        public DocumentMenuItem(ResourcesService resourcesService,Context ctx) {
            super(R.layout.stencil__view_menuitem_type2,
                    R.drawable.stencil__menu_countbgread,
                    R.drawable.ic_badge, 0, 0,
                    R.color.stencil__menu_item_text, 0);
            setIcons(R.drawable.ic_resources, R.drawable.ic_resources_on);
            setTitle(R.string.stencil__item_document);
            setTtaTitle(ttaTitle);
            // Kept because update, subscribe and unsubscribe all call back into it.
            this.resourcesService = resourcesService;
        }

        @Override
        public void click(Context context) {
            WSHMainActivity act = (WSHMainActivity) context;
            // Unlike the videos item, this shows the category tree on every screen size.
            act.replaceFragment(CategoryTreeFragment.newInstance(ResourceType.DOCUMENT));
            getAdapter().notifyDataSetChanged();
        }
        @Override
        public void subscribe() {
            resourcesService.registerObserver(Type.DOCUMENT, this);
        }

        @Override
        public void unsubscribe() {
            resourcesService.unregisterObserver(Type.DOCUMENT, this);
        }

        @Override
        public void update(Observable observable, Object data) {
            // The notification payload is ignored; count and unread state are read again from the
            // service for the DOCUMENT type.
            setQuantity(resourcesService.count(ResourceType.DOCUMENT.type));
            setUnreaded(resourcesService.hasUnreaded(ResourceType.DOCUMENT.type));
        }
    }


    public static class MessageMenuItem extends MenuItem {
        private final String ttaTitle = "Messages";

        private MessagesService messagesService;

        public MessageMenuItem(MessagesService messagesService, Context ctx) {
            super(R.layout.stencil__view_menuitem_type2,
                    R.drawable.stencil__menu_countbgread,
                    R.drawable.ic_badge, 0, 0,
                    R.color.stencil__menu_item_text, 0);
            this.messagesService = messagesService;
            setIcons(R.drawable.ic_sharing_card_mail, R.drawable.ic_sharing_card_mail_skin);
            setTitle(R.string.stencil__item_messages);
            setTtaTitle(ttaTitle);
        }

        @Override
        public void click(Context context) {
            MainActivity act = (MainActivity) context;
            MessagesFragment messages = new MessagesFragment();
            act.replaceFragment(messages);
            getAdapter().notifyDataSetChanged();
        }

        @Override
        public void subscribe() {
            // Messages use one observer list with no type, unlike the resources service.
            messagesService.registerObserver(this);
        }

        @Override
        public void unsubscribe() {
            messagesService.unregisterObserver(this);
        }

        @Override
        public void update(Observable observable, Object data) {
            // The cast assumes a MessagesService.Notification payload; the count and unread flag
            // are copied from it as in VideoMenuItem.
            MessagesService.Notification notification =
                    (MessagesService.Notification) data;

            setQuantity(notification.getCount());
            setUnreaded(notification.hasUnread());
        }
    }

    public static class CloudChatMenuItem extends MenuItem {
        private final String ttaTitle = "Cloud chat";
        /**
         * Opened in the constructor and set to null by unsubscribe; a null here tells subscribe to
         * open a new instance.
         */
        private Realm realmInstance;
        private RealmChangeListener<Realm> changeListener;

        CloudChatMenuItem() {
            super(R.layout.stencil__view_menuitem_type2,
                    R.drawable.stencil__menu_countbgread,
                    R.drawable.ic_badge, 0, 0,
                    R.color.stencil__menu_item_text, 0);
            setIcons(R.drawable.ic_messages, R.drawable.ic_messages_skin);
            setTitle(R.string.stencil__item_cloud_chat);
            setTtaTitle(ttaTitle);

            // Sum the unconsumed messages of all non-broadcast channels whenever Realm changes
            realmInstance = Realm.getDefaultInstance();
            // Each Realm change recounts from scratch. For example, two direct channels with 2 and
            // 3 unconsumed messages plus a broadcast channel with 5 give a badge of 5, because
            // broadcast channels are filtered out.
            changeListener = (realm -> {
                int quantityTotal = 0;
                List<ChannelRealm> channelRealmList = realm.where(ChannelRealm.class).equalTo("isBroadCast", false).findAll();
                for (ChannelRealm channelRealm : channelRealmList) {
                    quantityTotal += channelRealm.getUnconsumedMessagesCount();
                }
                setQuantity(quantityTotal);
            });
            realmInstance.addChangeListener(changeListener);

        }

        @Override
        public void subscribe() {
            // The null check keeps subscribe from opening a second instance or adding the listener
            // twice while the instance from the constructor is still open.
            if (realmInstance == null) {
                realmInstance = Realm.getDefaultInstance();
                realmInstance.addChangeListener(changeListener);
            }
        }

        @Override
        public void unsubscribe() {
            if (realmInstance != null) {
                realmInstance.removeChangeListener(changeListener);
                // Realm instances are counted per thread, so each close must balance one
                // getDefaultInstance on the thread that opened it; the listener is removed first.
                realmInstance.close();
                // Setting null lets a later subscribe open a new instance and add the listener
                // again.
                realmInstance = null;
            }
        }

        @Override
        public void click(Context context) {
            WSHMainActivity act = (WSHMainActivity) context;
            act.replaceFragment(CloudChatFragment.newInstance());
            getAdapter().notifyDataSetChanged();
        }

    }

    /**
     * Non-static so that click can call the outer showDialogLogout.
     */
    public class LogoutMenuItem extends MenuItem {
        private final String ttaTitle = "Logout";
        private MainActivity act;

        public LogoutMenuItem() {
            super(R.layout.stencil__view_menuitem_type2,
                    R.drawable.stencil__menu_countbgread,
                    R.drawable.ic_badge, 0, 0,
                    R.color.stencil__menu_item_text, 0);
            setIcons(R.drawable.ic_logout, R.drawable.ic_logout);
            setTitle(R.string.stencil__myaccount_logout);
            setTtaTitle(ttaTitle);
        }

        /**
         * Left empty, so the logout row never takes the checked state when clicked.
         */
        @Override
        public void setChecked(boolean checked) {

        }

        @Override
        public void click(Context context) {
            WSHMainActivity act = (WSHMainActivity) context;
            // The drawer is closed before the dialog opens; showDialogLogout then needs the
            // context to be a LevelMainActivity as well.
            act.closeDrawer();
            showDialogLogout(context);
        }
    }

    //endregion

    private class LogoutTask extends AsyncTask<Void, Void, Intent> {
        /**
         * Created in onPreExecute and dismissed in onPostExecute, so both of those must run for
         * the same task.
         */
        private DialogFragment progress;
        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask makes writes from the
         * background step visible to onPostExecute.
         */
        private boolean errors;
        private String message;
        private ProfileService profileService;
        private WSHMainActivity activity;

        public LogoutTask(Context context) {
            activity = (WSHMainActivity) context;
        }

        @Override
        protected void onPreExecute() {
            progress = MyProgressDialogFragment.newInstance("");
            // The progress dialog is added with a null tag through a normal commit on the
            // activity's fragment manager.
            FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction().add(progress, null);
            ft.commit();
        }

        @Override
        protected Intent doInBackground(Void... params) {
            Intent intent = null;
            try {

                // Runs on the background thread, so the library logout and the settings writes
                // don't block the UI.
                profileService = mobileLibraryManager.getProfileService();
                profileService.logout();

                // The anonymous info is cleared before it is read back below, so the parsed value
                // reflects the state after this reset.
                settingsManager.setAnonymousInfo(null);
                UserDataUtil userDataUtil = new UserDataUtil(activity.getApplicationContext());
                // Saves an empty string through UserDataUtil in place of the previous guid.
                userDataUtil.saveGuid("");

                String aUserInfo = settingsManager.getAnonymousUserInfo();
                AnonymousUserInfo userInfo = new Gson().fromJson(aUserInfo, AnonymousUserInfo.class);
                // Both sides of the OR need isAnonymousUser, and together they cover null and
                // non-null userInfo, so the first-time screen is chosen whenever the user is
                // anonymous. The login class is chosen otherwise.
                if (authenticatorService.isAnonymousUser() && userInfo == null
                        || authenticatorService.isAnonymousUser() && userInfo != null) {
                    // The class to launch is resolved from the name in the FIRST_TIME_CLASS string
                    // resource.
                    intent = BaseFragmentActivity.loadActivityFromMetadata(activity, activity.getString(R.string.FIRST_TIME_CLASS));
                } else {
                    intent = BaseFragmentActivity.loadActivityFromMetadata(activity, "com.nordenia.stencil.LoginClass");
                }
            } catch (LeapException e) {
                errors = true;
                message = e.getMessage();
            }


            return intent;
        }

        @Override
        protected void onPostExecute(Intent result) {
            // The progress dialog is dismissed on both success and failure.
            progress.dismiss();
            if (!errors) {
                if (result != null) {
                    activity.startActivity(result);
                }
                // On success the current activity finishes even when no intent was built, so the
                // user may land on whatever activity is below it.
                activity.finish();
            }
        }
    }
}
