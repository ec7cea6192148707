package com.minelor.spartanwar.utils.network;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the cookies each host sets and sends them back to that host.
 */
public class MyCookieManager {
	/**
	 * Keyed by host only, so port and path play no part. Within a host, a later value for a name
	 * replaces the earlier one and keeps its place in the order.
	 */
	private final HashMap<String, LinkedHashMap<String, String>> mStore = new HashMap<String, LinkedHashMap<String, String>>();

	/**
	 * Keeps the name and value of every Set-Cookie header of the reply; the attributes after the
	 * first ';' are dropped.
	 */
	public synchronized void storeCookies(HttpURLConnection conn) {
		String host = conn.getURL().getHost();
		for (Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet()) {
			// HttpURLConnection lists the status line under a null key; the header name is matched
			// in any case.
			if (header.getKey() == null || !header.getKey().equalsIgnoreCase("Set-Cookie")) {
				continue;
			}
			for (String value : header.getValue()) {
				String pair = value.split(";", 2)[0];
				int eq = pair.indexOf('=');
				// Skips pairs with no '=' or an empty name. "sid=abc; Path=/" stores sid as abc.
				if (eq > 0) {
					LinkedHashMap<String, String> cookies = mStore.get(host);
					if (cookies == null) {
						cookies = new LinkedHashMap<String, String>();
						mStore.put(host, cookies);
					}
					cookies.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
				}
			}
		}
	}

	/**
	 * Sends "a=1; b=2" for a host that set a and b. Must run before the connection connects, since
	 * request properties cannot be set after that.
	 */
	public synchronized void setCookies(HttpURLConnection conn) {
		LinkedHashMap<String, String> cookies = mStore.get(conn.getURL().getHost());
		if (cookies == null || cookies.isEmpty()) {
			return;
		}
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> cookie : cookies.entrySet()) {
			if (sb.length() > 0) {
				sb.append("; ");
			}
			sb.append(cookie.getKey()).append('=').append(cookie.getValue());
		}
		conn.setRequestProperty("Cookie", sb.toString());
	}
}
