/*
 * Base AsyncTaskLoader that caches the last result. It registers one observer with the subclass's
 * service on first start and unregisters it on reset.
 */
package com.nordenia.stencil.lib.ui.util;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import java.util.Observable;
import java.util.Observer;

/**
 * A loader of service data that reloads whenever the service reports a change through its
 * observer.
 */
public abstract class ObservingLoader<D> extends AsyncTaskLoader<D> {

	/**
	 * Redelivered on restart; null means nothing has been loaded yet.
	 */
	private D loadedData;
	private Observer observer;

	public ObservingLoader(Context context) {
		super(context);
	}

	protected abstract void register(Observer observer);

	protected abstract void unregister(Observer observer);

	@Override
	public void deliverResult(D data) {
		if (isReset())
			return;
		loadedData = data;
		// Kept even while stopped, so the next start delivers it.
		if (isStarted())
			super.deliverResult(data);
	}

	@Override
	protected void onStartLoading() {
		if (loadedData != null)
			deliverResult(loadedData);
		if (observer == null) {
			observer = new Observer() {
				@Override
				public void update(Observable observable, Object data) {
					// Reloads at once when started; otherwise it flags a change that the next
					// onStartLoading picks up.
					onContentChanged();
				}
			};
			register(observer);
		}
		// takeContentChanged also clears the flag. A null result counts as not loaded, so it is
		// loaded again on every start.
		if (takeContentChanged() || loadedData == null)
			forceLoad();
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	protected void onReset() {
		onStopLoading();
		loadedData = null;
		if (observer != null) {
			unregister(observer);
			observer = null;
		}
	}
}
