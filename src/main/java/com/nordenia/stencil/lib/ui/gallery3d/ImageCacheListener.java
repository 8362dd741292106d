/*
 * Receives a finished bitmap future and posts itself to a Handler, so the bitmap is set on the
 * ImageView on the thread that built the listener. onFutureDone stores the future before posting,
 * and run reads it.
 */
package com.nordenia.stencil.lib.ui.gallery3d;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.nordenia.stencil.lib.ui.gallery3d.utils.Future;
import com.nordenia.stencil.lib.ui.gallery3d.utils.FutureListener;

public class ImageCacheListener implements Runnable, FutureListener<Bitmap> {
	protected final ImageView image;
    protected Future<Bitmap> mFuture;

	private static final int MSG_RUN_OBJECT = 3;
    private Handler mMainHandler;

	public ImageCacheListener(ImageView theImageView) {
		image = theImageView;

        // The no-argument Handler binds to the Looper of the constructing thread. Only
        // MSG_RUN_OBJECT is expected, and any other message throws.
        mMainHandler = new Handler() {
            @Override
            @SuppressWarnings("unchecked")
            public void handleMessage(Message message) {
                switch (message.what) {
                    case MSG_RUN_OBJECT:
                        ((Runnable) message.obj).run();
                        return;
                    default:
                        throw new AssertionError();
                }
            }
        };


	}

	@Override
	public void onFutureDone(Future<Bitmap> future) {
        mFuture = future;
        mMainHandler.sendMessage(mMainHandler.obtainMessage(MSG_RUN_OBJECT, this));
	}

    @Override
    public void run() {
       image.setImageBitmap(mFuture.get());
    }

}
