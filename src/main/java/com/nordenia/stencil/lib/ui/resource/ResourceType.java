/*
 * Maps each core resource Type to the UI assets used to show it: a menu string, an empty-state
 * string, one-item and many-item default thumbnails, and a thumbnail generator class. FAVORITES
 * reuses the document strings, drawables and generator. DOCUMENT_AND_VIDEO reuses the video
 * drawables.
 */
package com.nordenia.stencil.lib.ui.resource;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.resources.Type;
import com.nordenia.stencil.lib.ui.util.bitmaps.util.ThumbnailGenerator;

public enum ResourceType {	
	DOCUMENT(Type.DOCUMENT, 
			R.string.stencil__resource_document_category_title, 
			R.string.stencil__resource_document_application_available,
			R.drawable.stencil__document_bg_simple, 
			R.drawable.stencil__document_bg_multi, 
			DocumentThumbnailGenerator.class), 		
	VIDEO(Type.VIDEO, 
			R.string.stencil__resource_video_category_title,
			R.string.stencil__resource_video_application_available, 
			R.drawable.ic_video_bg_simple, 
			R.drawable.ic_video_bg_multi, 
			VideoThumbnailGenerator.class), 	
	DOCUMENT_AND_VIDEO(Type.DOCUMENT_AND_VIDEO, 
			R.string.stencil__resource_document_video_category_title,
			R.string.stencil__resource_document_video_application_available, 
			R.drawable.ic_video_bg_simple, 
			R.drawable.ic_video_bg_multi, 
			DocumentVideoThumbnailGenerator.class), 
			 
	FAVORITES(Type.FAVORITES, 
			R.string.stencil__resource_document_category_title, 
			R.string.stencil__resource_document_application_available,
			R.drawable.stencil__document_bg_simple, 
			R.drawable.stencil__document_bg_multi, 
			DocumentThumbnailGenerator.class); 
	
	public final Type type; 
	public final int rStringMenu;
	public final int rStringEmpty;	
	public final int rDrawableDefaultThumbnailOne;
	public final int rDrawableDefaultThumbnailMany;
	
	private final Class<?> cls;	
	
	private ResourceType(Type type, int rStringMenu, int rStringEmtpy, 
			int rDrawableDefaultThumbnailOne, int rDrawableDefaultThumbnailMany,
			Class<?> cls) {
		this.type = type;
		this.rStringMenu = rStringMenu;
		this.rStringEmpty = rStringEmtpy;
		this.rDrawableDefaultThumbnailOne = rDrawableDefaultThumbnailOne;
		this.rDrawableDefaultThumbnailMany = rDrawableDefaultThumbnailMany;
		this.cls = cls;
	} 
	
	/**
	 * Creates a fresh generator by reflection on each call, which needs an accessible no-argument
	 * constructor. If instantiation fails, the stack trace is printed and null is returned, so
	 * callers must handle null. A class that is not a ThumbnailGenerator would instead throw
	 * ClassCastException.
	 */
	public ThumbnailGenerator getThumbnailGenerator() {
		try {
			return (ThumbnailGenerator) cls.newInstance();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return null;
	}
	
}
