/*
 * Keeps the navigation drawer's checked item in step with the item the user last opened, and
 * passes list clicks on to each menu item's own click action. init must run first, because it
 * supplies the list, drawer, context and starting position that every other method reads. A click
 * does one of three things: it runs the last entry as a plain action, it switches the checked
 * item, or, when navigation is blocked on an order screen, it asks for confirmation and stores the
 * target in mNextPosition for the no-argument selectItem().
 */
package com.nordenia.level.app.impl;

import android.content.Context;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.nordenia.level.R;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.menu.DrawerItemClickListener;
import com.nordenia.stencil.lib.ui.menu.MenuItem;

import java.util.List;

public class DrawerItemClickListenerImpl implements DrawerItemClickListener {

	private List<MenuItem> items;
	private DrawerLayout mDrawerLayout;
    private Context mContext;
    private ListView mLeftDrawerList;
  	/**
  	 * -1 means nothing is checked yet, so getCurrentMenuItem returns null.
  	 */
  	private int lastClickedPosition = -1;
  	/**
  	 * Only setNavigationAllowed clears this, and every completed click sets it back to true.
  	 */
  	private boolean isNavigationAllowed = true;
  	private int mNextPosition;

    public DrawerItemClickListenerImpl() {
        super();
    }
    
    @Override
    public void init(Context contex, DrawerLayout drawerLayout, List<MenuItem> items, ListView leftDrawerList, int currentPosition) {
    	mLeftDrawerList = leftDrawerList;
    	this.items = items;
    	mDrawerLayout = drawerLayout;
    	mContext = contex;
    	lastClickedPosition = currentPosition;
	}
    
    /**
     * Always call when the user performs an action on the list of features
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    	
        closeDrawer();

        // The last list entry acts only as an action: it runs its click without becoming checked,
        // and this branch runs even when navigation is blocked or the entry is already current.
        if (items.size() - 1 == position) {
            clickWithoutSelectItem(position);
        } else if(position >= 0 && lastClickedPosition != position) {
        	if (isNavigationAllowed) {
                selectItem(position);
            } else {
                // Only an order menu item can hold back a move; on any other screen the block is
                // ignored and the move goes ahead.
                MenuItem current = getCurrentMenuItem();
                if (current instanceof com.nordenia.level.app.impl.FactoryMenuImpl.MyOrderMenuItem) {
                	showDialog(position, mContext.getResources().getString(R.string.stencil__myorder_delete_current));
                } else {
                    selectItem(position);
                }
            }
        }
    }

    public void clickWithoutSelectItem(int position) {
        items.get(position).click(mContext);
        isNavigationAllowed = true;
    }

    @Override
    public void selectItem(int position) {

        // Unchecks the old item first so at most one item ends up checked; for example, moving
        // from 2 to 5 leaves only 5 checked.
        if (lastClickedPosition >= 0) {
            items.get(lastClickedPosition).setChecked(false);
        }
        items.get(position).setChecked(true);
        items.get(position).click(mContext);
        lastClickedPosition = position;
        isNavigationAllowed = true;

    }

    /**
     * Completes a move that the confirmation dialog held back, using the position that showDialog
     * stored.
     */
    @Override
    public void selectItem() {

        items.get(lastClickedPosition).setChecked(false);
        items.get(mNextPosition).setChecked(true);
        items.get(mNextPosition).click(mContext);
        lastClickedPosition = mNextPosition;
        isNavigationAllowed = true;

    }

    protected void closeDrawer() {
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawers();
        }
    }

	@Override
	public MenuItem getCurrentMenuItem() {
		MenuItem currentItem = null;
		if (lastClickedPosition >=0) {
			currentItem = items.get(lastClickedPosition);
		}
		return currentItem;
	}
	 
	@Override
	public boolean isNavigationAllowed() {
		return isNavigationAllowed;
	}

	@Override
	public void setNavigationAllowed(boolean isNavigationAllowed) {
		this.isNavigationAllowed = isNavigationAllowed;
	}
	
	@Override
	public void setLastItemSelected(int position) {
		lastClickedPosition = position;
	}

	@Override
	public int getLastClickedPosition() {
		return lastClickedPosition;
	}

    private void showDialog(int nextPosicition, String message) {
    	// Stored before the dialog is shown so that the no-argument selectItem can read it later.
    	mNextPosition = nextPosicition;
    	
    	// mContext must be a BaseFragmentActivity here, or the cast throws ClassCastException.
    	BaseFragmentActivity activity = (BaseFragmentActivity)mContext;
    	String title = mContext.getString(R.string.stencil__logout_title);
		String possitiveButton = mContext.getString(android.R.string.ok);
		String negativeButton = mContext.getString(android.R.string.cancel);
		DialogFragment newFragment = MyAlertDialogFragment.newInstance(
								3, 
								MyAlertDialogFragment.ARG_DIALOG_GENERAL,
								null, message,
								possitiveButton, negativeButton,
								null);  
		activity.showDialogOnTop(newFragment);
	}
}
