/*
 * Produces a per-installation device id and fixed or build-derived device descriptions.
 * getDeviceId caches the id in a static field. On the first call it creates a file in the app's
 * files directory if the file is absent, filling it with an upper-cased UUID taken from the secure
 * Android id, else from the Wi-Fi MAC address, else at random. It then reads the file back.
 */
package com.nordenia.leaplibrary.commons.device;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Locale;
import java.util.UUID;

public class DeviceInformation {

    /**
     * Synchronized so that concurrent first calls cannot both create the file or race on the
     * cache. Any I/O failure is rethrown wrapped in RuntimeException and leaves deviceId null, so
     * a later call tries again.
     */
    public static synchronized String getDeviceId(Context context) {
        if (deviceId == null) {
            final String INSTALLATION = "INSTALLATION";
            File installation = new File(context.getFilesDir(), INSTALLATION);
            try {
                // The file is written only when it does not exist yet, so the stored id
                // stays stable across runs, including the random fallback.
                if (!installation.exists())
                    writeInstallationFile(context, installation);
                deviceId = readInstallationFile(installation);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return deviceId;
    }

    private static String deviceId = null;

    private static String readInstallationFile(File installation)
            throws IOException {
        RandomAccessFile f = new RandomAccessFile(installation, "r");
        // The whole file is read into one array sized from its length, then decoded with the
        // platform default charset.
        byte[] bytes = new byte[(int) f.length()];
        f.readFully(bytes);
        f.close();
        return new String(bytes);
    }

    private static void writeInstallationFile(Context context, File installation)
            throws IOException {
        FileOutputStream out = new FileOutputStream(installation);
        UUID uuid = null;
        WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        String s = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // An id that is null, empty or made only of '0' characters is passed over, and the MAC
        // address is used instead.
        if (s != null && s.replace("0", "").length() != 0) {
            // nameUUIDFromBytes is deterministic, so the same input gives the same id string
            // whenever the file is recreated.
            uuid = UUID.nameUUIDFromBytes(s.getBytes());
        } else {
            s = wifiMan.getConnectionInfo().getMacAddress();
            if (s != null)
                uuid = UUID.nameUUIDFromBytes(s.getBytes());
            else
                uuid = UUID.randomUUID();
        }
        String id = uuid.toString().toUpperCase(Locale.getDefault());
        out.write(id.getBytes());
        out.close();
    }

    public static String getDeviceType() {
        return "Android";
    }

    public static String getVendor() {
        return Build.MANUFACTURER;
    }

    public static String getModel() {
        return "Android phone";
    }

    public static String getVendorModel() {

        return Build.MODEL;
    }

    public static String getOS() {
        return "AndroidOS";
    }

    public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getProvider(Context context) {
        return "";
    }


}
