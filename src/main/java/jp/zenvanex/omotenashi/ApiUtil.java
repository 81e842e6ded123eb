/*
 * Collects the device and app details that request headers and bodies use: the app's version name,
 * the first IP address that is not loopback, wildcard or link-local, the screen size in pixels and
 * the current local time as text. The version and screen-size helpers both read the Context that
 * Component.getInstance() supplies. The version and IP helpers log a failed lookup and return an
 * empty string instead of throwing it.
 */
package jp.zenvanex.omotenashi;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Locale;

/**
 * Abstract only so it cannot be instantiated; every member is static.
 */
abstract class ApiUtil {
    static final String REQUEST_KEY_OS = "OS";
    static final String REQUEST_KEY_OS_VERSION = "OS_VERSION";
    static final String REQUEST_KEY_DEVICE_MODEL = "DEVICE_MODEL";
    static final String STABLE_INSTALL_ID = "AA0000000000";
    static final String DEVICE_INFO_HASH = "";

    static final String REQUEST_KEY_SCREEN_SIZE = "SCREEN_SIZE";
    static final String REQUEST_KEY_CARRIER = "CARRIER";
    static final String REQUEST_KEY_EVENT_ID = "EVENT_ID";
    static final String REQUEST_KEY_APP_VIEWER_ID = "APP_VIEWER_ID";
    static final String REQUEST_KEY_DEVICE_INFO = "DEVICE_INFO";
    static final String REQUEST_KEY_IP_ADDRESS = "IP_ADDRESS";
    static final String REQUEST_KEY_IS_SANDBOX = "IS_SANDBOX";
    /**
     * A 24-hour pattern with no time zone. For example, 3:05:09 in the afternoon is written as
     * "15:05:09" after the date part.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    static String getAppVersion() {
        Context context = Component.getInstance().getContext();
        PackageManager pm = context.getPackageManager();
        String version = "";

        try {
            // GET_ACTIVITIES asks for activity info that is never read; only versionName is used.
            // If the package lookup fails, version stays at "".
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            OmoteLog.printStackTrace(e);
        }

        return version;
    }

    static String getIpAddress() {
        try {
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();

            // Interfaces and addresses are walked in the order the platform returns them, and the
            // first address that passes all three checks is returned. On a device with both a
            // global IPv4 and a global IPv6 address, which one is returned depends on that order.
            while (networkInterfaces.hasMoreElements()) {
                NetworkInterface networkInterface = networkInterfaces.nextElement();
                Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();

                while (inetAddresses.hasMoreElements()) {
                    InetAddress address = inetAddresses.nextElement();

                    if (address.isLoopbackAddress()) {
                        OmoteLog.v("IPAddress (Loopback): %s", address.getHostAddress());
                    } else if (address.isAnyLocalAddress()) {
                        OmoteLog.v("IPAddress (AnyLocal): %s", address.getHostAddress());
                    } else if (address.isLinkLocalAddress()) {
                        OmoteLog.v("IPAddress (LinkLocal) %s", address.getHostAddress());
                    } else {
                        OmoteLog.v("IPAddress: %s", address.getHostAddress());
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException ignored) {
            OmoteLog.w("Failed to get network interfaces.");
        }

        // Reached when no address qualifies or when the interface list cannot be read.
        return "";
    }

    static String getScreenSizeDescription() {
        Context context = Component.getInstance().getContext();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Locale.US keeps the digits ASCII. For example, a width of 1080 and a height of 1920
        // gives "1080x1920".
        return String.format(Locale.US, "%dx%d", metrics.widthPixels, metrics.heightPixels);
    }

    static String now() {
        // A new formatter is built on each call, so no SimpleDateFormat instance is shared between
        // threads. The time is taken in the device's default time zone.
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        return format.format(Calendar.getInstance().getTime());
    }
}
