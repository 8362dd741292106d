/*
 * Hosts a drawing screen over an image file passed as an intent extra. Tool buttons reconfigure a
 * DrawView's mode, tool, width, alpha and colour, while drawColor keeps the user's chosen colour
 * so that switching tools after the eraser restores it. Confirmation dialogs are told apart by id:
 * 1 confirms clearing, 2 offers saving before closing, and 3 reports a finished save.
 * closeAfterSave links 2 and 3, so answering yes to 2 closes the screen only after the save
 * completes and its notice is accepted.
 */
package com.nordenia.stencil.lib.ui.drawingtool;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;

import com.solrebex.drawview.enums.BackgroundScale;
import com.solrebex.drawview.enums.BackgroundType;
import com.solrebex.drawview.enums.DrawingCapture;
import com.solrebex.drawview.enums.DrawingMode;
import com.solrebex.drawview.enums.DrawingTool;
import com.solrebex.drawview.utils.SerializablePaint;
import com.solrebex.drawview.views.DrawView;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.drawingtool.dialogs.DrawAttribsDialog;
import com.nordenia.stencil.lib.ui.drawingtool.dialogs.RequestTextDialog;
import com.nordenia.stencil.lib.ui.drawingtool.dialogs.SaveBitmapDialog;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;

import java.io.File;

public class DrawingToolActivity extends BaseFragmentActivity implements View.OnClickListener, MyAlertDialogFragment.MyAlertDialogFragmentListener {
    /**
     * Extra key holding the path of the image to draw over; setupBackgroundImage reads it back.
     */
    private static final String EXTRA_FILE_PATH = "file_path";
    private DrawView mDrawView;
    private ImageView fillImage;
    private ImageView drawColorImageView;
    /**
     * Swatch icon tinted with the current colour for the colour button.
     */
    private Drawable drawColorDrawable;
    /**
     * Bucket icon for the fill button, kept so it can be re-tinted whenever the colour changes.
     */
    private Drawable drw;
    /**
     * Set when the user chooses to save before closing. It is cleared if that save is cancelled
     * and checked when the save notice (dialog 3) is accepted.
     */
    private boolean closeAfterSave;
    /**
     * The user's chosen colour. The eraser sets the view to white without touching this field, so
     * the other tools put the chosen colour back.
     */
    private int drawColor;

    /**
     * Starts this activity for the given file path; the path should name a file that BitmapFactory
     * can decode.
     */
    public static void drawOverImage(Context context, String path) {
        Intent i = new Intent(context, DrawingToolActivity.class);
        i.putExtra(EXTRA_FILE_PATH, path);
        context.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drawing_tool);

        findViewById(R.id.button9).setOnClickListener(this);
        findViewById(R.id.button_text).setOnClickListener(this);
        findViewById(R.id.button_rubber).setOnClickListener(this);
        findViewById(R.id.button_pencil).setOnClickListener(this);
        findViewById(R.id.button_pen).setOnClickListener(this);
        findViewById(R.id.button_marker).setOnClickListener(this);
        findViewById(R.id.button_undo).setOnClickListener(this);
        drawColorImageView = (ImageView) findViewById(R.id.button_color);
        drawColorImageView.setOnClickListener(this);
        findViewById(R.id.button_save).setOnClickListener(this);
        findViewById(R.id.button_clear).setOnClickListener(this);
        drawColorDrawable = ContextCompat.getDrawable(this, R.drawable.ic_color_white2_small);

        // mDrawView is assigned only in setupDrawView, so that call must run before setListeners
        // and the colour reads below.
        setupDrawView();
        setListeners();
        drawColor = mDrawView.getDrawColor();
        drawColorDrawable.setColorFilter(mDrawView.getDrawColor(), PorterDuff.Mode.MULTIPLY);
        drawColorImageView.setImageDrawable(drawColorDrawable);

        fillImage = (ImageView) findViewById(R.id.button_fill);
        drw = ContextCompat.getDrawable(this, R.drawable.ic_bucket_selected);
        fillImage.setOnClickListener(this);
        setupBackgroundImage();
    }

    private void setupBackgroundImage() {
        // Posted to the view so it runs on the UI thread 200 ms later. With no extras the canvas
        // gets no background image. clearDraw calls this again to put the image back.
        mDrawView.postDelayed(new Runnable() {
            @Override
            public void run() {
                Bundle bundle = getIntent().getExtras();
                if (bundle!=null) {
                    File imgFile = new File(bundle.getString(EXTRA_FILE_PATH));
                    BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                    // Decoded at full size with default options; every call reads the file again.
                    Bitmap bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath(), bmOptions);
                    mDrawView.setBackgroundImage(bitmap, BackgroundType.BITMAP, BackgroundScale.CENTER_INSIDE);
                }
            }
        }, 200);
    }

    @Override
    public void onClick(View v) {
        int vId = v.getId();
        if (vId == R.id.button_text) {
            // Each tool branch sets mode, width and alpha and reapplies drawColor. resetButtons
            // then clears every highlight before the chosen button gets its selected icon.
            mDrawView.setDrawWidth(3);
            mDrawView.setDrawAlpha(255);
            mDrawView.setDrawingMode(DrawingMode.TEXT);
            mDrawView.setDrawColor(drawColor);

            resetButtons();
            ((ImageView) findViewById(R.id.button_text)).setImageResource(R.drawable.ic_text_skin);
        } else if (vId == R.id.button_rubber) {
            // Eraser uses width 16, alpha 0 and white. drawColor is left as it is, so the next
            // drawing tool restores the user's colour.
            mDrawView.setDrawWidth(16);
            mDrawView.setDrawAlpha(0);
            mDrawView.setDrawColor(Color.WHITE);
            mDrawView.setDrawingMode(DrawingMode.ERASER);
            mDrawView.setDrawingTool(DrawingTool.PEN);

            resetButtons();
            ((ImageView) findViewById(R.id.button_rubber)).setImageResource(R.drawable.ic_rubber_skin);
        } else if (vId == R.id.button_fill) {
            mDrawView.setDrawingMode(DrawingMode.FILL);
            mDrawView.setDrawingTool(DrawingTool.PEN);
            mDrawView.setDrawWidth(4);
            mDrawView.setDrawAlpha(255);

            mDrawView.setDrawColor(drawColor);
            resetButtons();
            ((ImageView) findViewById(R.id.button_fill)).setImageResource(R.drawable.ic_bucket_selected);
            // The selected bucket icon set just above is replaced by drw, tinted with the current
            // colour.
            drw.setColorFilter(mDrawView.getDrawColor(), PorterDuff.Mode.MULTIPLY);
            fillImage.setImageDrawable(drw);
        } else if (vId == R.id.button_pencil) {
            mDrawView.setDrawingMode(DrawingMode.DRAW);
            mDrawView.setDrawingTool(DrawingTool.PEN);
            mDrawView.setDrawWidth(4);
            mDrawView.setDrawAlpha(255);

            mDrawView.setDrawColor(drawColor);
            resetButtons();
            ((ImageView) findViewById(R.id.button_pencil)).setImageResource(R.drawable.ic_pencil_skin);
        } else if (vId == R.id.button_pen) {
            mDrawView.setDrawingMode(DrawingMode.DRAW);
            mDrawView.setDrawingTool(DrawingTool.PEN);
            mDrawView.setDrawWidth(16);
            mDrawView.setDrawAlpha(255);

            mDrawView.setDrawColor(drawColor);
            resetButtons();
            ((ImageView) findViewById(R.id.button_pen)).setImageResource(R.drawable.ic_pen_skin);
        } else if (vId == R.id.button_marker) {
            mDrawView.setDrawingMode(DrawingMode.DRAW);
            mDrawView.setDrawingTool(DrawingTool.PEN);
            // Marker uses width 32 at alpha 128, about half opaque, against width 4 for the pencil
            // and 16 for the pen.
            mDrawView.setDrawWidth(32);
            mDrawView.setDrawAlpha(128);

            mDrawView.setDrawColor(drawColor);
            resetButtons();
            ((ImageView) findViewById(R.id.button_marker)).setImageResource(R.drawable.ic_marker_skin);
        } else if (vId == R.id.button_undo) {
            mDrawView.undo();
        } else if (vId == R.id.button_color) {
            changeDrawAttribs();
        } else if (vId == R.id.button_save) {
            saveDraw();
        } else if (vId == R.id.button_clear) {
            DialogFragment newFragment = MyAlertDialogFragment.newInstance(
                    1,MyAlertDialogFragment.ARG_DIALOG_GENERAL, getString(R.string.stencil__dialog_please_confirm),
                    getString(R.string.stencil__dialog_sure_clear_draw), getString(android.R.string.yes),
                    getString(android.R.string.no), null);
            showDialogOnTop(newFragment);
        }else{
            // Of the views registered in onCreate, only button9 has no branch of its own. It lands
            // here and, like back, asks whether to save before closing.
            DialogFragment newFragment = MyAlertDialogFragment.newInstance(
                    2,MyAlertDialogFragment.ARG_DIALOG_GENERAL, getString(R.string.stencil__dialog_please_confirm),
                    getString(R.string.stencil__dialog_capture_before_close), getString(R.string.yes),
                    getString(R.string.no), null);
            showDialogOnTop(newFragment);
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so back never closes the screen directly. It opens
        // dialog 2, and the answer handled in onPositiveClick or onNegativeClick decides.
        DialogFragment newFragment = MyAlertDialogFragment.newInstance(
                2,MyAlertDialogFragment.ARG_DIALOG_GENERAL, getString(R.string.stencil__dialog_please_confirm),
                getString(R.string.stencil__dialog_capture_before_close), getString(R.string.yes),
                getString(R.string.no), null);
        showDialogOnTop(newFragment);
    }

    @Override
    public void onPositiveClick(final int _dialogId) {
        if(_dialogId == 1 )
            clearDraw();
        else if(_dialogId == 2 ){
            // Set before saveDraw so that accepting the later success notice (dialog 3) finishes
            // the activity.
            closeAfterSave = true;
            saveDraw();
        }else if(_dialogId == 3 )
            if(closeAfterSave) finish();
    }

    @Override
    public void onNegativeClick(int _dialogId) {
        // Answering no to saving before closing ends the activity without a capture.
        if(_dialogId == 2 )
            finish();
    }

    @Override
    public void onHelpClick(int _dialogId) {

    }


    // reset all palettes' buttons
    private void resetButtons() {
        ((ImageView) findViewById(R.id.button9)).setImageResource(R.drawable.ic_delete_text);
        ((ImageView) findViewById(R.id.button_text)).setImageResource(R.drawable.ic_text);
        ((ImageView) findViewById(R.id.button_rubber)).setImageResource(R.drawable.ic_rubber);
        ((ImageView) findViewById(R.id.button_pencil)).setImageResource(R.drawable.ic_pencil);
        ((ImageView) findViewById(R.id.button_pen)).setImageResource(R.drawable.ic_pen);
        ((ImageView) findViewById(R.id.button_marker)).setImageResource(R.drawable.ic_marker);
        ((ImageView) findViewById(R.id.button_save)).setImageResource(R.drawable.ic_camera);
        ((ImageView) findViewById(R.id.button_clear)).setImageResource(R.drawable.ic_delete_all);
        ((ImageView) findViewById(R.id.button_fill)).setImageResource(R.drawable.ic_bucket);
        ((ImageView) findViewById(R.id.button_undo)).setImageResource(R.drawable.ic_back_draw);
    }

    //Inicializing the DrawView class
    private void setupDrawView() {
        mDrawView = (DrawView) findViewById(R.id.draw_view);
        mDrawView.setBackgroundResource(R.color.white);
    }

    private void setListeners() {
        mDrawView.setOnDrawViewListener(new DrawView.OnDrawViewListener() {
            @Override
            public void onStartDrawing() {

            }

            @Override
            public void onEndDrawing() {

            }

            @Override
            public void onClearDrawing() {

            }

            @Override
            public void onRequestText() {
                // Called by the view when text mode needs a string; the dialog starts empty.
                // Confirming hands the text to the pending text item, and cancelling drops the
                // request.
                RequestTextDialog requestTextDialog = RequestTextDialog.newInstance("");
                requestTextDialog.setOnRequestTextListener(new RequestTextDialog.OnRequestTextListener() {
                    @Override
                    public void onRequestTextConfirmed(String text) {
                        mDrawView.refreshLastText(text);
                    }

                    @Override
                    public void onRequestTextCancelled() {
                        mDrawView.cancelTextRequest();
                    }
                });
                showDialogOnTop(requestTextDialog);
            }

            @Override
            public void onAllMovesPainted() {

            }
        });
    }

    //show the dialog of paint's attributes
    private void changeDrawAttribs() {
        DrawAttribsDialog drawAttribsDialog = DrawAttribsDialog.newInstance();
        //Getting current paint and color parameters
        final SerializablePaint paint = mDrawView.getCurrentPaintParams();
        // The colour is copied in from getDrawColor, so the dialog opens on the view's current
        // colour.
        paint.setColor(mDrawView.getDrawColor());
        drawAttribsDialog.setPaint(paint);
        //Manage when paint parameters update from dialog
        drawAttribsDialog.setOnCustomViewDialogListener(new DrawAttribsDialog.OnCustomViewDialogListener() {
            @Override
            public void onRefreshPaint(Paint newPaint) {
                // Every attribute from the dialog is applied through chained setters. Stroke width
                // is truncated to an int, e.g. 4.7 becomes 4.
                mDrawView.setDrawColor(newPaint.getColor())
                        .setPaintStyle(newPaint.getStyle())
                        .setDither(newPaint.isDither())
                        .setDrawWidth((int) newPaint.getStrokeWidth())
                        .setDrawAlpha(newPaint.getAlpha())
                        .setAntiAlias(newPaint.isAntiAlias())
                        .setLineCap(newPaint.getStrokeCap())
                        .setFontFamily(newPaint.getTypeface())
                        .setFontSize(newPaint.getTextSize());
                // Stored so later tool switches reapply the new colour; both the colour swatch and
                // the bucket icon are then re-tinted to match.
                drawColor = mDrawView.getDrawColor();

                drawColorDrawable.setColorFilter(mDrawView.getDrawColor(), PorterDuff.Mode.MULTIPLY);
                drawColorImageView.setImageDrawable(drawColorDrawable);

                drw.setColorFilter(mDrawView.getDrawColor(), PorterDuff.Mode.MULTIPLY);
                fillImage.setImageDrawable(drw);
            }
        });
        drawAttribsDialog.show(getSupportFragmentManager(), "drawAttribs");
    }

    //show save image panel
    private void saveDraw() {
        // Captures what is shown through the drawing cache. If the view returns no cache, it is
        // drawn into a new bitmap instead.
        mDrawView.buildDrawingCache(true);
        Bitmap capturedBitmap = mDrawView.getDrawingCache(true);
        if(capturedBitmap==null)
            capturedBitmap = loadLargeBitmapFromView(mDrawView);
        // Copied to an immutable ARGB_8888 bitmap before destroyDrawingCache releases the cache
        // bitmap, which the preview would otherwise still use.
        capturedBitmap = capturedBitmap.copy(Bitmap.Config.ARGB_8888, false);
        mDrawView.destroyDrawingCache();

        SaveBitmapDialog saveBitmapDialog = SaveBitmapDialog.newInstance();

        // Get current bitmap drawn and format
        Object[] response = mDrawView.createCapture(DrawingCapture.BITMAP);
        //Set the bitmap to be previewed before saving
        saveBitmapDialog.setPreviewBitmap(capturedBitmap);
        // Only the second element of the capture result is used, as the preview's format label;
        // the previewed bitmap itself comes from the cache above.
        saveBitmapDialog.setPreviewFormat(String.valueOf(response[1]));
        saveBitmapDialog.setOnSaveBitmapListener(new SaveBitmapDialog.OnSaveBitmapListener() {
            @Override
            public void onSaveBitmapCompleted() {
                // Dialog 3 shows the success notice; accepting it closes the screen only when
                // closeAfterSave was set.
                DialogFragment newFragment = MyAlertDialogFragment.newInstance(
                        3,MyAlertDialogFragment.ARG_DIALOG_SUCCESSFUL, getString(R.string.stencil__drawing_capture),
                        getString(R.string.stencil__capture_saved), getString(R.string.accept), null, null);
                showDialogOnTop(newFragment);
            }

            @Override
            public void onSaveBitmapCanceled() {
                // Resets the flag so a later manual save does not close the screen when its notice
                // is accepted.
                closeAfterSave = false;
            }
        });
        saveBitmapDialog.show(getSupportFragmentManager(), "saveBitmap");
    }


    // Renders the view into a new bitmap when no drawing cache is available
    public static Bitmap loadLargeBitmapFromView(View v) {
        // The bitmap takes the view's current size, and the view is laid out again at its
        // current bounds before it is drawn.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        v.layout(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
        v.draw(c);
        return b;
    }


    //reset and clear the Drawing area
    private void clearDraw() {
        // After the drawing restarts, the background image is loaded again from the intent's file,
        // 200 ms later.
        mDrawView.restartDrawing();
        setupBackgroundImage();
    }
}
