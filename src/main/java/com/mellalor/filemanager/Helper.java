/*
 * Static helpers shared by the app. They cover a temp directory under external storage, Wi-Fi SSID
 * and IPv4 lookup, free space and recursive directory sizes, size and time formatting, a first-run
 * flag, a one-time showcase tutorial, and timestamped URLs. The only mutable state is
 * firstTimeShowingInstructions, which is true while the tutorial is being set up or shown. Several
 * methods catch their own exceptions and return a neutral value ("", 0, false or null) instead of
 * throwing.
 */
package com.mellalor.filemanager;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextPaint;
import android.util.Log;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.SimpleShowcaseEventListener;
import com.github.amlcurran.showcaseview.targets.ViewTarget;

import java.io.File;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Objects;

public class Helper {
	private static String TAG = "_" + Helper.class.getSimpleName();


	public static String passwdField = "password";
	public static String sessionidField = "remotefilemanagersid";


	/**
	 * displayInstructions sets this to true, and clears it when the tutorial hides or fails to
	 * build.
	 */
	public static boolean firstTimeShowingInstructions = false;

	public static String getTempDir() {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + ".xlfilemanager";
	}

	public static void clearTempDir() {
		String tmpPath = getTempDir();
		File tmpDir = new File(tmpPath);

		// Deletes only the direct children of the temp directory. requireNonNull turns a failed
		// listing into an exception, which the empty catch swallows, as it does any other failure.
		if (tmpDir.exists() == false)
			return;

		try {
			File[] files = tmpDir.listFiles();
			Objects.requireNonNull(files);
			for (int i = 0; i < files.length; ++i) {
				files[i].delete();
			}
		} catch (Exception e1) {

		}

	}

	public static String getWifiName(Context aContext) {
		try {
			WifiManager mgr = (WifiManager) aContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			if (mgr.isWifiEnabled()) {
				WifiInfo wifiinfo = mgr.getConnectionInfo();
				if (wifiinfo != null) {
					NetworkInfo.DetailedState state = WifiInfo.getDetailedStateOf(wifiinfo.getSupplicantState());
					// OBTAINING_IPADDR counts as connected, so a name can be returned before an
					// address is assigned.
					if (state == NetworkInfo.DetailedState.CONNECTED || state == NetworkInfo.DetailedState.OBTAINING_IPADDR) {
						String ssid = wifiinfo.getSSID();
						Log.d("getWifiName", "getWifiName is: " + ssid);
						// The platform returns a UTF-8 SSID wrapped in quotes, which are stripped
						// here, so "\"Home\"" becomes Home. Any exception, or a disabled or
						// unconnected radio, gives "".
						if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
							ssid = ssid.substring(1, ssid.length() - 1);
						}
						return ssid;
					}
				}
			}
		} catch (Exception ex) {
		}

		return "";
	} // end of getWifiName

	public static String wifiIpAddress(Context context) {
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		// The framework returns the IPv4 address in little-endian byte order, so it is reversed on
		// little-endian hosts to give network order.
		int ipAddress = wifiManager.getConnectionInfo().getIpAddress();

		// Convert little-endian to big-endian if needed
		if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) {
			ipAddress = Integer.reverseBytes(ipAddress);
		}

		byte[] ipByteArray = BigInteger.valueOf(ipAddress).toByteArray();

		String ipAddressString = null;
		try {
			ipAddressString = InetAddress.getByAddress(ipByteArray).getHostAddress();
			Log.d("wifiIpAddress", "ip addr: " + ipAddressString);
		} catch (UnknownHostException ex) {
			Log.e("wifiIpAddress", "Unable to get host address.");
			ipAddressString = null;
		}

		return ipAddressString;
	}

	//判断外部存储是否可用
	public static boolean externalMemoryAvailable() {
		Boolean rtn = false;

		try {
			rtn = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

		} catch (Exception ex) {
			Log.e(TAG, "externalMemoryAvailable error:" + ex.getMessage());
		}

		return rtn;
	}

	//获取外部存储中可用存储容量
	public static long getAvailableExternalMemorySize() {
		long rtn = 0;

		try {
			if (externalMemoryAvailable()) {
				File path = Environment.getExternalStorageDirectory();
				StatFs stat = new StatFs(path.getPath());

				long blockSize = stat.getBlockSizeLong();
				long availableBlocks = stat.getAvailableBlocksLong();
				// Free bytes are available blocks times block size, so 1000 blocks of 4096 bytes
				// give 4096000. The result is 0 when storage is unmounted or the query fails.
				rtn = availableBlocks * blockSize;
			}

		} catch (Exception ex) {
			Log.e(TAG, "getAvailableExternalMemorySize error:" + ex.getMessage());
		}

		return rtn;
	}

	/**
	 * Plain bytes have no unit, so 1024 gives "1024" and 1536 gives "1K". Then 5000000 gives kb
	 * 4882, mb about 4.77 and "4.8M", and 3000000000 gives about 2861 MB, which becomes "2.8G".
	 * The decimal separator follows the default locale.
	 */
	public static String formatFileSize(long aSize) {
		String rtnStr = "";
		long kb = aSize / 1024;

		if (aSize <= 1024) {
			rtnStr = String.valueOf(aSize);
		} else if (kb < 1024) {
			rtnStr = String.format("%dK", kb);
		} else {
			float mb = (float) kb * 1.0f / 1024;
			if (mb < 1024) {
				rtnStr = String.format("%.1fM", mb);
			} else {
				mb = (float) kb * 1.0f / (1024 * 1024);
				rtnStr = String.format("%.1fG", mb);
			}
		}

		return rtnStr;
	}

	public static String formatTime() {
		long cur = System.currentTimeMillis();
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
		return sdf.format(cur);
	}

	/**
	 * Reads and sets the flag in this activity's private preferences, so it returns true only on
	 * the first call for that activity. commit writes synchronously before the result is returned.
	 */
	public static boolean isFirstTime(Activity aContext) {
		SharedPreferences preferences = aContext.getPreferences(Context.MODE_PRIVATE);

		boolean result = preferences.getBoolean("firsttimerun", false);
		if (!result) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("firsttimerun", true);
			editor.commit();
		}
		return !result;
	}

	public static void displayInstructions(final Activity aContext) {
		// The task runs through run() on the caller's thread, so the 200 ms sleep holds that
		// thread before the tutorial is built.
		Runnable mTask = () -> {
			try {
				firstTimeShowingInstructions = true;
				Thread.sleep(200);
			} catch (Exception e) {

			}

			try {
				// Converts 14 units to pixels with rounding, so density 2.0 gives 28 and density
				// 1.5 gives 21.
				int textSize = (int) (14 * (aContext.getResources().getDisplayMetrics().density) + 0.5f);

				TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
				paint.setTextSize(textSize);
				paint.setColor(Color.WHITE);

				ViewTarget v = new ViewTarget(aContext.findViewById(R.id.button_start_web_server));

				ShowcaseView sv = new ShowcaseView.Builder(aContext)
						.withNewStyleShowcase().setStyle(R.style.CustomShowcaseTheme3)
						.setTarget(v)
						.setContentTitle(aContext.getString(R.string.tips))
						.setContentTextPaint(paint)
						.setContentText(aContext.getString(R.string.tutorialpage1))
						.hideOnTouchOutside()
						.setShowcaseEventListener(new SimpleShowcaseEventListener() {
							@Override
							public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
								// Dismissing the tutorial clears the flag and then hands off to
								// MainActivity.checkPermissionLocation.
								firstTimeShowingInstructions = false;
								MainActivity.checkPermissionLocation(aContext);
							}

						})

						.build();
				sv.forceTextPosition(ShowcaseView.BELOW_SHOWCASE);

				sv.show();

			} catch (Exception e) {
				Log.e("BigPaint", "sv ERR:", e);
				firstTimeShowingInstructions = false;
			}

		};
		mTask.run();
	}

	static String addTimestampToUrl(String aUrl) {
		String rdmUrl = aUrl;
		if (null == rdmUrl)
			return rdmUrl;

		long timeStamp = System.currentTimeMillis();

		// Adds ts as an extra parameter when a query string already exists. For example, "a?x=1"
		// becomes "a?x=1&ts=…" and "a" becomes "a?ts=…". A null URL is returned as null.
		if (aUrl.contains("?"))
			rdmUrl = rdmUrl + "&ts=" + timeStamp;
		else
			rdmUrl = rdmUrl + "?ts=" + timeStamp;

		return rdmUrl;
	} //end of addTimestampToUrl()

	/**
	 * Sums file lengths recursively, and descends into every entry that is not a plain file. A
	 * null argument or an empty or unreadable listing gives 0. An exception at any level resets
	 * that level's total to 0, which drops the sizes gathered there so far.
	 */
	public static long calDirSize(File aDirPath) {
		long ret = 0;

		if (null == aDirPath)
			return ret;

		try
		{
			File[] files = aDirPath.listFiles();
			if(null== files || files.length < 1)
				return ret;
			for (int i = 0; i < files.length; ++i) {
				if (files[i].isFile())
				{
					ret += files[i].length();
					continue;
				}

				ret += calDirSize(files[i]);
			}

		}
		catch(Exception e)
		{
			Log.e(TAG,"delDir",e);
			ret = 0;
		}

		return ret;
	}

}
