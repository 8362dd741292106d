/*
 * Reads the device address book through a ContentResolver and turns its rows into Contact objects.
 * Each listing method runs one query over contacts and then a second query over phone rows for
 * each contact. fetchContacts attaches every phone row as a ContactPhone. getContactsList keeps
 * one mobile number per display name. Both results are sorted by Contact's natural ordering.
 */
package com.nordenia.share.service;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;

import com.nordenia.share.entity.Contact;
import com.nordenia.share.entity.ContactPhone;
import com.nordenia.share.entity.ContactQuery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class UserService {

	/**
	 * Delegates to fetchContacts and sorts the result in place with Collections.sort, which needs
	 * Contact to be Comparable.
	 */
	public static List<Contact> getUserList(Context ctx, List<Contact> mData, String filter) {
		ContentResolver contentResolver = ctx.getContentResolver();
		List<Contact> userList = null;
		userList = fetchContacts(contentResolver, mData, filter);
		Collections.sort(userList);
		return userList;
	}



	/**
	 * Returns one Contact per row of the contacts table; a null filter applies no selection. mData
	 * is only searched and never changed, but a Contact found in it is the object that gets the
	 * fetched phones added and is returned.
	 */
	public static List<Contact> fetchContacts(ContentResolver contentResolver, List<Contact> mData, String filter) {

		List<Contact> contacts = new ArrayList<>();

		Uri ContactsCONTENT_URI = ContactsContract.Contacts.CONTENT_URI;
		String ID = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? ContactsContract.Contacts._ID : ContactsContract.Contacts._ID);
		String DISPLAY_NAME = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? ContactsContract.Contacts.DISPLAY_NAME
				: ContactsContract.Contacts.DISPLAY_NAME);
		String HAS_PHONE =(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? ContactsContract.Contacts.HAS_PHONE_NUMBER
				: ContactsContract.Contacts.HAS_PHONE_NUMBER);

		Uri PhoneCONTENT_URI = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
		String Phone_CONTACT_ID = ContactsContract.CommonDataKinds.Phone.CONTACT_ID;

		// record set cursor

		String patternSELECTION = null;
		String[] patternArgs = null;
		if ( null != filter ){
			// The filter is bound as an argument wrapped in % wildcards, so the filter "ann"
			// matches any display name containing ann, such as "Joanne".
			patternSELECTION = DISPLAY_NAME + " LIKE ?";
			patternArgs = new String[] { "%" + filter + "%" };
		}
		Cursor cursor = contentResolver.query(ContactsCONTENT_URI, null, patternSELECTION, patternArgs, null);

		if (cursor.getCount() > 0) {


			while (cursor.moveToNext()) {

				Contact contact = new Contact();

				long id = cursor.getInt(  cursor.getColumnIndex(ID) );

				String name = cursor.getString( cursor.getColumnIndex(DISPLAY_NAME) );

				contact.setTitle(name);
				contact.setId(id);

				int indx = mData.indexOf(contact);
				if ( indx >=0 ){ // reuse created before item with existing id and name
					contact = mData.get(indx);
				}
				// HAS_PHONE_NUMBER is read as a string and parsed, and any count above zero sets
				// the flag.
				int hasPhoneNumber = Integer.parseInt(cursor.getString(
						cursor.getColumnIndex(HAS_PHONE)));
				contact.setHasPhoneNumber( hasPhoneNumber > 0);

				Cursor pcursor = contentResolver.query(PhoneCONTENT_URI ,
						null,
						Phone_CONTACT_ID + " = ?",
						new String[] { String.valueOf(id) }, null);
				while ( pcursor.moveToNext() ){
					String ph = pcursor.getString(
							pcursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

					ContactPhone contactPhone = new ContactPhone(ph);
					contactPhone.phoneType = pcursor.getInt(pcursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
					// The phone's id is its raw contact id, not the aggregate contact id read
					// above.
					contactPhone.id = pcursor.getLong(pcursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID));

					contact.addPhone(contactPhone);
				}
				pcursor.close();

				contacts.add(contact);

			}

		}

		cursor.close();

		return contacts;
	}


	/**
	 * Returns contacts that have a mobile number stored under a com.google account type, one per
	 * display name, sorted. A limit below zero means no limit. Otherwise the limit is appended to
	 * the sort order: limit 20 gives "display_name ASC limit 20", which caps the contact rows read
	 * before any filtering for mobile numbers.
	 */
	public static ArrayList<Contact> getContactsList(Context ctx, String sfilter, int limit){

		ContentResolver contentResolver = ctx.getContentResolver();
		ArrayList<Contact> sortedContacts;
		// Keyed by title, so two contacts with the same name collapse into the one read last.
		Hashtable<String, Contact> contactList = new Hashtable<String, Contact>();

		String selection = "";
		String[] selectionArgs = null;
		if ( sfilter != null ){
			selection = ContactsContract.Contacts.DISPLAY_NAME + " LIKE ? "
					+ " AND " + ContactsContract.Contacts.HAS_PHONE_NUMBER + " > 0 ";
			selectionArgs = new String[]{ "%" + sfilter + "%" };
		}
		else {
			selection = ContactsContract.Contacts.HAS_PHONE_NUMBER + " > 0 ";
		}

		String sortOrder =
				ContactsContract.Contacts.DISPLAY_NAME + " ASC " +
						( limit < 0 ? "" :("limit " + limit) );

		Cursor c = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, ContactQuery.PROJECTION, selection, selectionArgs, sortOrder);

		if(c != null)
		{
			c.moveToFirst();
			if(c.getCount() != 0)
			{
				do
				{
					Contact contact = new Contact();
					contact.setTitle(c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)));
					String id = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));

					// Selects only this contact's phone rows whose account type is com.google.
					Cursor pCur = contentResolver.query(
							ContactsContract.CommonDataKinds.Phone.CONTENT_URI,ContactQuery.PROJECTION_PHONES ,
							ContactsContract.CommonDataKinds.Phone.CONTACT_ID+" = ? AND " + ContactsContract.RawContacts.ACCOUNT_TYPE + " == 'com.google'",
							new String[]{id}, null);
					if(pCur != null)
					{
						while (pCur.moveToNext())
						{
							int phoneType = pCur.getInt(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
							// Non-mobile rows are skipped, and the break below stops at the first
							// mobile number, so later mobile numbers are ignored.
							if ( phoneType != ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE ){
								continue;
							}
							String phoneNo = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
							// Whitespace is stripped, so "555 123 4567" becomes "5551234567";
							// other punctuation is kept.
							phoneNo = phoneNo.replaceAll("\\s","");
							contact.setNumber(phoneNo);
							contact.setHasPhoneNumber(true);

							contactList.put(contact.getTitle(), contact);
							break;
						}
						pCur.close();
					}
				}while(c.moveToNext());
			}
			c.deactivate();
			c.close();
		}

		sortedContacts = new ArrayList<Contact>(contactList.values());
		Collections.sort(sortedContacts);
		return sortedContacts;
	}


	/**
	 * Removes, in place, every entry whose title was already seen, whose number is not all digits,
	 * or whose number has three or fewer characters, then returns the same list. Example:
	 * A:"1234", A:"5678", B:"12-3" leaves only the first A.
	 */
	private static ArrayList<Contact> hasDuplicates(ArrayList<Contact> list) {

		List<String> lst = new ArrayList<String>();
		//iterate using iterator so we can delete elements while iterating
		for (Iterator<Contact> iterator = list.iterator(); iterator.hasNext();) {
			Contact car = iterator.next();
			String makeId = car.getTitle();
			String number = car.getNumber();
			if ( number == null ){
				number = "";
			}
			//remove repeated names and entries without a numeric number longer than 3 digits
			if (lst.contains(makeId) || !isNumeric(number) || number.length() <=3 )
				iterator.remove();
			else
				lst.add(makeId);
		}
		return list;

	}

	/**
	 * An empty string is rejected, and Character.isDigit also accepts non-ASCII digits.
	 */
	private static boolean isNumeric(String str)
	{
		if ( str.equals("")) return false;
		for (char c : str.toCharArray())
		{
			if (!Character.isDigit(c)) return false;
		}
		return true;
	}
}
