/*
 * Builds its list view in code, with no layout: a vertical RecyclerView whose adapter gets the
 * SKU-to-quantity map from the fragment's arguments.
 */
package com.nordenia.stencil.lib.ui.variants;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;

/**
 * Lists the products of a package: the "items" argument maps each SKU to its quantity.
 */
public class PackageFragment extends Fragment {

	public static PackageFragment newInstance(Bundle args) {
		PackageFragment fragment = new PackageFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		RecyclerView list = new RecyclerView(inflater.getContext());
		list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
		// Needs arguments to be set, as newInstance does. A missing "items" entry becomes an empty
		// map, so the adapter never receives null.
		HashMap items = (HashMap) getArguments().getSerializable("items");
		list.setAdapter(new PackageRecyclerViewAdapter(items != null ? items : new HashMap()));
		return list;
	}
}
