/*
 * Bridges the game's native Lua layer and the Android activity: static getters report app, device
 * and network facts, mostly read through DeviceInfo, and the native methods declared here call
 * back into native code. Calls into native state are posted to the GL view's event queue, while UI
 * work is posted to the activity's UI thread. The webview and alert methods block their caller
 * until the posted UI runnable has run, using the shared GLThreadLock monitor and the
 * isMainThreadFinished flag. Each of them resets that one flag before posting, so these blocking
 * calls must not overlap and must not be made from the UI thread itself, whose wait would stall
 * the runnable it waits for. Every entry point reaches the activity through the static
 * GameActivity.gameActivity, which must be set before any call.
 */
package com.minelor.spartanwar.utils.common;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;

import com.facebook.R;
import com.flurry.android.FlurryAgent;
import com.minelor.spartanwar.GameActivity;
import com.minelor.spartanwar.bugly.BuglyInterface;
import com.minelor.spartanwar.utils.alert.CustomAlertDialog;
import com.minelor.spartanwar.utils.data.DataUtils;
import com.minelor.spartanwar.utils.system.DebugUtil;
import com.minelor.spartanwar.utils.system.DeviceInfo;
import com.minelor.spartanwar.utils.webview.WebViewUtils;

import java.util.HashMap;
import java.util.Locale;

public class CommonUtils {
   private static final String RELEASE_KEY_HASH = "44AAE2D4D26D01E0A3EB355D94B9DF3A";
   private static final String TAG = "CommonUtils";
   private static final boolean DEBUG = false;

   /**
    * initJNI is run directly by init on the caller's thread, while releaseJNI is only run from a
    * runnable that purge queues on the GL view.
    */
   private static native void initJNI();
   private static native void releaseJNI();

   /**
    * These private natives are only invoked from runnables queued on the GL view, so native code
    * receives them on the GL thread.
    */
   private static native void callLuaOnAlertViewCanceled(int tag);
   private static native void callRegisterGcmId(String id);

   private static native boolean backKeyPressed();
   private static native void callLuaOnResume();
   private static native void callLuaOnPause();
   public static native void callLuaHandleWebViewURL(String uri);
   public static native void restartGame();

   // lock for handing commands between the GL thread and the UI thread
   private static String GLThreadLock = "";
   /**
    * Set to false before a UI runnable is posted, and set to true inside that runnable under
    * GLThreadLock.
    */
   private static volatile boolean isMainThreadFinished = false;

   public static String getAppVersion() {
      return DeviceInfo.getVersionName();
   }

   public static String getBundleIdentifier() {
      return DeviceInfo.getPackageName();
   }

   public static String getDeviceLanguage() {
      return DeviceInfo.getLanguage();
   }

   public static String getDeviceCountry() {
      return DeviceInfo.getCountry();
   }
   
   public static String getCountryCode() {
      return Locale.getDefault().getCountry();
   }

   public static String getDeviceVersion() {
      return DeviceInfo.getDeviceVersion();
   }

   public static String getOSVersion() {
      return DeviceInfo.getOsVersion();
   }

    public static String getCpuMaxReq() {
        return String.valueOf(DeviceInfo.getCpuMaxFreq());
    }

   // drag threshold: 6 pixels at 132 dpi, scaled to the screen's vertical dpi
   public static int getDragPixes() {
      DisplayMetrics displayMetrics = new DisplayMetrics();
      GameActivity.gameActivity.getWindowManager().getDefaultDisplay()
            .getMetrics(displayMetrics);
      // At 132 dpi this gives 6 pixels; at 320 dpi it gives 6 * 320 / 132 = 14.5, truncated to 14.
      return (int) (6.0F * displayMetrics.ydpi / 132.0F);
   }

   public static String getGameName() {
      return DeviceInfo.getAppName();
   }

   public static String getUDID() {
      return DeviceInfo.getUdid();
   }

   public static String getGoogleAID() {
      return "";
   }

   public static String getMacAddress() {
      // Every colon becomes a hyphen, so "aa:bb" is returned as "aa-bb".
      return DeviceInfo.getMacAddress().replace(":", "-");
   }

   public static String getTimeZone() {
      return DeviceInfo.getTimeZone();
   }

   public static int getVersionCode() {
      return DeviceInfo.getVersionCode();
   }

   public static int getAndroidDeviceMem() {
      // intValue keeps only the low 32 bits, so a total above Integer.MAX_VALUE comes back
      // wrapped.
      return Long.valueOf(DeviceInfo.getTotalMem()).intValue();
   }

   public static int getAndroidDeviceAvailMem() {
      // The same narrowing cast as above applies to the available-memory value.
      return (int)DeviceInfo.getAvailMem();
   }

   /**
    * Returns 1 only when a wifi NetworkInfo exists and reports connected; a null NetworkInfo or an
    * invalid type gives 0.
    */
   public static int isReachableWifi() {
      DeviceInfo.getConnectManager();
      if (ConnectivityManager.isNetworkTypeValid(ConnectivityManager.TYPE_WIFI)) {
         NetworkInfo wifiInfo = DeviceInfo.getConnectManager().getNetworkInfo(
               ConnectivityManager.TYPE_WIFI);
         if (wifiInfo != null) {
            if (wifiInfo.isConnected()) {
               return 1;
            }
            return 0;
         }

      }
      return 0;
   }

   /**
    * Reports 1 if either mobile or wifi is connected, checking mobile first, and 0 otherwise.
    */
   public static int isNetConnected() {
      boolean status = false;
      if (ConnectivityManager.isNetworkTypeValid(ConnectivityManager.TYPE_MOBILE)) {
         NetworkInfo mobileInfo = DeviceInfo.getConnectManager().getNetworkInfo(
               ConnectivityManager.TYPE_MOBILE);
         if (mobileInfo != null) {
            status = mobileInfo.isConnected();
         }

      }

      if (status) {
         return 1;
      }
      // Wifi is only consulted when mobile is not connected; a null NetworkInfo leaves status
      // false, which ends in 0.
      if (ConnectivityManager.isNetworkTypeValid(ConnectivityManager.TYPE_WIFI)) {
         NetworkInfo wifiInfo = DeviceInfo.getConnectManager().getNetworkInfo(
               ConnectivityManager.TYPE_WIFI);
         if (wifiInfo != null) {
            status = wifiInfo.isConnected();
         }

      }

      if (status) {
         return 1;
      }
      return 0;
   }

   public static String getGpuVendor() {
      return DeviceInfo.getGpuVendor();
   }

   public static String getGpuVersion() {
      return DeviceInfo.getGpuVersion();
   }

   public static String getGpuRender() {
      return DeviceInfo.getGpuRender();
   }

   public static String getDeviceInfo() {
      return DeviceInfo.getDeviceInfo();
   }

   public static void init() {
      initJNI();
   }

   /**
    * The release is queued on the GL view instead of being run directly, so it runs on the GL
    * thread after any native calls queued before it.
    */
   public static void purge() {
      GameActivity.gameActivity.mGLView.queueEvent(new Runnable() {
         public void run() {
            CommonUtils.releaseJNI();
         }
      });
   }

   /**
    * The code is only written when it differs from the value DataUtils reports, so repeat calls
    * with the same code leave storage untouched; languageCode must not be null.
    */
   public static void setLocale(Activity thisActivity, String languageCode) {
      String lastLanguageCode = DataUtils.getGameSetLanguageCode();
      if (!languageCode.equals(lastLanguageCode)) {
         DataUtils.saveStringValue("KEY_USER_SET_LANGUAGE", languageCode);
      }
   }

   /**
    * The Lua code is translated first, so "cn" is stored as "zh_Hans" and any unknown code as
    * "en".
    */
   public static void setLocale(String languageCode) {
      setLocale(GameActivity.gameActivity, LocaleUitls.getIOSLanguageCodeFromLua(languageCode));
   }

   public static boolean isUsingReleaseKey() {
      return true;
   }

   public static void disableIdleTimer(boolean isDisable) {
      if (isDisable) {
         // Messages handled by the game handler: disable keeps the screen on, enable lets it sleep.
         GameActivity.gameHandler.sendEmptyMessage(GameActivity.MSG_KEEP_SCREEN_ON);
      }
      else {
         GameActivity.gameHandler.sendEmptyMessage(GameActivity.MSG_LET_SCREEN_SLEEP);
      }
   }

   /**
    * Posts WebViewUtils.openWebView to the UI thread, then blocks the calling thread until that
    * runnable has run; it returns true in every case.
    */
   public static boolean openWebview(final String urlString, final int top, final int left,
         final int width, final int height) {
      // Clearing the flag before posting keeps the wait loop below from seeing a true left over
      // from an earlier call.
      isMainThreadFinished = false;
      // must run on UI thread.
      GameActivity.gameActivity.runOnUiThread(new Runnable() {

         @Override
         public void run() {
            // Setting the flag and notifying under the same monitor the caller waits on means the
            // notify cannot slip in between the caller's flag check and its wait.
            synchronized (CommonUtils.GLThreadLock) {
               WebViewUtils.openWebView(urlString, top, left, width, height);
               isMainThreadFinished = true;
               GLThreadLock.notify();
            }
         }

      });
      synchronized (GLThreadLock) {
         // The loop rechecks the flag, so a spurious wakeup, or an interrupt that is only logged,
         // goes back to waiting instead of returning before the webview call has finished.
         while (!isMainThreadFinished) {
            try {
               GLThreadLock.wait();
            }
            catch (InterruptedException e) {
               DebugUtil.LogException(TAG, e);
            }
         }
      }
      return true;

   }

   /**
    * Uses the same handshake as openWebview, here for WebViewUtils.createWebView, and returns true
    * once the UI runnable has run.
    */
   public static boolean createWebview(final String textString, final int top, final int left,
         final int width, final int height) {
      isMainThreadFinished = false;

      GameActivity.gameActivity.runOnUiThread(new Runnable() {

         @Override
         public void run() {
            synchronized (CommonUtils.GLThreadLock) {
               WebViewUtils.createWebView(textString, top, left, width, height);
               isMainThreadFinished = true;
               GLThreadLock.notify();
            }
         }

      });
      synchronized (GLThreadLock) {
         while (!isMainThreadFinished) {
            try {
               GLThreadLock.wait();
            }
            catch (InterruptedException e) {
               DebugUtil.LogException(TAG, e);
            }
         }
      }
      return true;

   }

   /**
    * Uses the same blocking handshake as openWebview to show or hide the webview, and returns once
    * that has been done on the UI thread.
    */
   public static void hideWebview(final boolean isHide) {
      isMainThreadFinished = false;
      GameActivity.gameActivity.runOnUiThread(new Runnable() {

         @Override
         public void run() {
            synchronized (CommonUtils.GLThreadLock) {
               WebViewUtils.hideWebView(isHide);
               isMainThreadFinished = true;
               GLThreadLock.notify();
            }
         }
      });
      synchronized (GLThreadLock) {
         while (!isMainThreadFinished) {
            try {
               GLThreadLock.wait();
            }
            catch (InterruptedException e) {
               DebugUtil.LogException(TAG, e);
            }
         }
      }

   }

   /**
    * Uses the same blocking handshake, moving the webview to x, y before returning.
    */
   public static void moveWebview(final int x, final int y) {
      isMainThreadFinished = false;
      GameActivity.gameActivity.runOnUiThread(new Runnable() {

         @Override
         public void run() {
            synchronized (CommonUtils.GLThreadLock) {
               WebViewUtils.moveWebView(x, y);
               isMainThreadFinished = true;
               GLThreadLock.notify();
            }
         }

      });
      synchronized (GLThreadLock) {
         while (!isMainThreadFinished) {
            try {
               GLThreadLock.wait();
            }
            catch (InterruptedException e) {
               DebugUtil.LogException(TAG, e);
            }
         }
      }
   }

   /**
    * Uses the same blocking handshake, so the webview has been destroyed on the UI thread by the
    * time this returns.
    */
   public static void destroyWebview() {
      isMainThreadFinished = false;
      GameActivity.gameActivity.runOnUiThread(new Runnable() {

         @Override
         public void run() {
            synchronized (CommonUtils.GLThreadLock) {
               WebViewUtils.destroyWebView();
               isMainThreadFinished = true;
               GLThreadLock.notify();
            }
         }

      });
      synchronized (GLThreadLock) {
         while (!isMainThreadFinished) {
            try {
               GLThreadLock.wait();
            }
            catch (InterruptedException e) {
               DebugUtil.LogException(TAG, e);
            }
         }
      }

   }

   /**
    * Starts a chooser for a send intent carrying one recipient, a subject and a body, and returns
    * true once the chooser is started, whether or not mail is sent.
    */
   public static boolean sendMail(String aEmailAddress, String aSubject, String aBody) {
      Intent sendMailIntent = new Intent(android.content.Intent.ACTION_SEND);
      sendMailIntent.setType("plain/text");
      sendMailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{aEmailAddress});
      sendMailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, aSubject);
      sendMailIntent.putExtra(android.content.Intent.EXTRA_TEXT, aBody);
      GameActivity.gameActivity.startActivity(Intent.createChooser(sendMailIntent,
            GameActivity.gameActivity.getString(R.string.send_mail_tip)));
      return true;
   }

   public static void onBackKeyPressed() {
      GameActivity.gameActivity.mGLView.queueEvent(new Runnable() {
         public void run() {
            // The boolean from the native call is discarded.
            CommonUtils.backKeyPressed();
         }
      });
   }

   public static void onLuaResume() {
      GameActivity.gameActivity.mGLView.queueEvent(new Runnable() {
         public void run() {
            CommonUtils.callLuaOnResume();
         }
      });
   }

   public static void onLuaPause() {
      GameActivity.gameActivity.mGLView.queueEvent(new Runnable() {
         public void run() {
            CommonUtils.callLuaOnPause();
         }
      });
   }

   /**
    * Shows a dialog that cannot be cancelled and has a single OK button, blocking the caller only
    * until the dialog is shown, not until it is dismissed.
    */
   public static void showAlertView(String message, int alertTag) {
      final int tag = alertTag;
      isMainThreadFinished = false;
      final String msg = message;
      GameActivity.gameActivity.runOnUiThread(new Runnable() {

         @Override
         public void run() {
            synchronized (CommonUtils.GLThreadLock) {
               CustomAlertDialog customAlertDialog = new CustomAlertDialog(GameActivity.gameActivity);
               // A null message is shown as an empty string, and the tag is stored on the dialog
               // so the click listener can read it back.
               customAlertDialog.setAlertTag(tag).setMessageTxt(msg == null ? "" : msg).setPositiveBtn(GameActivity.gameActivity.getString(R.string.ok), new DialogInterface.OnClickListener() {

                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                     CustomAlertDialog alert = (CustomAlertDialog)dialog;
                     final int alertTag = alert.getAlertTag();
                     // The click arrives on the UI thread, so the tag is passed to native code
                     // through the GL queue.
                     GameActivity.gameActivity.mGLView.queueEvent(new Runnable() {

                        @Override
                        public void run() {
                           CommonUtils.callLuaOnAlertViewCanceled(alertTag);
                        }
                     });
                     
                  }
               }).setCancelable(false);
               customAlertDialog.show();
               isMainThreadFinished = true;
               GLThreadLock.notify();
            }
         }
      });
      synchronized (GLThreadLock) {
         while (!isMainThreadFinished) {
            try {
               GLThreadLock.wait();
            }
            catch (InterruptedException e) {
               DebugUtil.LogException(TAG, e);
            }
         }
      }

   }

   public static void runOnGLThread(Runnable runnableCommand) {
      // When the GL view is null the command is dropped and never runs.
      if (GameActivity.gameActivity.mGLView != null) {
         GameActivity.gameActivity.mGLView.queueEvent(runnableCommand);
      }
   }

   public static void runOnUIThread(Runnable runnableCommand) {
      GameActivity.gameActivity.runOnUiThread(runnableCommand);
   }

   public static void showExitGameDialog() {
      GameActivity.gameActivity.runOnUiThread(new Runnable() {

         @Override
         public void run() {
            GameActivity.gameActivity.showExitDialog();
         }
      });

   }

   public static void showGameLogo() {
      GameActivity.gameActivity.runOnUiThread(new Runnable() {

         @Override
         public void run() {
            GameActivity.gameActivity.startDisplayLogo(R.drawable.minelor_splash);
         }
      });

   }

   /**
    * Ends the game's process, as the last step of tearing down the GL contexts.
    */
   public static void killSelf() {
      android.os.Process.killProcess(android.os.Process.myPid());
   }

   public static void registerGcmId(String registerId) {
      final String registerIdStr = registerId;
      // The id is handed to native code on the GL thread, not on the thread that received it.
      GameActivity.gameActivity.mGLView.queueEvent(new Runnable() {

         @Override
         public void run() {
            CommonUtils.callRegisterGcmId(registerIdStr);
         }
      });
   }

   public static void showMoreApps() {
   }

   public static void showInterstitial(String str) {

   }

   public static void addFlurryError(final String event, final String error, final String errorClass) {
      // The error is reported to Flurry from the UI thread and not on the caller's thread.
      GameActivity.gameActivity.runOnUiThread(new Runnable() {
         public void run() {
            FlurryAgent.onError(event, error, errorClass);
         }
      });
   }

   public static void buglyLog(String logString1, String name, String stackTrace) {
      // Only the name and the stack trace are forwarded. logString1 is ignored.
      BuglyInterface.BuglyLuaError(name, stackTrace);
   }

    public static void trackLogin(String userID, String userName) {
        GameActivity.gameActivity.runOnUiThread(new Runnable() {
            public void run() {
            }
        });
    }

    public static void trackGetCredit(int credit) {
        GameActivity.gameActivity.runOnUiThread(new Runnable() {
            public void run() {
            }
        });
    }

    public static void trackConsumeCredit(String arg1, int arg2, int arg3) {
        GameActivity.gameActivity.runOnUiThread(new Runnable() {
            public void run() {
            }
        });
    }

    public static void trackBeginMission(String missionName) {
        GameActivity.gameActivity.runOnUiThread(new Runnable() {
            public void run() {
            }
        });
    }

    public static void trackEndMission(String missionName) {
        GameActivity.gameActivity.runOnUiThread(new Runnable() {
            public void run() {
            }
        });
    }

    public static void trackTalkingDataEvent(String eventId, HashMap<String, String> map) {
        GameActivity.gameActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    public static void trackUserLevel(int level) {
        GameActivity.gameActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }
}
