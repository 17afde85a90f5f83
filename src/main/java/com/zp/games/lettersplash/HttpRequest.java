/*
 * Posts a user's registration fields to the game server on a background thread and passes the
 * reply text to a Callback. login fills a Bundle, getPostRespon serializes it with
 * generateKeyValue, writes it, reads the body through read, and calls back. Any exception is
 * turned into the reply "error". The callback runs on the worker thread.
 */
package com.zp.games.lettersplash;

import android.os.Bundle;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Set;

public class HttpRequest {
	private static final String PORTAL = "https://203.0.113.10/lettersplash/index.php";
	 
	private static HttpRequest instance = null;

	public static HttpRequest getInstance() {
		if (instance == null) {
			instance = new HttpRequest();
		}
		return instance;
	}

	 

	public static interface Callback {
		void response(String response);
	}

	public void login(final String user_name, final String user_fbtoken,
			final String user_twtoken, final String user_twsecret,
			final String user_email, final Callback callback) {
		final Bundle bundle = new Bundle();
		bundle.putString("action", "register");
		bundle.putString("username", user_name);
		bundle.putString("fbtoken", user_fbtoken);
		bundle.putString("twtoken", user_twtoken);
		bundle.putString("twsecret", user_twsecret);
		// The "lettersplash.portal" system property overrides the built-in address.
		final String url = System.getProperty("lettersplash.portal", PORTAL);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					getPostRespon(url, bundle, callback);
				} catch (Exception e) {
					e.printStackTrace();
					callback.response("error");
				}
			}
		}).start();
	}

	/**
	 * Values are joined in the Bundle's key-set order without encoding; for example
	 * {action:register, username:bob} gives "action=register&username=bob", and a null value is
	 * written as "null".
	 */
	public static String generateKeyValue(final Bundle data) {
		int i = 0;
		StringBuffer out = new StringBuffer();
		Set<String> keys = data.keySet();
		for (Iterator<String> it = keys.iterator(); it.hasNext();) {
			String key = it.next();
			if (i != 0)
				out.append("&");
			out.append(key).append("=").append(data.getString(key));
			i++;
		}
		return out.toString();
	}

	public void getPostRespon(String url, Bundle data, Callback callback)
			throws Exception {
		String respon = "";
		HttpURLConnection huc = (HttpURLConnection) new URL(url).openConnection();
		huc.setRequestMethod("POST");

		huc.setDoOutput(true);
		huc.setDoInput(true);
		huc.setRequestProperty("Connection", "Keep-Alive");
		huc.connect();
		OutputStream out = new BufferedOutputStream(huc.getOutputStream());
		out.write(generateKeyValue(data).getBytes("UTF8"));
		out.flush();
		out.close();
		// HttpURLConnection throws here on an error status, and login reports that as "error".
		InputStream is = huc.getInputStream();
		if (is != null) {
			byte[] bytes = read(is);
			is.close();
			try {
				// Decoded with the platform default charset.
				respon = new String(bytes);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		huc.disconnect();
		callback.response(respon);
	}

	private byte[] read(InputStream is) throws IOException {
		if (is != null) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			int readed = -1;
			// Reads in 30000-byte chunks until end of stream, and a null stream yields an empty
			// array.
			byte[] buffer = new byte[30000];
			while ((readed = is.read(buffer)) != -1) {
				bos.write(buffer, 0, readed);
			}
			return bos.toByteArray();
		} else {
			return "".getBytes();
		}
	}
}
