/*
 * Shows one party invitation with the names invited so far, and lets the host generate a shareable
 * invite link and add contacts. createInstance stores the target and the invitation as
 * serializable arguments. onViewCreated looks up the views, and onResume fills them from the
 * arguments and decides whether the invite button is hidden, enabled or disabled. Tapping invite
 * runs GenerateLinkAsyncTask, which reuses a link cached in the profile's
 * "AnonymousAttributionLinks" extension or requests a new one from DeepLinkManager using the JSON
 * built by generateCampaignLink, then opens IndexTableActivity with the SMS text. Contacts
 * returned from that activity are merged into the invitation, shown in the list, and written back
 * into the "PARTY_INVITATIONS_JSON" preference that InvitationListFragment reads.
 */
package com.nordenia.partyplanning.ui.invitations;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.inject.Inject;
import com.nordenia.deeplink.DeepLinkManager;
import com.nordenia.deeplink.entity.Action;
import com.nordenia.deeplink.entity.Content;
import com.nordenia.deeplink.entity.GenerateLinkRequest;
import com.nordenia.deeplink.entity.Originator;
import com.nordenia.deeplink.entity.PartyInvitation;
import com.nordenia.deeplink.entity.PartyInvitations;
import com.nordenia.deeplink.entity.Target;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.api.vo.ExtensionVO;
import com.nordenia.leaplibrary.impl.ProfileServiceImpl;
import com.nordenia.leaplibrary.impl.entities.Extension;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.share.entity.Contact;
import com.nordenia.share.ui.IndexTableActivity;
import com.nordenia.shopfactor.data.AnonymousAttributionLinks;
import com.nordenia.shopfactor.settings.SettingsManager;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.analytics.LFCampaignData;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.core.commons.CommonsService;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.util.Utils;
import com.nordenia.stencil.lib.ui.util.bitmaps.util.AsyncTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class PartyInvitationsDetailFragment extends BaseFragment implements View.OnClickListener{

	/**
	 * Argument keys written by createInstance and read back in onResume and onActivityResult.
	 */
	public final static String PARTY_TARGET = "party_target";
	public final static String PARTY_INVITATION = "party_invitation";


	private RecyclerView invitations;
	private InvitedAdapter adapter;

	private TextView partyplanningName;
	private TextView partyplanningPartyDate;
	private TextView partyplanningStartTime;
	private TextView partyplanningEndTime;
	private TextView partyplanningHostName;
	private TextView partyplanningHostEmail;
	private TextView partyplanningHostMobile;
	private TextView partyplanningAddress;
	private TextView partyplanningCity;
	private TextView partyplanningState;
	private TextView partyplanningInvitationType;
	private Button partyPlanningInvite;
	private TextView partyplanningContactsInvited;

	/**
	 * The invitation on screen: set from the arguments in onResume, or in onActivityResult if
	 * still null, and read by onClick, the link task and generateCampaignLink.
	 */
	private PartyInvitation partyInvitation;

	@Inject private CommonsService commonModuleManager;
	@Inject private SettingsManager sm;
	@Inject private AuthenticatorService authenticatorService;
	@Inject private MobileLibraryManager mobileLibraryManager;
	/**
	 * Optional injection, so this field can stay null; onPostExecute reads it inside its try
	 * block.
	 */
	@Inject(optional = true) private LFCampaignData campaignData;

	/**
	 * Puts both values into the fragment's arguments bundle, which is where onResume and
	 * onActivityResult look for them.
	 */
	public static Fragment createInstance(Target partyTarget, PartyInvitation invitation){

		PartyInvitationsDetailFragment frag = new PartyInvitationsDetailFragment();
		Bundle args = new Bundle();
		args.putSerializable(PARTY_TARGET, partyTarget);
		args.putSerializable(PARTY_INVITATION, invitation);
		frag.setArguments(args);
		return frag;

	}

	@Override
	public View onCreateView(LayoutInflater pInflater, ViewGroup vg, Bundle savedInstanceState) {
		return pInflater.inflate(R.layout.partyplanning__fragment_party_invitation_detail, null);
	}

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState)
	{
		super.onViewCreated(v,savedInstanceState);

		partyplanningName = (TextView) v.findViewById(R.id.partyplanning__name);
		partyplanningPartyDate = (TextView) v.findViewById(R.id.partyplanning_party_date);
		partyplanningStartTime = (TextView) v.findViewById(R.id.partyplanning_start_time);
		partyplanningEndTime = (TextView) v.findViewById(R.id.partyplanning_end_time);
		partyplanningHostName = (TextView) v.findViewById(R.id.partyplanning_host_name);
		partyplanningHostEmail = (TextView) v.findViewById(R.id.partyplanning_host_email);
		partyplanningHostMobile = (TextView) v.findViewById(R.id.partyplanning_host_mobile);
		partyplanningAddress = (TextView) v.findViewById(R.id.partyplanning_address);
		partyplanningCity = (TextView) v.findViewById(R.id.partyplanning_city);
		partyplanningState = (TextView) v.findViewById(R.id.partyplanning_state);
		partyplanningInvitationType = (TextView) v.findViewById(R.id.partyplanning_invitation_type);
		partyPlanningInvite = (Button) v.findViewById(R.id.partyplanning_invitation_invite);
		partyplanningContactsInvited = (TextView) v.findViewById(R.id.partyplanning_contacts_invited);


		// Vertical list of invited contact names, filled by InvitedAdapter in onResume.
		invitations = (RecyclerView) v.findViewById(R.id.partyplanning_invitations);
		LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(),LinearLayoutManager.VERTICAL, false);
		invitations.setLayoutManager(layoutManager);
	}


	@Override
	public void onResume(){
		super.onResume();

		// Read again on every resume, so the views are rebound from the arguments each time the
		// fragment returns to the foreground.
		partyInvitation = (PartyInvitation) getArguments().getSerializable(PARTY_INVITATION);

		if(partyInvitation != null) {

			partyplanningName.setText(partyInvitation.Name);
			partyplanningPartyDate.setText(partyInvitation.Date);
			partyplanningStartTime.setText(partyInvitation.StartTime);
			partyplanningEndTime.setText(partyInvitation.EndTime);
			partyplanningAddress.setText(partyInvitation.Address1);
			partyplanningCity.setText(partyInvitation.City);
			partyplanningState.setText(partyInvitation.State);
			partyplanningInvitationType.setText(partyInvitation.InvitationType);

			// A guest cannot invite others: the button is hidden but keeps its layout space, while
			// the invited-contacts label is removed from the layout.
			if(partyInvitation.InvitationType.equals("Guest")) {
				partyPlanningInvite.setVisibility(View.INVISIBLE);
				partyplanningContactsInvited.setVisibility(View.GONE);
			}

			// An invitation with no contacts still gets an empty list, so the adapter always holds
			// a non-null list; names are sorted in natural String order.
			ArrayList<String> contacts = new ArrayList<>();
			if (partyInvitation.ContactsInvited != null) {
				contacts = new ArrayList<>(partyInvitation.ContactsInvited.values());
				Collections.sort(contacts);
			}
			adapter = new InvitedAdapter(contacts);
			invitations.setAdapter(adapter);


			// Inviting is allowed only while Utils.isGreaterThanCurrentDate accepts the party
			// date; for a past party the button stays visible but disabled.
			if(Utils.isGreaterThanCurrentDate(partyInvitation.Date))
				partyPlanningInvite.setOnClickListener(this);
			else
				partyPlanningInvite.setEnabled(false);
		}
		else{
			// Without an invitation argument there is nothing to invite to, so the button is
			// hidden.
			partyPlanningInvite.setVisibility(View.INVISIBLE);
		}

		// Host details are filled only when both arguments are present; first and last names are
		// joined by a space, e.g. "Ann" and "Lee" give "Ann Lee".
		Target partyTarget = (Target) getArguments().getSerializable(PARTY_TARGET);
		if(partyTarget != null && partyInvitation != null){
			partyplanningHostName.setText(partyInvitation.HostFirstName+" "+partyInvitation.HostLastName);
			partyplanningHostEmail.setText(partyInvitation.HostEmail);
			partyplanningHostMobile.setText(partyInvitation.HostPhone);

		}


	}

	@Override
	public void onClick(View view) {
		if(partyInvitation != null) {
			GenerateLinkAsyncTask task = new GenerateLinkAsyncTask();
			task.execute();
		}
	}

	/**
	 * Runs the link lookup or generation off the main thread; the link field carries the result
	 * from doInBackground to onPostExecute.
	 */
	private class GenerateLinkAsyncTask extends AsyncTask<String, Void, Void> {
		private String link;
		@Override
		protected Void doInBackground(String... strings) {
			try {
				// Reset at the start of each run, so a run that finds no link leaves null and
				// onPostExecute does nothing.
				link = null;
				if(partyInvitation != null) {

					// Empty default map used when the profile has no links extension yet.
					AnonymousAttributionLinks aal = new AnonymousAttributionLinks();
					aal.links = new HashMap<>();

					ProfileServiceImpl profileService         = (ProfileServiceImpl) mobileLibraryManager.getProfileService();
					Profile profile                         = profileService.getCurrentProfile();

					// Links are cached per PartyId in a profile extension, so repeated taps for
					// the same party reuse one link instead of requesting a new one.
					ExtensionVO extension = authenticatorService.getExtension(profile,"AnonymousAttributionLinks");

					if(extension!=null)
						aal = new Gson().fromJson(extension.getValue(),AnonymousAttributionLinks.class);

					link = aal.links.get(partyInvitation.PartyId);

					// Only on a cache miss is a new link requested from DeepLinkManager with the
					// request JSON from generateCampaignLink.
					if(link==null) {

						String campaignLinkReq = generateCampaignLink();
						link = DeepLinkManager.getInstance().generateLinkRequest(campaignLinkReq, PartyInvitationsDetailFragment.this.getContext());

						if(link!=null) {

							// The whole updated map is serialized back into the extension and the
							// profile is saved, so the next tap for this party hits the cache.
							aal.links.put(partyInvitation.PartyId, link);

							extension = authenticatorService.createExtension("AnonymousAttributionLinks", "String", new Gson().toJson(aal));

							profile.writeExtension((Extension) extension);
							profileService.updateProfile(profile);
						}
					}



				}
			}
			catch (Exception pEx) {
				// Any failure is only logged; link keeps whatever value it had reached, and
				// onPostExecute acts on it if it is non-empty.
				pEx.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void pInt) {
			super.onPostExecute(pInt);

			// A null or empty link skips the share screen entirely.
			if(link!=null&&!link.isEmpty()) {

				try {
					String message = PartyInvitationsDetailFragment.this.campaignData.getCampaignValue("PartyMessageSms");
					// Fills the "PartyMessageSms" template: "[PARTY]" becomes the invitation name
					// and "[LINK]" the link, so "Join [PARTY]: [LINK]" becomes "Join Summer BBQ: "
					// followed by the link.
					message = message.replace("[PARTY]", partyInvitation.Name).replace("[LINK]", link);

					Intent share = new Intent(PartyInvitationsDetailFragment.this.getActivity(), IndexTableActivity.class);
					share.putExtra("description", message);
					share.putExtra("type", "image/png");
					// Request code 0 is the value onActivityResult checks to pick up the chosen
					// contacts.
					startActivityForResult(share, 0);

				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}


	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only request code 0 with RESULT_OK is handled; the chosen contacts arrive as the
		// "contacts" parcelable list.
		if (requestCode == 0) {
			if(resultCode == Activity.RESULT_OK){
                ArrayList<Contact> selectedContacts = data.getExtras().getParcelableArrayList("contacts");

				// If onResume did not set the invitation, it is read from the arguments here
				// before contacts are merged into it.
				if(partyInvitation == null)
					partyInvitation = (PartyInvitation) getArguments().getSerializable(PARTY_INVITATION);

				if(partyInvitation.ContactsInvited == null)
					partyInvitation.ContactsInvited = new HashMap<>();


                if(selectedContacts != null && selectedContacts.size() > 0)
                {
                    // Contacts are keyed by phone number, so choosing the same number again keeps
                    // one entry with the latest title.
                    for(Contact c : selectedContacts)
						partyInvitation.ContactsInvited.put(c.getNumber(),c.getTitle());
                }

				// All invited names, old and new, are sorted and replace the adapter's content.
				ArrayList<String> selectedContactsNames = new ArrayList<>(partyInvitation.ContactsInvited.values());

				if (selectedContactsNames.size()>0)
					Collections.sort(selectedContactsNames);

                // adapter is null when onResume found no invitation, in which case only the stored
                // data is updated.
                if(adapter != null)
                    adapter.addAll(selectedContactsNames);

				// Read-modify-write of every saved invitation: the entry with the same PartyId is
				// replaced, so the list screen later sees the updated contacts; commit writes
				// synchronously.
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PartyInvitationsDetailFragment.this.getContext());

				String pInvitationsJson =prefs.getString("PARTY_INVITATIONS_JSON",null);
				PartyInvitations pInvitations;

				if(pInvitationsJson == null)
					pInvitations = new PartyInvitations();
				else
					pInvitations = gson.fromJson(pInvitationsJson,PartyInvitations.class);

				pInvitations.put(partyInvitation.PartyId,partyInvitation);

				SharedPreferences.Editor prefEditor = prefs.edit();
				prefEditor.putString("PARTY_INVITATIONS_JSON",gson.toJson(pInvitations));
				prefEditor.commit();

			}
		}
	}

	/**
	 * Builds the JSON body for a GenerateLinkRequest. Store URLs come from settings, falling back
	 * to defaults. The content carries the app package as bundle id, the host as originator, a
	 * blank target and one "PartyInvitation" action holding the party's fields. Content is
	 * serialized to a JSON string and placed inside Data, then the whole request is serialized
	 * again.
	 */
	private String generateCampaignLink() {
		String appPackage = getActivity().getApplicationContext().getPackageName();
		String urlPlay = commonModuleManager.getValueFromSettings("AttributionLinkGooglePlayUrl");
		if (urlPlay == null) {
			// Fallback Play Store URL built from this app's package name.
			urlPlay = "https://play.google.com/store/apps/details?id=" + appPackage;
		}
		String urlAppleStore = commonModuleManager.getValueFromSettings("AttributionLinkAppleStoreUrl");
		if (urlAppleStore == null) {
			urlAppleStore = getActivity().getString(R.string.apple_store_url);
		}
		Content     contentImp  = new Content();
		contentImp.bundleId=appPackage;
		Originator originator   = new Originator();
		originator.appCode = getString(R.string.APPLICATION_CODE);
		originator.corporateId   = partyInvitation.HostId;
		originator.email       = partyInvitation.HostEmail;
		originator.firstName   = partyInvitation.HostFirstName;
		originator.lastName    = partyInvitation.HostLastName;
		originator.welcomeMessage = "";
		originator.subscriberAccountId    = "";
		contentImp.originator = originator;
		// All target fields are empty strings, so the generated link is not tied to any one
		// recipient.
		Target target      = new Target();
		target.corporateId   = "";
		target.email       = "";
		target.firstName   = "";
		target.lastName    = "";
		target.phone       = "";
		target.subscriberAccountId    = "";
		contentImp.target = target;
		Action action = new Action();
		action.module = "ShopFactor";
		action.action="PartyInvitation";
		action.parameters=new HashMap<>();
		action.parameters.put("PartyId", partyInvitation.PartyId);
		action.parameters.put("Name", partyInvitation.Name);
		action.parameters.put("Date", partyInvitation.Date);
		action.parameters.put("StartTime", partyInvitation.StartTime);
		action.parameters.put("EndTime", partyInvitation.EndTime);
		action.parameters.put("Address1", partyInvitation.Address1);
		action.parameters.put("Address2", partyInvitation.Address2);
		action.parameters.put("ZipCode", partyInvitation.ZipCode);
		action.parameters.put("State", partyInvitation.State);
		action.parameters.put("City", partyInvitation.City);
		action.parameters.put("County", partyInvitation.County);
		action.parameters.put("Country", partyInvitation.Country);
		action.parameters.put("PartyCreator", partyInvitation.PartyCreator);
		// Always "Guest", so whoever opens the link gets a guest invitation, for which onResume
		// hides the invite button.
		action.parameters.put("InvitationType", "Guest");

		List<Action> actions=new ArrayList<>();
		actions.add(action);
		contentImp.actions=actions;
		com.nordenia.deeplink.entity.Data data = new com.nordenia.deeplink.entity.Data();
		// Content is embedded as a JSON string rather than a nested object, so the final request
		// holds JSON inside JSON.
		data.Content = new Gson().toJson(contentImp);
		GenerateLinkRequest request = new GenerateLinkRequest();
		request.GooglePlayUrl=urlPlay;
		request.AppleStoreUrl=urlAppleStore;
		request.Data = data;
		return new Gson().toJson(request);
	}



	/**
	 * Shows one invited contact name per row; onActivityResult replaces its list through addAll.
	 */
	private class InvitedAdapter extends RecyclerView.Adapter<InvitedViewHolder>{

        private List<String> contacts;

		public InvitedAdapter(List<String>contacts)
		{this.contacts = contacts;}

		@Override
		public InvitedViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.partyplanning__invited_item,parent,false);

			return new InvitedViewHolder(itemView);
		}

		@Override
		public void onBindViewHolder(InvitedViewHolder viewHolder, int position) {

			String contact = contacts.get(position);

			// Drops a trailing comma when the text is longer than one character. Commas are then
			// followed by a space, e.g. "Ann,Bob," becomes "Ann,
			// Bob".
			if(contact.length()>1 && contact.endsWith(","))
				contact = contact.substring(0, contact.length()-1);

			contact = contact.replace(",",", ");

			viewHolder.contacts.setText(contact);
		}

		@Override
        public int getItemCount() {return contacts.size();}

        /**
         * Replaces rather than appends: the current list is emptied first, then the given list
         * becomes the backing list and all rows are redrawn.
         */
        public void addAll(List<String> contacts)
        {
            this.contacts.clear();
            this.contacts = contacts;
            notifyDataSetChanged();
        }

	}

    /**
     * Caches the single name TextView of an invited-contact row.
     */
    private class InvitedViewHolder extends RecyclerView.ViewHolder{

		private TextView contacts;

		public InvitedViewHolder(View itemView)
		{
			super(itemView);
			contacts = (TextView) itemView.findViewById(R.id.partyplanning__invited_name);

		}

	}

}
