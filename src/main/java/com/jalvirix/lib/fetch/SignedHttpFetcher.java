/*
 * Performs signed HTTPS GET requests for the fetch tasks and returns the response body. fetchBytes
 * builds a string from the current time in seconds, a fixed ttl of 500 and the user id, and signs
 * it with sign. It appends those values and the signature to the caller's URL, then reads the
 * whole body into memory; fetch wraps the bytes as a String.
 */
package com.jalvirix.lib.fetch;

import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;

public class SignedHttpFetcher {

	public SignedHttpFetcher() {
	}

	private static String source = "AndroidSDKV3";

	/**
	 * Static credentials shared by every instance. They must be set before any fetch, since both
	 * sign and the query read them.
	 */
	public static String userId;
	public static String secretKey;

	private String sign(String toEncode) throws NoSuchAlgorithmException,
			InvalidKeyException, UnsupportedEncodingException {

		// HMAC-SHA1 over the given text, keyed with the UTF-8 bytes of secretKey, then
		// Base64-encoded.
		Mac mac = Mac.getInstance("HmacSHA1");
		SecretKeySpec secret = new SecretKeySpec(secretKey.getBytes("UTF-8"),
				mac.getAlgorithm());
		mac.init(secret);

		byte[] digest = mac.doFinal(toEncode.getBytes());
		String string = Base64.encodeToString(digest, Base64.DEFAULT);
		// drop the trailing newline added by Base64.DEFAULT
		return string.substring(0, string.length() - 1);
	}

	byte[] fetchBytes(String urlSpec) throws IOException {

		long ts = System.currentTimeMillis() / 1000L;
		int ttl = 500;

		// For a time T and user U, the signed text is "ts=T&ttl=500&uid=U". The same three values
		// go into the query so the server can recompute the signature.
		String stringToSign = "ts=" + ts + "&ttl=" + ttl + "&uid=" + userId;
		String signature = null;
		try {
			signature = sign(stringToSign);
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}

		String urlString = Uri.parse(urlSpec).buildUpon()
				.appendQueryParameter("ts", "" + ts)
				.appendQueryParameter("ttl", "" + ttl)
				.appendQueryParameter("uid", userId)
				.appendQueryParameter("sig", signature)
				.appendQueryParameter("source", source)
				.appendQueryParameter("sdkversion", "androidv100").build()
				.toString();

		URL url = new URL(urlString);
		HttpsURLConnection connection = (HttpsURLConnection) url
				.openConnection();

		ByteArrayOutputStream out = new ByteArrayOutputStream();

		InputStream in = connection.getInputStream();

		if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
			return null;
		}

		int bytesRead = 0;
		byte[] buffer = new byte[1024];
		// Copies the body in chunks of up to 1024 bytes until read reports end of stream.
		while ((bytesRead = in.read(buffer)) > 0) {
			out.write(buffer, 0, bytesRead);
		}
		out.close();

		return out.toByteArray();
	}

	public String fetch(String urlSpec) throws IOException {
		// The bytes are decoded with the platform default charset.
		return new String(fetchBytes(urlSpec));
	}

}
