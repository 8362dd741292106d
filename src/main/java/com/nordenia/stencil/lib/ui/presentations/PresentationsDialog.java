/*
 * A dialog fragment that inflates the same layout as the floating presentations panel and fills
 * its list with one blank presentation. Its adapter inflates the editor row layout for each item
 * but binds nothing, so rows appear exactly as inflated. No listeners are attached to the panel's
 * buttons here.
 */
package com.nordenia.stencil.lib.ui.presentations;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.presentations.entity.Presentation;
import com.nordenia.stencil.lib.ui.fragment.BaseDialogFragment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PresentationsDialog extends BaseDialogFragment {

    private PresentationAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.stencil__layout_presentations_add, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView mRecyclerView= (RecyclerView)view.findViewById(R.id.presentations__list);
        adapter = new PresentationAdapter(getActivity());
        // A single empty presentation, so the list shows exactly one row.
        adapter.add(new Presentation());
        mRecyclerView.setAdapter(adapter);
        // Refreshes the list after the item is added and the adapter is attached.
        adapter.notifyDataSetChanged();
    }

    private static class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    private class PresentationAdapter extends RecyclerView.Adapter<ViewHolder> {
        private final LayoutInflater inflater;
        private List<Presentation> presentations = new ArrayList<>();

        PresentationAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(inflater.inflate(R.layout.item_presentation_editor, null));
        }

        /**
         * Leaves the row as inflated; the presentation at this position is never read.
         */
        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {

        }

        @Override
        public int getItemCount() {
            return presentations.size();
        }

        public void add(Presentation presentation) {
            presentations.add(presentation);
        }

        public void addAll(Collection<Presentation> list) {
            presentations.addAll(list);
        }

        /**
         * Empties the list; the caller must still notify the adapter for the rows to update.
         */
        public void clear() {
            presentations.clear();
        }
    }
}
