/*
 * Loads, on a background thread, a cursor of product price rows in the donations catalog, as
 * reported by the catalogs service, using the shared products projection; when no catalog id is
 * known, it produces no cursor.
 */
package com.nordenia.partyplanning.ui.loader;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.CursorLoader;

import com.nordenia.stencil.lib.core.catalogs.CatalogsService;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.ProductsQuery;

public class DonationsCursorLoader extends CursorLoader {

	private CatalogsService service;

	public DonationsCursorLoader(Context context, CatalogsService service) {
		super(context);
		this.service = service;
	}

	@Override
	public Cursor loadInBackground() {
		String donationsId = service.getDonationsCatalogId();
        StencilContentUri urisFactory = new StencilContentUri(getContext());
        String whereClause = "products.catalogId=?";
        // Returns null instead of querying when the service has no donations catalog id; the id is
        // bound as a selection argument rather than concatenated into the where clause.
        return donationsId != null ? getContext().getContentResolver().query(urisFactory.getProductPriceUri(), ProductsQuery.PROJECTION, whereClause, new String[]{donationsId}, "11 ASC") : null;
	}

}
