/*
 * Checks the first start: it unpacks the bundled data, saves the unpacked flag and the version,
 * places the GL view in the game layout and reaches the engine's init calls. It also checks that a
 * second start skips the unpack.
 */
package com.minelor.spartanwar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.os.Environment;

import com.minelor.spartanwar.utils.data.DataUtils;

import org.junit.Test;

import java.io.File;

public class GameActivityTest extends GameTestBase {

	@Test
	public void firstRunUnpacksTheDataThenALaterRunGoesStraightOn() {
		File config = new File(Environment.getExternalStorageDirectory(),
				"minelor/galaxylegend_local/AppOriginalData/config.txt");
		startGame();
		assertTrue(config.exists());
		SharedPreferences prefs = DataUtils.getSharedPreferences();
		assertTrue(prefs.getBoolean(DataUtils.KEY_HAS_UNZIP_DATA, false));
		assertEquals(1, prefs.getInt(DataUtils.KEY_CURRENT_VERSION, -1));
		assertEquals(activity.getGameLayout(), activity.mGLView.getParent());
		waitForTrace("CommonUtils.initJNI");
		assertTrue(trace().contains("TextInput.initJNI"));

		controller.pause().stop().destroy();
		// With the unpacked file deleted, a successful second start shows the game goes on from
		// the saved flag alone, without unpacking again.
		config.delete();
		controller = org.robolectric.Robolectric.buildActivity(GameActivity.class).setup();
		activity = controller.get();
		assertNotNull("the game starts without unpacking", activity.mGLView);
		assertFalse(config.exists());
		assertEquals(activity.getGameLayout(), activity.mGLView.getParent());
	}
}
