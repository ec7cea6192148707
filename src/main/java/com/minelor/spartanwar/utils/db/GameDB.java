package com.minelor.spartanwar.utils.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.facebook.R;
import com.minelor.spartanwar.GameActivity;
import com.minelor.spartanwar.utils.system.DebugUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Open helper for a prebuilt database shipped as a raw resource. The schema comes from that file,
 * which is why onCreate and onUpgrade do nothing.
 */
public class GameDB extends SQLiteOpenHelper {
	private static final boolean DEBUG = false;
	private static final String TAG = "GameDB";

	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_FILENAME = "gamedata.sqlite";
	private static final String DATABASE_PATH = GameActivity.gameActivity
			.getDatabasePath(DATABASE_FILENAME).getParent();
	private static GameDB sharedDB = null;

	private GameDB(Context context) {
		super(context, DATABASE_FILENAME, null, DATABASE_VERSION);
	}

	/**
	 * Copies the bundled file only when none exists yet, so data saved on the device survives
	 * restarts. A failure is logged and leaves no partial file under the database's name; the
	 * helper then opens whatever file is present.
	 */
	private static void createDatabase() {
		try {
			String curDatabaseFilepath = DATABASE_PATH + "/"
					+ DATABASE_FILENAME;
			File dir = new File(DATABASE_PATH);
			// create databases folder if not exists
			if (!dir.exists()) {
				dir.mkdir();
			}

			File existingFile = new File(curDatabaseFilepath);
			// copy database file if not exists; the copy gets its name only once it is whole
			if (!existingFile.exists()) {
				File copyFile = new File(curDatabaseFilepath + ".tmp");
				try (InputStream is = GameActivity.gameActivity.getResources()
						.openRawResource(R.raw.gamedata);
						FileOutputStream out = new FileOutputStream(copyFile)) {
					byte[] b = new byte[5120];
					int iReadLen = 0;
					// read returns -1 at end of stream. A return of 0 would also stop the copy, which
					// cannot happen with a non-empty buffer.
					while ((iReadLen = is.read(b)) > 0) {
						out.write(b, 0, iReadLen);
					}
				}
				copyFile.renameTo(existingFile);
			}
		} catch (Exception e) {
			DebugUtil.LogException(TAG, e);
		}
	}

	/**
	 * Synchronized so the file copy and the helper construction happen once, even with concurrent
	 * first calls.
	 */
	public synchronized static GameDB sharedDB() {
		if (sharedDB == null) {
			GameDB.createDatabase();
			sharedDB = new GameDB(GameActivity.gameActivity
					.getApplicationContext());
		}
		return sharedDB;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.d(TAG, "DB onCreate");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d(TAG, "DB onUpgrade");
	}

}
