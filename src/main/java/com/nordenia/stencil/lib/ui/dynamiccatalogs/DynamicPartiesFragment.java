/*
 * Lists the current subscriber's parties from the content provider through a loader, and on a tap
 * makes that party current on the Cart and in CartPreferences. onActivityCreated starts loader 2
 * and registers an observer with PartyPlanningService under key 3. Each notification restarts the
 * loader while the fragment is added, and onDestroy removes the observer. The adapter is built in
 * onViewCreated, which runs before onActivityCreated, so it exists by the time onLoadFinished
 * hands it a cursor.
 */
package com.nordenia.stencil.lib.ui.dynamiccatalogs;

import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.partyplanning.core.commons.PartyPlanningService;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.adapter.DynamicPartiesAdapter;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.entity.PartyItem;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.widget.DynamicOrderItem;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;

import java.util.Observable;
import java.util.Observer;

public class DynamicPartiesFragment extends BaseFragment implements DynamicOrderItem.OnItemPartyClickListener {

    private DynamicPartiesAdapter mDynamicPartiesAdapter;
    private Cart mCart;
    private ListView mListParties;
    private Cursor mCursor;
    @Inject
    private MobileLibraryManager mMobileLibraryManager;
    @Inject
    PartyPlanningService partyPlanningService;

    private Observer observer;

    /**
     * Factory method to manage Fragment
     * {@link DynamicPartiesFragment}
     */
    public static DynamicPartiesFragment newInstance(Cursor mCursor, Cart mCart){
        // The cursor passed here seeds the list until the loader delivers its own result.
        DynamicPartiesFragment f = new DynamicPartiesFragment(mCursor,mCart);
        return f;
    }

    /**
     * Factory method to manage Fragment
     * {@link DynamicPartiesFragment}
     */
    public static DynamicPartiesFragment newInstance(Cart mCart){
        DynamicPartiesFragment f = new DynamicPartiesFragment(mCart);
        return f;
    }

    /**
     * Leaves mCart null, so its users check it first.
     */
    public DynamicPartiesFragment(){}

    public DynamicPartiesFragment(Cursor mCursor, Cart mCart){
        this.mCursor = mCursor;
        this.mCart = mCart;
    }

    public DynamicPartiesFragment(Cart mCart){
        this.mCart = mCart;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.stencil__fragment_dynamic_parties, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mListParties = (ListView) view.findViewById(R.id.stencil__parties_main_list);
        view.findViewById(R.id.stencil_img_close_fragment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeFragment();
            }
        });
        // mCursor may be null; the loader's cursor replaces it through swapCursor.
        mDynamicPartiesAdapter = new DynamicPartiesAdapter(getContext(), mCursor, this);
        mListParties.setAdapter(mDynamicPartiesAdapter);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getLoaderManager().initLoader(2, null, getPartiesLoaderCallback);
        // The null check keeps a single registration if onActivityCreated runs again on the same
        // instance, such as when its view is rebuilt from the back stack.
        if(observer == null) {
            observer = new Observer() {
                @Override
                public void update(Observable o, Object arg) {
                    // Notifications that arrive while the fragment is not added are dropped;
                    // restartLoader discards the old query and runs onCreateLoader again.
                    if (isAdded()) {
                        getLoaderManager().restartLoader(2, null, getPartiesLoaderCallback);
                    }
                }
            };
            partyPlanningService.registerObserver(3, observer);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        partyPlanningService.unregisterObserver(3, observer);
    }

    private void closeFragment(){
        // Pops the top back-stack entry at once, restores the action bar and, when mCart is set,
        // switches it to tab 2.
        FragmentManager fm = getActivity().getSupportFragmentManager();
        fm.popBackStackImmediate();
        showActionBar(true);
        if (mCart != null) {
            mCart.setTabSelected(2);
        }
    }

    @Override
    public void onItemPartyClick(PartyItem partyItem) {
        // Acts only when the cart has a refresh listener. The order id is reset to empty so no
        // cart from the previous party stays selected. Setting the status flag to true stops
        // DynamicOrdersFragment.onCreateCart from auto-selecting a cart.
        if(mCart != null && mCart.getRefreshCartsListListener()!=null){
            CartPreferences.setPartyId(getContext(), partyItem.getPartyId());
            CartPreferences.setPartyState(getContext(), partyItem.getState());
            mCart.setPartyId(partyItem.getPartyId());
            mCart.setPartyState(partyItem.getState());
            mCart.setOrderId("");
            mCart.setRefreshCart(true);
            mCart.setStatusParty(true);
            mCart.setTabSelected(1);
        }
    }

    LoaderManager.LoaderCallbacks<Cursor> getPartiesLoaderCallback = new LoaderManager.LoaderCallbacks<Cursor>() {

        @Override
        public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
            String subscriberId;

            // If the profile lookup throws, the query still runs with an empty subscriber id
            // instead of failing the loader.
            try {
                Profile currentProfile = mMobileLibraryManager.getProfileService().getCurrentProfile();
                subscriberId = currentProfile.subscriberId;
            } catch (LeapException e) {
                e.printStackTrace();
                subscriberId = "";
            }

            // Selection to pick the current subscriber's parties whose state is not 3
            String sortOrder = "party_id DESC, creation_date ASC";
            StencilContentUri mStencilContentUri = new StencilContentUri(getActivity());
            String selection = "subscriber_id=? AND state<>?";
            String[] arg = new String[]{subscriberId, "3"};
            CursorLoader cursorLoader = new CursorLoader(getContext(), mStencilContentUri.getPartiesUri(), null, selection, arg, sortOrder);
            return cursorLoader;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            // The adapter takes the loader's cursor; the loader keeps ownership of it, so it is
            // not closed here.
            mDynamicPartiesAdapter.swapCursor(cursor);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {}
    };
}
