package com.nordenia.leaplibrary.impl.dao;

import com.nordenia.leaplibrary.impl.entities.Profile;

import java.util.List;

public interface ProfileDAO {
	void drop();
	void create();
	Profile find(String subscriberId);
	/** The profile of a named subscriber (email) or an anonymous one (guid) on an account. */
	Profile findByLogin(String login, String accountCode);
	/** Every stored profile, the most recently logged in first. */
	List<Profile> findAll();
	void save(Profile profile);
	void remove(String subscriberId);
}
