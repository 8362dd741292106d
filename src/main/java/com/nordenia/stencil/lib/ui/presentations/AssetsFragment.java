/*
 * Shows the assets of one presentation as thumbnails in a RecyclerView and lets the user reorder
 * or delete them in an edit mode. The fragment gets the presentation and the full presentation
 * list as arguments. It makes that list hold the same presentation instance the adapter edits, and
 * it saves the whole list through PresentationService when edit mode is left. The inner adapter
 * reads the edit flag on every bind to decide whether a cover tile comes before the assets. Drags
 * start from a holder's long click, and a tap outside edit mode opens AssetGalleryFragment.
 */
package com.nordenia.stencil.lib.ui.presentations;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.google.inject.Inject;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.assets.entity.Asset;
import com.nordenia.stencil.lib.core.presentations.PresentationService;
import com.nordenia.stencil.lib.core.presentations.entity.Presentation;
import com.nordenia.stencil.lib.core.presentations.entity.PresentationAsset;
import com.nordenia.stencil.lib.core.utils.SymLink;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.gallery3d.ImageCacheListener;
import com.nordenia.stencil.lib.ui.gallery3d.ImageCacheService;
import com.nordenia.stencil.lib.ui.gallery3d.utils.ImageVideoCacheRequest;
import com.nordenia.stencil.lib.ui.gallery3d.utils.ThreadPool;
import com.nordenia.stencil.lib.ui.presentations.helper.ItemTouchHelperAdapter;
import com.nordenia.stencil.lib.ui.presentations.helper.OnStartDragListener;
import com.nordenia.stencil.lib.ui.presentations.helper.SimpleItemTouchHelperCallback;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.Utils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AssetsFragment extends BaseFragment implements View.OnClickListener, OnStartDragListener {

    private List<Presentation> presentations;
    private RecyclerView mRecyclerView;
    private PresentationAdapter adapter;
    /**
     * False shows the cover tile and opens assets on tap; true shows delete buttons and allows
     * dragging. It is toggled only in onClick.
     */
    private boolean isInEditMode;

    private static final String PARAM_PRESENTATION = "presentation";
    private static final String PARAM_PRESENTATION_LIST = "presentation_list";
    private Presentation mPresentation;
    private Animation wobbleAnimation;
    private ItemTouchHelper mItemTouchHelper;

    @Inject
    private PresentationService mPresentationService = null;

    /**
     * The list is copied into an ArrayList because putParcelableArrayList takes that type.
     */
    public static BaseFragment newInstance(List<Presentation> presentations, Presentation presentation) {
        final AssetsFragment f = new AssetsFragment();
        final Bundle arguments = new Bundle();
        arguments.putParcelable(PARAM_PRESENTATION, presentation);
        arguments.putParcelableArrayList(PARAM_PRESENTATION_LIST, new ArrayList<>(presentations));
        f.setArguments(arguments);
        return f;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPresentation = getArguments().getParcelable(PARAM_PRESENTATION);
        presentations = getArguments().getParcelableArrayList(PARAM_PRESENTATION_LIST);
        //Replace the list entry with the active presentation instance.
        int index = presentations.indexOf(mPresentation);
        // indexOf matches by equals, so the list's own element may be a separate object. Swapping
        // in mPresentation makes edits to mPresentation.assets part of the list that onClick
        // saves. The presentation must be in the list, since an index of -1 would make remove
        // throw.
        presentations.remove(index);
        presentations.add(index, mPresentation);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.stencil__fragment_presentations, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        // The adapter holds mPresentation.assets itself, so deletes and moves change the
        // presentation that is later saved.
        adapter = new PresentationAdapter(getActivity(), mPresentation.assets);
        mRecyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        // The callback is given the adapter, which implements ItemTouchHelperAdapter through
        // onItemMove and onItemDismiss.
        ItemTouchHelper.Callback callback =
                new SimpleItemTouchHelperCallback(adapter);
        mItemTouchHelper = new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(mRecyclerView);
        // Loaded once here and reused by onStartDrag for every drag.
        wobbleAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.wobble);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws the action bar for the current mode whenever the fragment comes back to the
        // foreground.
        updateActionBar();
    }

    /**
     * Reached from the action bar button, because updateActionBar registers this fragment as its
     * listener. Saving happens only on the way out of edit mode, before the flag flips. The full
     * refresh is needed because both the item count and the position offset depend on the mode.
     */
    @Override
    public void onClick(View v) {
        if (isInEditMode)
            mPresentationService.updatePresentations(presentations);
        isInEditMode = !isInEditMode;
        updateActionBar();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        mItemTouchHelper.startDrag(viewHolder);
        // Half opacity and the wobble mark the item being dragged.
        viewHolder.itemView.setAlpha(0.5f);
        viewHolder.itemView.startAnimation(wobbleAnimation);
    }

    private void updateActionBar() {
        // Edit mode shows the ready text; otherwise the bar shows an empty label with the edit
        // icon.
        if (isInEditMode)
            ActionBarCustomizationUtil.makeActionBar(mPresentation.name, getString(R.string.presentations__edit_ready), this, getActivity());
        else
            ActionBarCustomizationUtil.makeActionBar(mPresentation.name, "", R.drawable.ic_presentations_edit, this, getActivity());
    }

    private static final SimpleDateFormat formatter = new SimpleDateFormat("MMMM dd, yyyy");

    /**
     * Binds thumbnails for the asset list. Outside edit mode, position 0 is a cover tile, so asset
     * positions shift by one.
     */
    private class PresentationAdapter extends RecyclerView.Adapter<ViewHolder> implements ItemTouchHelperAdapter {
        private final SymLink mSymLink;
        private final List<PresentationAsset> assets;
        private final ImageCacheService cacheService;
        private final ThreadPool mThreadPool = new ThreadPool();

        private PresentationAdapter(Context context, List<PresentationAsset> assets) {
            this.assets = assets;
            cacheService = new ImageCacheService(context, R.drawable.presentation_cover_thumb);
            mSymLink = new SymLink(context);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final ViewHolder mViewHolder = new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_presentation_asset, null));
            return mViewHolder;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {

            // The cover tile's tag is an Integer, not a ViewHolder, so the click listener's cast
            // fails and its catch branch opens the gallery at the first asset.
            if (position == 0 && !isInEditMode) {
                holder.assetDelete.setVisibility(View.GONE);
                holder.assetDelete.setOnClickListener(null);
                holder.assetThumb.setImageResource(R.drawable.presentation_cover_thumb);
                holder.assetThumb.setTag(1);
            } else {
                // Example: with 3 assets, position 2 maps to assets.get(1) outside edit mode and
                // to assets.get(2) in edit mode.
                final PresentationAsset presentationAsset = assets.get(position - (isInEditMode ? 0 : 1));
                holder.assetDelete.setVisibility(isInEditMode ? View.VISIBLE : View.GONE);
                holder.assetDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Removes the captured asset by equals rather than by position; the full
                        // refresh then recomputes every position.
                        assets.remove(presentationAsset);
                        notifyDataSetChanged();
                    }
                });

                // PDF pages and HTML assets resolve to a file named by assetId under
                // PresentationService.FOLDER. Other types use the SymLink path, and when that is
                // empty the service builds an Asset whose contentPath is used. If that returns
                // null, realPath stays empty.
                String realPath = mSymLink.getPath(presentationAsset.assetId);
                if (presentationAsset.assetType.equals(Presentation.AssetTypes.PDF_PAGE.toString()) || presentationAsset.assetType.equals(Presentation.AssetTypes.HTML.toString())) {
                    File folder = new File(PresentationService.FOLDER);
                    File file = new File(folder, presentationAsset.assetId);
                    realPath = file.getAbsolutePath();
                } else if (realPath.isEmpty()) {
                    Asset asset = mPresentationService.createAssetFromPresentationAsset(presentationAsset);
                    if (asset != null)
                        realPath = asset.contentPath;
                }
                Bitmap bmp = null;
                // For a video, the thumb gets a cached frame, or on a miss the default image now,
                // plus an ImageCacheListener on the thumb for the background result.
                if (Utils.isVideo(realPath)) {
                    ImageVideoCacheRequest imageJob =
                            new ImageVideoCacheRequest(cacheService, realPath);

                    bmp = imageJob.getCache();
                    if (bmp == null) {
                        bmp = cacheService.getDefaultImage();
                        mThreadPool.submit(imageJob, new ImageCacheListener(holder.assetThumb));
                    }
                } else {
                    final BitmapFactory.Options options = new BitmapFactory.Options();
                    // RGB_565 uses two bytes per pixel instead of four and has no alpha.
                    // decodeFile returns null when the file cannot be decoded, which leaves the
                    // thumb blank.
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    bmp = BitmapFactory.decodeFile(realPath, options);
                }

                holder.assetThumb.setImageBitmap(bmp);
                // Tagging the thumb with its holder lets the click and long-click listeners find
                // the bound asset.
                holder.assetThumb.setTag(holder);
                holder.presentationAsset = presentationAsset;
            }
        }

        @Override
        public int getItemCount() {
            // Example: 3 assets give 4 items outside edit mode and 3 in edit mode.
            return assets.size() + (isInEditMode ? 0 : 1);
        }

        @Override
        public void onItemDismiss(int position) {
            // The adapter position is used as the list index, which matches the edit-mode layout,
            // where no cover tile comes before the assets.
            assets.remove(position);
            notifyItemRemoved(position);
        }

        @Override
        public boolean onItemMove(int fromPosition, int toPosition) {
            // The touch helper reports each neighbour the item passes, so step-by-step swaps carry
            // it to its drop point. Returning true accepts the move.
            Collections.swap(assets, fromPosition, toPosition);
            notifyItemMoved(fromPosition, toPosition);
            return true;
        }
    }


    private class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView assetThumb;
        private View assetDelete;
        private PresentationAsset presentationAsset;

        public ViewHolder(View view) {
            super(view);
            assetThumb = (ImageView) view.findViewById(R.id.asset__thumb);
            assetDelete = view.findViewById(R.id.presentation__delete);
            // Field initializers run before this constructor body, so both listeners already exist
            // when they are attached.
            assetThumb.setOnClickListener(clickListener);
            assetThumb.setOnLongClickListener(longClickListener);
        }

        /**
         * Starts a drag only in edit mode; the empty catch covers a tag that is not a ViewHolder.
         * Returning false leaves the long click unconsumed.
         */
        private final View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (isInEditMode) {
                    try {
                        ViewHolder viewHolder = (ViewHolder) v.getTag();
                        onStartDrag(viewHolder);
                    } catch (Exception e) {
                    }
                }
                return false;
            }
        };


        private View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Outside edit mode, a tap opens the gallery at the tapped asset. The catch path
                // handles the cover tile and opens the gallery at the first asset with the extra
                // flag, but only when the presentation has assets.
                if (!isInEditMode) {
                    try {
                        ViewHolder viewHolder = (ViewHolder) v.getTag();
                        replaceCurrentFragment(AssetGalleryFragment.newInstance(mPresentation, viewHolder.presentationAsset));
                    } catch (Exception e) {
                        if (mPresentation.assets.size() > 0) {
                            replaceCurrentFragment(AssetGalleryFragment.newInstance(mPresentation, mPresentation.assets.get(0), true));
                        }
                    }
                }
            }
        };
    }
}
