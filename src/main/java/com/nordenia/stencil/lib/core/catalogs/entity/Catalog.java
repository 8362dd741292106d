/*
 * Wraps an Asset with UI state for a catalog: download progress, read flag, several kind flags,
 * and a preview image path. The first create marks the catalog fully downloaded and derives the
 * preview path from the asset's own contentPath. The second create takes the current progress and
 * looks the preview up in a feed through the lite-content service. Both factories share
 * getPreviewFilename, and isDownloading compares progress against 1.
 */
package com.nordenia.stencil.lib.core.catalogs.entity;

import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.feeding.api.vo.AssetContentVO;
import com.nordenia.leaplibrary.litecontent.api.LiteContentMModuleManager;
import com.nordenia.stencil.lib.core.assets.entity.Asset;

import java.util.Date;

public class Catalog {

	private Asset asset;

	private float downloadProgress;

	private boolean wasRead;

	private boolean isDynamic;

	private boolean isBookDynamic;

	private boolean isBookWithProducts;
	
	private boolean hasResources;

	private String previewImagePath;

	/**
	 * Sets progress to 1f, so isDownloading is false for catalogs built here.
	 */
	public static Catalog create(Asset asset, boolean wasRead, boolean isDynamic, boolean isBookDynamic, boolean isBookWithProducts,  boolean hasResources) {

		Catalog catalog = new Catalog();

		catalog.asset = asset;
		catalog.downloadProgress = 1f;
		catalog.wasRead = wasRead;
		catalog.isDynamic = isDynamic;
		catalog.isBookDynamic = isBookDynamic;
		catalog.isBookWithProducts = isBookWithProducts;

		String assetId = asset.assetId;

		// An id containing "--T--" uses contentPath unchanged. Otherwise the id inside contentPath
		// is swapped for the preview name; for example, id "spring.ziplf" with path
		// "/c/spring.ziplf" gives "/c/FP_spring.jpglf".
		if (assetId.contains("--T--")) {

			catalog.previewImagePath = asset.contentPath;

		} else {

            catalog.previewImagePath = asset.contentPath.replace(assetId, getPreviewFilename(assetId));

		}

        catalog.hasResources = hasResources;

		return catalog;

	}

	/**
	 * All kind flags are false here. The preview path stays empty if the feed has no such asset or
	 * the lookup throws LeapException, which is printed rather than rethrown.
	 */
	public static Catalog create(Asset asset, float downloadProgress, String feedId, LiteContentMModuleManager liteContentModuleManager) {

		Catalog catalog = new Catalog();

		catalog.asset = asset;
		catalog.downloadProgress = downloadProgress;
		catalog.wasRead = false;
		catalog.isDynamic = false;
		catalog.isBookDynamic =  false;
		catalog.isBookWithProducts =  false;

		catalog.previewImagePath = "";

		String previewImageAssetName = getPreviewFilename(asset.assetId);

		try {
			
			AssetContentVO assetContentVO= liteContentModuleManager.getLiteContentMService().getAsset(feedId, previewImageAssetName);

			if (assetContentVO!=null) {
				catalog.previewImagePath = assetContentVO.getContentPath();
			}
			
		} catch (LeapException e) {
			System.out.println(e);
		}

		return catalog;

	}

	/**
	 * Strips the text from the last dot onward and appends ".jpglf". Ids ending in ".ziplf" get
	 * the prefix "FP_" and all others get "--T--", so "a.pdf" becomes "--T--a.jpglf". The id must
	 * contain a dot, or substring(0, -1) throws.
	 */
	private static String getPreviewFilename(String assetId) {

		int dot = assetId.lastIndexOf('.');
		String previewImageAssetName;

		if (assetId.endsWith(".ziplf")) {
			previewImageAssetName = "FP_" + assetId.substring(0, dot) + ".jpglf";

		} else {

			previewImageAssetName = "--T--" + assetId.substring(0, dot) + ".jpglf";
		}
		return previewImageAssetName;
	}

	public boolean isReaded() {
		return wasRead;
	}

	public Asset getContent() {
		return asset;
	}

	/**
	 * True for any progress below 1, including the progress passed to the feed-based factory.
	 */
	public boolean isDownloading() {
		return downloadProgress < 1f;
	}

	public float getDownloadProgress() {
		return downloadProgress;
	}

	public String getPreviewImagePath() {
		return previewImagePath;
	}

	public void setProgress(float progress) {
		downloadProgress = progress;
	}

	/**
	 * Prefers updateAt and falls back to creationDate, so at least one of them must be non-null.
	 */
	public long getDate() {

		Date date = asset.updateAt != null ? asset.updateAt : asset.creationDate;

		return date.getTime();
	}

	public boolean isDynamic() {

		return isDynamic;

	}

	public boolean isBookDynamic() {

		return isBookDynamic;

	}

	public boolean isBookWithProducts() {

		return isBookWithProducts;

	}
	
	public boolean hasReources(){
		
		return hasResources;
	}

	/**
	 * Returns the same object as getContent.
	 */
	public Asset getAsset() {
		
		return asset;
		
	}

}
