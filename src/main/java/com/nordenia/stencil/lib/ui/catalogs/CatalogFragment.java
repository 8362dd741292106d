/*
 * Displays a catalog in two modes. In landscape a CurlView turns pages supplied by
 * BitmapProviderLandscape from the catalog file; otherwise the front and cover panels show, with
 * the cover using the preview image rotated a quarter turn. When the curl view reports a page
 * through obtainDataCatalogListener, a product-enabled catalog queries the content provider for
 * products on that spread. If any exist, it stacks a DynamicCatalogListFragment on top. The search
 * listener stacks a ProductListSearchFragment, whose page choice comes back through
 * loadCatalogPageListener to move the curl view.
 */
package com.nordenia.stencil.lib.ui.catalogs;

import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.inject.Inject;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.catalogs.widget.BitmapProviderLandscape;
import com.nordenia.stencil.lib.ui.catalogs.widget.CurlView;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.DynamicCatalogListFragment;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.ProductListSearchFragment;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.ProductsQuery;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.gallery3d.Gallery;

import java.io.File;

public class CatalogFragment extends BaseFragment {

	/**
	 * Argument keys; CatalogActivity reads EXTRA_BOOKDYNAMIC and EXTRA_BOOKPRODUCT from its intent
	 * and passes all its extras on as these arguments.
	 */
	public static final String EXTRA_TITLE = "title";
	public static final String EXTRA_ACTION_BAR = "actionBar";
	public static final String EXTRA_SWITCH = "switch";
	public static final String EXTRA_NAME = "name";
	public static final String EXTRA_IMAGEPREVIEW = "preview";
	public static final String EXTRA_CATALOGPAGE = "catalogPage";
	public static final String EXTRA_FILE = "file";
	public static final String EXTRA_FILENAME = "filename";
	public static final String EXTRA_BOOKRESOURCES = "bookresources";
	public static final String EXTRA_BOOKPRODUCT = "bookproduct";
	public static final String EXTRA_DYNAMIC = "dynamic";
	public static final String EXTRA_BOOKDYNAMIC = "bookdynamic";
	public static final String EXTRA_PRODUCTS_COUNT = "productscount";
	public static final String EXTRA_FROMCATALOG = "fromcatalog";
	
	private View cover;
	private CurlView mCurlView;
	/**
	 * True when either EXTRA_BOOKPRODUCT or EXTRA_BOOKDYNAMIC is set; both product listeners do
	 * nothing while it is false.
	 */
	private boolean bookProducts;
	private String title;
	/**
	 * Taken from EXTRA_NAME and matched against products.catalogId in the product query.
	 */
	private String catalogId;
	private FrameLayout front;
	@Inject private Context context;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.stencil__activity_catalog_catalog, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// The arguments, EXTRA_FILE and EXTRA_IMAGEPREVIEW are required here, because each is
		// dereferenced without a null check.
		this.title = getArguments().getString(EXTRA_TITLE);
		this.cover = view.findViewById(R.id.stencil__cover);
		this.catalogId = getArguments().getString(EXTRA_NAME);
		String catalogImagePreview = getArguments().getString(EXTRA_IMAGEPREVIEW);
		this.bookProducts = (getArguments().getBoolean(EXTRA_BOOKPRODUCT)) || 
				(getArguments().getBoolean(EXTRA_BOOKDYNAMIC));
		// Every ".ziplf" in the path becomes "_zip", so catalogs/spring.ziplf is read as
		// catalogs/spring_zip.
		String fileCatalog = getArguments().getString(EXTRA_FILE).replace(".ziplf", "_zip");
		
		this.front = (FrameLayout)view.findViewById(R.id.stencil__front);
		this.mCurlView = (CurlView) view.findViewById(R.id.stencil__curl);
		this.mCurlView.setBitmapProvider(new BitmapProviderLandscape(getResources(), fileCatalog));
		this.mCurlView.setSizeChangedObserver(new SizeChangedObserver());
		this.mCurlView.setCurrentIndex(0);
		this.mCurlView.setBackgroundColor(this.getResources().getColor(R.color.stencil__black90));
		this.mCurlView.setObtainProductCatalogListener(this.obtainDataCatalogListener);
		this.mCurlView.setObtainProductSearchCatalogListener(this.tabProductSearchCatalogListener);
		
		// With no preview file, the cover keeps its layout background.
		File file = new File(catalogImagePreview);
		if(file.exists()) {
			Bitmap b = BitmapFactory.decodeFile(catalogImagePreview);
			// Width and height are swapped for the quarter turn, so an 800x600 preview yields a
			// 600x800 bitmap.
			Bitmap newb = Bitmap.createBitmap(b.getHeight(), b.getWidth(), b.getConfig());
			Canvas canvas = new Canvas(newb);
			// Turns on bitmap filtering for draws on this canvas so the rotated image is smoothed.
			canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
					Paint.FILTER_BITMAP_FLAG));
			Matrix matriz = new Matrix();
			// Moves the centre to the origin, rotates 270 degrees, then moves to the centre of the
			// new bitmap. For 800x600, corner (0,0) goes to (-400,-300), then to (-300,400), then
			// to (0,800), the bottom-left of the 600x800 target; corner (800,600) ends at (600,0).
			matriz.postTranslate(-b.getWidth() / 2, -b.getHeight() / 2);
			matriz.postRotate(270);
			matriz.postTranslate(b.getHeight() / 2, b.getWidth() / 2);
			canvas.setMatrix(matriz);
			canvas.drawBitmap(b, 0, 0, null);
			// The source is recycled once drawn; only the rotated copy inside the drawable is
			// kept.
			b.recycle();
			this.cover.setBackground(new BitmapDrawable(getResources(), newb));
		}
		
		// Applies the current orientation at once, so the right views show before any
		// configuration change arrives.
		onConfigurationChanged(getResources().getConfiguration());
	}

	@Override
	public void onPause() {
		super.onPause();
		this.mCurlView.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		this.mCurlView.onResume();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);		
		switchOrientation(newConfig.orientation);
	}

	private void switchOrientation(int type) {
		// Only landscape shows the curl view; portrait and any other orientation value show the
		// front and cover instead.
		if(type == Configuration.ORIENTATION_LANDSCAPE) {
			this.front.setVisibility(View.GONE);
			this.cover.setVisibility(View.GONE);
			this.mCurlView.setVisibility(View.VISIBLE);
		} else {
			this.front.setVisibility(View.VISIBLE);
			this.cover.setVisibility(View.VISIBLE);
			this.mCurlView.setVisibility(View.GONE);
		}
	}

	/**
	 * Receives a catalog page number from the curl view, which holds it through
	 * setObtainProductCatalogListener.
	 */
	public static interface ObtainProductCatalogListener {
		public void loadProductCatalog(int catalogPage);
	}
	
	private class SizeChangedObserver implements CurlView.SizeChangedObserver {
		
		public void onSizeChanged(int w, int h) {
			// A view wider than it is tall shows a two-page spread: 1280x800 gives mode 2 and
			// 800x1280 gives mode 1, and a square view counts as single-page.
			if (w > h) {
				// two pages side by side
				mCurlView.setViewMode(2);
				mCurlView.setMargins(0f, 0f, 0f, 0f);
			} else {
				// single page
				mCurlView.setViewMode(1);
				mCurlView.setMargins(0f, 0f, 0f, 0f);
	        }
		}
	}
	
	Gallery.LoadCatalogPageListener loadCatalogPageListener = new Gallery.LoadCatalogPageListener() {
		
		@Override
		public void loadPageCatalog(int pageNumber) {
			// Moves the curl view to the page picked in ProductListSearchFragment, which gets this
			// listener in loadProductSearchCatalog.
			CatalogFragment.this.mCurlView.setCurrentIndex(pageNumber);			
		}
	};
	
	ObtainProductCatalogListener obtainDataCatalogListener = new ObtainProductCatalogListener() {
		@Override
		public void loadProductCatalog(int catalogPage) {
			if(CatalogFragment.this.bookProducts) {
				DynamicCatalogListFragment mCatalogListFragament = new DynamicCatalogListFragment();
				// No fragment is added when neither page of the spread has a product.
				boolean productsInCatalog = containsProductInCatalog(CatalogFragment.this.catalogId, catalogPage);
				if(productsInCatalog) {
					Bundle bun = new Bundle();
					bun.putString(CatalogTopBarFragment.EXTRA_CATALOG_ID, CatalogFragment.this.catalogId);
					bun.putInt(CatalogTopBarFragment.EXTRA_CATALOG_PAGE, catalogPage);					

					mCatalogListFragament.setArguments(bun);
					FragmentManager fm = getFragmentManager();
					FragmentTransaction _fragmentTransaction = fm.beginTransaction();
					// Using add rather than replace keeps the catalog underneath, and the
					// back-stack entry lets Back remove the list again.
					_fragmentTransaction.add(R.id.content_frame, mCatalogListFragament);
					_fragmentTransaction.addToBackStack(null);
					_fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
					_fragmentTransaction.commit();
					
				}
			}
		}
	};
	
	ProductListSearchFragment.TabProductSearchCatalogListener tabProductSearchCatalogListener = new ProductListSearchFragment.TabProductSearchCatalogListener() {
		@Override
		public void loadProductSearchCatalog() {
			if(CatalogFragment.this.bookProducts) {
				Bundle bun = new Bundle();
				bun.putString(CatalogTopBarFragment.EXTRA_CATALOG_ID, CatalogFragment.this.catalogId);
				// EXTRA_CATALOG_NAME has the same key string as EXTRA_CATALOG_TITLE.
				bun.putString(CatalogTopBarFragment.EXTRA_CATALOG_NAME, CatalogFragment.this.title);
				
				ProductListSearchFragment mCatalogDynamicFragment = new ProductListSearchFragment();
				mCatalogDynamicFragment.setArguments(bun);
				mCatalogDynamicFragment.setCatalogPageListener(CatalogFragment.this.loadCatalogPageListener);
				FragmentManager fm = getFragmentManager();
				FragmentTransaction _fragmentTransaction = fm.beginTransaction();
				_fragmentTransaction.add(R.id.content_frame, mCatalogDynamicFragment);
				_fragmentTransaction.addToBackStack(null);
				_fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				_fragmentTransaction.commit();
			}
		}
	};
	
	private boolean containsProductInCatalog(String idCatalog, int catalogPage) {
		boolean exists = false;
		
		StencilContentUri stencilContentUri = new StencilContentUri(context);

        String stmtWhere = "products.catalogId=? AND (products.catalogPage=? OR products.catalogPage=?)";
        
        // the facing page of the spread
        int page1;
        // Even pages pair with the next page and odd pages with the previous one: page 4 checks 4
        // and 5, page 5 checks 5 and 4, and page 0 checks 0 and 1.
        if(catalogPage%2==0)
        	page1 = catalogPage+1;
        else
        	page1 = catalogPage-1;
        
        Cursor cursor = context.getContentResolver()
        	.query(
                stencilContentUri.getProductPriceUri(),
                ProductsQuery.PROJECTION,
                stmtWhere,
                new String[] {idCatalog, String.valueOf(catalogPage), String.valueOf(page1)},
                null
            );
        
        // One row is enough. A null cursor counts as no products, and any non-null cursor is
        // closed before returning.
        if (cursor != null && cursor.moveToNext()) {
            exists = true;
        }
        
        if (cursor != null) {
            cursor.close();
        }        
        
        return exists;
	}
}
