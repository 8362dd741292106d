/*
 * Shows the party invitations saved in the default shared preferences as a vertical list, and
 * opens a detail screen when a row is tapped. onViewCreated sets the action bar title and attaches
 * a linear layout manager. It then reads the link target from the "LINK_TARGET_JSON" preference
 * and calls loadData, which parses "PARTY_INVITATIONS_JSON" with Gson and installs a fresh
 * adapter. Each row's click handler passes the stored target and the tapped invitation to
 * PartyInvitationsDetailFragment through the hosting MainActivity. loadData uses mRecyclerView, so
 * it has to run after onViewCreated has found the list.
 */
package com.nordenia.partyplanning.ui.invitations;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.nordenia.deeplink.entity.PartyInvitation;
import com.nordenia.deeplink.entity.PartyInvitations;
import com.nordenia.deeplink.entity.Target;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.activity.MainActivity;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;

import java.util.ArrayList;

public class InvitationListFragment extends BaseFragment {

	private RecyclerView mRecyclerView;
	private InvitationsAdapter mAdapter;
	/**
	 * Read once in onViewCreated and shared by every row's click handler, so all detail screens
	 * opened from this list receive the same target.
	 */
	private Target mPartyTarget;


	@Override
	public View onCreateView(LayoutInflater pInflater, ViewGroup vg, Bundle savedInstanceState) {

		return pInflater.inflate(R.layout.partyplanning__fragment_party_invitations_list, null);
	}

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState)
	{
		super.onViewCreated(v, savedInstanceState);

		ActionBarCustomizationUtil.makeActionBar(getString(R.string.wsh__taste_invitations),"",0,null, getActivity());

		LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(),LinearLayoutManager.VERTICAL, false);

		mRecyclerView = (RecyclerView) v.findViewById(R.id.invitations_list);

		mRecyclerView.setLayoutManager(layoutManager);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// When the preference is absent, the default "{}" makes Gson return a Target whose fields
		// are left at their defaults, not null.
		mPartyTarget = gson.fromJson(prefs.getString("LINK_TARGET_JSON", "{}"), Target.class);

		loadData();

	}

	/**
	 * Builds a new adapter from the stored JSON on each call, so calling it again shows whatever
	 * was last written to the preference, such as contacts saved by the detail screen.
	 */
	public void loadData()
	{
		super.onResume();

		Gson gson = new Gson();
		String pInvitationsJson = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("PARTY_INVITATIONS_JSON", null);

		PartyInvitations pInvitations;

		// No stored JSON yields an empty PartyInvitations, so the list shows zero rows instead of
		// failing.
		if(pInvitationsJson == null)
			pInvitations = new PartyInvitations();
		else
			pInvitations = gson.fromJson(pInvitationsJson,PartyInvitations.class);


		mAdapter = new InvitationsAdapter(pInvitations);

		mRecyclerView.setAdapter(mAdapter);
	}


	/**
	 * Binds rows straight from the parsed PartyInvitations; item count is its size.
	 */
	private class InvitationsAdapter extends RecyclerView.Adapter<InvitationViewHolder>{

		private PartyInvitations pInvitatios;


		public InvitationsAdapter(PartyInvitations pInvitatios)
		{this.pInvitatios = pInvitatios;}

		@Override
		public InvitationViewHolder onCreateViewHolder(ViewGroup parent,int viewType)
		{
			View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.partyplanning__invitations_item,parent,false);

			return new InvitationViewHolder(itemView);
		}

		@Override
		public void onBindViewHolder(InvitationViewHolder viewHolder, int position) {
			// The values are copied into a new list on every bind and indexed by position, so row
			// order follows the collection's values() iteration order; with three invitations,
			// positions 0 to 2 map to that order.
			final PartyInvitation p = new ArrayList<>(pInvitatios.values()).get(position);

			viewHolder.partyplanningName.setText(p.Name);
			viewHolder.partyplanningInvitationType.setText(p.InvitationType);
			viewHolder.partyPlanningPartyStartTime.setText(p.Date);
			viewHolder.partyPlanningPartyEndTime.setText(p.StartTime+" hrs");

			viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					// The cast requires the host activity to be a MainActivity; the final p ties
					// each listener to the invitation bound to that row.
					MainActivity act = (MainActivity) getActivity();
					Fragment frag = PartyInvitationsDetailFragment.createInstance(mPartyTarget, p);
					act.addFragment2(frag);
				}
			});

		}

		@Override
		public int getItemCount() {return pInvitatios.size();}

	}

	/**
	 * Holds the four row TextViews, looked up once per inflated item so binding does no view
	 * searches.
	 */
	private class InvitationViewHolder extends RecyclerView.ViewHolder{

		private TextView partyplanningName;
		private TextView partyPlanningPartyStartTime;
		private TextView partyPlanningPartyEndTime;
		private TextView partyplanningInvitationType;


		public InvitationViewHolder(View itemView)
		{
			super(itemView);
			partyplanningName  = (TextView) itemView.findViewById(R.id.partyplanning__name);
			partyPlanningPartyStartTime  = (TextView) itemView.findViewById(R.id.party_planning_party_start_time);
			partyPlanningPartyEndTime = (TextView) itemView.findViewById(R.id.party_planning_party_end_time);
			partyplanningInvitationType = (TextView) itemView.findViewById(R.id.partyplanning_invitation_type);

		}




	}

	/**
	 * Section identifier reported to BaseFragment for this screen.
	 */
	@Override
	public String getSectionId() {
		return "PartyInvitations";
	}

}
