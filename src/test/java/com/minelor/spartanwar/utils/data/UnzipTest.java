/*
 * Checks the first-run unpacking of game data. It covers the progress text while the work runs,
 * the extracted files, the stored version and unpack flag, the expansion-file path passed to the
 * engine, and recovery after a failed unpack. Tests that need to see the progress create the
 * activity themselves and step the main looper one task at a time. The others look only at the
 * result after startGame.
 */
package com.minelor.spartanwar.utils.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.minelor.spartanwar.GameActivity;
import com.minelor.spartanwar.GameTestBase;
import com.minelor.spartanwar.utils.system.DeviceInfo;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class UnzipTest extends GameTestBase {
	private static final String DATA = "minelor/galaxylegend_local/AppOriginalData/";

	private final File root = Environment.getExternalStorageDirectory();

	/**
	 * Returns the text of the first TextView in the game layout, or null when none is shown.
	 */
	private String shownText() {
		for (int i = 0; i < activity.getGameLayout().getChildCount(); i++) {
			View child = activity.getGameLayout().getChildAt(i);
			if (child instanceof TextView) {
				return ((TextView) child).getText().toString();
			}
		}
		return null;
	}

	/** Creates the activity, lets the unpack thread finish, then handles its messages one by one. */
	private List<String> createAndShowUnpack() {
		controller = Robolectric.buildActivity(GameActivity.class).create();
		activity = controller.get();
		List<String> shown = new ArrayList<>();
		// The loop is bounded by ten seconds of wall time; while the main looper has nothing
		// queued it keeps spinning, waiting for the unpack thread to post.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			if (shadowOf(Looper.getMainLooper()).isIdle()) {
				continue;
			}
			shadowOf(Looper.getMainLooper()).runOneTask();
			shown.add(shownText());
			// Stops once the GL view exists or a failure message is shown, so the recorded texts
			// end with the outcome.
			if (activity.mGLView != null || shownText() != null && shownText().contains("could not")) {
				break;
			}
		}
		controller.start().resume();
		return shown;
	}

	private File writeObb(String... entries) throws Exception {
		File obb = new File(root, "Android/obb/com.minelor.spartanwar/main.1.com.minelor.spartanwar.obb");
		obb.getParentFile().mkdirs();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb))) {
			for (String entry : entries) {
				zip.putNextEntry(new ZipEntry(entry));
				// Each entry's content is its own name, so any name works as a test file.
				zip.write(entry.getBytes());
				zip.closeEntry();
			}
		}
		return obb;
	}

	/** The expansion file's path as the engine was told it. */
	private String obbPathToldToTheEngine() {
		// The setPaths trace line holds the app path, the document path and a fixed documents
		// folder before the expansion path, which is the rest of the line.
		String prefix = "GL2JNILib.setPaths " + DeviceInfo.getAppPath() + " " + DeviceInfo.getDocPath()
				+ " /minelor/galaxylegend_local/Documents ";
		for (String line : trace()) {
			if (line.startsWith(prefix)) {
				return line.substring(prefix.length());
			}
		}
		throw new AssertionError("no paths were set");
	}

	@Test
	public void theFirstRunShowsProgressWhileItUnpacksThenTheGameGoesOn() {
		List<String> shown = createAndShowUnpack();
		assertEquals("Preparing game data… 0%", shown.get(0));
		assertTrue(shown.contains("Preparing game data… 30%"));
		assertNull(shownText());
		assertTrue(activity.mGLView != null);
		assertTrue(new File(root, DATA + "script/main.lua").exists());
		assertEquals(1, DataUtils.getSharedPreferences().getInt(DataUtils.KEY_CURRENT_VERSION, -1));
	}

	@Test
	public void withNoExpansionFileTheEngineIsToldNone() {
		startGame();
		assertEquals("", obbPathToldToTheEngine());
	}

	@Test
	public void anExpansionFileIsUnpackedFirstAndEscapingEntriesAreSkipped() throws Exception {
		// The second entry climbs four levels up from the three-level data folder, which would
		// land beside the storage root, where the test checks that nothing was written.
		File obb = writeObb(DATA + "music/theme.ogg", DATA + "../../../../escaped.txt");
		startGame();
		assertEquals(obb.getCanonicalPath(), obbPathToldToTheEngine());
		assertTrue(new File(root, DATA + "music/theme.ogg").exists());
		// config.txt comes from the built-in data, so the expansion file is unpacked in addition
		// to it.
		assertTrue(new File(root, DATA + "config.txt").exists());
		assertFalse(new File(root.getParentFile(), "escaped.txt").exists());
	}

	@Test
	public void aFailedUnpackSaysSoAndTheNextStartTriesAgain() throws Exception {
		// A plain file where the data folder should be makes the unpack fail.
		File blocker = new File(root, "minelor/galaxylegend_local");
		blocker.getParentFile().mkdirs();
		assertTrue(blocker.createNewFile());
		List<String> shown = createAndShowUnpack();
		assertTrue(shown.get(shown.size() - 1).contains("could not be unpacked"));
		assertNull(activity.mGLView);
		assertFalse(DataUtils.getSharedPreferences().getBoolean(DataUtils.KEY_HAS_UNZIP_DATA, false));
		controller.pause().stop().destroy();

		blocker.delete();
		startGame();
		assertTrue(DataUtils.getSharedPreferences().getBoolean(DataUtils.KEY_HAS_UNZIP_DATA, false));
		assertTrue(new File(root, DATA + "config.txt").exists());
	}
}
