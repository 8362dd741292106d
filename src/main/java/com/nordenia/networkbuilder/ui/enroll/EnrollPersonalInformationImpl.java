/*
 * onViewCreated binds every field and sets the member type, so it must run before the other
 * methods, which all read those references. setData copies an EnrollPojo's consultant into the
 * fields. getData goes the other way through getSubmitEnroll, filling the same held EnrollPojo and
 * sharing its consultant with validateEnrollee. The zip helpers clear or fill the city and state
 * for each zip, and fillAddress copies the shipping address down when the mailing one is empty.
 */
package com.nordenia.networkbuilder.ui.enroll;

import android.content.res.Resources;
import android.view.View;

import com.google.gson.Gson;
import com.nordenia.networkbuilder.core.cashcarry.entity.EnrollPojo;
import com.nordenia.networkbuilder.core.common.entity.Address;
import com.nordenia.networkbuilder.core.common.entity.Consumer;
import com.nordenia.networkbuilder.core.enroll.EnrollPersonalInformationInterface;
import com.nordenia.networkbuilder.core.enroll.entity.Lead;
import com.nordenia.networkbuilder.core.enroll.entity.Signatures;
import com.nordenia.networkbuilder.core.enroll.entity.SubmitEnroll;
import com.nordenia.partyplanning.core.enroll.entity.ZipBlock;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;
import com.nordenia.stencil.lib.ui.widget.validator.EmailValidator;
import com.nordenia.stencil.lib.ui.widget.validator.EmptyValidator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The enrollee's form of the enrollment's personal step: name, contact, sponsor, password (for a
 * Promoter), shipping address and mailing address. The mailing address defaults to the shipping
 * one when left empty.
 */
public class EnrollPersonalInformationImpl implements EnrollPersonalInformationInterface {

    private final Gson gson = new Gson();
    /**
     * The held order data; setData replaces it, and getData fills and returns this same instance.
     */
    private EnrollPojo data = new EnrollPojo();
    /**
     * Decides both the password fields' visibility and whether getSubmitEnroll stores a password.
     */
    private String memberType;

    private PopupEditText firstName, lastName, email, phone, password, passwordConfirm, sponsor;
    private PopupEditText shipAddress1, shipAddress2, shipCity, shipState, shipZip;
    /**
     * The mailing address has no second line; getSubmitEnroll writes an empty Address2 for it.
     */
    private PopupEditText mailAddress1, mailCity, mailState, mailZip;

    @Override
    public void onViewCreated(View view, String memberType, boolean isFromVTO) {
        this.memberType = memberType;
        firstName = field(view, R.id.networkbuilder__enroll_first_name);
        lastName = field(view, R.id.networkbuilder__enroll_last_name);
        email = field(view, R.id.networkbuilder__enroll_email);
        phone = field(view, R.id.networkbuilder__enroll_phone);
        password = field(view, R.id.networkbuilder__enroll_password);
        passwordConfirm = field(view, R.id.networkbuilder__enroll_password_confirm);
        sponsor = field(view, R.id.networkbuilder__enroll_sponsor);
        shipAddress1 = field(view, R.id.networkbuilder__enroll_ship_address1);
        shipAddress2 = field(view, R.id.networkbuilder__enroll_ship_address2);
        shipCity = field(view, R.id.networkbuilder__enroll_ship_city);
        shipState = field(view, R.id.networkbuilder__enroll_ship_state);
        shipZip = field(view, R.id.networkbuilder__enroll_ship_zip);
        mailAddress1 = field(view, R.id.networkbuilder__enroll_mail_address1);
        mailCity = field(view, R.id.networkbuilder__enroll_mail_city);
        mailState = field(view, R.id.networkbuilder__enroll_mail_state);
        mailZip = field(view, R.id.networkbuilder__enroll_mail_zip);

        Resources res = view.getResources();
        // Only the names, the email and the shipping address get validators; phone, sponsor,
        // password and the mailing fields get none here.
        firstName.setValidator(new EmptyValidator(res, R.string.stencil__enroll_first_name_required));
        lastName.setValidator(new EmptyValidator(res, R.string.stencil__enroll_last_name_required));
        email.setValidator(new EmailValidator(res, R.string.stencil__authenticator_email_required,
                R.string.stencil__authenticator_email_invalid));
        shipAddress1.setValidator(new EmptyValidator(res, R.string.stencil__enroll_address_required));
        shipCity.setValidator(new EmptyValidator(res, R.string.stencil__enroll_city_required));
        shipState.setValidator(new EmptyValidator(res, R.string.stencil__enroll_state_required));
        shipZip.setValidator(new EmptyValidator(res, R.string.stencil__enroll_zip_required));

        // Only a Promoter gets a password for the back office.
        int passwordVisibility = "Promoter".equals(memberType) ? View.VISIBLE : View.GONE;
        password.setVisibility(passwordVisibility);
        passwordConfirm.setVisibility(passwordVisibility);
    }

    private static PopupEditText field(View view, int id) {
        return (PopupEditText) view.findViewById(id);
    }

    private static String text(PopupEditText field) {
        // Trimmed text, so a field holding only spaces counts as empty in every check here.
        return field.getText().toString().trim();
    }

    @Override
    public EnrollPojo setData(EnrollPojo enrollPojo) {
        // The returned holder becomes the held data, and its submitEnroll is what the fields then
        // show.
        data = EnrollPojo.ensureNotNull(enrollPojo);
        setData(data.submitEnroll);
        return data;
    }

    @Override
    public void setData(SubmitEnroll submitEnroll) {
        // A missing consultant leaves every field as it was.
        Consumer c = submitEnroll.Consultant;
        if (c == null) {
            return;
        }
        firstName.setText(c.FirstName);
        lastName.setText(c.LastName);
        email.setText(c.Email);
        phone.setText(c.Phone);
        // A null sponsor keeps whatever sponsor is already typed.
        if (c.SponsorID != null) {
            sponsor.setText(c.SponsorID);
        }
        // Each address is filled only when present, so a missing one keeps the current text.
        if (c.ShipAddress != null) {
            fillShipAddress(c.ShipAddress);
        }
        if (c.MailAddress != null) {
            fillMailAddress(c.MailAddress);
        }
    }

    @Override
    public boolean hasValidPassword() {
        // For example, "abc" and " abc " match after trimming, while an empty password fails even
        // when both fields are empty.
        return text(password).length() > 0 && text(password).equals(text(passwordConfirm));
    }

    @Override
    public EnrollPojo getData() {
        EnrollPojo.ensureNotNull(data);
        getSubmitEnroll(data.submitEnroll);
        // validateEnrollee now refers to the same Consumer object, so later edits through either
        // one show in both.
        data.validateEnrollee.Consultant = data.submitEnroll.Consultant;
        return data;
    }

    @Override
    public SubmitEnroll getSubmitEnroll(SubmitEnroll submitEnroll) {
        // Created on first use; later calls overwrite the fields of the same object.
        if (submitEnroll.Consultant == null) {
            submitEnroll.Consultant = new Consumer();
        }
        Consumer c = submitEnroll.Consultant;
        c.FirstName = text(firstName);
        c.LastName = text(lastName);
        c.Email = text(email);
        c.Phone = text(phone);
        c.MemberType = memberType;
        // An empty sponsor field is stored as null rather than as an empty string.
        c.SponsorID = text(sponsor).isEmpty() ? null : text(sponsor);
        // For other member types, any Password already on the consultant is kept.
        if ("Promoter".equals(memberType)) {
            c.Password = text(password);
        }
        // Only makes sure a Signatures holder exists; no images are set here.
        if (c.Signatures == null) {
            c.Signatures = new Signatures();
        }
        // address reuses an existing Address object, so any fields it does not set survive.
        c.ShipAddress = address(c.ShipAddress, Address.SHIP_ADDRESS_ID, text(shipAddress1), text(shipAddress2),
                text(shipCity), text(shipState), text(shipZip));
        c.MailAddress = address(c.MailAddress, "MailAddress", text(mailAddress1), "",
                text(mailCity), text(mailState), text(mailZip));
        // Billing shares the mailing Address object, so changing one changes both.
        c.BillAddress = c.MailAddress;
        return submitEnroll;
    }

    /**
     * Sets the id and the five address fields on a, or on a new Address when a is null.
     */
    private static Address address(Address a, String id, String address1, String address2, String city, String state, String zip) {
        if (a == null) {
            a = new Address();
        }
        a.Id = id;
        a.Address1 = address1;
        a.Address2 = address2;
        a.City = city;
        a.State = state;
        a.Zip = zip;
        return a;
    }

    @Override
    public JSONObject getEnrollJson() throws JSONException {
        // Goes through getData, so the held data is refreshed from the fields first; Gson's output
        // is then reparsed into an org.json object.
        return new JSONObject(gson.toJson(getData().submitEnroll));
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // A shipping zip left with no mailing address yet is offered as the mailing zip too.
        if (!hasFocus && view == shipZip && text(mailZip).isEmpty()) {
            // Copies only the zip; the mailing city and state are left as they are.
            mailZip.setText(text(shipZip));
        }
    }

    @Override
    public void setLeadData(Lead lead) {
        // Only the name fields change; contact and address fields are kept.
        firstName.setText(lead.FirstName);
        lastName.setText(lead.LastName);
    }

    @Override
    public void fillShipAddress(Address address) {
        shipAddress1.setText(address.Address1);
        shipAddress2.setText(address.Address2);
        shipCity.setText(address.City);
        shipState.setText(address.State);
        shipZip.setText(address.Zip);
    }

    @Override
    public void fillMailAddress(Address address) {
        mailAddress1.setText(address.Address1);
        mailCity.setText(address.City);
        mailState.setText(address.State);
        mailZip.setText(address.Zip);
    }

    @Override
    public void clearFields() {
        // Sponsor is not in this list and keeps its text; the cities, states and zips are cleared
        // by the two zip helpers below.
        for (PopupEditText f : new PopupEditText[]{firstName, lastName, email, phone, password, passwordConfirm,
                shipAddress1, shipAddress2, mailAddress1}) {
            f.setText("");
        }
        clearShippingZip();
        clearMailingZip();
    }

    @Override
    public String getSponsorId() {
        return text(sponsor);
    }

    @Override
    public void clearMailingZip() {
        // Clearing the zip also clears the city and state that belong to it.
        mailZip.setText("");
        mailCity.setText("");
        mailState.setText("");
    }

    @Override
    public void setMailingZipBlockData(ZipBlock mailingZipData) {
        // Only the city and state are filled; the zip stays as typed.
        mailCity.setText(mailingZipData.City);
        mailState.setText(mailingZipData.State);
    }

    @Override
    public String getMailingZip() {
        return text(mailZip);
    }

    @Override
    public void clearShippingZip() {
        shipZip.setText("");
        shipCity.setText("");
        shipState.setText("");
    }

    @Override
    public void setShippingZipBlockData(ZipBlock shippingZipBlockData) {
        // Same as the mailing case: the typed shipping zip is left untouched.
        shipCity.setText(shippingZipBlockData.City);
        shipState.setText(shippingZipBlockData.State);
    }

    @Override
    public String getShippingZip() {
        return text(shipZip);
    }

    /** A mailing address left empty is taken to be the shipping address. */
    @Override
    public void fillAddress() {
        // Decided by the first line alone; a mailing zip typed without a first line is still
        // overwritten by the shipping zip. The shipping second line is not copied, since the
        // mailing address has none.
        if (text(mailAddress1).isEmpty()) {
            mailAddress1.setText(text(shipAddress1));
            mailCity.setText(text(shipCity));
            mailState.setText(text(shipState));
            mailZip.setText(text(shipZip));
        }
    }
}
