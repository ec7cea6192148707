/*
 * Checks how the game-set language code is stored. Codes set from the game map to iOS-style codes,
 * with English as fallback. The device-language default is written only while the data is not
 * marked as unpacked.
 */
package com.minelor.spartanwar.utils.data;

import static org.junit.Assert.assertEquals;

import com.minelor.spartanwar.GameTestBase;
import com.minelor.spartanwar.utils.common.CommonUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

public class GameSettingsTest extends GameTestBase {

	@Test
	public void theLanguageSetInTheGameIsStoredAsAnIosCode() {
		startGame();
		CommonUtils.setLocale("cn");
		assertEquals("zh_Hans", DataUtils.getGameSetLanguageCode());
		CommonUtils.setLocale("kr");
		assertEquals("ko", DataUtils.getGameSetLanguageCode());
		CommonUtils.setLocale("xx");
		assertEquals("en", DataUtils.getGameSetLanguageCode());
	}

	@Test
	public void aChineseDeviceLanguageFollowsTheResourcesAndDefaultsAreWrittenOnlyBeforeTheUnpack() {
		RuntimeEnvironment.setQualifiers("zh-rTW");
		Locale.setDefault(Locale.TRADITIONAL_CHINESE);
		startGame();
		assertEquals("zh_Hant", DataUtils.getGameSetLanguageCode());

		// Restarting on a French device keeps zh_Hant, because the stored default is not rewritten
		// once the unpack flag is set; clearing that flag lets initGameSettings write fr.
		controller.pause().stop().destroy();
		Locale.setDefault(Locale.FRANCE);
		RuntimeEnvironment.setQualifiers("fr-rFR");
		startGame();
		assertEquals("zh_Hant", DataUtils.getGameSetLanguageCode());
		DataUtils.saveBooleanValue(DataUtils.KEY_HAS_UNZIP_DATA, false);
		DataUtils.initGameSettings();
		assertEquals("fr", DataUtils.getGameSetLanguageCode());
	}
}
