/*
 * Every field is public and has a getter, and only contentPath also has a setter. The getters
 * return the stored arrays and Date objects themselves, so a caller that changes them changes this
 * object.
 */
package com.nordenia.leaplibrary.feeding.api.vo;

import java.util.Date;

/**
 * An asset of a document feed: its file (contentPath once downloaded), metadata (custom1..13,
 * category), who may see it (acl, clearances) and the change it brings: action 0 create,
 * 1 modify, 2 delete, 3 metadata only.
 */
public class AssetContentVO {
	public String assetId;
	public String name;
	public String contentPath;
	public String category;
	/**
	 * Arrays left unset stay null, and their getters then return null.
	 */
	public String[] acl;
	public String[] clearances;
	public boolean confidential;
	public Date creationDate;
	public Date updateAt;
	/**
	 * A plain int, and values outside 0..3 are not rejected here.
	 */
	public int action;
	/**
	 * Thirteen free-form metadata strings that have no fixed meaning in this class.
	 */
	public String custom1, custom2, custom3, custom4, custom5, custom6, custom7, custom8, custom9, custom10, custom11,
			custom12, custom13;

	public String getAssetId() { return assetId; }
	public String getName() { return name; }
	public String getContentPath() { return contentPath; }
	public void setContentPath(String contentPath) { this.contentPath = contentPath; }
	public String getCategory() { return category; }
	public String[] getAcl() { return acl; }
	public String[] getClearances() { return clearances; }
	public boolean isConfidential() { return confidential; }
	public Date getCreationDate() { return creationDate; }
	public Date getUpdateAt() { return updateAt; }
	public int getAction() { return action; }
	public String getCustom1() { return custom1; }
	public String getCustom2() { return custom2; }
	public String getCustom3() { return custom3; }
	public String getCustom4() { return custom4; }
	public String getCustom5() { return custom5; }
	public String getCustom6() { return custom6; }
	public String getCustom7() { return custom7; }
	public String getCustom8() { return custom8; }
	public String getCustom9() { return custom9; }
	public String getCustom10() { return custom10; }
	public String getCustom11() { return custom11; }
	public String getCustom12() { return custom12; }
	public String getCustom13() { return custom13; }
}
