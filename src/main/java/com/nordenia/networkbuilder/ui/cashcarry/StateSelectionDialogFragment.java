/*
 * newInstance stores the adapter and listener in plain fields, and onCreateView gives the adapter
 * to the list and registers this fragment as its click handler. A row tap reports the position and
 * then dismisses, so the listener hears notifyStateSelection first and notifyDismiss after it.
 */
package com.nordenia.networkbuilder.ui.cashcarry;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.nordenia.stencil.lib.R;

/**
 * Lists the adapter's rows (states, languages...) in a dialog. Tapping a row closes the dialog and
 * passes its position to the listener; closing it in any way tells the listener notifyDismiss.
 */
public class StateSelectionDialogFragment extends DialogFragment implements AdapterView.OnItemClickListener {

	public interface OnStateSelectedListener {
		void notifyStateSelection(int position);

		void notifyDismiss();
	}

	private ListAdapter adapter;
	private OnStateSelectedListener listener;

	public static StateSelectionDialogFragment newInstance(ListAdapter adapter, OnStateSelectedListener listener) {
		StateSelectionDialogFragment dialog = new StateSelectionDialogFragment();
		dialog.adapter = adapter;
		dialog.listener = listener;
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Drops the title bar; the window feature must be requested before content is set, which
		// happens after onCreateView returns.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		View view = inflater.inflate(R.layout.stencil__dialogfragment_states, container, false);
		ListView list = (ListView) view.findViewById(R.id.lv_states);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		return view;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The listener is optional; with none, a tap only closes the dialog.
		if (listener != null) {
			listener.notifyStateSelection(position);
		}
		// dismiss ends in onDismiss, so notifyDismiss follows the selection callback.
		dismiss();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Reached however the dialog closes (a row tap, the back key, a tap outside), so
		// notifyDismiss is sent on every close.
		super.onDismiss(dialog);
		if (listener != null) {
			listener.notifyDismiss();
		}
	}
}
