/*
 * Adapter over one flat list in which each header row starts a section and the option rows after
 * it belong to that section, up to the next header. Headers are drawn as bold, disabled text and
 * options as single-choice rows checked from their selected flag. Option clicks reach the
 * OnOptionClickListener by position, and checks move only through updateSelectMenuRight.
 */
package com.nordenia.stencil.lib.ui.resource;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The right-hand filter menu: section headers, each followed by options of which one is
 * selected.
 */
public class ListAdapterMenuRight extends BaseAdapter implements AdapterView.OnItemClickListener {

	public interface OnOptionClickListener {
		void onItemClick(int position);
	}

	public static class ItemMenuRight {
		private final int id;
		private final String title;
		private boolean selected;
		/**
		 * Set only by addSectionHeaderItem; it decides the view type, the enabled state and the
		 * section bounds.
		 */
		private boolean header;

		public ItemMenuRight(int id, String title, boolean selected) {
			this.id = id;
			this.title = title;
			this.selected = selected;
		}

		public int getId() {
			return id;
		}

		public String getTitle() {
			return title;
		}

		public boolean isSelected() {
			return selected;
		}

		public void setSelected(boolean selected) {
			this.selected = selected;
		}
	}

	private final LayoutInflater inflater;
	private final ArrayList<ItemMenuRight> mData = new ArrayList<ItemMenuRight>();
	private OnOptionClickListener optionClickListener;

	public ListAdapterMenuRight(Context context) {
		inflater = LayoutInflater.from(context);
	}

	public void addItem(ItemMenuRight item) {
		mData.add(item);
		notifyDataSetChanged();
	}

	public void addSectionHeaderItem(ItemMenuRight item) {
		item.header = true;
		mData.add(item);
		notifyDataSetChanged();
	}

	/**
	 * Returns the live list, so callers that change it must call notifyDataSetChanged themselves.
	 */
	public ArrayList<ItemMenuRight> getmData() {
		return mData;
	}

	public void setOptionClickListener(OnOptionClickListener listener) {
		optionClickListener = listener;
	}

	/**
	 * Selects the option at index and unselects the others of its section, or of every section
	 * when cleanBefore is set.
	 */
	public void updateSelectMenuRight(int index, boolean cleanBefore) {
		// Out-of-range indexes and header rows are ignored and nothing changes.
		if (index < 0 || index >= mData.size() || mData.get(index).header)
			return;
		int start = 0;
		int end = mData.size();
		// Without cleanBefore the range shrinks to the index's own section. With rows H0, a, b,
		// H3, c, d and index 4, the back scan stops at H3, so start is 3; there is no later
		// header, so end stays 6; only c and d are cleared, then c is checked. With no header
		// before the index, start stays 0.
		if (!cleanBefore) {
			for (int i = index; i >= 0; i--)
				if (mData.get(i).header) {
					start = i;
					break;
				}
			for (int i = index + 1; i < mData.size(); i++)
				if (mData.get(i).header) {
					end = i;
					break;
				}
		}
		for (int i = start; i < end; i++)
			mData.get(i).selected = false;
		mData.get(index).selected = true;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public ItemMenuRight getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return mData.get(position).id;
	}

	@Override
	public int getViewTypeCount() {
		// The two view types make the list recycle headers only into headers and options only into
		// options, and the casts in getView depend on that.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return mData.get(position).header ? 0 : 1;
	}

	@Override
	public boolean isEnabled(int position) {
		// Header rows are disabled, so they cannot be clicked.
		return !mData.get(position).header;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ItemMenuRight item = mData.get(position);
		if (item.header) {
			TextView view = (TextView) (convertView != null ? convertView
					: inflater.inflate(android.R.layout.simple_list_item_1, parent, false));
			view.setText(item.title);
			view.setTypeface(null, Typeface.BOLD);
			return view;
		}
		CheckedTextView view = (CheckedTextView) (convertView != null ? convertView
				: inflater.inflate(android.R.layout.simple_list_item_single_choice, parent, false));
		view.setText(item.title);
		view.setChecked(item.selected);
		return view;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Reports the position, not the item id; the check moves only if updateSelectMenuRight is
		// then called.
		if (!mData.get(position).header && optionClickListener != null)
			optionClickListener.onItemClick(position);
	}
}
