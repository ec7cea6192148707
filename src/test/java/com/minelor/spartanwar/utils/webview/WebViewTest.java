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


public class WebViewTest extends GameTestBase {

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

	@Test
	public void aWebPageOpensAtGameCoordinatesAndMovesHidesAndCloses() {
		startGame();
		fromEngine(() -> CommonUtils.openWebview("http://news.example/", 100, 50, 568, 320));
		fromEngine(() -> CommonUtils.openWebview("http://news.example/top", 100, 50, 568, 320));
		WebView web = webView();
		assertEquals("http://news.example/top", shadowOf(web).getLastLoadedUrl());
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) web.getLayoutParams();
		assertEquals((int) (568 * DeviceInfo.getWidthScale()), lp.width);
		assertEquals((int) (320 * DeviceInfo.getHeightScale()), lp.height);
		assertEquals((int) (100 * DeviceInfo.getWidthScale()), lp.leftMargin);
		assertEquals((int) (50 * DeviceInfo.getHeightScale()), lp.topMargin);

		fromEngine(() -> CommonUtils.moveWebview(200, 100));
		assertEquals((int) (200 * DeviceInfo.getWidthScale()), lp.leftMargin);
		fromEngine(() -> CommonUtils.hideWebview(true));
		assertEquals(View.INVISIBLE, web.getVisibility());
		fromEngine(() -> CommonUtils.hideWebview(false));
		assertEquals(View.VISIBLE, web.getVisibility());
		fromEngine(() -> CommonUtils.destroyWebview());
		assertEquals(null, webView());
	}

	@Test
	public void aGameLinkInCreatedContentGoesToTheEngine() {
		startGame();
		fromEngine(() -> CommonUtils.createWebview("<a href='game://shop'>Shop</a>", 0, 0, 300, 200));
		WebView web = webView();
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("game://shop"));
		shadowOf(web).getWebViewClient().onLoadResource(web, "game://shop");
		shadowOf(web).getWebViewClient().onLoadResource(web, "http://cdn.example/a.png");
		waitForTrace("CommonUtils.callLuaHandleWebViewURL game://shop");
		assertFalse(trace().contains("CommonUtils.callLuaHandleWebViewURL http://cdn.example/a.png"));
	}
}
