/*
 * Checks that a user record built from JSON fills absent keys with defaults, and that the tuple
 * helpers hand back their values in the order given.
 */
package com.minelor.spartanwar.thirdparty.kakao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.minelor.spartanwar.utils.tuple.ThreeTuple;
import com.minelor.spartanwar.utils.tuple.Tuple;
import com.minelor.spartanwar.utils.tuple.TwoTuple;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KakaoUserInfoTest {

	@Test
	public void aUserRecordIsReadWithDefaultsForMissingKeys() throws Exception {
		// The JSON holds only user_id, nickname and message_blocked, so the supported-device flag
		// falls back to false and the profile image URL to an empty string.
		KakaoUserInfo user = new KakaoUserInfo(new JSONObject("{\"user_id\":\"88\",\"nickname\":\"Leo\",\"message_blocked\":true}"));
		assertEquals("88", user.getUserId());
		assertEquals("Leo", user.getNickname());
		assertTrue(user.isMessageBlocked());
		assertFalse(user.isSupportedDevice());
		assertEquals("", user.getProfileImageUrl());
	}

	@Test
	public void tuplesKeepTheirValuesInOrder() {
		TwoTuple<String, Integer> two = Tuple.tuple("a", 1);
		ThreeTuple<String, Integer, Boolean> three = Tuple.tuple("b", 2, true);
		assertEquals("a", two.first);
		assertEquals(Integer.valueOf(1), two.second);
		assertEquals(Boolean.TRUE, three.third);
	}
}
