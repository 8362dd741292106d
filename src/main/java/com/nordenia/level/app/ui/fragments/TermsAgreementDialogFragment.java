/*
 * Frameless dialog that cannot be cancelled and asks the user to accept terms for a rep id and
 * version. newInstance stores both in the arguments, which onCreate reads back. The submit button
 * is enabled only while the checkbox is checked, and clicking it sends a "terms" message with
 * RepId and Version. Only a reply of exactly "true" with a listener set notifies the listener and
 * dismisses the dialog; any other reply or an error leaves it open. onResume sizes the window from
 * the screen for tablets and fills the screen otherwise.
 */
package com.nordenia.level.app.ui.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.nordenia.level.R;
import com.nordenia.networkbuilder.ui.tasks.MessengerTask;
import com.nordenia.networkbuilder.ui.tasks.TaskListener;
import com.nordenia.stencil.lib.ui.fragment.BaseDialogFragment;
import com.nordenia.stencil.lib.ui.resource.htmlviewer.ViewerActivity;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class TermsAgreementDialogFragment extends BaseDialogFragment implements View.OnClickListener, TaskListener
{

    public static final String EXTRA_REPID = "repId";
    public static final String EXTRA_VERSION = "version";

    private CheckBox acceptTermsAgreements;
    private TextView acceptTermsAgreementText;
    private Button submitTermsAgreement;

    private int repId;
    private String version;

    /**
     * Not kept in the arguments, so a fragment recreated by the system has no listener until it is
     * set again, and without one even a "true" reply is not acted on.
     */
    private AcceptAgreementListener acceptAgreementListener;

    public void setAcceptAgreementListener(AcceptAgreementListener acceptAgreementListener)
    {
        this.acceptAgreementListener = acceptAgreementListener;
    }

    public static TermsAgreementDialogFragment newInstance(int repId, String version)
    {
        TermsAgreementDialogFragment f = new TermsAgreementDialogFragment();
        Bundle args = new Bundle();
        args.putInt(EXTRA_REPID, repId);
        args.putString(EXTRA_VERSION, version);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, 0);
        // Back and outside taps do not close the dialog; it closes only through dismiss on a
        // successful reply.
        setCancelable(false);
        Bundle args = getArguments();
        // Without arguments, repId stays 0 and version stays null, and those are the values sent.
        if (args != null)
        {
            repId = args.getInt(EXTRA_REPID);
            version = args.getString(EXTRA_VERSION);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View contentView = inflater.inflate(R.layout.stencil__fragment_terms_agreement, container, false);
        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        acceptTermsAgreements = (CheckBox) view.findViewById(R.id.terms_agreement_accept);
        acceptTermsAgreements.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
            {
                // submitTermsAgreement is assigned later in this method, which works because this
                // callback only fires on a later tap.
                if (isChecked)
                {
                    submitTermsAgreement.setEnabled(true);
                }
                else
                {
                    submitTermsAgreement.setEnabled(false);
                }
            }
        });

        acceptTermsAgreementText = (TextView) view.findViewById(R.id.terms_agreement_accept_text);
        SpannableStringBuilder ssb = new SpannableStringBuilder(acceptTermsAgreementText.getText().toString());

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
                int color = ContextCompat.getColor(getActivity(), R.color.stencil__blue);
                ds.setColor(color);
                ds.setUnderlineText(false); // set to false to remove underline
            }
        };
        // Same per-language fixed offsets as on the join screen; they must match this layout's
        // text in each language, or setSpan throws.
        String language = Locale.getDefault().getLanguage().toUpperCase();
        if (language.equals("EN"))
        {
            ssb.setSpan(clickableSpan, 51, 73, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        else if (language.equals("FR"))
        {
            ssb.setSpan(clickableSpan, 25, 49, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        else if (language.equals("ES"))
        {
            ssb.setSpan(clickableSpan, 40, 67, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        acceptTermsAgreementText.setText(ssb);
        acceptTermsAgreementText.setMovementMethod(LinkMovementMethod.getInstance());
        acceptTermsAgreementText.setHighlightColor(Color.TRANSPARENT);
        acceptTermsAgreementText.requestFocus();

        submitTermsAgreement = (Button) view.findViewById(R.id.terms_agreement_submit);
        submitTermsAgreement.setOnClickListener(this);
        // Starts disabled to match the unchecked box.
        submitTermsAgreement.setEnabled(false);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        Window window = getDialog().getWindow();
        // On tablets both sides come from the longer screen side. For example, 2560x1600 px at
        // density 2 gives a smallest width of 800 dp, above 720, so the window is 896 by 947 px;
        // at or below 720 dp the factors are 0.4 and 0.5.
        if(isTablet())
        {
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

            // Store dimensions
            int widthInPixels = metrics.widthPixels;
            int heightInPixels = metrics.heightPixels;
            float scaleFactor = metrics.density;
            float widthInDp = widthInPixels / scaleFactor;
            float heightInDp = heightInPixels / scaleFactor;

            float smallestWidth = Math.min(widthInDp, heightInDp);


            Point size = new Point();
            Display display = window.getWindowManager().getDefaultDisplay();

            display.getSize(size);
            int realWidth = 0, realHeight = 0;
            realWidth = size.x;
            realHeight = size.y;

            realWidth = Math.max(realWidth, realHeight);
            if (smallestWidth > 720)
                window.setLayout((int) (realWidth * 0.35), (int) (realWidth * 0.37));
            else
                window.setLayout((int) (realWidth * 0.4), (int) (realWidth * 0.5));
            window.setGravity(Gravity.CENTER);
        }
        else
        {
            // On non-tablets the dialog fills the screen.
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        }

    }

    @Override
    public void onClick(View view)
    {
        if(view == submitTermsAgreement)
        {
            submitTermsAgreement();
        }
    }

    /**
     * Sends {"RepId":…, "Version":…} as "terms"; if building the JSON throws, the error is only
     * printed and nothing is sent.
     */
    private void submitTermsAgreement()
    {
        JSONObject jsonObject = new JSONObject();
        try
        {
            jsonObject.put("RepId", repId);
            jsonObject.put("Version", version);
            MessengerTask.execute(getActivity(), this, jsonObject.toString(), "terms");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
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

    @Override
    public void onResponse(String messageType, String response)
    {
        if (messageType.equals("terms"))
        {
            // The reply must be exactly the string "true"; any other text leaves the dialog open.
            if (acceptAgreementListener != null && response.equals("true"))
            {
                acceptAgreementListener.acceptAgreement();
                dismiss();
            }
        }


    }

    @Override
    public void onError(String messageType, Exception e)
    {

    }

    public interface AcceptAgreementListener
    {
        void acceptAgreement();
    }
}
