/*
 * Lists the resources of one category in a grid and opens a resource when it is tapped.
 * newInstance packs the type, the category id and the display name into the arguments, and
 * onCreate unpacks them. Loader 0, built in onCreateLoader from the type and category id, feeds
 * the grid adapter. The empty-state text is visible only while that adapter has no rows. A tap
 * opens the file; only a successful open marks the resource as read and sends the two log events.
 */
package com.nordenia.stencil.lib.ui.resource;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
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
import com.nordenia.stencil.lib.core.resources.ResourcesService;
import com.nordenia.stencil.lib.core.resources.entity.Resource;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.Utils;
import com.nordenia.stencil.lib.ui.util.bitmaps.util.ImageFetcherUsingThumbnailGenerator;

import java.util.List;

public class ResourceItemFragment extends BaseFragment implements
		AdapterView.OnItemClickListener,
		LoaderManager.LoaderCallbacks<List<Resource>> {
	private static final int REQUEST_CODE = 1;

	private static final String ARG_TYPE = "type";
	private static final String ARG_CATEGORY = "category";
	private static final String ARG_NAME = "name";

	@Inject
	private ResourcesService resourceService;

	@Inject
    TTAHelper ttaService;
	
	private ResourceType resourceType;
	private GridView grid;
	private TextView textWaitDownload;
	private String categoryId;
	private String categoryName;

	private ImageFetcherUsingThumbnailGenerator imageFetcher;
	private ResourceItemAdapter adapter;

	/**
	 * Holds the most recently tapped resource; it is overwritten on every grid click, even when
	 * opening the file fails.
	 */
	private Resource item; // last item

	/**
	 * The type is stored by enum name and parsed back with valueOf; the category and name are
	 * stored as given, so nulls pass through unchanged.
	 */
	public static ResourceItemFragment newInstance(ResourceType type,
			String category, String name) {
		ResourceItemFragment result = new ResourceItemFragment();
		Bundle args = new Bundle();
		args.putString(ARG_TYPE, type.toString());
		args.putString(ARG_CATEGORY, category);
		args.putString(ARG_NAME, name);
		result.setArguments(args);
		return result;
	}

	public ResourceItemFragment() {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		resourceType = ResourceType.valueOf(args.getString(ARG_TYPE));
		categoryId = args.getString(ARG_CATEGORY);
		categoryName = args.getString(ARG_NAME);
		imageFetcher = Helper.createImageFetcher(getActivity(),
				getActivity().getSupportFragmentManager(), resourceType);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.stencil__fragment_resource, container,
				false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		grid = (GridView) view
				.findViewById(R.id.stencil__resource_main_grid);

		textWaitDownload = (TextView) view
				.findViewById(R.id.stencil__resource_available_text);

		// The action bar shows the category name that was passed into newInstance.
		ActionBarCustomizationUtil.makeActionBar(categoryName, getActivity());

		textWaitDownload.setText(getString(resourceType.rStringEmpty));

		grid.setOnItemClickListener(this);
		grid.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView absListView,
					int scrollState) {
				// Thumbnail loading is paused during a fling and resumed for every other scroll
				// state.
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

		adapter = new ResourceItemAdapter(getActivity(), imageFetcher);
		grid.setAdapter(adapter);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Started here, after onViewCreated, so the adapter exists before onLoadFinished can call
		// swap on it.
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {
		item = (Resource) parent.getItemAtPosition(position);

		// The read mark and logging depend on openFile returning true; a failed open leaves the
		// resource unread.
		if (Utils.openFile(getActivity(), ttaService, item)) {
			final String resourceId = item.getContent().assetId;
			resourceService.setAsReaded(resourceType.type, resourceId);
			// Removes every "Name:" and trims, so a custom1 of "Name: Guide" becomes "Guide".
			final String resName = item.getContent().custom1.replaceAll("Name:", "").trim(); 
			ttaService.sendLog("ViewContent", item.getType().toString(), resName, "",item.getFilePath(),"");
			ttaService.sendLog("UseFeature","Resource", item.getContent().assetname,"action=thumbnails;","","");
		}
	}

	@Override
	public Loader<List<Resource>> onCreateLoader(int id, Bundle args) {
		AsyncTaskLoader<List<Resource>> cl = new ResourceItemLoader(
				getActivity(), resourceService, resourceType.type, categoryId);
		// Caps result delivery at one every 5000 ms.
		cl.setUpdateThrottle(5000);
		return cl;
	}

	@Override
	public void onLoadFinished(Loader<List<Resource>> loader,
			List<Resource> data) {
		adapter.swap(data);
		// A null or empty result leaves the count at zero and shows the empty-state text.
		if(adapter.getCount()>0){
			textWaitDownload.setVisibility(View.GONE);
		} else{
			textWaitDownload.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onLoaderReset(Loader<List<Resource>> loader) {
		// Clears the grid so it stops referencing data from the loader being reset.
		adapter.swap(null);
	}
}
