/*
 * Manages the game's resource data on the device. Settings and install state live in a private
 * SharedPreferences store. Other methods check whether external storage is mounted and has room,
 * and unpack the bundled resources onto it. initGameSettings must run first, because it opens the
 * preferences and editor that every getter and save method uses; purge clears them again.
 * isAppVersionExpired stores the installed version code in appVersion, which unzipGameData saves
 * once extraction succeeds. unzipGameData works on a background thread: it extracts an OBB file if
 * one exists, then the asset zip, and posts start, progress, done or failure messages to the game
 * handler.
 */
package com.minelor.spartanwar.utils.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.minelor.spartanwar.GameActivity;
import com.minelor.spartanwar.utils.common.LocaleUitls;
import com.minelor.spartanwar.utils.system.DebugUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.zip.Adler32;
import java.util.zip.CheckedInputStream;
import java.util.zip.CheckedOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DataUtils {

	public static final String ANDROID_OBB_DIR = "/Android/obb/";

	/**
	 * 100 MiB kept for the game itself; isStorageSpaceEnough adds any amount the caller asks for
	 * on top of it.
	 */
	private static final long GAME_NEEDED_SPACE_SIZE = (long) (100 * 1024 * 1024);
	public static final long RESOURCE_UNZIPPED_SIZE = 83906115L;
	public static final long RESOURCE_UNZIPPED_SIZE_OBB = 83906115L;
	/**
	 * Resolved once, when the class loads, from the external storage path at that moment.
	 */
	public static final String RESOURCE_ROOT_DIRECTORY = Environment
			.getExternalStorageDirectory().getAbsolutePath()
			+ "/minelor/galaxylegend_local/AppOriginalData";
	public static final String SHARED_PREFERENCES_NAME = "galaxylegend_config";
	public static final String KEY_CURRENT_VERSION = "KEY_CURRENT_VERSION_CODE";
	/**
	 * Set false when extraction starts and true only after it succeeds, so an interrupted run
	 * leaves it false.
	 */
	public static final String KEY_HAS_UNZIP_DATA = "KEY_HAS_UNZIP_DATA";
	public static final String KEY_GAME_SET_LANGUAGE = "KEY_USER_SET_LANGUAGE";

	private static final String TAG = "DataUtils";
	private static final String ZIP_FILE_NAME = "minelor.zip";
	private static final boolean NEED_CHECKSUM = true;
	private static final boolean USE_CRC32 = false;
	/**
	 * Both stay null until init runs through initGameSettings, and both are shared by every read
	 * and save method below.
	 */
	private static SharedPreferences preferences;
	private static SharedPreferences.Editor editor;
	/**
	 * Filled by isAppVersionExpired. It stays 0 if that method was never called or the package
	 * lookup failed the first time.
	 */
	private static int appVersion = 0;
	/**
	 * Set true in initGameSettings only when no version code has ever been saved.
	 */
	private static boolean isFirstInstall = false;
	private static final boolean DEBUG_STORAGE = false;
	private static final boolean DEBUG = false;

	/**
	 * Deletes the unpacked resources, and the Documents directory as well
	 * when asked to.
	 * 
	 * @param deleteDocumentDir
	 */
	public static void deleteExistingAssetFile(boolean deleteDocumentDir) {
		String sdRoot = Environment.getExternalStorageDirectory()
				.getAbsolutePath();
		// Failures are logged and swallowed, so callers carry on even when deletion was
		// incomplete.
		try {
			deleteFileRecursively(sdRoot
					+ "/minelor/galaxylegend_local/AppOriginalData");
			if (deleteDocumentDir) {
				deleteFileRecursively(sdRoot
						+ "/minelor/galaxylegend_local/Documents");
			}
		} catch (Exception e) {
			DebugUtil.LogException(TAG, e);
		}
	}

	/**
	 * Deletes depth-first: children go before their directory, because File.delete removes a
	 * directory only when it is empty. Delete results are not checked, so a file that can't be
	 * removed keeps its parent in place. A missing path is only logged.
	 */
	private static void deleteFileRecursively(String filePath)
			throws IOException {

		File file = new File(filePath);

		if (file.exists()) {
			if (file.isDirectory()) {
				File[] files = file.listFiles();
				if (files.length == 0) {
					file.delete();
				} else {
					for (int i = 0; i < files.length; i++) {
						deleteFileRecursively(files[i].getAbsolutePath());
					}
					file.delete();
				}
			} else {
				file.delete();
			}
		} else {
			DebugUtil.LogDebug(TAG, "delete file does not exist: " + filePath);
		}
	}

	/**
	 * 格式化单位
	 * 
	 * @param size
	 * @return
	 */
	public static String formatSize(long size) {
		return formatSize(size, false);
	}

	/**
	 * Divides by 1024 while the value exceeds 900, so the number shown stays at or below 900 in
	 * its unit. For example, 1,000,000 bytes becomes 976.56 KB, which is still over 900, so it
	 * becomes 0.95 MB and prints "0.95MB".
	 */
	public static String formatSize(long sizeInByte, boolean simple) {

		float size = sizeInByte;
		String suffix = "B";
		if (size > 900) {
			suffix = "KB";
			size = size / 1024;
		}
		if (size > 900) {
			suffix = "MB";
			size = size / 1024;
		}
		if (size > 900) {
			suffix = "GB";
			size = size / 1024;
		}
		if (size > 900) {
			suffix = "TB";
			size = size / 1024;
		}
		if (size > 900) {
			suffix = "PB";
			size = size / 1024;
		}
		String result;
		// Precision shrinks as the number grows. Below 1, two decimals. Below 10, one decimal if
		// simple, else two. Below 100, none if simple, else two. 100 and up, none. For example,
		// 5,000,000 bytes with simple set gives "4.8MB".
		if (size < 1) {
			result = String.format("%.2f", size);
		} else if (size < 10) {
			if (simple) {
				result = String.format("%.1f", size);
			} else {
				result = String.format("%.2f", size);
			}

		} else if (size < 100) {
			if (simple) {
				result = String.format("%.0f", size);
			} else {
				result = String.format("%.2f", size);
			}
		} else {
			result = String.format("%.0f", size);

		}
		result = result + suffix;

		return result;
	}

	public static String getCountryCode() {
		return Locale.getDefault().getCountry();
	}

	public static String getDeviceLanguage() {
		return LocaleUitls.getIOSLanguageCodeFromJava(Locale.getDefault()
				.getLanguage());
	}

	/**
	 * Falls back to the device language when no choice is saved. It needs init to have run, since
	 * preferences is null until then.
	 */
	public static String getGameSetLanguageCode() {
		return preferences.getString(KEY_GAME_SET_LANGUAGE,
				getDeviceLanguage());
	}

	/**
	 * 得到sd卡空间信息
	 * 
	 * @return long[0] total size<br />
	 *         long[1] avaliable space
	 */
	public static long[] getSDCardSize() {
		// Returns {0, 0} when storage is not mounted, so isStorageSpaceEnough then fails.
		long sdCardSizeInfo[] = { 0, 0 };
		if (DataUtils.isStorageMounted()) {
			File sdcardDir = Environment.getExternalStorageDirectory();
			StatFs statFs = new StatFs(sdcardDir.getPath());
			int totalblocks = statFs.getBlockCount();
			int blockSize = statFs.getBlockSize();
			int blockavaliable = statFs.getAvailableBlocks();
			// Block count and block size are multiplied as long, so the product doesn't overflow
			// int on large cards.
			long totalSize = (long) totalblocks * blockSize;
			long freeSize = (long) blockavaliable * blockSize;

			sdCardSizeInfo[0] = totalSize;
			sdCardSizeInfo[1] = freeSize;
		}
		return sdCardSizeInfo;
	}

	public static SharedPreferences getSharedPreferences() {
		return preferences;
	}

	private static void init() {
		// GameActivity.gameActivity must already be set, as it supplies the preferences store.
		preferences = GameActivity.gameActivity.getSharedPreferences(
				SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		editor = preferences.edit();
	}

	public static void initGameSettings() {
		init();
		int currentVersion = getSharedPreferences().getInt(
				KEY_CURRENT_VERSION, -1);
		if (currentVersion == -1) {
			isFirstInstall = true;
		}

		// Defaults are written whenever the unzip flag is false, which means on first run or after
		// an unfinished extraction. Each time this happens, the saved language is reset to the
		// device language.
		if (!preferences.getBoolean(KEY_HAS_UNZIP_DATA, false)) {
			editor.putBoolean("BUILD", true);
			editor.putBoolean("COMBAT", true);
			editor.putString(DataUtils.KEY_GAME_SET_LANGUAGE,
					getDeviceLanguage());
			editor.commit();
		}
	}

	/**
	 * 根据兼容版本号判断安装包是否过期
	 * 
	 * @return
	 */
	public static boolean isAppVersionExpired() {
		// Compares the saved version code (-1 if none) with the installed one. Saved 5 and
		// installed 6 means expired. On a first install, -1 is below any version, so the app
		// counts as expired; that also holds when the lookup throws and appVersion keeps its
		// starting 0.
		boolean expired = false;
		PackageManager pm = GameActivity.gameActivity.getPackageManager();
		PackageInfo pi;
		try {
			pi = pm.getPackageInfo(
					GameActivity.gameActivity.getPackageName(), 0);
			int version = pi.versionCode;
			appVersion = version;
		} catch (PackageManager.NameNotFoundException e) {
			DebugUtil.LogException(TAG, e);
		}
		int currentVersion = getSharedPreferences().getInt(
				KEY_CURRENT_VERSION, -1);
		if (currentVersion < appVersion) {
			expired = true;
		}
		return expired;
	}

	public static boolean isFirstInstall() {
		return isFirstInstall;
	}

	public static boolean isStorageMounted() {
		String storageState = Environment.getExternalStorageState();
		// A compareTo result of 0 means the state string equals MEDIA_MOUNTED exactly.
		return storageState.compareTo(Environment.MEDIA_MOUNTED) == 0;
	}

	public static boolean isStorageSpaceEnough() {
		return isStorageSpaceEnough(0);
	}

	public static boolean isStorageSpaceEnough(long neededSpaceSize) {
		// Index 1 holds the available bytes.
		long available = getSDCardSize()[1];
		// The caller's amount is needed on top of the game's. With 30 MB passed in, 130 MB free
		// is needed.
		return available >= GAME_NEEDED_SPACE_SIZE + neededSpaceSize;
	}

	/**
	 * After this, any getter or save call meets a null field until initGameSettings runs again.
	 */
	public static void purge() {
		preferences = null;
		editor = null;
	}

	/**
	 * Each save commits synchronously before returning.
	 */
	public static void saveBooleanValue(String key, boolean value) {
		editor.putBoolean(key, value);
		editor.commit();
	}

	public static void saveIntValue(String key, int value) {
		editor.putInt(key, value);
		editor.commit();
	}

	public static void saveStringValue(String key, String value) {
		editor.putString(key, value);
		editor.commit();
	}

	/**
	 * Decompress the game resources: first the OBB expansion file, if it
	 * exists, then the .zip file in the app assets. This method will not
	 * delete the .zip file.
	 * 
	 * @param context
	 *            context used to open the assets
	 * @param zipFilePath
	 *            name of the .zip file in the app assets
	 * @param unzipDirPath
	 *            path to which the .zip file will be decompressed. The
	 *            directory isn't necessary to be empty when decompress, that is
	 *            to say, this method will not delete the directory. You should
	 *            delete it yourself.
	 * @param overwrite
	 *            true indicate the replication of files
	 * @throws IOException
	 *             When error
	 */
	public static void unzipAssetFile(Context context, String zipFilePath,
			String unzipDirPath, boolean overwrite) throws IOException {

		File unzipDir = new File(unzipDirPath);

		if (!unzipDir.exists())
			unzipDir.mkdirs();
		// entries must stay inside the target directory
		String unzipRoot = unzipDir.getCanonicalPath() + File.separator;

		// The expansion file is looked for under Android/obb/<package>/, named main.<version
		// code>.<package>.obb.
		String obbName = "main." + GameActivity.gameActivity.getAppVersionConde() + "."
				+ context.getPackageName() + ".obb";
		String packageName = context.getPackageName();
		String obbFilePath = Environment.getExternalStorageDirectory()
				.getCanonicalPath()
				+ ANDROID_OBB_DIR
				+ packageName
				+ "/" + obbName;
		Log.v("guo", "expansiobFileDir=" + obbFilePath);
		Log.v("guo", "expansiobFileDir=" + obbFilePath);
		// When the OBB file is absent, ins stays null and only the asset pass runs.
		boolean hasObbFile = new File(obbFilePath).exists();
		InputStream ins = null;
		if (hasObbFile) {
			Log.v("guo","fuck file exist");
			ins = new FileInputStream(new File(obbFilePath));
		}
		ZipEntry zipEntry = null;
		// One 20 KB copy buffer is reused for every entry.
		byte[] buf = new byte[20 * 1024];
		int progress = 0;
		int oldProgress = 0;
		float totalProgress = 0;
		// Progress is measured against this fixed size, not the archive's real length. The bytes
		// counted are the uncompressed entry data read from zis.
		float zipSize = 0;
		if (hasObbFile) {
			zipSize = RESOURCE_UNZIPPED_SIZE_OBB;
		} else {
			zipSize = RESOURCE_UNZIPPED_SIZE;
		}
		if (hasObbFile) {
			// read data
			CheckedInputStream checksum = new CheckedInputStream(ins, new Adler32());
			BufferedInputStream bufIns = new BufferedInputStream(checksum);
			ZipInputStream zis = new ZipInputStream(bufIns);
			// Directory entries are only created. A file entry is skipped when it already exists
			// and overwrite is false.
			while ((zipEntry = zis.getNextEntry()) != null) {
				if (zipEntry.isDirectory()) {
					File file = new File(unzipDirPath + File.separator
							+ zipEntry.getName());
					// Entries whose canonical path falls outside unzipRoot, such as names with ../
					// segments, are skipped.
					if (!file.getCanonicalPath().startsWith(unzipRoot)) {
						continue;
					}
					if (overwrite || !file.exists()) {
						file.mkdir();
					}
					continue;
				}

				File file = new File(unzipDirPath + File.separator
						+ zipEntry.getName());
				if (!file.getCanonicalPath().startsWith(unzipRoot)) {
					continue;
				}

				if (!overwrite && file.exists()) {
					continue;
				}

				if (!file.getParentFile().exists()) {
					file.getParentFile().mkdirs();
				}
				file.createNewFile();

				FileOutputStream fos = new FileOutputStream(file);
				CheckedOutputStream outChecksum = new CheckedOutputStream(fos,
						new Adler32());
				OutputStream bufOut = new BufferedOutputStream(outChecksum);

				int len;
				while ((len = zis.read(buf)) > 0) {
					bufOut.write(buf, 0, len);
					totalProgress += len;
					//解压30%
					progress = (int) (totalProgress * 30.0f / zipSize);
					if (progress >= 30) {
						progress = 30;
					}
					// A message goes out only when the whole percent changes, not on every 20 KB
					// read.
					if (oldProgress != progress) {
						GameActivity.gameHandler.sendMessage(GameActivity.gameHandler
								.obtainMessage(GameActivity.MSG_UNZIP_PROGRESS, progress, 0));
						oldProgress = progress;
					}
				}
				// Closing the buffered stream flushes it and closes the file stream beneath it.
				bufOut.close();
			}
			// Closing zis closes the whole chain down to the OBB file stream.
			zis.close();
		}

		// Process data,update progress
		InputStream assetIns = context.getAssets().open(zipFilePath);

		CheckedInputStream checksum = new CheckedInputStream(assetIns,
				new Adler32());
		BufferedInputStream bufIns = new BufferedInputStream(checksum);
		ZipInputStream zis = new ZipInputStream(bufIns);
		zipEntry = null;
		buf = new byte[20 * 1024];
		// The counters restart for the asset zip, whose share of 70 is offset by 30. Half of
		// zipSize therefore reports 65.
		progress = 0;
		oldProgress = 0;// restart
		totalProgress = 0;
		while ((zipEntry = zis.getNextEntry()) != null) {
			if (zipEntry.isDirectory()) {
				File file = new File(unzipDirPath + File.separator
						+ zipEntry.getName());
				if (!file.getCanonicalPath().startsWith(unzipRoot)) {
					continue;
				}
				if (overwrite || !file.exists()) {
					file.mkdir();
				}
				continue;
			}
			File file = new File(unzipDirPath + File.separator
					+ zipEntry.getName());
			if (!file.getCanonicalPath().startsWith(unzipRoot)) {
				continue;
			}
			if (!overwrite && file.exists()) {
				continue;
			}
			if (!file.getParentFile().exists()) {
				file.getParentFile().mkdirs();
			}
			file.createNewFile();
			FileOutputStream fos = new FileOutputStream(file);
			CheckedOutputStream outChecksum = new CheckedOutputStream(fos,
					new Adler32());
			OutputStream bufOut = new BufferedOutputStream(outChecksum);
			int len;
			while ((len = zis.read(buf)) > 0) {

				bufOut.write(buf, 0, len);
				//解压70%
				totalProgress += len;
				//每次加30 加刚解压的
				progress = (int) (totalProgress * 70.0f / zipSize)
						+ 30;
				// Capped for when the counted bytes exceed zipSize.
				if (progress >= 100) {
					progress = 100;
				}
				if (oldProgress != progress) {
					GameActivity.gameHandler.sendMessage(GameActivity.gameHandler
							.obtainMessage(GameActivity.MSG_UNZIP_PROGRESS, progress, 0));
					oldProgress = progress;
				}
			}
			bufOut.close();
		}
		zis.close();

	}

	/**
	 * Unzip assets , false to verify if resource is exists
	 */
	public static void unzipGameData() {
		// Cleared before the thread starts. If the process dies mid-extraction, the flag stays
		// false and initGameSettings treats the data as not unpacked.
		DataUtils.saveBooleanValue(KEY_HAS_UNZIP_DATA, false);
		// New Thread to do
		(new Thread() {
			public void run() {
				try {
					GameActivity.gameHandler
							.sendEmptyMessage(GameActivity.MSG_UNZIP_START);
					// Only AppOriginalData is removed; Documents is kept. Extraction then runs
					// with overwrite set, into the storage root, so the zip entry names must carry
					// the minelor/... prefix.
					deleteExistingAssetFile(false);
					unzipAssetFile(GameActivity.gameActivity,
							ZIP_FILE_NAME, Environment
									.getExternalStorageDirectory()
									.getAbsolutePath(), true);
				} catch (Exception e) {
					DebugUtil.LogException(TAG, e);
					GameActivity.gameHandler
							.sendEmptyMessage(GameActivity.MSG_UNZIP_FAILED);
					return;
				}
				// The flag and the version are saved only after both passes succeed. The failure
				// path returns early and sends MSG_UNZIP_FAILED instead of MSG_UNZIP_DONE.
				DataUtils.saveBooleanValue(KEY_HAS_UNZIP_DATA, true);
				// appVersion is the value isAppVersionExpired last stored, or 0 if it never ran.
				DataUtils.saveIntValue(KEY_CURRENT_VERSION, appVersion);
				GameActivity.gameHandler
						.sendEmptyMessage(GameActivity.MSG_UNZIP_DONE);
			}
		}).start();
	}

	/**
	 * Describes an expansion file: whether it is the main one, its version code and its expected
	 * size.
	 */
	private static class XAPKFile {
		public final boolean mIsMain;
		public final int mFileVersion;
		public final long mFileSize;

		XAPKFile(boolean isMain, int fileVersion, long fileSize) {
			mIsMain = isMain;
			mFileVersion = fileVersion;
			mFileSize = fileSize;
		}
	}

	/**
	 * Evaluated when the class loads, which reads GameActivity.gameActivity. That field must
	 * therefore be set before DataUtils is first used.
	 */
	private static final XAPKFile[] xAPKS = {
			new XAPKFile(true, GameActivity.gameActivity.getAppVersionConde(),
					RESOURCE_UNZIPPED_SIZE_OBB),

	};

}
