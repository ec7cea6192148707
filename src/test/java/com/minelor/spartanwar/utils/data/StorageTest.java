/*
 * Checks the external-storage queries, size formatting and removal of unpacked data, with free
 * space faked through the StatFs shadow.
 */
package com.minelor.spartanwar.utils.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.minelor.spartanwar.GameTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

public class StorageTest extends GameTestBase {
	private static final long MB = 1024 * 1024;

	@Test
	public void theSpaceOnTheStorageDecidesWhetherTheGameFits() {
		startGame();
		File root = Environment.getExternalStorageDirectory();
		// Shadow blocks are 4096 bytes: 4096 blocks make 16 MiB in total and 20 × 256 available
		// blocks make 20 MiB, which the default check finds too small.
		ShadowStatFs.registerStats(root, 4096, 1024, 20 * 256);
		assertTrue(DataUtils.isStorageMounted());
		assertArrayEquals(new long[] { 4096L * 4096, 20 * MB }, DataUtils.getSDCardSize());
		assertFalse(DataUtils.isStorageSpaceEnough());
		ShadowStatFs.registerStats(root, 4096, 1024, 130 * 256);
		// With 130 MiB free, 30 MiB fits but 31 MiB does not, so the check asks for room beyond
		// the size passed in.
		assertTrue(DataUtils.isStorageSpaceEnough(30 * MB));
		assertFalse(DataUtils.isStorageSpaceEnough(31 * MB));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertFalse(DataUtils.isStorageMounted());
		assertArrayEquals(new long[] { 0, 0 }, DataUtils.getSDCardSize());
		assertFalse(DataUtils.isStorageSpaceEnough(0));
	}

	@Test
	public void sizesAreFormattedAcrossTheUnitSteps() {
		assertEquals("500B", DataUtils.formatSize(500));
		// 950 bytes is below 1024 yet shown in KB: 950 / 1024 gives 0.93 with two decimals.
		assertEquals("0.93KB", DataUtils.formatSize(950));
		assertEquals("5.00MB", DataUtils.formatSize(5 * MB));
		// The true flag gives one decimal for 5 MB and none for 50 MB.
		assertEquals("5.0MB", DataUtils.formatSize(5 * MB, true));
		assertEquals("50MB", DataUtils.formatSize(50 * MB, true));
		assertEquals("50.00MB", DataUtils.formatSize(50 * MB));
		assertEquals("2.00GB", DataUtils.formatSize(2048 * MB));
	}

	@Test
	public void deletingTheDataKeepsTheDocumentsUnlessAsked() throws Exception {
		startGame();
		File root = Environment.getExternalStorageDirectory();
		File documents = new File(root, "minelor/galaxylegend_local/Documents/save.dat");
		documents.getParentFile().mkdirs();
		documents.createNewFile();
		// false removes the original data folder but leaves the Documents folder and its files.
		DataUtils.deleteExistingAssetFile(false);
		assertFalse(new File(root, "minelor/galaxylegend_local/AppOriginalData").exists());
		assertTrue(documents.exists());
		DataUtils.deleteExistingAssetFile(true);
		assertFalse(documents.exists());
	}
}
