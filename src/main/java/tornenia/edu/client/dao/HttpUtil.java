/*
 * Holds the HTTP helpers the client uses: form-encoded POSTs that carry one process-wide cookie
 * jar, a network-connectivity check, and image download with disk caching. postRequest wraps
 * postRequestOne and turns IOException into null. postRequestOne sends the stored cookies and
 * stores any Set-Cookie the server returns, so a session opened by one call is sent with every
 * later call. getHttpBitmap decodes downloaded bytes and, when they decode, writes them through
 * FileHandler and records the file in the cache table through CacheHandler.
 */
package tornenia.edu.client.dao;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import tornenia.edu.client.database.Cache;
import tornenia.edu.client.database.CacheHandler;

public class HttpUtil {

	/**
	 * 所有请求共用的cookie（名 -> 值），登录打开的会话由此带到以后的每个请求，不分主机
	 */
	private static final Map<String, String> cookies = new LinkedHashMap<String, String>();

	/**
	 * 发送post请求
	 * 
	 * @param url
	 * @param map 表单字段
	 * @return 返回的内容，失败时为null
	 */
	public static String postRequest(String url, Map<String, String> map) {
		try {
			// Callers such as AdvertisementDao and VersionDao treat null as "no reply", so every
			// IOException, including an HTTP error status, ends up as null here.
			return postRequestOne(url, map);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 发送post请求（application/x-www-form-urlencoded，UTF-8）
	 * 
	 * @param url
	 * @param map 表单字段，值为null时发送空值
	 * @return 返回的内容
	 * @throws IOException
	 */
	public static String postRequestOne(String url, Map<String, String> map) throws IOException {
		// Builds the body as key=value pairs joined by '&', both parts URL-encoded. For example,
		// {a:"x y", b:null} becomes "a=x+y&b=". Order follows the map's iteration order.
		StringBuilder params = new StringBuilder();
		for (Map.Entry<String, String> entry : map.entrySet()) {
			if (params.length() > 0)
				params.append('&');
			params.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=');
			if (entry.getValue() != null)
				params.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
		}
		byte[] data = params.toString().getBytes("UTF-8");

		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			// Reads of the jar are synchronized because concurrent requests can add or remove
			// cookies while this header is built. Entries come out in insertion order, e.g.
			// "JSESSIONID=1; lang=zh".
			synchronized (cookies) {
				StringBuilder cookie = new StringBuilder();
				for (Map.Entry<String, String> entry : cookies.entrySet()) {
					if (cookie.length() > 0)
						cookie.append("; ");
					cookie.append(entry.getKey()).append('=').append(entry.getValue());
				}
				if (cookie.length() > 0)
					conn.setRequestProperty("Cookie", cookie.toString());
			}

			// Writing the body is what actually sends the request; the response headers below are
			// only available after it.
			OutputStream out = conn.getOutputStream();
			out.write(data);
			out.close();

			// getHeaderFields also holds the status line under a null key; equalsIgnoreCase
			// returns false for null, so that entry is skipped.
			for (Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet()) {
				if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
					for (String value : header.getValue()) {
						// A cookie is keyed only by its name, so a newer value replaces an older
						// one. A cookie that parses as already expired (e.g. Max-Age=0) is removed
						// instead, which is how the server can clear the session.
						for (HttpCookie c : HttpCookie.parse(value)) {
							synchronized (cookies) {
								if (c.hasExpired())
									cookies.remove(c.getName());
								else
									cookies.put(c.getName(), c.getValue());
							}
						}
					}
				}
			}

			// For a 4xx or 5xx status getInputStream throws IOException. Cookies from that reply
			// have already been stored above.
			InputStream in = conn.getInputStream();
			String result = new String(readAll(in), "UTF-8");
			in.close();
			return result;
		} finally {
			// disconnect runs whether the call returns or throws, so a failed request does not
			// keep the connection open.
			conn.disconnect();
		}
	}

	/**
	 * 网络是否连接
	 * 
	 * @param context
	 * @return boolean
	 */
	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// All three checks are needed: with no active network, getActiveNetworkInfo returns null.
		return info != null && info.isConnected() && info.isAvailable();
	}

	/**
	 * 从网络获取图片，存入本地缓存文件并记入cache表
	 * 
	 * @param picture 图片地址
	 * @param context
	 * @return Bitmap 失败时为null
	 */
	public static Bitmap getHttpBitmap(String picture, Context context) {
		Bitmap bitmap = null;
		try {
			// picture is appended to the fixed upload base as-is, without encoding. The same
			// string is the key stored in the cache table below.
			HttpURLConnection conn = (HttpURLConnection) new URL("http://media.example/upload/" + picture).openConnection();
			InputStream in = conn.getInputStream();
			byte[] data = readAll(in);
			in.close();
			conn.disconnect();

			// decodeByteArray returns null when the bytes are not a decodable image. In that case
			// nothing is written to disk or the table, and null is returned.
			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			if (bitmap != null) {
				// A cache row is inserted only when store returns a non-null local name.
				String local = new FileHandler(context).store("cache", new ByteArrayInputStream(data));
				if (local != null) {
					Cache cache = new Cache();
					cache.setPicture(picture);
					cache.setLocal(local);
					CacheHandler ch = new CacheHandler(context);
					ch.insert(cache);
					ch.close();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * Reads the stream to its end in 1024-byte chunks. The caller still owns the stream and must
	 * close it.
	 */
	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		return out.toByteArray();
	}
}
