/*
 * Builds and replaces the custom content of an activity's toolbar, for activities that implement
 * IMenuActivity. Each public makeActionBar overload casts the activity to IMenuActivity and passes
 * its arguments on to one show method. Each show method clears the toolbar, inflates a bar layout
 * and adds it. It then sets up the left button through a bindMenuButton overload, sets the title,
 * and shows the logo only when the title is empty. Next it sets up the right buttons through the
 * bindNextButton variants, and most builders end by passing the new view to ValidatorUtils. The
 * static reload-image reference is shared state: bindNextButtonWithAnimation sets it, and
 * startAnimation and stopAnimation act on it, so they do nothing until a bar has been built with
 * animation flag 1.
 */
package com.nordenia.stencil.lib.ui.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.interfaces.IMenuActivity;

/**
 * Utility class with methods to customize the action bar
 *
 */
public class ActionBarCustomizationUtil {

    /**
     * Weak reference to the reload image of the most recent bar built with animation flag 1, so
     * this static field does not keep that view alive on its own. It is null until the first such
     * build, and the other builders leave it unchanged. It can therefore still point at the image
     * of a bar that has since been replaced, until that view is collected.
     */
    private static WeakReference<ImageView> reloadImageRef;

    /**
     * Shows the menu button and binds the clicking of the button with the menu drawer
     * @param view the view where the menu button is
     * @param dl the drawer
     */
    private static void bindMenuButton(View view, final DrawerLayout dl) {

        // Drawer-based left button. With a drawer, each tap toggles the left drawer. Without one,
        // the button is hidden.
        TextView leftButton = (TextView) view.findViewById(R.id.actionbar_left);
        if (dl != null) {
            leftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	// closeDrawers runs first so that any other open drawer is dismissed. The left
                	// drawer is then closed if it is still visible, and opened otherwise.
                	dl.closeDrawers();
                	if(dl.isDrawerVisible(Gravity.LEFT)) {
                		dl.closeDrawer(Gravity.LEFT);
                    } else {
                    	dl.openDrawer(Gravity.LEFT);
                    }
                }
            });
            // The menu icon takes the place of any text. The background and text are cleared so
            // that only the icon shows.
            leftButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_menu_menu, 0, 0, 0);
            clearBackground(leftButton);
            leftButton.setText(null);
        } else {
            // GONE rather than INVISIBLE, so the missing button takes no room in the bar.
            leftButton.setVisibility(View.GONE);
        }
    }
    
    /**
     * Clears the background of a button
     * @param button the button
     */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private static void clearBackground(TextView button) {
    	// setBackgroundDrawable is used below API 16 (JELLY_BEAN) and setBackground from 16 on.
    	// The TargetApi annotation covers the newer call, which only runs on 16 and above.
    	if (Build.VERSION.SDK_INT < 16) {
    	    button.setBackgroundDrawable( null );
    	} else {
    	    button.setBackground( null );
    	}
    }
    
    /**
     * Shows the "next" button with a text and binds it with a listener
     * @param view the view where the "next" button is
     * @param next the text of the "next" button
     * @param l the listener
     */
    private static void bindNextButton(View view, String next, OnClickListener l) {
    	
    	// Text-only variant. It always makes the button visible and sets its text colour and
    	// listener. Any compound drawable the layout gives the view is left in place.
    	TextView rightButton = (TextView) view.findViewById(R.id.actionbar_right);
    	rightButton.setOnClickListener(l);
        rightButton.setTextColor(view.getResources().getColor(R.color.stencil__bar_next_color));
        clearBackground(rightButton);
        rightButton.setText(next);
        rightButton.setVisibility(View.VISIBLE);
    }
    
    /**
     * Shows the "next" button and binds it with a listener
     * @param view the view where the "next" button is
     * @param b the "next" button is only shown if b is true
     * @param l the listener
     */
    private static void bindNextButton(View view, boolean b, OnClickListener l) {
    	
    	// With b true the button becomes an icon-only next button; this branch never sets
    	// visibility, so the button shows only if the layout leaves it visible. With b false it
    	// becomes INVISIBLE, which keeps its space so the title does not shift. showMenuAndTitle
    	// calls this with false and a null listener to blank the right side.
    	TextView rightButton = (TextView) view.findViewById(R.id.actionbar_right);
        
        if (b) {
        	rightButton.setOnClickListener(l);
            rightButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_menu_next, 0);
            clearBackground(rightButton);
            rightButton.setText(null);
        } else {
            rightButton.setVisibility(View.INVISIBLE);
        }
    }
    
    /**
     * Shows the "next" button and binds it with a listener
     * @param view the view where the "next" button is
     * @param resourceId - resource of drawable on the right side
     * @param next - text on the right button
     * @param l the listener
     */
    private static void bindNextButton(View view, int resourceId, String next, OnClickListener l) {
    	
    	TextView rightButton = (TextView) view.findViewById(R.id.actionbar_right);
        
        // The button is hidden only when it has neither a drawable (0) nor text. For example,
        // resourceId 0 with "Save" shows text only, and an icon with "" shows the icon only. A
        // null next throws NullPointerException. The listener and other settings below are applied
        // even when the button is hidden.
        if (resourceId == 0 && next.equals("")) {
            rightButton.setVisibility(View.INVISIBLE);
        } else {
        	rightButton.setVisibility(View.VISIBLE);
        }
        rightButton.setOnClickListener(l);
        rightButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, resourceId, 0);
        // setPadding takes raw pixels, so 25 is not scaled by screen density. This call also sets
        // the left, top and bottom padding from the layout to 0.
        rightButton.setPadding(0, 0, 25, 0);
        // Resource id 0 removes the background, which has the same visible effect as
        // clearBackground.
        rightButton.setBackgroundResource(0);
        rightButton.setTextColor(view.getResources().getColor(R.color.stencil__bar_next_color));
        rightButton.setText(next);
    }
    
    /**
     * Animated variant used when the animation flag is 1. The weak reference is stored before the
     * check, so startAnimation and stopAnimation target this bar's reload image even when nothing
     * is shown. If both resourceId and next are empty, only the right button is hidden. Otherwise
     * the listener goes on the reload image, which is made visible, and the right button itself is
     * not configured; resourceId and next only choose the branch.
     */
    private static void bindNextButtonWithAnimation(Context ctx,View view, int resourceId, String next, OnClickListener l) {
    	
    	TextView rightButton = (TextView) view.findViewById(R.id.actionbar_right);
    	ImageView reloadImage = (ImageView) view.findViewById(R.id.actionbar_reload);
    	reloadImageRef = new WeakReference<ImageView>(reloadImage);
        
        if (resourceId == 0 && next.equals("")) {
            rightButton.setVisibility(View.INVISIBLE);
        } else {
        	reloadImage.setOnClickListener(l);
        	reloadImage.setVisibility(View.VISIBLE);
        }
        
    }
    
    /**
     * The rotation is loaded on every call, before the null check. setFillAfter(true) keeps the
     * final rotation on screen after the animation ends. The method returns quietly when no
     * animated bar has been built or its image has been collected.
     */
    public static void startAnimation(Context ctx){

        Animation rotation = AnimationUtils.loadAnimation(ctx, R.anim.rotate);
        rotation.setFillAfter(true);
        
        ImageView reloadImage = reloadImageRef == null ? null : reloadImageRef.get();
        if (reloadImage == null) {
            return;
        }
        // A new animation started on the same view replaces any running one, so repeated calls
        // restart the spin and do not stack it.
        reloadImage.startAnimation(rotation);

    }

    /**
     * clearAnimation stops the rotation and removes its transformation. Like startAnimation, it is
     * a no-op when no reload image is reachable.
     */
    public static void stopAnimation(){
    	ImageView reloadImage = reloadImageRef == null ? null : reloadImageRef.get();
    	if (reloadImage == null) {
    	    return;
    	}
    	reloadImage.clearAnimation();
    }
    
    /**
     * Shows the "next" button and binds it with a listener
     * @param view the view where the "next" button is
     * @param resourceId - resource of drawable on the right side
     * @param next - text on the right button
     * @param l the listener
     */
    private static void bindNextButtonWithMargin(View view, int resourceId, String next, OnClickListener l) {
    	
    	// Same hide and bind rules as the (int, String) bindNextButton, but without the padding
    	// change. It sets a 20-pixel right margin instead. The new WRAP_CONTENT LinearLayout
    	// params replace whatever params the layout gave the button.
    	TextView rightButton = (TextView) view.findViewById(R.id.actionbar_right);
        
        if (resourceId == 0 && next.equals("")) {
            rightButton.setVisibility(View.INVISIBLE);
        } else {
        	rightButton.setVisibility(View.VISIBLE);
        }
        rightButton.setOnClickListener(l);
        rightButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, resourceId, 0);
        rightButton.setBackgroundResource(0);
        rightButton.setTextColor(view.getResources().getColor(R.color.stencil__bar_next_color));
        rightButton.setText(next);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, 20, 0);
        rightButton.setLayoutParams(lp);
    }
    
    /**
     * Shows the "detail" and "send" buttons and binds them with their listeners
     * @param view the view where the buttons are
     * @param detailResourceId - resource of drawable of the "detail" button
     * @param detail - text on the "detail" button
     * @param dl the listener of the "detail" button
     * @param sendResourceId - resource of drawable of the "send" button
     * @param send - text on the "send" button
     * @param sl the listener of the "send" button
     */
    private static void bindNextButtons(View view, int detailResourceId, String detail, OnClickListener dl, int sendResourceId, String send, OnClickListener sl) {
    	
    	// The two right-side buttons follow the same rule on their own. A button is INVISIBLE only
    	// when both its drawable id is 0 and its text is "". For example, detail "" with resDetail
    	// 0 hides the detail button while the send button still shows. A null text throws
    	// NullPointerException.
    	TextView detailtButton = (TextView) view.findViewById(R.id.actionbar_right);
    	TextView sendButton = (TextView) view.findViewById(R.id.actionbar_right_send);
        
        if (detailResourceId == 0 && detail.equals("")) {
            detailtButton.setVisibility(View.INVISIBLE);
        } else {
        	detailtButton.setVisibility(View.VISIBLE);
        }
        detailtButton.setOnClickListener(dl);
        detailtButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, detailResourceId, 0);
        detailtButton.setBackgroundResource(0);
        detailtButton.setTextColor(view.getResources().getColor(R.color.stencil__bar_next_color));
        detailtButton.setText(detail);
        
        if (sendResourceId == 0 && send.equals("")) {
        	sendButton.setVisibility(View.INVISIBLE);
        } else {
        	sendButton.setVisibility(View.VISIBLE);
        }
        sendButton.setOnClickListener(sl);
        sendButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, sendResourceId, 0);
        sendButton.setBackgroundResource(0);
        sendButton.setTextColor(view.getResources().getColor(R.color.stencil__bar_next_color));
        sendButton.setText(send);
    }
    
    /**
     * Shows the menu title and the menu button
     * @param ctx The context of the action bar
     * @param title The title
     */
    
    private static void showMenuAndTitle(IMenuActivity ctx, String title) {

        // The drawer may be null; bindMenuButton then hides the left button.
        DrawerLayout dl = ctx.getDrawerLayout();

        Toolbar mToolbar = ctx.getToolBar();
        // Clearing the toolbar first stops repeated calls from stacking bars. It also keeps the
        // new bar at child index 0, which getCustomActionBarView relies on.
        mToolbar.removeAllViews();
        LayoutInflater mInflater = LayoutInflater.from(mToolbar.getContext());
        // Inflating with a null root means the layout root's own layout params are not applied.
        // The toolbar gives the view its default params when the view is added.
        View mCustomView = mInflater.inflate(R.layout.view_actionbar, null);
        mToolbar.addView(mCustomView);
        
        View view = mCustomView;
        View containerLayout = view.findViewById(R.id.actionbar_container);
        containerLayout.setBackgroundResource(R.drawable.title_bar_border);
        
        TextView textTitle = (TextView) view.findViewById(R.id.actionbar_title);
        // The title "noAction" removes the left button and leaves the title text as the layout
        // defines it. The title must not be null.
        if(!title.equals("noAction")){
        	bindMenuButton(view, dl);
        	textTitle.setText(title);
        } else {
        	// setVisibility is called on the container's child, which is the same left button that
        	// bindMenuButton uses.
        	containerLayout.findViewById(R.id.actionbar_left).setVisibility(View.GONE);;
        }
        ImageView logoImage = (ImageView) view.findViewById(R.id.logo_iv);
        // The logo replaces the title only when the title is exactly empty. "noAction" is not
        // empty, so it also hides the logo.
        if(title.equals("")){
        	logoImage.setVisibility(View.VISIBLE);
        }
        else{
        	logoImage.setVisibility(View.GONE);
        }
        // With false, the right button becomes INVISIBLE and no listener is bound.
        bindNextButton(view, false, null);
        
        // Runs last, after every child of the new bar is configured.
        ValidatorUtils.getAllPopupEditTextFromView(view);
    }
    
    /**
     * Same as the two-argument form, but the logo handling goes through setDrawable, so d can
     * replace the logo image. This form does not call ValidatorUtils.
     */
    private static void showMenuAndTitle(IMenuActivity ctx, String title,Drawable d) {

        DrawerLayout dl = ctx.getDrawerLayout();

        Toolbar mToolbar = ctx.getToolBar();
        mToolbar.removeAllViews();
        LayoutInflater mInflater = LayoutInflater.from(mToolbar.getContext());
        View mCustomView = mInflater.inflate(R.layout.view_actionbar, null);
        mToolbar.addView(mCustomView);
        
        View view = mCustomView;
        View containerLayout = view.findViewById(R.id.actionbar_container);
        containerLayout.setBackgroundResource(R.drawable.title_bar_border);
        
        TextView textTitle = (TextView) view.findViewById(R.id.actionbar_title);
        if(!title.equals("noAction")){
        	bindMenuButton(view, dl);
        	textTitle.setText(title);
        } else {
        	containerLayout.findViewById(R.id.actionbar_left).setVisibility(View.GONE);;
        }
        setDrawable(view, title, d);
        bindNextButton(view, false, null);
    }
    
    /**
     * Shows the menu title, the menu button and the next button
     * @param ctx The context of the action bar
     * @param title The title
     * @param listener the listener of the next button
     */
    private static void showMenuTitleAndSearch(IMenuActivity ctx, String title, Drawable d, int res, OnClickListener listener) {

        // Builds a bar with the drawer button, title or logo, and an optional icon button on the
        // right.
        DrawerLayout dl = ctx.getDrawerLayout();

        Toolbar mToolbar = ctx.getToolBar();
        mToolbar.removeAllViews();
        LayoutInflater mInflater = LayoutInflater.from(mToolbar.getContext());
        View mCustomView = mInflater.inflate(R.layout.view_actionbar, null);
        mToolbar.addView(mCustomView);
        
        View view = mCustomView;
        View containerLayout = view.findViewById(R.id.actionbar_container);
        containerLayout.setBackgroundResource(R.drawable.title_bar_border);
        
        TextView textTitle = (TextView) view.findViewById(R.id.actionbar_title);
        if(!title.equals("noAction")){
        	bindMenuButton(view, dl);
        	textTitle.setText(title);
        } else {
        	containerLayout.findViewById(R.id.actionbar_left).setVisibility(View.GONE);;
        }
        setDrawable(view, title, d);
        // The right button is configured only when there is an icon or a listener; otherwise it
        // keeps its layout state. For example, res 0 with a listener still calls
        // bindNextButtonWithMargin with res 0 and text "", so the button becomes INVISIBLE with
        // the listener attached.
        if(res != 0 || listener!= null){
        	bindNextButtonWithMargin(view, res, "", listener);
        }
    }
    
    /**
     * For an empty title, the logo is shown and its image is replaced by d when d is non-null;
     * otherwise the layout's image stays. Any other title hides the logo. A null title throws
     * NullPointerException.
     */
    public static void setDrawable(View view, String title, Drawable d){
    	ImageView logoImage = (ImageView) view.findViewById(R.id.logo_iv);
        if(title.equals("")){
    		logoImage.setVisibility(View.VISIBLE);
    		if(d!= null){
    			logoImage.setImageDrawable(d);
    		}
        }
        else{
        	logoImage.setVisibility(View.GONE);
        }
    }
    
    /**
     * Unlike showMenuAndTitle, this form has no "noAction" case: the drawer button is always bound
     * and the title is always set. The right side becomes an icon-only next button bound to
     * listener.
     */
    public static void showMenuTitleAndNext(IMenuActivity ctx, String title, OnClickListener listener) {

        DrawerLayout dl = ctx.getDrawerLayout();

        Toolbar mToolbar = ctx.getToolBar();
        mToolbar.removeAllViews();
        LayoutInflater mInflater = LayoutInflater.from(mToolbar.getContext());
        View mCustomView = mInflater.inflate(R.layout.view_actionbar, null);
        mToolbar.addView(mCustomView);
        
        View view = mCustomView;
        View containerLayout = view.findViewById(R.id.actionbar_container);
        containerLayout.setBackgroundResource(R.drawable.title_bar_border);
        
        bindMenuButton(view, dl);

        TextView textTitle = (TextView) view.findViewById(R.id.actionbar_title);
        textTitle.setText(title);
        
        ImageView logoImage = (ImageView) view.findViewById(R.id.logo_iv);
        if(title.equals("")){
        	logoImage.setVisibility(View.VISIBLE);
        }
        else{
        	logoImage.setVisibility(View.GONE);
        }
        bindNextButton(view, true, listener);
        
        ValidatorUtils.getAllPopupEditTextFromView(view);
    }
    
    /**
     * Same flow as the listener-only form, but the right button shows the text next, in the bar's
     * next colour, instead of the icon.
     */
    public static void showMenuTitleAndNext(IMenuActivity ctx, String title, String next, OnClickListener listener) {

        DrawerLayout dl = ctx.getDrawerLayout();

        Toolbar mToolbar = ctx.getToolBar();
        mToolbar.removeAllViews();
        LayoutInflater mInflater = LayoutInflater.from(mToolbar.getContext());
        View mCustomView = mInflater.inflate(R.layout.view_actionbar, null);
        mToolbar.addView(mCustomView);
        
        View view = mCustomView;
        View containerLayout = view.findViewById(R.id.actionbar_container);
        containerLayout.setBackgroundResource(R.drawable.title_bar_border);
        
        bindMenuButton(view, dl);

        TextView textTitle = (TextView) view.findViewById(R.id.actionbar_title);
        textTitle.setText(title);
        
        ImageView logoImage = (ImageView) view.findViewById(R.id.logo_iv);
        if(title.equals("")){
        	logoImage.setVisibility(View.VISIBLE);
        }
        else{
        	logoImage.setVisibility(View.GONE);
        }
        bindNextButton(view, next, listener);
        
        ValidatorUtils.getAllPopupEditTextFromView(view);
    }
    
    /**
     * Shows the menu title, the menu button and the next button
     * @param ctx The context of the action bar
     * @param title The title
     * @param res - resource of drawable on the right side
     * @param next - text on the right button
     * @param listener the listener of the next button
     */
    public static void showMenuTitleAndNext(IMenuActivity ctx, String title, int res, String next, OnClickListener listener) {

        // The right button is always bound here, even with res 0 and next "". In that case
        // bindNextButton leaves it INVISIBLE.
        DrawerLayout dl = ctx.getDrawerLayout();

        Toolbar mToolbar = ctx.getToolBar();
        mToolbar.removeAllViews();
        LayoutInflater mInflater = LayoutInflater.from(mToolbar.getContext());
        View mCustomView = mInflater.inflate(R.layout.view_actionbar, null);
        mToolbar.addView(mCustomView);
        
        View view = mCustomView;
        View containerLayout = view.findViewById(R.id.actionbar_container);
        containerLayout.setBackgroundResource(R.drawable.title_bar_border);
        
        bindMenuButton(view, dl);

        TextView textTitle = (TextView) view.findViewById(R.id.actionbar_title);
        textTitle.setText(title);
        
        ImageView logoImage = (ImageView) view.findViewById(R.id.logo_iv);
        if(title.equals("")){
        	logoImage.setVisibility(View.VISIBLE);
        }
        else{
        	logoImage.setVisibility(View.GONE);
        }
        bindNextButton(view, res, next, listener);
        
        ValidatorUtils.getAllPopupEditTextFromView(view);
    }
    
  /**
 * @param title - title in actionBar
 * @param ctx  - activity
 * Initialization actionBar 
 */
    
    public static void makeActionBar(String title, Activity ctx) {

        // The activity must implement IMenuActivity, or this cast throws ClassCastException. The
        // same holds for every method here that takes an Activity.
        IMenuActivity menuCtx = (IMenuActivity) ctx;
        showMenuAndTitle(menuCtx, title);
    }

    public static void makeActionBar(String title, Activity ctx,Drawable d) {

        IMenuActivity menuCtx = (IMenuActivity) ctx;
        showMenuAndTitle(menuCtx, title,d);
    }
    
    /**
     * resNext and nextListener control the optional right icon button in showMenuTitleAndSearch.
     */
    public static void makeActionBar(String title, Activity ctx,Drawable d,int resNext, OnClickListener nextListener) {

        IMenuActivity menuCtx = (IMenuActivity) ctx;
        showMenuTitleAndSearch(menuCtx, title, d, resNext, nextListener);
    }
    /**
     * Initialization actionBar with the drawer menu button
     * @param title - title in actionBar
     * @param listener the listener of the next button
     * @param ctx  - activity
     */
    public static void makeActionBar(String title, OnClickListener listener, Activity ctx) {

        IMenuActivity menuCtx = (IMenuActivity) ctx;
        showMenuTitleAndNext(menuCtx, title, listener);
    }
    
    public static void makeActionBar(String title, String next, OnClickListener listener, Activity ctx) {

        IMenuActivity menuCtx = (IMenuActivity) ctx;
        showMenuTitleAndNext(menuCtx, title, next, listener);
    }
    
    /**
     * A text-only back button on the left and a text-only next button on the right; there is no
     * drawer button.
     */
    public static void makeActionBar(String title, String next, OnClickListener listenerNext, String nextBack,
                                     OnClickListener listenerBack, Activity ctx) {

        IMenuActivity menuCtx = (IMenuActivity) ctx;
        showTitleBackAndNext(menuCtx, title, next, listenerNext,nextBack, listenerBack);
    }
    
    /**
     * Initialization actionBar 
     * @param title - title in actionBar
     * @param next - text on the right button
     * @param res - resource of drawable on the right side
     * @param listener for next button
     * @param ctx  - activity
     */
    public static void makeActionBar(String title,String next, int res, OnClickListener listener, Activity ctx) {

        IMenuActivity menuCtx = (IMenuActivity) ctx;
        showMenuTitleAndNext(menuCtx, title, res, next, listener);
    }

    /**
     * Initialization actionBar
     * @param title - title in actionBar
     * @param next - text on the right button
     * @param res - resource of drawable on the right side
     * @param listener for next button
     * @param prev - text on the left button
     * @param resPrev - resource of drawable on the left side
     * @param listenerPrev - listener for left button
     * @param ctx  - activity
     */
    public static void makeActionBar(String title,String next, int res, OnClickListener listener,String prev, int resPrev,OnClickListener listenerPrev, Activity ctx) {

        IMenuActivity menuCtx = (IMenuActivity) ctx;
        // The empty subtitle makes the subtitle view GONE.
        showMenuTitleAndNext(menuCtx, title,"",res, next, listener,resPrev,prev,listenerPrev);
    }
    
    public static void makeActionBar(String title,String next, int res, OnClickListener listener,String prev, int resPrev,OnClickListener listenerPrev, Activity ctx,String subTitle) {

        IMenuActivity menuCtx = (IMenuActivity) ctx;
        // A null or empty subTitle also hides the subtitle view, because TextUtils.isEmpty treats
        // both alike.
        showMenuTitleAndNext(menuCtx, title,subTitle,res, next, listener,resPrev,prev,listenerPrev);
    }
    
    public static void makeActionBarWithColor(String title,String next, int res, OnClickListener listener,String prev, int resPrev,OnClickListener listenerPrev, Activity ctx,String subTitle,int colorSubtitle) {

        IMenuActivity menuCtx = (IMenuActivity) ctx;
        // colorSubtitle is passed to setTextColor, so it must be a packed ARGB value such as
        // 0xFF000000 (opaque black), not a colour resource id.
        showMenuTitleAndNextWithColor(menuCtx, title,subTitle,colorSubtitle,res, next, listener,resPrev,prev,listenerPrev);
    }
    
    /**
     * Initialization actionBar 
     * @param title - title in actionBar
     * @param next - text on the right button
     * @param res - resource of drawable on the right side
     * @param listener for next button
     * @param ctx  - activity
     */
    public static void makeActionBar(String title,String next, int res, OnClickListener listener, String prev, int resPrev,OnClickListener listenerPrev, Activity ctx, int aimation) {

        IMenuActivity menuCtx = (IMenuActivity) ctx;
        // An aimation value of 1 selects the animated reload image on the right. Any other value
        // gives the plain right button.
        showMenuTitleAndNext(menuCtx,ctx,title,res,next,listener,resPrev,prev,listenerPrev, aimation);
    }
    
    public static void makeActionBar(String title, int status, String detail, int resDetail, OnClickListener dListener, 
    			String send, int resSend, OnClickListener sListener, 
    			String prev, int resPrev, OnClickListener listenerPrev, String opt, OnClickListener optListener, Activity ctx) {

        IMenuActivity menuCtx = (IMenuActivity) ctx;
        // status picks the icon left of the title, and opt with optListener adds a second left
        // button.
        showMenuTitleAndDetail(menuCtx, title, status, resDetail, detail, dListener, resSend, send, sListener,resPrev,prev,listenerPrev,opt, optListener);
    }
    
    /**
     * Initialization actionBar
     * @param title - title in actionBar
     * @param next - text on the right button
     * @param res - resource of drawable on the right side
     * @param listener for next button
     * @param prev - text on the left button
     * @param resPrev - resource of drawable on the left side
     * @param listenerPrev - listener for left button
     * @param ctx  - activity
     */
    public static void makeActionBar(String title,String next, int res, OnClickListener listener, String prev, int resPrev,OnClickListener listenerPrev, boolean showItemsCount, Activity ctx) {

        IMenuActivity menuCtx = (IMenuActivity) ctx;
        // showItemsCount true makes the items-count view visible.
        showMenuTitleAndNext(menuCtx, title,res, next, listener,resPrev,prev,listenerPrev, showItemsCount);
    }
    
    public static void makeDynamicCatalogActionBar(String title,String next, int res, OnClickListener listener, String prev, int resPrev,OnClickListener listenerPrev, boolean showItemsCount, Activity ctx) {

        IMenuActivity menuCtx = (IMenuActivity) ctx;
        // Same as the showItemsCount overload above, but it inflates the dynamic-catalog layout.
        showDynamicMenuTitleAndNext(menuCtx, title,res, next, listener,resPrev,prev,listenerPrev, showItemsCount);
    }
    
    /**
     * Initialization actionBar 
     * @param title - title in actionBar
     * @param next - text on the right button
     * @param res - resource of drawable on the right side
     * @param listener for next button
     * @param prev - text on the left button
     * @param resPrev - resource of drawable on the left side
     * @param listenerPrev - listener for left button
     * @param switchListener - listener for switcher button
     * @param ctx  - activity
     */
    public static void makeActionBar(String title,String next, int res, OnClickListener listener, String prev, int resPrev,OnClickListener listenerPrev, OnClickListener switchListener, boolean showItemsCount, Activity ctx) {

        IMenuActivity menuCtx = (IMenuActivity) ctx;
        // A non-null switchListener shows the switch image and binds it.
        showMenuTitleAndNext(menuCtx, title,res, next, listener,resPrev,prev,listenerPrev, switchListener, showItemsCount);
    }
    
    /**
     * Initialization actionBar 
     * @param title - title in actionBar
     * @param deleteListener - listener for delete button
     * @param send - text on the first right button
     * @param resSend - resource of drawable of the first right button
     * @param sendListener - listener for the first right button
     * @param next - text on the second right button
     * @param resNext - resource of drawable of the second right button
     * @param nextListener - listener for the second right button
     * @param prev - text on the left button
     * @param resPrev - resource of drawable on the left side
     * @param listenerPrev - listener for left button
     * @param ctx  - activity
     */
    public static void makeActionBar(String title, OnClickListener deleteListener,
			String send, int resSend, OnClickListener sendListener,
			String next, int resNext, OnClickListener nextListener,
			String prev, int resPrev,OnClickListener listenerPrev,
			Activity ctx) {

		IMenuActivity menuCtx = (IMenuActivity) ctx;
		// The send arguments fill the first pair in showMenuTitleAndCheckout, which goes to
		// actionbar_right. The next arguments fill the second pair, which goes to
		// actionbar_right_send.
		showMenuTitleAndCheckout(menuCtx, deleteListener, title, resSend, send, sendListener, resNext, next, nextListener, resPrev,prev,listenerPrev);
	}
    
    public static void makeActionBar(String title, OnClickListener deleteListener,
			String nextText ,int res, OnClickListener listener, 
			String prev, int resPrev,OnClickListener listenerPrev,
			Activity ctx) {

		IMenuActivity menuCtx = (IMenuActivity) ctx;
		// A non-null deleteListener shows the delete image and binds it.
		showMenuTitleAndNext(menuCtx, deleteListener, title, res, nextText, listener, resPrev,prev,listenerPrev);
	}
    
    /**
     * Builds a bar with back and next text buttons and no drawer. It checks the logo for null, but
     * not the title. It does not call ValidatorUtils.
     */
    public static void showTitleBackAndNext(IMenuActivity ctx, String title, String next,OnClickListener listener,String nextBack, OnClickListener listenerBack) {
    	   
    	
        Toolbar mToolbar = ctx.getToolBar();
        mToolbar.removeAllViews();
        LayoutInflater mInflater = LayoutInflater.from(mToolbar.getContext());
        View mCustomView = mInflater.inflate(R.layout.view_actionbar, null);
        mToolbar.addView(mCustomView);
         
        View view = mCustomView;
        View containerLayout = view.findViewById(R.id.actionbar_container);
        containerLayout.setBackgroundResource(R.drawable.title_bar_border);
        
        
        // Passing 0 makes the left button text only. It becomes INVISIBLE when nextBack is "", and
        // a null nextBack throws NullPointerException.
        bindMenuButton(view,0, nextBack, listenerBack);

        TextView textTitle = (TextView) view.findViewById(R.id.actionbar_title);
        
        textTitle.setText(title);
        

        
        ImageView logoImage = (ImageView) view.findViewById(R.id.logo_iv);
        if(title.equals("")){
        	if(logoImage!=null){
                logoImage.setVisibility(View.VISIBLE);
           }
        }
        else{
        	if(logoImage!=null){
                logoImage.setVisibility(View.GONE);
           }
        }
        // The right button is set up only when a listener is given. It is text only, so a listener
        // with next "" still leaves it INVISIBLE.
        if(listener!= null){
        	bindNextButton(view,0, next, listener);
        }
        
	}
    
    /**
     * Same bar as the other builders, with an optional subtitle line under the title.
     */
    private static void showMenuTitleAndNext(IMenuActivity ctx, String title, String subTitle,
			                                 int res, String next, OnClickListener listener,
			                                 int resPrev, String prev, OnClickListener listenerPrev) {
		
		Toolbar mToolbar = ctx.getToolBar();
        mToolbar.removeAllViews();
        LayoutInflater mInflater = LayoutInflater.from(mToolbar.getContext());
        View mCustomView = mInflater.inflate(R.layout.view_actionbar, null);
        mToolbar.addView(mCustomView);
         
        View view = mCustomView;
        View containerLayout = view.findViewById(R.id.actionbar_container);
        containerLayout.setBackgroundResource(R.drawable.title_bar_border);
        
        
        bindMenuButton(view, resPrev, prev, listenerPrev);

        TextView labTittle = (TextView) view.findViewById(R.id.actionbar_title);
        labTittle.setText(title);
        
        TextView labSubTittle = (TextView) view.findViewById(R.id.actionbar_sub_title);
        
        // The subtitle may be null or empty, which hides its view; the title, unlike the subtitle,
        // must be non-null.
        if(!TextUtils.isEmpty(subTitle)){
        	labSubTittle.setVisibility(View.VISIBLE);
            labSubTittle.setText(subTitle);
        }else{
        	labSubTittle.setVisibility(View.GONE);
        }
        
        ImageView logoImage = (ImageView) view.findViewById(R.id.logo_iv);
        if(title.equals("")){
        	if(logoImage!=null){
                logoImage.setVisibility(View.VISIBLE);
           }
        }
        else{
        	if(logoImage!=null){
                logoImage.setVisibility(View.GONE);
           }
        }
        // The right button is configured only when there is an icon or a listener. Otherwise its
        // layout state is left as is.
        if(res!= 0 || listener!= null){
        	bindNextButton(view, res, next, listener);
        }
        
        ValidatorUtils.getAllPopupEditTextFromView(view);
		
	}
    
    /**
     * Same as the subtitle builder above, except that the subtitle text colour is set as well.
     */
    private static void showMenuTitleAndNextWithColor(IMenuActivity ctx, String title, String subTitle,
											           int colorSubtitle,
											           int res, String next, OnClickListener listener,
											           int resPrev, String prev, OnClickListener listenerPrev) {

		Toolbar mToolbar = ctx.getToolBar();
      
		mToolbar.removeAllViews();
		LayoutInflater mInflater = LayoutInflater.from(mToolbar.getContext());
		View mCustomView = mInflater.inflate(R.layout.view_actionbar, null);
		mToolbar.addView(mCustomView);
		
		View view = mCustomView;
		View containerLayout = view.findViewById(R.id.actionbar_container);
		containerLayout.setBackgroundResource(R.drawable.title_bar_border);
		
		bindMenuButton(view, resPrev, prev, listenerPrev);
		
		TextView labTittle = (TextView) view.findViewById(R.id.actionbar_title);
		labTittle.setText(title);

		TextView labSubTittle = (TextView) view.findViewById(R.id.actionbar_sub_title);
		
		if(!TextUtils.isEmpty(subTitle)){
			// The colour is applied only when the subtitle is shown. A hidden subtitle keeps the
			// layout's colour.
			labSubTittle.setTextColor(colorSubtitle);
			labSubTittle.setVisibility(View.VISIBLE);
			labSubTittle.setText(subTitle);
		}else{
			labSubTittle.setVisibility(View.GONE);
		}

		ImageView logoImage = (ImageView) view.findViewById(R.id.logo_iv);
		if (title.equals("")) {
			if(logoImage != null){
				logoImage.setVisibility(View.VISIBLE);
			}			
		} else {
			if(logoImage != null){
				logoImage.setVisibility(View.GONE);
			}			
		}
		if (res != 0 || listener != null) {
			bindNextButton(view, res, next, listener);
		}

		ValidatorUtils.getAllPopupEditTextFromView(view);


	}
    
    /**
     * The extra Context is only passed on to bindNextButtonWithAnimation.
     */
    public static void showMenuTitleAndNext(IMenuActivity ctx,Context con, 
    		String title, int res, String next, OnClickListener listener,
			int resPrev, String prev, OnClickListener listenerPrev, int aimation) {
		
		Toolbar mToolbar = ctx.getToolBar();
        mToolbar.removeAllViews();
        LayoutInflater mInflater = LayoutInflater.from(mToolbar.getContext());
        View mCustomView = mInflater.inflate(R.layout.view_actionbar, null);
        mToolbar.addView(mCustomView);
         
        View view = mCustomView;
        View containerLayout = view.findViewById(R.id.actionbar_container);
        containerLayout.setBackgroundResource(R.drawable.title_bar_border);
        
        
        bindMenuButton(view, resPrev, prev, listenerPrev);

        TextView textTitle = (TextView) view.findViewById(R.id.actionbar_title);
        textTitle.setText(title);
        
        ImageView logoImage = (ImageView) view.findViewById(R.id.logo_iv);
        if(title.equals("")){
        	if(logoImage!=null){
                logoImage.setVisibility(View.VISIBLE);
           }
        }
        else{
        	if(logoImage!=null){
                logoImage.setVisibility(View.GONE);
           }
        }
    
        if(res!= 0 || listener!= null){
        	// Only the value 1 selects the animated reload image. For example, a value of 0 or 2
        	// falls through to the plain right button.
        	if(aimation == 1){
        		bindNextButtonWithAnimation(con, view,res, next, listener);
        	}else{
        		bindNextButton(view, res, next, listener);
        	}
        }
        
        ValidatorUtils.getAllPopupEditTextFromView(view);
		
	}
    
    
    public static void showMenuTitleAndDetail(IMenuActivity ctx, String title, int status, 
    		int resDetail, String detail, OnClickListener dListener, 
			int resSend, String send, OnClickListener sListener,
			int resPrev, String prev, OnClickListener listenerPrev, String opt, OnClickListener optListener) {
		
		Toolbar mToolbar = ctx.getToolBar();
        mToolbar.removeAllViews();
        LayoutInflater mInflater = LayoutInflater.from(mToolbar.getContext());
        View mCustomView = mInflater.inflate(R.layout.view_actionbar, null);
        mToolbar.addView(mCustomView);
        View view = mCustomView;
        View containerLayout = view.findViewById(R.id.actionbar_container);
        containerLayout.setBackgroundResource(R.drawable.title_bar_border);
        
        // The option button is bound only when opt is non-empty and optListener is non-null.
        // Otherwise the four-argument bindMenuButton leaves the option view as the layout defines
        // it. A null opt throws NullPointerException.
        if(!opt.equals("") && optListener!= null){
        	bindMenuButton(view, resPrev, prev, listenerPrev,opt,optListener);
        }else{
        	bindMenuButton(view, resPrev, prev, listenerPrev);
        }
        
        TextView textTitle = (TextView) view.findViewById(R.id.actionbar_title);
        textTitle.setText(title);
        // status icon shown left of the title
        switch (status) {
		// Statuses 0 and 1 both show the synchronized icon. Any value outside 0 to 3 leaves the
		// title's compound drawables as they are.
		case 0:
			textTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_status_synchronized,0,  0, 0);
			break;
		case 1:
			textTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_status_synchronized,0,0, 0);
			break;
		case 2:
			textTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_status_ready, 0,0, 0);
			break;
		case 3:
			textTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_status_closed,0,0, 0);
			break;
		default:
			break;
		}
        // The 10-pixel padding is set for every status, including values that add no icon.
        textTitle.setCompoundDrawablePadding(10);
        ImageView logoImage = (ImageView) view.findViewById(R.id.logo_iv);
        if(title.equals("")){
        	if(logoImage!=null){
                logoImage.setVisibility(View.VISIBLE);
           }
        }
        else{
        	if(logoImage!=null){
                logoImage.setVisibility(View.GONE);
           }
        }
        // Unlike the checkout builder, this one always binds both right buttons, and each hides
        // itself when its icon and text are both empty.
        bindNextButtons(view, resDetail, detail, dListener, resSend, send, sListener);
        ValidatorUtils.getAllPopupEditTextFromView(view);
		
	}
    
    /**
     * Same bar as the other next-button builders, with an optional items-count view.
     */
    public static void showMenuTitleAndNext(IMenuActivity ctx, String title,
			                                int res, String next, OnClickListener listener,
			                                int resPrev, String prev, OnClickListener listenerPrev, boolean showItemsCount) {
		
		Toolbar mToolbar = ctx.getToolBar();
        mToolbar.removeAllViews();
        LayoutInflater mInflater = LayoutInflater.from(mToolbar.getContext());
        View mCustomView = mInflater.inflate(R.layout.view_actionbar, null);
        mToolbar.addView(mCustomView);
         
        View view = mCustomView;
        View containerLayout = view.findViewById(R.id.actionbar_container);
        containerLayout.setBackgroundResource(R.drawable.title_bar_border);
        
        
        bindMenuButton(view, resPrev, prev, listenerPrev);

        TextView textTitle = (TextView) view.findViewById(R.id.actionbar_title);
        textTitle.setText(title);
        
        
        TextView textItemsCount = (TextView) view.findViewById(R.id.actionbar_items_count);
        // A true value shows the items count. A false value does not hide it, so the view keeps
        // its layout visibility.
        if(showItemsCount){
        	textItemsCount.setVisibility(View.VISIBLE);
        }
        
        ImageView logoImage = (ImageView) view.findViewById(R.id.logo_iv);
        if(title.equals("")){
        	if(logoImage!=null){
                logoImage.setVisibility(View.VISIBLE);
           }
        }
        else{
        	if(logoImage!=null){
                logoImage.setVisibility(View.GONE);
           }
        }
        if(res!= 0 || listener!= null){
        	bindNextButton(view, res, next, listener);
        }
        
        ValidatorUtils.getAllPopupEditTextFromView(view);
		
	}
    
    
    /**
     * Same flow as the showItemsCount overload of showMenuTitleAndNext, but it inflates
     * view_actionbar_dynamic_catalog.
     */
    public static void showDynamicMenuTitleAndNext(IMenuActivity ctx, String title,
			                                int res, String next, OnClickListener listener,
			                                int resPrev, String prev, OnClickListener listenerPrev, boolean showItemsCount) {
		
		Toolbar mToolbar = ctx.getToolBar();
        mToolbar.removeAllViews();
        LayoutInflater mInflater = LayoutInflater.from(mToolbar.getContext());
        // This layout must contain the same ids that are looked up below. Any id it lacks yields
        // null and a NullPointerException on first use, except the logo, which is checked.
        View mCustomView = mInflater.inflate(R.layout.view_actionbar_dynamic_catalog, null);
        mToolbar.addView(mCustomView);
         
        View view = mCustomView;
        View containerLayout = view.findViewById(R.id.actionbar_container);
        containerLayout.setBackgroundResource(R.drawable.title_bar_border);
        
        
        bindMenuButton(view, resPrev, prev, listenerPrev);

        TextView textTitle = (TextView) view.findViewById(R.id.actionbar_title);
        textTitle.setText(title);
        
        TextView textItemsCount = (TextView) view.findViewById(R.id.actionbar_items_count);
        if(showItemsCount){
        	textItemsCount.setVisibility(View.VISIBLE);
        }
        
        ImageView logoImage = (ImageView) view.findViewById(R.id.logo_iv);
        if(title.equals("")){
        	if(logoImage!=null){
                logoImage.setVisibility(View.VISIBLE);
           }
        }
        else{
        	if(logoImage!=null){
                logoImage.setVisibility(View.GONE);
           }
        }
        if(res!= 0 || listener!= null){
        	bindNextButton(view, res, next, listener);
        }
        
        ValidatorUtils.getAllPopupEditTextFromView(view);
		
	}
    
    
    /**
     * Same as the items-count builder, plus the switch image. This variant does not check the logo
     * for null.
     */
    public static void showMenuTitleAndNext(IMenuActivity ctx, String title,
											 int res, String next, OnClickListener listener,
											 int resPrev, String prev, OnClickListener listenerPrev, 
											 OnClickListener switchListener, boolean showItemsCount) {

		Toolbar mToolbar = ctx.getToolBar();
		mToolbar.removeAllViews();
		LayoutInflater mInflater = LayoutInflater.from(mToolbar.getContext());
		View mCustomView = mInflater.inflate(R.layout.view_actionbar, null);
		mToolbar.addView(mCustomView);
		
		View view = mCustomView;
		View containerLayout = view.findViewById(R.id.actionbar_container);
		containerLayout.setBackgroundResource(R.drawable.title_bar_border);
		
		bindMenuButton(view, resPrev, prev, listenerPrev);

		TextView textTitle = (TextView) view.findViewById(R.id.actionbar_title);
		textTitle.setText(title);
		
		TextView textItemsCount = (TextView) view.findViewById(R.id.actionbar_items_count);
		if(showItemsCount){
			textItemsCount.setVisibility(View.VISIBLE);
		}
		
		ImageView logoImage = (ImageView) view.findViewById(R.id.logo_iv);
		if(title.equals("")){
			logoImage.setVisibility(View.VISIBLE);
		}
		else{
			logoImage.setVisibility(View.GONE);
		}
		if(res!= 0 || listener!= null){
			bindNextButton(view, res, next, listener);
		}
		
		// The switch image is made visible and bound only when a listener is given. With null, it
		// keeps its layout visibility.
		ImageView imgSwitch = (ImageView) view.findViewById(R.id.stencil__switch);
		if(switchListener != null){
			imgSwitch.setVisibility(View.VISIBLE);
			imgSwitch.setOnClickListener(switchListener);
		}
		ValidatorUtils.getAllPopupEditTextFromView(view);

	}
    
    
    
    /**
     * Checkout bar: a left button, the title, two right buttons and an optional delete image
     * before the title.
     */
    public static void showMenuTitleAndCheckout(IMenuActivity ctx, OnClickListener deleteListener, String title,
			                                    int res, String next, OnClickListener listener, int res2,
			                                    String next2, OnClickListener listener2,int resPrev, String prev, OnClickListener listenerPrev) {
		
		Toolbar mToolbar = ctx.getToolBar();
        mToolbar.removeAllViews();
        LayoutInflater mInflater = LayoutInflater.from(mToolbar.getContext());
        View mCustomView = mInflater.inflate(R.layout.view_actionbar, null);
        mToolbar.addView(mCustomView);
        View view = mCustomView;
        View containerLayout = view.findViewById(R.id.actionbar_container);
        containerLayout.setBackgroundResource(R.drawable.title_bar_border);
        
        bindMenuButton(view, resPrev, prev, listenerPrev);
        

        TextView textTitle = (TextView) view.findViewById(R.id.actionbar_title);
        textTitle.setText(title);
        
        
        
        ImageView logoImage = (ImageView) view.findViewById(R.id.logo_iv);
        if(title.equals("")){
        	if(logoImage!=null){
                logoImage.setVisibility(View.VISIBLE);
           }
        }
        else{
        	if(logoImage!=null){
                logoImage.setVisibility(View.GONE);
           }
        }
        // Both right buttons depend on the first pair only. For example, res 0 and a null listener
        // with an icon in res2 bind neither button, so the second pair is ignored.
        if(res != 0 || listener != null){
        	bindNextButtons(view, res, next, listener,res2, next2, listener2);
        }
        ImageView imgDelete = (ImageView) view.findViewById(R.id.actionbar__delete);
        if(deleteListener != null){
        	imgDelete.setVisibility(View.VISIBLE);
        	imgDelete.setOnClickListener(deleteListener);
        	// The params are changed in place, without calling setLayoutParams. The bar has just
        	// been added and not yet laid out, so the rule takes effect at its first layout. The
        	// cast requires the title's parent to be a RelativeLayout.
        	RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) textTitle.getLayoutParams();
        	params.addRule(RelativeLayout.RIGHT_OF, R.id.actionbar__delete);
        }
        
        ValidatorUtils.getAllPopupEditTextFromView(view);
	}
    
    /**
     * Like the checkout bar, but with a single right button. The delete image does not move the
     * title here.
     */
    public static void showMenuTitleAndNext(IMenuActivity ctx, OnClickListener deleteListener, String title,
			                                    int res, String next, OnClickListener listener, int resPrev, String prev, OnClickListener listenerPrev) {
		
		Toolbar mToolbar = ctx.getToolBar();
        mToolbar.removeAllViews();
        LayoutInflater mInflater = LayoutInflater.from(mToolbar.getContext());
        View mCustomView = mInflater.inflate(R.layout.view_actionbar, null);
        mToolbar.addView(mCustomView);
         
        View view = mCustomView;
        View containerLayout = view.findViewById(R.id.actionbar_container);
        containerLayout.setBackgroundResource(R.drawable.title_bar_border);
        
        
        bindMenuButton(view, resPrev, prev, listenerPrev);

        TextView textTitle = (TextView) view.findViewById(R.id.actionbar_title);
        textTitle.setText(title);
        
        ImageView logoImage = (ImageView) view.findViewById(R.id.logo_iv);
        if(title.equals("")){
        	logoImage.setVisibility(View.VISIBLE);
        }
        else{
        	logoImage.setVisibility(View.GONE);
        }
        if(res != 0 || listener != null){
        	bindNextButton(view, res, next, listener);
        }
        ImageView imgDelete = (ImageView) view.findViewById(R.id.actionbar__delete);
        if(deleteListener != null){
        	imgDelete.setVisibility(View.VISIBLE);
        	imgDelete.setOnClickListener(deleteListener);
        }
        ValidatorUtils.getAllPopupEditTextFromView(view);
	}
    
    
    /**
     * Shows the menu button and binds it with a listener
     * @param view the view where the menu button is
     * @param resId - resource of the menu button
     * @param l - listener that perform action after press the button
     */
    private static void bindMenuButton(View view, int resId, OnClickListener l) {

        // Icon-only left button. It clears text and background but does not change visibility, so
        // the button shows only if the layout leaves it visible.
        TextView leftButton = (TextView) view.findViewById(R.id.actionbar_left);
        leftButton.setOnClickListener(l);
        leftButton.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
        clearBackground(leftButton);
        leftButton.setText(null);
    }
    
    /**
     * Same rule as the right buttons: the button is INVISIBLE only when resId is 0 and prev is "".
     * A null prev throws NullPointerException. The text uses the bar's next colour.
     */
    private static void bindMenuButton(View view, int resId, String prev , OnClickListener l) {

        TextView leftButton = (TextView) view.findViewById(R.id.actionbar_left);
        
        if (resId == 0 && prev.equals("")) {
        	leftButton.setVisibility(View.INVISIBLE);
        } else {
        	leftButton.setVisibility(View.VISIBLE);
        }
        
        leftButton.setOnClickListener(l);
        leftButton.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
        leftButton.setBackgroundResource(0);
        leftButton.setTextColor(view.getResources().getColor(R.color.stencil__bar_next_color));
        leftButton.setText(prev);
    }
    
    /**
     * Like the four-argument form, plus the option button. The option button is GONE, not
     * INVISIBLE, when opt is "", and it never carries a drawable.
     */
    private static void bindMenuButton(View view, int resId, String prev , OnClickListener l, String opt,OnClickListener lopt ) {

        TextView leftButton = (TextView) view.findViewById(R.id.actionbar_left);
        
        if (resId == 0 && prev.equals("")) {
        	leftButton.setVisibility(View.INVISIBLE);
        } else {
        	leftButton.setVisibility(View.VISIBLE);
        }
        
        leftButton.setOnClickListener(l);
        leftButton.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
        
        leftButton.setBackgroundResource(0);
        
        leftButton.setTextColor(view.getResources().getColor(R.color.stencil__bar_next_color));
        leftButton.setText(prev);
        
        TextView optionButton = (TextView) view.findViewById(R.id.actionbar_left_option);
        
        if (opt.equals("")) {
        	optionButton.setVisibility(View.GONE);
        } else {
        	optionButton.setVisibility(View.VISIBLE);
        }
        
        optionButton.setOnClickListener(lopt);
        // Zero ids clear any compound drawables from the layout, so the option button shows text
        // only.
        optionButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        optionButton.setBackgroundResource(0);
        optionButton.setTextColor(view.getResources().getColor(R.color.stencil__bar_next_color));
        optionButton.setText(opt);
    }
	
	/**
	 * @param act - activity
	 * @return Main view container for custom actionBar
	 */
	public static View getCustomActionBarView(Activity act) {
	       
		// After any builder here, child 0 is the inflated bar, because each builder clears the
		// toolbar before adding it. getChildAt returns null when the toolbar has no children.
		IMenuActivity menuCtx = (IMenuActivity) act;
		Toolbar mToolbar = menuCtx.getToolBar();
		
		return mToolbar.getChildAt(0);
    }

	/**
	 * @param act - activity
	 * @param customView - shown actionBar
	 * Add to header customView
	 */
	public static void showCustomActionBar(Activity act, View  customView) {
        
		// The toolbar is not cleared first, so customView is added beside any existing children.
		// customView must not already have a parent, or addView throws IllegalStateException.
		IMenuActivity menuCtx = (IMenuActivity) act;
		Toolbar mToolbar = menuCtx.getToolBar();
		
        View containerLayout = customView.findViewById(R.id.actionbar_container);
        containerLayout.setBackgroundResource(R.drawable.title_bar_border);
		
		mToolbar.addView(customView);
    }
	/**
     * @param act - activity
     * show actionBar
     */
	public static void showActionBar(Activity act) {
    	
    	// This method, along with hideActionBar and isActionBarShowing, checks for a null toolbar.
    	// The builders do not.
    	IMenuActivity menuCtx = (IMenuActivity) act;
    	Toolbar mToolbar = menuCtx.getToolBar();
        if(mToolbar != null) {
        	mToolbar.setVisibility(View.VISIBLE);
        }
        
    }
	
	/**
     * @param act - activity
     * hide actionBar
     */
	public static void hideActionBar(Activity act) {
    	
    	IMenuActivity menuCtx = (IMenuActivity) act;
    	Toolbar mToolbar = menuCtx.getToolBar();
        if(mToolbar != null) {
        	// GONE removes the toolbar from layout, so the content below moves up into its space.
        	mToolbar.setVisibility(View.GONE);
        }
        
    }
	
	/**
     * @param act - activity
     * Checks whether the actionBar exists and is visible
     */
	public static boolean isActionBarShowing(Activity act) {
    	
    	IMenuActivity menuCtx = (IMenuActivity) act;
    	Toolbar mToolbar = menuCtx.getToolBar();
        
    	// Returns false when there is no toolbar or when the toolbar is INVISIBLE or GONE. Only
    	// the toolbar's own flag is read, not that of its parents.
    	return mToolbar != null && mToolbar.getVisibility() == View.VISIBLE;
    }

}
