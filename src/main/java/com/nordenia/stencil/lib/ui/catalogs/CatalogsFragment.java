/*
 * Shows the downloaded catalogs in a RecyclerView grid and reports background download progress in
 * a sync bar with a pause/resume button. The catalog list comes from a loader started in
 * onActivityCreated, and onLoadFinished passes it to CustomCatalogAdapter. While the fragment is
 * resumed, progress arrives two ways: as Observer updates from several services, and as
 * ResultReceiver bundles handled on mHandler. A repeating status check hides the bar once progress
 * goes quiet. onResume registers the observers and the receiver and onPause removes them, so the
 * receiver built in onActivityCreated must exist before the first resume. A right-hand action bar
 * menu lists the languages the user's clearances allow; choosing one stores it in the "Session"
 * preferences and sets the catalog clearance filter.
 */
package com.nordenia.stencil.lib.ui.catalogs;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.api.vo.ClearanceLevelVO;
import com.nordenia.leaplibrary.api.vo.ClearanceLevelVOList;
import com.nordenia.leaplibrary.commons.device.DeviceConnection;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.feeding.api.FeedingModuleManager;
import com.nordenia.leaplibrary.feeding.impl.DkDownloadManager;
import com.nordenia.leaplibrary.feeding.impl.dao.DataAccessException;
import com.nordenia.networkbuilder.ui.cashcarry.StateSelectionDialogFragment;
import com.nordenia.shopfactor.data.AnonymousUserInfo;
import com.nordenia.shopfactor.settings.CampaingFragment;
import com.nordenia.shopfactor.settings.SettingsManager;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.account.AccountService;
import com.nordenia.stencil.lib.core.account.entity.LanguageClearances;
import com.nordenia.stencil.lib.core.account.entity.MyData;
import com.nordenia.stencil.lib.core.analytics.LFCampaignData;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.core.catalogs.CatalogsNotification;
import com.nordenia.stencil.lib.core.catalogs.CatalogsService;
import com.nordenia.stencil.lib.core.catalogs.entity.Catalog;
import com.nordenia.stencil.lib.core.commons.CommonsService;
import com.nordenia.stencil.lib.core.director.TTAHelper;
import com.nordenia.stencil.lib.core.language.ComparatorLanguage;
import com.nordenia.stencil.lib.core.language.LanguageDN;
import com.nordenia.stencil.lib.core.messages.MessagesService;
import com.nordenia.stencil.lib.core.resources.ResourcesNotification;
import com.nordenia.stencil.lib.core.resources.ResourcesService;
import com.nordenia.stencil.lib.core.utils.FeedUtil;
import com.nordenia.stencil.lib.ui.activity.MainActivity;
import com.nordenia.stencil.lib.ui.catalogs.widget.LanguageAdapter;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.DynamicCatalogActivity;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.GlobalSearchDialog;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.gallery3d.ImageCacheService;
import com.nordenia.stencil.lib.ui.gallery3d.utils.ThreadPool;
import com.nordenia.stencil.lib.ui.myaccount.LanguagesFragment;
import com.nordenia.stencil.lib.ui.myaccount.SimpleCampingFragment;
import com.nordenia.stencil.lib.ui.resource.ListAdapterMenuRight;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.Utils;
import com.nordenia.stencil.lib.ui.util.ValidatorUtils;
import com.nordenia.stencil.lib.ui.util.bitmaps.util.AsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

public class CatalogsFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<List<Catalog>>, Observer {

    /**
     * Argument key whose value onActivityResult sends as the content name in the CloseContent log.
     */
    private static final String OPT_NAME = "name";
    /**
     * Argument key whose value onActivityResult sends as the content path in the CloseContent log.
     */
    private static final String OPT_CONTENT = "content";
    /**
     * onActivityResult logs a close only for this request code.
     */
    private static final int REQUEST_CODE = 1;
    /**
     * Request code used when an anonymous user with no stored user info opens a StartAt catalog;
     * onActivityResult takes no action for it.
     */
    private static final int RESULT_CREATE_ACCOUNT = 10;
    private static final String IS_TABLET_ARG = "isTablet";
    /**
     * Static, so the reconcile-started dialog appears once per process across fragment instances;
     * update() clears it when a null notification reports that reconciliation has finished.
     */
    private static boolean reconcileDialogShowed = false;
    /**
     * Threshold for the "speed" value in receiver bundles: a reported speed below it during an
     * active download triggers the slow-connection warning.
     */
    private static final int MIN_SPEED = 64;
    /**
     * Static: the first slow report in the process shows a dialog, and every later one shows only
     * a toast.
     */
    private static boolean slowConnectionDialogShowed = false;
    /**
     * Screen label passed as the second argument of the CloseContent log.
     */
    private final String ttaTitle = "Catalogs";

    private RecyclerView gridView;
    private CustomCatalogAdapter adapter;
    private LinearLayout layoutNoContent;
    private TextView textSync;

    private final ThreadPool mThreadPool = new ThreadPool();
    private ProgressBar progressBar;
    private ImageButton progressBarImage;
    @Inject
    private CatalogsService catalogsService;

    @Inject
    private CommonsService commonsService;

    @Inject
    private ResourcesService resourcesService;
    @Inject
    private AccountService myAccountModule;
    @Inject
    private MessagesService messageService;
    @Inject
    private FeedingModuleManager feedingModule;
    @Inject
    private Application application;

    /**
     * Pause/resume toggle. It reads the current paused flag and performs the opposite action.
     * Resuming shows the pause icon and the sync views, and pausing shows the play icon and hides
     * them, so the icon always offers the next possible action. A DataAccessException from the
     * feed service is only printed.
     */
    public View.OnClickListener onClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            boolean isPaused = feedingModule.getFeedService().isPausedDownload;
            try {
                if (isPaused) {
                    progressBarImage.setImageResource(R.drawable.pause);
                    progressBar.setVisibility(View.VISIBLE);
                    textSync.setVisibility(View.VISIBLE);
                    feedingModule.getFeedService().resumeDownloads();
                } else {
                    progressBarImage.setImageResource(R.drawable.play);
                    progressBar.setVisibility(View.INVISIBLE);
                    textSync.setVisibility(View.INVISIBLE);
                    feedingModule.getFeedService().pauseDownloads();

                }
                // Rebinding makes every row read isPausedDownload again, so unfinished rows switch
                // between the paused and the downloading label.
                adapter.notifyDataSetChanged();

            } catch (DataAccessException e) {
                e.printStackTrace();
            }
        }
    };

    @Inject
    private TTAHelper ttaService;

    /**
     * Raw anonymous-user JSON from SettingsManager, parsed into userInfo in onViewCreated.
     */
    private String aUserInfo;

    /**
     * Sent to DynamicCatalogActivity under "productscount".
     */
    private int catalogProductsCount = 0;
    /**
     * Built in onActivityCreated on mHandler, then registered with the catalogs and resources
     * services on each resume.
     */
    private DownloadReceiver receiver;
    @Inject
    private SettingsManager sm;
    /**
     * Null when no anonymous user info is stored; an anonymous user with a null value opens
     * dynamic catalogs through startActivityForResult.
     */
    private AnonymousUserInfo userInfo;
    /**
     * Optional injection, so this may be null; getBitmapActionBar catches any exception from it
     * and keeps an empty campaign value.
     */
    @Inject(optional = true)
    private LFCampaignData campaignData;
    @Inject
    private AuthenticatorService mAuthenticatorService;

    @Inject
    MobileLibraryManager mobileLibraryService;
    /**
     * Right-menu adapter: a header at position 0, then one row per entry of downloablesLanguages
     * from position 1.
     */
    private LanguageAdapter listAdapterMenu;
    /**
     * Language button in the custom action bar. It shows the current ISO code in upper case and
     * toggles the right drawer.
     */
    private TextView menuRight;
    /**
     * Language state persisted as JSON under "languageJson" in the "Session" preferences.
     * HomeFilter holds the current ISO code, and DownloadableIsos holds the codes the clearances
     * allow.
     */
    private LanguageClearances mLanguageClearances;
    private List<LanguageDN> languagesSort;
    /**
     * Display names listed in the right menu, in the same order as DownloadableIsos, with a "more
     * content" entry at the end. Because of this alignment, menu position minus one is the ISO
     * index.
     */
    private List<String> downloablesLanguages;
    private boolean hasCampaign;
    /**
     * Maps a selection index straight onto DownloadableIsos, with no header offset; any index at
     * or past the list size opens LanguagesFragment for the current account.
     */
    private StateSelectionDialogFragment.OnStateSelectedListener languageSelectedListener = new StateSelectionDialogFragment.OnStateSelectedListener() {
        @Override
        public void notifyStateSelection(int statePosition) {
            // An index equal to the list size is the trailing "more content" entry, which goes to
            // the else branch.
            if (statePosition < mLanguageClearances.DownloadableIsos.size()) {
                String language = mLanguageClearances.DownloadableIsos.get(statePosition);
                saveCurrentLanguage(language);
            } else {
                try {
                    MyData response = myAccountModule.getMyData();
                    LanguagesFragment languagesFragment = LanguagesFragment.createInstance(response.email, response.firstName + " " + response.lastName);
                    ((MainActivity) getActivity()).addFragment(languagesFragment);
                } catch (LeapException e) {
                    e.printStackTrace();
                }

            }
        }

        @Override
        public void notifyDismiss() {
        }
    };
    /**
     * Resource flag: language selection is enabled. It also decides which screen the "more
     * content" entry opens first.
     */
    private boolean hasActivateLanguage;
    /**
     * Resource flag: the simple campaign screen is the last fallback for the "more content" entry.
     */
    private boolean hasSimpleCampaign;

    /**
     * The tablet flag is the only argument. onViewCreated reads it to lock the orientation, so
     * instances must be created here or given the same argument.
     */
    public static CatalogsFragment createNewInstance(boolean isTablet) {
        CatalogsFragment f = new CatalogsFragment();
        Bundle args = new Bundle();
        args.putBoolean(IS_TABLET_ARG, isTablet);
        f.setArguments(args);
        return f;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        return inflater.inflate(R.layout.stencil__fragment_catalog_catalogs, container, false);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Tablets lock to sensor landscape and other devices to portrait. This calls
        // getArguments() with no null check, so the bundle from createNewInstance is required.
        this.getActivity().setRequestedOrientation(getArguments().getBoolean(IS_TABLET_ARG) ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onViewCreated(view, savedInstanceState);

        // Read once here to choose the starting look of the sync bar; later changes come from the
        // toggle, update() and the receiver.
        boolean isPaused = feedingModule.getFeedService().isPausedDownload;
        // The three resource flags decide in setupLanguage and in the menu click handler whether
        // the language menu is built and which screen "more content" opens.
        hasCampaign = getResources().getBoolean(R.bool.STENCIL_USE_AFFILIATES);
        hasActivateLanguage = getResources().getBoolean(R.bool.STENCIL_LANGUAGE_ACTIVATE);
        hasSimpleCampaign = getResources().getBoolean(R.bool.STENCIL_SIMPLE_CAMPAING);
        gridView = (RecyclerView) view.findViewById(R.id.gridview);
        adapter = new CustomCatalogAdapter(getActivity());

        gridView.setAdapter(adapter);
        layoutNoContent = (LinearLayout) view.findViewById(R.id.layout_no_content_catalog);
        textSync = (TextView) view.findViewById(R.id.stencil__catalogs_sync_text);
        progressBar = (ProgressBar) view.findViewById(R.id.stencil__catalogs_progress);
        // Tints the indeterminate spinner with the app blue in MULTIPLY mode.
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.stencil__blue), PorterDuff.Mode.MULTIPLY);
        progressBarImage = (ImageButton) view.findViewById(R.id.stencil__catalogs_progress_pause_resume);
        progressBarImage.setOnClickListener(onClickListener);
        // Starts empty, because update() and the receiver begin from the current text and keep it
        // when a notification does not replace it.
        textSync.setText("");
        // With no network, the whole bar is hidden. Online and paused, it shows the play icon with
        // the spinner and text hidden. Online and running, the spinner and text are visible and
        // the button keeps its layout icon.
        if (!DeviceConnection.networkReachable()) {
            textSync.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
            progressBarImage.setVisibility(View.INVISIBLE);
        } else {
            if (isPaused) {
                progressBarImage.setImageResource(R.drawable.play);
                progressBar.setVisibility(View.INVISIBLE);
                textSync.setVisibility(View.INVISIBLE);
            } else {
                progressBar.setVisibility(View.VISIBLE);
                textSync.setVisibility(View.VISIBLE);
            }
        }
        // Reports the start of reconciliation once; update() resets the flag when it receives a
        // null notification.
        if (mobileLibraryService.isConciliationMode() && !reconcileDialogShowed) {
            reconcileDialogShowed = true;
            showSimpleDialog(MyAlertDialogFragment.ARG_DIALOG_INFO, getString(R.string.stencil__dialog_alert), getString(R.string.stencil__catalogs_reconcile_started));
        }
        aUserInfo = sm.getAnonymousUserInfo();
        // Gson returns null for a null string, so userInfo stays null when no anonymous info is
        // stored.
        userInfo = gson.fromJson(aUserInfo, AnonymousUserInfo.class);

    }

    /**
     * Restarts status polling and subscribes to every progress source. Together with onPause it
     * keeps callbacks that touch the views to the resumed period.
     */
    @Override
    public void onResume() {

        super.onResume();
        // With lastTimeMillis at 0, the first check 10 s later hides the bar unless an update
        // arrives first. For example, an update at 5 s stamps the time, and at 10 s the gap is
        // 5000 ms, which is not over 15000, so the bar stays visible.
        lastTimeMillis = 0;
        mHandler.postDelayed(mStatusChecker, mInterval);

        commonsService.registerFeedsObserver(this);
        catalogsService.registerObserver(this);
        catalogsService.registerFeedsObserver(this);
        resourcesService.registerFeedsObserver(this);
        messageService.registerFeedsObserver(this);
        // The receiver must already exist here; onActivityCreated runs before the first onResume
        // and creates it.
        catalogsService.registerResultReceiver(receiver);
        resourcesService.registerResultReceiver(receiver);
        // Rebuilds the action bar on every resume, then adds the language button on top of it in
        // setupLanguage.
        getBitmapActionBar();
        setupLanguage();
    }

    /**
     * With NAME_IN_ACTIONBAR on, the action bar shows the campaign "Name" value as text. Otherwise
     * it shows a brand logo that commonsService looks up for the campaign "Realm" value in the
     * feed derived from FEED_PREFIX + "_Brand". Only a null path falls back to the bundled menu
     * logo. A path whose file does not exist leaves the drawable null.
     */
    private void getBitmapActionBar() {
        String selectedCampaign = "";
        Boolean nameInActionBar = false;
        nameInActionBar = Boolean.valueOf(application.getResources().getBoolean(R.bool.NAME_IN_ACTIONBAR));
        if (nameInActionBar) {
            try {
                selectedCampaign = campaignData.getCampaignValue("Name");
            } catch (Exception e) {
                e.printStackTrace();
            }
            ActionBarCustomizationUtil.makeActionBar(selectedCampaign, getActivity(), null);
        } else {
            try {

                selectedCampaign = campaignData.getCampaignValue("Realm");
            } catch (Exception e) {
                e.printStackTrace();
            }
            String configFeedPrefix = application.getString(R.string.FEED_PREFIX);
            // The feed id comes from the configured prefix plus "_Brand", passed through
            // FeedUtil.name2Id.
            String brandFeedId = FeedUtil.name2Id(configFeedPrefix + "_Brand");
            String nameFile = application.getString(R.string.STENCIL_IMAGE_ACTIONBAR);
            String path = commonsService.getImagePath(brandFeedId, nameFile, selectedCampaign);
            Drawable drawable1 = null;
            if (path != null) {
                File image = new File(path);
                if (image.exists()) {
                    drawable1 = Drawable.createFromPath(image.getAbsolutePath());
                }
            } else {
                drawable1 = getResources().getDrawable(R.drawable.stencil__menu_logo);
            }

            boolean isActivateGlobalSearch = false;
            // The search button appears only on tablets with GLOBAL_SEARCH_ACTIVATE set.
            if (isTablet() && application.getResources().getBoolean(R.bool.GLOBAL_SEARCH_ACTIVATE)) {
                isActivateGlobalSearch = true;
            }
            if (isActivateGlobalSearch) {
                ActionBarCustomizationUtil.makeActionBar("", getActivity(), drawable1, R.drawable.ic_search, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        DialogFragment newFragment = GlobalSearchDialog.newInstance();
                        // The dialog is shown in a transaction that is added to the back stack, so
                        // Back pops it.
                        FragmentTransaction ft = getActivity().getSupportFragmentManager()
                                .beginTransaction()
                                .addToBackStack(null);
                        newFragment.show(ft, null);
                    }
                });
            } else {
                ActionBarCustomizationUtil.makeActionBar("", getActivity(), drawable1);
            }

        }
    }

    /**
     * Mirrors onResume. It detaches the receiver and observers and stops the status checker so
     * that nothing touches the views while the fragment is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        catalogsService.unRegisterResultReceiver(receiver);
        resourcesService.unRegisterResultReceiver(receiver);
        catalogsService.unregisterObserver(this);
        catalogsService.unregisterFeedsObserver(this);
        commonsService.unregisterFeedsObserver(this);
        resourcesService.unregisterFeedsObserver(this);
        messageService.unregisterFeedsObserver(this);
        mHandler.removeCallbacks(mStatusChecker);
        // The action bar view belongs to the activity, so the language button is hidden here to
        // keep it off other screens.
        if (hasActivateLanguage && menuRight != null) {
            menuRight.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Uses loader id 0, with this fragment as callback. initLoader reconnects to an existing
        // loader after a configuration change.
        super.onActivityCreated(savedInstanceState);
        // Prepare the loader. Either re-connect with an existing one or start a new one.
        getLoaderManager().initLoader(0, null, this);
        // The receiver delivers results through mHandler, which was created when the fragment was
        // constructed, so onReceiveResult runs on that thread and can touch views.
        receiver = new DownloadReceiver(mHandler);

    }


    @Override
    public Loader<List<Catalog>> onCreateLoader(int id, Bundle args) {
        // Each new loader gets the activity context and the injected CatalogsService.
        AsyncTaskLoader<List<Catalog>> cl = new CatalogsLoader(getActivity(), catalogsService);
        return cl;
    }

    @Override
    public void onLoadFinished(Loader<List<Catalog>> loader, List<Catalog> data) {
        // swap treats null data as empty, so the empty-state layout also shows when the loader
        // yields null.
        adapter.swap(data);
        if (adapter.getItemCount() > 0) {
            layoutNoContent.setVisibility(View.GONE);
        } else {
            layoutNoContent.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLoaderReset(Loader<List<Catalog>> loader) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only REQUEST_CODE results are logged; the account-creation request code and the result
        // code are ignored.
        if (requestCode == REQUEST_CODE) {
            ttaService.sendLog("CloseContent", ttaTitle, getArguments().getString(OPT_NAME), "", getArguments().getString(OPT_CONTENT), "");
        }
    }

    /**
     * Observer callback shared by the commons, catalogs, resources and messages services. The type
     * of data decides the action: an Integer gives a one-time pending warning, null means
     * reconciliation finished, catalog and resource notifications give percentages, and anything
     * else gives the generic sync text. Every call stamps lastTimeMillis and sets checked, which
     * keeps the status checker from hiding the bar for the next 15 s.
     */
    public void update(Observable observable, Object data) {
        if (isAdded()) {
            checked = true;
            lastTimeMillis = System.currentTimeMillis();
            String textToShow = "";
            // Starting from the current text means the two dialog branches leave the sync text
            // unchanged.
            textToShow = textSync.getText().toString();
            SharedPreferences sp = getActivity().getSharedPreferences("Session", Context.MODE_PRIVATE);
            boolean hadWarning = sp.getBoolean("hadWarning", false);

            // The "hadWarning" flag persists in the "Session" preferences, so the pending dialog
            // appears once until that flag is cleared. Once it is set, an Integer matches none of
            // the type checks and falls through to the generic sync branch.
            if (data instanceof Integer && !hadWarning) {
                showSimpleDialog(MyAlertDialogFragment.ARG_DIALOG_INFO, getResources().getString(R.string.stencil__catalogs_down_finished_with_pending_title), getResources().getString(R.string.stencil__catalogs_down_finished_with_pending));
                sp.edit().putBoolean("hadWarning", true).commit();
            } else if (data == null) {
                showSimpleDialog(MyAlertDialogFragment.ARG_DIALOG_SUCCESSFUL, "Alert", getResources().getString(R.string.stencil__catalogs_reconcile_finished));
                // Clearing the static flag lets the next reconciliation start show its dialog
                // again.
                reconcileDialogShowed = false;
            } else if (data instanceof CatalogsNotification) {
                CatalogsNotification downloadProgress = (CatalogsNotification) data;
                // The fraction becomes a truncated percentage; for example, 0.425 gives 42. Only 1
                // to 99 shows the catalog percentage, while 0 or 100 and above show the reconcile
                // or sync text.
                Integer progressBarStatus = Float.valueOf((downloadProgress.getDownloadingPercentage() * 100)).intValue();
                if (progressBarStatus > 0 && progressBarStatus < 100) {
                    textToShow = getResources().getString(R.string.stencil__catalogs_down_catalog, progressBarStatus);
                } else {
                    if (mobileLibraryService.isConciliationMode()) {
                        textToShow = getResources().getString(R.string.stencil__catalogs_reconcile_in_progress);
                    } else {
                        textToShow = getResources().getString(R.string.stencil__catalogs_sync_in_progress);
                    }
                }
            } else if (data instanceof ResourcesNotification) {
                ResourcesNotification downloadProgress = (ResourcesNotification) data;
                String type = downloadProgress.getType();
                // Capitalises the type, so "IMAGES" or "images" becomes "Images". An empty type
                // would make substring throw.
                type = type.substring(0, 1).toUpperCase(Locale.getDefault()) + type.substring(1).toLowerCase(Locale.getDefault());
                // Clamps to 0 to 100: a fraction of 1.3 gives 130 and then 100, and -0.2 gives -20
                // and then 0.
                int progressToShow = Math.min(Float.valueOf((downloadProgress.getDownloadingPercentage() * 100)).intValue(), 100);
                if (progressToShow < 0) {
                    progressToShow = 0;
                }
                textToShow = getResources().getString(R.string.stencil__catalogs_down_generic_res, type, progressToShow);
            } else {
                if (mobileLibraryService.isConciliationMode()) {
                    textToShow = getResources().getString(R.string.stencil__catalogs_reconcile_in_progress);
                } else {
                    textToShow = getResources().getString(R.string.stencil__catalogs_sync_in_progress);
                }
                // Unrecognised notifications also refresh visibility from the paused flag. The
                // pause/resume button is hidden in both cases, and only the spinner and text
                // depend on the flag.
                boolean isPaused = feedingModule.getFeedService().isPausedDownload;
                if (isPaused) {
                    progressBarImage.setImageResource(R.drawable.play);
                    progressBarImage.setVisibility(View.INVISIBLE);
                    progressBar.setVisibility(View.INVISIBLE);
                    textSync.setVisibility(View.INVISIBLE);
                } else {
                    progressBarImage.setImageResource(R.drawable.pause);
                    progressBarImage.setVisibility(View.INVISIBLE);
                    progressBar.setVisibility(View.VISIBLE);
                    textSync.setVisibility(View.VISIBLE);

                }


            }
            textSync.setText(textToShow);
        }
    }

    private void showSimpleDialog(int typeDialog, String title, String message) {
        // One-button info dialog targeting this fragment with request code 0 and no extra buttons.
        DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 0, typeDialog, title, message, this.getString(android.R.string.ok), null, null);
        showDialogOnTop(dialog);
    }

    /**
     * Receives progress pushed by the catalogs and resources services. It runs on mHandler, so the
     * views can be touched directly. CatalogsService.UPDATE_PROGRESS carries a float "progress" and
     * an int "speed"; ResourcesService.UPDATE_PROGRESS carries a ResourcesNotification under
     * "progress" plus "speed". Other codes only refresh visibility.
     */
    private class DownloadReceiver extends ResultReceiver {

        public DownloadReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);
            // Results can arrive while the fragment is detached; the views are touched only when
            // it is added.
            if (isAdded()) {
                boolean isPaused = feedingModule.getFeedService().isPausedDownload;


                String textToShow = "";
                // Result codes other than the two progress codes keep the current text and only
                // update visibility below.
                textToShow = textSync.getText().toString();
                if (resultCode == CatalogsService.UPDATE_PROGRESS) {
                    // Only checked is set here; lastTimeMillis changes only in update(), so the
                    // status checker still measures quiet time from the last Observer update.
                    checked = true;
                    float progress = resultData.getFloat("progress");
                    int speed = resultData.getInt("speed");
                    // A progress of 0.5 gives 50, which lies in the 1 to 98 window. A progress of
                    // 0.995 gives 99, which falls outside the window and shows the reconcile or
                    // sync text instead.
                    Integer progressBarStatus = Float.valueOf((100 * progress)).intValue();

                    if (progressBarStatus > 0 && progressBarStatus < 99) {
                        textToShow = getResources().getString(R.string.stencil__catalogs_down_catalog, progressBarStatus, speed);
                        // Slow speed is checked only inside the active window, so near-complete or
                        // zero progress never warns.
                        if (speed < MIN_SPEED) {
                            if (!slowConnectionDialogShowed) {
                                slowConnectionDialogShowed = true;
                                showSimpleDialog(MyAlertDialogFragment.ARG_DIALOG_INFO, getResources().getString(R.string.stencil__catalogs_slow_connection_title), getResources().getString(R.string.stencil__catalogs_slow_connection));
                            } else {
                                // Later slow reports reuse the title string, formatted with the
                                // speed, as a long toast.
                                Toast.makeText(getActivity(), getResources().getString(R.string.stencil__catalogs_slow_connection_title, speed), Toast.LENGTH_LONG).show();
                            }
                        }
                    } else {
                        if (mobileLibraryService.isConciliationMode()) {
                            textToShow = getResources().getString(R.string.stencil__catalogs_reconcile_in_progress);
                        } else {
                            textToShow = getResources().getString(R.string.stencil__catalogs_sync_in_progress);
                        }
                    }

                } else if (resultCode == ResourcesService.UPDATE_PROGRESS) {
                    // The bundle must carry a ResourcesNotification under "progress"; a missing
                    // value gives null, and getType then throws.
                    ResourcesNotification downloadProgress = (ResourcesNotification) resultData.getSerializable("progress");
                    int speed = resultData.getInt("speed");
                    String type = downloadProgress.getType();
                    // Same capitalisation as in update(), with the same requirement that the type
                    // is non-empty.
                    type = type.substring(0, 1).toUpperCase(Locale.getDefault()) + type.substring(1).toLowerCase(Locale.getDefault());
                    int progressBarStatus = Float.valueOf((downloadProgress.getDownloadingPercentage() * 100)).intValue();
                    // In the 1 to 98 window, the text includes the speed and the slow-connection
                    // check applies.
                    if (progressBarStatus > 0 && progressBarStatus < 99) {
                        textToShow = getResources().getString(R.string.stencil__catalogs_down_generic_res_speed, type, progressBarStatus, speed);
                        if (speed < MIN_SPEED) {
                            if (!slowConnectionDialogShowed) {
                                slowConnectionDialogShowed = true;
                                showSimpleDialog(MyAlertDialogFragment.ARG_DIALOG_INFO, getResources().getString(R.string.stencil__catalogs_slow_connection_title), getResources().getString(R.string.stencil__catalogs_slow_connection));
                            } else {
                                Toast.makeText(getActivity(), getResources().getString(R.string.stencil__catalogs_slow_connection_title, speed), Toast.LENGTH_LONG).show();
                            }
                        }
                    } else {
                        // Outside the window, the value is clamped to 0 to 100 and shown without
                        // speed; for example, 99 stays 99, 150 becomes 100 and -5 becomes 0.
                        int progressToShow = Math.min(progressBarStatus, 100);
                        if (progressToShow < 0) {
                            progressToShow = 0;
                        }
                        textToShow = getResources().getString(R.string.stencil__catalogs_down_generic_res, type, progressToShow);
                    }
                }
                // Same visibility rule as in update(): the pause/resume button is hidden in both
                // branches.
                if (isPaused) {
                    progressBarImage.setImageResource(R.drawable.play);
                    progressBarImage.setVisibility(View.INVISIBLE);
                    progressBar.setVisibility(View.INVISIBLE);
                    textSync.setVisibility(View.INVISIBLE);
                } else {
                    progressBarImage.setImageResource(R.drawable.pause);
                    progressBarImage.setVisibility(View.INVISIBLE);
                    progressBar.setVisibility(View.VISIBLE);
                    textSync.setVisibility(View.VISIBLE);
                }
                textSync.setText(textToShow);
            }
        }
    }

    /**
     * Time of the last Observer update. A value of 0 means none since the last resume or the last
     * timeout.
     */
    private long lastTimeMillis = 0;
    /**
     * Set by update() and by catalog progress in the receiver; the status checker clears it after
     * hiding the bar.
     */
    private boolean checked = false;
    /**
     * Polling period of the status checker in milliseconds, which is 10 s.
     */
    private int mInterval = 10 * 1000;
    /**
     * Handler created with the fragment. It runs the status checker and delivers DownloadReceiver
     * results, and onPause removes the pending checker run from it.
     */
    private Handler mHandler = new Handler();
    // Hides the sync indicators when no progress has been reported recently
    private Runnable mStatusChecker = new Runnable() {
        @Override
        public void run() {
            // The bar is hidden when more than 15000 ms have passed since the last update or
            // nothing has set checked. For example, with the last update at t and checks every 10
            // s, the check at t+10 s keeps the bar and the one at t+20 s hides it.
            if (System.currentTimeMillis() - lastTimeMillis > 15000 || !checked) {
                boolean isPaused = feedingModule.getFeedService().isPausedDownload;
                if (isPaused) {
                    progressBarImage.setImageResource(R.drawable.play);
                    progressBarImage.setVisibility(View.INVISIBLE);
                    progressBar.setVisibility(View.INVISIBLE);
                    textSync.setVisibility(View.INVISIBLE);
                } else {
                    textSync.setVisibility(View.INVISIBLE);
                    progressBar.setVisibility(View.INVISIBLE);
                    progressBarImage.setVisibility(View.INVISIBLE);
                }
                // Resetting both values means the next tick hides the bar again unless new
                // progress arrives in between.
                lastTimeMillis = 0;
                checked = false;
            }
            // Reschedules itself on every run; only removeCallbacks in onPause stops the loop.
            mHandler.postDelayed(mStatusChecker, mInterval);
        }
    };

    /**
     * The language menu is built only when STENCIL_MAX_CAMPAING is positive, the configured code
     * list is non-empty, and language activation or the campaign feature is on.
     */
    private void setupLanguage() {
        String[] langIsos = getResources().getStringArray(R.array.STENCIL_LANGUAGE_CODES);
        int maxLanguages = getResources().getInteger(R.integer.STENCIL_MAX_CAMPAING);
        if (maxLanguages > 0 && langIsos.length > 0) {
            if (hasActivateLanguage || hasCampaign) {
                setupMenuRightWithLanguages(langIsos);
                int postionMenuRight = getPositionLanguage();
                // A position of 1 or more means the stored language was found; row 0 is the
                // header, so -1 leaves the selection as created.
                if (postionMenuRight > 0) {
                    updateSelectMenuRight(listAdapterMenu, postionMenuRight, true);
                }
            }
        }
    }

    /**
     * Builds the right-hand language menu. It keeps the configured languages that have a matching
     * clearance, repairs HomeFilter when it is no longer allowed, applies the current filter, and
     * wires the menu and action bar button clicks.
     */
    private void setupMenuRightWithLanguages(String[] langIsos) {
        ClearanceLevelVOList clearances = new ClearanceLevelVOList();
        try {
            // If fetching the clearances fails, the empty list stays, so no language is
            // downloadable and the menu holds only the "more content" entry.
            clearances = mAuthenticatorService.getClearances();
        } catch (Exception e) {
            e.printStackTrace();
        }
        menuRight = (TextView) ActionBarCustomizationUtil.getCustomActionBarView(getActivity()).findViewById(R.id.view_actionbar_right);
        menuRight.setVisibility(View.VISIBLE);
        SharedPreferences preferences = getActivity().getSharedPreferences("Session", Context.MODE_PRIVATE);
        // Missing stored JSON defaults to "{}", which yields a LanguageClearances with default
        // field values.
        mLanguageClearances = gson.fromJson(preferences.getString("languageJson", "{}"), LanguageClearances.class);
        String tmp_def_language = mLanguageClearances.HomeFilter;
        List<String> tmp_new_def_lang_iso = new ArrayList<String>();
        downloablesLanguages = new ArrayList<>();

        boolean valid_def_language = false;
        languagesSort = sortListLanguange(langIsos);

        for (LanguageDN languageDN : languagesSort) {
            for (ClearanceLevelVO clearance: clearances) {
                // A language counts as downloadable when some clearance realm equals its
                // US-English display name; for example, code "DE" matches realm "German". Each
                // matching clearance adds an entry, so two clearances with the same realm list the
                // language twice.
                if (clearance.realm.equals(languageDN.dnClearance)) {
                    downloablesLanguages.add(languageDN.dn);
                    tmp_new_def_lang_iso.add(languageDN.langIso);
                    if (tmp_def_language.equals(languageDN.langIso))
                        valid_def_language = true;
                }
            }
        }

        mLanguageClearances.DownloadableIsos = tmp_new_def_lang_iso;
        // When the stored language is no longer allowed, the first allowed one becomes the default
        // and is saved right away. With no allowed languages, HomeFilter is kept.
        if (!valid_def_language && tmp_new_def_lang_iso.size() > 0){
            mLanguageClearances.HomeFilter = tmp_new_def_lang_iso.get(0);
            getActivity().getSharedPreferences("Session", Context.MODE_PRIVATE).edit().putString("languageJson", gson.toJson(mLanguageClearances)).commit();
           }

        // The "more content" entry comes after all languages, at menu position size + 1.
        downloablesLanguages.add(getString(R.string.stencil__myaccount_language_more_content));
        // Applies the clearance filter and the button text for the current language, and persists
        // the updated DownloadableIsos.
        saveCurrentLanguage(mLanguageClearances.HomeFilter);
        listAdapterMenu = createLanguageAdapter();
        ((MainActivity) getActivity()).setMenuListRightAdapter(listAdapterMenu);
        listAdapterMenu.setOptionClickListener(new ListAdapterMenuRight.OnOptionClickListener() {
            @Override
            public void onItemClick(int position) {
                // Moves the selection mark before acting on the choice.
                updateSelectMenuRight(listAdapterMenu, position, false);

                // Row 0 is the header, so position - 1 is the ISO index; with three languages,
                // positions 1 to 3 select them and position 4 is "more content".
                if (position - 1 < mLanguageClearances.DownloadableIsos.size()) {
                    String language = mLanguageClearances.DownloadableIsos.get(position - 1);
                    saveCurrentLanguage(language);
                } else {
                    try {
                        // "More content" opens the first enabled screen in this order: the
                        // languages screen, the campaign screen, then the simple campaign screen.
                        // Account lookup failures are only printed.
                        if (hasActivateLanguage) {
                            MyData response = myAccountModule.getMyData();
                            LanguagesFragment languagesFragment = LanguagesFragment.createInstance(response.email, response.firstName + " " + response.lastName);
                            ((MainActivity) getActivity()).addFragment(languagesFragment);
                        } else if (hasCampaign) {
                            ((MainActivity) getActivity()).addFragment(new CampaingFragment());
                        } else if (hasSimpleCampaign) {
                            try {
                                MyData response = myAccountModule.getMyData();
                                SimpleCampingFragment campingFragment = SimpleCampingFragment.createInstance(response.email, response.firstName + " " + response.lastName);
                                ((MainActivity) getActivity()).addFragment(campingFragment);
                            } catch (LeapException e) {
                                e.printStackTrace();
                            }
                        }


                    } catch (LeapException e) {
                        e.printStackTrace();
                    }

                }
            }
        });
        menuRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes any open drawer first, then toggles the right drawer that holds the
                // language list.
                DrawerLayout dLayout = ((MainActivity) getActivity()).getDrawerLayout();
                dLayout.closeDrawers();
                if (dLayout.isDrawerOpen(Gravity.RIGHT)) {
                    dLayout.closeDrawer(Gravity.RIGHT);
                } else {
                    dLayout.openDrawer(Gravity.RIGHT);
                }
            }
        });

    }

    /**
     * Builds one LanguageDN per configured code. dn is the name in the device locale with its
     * first letter capitalised, for example "allemand" becomes "Allemand" on a French device.
     * dnClearance is the US-English name matched against clearance realms. The list is then sorted
     * by ComparatorLanguage.
     */
    private List<LanguageDN> sortListLanguange(String[] langIsos) {
        List<LanguageDN> listLanguage = new ArrayList<>();
        Locale locale;
        LanguageDN language;
        for (String iso : langIsos) {
            language = new LanguageDN();
            locale = new Locale(iso);
            // "EN_US" maps to the English locale with " USA" appended, which gives "English USA"
            // for clearance matching; saveCurrentLanguage builds the same string as its filter.
            if (iso.equals("EN_US")) {
                locale = new Locale("EN");
                language.dn = locale.getDisplayName() + " " + ("USA");
                language.dnClearance = locale.getDisplayName(Locale.US) + " " + ("USA");
            } else {
                language.dn = locale.getDisplayName();
                language.dnClearance = locale.getDisplayName(Locale.US);
            }
            language.dn = language.dn.substring(0, 1).toUpperCase() + language.dn.substring(1);
            language.langIso = iso;
            listLanguage.add(language);
        }

        ComparatorLanguage comparatorLanguage = new ComparatorLanguage();
        Collections.sort(listLanguage, comparatorLanguage);
        return listLanguage;
    }

    /**
     * Returns the 1-based menu position of HomeFilter in DownloadableIsos, to allow for the header
     * row, or -1 when it is absent. For example, ["DE", "EN_US", "FR"] with HomeFilter "FR" gives
     * 3. A null list or HomeFilter is caught and also gives -1.
     */
    private int getPositionLanguage() {
        int position = -1;
        try {
            for (int i = 0; i < mLanguageClearances.DownloadableIsos.size(); i++) {
                String languageDown = mLanguageClearances.DownloadableIsos.get(i);
                if (languageDown.equals(mLanguageClearances.HomeFilter)) {
                    position = i + 1;
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return position;
    }

    /**
     * Adds an empty header item at index 0, then one item per entry of downloablesLanguages
     * numbered from 1; the third constructor argument is true only for the first entry.
     */
    private LanguageAdapter createLanguageAdapter() {
        LanguageAdapter menuAdapter = new LanguageAdapter(((MainActivity) getActivity()));
        ListAdapterMenuRight.ItemMenuRight itemMenuRight = new ListAdapterMenuRight.ItemMenuRight(0, "", false);
        menuAdapter.addSectionHeaderItem(itemMenuRight);
        int pos = 1;
        for (String entry : downloablesLanguages) {
            itemMenuRight = new ListAdapterMenuRight.ItemMenuRight(pos, entry, pos == 1 ? true : false);
            menuAdapter.addItem(itemMenuRight);
            pos++;
        }

        return menuAdapter;
    }

    /**
     * Stores the code and sets the catalog clearance filter to its US-English language name; for
     * example, "fr" gives "French" and "EN_US" gives "English USA", matching the realm strings
     * used in sortListLanguange. It writes to menuRight, so the button must be looked up before
     * the first call.
     */
    private void saveCurrentLanguage(String iso) {
        mLanguageClearances.HomeFilter = iso;
        String filter = new Locale(mLanguageClearances.HomeFilter.toLowerCase()).getDisplayName(Locale.US);
        if ("EN_US".equals(iso)) {
            filter = new Locale("EN").getDisplayName(Locale.US) + " USA";
        }
        catalogsService.setClearanceFilter(filter);
        menuRight.setText(mLanguageClearances.HomeFilter.toUpperCase());
        SharedPreferences preferences = getActivity().getSharedPreferences("Session", Context.MODE_PRIVATE);
        // The whole LanguageClearances object is rewritten, so DownloadableIsos persists along
        // with the new HomeFilter.
        preferences.edit().putString("languageJson", gson.toJson(mLanguageClearances)).commit();
    }

   /**
    * Grid adapter over a private copy of the loaded catalogs. Each cell shows a thumbnail, a
    * download state or title, a cart badge and, for streamed content, a download/delete button;
    * thumbnail clicks share one listener that reads the catalog from the view tag.
    */
   public class CustomCatalogAdapter extends RecyclerView.Adapter<CatalogsFragment.ViewHolder> {

        private final List<Catalog> catalogs = new ArrayList<Catalog>();
        private final Context ctx;
        private OnClickListenerImpl listener = new OnClickListenerImpl();
        private ImageCacheService cacheService;


        public CustomCatalogAdapter(Context context) {
            cacheService = new ImageCacheService(context, R.drawable.document_thumbnail_default);
            ctx = context;
        }

        @Override
        public CatalogsFragment.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.stencil_item_catalog, parent, false);
            CatalogsFragment.ViewHolder vh = new CatalogsFragment.ViewHolder(v);
            return vh;
        }

        @Override
        public int getItemCount() {
            return catalogs.size();
        }

        public Catalog getItem(int position) {
            return catalogs.get(position);
        }

        /**
         * The id is the list position, so it changes whenever the list is swapped.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Copies the references into the adapter's own list, so later changes to the caller's list
         * do not affect it; null just empties it.
         */
        public void swap(List<Catalog> newCatalogs) {
            catalogs.clear();
            if (newCatalogs != null) {
                catalogs.addAll(newCatalogs);
            }
            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(final CatalogsFragment.ViewHolder holder, int position) {
            boolean isPaused = feedingModule.getFeedService().isPausedDownload;
            Bitmap tmp = cacheService.getDefaultImage();
            // A null default bitmap causes the cache service to be created again from the context.
            if (tmp == null) {
                cacheService = new ImageCacheService(ctx, R.drawable.document_thumbnail_default);
            }
            Catalog catalog = getItem(position);

            // The title drops every "Name:" and trims; for example, "Name: Spring Range" becomes
            // "Spring Range".
            String titleCatalog = catalog.getContent().custom1.replaceAll("Name:", "").trim();
            String contentPath = catalog.getContent().contentPath;
            String preview = catalog.getPreviewImagePath();
            boolean dynamic = catalog.isDynamic();
            boolean bookdynamic = catalog.isBookDynamic();
            boolean bookproducts = catalog.isBookWithProducts();
            float progress = catalog.getDownloadProgress();
            String assetType = catalog.getContent().custom4;
            catalog.getContent();
            // The cart badge shows for dynamic catalogs, book-dynamic catalogs and books with
            // products.
            if(!dynamic && !bookdynamic && !bookproducts) {
                holder.cartIcon.setVisibility(View.GONE);
            } else {
                holder.cartIcon.setVisibility(View.VISIBLE);
            }
            // A catalog below full progress shows the paused or downloading label, depending on
            // the global pause flag. A finished one shows its title, hides the bar and is pinned
            // at 1f.
            if(progress < 1.0) {
                if(isPaused) {
                    holder.progressText.setText(getResources().getString(R.string.stencil__catalog_paused));
                }
                else {
                    holder.progressText.setText(getResources().getString(R.string.stencil__catalog_download));
                }
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.progressText.setVisibility(View.VISIBLE);
                holder.itemView.setClickable(true);
            } else {
                holder.progressBar.setVisibility(View.INVISIBLE);
                holder.progressText.setVisibility(View.VISIBLE);
                holder.progressText.setText(titleCatalog);
                catalog.setProgress(1f);
                holder.itemView.setClickable(false);
                if(catalog.getContent().isStream) {
                    String urlStream = catalog.getContent().contentUrl;
                    // The local copy of a stream keeps the content path without its last extension
                    // and appends the stream URL's extension plus "lf"; for example,
                    // "/x/video.ziplf" with ".../clip.mp4" becomes "/x/video.mp4lf".
                    String fPath = contentPath.substring(0, contentPath.lastIndexOf("."));
                    String fExtension = urlStream.substring(urlStream.lastIndexOf("."));
                    fPath = fPath + fExtension + "lf";
                    if(new File(fPath).exists()) {
                        holder.subaction.setImageResource(R.drawable.ic_trash);
                    } else {
                        holder.subaction.setImageResource(R.drawable.ic_cloud_download);
                    }
                    holder.subaction.setVisibility(View.VISIBLE);

                    final ViewHolder finalHolder = holder;

                    // A non-null tag means this holder's transfer task is still running, so the
                    // bar stays visible after a rebind.
                    if(finalHolder.progressBar.getTag()!=null) {
                        finalHolder.progressBar.setVisibility(View.VISIBLE);
                    }
                    holder.subaction.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            // Works off the main thread: an existing local copy is deleted,
                            // otherwise a download of the stream URL is handed to
                            // DkDownloadManager. The result is the string "true" unless a deletion
                            // happened, and an exception also leaves it "true".
                            new AsyncTask<Void, Void, String>(){

                                @Override
                                protected void onPreExecute() {
                                    super.onPreExecute();
                                    finalHolder.progressBar.setVisibility(View.VISIBLE);
                                }

                                @Override
                                protected String doInBackground(Void... params) {
                                    finalHolder.progressBar.setTag(""); // Marks a transfer in progress for this item
                                    boolean downloaded = true;
                                    try {
                                        String contentPath = catalog.getContent().contentPath;
                                        String fPath = contentPath.substring(0, contentPath.lastIndexOf("."));
                                        String fExtension = urlStream.substring(urlStream.lastIndexOf("."));
                                        fPath = fPath + fExtension + "lf";
                                        File file = new File(fPath);
                                        if (file.exists()) {
                                            file.delete();
                                            downloaded = false;
                                        } else {
                                            DkDownloadManager.getInstance().downloadFile(catalog.getContent().feedId, catalog.getContent().assetId, urlStream, titleCatalog);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    return  String.valueOf(downloaded);
                                }

                                @Override
                                protected void onPostExecute(String downloaded) {
                                    // Clears the running mark, shows the trash icon after a
                                    // download start or the cloud icon after a delete, and hides
                                    // the bar.
                                    finalHolder.progressBar.setTag(null);
                                    if(downloaded.equals(String.valueOf(true))) {
                                        finalHolder.subaction.setImageResource(R.drawable.ic_trash);

                                    } else {
                                        finalHolder.subaction.setImageResource(R.drawable.ic_cloud_download);

                                    }
                                    finalHolder.progressBar.setVisibility(View.GONE);
                                }
                            }.execute();
                        }
                    });


                } else {
                    // Non-stream content has no download/delete action.
                    if(holder.subaction!=null) {
                        holder.subaction.setVisibility(View.INVISIBLE);
                    }
                }

            }

            // One shared listener serves every cell; the catalog travels in the view tag.
            holder.draweeView.setOnClickListener(listener);
            holder.draweeView.setTag(catalog);
            // StartAt content with no preview uses the first page image inside the unpacked
            // folder; for example, "/x/book.ziplf" gives "/x/book_zip/1T.jpglf".
            if(assetType.contains("StartAt")) {
                if((preview == null || preview.length() == 0) && contentPath != null) {
                    preview = contentPath.replace(".ziplf", "_zip") + File.separator + "1T.jpglf";

                }
            }
            holder.draweeView.setImageURI(Uri.parse(preview));
        }


        /**
         * Opens a catalog when it is fully available. StartAt assets go to DynamicCatalogActivity,
         * and other assets go to Utils.openFile. Any opened catalog is marked read and logged, and
         * a catalog still downloading shows an info dialog instead.
         */
        private class OnClickListenerImpl implements  View.OnClickListener {
            @Override
            public void onClick (View view) {
                Catalog catalog = (Catalog) view.getTag();
                String name = catalog.getContent().assetId;
                // The name drops the last six characters of the assetId; for example, "abcd123456"
                // becomes "abcd". An assetId shorter than six characters would throw.
                String catalogName = name.substring(0, name.length() - 6);
                String contentPath = catalog.getContent().contentPath;
                String preview = catalog.getPreviewImagePath();
                boolean bookdynamic = catalog.isBookDynamic();
                boolean bookproducts = catalog.isBookWithProducts();
                boolean bookresources = catalog.hasReources();
                boolean downloading = catalog.isDownloading();
                boolean dynamic = catalog.isDynamic();
                String assetType = catalog.getContent().custom4;
                // A dynamic or book-dynamic catalog whose variants feed is still pending counts as
                // downloading.
                if((bookdynamic || dynamic) && Utils.hasVariantsFeedPending(getActivity(), catalogName)) {
                    downloading = true;
                }

                if(!downloading && contentPath != null) {
                    if(assetType.contains("StartAt")) {
                        Bundle args = new Bundle();
                        args.putString("catalogId", catalogName);
                        args.putString("title", catalog.getContent().custom1.replaceAll("Name:", "").trim());
                        args.putString("name", catalogName);
                        args.putString("file", contentPath);
                        args.putString("preview", preview);
                        args.putBoolean("bookdynamic", bookdynamic);
                        args.putBoolean("bookproduct", bookproducts);
                        args.putBoolean("bookresources", bookresources);
                        args.putBoolean("dynamic", dynamic);
                        args.putString("partyid", null);
                        args.putInt("productscount", catalogProductsCount);
                        Intent catalogActivity = new Intent(getActivity(), DynamicCatalogActivity.class);
                        catalogActivity.putExtras(args);
                        // An anonymous user without stored user info is started with
                        // RESULT_CREATE_ACCOUNT; other users start the activity normally.
                        if (mAuthenticatorService.isAnonymousUser() && userInfo == null) {
                            startActivityForResult(catalogActivity, RESULT_CREATE_ACCOUNT);
                        } else {
                            startActivity(catalogActivity);
                        }
                    } else {
                        Utils.openFile(getActivity(), ttaService, catalog.getContent(), catalogName, contentPath);
                    }
                    // The read mark uses the full assetId, while the logs use the shortened name.
                    catalogsService.setAsReaded(name);
                    String resName = catalog.getContent().custom1.replaceAll("Name:", "").trim();
                    ttaService.sendLog("ViewContent", "Catalogs", resName, "", contentPath, "");
                    ttaService.sendLog("UseFeature", "Catalog", catalogName, "action=thumbnails;", "", "");
                } else {
                    showSimpleDialog(MyAlertDialogFragment.ARG_DIALOG_INFO, null, getResources().getString(R.string.stencil__catalog_text));
                }
            }
        }
    }

    /**
     * Caches the cell views once per holder; both progress drawables get the app blue in SRC_IN
     * mode, and the bar starts out indeterminate.
     */
    private static class ViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;
        public SimpleDraweeView draweeView;
        public ImageView cartIcon;
        public ImageButton subaction;
        public TextView progressText;

        public ViewHolder(View view) {

            super(view);
            progressBar = (ProgressBar) view.findViewById(R.id.stencil__catalog_progressbar);
            draweeView = (SimpleDraweeView) view.findViewById(R.id.my_image_view);
            cartIcon = (ImageView) view.findViewById(R.id.stencil__catalog_image_icon);
            subaction = (ImageButton) view.findViewById(R.id.stencil__catalog_subaction);
            progressText = (TextView) view.findViewById(R.id.stencil__catalog_image_title);
            progressBar.setIndeterminate(true);
            progressBar.getIndeterminateDrawable().setColorFilter(view.getResources().getColor(R.color.stencil__blue), PorterDuff.Mode.SRC_IN);
            progressBar.getProgressDrawable().setColorFilter(view.getResources().getColor(R.color.stencil__blue), PorterDuff.Mode.SRC_IN);
            ValidatorUtils.getAllPopupEditTextFromView(view);
        }
    }

}
