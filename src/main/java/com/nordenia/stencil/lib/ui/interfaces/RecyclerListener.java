package com.nordenia.stencil.lib.ui.interfaces;

import android.view.View;

public class RecyclerListener
{
	public interface OnItemClickListener
	{

		/**
		 * Called when the view is clicked.
		 *
		 * @param view		 The view that was clicked.
		 * @param position The position of the view in the list
		 */
		void onItemClick(View view, int position);
	}
}
