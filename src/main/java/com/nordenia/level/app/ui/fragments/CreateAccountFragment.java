/*
 * Offers three ways to set up an account. The customer button opens the back-office login for a
 * result, passing the "fromShareMenu" and "fromCheckout" flags read from the arguments. A
 * successful login either switches to ShareAppFragment when opened from the share menu, or pops
 * back to the previous screen. The promoter button logs out through LogoutTask and opens the login
 * screen. The new button replaces the content frame with JoinUsFragment on the back stack.
 */
package com.nordenia.level.app.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.api.ProfileService;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.level.R;
import com.nordenia.level.app.ui.LevelMainActivity;
import com.nordenia.level.app.ui.LoginActivity;
import com.nordenia.level.app.ui.LoginBackOfficeActivity;
import com.nordenia.share.ui.ShareAppFragment;
import com.nordenia.shopfactor.settings.SettingsManager;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.ui.activity.MainActivity;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.fragment.MyProgressDialogFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;

public class CreateAccountFragment extends BaseFragment implements View.OnClickListener
{
    private Button customerBtn;
    private Button promoterBtn;
    private Button newBtn;

    @Inject
    private MobileLibraryManager mobileLibraryManager;

    private boolean fromShareMenu = false;
    private boolean fromCheckout = false;

    @Inject
    private AuthenticatorService authenticatorService;

    @Inject
    private SettingsManager sm;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated with no parent, so the root's layout params are not resolved against the
        // container.
        return inflater.inflate(R.layout.shopfactor_create_account_options, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // getArguments must be non-null; both flags default to false, and "FromMenu" also picks
        // the share title for the action bar.
        fromShareMenu = getArguments().getBoolean("FromMenu", false);
        fromCheckout = getArguments().getBoolean("fromCheckout", false);
        if(fromShareMenu)
            ActionBarCustomizationUtil.makeActionBar(getString(R.string.stencil__item_share), getActivity());
        else
            ActionBarCustomizationUtil.makeActionBar("", getActivity());

        customerBtn = (Button) view.findViewById(R.id.create_account_customer);
        customerBtn.setOnClickListener(this);

        promoterBtn = (Button) view.findViewById(R.id.create_account_promoter);
        promoterBtn.setOnClickListener(this);

        newBtn = (Button) view.findViewById(R.id.create_account_new);
        newBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        if(v == customerBtn)
        {
            Intent i = new Intent(getActivity(), LoginBackOfficeActivity.class);
            i.putExtra("from_settings", true);
            if(fromShareMenu)
                i.putExtra("fromShareMenu", true);
            if(fromCheckout)
                i.putExtra("fromCheckout", true);

            // Request code 12345 is matched in onActivityResult.
            startActivityForResult(i, 12345);
        }
        else if(v == promoterBtn)
        {
            new LogoutTask().execute();
        }
        else if(v == newBtn)
        {
            // Added to the back stack so Back returns to these options.
            Fragment fragment = new JoinUsFragment();
            getActivity()
                    .getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.content_frame, fragment, "Settings")
                    .addToBackStack(null)
                    .commit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK, and any other request code, leaves the screen as it is.
        if(requestCode == 12345 && resultCode == Activity.RESULT_OK)
        {
            if(fromShareMenu)
            {
                // The activity's intent must carry extras. getExtras returns a copy, so the
                // updated bundle is written back with putExtras. The host must also be a
                // LevelMainActivity for the replace call.
                Bundle extra = ((MainActivity)getActivity()).getIntent().getExtras();
                extra.putBoolean("from_share", true);
                ((MainActivity)getActivity()).getIntent().putExtras(extra);
                Fragment fragment = new ShareAppFragment();
                ((LevelMainActivity)getActivity()).replaceFragment(fragment);
            }
            else
            {
                // Returns to the screen that opened these options.
                getActivity().getSupportFragmentManager().popBackStackImmediate();
            }
        }
    }

    /**
     * Logs out on a background thread. On success it starts the login activity and finishes the
     * current one. On LeapException it shows the error message in a dialog. Once the user has left
     * the screen it only closes the progress.
     */
    public class LogoutTask extends AsyncTask<Void, Void, Intent> {

        private String message;
        private boolean errors;
        private DialogFragment progress;

        @Override
        protected void onPreExecute() {
            progress = MyProgressDialogFragment.newInstance("");
            showDialogOnTop(progress);
        }

        @Override
        protected Intent doInBackground(Void... arg0) {
            try {
                // A LeapException from the profile service or from logout is caught below, setting
                // errors and message.
                ProfileService ps = mobileLibraryManager.getProfileService();
                ps.logout();

                // The login activity is taken from the "com.nordenia.stencil.LoginClass"
                // metadata, with LoginActivity as the fallback.
                Intent i = BaseFragment.loadActivityFromMetadata(mobileLibraryManager.getContext(),
                        "com.nordenia.stencil.LoginClass");
                if(i == null)
                    i = new Intent(mobileLibraryManager.getContext(), LoginActivity.class);

                return i;
            } catch (LeapException e) {
                errors = true;
                message = e.getMessage();
            }

            // Only reached after a LeapException.
            return null;
        }

        @Override
        protected void onPostExecute(Intent result) {
            dismissDialogOnTop(progress);
            if (getActivity() == null)
                return;
            if (!errors) {
                if (result != null)
                    startActivity(result);
                // After a successful logout the current activity is finished, so Back does not
                // return to it.
                getActivity().finish();
            } else {
                // Error dialog with id 1, titled with the error string, showing the exception
                // message and an OK button.
                DialogFragment dialog = MyAlertDialogFragment.newInstance(
                        1,
                        MyAlertDialogFragment.ARG_DIALOG_ERROR,
                        getString(R.string.stencil__dialog_Error), message,
                        getString(android.R.string.ok),
                        null, null);
                showDialogOnTop(dialog);
            }
        }
    }

}
