/*
 * Wraps an Asset with its type, read flag, category name and two local paths. filePath is the
 * asset's content path, and previewImagePath is usually that same path with the file name swapped
 * for a derived preview name. The three factories differ in how the paths are filled: from the
 * asset, from a caller-given fallback when the asset has no content path, or from one cursor
 * column. isAssociated is derived from the prefix of the asset's custom3.
 */
package com.nordenia.stencil.lib.core.resources.entity;

import android.database.Cursor;

import com.nordenia.stencil.lib.core.assets.entity.Asset;
import com.nordenia.stencil.lib.core.resources.Type;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Resource {
    
    private Type type;
    private Asset asset;
    private boolean wasRead;
    private boolean isAssociated;
    private String previewImagePath;
    private String filePath;
    private String categoryName;

    public static Resource create(Type type, Asset asset, boolean wasRead, String categoryName) {
        Resource resource = new Resource();
        resource.type = type;
        resource.asset = asset;
        resource.wasRead = wasRead;
        String assetNameWithExtension = asset.assetname;
        // No content path gives empty paths rather than null.
        if(asset.contentPath == null){
        	resource.previewImagePath = "";
        	resource.filePath = "";
        }else{
        	// When the path already contains this marker it is taken as the preview itself.
        	// Otherwise the asset name is replaced once, matched literally, by its preview name.
        	if(asset.contentPath.contains("--T----T--"))
	            resource.previewImagePath = asset.contentPath;
	        else
	            resource.previewImagePath = asset.contentPath.replaceFirst(Pattern.quote(assetNameWithExtension),Matcher.quoteReplacement(getPreviewFilename(assetNameWithExtension)));
	        resource.filePath = asset.contentPath;
        }
        // custom3 must be non-null here, or startsWith throws.
        resource.isAssociated = asset.custom3.startsWith("SKU:");
        resource.categoryName = categoryName;
        return resource;
    }

    // Creates a resource from a database cursor row
    public static Resource create(Cursor cursor) {
        Resource resource = new Resource();
        // Column 5 supplies both paths, and the type is chosen by whether it contains .pdflf.
        // wasRead, categoryName and isAssociated keep their field defaults.
        resource.previewImagePath = cursor.getString(5);
        resource.filePath = resource.previewImagePath;

        if(resource.previewImagePath.contains(".pdflf")){
            resource.type = Type.DOCUMENT;
        }else{
            resource.type = Type.IMAGE;
        }
        resource.asset = Asset.create(cursor);
        return resource;
    }
    
    public static Resource create(Type type, Asset asset,boolean wasRead, String categoryName, String previewImagePath) {
        Resource resource = new Resource();
        resource.type = type;
        resource.asset = asset;
        resource.wasRead = wasRead;
        String assetNameWithExtension = asset.assetname;
        if(asset.contentPath == null){
        	resource.previewImagePath = previewImagePath;
        	resource.filePath = previewImagePath;
        }else{
	        // Unlike the other asset factory, this one checks the marker on the asset name, not on
	        // the content path.
	        if(assetNameWithExtension.contains("--T--"))
	            resource.previewImagePath = asset.contentPath;
	        else
	            resource.previewImagePath = asset.contentPath.replaceFirst(Pattern.quote(assetNameWithExtension),Matcher.quoteReplacement(getPreviewFilename(assetNameWithExtension)));
	        resource.filePath = asset.contentPath;
        }
        resource.isAssociated = asset.custom3.startsWith("SKU:");
        resource.categoryName = categoryName;
        return resource;
    }

    /**
     * Prefixes the marker and swaps the last extension, so "report.pdf" becomes
     * "--T--report.jpglf". A name with no dot makes substring throw.
     */
    private static String getPreviewFilename(String filename) {
       int dotLastIndex = filename.lastIndexOf('.');
       return new StringBuilder("--T--").
			append(filename.substring(0, dotLastIndex)).
			append(".jpglf").
			toString();
    }
    
    public Type getType() {
        return type;
    }
    
    public Asset getContent() {
        return asset;
    }
    
    public boolean isReaded() {
        return wasRead;
    }
    
    public String getPreviewImagePath() {
        return previewImagePath;
    }
    
    public String getFilePath() {
        return filePath;
    }
    
    /**
     * Prefers updateAt and falls back to creationDate, returning epoch milliseconds.
     */
    public long getDate(){
    	Date updateDate = (asset.updateAt != null)?asset.updateAt:asset.creationDate;
    	return updateDate.getTime();
    }
    
    public boolean isAssociated(){
    	return isAssociated;
    }
    
    public String getCategoryName(){
    	return categoryName;
    }
    
	@Override
	public int hashCode() {
		// Combines asset name and file path, so resources for the same asset at different paths
		// hash differently.
		return (asset.assetname + filePath).hashCode();
	}

	public Asset getAsset() {
		return asset;
	}
    
}
