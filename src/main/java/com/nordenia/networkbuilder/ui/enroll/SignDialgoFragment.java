/*
 * Captures a signature by drawing, or shows a stored one with a button that switches back to
 * drawing, and hands the result to listeners as a Base64 PNG. newInstance puts the signature and
 * its type into the arguments, and onViewCreated chooses drawing mode when no signature was given.
 * Done encodes the full drawing for the listeners and saves a 470x230 copy to shared preferences
 * chosen by typeSing. On phones the dialog forces fullscreen landscape and restores the earlier
 * orientation on dismiss. The back key reports the existing signature instead.
 */
package com.nordenia.networkbuilder.ui.enroll;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Base64;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.widget.DrawingView;

import java.io.ByteArrayOutputStream;

/**
 * Dialog that either captures a new signature by drawing or shows an existing one as an image.
 * typeSing PersonalInformationFragment.SIGN_POLICE uses the police signature; any other value
 * uses the condition signature.
 */
public class SignDialgoFragment extends DialogFragment implements View.OnClickListener{

	// Constants
	private final static String DONE = "done";
	/**
	 * operationButton's tag holds DONE or CLEAN, and onClick branches on it.
	 */
	private final static String CLEAN = "clean";
	
	/**
	 * Only one of these is set from the arguments, chosen by typeSing.
	 */
	private String signaturePoliceBase64, signatureConditionBase64;
	
	/**
	 * Reset in onViewCreated; set by the back-key listener so listeners are called once.
	 */
	private boolean isBack;
	private SignaturePoliceDialogListener listenerPolice;
	private SignatureConditionDialogListener listenerCondition;
	private Button operationButton;
	private ImageView signatureImage;
	private DrawingView drawingView;
	private TextView signMessage;
	private int typeSing;
	
	/**
	 * Initializes new Instance of SignDialgoFragment
	 * @param signature - Signature in base64
	 */
	public static SignDialgoFragment newInstance(String signature, int typeSing) {
		
		SignDialgoFragment signDialgoFragment = new SignDialgoFragment();
		Bundle args = new Bundle();
		args.putString("sign", signature);
		args.putInt("typeSing", typeSing);
		signDialgoFragment.setArguments(args);
		return signDialgoFragment;
	}
	
	/**
	 * scaleBitmap
	 * Method scaleBitmap for the imagen
	 * @param bitmapToScale has Bitmap of the image
	 * @param newWidth has the new Width of the image
	 * @param newHeight has the new Height of the image
	 * 
	 * @return Bitmap
	 */	
	public static Bitmap scaleBitmap(Bitmap bitmapToScale, int newWidth, int newHeight) {

        
        // Draws the source into a new ARGB_8888 bitmap through a scale matrix anchored at the
        // top-left corner, e.g. 940x460 to 470x230 scales by 0.5 on each axis; differing ratios
        // stretch the image, and the filter flag smooths the result.
        Bitmap scaledBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);

        float scaleX = (float)newWidth / bitmapToScale.getWidth();
        float scaleY = (float)newHeight / bitmapToScale.getHeight();
        float pivotX = 0;
        float pivotY = 0;

        Matrix scaleMatrix = new Matrix();
        scaleMatrix.setScale(scaleX, scaleY, pivotX, pivotY);

        Canvas canvas = new Canvas(scaledBitmap);
        canvas.setMatrix(scaleMatrix);
        canvas.drawBitmap(bitmapToScale, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));


        return scaledBitmap;

    }

	/* Life Cycle Callback Methods */

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		return inflater.inflate(R.layout.stencil_enroll_signature, container);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		signMessage = (TextView) view.findViewById(R.id.sign_here);
		
		// typeSing decides which signature field receives the "sign" argument.
		typeSing = getArguments().getInt("typeSing");
		if(typeSing == PersonalInformationFragment.SIGN_POLICE)
			signaturePoliceBase64 = getArguments().getString("sign");
		else
			signatureConditionBase64 = getArguments().getString("sign");
			
	
		boolean isTablet = getResources().getBoolean(R.bool.isTablet);
		if(!isTablet){
			// The original orientation is saved only once, so when forcing landscape recreates the
			// dialog the saved value is not replaced by landscape.
			if (!getArguments().containsKey("prevOrientation"))
				getArguments().putInt("prevOrientation", getActivity().getRequestedOrientation());
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		
			Window window = getDialog().getWindow();
			// On phones the dialog window fills the screen without a status bar.
			window.setGravity(Gravity.FILL);
			window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
			window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		}
		

		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE); 
		
		
		// Touching outside the dialog does not cancel it.
		getDialog().setCanceledOnTouchOutside(false);

		signatureImage = (ImageView) view.findViewById(R.id.image_signature);
		drawingView = (DrawingView) view.findViewById(R.id.drawing_signature);
		drawingView.setListener(signatureOnTouchListener);
		operationButton = (Button) view.findViewById(R.id.button_enroll_signature_done);
		operationButton.setOnClickListener(SignDialgoFragment.this);
		this.isBack = false;
		
		// Drawing mode: Done stays disabled until the DrawingView calls enabledBuuton.
		if (signaturePoliceBase64 == null && signatureConditionBase64 == null) {
			operationButton.setText(getResources().getString(R.string.stencil__enroll_sign_done));
			operationButton.setTag(DONE);
			operationButton.setEnabled(false);
			
			signatureImage.setVisibility(View.GONE);
			drawingView.setVisibility(View.VISIBLE);
			signMessage.setVisibility(View.VISIBLE);

		} else {
			
			drawingView.setVisibility(View.GONE);
			signatureImage.setVisibility(View.VISIBLE);
			operationButton.setText(getResources().getString(R.string.stencil__enroll_sign_clean));
			operationButton.setTag(CLEAN);
			operationButton.setEnabled(true);
			signMessage.setVisibility(View.GONE);
			reloadSignature();
		}
		
		// Tapping the "sign here" hint just hides it.
		signMessage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				signMessage.setVisibility(View.GONE);
			}
		});
	}
	
	@Override
	public void onResume() {		
		super.onResume();
		
		// Back reports the existing signature, or null if there is none, to every registered
		// listener. isBack makes that happen only once per dialog. dismiss() and return true run
		// for every back key event that reaches this listener.
		getDialog().setOnKeyListener(new DialogInterface.OnKeyListener()
		{
		    @Override
		    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) 
		    {
		        if (keyCode == KeyEvent.KEYCODE_BACK && !SignDialgoFragment.this.isBack)
		        {
		        	isBack = true;
		        	
		        	if(listenerPolice != null){
		        		if(signaturePoliceBase64 == null){
		        			listenerPolice.onAcceptClick(null);
		        		}
		        		else{
		        			listenerPolice.onAcceptClick(signaturePoliceBase64);
		        		}
		        	}
		        	
		        	if(listenerCondition != null){
		        		if(signatureConditionBase64 == null){
		        			listenerCondition.onAcceptClick(null);
		        		}
		        		else{
		        			listenerCondition.onAcceptClick(signatureConditionBase64);
		        		}
		        	}
		        }

		        if (keyCode != KeyEvent.KEYCODE_BACK)
		        	return false;
		        dismiss();
		        return true;
		    }
		});
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// Skipped during a configuration change so recreation keeps landscape; only phones have
		// "prevOrientation" saved.
		if (getActivity() != null && !getActivity().isChangingConfigurations()
				&& getArguments() != null && getArguments().containsKey("prevOrientation"))
			getActivity().setRequestedOrientation(getArguments().getInt("prevOrientation"));
	}
	
	/**
	 * DrawingView calls this to enable the Done button.
	 */
	private DrawingView.SignatureOnTouchListener signatureOnTouchListener = new DrawingView.SignatureOnTouchListener() {
		
		@Override
		public void enabledBuuton() {
			operationButton.setEnabled(true);
		}
	};
	
	@Override
	public void onClick(View view) {
		if(view == operationButton){
			// CLEAN switches back to drawing mode with Done disabled; the stored Base64 fields are
			// kept, so back still reports the old signature.
			if(operationButton.getTag().equals(CLEAN)){
				signatureImage.setVisibility(View.GONE);
				drawingView.setVisibility(View.VISIBLE);
				operationButton.setText(getResources().getString(R.string.stencil__enroll_sign_done));
				operationButton.setEnabled(false);
				operationButton.setTag(DONE);
			}else{
				saveSignature();
			}
		}
	}
	
	private void reloadSignature(){
		byte[] decodedString;
		
		// Called only when one field is set; the police signature is used first, and bytes that do
		// not decode as an image leave the ImageView empty.
		if(signaturePoliceBase64 != null){
			decodedString = Base64.decode(signaturePoliceBase64, Base64.DEFAULT);
		}
		else{
			decodedString = Base64.decode(signatureConditionBase64, Base64.DEFAULT);
		}
		
		Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
		signatureImage.setImageBitmap(decodedByte);
	}

	
	private void saveSignature(){
	
		
		drawingView.setDrawingCacheEnabled(true);
		// The drawing cache must be enabled before getDrawingCache returns a bitmap of the current
		// strokes; it is turned off again after saving.
		Bitmap bm = drawingView.getDrawingCache();
		
		// The scaled 470x230 copy is stored only in preferences; listeners get the full-size
		// bitmap.
		Bitmap bmScale= scaleBitmap(bm, 470,230);
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value 70 has no effect.
		bm.compress(Bitmap.CompressFormat.PNG, 70, baos);
		byte[] b = baos.toByteArray();
		String encodeSign = Base64.encodeToString(b, Base64.NO_WRAP);
		
		
		// When both listeners are registered, both receive the same string.
		if(listenerPolice != null){
			listenerPolice.onAcceptClick(encodeSign);
		}
		
		if(listenerCondition != null){
			listenerCondition.onAcceptClick(encodeSign);
		}
		
		
		// Store the scaled signature in the shared preferences
		ByteArrayOutputStream bao = new ByteArrayOutputStream();
		bmScale.compress(Bitmap.CompressFormat.PNG, 70, bao);
		byte[] ba = bao.toByteArray();
		String encodeScaleSign = Base64.encodeToString(ba, Base64.NO_WRAP);
		
		// typeSing picks the preferences file and key; commit() writes before the dialog is
		// dismissed.
		if(typeSing == PersonalInformationFragment.SIGN_POLICE)
			getActivity().getSharedPreferences("singPolicies", Context.MODE_PRIVATE).edit().putString("TO_SIGN_POLICE", encodeScaleSign).commit();
		else
			getActivity().getSharedPreferences("singCondition", Context.MODE_PRIVATE).edit().putString("TO_SIGN_CONDITION", encodeScaleSign).commit();
			
		
		drawingView.invalidate();
		drawingView.setDrawingCacheEnabled(false);
		
		dismiss();
	}
	
	/**
	 * Receives the police signature, or null when back is pressed with none stored.
	 */
	public interface SignaturePoliceDialogListener {

		/**
		 * Method to acceptClick the data in the dialog
		 * 
		 * @param base64Signature
		 */
		public void onAcceptClick(String base64Signature);
	}
	
	/**
	 * Same contract as the police listener, for the condition signature.
	 */
	public interface SignatureConditionDialogListener {
		
		/**
		 * Method to acceptClick the data in the dialog
		 * 
		 * @param base64Signature
		 */
		public void onAcceptClick(String base64Signature);
	}
	
	public void setListenerPolice(SignaturePoliceDialogListener listener) {
		listenerPolice = listener;
	}
	
	public void setListenerCondition(SignatureConditionDialogListener listener) {
		listenerCondition = listener;
	}

}
