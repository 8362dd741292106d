/*
 * Stores and reads the current party, order, party state, "party saved" flag and subscriber id in
 * the app's private SharedPreferences, so separate screens share them. Party values live in the
 * "partyUser" file and the subscriber id in its own "currentSubscriber" file. Writes use apply(),
 * so a read right after a set returns the new value even before it reaches disk.
 */
package com.nordenia.stencil.lib.ui.dynamiccatalogs;

import android.content.Context;
import android.content.SharedPreferences;

public class CartPreferences {

    /**
     * Returns "0" when no party id has been stored yet, which callers use as the "no party" id.
     */
    public static String getPartyId(Context context) {
        SharedPreferences settings = context.getSharedPreferences("partyUser", Context.MODE_PRIVATE);
        return settings.getString("partyId", "0");
    }

    public static void setPartyId(Context context,String id) {
        SharedPreferences settings = context.getSharedPreferences("partyUser", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("partyId", id);
        editor.apply();
    }

    public static void setSubscriberId(Context context,String id) {
        SharedPreferences settings = context.getSharedPreferences("currentSubscriber", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("currentSubscriber", id);
        editor.apply();
    }
    public static String getSubscriberId(Context context) {
        SharedPreferences settings = context.getSharedPreferences("currentSubscriber", Context.MODE_PRIVATE);
        // Returns "0" when no subscriber has been stored.
        return settings.getString("currentSubscriber", "0");
    }

    public static int getPartyState(Context context) {
        SharedPreferences settings = context.getSharedPreferences("partyUser", Context.MODE_PRIVATE);
        // Returns 0 when no state has been stored.
        return settings.getInt("partyState", 0);
    }

    public static void setPartyState(Context context,int state) {
        SharedPreferences settings = context.getSharedPreferences("partyUser", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("partyState", state);
        editor.apply();
    }

    public static String getOrderId(Context context) {
        SharedPreferences settings = context.getSharedPreferences("partyUser", Context.MODE_PRIVATE);
        // Returns "0" until an order id is stored, but after resetPartyAndOrderId it returns "".
        return settings.getString("partyOrderId", "0");
    }

    public static void setOrderId(Context context,String id) {
        SharedPreferences settings = context.getSharedPreferences("partyUser", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("partyOrderId", id);
        editor.apply();
    }

    /**
     * Unlike the other accessors, this one accepts a null context and then returns false without
     * touching preferences.
     */
    public static boolean getPartyHasBeenSaved(Context context) {
        boolean value = false;
        if (context != null){
            SharedPreferences settings = context.getSharedPreferences("partyUser", Context.MODE_PRIVATE);
            value = settings.getBoolean("partySaved",false);
        }
        return value;
    }

    public static void setPartyHasBeenSaved(Context context,boolean value) {
        SharedPreferences settings = context.getSharedPreferences("partyUser", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("partySaved",value);
        editor.apply();
    }

    /**
     * Sets the party id back to its "0" default and the order id to an empty string. The two
     * writes are separate apply() calls on the same file.
     */
    public static void resetPartyAndOrderId(Context context) {
        setPartyId(context,"0");
        setOrderId(context,"");
    }

}
