/*
 * Dialog for picking language clearances. It shows one checkbox per code in the sorted
 * STENCIL_LANGUAGE_CODES array, split into a left and a right column, and pre-checks each language
 * named in the account's current clearances. onCheckedChanged keeps a count of checked boxes, and
 * Save needs at least one and at most the configured maximum before it starts SubscribeTask. The
 * task sends an Assign or Remove entry per language through AuthenticatorService, then stores the
 * updated LanguageClearances as JSON in the Session preferences. The position of each code in
 * langIsos, in languages and in the column-by-column checkbox order must stay aligned.
 */
package com.nordenia.stencil.lib.ui.myaccount;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.vo.ClearanceLevelVO;
import com.nordenia.leaplibrary.api.vo.ClearanceLevelVOList;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.account.entity.LanguageClearances;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.ui.fragment.BaseDialogFragment;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.fragment.MyProgressDialogFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.util.RoboAsyncTask;

public class LanguagesFragment extends BaseDialogFragment implements CompoundButton.OnCheckedChangeListener{

    private static final String NAME =  "ARG_NAME";
    private static final String EMAIL = "ARG_EMAIL";
    
    private String subscriberEmail;
    private String subscriberName;

    @Inject private AuthenticatorService mAuthenticatorService;

    private LinearLayout langagesLinearLayoutLeft;
    private LinearLayout langagesLinearLayoutRight;
    /**
     * US-English display language of each code, in langIsos order. It is used as the Realm value
     * in the request.
     */
    private List<String> languages;
    /**
     * Saved clearance state, read from preferences in onViewCreated and rewritten by
     * createClarencesJsonArray before the task stores it.
     */
    private LanguageClearances mLanguageClearances;
    private Gson gson;
    
    /**
     * Language codes in sorted order. A code's index here equals its checkbox's position when the
     * left column is followed by the right one.
     */
    private String[] langIsos;
    
    private int maxLanguages;
    /**
     * Count of checked boxes, set during setup and then kept current by onCheckedChanged.
     */
    private int selectedLanguages = 0;

    
    public interface OnLanguageListener{ public void onLoadLanguange();}
    /**
     * Called after a successful save, and only if one was set.
     */
    private OnLanguageListener listener;
    
    
    public void setListener(final OnLanguageListener listener){ this.listener = listener; }
    
    
    /**
     * Email and name go into the arguments bundle, and onCreate reads them back for the subscribe
     * request.
     */
    public static LanguagesFragment createInstance(String subscriberEmail, String subscriberName)
    {
        LanguagesFragment fragment = new LanguagesFragment();
        
        Bundle argument = new Bundle();
        argument.putString(EMAIL, subscriberEmail);
        argument.putString(NAME, subscriberName);
        
        fragment.setArguments(argument);
        
        return fragment;
    }

    
    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        
        Bundle bundle = getArguments();
        // Arguments are expected to come from createInstance.
        this.subscriberEmail = bundle.getString(EMAIL);
        this.subscriberName = bundle.getString(NAME);
    }

   
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.stencil__fragment_myaccount_languages, container, false);
    }

    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final Context context = getActivity();
        ClearanceLevelVOList clearances = new ClearanceLevelVOList();

        // If clearances cannot be read, the empty list stays, no box starts checked and an error is shown.
        try {
            clearances = mAuthenticatorService.getClearances();
        } catch (Exception e) {
            e.printStackTrace();
            showDialogOnTop(MyAlertDialogFragment.newInstance(e, getString(R.string.stencil__dialog_alert_title), getString(android.R.string.ok)));
        }


        langIsos = context.getResources().getStringArray(R.array.STENCIL_LANGUAGE_CODES);
        // Sorting fixes the order shared by langIsos, languages and the checkboxes.
        Arrays.sort(langIsos);

        maxLanguages = getResources().getInteger(R.integer.STENCIL_MAX_CAMPAING);
        
        
        //Setup the content of the full page
        TextView titleTv = (TextView) view.findViewById(R.id.stencil__campaing_title);
        titleTv.setText( getResources().getString(R.string.stencil__myaccount_campaing_selection, maxLanguages));
        
        langagesLinearLayoutLeft = (LinearLayout) view.findViewById(R.id.stencil__campaing_layout_left);
        langagesLinearLayoutRight = (LinearLayout) view.findViewById(R.id.stencil__languages_layout_right);
        languages = new ArrayList<String>();
        
        //spread the languages between left and right
        int quantityLangIsos = langIsos.length / 2;
        int indexQuantity = 1;

        for(String iso : langIsos) {
            
            Locale locale = new Locale(iso);
            // dn is the name in the device locale that is shown on the box. dnAux is the
            // US-English name that is matched against clearance realms.
            String dn, dnAux;
            
            // EN_US is built from the plain English locale, with a USA suffix added to each name.
            if (iso.equals("EN_US")) {
                Locale enLocale = new Locale("EN");
                languages.add(enLocale.getDisplayLanguage(Locale.US) + ' ' + "USA");
                dn = enLocale.getDisplayName() + ' ' + "USA";
                dnAux = enLocale.getDisplayName(Locale.US) + ' ' + "USA";
            }else{
                languages.add(locale.getDisplayLanguage(Locale.US));
                dn = locale.getDisplayName();
                dnAux = locale.getDisplayName(Locale.US);
            }            

            // Upper-cases the first character of the name shown to the user.
            dn = dn.substring(0, 1).toUpperCase() + dn.substring(1);
                
            final AppCompatCheckBox langCheckbox;
            langCheckbox = new AppCompatCheckBox(context);

            ColorStateList colorStateList = new ColorStateList(
                    new int[][]{
                            new int[]{-android.R.attr.state_checked},
                            new int[]{android.R.attr.state_checked}
                    },
                    new int[]{
                            Color.WHITE,
                            Color.WHITE
                    });
            langCheckbox.setSupportButtonTintList(colorStateList);

            langCheckbox.setText(dn);
            langCheckbox.setTextColor(Color.WHITE);
            float scale = getResources().getDisplayMetrics().density;
            // Adds 10dp on each side, converted to pixels with rounding. At density 2.0 that is
            // (int)(20 + 0.5) = 20 px.
            langCheckbox.setPadding(langCheckbox.getPaddingLeft() + (int)(10.0f * scale + 0.5f),
                                    langCheckbox.getPaddingTop(),
                                    langCheckbox.getPaddingRight() + (int)(10.0f * scale + 0.5f),
                                    langCheckbox.getPaddingBottom());
            
            // A box starts checked if any clearance realm equals its US-English name. The break
            // keeps one box from being counted twice.
            for(ClearanceLevelVO clearance : clearances ){
                if (clearance.realm.equals(dnAux)){
                    langCheckbox.setChecked(true);
                    selectedLanguages++;
                    break;
                }
            }
            // The listener is attached after the initial setChecked, so a pre-checked box is
            // counted only once, by the loop above.
            langCheckbox.setOnCheckedChangeListener(this);
            
            if(indexQuantity <= quantityLangIsos){
                langagesLinearLayoutLeft.addView(langCheckbox);
            }else{
                langagesLinearLayoutRight.addView(langCheckbox);
            }
            
            indexQuantity++;
        }

        final Button cancelBtn = (Button) view.findViewById(R.id.stencil__campaing_cancel_button);

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        
        final Button saveBtn = (Button) view.findViewById(R.id.stencil__campaing_save_button);
        
        saveBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // At least one language must be selected before saving.
                if(selectedLanguages < 1){
                    String messageError = getResources().getString(R.string.stencil__myaccount_campaing_error_one);
                    DialogFragment myAlertDialogFragment = MyAlertDialogFragment.newInstance(
                            0,
                            MyAlertDialogFragment.ARG_DIALOG_ERROR, 
                            getResources().getString(R.string.stencil__myaccount_changepin), 
                            messageError, 
                            getString(android.R.string.ok),
                            null, 
                            null);
                    
                    showDialogOnTop(myAlertDialogFragment);
                }else if(!validQuantityLanguage()){
                    String messageError = getResources().getString(R.string.stencil__myaccount_campaing_selection, maxLanguages);
                    DialogFragment myAlertDialogFragment = MyAlertDialogFragment.newInstance(
                            0,
                            MyAlertDialogFragment.ARG_DIALOG_ERROR, 
                            getResources().getString(R.string.stencil__myaccount_changepin), 
                            messageError, 
                            getString(android.R.string.ok),
                            null, 
                            null);
                    
                    showDialogOnTop(myAlertDialogFragment);
                }else{
                    // Building the task is what starts it, as done in the SubscribeTask
                    // constructor.
                    final SubscribeTask subscribeTask = new SubscribeTask(context);
                }
            }
        });

        gson = new Gson();
        Context LocalContext = getActivity();
        
        // When nothing was stored yet, Gson builds a LanguageClearances from "{}".
        SharedPreferences prefs = LocalContext.getSharedPreferences("Session", Context.MODE_PRIVATE);
        String jsonLanguageCL = prefs.getString("languageJson", "{}");   
        
        mLanguageClearances = gson.fromJson(jsonLanguageCL, LanguageClearances.class);  
    }


    @Override
    public void onResume() {
        super.onResume();
        
        Window window = getDialog().getWindow();
        
        // On tablets the dialog is sized from the longer screen side: 40% by 35% of it if the
        // smallest width exceeds 720dp, otherwise 50% by 40%. For example, 1920x1200 px at density
        // 1.5 is 1280x800 dp, and 800 > 720, so the window is 768 x 672 px. Other devices get a
        // full-screen window.
        if(isTablet())
        {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int widthPixels = displayMetrics.widthPixels;
            int heightPixels = displayMetrics.heightPixels;
            float scaleFactor = displayMetrics.density;
            float width = widthPixels / scaleFactor;
            float height = heightPixels / scaleFactor;
            // Smallest screen width in dp, found by dividing pixels by density.
            float smallestWidth = Math.min(width, height);
            
            
            Point size = new Point();
            Display display = window.getWindowManager().getDefaultDisplay();
            display.getSize(size);
            int x = size.x;
            int y = size.y;
            int theBestX = Math.max(x, y);
            
            if(smallestWidth> 720)
            {
                window.setLayout((int)(theBestX *0.4), (int)(theBestX *0.35));
            }else
            {
                window.setLayout((int)(theBestX *0.5), (int)(theBestX *0.4));
            }
            window.setGravity(Gravity.CENTER);
        }else
        {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        
        
    }


    private class SubscribeTask extends RoboAsyncTask<String> {

        private DialogFragment progress;
        
        public SubscribeTask(Context context) {
            super(context);
            
            // The task's future is submitted to a one-thread executor, so call() runs in the
            // background as soon as the task is built. shutdown() stops new submissions but lets
            // this queued one finish.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(future());
            executor.shutdown();
        }

        @Override
        public String call() throws Exception {
            mAuthenticatorService.setupClearances(subscriberEmail, subscriberName, createClarencesJsonArray());
            getActivity().getSharedPreferences("Session", Context.MODE_PRIVATE).edit().putString("languageJson", gson.toJson(mLanguageClearances)).commit();
            return null;
        }

        @Override
        protected void onPreExecute(){
            progress = MyProgressDialogFragment.newInstance("");
            showDialogOnTop(progress);
        }

        @Override
        protected void onSuccess(String msg) {
            if(listener != null)
                listener.onLoadLanguange();
            
            dismissDialogOnTop(progress); 
            dismiss();
        }


        @Override
        protected void onException(Exception exception) {
            dismissDialogOnTop(progress);
            
            String errorTitle = getString(R.string.stencil__dialog_alert_title);
            DialogFragment dialog = MyAlertDialogFragment.newInstance(
                    exception, 
                    errorTitle, 
                    getString(android.R.string.ok));
            showDialogOnTop(dialog);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The counter is never allowed below zero.
        if (isChecked) {
            selectedLanguages++;
        }else{
            if(selectedLanguages > 0)
                selectedLanguages--;
        }
    }
    
    /**
     * Checks only the upper limit, because the Save handler checks the lower one separately.
     */
    private boolean validQuantityLanguage() {
        return selectedLanguages <= maxLanguages;
    }

    /**
     * Rebuilds DownloadableIsos from scratch and emits one entry per checkbox. It walks the left
     * column and then the right, using one running index into languages and langIsos. With 5
     * codes, the left boxes are indexes 0-1, the right boxes are 2-4, and initIndex is 2.
     */
    private JSONArray createClarencesJsonArray() throws JSONException {
        mLanguageClearances.DownloadableIsos.clear();

        boolean clearHomeFilter = false;
        
        final JSONArray jsonClearances = new JSONArray();        
        int indexLanguage = 0;
        
        for (int i = 0; i < langagesLinearLayoutLeft.getChildCount(); i ++)
        {
            // In the left column, i equals indexLanguage because the column starts at code 0.
            CheckBox cb = (CheckBox) langagesLinearLayoutLeft.getChildAt(i);
            JSONObject jsonClearance = new JSONObject();
            jsonClearance.put("Realm", languages.get(indexLanguage));
            jsonClearance.put("Ring", "0");
            if (cb.isChecked()) {
                jsonClearance.put("Action", "Assign");
                mLanguageClearances.DownloadableIsos.add(langIsos[i]);
            }
            else {
                jsonClearance.put("Action", "Remove");
                // Unchecking the language that is the current home filter marks the home filter
                // for replacement.
                if(langIsos[i].equals(mLanguageClearances.HomeFilter))
                    clearHomeFilter = true;
            }
            jsonClearances.put(jsonClearance);
            indexLanguage++;
        }
        
        int initIndex = indexLanguage;
        for (int i = 0; i < langagesLinearLayoutRight.getChildCount(); i ++)
        {
            CheckBox cb = (CheckBox) langagesLinearLayoutRight.getChildAt(i);
            JSONObject jsonClearance = new JSONObject();
            jsonClearance.put("Realm", languages.get(indexLanguage));
            jsonClearance.put("Ring", "0");
            if (cb.isChecked()) {
                jsonClearance.put("Action", "Assign");
                mLanguageClearances.DownloadableIsos.add(langIsos[indexLanguage]);
            }
            else {
                jsonClearance.put("Action", "Remove");
                if(langIsos[indexLanguage].equals(mLanguageClearances.HomeFilter))
                    clearHomeFilter = true;
            }
            jsonClearances.put(jsonClearance);
            indexLanguage++;
        }
        
        
        // The new home filter is the first checked code, searching the left column before the
        // right. If no box is checked, it is left unchanged.
        if(clearHomeFilter){
            int position = getPositionHomeFilter(langagesLinearLayoutLeft, 0);
            if(position >= 0){
                mLanguageClearances.HomeFilter = langIsos[position];
            }else{
                position = getPositionHomeFilter(langagesLinearLayoutRight, initIndex);
                if(position >= 0){
                    mLanguageClearances.HomeFilter = langIsos[position];
                }
            }
        }
        
        return jsonClearances;
    }


    // Returns the index in langIsos of the first checked box in the layout, or -1 if none
    private int getPositionHomeFilter(LinearLayout langagesLinearLayout, int initIndex) {
        int position = -1;
        for (int i = 0; i < langagesLinearLayout.getChildCount(); i ++)
        {
            CheckBox cb = (CheckBox) langagesLinearLayout.getChildAt(i);
            if (cb.isChecked()) {
                // initIndex turns a column position into a langIsos index. For the right column,
                // it is the left column's size.
                position = initIndex + i;
                break;
            }
        }
        return position;
    }    
    
}
