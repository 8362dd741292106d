/*
 * Hosts a product list panel with a close button. initView inflates the layout, finds the list and
 * the button, and loads a slide-out animation. A tap on close starts that animation, and when it
 * ends the view sets itself GONE before calling the listener's onClose, so the listener always
 * sees the panel already hidden. setAdapter fills the list, and the two-argument setVisibility
 * sets the panel and its close button together.
 */
package com.nordenia.networkbuilder.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.nordenia.stencil.lib.R;

/**
 * Panel that lists more products and hides itself with a slide-out animation when closed.
 *
 */
public class MoreProductsView extends LinearLayout implements View.OnClickListener{
	
	//controls
	private Button closeBtn;
	private ListView moreProductsList;
		
	//resources
	private Animation slideOut;
	
	//listener and controller
	public interface MoreProductsViewListener{
		/**
		 * Called once the view has been hidden by the slide-out animation.
		 */
		void onClose();
	}
	/**
	 * Optional; while it is null, closing only hides the view.
	 */
	private MoreProductsViewListener mMoreProductViewListener;
		
	public MoreProductsView(Context context) {
		super(context);
		initView(context);
	}
	
	public MoreProductsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public MoreProductsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}	
			
	public void setMoreProductsViewListener(MoreProductsViewListener mMoreProductViewListener){
		this.mMoreProductViewListener = mMoreProductViewListener;
	}

	private void initView(Context context){
		inflate(context, R.layout.networkbuilder__view_enroll_more_products, this);
		setOrientation(LinearLayout.VERTICAL);
		
		// In a layout editor's preview, the method stops after inflating, so the list, the button
		// and the animation stay null; setAdapter and the two-argument setVisibility depend on
		// them and are meant for runtime use.
		if(isInEditMode())
			return;
		
		moreProductsList = (ListView)findViewById(R.id.networkbuilder__more_products_list);
		
		//controls
		this.closeBtn = (Button)this.findViewById(R.id.networkbuilder__more_products_close_button);
		closeBtn.setOnClickListener(this);
		
		//load animation
		this.slideOut = AnimationUtils.loadAnimation(context, R.animator.slide_out_down);
		
		this.slideOut.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {			
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// The view is hidden at the end of the animation rather than on the click, so the
				// slide-out stays visible while it plays.
				setVisibility(View.GONE);
				if(mMoreProductViewListener!=null)
					mMoreProductViewListener.onClose();				
			}
		});
	}
	
	public void onClick(View v) {
		int vId = v.getId();
		// Only the close button is wired to this listener, so this id check is what selects it.
		if (vId == R.id.networkbuilder__more_products_close_button) {
			this.startAnimation(slideOut);
		}
	}
	
	public void setAdapter(ListAdapter adapter){
		this.moreProductsList.setAdapter(adapter);
	}
	
	/**
	 * 
	 * @param visibility visibility of the whole view
	 * @param closeButtonVisibility visibility of the close button
	 */
	public void setVisibility(int visibility, int closeButtonVisibility) {
		this.setVisibility(visibility);
		closeBtn.setVisibility(closeButtonVisibility);
	}

}
