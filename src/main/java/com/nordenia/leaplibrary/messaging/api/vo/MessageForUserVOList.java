/*
 * Named ArrayList of MessageForUserVO; UserMessageServiceImpl fills one and passes it to its
 * delegate.
 */
package com.nordenia.leaplibrary.messaging.api.vo;

import java.util.ArrayList;

public class MessageForUserVOList extends ArrayList<MessageForUserVO> {
	private static final long serialVersionUID = 1L;
}
