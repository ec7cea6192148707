/*
 * Checks that BuglyInterface's two switches outlive an activity restart. It also checks how a Lua
 * error text is split into a file tag, a line number and a short exception path.
 */
package com.minelor.spartanwar.bugly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.minelor.spartanwar.GameTestBase;

import org.junit.Test;

public class BuglyInterfaceTest extends GameTestBase {

	@Test
	public void theSwitchesPersistAcrossRestarts() {
		startGame();
		assertFalse(BuglyInterface.isOpen());
		BuglyInterface.setOpen(true);
		BuglyInterface.setLuaErrorOpen(true);
		controller.pause().stop().destroy();
		// A fresh activity reads the switches back, so they are kept outside the instance.
		startGame();
		assertTrue(BuglyInterface.isOpen());
		assertTrue(BuglyInterface.isLuaErrorOpen());
		BuglyInterface.setLuaErrorOpen(false);
		assertFalse(BuglyInterface.isLuaErrorOpen());
	}

	@Test
	public void aLuaStackTraceIsTakenApart() {
		String trace = "[string \"scripts/game/battle.lua\"]:123: attempt to index nil\nstack traceback:";
		BuglyInterface.ExceptionTag tag = BuglyInterface.extraTag(trace);
		assertEquals("battle.lua", tag.tag);
		assertEquals("123", tag.lineNum);
		// Only the part after the last slash or backslash is kept.
		assertEquals("c.lua:5", BuglyInterface.extraException("a/b\\c.lua:5"));

		tag = BuglyInterface.extraTag("attempt to call a nil value");
		assertEquals("Throwable", tag.tag);
		assertEquals("0", tag.lineNum);
		assertEquals("no path here", BuglyInterface.extraException("no path here"));
	}
}
