/*
 * Full-screen dialog that searches products, content assets and messages for the typed text and
 * shows the matches in one list, each group led by a header string. Every text change, a tap on
 * the search icon or the keyboard's search/go action calls doSearch, which installs a fresh list
 * and adapter and restarts loader 3. When the product cursor arrives, onLoadFinished fills that
 * same list with products, then assets, then messages, and reloads the adapter. Tapping a row
 * opens the asset file, opens the product's catalog activity or calls the host activity's
 * goPos(3), and then closes the dialog.
 */
package com.nordenia.stencil.lib.ui.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.assets.entity.Asset;
import com.nordenia.stencil.lib.core.catalogs.CatalogsService;
import com.nordenia.stencil.lib.core.database.AssetsDAOImp;
import com.nordenia.stencil.lib.core.director.TTAHelper;
import com.nordenia.stencil.lib.core.messages.MessagesService;
import com.nordenia.stencil.lib.core.messages.entity.Messages;
import com.nordenia.stencil.lib.core.provider.DatabaseOpenHelper;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.core.resources.ResourcesService;
import com.nordenia.stencil.lib.ui.activity.MainActivity;
import com.nordenia.stencil.lib.ui.adapter.GlobalSearchAdapter;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.DynamicCatalogActivity;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.entity.ItemCatalog;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.ProductsQuery;
import com.nordenia.stencil.lib.ui.util.Utils;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;

import java.util.ArrayList;
import java.util.List;

import roboguice.fragment.RoboDialogFragment;

public class GlobalSearchDialog extends RoboDialogFragment implements View.OnClickListener, AdapterView.OnItemClickListener, TextWatcher
{
    private PopupEditText txtSearch;
    private ListView listGlobalSearch;
    private GlobalSearchAdapter searchAdapter;
    /**
     * Shared by doSearch and the loader callback: doSearch replaces it with a new empty list
     * before each search, and onLoadFinished appends to whichever list is current at that moment.
     */
    private List<Object> searchList;
    /**
     * Built in onCreateLoader; if the search text were null the previous selection would be reused
     * as it is.
     */
    private String productSelection;
    @Inject
    private ResourcesService resourcesService;
    @Inject
    private CatalogsService catalogsService;
    @Inject
    private MessagesService messageService;
    @Inject
    private DatabaseOpenHelper dataBaseOpenHelper;
    @Inject
    private TTAHelper ttaService;
    /**
     * Passed to the catalog activity as "productscount"; nothing in this class assigns it, so it
     * goes out as 0.
     */
    private int catalogProductsCount = 0;

    public static GlobalSearchDialog newInstance()
    {
        GlobalSearchDialog globalSearchDialog = new GlobalSearchDialog();
        return globalSearchDialog;
    }


    /**
     * Removes the "PresentationMode:" marker wherever it occurs and then needs an exact,
     * case-sensitive match, so "PresentationMode:doublePageBooklet" gives true while
     * "PresentationMode:doublePageBookletDynamicCatalog" gives false.
     */
    private static boolean isBookWithProducts(String presentationMode)
    {
        presentationMode = presentationMode.replace("PresentationMode:", "");
        return presentationMode != null && (presentationMode.equals("doublePageBookletProductAndResources") || presentationMode.equals("doublePageBooklet"));
    }

    /**
     * For example, "PresentationMode:dynamicCatalogProductAndResources" is true here and also true
     * in hasResources.
     */
    private static boolean isDynamicCatalog(String presentationMode)
    {
        presentationMode = presentationMode.replace("PresentationMode:", "");
        return presentationMode != null && (presentationMode.equals("dynamicCatalog") || presentationMode.equals("dynamicCatalogProductAndResources"));
    }

    private static boolean isBookDynamicCatalog(String presentationMode)
    {
        presentationMode = presentationMode.replace("PresentationMode:", "");
        return presentationMode != null && presentationMode.equals("doublePageBookletDynamicCatalog");
    }

    /**
     * True for the four mode names below that carry resources, with the same marker stripping as
     * the other helpers.
     */
    private static boolean hasResources(String presentationMode)
    {
        presentationMode = presentationMode.replace("PresentationMode:", "");
        return presentationMode != null && (presentationMode.equals("doublePageBookletProductAndResources") ||
                presentationMode.equals("doublePageBookletDCProductAndResources") ||
                presentationMode.equals("dynamicCatalogProductAndResources") ||
                presentationMode.equals("doublePageBookletResourcesOnly") ||
                presentationMode.equals("doublePageBookletDCProductAndResources"));
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Touching outside does not close the dialog, but the back key still does, because
        // onCreateDialog overrides onBackPressed to call dismiss directly.
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.stencil__fragment_global_search, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        listGlobalSearch = (ListView) view.findViewById(R.id.list_global_search);
        txtSearch = (PopupEditText) view.findViewById(R.id.txt_search_data);
        txtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                boolean handled = false;
                // The IME action and the search icon do the same thing: run the search and hide
                // the keyboard.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_GO)
                {
                    doSearch();
                    Utils.hideKeyboard(txtSearch);
                    handled = true;
                }
                return handled;
            }
        });
        Utils.showKeyboard(txtSearch);
        // With this watcher the list is rebuilt on every keystroke, not only when a search is
        // confirmed.
        txtSearch.addTextChangedListener(this);
        ImageView imgClose = (ImageView) view.findViewById(R.id.img_exit);
        ImageView imgSearch = (ImageView) view.findViewById(R.id.img_search_item);
        imgClose.setOnClickListener(this);
        imgSearch.setOnClickListener(this);
        listGlobalSearch.setOnItemClickListener(this);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // A plain Dialog's onBackPressed only cancels when the dialog is cancelable; this override
        // skips that check.
        Dialog d = new Dialog(getActivity())
        {
            @Override
            public void onBackPressed()
            {
                dismiss();
            }
        };
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return d;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // The window is resized here because the dialog is shown in super.onStart, and this makes
        // it fill the screen in both directions.
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        getDialog().getWindow().setAttributes(params);
    }

    @Override
    public void onClick(View v)
    {
        int viewId = v.getId();
        if (viewId == R.id.img_search_item)
        {
            doSearch();
            Utils.hideKeyboard(txtSearch);
        }
        else if (viewId == R.id.img_exit)
        {
            Utils.hideKeyboard(txtSearch);
            dismiss();
        }
    }

    /**
     * Empty text shows an empty list. Otherwise the adapter is built on the still-empty list, and
     * the loader fills that list later in onLoadFinished. The keyboard is left as it is.
     */
    private void doSearch()
    {
        // Only an exactly empty string counts as empty; text made only of spaces still runs a
        // product query.
        if (!txtSearch.getText().toString().equals(""))
        {
            String textSearch = txtSearch.getText().toString();
            // The adapter gets the list while it is still empty; onLoadFinished adds to this same
            // object and then calls reloadItems.
            searchList = new ArrayList<Object>();
            searchInProducts(textSearch);
            searchAdapter = new GlobalSearchAdapter(searchList, getActivity(), resourcesService);
            listGlobalSearch.setAdapter(searchAdapter);
        }
        else
        {
            // Loader 3 is the id searchInProducts restarts, so destroying it keeps a pending
            // product query for the old text from filling the list after the field was cleared.
            getLoaderManager().destroyLoader(3);
            searchList = new ArrayList<Object>();
            searchAdapter = new GlobalSearchAdapter(searchList, getActivity(), resourcesService);
            listGlobalSearch.setAdapter(searchAdapter);
        }
    }

    private List<Object> searchInMessages(String searchText)
    {
        List<Messages> messages = messageService.getMessages();
        Messages message;
        List<Object> messagesFilter = new ArrayList<Object>();
        for (int i = 0; i < messages.size(); i++)
        {
            message = messages.get(i);
            // The match is case-sensitive and looks at author, title and body.
            if (message.getAuthor().contains(searchText) || message.getTitle().contains(searchText) ||
                    message.getBody().contains(searchText))
            {
                messagesFilter.add(message);
            }
        }
        // The "Messages" header is inserted only when there is at least one match, so a search
        // with no messages adds nothing.
        if (messagesFilter.size() > 0)
            messagesFilter.add(0, "Messages");
        return messagesFilter;
    }

    private List<Object> searchInAssets(String searchText)
    {
        List<Object> assetsSearch = new ArrayList<Object>();
        SQLiteDatabase db = dataBaseOpenHelper.getWritableDatabase();
        AssetsDAOImp assetsDAO = new AssetsDAOImp(db);
        // The DAO does the text matching; a "Content" header goes in front only if it returned
        // rows.
        assetsSearch.addAll(assetsDAO.getAssetsList(searchText));
        if (assetsSearch.size() > 0)
            assetsSearch.add(0, "Content");
        return assetsSearch;
    }


    private void searchInProducts(final String searchText)
    {
        // A new callback is built for each search, so it keeps that search's text for both the SQL
        // selection and the asset and message searches.
        LoaderManager.LoaderCallbacks<Cursor> productsLoaderCallback = new LoaderManager.LoaderCallbacks<Cursor>()
        {
            @Override
            public Loader<Cursor> onCreateLoader(int id, Bundle args)
            {
                StencilContentUri provider = new StencilContentUri(getActivity());
                if (searchText != null)
                {
                    // Quotes are doubled so the text stays inside the SQL string literals
                    String escapedText = searchText.replace("'", "''");
                    // The selection matches the text anywhere in the product name or SKU and keeps
                    // only the 'Promoter' and 'Base' price lists. The subquery drops products
                    // whose catalogId equals the name, minus its last extension, of an asset whose
                    // custom10 contains "master". For "cat01.pdf", rtrim leaves "cat01.", the
                    // inner replace gives "pdf", and removing ".pdf" leaves "cat01".
                    productSelection = "(products.name like '%" + escapedText + "%' OR products.sku like '%" + escapedText + "%') AND prices_lists.priceList IN ('Promoter', 'Base') AND " +
                            "products.catalogId NOT IN (select replace(assets.assetname, '.' || replace(assets.assetname, rtrim(assets.assetname, replace(assets.assetname, '.', '' ) ), ''), '') from assets where assets.custom10 LIKE '%master%')";
                }
                // Rows come back sorted by product name, and that order is the order shown in the
                // list.
                Loader<Cursor> cursorLoader = new CursorLoader(getActivity(),
                        provider.getProductPriceUri(), ProductsQuery.PROJECTION, productSelection,
                        null, "products.name ASC");
                return cursorLoader;
            }

            @Override
            public void onLoadFinished(Loader<Cursor> loader, Cursor data)
            {
                // Products are appended after anything already in the list, which is empty when a
                // new search starts.
                while (data.moveToNext())
                {
                    OrderItem orderItem = ItemCatalog.initWithAttributesByCursor(data);
                    searchList.add(orderItem);
                }
                // The header goes to index 0 only when rows exist. With 2 products, no assets and
                // 1 message the list ends as ["Products", p1, p2, "Messages", m1].
                if (searchList.size() > 0)
                    searchList.add(0, "Products");
                // Assets and messages are read on this callback's thread after the cursor arrives,
                // so all groups appear in one reload.
                searchList.addAll(searchInAssets(searchText));
                searchList.addAll(searchInMessages(searchText));
                searchAdapter.reloadItems(searchList);
            }

            @Override
            public void onLoaderReset(Loader<Cursor> arg0)
            {
            }
        };
        // restartLoader drops any running loader with id 3 and starts this one, so only the latest
        // text's results reach the list.
        getLoaderManager().restartLoader(3, null, productsLoaderCallback);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Rows can be header strings as well as entities; a header matches none of the branches
        // below.
        Object item = parent.getItemAtPosition(position);
        if (item != null)
        {
            if (item instanceof Asset)
            {
                Utils.openFile(getActivity(), ttaService, ((Asset) item), "GlobalSearch", ((Asset) item).contentPath);
            }
            else if (item instanceof OrderItem)
            {
                OrderItem orderItem = (OrderItem) item;
                // Nothing happens for a product whose catalog asset is not found, apart from the
                // dismiss below.
                Asset catalog = catalogsService.getAsset(orderItem.catalogId);
                if (catalog != null)
                {
                    String custom4 = catalog.custom4;
                    boolean isDynamic = isDynamicCatalog(catalog.custom3);
                    boolean isBookDynamic = isBookDynamicCatalog(catalog.custom3);
                    boolean isBookWithProducts = isBookWithProducts(catalog.custom3);
                    boolean bookresources = hasResources(catalog.custom3);
                    // The catalog activity is opened only when the catalog's custom4 contains
                    // "StartAt"; otherwise the tap just closes the dialog.
                    if (custom4.contains("StartAt"))
                    {
                        Bundle b = new Bundle();
                        b.putString("catalogId", orderItem.catalogId);
                        // custom1 holds the name after a "Name:" marker, which is removed before
                        // it is used as the title.
                        b.putString("title", catalog.custom1.replaceAll("Name:", "").trim());
                        b.putString("name", catalog.assetname);
                        b.putString("file", catalog.contentPath);
                        b.putString("preview", "");
                        b.putBoolean("bookdynamic", isBookDynamic);
                        b.putBoolean("bookproduct", isBookWithProducts);
                        b.putBoolean("bookresources", bookresources);
                        b.putBoolean("dynamic", isDynamic);
                        b.putInt("productscount", catalogProductsCount);
                        // The product's page is passed on so the catalog activity can open at that
                        // product.
                        b.putString("catalogPage", orderItem.catalogPage);

                        Intent data = new Intent(getActivity(), DynamicCatalogActivity.class);
                        data.putExtras(b);
                        startActivity(data);
                    }
                }
            }
            else if (item instanceof Messages)
            {
                ((MainActivity) getActivity()).goPos(3);
            }
            // Any non-null row closes the dialog, including a tap on a header string.
            dismiss();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }


    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
        // Runs the full search for each change, so each keystroke restarts the product loader.
        doSearch();
    }

    @Override
    public void afterTextChanged(Editable s)
    {
    }
}
