/*
 * Lets the user pick phone numbers from the device contacts and either send them an invitation SMS
 * with an optional image or hand the picked contacts back to the caller. A ContactsLoader fills
 * the indexed contact list, and checking a row goes through notifyChecked to addToSelected. That
 * method fills selectedVector (phone to contact) and, in invitation mode, selectedVectorInvitation
 * (contact to itself). The send button calls trySendInvitations; while validation is pending, a
 * dialog offers either a server check, whose JSON reply arrives in onResponse, or sending anyway.
 * Sending either starts an SMS intent and sets a result, or returns the chosen contacts and
 * finishes.
 */
package com.nordenia.share.ui;

import android.app.Activity;
import android.app.Application;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.Telephony;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.inject.Inject;
import com.nordenia.networkbuilder.ui.tasks.MessengerTask;
import com.nordenia.networkbuilder.ui.tasks.TaskListener;
import com.nordenia.share.adapter.UserListAdapter;
import com.nordenia.share.adapter.UserSelectListAdapter;
import com.nordenia.share.entity.CheckPhoneNumberRequest;
import com.nordenia.share.entity.CheckPhoneNumberResponse;
import com.nordenia.share.entity.Contact;
import com.nordenia.share.entity.ContactPhone;
import com.nordenia.share.service.ContactsLoader;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.commons.CommonsService;
import com.nordenia.stencil.lib.core.utils.FeedUtil;
import com.nordenia.stencil.lib.ui.fragment.BaseDialogFragment;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.fragment.MyProgressDialogFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.Utils;
import com.nordenia.stencil.lib.ui.util.ValidatorUtils;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class IndexTableActivity extends CustomListIndex implements UserListAdapter.CheckListener,
                                                                   UserSelectListAdapter.RemoveListener,
                                                                   LoaderManager.LoaderCallbacks<List<Contact>>,
                                                                   MyAlertDialogFragment.MyAlertDialogFragmentListener,
                                                                   TaskListener {
    /**
     * Intent extra keys read in onCreate; EXTRA_CONTACTS is also the key under which the result
     * intent carries the selected numbers or contacts.
     */
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_DESCRIPTION = "description";
    public static final String EXTRA_IMAGE_PATH = "image_path";
    public static final String EXTRA_TYPE = "type";
    public static final String EXTRA_CONTACTS = "contacts";
    public static final String EXTRA_FROM_INIVTATION = "fromInvitation";

    /**
     * Injected fields; application supplies the string resources used to build the image name and
     * feed id in getPathImageSend.
     */
    @Inject
    private Application application;
    @Inject
    private CommonsService commonsService;

    // Variables ---------------------------------------------------------------------------------
    private final static int REQUEST_SELECT_PHONE = 414;

    /**
     * Dialog id passed to MyAlertDialogFragment and matched again in onPositiveClick to start the
     * phone-number check.
     */
    private final int ALERT_INVITATION = 1;

    /**
     * Defaults that stay in use only when the launching intent lacks the matching extra; mimeType
     * becomes the type of the SMS intent.
     */
    private String bodyText = "Sample Text";
    private String imagePath = "file:///sdcard/image_4.png";
    private String mimeType = "image/jpg";

    private ListView contactsLV;
    private UserListAdapter userListAdapter;
    private UserSelectListAdapter selectedUserListAdapter;
    private ListView selectedItems;
    private LinearLayout showSelectItems;
    private ImageView showIV;
    private ImageView hideIV;
    private SlidingUpPanelLayout slidingLayout;
    private TextView showTV, selectedContactsTV;
    private EditText searchET;
    private String filter;
    private boolean hasCampaign;

    private Button sendBtn;
    /**
     * Read from a boolean resource; when true, the send button skips the verification dialog
     * entirely.
     */
    private boolean showDialogVerificationSMS;

    private ContactsLoader contactLoader;
    private Gson gson = new Gson();
    /**
     * Set by every addToSelected and cleared once a validation reply arrives, so a new selection
     * forces a new check.
     */
    private boolean needValidation;
    /**
     * Invitation mode: the selection is returned to the caller as Contact objects instead of being
     * sent by SMS.
     */
    private boolean fromInvitationShopFactor;

    private String idCampaing;

    /**
     * Progress dialog shown while the loader runs; null once it has been dismissed.
     */
    private MyProgressDialogFragment progress;

    /**
     * Keeps the two arrow icons in step with the panel: the show icon when collapsed, the hide
     * icon when expanded.
     */
    private SlidingUpPanelLayout.PanelSlideListener onSlideListener() {
        return new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View view, float v) {
            }

            @Override
            public void onPanelCollapsed(View view) {
                showIV.setVisibility(View.VISIBLE);
                hideIV.setVisibility(View.GONE);
            }

            @Override
            public void onPanelExpanded(View view) {
                showIV.setVisibility(View.GONE);
                hideIV.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPanelAnchored(View view) {
            }

            @Override
            public void onPanelHidden(View view) {
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setContentView must run before any findViewById below, or every lookup returns null.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_index_contact_main);
        View view = getWindow().getDecorView();
        ValidatorUtils.getAllPopupEditTextFromView(view);
        showDialogVerificationSMS = getResources().getBoolean(R.bool.SEND_DIALOG_INVITATION_SMS);
        hasCampaign = getResources().getBoolean(R.bool.STENCIL_USE_AFFILIATES);

        Bundle extras = getIntent().getExtras();

        // Each extra overrides its default only when present; with no extras at all,
        // fromInvitationShopFactor keeps its field default of false.
        if (extras != null) {
            if (extras.containsKey(EXTRA_ID)) {
                idCampaing = extras.getString(EXTRA_ID);
            }
            if (extras.containsKey(EXTRA_DESCRIPTION)) {
                bodyText = extras.getString(EXTRA_DESCRIPTION);
            }
            if (extras.containsKey(EXTRA_IMAGE_PATH)) {
                imagePath = extras.getString(EXTRA_IMAGE_PATH);
            }
            if (extras.containsKey(EXTRA_TYPE)) {
                mimeType = extras.getString(EXTRA_TYPE);
            }
            if (extras.containsKey(EXTRA_FROM_INIVTATION)) {
                fromInvitationShopFactor = extras.getBoolean(EXTRA_FROM_INIVTATION);
            } else {
                fromInvitationShopFactor = false;
            }
        }

        // Initialize Variables and Adapters  ------------------------------------------------------

        contactsLV              = (ListView)findViewById(R.id.booksLV);
        // selectedIndex, userVector, selectedVector, sideIndexHeight and mGestureDetector are
        // fields inherited from CustomListIndex.
        selectedIndex           = (TextView)findViewById(R.id.selectedIndex);
        selectedItems           = (ListView)findViewById(R.id.selectdLV);
        selectedContactsTV      = (TextView)findViewById(R.id.selectedContactsTV);
        showSelectItems         = (LinearLayout)findViewById(R.id.show_for_selectLL);
        hideIV                  = (ImageView)findViewById(R.id.hideIV);
        showIV                  = (ImageView)findViewById(R.id.show_selectIV);
        showTV                  = (TextView)findViewById(R.id.showTV);
        searchET                = (EditText)findViewById(R.id.searchET);

        sendBtn = (Button) findViewById(R.id.sendBtn);
        // Sends straight away when the resource flag is on; otherwise validation may be offered
        // first.
        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trySendInvitations(showDialogVerificationSMS);
            }
        });

        Button addContact = (Button) findViewById(R.id.moreBtn);
        addContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty Contact lets the user type a new number; the result comes back through
                // onActivityResult.
                Intent intent = AddContactActivity.createIntent(IndexTableActivity.this, new Contact());
                startActivityForResult(intent, AddContactActivity.REQUEST_ADD_PHONE);
            }
        });

        // Android Item List  ------------------------------------------------------------------------
        userVector = new ArrayList<Contact>();
        // The adapter starts empty and is given the loaded list in onLoadFinished.
        userListAdapter = new UserListAdapter(this, userVector);
        userListAdapter.setCheckedListener(this);
        contactsLV.setAdapter(userListAdapter);

        LinearLayout sideIndex  = (LinearLayout)findViewById(R.id.sideIndex);
        sideIndex.setOnClickListener(onClicked);
        sideIndexHeight         = sideIndex.getHeight();

        mGestureDetector = new GestureDetector(this, new ListIndexGestureListener());

        // Collapses the panel and refreshes the counter; slidingLayout is assigned further down,
        // which works because it is only read when a touch arrives.
        hideIV.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                showTV.setVisibility(View.VISIBLE);
                showSelectItems.setVisibility(View.VISIBLE);
                resetActionBar();

                if (selectedVector.size() > 0) {
                    showSelectItems.setVisibility(View.VISIBLE);
                }

                return true;
            }
        });

        showSelectItems.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                return true;
            }
        });

        // Must exist before the loader starts, because onCreateLoader hands
        // selectedVector.values() to the ContactsLoader.
        selectedVector = new Hashtable<ContactPhone, Contact>();
        selectedVectorInvitation = new Hashtable<Contact, Contact>();
        selectedUserListAdapter = new UserSelectListAdapter(this, selectedVector);
        selectedUserListAdapter.setRemovedListener(this);
        selectedItems.setAdapter(selectedUserListAdapter);

        searchET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Filtering only happens on the Done action; the filter is stored so that a
                // recreated loader reapplies it, and onContentChanged forces a reload.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    filter = searchET.getText().toString();
                    if (contactLoader != null) {
                        contactLoader.setFilter(filter);
                        contactLoader.onContentChanged();
                    }
                }
                // Returning false leaves the default handling of the Done action in place.
                return false;
            }
        });

        slidingLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
        slidingLayout.setPanelSlideListener(onSlideListener());

        // Initialize Titles -----------------------------------------------------------------------
        String title        = getString(R.string.stencil_invitation_title);

        // The back button hides the keyboard before closing, so the keyboard does not stay up over
        // the previous screen.
        ActionBarCustomizationUtil.makeActionBar(title, "", 0, null,
                "", R.drawable.back_big, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Utils.hideKeyboard(v);
                        finish();
                    }
                }, this);

        // Loader ----------------------------------------------------------------------------------
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Keeps the keyboard hidden when returning from the add or select activities.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        resetActionBar();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Rebuilds the side index through the inherited getDisplayListOnChange, only when contacts
        // are loaded.
        if (userVector.size() > 0) {
            getDisplayListOnChange();
        }
    }

    // UserListAdapter.CheckListener
    @Override
    public void notifyChecked(Contact contact) {
        contactsLV.requestFocus();
        Utils.hideKeyboard(searchET);
        // Branches in order: no number opens AddContactActivity; several numbers open the picker,
        // so a contact with several numbers can be added again under another number; otherwise a
        // contact already in the selection only gets a toast; else its only number is added.
        if (!contact.isHasPhoneNumber()) {
            Intent intent = AddContactActivity.createIntent(IndexTableActivity.this, contact);
            startActivityForResult(intent, AddContactActivity.REQUEST_ADD_PHONE);
        } else if (contact.count() > 1) {
            Intent intent = SelectContactPhoneActivity.createIntent(IndexTableActivity.this, contact);
            startActivityForResult(intent, REQUEST_SELECT_PHONE);
        } else if (alreadyAdded(contact)) {
            Toast.makeText(this, contact.getTitle() + " already added", Toast.LENGTH_SHORT).show();
        } else {
            addToSelected(contact.getPhoneList().get(0), contact);
        }
    }

    /**
     * Resets the send label and the banner that onResponse may have turned red, and marks the
     * selection as needing validation again.
     */
    private void addToSelected(ContactPhone phone, Contact contact) {
        sendBtn.setText(R.string.stencil__merchant_send);
        selectedContactsTV.setText(R.string.shopfactor__selected_contacts);
        selectedContactsTV.setBackgroundColor(Color.TRANSPARENT);
        needValidation = true;

        contact.setChecked(true);
        // The key is the phone, so adding the same phone twice replaces its entry and the count
        // does not grow.
        selectedVector.put(phone, contact);

        if (fromInvitationShopFactor) {
            // Keyed by the contact itself, so a contact with several chosen numbers is returned
            // only once in invitation mode.
            selectedVectorInvitation.put(contact, contact);
        }

        selectedUserListAdapter.notifyDataSetChanged();
        resetActionBar();
        userListAdapter.notifyDataSetChanged();
    }

    // UserSelectListAdapter.RemoveListener
    @Override
    public void notifyRemoved(ContactPhone phone, Contact contact) {
        // Removes one number; the contact stays checked while any other of its numbers is still in
        // selectedVector.
        selectedVector.remove(phone);
        selectedUserListAdapter.notifyDataSetChanged();

        if (!selectedVector.containsValue(contact)) {
            contact.setChecked(false);
        }

        // In invitation mode the contact leaves the returned set once none of its numbers remain
        // selected, and is then unchecked.
        if (fromInvitationShopFactor) {
            // check if the contacts are selected in both sources
            if (!selectedVector.containsValue(contact))
                selectedVectorInvitation.remove(contact);
            if (!selectedVectorInvitation.containsValue(contact))
                contact.setChecked(false);
        }

        userListAdapter.notifyDataSetChanged();
        resetActionBar();
    }

    // SelectContactPhoneActivity / AddContactActivity result
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Both child activities must return the extras "contact" and "contactPhone"; cancelled
        // results are ignored.
        if ((requestCode == REQUEST_SELECT_PHONE || requestCode == AddContactActivity.REQUEST_ADD_PHONE) &&
                resultCode == Activity.RESULT_OK) {

            Contact contact = data.getParcelableExtra("contact");
            ContactPhone phone = data.getParcelableExtra("contactPhone");

            // update instance to make sure a ref to it is added, points the same ref is used by other operations
            int index = userVector.indexOf(contact);
            if (index >= 0) {
                contact = userVector.get(index);
            }
            addToSelected(phone, contact);
            // A newly typed number is pushed into the loader's selection and the list is reloaded
            // so that the number shows up.
            if (requestCode == AddContactActivity.REQUEST_ADD_PHONE && contactLoader != null) {
                contactLoader.replaceSelected(selectedVector.values());
                contactLoader.onContentChanged();
            }
        }
    }

    /**
     * Compares contacts, not numbers, so any selected number of the contact counts as already
     * added.
     */
    private boolean alreadyAdded(Contact contact) {
        return selectedVector.containsValue(contact);
    }

    // Loader
    @Override
    public Loader<List<Contact>> onCreateLoader(int id, Bundle args) {
        // Shows a progress dialog for each load; the loader itself is created once and reused on
        // later restarts.
        progress = MyProgressDialogFragment.newInstance("");
        showDialogOnTop(progress);
        if (contactLoader == null) {
            // Gets the live values view of the Hashtable, which reflects later additions and
            // removals.
            contactLoader = new ContactsLoader(this, selectedVector.values());
        }
        contactLoader.setFilter(filter);
        return contactLoader;
    }

    @Override
    public void onLoadFinished(Loader<List<Contact>> loader, List<Contact> data) {
        // Posting defers the dialog dismissal until after this loader callback returns, on the
        // same thread.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (progress != null) {
                    dismissDialogOnTop(progress);
                }
                progress = null;
            }
        });
        // The cast needs the loader to deliver an ArrayList; totalListSize is the inherited count
        // used by the index.
        userVector = (ArrayList<Contact>) data;
        totalListSize = userVector.size();
        userListAdapter.setData(userVector);
        userListAdapter.notifyDataSetChanged();
        if (userVector.size() > 0) {
            getDisplayListOnChange();
        }
    }

    @Override
    public void onLoaderReset(Loader<List<Contact>> loader) {}

    // Functions
    private void resetActionBar() {
        // Counts selected numbers, not contacts; a contact with two chosen numbers counts twice.
        showTV.setText(getString(R.string.shopfactor__share_contacts, selectedVector.size()));

        // INVISIBLE rather than GONE keeps the button's space in the layout when nothing is
        // selected.
        if (selectedVector.size() > 0)
            sendBtn.setVisibility(View.VISIBLE);
        else
            sendBtn.setVisibility(View.INVISIBLE);

    }

    private void trySendInvitations(boolean sendAnyway) {
        // Builds a ';'-joined list of numbers for the SMS address and a plain list for the result;
        // for example, numbers 111 and 222 give "111;222;".
        StringBuilder sb = new StringBuilder();
        ArrayList<String> phoneList = new ArrayList<String>();
        for (ContactPhone c : selectedVector.keySet()) {
            sb.append(c.phoneNumber).append(";");
            phoneList.add(c.phoneNumber);
            if (c.phoneType != Phone.TYPE_MOBILE) {
            }
        }

        // The verify dialog appears only for a direct button press with a fresh selection; its two
        // buttons lead to onPositiveClick or onNegativeClick.
        if (!sendAnyway && needValidation) {
            BaseDialogFragment dialog = MyAlertDialogFragment.newInstance(
                    ALERT_INVITATION,
                    MyAlertDialogFragment.ARG_DIALOG_ALERT,
                    getString(R.string.shopfactor__share_verify_title),
                    getString(R.string.shopfactor__share_verify_message),
                    getString(R.string.shopfactor__share_verify),
                    getString(R.string.shopfactor__share_send_anyway),
                    null);
            showDialogOnTop(dialog);
        } else {
            if (fromInvitationShopFactor)
                sendInvitationsShopFactor();
            else
                sendInvitations(phoneList, sb);
        }
    }

    /**
     * Returns one entry per contact in selectedVectorInvitation under EXTRA_CONTACTS and closes
     * the screen; no SMS is sent.
     */
    private void sendInvitationsShopFactor() {
        ArrayList<Contact> phoneList = new ArrayList<Contact>();
        for (Contact c : selectedVectorInvitation.keySet()) {
            phoneList.add(c);
        }

        Bundle bundle = new Bundle();
        bundle.putSerializable(EXTRA_CONTACTS, phoneList);
        Intent returnIntent = new Intent();
        returnIntent.putExtras(bundle);
        setResult(RESULT_OK, returnIntent);

        finish();
    }

    @Override
    public void onPositiveClick(int id) {
        switch (id) {
            case ALERT_INVITATION:
                // Uses the SIM country ISO code so the server can read numbers without a country
                // prefix; MessengerTask replies through onResponse.
                TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                String countryCode = tm.getSimCountryIso();
                CheckPhoneNumberRequest checkPhoneNumberReques = new CheckPhoneNumberRequest();
                checkPhoneNumberReques.countryCode = countryCode;
                for (ContactPhone c : selectedVector.keySet()) {
                    checkPhoneNumberReques.phNumbers.add(c.phoneNumber);
                }
                // "CheckPhoneNumber" is the message type sent along with the JSON request body.
                MessengerTask.execute(this,this,gson.toJson(checkPhoneNumberReques),"CheckPhoneNumber");
                break;
        }

    }

    @Override
    public void onNegativeClick(int id) {
        // The "send anyway" path; passing true stops trySendInvitations from showing the dialog
        // again.
        if (fromInvitationShopFactor)
            sendInvitationsShopFactor();
        else
            trySendInvitations(true);
    }

    @Override
    public void onHelpClick(int id) {

    }

    private void sendInvitations(ArrayList<String> phoneList, StringBuilder sb) {
        Intent smsIntent;

        // From API 19 the intent goes to the user's default SMS app when one is set; with none, no
        // package is set and the system resolves the intent.
        if (Build.VERSION.SDK_INT >= 19) {
            String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(this);
            smsIntent = new Intent(Intent.ACTION_SEND);
            if (defaultSmsPackageName != null)
                smsIntent.setPackage(defaultSmsPackageName);
        }
        else {
            smsIntent = new Intent(Intent.ACTION_SEND);
            smsIntent.setPackage("com.android.mms");
        }

        // Drops the trailing ';', so "111;222;" becomes "111;222"; this needs at least one
        // selected number, which a visible send button ensures.
        smsIntent.putExtra("address", sb.toString().substring(0, sb.length() - 1));
        // The text is put under both EXTRA_TEXT and "sms_body", so apps reading either key can
        // pick it up.
        smsIntent.putExtra(Intent.EXTRA_TEXT, bodyText);
        smsIntent.putExtra("sms_body", bodyText);
        smsIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        smsIntent.setType(mimeType);

        // A null path, a missing file or an I/O failure leaves the intent without an attachment,
        // and the SMS still starts.
        String pathImage = getPathImageSend();
        if (pathImage != null) {
            try {
                File file = new File(pathImage);
                if (file.exists()) {
                    // Strips those suffixes and writes a sibling file, so ".../image_4.pnglf"
                    // becomes ".../image_4.jpg"; the bitmap is re-encoded as PNG at quality 100.
                    String fileName = file.getName().replace(".pnglf", "").replace(".jpglf", "");
                    String pathFile = file.getParent();
                    Bitmap bmp = BitmapFactory.decodeFile(pathImage);
                    File convertedImage = new File(pathFile + "/" + fileName + ".jpg");
                    FileOutputStream outStream = new FileOutputStream(convertedImage);
                    // Closing in finally releases the stream even when compress or flush throws.
                    try {
                        bmp.compress(Bitmap.CompressFormat.PNG, 100, outStream);
                        outStream.flush();
                    } finally {
                        outStream.close();
                    }
                    if (convertedImage.exists()) {
                        // From API 23 the file is shared as a content URI through the app's
                        // FileProvider authority; older versions use a plain file URI.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            Uri uriToImage = FileProvider.getUriForFile(this,
                                    getString(R.string.FILE_PROVIDER_AUTHORITY), convertedImage);
                            smsIntent.putExtra(Intent.EXTRA_STREAM, uriToImage);
                        } else {
                            smsIntent.putExtra(Intent.EXTRA_STREAM,
                                    Uri.fromFile(convertedImage));
                        }
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // allow file:// URIs to be passed on N and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                m.invoke(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The read grant lets the receiving SMS app open the attached content URI.
        smsIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // The activity is not finished here; the result below is set for when it does close.
        startActivity(smsIntent);

        Bundle bundle = new Bundle();
        bundle.putString("sms_body", bodyText);
        // The returned address keeps its trailing ';', unlike the one in the SMS intent.
        bundle.putString("address", sb.toString());
        bundle.putSerializable(EXTRA_CONTACTS, phoneList);

        Intent returnIntent = new Intent();
        returnIntent.putExtras(bundle);
        setResult(RESULT_OK, returnIntent);
    }

    /**
     * Variant of sendInvitations: the PNG goes to the public Pictures folder, the intent is
     * rebuilt through ShareCompat with the resolver's MIME type, and the activity finishes after
     * sending.
     */
    private void sendInvitationsNew(ArrayList<String> phoneList, StringBuilder sb) {
        Intent smsIntent;

        String defaultSmsPackageName;

        if (Build.VERSION.SDK_INT >= 19) {
            defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(this);
        } else {
            // Below API 19 a fixed messaging package is used; from 19 the result can be null, in
            // which case setPackage is skipped.
            defaultSmsPackageName = "com.android.mms";
        }

        smsIntent           = new Intent(Intent.ACTION_SEND);
        smsIntent.setType(mimeType);

        String pathImage = getPathImageSend();
        if (pathImage != null) {
            try {
                File file = new File(pathImage);
                if (file.exists()) {
                    String fileName = file.getName().replace(".pnglf", "").replace(".jpglf", "");
                    String pathFile = file.getParent();
                    Bitmap bmp = BitmapFactory.decodeFile(pathImage);
                    File convertedImage = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),  fileName + ".png");
                    FileOutputStream outStream = new FileOutputStream(convertedImage);
                    try {
                        bmp.compress(Bitmap.CompressFormat.PNG, 100, outStream);
                        outStream.flush();
                    } finally {
                        outStream.close();
                    }

                    // Replacing smsIntent here drops the earlier type, so the package and text
                    // extras are added only afterwards.
                    Uri uriToImage = FileProvider.getUriForFile(this, getString(R.string.FILE_PROVIDER_AUTHORITY), convertedImage);
                    smsIntent = ShareCompat.IntentBuilder.from(this)
                            .setType(getContentResolver().getType(uriToImage))
                            .setStream(uriToImage)
                            .getIntent();

                    smsIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    if (convertedImage.exists()) {
                        // Grants the SMS package read access to the file URI, which then
                        // overwrites the content URI in EXTRA_STREAM.
                        grantUriPermission(defaultSmsPackageName, Uri.fromFile(convertedImage), Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        smsIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(convertedImage));
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }


        if (defaultSmsPackageName != null) {
            smsIntent.setPackage(defaultSmsPackageName);
        }

        smsIntent.putExtra("address", sb.toString().substring(0, sb.length() - 1));
        smsIntent.putExtra(Intent.EXTRA_TEXT, bodyText);
        smsIntent.putExtra("sms_body", bodyText);
        smsIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        startActivity(smsIntent);

        Bundle bundle = new Bundle();
        bundle.putString("sms_body", bodyText);
        bundle.putString("address", sb.toString());
        bundle.putSerializable(EXTRA_CONTACTS, phoneList);

        Intent returnIntent = new Intent();
        returnIntent.putExtras(bundle);
        setResult(RESULT_OK, returnIntent);

        finish();
    }

    /**
     * With campaigns on, the image is "SMS-" plus the campaign id, e.g. id 42 gives "SMS-42.png";
     * otherwise a fixed name from resources. May return null.
     */
    private String getPathImageSend() {
        String nameFile;
        if (hasCampaign) {
            nameFile = "SMS-" + idCampaing + ".png";
        } else {
            nameFile = application.getString(R.string.STENCIL_IMAGE_SEND);
        }

        String configFeedPrefix = application.getString(R.string.FEED_PREFIX);
        // The image is looked up under the brand feed, whose id comes from the configured prefix
        // plus "_Brand".
        String brandFeedId = FeedUtil.name2Id(configFeedPrefix + "_Brand");

        return commonsService.getImagePath(brandFeedId, nameFile);
    }

    @Override
    public void onDialogShow(DialogFragment dialog) {
        showDialogOnTop(dialog);
    }

    @Override
    public void onDialogDismis(DialogFragment dialog) {
        dismissDialogOnTop(dialog);
    }

    @Override
    public void onResponse(String messageType, String msg) {
        // Writes each number's type into the matching selected ContactPhone, then sends only if
        // every returned number is a mobile; a null response leaves allValid true.
        CheckPhoneNumberResponse response = gson.fromJson(msg, CheckPhoneNumberResponse.class);
        boolean allValid = true;
        List<ContactPhone> selectedPhones = new ArrayList<>(selectedVector.keySet());
        if (response != null) {
            for (String phone : response.phNumbers.keySet()) {
                // Finds the selected entry by ContactPhone equality with a phone built from the
                // number alone.
                ContactPhone cp = selectedPhones.get(selectedPhones.indexOf(new ContactPhone(phone)));
                cp.validation = response.phNumbers.get(phone);
                // Case-insensitive: for {"111":"Mobile","222":"landline"}, allValid goes true,
                // then false.
                allValid &= cp.validation.toLowerCase().equals("mobile");
            }
        }
        if (allValid) {
            sendBtn.setText(R.string.stencil__merchant_send);
            trySendInvitations(true);
        } else {
            // On failure the panel opens with a red banner, and the button now reads "send
            // anyway", which sends without the dialog because needValidation is cleared below.
            sendBtn.setText(R.string.shopfactor__share_send_anyway);
            slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
            selectedContactsTV.setText(R.string.shopfactor__incompatible_sms);
            selectedContactsTV.setBackgroundColor(Color.argb(255, 223, 95, 95));
        }
        // Redraws the selected list after the validation values were stored on the shared
        // ContactPhone keys.
        selectedUserListAdapter.notifyDataSetChanged();
        needValidation = false;
    }

    @Override
    public void onError(String messageType, Exception e) {

    }
    /**
     * Drives the side index during a drag by tracking the finger position in the inherited fields.
     */
    private class ListIndexGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Scroll distances are reported as previous minus current, so subtracting them follows
            // the finger; items are shown only while both coordinates stay non-negative.
            sideIndexX = sideIndexX - distanceX;
            sideIndexY = sideIndexY - distanceY;
            if (sideIndexX >= 0 && sideIndexY >= 0) {
                displayListItem();
            }
            return super.onScroll(e1, e2, distanceX, distanceY);
        }
    }
}
