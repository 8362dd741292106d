/*
 * Shows a presentation's assets as a full-screen horizontal pager with a thumbnail strip over it,
 * and opens the drawing tool on the current page. newInstance stores the presentation, the
 * starting asset and a presentation-mode flag as arguments; onCreate reads them back and
 * onViewCreated wires the pager, the thumbnails and a custom action bar. Both adapters index the
 * same mPresentation.assets list, so a pager position and a thumbnail position always name the
 * same asset. Page changes start and stop video playback and move the thumbnail highlight. Tapping
 * a page toggles the strip and action bar, and tapping a thumbnail jumps the pager and fades the
 * strip out.
 */
package com.nordenia.stencil.lib.ui.presentations;

import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.inject.Inject;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.assets.entity.Asset;
import com.nordenia.stencil.lib.core.presentations.PresentationService;
import com.nordenia.stencil.lib.core.presentations.entity.Presentation;
import com.nordenia.stencil.lib.core.presentations.entity.PresentationAsset;
import com.nordenia.stencil.lib.core.utils.SymLink;
import com.nordenia.stencil.lib.ui.drawingtool.DrawingToolActivity;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.gallery3d.ImageCacheListener;
import com.nordenia.stencil.lib.ui.gallery3d.ImageCacheService;
import com.nordenia.stencil.lib.ui.gallery3d.utils.ImageVideoCacheRequest;
import com.nordenia.stencil.lib.ui.gallery3d.utils.ThreadPool;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.Utils;
import com.lsjwzh.widget.recyclerviewpager.RecyclerViewPager;

import java.io.File;
import java.util.HashMap;

import me.relex.photodraweeview.OnPhotoTapListener;
import me.relex.photodraweeview.PhotoDraweeView;

public class AssetGalleryFragment extends BaseFragment{
    /**
     * Argument keys; newInstance writes them and onCreate reads them, so both sides must use these
     * same constants.
     */
    private static final String PARAM_PRESENTATION = "presentation";
    private static final String PARAM_ASSET = "asset";
    private static final String PARAM_PRESENTATION_MODE = "isPresentation";
    /**
     * Filled by injection rather than by this class; turns a PresentationAsset into an Asset whose
     * contentPath, custom1 and custom2 supply fallback paths and display names.
     */
    @Inject private PresentationService mPresentationService;
    private RecyclerViewPager mRecyclerView;
    private RecyclerView thumbRecyclerView;
    private PresentationAsset mAsset;
    private Presentation mPresentation;
    private boolean isInPresentationMode;
    /**
     * Created in onViewCreated; maps an assetId to a local path, and the bind methods treat an
     * empty result as "no link".
     */
    private SymLink mSymLink;
    private FrameLayout thumbsLayout;
    private View drawBtn;
    private View actionBarView;
    /**
     * Written by each PhotoViewHolder constructor and read only there, to place the media
     * controller.
     */
    private int screenHeight;
    /**
     * One pool per fragment; cache jobs from both holder types run on it and deliver their bitmap
     * through an ImageCacheListener wrapping the target view.
     */
    private final ThreadPool mThreadPool = new ThreadPool();
    /**
     * Built in onCreate with the placeholder drawable, which getDefaultImage returns whenever a
     * bitmap is not cached yet.
     */
    private ImageCacheService cacheService;

    /**
     * Same as the three-argument form with presentation mode off.
     */
    public static BaseFragment newInstance(Presentation presentation, PresentationAsset asset) {
        return newInstance(presentation, asset, false);
    }

    /**
     * Arguments go into the Bundle so the fragment can be rebuilt by the framework with the same
     * presentation and start asset.
     */
    public static BaseFragment newInstance(Presentation presentation, PresentationAsset asset, boolean isPresentationMode) {
        AssetGalleryFragment fragment = new AssetGalleryFragment();
        Bundle args = new Bundle();
        args.putParcelable(PARAM_PRESENTATION, presentation);
        args.putParcelable(PARAM_ASSET, asset);
        args.putBoolean(PARAM_PRESENTATION_MODE, isPresentationMode);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Drops everything before the index from Utils.findFirstUpperIndex, removes the listed
     * lowercase extensions anywhere in the string, and turns dashes and underscores into spaces.
     * With index 0, "Sales_Deck-v2.pdf" becomes "Sales Deck v2".
     */
    private static String prettyName(String name) {
        int index = Utils.findFirstUpperIndex(name);
        return name.substring(index).replace(".pdf", "").replace(".jpg", "").replace(".jpeg", "").replace(".mov", "").replace(".png", "").replace(".mp4", "").replaceAll("[-_]", " ");
    }

    /**
     * Set on every video view; reaching the end of a clip triggers no action here.
     */
    final private MediaPlayer.OnCompletionListener completationListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
        }
    };

    /**
     * Positions index mPresentation.assets directly, since the pager adapter is built on that
     * list.
     */
    private RecyclerViewPager.OnPageChangedListener onPageChangedListener = new RecyclerViewPager.OnPageChangedListener() {
        @Override
        public void OnPageChanged(int oldPosition, int newPosition) {
            PresentationAsset oldAsset = mPresentation.assets.get(oldPosition);
            PresentationAsset newAsset = mPresentation.assets.get(newPosition);
            // Leaving a video page shows the draw button again and suspends that page's player;
            // findViewHolderForAdapterPosition gives null once the page is no longer laid out,
            // hence the null check.
            if (oldAsset != null && oldAsset.assetType.equals(Presentation.AssetTypes.VIDEO.toString())) {
                drawBtn.setVisibility(View.VISIBLE);
                PhotoViewHolder holder = (PhotoViewHolder) mRecyclerView.findViewHolderForAdapterPosition(oldPosition);
                if(holder != null) {
                    holder.stopVideo();
                }
            }

            // Videos cannot be drawn on (the draw click skips them), so the button is hidden;
            // INVISIBLE keeps its space in the bar.
            if (newAsset != null && newAsset.assetType.equals(Presentation.AssetTypes.VIDEO.toString())) {
                drawBtn.setVisibility(View.INVISIBLE);
                PhotoViewHolder holder = (PhotoViewHolder) mRecyclerView.findViewHolderForAdapterPosition(newPosition);
                if(holder != null){
                    holder.playVideo();
                }
            }

            // Only thumbnails currently bound have a holder; rows scrolled off get the right
            // colour from ThumbAdapter.onBindViewHolder when bound again.
            ThumbViewHolder thumbViewHolderOld = (ThumbViewHolder) thumbRecyclerView.findViewHolderForAdapterPosition(oldPosition);
            if (thumbViewHolderOld != null) {
                thumbViewHolderOld.itemView.setBackgroundColor(getResources().getColor(R.color.transparent));
            }
            ThumbViewHolder  thumbViewHolderNew = (ThumbViewHolder) thumbRecyclerView.findViewHolderForAdapterPosition(newPosition);
            if (thumbViewHolderNew != null) {
                thumbViewHolderNew.itemView.setBackgroundColor(getResources().getColor(R.color.stencil__blue));
            }
        }
    };

    /**
     * Acts only on ACTION_DOWN and returns false, so the touch is not consumed and VideoView still
     * handles it, for example to show its MediaController.
     */
    private View.OnTouchListener  showThumbListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if(event.getAction() == MotionEvent.ACTION_DOWN){
                // The fade always runs from 0 to 1 over 500 ms; hiding is done by the visibility
                // flip in onAnimationStart, not by fading out.
                AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1f);
                alphaAnimation.setDuration(500);
                thumbsLayout.startAnimation(alphaAnimation);
                // Attaching the listener after startAnimation still works because the animation
                // only begins on a later draw pass.
                alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        // Flips the strip's visibility, and the action bar then copies the new
                        // state, so both are shown or hidden together.
                        thumbRecyclerView.setVisibility(thumbRecyclerView.getVisibility() == View.VISIBLE? View.INVISIBLE : View.VISIBLE);
                        if(thumbRecyclerView.getVisibility() == View.VISIBLE){
                            actionBarView.setVisibility(View.VISIBLE);
                        } else {
                            actionBarView.setVisibility(View.INVISIBLE);
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }
            return false;
        }
    };

    /**
     * The same toggle as showThumbListener, used by image pages through the PhotoDraweeView tap
     * callback.
     */
    private OnPhotoTapListener showThumbsListener = new OnPhotoTapListener() {
        @Override
        public void onPhotoTap(View view, float x, float y) {
            AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1f);
            alphaAnimation.setDuration(500);
            thumbsLayout.startAnimation(alphaAnimation);
            alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    thumbRecyclerView.setVisibility(thumbRecyclerView.getVisibility() == View.VISIBLE? View.INVISIBLE : View.VISIBLE);
                    if(thumbRecyclerView.getVisibility() == View.VISIBLE){
                        actionBarView.setVisibility(View.VISIBLE);
                    } else {
                        actionBarView.setVisibility(View.INVISIBLE);
                    }
                }

                @Override
                public void onAnimationEnd(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment must come from newInstance; otherwise getArguments() returns null and these
        // lines throw.
        mPresentation = (Presentation) getArguments().getParcelable(PARAM_PRESENTATION);
        isInPresentationMode = getArguments().getBoolean(PARAM_PRESENTATION_MODE);
        mAsset = getArguments().getParcelable(PARAM_ASSET);
        // Needs the activity as context, so it is created here instead of in a field initializer,
        // when no activity is attached yet.
        cacheService = new ImageCacheService(getActivity(), R.drawable.presentation_cover_thumb);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.stencil__fragment_presentation_assets, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mSymLink = new SymLink(getActivity());
        mRecyclerView = (RecyclerViewPager) view.findViewById(R.id.list);
        LinearLayoutManager layout = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        mRecyclerView.setLayoutManager(layout);
        mRecyclerView.setAdapter(new PhotoAdapter());
        mRecyclerView.addOnPageChangedListener(onPageChangedListener);
        // Opens on the asset passed in; indexOf finds it through PresentationAsset.equals.
        mRecyclerView.scrollToPosition(mPresentation.assets.indexOf(mAsset));
        thumbRecyclerView = (RecyclerView) view.findViewById(R.id.my_recycler_view);
        thumbRecyclerView.setAdapter(new ThumbAdapter());

        thumbsLayout = (FrameLayout) view.findViewById(R.id.pressentation__thumb_layout);
        // The activity's bar stays hidden while this view exists and is restored in onDestroyView;
        // the layout's own action_bar view stands in for it.
        ActionBarCustomizationUtil.hideActionBar(getActivity());

        actionBarView =  view.findViewById(R.id.action_bar);
        TextView title = (TextView) view.findViewById(R.id.actionbar_title);
        title.setText(mPresentation.name);
        View closeBtn = view.findViewById(R.id.actionbar_close);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });
        drawBtn = view.findViewById(R.id.actionbar_draw);
        drawBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The pager's current position picks the asset, relying on the shared list order.
                PresentationAsset asset = mPresentation.assets.get(mRecyclerView.getCurrentPosition());
                String realPath = mSymLink.getPath(asset.assetId);
                // PDF pages and HTML assets are read as files named by assetId under
                // PresentationService.FOLDER rather than through the sym link; both bind methods
                // apply the same rule.
                if (asset.assetType.equals(Presentation.AssetTypes.PDF_PAGE.toString()) || asset.assetType.equals(Presentation.AssetTypes.HTML.toString())) {
                    File folder = new File(PresentationService.FOLDER);
                    File file = new File(folder, asset.assetId);
                    realPath = file.getAbsolutePath();
                }

                // Video assets never open the drawing tool; every other type passes its resolved
                // local path.
                if (!asset.assetType.equals(Presentation.AssetTypes.VIDEO.toString())) {
                    DrawingToolActivity.drawOverImage(getActivity(), realPath);
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ActionBarCustomizationUtil.showActionBar(getActivity());
    }

    /**
     * Advances only in presentation mode and never past the last asset: with 3 assets and mAsset
     * at index 2, index becomes 3 and nothing changes. If mAsset is not in the list, indexOf gives
     * -1 and the move goes to index 0.
     */
    private void moveForward() {
        int index = mPresentation.assets.indexOf(mAsset) + 1;
        if (isInPresentationMode && index < mPresentation.assets.size()) {
            mAsset = mPresentation.assets.get(index);
            mRecyclerView.scrollToPosition(index);
        }
    }

    /**
     * One full-screen page per asset; the holder decides between the video view and the photo
     * view.
     */
    class PhotoAdapter extends RecyclerView.Adapter<PhotoViewHolder> {

        @Override
        public PhotoViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return new PhotoViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item__presentations_asset_full, viewGroup, false));
        }

        @Override
        public void onBindViewHolder(final PhotoViewHolder holder, final int position) {
            holder.bindView(mPresentation.assets.get(position));
        }

        @Override
        public int getItemCount() {
            return mPresentation.assets.size();
        }
    }

    class ThumbAdapter extends RecyclerView.Adapter<ThumbViewHolder> {

        @Override
        public ThumbViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item__presentations_asset_thumb, parent, false);
            return new ThumbViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final ThumbViewHolder holder, final int position) {
            holder.bindView(mPresentation.assets.get(position), position);
            // Setting the highlight on every bind keeps recycled rows correct, since the page
            // listener only recolours rows that are bound at that moment.
            holder.itemView.setBackgroundColor(getResources().getColor(position == mRecyclerView.getCurrentPosition() ? R.color.stencil__blue : R.color.transparent));
        }

        @Override
        public int getItemCount() {
            return mPresentation.assets.size();
        }
    }


    class ThumbViewHolder extends RecyclerView.ViewHolder {

        private SimpleDraweeView mPhotoDraweeView;
        private TextView nameTextView;

        ThumbViewHolder(View itemView) {
            super(itemView);
            mPhotoDraweeView = (SimpleDraweeView) itemView.findViewById(R.id.photo_drawee_view);
            nameTextView = (TextView) itemView.findViewById(R.id.presentations__thumb_name);
            // Field initializers run before this constructor body, so listener is already set when
            // it is attached here.
            itemView.setOnClickListener(listener);
        }

        private View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is reset in bindView, so a recycled row reports the position it
                // currently shows.
                Integer position = (Integer) v.getTag();
                mAsset = mPresentation.assets.get(position);
                mRecyclerView.scrollToPosition(position);
                // Fades the strip out over 200 ms, then hides it in onAnimationEnd; without that
                // the strip would snap back to full opacity once the animation ends.
                AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 0f);
                alphaAnimation.setDuration(200);
                thumbsLayout.startAnimation(alphaAnimation);
                alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        thumbRecyclerView.setVisibility(View.INVISIBLE);
                        actionBarView.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

            }
        };

        /**
         * Resolves a path in order: FOLDER file for PDF pages and HTML, else the sym link, else
         * the Asset's contentPath when the link is empty.
         */
        void bindView(PresentationAsset presentationAsset, Integer position) {
            itemView.setTag(position);
            Asset lAsset = mPresentationService.createAssetFromPresentationAsset(presentationAsset);

            String realPath = mSymLink.getPath(presentationAsset.assetId);
            if (presentationAsset.assetType.equals(Presentation.AssetTypes.PDF_PAGE.toString()) || presentationAsset.assetType.equals(Presentation.AssetTypes.HTML.toString())) {
                File folder = new File(PresentationService.FOLDER);
                File file = new File(folder, presentationAsset.assetId);
                realPath = file.getAbsolutePath();
            } else {
                // If lAsset is null too, realPath stays empty and is still handed to the cache
                // request.
                if (realPath.isEmpty() && lAsset != null) {
                    realPath = lAsset.contentPath;
                }
            }

            // Shows the cached bitmap or the placeholder at once and always submits the job,
            // unlike PhotoViewHolder, which submits only on a cache miss.
            ImageVideoCacheRequest imageJob = new ImageVideoCacheRequest(cacheService, realPath);
            Bitmap bmp = imageJob.getCache();
            if (bmp == null) {
                bmp = cacheService.getDefaultImage();
            }

            mThreadPool.submit(imageJob, new ImageCacheListener(mPhotoDraweeView)) ;
            mPhotoDraweeView.setImageBitmap(bmp);

            // The display name comes from custom1 with its "Name:" prefix removed, then cleaned by
            // prettyName.
            if (lAsset != null)
                nameTextView.setText(prettyName(lAsset.custom1.replace("Name:", "")));
        }

    }

    class PhotoViewHolder extends RecyclerView.ViewHolder {

        private PhotoDraweeView mPhotoDraweeView;
        private VideoView mVideoView;
        private Uri videoUri;

        PhotoViewHolder(View itemView) {
            super(itemView);
            mPhotoDraweeView = (PhotoDraweeView) itemView.findViewById(R.id.photo_drawee_view);
            // Disables photo pinch-zoom rotation? Removed — no comment needed.
            mPhotoDraweeView.setOrientation(0);
            mPhotoDraweeView.setOnPhotoTapListener(showThumbsListener);
            mVideoView = (VideoView) itemView.findViewById(R.id.presentation__view_video);
            MediaController mediaController = new MediaController(getActivity());
            mediaController.setAnchorView(mVideoView);

            // Lifts the controller by a quarter of the screen height, e.g. 1920 px tall gives a
            // 480 px bottom margin; the cast expects FrameLayout params.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mediaController.getLayoutParams();
            screenHeight = getResources().getDisplayMetrics().heightPixels;
            params.bottomMargin = (int) (screenHeight * 0.25);
            mediaController.setLayoutParams(params);
            mVideoView.setMediaController(mediaController);
            mVideoView.setOnCompletionListener(completationListener);
            mVideoView.setOnTouchListener(showThumbListener);
        }

        void bindView(PresentationAsset asset) {
            String realPath = mSymLink.getPath(asset.assetId);
            Uri path = null;
            if (asset.assetType.equals(Presentation.AssetTypes.VIDEO.toString())) {
                // No sym link: the URL is read from the ContentUrl key of custom2 parsed as a JSON
                // map. Any exception there, including a null lAsset or a missing key, falls back
                // to contentPath, or leaves path null so playVideo does nothing.
                if (realPath.isEmpty()) {
                    Asset lAsset = mPresentationService.createAssetFromPresentationAsset(asset);
                    try {
                        path = Uri.parse((String) gson.fromJson(lAsset.custom2, HashMap.class).get("ContentUrl"));
                    } catch (Exception e) {
                        if (lAsset != null)
                            path = Uri.parse(lAsset.contentPath);
                    }
                } else
                    path = Uri.parse(realPath);
                // Only stored here; playback starts when the page becomes current and
                // onPageChangedListener calls playVideo.
                videoUri = path;
                mVideoView.setVisibility(View.VISIBLE);
                mPhotoDraweeView.setVisibility(View.GONE);
            } else {
                // A recycled holder may still be playing the video of its previous asset, so it is
                // suspended before showing an image.
                if(mVideoView.isPlaying()){
                    mVideoView.suspend();
                }
                mVideoView.setVisibility(View.GONE);
                mPhotoDraweeView.setVisibility(View.VISIBLE);
            }

            if (asset.assetType.equals(Presentation.AssetTypes.PDF_PAGE.toString()) || asset.assetType.equals(Presentation.AssetTypes.HTML.toString())) {
                File folder = new File(PresentationService.FOLDER);
                File file = new File(folder, asset.assetId);
                realPath = file.getAbsolutePath();
            }

            // Video paths get their picture from the image cache, submitting the job only on a
            // miss; other paths, including PDF page files, load the file directly as a photo.
            if (Utils.isVideo(realPath)) {
                ImageVideoCacheRequest imageJob = new ImageVideoCacheRequest(cacheService, realPath);
                Bitmap bmp = imageJob.getCache();
                if (bmp == null) {
                    bmp = cacheService.getDefaultImage();
                    mThreadPool.submit(imageJob, new ImageCacheListener(mPhotoDraweeView));
                }
                mPhotoDraweeView.setImageBitmap(bmp);
            } else {
                File imageFile = new File(realPath);
                Uri imageUri = Uri.fromFile(imageFile);
                mPhotoDraweeView.setPhotoUri(imageUri);
            }
        }

        /**
         * Sets the URI on every call, so a player stopped with suspend can start again; seekTo
         * takes milliseconds, so 1 means 1 ms in.
         */
        void playVideo(){
            if(videoUri != null) {
                mVideoView.setVideoURI(videoUri);
                mVideoView.seekTo(1);
                mVideoView.start();
            }
        }

        /**
         * Suspends only an active player; a paused or finished one is left as is.
         */
        void stopVideo(){
            if(mVideoView.isPlaying()){
                mVideoView.suspend();
            }
        }
    }

}
