package com.nordenia.networkbuilder.ui.cashcarry.order;

import com.nordenia.networkbuilder.core.myorder.entity.SearchMemberResponse;

/**
 * The member picker of the party flow, fed with the consumers of a CCSearchMember reply.
 */
public class SearchMemberDialogFragment extends com.nordenia.partyplanning.ui.SearchMemberDialogFragment {

	public static SearchMemberDialogFragment newInstance(SearchMemberResponse jsonResult) {
		com.nordenia.partyplanning.core.entity.responses.SearchMemberResponse members =
				new com.nordenia.partyplanning.core.entity.responses.SearchMemberResponse();
		members.Members = jsonResult.Consumers;
		// The party picker keeps the list it is given in a static field shared by all instances.
		com.nordenia.partyplanning.ui.SearchMemberDialogFragment.newInstance(members);
		return new SearchMemberDialogFragment();
	}
}
