package com.nordenia.leaplibrary.api;

import com.nordenia.leaplibrary.api.vo.SubscriberInfoVOList;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.entities.Profile;

/** The profile of the logged-in subscriber and the profiles kept on the device. */
public interface ProfileService {
	Profile getCurrentProfile() throws LeapException;
	String getCurrentSubscriber();
	boolean isLogged() throws LeapException;
	void logout() throws LeapException;
	SubscriberInfoVOList localProfileEmailList() throws LeapException;
}
