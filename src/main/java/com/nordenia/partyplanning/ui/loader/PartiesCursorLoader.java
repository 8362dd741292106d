/*
 * Loads the party list asynchronously from the party planning service, using the selection and
 * arguments given at construction, and caches the last result. A service observer is registered on
 * first start and removed on reset. It turns service changes into content-changed signals, so a
 * started loader reloads at once and a stopped one reloads on its next start. Results reach the
 * client only while the loader is started.
 */
package com.nordenia.partyplanning.ui.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.google.gson.Gson;
import com.nordenia.partyplanning.core.commons.PartyPlanningService;
import com.nordenia.partyplanning.core.entity.PartyEntity;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class PartiesCursorLoader extends AsyncTaskLoader<List<PartyEntity>> {
	private Context ctx;
	private String selection;
	private String[] args;
	private String sortOrder;
	protected final Gson gson = new Gson();
	private final PartyPlanningService service;

	private List<PartyEntity> loadedData;
	
	private Observer observer;

	public PartiesCursorLoader(Context context, PartyPlanningService partyPlanningService, String selection, String[] selectionArgs, String sortOrder) {
		super(context);
		this.ctx = context;
		this.service = partyPlanningService;
		this.selection = selection;
		this.args = selectionArgs;
		this.sortOrder = sortOrder;
	}

	@Override
	public List<PartyEntity> loadInBackground() {
			
		return service.getParties(selection, args);
	

	}

	private void releaseParties(List<PartyEntity> data) {
		
		
	}
	
	@Override
	public void deliverResult(List<PartyEntity> data) {
		// A result arriving after reset is discarded rather than cached or delivered.
		if (isReset()) {
			releaseParties(data);
			return;
		}
		
		List<PartyEntity> oldData = loadedData;
		loadedData = data;
		
		if (isStarted()) {
			super.deliverResult(data);
		}
		
		if (oldData != null && oldData != data) {
			releaseParties(oldData);
		}
	}

	@Override
	protected void onStartLoading() {
		if (loadedData != null) {
			deliverResult(loadedData);
		}
		
		if (observer == null) {
			observer = new Observer() {
				@Override
				public void update(Observable observable, Object data) {
					onContentChanged();
				}
			};
			service.registerObserver(3, observer);
		}
		
		// Reloads when a change was flagged while stopped or when nothing has been loaded yet;
		// otherwise the cached list delivered above stands.
		if (takeContentChanged() || loadedData == null) {
			forceLoad();
		}
	}
	
	@Override
	protected void onStopLoading() {
		cancelLoad();
	}
	
	@Override
	public void onCanceled(List<PartyEntity> data) {
		super.onCanceled(data);
		releaseParties(data);
	}
	
	@Override
	protected void onReset() {
		onStopLoading();
		
		if (loadedData != null) {
			releaseParties(loadedData);
			loadedData = null;
		}
		
		// Unregistering and clearing the observer lets the next start register a fresh one instead
		// of skipping registration.
		if (observer != null) {
			service.unregisterObserver(3, observer);
			observer = null;
		}
	}
	
}
