/*
 * Keeps up to poolSize byte buffers of one fixed size for reuse. get hands out the most recently
 * returned buffer first and allocates a fresh one when none is pooled.
 */
package com.nordenia.stencil.lib.ui.gallery3d;

import java.util.ArrayList;

/**
 * A few reusable byte buffers for reading cached thumbnails.
 */
public class BytesBufferPool {

    public static class BytesBuffer {
        public byte[] data;
        public int offset;
        public int length;

        private BytesBuffer(int capacity) {
            this.data = new byte[capacity];
        }
    }

    private final int mPoolSize;
    private final int mBufferSize;
    private final ArrayList<BytesBuffer> mList;

    public BytesBufferPool(int poolSize, int bufferSize) {
        mList = new ArrayList<BytesBuffer>(poolSize);
        mPoolSize = poolSize;
        mBufferSize = bufferSize;
    }

    public synchronized BytesBuffer get() {
        int n = mList.size();
        return n > 0 ? mList.remove(n - 1) : new BytesBuffer(mBufferSize);
    }

    public synchronized void recycle(BytesBuffer buffer) {
        // ImageCacheService.getImageData replaces the array of a buffer when a file is larger, so
        // such a buffer is dropped here and every pooled array keeps bufferSize bytes.
        if (buffer.data.length != mBufferSize)
            return;
        if (mList.size() < mPoolSize) {
            buffer.offset = 0;
            buffer.length = 0;
            mList.add(buffer);
        }
    }
}
