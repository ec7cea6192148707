/*
 * Wraps one HttpURLConnection so that native game code can set up a request, run it on a worker
 * thread, and get the result back through native callbacks queued onto the GL view's thread. A
 * caller creates an instance, sets mode, method, body, headers, format, local path and timeout,
 * then calls start. The worker connects, writes any POST body, stores cookies, unwraps gzip and
 * passes the stream to the in-memory or to-file handler. A daemon Timer may disconnect the
 * request. The volatile flags isFinished and isTimeout, shared by worker and timer, decide which
 * side reports the outcome.
 */
package com.minelor.spartanwar.utils.network;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.facebook.R;
import com.helpshift.support.ApiConfig;
import com.helpshift.support.Metadata;
import com.helpshift.support.Support;
import com.minelor.spartanwar.GameActivity;
import com.minelor.spartanwar.utils.system.DebugUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.GZIPInputStream;

public class ExtHttpConnection {

	/**
	 * Logging switches checked before each debug log; DEBUG_JNI is not read by any code here.
	 */
	private static final String TAG = "ExtHttpConnection";
	private static final boolean DEBUG_CONNECTION_STATE 	= true;
	private static final boolean DEBUG_CONNECTION_DATA 		= true;
	private static final boolean DEBUG_NET_INFO 			= true;
	private static final boolean DEBUG_INIT_INFO 			= true;
	private static final boolean DEBUG_JNI 					= false;

	/**
	 * Because this is 0, setTimeOut in download mode stores 0 and startTimoutTimer then schedules
	 * nothing, so downloads get no timer from this class.
	 */
	private static final int DOWNLOAD_TIMOUT = 0;

	// -------------------------------------------
	// cookie manager
	// -------------------------------------------
	private static MyCookieManager cookieManager;

	/**
	 * Must run before any instance is built, since the constructor calls setCookies on the shared
	 * cookieManager that is created here.
	 */
	public static void init() {
		cookieManager = new MyCookieManager();

		ExtHttpConnection.initJNI();
	};

	/**
	 * releaseJNI is queued behind any callbacks already posted to the GL thread, but cookieManager
	 * is cleared at once, so init must run again before new connections are constructed.
	 */
	public static void purge() {
		GameActivity.gameActivity.mGLView.queueEvent(new Runnable() {

			@Override
			public void run() {
				ExtHttpConnection.releaseJNI();
			}
		});

		cookieManager = null;
	};

	/**
	 * The URL is normalised on the calling thread, while the Intent is started on the game
	 * handler's thread.
	 */
	public static void openURL(String url) {
		DebugUtil.LogDebug("ExtHttpConnection", "openURL: " + url);

		final String newUrl = formatUrl(url);
		GameActivity.gameHandler.post(new Runnable() {

			@Override
			public void run() {
				try {
					Intent it = new Intent(Intent.ACTION_VIEW, Uri
							.parse(newUrl));
					
					if (newUrl.indexOf("market://") != -1) {
						// market links are opened directly, without a chooser
						GameActivity.gameActivity.startActivity(it);
					} else {
						GameActivity.gameActivity.startActivity(Intent
								.createChooser(it, GameActivity.gameActivity
										.getString(R.string.open_url_tip)));
					}

				} catch (Exception e) {
					if (newUrl.indexOf("market://") != -1) {						
						// no market app could handle the link, fall back to the Play Store web page
						String url_real = "http://play.google.com/store/apps/details?";
						url_real += newUrl.substring("market://details?"
								.length());
						Intent it = new Intent(Intent.ACTION_VIEW,
								Uri.parse(url_real));
						GameActivity.gameActivity.startActivity(Intent
								.createChooser(it, GameActivity.gameActivity
										.getString(R.string.open_url_tip)));
					} else {
						// Failures for non-market links are only logged; the user sees nothing.
						DebugUtil.LogException(TAG, e);
					}
				}

			}
		});
	}

	/**
	 * The amount decides both support access and tagging: above 0 enables Contact Us always and
	 * tags the user "gl paid", otherwise Contact Us appears only after an answer is marked
	 * unhelpful and the tag is "gl unpaid".
	 */
	public static void openFAQ(
			String user_id,						// user id
			long amount,						// "VIP level",
			double revenue,						// "total revenue",
			String user_nick,					// user name
			String gameversion,					// game version
			String Category,					// game name / platform
			String openudid,					// device id
			String Servername,					// server info
			String IPaddress					// IP info
			) {
		DebugUtil.LogDebug("ExtHttpConnection", "openFAQ of helpshift");
		
		ApiConfig.Builder apiConfig = new ApiConfig.Builder();
		apiConfig.setRequireEmail(true);
		if (amount > 0) {
			apiConfig.setEnableContactUs(Support.EnableContactUs.ALWAYS);
		} else {
			apiConfig.setEnableContactUs(Support.EnableContactUs.AFTER_MARKING_ANSWER_UNHELPFUL);
		}
		apiConfig.setShowConversationResolutionQuestion(false);

		HashMap<String, Object> metadata = new HashMap<String, Object>();
		String tags[] = {"usertype ", "gl unpaid"};
		if (amount > 0) {
			tags[1] = "gl paid";
		}

		// The user identifier is set right away on the calling thread, before the FAQ screen is
		// opened on the handler thread.
		Support.setUserIdentifier(user_id);
		metadata.put("username", user_nick);
		metadata.put("viplv", amount);
		metadata.put("gameversion", gameversion);
		metadata.put("Category", Category);
		metadata.put("openudid", openudid);
		metadata.put("Servername", Servername);
		metadata.put("IPaddress", IPaddress);

		apiConfig.setCustomMetadata(new Metadata(metadata, tags));
		
		// apiConfig is built inside the runnable, on the handler thread, when the FAQ screen
		// opens.
		GameActivity.gameHandler.post(new Runnable() {

			@Override
			public void run() {
				DebugUtil.LogDebug("ExtHttpConnection", "helpshift open");
				Support.showFAQs(GameActivity.gameActivity, apiConfig.build());
			}
		});
	}

	private static String formatUrl(String url) {
		url = url.trim();

		if (!url.startsWith("http://") && !url.startsWith("https://")
				&& !url.startsWith("market://")) {
			url = String.format("http://%s", url);
		}

		return url;
	}

	private static native void initJNI();

	private static native void releaseJNI();

	/**
	 * Stays null if the constructor caught an error; every setter and start assume it is non-null.
	 */
	private HttpURLConnection mConnection;
	private String connectionName;

	private String localPath;

	/**
	 * Volatile because the worker thread, the timer thread and the game thread read and write
	 * these flags.
	 */
	private volatile boolean isCanceled;
	private volatile boolean isFinished;

	private RequestMode requestMode;
	private RequestFormat requestFormat;

	private int statusCode;

	private boolean hasAuthCallBack;
	private boolean hasProgressCallBack;
	private boolean hasCommonCallBack;

	/**
	 * connectionName stays "" unless the connection opens; on failure the error goes straight to
	 * jniLuaLError on the constructing thread and no exception reaches the caller.
	 */
	public ExtHttpConnection(String url, String name) {
		connectionName = "";
		isCanceled = false;
		isFinished = false;
		requestMode = RequestMode.EXT_HTTP_MODE_NORMAL;
		requestFormat = RequestFormat.EXT_HTTP_UNKNOWN;

		statusCode = 0;

		hasAuthCallBack = false;
		hasProgressCallBack = false;
		hasCommonCallBack = false;

		body = "";

		timeoutMillisecs = 0;
		timeoutTimer = null;
		timeoutTask = null;
		isTimeout = false;

		String newUrl = formatUrl(url);

		try {
			mConnection = (HttpURLConnection) (new URL(newUrl))
					.openConnection();
			mConnection.setUseCaches(false);
			// Cookies stored from earlier responses are attached before any request property is
			// sent.
			cookieManager.setCookies(mConnection);

			connectionName = name;
			if (DEBUG_INIT_INFO) {
				DebugUtil.LogInfo(TAG, String.format(
						"Init Connection with URL: %s, Name: %s", newUrl, name));
			}
		} catch (MalformedURLException e) {
			DebugUtil.LogException(TAG, e);
			jniLuaLError(e.getMessage());
		} catch (IOException e) {
			DebugUtil.LogException(TAG, e);
			jniLuaLError(e.getMessage());
		}
	}

	/**
	 * setTimeOut switches on requestMode, so the mode should be set first or the timeout is read
	 * under the default NORMAL mode.
	 */
	public void setRequestMode(int mode) {
		requestMode = RequestMode.valueOf(mode);

		if (DEBUG_INIT_INFO) {
			DebugUtil.LogInfo(TAG,
					String.format("Connection Set Mode: %s",
							requestMode.name()));
		}
	}

	public void setHasAuthCallBack(boolean has) {
		hasAuthCallBack = has;
	}

	public void setHasProgressCallBack(boolean has) {
		hasProgressCallBack = has;
	}

	public void setHasCommonCallBack(boolean has) {
		hasCommonCallBack = has;
	}

	public void setRequestMethod(String method) {
		try {
			// Upper-casing lets "post" pass the "POST" check in setRequestBody; on
			// ProtocolException the stack trace is printed and the method is left unchanged.
			mConnection.setRequestMethod(method.toUpperCase());
			if (DEBUG_INIT_INFO) {
				DebugUtil.LogInfo(TAG,
						String.format("Connection set method: %s",
								method.toUpperCase()));
			}
		} catch (ProtocolException e) {
			e.printStackTrace();
		}
	}

	/**
	 * An empty body means start writes nothing.
	 */
	private String body;

	/**
	 * Has effect only when the method is already POST, so setRequestMethod must come first. The
	 * fixed length is the getBytes() count in the default charset, while start writes UTF-8; both
	 * agree where the default is UTF-8, as on Android.
	 */
	public void setRequestBody(String bodyString) {
		if (mConnection.getRequestMethod().equals("POST")) {
			mConnection.setDoOutput(true);
			mConnection.setFixedLengthStreamingMode(bodyString.getBytes().length);
			body = bodyString;

			if (DEBUG_INIT_INFO) {
				DebugUtil.LogInfo(TAG,
						String.format("Connection set body: %s, length: %d",
								bodyString, bodyString.getBytes().length));
			}
		}
	}

	public void setHeaderValue(String fieldName, String value) {
		if (DEBUG_INIT_INFO) {
			DebugUtil.LogInfo(TAG,
					String.format("Connection Set Header: %s, Value: %s",
							fieldName, value));
		}

		mConnection.setRequestProperty(fieldName, value);
	}

	/**
	 * Left as EXT_HTTP_UNKNOWN, the format is inferred from the response Content-Type in normal
	 * mode.
	 */
	public void setRequsetFormat(int format) {
		requestFormat = RequestFormat.valueOf(format);

		if (DEBUG_INIT_INFO) {
			DebugUtil.LogInfo(TAG,
					String.format("Connection Set Format: %s",
							requestFormat.name()));
		}
	}

	/**
	 * Read only by the download handler and passed back in the download callback.
	 */
	public void setLocalPath(String path) {
		localPath = path;

		if (DEBUG_INIT_INFO) {
			DebugUtil.LogInfo(TAG, String.format("Connection Set LocalPath: %s", localPath));
		}
	}

	/**
	 * A value of 0 or less means startTimoutTimer schedules no timer.
	 */
	private int timeoutMillisecs;
	private Timer timeoutTimer;
	private TimerTask timeoutTask;
	private volatile boolean isTimeout;

	/**
	 * Example: 2.5 seconds in NORMAL mode stores 2500 ms; the int cast truncates, so 0.0005
	 * seconds stores 0 and disables the timer. Other modes leave the earlier value unchanged.
	 */
	public void setTimeOut(double seconds) {
		switch (requestMode) {
		case EXT_HTTP_MODE_NOT_ENCRYPT: // no break;
		case EXT_HTTP_MODE_NORMAL:
			timeoutMillisecs = (int) (seconds * 1000);
			break;
		case EXT_HTTP_MODE_DOWNLOAD:
			timeoutMillisecs = DOWNLOAD_TIMOUT;
			break;
		default:
			break;
		}

		if (DEBUG_INIT_INFO) {
			DebugUtil.LogInfo(TAG, "Connection Set timeout: " + seconds);
		}
	}

	/**
	 * The timer runs on a daemon thread so it never keeps the process alive.
	 */
	private void startTimoutTimer() {
		if (timeoutMillisecs > 0) {

			DebugUtil.LogInfo(TAG, String.format(
					"%s Start Connection Timout Timer, for milliseconds: %d",
					connectionName, timeoutMillisecs));
			
			timeoutTimer = new Timer(connectionName + "_timeroutTimer", true);
			timeoutTask = new TimerTask() {

				public void run() {
					// If the worker finished before the task fired, nothing happens. This also
					// covers a fast request that ends before start creates the timer.
					if (!isFinished) {
						isTimeout = true;

						DebugUtil.LogErr(TAG, String.format(
								"Connection Timout for milliseconds: %d, disconnect connection",
								timeoutMillisecs));
						// Disconnecting makes the worker's blocked read throw; its catch block
						// sees isTimeout and skips its own error callback.
						mConnection.disconnect();

						if (hasCommonCallBack) {
							callLuaErrorCallback("Connection Timout");
						}
					}

				}
			};

			timeoutTimer.schedule(timeoutTask, timeoutMillisecs);
		}
	}

	/**
	 * isFinished is set before the task is cancelled so a task that is already running sees the
	 * request as done.
	 */
	private void cancelTimeOut() {
		isFinished = true;

		DebugUtil.LogInfo(TAG, "Cancel TimeOut Timer " + connectionName);

		if (timeoutTask != null) {
			timeoutTask.cancel();
			timeoutTask = null;
		}

		if (timeoutTimer != null) {
			timeoutTimer.cancel();
			timeoutTimer.purge();
			timeoutTimer = null;
		}
	}

	/**
	 * Disconnecting makes the worker's pending I/O fail, and the worker's catch block then stops
	 * the timer and reports the error if a common callback is set.
	 */
	public void cancle() {
		mConnection.disconnect();

		if (DEBUG_CONNECTION_STATE) {
			DebugUtil.LogWarn(TAG,
					String.format(
							"Canceling connection: Method: %s, URL: %s",
							mConnection.getRequestMethod(), mConnection
									.getURL().toExternalForm()));
		}

		isCanceled = true;
	}

	public boolean isCanceled() {
		return isCanceled;
	}

	public boolean isFinished() {
		return isFinished;
	}

	public void start() {
		// SDK_INT above HONEYCOMB_MR2 means API 14 or newer, where "Connection: close" is sent so
		// the socket is not reused for a later request.
		if ((Build.VERSION.SDK != null)
				&& (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2)) {
			mConnection.setRequestProperty("Connection", "close");
		}

		DebugUtil.LogDebug(TAG, "Start to connnect " + connectionName);
		new Thread(connectionName) {
			public void run() {

				try {
					mConnection.connect();

					// getDoOutput is true only after setRequestBody accepted a POST body.
					if (mConnection.getDoOutput() && body.length() > 0) {
						DebugUtil
								.LogDebug(
										TAG,
										String.format(
												"Connection Need Upload Data String: %s",
												body));

						BufferedWriter wr = new BufferedWriter(
								new OutputStreamWriter(
										mConnection.getOutputStream(),
										"UTF-8"));

						wr.write(body);
						// Closing the writer flushes the body to the connection.
						wr.close();
					}
					

					// getContentLength returns -1 when the length is unknown, which makes progress
					// callbacks report 0.
					int contentLength = mConnection.getContentLength();

					// For error statuses such as 404, getInputStream below throws, so the catch
					// block reports the error with statusCode already set.
					statusCode = mConnection.getResponseCode();

					String cookieValue = mConnection.getHeaderField("Set-Cookie");
					if (cookieValue != null) {
						cookieManager.storeCookies(mConnection);
					}

					if (DEBUG_CONNECTION_DATA) {
						DebugUtil.LogWarn( TAG, "Connection get Content-Lenght: " + contentLength);
						DebugUtil.LogInfo( TAG, "Connection get Content-Type: " + mConnection.getContentType());
					}

					if (DEBUG_CONNECTION_DATA) {
						DebugUtil.LogInfo(TAG,"Connection get Respond-Code: " + statusCode);
					}
					

					InputStream contentStream = mConnection.getInputStream();

					if (contentStream != null) {
						String encoding = mConnection.getContentEncoding();
						// contentLength is the header value for the compressed body, while the
						// handlers count bytes after decompression.
						if ((encoding != null) && encoding.toLowerCase().contains("gzip")) {
							contentStream = new GZIPInputStream(contentStream);
						} else {
							if (DEBUG_CONNECTION_DATA) {
								DebugUtil.LogWarn(TAG, "Connection Content Not Gzipped");
							}
						}

						BufferedInputStream bufContent = new BufferedInputStream(
								contentStream);

						switch (requestMode) {
						case EXT_HTTP_MODE_NOT_ENCRYPT: // no break;
						case EXT_HTTP_MODE_NORMAL:
							dealNormalModeConnection(contentLength,
									bufContent);
							break;
						case EXT_HTTP_MODE_DOWNLOAD:
							dealDownloadModeConnection(contentLength,
									bufContent);
							break;
						default:
							break;
						}

					} else {
						throw new RuntimeException("Connection Content Null");
					}

				} catch (Exception e) {
					// After a timeout the timer has already reported, so only failures without a
					// timeout stop the timer and call back here.
					if (!isTimeout) {
						cancelTimeOut();

						if (hasCommonCallBack) {
							callLuaErrorCallback(e.getMessage());
						}
					}

					DebugUtil.LogException(TAG, e);					
				}
			}
		}.start();

		// The timer starts after the worker thread, so a quick request may finish before the timer
		// exists.
		startTimoutTimer();
	}

	/**
	 * Creates missing parent directories; FileOutputStream truncates an existing file, so an old
	 * file is overwritten.
	 */
	private void dealDownloadModeConnection(int totalLength, InputStream inStream)
			throws IOException {
		File targetFile = new File(localPath);

		File parentFile = targetFile.getParentFile();
		if (!parentFile.exists()) {
			parentFile.mkdirs();
		}

		if (!targetFile.exists()) {
			targetFile.createNewFile();
		}

		// create output stream
		BufferedOutputStream bufferedStream = new BufferedOutputStream(
				new FileOutputStream(targetFile));
		// copy the response into the file, stopping on timeout
		int progressLength = 0;
		int len = 0;
		byte[] responseData = new byte[10240];
		while ((len = inStream.read(responseData)) != -1) {
			// On timeout the loop stops, leaving a partial file and sending no download callback.
			if (isTimeout) {
				break;
			}

			// Example: 5120 bytes received of a 20480-byte length gives a progress of 25.0.
			progressLength += len;
			// write data into stream
			bufferedStream.write(responseData, 0, len);

			if (hasProgressCallBack) {
				callLuaProgressCallback(progressLength, totalLength);
			}
		}

		bufferedStream.close();
		inStream.close();

		DebugUtil.LogInfo(TAG, String.format("Connection download file finished, file: %s",
				localPath));

		if (!isTimeout) {
			cancelTimeOut();

			if (hasCommonCallBack && !isTimeout) {
				callLuaDownloadCallback();
			}
		}
	}

	/**
	 * Keeps the whole response in memory; each progress callback gets a copy of every byte read so
	 * far, not just the new chunk.
	 */
	private void dealNormalModeConnection(int totalLength,
			InputStream inStream) throws IOException {

		ByteArrayOutputStream out = new ByteArrayOutputStream();

		byte[] temp = new byte[1024];
		int len = 0;
		while ((len = inStream.read(temp)) != -1) {

			if (isTimeout) {
				break;
			}

			out.write(temp, 0, len);

			if (hasProgressCallBack) {
				callLuaProgressCallback(out.toByteArray(), totalLength);
			}
		}

		if (DEBUG_CONNECTION_DATA) {
			DebugUtil.LogInfo(TAG,
					"Connection Get Original Data: \n"
							+ out.toString());
		}

		if (!isTimeout) {
			cancelTimeOut();

			if (hasCommonCallBack) {
				// The format is inferred once, from Content-Type, only if the caller never set
				// one.
				if (requestFormat.equals(RequestFormat.EXT_HTTP_UNKNOWN)) {
					getRequestFormat(mConnection.getHeaderField("Content-Type"));
				}

				dealWithContent(out.toByteArray());
			}
		}

		out.close();

		inStream.close();

	}

	/**
	 * Prefix matching is case-sensitive; "application/json; charset=utf-8" maps to JSON, a missing
	 * header or any unmatched type maps to TEXT.
	 */
	private void getRequestFormat(String contenttype) {

		if (contenttype == null || contenttype.startsWith("application/xml")
				|| contenttype.startsWith("text/xml")) {
			requestFormat = RequestFormat.EXT_HTTP_TEXT;
		} else if (contenttype.startsWith("application/json")
				|| contenttype.startsWith("text/json")
				|| contenttype.startsWith("application/javascript")
				|| contenttype.startsWith("text/javascript")) {
			requestFormat = RequestFormat.EXT_HTTP_JSON;
		} else if (contenttype.startsWith("image/")
				|| contenttype.startsWith("audio/")
				|| contenttype.startsWith("application/octet-stream")) {
			requestFormat = RequestFormat.EXT_HTTP_BINARY;
		} else {
			requestFormat = RequestFormat.EXT_HTTP_TEXT;
		}
	}

	/**
	 * An empty body is only logged, so no text, JSON or error callback reaches native code for it.
	 */
	private void dealWithContent(byte[] content) {
		if (content.length == 0) {
			if (DEBUG_CONNECTION_STATE) {
				DebugUtil.LogInfo(TAG, "Connection Get Null Content");
			}
		} else {
			String jsonString;
			switch (requestFormat) {
			case EXT_HTTP_JSON:
				try {
					// NOT_ENCRYPT bodies are read as plain UTF-8; other modes pass the bytes to
					// NetUtils.aesDefaultDecrypt.
					if (requestMode == RequestMode.EXT_HTTP_MODE_NOT_ENCRYPT) {
						// don't decrypt msg, just byte 2 utf8 string
						jsonString = new String(content, "UTF-8");
					} else {
						jsonString = NetUtils.aesDefaultDecrypt(content);
					}
				} catch (Exception e_decodeMSG) {
					DebugUtil.LogException(TAG, e_decodeMSG);
					// A failed decode leaves an empty string, which is reported as an error below
					// rather than as JSON.
					jsonString = "";
				}

				if (DEBUG_CONNECTION_DATA) {
					DebugUtil.LogInfo(TAG, "Connection Get JSON: " + jsonString);
				}

				if (jsonString.length() == 0) {
					callLuaErrorCallback("Connection get null json, maybe AES Decryption Error");
				} else {
					callLuaJsonCallback(jsonString);
				}

				break;
			case EXT_HTTP_TEXT:
				try {
					jsonString = new String(content, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					DebugUtil.LogWarn(TAG,"UTF-8 encoding is not supported, will use ISO-Latin-1 or ASCII");
					jsonString = new String(content);
				}

				if (DEBUG_CONNECTION_DATA) {
					DebugUtil.LogInfo(TAG,
							"Connection Get Text: \n"
									+ jsonString);
				}

				callLuaTextCallback(jsonString);
				break;
			case EXT_HTTP_BINARY:
				callLuaBinaryCallback(content);
				break;
			// Reached by any format value not listed above.
			default:
				callLuaErrorCallback("Error format");
				break;
			}
		}
	}

	/**
	 * Each native callback is queued on the GL view's thread; statusCode is read when the runnable
	 * runs.
	 */
	private void callLuaTextCallback(final String text) {

		GameActivity.gameActivity.mGLView.queueEvent(new Runnable() {

			@Override
			public void run() {
				ExtHttpConnection.this.jniCallLuaTextCallback(statusCode,
						text);
			}
		});
	}

	private void callLuaBinaryCallback(final byte[] content) {
		GameActivity.gameActivity.mGLView.queueEvent(new Runnable() {

			@Override
			public void run() {
				ExtHttpConnection.this.jniCallLuaBinaryCallback(statusCode,
						content);
			}
		});
	}

	private void callLuaJsonCallback(final String text) {

		GameActivity.gameActivity.mGLView.queueEvent(new Runnable() {

			@Override
			public void run() {
				try {
					// The JSON text goes to native code as UTF-8 bytes.
					ExtHttpConnection.this.jniCallLuaJsonCallback(statusCode,
							text.getBytes("UTF-8"));
				} catch (Exception e) {
					// it won't be
				}
			}
		});
	}

	/**
	 * isCanceled only changes the log line; the error callback is queued either way.
	 */
	private void callLuaErrorCallback(final String errMessage) {
		if (DEBUG_CONNECTION_STATE) {
			if (!isCanceled) {
				DebugUtil.LogErr(TAG,
						"Connection failed without initiative cancellation, errorMsg: "
								+ errMessage);
			}
		}

		GameActivity.gameActivity.mGLView.queueEvent(new Runnable() {

			@Override
			public void run() {
				ExtHttpConnection.this.jniCallLuaErrorCallback(statusCode,
						errMessage);
			}
		});
	}

	/**
	 * Example: 512 bytes read of 2048 gives 51200 / 2048 = 25, so progress moves in whole
	 * percents; the long cast keeps length * 100 from overflowing int.
	 */
	private void callLuaProgressCallback(final byte[] content, int totalLength) {
		float progressPercent = 0.0f;
		if (totalLength > 0) {
			progressPercent = (long) content.length * 100 / totalLength;
		}

		if (DEBUG_CONNECTION_DATA) {
			DebugUtil.LogInfo(TAG, String.format(
					"callLuaProgressCallback, progressPercent: %f",
					progressPercent));
		}

		final float fProgressPercent = progressPercent;
		GameActivity.gameActivity.mGLView.queueEvent(new Runnable() {
			@Override
			public void run() {
				ExtHttpConnection.this.jniCallLuaProgressCallback(
						fProgressPercent, content);
			}
		});
	}

	/**
	 * Same percentage as above, but sends an empty array because the data goes to the file, not to
	 * native code.
	 */
	private void callLuaProgressCallback(int progressLength, int totalLength) {
		float progressPercent = 0.0f;
		if (totalLength > 0) {
			progressPercent = (long) progressLength * 100 / totalLength;
		}
		if (DEBUG_CONNECTION_DATA) {
			DebugUtil.LogInfo(TAG, String.format(
					"callLuaProgressCallback, progressPercent: %f",
					progressPercent));
		}

		final float fProgressPercent = progressPercent;

		GameActivity.gameActivity.mGLView.queueEvent(new Runnable() {
			@Override
			public void run() {
				ExtHttpConnection.this.jniCallLuaProgressCallback(
						fProgressPercent, new byte[0]);
			}
		});
	}

	private void callLuaAuthCallback() {

		GameActivity.gameActivity.mGLView.queueEvent(new Runnable() {

			@Override
			public void run() {

				ExtHttpConnection.this.jniCallLuaAuthCallback();
			}
		});
	}

	/**
	 * Reports the saved file through the localPath given earlier.
	 */
	private void callLuaDownloadCallback() {

		GameActivity.gameActivity.mGLView.queueEvent(new Runnable() {

			@Override
			public void run() {

				ExtHttpConnection.this.jniCallLuaDownloadCallback(statusCode,
						localPath);
			}
		});
	}

	/**
	 * Implemented in native code; except jniLuaLError, each is called only from runnables queued
	 * on the GL view's thread.
	 */
	public native void jniCallLuaTextCallback(int statusCode, String text);

	public native void jniCallLuaJsonCallback(int statusCode, byte[] text);

	public native void jniCallLuaAuthCallback();

	public native void jniCallLuaDownloadCallback(int statusCode, String path);

	public native void jniCallLuaErrorCallback(int statusCode,
			String errMessage);

	/**
	 * Called directly by the constructor, on whatever thread built the instance.
	 */
	public native void jniLuaLError(String errMessage);

	public native void jniCallLuaProgressCallback(float progressPercent,
			byte[] content);

	public native void jniCallLuaBinaryCallback(int statusCode, byte[] data);
}
