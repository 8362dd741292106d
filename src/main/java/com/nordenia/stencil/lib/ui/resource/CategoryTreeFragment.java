/*
 * Shows one level of a resource category tree as a grid, with a drawer menu of categories.
 * onCreate reads the arguments into fields, onViewCreated builds the action bar, the grid adapter
 * and the menu manager, and onActivityCreated starts two loaders. Loader 0 fills the grid with
 * CategoryTreeLoader items, and loader 1 feeds ResourceCategoryLoader categories to the menu. The
 * static isRootCategory, rootCategory and expandedIds fields are shared by all instances: a root
 * instance clears the expansion list, and a menu click saves the expanded ids for the next
 * instance to restore. Opening a category replaces this fragment with a new instance that holds
 * the category's hierarchy.
 */
package com.nordenia.stencil.lib.ui.resource;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.messaging.api.MessagingModuleManager;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.director.TTAHelper;
import com.nordenia.stencil.lib.core.resources.CategoryTreeMenuManager;
import com.nordenia.stencil.lib.core.resources.ItemType;
import com.nordenia.stencil.lib.core.resources.ResourcesService;
import com.nordenia.stencil.lib.core.resources.Type;
import com.nordenia.stencil.lib.core.resources.entity.Category;
import com.nordenia.stencil.lib.core.resources.entity.Resource;
import com.nordenia.stencil.lib.core.resources.entity.ResourceTreeItem;
import com.nordenia.stencil.lib.ui.activity.MainActivity;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.help.HelpManager;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class CategoryTreeFragment extends BaseFragment implements
        AdapterView.OnItemClickListener, ListAdapter.OnCategoryClickListener {
    /**
     * Argument keys are written by newInstance and read back in onCreate, onViewCreated and the
     * loader-1 callback.
     */
    private static final String ARG_TYPE = "type";
    private static final String ARG_FAVORITE = "favorite";
    private static final String ARG_TITLE = "title";
    private static final String ARG_CATEGORY = "category";
    private static final String ARG_ROOT_CATEGORY = "root_category";
    /**
     * These static fields are shared across instances and are overwritten by whichever instance
     * ran onCreate last. Loader 0 reads the static isRootCategory, not a per-instance copy.
     */
    public static boolean isRootCategory;
    public static String rootCategory;
    /**
     * Holds the category ids to re-expand in the drawer menu. A root instance clears it in
     * onCreate, and onCategoryClick replaces it with the menu's current expanded ids.
     */
    public static List<String> expandedIds = new ArrayList<String>();
    private ResourceType resourceType;
    private String mCategory;
    private String title;
    private boolean isFavorite;
    private GridView catGrid;
    private CategoryTreeAdapter catGridAdapter;
    private CategoryTreeMenuManager catTreeMgr;
    private TextView textWaitDownload;
    private ImageView imageNoContent;
    @Inject
    private ResourcesService resourceService;
    @Inject
    TTAHelper ttaService;
    @Inject
    private MobileLibraryManager mobileLibraryManager;
    @Inject
    private MessagingModuleManager messagingModuleManager;
    private LinearLayout layoutNoContent;

    /**
     * Root entry point. The four-argument overload maps the null category to hierarchy "root" with
     * a null title. The favorite flag is true only for the FAVORITES type.
     */
    public static CategoryTreeFragment newInstance(final ResourceType type) {
        return newInstance(type, null, true, type == ResourceType.FAVORITES);
    }

    public static CategoryTreeFragment newInstance(final ResourceType type,
                                                   final String category, boolean isRootCategory, final String title,
                                                   boolean isFavorite) {
        CategoryTreeFragment result = new CategoryTreeFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TYPE, type.toString());
        args.putString(ARG_TITLE, title);
        args.putBoolean(ARG_ROOT_CATEGORY, isRootCategory);
        args.putString(ARG_CATEGORY, category);
        args.putBoolean(ARG_FAVORITE, isFavorite);
        result.setArguments(args);
        return result;
    }

    /**
     * A null category means the top level: the hierarchy becomes "root" and the title null, so
     * onViewCreated falls back to a default title.
     */
    public static CategoryTreeFragment newInstance(final ResourceType type,
                                                   final Category category, boolean isRootCategory, boolean isFavorite) {
        return newInstance(type,
                category == null ? "root" : category.getHierarchy(),
                isRootCategory, category == null ? null : category.getName(),
                isFavorite);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // valueOf throws IllegalArgumentException unless the stored string names a ResourceType
        // constant.
        resourceType = ResourceType.valueOf(getArguments().getString(ARG_TYPE));
        mCategory = getArguments().getString(ARG_CATEGORY);
        isRootCategory = getArguments().getBoolean(ARG_ROOT_CATEGORY);
        isFavorite = getArguments().getBoolean(ARG_FAVORITE);
        // A root instance starts a fresh expansion list and records its own category as
        // rootCategory. The loader-1 callback expands the menu from rootCategory.
        if (isRootCategory) {
            expandedIds = new ArrayList<>();
            rootCategory = getArguments().getString(ARG_CATEGORY);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.stencil__fragment_resource_main,
                container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        title = getArguments().getString(ARG_TITLE);
        // A missing, empty or "root" title gets a default, checked in order: DOCUMENT,
        // DOCUMENT_AND_VIDEO, the favorite flag, then video. A favorites instance of type DOCUMENT
        // therefore gets the document title, because the type test comes first.
        if (title == null || title.equals("") || title.equals("root")) {
            if (resourceType.type == Type.DOCUMENT) {
                title = getString(R.string.stencil__resource_document_title);
            } else if (resourceType.type == Type.DOCUMENT_AND_VIDEO) {
                title = getString(R.string.stencil__resource_document_video_category_title);
            } else if (isFavorite) {
                title = getString(R.string.stencil__resource_favorites_title);
            } else {
                title = getString(R.string.stencil__resource_video_title);
            }
        }
        // Each handler closes all drawers, then toggles one side: the categories icon toggles the
        // END drawer and the menu icon toggles the START drawer. Both handlers cast the host to
        // MainActivity, so the fragment must be hosted there.
        ActionBarCustomizationUtil.makeActionBar(title, "",
                R.drawable.ic_categories, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        DrawerLayout dLayout = ((MainActivity) getActivity())
                                .getDrawerLayout();
                        dLayout.closeDrawers();
                        if (dLayout.isDrawerOpen(Gravity.END)) {
                            dLayout.closeDrawer(Gravity.END);
                        } else {
                            dLayout.openDrawer(Gravity.END);
                        }
                    }
                }, "", R.drawable.ic_menu_menu, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DrawerLayout dLayout = ((MainActivity) getActivity())
                                .getDrawerLayout();
                        dLayout.closeDrawers();
                        if (dLayout.isDrawerOpen(Gravity.START)) {
                            dLayout.closeDrawer(Gravity.START);
                        } else {
                            dLayout.openDrawer(Gravity.START);
                        }
                    }
                }, getActivity());

        catGrid = (GridView) view.findViewById(R.id.stencil__resource_main_grid);
        layoutNoContent = (LinearLayout) view.findViewById(R.id.layout_no_content_resource);
        imageNoContent = (ImageView) view.findViewById(R.id.stencil_image_no_content_resource);

        textWaitDownload = (TextView) view.findViewById(R.id.stencil__resource_available_text);
        textWaitDownload.setText(getString(resourceType.rStringEmpty));

        catGrid.setOnItemClickListener(this);

        // The user key is the profile email up to its first '#'. It stays empty when the profile
        // service throws LeapException.
        String emailUser = "";
        try {
            emailUser = mobileLibraryManager.getProfileService().getCurrentProfile().email.split("#")[0];
        } catch (LeapException e) {
            e.printStackTrace();
        }


        catGridAdapter = new CategoryTreeAdapter(getActivity(), resourceType,
                emailUser, messagingModuleManager, resourceService);
        catGrid.setAdapter(catGridAdapter);

        // This sets the empty state before any load arrives, counting by the plain type even for
        // favorites. The loader-0 callback re-evaluates it with countAll. DOCUMENT_AND_VIDEO shows
        // the panel without setting an image.
        if (resourceService.count(resourceType.type, mCategory) != 0) {
            layoutNoContent.setVisibility(View.GONE);
        } else {
            layoutNoContent.setVisibility(View.VISIBLE);
            if (resourceType.type == Type.DOCUMENT) {
                imageNoContent.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_content_resources));

            } else if (resourceType.type == Type.VIDEO) {
                imageNoContent.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_content_video));
            }
        }

        // The menu manager is created here because onActivityCreated, which runs after this
        // method, feeds it in the loader-1 callback. This fragment receives its expand and
        // category clicks.
        catTreeMgr = new CategoryTreeMenuManager(getActivity(),
                resourceService, resourceType.type);
        catTreeMgr.setCategoryClickListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Loader ids 0 and 1 keep the grid loader and the category loader apart within this
        // fragment's LoaderManager.
        getLoaderManager().initLoader(0, null,
                new LoaderManager.LoaderCallbacks<List<ResourceTreeItem>>() {

                    @Override
                    public Loader<List<ResourceTreeItem>> onCreateLoader(int id,
                                                                         Bundle args) {
                        AsyncTaskLoader<List<ResourceTreeItem>> cl = new CategoryTreeLoader(getActivity(), resourceService,
                                resourceType.type, mCategory, CategoryTreeFragment.isRootCategory, isFavorite);

                        return cl;
                    }

                    @Override
                    public void onLoadFinished(Loader<List<ResourceTreeItem>> loader, List<ResourceTreeItem> data) {
                        // Favorites instances count FAVORITES and the others count their own type.
                        // If the count is positive but the loaded list is empty, the service is
                        // asked to publish a data change; CategoryTreeLoader listens for such
                        // changes through the observer it registers.
                        if (resourceService.countAll(isFavorite ? Type.FAVORITES : resourceType.type, mCategory) > 0) {
                            layoutNoContent.setVisibility(View.GONE);
                            catGridAdapter.swap(data);
                            if (data.isEmpty()) {
                                resourceService.notifyChangeData();
                            }
                        } else {
                            layoutNoContent.setVisibility(View.VISIBLE);

                            if (resourceType.type == Type.DOCUMENT) {
                                imageNoContent.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_content_resources));
                            } else if (resourceType.type == Type.VIDEO) {
                                imageNoContent.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_content_video));
                            }

                            // Passing null clears the grid while the no-content panel is shown.
                            catGridAdapter.swap(null);
                        }
                    }

                    @Override
                    public void onLoaderReset(Loader<List<ResourceTreeItem>> loader) {
                        // Clearing the adapter on reset stops it from holding a list the loader
                        // has released.
                        catGridAdapter.swap(null);
                    }
                });

        getLoaderManager().initLoader(1, null,
                new LoaderManager.LoaderCallbacks<List<Category>>() {

                    @Override
                    public Loader<List<Category>> onCreateLoader(int id,
                                                                 Bundle args) {
                        AsyncTaskLoader<List<Category>> cl = new ResourceCategoryLoader(
                                getActivity(), resourceService,
                                resourceType.type, mCategory, isRootCategory);

                        return cl;
                    }

                    @Override
                    public void onLoadFinished(Loader<List<Category>> loader,
                                               List<Category> data) {
                        // The menu receives the full category list before any expand call, so the
                        // expands can work on it.
                        catTreeMgr.setFullQualifiedCategories(data);
                        // At the root with exactly one category, the action bar's right view is
                        // hidden. Otherwise the menu expands from rootCategory to this category,
                        // then re-expands each saved id.
                        if (getArguments().getBoolean(ARG_ROOT_CATEGORY) && data.size() == 1) {
                            TextView button = (TextView) ActionBarCustomizationUtil.getCustomActionBarView(getActivity()).findViewById(R.id.actionbar_right);
                            button.setVisibility(View.INVISIBLE);
                        } else {
                            catTreeMgr.expand(CategoryTreeFragment.rootCategory, mCategory);
                            if (expandedIds.size() > 0) {
                                Iterator<String> iterator = CategoryTreeFragment.expandedIds.iterator();

                                while (iterator.hasNext()) {
                                    String category = iterator.next();

                                    catTreeMgr.expand(category, category);
                                }
                            }
                        }
                    }

                    @Override
                    public void onLoaderReset(Loader<List<Category>> loader) {
                        catTreeMgr.resetAdapter();
                    }
                });
    }

    @Override
    public void onExpandCategoryClick(View v) {
        try {
            // The index tag stores the row position. An image tag of "+" means the row is
            // collapsed, so it is opened and expanded; any other value collapses it. A missing or
            // mistyped tag throws, the exception is logged, and the click is ignored.
            int index = (Integer) v.getTag(R.string.button_index_key);
            String name = catTreeMgr.getCategoryCode(index);
            if (v.getTag(R.string.button_image_key).toString().equals("+")) {
                catTreeMgr.setOpened(index, true);

                catTreeMgr.expand(name, name);
            } else {
                catTreeMgr.setOpened(index, false);

                catTreeMgr.collapse(name, false);
            }
        } catch (Exception e) {
            Log.d("Error=", "" + e.getMessage());
        }
    }

    @Override
    public void onCategoryClick(int position, String id) {
        // The expanded ids are saved to the static list first, so the fragment opened by this
        // click restores the same menu state.
        DrawerLayout dLayout = ((MainActivity) getActivity()).getDrawerLayout();
        expandedIds = catTreeMgr.getExpandedIds();
        CategoryTreeMenuManager.setIdxToPaint(position);
        dLayout.closeDrawers();
        // If the grid currently shows the clicked category, one navigate call opens it. Otherwise
        // the chain from the top level down to it is rebuilt.
        ResourceTreeItem item = (ResourceTreeItem) catGridAdapter.getItem(id);
        if (item != null) {
            navigate(item);
        } else {
            // Collects the id and its ancestors. For example, "root.a.b.c" gives [root.a.b.c,
            // root.a.b, root.a], which is reversed to [root.a, root.a.b, root.a.b.c].
            ArrayList<String> ramas = new ArrayList<>();
            ramas.add(id);
            String tmp = getParentCategory(id);
            while (tmp != null) {
                ramas.add(tmp);
                tmp = getParentCategory(tmp);
            }
            Collections.reverse(ramas);

            // Pops the back stack down to its first entry before the chain is opened.
            FragmentManager fm = getFragmentManager();
            int count = fm.getBackStackEntryCount();
            if (count > 1) {
                for (int i = 1; i < count; ++i) {
                    fm.popBackStack();
                }
            }

            // Opens each level in order, from the top down to the clicked category. A level whose
            // hierarchy has no category in the service is skipped.
            for (String rama : ramas) {
                Category cat = resourceService.getCategoryByHierarchy(resourceType.type, rama);
                if (cat != null) {
                    ResourceTreeItem rItem = new ResourceTreeItem();
                    rItem.category = cat;
                    rItem.type = ItemType.ITEM_CATEGORY;
                    navigate(rItem);
                }
            }
        }
    }

    /**
     * The parent is the id without its last dot segment, or null when the id has fewer than three
     * segments. For example, "root.a" gives null and "root.a.b" gives "root.a".
     */
    private String getParentCategory(String id) {
        String[] parts = id.split("\\.");
        return (parts.length < 3) ? null : id.substring(0, id.lastIndexOf("."));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position,
                            long id) {
        // Any grid tap goes through navigate with the item at that position.
        navigate((ResourceTreeItem) parent.getItemAtPosition(position));
    }

    /**
     * A category item gets a display path and opens in a new instance. A resource item is opened
     * as a file, and is marked read and logged only if it opens.
     */
    private void navigate(ResourceTreeItem item) {
        if (item.type == ItemType.ITEM_CATEGORY) {
            if (item.category.getHierarchy() != null) {
                String path = "";
                // The path starts with the title up to its first "/" (if the slash is not at index
                // 0), or else the whole title. It then adds the name of each hierarchy level
                // except the first. For example, title "Videos/X" and hierarchy "root.a.b" give
                // "Videos/A/B", with the trailing slash removed.
                int indexBar = title.indexOf("/");
                if (indexBar > 0) {
                    path = title.substring(0, indexBar) + "/";
                } else {
                    path = title + "/";
                }
                String pathHierarchy[] = item.category.getHierarchy().split("\\.");
                String pathHierarchyTemp = "";
                for (int i = 0; i < pathHierarchy.length; i++) {
                    pathHierarchyTemp += pathHierarchy[i];
                    if (i != 0) { //discard root path
                        String pathCatName = resourceService.getCategoryNameByHierarchy(resourceType.type, pathHierarchyTemp);
                        path += pathCatName + "/";
                    }

                    pathHierarchyTemp += ".";
                }
                if (path.endsWith("/")) {
                    path = path.substring(0, path.length() - 1);
                }

                item.category.setPath(path);
            }
            // The new instance is never a root. It is a favorites instance when the category is
            // typed FAVORITES, as the loader's synthetic favorites category is.
            replaceCurrentFragment(newInstance(resourceType,
                    item.category, false, item.category.type == Type.FAVORITES));
            ttaService.sendLog("Navigate", "", "", "", resourceType.type.toString(), resourceType.type + "." + item.category.getName());
        } else {
            Resource resource = item.resource;
            if (Utils.openFile(getActivity(), ttaService, resource)) {
                String resourceId = resource.getContent().assetId;
                // The catalog title is custom1 with every "Name:" removed and then trimmed. For
                // example, "Name: Guide" becomes "Guide".
                String titleCatalog = resource.getContent().custom1.replaceAll("Name:", "").trim();
                resourceService.setAsReaded(resourceType.type, resourceId);
                ttaService.sendLog(
                        "ViewContent",
                        resource.getType().toString(),
                        titleCatalog,
                        "",
                        resource.getFilePath(),
                        ""
                );
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        //MANEJO AYUDA
        String memberId = Utils.getCurrentMemberId(getActivity(), mobileLibraryManager);
        // A HelpManager is built on each resume with this section and the current member id; the
        // object is not kept.
        new HelpManager(getActivity(), getSectionId(), memberId);

    }

    @Override
    public String getSectionId() {
        // Every type other than DOCUMENT, including DOCUMENT_AND_VIDEO, maps to the videos
        // section.
        return resourceType.type == Type.DOCUMENT ? "ResourcesViewer" : "VideosViewer";
    }



}
