/*
 * An immutable thumbnail description built either from explicit values or from a Category or
 * Resource, whose preview image path is chosen by resolveImagePath. Every non-null image path ends
 * up ending in "lf". The video play marker comes from the type in the five-argument constructor
 * and from the caller in the four-argument one.
 */
package com.nordenia.stencil.lib.ui.resource;

import com.nordenia.stencil.lib.core.resources.Type;
import com.nordenia.stencil.lib.core.resources.entity.Category;
import com.nordenia.stencil.lib.core.resources.entity.Resource;

import java.io.File;

public class ThumbnailItem {
	public int kind = 1;
	public final boolean hasMultipleItems;
	public final boolean hasUnreadedItems;
	public final boolean hasPlayImage;
	public final String imagePath;
	public final long timestamp;
	public final Type type;

	public ThumbnailItem(boolean hasMultipleItems, boolean hasUnreadedItems,
			String imagePath, long timestamp, Type type) {
		this.hasMultipleItems = hasMultipleItems;
		this.hasUnreadedItems = hasUnreadedItems;
		this.hasPlayImage = type == Type.VIDEO;
		// Appends "lf" only when it is absent, so a path already ending that way is not doubled; a
		// null path stays null.
		if (imagePath != null){
			if (!imagePath.endsWith("lf"))
				imagePath = imagePath + "lf";
			this.imagePath = imagePath;
		} else
			this.imagePath = null;
		
		this.timestamp = timestamp;
		this.type = type;
	}

	public ThumbnailItem(boolean hasPlayImage, String imagePath, long timestamp,
			Type type) {
		this.hasMultipleItems = false;
		this.hasUnreadedItems = false;
		this.hasPlayImage = hasPlayImage;
		if (imagePath != null){
			if (!imagePath.endsWith("lf"))
				imagePath = imagePath + "lf";
			this.imagePath = imagePath;
		} else
			this.imagePath = null;
		
		this.timestamp = timestamp;
		this.type = type;
	}
	
	public ThumbnailItem(Category cat, boolean hasPlayImage) {
		// The timestamp is 0; when the category has no preview resource, the path is null and the
		// category's own type is used.
		this(hasPlayImage, resolveImagePath(cat.getPreviewResource()), 0, cat.getPreviewResource() == null ? cat.type : cat.getPreviewResource().getType());
	}

	public ThumbnailItem(Category cat) {
		// Always marked as having multiple items, and as unread when the category is not read.
		this(true, !cat.isReaded(), resolveImagePath(cat.getPreviewResource()),
				0, cat.getPreviewResource() == null ? cat.type : cat.getPreviewResource().getType());
	}

	public ThumbnailItem(Resource res) {
		this(false, !res.isReaded(), resolveImagePath(res), res.getDate(),
				res.getType());
	}

	/**
	 * Documents use the preview image. Videos use the preview only when that file exists on disk,
	 * otherwise the video file itself. Any other type throws, and the exception propagates out of
	 * the constructors above.
	 */
	private static String resolveImagePath(Resource res) {
		if (res == null) {
			return null;
		}
		Type type = res.getType();
		if (type == Type.DOCUMENT) {
			return res.getPreviewImagePath();
		} else if (type == Type.VIDEO) {
			return res.getPreviewImagePath() != null && new File(res.getPreviewImagePath()).exists() ? res.getPreviewImagePath() : res.getFilePath();
		} else{
			throw new RuntimeException("Unknown type '" + type + "'");
		}
	}

	@Override
	public String toString() {
		return String.format("%s#%s#%s#%s%s", hasMultipleItems,
				hasUnreadedItems, timestamp, imagePath, type);
	}

	public String toString2() {
		return String.format("%s#%s", timestamp, imagePath);
	}

	public Type getType() {
		return type;
	}

}
