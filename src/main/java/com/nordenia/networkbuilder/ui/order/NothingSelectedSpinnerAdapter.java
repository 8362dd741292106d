/*
 * Puts a placeholder row at position 0 in front of a wrapped SpinnerAdapter by shifting every
 * position by one before delegating, so count, items, ids and views all map position p to position
 * p - 1 of the wrapped adapter. Position 0 is disabled and has no item, so a selection can land
 * only on a real row.
 */
package com.nordenia.networkbuilder.ui.order;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.SpinnerAdapter;

/**
 * Wraps a spinner adapter so that the spinner first shows a "nothing selected" row (the given
 * layout) at position 0; the wrapped rows follow, each one position later.
 */
public class NothingSelectedSpinnerAdapter implements SpinnerAdapter, ListAdapter {

	private final SpinnerAdapter adapter;
	private final int nothingSelectedLayout;
	private final LayoutInflater layoutInflater;

	public NothingSelectedSpinnerAdapter(SpinnerAdapter spinnerAdapter, int nothingSelectedLayout, Context context) {
		this.adapter = spinnerAdapter;
		this.nothingSelectedLayout = nothingSelectedLayout;
		this.layoutInflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (position == 0) {
			return layoutInflater.inflate(nothingSelectedLayout, parent, false);
		}
		// convertView is not passed on, because with a single view type the recycled view might be
		// the placeholder layout; the wrapped adapter builds a fresh view each time.
		return adapter.getView(position - 1, null, parent);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		// The "nothing selected" row is not offered in the drop-down list.
		if (position == 0) {
			return new View(layoutInflater.getContext());
		}
		return adapter.getDropDownView(position - 1, null, parent);
	}

	@Override
	public int getCount() {
		return adapter.getCount() + 1;
	}

	@Override
	public Object getItem(int position) {
		return position == 0 ? null : adapter.getItem(position - 1);
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public long getItemId(int position) {
		// Position 0 gets the id -1.
		return position >= 1 ? adapter.getItemId(position - 1) : position - 1;
	}

	@Override
	public boolean hasStableIds() {
		return adapter.hasStableIds();
	}

	@Override
	public boolean isEmpty() {
		// Emptiness is taken from the wrapped adapter, so with no wrapped rows this reports empty
		// although getCount is 1.
		return adapter.isEmpty();
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		// Observers are registered with the wrapped adapter, so its change notifications reach the
		// spinner directly.
		adapter.registerDataSetObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		adapter.unregisterDataSetObserver(observer);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return position != 0;
	}
}
