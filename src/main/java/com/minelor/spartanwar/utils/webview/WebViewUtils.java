/*
 * Keeps at most one WebView overlaid on the game layout, either rendering a given HTML string or
 * loading a URL. Both creators first tear down any existing view, then scale the design-space
 * position and size by the DeviceInfo width and height scales, add the new view to the game layout
 * and start loading. The static field holds that single view, and hide, move and destroy act on it
 * only when it is non-null.
 */
package com.minelor.spartanwar.utils.webview;

import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.minelor.spartanwar.GameActivity;
import com.minelor.spartanwar.utils.common.CommonUtils;
import com.minelor.spartanwar.utils.system.DebugUtil;
import com.minelor.spartanwar.utils.system.DeviceInfo;

public class WebViewUtils {

    private static final String TAG = "WebViewUtils";
    private static final boolean DEBUG = false;

    /**
     * The one live view, null when none exists; create and open replace it, destroy clears it.
     */
    private static WebView mWebView = null;

    public static void createWebView(String content, int x, int y, int width, int height) {
        // Removing from the layout before destroy and then nulling the field keeps a destroyed
        // view from staying attached or being reused.
        if (mWebView != null) {
            GameActivity.gameActivity.getGameLayout().removeView(mWebView);
            mWebView.destroy();
            mWebView = null;
        }

        mWebView = new WebView(GameActivity.gameActivity);

        // Truncating casts, e.g. width 100 with width scale 1.333 gives 133 pixels.
        int screenW = (int) (width * DeviceInfo.getWidthScale());
        int screenH = (int) (height * DeviceInfo.getHeightScale());
        int screenX = (int) (x * DeviceInfo.getWidthScale());
        int screenY = (int) (y * DeviceInfo.getHeightScale());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(screenW, screenH);
        params.leftMargin = screenX;
        params.topMargin = screenY;

            mWebView.setBackgroundColor(Color.TRANSPARENT);
            mWebView.setHorizontalScrollBarEnabled(false);
            mWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onLoadResource(WebView view, String url) {
                    // Non-web URLs are forwarded to the Lua side
                    if (!url.startsWith("http") && !url.startsWith("mail")) {
                        // The prefix test is case-sensitive and "http" also matches "https", so
                        // only other schemes reach Lua.
                        CommonUtils.callLuaHandleWebViewURL(url);
                    } else {
                        super.onLoadResource(view, url);
                    }
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    // Errors are only logged; the view stays on screen.
                    DebugUtil.LogErr(TAG, String.format("WebView onReceivedError, errorCode: %d, description: %s, failingUrl: %s", errorCode, description, failingUrl));
                }
            });

            GameActivity.gameActivity.getGameLayout().addView(mWebView, params);
            // The HTML is loaded with no base or history URL, and JavaScript is left at the
            // WebView default here, unlike openWebView.
            mWebView.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
    }



    /**
     * Same teardown as in the creators; a no-op when no view exists.
     */
    public static void destroyWebView() {
        if (mWebView != null) {
            GameActivity.gameActivity.getGameLayout().removeView(mWebView);
            mWebView.destroy();
            mWebView = null;
        }
    }

    /**
     * INVISIBLE keeps the view's space and page, so showing it again needs no reload.
     */
    public static void hideWebView(boolean hide) {
        if (mWebView != null) {
            if (hide)
                mWebView.setVisibility(View.INVISIBLE);
            else
                mWebView.setVisibility(View.VISIBLE);
        }
    }

    public static void moveWebView(int x, int y) {
        if (mWebView != null) {
            // Assumes the RelativeLayout params from addView; only the margins change and the size
            // is kept, e.g. x 10 at scale 2 gives leftMargin 20.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mWebView.getLayoutParams();
            params.leftMargin = (int) (x * DeviceInfo.getWidthScale());
            params.topMargin = (int) (y * DeviceInfo.getHeightScale());
            mWebView.setLayoutParams(params);
        }
    }

    /**
     * Unlike createWebView, it loads a remote URL, enables JavaScript and zoom, and never forwards
     * resource URLs to Lua.
     */
    public static void openWebView(String url, int x, int y, int width, int height) {
        if (mWebView != null) {
            GameActivity.gameActivity.getGameLayout().removeView(mWebView);
            mWebView.destroy();
            mWebView = null;
        }

        mWebView = new WebView(GameActivity.gameActivity);

        int screenW = (int) (width * DeviceInfo.getWidthScale());
        int screenH = (int) (height * DeviceInfo.getHeightScale());
        int screenX = (int) (x * DeviceInfo.getWidthScale());
        int screenY = (int) (y * DeviceInfo.getHeightScale());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(screenW, screenH);
        params.leftMargin=screenX;
        params.topMargin=screenY;
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onLoadResource(WebView view, String url) {
                // Only web and mail resources are passed on; others are ignored
                if (url.startsWith("http") || url.startsWith("mail")) {
                    super.onLoadResource(view, url);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                DebugUtil.LogErr(TAG, String.format("WebView onReceivedError, errorCode: %d, description: %s, failingUrl: %s", errorCode, description, failingUrl));
            }
        });

        GameActivity.gameActivity.getGameLayout().addView(mWebView, params);
        // Settings are applied before loadUrl so the first page already runs with them.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setSupportZoom(true);
        mWebView.loadUrl(url);
    }

    public static void setLayerTypeToSoftware() {
        // The view's setLayerType is called through reflection only on API level HONEYCOMB or
        // later, with a null Paint.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            try {
                mWebView.getClass().getMethod("setLayerType", int.class, Paint.class)
                        .invoke(mWebView, View.LAYER_TYPE_SOFTWARE, null);
            } catch (Exception e) {
                // Any failure of the reflective call is logged and not rethrown.
                DebugUtil.LogException(TAG, e);
            }
        }
    }
}
