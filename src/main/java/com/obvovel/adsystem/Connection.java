package com.obvovel.adsystem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The transport to the ad-config server: each request is a JSON body POSTed to the first server
 * that answers, signed with the app's secret key. The system property adsystem.url, when set,
 * names the one server to use instead.
 */
public class Connection {
	@NonNull public static URL[] _urls = new URL[0];
	@Nullable public static String _key = null;

	static final int TIMEOUT_MS = 15000;

	@NonNull
	public Session OpenSession() {
		return new Session(this);
	}

	@NonNull
	public Request Request(@NonNull Request.Data data) {
		return new Request(this, data);
	}

	/** Sends the body and returns the reply; throws with the HTTP status when no server accepts it. */
	@NonNull
	String Send(@NonNull String body) throws IOException {
		String override = System.getProperty("adsystem.url");
		URL[] urls = override != null ? new URL[]{ new URL(override) } : _urls;
		IOException failure = new IOException("No server");
		for (URL url : urls) {
			HttpURLConnection http = (HttpURLConnection) url.openConnection();
			try {
				http.setConnectTimeout(TIMEOUT_MS);
				http.setReadTimeout(TIMEOUT_MS);
				http.setDoOutput(true);
				http.setRequestMethod("POST");
				http.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
				if (_key != null) http.setRequestProperty("X-Signature", Sign(bytes));
				try (OutputStream out = http.getOutputStream()) {
					out.write(bytes);
				}
				int status = http.getResponseCode();
				if (status != HttpURLConnection.HTTP_OK) {
					failure = new HttpStatusException(status);
					continue;
				}
				try (InputStream in = http.getInputStream()) {
					ByteArrayOutputStream reply = new ByteArrayOutputStream();
					byte[] chunk = new byte[8192];
					for (int n; (n = in.read(chunk)) > 0; ) reply.write(chunk, 0, n);
					return reply.toString("UTF-8");
				}
			} catch (IOException e) {
				failure = e;
			} finally {
				http.disconnect();
			}
		}
		throw failure;
	}

	/** HMAC-SHA256 of the body under the secret key, in hex. */
	@NonNull
	private static String Sign(@NonNull byte[] body) throws IOException {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(_key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			return Utils.AsHex(mac.doFinal(body));
		} catch (Exception e) {
			throw new IOException("Cannot sign the request", e);
		}
	}

	static class HttpStatusException extends IOException {
		final int status;

		HttpStatusException(int status) {
			super("HTTP " + status);
			this.status = status;
		}
	}
}
