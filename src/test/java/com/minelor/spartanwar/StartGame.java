package com.minelor.spartanwar;

import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.stream.Stream;

/**
 * The README's start command: starts GameActivity under Robolectric with the engine stand-in and
 * prints what it shows. Not part of the test run (mvn test -Dtest=StartGame).
 */
public class StartGame extends GameTestBase {

	@Test
	public void start() throws Exception {
		startGame();
		// Waits until the SoCailUtils init has reached the engine before printing anything.
		waitForTrace("SoCailUtils.initJNI");
		ViewGroup layout = activity.getGameLayout();
		System.out.println("== Game layout (" + layout.getWidth() + " x " + layout.getHeight() + ")");
		for (int i = 0; i < layout.getChildCount(); i++) {
			View child = layout.getChildAt(i);
			System.out.println("  " + child.getClass().getName() + " " + child.getWidth() + " x "
					+ child.getHeight() + (child.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
		}
		System.out.println("== Engine calls (ENGINE_TRACE)");
		for (String line : trace()) {
			System.out.println("  " + line);
		}
		System.out.println("== Unpacked game data");
		File root = Environment.getExternalStorageDirectory();
		// Throws when no data has been unpacked under "minelor". The stream is closed by the try.
		try (Stream<java.nio.file.Path> files = Files.walk(new File(root, "minelor").toPath())) {
			files.filter(Files::isRegularFile).forEach(p -> System.out.println("  " + root.toPath().relativize(p)));
		}
	}
}
