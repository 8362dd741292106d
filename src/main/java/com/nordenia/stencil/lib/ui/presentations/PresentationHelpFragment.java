/*
 * Shows a help PDF full screen in a horizontally swiping viewer, hiding the action bar while the
 * fragment is resumed and showing it again on pause. The file path comes from the asset content
 * provider. When the query yields no path, the PDF bundled in the app's assets is used instead.
 * Any failure while opening leaves the screen by popping the back stack.
 */
package com.nordenia.stencil.lib.ui.presentations;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.github.barteksc.pdfviewer.PDFView;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.AssetQuery;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.Utils;

import java.io.File;

public class PresentationHelpFragment extends BaseFragment {
        private static final String TAG = "PDFViewFragment";
        private PDFView pdfView;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.stencil__fragment_presentation_help, container, false);
        }

        @Override
        public void onPause() {
            super.onPause();
            ActionBarCustomizationUtil.showActionBar(getActivity());
        }

        @Override
        public void onResume() {
            super.onResume();
            ActionBarCustomizationUtil.hideActionBar(getActivity());
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // The inflated layout's root view is the PDF viewer itself.
            pdfView = (PDFView)view;

            ActionBarCustomizationUtil.hideActionBar(getActivity());

            openFile();
        }

        private void openFile() {
            try {
                String path =  getPresentationFromFeed();
                // An empty path means the provider had no matching row.
                File file = path.isEmpty() ? Utils.fileFromAsset(getActivity(), "Help-Presentations.pdf") : new File(path);
                pdfView.fromFile(file)
                        .enableSwipe(true)
                        .swipeHorizontal(true)
                        .enableDoubletap(true)
                        .defaultPage(0)
                        .load();
            } catch (Exception e) {
                getFragmentManager().popBackStack();
            }
        }

        /**
         * Returns the path from the last matching row, or an empty string when no row matches.
         */
        private String getPresentationFromFeed() {
            StencilContentUri uri = new StencilContentUri(getActivity());
            String selection = "assetid=?";
            Cursor cursor = getActivity().getContentResolver().query(uri.getAssetUri(), AssetQuery.PROJECTION, selection, new String[] {"Help-Presentations.pdflf"}, null);
            String path = "";
            while (cursor.moveToNext()) {
                // column 5 of AssetQuery.PROJECTION holds the local file path
                path = cursor.getString(5);
            }
            cursor.close();
            return path;
        }
    }
