/*
 * Holds one static helper that turns a map into a UTF-8 form body, posts it with HttpURLConnection
 * under the given timeouts and returns the whole reply decoded as UTF-8.
 */
package com.drarevel.vos.json;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class WebUtils {
	private static final String CHARSET = "UTF-8";

	/**
	 * Posts the params form-encoded in UTF-8 and returns the reply body. null params, and entries
	 * with a null value, are not sent. An HTTP error or a timeout throws IOException.
	 */
	public static String doPost(String url, Map<String, String> params,
			int connectTimeout, int readTimeout) throws IOException {
		StringBuilder query = new StringBuilder();
		if (params != null) {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				if (entry.getValue() == null) {
					continue;
				}
				// The ampersand goes only between pairs: {a=1, b=x y} gives a=1&b=x+y, in the
				// map's iteration order.
				if (query.length() > 0) {
					query.append("&");
				}
				query.append(URLEncoder.encode(entry.getKey(), CHARSET)).append("=")
						.append(URLEncoder.encode(entry.getValue(), CHARSET));
			}
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setRequestMethod("POST");
			// setDoOutput must be set before getOutputStream can carry the request body.
			conn.setDoOutput(true);
			conn.setConnectTimeout(connectTimeout);
			conn.setReadTimeout(readTimeout);
			conn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded;charset=" + CHARSET);
			OutputStream out = conn.getOutputStream();
			out.write(query.toString().getBytes(CHARSET));
			out.close();
			// For an HTTP error status this throws IOException, so no error body is returned.
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				body.write(buf, 0, n);
			}
			in.close();
			return body.toString(CHARSET);
		} finally {
			// Runs on success and on failure, releasing the connection.
			conn.disconnect();
		}
	}
}
