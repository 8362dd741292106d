package com.nordenia.stencil.lib.ui.util.bitmaps.util;

/**
 * The screens' background task: the platform AsyncTask under the name they import.
 */
public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
}
