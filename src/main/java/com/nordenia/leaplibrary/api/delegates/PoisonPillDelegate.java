package com.nordenia.leaplibrary.api.delegates;

/** Told when the server orders the data of a subscriber on an account to be wiped. */
public interface PoisonPillDelegate {
	void execute(String accountCode, String subscriberId);
}
