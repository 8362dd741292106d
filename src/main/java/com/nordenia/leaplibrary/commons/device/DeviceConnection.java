package com.nordenia.leaplibrary.commons.device;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class DeviceConnection {
	
	/**
	 * Shared by all callers; until setContext is given a non-null context, networkReachable
	 * returns false.
	 */
	private static Context context;
	/**
	 * Detection is on by default; while disabled, both checks return false without touching the
	 * system service.
	 */
	private static boolean enabled=true;
	
	/**
	 * This call is not blocking, It only checks if network is reachable or not.
	 * @return true if any network is connected, false otherwise or when detection is disabled
	 */
	public static boolean networkReachable() {
		boolean result = false;
		if(enabled && context!=null){
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm != null) {
				NetworkInfo[] netInfo = cm.getAllNetworkInfo();
				// True if any network of any type reports connected; it does not test that the
				// Internet can be reached.
				for (NetworkInfo ni : netInfo) {
					if (ni.isConnected())
						result = true;
				}
			}
		}
		return result;
	}

	/**
	 * Checks if Network is reachable through a Wifi network.
	 * @return true if a Wifi network is connected
	 */
	public static boolean networkWifiReachable() {		
		boolean wifiConnected = false;
		if(!enabled || context==null)
			return false;
		ConnectivityManager connMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] netInfo = connMgr.getAllNetworkInfo();
		for (NetworkInfo ni : netInfo) {
			// Matches the type name ignoring case, so only networks reported as "WIFI" count.
			if (ni.getTypeName().equalsIgnoreCase("WIFI"))
				if (ni.isConnected())
					wifiConnected = true;
		}
		return wifiConnected;
	}
	
	/**
	 * Used to set the application context to get the current network connection type
	 * @param context
	 */
	 public static void setContext(Context context){
		 DeviceConnection.context=context;
	 }
	 /**
	  * Enables the detection of the network connection to reachable to the Internet.
	  */
	 public static void enable(){
		 enabled=true;
	 }
	 /**
	  * Disables the detection of the network connection to reachable to the Internet.
	  */
	 public static void disable(){
		 enabled=false;
	 }
}
