/*
 * Tests ExtHttpConnection against a local HttpServer that starts on a free port before each test
 * and stops after it. An /echo context is always present and returns the method, the X-Game and
 * Cookie headers and the body, joined by "|", with status 201. serve adds further contexts with a
 * chosen status, content type, body and headers. connection builds a request from a mode and a
 * format, and each result is observed as a trace line: CB, then the callback name, the status and
 * the payload. openURL and openFAQ are checked through the started intents and the fields recorded
 * by Support.
 */
package com.minelor.spartanwar.utils.network;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import com.helpshift.support.Support;
import com.minelor.spartanwar.GameTestBase;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

public class ExtHttpConnectionTest extends GameTestBase {
	/**
	 * Every engine callback traced by these tests begins with this prefix, which is followed
	 * directly by the callback name.
	 */
	private static final String CB = "ExtHttpConnection.jniCallLua";
	private HttpServer server;
	private String base;

	@Before
	public void startServer() throws IOException {
		// Port 0 asks the system for a free port; base is then built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A cached pool lets the /slow handler sleep without holding up the other contexts.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/echo", ex -> {
			Headers h = ex.getRequestHeaders();
			// getFirst returns null for a header that was not sent, so "null" shows up in the
			// echoed replies.
			byte[] body = (ex.getRequestMethod() + "|" + h.getFirst("X-Game") + "|" + h.getFirst("Cookie") + "|"
					+ new String(ex.getRequestBody().readAllBytes(), UTF_8)).getBytes(UTF_8);
			ex.sendResponseHeaders(201, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		startGame();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private void serve(String path, int code, String type, byte[] body, String... headers) {
		server.createContext(path, ex -> {
			try {
				// Only /slow sleeps, for 2 s, which is well past the 0.2 s timeout the timeout
				// test sets.
				Thread.sleep(path.equals("/slow") ? 2000 : 0);
			} catch (InterruptedException e) {
				return;
			}
			if (type != null) {
				ex.getResponseHeaders().set("Content-Type", type);
			}
			// The varargs come as name/value pairs; add keeps several values for the same name.
			for (int i = 0; i < headers.length; i += 2) {
				ex.getResponseHeaders().add(headers[i], headers[i + 1]);
			}
			ex.sendResponseHeaders(code, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
	}

	private ExtHttpConnection connection(String path, int mode, int format) {
		ExtHttpConnection c = new ExtHttpConnection(base + path, path);
		c.setRequestMode(mode);
		c.setRequsetFormat(format);
		c.setHasCommonCallBack(true);
		return c;
	}

	@Test
	public void getAndPostRepliesReachTheEngineWithTheirStatus() {
		// Mode 0 with format 1 is expected to give TextCallback; no headers, cookie or body are
		// sent, so the echo is "GET|null|null|".
		connection("/echo", 0, 1).start();
		waitForTrace(CB + "TextCallback 201 GET|null|null|");

		ExtHttpConnection post = connection("/echo", 0, 1);
		// The method is given in lower case but reaches the server as POST, and the é in the body
		// has to survive the UTF-8 round trip.
		post.setRequestMethod("post");
		post.setRequestBody("gold=5&name=\u00e9");
		post.setHeaderValue("X-Game", "sparta");
		post.start();
		waitForTrace(CB + "TextCallback 201 POST|sparta|null|gold=5&name=\u00e9");
	}

	@Test
	public void jsonIsDecryptedWithTheEngineKeyUnlessNotEncrypted() {
		byte[] json = "{\"gold\":5}".getBytes(UTF_8);
		// The /secret body is encrypted with the same key bytes that SecurityUtilsTest uses for
		// the default key; /open is plain JSON.
		serve("/secret", 200, "text/plain", NetUtils.aesEncrypt(json, "engine-stand-in!".getBytes(), new byte[16]));
		serve("/open", 200, "text/plain", "{\"gold\":6}".getBytes(UTF_8));
		// Mode 0 with format 3 decrypts before calling JsonCallback, while mode 2 with format 3
		// passes the plain body through as it is.
		connection("/secret", 0, 3).start();
		connection("/open", 2, 3).start();
		waitForTrace(CB + "JsonCallback 200 {\"gold\":5}");
		waitForTrace(CB + "JsonCallback 200 {\"gold\":6}");
	}

	@Test
	public void anUnknownFormatFollowsTheContentTypeAndGzipIsInflated() throws IOException {
		ByteArrayOutputStream zipped = new ByteArrayOutputStream();
		try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
			gz.write("<a>zipped</a>".getBytes(UTF_8));
		}
		serve("/xml", 200, "text/xml", zipped.toByteArray(), "Content-Encoding", "gzip");
		serve("/png", 202, "image/png", "png-bytes".getBytes(UTF_8));
		serve("/json", 200, "application/json", "{}".getBytes(UTF_8));
		serve("/untyped", 200, null, "plain".getBytes(UTF_8));
		// Format 0 picks the callback from Content-Type: text/xml gives Text, image/png gives
		// Binary with its status 202, JSON gives Json, and no type gives Text.
		connection("/xml", 0, 0).start();
		connection("/png", 0, 0).start();
		connection("/json", 2, 0).start();
		connection("/untyped", 0, 0).start();
		waitForTrace(CB + "TextCallback 200 <a>zipped</a>");
		waitForTrace(CB + "BinaryCallback 202 png-bytes");
		waitForTrace(CB + "JsonCallback 200 {}");
		waitForTrace(CB + "TextCallback 200 plain");
	}

	@Test
	public void downloadWritesTheFileReportsProgressThenFinishes() throws IOException {
		serve("/file", 200, "application/octet-stream", "file-data".getBytes(UTF_8));
		// The parent directories new/dir do not exist yet, so the download has to create them.
		File target = new File(activity.getCacheDir(), "new/dir/file.bin");
		ExtHttpConnection c = connection("/file", 1, 0);
		c.setTimeOut(0.001);
		c.setHasProgressCallBack(true);
		c.setLocalPath(target.getPath());
		c.start();
		waitForTrace(CB + "DownloadCallback 200 " + target.getPath());
		assertEquals("file-data", new String(Files.readAllBytes(target.toPath()), UTF_8));
		// The trace line just before DownloadCallback must be a 100 percent ProgressCallback.
		assertEquals(CB + "ProgressCallback 100 ", trace().get(trace().indexOf(CB + "DownloadCallback 200 " + target.getPath()) - 1));

		// past 21 MB, bytes times 100 no longer fit in an int
		serve("/big", 200, "application/octet-stream", new byte[22 << 20]);
		File big = new File(activity.getCacheDir(), "big.bin");
		ExtHttpConnection download = connection("/big", 1, 0);
		download.setHasProgressCallBack(true);
		download.setLocalPath(big.getPath());
		download.start();
		waitForTrace(CB + "DownloadCallback 200 " + big.getPath());
		// 22 << 20 is 23,068,672 bytes; times 100 that is 2,306,867,200, above Integer.MAX_VALUE
		// of 2,147,483,647, yet the final progress is still expected to read 100.
		assertEquals(22 << 20, big.length());
		assertEquals(CB + "ProgressCallback 100 ", trace().get(trace().indexOf(CB + "DownloadCallback 200 " + big.getPath()) - 1));
	}

	@Test
	public void aTimeoutAnHttpErrorAndAClosedPortEndInTheErrorCallback() throws IOException {
		serve("/slow", 200, "text/plain", "late".getBytes(UTF_8));
		serve("/fail", 500, "text/plain", "oops".getBytes(UTF_8));
		// Binding a socket and then closing it leaves a port that nothing listens on, so
		// connecting to it is refused.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		closed.close();
		ExtHttpConnection slow = connection("/slow", 0, 1);
		slow.setTimeOut(0.2);
		slow.start();
		connection("/fail", 0, 1).start();
		ExtHttpConnection refused = new ExtHttpConnection("127.0.0.1:" + closed.getLocalPort(), "closed");
		refused.setHasCommonCallBack(true);
		refused.start();
		// Transport failures report status 0 with a short message, while the HTTP 500 carries its
		// status and the exception text that names the URL.
		waitForTrace(CB + "ErrorCallback 0 Connection Timout");
		waitForTrace(CB + "ErrorCallback 500 Server returned HTTP response code: 500 for URL: " + base + "/fail");
		waitForTrace(CB + "ErrorCallback 0 Connection refused");
	}

	@Test
	public void cookiesAReplySetsAreSentWithTheNextRequest() {
		// The sid cookie set by /login is expected on the next request to /echo, so cookies are
		// kept across separate connections.
		serve("/login", 200, "text/plain", "ok".getBytes(UTF_8), "Set-Cookie", "sid=42; Path=/");
		connection("/login", 0, 1).start();
		waitForTrace(CB + "TextCallback 200 ok");
		connection("/echo", 0, 1).start();
		waitForTrace(CB + "TextCallback 201 GET|null|sid=42|");
	}

	@Test
	public void openUrlUsesAChooserAddsHttpAndFallsBackFromMarketToTheStorePage() {
		ShadowActivity shadow = shadowOf(activity);
		ExtHttpConnection.openURL(" www.example.com ");
		idle();
		Intent chooser = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("http://www.example.com", chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getDataString());

		String market = "market://details?id=com.minelor.spartanwar";
		// A market link is started directly, without a chooser.
		ExtHttpConnection.openURL(market);
		idle();
		assertEquals(market, shadow.getNextStartedActivity().getDataString());

		ResolveInfo system = new ResolveInfo();
		system.activityInfo = new ActivityInfo();
		system.activityInfo.packageName = "android";
		system.activityInfo.name = "ChooserActivity";
		// With checkActivities on, Robolectric refuses intents that no activity resolves; only the
		// chooser is registered, so the market link fails and the store page is expected in a
		// chooser instead.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_CHOOSER), system);
		shadowOf(activity.getApplication()).checkActivities(true);
		ExtHttpConnection.openURL(market);
		idle();
		assertEquals("http://play.google.com/store/apps/details?id=com.minelor.spartanwar",
				shadow.getNextStartedActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getDataString());
	}

	@Test
	public void openFaqHandsTheUserMetadataAndPaidTagToTheSupportScreen() {
		// viplv arrives as the long 3L in the metadata; the nonzero numbers here give the "paid"
		// tag and an always-enabled contact button.
		ExtHttpConnection.openFAQ("u7", 3, 9.5, "Leo", "1.2", "gl", "udid", "s1", "10.0.0.1");
		idle();
		assertSame(activity, Support.shownFrom);
		assertEquals("u7", Support.userIdentifier);
		assertEquals(Map.of("username", "Leo", "viplv", 3L, "gameversion", "1.2", "Category", "gl", "openudid", "udid",
				"Servername", "s1", "IPaddress", "10.0.0.1"), Support.shownConfig.customMetadata.data);
		assertEquals("gl paid", Support.shownConfig.customMetadata.tags[1]);
		assertEquals(Support.EnableContactUs.ALWAYS, Support.shownConfig.enableContactUs);

		// With both numbers zero the tag becomes "unpaid" and contact opens only after an answer
		// is marked unhelpful.
		ExtHttpConnection.openFAQ("u8", 0, 0, "Leo", "1.2", "gl", "udid", "s1", "10.0.0.1");
		idle();
		assertEquals("gl unpaid", Support.shownConfig.customMetadata.tags[1]);
		assertEquals(Support.EnableContactUs.AFTER_MARKING_ANSWER_UNHELPFUL, Support.shownConfig.enableContactUs);
	}
}
