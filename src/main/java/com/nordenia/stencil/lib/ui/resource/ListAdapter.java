package com.nordenia.stencil.lib.ui.resource;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.resources.ResourcesService;
import com.nordenia.stencil.lib.core.resources.Type;
import com.nordenia.stencil.lib.core.resources.entity.CategoryNode;
import com.nordenia.stencil.lib.ui.util.ValidatorUtils;

import java.util.List;

public class ListAdapter extends BaseAdapter implements View.OnClickListener {

	/** interface of the category click listener **/
	public interface OnCategoryClickListener {

		void onCategoryClick(int position, String category);
		void onExpandCategoryClick(View view);
	}

	View view = null;
	List<CategoryNode> objects;
	private final ResourcesService service;
	private final Type type;

	Context contx;
	LayoutInflater layoutInflator;

	/** Listeners goes here **/
	private OnCategoryClickListener catClickListener;

	public ListAdapter(Context context, int textViewResourceId, ResourcesService service, List<CategoryNode> objects, Type type) {

		this.objects = objects;
		this.service = service;
		this.type = type;
		contx = context;
		layoutInflator = LayoutInflater.from(contx);
		view = layoutInflator.inflate(R.layout.row_cell_multilevel, null);
	}
	
	/**
	 * Swaps the data set with the new list
	 * @param newData
	 */
	public void swap(List<CategoryNode> newData) {
		objects.clear();
		if (newData != null) {
			objects.addAll(newData);
		}
		notifyDataSetChanged();
	}

	@Override
	public View getView(final int position, View file_view, ViewGroup parent) {

		View view = file_view;
		try {
			//Must have a variable to hold your data for convenience sake
			final CategoryNode entity = getItem(position);
			ViewHolder holder = null;

			if (view == null) {
				//If your UI has multiple rows, only want the if body to run when the row view is null
				view = View.inflate(contx, R.layout.row_cell_multilevel, null);
				holder = new ViewHolder();
				holder.container = (LinearLayout)view.findViewById(R.id.row_cell_layout_container);
				holder.txtName = (TextView)view.findViewById(R.id.row_cell_text_multilevel);
				holder.tvDummy = (TextView)view.findViewById(R.id.row_cell_text_dummy_multilevel);
				holder.btn = (ImageButton)view.findViewById(R.id.row_cell_btn_multilevel);	
				holder.txtName.setOnClickListener(this);				
				holder.goBtn = (TextView) view.findViewById(R.id.row_cell_go_btn);
				view.setTag(holder);
				ValidatorUtils.getAllPopupEditTextFromView(view);


			} else {
				//Don't need to re-identify UI components, just gets them back out of the View
				holder = (ViewHolder) view.getTag();
			}

			if(String.valueOf(entity.hasChild).equalsIgnoreCase("1")) {
				// a reused row may still carry a leaf row's click listener
				holder.txtName.setOnClickListener(this);

				// Set the image resources for the expand button
				if (!entity.isOpened) {
					holder.btn.setImageResource(R.drawable.ic_plus);
					holder.txtName.setTag(R.string.button_image_key, "+");
				} else {
					holder.btn.setImageResource(R.drawable.ic_minus);
					holder.txtName.setTag(R.string.button_image_key, "-");
				}

				// set the background color for the category rows
				if (!entity.isOpened && entity.level==0) {
					holder.container.setBackgroundColor(contx.getResources().getColor(R.color.stencil__drawer));
				} else {
					holder.container.setBackgroundColor(contx.getResources().getColor(R.color.stencil__black60));
				}

				holder.goBtn.setVisibility(View.VISIBLE);
				holder.goBtn.setOnClickListener( new View.OnClickListener() { 
					@Override
					public void onClick(View v) {
						// notify the listener that the category was clicked
						catClickListener.onCategoryClick(position, entity.id);
					}
				});

			} else {
				
				// set the background color for the category rows
				if (!entity.isOpened && entity.level==0) {
					holder.container.setBackgroundColor(contx.getResources().getColor(R.color.stencil__drawer));
				} else {
					holder.container.setBackgroundColor(contx.getResources().getColor(R.color.stencil__black60));
				}
				
				// hide the "->" button when category doesn't have child nodes
				holder.goBtn.setVisibility(View.INVISIBLE); 
				holder.txtName.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						catClickListener.onCategoryClick(position, entity.id);
					}
				});
			}

			holder.txtName.setTag(R.string.button_index_key,position);
			holder.txtName.setText(entity.name);
			String dummy = "";
			for(int i = 0 ; i < entity.level*3 ; i++) {
				dummy += " ";
			}
			holder.tvDummy.setText(dummy);
			
			// set the text color for the category rows
			holder.txtName.setTextColor(contx.getResources().getColor(R.color.stencil__white));
			if(entity.paint) {

				holder.txtName.setTextColor(contx.getResources().getColor(R.color.stencil__blue));
			}else{

				holder.txtName.setTextColor(contx.getResources().getColor(R.color.stencil__white));
			}
		} catch (Exception e) {

			Log.d("Exception",""+e.getMessage());
		}

		return view;
	}

	static class ViewHolder {

		TextView txtName;
		ImageButton btn;
		TextView goBtn;
		TextView tvDummy;
		LinearLayout container;
	}

	/**
	 * make sure you don't run into null pointer exceptions
	 */
	@Override
	public int getCount() {

		return (objects == null) ? 0 : objects.size();
	}

	/**
	 * once again make sure you have the logic for a null list
	 */
	@Override
	public CategoryNode getItem(int position) {

		return (objects == null) ? null : objects.get(position);
	}

	/**
	 * Dumbed down - could use an id primary key of the database.
	 */
	@Override
	public long getItemId(int position) {

		return 0;
	}

	/**
	 * Set Category click listener
	 * @param catClickListener
	 */
	public void setOnCategoryClickListener(OnCategoryClickListener catClickListener) {
		this.catClickListener = catClickListener;
	}

	@Override
	public void onClick(View v) {
		if(catClickListener != null) {
			catClickListener.onExpandCategoryClick(v);
		}
	}

}
