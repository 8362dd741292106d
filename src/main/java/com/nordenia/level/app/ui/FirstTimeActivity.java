/*
 * Welcome screen with three ways in: an anonymous new user, a customer login through
 * LoginBackOfficeActivity, and a promoter login. The promoter login opens the activity returned by
 * loadActivityFromMetadata, or LoginActivity when that is null. Both login paths finish this
 * screen, so back from the login screen does not return here. The anonymous path marks an
 * anonymous session and runs AnonymousSignupOrLoginTask on its own thread; the task shows its
 * dialogs through the DialogListener callbacks. A bundled promo video loops in the background, and
 * back sends the user to the splash screen with the task cleared.
 */
package com.nordenia.level.app.ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.VideoView;

import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.ProfileTracker;
import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.level.R;
import com.nordenia.stencil.lib.ui.activity.SplashActivity;
import com.nordenia.stencil.lib.ui.authenticator.AnonymousSignupOrLoginTask;
import com.nordenia.stencil.lib.ui.authenticator.UserDataUtil;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.util.ValidatorUtils;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FirstTimeActivity extends BaseFragmentActivity implements
                AnonymousSignupOrLoginTask.DialogListener {

	private static final String EXTENSION_ANONYMOUS_USERINFO = "AnonymousUserInfo";
	protected static final String TAG = "FirstTimeActivity";

	private AccessTokenTracker accessTokenTracker;
	private ProfileTracker profileTracker;
	private CallbackManager callbackManager;

	@Inject
	private MobileLibraryManager mobileLibraryManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_first_time);

		View view = getWindow().getDecorView();
		ValidatorUtils.getAllPopupEditTextFromView(view);

		Button btnNewUser = (Button) findViewById(R.id.btn_login_new_user);
		btnNewUser.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The anonymous account is created with an empty first and last name.
				doLoginAnonymous("", "");
			}
		});

		Button btnCustomers = (Button) findViewById(R.id.btn_login_customers);
		btnCustomers.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Bundle extras = new Bundle();
				extras.putBoolean("fromFirstTime", true);

				final Intent firstIntent = new Intent(FirstTimeActivity.this,
				                LoginBackOfficeActivity.class);
				firstIntent.putExtras(extras);
				startActivity(firstIntent);
				finish();
			}
		});

		Button btnPromoters = (Button) findViewById(R.id.btn_login_promoters);
		btnPromoters.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intentLoginActivity = loadActivityFromMetadata(FirstTimeActivity.this,
				                "com.nordenia.stencil.LoginClass");

				if (intentLoginActivity == null) {
					intentLoginActivity = new Intent(FirstTimeActivity.this, LoginActivity.class);
				}
				// The MemberType extra is added to whichever login activity was chosen, including
				// the fallback.
				intentLoginActivity.putExtra("MemberType", "Salesfactor");
				startActivity(intentLoginActivity);
				finish();
			}
		});


		try{
			VideoView videoView = (VideoView)findViewById(R.id.videoView);
			if(videoView!=null){
				// The android.resource URI points at the raw promo resource inside this package;
				// looping is switched on once the player reports it is prepared.
				videoView.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.promo));
				videoView.start();
				videoView.setOnPreparedListener (new MediaPlayer.OnPreparedListener() {

					@Override
					public void onPrepared(MediaPlayer mp) {
						mp.setLooping(true);

					}
				});
			}
		}catch(NoSuchFieldError e){
			e.printStackTrace();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The superclass handles back first, then doFinish opens the splash screen.
		doFinish();
	}

	private void doFinish() {
		Intent intent = loadActivityFromMetadata(FirstTimeActivity.this,
				"com.nordenia.stencil.SplashActivityClass");

		if (intent == null) {
			intent = new Intent(this, SplashActivity.class);
		}
		// NEW_TASK with CLEAR_TASK empties the back stack, so the splash screen becomes the only
		// activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.setAction("CLEAR_STACK");
		startActivity(intent);
		finish();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Runs on every start: tablets are held to landscape (either side, by sensor) and phones
		// to portrait.
		if (isTablet()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results are forwarded only when a callback manager has been set.
		if (callbackManager != null) {
			callbackManager.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}


	private void doLoginAnonymous(String name, String last) {
		UserDataUtil userDataUtil = new UserDataUtil(FirstTimeActivity.this);
		// The anonymous session is marked before the task is queued.
		userDataUtil.setAnAnonimousSession();
		ExecutorService executor = Executors.newSingleThreadExecutor();
		executor.execute(new AnonymousSignupOrLoginTask(FirstTimeActivity.this,
						this,
						name,
						last).future());
		// shutdown lets the queued task finish and then ends the thread; each tap gets a new
		// single-thread executor.
		executor.shutdown();
	}

	@Override
	public void onDialogShow(DialogFragment fragment) {
		showDialogOnTop(fragment);
	}

	@Override
	public void onDialogDismis(DialogFragment fragment) {
		dismissDialogOnTop(fragment);
	}
}
