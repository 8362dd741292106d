package com.nordenia.leaplibrary.api.vo;

/** One clearance of a subscriber on an account: a realm and its ring (level). */
public class ClearanceLevelVO {
	public String realm;
	public int ring;
}
