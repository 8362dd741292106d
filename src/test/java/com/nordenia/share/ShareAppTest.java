/*
 * Robolectric tests drive the app from the main screen to its share entry and to the invitation
 * address book, then check what leaves the app: an e-mail in the message outbox, an SMS intent, a
 * result intent with contacts, a toast, or the start of the Facebook login activity. The helpers
 * openShare and addByHand are the common routes into these screens. AddressBook answers for the
 * device's contacts provider once it is registered under ContactsContract.AUTHORITY, which has to
 * happen before the screens read contacts. NewContactBook adds an insert that hands back raw
 * contact id 41. Each test builds its own Host.
 */
package com.nordenia.share;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.FacebookActivity;

import com.nordenia.partyplanning.PpScreens;
import com.nordenia.level.Host;
import com.nordenia.level.app.impl.FactoryMenuImpl;
import com.nordenia.share.entity.Contact;
import com.nordenia.share.ui.AddContactActivity;
import com.nordenia.share.ui.IndexTableActivity;
import com.nordenia.share.ui.ShareAppFragment;
import com.nordenia.share.ui.ShareByEmailDialogFragment;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.facebook.SharedFacebookFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import standin.pp.PartyPlanningMessages;

import static com.nordenia.partyplanning.PpScreens.menu;
import static com.nordenia.stencil.lib.ui.UiScreens.fragment;
import static com.nordenia.stencil.lib.ui.UiScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sharing the app's link by e-mail, by SMS and on Facebook from the main screen's share entry. */
@RunWith(RobolectricTestRunner.class)
public class ShareAppTest {

    @Test
    public void memberSharesTheAppLinkByEmail() throws Exception {
        Host host = new Host();
        ShareAppFragment share = openShare(host);
        Activity main = host.current();
        share.getView().findViewById(R.id.stencil__share_by_email).performClick();
        ShareByEmailDialogFragment dialog = fragment(host, main, ShareByEmailDialogFragment.class);
        // The form's fields are looked up through the dialog's window, because the fragment shows
        // them in its dialog.
        View form = dialog.getDialog().getWindow().getDecorView();
        ((EditText) form.findViewById(R.id.sentcil_send_firstname)).setText("Ann");
        ((EditText) form.findViewById(R.id.sentcil_send_lastname)).setText("Lee");
        ((EditText) form.findViewById(R.id.sentcil_send_email)).setText("ann@example.com");
        form.findViewById(R.id.stencil_share_moreBtn).performClick();
        form.findViewById(R.id.stencil__send).performClick();
        // The outbox is polled through sentTo for up to 120000 ms, since the e-mail goes out in
        // the background after the send tap.
        assertTrue("no e-mail to ann@example.com; outbox " + PartyPlanningMessages.outbox(),
                host.waitFor(() -> sentTo("ann@example.com"), 120000));
    }

    @Test
    public void memberSharesTheAppLinkBySmsToTwoContacts() {
        // the device's address book: three contacts with one mobile number each
        Robolectric.buildContentProvider(AddressBook.class).create(ContactsContract.AUTHORITY);
        Host host = new Host();
        ShareAppFragment share = openShare(host);
        share.getView().findViewById(R.id.stencil__share_address_book).performClick();
        Activity contacts = host.follow(10000);
        assertTrue("opened " + contacts, contacts instanceof IndexTableActivity);
        ListView list = contacts.findViewById(R.id.booksLV);
        // Three rows are expected because AddressBook lists every person in PEOPLE for the
        // contacts URI, whatever selection the screen passes.
        assertTrue("no contact listed", host.waitFor(() -> list.getChildCount() == 3, 30000));
        text(host, list, "Ann Lee").performClick();
        text(host, list, "Cy Ward").performClick();
        contacts.findViewById(R.id.sendBtn).performClick();
        host.pump();
        // The send button's intent is taken from the shadow's queue of started activities; nothing
        // is actually launched.
        Intent sms = shadowOf(contacts).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sms.getAction());
        // The address extra joins the numbers with semicolons. Splitting with -1 keeps any
        // trailing empty piece, so a stray separator would fail the check. Comparing sets ignores
        // order: "801 555 0199;801 555 0177" passes as well.
        assertEquals(new HashSet<>(Arrays.asList("801 555 0177", "801 555 0199")),
                new HashSet<>(Arrays.asList(sms.getStringExtra("address").split(";", -1))));
    }

    @Test
    public void contactTakenOffTheSelectionIsNotInvited() {
        // The provider is registered before the Host and the screens exist, so the address book
        // screen reads these three people.
        Robolectric.buildContentProvider(AddressBook.class).create(ContactsContract.AUTHORITY);
        Host host = new Host();
        Activity main = PpScreens.toMainScreen(host);
        // the invitation screen opens the address book to pick whom to invite
        Activity contacts = host.launch(IndexTableActivity.class, new Intent(main, IndexTableActivity.class)
                .putExtra(IndexTableActivity.EXTRA_FROM_INIVTATION, true));
        ListView list = contacts.findViewById(R.id.booksLV);
        assertTrue("no contact listed", host.waitFor(() -> list.getChildCount() == 3, 30000));
        text(host, list, "Ann Lee").performClick();
        text(host, list, "Cy Ward").performClick();
        // Ann is taken off the selected list again
        ListView selected = contacts.findViewById(R.id.selectdLV);
        // Rows are built straight from the adapter rather than taken from the list's children, so
        // the loop does not depend on the selected list being laid out.
        for (int i = 0; i < selected.getAdapter().getCount(); i++) {
            View row = selected.getAdapter().getView(i, null, selected);
            if ("Ann Lee".equals(((TextView) row.findViewById(R.id.nameTV_select)).getText().toString())) {
                row.findViewById(R.id.deleteIV_select).performClick();
                break;
            }
        }
        contacts.findViewById(R.id.sendBtn).performClick();
        host.pump();
        // Opened from the invitation, the screen sets a result holding the chosen contacts instead
        // of starting an SMS. The cast is unchecked and relies on the extra being a List of
        // Contact.
        List<Contact> invited = (List<Contact>) shadowOf(contacts).getResultIntent()
                .getSerializableExtra(IndexTableActivity.EXTRA_CONTACTS);
        assertEquals(1, invited.size());
        assertEquals("Cy Ward", invited.get(0).getTitle());
    }

    @Test
    public void contactAddedByHandKeepsItsNewAddressBookId() {
        // NewContactBook's insert answers with id 41, and the screen hands the new contact back
        // with that id.
        Contact added = addByHand(NewContactBook.class);
        assertEquals(NewContactBook.RAW_CONTACT_ID, added.getId());
    }

    @Test
    public void contactTheAddressBookDoesNotTakeStaysOutOfIt() {
        // this address book takes no new contact
        Contact added = addByHand(AddressBook.class);
        // The plain AddressBook's insert returns null, so the hand-added contact comes back with
        // id -1 and a toast.
        assertEquals(-1, added.getId());
        assertEquals("Contact could not be added", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void numberTheAddressBookMayNotTakeIsToldOf() {
        Host host = new Host();
        Activity main = PpScreens.toMainScreen(host);
        // the person has not let the app write the address book; Ann Lee is in it with no number
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_CONTACTS);
        Contact ann = new Contact();
        ann.setId(1);
        ann.setTitle("Ann Lee");
        // Ann is given id 1 and no number, so the screen is adding a number to an existing
        // contact.
        Activity add = host.launch(AddContactActivity.class, AddContactActivity.createIntent(main, ann));
        ((EditText) add.findViewById(R.id.shopfactor__add_phone_mobile_phone)).setText("8015550177");
        add.findViewById(R.id.shopfactor__add_phone_save_button).performClick();
        assertEquals("Contact could not be added", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void memberSharesTheAppLinkOnFacebook() {
        Host host = new Host();
        ShareAppFragment share = openShare(host);
        Activity main = host.current();
        // an installed app is signed, as on a device: the fragment logs its key hash
        shadowOf(main.getPackageManager()).getInternalMutablePackageInfo(main.getPackageName()).signatures =
                new Signature[]{new Signature("30820100")};
        // The signature has to be in place before this tap, because the fragment logs a key hash
        // computed from the app's signatures.
        share.getView().findViewById(R.id.stencil__share_facebook).performClick();
        fragment(host, main, SharedFacebookFragment.class);
        // no one is logged in to Facebook: the SDK's own login dialog opens, to publish afterwards
        Intent next = shadowOf(main).getNextStartedActivity();
        // With no Facebook session, the next started activity has to be the SDK's
        // FacebookActivity.
        assertTrue("started " + next, next != null && FacebookActivity.class.getName().equals(next.getComponent().getClassName()));
    }

    /** From the start to the main screen's share entry, once its link is made. */
    private static ShareAppFragment openShare(Host host) {
        Activity main = PpScreens.toMainScreen(host);
        menu(host, main, FactoryMenuImpl.SponsorMenuItem.class);
        ShareAppFragment share = fragment(host, main, ShareAppFragment.class);
        // the link to share is made in the background; a tap before it is ready does nothing
        assertTrue("no link", host.waitFor(() -> ReflectionHelpers.getField(share, "link") != null, 120000));
        return share;
    }

    /** Adds Di Fox by hand from the invitation's address book screen; returns the contact the screen hands back. */
    private static Contact addByHand(Class<? extends ContentProvider> book) {
        // Whichever provider class is passed in is registered under the contacts authority, so a
        // single helper can run against both address books.
        Robolectric.buildContentProvider(book).create(ContactsContract.AUTHORITY);
        Host host = new Host();
        Activity main = PpScreens.toMainScreen(host);
        Activity contacts = host.launch(IndexTableActivity.class, new Intent(main, IndexTableActivity.class)
                .putExtra(IndexTableActivity.EXTRA_FROM_INIVTATION, true));
        contacts.findViewById(R.id.moreBtn).performClick();
        // The moreBtn tap starts AddContactActivity, which follow returns once it opens, waiting
        // at most 10000 ms.
        Activity add = host.follow(10000);
        ((EditText) add.findViewById(R.id.shopfactor__add_phone_account_name)).setText("Di Fox");
        ((EditText) add.findViewById(R.id.shopfactor__add_phone_mobile_phone)).setText("8015550166");
        add.findViewById(R.id.shopfactor__add_phone_save_button).performClick();
        // The screen returns the new contact as the parcelable extra "contact" of its result
        // intent.
        return shadowOf(add).getResultIntent().getParcelableExtra("contact");
    }

    /** The device's contacts provider as far as the address book screen reads it. */
    public static class AddressBook extends ContentProvider {
        /**
         * Each row holds the contact id, the display name and the mobile number.
         */
        private static final String[][] PEOPLE = {{"1", "Ann Lee", "801 555 0177"}, {"2", "Bo Park", "801 555 0188"},
                {"3", "Cy Ward", "801 555 0199"}};

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The URI path picks the table: anything under the phone data URI gets phone columns,
            // and every other URI gets the contacts columns.
            boolean phones = uri.getPath().startsWith(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.getPath());
            MatrixCursor cursor = new MatrixCursor(phones
                    ? new String[]{Phone.NUMBER, Phone.TYPE, Phone.RAW_CONTACT_ID}
                    : new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER});
            for (String[] person : PEOPLE) {
                // Contacts rows list every person; phone rows list only the person whose id equals
                // the first selection argument, so a phone query must pass one. For example, args
                // {"3"} yields "801 555 0199" as a mobile number with raw contact id 3.
                if (!phones) {
                    // HAS_PHONE_NUMBER is "1" for everyone, so the screen goes on to ask for each
                    // person's phone.
                    cursor.addRow(new Object[]{person[0], person[1], "1"});
                } else if (person[0].equals(args[0])) {
                    cursor.addRow(new Object[]{person[2], Phone.TYPE_MOBILE, person[0]});
                }
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // A null answer means the book takes no new contact; NewContactBook overrides this.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The address book as a new contact is written to it: the raw contact it makes gets id 41. */
    public static class NewContactBook extends AddressBook {
        static final long RAW_CONTACT_ID = 41;

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The inserted row's URI is the request URI with 41 appended, from which the screen
            // reads the new id.
            return ContentUris.withAppendedId(uri, RAW_CONTACT_ID);
        }
    }

    private static boolean sentTo(String address) {
        for (JSONObject mail : PartyPlanningMessages.outbox()) {
            // optString gives an empty string when "To" is missing, so such mails never match.
            if (address.equals(mail.optString("To"))) {
                return true;
            }
        }
        return false;
    }
}
