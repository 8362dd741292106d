/*
 * Holds one subscriber's profile in memory and converts it to and from the JSON that ProfileDAOImp
 * stores. Its three lists hold Extension, Setting and SubscribedAccount entities. writeExtension
 * and writeSetting replace an entry whose identifying fields match instead of adding a second one.
 * toJSON and fromJSON nest each entry's own JSON methods; pinHash is left out and is filled in
 * separately by the DAO.
 */
package com.nordenia.leaplibrary.impl.entities;

import com.nordenia.leaplibrary.api.vo.ExtensionVO;
import com.nordenia.leaplibrary.api.vo.SettingVO;
import com.nordenia.leaplibrary.api.vo.SubscribedAccountVO;
import com.nordenia.leaplibrary.api.vo.SubscriberInfoVO;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.LocalizedStringBase;
import com.nordenia.leaplibrary.impl.ServiceBase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A subscriber's profile as LeapCentral keeps it: identity, extensions, settings and the accounts
 * the subscriber is activated on. subscriberType is 0 for named and 1 for anonymous subscribers.
 * pinHash (a salted PBKDF2 of the PIN) stays on the device for the local login.
 */
public class Profile {
	public String subscriberId;
	public String email;
	public String firstName;
	public String lastName;
	public String anonymousId;
	public String accountCode;
	public String homePhone;
	public String mobilePhone;
	public boolean rememberPin;
	public int subscriberType;
	/**
	 * Neither toJSON nor fromJSON handles this field, so it survives storage only through the
	 * DAO's pinHash column.
	 */
	public String pinHash;
	public List<Extension> extensions = new ArrayList<Extension>();
	public List<Setting> settings = new ArrayList<Setting>();
	public List<SubscribedAccount> subscribedAccounts = new ArrayList<SubscribedAccount>();

	/**
	 * Hands out an Extension typed as ExtensionVO, so a caller can fill it in and cast it back for
	 * writeExtension; the other two factories do the same for their types.
	 */
	public ExtensionVO createExtensionVO() {
		return new Extension();
	}

	public SettingVO createSettingVO() {
		return new Setting();
	}

	public SubscribedAccountVO createSubscribedAccountVO() {
		return new SubscribedAccount();
	}

	/**
	 * Adds the extension or replaces the one with the same key, account and application. An
	 * extension without key is refused (369).
	 */
	public void writeExtension(Extension extension) throws LeapException {
		// Both null and empty keys are refused before any search; the exception is built through
		// ServiceBase.processException.
		if (extension.key == null || extension.key.length() == 0)
			throw new ServiceBase(LocalizedStringBase.getInstance()).processException(369);
		for (int i = 0; i < extensions.size(); i++) {
			Extension e = extensions.get(i);
			// Identity is key, accountCode and application compared with same(), so nulls match
			// each other: an entry with key "k" and null application replaces an earlier "k" with
			// null application, but not one with application "a".
			if (same(e.key, extension.key) && same(e.accountCode, extension.accountCode) && same(e.application, extension.application)) {
				extensions.set(i, extension);
				return;
			}
		}
		extensions.add(extension);
	}

	/** Adds the setting or replaces the one with the same key and application. */
	public void writeSetting(Setting setting) {
		for (int i = 0; i < settings.size(); i++) {
			Setting s = settings.get(i);
			// Settings match on key and application only, so two settings that differ only in
			// accountCode replace each other.
			if (same(s.key, setting.key) && same(s.application, setting.application)) {
				settings.set(i, setting);
				return;
			}
		}
		settings.add(setting);
	}

	/**
	 * Returns the first account whose code equals the argument, with null matching null, or null
	 * when none matches.
	 */
	public SubscribedAccount findSubscribedAccount(String accountCode) {
		for (SubscribedAccount a : subscribedAccounts)
			if (same(a.accountCode, accountCode))
				return a;
		return null;
	}

	/**
	 * Copies only the identity fields; the account code, phones, PIN flag and lists are not
	 * included.
	 */
	public SubscriberInfoVO toSubscriberInfoVO() {
		SubscriberInfoVO vo = new SubscriberInfoVO();
		vo.subscriberId = subscriberId;
		vo.email = email;
		vo.firstName = firstName;
		vo.lastName = lastName;
		vo.anonymousId = anonymousId;
		vo.subscriberType = subscriberType;
		return vo;
	}

	public JSONObject toJSON() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("SubscriberId", subscriberId).put("Email", email).put("FirstName", firstName)
				.put("LastName", lastName).put("AnonymousId", anonymousId).put("AccountCode", accountCode)
				.put("HomePhone", homePhone).put("MobilePhone", mobilePhone).put("RememberPin", rememberPin)
				.put("SubscriberType", subscriberType);
		JSONArray ext = new JSONArray();
		for (Extension e : extensions)
			ext.put(e.toJSON());
		JSONArray set = new JSONArray();
		for (Setting s : settings)
			set.put(s.toJSON());
		JSONArray acc = new JSONArray();
		for (SubscribedAccount a : subscribedAccounts)
			acc.put(a.toJSON());
		return json.put("Extensions", ext).put("Settings", set).put("SubscribedAccounts", acc);
	}

	public static Profile fromJSON(JSONObject json) {
		Profile p = new Profile();
		p.subscriberId = json.optString("SubscriberId", null);
		p.email = json.optString("Email", null);
		p.firstName = json.optString("FirstName", null);
		p.lastName = json.optString("LastName", null);
		p.anonymousId = json.optString("AnonymousId", null);
		p.accountCode = json.optString("AccountCode", null);
		p.homePhone = json.optString("HomePhone", null);
		p.mobilePhone = json.optString("MobilePhone", null);
		// Missing keys fall back to false and 0, so a profile stored without SubscriberType reads
		// back as type 0.
		p.rememberPin = json.optBoolean("RememberPin");
		p.subscriberType = json.optInt("SubscriberType");
		JSONArray ext = json.optJSONArray("Extensions");
		// A missing Extensions array leaves the list empty; Settings and SubscribedAccounts below
		// are handled the same way.
		for (int i = 0; ext != null && i < ext.length(); i++)
			p.extensions.add(Extension.fromJSON(ext.optJSONObject(i)));
		JSONArray set = json.optJSONArray("Settings");
		for (int i = 0; set != null && i < set.length(); i++)
			p.settings.add(Setting.fromJSON(set.optJSONObject(i)));
		JSONArray acc = json.optJSONArray("SubscribedAccounts");
		for (int i = 0; acc != null && i < acc.length(); i++)
			p.subscribedAccounts.add(SubscribedAccount.fromJSON(acc.optJSONObject(i)));
		return p;
	}

	private static boolean same(String a, String b) {
		// Null-safe equality: two nulls are equal, and a null is never equal to a non-null value.
		return a == null ? b == null : a.equals(b);
	}
}
