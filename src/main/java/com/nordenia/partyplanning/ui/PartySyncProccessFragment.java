/*
 * When its view is created, the fragment reads the current subscriber's parties from a content
 * provider. It packs their ids, the subscriber id and a millisecond timestamp into a JSON message
 * and hands it to MessengerTask under the "PPSyncProcess" message type. The fragment is the task's
 * listener: dialog callbacks go to the base fragment's dialog helpers, and replies or errors are
 * only printed to standard output.
 */
package com.nordenia.partyplanning.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.networkbuilder.ui.tasks.MessengerTask;
import com.nordenia.networkbuilder.ui.tasks.TaskListener;
import com.nordenia.partyplanning.core.entity.PartyEntity;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.commons.CommonsService;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.PartyQuery;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PartySyncProccessFragment extends BaseFragment implements TaskListener {

    public static final String EXTRA_CART_TYPE = "cartType";
    public static final String EXTRA_MEMBER_TYPE = "MemberType";
    private final int FILTER_ALL = -1;
    private static final int STATUS_PARTY_CLOSE =3;

    @Inject
    private CommonsService commonModuleManager;

    /**
     * Guice-injected; both ppSyncProccess and getParties use it to look up the current profile's
     * subscriber id.
     */
    @Inject private MobileLibraryManager mMobileLibraryManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container; the fragment framework attaches the
        // returned view.
        return inflater.inflate(R.layout.party__fragment_myparties, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        String mTitle = getString(R.string.party_planning__orders_my_parties);
        ActionBarCustomizationUtil.makeActionBar(mTitle,
                getActivity());

      // Runs on every view creation, so each time the view is recreated a new sync message is
      // sent.
      ppSyncProccess();

    }

    private void ppSyncProccess()
    {
        // Message type handed to MessengerTask along with the payload.
        String PP_SYNC_PROCCESS = "PPSyncProcess";

        List<PartyEntity> closeEntities;
        // The content provider query runs synchronously on the calling thread, which here is the
        // one running onViewCreated.
        closeEntities = getParties();

        try {
            // If this profile lookup throws LeapException, the stack trace is printed and no
            // message is sent.
            Profile mProfile = mMobileLibraryManager.getProfileService().getCurrentProfile();
            String subscriberId = mProfile.subscriberId;
            JSONObject jsonObject = new JSONObject();
            JSONArray jsonArray = new JSONArray();
            // Ids are sent as strings, so partyId 42 becomes "42"; with no parties the array is
            // empty but the message is still sent.
            for (PartyEntity partyEntity: closeEntities)
               {
                       jsonArray.put(String.valueOf(partyEntity.partyId));
               }
            jsonObject.put("Parties",jsonArray);
            jsonObject.put("SubscriberId",subscriberId);
            // CorporateId is given the same value as SubscriberId.
            jsonObject.put("CorporateId",subscriberId);
            // Current time in epoch milliseconds, so two syncs get different ids unless they fall
            // in the same millisecond.
            jsonObject.put("SyncId",(new Date().getTime()));

            MessengerTask.execute(getActivity(), this, jsonObject.toString(), PP_SYNC_PROCCESS);
        } catch (LeapException e1) {
            e1.printStackTrace();
        }
        catch (JSONException ex)
        {
            ex.printStackTrace();
        }

    }


    private List<PartyEntity> getParties() {
        // Stays "" if the profile lookup fails, and the query then matches only rows whose
        // subscriber_id equals "".
        String userId = "";
        try {
            Profile mProfile = mMobileLibraryManager.getProfileService().getCurrentProfile();
            userId = mProfile.subscriberId;
        } catch (LeapException e1) {
            e1.printStackTrace();
        }
        // Drops rows with state 4 and rows with party_id 0; all three placeholders are bound as
        // strings.
        String selection = "subscriber_id=? AND state !=? AND party_id!=?";
        String[] selectionArgs = new String[]{
                userId, String.valueOf(4), "0"
        };

        StencilContentUri stencilContentUri = new StencilContentUri(getActivity());
        List<PartyEntity> partyEntities = new ArrayList<PartyEntity>();

        Cursor cursor = getActivity().getContentResolver().query(stencilContentUri.getPartiesUri(),
                PartyQuery.PROJECTION, selection, selectionArgs, "name ASC");
        // A null cursor yields an empty list rather than an exception.
        while (cursor != null && cursor.moveToNext()) {
            PartyEntity partyEntity = new PartyEntity();
            // Columns are read by position 1 to 7, so this depends on the order of
            // PartyQuery.PROJECTION; column 0 is not read.
            partyEntity.partyId = cursor.getLong(1);
            partyEntity.subscriberId = cursor.getString(2);
            partyEntity.state = cursor.getInt(3);
            partyEntity.name = cursor.getString(4);
            partyEntity.host = cursor.getString(5);
            partyEntity.jsonData = cursor.getString(6);
            partyEntity.creationDate = cursor.getLong(7);
            partyEntities.add(partyEntity);
        }

        if (cursor != null) {
            cursor.close();
        }
        return partyEntities;
    }


    @Override
    public void onDialogShow(DialogFragment dialogFragment) {
        showDialogOnTop(dialogFragment);
    }

    @Override
    public void onDialogDismis(DialogFragment dialogFragment) {
        dismissDialogOnTop(dialogFragment);
    }

    @Override
    public void onResponse(String messageType, String response) {

        // The reply is only printed, with no trailing newline; nothing in the UI changes.
        System.out.print(response);
    }

    @Override
    public void onError(String messageType, Exception e) {
        System.out.print(e.getMessage());
    }


}
