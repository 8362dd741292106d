/*
 * Column projections and cursor column indexes for reading the Android contacts provider.
 */
package com.nordenia.share.entity;

import android.provider.ContactsContract;

public interface ContactQuery {
    String[] PROJECTION_CURRENT = {
            ContactsContract.Contacts._ID,
            ContactsContract.Contacts.DISPLAY_NAME_PRIMARY,
            ContactsContract.Contacts.HAS_PHONE_NUMBER,
            ContactsContract.CommonDataKinds.Phone.TYPE,
            ContactsContract.CommonDataKinds.Phone.NUMBER
    };

    String[] PROJECTION = {
            ContactsContract.Contacts._ID,
            ContactsContract.Contacts.DISPLAY_NAME_PRIMARY,
            ContactsContract.Contacts.HAS_PHONE_NUMBER
    };

    String[] PROJECTION_PHONES = {
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
            ContactsContract.CommonDataKinds.Phone.TYPE,
            ContactsContract.CommonDataKinds.Phone.NUMBER
    };

    /**
     * These indexes follow PROJECTION_CURRENT order. The first three also fit PROJECTION, but
     * TYPE_INDEX and DATA_INDEX lie past its end, and in PROJECTION_PHONES type and number sit at
     * 1 and 2.
     */
    int CONTACT_ID_INDEX = 0;
    int DISPLAY_NAME_PRIMARY_INDEX = 1;
    int HAS_PHONE_NUMBER_INDEX = 2;
    int TYPE_INDEX = 3;
    int DATA_INDEX = 4;
}
