package com.minelor.spartanwar.utils.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.minelor.spartanwar.GameTestBase;
import com.minelor.spartanwar.utils.common.CommonUtils;
import com.minelor.spartanwar.utils.system.DeviceInfo;

import org.junit.Test;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;


public class WebViewTest extends GameTestBase {

	/**
	 * Returns null when the layout has no WebView and fails on a second one, so reopening must
	 * replace the view rather than add one.
	 */
	private WebView webView() {
		WebView found = null;
		for (int i = 0; i < activity.getGameLayout().getChildCount(); i++) {
			if (activity.getGameLayout().getChildAt(i) instanceof WebView) {
				assertTrue("one web view at a time", found == null);
				found = (WebView) activity.getGameLayout().getChildAt(i);
			}
		}
		return found;
	}

	/** Makes the call from the engine's thread and reads the result there as soon as it returns. */
	private <T> T fromEngineReading(Runnable call, Supplier<T> read) {
		AtomicReference<T> seen = new AtomicReference<>();
		fromEngine(() -> {
			call.run();
			seen.set(read.get());
		});
		return seen.get();
	}

	@Test
	public void aWebPageOpensAtGameCoordinatesAndMovesHidesAndCloses() {
		startGame();
		fromEngine(() -> CommonUtils.openWebview("http://news.example/", 100, 50, 568, 320));
		// A second open with the same bounds must leave a single WebView that loaded the newer
		// URL.
		fromEngine(() -> CommonUtils.openWebview("http://news.example/top", 100, 50, 568, 320));
		WebView web = webView();
		assertEquals("http://news.example/top", shadowOf(web).getLastLoadedUrl());
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) web.getLayoutParams();
		// Game coordinates are scaled per axis and truncated by the cast: a width scale of 1.5
		// gives 852 px width and a 150 px left margin.
		assertEquals((int) (568 * DeviceInfo.getWidthScale()), lp.width);
		assertEquals((int) (320 * DeviceInfo.getHeightScale()), lp.height);
		assertEquals((int) (100 * DeviceInfo.getWidthScale()), lp.leftMargin);
		assertEquals((int) (50 * DeviceInfo.getHeightScale()), lp.topMargin);

		// each call returns to the engine once its work on the UI thread is done
		assertEquals((int) (200 * DeviceInfo.getWidthScale()),
				(int) fromEngineReading(() -> CommonUtils.moveWebview(200, 100), () -> lp.leftMargin));
		assertEquals(View.INVISIBLE, (int) fromEngineReading(() -> CommonUtils.hideWebview(true), web::getVisibility));
		assertEquals(View.VISIBLE, (int) fromEngineReading(() -> CommonUtils.hideWebview(false), web::getVisibility));
		// After destroy, the view is gone from the layout, so webView() finds nothing.
		assertEquals(null, fromEngineReading(CommonUtils::destroyWebview, this::webView));
	}

	@Test
	public void aGameLinkInCreatedContentGoesToTheEngine() {
		startGame();
		fromEngine(() -> CommonUtils.createWebview("<a href='game://shop'>Shop</a>", 0, 0, 300, 200));
		WebView web = webView();
		// Created content is loaded as data with a base URL, not fetched, so the link is looked
		// for in the loaded data.
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("game://shop"));
		shadowOf(web).getWebViewClient().onLoadResource(web, "game://shop");
		shadowOf(web).getWebViewClient().onLoadResource(web, "http://cdn.example/a.png");
		waitForTrace("CommonUtils.callLuaHandleWebViewURL game://shop");
		assertFalse(trace().contains("CommonUtils.callLuaHandleWebViewURL http://cdn.example/a.png"));
	}
}
