/*
 * Holds one key/value resource of an account: fromLCVO copies it in from the communications
 * object, and toVO copies it out to the public AccountResourceVO.
 */
package com.nordenia.leaplibrary.impl.entities;

import com.nordenia.leaplibrary.api.vo.AccountResourceVO;
import com.nordenia.leaplibrary.impl.communications.vo.LCAccountResourceVO;

public class AccountResource {
	public String key;
	public String value;

	public void fromLCVO(LCAccountResourceVO vo) {
		key = vo.key;
		value = vo.value;
	}

	public AccountResourceVO toVO() {
		AccountResourceVO vo = new AccountResourceVO();
		vo.key = key;
		vo.value = value;
		return vo;
	}
}
