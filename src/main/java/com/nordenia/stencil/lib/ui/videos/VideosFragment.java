/*
 * Shows a list of categories and resources for one resource type and category, filled by one
 * loader into VideosAdapter, while a second loader fills a drawer category menu run by
 * CategoryTreeMenuManager. newInstance packs the arguments, and onCreate reads them back.
 * onViewCreated builds the action bar, the list, the adapter and the menu manager, and
 * onActivityCreated then starts the loaders that use them. Clicking a category, in the list or in
 * the drawer, replaces this fragment with a new instance for that category; clicking a resource
 * opens it. The static expandedIds, isRootCategory and rootCategory are shared by all instances,
 * so the drawer's expanded branches carry over from one level to the next.
 */
package com.nordenia.stencil.lib.ui.videos;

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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.messaging.api.MessagingModuleManager;
import com.nordenia.shopfactor.vcatalogs.VerticalCatalogImageFetcherUsingThumbnailGenerator;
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
import com.nordenia.stencil.lib.ui.resource.CategoryTreeLoader;
import com.nordenia.stencil.lib.ui.resource.ListAdapter;
import com.nordenia.stencil.lib.ui.resource.ResourceCategoryLoader;
import com.nordenia.stencil.lib.ui.resource.ResourceType;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * The type Videos fragment.
 */
public class VideosFragment extends BaseFragment implements
		AdapterView.OnItemClickListener, ListAdapter.OnCategoryClickListener {

	/**
	 * Bundle keys written by newInstance and read in onCreate and onViewCreated; onCreate reads
	 * the type with the literal "type", which must stay equal to ARG_TYPE.
	 */
	private static final String ARG_TYPE = "type";
	private static final String ARG_TITLE = "title";
	private static final String ARG_ROOT_CATEGORY = "root_category";
	private static final String ARG_CATEGORY = "category";
	/**
	 * The m category.
	 */
	private String mCategory;

	private static final String ARG_FAVORITE = "is_favorite";
	/**
	 * The Is favorite.
	 */
	private boolean isFavorite;
	/**
	 * The constant expandedIds.
	 */
	public static List<String> expandedIds = new ArrayList<String>();
	/**
	 * Drawer menu manager; the second loader's callbacks use it, so it must exist before
	 * prepareLoaders runs.
	 */
	private CategoryTreeMenuManager catTreeMgr;
	/**
	 * The Is root category.
	 */
	public static boolean isRootCategory = false;
	private ListView grid;
	private VideosAdapter adapter;
	private LinearLayout layoutNoContent;
	private ResourceType resourceType;
	private ResourceTreeItem item;
	private VerticalCatalogImageFetcherUsingThumbnailGenerator imageFetcher;
	private String title;
	private static final String CACHE_DIR = "thumb.videos";
	
	@Inject
	TTAHelper ttaService;

	/**
	 * The constant rootCategory.
	 */
	public static String rootCategory;

	@Inject
	private ResourcesService resourceService;
	@Inject
	private MobileLibraryManager mobileLibraryManager;
	@Inject
	private MessagingModuleManager messagingModuleManager;

	private String emailUser;

	/**
	 * Instantiates a new VideosFragment fragment.
	 */
	public VideosFragment() {
		// Required empty public constructor
	}

	/**
	 * Use this factory method to create a new instance of
	 * this fragment using the provided parameters.
	 *
	 * @param type the type
	 * @param category the category
	 * @param isRootCategory the is root category
	 * @param title the title
	 * @param isFavorite the is favorite
	 * @return A new instance of fragment VideosFragment.
	 */
	public static VideosFragment newInstance(ResourceType type,
			String category, boolean isRootCategory, String title,
			boolean isFavorite) {
		VideosFragment fragment = new VideosFragment();
		Bundle args = new Bundle();
		args.putString(ARG_TYPE, type.toString());
		args.putString(ARG_TITLE, title);
		args.putBoolean(ARG_ROOT_CATEGORY, isRootCategory);
		args.putString(ARG_CATEGORY, category);
		args.putBoolean(ARG_FAVORITE, isFavorite);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Top-level entry: no category, so the hierarchy becomes "root" and the title null; the
	 * favorite flag is set only for the FAVORITES type.
	 */
	public static VideosFragment newInstance(ResourceType resourceType) {
		return newInstance(resourceType, null, true, resourceType == ResourceType.FAVORITES);
	}

	public static VideosFragment newInstance(ResourceType type, Category category,
											   boolean isRootCategory, boolean isFavorite) {
		// The category's path becomes the title, and onViewCreated later cuts it down to its last
		// segment.
		return newInstance(type, category == null ? "root" : category.getHierarchy(),
			isRootCategory, (category == null ? null : category.getPath()), isFavorite);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// valueOf throws IllegalArgumentException if the stored string is not a ResourceType
		// constant name.
		resourceType = ResourceType.valueOf(getArguments().getString("type"));
		mCategory =  getArguments().getString(ARG_CATEGORY);
		isFavorite = getArguments().getBoolean(ARG_FAVORITE);
		// This is a static field, so every new instance overwrites it, and the loaders of all
		// instances see the value set by the one created last.
		isRootCategory = getArguments().getBoolean(ARG_ROOT_CATEGORY);
		if(isRootCategory){
			// A root instance starts a fresh drawer state: it clears the saved expansions and
			// records its category as the root that later expansions start from.
			expandedIds = new ArrayList<String>();
			rootCategory = getArguments().getString(ARG_CATEGORY);
			
		}
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.limu__fragment_videos, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		title = getArguments().getString(ARG_TITLE);
		// A null, empty or "root" title means top level, which gets the type's title and a menu
		// bar. Otherwise the last path segment is used: "Videos/Training/Safety/" splits to
		// [Videos, Training, Safety], because split drops the trailing empty string, giving
		// "Safety".
		if (title != null && !title.equals("") && !title.equals("root")) {
			String[] partsTitle = title.split("/");
			title = partsTitle[partsTitle.length - 1];
			this.drawActionBarWithBack();
		} else {
			title = getTitle();
			this.drawActionBarWithMenu();

		}

		try {
			emailUser = mobileLibraryManager.getProfileService().getCurrentProfile().email.split("#")[0];
		} catch (LeapException e1) {
			e1.printStackTrace();
		}
		imageFetcher = VerticalCatalogImageFetcherUsingThumbnailGenerator.
			createGenerator(getActivity(), getFragmentManager(), CACHE_DIR);
		
		
		grid = (ListView) view.findViewById(R.id.stencil__resource_main_list);
		layoutNoContent = (LinearLayout) view.findViewById(R.id.layout_no_content_video);

		grid.setOnItemClickListener(this);
		// Image work is paused only during a fling and resumed for every other scroll state.
		grid.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView absListView, int scrollState) {
				// Pause image loading while the list is flinging
				if (scrollState == SCROLL_STATE_FLING) {
					imageFetcher.setPauseWork(true);
				} else {
					imageFetcher.setPauseWork(false);
				}
			}


			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
		});
		
		// The adapter starts empty; the first loader's onLoadFinished swaps the data in.
		adapter = new VideosAdapter(getActivity(), resourceType, emailUser, messagingModuleManager, resourceService);
		grid.setAdapter(adapter);

		catTreeMgr = new CategoryTreeMenuManager(getActivity(),
												   resourceService,
												   resourceType.type);
		catTreeMgr.setCategoryClickListener(this);
	}

	/**
	 * Top-level bar: the first button toggles the END drawer (categories), the second toggles the
	 * START drawer (menu).
	 */
	private void drawActionBarWithMenu() {
		ActionBarCustomizationUtil.makeActionBar(title,
			"",
			R.drawable.ic_categories,
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DrawerLayout dLayout = (  (MainActivity)
						getActivity()).getDrawerLayout();

					dLayout.closeDrawers();

					if (dLayout.isDrawerOpen(Gravity.END)) {
						dLayout.closeDrawer(Gravity.END);
					} else {
						dLayout.openDrawer(Gravity.END);
					}
				}
			},
			"",
			R.drawable.ic_menu_menu,
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DrawerLayout dLayout = (  (MainActivity)
						getActivity()).getDrawerLayout();

					dLayout.closeDrawers();

					if (dLayout.isDrawerOpen(Gravity.START)) {
						dLayout.closeDrawer(Gravity.START);
					} else {
						dLayout.openDrawer(Gravity.START);
					}
				}
			}
			,getActivity());
	}

	/**
	 * Sub-level bar: the same categories toggle, but the second button pops the back stack to the
	 * previous level.
	 */
	private void drawActionBarWithBack() {
		ActionBarCustomizationUtil.makeActionBar(title,
			"",
			R.drawable.ic_categories,
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DrawerLayout dLayout = (  (MainActivity)
						getActivity()).getDrawerLayout();

					dLayout.closeDrawers();

					if (dLayout.isDrawerOpen(Gravity.END)) {
						dLayout.closeDrawer(Gravity.END);
					} else {
						dLayout.openDrawer(Gravity.END);
					}
				}
			},
			"",
			R.drawable.ic_previous,
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getFragmentManager().popBackStack();
				}
			},
			getActivity());
	}

	/**
	 * Loader ids 0 and 1 keep the two loads apart; initLoader reuses an existing loader with the
	 * same id, so its data is delivered again instead of reloaded. The 100 ms throttle limits how
	 * often content changes are delivered.
	 */
	private void prepareLoaders() {
		getLoaderManager().initLoader(0,
										null,
										new LoaderManager.LoaderCallbacks<List<ResourceTreeItem>>() {


			@Override
			public Loader<List<ResourceTreeItem>> onCreateLoader(int id,
																	Bundle args) {
				AsyncTaskLoader<List<ResourceTreeItem>> cl =
						new CategoryTreeLoader(getActivity(),
													 resourceService,
													 resourceType.type,
													 mCategory,
												isRootCategory, isFavorite);

				cl.setUpdateThrottle(100);

				return cl;
			}

			@Override
			public void onLoadFinished(Loader<List<ResourceTreeItem>> loader,
										  List<ResourceTreeItem> data) {
				// After the swap, the no-content layout is shown only when the adapter count is
				// zero.
				adapter.swap(data);
				int count = adapter.getCount();
				if(count > 0){
					layoutNoContent.setVisibility(View.GONE);
				}
				else{
					layoutNoContent.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onLoaderReset(Loader<List<ResourceTreeItem>> loader) {
				adapter.swap(null);
			}
		});

		getLoaderManager().initLoader(1,
										null,
										new LoaderManager.LoaderCallbacks<List<Category>>() {



			@Override
			public Loader<List<Category>> onCreateLoader(int id,
															Bundle args) {
				AsyncTaskLoader<List<Category>> cl =
						new ResourceCategoryLoader(getActivity(),
													 resourceService,
													 resourceType.type,
													 mCategory,
													 isRootCategory);

				cl.setUpdateThrottle(100);

				return cl;
			}

			@Override
			public void onLoadFinished(Loader<List<Category>> loader,
										  List<Category> data) {


				// Results that arrive while the fragment is not visible are not applied to the
				// drawer menu.
				if(isVisible()) {
					catTreeMgr.setFullQualifiedCategories(data);
				
				/*
				If current category is root and is the only one
				the menu should not be opened
				*/
				if(!(getArguments().getBoolean(ARG_ROOT_CATEGORY) && data.size() == 1)	){
					// Opens the drawer tree from the root category down to the current one, then
					// re-expands each id saved by onCategoryClick, so the branches the user had
					// open stay open at the new level.
					catTreeMgr.expand(rootCategory, mCategory);
					
						//Tratamiento de IDs, en el caso de que hayan categorías expandidas
						if(expandedIds.size() > 0){
						
						for(String category : expandedIds){
							
							catTreeMgr.expand(category, category);
							
						}
							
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
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Loaders start here because their callbacks use the adapter and catTreeMgr, which
		// onViewCreated creates before this method runs.
		prepareLoaders();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		item = (ResourceTreeItem) parent.getItemAtPosition(position);
		navigate(item);
	}
	/**
	 * Picks the title by type, DOCUMENT, DOCUMENT_AND_VIDEO or anything else, and also stores it
	 * in the title field as a side effect.
	 */
	private String getTitle() {
		String title;
		if (this.resourceType.type == Type.DOCUMENT) {
			title = getString(R.string.stencil__resource_document_title);
			this.title = title;
		}
		else{
			if (this.resourceType.type == Type.DOCUMENT_AND_VIDEO) {
				title = getString(R.string.stencil__resource_document_video_category_title);
				this.title = title;
			} else {
				title = getString(R.string.stencil__resource_video_title);
				this.title = title;
			}
		}
		return title;
	}

	private void navigate(ResourceTreeItem item) {
		if (item.type == ItemType.ITEM_CATEGORY) { //go deeper
			// Builds a breadcrumb path from the dotted hierarchy. For "a.b.c" under "Videos": i=0
			// (prefix "a") is skipped because the screen title stands for it, i=1 appends the name
			// of "a.b", and i=2 appends the name of "a.b.c". The result is "Videos/<name
			// a.b>/<name a.b.c>/".
			if(item.category.getHierarchy()!= null){
				//descomponemos el hierarchy para sacar el name/path
				String path = getTitle()+"/";
				String[] pathHierarchy = item.category.getHierarchy().split("\\.");
				String pathHierarchyTemp = "";
				for(int i = 0; i < pathHierarchy.length;i++){
					pathHierarchyTemp = pathHierarchyTemp+pathHierarchy[i];
					if(i!=0){
						path = path + resourceService.getCategoryNameByHierarchy(resourceType.type, pathHierarchyTemp)+"/";
					}
					pathHierarchyTemp = pathHierarchyTemp+".";
				}
				item.category.setPath(path);
			}
			// A child level is never root; its favorite flag comes from whether the category's
			// type is FAVORITES.
			replaceCurrentFragment(newInstance(resourceType, item.category,
							false, Type.FAVORITES == item.category.type));
			this.ttaService.sendLog("Navigate", "", "", "", this.resourceType.type.toString(), this.resourceType.type+"."+item.category.getName());
		} else { //read a document
			Resource resource = item.resource;
			// The resource is marked read and logged only when openFile returns true.
			if(Utils.openFile(getActivity(), this.ttaService, resource)){
				String resourceId = resource.getContent().assetId;
				// The catalog title for the log is custom1 with every "Name:" removed and then
				// trimmed.
				String titleCatalog = resource.getContent().custom1.replaceAll("Name:", "").trim();
				resourceService.setAsReaded(resourceType.type, resourceId);
				this.ttaService.sendLog("ViewContent", resource.getType().toString(), titleCatalog, "", resource.getFilePath(), "");
			}
		}
	}

	/**
	 * The row's tags carry its index and its current symbol: "+" means collapsed, so the branch is
	 * expanded; any other symbol collapses it. Any exception, such as a missing tag or a failed
	 * cast, is only logged.
	 */
	@Override
	public void onExpandCategoryClick(View v) {
		
		try {
			int index = (Integer) v.getTag(R.string.button_index_key);
			String name = catTreeMgr.getCategoryCode(index);	//global id
			if (v.getTag(R.string.button_image_key).toString()
					.equals("+")) {
				catTreeMgr.setOpened(index, true);
				catTreeMgr.expand(name, name);	//global id
			} else {
				catTreeMgr.setOpened(index, false);
				catTreeMgr.collapse(name, false);	//global id
			}
		} catch (Exception e) {
			Log.d("Error=", "" + e.getMessage());
		}
	}

	/**
	 * Saves the drawer's expanded ids for the next instance, marks the clicked row to be painted,
	 * and closes the drawers. If the adapter returns an item for the id, it is navigated to
	 * directly. Otherwise the category is looked up by hierarchy and wrapped in a category item,
	 * and one back-stack entry is popped first. An id with no matching category does nothing.
	 */
	@Override
	public void onCategoryClick(int position, String id) {
		DrawerLayout dLayout = ((MainActivity) getActivity())
				.getDrawerLayout();

		//Obtenemos las categorías expandidas
		expandedIds = catTreeMgr.getExpandedIds();
		CategoryTreeMenuManager.setIdxToPaint(position);
		dLayout.closeDrawers();

		ResourceTreeItem item = (ResourceTreeItem) adapter.getItem(id);
		if (item != null) {
			navigate(item);
		} else {
			Category cat = resourceService.getCategoryByHierarchy(
					resourceType.type, id);

			if (cat != null) {
				ResourceTreeItem rItem = new ResourceTreeItem();
				rItem.category = cat;
				rItem.type = ItemType.ITEM_CATEGORY;
				FragmentManager fm = getFragmentManager();
				if (fm.getBackStackEntryCount() > 0) {
					fm.popBackStack();
				}
				navigate(rItem);
			}
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// A HelpManager is built on every resume with this section id and the current member id.
		String memberId = Utils.getCurrentMemberId(getActivity(), mobileLibraryManager);
		new HelpManager(getActivity(), this.getSectionId(), memberId);
	}

	@Override
	public String getSectionId() {
		return "VideosViewer";
	}
}
