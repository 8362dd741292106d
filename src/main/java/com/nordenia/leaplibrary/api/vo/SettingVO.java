/*
 * Same five String fields and accessors as ExtensionVO. The accessors read and write the fields
 * directly with no checks, so a null or empty key is kept exactly as given.
 */
package com.nordenia.leaplibrary.api.vo;

/** A key/value setting in the subscriber's profile, scoped to an application. */
public class SettingVO {
	public String key;
	public String value;
	public String type;
	public String accountCode;
	public String application;

	public String getKey() { return key; }
	public void setKey(String key) { this.key = key; }
	public String getValue() { return value; }
	public void setValue(String value) { this.value = value; }
	public String getType() { return type; }
	public void setType(String type) { this.type = type; }
	public String getAccountCode() { return accountCode; }
	public void setAccountCode(String accountCode) { this.accountCode = accountCode; }
	public String getApplication() { return application; }
	public void setApplication(String application) { this.application = application; }
}
