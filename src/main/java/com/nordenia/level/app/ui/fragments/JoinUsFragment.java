/*
 * Lets a new customer or promoter enroll under a sponsor. Two tabs pick the member type, kept in
 * currantTab and passed to the injected enrollPromoterInformationInterface, which rebinds the form
 * to the view on each change. The enroll buttons stay disabled until onSponsorChange or a
 * PPFindMember reply resolves a sponsor. onClick validates the form and onRegisterForEnroll sends
 * PPSubmitEnroll. When the success dialog is confirmed, onPositiveClick either logs the customer
 * in anonymously or, for a promoter, sets a wizard flag and runs LogoutTask.
 */
package com.nordenia.level.app.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.api.ProfileService;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.level.R;
import com.nordenia.level.app.authenticator.LoginAnonymous;
import com.nordenia.level.app.entity.FindMemberResponse;
import com.nordenia.level.app.impl.EnrollPromoterInfoInterfaceImpl;
import com.nordenia.level.app.interfaces.EnrollPromoterInformationInterface;
import com.nordenia.level.app.ui.LoginActivity;
import com.nordenia.networkbuilder.core.enroll.entity.SubmitEnroll;
import com.nordenia.networkbuilder.ui.tasks.MessengerTask;
import com.nordenia.networkbuilder.ui.tasks.TaskListener;
import com.nordenia.shopfactor.data.AnonymousUserInfo;
import com.nordenia.stencil.lib.ui.authenticator.AnonymousSignupOrLoginTask;
import com.nordenia.stencil.lib.ui.authenticator.UserDataUtil;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.fragment.MyProgressDialogFragment;
import com.nordenia.stencil.lib.ui.resource.htmlviewer.ViewerActivity;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.Utils;
import com.nordenia.stencil.lib.ui.util.ValidatorUtils;

import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class JoinUsFragment extends BaseFragment implements View.OnClickListener, TaskListener,
		AnonymousSignupOrLoginTask.DialogListener, EnrollPromoterInfoInterfaceImpl.OnSponsorChangeListener,
		MyAlertDialogFragment.MyAlertDialogFragmentListener
{
    /**
     * Request id for every error dialog here; onPositiveClick acts only on id 3, so confirming one
     * of these errors does nothing there.
     */
    protected static final int ALERT_ERROR = 200;

    @Inject
    protected MobileLibraryManager mobileLibraryManager;

    /**
     * Set in onRegisterForEnroll and read in onPositiveClick after a successful reply; it holds
     * the request that was sent, not the server's answer.
     */
    private SubmitEnroll submitEnrollRequest;

    /**
     * Holds the current tab id, "Customer" or "Promoter"; onPositiveClick uses it to choose
     * between login and logout.
     */
    private String currantTab;


    /**
     * Both buttons are enabled and disabled together, and only once a sponsor is resolved.
     */
    Button btnBecomePromoter;
    Button btnBecomeCustomer;

    private LinearLayout mContainerPromoter;
    private LinearLayout mContainerCustomer;

    private CheckBox acceptCondition;
    private TextView acceptConditionText;
    /**
     * Owns the enrollment form fields and the sponsor state; it is bound again to the view
     * whenever the tab changes.
     */
    @Inject
    private EnrollPromoterInformationInterface enrollPromoterInformationInterface;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment

        return inflater.inflate(R.layout.stencil__fragment_join_us, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        ValidatorUtils.getAllPopupEditTextFromView(view);
        ActionBarCustomizationUtil.makeActionBar(getString(R.string.stencil__item_join_us), "", 0, null, getActivity());
        // Binds the form as Customer up front because Customer is the first tab and the tab
        // listener is not yet set when that tab becomes current.
        enrollPromoterInformationInterface.onViewCreated(view, "Customer");
        enrollPromoterInformationInterface.setOnSponsorChangeListener(this);

        // Matches the initial binding above, so onPositiveClick has a valid tab even if the user
        // never switches tabs.
        currantTab = "Customer";

        btnBecomePromoter = (Button) view.findViewById(R.id.btn_login_promoters);
        btnBecomePromoter.setOnClickListener(this);

        btnBecomeCustomer = (Button) view.findViewById(R.id.btn_login_customers);
        btnBecomeCustomer.setOnClickListener(this);

        this.mContainerPromoter = (LinearLayout) view.findViewById(R.id.container_promoter);
        this.mContainerCustomer = (LinearLayout) view.findViewById(R.id.container_customer);

        TabHost host = (TabHost)view.findViewById(R.id.tabHost);
        // A TabHost found by id must be set up before addTab, or adding tabs fails.
        host.setup();

        //Tab 1
        TabHost.TabSpec spec = host.newTabSpec("Customer");
        // Tab ids are fixed, not the localized titles, as the listener below compares them with
        // "Customer".
        spec.setContent(R.id.container_customer);
        spec.setIndicator(getTabIndicator(host.getContext(), getString(R.string.level_join_us_customer)));
        host.addTab(spec);

        //Tab 2
        spec = host.newTabSpec("Promoter");
        spec.setContent(R.id.container_promoter);
        spec.setIndicator(getTabIndicator(host.getContext(),getString(R.string.level_join_us_promoter)));
        host.addTab(spec);
        // Set after both tabs are added, so the automatic selection of the first tab does not
        // reach this listener.
        host.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(final String tabId) {
                currantTab = tabId;
                // Any tab id other than "Customer" binds the form as Promoter.
                if(tabId.equals("Customer")){
                    enrollPromoterInformationInterface.onViewCreated(getView(), "Customer");
                } else {
                    enrollPromoterInformationInterface.onViewCreated(getView(), "Promoter");
                }
            }
        });

        acceptCondition = (CheckBox) view.findViewById(R.id.stencil__check_accept_condition);
        acceptConditionText = (TextView) view.findViewById(R.id.stencil__txt_accept_condition);
        // Copies only the plain characters of the resource text, so this span is the only styling
        // left on it.
        SpannableStringBuilder ssb = new SpannableStringBuilder(acceptConditionText.getText().toString ());

        // Makes part of the acceptance text open the bundled policies HTML page in ViewerActivity.
        ClickableSpan clickableSpan = new ClickableSpan()
        {
            @Override
            public void onClick(View view)
            {
                Intent intent = new Intent(getActivity(), ViewerActivity.class);
                Uri path = Uri.parse("file:///android_asset/policies_and_procedures.html");
                intent.setData(path);
                startActivity(intent);
            }

            public void updateDrawState(TextPaint ds) // override updateDrawState
            {
                super.updateDrawState(ds);
                // Draws the link in the app's blue with no underline, in place of the default link
                // style.
                int color = ContextCompat.getColor(getActivity(), R.color.stencil__blue);
                ds.setColor(color);
                ds.setUnderlineText(false); // set to false to remove underline
            }
        };
        // The link span's offsets are fixed per language; any other language gets the text without
        // a link.
        String language = Locale.getDefault().getLanguage().toUpperCase();
        if (language.equals("EN"))
        {
            // The offsets are tied to this language's translation of the string; if that text
            // changes, they must change with it, because setSpan throws when an offset is past the
            // end.
            ssb.setSpan(clickableSpan, 51, 73, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        else if (language.equals("FR"))
        {
            ssb.setSpan (clickableSpan, 25, 49, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        else if (language.equals("ES"))
        {
            ssb.setSpan(clickableSpan, 40, 67, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        acceptConditionText.setText(ssb);
        // LinkMovementMethod is what routes taps to the ClickableSpan; the transparent highlight
        // hides the press highlight.
        acceptConditionText.setMovementMethod(LinkMovementMethod.getInstance());
        acceptConditionText.setHighlightColor(Color.TRANSPARENT);
        acceptConditionText.requestFocus();

        // Stay disabled until onSponsorChange sees resolved sponsor text or a PPFindMember reply
        // returns a member.
        btnBecomeCustomer.setEnabled(false);
        btnBecomePromoter.setEnabled(false);
    }
    /**
     * Inflates the tab_layout indicator with no parent, so its root layout params are not applied,
     * and sets the tab title.
     */
    private View getTabIndicator(Context context, String title) {
        View view = LayoutInflater.from(context).inflate(R.layout.tab_layout, null);
        TextView tv = (TextView) view.findViewById(R.id.textView);
        tv.setText(title);
        return view;
    }

    @Override
    public void onClick(View view)
    {
        // Checks run in order: check(true), matching passwords, then, for the promoter button
        // only, PIN and accepted conditions. The first failing check after check(true) shows its
        // own error dialog; a false check(true) shows nothing here.
        if(check(true))
            if (enrollPromoterInformationInterface.validatePasswords())
            {
                // The customer button skips the PIN and conditions checks.
                if (view == btnBecomeCustomer)
                {
                    onRegisterForEnroll();
                }
                else if(enrollPromoterInformationInterface.validatePin())
                {
                    if (acceptCondition.isChecked())
                    {
                        onRegisterForEnroll();
                    }
                    else
                    {
                        String title = getString(R.string.stencil__dialog_Error);
                        String message = getString(R.string.stencil__became_promoter_agree_error);
                        DialogFragment alert = MyAlertDialogFragment.newInstance(ALERT_ERROR, MyAlertDialogFragment.ARG_DIALOG_ERROR, title, message, getString(android.R.string.ok), null, null);
                        showDialogOnTop(alert);
                    }
                }else{
                    String title = getString(R.string.stencil__dialog_Error);
                    String message = getString(R.string.stencil__enroll_pin_match_required);
                    DialogFragment alert = MyAlertDialogFragment.newInstance(ALERT_ERROR, MyAlertDialogFragment.ARG_DIALOG_ERROR, title, message, getString(android.R.string.ok), null, null);
                    showDialogOnTop(alert);
                }
            }
            else
            {
                String title = getString(R.string.stencil__dialog_Error);
                String message = getString(R.string.stencil__became_promoter_password_match_required);
                DialogFragment alert = MyAlertDialogFragment.newInstance(ALERT_ERROR, MyAlertDialogFragment.ARG_DIALOG_ERROR, title, message, getString(android.R.string.ok), null, null);
                showDialogOnTop(alert);
            }
    }

    private void onRegisterForEnroll()
    {
        // submitEnroll and submitEnrollRequest are the same object, so the corporate id set below
        // is part of the JSON that gets sent.
        SubmitEnroll submitEnroll = enrollPromoterInformationInterface.getSubmitEnroll();
        this.submitEnrollRequest = submitEnroll;
        submitEnrollRequest.Consultant.CorporateID = Utils.getCurrentMemberId(getActivity(), mobileLibraryManager);
        String jsonUserInfo = gson.toJson(submitEnroll);
        // The reply comes back to onResponse with message type "PPSubmitEnroll".
        MessengerTask.execute(getActivity(), this, jsonUserInfo, "PPSubmitEnroll");
    }

    /**
     * Called with the newly enrolled user name and password; marks the session as anonymous, then
     * runs the LoginAnonymous future on a new single-thread executor.
     */
    private void doLoginWithAttrs(String attr, String value)
    {
        UserDataUtil dataUtil = new UserDataUtil(getContext());
        dataUtil.setAnAnonimousSession();
        final Executor executor = Executors.newSingleThreadExecutor();

        executor.execute(new LoginAnonymous(getActivity(), this, attr, value).future());
    }

    @Override
    public void onDialogShow(DialogFragment dialog)
    {
        showDialogOnTop(dialog);
    }

    @Override
    public void onDialogDismis(DialogFragment dialog)
    {
        dismissDialogOnTop(dialog);
    }

    /**
     * Dispatches on the message type; types other than PPFindMember and PPSubmitEnroll are
     * ignored.
     */
    @Override
    public void onResponse(String messageType, String msg)
    {

        if (messageType.equals("PPFindMember"))
        {
            FindMemberResponse findMemberResponse = gson.fromJson(msg, FindMemberResponse.class);
            // A non-empty error message is shown as is; otherwise a returned member enables the
            // buttons and becomes the sponsor.
            if(findMemberResponse.Error != null && !findMemberResponse.Error.Message.isEmpty()){
                DialogFragment alert = MyAlertDialogFragment.newInstance(ALERT_ERROR, MyAlertDialogFragment.ARG_DIALOG_ERROR, null, findMemberResponse.Error.Message, getString(R.string.accept), null, null);
                showDialogOnTop(alert);
            } else if(findMemberResponse.Member != null){
                btnBecomeCustomer.setEnabled(true);
                btnBecomePromoter.setEnabled(true);
                // Builds text such as "First Last (user)"; the "(" makes a later onSponsorChange
                // with this text enable the buttons without another lookup.
                String sponsorName = findMemberResponse.Member.getFirstName()+" "+findMemberResponse.Member.getLastName()+" ("+findMemberResponse.Member.getUserName()+")";
                enrollPromoterInformationInterface.setSponsor(sponsorName);
                enrollPromoterInformationInterface.setSponsorId(findMemberResponse.Member.getMemberId());
            }
        }
        else if (messageType.equals("PPSubmitEnroll"))
        {
            SubmitEnroll submitEnroll = gson.fromJson(msg, SubmitEnroll.class);
            // Either a consultant response message or a non-empty transaction message counts as
            // failure; the consultant message wins when both are set.
            if((submitEnroll.TransactionStatus!=null && !submitEnroll.TransactionStatus.Message.isEmpty()) || (submitEnroll.Consultant != null && submitEnroll.Consultant.ResponseStatus.Message != null)){
                String message;

                if(submitEnroll.Consultant != null && submitEnroll.Consultant.ResponseStatus.Message != null){
                    message = submitEnroll.Consultant.ResponseStatus.Message;
                    DialogFragment alert = MyAlertDialogFragment.newInstance(this, ALERT_ERROR, MyAlertDialogFragment.ARG_DIALOG_ERROR, null, message, getString(R.string.accept), null, null);
                    showDialogOnTop(alert);
                } else if(submitEnroll.TransactionStatus != null && !submitEnroll.TransactionStatus.Message.isEmpty()){
                    message = submitEnroll.TransactionStatus.Message;
                    DialogFragment alert = MyAlertDialogFragment.newInstance(this, ALERT_ERROR, MyAlertDialogFragment.ARG_DIALOG_ERROR, null, message, getString(R.string.accept), null, null);
                    showDialogOnTop(alert);

                }
            } else if (submitEnroll.Consultant != null)
            {
                String title = getString(R.string.stencil__joinus_enroll_dialog_title);
                String message= getString(R.string.stencil__joinus_enroll_dialog_message);

                // Id 3, with this fragment as listener, is what makes onPositiveClick run the
                // login or logout step.
                DialogFragment alert = MyAlertDialogFragment.newInstance(this, 3, MyAlertDialogFragment.ARG_DIALOG_SUCCESSFUL, title, message,  getString(R.string.accept), null, null);
                showDialogOnTop(alert);
            }
        }
    }

    @Override
    public void onError(String messageType, final Exception e) {
        // Failures are only logged; no dialog is shown and the buttons keep their state.
        Log.d("resourcesLF", "Error: "+e.getMessage());
    }

    @Override
    public void onSponsorChange(String sponsor){
        // Empty text disables the buttons; text with "(" is taken as an already resolved sponsor;
        // anything else is looked up as a user name via PPFindMember.
        if(!sponsor.isEmpty()){
            if(sponsor.contains("(")){
                btnBecomeCustomer.setEnabled(true);
                btnBecomePromoter.setEnabled(true);
            }else {
                AnonymousUserInfo userInfo = new AnonymousUserInfo();
                userInfo.UserName = sponsor;
                String jsonUserInfo = gson.toJson(userInfo);
                MessengerTask.execute(getActivity(), this, jsonUserInfo, "PPFindMember");
            }
        }else{
            btnBecomeCustomer.setEnabled(false);
            btnBecomePromoter.setEnabled(false);
        }
    }

    @Override
    public void onPositiveClick(int id) {
        // Only the success dialog is handled here. A customer is logged in with the credentials
        // just submitted; a promoter gets a flag to show the wizard and is logged out.
        if (id == 3) {
            if(currantTab.equals("Customer")) {
                doLoginWithAttrs(submitEnrollRequest.Consultant.UserName, submitEnrollRequest.Consultant.Password);
            }else{
                // commit() writes the flag synchronously, so it is stored before the logout task
                // starts.
                getActivity().getSharedPreferences("firstTimeSalesfactor", Context.MODE_PRIVATE).edit()
                        .putBoolean("show_wizard", true).commit();
                LogoutTask logout = new LogoutTask();
                logout.execute();
            }
        }
    }

    @Override
    public void onNegativeClick(int id) {

    }

    @Override
    public void onHelpClick(int id) {

    }


    /**
     * Logs out off the main thread, then opens the login screen and finishes this activity. When
     * the user has left the screen and the fragment has no activity by then, it only closes the
     * progress.
     */
    public class LogoutTask extends AsyncTask<Void, Void, Intent> {

        /**
         * Set only when logout throws; onPostExecute reads these to choose between the error
         * dialog and leaving the screen.
         */
        private String message;
        private boolean errors;
        private DialogFragment progress;

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread, so the progress dialog is shown before the background logout
            // begins.
            progress = MyProgressDialogFragment.newInstance("");
            showDialogOnTop(progress);
        }

        @Override
        protected Intent doInBackground(Void... params) {

            Intent intent = null;
            try {
                ProfileService profileService = mobileLibraryManager.getProfileService();
                profileService.logout();
                // Uses the login screen named in the app metadata and falls back to LoginActivity
                // when none is found.
                intent = BaseFragmentActivity.loadActivityFromMetadata(mobileLibraryManager.getContext(), "com.nordenia.stencil.LoginClass");
                if(intent == null) {
                    intent = new Intent(mobileLibraryManager.getContext(), LoginActivity.class);
                }
                intent.putExtra("MemberType", "Salesfactor");
            } catch (LeapException e) {
                errors = true;
                message = e.getMessage();
            }
            return intent;
        }

        @Override
        protected void onPostExecute(Intent result) {
            dismissDialogOnTop(progress);
            // If the fragment has lost its activity, only the progress is closed, since starting
            // activities or showing dialogs would need it.
            if(getActivity() == null) {
                return;
            }
            if(!errors) {
                if (result != null) {
                    startActivity(result);
                }
                // Runs on every successful logout that finds the activity, so the enrollment screen
                // never stays behind the login screen.
                getActivity().finish();
            } else {
                // The logout error is shown and the enrollment screen stays open.
                DialogFragment alert = MyAlertDialogFragment.newInstance(ALERT_ERROR, MyAlertDialogFragment.ARG_DIALOG_ERROR, getString(R.string.stencil__dialog_Error), message, getString(android.R.string.ok), null, null);
                showDialogOnTop(alert);
            }

        }
    }
}
