/*
 * Declares what the app can do with presentations: read and replace the list, add a chosen asset
 * to the selected presentations, write page images, map a presentation entry back to its Asset,
 * and react when feed synchronization ends.
 */
package com.nordenia.stencil.lib.core.presentations;

import android.graphics.Bitmap;
import android.os.Environment;

import com.nordenia.leaplibrary.impl.MobileLibraryFactory;
import com.nordenia.stencil.lib.core.assets.entity.Asset;
import com.nordenia.stencil.lib.core.presentations.entity.Presentation;
import com.nordenia.stencil.lib.core.presentations.entity.PresentationAsset;

import java.util.List;

public interface PresentationService {

	/**
	 * Directory for presentation files under the app's external files area; it is computed when
	 * the interface is first initialized, so the factory's context must already be set by then.
	 */
	String FOLDER = Environment.getExternalStorageDirectory().getPath() + "/Android/data/" + MobileLibraryFactory.getInstance().getContext().getPackageName() + "/files/presentations/";

	public List<Presentation> getPresentations();
	public void updatePresentations(List<Presentation> presentations);
	public void savePresentations(List<Presentation> presentations, List<Integer> selectedIndexes, Asset mAsset);
	public String saveImage(Bitmap bmp, String filename);
	public void feedingSynchronizationFinish();
	public Asset createAssetFromPresentationAsset(PresentationAsset presentationAsset);

}
