/*
 * Checks GCMUtils.registerGCMService at game start. With no stored id it starts a registration
 * under SENDER_ID and tells the engine nothing. With a stored id it hands the id to the engine and
 * marks it as on the server.
 */
package com.minelor.spartanwar.google.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gcm.GCMRegistrar;
import com.minelor.spartanwar.GameTestBase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class GCMUtilsTest extends GameTestBase {

	private SharedPreferences gcm() {
		return RuntimeEnvironment.getApplication().getSharedPreferences(GCMRegistrar.PREFERENCES, Context.MODE_PRIVATE);
	}

	@Test
	public void withoutAnIdTheGameAsksToRegister() {
		startGame();
		assertEquals(GCMUtils.SENDER_ID, gcm().getString(GCMRegistrar.KEY_SENDERS, null));
		assertFalse(trace().stream().anyMatch(line -> line.startsWith("CommonUtils.callRegisterGcmId")));
	}

	@Test
	public void anIdNotYetOnTheServerReachesTheEngine() {
		// Seeding the id in GCMRegistrar's preferences stands for an earlier registration.
		gcm().edit().putString(GCMRegistrar.KEY_REG_ID, "reg-42").commit();
		startGame();
		waitForTrace("CommonUtils.callRegisterGcmId reg-42");
		// No new registration is started, so no sender is saved.
		assertEquals(null, gcm().getString(GCMRegistrar.KEY_SENDERS, null));
		// handed on, the id counts as saved and stays registered
		waitUntil(() -> gcm().getBoolean(GCMRegistrar.KEY_ON_SERVER, false));
		assertEquals("reg-42", gcm().getString(GCMRegistrar.KEY_REG_ID, null));
	}
}
