/*
 * Shows the user's catalogs in a RecyclerView filled by a CatalogsLoader, and keeps a sync status
 * strip (text, spinner, pause/resume button) in step with feed download progress. Catalogs flow
 * from CatalogsService through the loader into CustomCatalogAdapter. Its rows are drawn by
 * onBindHorizontalViewHolder or by ViewHolder.bindVerticalView, depending on the layout manager's
 * orientation. Progress arrives through the Observer callback, which is registered with
 * CommonsService in onResume and removed in onPause, while a Handler-driven status checker hides
 * the strip when updates stop. A right-hand drawer menu lists either permitted languages or
 * affiliates; picking an entry sets the CatalogsService clearance filter and stores the choice in
 * shared preferences.
 */
package com.nordenia.shopfactor.vcatalogs;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.api.vo.ClearanceLevelVO;
import com.nordenia.leaplibrary.api.vo.ClearanceLevelVOList;
import com.nordenia.leaplibrary.commons.device.DeviceConnection;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.feeding.api.FeedingModuleManager;
import com.nordenia.leaplibrary.feeding.api.vo.AssetContentVO;
import com.nordenia.leaplibrary.feeding.impl.DkDownloadManager;
import com.nordenia.leaplibrary.feeding.impl.dao.DataAccessException;
import com.nordenia.shopfactor.data.Affiliate;
import com.nordenia.shopfactor.data.AffiliateResponse;
import com.nordenia.shopfactor.data.AnonymousUserInfo;
import com.nordenia.shopfactor.settings.CampaingFragment;
import com.nordenia.shopfactor.settings.SettingsManager;
import com.nordenia.shopfactor.ui.WSHMainActivity;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.account.AccountService;
import com.nordenia.stencil.lib.core.account.entity.LanguageClearances;
import com.nordenia.stencil.lib.core.account.entity.MyData;
import com.nordenia.stencil.lib.core.analytics.LFCampaignData;
import com.nordenia.stencil.lib.core.assets.entity.Asset;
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
import com.nordenia.stencil.lib.ui.catalogs.CatalogsLoader;
import com.nordenia.stencil.lib.ui.catalogs.widget.LanguageAdapter;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.DynamicCatalogActivity;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.fragment.GlobalSearchDialog;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.gallery3d.Gallery;
import com.nordenia.stencil.lib.ui.gallery3d.utils.ThreadPool;
import com.nordenia.stencil.lib.ui.myaccount.LanguagesFragment;
import com.nordenia.stencil.lib.ui.myaccount.SimpleCampingFragment;
import com.nordenia.stencil.lib.ui.resource.DeleteListenerFragment;
import com.nordenia.stencil.lib.ui.resource.ListAdapterMenuRight;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.Utils;
import com.nordenia.stencil.lib.ui.util.ValidatorUtils;
import com.nordenia.stencil.lib.ui.util.bitmaps.util.AsyncTask;
import com.nordenia.stencil.lib.ui.util.bitmaps.util.ImageResizer;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

/**
 * Serves as the loader callback for the catalog list and as an Observer of feed notifications; it
 * observes only between onResume and onPause.
 */
public class VerticalCatalogsFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<List<Catalog>>, Observer {

    /**
     * Request code used when an anonymous user with no stored info opens a dynamic catalog;
     * onActivityResult acts only on REQUEST_CODE, so results for this code pass through it
     * unhandled.
     */
    private static final int RESULT_CREATE_ACCOUNT = 10;

    /**
     * Argument keys that onActivityResult reads to label the close event; createNewInstance stores
     * only IS_TABLET_ARG.
     */
    private static final String OPT_NAME = "name";
    private static final String OPT_CONTENT = "content";
    private static final String IS_TABLET_ARG = "isTablet";
    private static final int REQUEST_CODE = 1;
    /**
     * Speed threshold below which a progress report counts as slow; it is compared with the int
     * "speed" in each progress Bundle.
     */
    private static final int MIN_SPEED = 64;
    /**
     * These flags are static, so they persist across fragment instances for the life of the
     * process; slowConnectionDialogShowed makes the slow-connection dialog appear once, and later
     * slow reports only raise a toast.
     */
    private static boolean reconcileDialogShowed = false;
    private static boolean slowConnectionDialogShowed = false;
    /**
     * Disk cache directory name for the thumbnail fetcher that vertical rows use.
     */
    private static final String CACHE_DIR = "thumb.catalog";
    private final String ttaTitle = "Catalogs";
    @Inject
    private SettingsManager sm;
    private RecyclerView gridView;
    /**
     * Feature flags read from boolean resources in onCreateView; onResume and getBitmapActionBar
     * depend on them, which works because onCreateView always runs before onResume.
     */
    private boolean hasCampaign;
    private boolean hasActivateLanguage;
    private boolean hasSimpleCampaign;
    private CustomCatalogAdapter adapter;
    @Inject
    private CatalogsService catalogsService;
    private final ThreadPool mThreadPool = new ThreadPool();
    @Inject
    private FeedingModuleManager feedingModule;
    private ProgressBar progressBar;
    private TextView menuRight;
    private LanguageAdapter listAdapterMenu;
    private List<LanguageDN> languagesSort;
    private TextView textSync;
    private ImageButton progressBarImage;
    /**
     * Display names for the language menu in menu order, with the 'more content' label appended
     * last; setupMenuRightWithLanguages builds it and createLanguageAdapter turns it into
     * positions, so its order sets the menu order.
     */
    private List<String> downloablesLanguages;
    private AnonymousUserInfo userInfo;
    private String aUserInfo;
    private LinearLayout layoutNoContent;
    @Inject
    private AuthenticatorService mAuthenticatorService;
    /**
     * Language state parsed from the "languageJson" entry of the Session preferences; HomeFilter
     * holds the selected ISO code and DownloadableIsos the permitted codes, at the same index as
     * menu positions 1 to n minus one.
     */
    private LanguageClearances mLanguageClearances;
    @Inject
    private MobileLibraryManager mobileLibraryService;
    @Inject
    private AccountService accountService;
    /**
     * The binding is optional, so this may be null; the campaign lookups in getBitmapActionBar and
     * setupMenuRight catch any exception and fall back to an empty campaign.
     */
    @Inject(optional = true)
    private LFCampaignData campaignData;
    @Inject
    private CommonsService commonsService;
    @Inject
    private TTAHelper ttaService;
    @Inject
    private Application application;
    @Inject
    private MessagesService messagesService;
    @Inject
    private ResourcesService resourcesService;
    /**
     * Passed to opened catalogs as "productscount"; nothing in this class changes it from 0.
     */
    private int catalogProductsCount=0;

    /**
     * Turns progress Bundles into the sync strip text. resultData carries a "progress" value (a
     * float for catalog updates, a ResourcesNotification for resource updates) and an int "speed".
     */
    private class DownloadReceiver extends ResultReceiver {
        public DownloadReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);
            // A result can arrive after the fragment is detached; getResources needs an attached
            // fragment, so nothing is touched in that case.
            if (!isAdded()) return;

            boolean isPaused = feedingModule.getFeedService().isPausedDownload;
            // Starts from the current text, so a result code that matches neither branch leaves
            // the strip text unchanged.
            String textToShow = textSync.getText().toString();
            if (resultCode == CatalogsService.UPDATE_PROGRESS) {
                // Sets checked, one of the two values mStatusChecker tests; unlike update, this
                // leaves lastTimeMillis unchanged.
                checked = true;
                float progress = resultData.getFloat("progress");
                int speed = resultData.getInt("speed");
                // Converts the 0 to 1 fraction to a whole percent by truncation: 0.456 gives 45,
                // and 0.995 gives 99.
                int progressBarStatus = Float.valueOf(progress * 100).intValue();
                // From 1 to 98 percent the text is cleared and only the speed is checked; at 0 or
                // from 99 upward a sync or reconcile message is shown instead, chosen by
                // conciliation mode.
                if (progressBarStatus > 0 && progressBarStatus < 99) {
                    textToShow = "";
                    // Below MIN_SPEED, the first slow report in the process shows a dialog, and
                    // each later one shows a toast.
                    if (speed < MIN_SPEED) {
                        if (!slowConnectionDialogShowed) {
                            slowConnectionDialogShowed = true;
                            showSimpleDialog(MyAlertDialogFragment.ARG_DIALOG_INFO, getResources().getString(R.string.stencil__catalogs_slow_connection_title), getResources().getString(R.string.stencil__catalogs_slow_connection));
                        } else {
                            Toast.makeText(getActivity(), getResources().getString(R.string.stencil__catalogs_slow_connection_title), Toast.LENGTH_LONG).show();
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
                ResourcesNotification downloadProgress = (ResourcesNotification) resultData.getSerializable("progress");
                int speed = resultData.getInt("speed");
                String type = downloadProgress.getType();
                // Capitalizes the type for display: "VIDEO" or "video" becomes "Video".
                type = type.substring(0, 1).toUpperCase(Locale.getDefault()) + type.substring(1).toLowerCase(Locale.getDefault());
                int progressBarStatus = Float.valueOf(downloadProgress.getDownloadingPercentage() * 100).intValue();
                if (progressBarStatus > 0 && progressBarStatus < 99) {
                    textToShow = "";
                    if (speed < MIN_SPEED) {
                        if (!slowConnectionDialogShowed) {
                            slowConnectionDialogShowed = true;
                            showSimpleDialog(MyAlertDialogFragment.ARG_DIALOG_INFO, getResources().getString(R.string.stencil__catalogs_slow_connection_title), getResources().getString(R.string.stencil__catalogs_slow_connection));
                        } else {
                            Toast.makeText(getActivity(), getResources().getString(R.string.stencil__catalogs_slow_connection_title), Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    // Clamps the shown value to 0 to 100: a fraction of 1.2 gives 120, which is
                    // shown as 100, and a negative fraction is shown as 0.
                    int progressToShow = Math.min(progressBarStatus, 100);
                    if (progressToShow < 0) {
                        progressToShow = 0;
                    }
                    textToShow = getResources().getString(R.string.stencil__catalogs_down_generic_res, type, progressToShow);
                }
            }

            // Both states hide the pause/resume button; the paused state hides the whole strip,
            // and otherwise the spinner and text are shown.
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

    /**
     * The tablet flag travels in the arguments Bundle, so it survives re-creation; onResume reads
     * it to lock orientation to landscape for tablets and portrait otherwise.
     */
    public static VerticalCatalogsFragment createNewInstance(boolean isTablet) {
        VerticalCatalogsFragment f = new VerticalCatalogsFragment();
        Bundle args = new Bundle();
        args.putBoolean(IS_TABLET_ARG, isTablet);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        hasCampaign = getResources().getBoolean(R.bool.STENCIL_USE_AFFILIATES);
        hasActivateLanguage = getResources().getBoolean(R.bool.STENCIL_LANGUAGE_ACTIVATE);
        hasSimpleCampaign = getResources().getBoolean(R.bool.STENCIL_SIMPLE_CAMPAING);

        return inflater.inflate(R.layout.stencil__fragment_catalogs, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        gridView = (RecyclerView) view.findViewById(R.id.gridview);
        layoutNoContent = (LinearLayout) view.findViewById(R.id.layout_no_content_catalog);
        textSync = (TextView) view.findViewById(R.id.stencil__catalogs_sync_text);
        progressBar = (ProgressBar) view.findViewById(R.id.stencil__catalogs_progress);
        // Tints the indeterminate spinner with the app blue by multiplying its colours.
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.stencil__blue), PorterDuff.Mode.MULTIPLY);
        progressBarImage = (ImageButton) view.findViewById(R.id.stencil__catalogs_progress_pause_resume);
        progressBarImage.setOnClickListener(onClickListener);
        textSync.setText("");
        // With no network the strip starts hidden; with a network, the stored paused state chooses
        // between the play icon with a hidden spinner and a visible spinner with text.
        if (!DeviceConnection.networkReachable()) {
            textSync.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
            progressBarImage.setVisibility(View.INVISIBLE);
        } else {
            if (feedingModule.getFeedService().isPausedDownload) {
                progressBarImage.setImageResource(R.drawable.play);
                progressBar.setVisibility(View.INVISIBLE);
                textSync.setVisibility(View.INVISIBLE);
            } else {
                progressBar.setVisibility(View.VISIBLE);
                textSync.setVisibility(View.VISIBLE);
            }
        }
        // The anonymous user info is stored as JSON; Gson returns null for a missing string, and a
        // null userInfo later makes OnClickListenerImpl open dynamic catalogs for a result.
        aUserInfo = sm.getAnonymousUserInfo();
        userInfo = new Gson().fromJson(aUserInfo, AnonymousUserInfo.class);
    }

    /**
     * Toggles feed downloads between paused and running, switching the icon and the strip
     * visibility to match. notifyDataSetChanged redraws the rows, because horizontal rows read the
     * paused flag to choose their label.
     */
    public View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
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
                adapter.notifyDataSetChanged();
            } catch (DataAccessException e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // restartLoader with id 0 discards any existing loader, so each activity creation reloads
        // the catalog list through onCreateLoader.
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Orientation is fixed on every resume from the tablet argument given to
        // createNewInstance.
        getActivity().setRequestedOrientation(getArguments().getBoolean(IS_TABLET_ARG) ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getBitmapActionBar();
        // This registration pairs with the unregister in onPause, so update runs only while the
        // fragment is resumed.
        commonsService.registerFeedsObserver(this);
        // The language menu takes precedence: the affiliate menu is built only when setupLanguage
        // declines and a campaign flag is set.
        if (!setupLanguage()) {
            if (hasCampaign || hasSimpleCampaign) {
                setupMenuRight();
            }
        }
        // Resetting lastTimeMillis makes the first checker tick, 10 s later, hide the strip unless
        // update ran in the meantime.
        lastTimeMillis =0;
        mHandler.postDelayed(mStatusChecker, mInterval);
    }

    @Override
    public void onPause() {
        super.onPause();
        commonsService.unregisterFeedsObserver(this);
        // Removes pending ticks; the runnable reposts itself, so it would keep running after the
        // fragment stops if left in place.
        mHandler.removeCallbacks(mStatusChecker);
    }

    @Override
    public Loader<List<Catalog>> onCreateLoader(int id, Bundle args) {
        // setUpdateThrottle(2000) makes the loader wait at least two seconds after one load before
        // it delivers the next, so a burst of content changes causes at most one reload every two
        // seconds.
        AsyncTaskLoader<List<Catalog>> cl = new CatalogsLoader(getActivity(), catalogsService);
        cl.setUpdateThrottle(2000L);

        return cl;
    }

    @Override
    public void onLoadFinished(Loader<List<Catalog>> loader, List<Catalog> data) {
        // The adapter is built once and then reused. Its orientation comes from the RecyclerView's
        // layout manager, which must be a LinearLayoutManager for this cast; swap treats a null
        // list as empty.
        if (adapter == null) {
            adapter = new CustomCatalogAdapter(getActivity(), ((LinearLayoutManager) gridView.getLayoutManager()).getOrientation());
        }
        adapter.swap(data);
        gridView.setAdapter(adapter);
    }

    @Override
    public void onLoaderReset(Loader<List<Catalog>> loader) {

    }

    /**
     * Rebuilds the custom action bar. With NAME_IN_ACTIONBAR set, the bar shows the campaign's
     * Name as text; otherwise it shows a logo image found under the campaign's Realm, with
     * built-in logos as a fallback. When any menu flag is set, the right-hand text view also
     * toggles the right drawer. update calls this method again when the logo asset arrives.
     */
    private void getBitmapActionBar() {
        //Obtener de las rutas locales
        String selectedCampaign = "";
        Boolean nameInActionBar = application.getResources().getBoolean(R.bool.NAME_IN_ACTIONBAR);
        if (nameInActionBar) {
            try {
                // Any failure, including a null campaignData, leaves the title empty.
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
            // The lookup key is the configured feed prefix plus "_Brand", passed through
            // FeedUtil.name2Id.
            configFeedPrefix = FeedUtil.name2Id(configFeedPrefix + "_Brand");
            String nameFile = application.getString(R.string.STENCIL_IMAGE_ACTIONBAR);
            String path = commonsService.getImagePath(configFeedPrefix, nameFile, selectedCampaign);
            Drawable drawable = null;
            // A non-null path whose file is missing leaves drawable null; the built-in logos are
            // used only when no path is returned, and the choice between them depends on whether
            // the user is anonymous.
            if (path != null) {
                File image = new File(path);
                if (image.exists()) {
                    drawable = Drawable.createFromPath(image.getAbsolutePath());
                }
            } else {
                if (mAuthenticatorService.isAnonymousUser()) {
                    drawable = getResources().getDrawable(R.drawable.shopfactor__actionbar_logo);
                } else {
                    drawable = getResources().getDrawable(R.drawable.stencil__menu_logo);
                }
            }

            boolean isActivateGlobalSearch;
            // The search button is added only on tablets that have GLOBAL_SEARCH_ACTIVATE set.
            if (isTablet() && application.getResources().getBoolean(R.bool.GLOBAL_SEARCH_ACTIVATE)) {
                isActivateGlobalSearch = true;
            } else {
                isActivateGlobalSearch = false;
            }
            if (isActivateGlobalSearch) {
                ActionBarCustomizationUtil.makeActionBar("", getActivity(), drawable, R.drawable.ic_search, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        DialogFragment newFragment = GlobalSearchDialog.newInstance();
                        // The dialog is added to the back stack, so Back dismisses it.
                        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction().addToBackStack(null);
                        newFragment.show(ft, null);
                    }
                });
            } else {
                ActionBarCustomizationUtil.makeActionBar("", getActivity(), drawable);
            }
        }

        // The right-hand view is wired when any of the three menu flags is set, which matches the
        // menus that onResume builds.
        if (hasCampaign || hasActivateLanguage || hasSimpleCampaign) {
            menuRight = (TextView) ActionBarCustomizationUtil.getCustomActionBarView(getActivity()).findViewById(R.id.view_actionbar_right);
            menuRight.setVisibility(View.VISIBLE);
            menuRight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Other drawers are closed first; the right drawer is then opened or closed
                    // according to its current state. The cast requires a MainActivity host.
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
    }

    /**
     * Builds the affiliate menu from the authenticator's clearances and restores the selection.
     * Menu positions are offset by one because position 0 is a header. A stored Realm found in the
     * list is highlighted and applied as the filter; a missing or unmatched Realm falls back to
     * saving the first affiliate.
     */
    private void setupMenuRight() {
        PreferenceManager.getDefaultSharedPreferences(getActivity());
        String selectedCampaign = "";
        try {
            selectedCampaign = campaignData.getCampaignValue("Realm");
        } catch (Exception e) {
            e.printStackTrace();
        }

        final AffiliateResponse affiliateResponse = new AffiliateResponse();
        affiliateResponse.Affiliates = mAuthenticatorService.getAffiliatesFromClearances();
        final ListAdapterMenuRight listAdapterMenu = createItemsAdapter(affiliateResponse.Affiliates);
        ((MainActivity) getActivity()).setMenuListRightAdapter(listAdapterMenu);
        listAdapterMenu.setOptionClickListener(new ListAdapterMenuRight.OnOptionClickListener() {
            @Override
            public void onItemClick(int position) {
                updateSelectMenuRight(listAdapterMenu, position, false);
                // Example with three affiliates: position 2 selects affiliate index 1; position 4
                // gives 3, which is not below 3, so the extra entry opens a follow-up screen
                // chosen by the first flag that is set.
                if (position - 1 < affiliateResponse.Affiliates.size()) {
                    saveCampaign(affiliateResponse.Affiliates.get(position - 1));
                    // Refreshes the bar so that a logo keyed by the new Realm is shown.
                    getBitmapActionBar();
                } else {
                    // hasCampaign wins over the other flags; the casts require the matching
                    // hosting activity types.
                    if (hasCampaign) {
                        ((WSHMainActivity) getActivity()).addFragment(new CampaingFragment());
                    } else if (hasActivateLanguage) {
                        try {
                            MyData response = accountService.getMyData();
                            LanguagesFragment fragment = LanguagesFragment.createInstance(response.email, response.firstName + " " + response.lastName);
                            ((MainActivity) getActivity()).addFragment(fragment);
                        } catch (LeapException e) {
                            e.printStackTrace();
                        }
                    } else if (hasSimpleCampaign) {
                        try {
                            MyData response = accountService.getMyData();
                            SimpleCampingFragment fragment = SimpleCampingFragment.createInstance(response.email, response.firstName + " " + response.lastName);
                            ((MainActivity) getActivity()).addFragment(fragment);
                        } catch (LeapException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });

        // Only the first affiliate with a matching Realm is taken; its position is the index plus
        // one, which skips the header.
        if (!selectedCampaign.equals("")) {
            int position = -1;
            for (int i = 0; i < affiliateResponse.Affiliates.size(); i++) {
                if (selectedCampaign.equals(affiliateResponse.Affiliates.get(i).Realm)) {
                    position = i + 1;
                    break;
                }
            }
            // Highlights the stored affiliate with the flag true; user taps pass false.
            if (position > 0) {
                updateSelectMenuRight(listAdapterMenu, position, true);
                catalogsService.setClearanceFilter(selectedCampaign);
            } else if (affiliateResponse.Affiliates.size() > 0) {
                saveCampaign(affiliateResponse.Affiliates.get(0));
            }
        } else if (affiliateResponse.Affiliates.size() > 0) {
            saveCampaign(affiliateResponse.Affiliates.get(0));
        }
    }

    /**
     * Applies an affiliate in four places: the catalog clearance filter, the CAMPAIGN_HOME
     * preference, the campaign JSON, and change notices to the messages and resources services.
     * commit writes the preference synchronously before returning.
     */
    private void saveCampaign(Affiliate affiliate) {
        catalogsService.setClearanceFilter(affiliate.Realm);
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString("CAMPAIGN_HOME", affiliate.Realm).commit();
        campaignData.saveCampaignJson(gson.toJson(affiliate));
        messagesService.notifyChangeData();
        resourcesService.notifyChangeData();
    }

    /**
     * Builds a header at position 0, one item per affiliate from position 1 with only the first
     * item flagged true, and a final 'more content' item at the list size plus one; onItemClick in
     * setupMenuRight relies on this layout.
     */
    private ListAdapterMenuRight createItemsAdapter(List<Affiliate> data) {
        LanguageAdapter menuAdapter = new LanguageAdapter((MainActivity) getActivity());
        ListAdapterMenuRight.ItemMenuRight itemMenuRight = new ListAdapterMenuRight.ItemMenuRight(0, "", false);
        menuAdapter.addSectionHeaderItem(itemMenuRight);
        int pos = 1;
        for (Affiliate entry : data) {
            ListAdapterMenuRight.ItemMenuRight itemMenuRight1 = new ListAdapterMenuRight.ItemMenuRight(pos, entry.Name, pos == 1);
            menuAdapter.addItem(itemMenuRight1);
            pos++;
        }

        ListAdapterMenuRight.ItemMenuRight itemMenuRight1 = new ListAdapterMenuRight.ItemMenuRight(pos, getString(R.string.stencil__myaccount_language_more_content), false);
        menuAdapter.addItem(itemMenuRight1);

        return menuAdapter;
    }

    /**
     * Holds its own copy of the catalog list, which only swap fills. The orientation is fixed at
     * construction and picks both the row layout and the bind path: vertical rows use
     * ViewHolder.bindVerticalView and a thumbnail fetcher, and horizontal rows use
     * onBindHorizontalViewHolder with no fetcher.
     */
    public class CustomCatalogAdapter extends RecyclerView.Adapter<ViewHolder> {
        private final List<Catalog> catalogs = new ArrayList<>();
        private final LayoutInflater inflater;
        private final Context ctx;
        private final VerticalCatalogImageFetcherUsingThumbnailGenerator docImageFetcher;
        private final int orientation;

        public CustomCatalogAdapter(Context ctx, int orientation) {
            if (orientation == LinearLayoutManager.VERTICAL) {
                // The fetcher uses the fragment manager and the thumb.catalog cache; only vertical
                // rows need it, so horizontal adapters hold null.
                docImageFetcher = VerticalCatalogImageFetcherUsingThumbnailGenerator.createGenerator(ctx, getFragmentManager(), CACHE_DIR);
                docImageFetcher.setLoadingImage(R.drawable.empty_250_black);
            } else {
                docImageFetcher = null;
            }
            inflater = LayoutInflater.from(ctx);
            this.ctx = ctx;
            this.orientation = orientation;
        }

        @Override
        public int getItemCount() {
            return catalogs.size();
        }

        public Catalog getItem(int position) {
            return catalogs.get(position);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The row is inflated with a null parent, so the layout params on the row XML root are
            // not applied.
            final View view = inflater.inflate(orientation == LinearLayoutManager.VERTICAL ? R.layout.stencil__view_catalog_vertical_item : R.layout.stencil_item_catalog, null);
            // Each holder gets its own click listener; the catalog it opens is read from the
            // tapped view's tag.
            return new ViewHolder(view, new OnClickListenerImpl());
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            final Catalog catalog = getItem(position);
            if (orientation == LinearLayoutManager.HORIZONTAL) {
                onBindHorizontalViewHolder(holder, catalog);
            } else {
                holder.bindVerticalView((BaseFragmentActivity) getActivity(), catalog, resourcesService, docImageFetcher);
            }

            // Binding the first row also sets the menu background from that catalog's preview; the
            // cast requires ctx to be a MainActivity.
            if (position == 0) {
                ((MainActivity) ctx).updateMenuBackground(catalog.getPreviewImagePath());
            }
        }

        /**
         * A progress below 1.0 marks the row as downloading: the title shows a paused or
         * downloading label, and the row is clickable. At 1.0 the real title is shown, and for
         * streamed assets a sub-action adds or removes a local copy.
         */
        void onBindHorizontalViewHolder(ViewHolder holder, Catalog catalog) {
            boolean isPaused = feedingModule.getFeedService().isPausedDownload;
            // The display title is custom1 with every "Name:" removed, then trimmed: "Name:
            // Spring" gives "Spring".
            String titleCatalog = catalog.getContent().custom1.replaceAll("Name:", "").trim();
            String contentPath = catalog.getContent().contentPath;
            String preview = catalog.getPreviewImagePath();
            boolean dynamic = catalog.isDynamic();
            boolean bookdynamic = catalog.isBookDynamic();
            boolean bookproducts = catalog.isBookWithProducts();
            float progress = catalog.getDownloadProgress();
            String custom4 = catalog.getContent().custom4;
            Asset asset = catalog.getContent();

            if (dynamic || bookdynamic || bookproducts) {
                holder.cartIcon.setVisibility(View.VISIBLE);
            } else {
                holder.cartIcon.setVisibility(View.GONE);
            }

            if (progress < 1.0f) {
                if (isPaused) {
                    holder.title.setText(getResources().getString(R.string.stencil__catalog_paused));
                } else {
                    holder.title.setText(getResources().getString(R.string.stencil__catalog_download));
                }
                holder.progressBar.setVisibility(View.GONE);
                holder.title.setVisibility(View.VISIBLE);
                holder.itemView.setClickable(true);
            } else {
                holder.progressBar.setVisibility(View.INVISIBLE);
                holder.title.setVisibility(View.VISIBLE);
                holder.title.setText(titleCatalog);
                catalog.setProgress(1.0f);
                holder.itemView.setClickable(false);
                if (catalog.getContent().isStream) {
                    final String urlStream = catalog.getContent().contentUrl;
                    // The local copy's path is contentPath without its last extension, plus the
                    // stream URL's extension and "lf": a contentPath of /files/promo.zip and a URL
                    // ending in .mp4 give /files/promo.mp4lf. Both strings must contain a dot, or
                    // substring throws.
                    contentPath = contentPath.substring(0, contentPath.lastIndexOf("."));
                    String fExtension = urlStream.substring(urlStream.lastIndexOf("."));
                    contentPath = contentPath + fExtension + "lf";
                    File file = new File(contentPath);
                    final ViewHolder finalHolder = holder;

                    // The icon reflects the file: a trash icon when the copy exists, and a cloud
                    // download icon when it does not.
                    if (file.exists()) {
                        holder.subaction.setImageResource(R.drawable.ic_trash);
                    } else {
                        holder.subaction.setImageResource(R.drawable.ic_cloud_download);
                    }

                    holder.subaction.setVisibility(View.VISIBLE);

                    // A non-null progressBar tag marks a task still running for this holder, so a
                    // rebind keeps the spinner showing.
                    if (finalHolder.progressBar.getTag() != null) {
                        finalHolder.progressBar.setVisibility(View.VISIBLE);
                    }

                    holder.subaction.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The task deletes the copy when it exists and otherwise starts a
                            // download; the path is recomputed in the background with the same
                            // rule as above.
                            new AsyncTask<Void, Void, String>() {
                                @Override
                                protected void onPreExecute() {
                                    super.onPreExecute();
                                    finalHolder.progressBar.setVisibility(View.VISIBLE);
                                }

                                @Override
                                protected String doInBackground(Void... params) {
                                    boolean downloaded = true;
                                    finalHolder.progressBar.setTag("");
                                    try {
                                        String contentPath = catalog.getContent().contentPath;
                                        contentPath = contentPath.substring(0, contentPath.lastIndexOf("."));
                                        String fExtension = urlStream.substring(urlStream.lastIndexOf("."));
                                        contentPath = contentPath + fExtension + "lf";
                                        File file = new File(contentPath);

                                        if (file.exists()) {
                                            file.delete();
                                            downloaded = false;
                                        } else {
                                            DkDownloadManager.getInstance().downloadFile(catalog.getContent().feedId, catalog.getContent().assetId, urlStream, titleCatalog);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        downloaded = false;
                                    }
                                    // Returns "true" only when a download was started without
                                    // throwing.
                                    return String.valueOf(downloaded);
                                }

                                @Override
                                protected void onPostExecute(String downloaded) {
                                    finalHolder.progressBar.setTag(null);
                                    // The result string is compared with "true"; a deletion or an
                                    // exception returns "false", which restores the download icon.
                                    if (downloaded.equals(String.valueOf(true))) {
                                        finalHolder.subaction.setImageResource(R.drawable.ic_trash);
                                    } else {
                                        finalHolder.subaction.setImageResource(R.drawable.ic_cloud_download);
                                    }
                                    finalHolder.progressBar.setVisibility(View.GONE);
                                }
                            }.execute();
                        }
                    });
                } else if (holder.subaction != null) {
                    holder.subaction.setVisibility(View.INVISIBLE);
                }
            }

            // The preview is shown only when its file exists; otherwise the image is cleared, so a
            // recycled row does not keep an old picture. The tag lets the click listener find the
            // catalog.
            File f = new File(preview);
            holder.draweeView.setTag(catalog);
            if (f.exists()) {
                holder.draweeView.setImageURI(Uri.fromFile(f));
            } else {
                holder.draweeView.setImageURI((Uri) null);
            }
        }

        @Override
        public long getItemId(int position) {
            // Ids equal positions, so they follow list order rather than the catalog.
            return position;
        }

        /**
         * Copies the new list, so later changes to the caller's list do not reach the adapter, and
         * treats null as empty. The no-content layout is shown exactly when the list is empty, and
         * then every row is redrawn.
         */
        public void swap(List<Catalog> newCatalogs) {
            catalogs.clear();
            if (newCatalogs != null) {
                catalogs.addAll(newCatalogs);
            }
            if (catalogs.size() > 0) {
                layoutNoContent.setVisibility(View.GONE);
            } else {
                layoutNoContent.setVisibility(View.VISIBLE);
            }
            notifyDataSetChanged();
        }

        private class OnClickListenerImpl implements View.OnClickListener {
            @Override
            public void onClick(View view) {
                // The Catalog comes from the tag on the tapped view. It is set on draweeView and on
                // action in the vertical layout.
                final Catalog catalog = (Catalog) view.getTag();
                String titleCatalog = catalog.getContent().custom1.replaceAll("Name:", "").trim();
                String name = catalog.getContent().assetname;
                // Drops the last six characters of assetname to get the catalog id:
                // "Winter_cat.asset" (16 characters) gives "Winter_cat". A name shorter than six
                // characters makes substring throw.
                final String catalogName = name.substring(0, name.length() - 6);
                String contentPath = catalog.getContent().contentPath;
                String preview = catalog.getPreviewImagePath();
                boolean bookDynamic = catalog.isBookDynamic();
                boolean bookWithProducts = catalog.isBookWithProducts();
                boolean hasResources = catalog.hasReources();
                boolean downloading = catalog.isDownloading();
                boolean dynamic = catalog.isDynamic();
                String assetType = catalog.getContent().custom4;
                /** Se pregunta si tiene algún feed de variantes pendiente */
                if ((bookDynamic || dynamic) && Utils.hasVariantsFeedPending(getActivity(), catalogName)) {
                    // A pending variants feed counts as downloading, so the tap is ignored until
                    // that feed finishes.
                    downloading = true;
                }

                // A tap does nothing while the catalog is downloading or when it has no local
                // content path.
                if (!downloading && contentPath != null) {
                    // A catalog whose custom4 contains "StartAt" opens in a catalog viewer with
                    // these arguments; any other type goes to Utils.openFile.
                    if (assetType.contains("StartAt")) {
                        final Bundle args = new Bundle();
                        args.putString("catalogId", catalogName);
                        args.putString("title", titleCatalog);
                        args.putString("name", catalogName);
                        args.putString("file", contentPath);
                        args.putString("preview", preview);
                        args.putBoolean("bookdynamic", bookDynamic);
                        args.putBoolean("bookproduct", bookWithProducts);
                        args.putBoolean("bookresources", hasResources);
                        args.putBoolean("dynamic", dynamic);
                        args.putInt("productscount", catalogProductsCount);

                        boolean isTablet = isTablet();
                        // Dynamic catalogs always use DynamicCatalogActivity. Book-dynamic
                        // catalogs use it only on phones; on tablets they go to the Gallery
                        // fragment like other books.
                        if (dynamic || (bookDynamic && !isTablet)) {
                            final Intent catalogActivity = new Intent(getActivity(), DynamicCatalogActivity.class);
                            catalogActivity.putExtras(args);
                            // An anonymous user with no stored info starts the activity for a
                            // result with RESULT_CREATE_ACCOUNT.
                            if (mAuthenticatorService.isAnonymousUser() && userInfo == null) {
                                startActivityForResult(catalogActivity, RESULT_CREATE_ACCOUNT);
                            } else {
                                startActivity(catalogActivity);
                            }
                        } else {
                            final Gallery gallery = new Gallery();
                            gallery.setArguments(args);
                            ((BaseFragmentActivity) getActivity()).addFragment2(gallery);
                        }

                    } else {
                        Utils.openFile(getActivity(), ttaService, catalog.getContent(), titleCatalog, contentPath);
                    }

                    // Marking as read and logging happen for both opening paths, and use the full
                    // assetname rather than the trimmed id.
                    catalogsService.setAsReaded(name);
                    ttaService.sendLog("ViewContent", "Catalogs", titleCatalog, "", contentPath, "");
                }
            }
        }
    }

    /**
     * Logs a CloseContent event for REQUEST_CODE, labelled from the OPT_NAME and OPT_CONTENT
     * arguments; no other request code, including RESULT_CREATE_ACCOUNT, is handled here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE) {
            ttaService.sendLog("CloseContent", "Catalogs", getArguments().getString(OPT_NAME), "", getArguments().getString(OPT_CONTENT), "");
        }
    }

    /**
     * Set by update and by DownloadReceiver when progress arrives; cleared by each checker tick
     * that hides the strip.
     */
    private boolean checked = false;
    /**
     * Checker period in milliseconds, so a tick runs every 10 s while the fragment is resumed.
     */
    private int mInterval = 10000;
    private Handler mHandler = new Handler();
    /**
     * Time of the last update call; 0 means no call since the last reset.
     */
    private long lastTimeMillis =0;
    /**
     * Hides the sync strip when updates have stopped. A tick leaves the strip alone only when
     * update ran within the last 15 s and checked is still set. For example, an update at 3 s and
     * a tick at 10 s pass (7 s), but with no further update the tick at 20 s hides the strip (17
     * s). Hiding resets both values, so each later tick hides again until the next update.
     */
    private Runnable mStatusChecker = new Runnable() {
        @Override
        public void run() {
            if (System.currentTimeMillis() - lastTimeMillis > 15000 || !checked) {
                boolean isPaused = feedingModule.getFeedService().isPausedDownload;
                // Both branches hide the strip; only the paused branch also switches the button to
                // the play icon.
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
                lastTimeMillis=0;
                checked = false;
            }
            // The runnable reposts itself, so the loop runs until onPause removes it.
            mHandler.postDelayed(mStatusChecker, mInterval);
        }
    };


    /**
     * Observer callback for feed events; the data type picks the response. An Integer shows a
     * pending-downloads warning once per Session flag. null shows the reconcile-finished dialog.
     * CatalogsNotification and ResourcesNotification set progress text. Any other value shows sync
     * or reconcile text and updates the pause state. An AssetContentVO whose id contains the
     * action bar image name also rebuilds the action bar.
     */
    @Override
    public void update(Observable observable, Object data) {
        // Notifications can arrive while the fragment is detached; the resources and the activity
        // need an attached fragment.
        if (!isAdded()) return;
        // Both values are refreshed, so the next checker tick keeps the strip visible.
        checked = true;
        lastTimeMillis = System.currentTimeMillis();
        String textToShow = textSync.getText().toString();

        Activity activity = getActivity();
        // hadWarning in the Session preferences limits the warning to once, and it is written
        // after the dialog is shown. Once the flag is set, an Integer falls through to the generic
        // branch at the end of the chain.
        boolean hadWarning = activity.getSharedPreferences("Session", Context.MODE_PRIVATE).getBoolean("hadWarning", false);
        if (data instanceof Integer && !hadWarning) {
            showSimpleDialog(MyAlertDialogFragment.ARG_DIALOG_INFO, getResources().getString(R.string.stencil__catalogs_down_finished_with_pending_title), getResources().getString(R.string.stencil__catalogs_down_finished_with_pending));
            getActivity().getSharedPreferences("Session", Context.MODE_PRIVATE).edit().putBoolean("hadWarning", true).commit();
        } else if (data == null) {
            showSimpleDialog(MyAlertDialogFragment.ARG_DIALOG_SUCCESSFUL, "Alert", getResources().getString(R.string.stencil__catalogs_reconcile_finished));
            reconcileDialogShowed = false;
        } else if (data instanceof CatalogsNotification) {
            CatalogsNotification downloadProgress = (CatalogsNotification) data;
            int progressBarStatus = Float.valueOf(downloadProgress.getDownloadingPercentage() * 100).intValue();
            // The upper bound here is 100 where DownloadReceiver uses 99, so 99 percent clears the
            // text here: 0.995 gives 99, which is inside 1 to 99.
            if (progressBarStatus > 0 && progressBarStatus < 100) {
                textToShow = "";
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
            type = type.substring(0, 1).toUpperCase(Locale.getDefault()) + type.substring(1).toLowerCase(Locale.getDefault());
            // Clamped to 0 to 100 as in DownloadReceiver, but the message is shown at every
            // percentage.
            int progressToShow = Math.min(Float.valueOf(downloadProgress.getDownloadingPercentage() * 100).intValue(), 100);
            if (progressToShow < 0) progressToShow = 0;
            textToShow = getResources().getString(R.string.stencil__catalogs_down_generic_res, type, progressToShow);
        } else {
            if (mobileLibraryService.isConciliationMode()) {
                textToShow = getResources().getString(R.string.stencil__catalogs_reconcile_in_progress);
            } else {
                textToShow = getResources().getString(R.string.stencil__catalogs_sync_in_progress);
            }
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


        // This check runs after the chain, so an AssetContentVO also receives the generic text set
        // above.
        if (data instanceof AssetContentVO) {
            AssetContentVO assetVO = (AssetContentVO) data;
            String nameFile = application.getString(R.string.STENCIL_IMAGE_ACTIONBAR);
            if (assetVO.getAssetId().contains(nameFile)) {
                getBitmapActionBar();
            }
        }
    }

    /**
     * Builds a one-button dialog with this fragment as listener, id 0 and the platform's OK label;
     * showDialogOnTop presents it.
     */
    private void showSimpleDialog(int typeDialog, String title, String message) {
        DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 0, typeDialog, title, message, getString(android.R.string.ok), null, null);
        showDialogOnTop(dialog);
    }

    /**
     * Builds the language menu only when language codes are configured, STENCIL_MAX_CAMPAING is
     * above zero and language activation is on. It returns whether it built the menu, and onResume
     * uses that to skip the affiliate menu. The stored home language is highlighted when it is
     * among the permitted ones.
     */
    private boolean setupLanguage() {
        String langIsos[];
        boolean hasLanguage = false;
        int maxLanguages;
        langIsos = getResources().getStringArray(R.array.STENCIL_LANGUAGE_CODES);
        maxLanguages = getResources().getInteger(R.integer.STENCIL_MAX_CAMPAING);
        if (maxLanguages > 0 && langIsos.length > 0 && hasActivateLanguage) {
            setupMenuRightWithLanguages(langIsos);
            int postionMenuRight = getPositionLanguage();
            if (postionMenuRight > 0) {
                updateSelectMenuRight(listAdapterMenu, postionMenuRight, true);
            }
            hasLanguage = true;
        }
        return hasLanguage;
    }

    /**
     * Keeps only the configured languages whose English display name equals a clearance realm, in
     * sorted order, collecting display names for the menu and ISO codes for DownloadableIsos at
     * the same index. If the stored HomeFilter is not among them, the first permitted code
     * replaces it and is saved. A failed clearance fetch leaves an empty list, so only the 'more
     * content' entry remains.
     */
    private void setupMenuRightWithLanguages(String[] langIsos) {
        ClearanceLevelVOList clearances = new ClearanceLevelVOList();
        try {
            clearances = mAuthenticatorService.getClearances();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        SharedPreferences preferences = getActivity().getSharedPreferences("Session", Context.MODE_PRIVATE);
        // A missing entry is parsed from "{}", which gives a LanguageClearances with unset fields.
        mLanguageClearances = gson.fromJson(preferences.getString("languageJson", "{}"), LanguageClearances.class);

        String tmp_def_language = mLanguageClearances.HomeFilter;
        List<String> tmp_new_def_lang_iso = new ArrayList<>();
        downloablesLanguages = new ArrayList<>();
        boolean valid_def_language = false;
        languagesSort = sortListLanguange(langIsos);
        for (LanguageDN languageDN : languagesSort) {
            // A language that matches several clearances with the same realm is added once per
            // match.
            for (ClearanceLevelVO clearance : clearances) {
                if (clearance.realm.equals(languageDN.dnClearance)) {
                    downloablesLanguages.add(languageDN.dn);
                    tmp_new_def_lang_iso.add(languageDN.langIso);
                    if (tmp_def_language.equals(languageDN.langIso)) {
                        valid_def_language = true;
                    }
                }
            }
        }
        mLanguageClearances.DownloadableIsos = tmp_new_def_lang_iso;
        if (!valid_def_language && tmp_new_def_lang_iso.size() > 0) {
            mLanguageClearances.HomeFilter = tmp_new_def_lang_iso.get(0);
            getActivity().getSharedPreferences("Session", Context.MODE_PRIVATE).edit().putString("languageJson", gson.toJson(mLanguageClearances)).commit();
        }
        downloablesLanguages.add(getString(R.string.stencil__myaccount_language_more_content));
        // Saving applies the resulting HomeFilter as the catalog clearance filter and writes the
        // stored JSON back with DownloadableIsos.
        saveCurrentLanguage(mLanguageClearances.HomeFilter);
        listAdapterMenu = createLanguageAdapter();
        ((MainActivity) getActivity()).setMenuListRightAdapter(listAdapterMenu);
        listAdapterMenu.setOptionClickListener(new ListAdapterMenuRight.OnOptionClickListener() {
            @Override
            public void onItemClick(int position) {
                updateSelectMenuRight(listAdapterMenu, position, false);
                // Positions are offset by the header: with two permitted codes, position 1 picks
                // index 0, and position 3, the appended entry, opens LanguagesFragment.
                if (position - 1 < mLanguageClearances.DownloadableIsos.size()) {
                    saveCurrentLanguage(mLanguageClearances.DownloadableIsos.get(position - 1));
                } else {
                    try {
                        MyData response = accountService.getMyData();
                        LanguagesFragment fragment = LanguagesFragment.createInstance(response.email, response.firstName + " " + response.lastName);
                        ((MainActivity) getActivity()).addFragment(fragment);
                    } catch (LeapException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Builds one LanguageDN per configured code. dn is the display name in the device language,
     * capitalized; dnClearance is the English name used to match clearance realms. EN_US maps to
     * English plus " USA" in both, and "fr" gives a dnClearance of "French". ComparatorLanguage
     * sets the final order.
     */
    private List<LanguageDN> sortListLanguange(String[] langIsos) {
        List<LanguageDN> listLanguage = new ArrayList();
        for (String iso : langIsos) {
            LanguageDN language = new LanguageDN();
            Locale locale = new Locale(iso);
            if (iso.equals("EN_US")) {
                locale = new Locale("EN");
                language.dn = locale.getDisplayName() + " USA";
                language.dnClearance = locale.getDisplayName(Locale.US) + " USA";
            } else {
                language.dn = locale.getDisplayName();
                language.dnClearance = locale.getDisplayName(Locale.US);
            }
            // Capitalizes only the first character, since some locales give lower-case names.
            language.dn = language.dn.substring(0, 1).toUpperCase() + language.dn.substring(1);
            language.langIso = iso;
            listLanguage.add(language);
        }
        ComparatorLanguage comparatorLanguage = new ComparatorLanguage();
        Collections.sort(listLanguage, comparatorLanguage);
        return listLanguage;
    }

    /**
     * Returns the menu position of HomeFilter, which is its index plus one, or -1 when it is
     * absent or when DownloadableIsos is null. The loop does not stop at a match, so the last
     * matching index wins.
     */
    private int getPositionLanguage() {
        int position = -1;
        try {
            String languageDown;
            for (int index = 0; index < mLanguageClearances.DownloadableIsos.size(); index++) {
                languageDown = mLanguageClearances.DownloadableIsos.get(index);
                if (languageDown.equals(mLanguageClearances.HomeFilter)) {
                    position = index + 1;
                }
            }
        } catch (NullPointerException nPE) {
            nPE.printStackTrace();
        }
        return position;
    }

    /**
     * Uses the same layout as createItemsAdapter, with a header at 0 and entries from 1 where only
     * the first is flagged; here the 'more content' entry is already the last element of
     * downloablesLanguages.
     */
    private LanguageAdapter createLanguageAdapter() {
        LanguageAdapter menuAdapter = new LanguageAdapter((MainActivity) getActivity());
        ListAdapterMenuRight.ItemMenuRight itemMenuRight = new ListAdapterMenuRight.ItemMenuRight(0, "", false);
        menuAdapter.addSectionHeaderItem(itemMenuRight);

        int pos = 1;
        for (String entry : downloablesLanguages) {
            ListAdapterMenuRight.ItemMenuRight itemMenuRight1 = new ListAdapterMenuRight.ItemMenuRight(pos, entry, pos == 1);
            menuAdapter.addItem(itemMenuRight1);
            pos++;
        }

        return menuAdapter;
    }

    /**
     * Turns the ISO code into the same English name that sortListLanguange put in dnClearance, so
     * the filter matches clearance realms: "fr" gives "French", and "EN_US" is overridden to
     * "English USA". The whole LanguageClearances is then written back under languageJson.
     */
    private void saveCurrentLanguage(String iso) {
        mLanguageClearances.HomeFilter = iso;
        String filter = new Locale(mLanguageClearances.HomeFilter.toLowerCase()).getDisplayName(Locale.US);
        if ("EN_US".equals(iso)) {
            filter = new Locale("EN").getDisplayName(Locale.US) + " USA";
        }
        catalogsService.setClearanceFilter(filter);
        SharedPreferences preferences = getActivity().getSharedPreferences("Session", Context.MODE_PRIVATE);
        preferences.edit().putString("languageJson", gson.toJson(mLanguageClearances)).commit();
    }

    /**
     * This class is static, so a holder keeps no fragment reference: it reaches resources through
     * a WeakReference to the view's Resources, and it receives the services and activity as
     * arguments to bindVerticalView. Each holder owns one CatalogDownloadReceiver that points back
     * to it and is registered with ResourcesService while this row's download is tracked.
     */
    private static class ViewHolder extends RecyclerView.ViewHolder implements MyAlertDialogFragment.MyAlertDialogFragmentListener {
        final WeakReference<Resources> resources;
        final SimpleDraweeView draweeView;
        final TextView title;
        final FrameLayout layoutAction;
        final ImageButton action;
        final TextView actionName;
        final ImageView subaction;
        final ProgressBar progressBar;
        final ImageView imagePlay;
        final ProgressBar cProgress;
        private final ImageView cartIcon;
        /**
         * Created together with the holder, so its Handler binds to the thread that builds
         * holders, which is the main thread in onCreateViewHolder.
         */
        final CatalogDownloadReceiver mResultReceiver = new CatalogDownloadReceiver(this);

        public ViewHolder(View view, View.OnClickListener listener) {
            super(view);
            ValidatorUtils.getAllPopupEditTextFromView(view);
            resources = new WeakReference<>(view.getResources());
            draweeView = (SimpleDraweeView) view.findViewById(R.id.my_image_view);
            title = (TextView) view.findViewById(R.id.stencil__catalog_image_title);
            layoutAction = (FrameLayout) view.findViewById(R.id.layout_action);
            action = (ImageButton) view.findViewById(R.id.stencil__catalog_action);
            actionName = (TextView) view.findViewById(R.id.stencil__catalog_action_name);
            subaction = (ImageView) view.findViewById(R.id.stencil__catalog_subaction);
            progressBar = (ProgressBar) view.findViewById(R.id.stencil__catalog_progressbar);
            // getResources here is the holder's own and reads the WeakReference set just above, so
            // that assignment must come first.
            progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.stencil__blue), PorterDuff.Mode.MULTIPLY);
            imagePlay = (ImageView) view.findViewById(R.id.stencil__catalog_image_play);
            cProgress = (ProgressBar) view.findViewById(R.id.circularprogress_indicator);
            cartIcon = (ImageView) view.findViewById(R.id.stencil__catalog_image_icon);
            // Only the image and the action button open the catalog; after binding, both carry the
            // Catalog as their tag.
            draweeView.setOnClickListener(listener);
            action.setOnClickListener(listener);
            // The row view carries its holder as its tag.
            view.setTag(this);
        }

        private Resources getResources() {
            return resources.get();
        }

        /**
         * Fills a vertical row: the title, an action label (Open by default, Shop for dynamic
         * kinds, Browse for books with products), and a busy spinner while downloading. For
         * streamed assets it adds a sub-action that downloads or deletes the local copy, with a
         * circular progress bar. The tags on draweeView and action pass the catalog to the click
         * listener.
         */
        public void bindVerticalView(final BaseFragmentActivity baseActivity, final Catalog catalog, final ResourcesService resourcesService, ImageResizer docImageFetcher) {
            String titleCatalog = catalog.getContent().custom1.replaceAll("Name:", "").trim();
            final String contentPath = catalog.getContent().contentPath;
            final String preview = catalog.getPreviewImagePath();
            boolean downloading = catalog.isDownloading();
            boolean dynamic = catalog.isDynamic();
            boolean bookdynamic = catalog.isBookDynamic();
            boolean bookproducts = catalog.isBookWithProducts();
            catalog.getDate();
            String assetType = catalog.getContent().custom4;
            final Asset asset = catalog.getContent();


            title.setText(titleCatalog);
            actionName.setText(getResources().getString(R.string.stencil__catalogs_open));
            if (bookdynamic || dynamic) {
                actionName.setText(getResources().getString(R.string.stencil__catalogs_shop));
            } else if (bookproducts) {
                actionName.setText(getResources().getString(R.string.stencil__catalogs_browse));
            }


            // Reset first, so a recycled row does not keep a previous row's circular progress.
            cProgress.setVisibility(View.GONE);
            String name = catalog.getContent().assetname;
            final String catalogName = name.substring(0, name.length() - 6);
            /** Se pregunta si tiene algún feed de variantes pendiente */
            if ((bookdynamic || dynamic) && Utils.hasVariantsFeedPending(baseActivity, catalogName)) {
                downloading = true;
            }
            // While downloading, only the spinner is shown; the action and sub-action are hidden.
            if (downloading) {
                progressBar.setVisibility(View.VISIBLE);
                action.setVisibility(View.GONE);
                subaction.setVisibility(View.GONE);
            } else {
                progressBar.setVisibility(View.GONE);
                action.setVisibility(View.VISIBLE);
                // Video assets show a play overlay instead of the action layout.
                if (assetType.contains("Video")) {
                    layoutAction.setVisibility(View.GONE);
                    imagePlay.setVisibility(View.VISIBLE);
                } else {
                    layoutAction.setVisibility(View.VISIBLE);
                    imagePlay.setVisibility(View.GONE);
                }

                if (catalog.getContent().isStream) {
                    final String urlStream = catalog.getContent().contentUrl;
                    // Uses the same local path rule as the horizontal rows: contentPath without
                    // its extension, plus the URL's extension and "lf".
                    String fPath = contentPath.substring(0, contentPath.lastIndexOf("."));
                    String fExtension = urlStream.substring(urlStream.lastIndexOf("."));
                    fPath = fPath + fExtension + "lf";
                    File file = new File(fPath);

                    if (file.exists()) {
                        subaction.setImageResource(R.drawable.ic_trash);
                    } else {
                        subaction.setImageResource(R.drawable.ic_cloud_download);
                    }

                    subaction.setVisibility(View.VISIBLE);

                    // The asset id tag lets CatalogDownloadReceiver accept only progress for this
                    // row's asset.
                    cProgress.setTag(asset.assetId);

                    // A download the service is already tracking brings back the circular bar on
                    // rebind and points progress at this holder's receiver.
                    if (resourcesService.isDownlading(catalog.getContent())) {
                        cProgress.setVisibility(View.VISIBLE);
                        subaction.setVisibility(View.GONE);

                        resourcesService.registerResultReceiver(mResultReceiver);
                    } else {
                        cProgress.setVisibility(View.GONE);
                        subaction.setVisibility(View.VISIBLE);
                    }

                    subaction.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The task takes the asset as its parameter and stores it for
                            // onPostExecute, which removes it from the service's downloading set.
                            new AsyncTask<Asset, Void, Boolean>() {

                                private Asset asset;

                                @Override
                                protected void onPreExecute() {
                                    super.onPreExecute();
                                    // Only one receiver is registered at a time. If none is
                                    // registered, this row takes the registration and shows its
                                    // circular bar; if another row holds it, the bar stays hidden,
                                    // and doInBackground reads that visibility to skip the
                                    // download.
                                    if (resourcesService != null) {
                                         if(resourcesService.getResoultReceiverRegistered() == null) {
                                            resourcesService.registerResultReceiver(mResultReceiver);
                                            cProgress.setVisibility(View.VISIBLE);
                                            subaction.setVisibility(View.GONE);
                                        }
                                        else
                                        {
                                            cProgress.setVisibility(View.GONE);
                                            subaction.setVisibility(View.VISIBLE);
                                        }
                                    }
                                    progressBar.setVisibility(View.GONE);

                                }

                                @Override
                                protected Boolean doInBackground(Asset... params) {
                                    boolean downloaded = true;
                                    try {
                                        asset = params[0];
                                        String contentPath = asset.contentPath;
                                        String fPath = contentPath.substring(0, contentPath.lastIndexOf("."));
                                        String fExtension = urlStream.substring(urlStream.lastIndexOf("."));
                                        fPath = fPath + fExtension + "lf";
                                        File file = new File(fPath);
                                        // An existing copy is not deleted here: a Yes/No dialog is
                                        // added with a DeleteListenerFragment holding the file and
                                        // this holder, and the task returns false, so the row
                                        // shows the download icon.
                                        if (file.exists()) {
                                            DeleteListenerFragment listener = new DeleteListenerFragment();
                                            listener.setFile(file);
                                            listener.setHolder(ViewHolder.this);

                                            try {
                                                DialogFragment dialog = MyAlertDialogFragment.newInstance(listener, 0, MyAlertDialogFragment.ARG_DIALOG_GENERAL, baseActivity.getString(R.string.stencil__campaing__confirm), baseActivity.getString(R.string.stencil__catalog_delete_video), baseActivity.getString(R.string.yes), baseActivity.getString(R.string.no), null);
                                                baseActivity.getSupportFragmentManager().beginTransaction().add(dialog, null).commit();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            downloaded = false;
                                        } else {
                                            // Starts the download only when onPreExecute made this
                                            // row the registered receiver, which shows as its
                                            // visible circular bar; the asset is added to the
                                            // service's downloading set first.
                                            if(ViewHolder.this.cProgress.getVisibility() == View.VISIBLE) {
                                                resourcesService.addDownloadingAsset(asset);
                                                DkDownloadManager.getInstance().downloadFile(asset.feedId, asset.assetId, urlStream, titleCatalog);
                                            }
                                            else
                                                downloaded = false;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    return downloaded;
                                }
                                @Override
                                protected void onPostExecute(Boolean downloaded) {
                                    // The registered receiver may belong to a different row than
                                    // the one tapped. Only this row's own holder is reset, so
                                    // another row's download keeps its progress.
                                    CatalogDownloadReceiver currentReceiver = (CatalogDownloadReceiver)resourcesService.getResoultReceiverRegistered();
                                    if(currentReceiver != null && currentReceiver == mResultReceiver)
                                    {
                                        currentReceiver.mViewHolder.progressBar.setVisibility(View.GONE);
                                        currentReceiver.mViewHolder.cProgress.setVisibility(View.GONE);
                                        currentReceiver.mViewHolder.subaction.setVisibility(View.VISIBLE);
                                        if (downloaded) {
                                            currentReceiver.mViewHolder.subaction.setImageResource(R.drawable.ic_trash);
                                        } else {
                                            currentReceiver.mViewHolder.subaction.setImageResource(R.drawable.ic_cloud_download);
                                        }
                                    }
                                    // This row's icon is set again in every case, because the
                                    // registered receiver may belong to another row.
                                    if (downloaded) {
                                        subaction.setImageResource(R.drawable.ic_trash);
                                    } else {
                                        subaction.setImageResource(R.drawable.ic_cloud_download);
                                    }

                                    // Resets the circular bar. When this row holds the
                                    // registration, it is released so another row can take it.
                                    cProgress.setProgress(0);
                                    cProgress.setVisibility(View.GONE);
                                    progressBar.setVisibility(View.GONE);
                                    if(resourcesService != null)
                                    {
                                        if (resourcesService.getResoultReceiverRegistered() == mResultReceiver) {
                                            resourcesService.registerResultReceiver(null);
                                        }
                                        resourcesService.removeDownloadingAsset(asset);
                                    }
                                }
                            }.execute(catalog.getContent());
                        }
                    });
                } else {
                    subaction.setVisibility(View.INVISIBLE);
                }
            }

            File f = new File(preview);
            draweeView.setTag(catalog);
            if (f.exists()) {
                draweeView.setImageURI(Uri.fromFile(f));
            } else {
                draweeView.setImageURI((Uri) null);
            }

            action.setTag(catalog);

        }

        @Override
        public void onPositiveClick(int id) {
        }

        /**
         * Sets the trash icon back on a negative answer, which matches a local copy that is kept.
         */
        @Override
        public void onNegativeClick(int id) {
            subaction.setImageResource(R.drawable.ic_trash);
        }

        @Override
        public void onHelpClick(int id) {
        }
    }

    /**
     * Forwards resource download progress to one holder's circular bar. Progress is applied only
     * when the holder's cProgress tag, the asset id set in bindVerticalView, equals the
     * notification's downloading name, so a recycled holder bound to another asset ignores it. A
     * fraction of 0.37 sets the bar to 37.
     */
    private static class CatalogDownloadReceiver extends ResultReceiver {
        final ViewHolder mViewHolder;

        public CatalogDownloadReceiver(ViewHolder holder) {
            super(new Handler());
            mViewHolder = holder;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            ResourcesNotification progress = (ResourcesNotification) resultData.getSerializable("progress");
            int speed = resultData.getInt("speed");
            // The cProgress tag must be set before a report arrives; bindVerticalView sets it
            // before any path that registers this receiver.
            Log.i(">>", mViewHolder.cProgress.getTag().toString() + " " + progress.getDownloadingName() + " " + speed);
            if(mViewHolder.cProgress.getTag().toString().equals(progress.getDownloadingName())) {
                mViewHolder.cProgress.setProgress((int) (100 * progress.getDownloadingPercentage()));
            }
        }
    }
}
