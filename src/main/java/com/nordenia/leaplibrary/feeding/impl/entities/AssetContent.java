/*
 * Extends AssetContentVO with the fields needed to download the asset's file. fromJSON builds one
 * from LeapCentral's JSON, toVO copies only the VO fields back out, and writeObject and readObject
 * store and restore every field in a binary form. The thirteen custom fields are handled as one
 * array through customs and setCustoms, which toVO, fromJSON and serialization all use. readObject
 * must read in exactly the order writeObject writes, or every later field shifts.
 */
package com.nordenia.leaplibrary.feeding.impl.entities;

import com.nordenia.leaplibrary.feeding.api.vo.AssetContentVO;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

/**
 * An asset as LeapCentral sends it: the VO's fields plus where and how to download its file
 * (remoteUrl, MD5 checksum, fileLength, on-demand / Wi-Fi-only flags).
 */
public class AssetContent extends AssetContentVO {
	public String remoteUrl;
	public String remoteFile;
	public String checksum;
	public long fileLength;
	public boolean downloadOnlyOnDemmand;
	public boolean downloadOnlyOnWifi;
	/** Whether the subscriber may download the file. */
	public boolean accessible = true;
	public String description;
	public String version;

	public String getChecksum() {
		return checksum;
	}

	/**
	 * The download fields (remoteUrl, checksum, fileLength, the flags, description and version)
	 * are not copied to the VO.
	 */
	public AssetContentVO toVO() {
		AssetContentVO vo = new AssetContentVO();
		vo.assetId = assetId;
		vo.name = name;
		vo.contentPath = contentPath;
		vo.category = category;
		vo.acl = acl;
		vo.clearances = clearances;
		vo.confidential = confidential;
		vo.creationDate = creationDate;
		vo.updateAt = updateAt;
		vo.action = action;
		// Index 0 holds custom1 and index 12 holds custom13.
		String[] c = customs();
		vo.custom1 = c[0]; vo.custom2 = c[1]; vo.custom3 = c[2]; vo.custom4 = c[3]; vo.custom5 = c[4];
		vo.custom6 = c[5]; vo.custom7 = c[6]; vo.custom8 = c[7]; vo.custom9 = c[8]; vo.custom10 = c[9];
		vo.custom11 = c[10]; vo.custom12 = c[11]; vo.custom13 = c[12];
		return vo;
	}

	private String[] customs() {
		return new String[] { custom1, custom2, custom3, custom4, custom5, custom6, custom7, custom8, custom9, custom10,
				custom11, custom12, custom13 };
	}

	private void setCustoms(String[] c) {
		custom1 = c[0]; custom2 = c[1]; custom3 = c[2]; custom4 = c[3]; custom5 = c[4]; custom6 = c[5]; custom7 = c[6];
		custom8 = c[7]; custom9 = c[8]; custom10 = c[9]; custom11 = c[10]; custom12 = c[11]; custom13 = c[12];
	}

	/** Reads LeapCentral's JSON form of an asset. */
	public static AssetContent fromJSON(JSONObject json) {
		AssetContent a = new AssetContent();
		a.assetId = json.optString("AssetId", null);
		a.name = json.optString("Name", null);
		a.category = json.optString("Category", null);
		a.acl = strings(json.optJSONArray("Acl"));
		a.clearances = strings(json.optJSONArray("Clearances"));
		a.confidential = json.optBoolean("Confidential");
		// A missing date becomes 0, that is Date(0), never null.
		a.creationDate = new Date(json.optLong("CreationDate"));
		a.updateAt = new Date(json.optLong("UpdateAt"));
		a.action = json.optInt("Action");
		// A missing custom field becomes "" rather than null.
		String[] c = new String[13];
		for (int i = 0; i < 13; i++)
			c[i] = json.optString("Custom" + (i + 1), "");
		a.setCustoms(c);
		a.remoteUrl = json.optString("Url", null);
		a.remoteFile = json.optString("File", null);
		// A missing checksum becomes "", unlike Url, File and Version, which become null.
		a.checksum = json.optString("Checksum", "");
		a.fileLength = json.optLong("FileLength");
		a.downloadOnlyOnDemmand = json.optBoolean("OnDemand");
		a.downloadOnlyOnWifi = json.optBoolean("OnlyWifi");
		// A missing Accessible defaults to true, like the field's initial value.
		a.accessible = json.optBoolean("Accessible", true);
		// A missing Description falls back to the asset's name.
		a.description = json.optString("Description", a.name);
		a.version = json.optString("Version", null);
		return a;
	}

	/**
	 * A missing array gives an empty array, never null, unlike readStrings, which can return null.
	 */
	private static String[] strings(JSONArray array) {
		String[] result = new String[array == null ? 0 : array.length()];
		for (int i = 0; i < result.length; i++)
			result[i] = array.optString(i);
		return result;
	}

	public void writeObject(DataOutputStream out) throws IOException {
		// The write order is the format: the 9 text fields, the 13 customs, acl, clearances, then
		// the flags and numbers.
		String[] text = { assetId, name, contentPath, category, remoteUrl, remoteFile, checksum, description, version };
		for (String s : text)
			writeString(out, s);
		for (String s : customs())
			writeString(out, s);
		writeStrings(out, acl);
		writeStrings(out, clearances);
		out.writeBoolean(confidential);
		// A null date is written as 0 and read back as Date(0), not as null.
		out.writeLong(creationDate == null ? 0 : creationDate.getTime());
		out.writeLong(updateAt == null ? 0 : updateAt.getTime());
		out.writeInt(action);
		out.writeLong(fileLength);
		out.writeBoolean(downloadOnlyOnDemmand);
		out.writeBoolean(downloadOnlyOnWifi);
		out.writeBoolean(accessible);
	}

	/**
	 * A stream that ends early makes the DataInputStream reads throw EOFException.
	 */
	public void readObject(DataInputStream in) throws IOException {
		assetId = readString(in);
		name = readString(in);
		contentPath = readString(in);
		category = readString(in);
		remoteUrl = readString(in);
		remoteFile = readString(in);
		checksum = readString(in);
		description = readString(in);
		version = readString(in);
		String[] c = new String[13];
		for (int i = 0; i < 13; i++)
			c[i] = readString(in);
		setCustoms(c);
		acl = readStrings(in);
		clearances = readStrings(in);
		confidential = in.readBoolean();
		creationDate = new Date(in.readLong());
		updateAt = new Date(in.readLong());
		action = in.readInt();
		fileLength = in.readLong();
		downloadOnlyOnDemmand = in.readBoolean();
		downloadOnlyOnWifi = in.readBoolean();
		accessible = in.readBoolean();
	}

	/**
	 * Writes a presence flag before the text, so null and "" stay distinct: null is one false
	 * byte, and "ab" is true, a two-byte length of 2, then two bytes. writeUTF throws when the
	 * encoded text exceeds 65535 bytes.
	 */
	static void writeString(DataOutputStream out, String s) throws IOException {
		out.writeBoolean(s != null);
		if (s != null)
			out.writeUTF(s);
	}

	static String readString(DataInputStream in) throws IOException {
		return in.readBoolean() ? in.readUTF() : null;
	}

	private static void writeStrings(DataOutputStream out, String[] array) throws IOException {
		// A count of -1 marks a null array and 0 an empty one, so readStrings can restore either.
		out.writeInt(array == null ? -1 : array.length);
		for (int i = 0; array != null && i < array.length; i++)
			writeString(out, array[i]);
	}

	private static String[] readStrings(DataInputStream in) throws IOException {
		int n = in.readInt();
		if (n < 0)
			return null;
		String[] array = new String[n];
		for (int i = 0; i < n; i++)
			array[i] = readString(in);
		return array;
	}
}
