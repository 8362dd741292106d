/*
 * Shows resources as cards, each with a thumbnail and, for documents and videos, an open or play
 * button. A video whose preview file is absent gets its thumbnail through ImageCacheService. If no
 * thumbnail is cached, the default image is shown while a ThreadPool job fetches one and an
 * ImageCacheListener fills the view. Every other item loads its preview file by URI. Tapping the
 * button opens the file through Utils.openFile and, only when that succeeds, sends two usage logs
 * through TTAHelper.
 */
package com.nordenia.stencil.lib.ui.dynamiccatalogs.newshoppingxp;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.director.TTAHelper;
import com.nordenia.stencil.lib.core.resources.Type;
import com.nordenia.stencil.lib.core.resources.entity.Resource;
import com.nordenia.stencil.lib.ui.gallery3d.ImageCacheListener;
import com.nordenia.stencil.lib.ui.gallery3d.ImageCacheService;
import com.nordenia.stencil.lib.ui.gallery3d.utils.ImageResourceCacheRequest;
import com.nordenia.stencil.lib.ui.gallery3d.utils.ThreadPool;
import com.nordenia.stencil.lib.ui.resource.ThumbnailItem;
import com.nordenia.stencil.lib.ui.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A RecyclerView adapter of my Layout Example
 */
public class LayoutAdapter extends RecyclerView.Adapter<LayoutAdapter.SimpleViewHolder> {

    /**
     * Filled once from the constructor's list, so later changes to the caller's list are not seen
     * here, and a null list throws.
     */
    private final List<Resource> mItems = new ArrayList<Resource>();
    private final Context mContext;
    private final RecyclerView mRecyclerView;
    private final ThreadPool mThreadPool = new ThreadPool();
    private final ImageCacheService cacheService;
    private final ImagePipelineConfig mConfig;
    private final TTAHelper ttaService;
    private int mCurrentItemId = 0;

    public LayoutAdapter(Context context, TTAHelper ttaService, RecyclerView recyclerView, List<Resource> imagePaths) {
        mContext = context;
        mRecyclerView = recyclerView;
        mItems.addAll(imagePaths);
        this.ttaService = ttaService;

        cacheService = new ImageCacheService(context, R.drawable.document_thumbnail_default);

        mConfig = ImagePipelineConfig.newBuilder(context).build();
    }

    @Override
    public SimpleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View layout = LayoutInflater.from(mContext).inflate(R.layout.stencil__item_new_shopping_experience, parent, false);

        return new SimpleViewHolder(layout);
    }

    @Override
    public void onBindViewHolder(final SimpleViewHolder holder, final int position) {
        final Resource resource = mItems.get(position);

        File file = new File(resource.getPreviewImagePath());

        // Only videos take the cache path; a document with a missing preview file still goes to
        // setImageURI.
        if (resource.getType().equals(Type.VIDEO) && !file.exists()) {

            ThumbnailItem thumbnailItem = new ThumbnailItem(resource);
            // Micro thumbnail kind
            thumbnailItem.kind = 2;

            ImageResourceCacheRequest imageJob = new ImageResourceCacheRequest(
                    mContext, cacheService, thumbnailItem);

            Bitmap bmp = imageJob.getCache();

            // On a cache miss the default image fills the gap, and the job's listener sets the
            // real bitmap when the job finishes.
            if (bmp == null) {
                bmp = cacheService.getDefaultImage();
                mThreadPool.submit(imageJob,
                        new ImageCacheListener(holder.image));
            }

            holder.image.setImageBitmap(bmp);
        } else {

            holder.image.setImageURI(Uri.fromFile(file));
        }

        // The listener is set on every bind because holders are recycled, and it captures the
        // resource at this position.
        holder.action.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onItemClick(resource);
            }

        });

        if (resource.getType().equals(Type.DOCUMENT)) {
            holder.action.setText(mContext.getResources().getString(R.string.stencil__catalogs_open));
            holder.action.setVisibility(View.VISIBLE);
        } else if (resource.getType().equals(Type.VIDEO)) {
            holder.action.setText(mContext.getResources().getString(R.string.stencil__catalogs_play));
            holder.action.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the button's space, so cards of every type keep the
            // same layout.
            holder.action.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Public so it can also be called from outside the button; nothing is logged when openFile
     * returns false.
     */
    public void onItemClick(final Resource item) {


        if (Utils.openFile(mContext, ttaService, item)) {
            // Strips every "Name:" from custom1 and trims, so "Name: Spring Catalog" is logged as
            // "Spring Catalog".
            final String resName = item.getContent().custom1.replaceAll("Name:", "").trim();
            ttaService.sendLog("ViewContent", item.getType().toString(), resName, "", item.getFilePath(), ""); //Type, ResourceName, Description, Path
            ttaService.sendLog("UseFeature", "Resource", item.getContent().assetname, "action=thumbnails;", "", "");
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * Simple example of a view holder that provides references to the card's components.
     */
    public static class SimpleViewHolder extends RecyclerView.ViewHolder {
        /**
         * Looked up once per inflated card, so binding does no view searches.
         */
        public final Button action;
        public final SimpleDraweeView image;

        public SimpleViewHolder(View itemView) {
            super(itemView);

            action = (Button) itemView.findViewById(R.id.stencil__action);
            image = (SimpleDraweeView) itemView.findViewById(R.id.simpleDraweeView);

        }
    }
}
