// Stand-in: com.crashlytics.android.Crashlytics (crash reporting kit); reports nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
