package com.nordenia.stencil.lib.core.provider;

import android.content.ContentUris;
import android.content.Context;
import android.content.UriMatcher;
import android.net.Uri;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.database.ReadTableInfo;

// Ayuda a la construccion de URIs estableciendo URIs para los distintos paths
// de los datos
// y una constante int para discriminar en el match
//
public class StencilContentUri {
	
	/**
	 * Codes returned by UriMatcher.match for each registered path; each value must stay distinct,
	 * because the code is the only signal of which path was hit, and -1 is taken by
	 * UriMatcher.NO_MATCH.
	 */
	public static final int POLL = 100;
	public static final int POLLOPTION = 200;
	public static final int ASSET = 300;
	public static final int SETTING = 400;
	public static final int PRODUCT = 500;
    public static final int PRICE = 600;
    public static final int PRODUCT_PRICE = 1500;
    public static final int PRODUCT_DISCRIMINATOR = 1600;

    public static final int VIDEO_READED = 1100;

	public static final int CATALOG_READED = 700;
	public static final int MESSAGE_READED = 800;
	public static final int POLL_READED = 900;
	public static final int DOCUMENT_READED = 1000;

    public static final int PARTIES = 1700;
	public static final int CARTS = 1200;
	public static final int CARTS_ID = 1300;
	public static final int CART_ITEMS= 1400;

    public static final int FAVORITE_CATALOGS= 4000;
    public static final int FAVORITE_CATALOGS_FOR_ID = 4100;

    public static final int REPORTS= 2000;
    public static final int PAYMENTS = 3000;
	public static final int PAYMENTS_FOR_CARTS_ID = 3100;
    public static final int DEEPLINKING_ACTIONS = 11000;

	public static final int RAW_QUERY=10000;



    /**
     * Scheme prefix that getUri puts in front of the authority.
     */
    private static final String CONTENT = "content://";

    private static final String PATH_POLLS = "polls";
    private static final String PATH_POLLS_OPTION = "polls_options";
    private static final String PATH_ASSET = "assets";
    private static final String PATH_SETTING = "settings";
    private static final String PATH_PRODUCT = "products";
    private static final String PATH_PRODUCT_DISCRIMINATOR = "ProductTableInfo.PRODUCT_DISCRIMINATOR";
    private static final String PATH_PRICE = "prices_lists";
    private static final String PATH_PRODUCT_PRICE = "products INNER JOIN prices_lists";
    private static final String PATH_PARTIES = "parties";

    /**
     * These path segments come from the ReadTableInfo table names, so renaming a table there
     * changes both the built URI and the matcher entry.
     */
    private static final String PATH_CATALOG_READED = ReadTableInfo.CATALOG.getTableName();
    private static final String PATH_MESSAGE_READED = ReadTableInfo.MESSAGE.getTableName();
    private static final String PATH_POLL_READED = ReadTableInfo.POLL.getTableName();
    private static final String PATH_DOCUMENT_READED = ReadTableInfo.DOCUMENT.getTableName();
    private static final String PATH_VIDEO_READED = ReadTableInfo.VIDEO.getTableName();

    private static final String PATH_CARTS = "carts";
    private static final String PATH_CARTS_ID = "carts/#";
    private static final String PATH_CART_ITEMS = "cart_items";
    private static final String PATH_REPORTS = "reports";
    private static final String PATH_PAYMENTS = "payments";
    private static final String PATH_PAYMENTS_FOR_CARTS_ID = "payments/#";
    private static final String PATH_FAVORITE_CATALOGS = "favorites_catalog";
    private static final String PATH_FAVORITE_CATALOGS_FOR_CARTS_ID = "favorites_catalog/#";
    private static final String PATH_DEEPLINKING_ACTIONS = "deeplinking_actions";
    private static final String PATH_RAW_QUERY = "raw_query";


    /**
     * Shared by every URI built here and by the matcher; it is assigned only in the constructor
     * and the class has no setter.
     */
    private String authority;

	public StencilContentUri(Context context)
	{
        // The authority comes from the PROVIDER_AUTORITY string resource, so it can vary per build
        // without changing this class; the Context is used only here and is not kept.
        authority = context.getString(R.string.PROVIDER_AUTORITY);
	}

    public String getAuthority()
    {
        return authority;
    }

    private Uri getUri(String path)
    {
        Uri uri= Uri.parse(CONTENT + authority + "/"+path);
        return uri;
    }

    private Uri getUri(String path, long id)
    {
        Uri uri= getUri(path);
        uri= ContentUris.withAppendedId(uri,id);
        return uri;
    }


	public Uri getPollsUri() 
	{
        return getUri(PATH_POLLS);
	}

	/**
	 * getUriMatcher registers "#" patterns for carts, payments and favorites_catalog but not for
	 * polls, so a URI such as polls/7 gets NO_MATCH from that matcher.
	 */
	public Uri getPollsIdUri(long id) 
	{
        return getUri(PATH_POLLS, id);
	}

	public Uri getPollsOptionUri() 
	{
        return getUri(PATH_POLLS_OPTION);
	}

	public Uri getPollsOptionIdUri(long id) 
	{
        return getUri(PATH_POLLS_OPTION, id);

	}
	public Uri getAssetUri() {
        return getUri(PATH_ASSET);
	}

	public Uri getAssetIdUri(long id) 
	{
        return getUri(PATH_ASSET, id);
	}

	public Uri getSettingUri() 
	{
        return getUri(PATH_SETTING);
	}

	public Uri getSettingIdUri(long id)
	{
        return getUri(PATH_SETTING, id);
	}

	public Uri getProductUri() {
        return getUri(PATH_PRODUCT);
	}
	public Uri getProductDiscriminatorUri() {
        return getUri(PATH_PRODUCT_DISCRIMINATOR);
    }

	public Uri getProductIdUri(long id)
	{
        return getUri(PATH_PRODUCT, id);
	}

    public Uri getPriceUri() {
        return getUri(PATH_PRICE);
    }

    public Uri getPriceIdUri(long id)
    {
        return getUri(PATH_PRICE, id);
    }

    public Uri getProductPriceUri() {
        return getUri(PATH_PRODUCT_PRICE);
    }

    public Uri getCatalogReadedUri() {
        return getUri(PATH_CATALOG_READED);
    }

    public Uri getCatalogReadedIdUri(long id)
    {
        return getUri(PATH_CATALOG_READED, id);
    }

    public Uri getMessageUri() {
        return getUri(PATH_MESSAGE_READED);
    }

    public Uri getMessageIdUri(long id)
    {
        return getUri(PATH_MESSAGE_READED, id);
    }

    public Uri getPollReadedUri() {
        return getUri(PATH_POLL_READED);
    }

    public Uri getPollReadeIdUri(long id)
    {
        return getUri(PATH_POLL_READED, id);
    }

    public Uri getDocumentUri() {
        return getUri(PATH_DOCUMENT_READED);
    }

    public Uri getDocumentIdUri(long id)
    {
        return getUri(PATH_DOCUMENT_READED, id);
    }

    public Uri getVideoUri() {
        return getUri(PATH_VIDEO_READED);
    }


    public Uri getPartiesUri() {
        return getUri(PATH_PARTIES);
    }

    public Uri getCartsUri() {
        return getUri(PATH_CARTS);
    }

    public Uri getCartsUri(long id) {
        return getUri(PATH_CARTS, id);
    }

    public Uri getPartiesUri(long id) {
        return getUri(PATH_PARTIES, id);
    }

    public Uri getCartItemsUri() {
        return getUri(PATH_CART_ITEMS);
    }

    public Uri getCartItemsUri(long id) {
        return getUri(PATH_CART_ITEMS, id);
    }


    public Uri getReportsUri() {
        return getUri(PATH_REPORTS);
    }

    public Uri getReportsIdUri(long id)
    {
        return getUri(PATH_REPORTS, id);

    }

    public Uri getPaymentsUri() {
        return getUri(PATH_PAYMENTS);
    }

    public Uri getPaymentsIdUri(long id)
    {
        return getUri(PATH_PAYMENTS_FOR_CARTS_ID, id);
    }

    public Uri getRawQueryUri() {
        return getUri(PATH_RAW_QUERY);
    }

    public Uri getFavoriteCatalogsUri() {
        return getUri(PATH_FAVORITE_CATALOGS);
    }

    public Uri getFavoriteCatalogsIdUri(long id) {
        return getUri(PATH_FAVORITE_CATALOGS_FOR_CARTS_ID, id);
    }

    public Uri getDeeplinkingActionsUri(long id) {
        return getUri(PATH_DEEPLINKING_ACTIONS, id);
    }

    public Uri getDeeplinkingActionsUri() {
        return getUri(PATH_DEEPLINKING_ACTIONS);
    }

	public  UriMatcher getUriMatcher()
	{
		// NO_MATCH is the code for the root node; a new matcher is built on every call, so a
		// caller can build it once and keep it.
		UriMatcher result = new UriMatcher(UriMatcher.NO_MATCH);
        // Each addURI ties the authority plus a path to a code; a URI with more segments than the
        // pattern, or with a different authority, returns NO_MATCH rather than the nearest code.
        result.addURI(authority, PATH_POLLS,POLL);
        result.addURI(authority, PATH_POLLS_OPTION,POLLOPTION);
        result.addURI(authority, PATH_ASSET,ASSET);
        result.addURI(authority, PATH_SETTING,SETTING);
        result.addURI(authority, PATH_PRODUCT,PRODUCT);
        result.addURI(authority, PATH_PRICE,PRICE);
        result.addURI(authority, PATH_PRODUCT_DISCRIMINATOR,PRODUCT_DISCRIMINATOR);
        result.addURI(authority, PATH_CATALOG_READED,CATALOG_READED);
        result.addURI(authority, PATH_MESSAGE_READED,MESSAGE_READED);
        result.addURI(authority, PATH_POLL_READED,POLL_READED);
        result.addURI(authority, PATH_DOCUMENT_READED,DOCUMENT_READED);

        result.addURI(authority, PATH_VIDEO_READED, VIDEO_READED);
        result.addURI(authority, PATH_PARTIES, PARTIES);
        result.addURI(authority, PATH_CARTS,CARTS);
        // Registered next to the plain "carts" entry; UriMatcher compares segment by segment, so
        // carts and carts/42 resolve to different codes.
        result.addURI(authority, PATH_CARTS_ID,CARTS_ID);
        result.addURI(authority, PATH_CART_ITEMS,CART_ITEMS);

        result.addURI(authority, PATH_PRODUCT_PRICE,PRODUCT_PRICE);

        result.addURI(authority, PATH_REPORTS, REPORTS);
        result.addURI(authority, PATH_PAYMENTS, PAYMENTS);
        result.addURI(authority, PATH_PAYMENTS_FOR_CARTS_ID, PAYMENTS_FOR_CARTS_ID);

        result.addURI(authority, PATH_FAVORITE_CATALOGS, FAVORITE_CATALOGS);
        result.addURI(authority, PATH_FAVORITE_CATALOGS_FOR_CARTS_ID, FAVORITE_CATALOGS_FOR_ID);

        result.addURI(authority, PATH_RAW_QUERY,RAW_QUERY);
        result.addURI(authority, PATH_DEEPLINKING_ACTIONS, DEEPLINKING_ACTIONS);


		return result;
	}
}
