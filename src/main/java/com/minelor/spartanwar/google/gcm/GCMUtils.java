/*
 * Registers the device with Google Cloud Messaging and tracks whether its registration id has been
 * recorded on the app's side. registerGCMService asks GCMRegistrar for a stored id: an empty id
 * starts registration with SENDER_ID, while a stored id not yet marked as saved is passed to
 * register on a background AsyncTask, falling back to a GCM unregister if that returns false.
 * register hands the id to CommonUtils and sets the saved flag; unregister posts the id and
 * project to the unregister endpoint through request and clears the flag. mContext and
 * mRegisterTask are static and shared by all callers.
 */
package com.minelor.spartanwar.google.gcm;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.minelor.spartanwar.utils.common.CommonUtils;
import com.minelor.spartanwar.utils.system.DebugUtil;
import com.minelor.spartanwar.utils.system.DeviceInfo;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

public class GCMUtils {
    private static final String TAG = "GCMUtils";
    private static final boolean DEBUG = true;
    private static final boolean DEBUG_CHECK_MANIFEST = true;

    public static final String PROJECT_ID = "galaxylegend";
    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
    private static final String SERVER_URL = "http://push.gateway.example";
    private static final String REGISTER_SUB = "/gcm/register.json";
    private static final String UNREGISTER_SUB = "/gcm/unregister.json";

    private static final int MAX_ATTEMPTS = 10;
    private static final int BACKOFF_MILLI_SECONDS = 2000;
    private static final Random random = new Random();

    private static AsyncTask<Void, Void, Void> mRegisterTask = null;
    private static Context mContext = null;

    /**
     * Joins the entries as key=value pairs with '&' between them and none at the end; order
     * follows HashMap iteration, e.g. "register_id=abc&project=galaxylegend" or the reverse.
     */
    private static byte[] makeBody(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        Iterator<Map.Entry<String, String>> iter = params.entrySet().iterator();

        while (iter.hasNext()) {
            Map.Entry<String, String> entry = iter.next();
            sb.append(entry.getKey()).append('=').append(entry.getValue());

            if (iter.hasNext()) {
                sb.append('&');
            }
        }
        String post = sb.toString();
        if (DEBUG) {
            DebugUtil.LogVerbose(TAG, "Posting: " + post);
        }
        return post.getBytes();
    }

    /**
     * Blocking HTTP call that returns only the status code without reading the response body. A
     * malformed URL becomes an unchecked IllegalArgumentException, while I/O failures propagate as
     * IOException; the finally block disconnects on every path.
     */
    private static int request(String url, Map<String, String> params) throws IOException {
        URL urlObj;

        try {
            urlObj = new URL(url);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("invalid url: " + url);
        }

        HttpURLConnection conn = null;

        try {
            conn = (HttpURLConnection) urlObj.openConnection();
            // Every request carries the device udid as a header.
            conn.addRequestProperty("udid", DeviceInfo.getUdid());
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            // Non-null params send a POST with a form body; null params send a DELETE with no
            // body.
            if (params != null) {
                byte[] bytes = makeBody(params);
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                // The declared length must equal the bytes written below, and it has to be set
                // before getOutputStream opens the stream.
                conn.setFixedLengthStreamingMode(bytes.length);
                conn.setRequestMethod("POST");

                OutputStream out = conn.getOutputStream();
                out.write(bytes);
                out.close();
            } else {
                conn.setRequestMethod("DELETE");
            }

            // Waits for the server's reply, so this is where the network round trip completes.
            int statusCode = conn.getResponseCode();
            if (DEBUG) {
                DebugUtil.LogDebug(TAG, String.format("connect to url: %s, return statusCode: %d",
                        url, statusCode));
            }

            return statusCode;
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }

    /**
     * Any exception, including the setup checks below, is caught and only logged, so a failure
     * here leaves the device unregistered without reaching the caller.
     */
    public static void registerGCMService(final Context context) {
        mContext = context;
        try {
            if (DEBUG && DEBUG_CHECK_MANIFEST) {
                // These GCMRegistrar checks throw when the device or manifest is not set up for
                // GCM, which skips registration through the catch block.
                GCMRegistrar.checkDevice(context);
                GCMRegistrar.checkManifest(context);
            }

            final String registerId = GCMRegistrar.getRegistrationId(context);
            // An empty id means none is stored; GCMRegistrar.register works asynchronously, so no
            // id comes back on this path.
            if (registerId.equals("")) {
                if (DEBUG) {
                    DebugUtil.LogDebug(TAG, "GCM Service not registered, start to register");
                }

                GCMRegistrar.register(context, GCMUtils.SENDER_ID);
            } else {
                if (DEBUG) {
                    DebugUtil.LogDebug(TAG, "GCM Service already registered, " +
                            "registerId: " + registerId);
                }
                if (GCMRegistrar.isRegisteredOnServer(context)) {
                    if (DEBUG) {
                        DebugUtil.LogDebug(TAG, "GCM Service has saved on our server");
                    }
                } else {
                    if (DEBUG) {
                        DebugUtil.LogDebug(TAG, "GCM Service hasn't saved on our server, " +
                                "start to register on our server");
                    }

                    // Runs register off the UI thread because it may do network work;
                    // onPostExecute clears the shared reference once the task finishes.
                    mRegisterTask = new AsyncTask<Void, Void, Void>() {
                        protected Void doInBackground(Void... params) {
                            if (!register(context, registerId)) {
                                GCMRegistrar.unregister(context);
                            }
                            return null;
                        }

                        protected void onPostExecute(Void result) {
                            mRegisterTask = null;
                        }

                    };
                    // The three nulls fill the Void varargs and are not read by doInBackground.
                    mRegisterTask.execute(null, null, null);
                }
            }
        } catch (Exception e) {
            if (DEBUG)
                DebugUtil.LogException(TAG, e);
        }
    }

    /**
     * Sends a POST, since params are non-null, and blocks on the network, so callers run it off
     * the UI thread. The saved flag is cleared after any response status, not only HTTP_OK, while
     * an IOException leaves it unchanged.
     */
    public static void unregister(Context context, final String registerId) {
        if (DEBUG)
            DebugUtil.LogInfo(TAG, "unregistering device (regId = " + registerId + ")");

        Map<String, String> params = new HashMap<String, String>();
        params.put("register_id", registerId);
        params.put("project", PROJECT_ID);
        try {
            int statusCode = request(SERVER_URL + UNREGISTER_SUB, params);
            if (DEBUG && statusCode == HttpURLConnection.HTTP_OK) {
                DebugUtil.LogDebug(TAG, "unregister on our server successfully");
            }
            GCMRegistrar.setRegisteredOnServer(context, false);
        } catch (IOException e) {
            if (DEBUG) DebugUtil.LogException(TAG, e);
        }
    }

    public static boolean register(Context context, final String registerId) {
        if (DEBUG)
            DebugUtil.LogInfo(TAG, "registering device (regId = " + registerId + ")");

        Map<String, String> params = new HashMap<String, String>();
        params.put("register_id", registerId);
        params.put("language", DeviceInfo.getLanguage());
        params.put("locale", DeviceInfo.getCountry());
        params.put("project", PROJECT_ID);

        long backoff = BACKOFF_MILLI_SECONDS + random.nextInt(1000);
        Log.v("guo", "fuck----->register="+registerId);
        // Hands the id to CommonUtils instead of posting to SERVER_URL, and marks it as saved.
        CommonUtils.registerGcmId( registerId);
        // With the flag set, the next registerGCMService call finds the id saved and starts no
        // background task.
        GCMRegistrar.setRegisteredOnServer(context, true);
        return true;
    }
}
