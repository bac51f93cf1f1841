/*
 * Holds process-wide state for the app and gives every other class one shared instance through
 * getInstance, which returns null until onCreate has run. onCreate sets up three things in order:
 * the instance, a main-thread handler so that toasts can be requested from any thread, and the
 * shared image loader. It also registers NetworkStatus for connectivity broadcasts. The rest of
 * the class picks cache folders on external or internal storage and keeps counts of wake-lock and
 * Wi-Fi-lock requests, so that nested callers share one system lock.
 */
package com.cyvelix.moment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import com.cyvelix.moment.net.NetworkStatus;
import com.cyvelix.moment.util.Util;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.File;
import java.util.ArrayList;

public class MyApplication extends Application {

	private static String TAG = MyApplication.class.getSimpleName();

	/**
	 * Assigned in onCreate; remains null for any code that runs before the Application is created.
	 */
	private static MyApplication mInstance;

	/**
	 * An app-level switch that is combined with Util.isSDCardAvailable(). External storage is used
	 * only when both are true. It starts as true.
	 */
	private boolean isSdcardAvailable = true;

	private MyHandler mHandler;
	public Handler mLocHandler;

	public String fromApp;
	public String installPkg;
	public String crc32;

	private WifiManager.WifiLock wifiLock = null;
	private PowerManager.WakeLock mwakeLock = null;
	/**
	 * Number of acquireWiFiLock calls not yet matched by releaseWiFiLock. The system lock is taken
	 * when this reaches 1 and dropped when it falls back to 0.
	 */
	private int mWiFiFlag = 0;
	/**
	 * Same counting as mWiFiFlag, but for the partial wake lock.
	 */
	private int mPowerFlag = 0;

	public ArrayList<Activity> themeActivityList = new ArrayList<Activity>();

	public static MyApplication getInstance() {
		return mInstance;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(TAG, "onCreate......");
		mInstance = this;
		// Created here because Application.onCreate runs on the main thread, so the handler binds
		// to the main looper and its toasts show on the UI thread.
		mHandler = new MyHandler(this);

		initImageLoader(getApplicationContext());

		// NetworkStatus tells the ConnectChangeListener listeners of each connectivity change.
		registerReceiver(NetworkStatus.getInstance(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	public void setInstallSource(String fromApp, String apkPkg, String crc32) {
		this.fromApp = fromApp;
		this.installPkg = apkPkg;
		this.crc32 = crc32;
	}

	private static DisplayImageOptions mDisplayImageOptions;

	/**
	 * Builds the options lazily in case they are asked for before initImageLoader has set the
	 * shared static field. Both paths give memory-and-disk caching.
	 */
	public DisplayImageOptions getDisplayImageOptions() {
		if (mDisplayImageOptions == null) {
			mDisplayImageOptions = new DisplayImageOptions.Builder()
					.cacheInMemory(true).cacheOnDisk(true).build();
		}
		return mDisplayImageOptions;
	}

	/**
	 * Must run before any ImageLoader.displayImage call. The singleton is initialised once, with a
	 * 50 MB disk cache keyed by MD5 file names. LIFO order means the images asked for most
	 * recently, such as rows just scrolled into view, load first.
	 */
	public static void initImageLoader(Context context) {
		mDisplayImageOptions = new DisplayImageOptions.Builder()
				.cacheInMemory(true).cacheOnDisk(true).build();
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				context)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.diskCacheSize(50 * 1024 * 1024) // 50 Mb
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.defaultDisplayImageOptions(mDisplayImageOptions)
				.writeDebugLogs()
				.build();
		ImageLoader.getInstance().init(config);
	}

	public Handler getHandler() {
		return mHandler;
	}

	public static boolean isScreenLandscape(Context context) {
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	public boolean isSdcardAvailable() {
		return isSdcardAvailable;
	}

	public void setSdcardAvailable(boolean isAvailable) {
		isSdcardAvailable = isAvailable;
	}

	/**
	 * External storage is chosen only when both the app flag and the device check allow it. If the
	 * system gives no external cache dir, the path under Android/data/<package>/cache is built by
	 * hand. Otherwise the internal cache dir is used. The "image" subfolder is created each time,
	 * and the path is returned whether or not mkdirs succeeded.
	 */
	public String getImageCacheDir() {
		File cacheDir;
		if (isSdcardAvailable && Util.isSDCardAvailable()) {
			cacheDir = getExternalCacheDir();
			if (cacheDir == null) {
				cacheDir = new File(Environment.getExternalStorageDirectory()
						.toString()
						+ "/Android/data/"
						+ getPackageName()
						+ "/cache");
				cacheDir.mkdirs();
			}
		} else {
			cacheDir = getCacheDir();
		}
		File cacheFile = new File(cacheDir, "image");
		cacheFile.mkdirs();
		return cacheFile.getAbsolutePath();
	}

	/**
	 * Same choice of root as getImageCacheDir, with a "wallpaper" subfolder.
	 */
	public String getWallPaperCacheDir() {
		File cacheDir;
		if (isSdcardAvailable && Util.isSDCardAvailable()) {
			cacheDir = getExternalCacheDir();
			if (cacheDir == null) {
				cacheDir = new File(Environment.getExternalStorageDirectory()
						.toString()
						+ "/Android/data/"
						+ getPackageName()
						+ "/cache");
				cacheDir.mkdirs();
			}
		} else {
			cacheDir = getCacheDir();
		}
		File cacheFile = new File(cacheDir, "wallpaper");
		cacheFile.mkdirs();
		return cacheFile.getAbsolutePath();
	}

	/**
	 * Does not check whether storage is available, so callers check first, as the theme and apk
	 * getters below do.
	 */
	public String getSdcardCacheDir() {
		File cacheDir = getExternalCacheDir();
		if (cacheDir == null) {
			cacheDir = new File(Environment.getExternalStorageDirectory()
					.toString()
					+ "/Android/data/"
					+ getPackageName()
					+ "/cache");
			cacheDir.mkdirs();
		}
		return cacheDir.getAbsolutePath();
	}

	/**
	 * On external storage this gives cache/theme. Without it, this returns the bare internal files
	 * dir with no subfolder, so getApkCacheDir and getThemeApkCacheDir then give the same path.
	 */
	public String getThemeCacheDir() {
		String strCacheDir;
		if (isSdcardAvailable && Util.isSDCardAvailable()) {
			File cacheFile = new File(getSdcardCacheDir(), "theme");
			cacheFile.mkdirs();
			strCacheDir = cacheFile.getAbsolutePath();
		} else {
			File cacheDir = getFilesDir();
			strCacheDir = cacheDir.getAbsolutePath();
		}
		return strCacheDir;
	}

	public String getApkCacheDir() {
		String strCacheDir;
		if (isSdcardAvailable && Util.isSDCardAvailable()) {
			File cacheFile = new File(getSdcardCacheDir(), "apk");
			cacheFile.mkdirs();
			strCacheDir = cacheFile.getAbsolutePath();
		} else {
			File cacheDir = getFilesDir();
			strCacheDir = cacheDir.getAbsolutePath();
		}
		return strCacheDir;
	}

	public String getThemeApkCacheDir() {
		String strCacheDir;
		if (isSdcardAvailable && Util.isSDCardAvailable()) {
			File cacheFile = new File(getSdcardCacheDir(), "themeapk");
			cacheFile.mkdirs();
			strCacheDir = cacheFile.getAbsolutePath();
		} else {
			File cacheDir = getFilesDir();
			strCacheDir = cacheDir.getAbsolutePath();
		}
		return strCacheDir;
	}

	/**
	 * Same choice of root as getImageCacheDir, with a "backup" subfolder.
	 */
	public String getDbBackupDir() {
		File cacheDir;
		if (isSdcardAvailable && Util.isSDCardAvailable()) {
			cacheDir = getExternalCacheDir();
			if (cacheDir == null) {
				cacheDir = new File(Environment.getExternalStorageDirectory()
						.toString()
						+ "/Android/data/"
						+ getPackageName()
						+ "/cache");
				cacheDir.mkdirs();
			}
		} else {
			cacheDir = getCacheDir();
		}
		File cacheFile = new File(cacheDir, "backup");
		cacheFile.mkdirs();
		return cacheFile.getAbsolutePath();
	}

	/**
	 * Same choice of root as getImageCacheDir. The subfolder name ".log" begins with a dot.
	 */
	public String getLogCacheDir() {
		File cacheDir;
		if (isSdcardAvailable && Util.isSDCardAvailable()) {
			cacheDir = getExternalCacheDir();
			if (cacheDir == null) {
				cacheDir = new File(Environment.getExternalStorageDirectory()
						.toString()
						+ "/Android/data/"
						+ getPackageName()
						+ "/cache");
				cacheDir.mkdirs();
			}
		} else {
			cacheDir = getCacheDir();
		}
		File cacheFile = new File(cacheDir, ".log");
		cacheFile.mkdirs();
		return cacheFile.getAbsolutePath();
	}

	/**
	 * Same choice of root as getImageCacheDir, with a "web" subfolder.
	 */
	public String getWebCacheDir() {
		File cacheDir;
		if (isSdcardAvailable && Util.isSDCardAvailable()) {
			cacheDir = getExternalCacheDir();
			if (cacheDir == null) {
				cacheDir = new File(Environment.getExternalStorageDirectory()
						.toString()
						+ "/Android/data/"
						+ getPackageName()
						+ "/cache");
				cacheDir.mkdirs();
			}
		} else {
			cacheDir = getCacheDir();
		}
		File cacheFile = new File(cacheDir, "web");
		cacheFile.mkdirs();
		return cacheFile.getAbsolutePath();
	}

	@SuppressLint("Wakelock")
	public void acquireWakeLock() {
		mPowerFlag++;
		// Only the first of several nested requests creates and acquires the lock. For example,
		// two acquires raise the count to 2 while only one lock is held.
		if (mPowerFlag <= 1 && mwakeLock == null) {
			Log.i(TAG, "Acquiring wake lock");
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			mwakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
					getClass().getCanonicalName());
			mwakeLock.acquire();
		}
	}

	public void releaseWakeLock() {
		// The guard stops the count going below 0 when there are more releases than acquires.
		// Continuing the example: the first release leaves 1 and the lock is still held. The
		// second release reaches 0, releases the lock and drops it, so the next acquire creates a
		// new one.
		if (mPowerFlag >= 1) {
			mPowerFlag--;
			if (mPowerFlag <= 0 && mwakeLock != null && mwakeLock.isHeld()) {
				mwakeLock.release();
				mwakeLock = null;
			}
		}
	}

	public void acquireWiFiLock() {
		mWiFiFlag++;
		if (mWiFiFlag <= 1) {
			// The lock object is created once and reused after later releases.
			if (wifiLock == null) {
				WifiManager wifimanager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
				wifiLock = wifimanager.createWifiLock(WifiManager.WIFI_MODE_FULL, "kanbox");
			}
			if (!wifiLock.isHeld()) {
				// With reference counting off, a single release() frees the lock however many
				// times acquire ran. The nesting is counted only by mWiFiFlag.
				wifiLock.setReferenceCounted(false);
				wifiLock.acquire();
				Log.i(TAG, "wifi lock=" + wifiLock.toString());
			}
		}
	}

	public void releaseWiFiLock() {
		if (mWiFiFlag >= 1) {
			mWiFiFlag--;
			if (mWiFiFlag <= 0) {
				if (wifiLock != null && wifiLock.isHeld()) {
					Log.i(TAG, "Releasing wifi lock");
					wifiLock.release();
				}
			}
		}
	}

	public void showToast(int msg) {
		showToast(getResources().getString(msg));
	}

	/**
	 * Safe to call from a background thread, because the Toast itself is created in MyHandler on
	 * the main looper.
	 */
	public void showToast(String msg) {
		Message sMessage = mHandler.obtainMessage(MyHandler.MSG_TOAST);
		sMessage.obj = msg;
		mHandler.sendMessage(sMessage);
	}

	/**
	 * A null bitmap is ignored, so no message is queued.
	 */
	public void showToast(Bitmap bitmap) {
		if (bitmap != null) {
			Message sMessage = mHandler.obtainMessage(MyHandler.MSG_IMAGE_TOAST);
			sMessage.obj = bitmap;
			mHandler.sendMessage(sMessage);
		}
	}

	static class MyHandler extends Handler {
		public final static int MSG_TOAST = 1;
		public final static int MSG_IMAGE_TOAST = 2;

		private Context mAppContext;

		public MyHandler(Context context) {
			mAppContext = context;
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_TOAST: {
				// String.valueOf turns a null obj into the text "null" rather than throwing.
				String sToast_Msg = String.valueOf(msg.obj);
				Toast.makeText(mAppContext, sToast_Msg, Toast.LENGTH_SHORT)
						.show();
				break;
			}
			case MSG_IMAGE_TOAST: {
				Bitmap sBitmap = (Bitmap)msg.obj;
				// The toast shows only the bitmap, in a view built for each message, with Toast's
				// default duration.
				ImageView sImageView = new ImageView(mAppContext);
				sImageView.setImageBitmap(sBitmap);
				Toast sToast =  new Toast(mAppContext);
				sToast.setView(sImageView);
				sToast.show();
				break;
			}
			default:
				break;
			}
		}
	}
}
