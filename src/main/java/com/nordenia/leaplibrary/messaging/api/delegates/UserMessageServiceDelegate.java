/*
 * Callback pair for fetching the subscriber's messages: one method receives the message list on
 * success, the other a LeapError on failure.
 */
package com.nordenia.leaplibrary.messaging.api.delegates;

import com.nordenia.leaplibrary.commons.error.LeapError;
import com.nordenia.leaplibrary.messaging.api.vo.MessageForUserVOList;

public interface UserMessageServiceDelegate {
	void getMessagesToUserSuccessful(MessageForUserVOList messageForUserVOList);
	void getMessagesToUserFailed(LeapError error);
}
