/*
 * Shows the categories of one resource type in a grid, and also reacts to clicks from a category
 * tree menu; either kind of tap opens an item list for that category. The type arrives as a string
 * argument, which newInstance writes and onCreate parses. It then drives the title, the
 * empty-state text, the image fetcher and the loader. onViewCreated builds the views and the grid
 * adapter before onActivityCreated starts loader 0. Each load result is swapped into that adapter,
 * and the empty-state text is shown whenever the adapter has no rows.
 */
package com.nordenia.stencil.lib.ui.resource;

import android.os.Bundle;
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
import android.widget.GridView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.director.TTAHelper;
import com.nordenia.stencil.lib.core.resources.CategoryTreeMenuManager;
import com.nordenia.stencil.lib.core.resources.ResourcesService;
import com.nordenia.stencil.lib.core.resources.Type;
import com.nordenia.stencil.lib.core.resources.entity.Category;
import com.nordenia.stencil.lib.ui.activity.MainActivity;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.bitmaps.util.ImageFetcherUsingThumbnailGenerator;

import java.util.List;

public class ResourceCategoryFragment extends BaseFragment
		implements AdapterView.OnItemClickListener,
		LoaderManager.LoaderCallbacks<List<Category>>,
		ListAdapter.OnCategoryClickListener {

	private static final String ARG_TYPE = "type";

	@Inject
	private ResourcesService resourceService;

	@Inject
    TTAHelper ttaService;

	private ResourceType resourceType;
	private GridView catGrid;
	private TextView textWaitDownload;

	private ImageFetcherUsingThumbnailGenerator imageFetcher;
	private ResourceCategoryAdapter catGridAdapter;
	private CategoryTreeMenuManager catTreeMgr;

	/**
	 * Stores the enum's name through toString, which onCreate turns back with valueOf; the round
	 * trip works because ResourceType does not override toString.
	 */
	public static ResourceCategoryFragment newInstance(ResourceType type) {

		ResourceCategoryFragment result = new ResourceCategoryFragment();
		Bundle args = new Bundle();
		args.putString(ARG_TYPE, type.toString());
		result.setArguments(args);
		return result;
	}

	public ResourceCategoryFragment() {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		resourceType = ResourceType.valueOf(getArguments().getString(ARG_TYPE));
		// One fetcher per fragment instance, shared by the grid adapter and the scroll listener
		// below so that pausing it affects the thumbnails the grid loads.
		imageFetcher = Helper.createImageFetcher(getActivity(),
				getActivity().getSupportFragmentManager(), resourceType);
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

		String title;
        // Any type other than DOCUMENT or DOCUMENT_AND_VIDEO, including FAVORITES, gets the video
        // title.
        if (resourceType.type == Type.DOCUMENT) {
            title = getString(R.string.stencil__resource_document_title);
        } 
        else if (resourceType.type == Type.DOCUMENT_AND_VIDEO) {
            title = getString(R.string.stencil__resource_document_video_category_title);
        } 
        else {
            title = getString(R.string.stencil__resource_video_title);
        }

        ActionBarCustomizationUtil.makeActionBar(
                title,
                "", 0,
                null,
                "",
                R.drawable.ic_menu_menu,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The cast assumes the hosting activity is a MainActivity; any other host
                        // throws ClassCastException on tap.
                        DrawerLayout dLayout = ((MainActivity) getActivity()).getDrawerLayout();

                        // All drawers are closed first, then the start drawer is toggled according
                        // to what isDrawerOpen reports afterwards.
                        dLayout.closeDrawers();
                        if (dLayout.isDrawerOpen(Gravity.START)) {
                            dLayout.closeDrawer(Gravity.START);
                        } else {
                            dLayout.openDrawer(Gravity.START);
                        }
                    }
                },
                getActivity() );

		catGrid = (GridView) view
				.findViewById(R.id.stencil__resource_main_grid);

		textWaitDownload = (TextView) view
				.findViewById(R.id.stencil__resource_available_text);
		textWaitDownload.setText(getString(resourceType.rStringEmpty));

		catGrid.setOnItemClickListener(this);
		catGrid.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView absListView,
											 int scrollState) {
				// Image work is paused only while the grid flings, and resumed on idle or touch
				// scrolling, so decoding does not compete with fast scrolling.
				if (scrollState == SCROLL_STATE_FLING) {
					imageFetcher.setPauseWork(true);
				} else {
					imageFetcher.setPauseWork(false);
				}
			}

			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem,
								 int visibleItemCount, int totalItemCount) {
			}
		});

		catGridAdapter = new ResourceCategoryAdapter(getActivity(), imageFetcher);
		catGrid.setAdapter(catGridAdapter);

        // Evaluated on the freshly built adapter, before any load has finished; onLoadFinished
        // repeats the same check once data arrives.
        if (catGridAdapter.getCount() != 0) {
            textWaitDownload.setVisibility(View.GONE);
        } 
        else {
            textWaitDownload.setVisibility(View.VISIBLE);
        }

        // Created after the grid so its click callbacks, routed to this fragment, can index into
        // catGridAdapter.
        catTreeMgr = new CategoryTreeMenuManager(getActivity(), resourceService,
				resourceType.type);
		catTreeMgr.setCategoryClickListener(this);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Loader id 0 is reused if it already exists for this fragment, so existing data is
		// redelivered instead of reloading.
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public Loader<List<Category>> onCreateLoader(int id, Bundle args) {
		// With a null category and isRootCategory false, the loader reads
		// service.getCategories(type) and adds no favorites category. It still sorts by sequence
		// rule or hierarchy, with numeric keys first by value, so "9" comes before "10".
		AsyncTaskLoader<List<Category>> cl = new ResourceCategoryLoader(
				getActivity(), resourceService, resourceType.type, null, false);
		// New results are delivered at most once every 5000 ms, on top of the loader's own
		// 10-second limit on observer-triggered reloads.
		cl.setUpdateThrottle(5000);
		return cl;
	}

	@Override
	public void onLoadFinished(Loader<List<Category>> loader,
			List<Category> data) {
		catGridAdapter.swap(data);

        if (catGridAdapter.getCount() != 0) {
            textWaitDownload.setVisibility(View.GONE);
        } 
        else {
            textWaitDownload.setVisibility(View.VISIBLE);
        }
	}

	@Override
	public void onLoaderReset(Loader<List<Category>> loader) {
		// Both the grid and the tree menu drop their data so neither keeps showing the list the
		// loader is about to release.
		catGridAdapter.swap(null);
		catTreeMgr.resetAdapter();
	}

	@Override
	public void onExpandCategoryClick(View v) {
		try {
			// The view must carry an Integer under button_index_key and a tag under
			// button_image_key; "+" means the node is closed and should expand, anything else
			// collapses it.
			int index = (Integer) v
					.getTag(R.string.button_index_key);
			String name = catTreeMgr.getCategoryName(index);
			if (v.getTag(R.string.button_image_key).toString()
					.equals("+")) {
				catTreeMgr.setOpened(index, true);
				catTreeMgr.expand(name, name);
			} else {
				catTreeMgr.setOpened(index, false);
				catTreeMgr.collapse(name, false);
			}
		} catch (Exception e) {
			// Any failure, such as a missing tag or a bad index, is only logged at debug level and
			// the click is ignored.
			Log.d("Error=", "" + e.getMessage());
		}
	}

	@Override
	public void onCategoryClick(int position, String name) {
		DrawerLayout dLayout = ((MainActivity) getActivity()).getDrawerLayout();
		dLayout.closeDrawers();
		// The position is looked up in the grid adapter, not the tree menu, and the passed name is
		// not used for navigation.
		Category item = catGridAdapter.getItem(position);
		String categoryId = item.getId();
		String categoryName = item.getName();
		ResourceItemFragment frag = ResourceItemFragment.newInstance(resourceType,
				categoryId, categoryName);
		replaceCurrentFragment(frag);
		// The last argument joins the type's string form, a dot and the category name.
		ttaService.sendLog("Navigate", "", "", "", resourceType.type.toString(), resourceType.type +"."+ categoryName);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {
		// The row comes from the clicked adapter view's own data, so it matches whatever the grid
		// displays.
		Category item = (Category) parent.getItemAtPosition(position);
		String categoryId = item.getId();
		String categoryName = item.getName();
		ResourceItemFragment frag = ResourceItemFragment.newInstance(resourceType,
				categoryId, categoryName);
		replaceCurrentFragment(frag);
		ttaService.sendLog("Navigate", "", "", "", resourceType.type.toString(), resourceType.type +"."+ categoryName);
	}

}
