// Stand-in: io.fabric.sdk.android.Kit (Fabric SDK kit base), only what the app calls.
package io.fabric.sdk.android;

public abstract class Kit {
}
