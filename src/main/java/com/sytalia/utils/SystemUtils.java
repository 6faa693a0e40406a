/*
 * Reads device, telephony, network, locale and screen facts from Build fields, system services and
 * system resources, and wraps a few system actions: asking for phone-state and storage
 * permissions, opening an app-store page, starting a tracked download and opening URLs. Several
 * readers catch failures and return "" or false instead of throwing. getNetworkType checks Wi-Fi
 * first and only then maps the cellular network type to a generation. downloadFileTracked relies
 * on downloadFile returning -1 on failure, and stores trackers only for a real download id.
 */
package com.sytalia.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings.Secure;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.sytalia.storage.AdLocalStore;

import java.net.URLDecoder;
import java.util.List;
import java.util.Locale;

/**
 * 关于Android系统的一些Util
 */
public class SystemUtils {

	static String getManufacturer() {
		return Build.MANUFACTURER;
	}

	static String getModel() {
		return Build.MODEL;
	}

	static String getBrand() {
		return Build.BRAND;
	}

	static String getReleaseVersion() {
		return Build.VERSION.RELEASE;
	}

	public static int getSdkVersion() {
		return Build.VERSION.SDK_INT;
	}

	public static String getUserAgent(Context c) {
		// The value comes from the AdCacheManager singleton for this context, called with an empty
		// string.
		return AdCacheManager.getInstance(c).getUserAgent("");
	}


	@SuppressLint({"MissingPermission", "HardwareIds"})
	public static String getImei(Context context) {
		String result = "";
		try {
			TelephonyManager mTelephonyMgr = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			if (mTelephonyMgr == null)
				return result;

			// TelephonyManager.getImei exists only from API 26 (O), so older devices read
			// getDeviceId instead; a SecurityException from a missing READ_PHONE_STATE grant ends
			// in the catch and yields "".
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
				result = mTelephonyMgr.getDeviceId();
			} else {
				result = mTelephonyMgr.getImei();
			}
			if (result == null)
				return "";
		} catch (Exception e) {
			return "";
		}

		return result;
	}

	public static boolean isWifiConnected(Context context) {
		if (context != null) {
			ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			// getNetworkInfo returns null when the device has no network of that type, which falls
			// through to false.
			NetworkInfo mWiFiNetworkInfo = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (mWiFiNetworkInfo != null) {
				return mWiFiNetworkInfo.isConnected();
			}
		}
		return false;
	}

	public static boolean isMobileConnected(Context context) {
		if (context != null) {
			ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mMobileNetworkInfo = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (mMobileNetworkInfo != null) {
				return mMobileNetworkInfo.isConnected();
			}
		}
		return false;
	}

	public static boolean isNetworkConnected(Context context) {
		try {
			// The short-circuit means mobile state is queried only when Wi-Fi is not connected;
			// the catch turns a failure in either check into false.
			return isWifiConnected(context) || isMobileConnected(context);
		} catch (Exception e) {

		}
		return false;

	}

	static String getOrientation(Context context) {
		// Only ORIENTATION_LANDSCAPE gives "landscape"; square or undefined configurations report
		// "portrait".
		if (isLandscape(context)) {
			return "landscape";
		} else {
			return "portrait";
		}
	}

	static String getAndroidId(Context context) {
		return Secure.getString(context.getContentResolver(), Secure.ANDROID_ID);
	}

	@SuppressLint("HardwareIds")
	static String getMacAddress(Context context) {
		String macAddress = null;
		try {
			WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			if (wifiInfo != null) {
				macAddress = wifiInfo.getMacAddress();
			}
		} catch (Throwable e) {
		}
		// Both a null and an empty address come back as "", so callers never see null.
		return TextUtils.isEmpty(macAddress) ? "" : macAddress;
	}

	static String getSubscriberId(Context context) {
		String subscriberId = null;

		@SuppressLint("MissingPermission") TelephonyManager mTelephonyManager = (TelephonyManager) context.getSystemService(
				Context.TELEPHONY_SERVICE);
		// Only SecurityException is caught here; a null subscriber id is turned into "" below.
		try {
			subscriberId = mTelephonyManager.getSubscriberId();
		} catch (SecurityException se) {

		}
		return subscriberId == null ? "" : subscriberId;
	}

	static String getLocale() {
		return Locale.getDefault() + "";
	}

	static boolean isChineseLocale() {
		return TextUtils.equals(getLocale(), Locale.CHINESE.toString());
	}

	static String getSimOperator(Context context) {
		TelephonyManager mTelephonyManager = (TelephonyManager) context.getSystemService(
				Context.TELEPHONY_SERVICE);
		String simOperator = mTelephonyManager.getSimOperator();

		return TextUtils.isEmpty(simOperator) ? "" : simOperator;
	}

	private static boolean isSimReady(Context context) {
		// Any state other than SIM_STATE_READY, such as absent or locked, counts as not ready,
		// which makes getNetworkGeneration return 0.
		return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimState() == TelephonyManager.SIM_STATE_READY;
	}

	static String getNetworkType(Context context) {
		// Stays "unknown" when Wi-Fi is down and the generation is 0, either because the SIM is
		// not ready or because the cellular type is not one of those listed.
		String networkType = "unknown";

		if (isWifiConnected(context)) {
			networkType = "wifi";
		} else {
			switch (getNetworkGeneration(context)) {
				case 2:
					networkType = "2g";
					break;
				case 3:
					networkType = "3g";
					break;
				case 4:
					networkType = "4g";
					break;
			}

		}

		return networkType;
	}

	/**
	 * Maps TelephonyManager network-type constants to 2, 3 or 4 and returns 0 for anything else;
	 * for example NETWORK_TYPE_HSPA gives 3, which getNetworkType turns into "3g".
	 */
	private static int getNetworkGeneration(Context context) {
		if (isSimReady(context)) {
			switch (((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkType()) {
				case TelephonyManager.NETWORK_TYPE_GPRS:
				case TelephonyManager.NETWORK_TYPE_EDGE:
				case TelephonyManager.NETWORK_TYPE_CDMA:
				case TelephonyManager.NETWORK_TYPE_1xRTT:
				case TelephonyManager.NETWORK_TYPE_IDEN:
					return 2;
				case TelephonyManager.NETWORK_TYPE_UMTS:
				case TelephonyManager.NETWORK_TYPE_EVDO_0:
				case TelephonyManager.NETWORK_TYPE_EVDO_A:
				case TelephonyManager.NETWORK_TYPE_HSDPA:
				case TelephonyManager.NETWORK_TYPE_HSUPA:
				case TelephonyManager.NETWORK_TYPE_HSPA:
				case TelephonyManager.NETWORK_TYPE_EVDO_B:
				case TelephonyManager.NETWORK_TYPE_EHRPD:
				case TelephonyManager.NETWORK_TYPE_HSPAP:
					return 3;
				case TelephonyManager.NETWORK_TYPE_LTE:
					return 4;
			}

		}
		return 0;
	}

	private static boolean isLandscape(Context context) {
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	static Bounds newEmptyBounds(Context context) {
		// Each call builds a fresh Bounds with every edge at zero, so callers may change it
		// freely.
		Bounds bounds = new Bounds();
		bounds.left = 0.0D;
		bounds.top = 0.0D;
		bounds.right = 0.0D;
		bounds.bottom = 0.0D;

		return bounds;
	}

	static String getDeviceType() {
		DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
		// Diagonal in pixels divided by pixels per inch, taken as DENSITY_DEFAULT (160) times
		// density. For 1080x1920 at density 3.0: sqrt(1166400+3686400) ≈ 2202.9, / 480 ≈ 4.59
		// inches, so "phone". For 1600x2560 at density 2.0: ≈ 3018.9 / 320 ≈ 9.43, so "tablet".
		double sizeInches = Math.sqrt(Math.pow(metrics.widthPixels, 2.0D) + Math.pow(metrics.heightPixels, 2.0D)) / (DisplayMetrics.DENSITY_DEFAULT * metrics.density);
		return sizeInches >= 8.0D ? "tablet" : "phone";
	}

	public static boolean isTablet() {
		// Device类型是平板
		return TextUtils.equals(getDeviceType(), "tablet");
	}

	/**
	 * Asks only when the context is an Activity. Both permissions go in one request when both are
	 * needed, otherwise just the one that is needed. Every request uses code 0, so a result
	 * callback cannot tell them apart by code. Any throwable is logged, not rethrown.
	 */
	public static void requestPermissions(Context context) {
		if (context instanceof Activity) {
			try {
				Activity activity = (Activity) context;
				if (needsStoragePermission(activity) && needsPhoneStatePermission(activity)) {
					// Below API 23 (M) the support-library ActivityCompat calls are used; from M
					// the platform Activity methods are called directly.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
						ActivityCompat.requestPermissions(activity,
								new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
								0);
					} else {
						activity.requestPermissions(
								new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
								0);
					}

				} else if (needsPhoneStatePermission(activity)) {
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
						ActivityCompat.requestPermissions(activity,
								new String[]{Manifest.permission.READ_PHONE_STATE},
								0);
					} else {
						activity.requestPermissions(
								new String[]{Manifest.permission.READ_PHONE_STATE},
								0);
					}
				} else if (needsStoragePermission(activity)) {
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
						ActivityCompat.requestPermissions(activity,
								new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
								0);
					} else {
						activity.requestPermissions(
								new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
								0);
					}
				}
			} catch (Throwable e) {
				Logger.warn("su", "request permissions error: " + e.getMessage());
			}
		} else {
			Logger.warn("su", "request permission error for context not an activity");
		}
	}

	/**
	 * True only when the permission is denied and the system says no rationale should be shown.
	 * When a rationale is due, this returns false, so requestPermissions leaves that permission
	 * out.
	 */
	private static boolean needsStoragePermission(@NonNull Activity activity) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return ActivityCompat.checkSelfPermission(activity,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)
					== PackageManager.PERMISSION_DENIED
					&& !ActivityCompat.shouldShowRequestPermissionRationale(activity,
					Manifest.permission.WRITE_EXTERNAL_STORAGE);
		} else {
			return activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
					== PackageManager.PERMISSION_DENIED
					&& !activity.shouldShowRequestPermissionRationale(
					Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}

	}


	/**
	 * The same rule as needsStoragePermission, applied to READ_PHONE_STATE.
	 */
	private static boolean needsPhoneStatePermission(@NonNull Activity activity) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return ActivityCompat.checkSelfPermission(activity,
					Manifest.permission.READ_PHONE_STATE)
					== PackageManager.PERMISSION_DENIED
					&& !ActivityCompat.shouldShowRequestPermissionRationale(activity,
					Manifest.permission.READ_PHONE_STATE);
		} else {
			return activity.checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
					== PackageManager.PERMISSION_DENIED
					&& !activity.shouldShowRequestPermissionRationale(
					Manifest.permission.READ_PHONE_STATE);
		}
	}


	public static boolean openAppMarket(Context context, List<String> marketPackageNames, String packageNameUrl) {
		String packageName = getPackageNameFromUrl(packageNameUrl);
		if (TextUtils.isEmpty(packageName)) {
			Logger.warn("SystemUtils", "cannot found app package name");
			return false;
		}
		final String marketUrl = "market://details?id=" + packageName;

		// A null or empty list goes straight to the unrestricted intent below.
		if (marketPackageNames != null) {
			for (String marketPackage : marketPackageNames) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl));
					intent.setPackage(marketPackage);
					context.startActivity(intent);
					Logger.warn("SystemUtils", "opened app with " + marketPackage + " to " + packageName);
					return true;
				} catch (Exception e) {
					Logger.warn("SystemUtils", "open app market failed: marketPackage: " + marketPackage + " package: " + packageName, e);
				}
			}
		}
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl));
			context.startActivity(intent);
			return true;
		} catch (Exception e) {
			Logger.error("SystemUtils", "open app market jump with location error", e);
			return false;
		}
	}

	private static String getPackageNameFromUrl(String urlStr) {
		try {
			// A null urlStr fails at trim, and an opaque URI makes getQueryParameter throw; both
			// are caught and give "". A URL with no id parameter returns null, which the caller's
			// TextUtils.isEmpty check also rejects.
			return Uri.parse(urlStr.trim()).getQueryParameter("id");
		} catch (Exception e) {
			Logger.warn("SystemUtils", "getPackageNameByUrl error:", e);
		}
		return "";
	}

	public static long downloadFile(Context context, String url, String appName) {
		try {
			DownloadManager mManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
			DownloadManager.Request mRequest = new DownloadManager.Request(Uri.parse(url));
			// 下载过程中显示通知
			mRequest.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
			// The toast appears only after enqueue succeeds. Any throwable from the service
			// lookup, the request or enqueue gives -1.
			long downloadId =  mManager.enqueue(mRequest);
			Toast.makeText(context, "downloading: " + appName, Toast.LENGTH_SHORT).show();
			return downloadId;
		} catch (Throwable e) {
			Logger.warn("SystemUtils", "No permission to write to external storage");
			return -1;
		}
	}

	public static boolean downloadFileTracked(Context context, String url, String appName, List<String> trackers) {
		long downloadId = downloadFile(context, url, appName);
		if (downloadId != -1) {
			// Trackers are stored under the decimal download id, so id 42 becomes key "42", which
			// is how a later lookup by that id finds them.
			AdLocalStore.getInstance(context).putTrackers(String.valueOf(downloadId),trackers);
			return true;
		}
		return false;
	}

	public static void openUrlDecoded(Context context, String urlStr) {
		try {
			// The URL is percent-decoded once as UTF-8 before parsing, so "%3A%2F%2F" becomes
			// "://". A decode failure or a missing handler activity is logged, not thrown.
			String url = URLDecoder.decode(urlStr, "UTF-8");
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (Exception e) {
			Logger.error("SystemUtils", "handleMraidOpen: ", e);
		}
	}

	public static boolean openInBrowser(Context context, String url) {
		final Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		// FLAG_ACTIVITY_NEW_TASK allows starting the activity from a context that is not an
		// Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// Resolving first avoids ActivityNotFoundException; the method returns false instead.
		if (canResolveIntent(context, intent)) {
			context.startActivity(intent);
			return true;
		} else {
			Logger.warn("SystemUtils", "cannot open system browser, url is:" + url);
			return false;
		}
	}

	private static boolean canResolveIntent(final Context context, final Intent intent) {
		final PackageManager packageManager = context.getPackageManager();
		// With flags 0, every matching activity is listed; a non-empty list means at least one can
		// handle the intent.
		final List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);

		return list.size() > 0;
	}



	/**
	 * Package-private holder for four edge coordinates as doubles, all zero by default.
	 */
	static class Bounds {
		double left;
		double top;
		double right;
		double bottom;
	}

	public static int getScreenWidthDp() {
		DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
		float density = dm.density;
		int widthPixels = dm.widthPixels;
		// Pixels divided by density gives dp, and adding 0.5 before the cast rounds to the nearest
		// integer: 1080 px at density 2.75 is 392.7, plus 0.5 truncates to 393.
		return (int) (widthPixels / density + 0.5);
	}


}
