/*
 * Typed list of SubscriberInfoVO, the type ProfileService.localProfileEmailList returns.
 */
package com.nordenia.leaplibrary.api.vo;

import java.util.ArrayList;

public class SubscriberInfoVOList extends ArrayList<SubscriberInfoVO> {
	private static final long serialVersionUID = 1L;
}
