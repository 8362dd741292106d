/*
 * Decides whether a named popup help is shown and wires a double tap on the action bar's tap area
 * to open it again. The three-argument constructor does all the work. It first checks a resource
 * switch, then reads and clears a once-only flag in shared preferences, kept per member when a
 * member id is given. Next it picks a language and a device class, and locates a downloaded
 * helps.html or else the bundled asset page. It then checks the matching JSON definitions for a
 * help with that name and device, and builds the dialog URL. clearPreferences resets the flags so
 * every help shows again.
 */
package com.nordenia.stencil.lib.ui.help;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;

import com.nordenia.leaplibrary.impl.MobileLibraryFactory;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.utils.FeedUtil;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.gallery3d.ui.GestureRecognizer;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HelpManager
{
    /**
     * The constructor that shows help casts this to BaseFragmentActivity, so the activity passed
     * there must be of that type or a ClassCastException is thrown.
     */
    private Activity context; // activity context
    /**
     * A null id selects the shared preferences file "help_shown", while a non-null id selects
     * "help_shown_<id>".
     */
    private String memberId;

    private final String PREFS_HELP = "help_shown";

    /**
     * Clears the stored "help shown" flags, both the shared ones and
     * those of the current member, so that the helps are shown again. */
    public void clearPreferences() {
        context.getSharedPreferences(PREFS_HELP, context.MODE_PRIVATE)
                .edit().clear().apply();
        if (memberId != null) {
            context.getSharedPreferences(PREFS_HELP + "_" + memberId, context.MODE_PRIVATE)
                    .edit().clear().apply();
        }
    }
    /** constructor of help manager which does not show any help. */
    public HelpManager (Activity context, String memberId)
    {
        // This constructor only stores its arguments; it reads no preferences and shows nothing.
        this.context = context;
        this.memberId = memberId;
    }

    /** constructor of help manager which shows the named help once and again on double tap of the action bar tap area */
    public HelpManager (Activity context, final String helpName, String memberId)
    {
        this.context = context;
        this.memberId = memberId;
        // show help only when it is enabled in resources
        if (context.getResources().getBoolean(R.bool.SHOW_POPUP_HELP) && helpName != null && !helpName.isEmpty()) {
            // showHelp also writes the flag as false, so it returns true only the first time a
            // given help name is seen in its preferences file, even when the help later turns out
            // to be unavailable.
            boolean showHelp = showHelp(helpName);
            String lang = Locale.getDefault().getLanguage();
            String helpDevice = (isTablet()) ? "tablet" : "pocket";

            // A null here means no downloaded help page exists. The availability check relies on
            // that null to read the bundled JSON, so it must run before the fallback URL is
            // assigned below.
            String url = htmlBrandsSource();
            final boolean helpAvailable = isHelpAvailableForDevice(url, helpName, helpDevice);
            if (url == null) {
                url = "file:///android_asset/Help/helps.html";
            }
            Bundle args = new Bundle();
            args.putString("PATH", url + "?help=" + helpName + "&locale=" + lang + "&device=" + helpDevice);
            // The same dialog instance is shown both on first display and on every later double
            // tap.
            final DialogFragment dialog = new HelpDialog();
            dialog.setArguments(args);

            if (helpAvailable && showHelp) {
                ((BaseFragmentActivity) context).showDialogOnTop(dialog);
            }

            // If the custom action bar view cannot be obtained, the exception is caught, tapArea
            // stays null, and no double-tap handling is installed.
            View tapArea = null;
            try {
                tapArea = ActionBarCustomizationUtil.getCustomActionBarView(context)
                        .findViewById(R.id.tapArea);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (tapArea != null) {
                final GestureRecognizer mGestureRecognizer = new GestureRecognizer(context,
                        new GestureRecognizer.Listener() {
                            @Override
                            public boolean onSingleTapUp(float x, float y) {
                                return false;
                            }

                            @Override
                            public boolean onDoubleTap(float x, float y) {
                                // A double tap ignores the once-only flag and depends only on
                                // whether the help is defined for this device class.
                                if (helpAvailable) {
                                    ((BaseFragmentActivity) context).showDialogOnTop(dialog);
                                }
                                return false;
                            }

                            @Override
                            public boolean onScroll(float dx, float dy,
                                                    float totalX, float totalY) {
                                return false;
                            }

                            @Override
                            public boolean onFling(float velocityX, float velocityY) {
                                return false;
                            }

                            @Override
                            public boolean onScaleBegin(float focusX, float focusY) {
                                return false;
                            }

                            @Override
                            public boolean onScale(float focusX, float focusY, float scale) {
                                return false;
                            }

                            @Override
                            public void onScaleEnd() {

                            }

                            @Override
                            public void onDown(float x, float y) {

                            }

                            @Override
                            public void onUp() {

                            }
                        });

                tapArea.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        mGestureRecognizer.onTouchEvent(event);
                        // Returning true consumes every touch on the tap area, so the recognizer
                        // receives the whole down, move and up sequence it needs to detect a
                        // double tap.
                        return true;
                    }
                });
            }
        }
    }

    /**
     * Returns true only when an entry whose "name" equals helpName has a "config" item whose
     * "device" string contains helpDevice. For example, a device value of "pocket,tablet" matches
     * both classes. Any JSON error or the absence of a match gives false.
     */
    private boolean isHelpAvailableForDevice(String url, final String helpName, final String helpDevice) {
        String json;
        if (url == null) {
            json = loadJSONFromAsset();
        } else {
            json = loadJSONFromFile(url);
        }
        // The definitions are stored as a JavaScript assignment, so the "var obj =" prefix is
        // removed to leave a plain JSON array.
        json = json.replace("var obj =", "");
        try {
            JSONArray helps = new JSONArray(json);
            if (helps != null) {
                for (int i = 0; i < helps.length(); i++) {
                    JSONObject jsonObject = (JSONObject) helps.get(i);

                    String name = jsonObject.getString("name");
                    if (helpName.equals(name)) {
                        JSONArray config = jsonObject.getJSONArray("config");

                        for (int j = 0; j < config.length(); j++) {
                            JSONObject jsonObject2 = (JSONObject) config.get(j);
                            String device = jsonObject2.getString("device");

                            if (device.contains(helpDevice)) {
                                return true;
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    private String htmlBrandsSource() {
        String applicationCode = context.getString(R.string.APPLICATION_CODE);
        String configFeedPrefix = context.getString(R.string.FEED_PREFIX);
        String commonsBrandFeedName = configFeedPrefix + "_Brand";
        String commonsBrandFeedId = FeedUtil.name2Id(commonsBrandFeedName);
        String cacheDir = Environment.getExternalStorageDirectory().getPath() +
                "/Android/data/" +
                MobileLibraryFactory.getInstance().getContext().getPackageName() +
                "/files/";
        File commonsBrandHelpsParentPath = new File(cacheDir + applicationCode + "/" +
                commonsBrandFeedId + "/helps_zip/helps");
        File helpFile = new File(commonsBrandHelpsParentPath, "helps.html");
        return (helpFile.exists()) ? "file:///" + helpFile.getAbsolutePath() : null;
    }

    /**
     * Reads the whole bundled definitions asset in one read sized by available(), decodes it as
     * UTF-8, and returns null if opening or reading fails.
     */
    private String loadJSONFromAsset() {
        String json = null;
        try {
            InputStream is = context.getAssets().open("Help/helpsdefinitions.json");

            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            json = new String(buffer, "UTF-8");


        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;

    }

    /**
     * The URL is mapped back to the helpsdefinitions.json file in the same folder as helps.html.
     * Lines are rejoined with '\n', and an empty string is returned on any failure, which later
     * fails to parse and yields false.
     */
    private String loadJSONFromFile(String url) {
        String json = "";
        try {
            String filePath = url.replace("file:///", "")
                            .replace("helps.html", "helpsdefinitions.json");
            File file = new File(filePath);


            //Read text from file
            StringBuilder text = new StringBuilder();

            try {
                BufferedReader br = new BufferedReader(new FileReader(file));
                String line;

                while ((line = br.readLine()) != null) {
                    text.append(line);
                    text.append('\n');
                }
                br.close();
                json = text.toString();
            } catch (IOException e) {
                e.printStackTrace();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Never-seen help names default to true, and a true result is immediately stored as false so
     * that later calls return false.
     */
    private boolean showHelp(String helpName)
    {
        String prefsHelp = PREFS_HELP;
        if (memberId != null) {
            prefsHelp = PREFS_HELP + "_" + memberId;
        }
        boolean showHelp = context.getSharedPreferences(prefsHelp, context.MODE_PRIVATE).getBoolean(helpName, true);
		if (showHelp)
			context.getSharedPreferences(prefsHelp, context.MODE_PRIVATE).edit().putBoolean(helpName, false).apply();
		
		return showHelp;
	}

	private boolean isTablet()
	{
		// The masked screen size is compared with LARGE, so both large and xlarge layouts count as
		// tablets.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;

	}

}
