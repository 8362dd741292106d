/*
 * Lets JavaScript in a WebView trigger app actions: each annotated method forwards its call, with
 * any string payload unchanged, to the WebNotification given at construction.
 */
package com.nordenia.profiling.core.interfaces;

import android.webkit.JavascriptInterface;

/**
 * Bridge exposed to the web page; forwards JavaScript calls to a WebNotification.
 */
public class WebAppInterface {
	/**
	 * Android calls these bridge methods on a WebView background thread rather than the main
	 * thread, so implementations must move to the UI thread before touching views.
	 */
	private final WebNotification mNotification;

	public WebAppInterface(WebNotification mNotification) {
		this.mNotification = mNotification;
	}

	/**
	 * Passes the preferences sent by the web page on to the notification.
	 */
	@JavascriptInterface
	public void processPreferences(String preferences) {
		mNotification.notify(preferences);
	}

	@JavascriptInterface
	public void processClose() {
		mNotification.notifyClose();
	}

	@JavascriptInterface
	public void onBoardingFinish() {
		// Onboarding finish is handled like a close, and is ignored when no notification was
		// supplied.
		if (mNotification != null) {
			mNotification.notifyClose();
		}
	}
	
	@JavascriptInterface
	public void createPIN() {
		if (mNotification != null) {
			mNotification.createPIN();
		}
	}
	
	@JavascriptInterface
	public void openContacts() {
	    if (mNotification != null) {
            mNotification.openContacts();
        }
	}
	
	@JavascriptInterface
    public void buyProduct(String carts) {
        if (mNotification != null) {
            mNotification.buyProduct(carts);
        }
    }
	
	@JavascriptInterface
    public void createCarts(String carts) {
        if (mNotification != null) {
            mNotification.createCarts(carts);
        }
    }
	
	/**
	 * Callbacks the host implements; buyProduct and createCarts receive the page's cart string as
	 * is.
	 */
	public interface WebNotification {
		
		void notify(String preferences);
		void notifyClose();
		void openContacts();
		void createPIN();
		void buyProduct(String cart);
		void createCarts(String cart);
	}
}
