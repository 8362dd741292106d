/*
 * Runs Job objects on a shared executor and gives the caller a Worker that is at once the queued
 * task, the job's context and its Future. run stores the result under the worker's monitor, wakes
 * any get() callers and then calls the optional FutureListener on the pool thread. Nothing is ever
 * cancelled: both the worker and JOB_CONTEXT_STUB report not cancelled and accept any mode.
 */
package com.nordenia.stencil.lib.ui.gallery3d.utils;

import android.util.Log;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs jobs on a few background threads; a job's result is read through its Future.
 */
public class ThreadPool {
    private static final String TAG = "ThreadPool";
    private static final int CORE_POOL_SIZE = 4;
    private static final int MAX_POOL_SIZE = 8;
    private static final int KEEP_ALIVE_TIME = 10; // seconds

    public interface Job<T> {
        T run(JobContext jc);
    }

    public interface JobContext {
        boolean isCancelled();

        void setCancelListener(CancelListener listener);

        boolean setMode(int mode);
    }

    public interface CancelListener {
        void onCancel();
    }

    /**
     * A context for code that runs a job's steps outside the pool: never cancelled.
     */
    public static final JobContext JOB_CONTEXT_STUB = new JobContext() {
        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public void setCancelListener(CancelListener listener) {
        }

        @Override
        public boolean setMode(int mode) {
            return true;
        }
    };

    private final Executor mExecutor;

    public ThreadPool() {
        // The queue has no capacity limit, so the executor never grows past CORE_POOL_SIZE
        // threads; extra jobs wait in FIFO order, and MAX_POOL_SIZE and KEEP_ALIVE_TIME take no
        // effect.
        mExecutor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE, KEEP_ALIVE_TIME, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>());
    }

    public <T> Future<T> submit(Job<T> job, FutureListener<T> listener) {
        Worker<T> w = new Worker<T>(job, listener);
        mExecutor.execute(w);
        return w;
    }

    public <T> Future<T> submit(Job<T> job) {
        return submit(job, null);
    }

    private static class Worker<T> implements Runnable, Future<T>, JobContext {
        private final Job<T> mJob;
        private final FutureListener<T> mListener;
        private boolean mIsDone;
        private T mResult;

        Worker(Job<T> job, FutureListener<T> listener) {
            mJob = job;
            mListener = listener;
        }

        @Override
        public void run() {
            T result = null;
            try {
                result = mJob.run(this);
            } catch (Throwable ex) {
                // A throwing job is logged and finishes with a null result; get() then returns
                // null and the listener still runs.
                Log.w(TAG, "Exception in running a job", ex);
            }
            // Calling notifyAll while holding the lock releases every thread waiting in get().
            synchronized (this) {
                mResult = result;
                mIsDone = true;
                notifyAll();
            }
            // Runs outside the lock on the pool thread, so a get() call made from the listener
            // returns at once.
            if (mListener != null)
                mListener.onFutureDone(this);
        }

        @Override
        public synchronized T get() {
            // The loop guards against spurious wakeups; an interrupt is logged and waiting goes
            // on, so get() returns only after run has finished.
            while (!mIsDone) {
                try {
                    wait();
                } catch (InterruptedException ex) {
                    Log.w(TAG, "ignore exception", ex);
                }
            }
            return mResult;
        }

        /**
         * Nothing cancels a submitted job.
         */
        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public void setCancelListener(CancelListener listener) {
        }

        @Override
        public boolean setMode(int mode) {
            return true;
        }
    }
}
