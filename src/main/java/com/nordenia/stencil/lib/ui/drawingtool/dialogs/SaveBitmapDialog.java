/*
 * Shows the preview bitmap and a name field prefilled with "drawing_" plus the current millisecond
 * time. On OK it compresses the bitmap to a file named after the field, and reports completion, or
 * cancellation on failure or on Cancel. setPreviewBitmap must be called with a non-null bitmap
 * before OK, since save compresses it directly.
 */
package com.nordenia.stencil.lib.ui.drawingtool.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Previews a drawing and saves it under a chosen name into the app's pictures folder, in the
 * given format (PNG unless "JPG"/"JPEG").
 */
public class SaveBitmapDialog extends DialogFragment {

    public interface OnSaveBitmapListener {
        void onSaveBitmapCompleted();

        void onSaveBitmapCanceled();
    }

    private Bitmap previewBitmap;
    /**
     * The format string only chooses between JPEG and PNG; see save.
     */
    private String previewFormat = "PNG";
    private OnSaveBitmapListener listener;

    public static SaveBitmapDialog newInstance() {
        return new SaveBitmapDialog();
    }

    public void setPreviewBitmap(Bitmap bitmap) {
        previewBitmap = bitmap;
    }

    public void setPreviewFormat(String format) {
        previewFormat = format;
    }

    public void setOnSaveBitmapListener(OnSaveBitmapListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LinearLayout content = new LinearLayout(getActivity());
        content.setOrientation(LinearLayout.VERTICAL);
        ImageView preview = new ImageView(getActivity());
        preview.setAdjustViewBounds(true);
        preview.setMaxHeight((int) (240 * getResources().getDisplayMetrics().density));
        preview.setImageBitmap(previewBitmap);
        content.addView(preview);
        final EditText name = new EditText(getActivity());
        name.setText("drawing_" + System.currentTimeMillis());
        content.addView(name);

        return new AlertDialog.Builder(getActivity())
                .setView(content)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Surrounding spaces are trimmed, so a name of only spaces falls back to
                        // "drawing".
                        save(name.getText().toString().trim());
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null)
                            listener.onSaveBitmapCanceled();
                    }
                })
                .create();
    }

    private void save(String name) {
        // Any format starting with "JP" in any case means JPEG: "jpg", "JPEG" and "Jpx" all match.
        // Null or anything else gives PNG.
        boolean jpeg = previewFormat != null && previewFormat.toUpperCase(Locale.ENGLISH).startsWith("JP");
        // getExternalFilesDir returns null when shared storage is unavailable, so the app's
        // internal files folder is used instead.
        File folder = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (folder == null)
            folder = getActivity().getFilesDir();
        // The mkdirs result is ignored. If the folder is missing, opening the stream throws and
        // the failure path runs.
        folder.mkdirs();
        // An existing file with the same name is overwritten, since FileOutputStream truncates it.
        File file = new File(folder, (name.length() > 0 ? name : "drawing") + (jpeg ? ".jpg" : ".png"));
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // Quality 100 matters only for JPEG; PNG is lossless and ignores it. A false return is
            // turned into an IOException so it takes the same failure path.
            if (!previewBitmap.compress(jpeg ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 100, out))
                throw new IOException("Could not write " + file.getName());
            if (listener != null)
                listener.onSaveBitmapCompleted();
        } catch (IOException e) {
            // The error is toasted and the listener hears a cancel, not completion.
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            if (listener != null)
                listener.onSaveBitmapCanceled();
        } finally {
            if (out != null) {
                // The stream is closed whether or not writing succeeded, and close errors are
                // ignored.
                try {
                    out.close();
                } catch (IOException ignore) {
                }
            }
        }
    }
}
