package com.nordenia.leaplibrary.feeding.api.vo;

/** Identifies an asset in the older listener callbacks. */
public class AssetInfoVO {
	public String assetId;
	public String name;
}
