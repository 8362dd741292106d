/*
 * Top bar for a catalog screen: it shows the catalog title from its arguments and stores the
 * catalog id, page and the resource and product flags. Its back button pops the fragment back
 * stack and then triggers the activity's back handling.
 */
package com.nordenia.stencil.lib.ui.catalogs;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;

public class CatalogTopBarFragment extends BaseFragment implements View.OnClickListener {
	
	public static final String EXTRA_CATALOG_ID = "catalogId";
	public static final String EXTRA_CATALOG_TITLE = "catalogTitle";
	/**
	 * Same key string as EXTRA_CATALOG_TITLE, so both constants read and write one bundle entry.
	 */
	public static final String EXTRA_CATALOG_NAME = "catalogTitle";
	public static final String EXTRA_CATALOG_PAGE = "catalogPage";
	public static final String EXTRA_CONTAINS_RESOURCES = "hasResources";
	public static final String EXTRA_CONTAINS_PRODUCTS = "bookProducts";
	
	private String catalogId;
	private boolean hasResources;
	private boolean bookProducts;
	private String catalogTitle;
	private int pageNumber;
	
	private TextView labCatalogTitle;
	private Button mBtnBack;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.stencil__activity_catalog_tap_bar, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Bundle bundle = getArguments();
		
		// Without arguments, every field keeps its default and the title view gets null, which a
		// TextView shows as empty text.
		if(bundle != null) {
			this.catalogId = bundle.getString(EXTRA_CATALOG_ID);
			this.hasResources = bundle.getBoolean(EXTRA_CONTAINS_RESOURCES);
			this.bookProducts = bundle.getBoolean(EXTRA_CONTAINS_PRODUCTS);
			this.pageNumber = bundle.getInt(EXTRA_CATALOG_PAGE);
			this.catalogTitle = bundle.getString(EXTRA_CATALOG_NAME);
		}
		
		labCatalogTitle = (TextView)view.findViewById(R.id.stencil__dynamic_title);
		labCatalogTitle.setText(catalogTitle);
		mBtnBack = (Button) view.findViewById(R.id.btn_back);
		mBtnBack.setOnClickListener(this);
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.stencil__dynamiccatalog_layout) {
			closeFragment();
		}else if(v.getId() == R.id.btn_back) {
	    	// Back undoes two steps: the immediate pop removes the top back-stack entry, then
	    	// onBackPressed pops the next one or, with none left, finishes the activity.
	    	closeFragment();
	    	getActivity().onBackPressed();
	    }
	}
	
    private void closeFragment() {
    	FragmentManager fm = getActivity().getSupportFragmentManager();
        // Runs synchronously, so the pop is done before onBackPressed; on an empty stack it does
        // nothing.
        fm.popBackStackImmediate();
    }
}
