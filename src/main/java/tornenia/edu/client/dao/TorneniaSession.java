/*
 * Gives the process a single shared key–value store for passing objects between parts of the app.
 * getSession creates the one instance on first use, and get, put and remove act on a synchronized
 * map.
 */
package tornenia.edu.client.dao;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 整个进程共用的session
 * */
public class TorneniaSession {

	private static TorneniaSession session;

	/**
	 * With synchronizedMap, each single get, put or remove is atomic across threads; a get
	 * followed by a put is not.
	 */
	private Map<String, Object> map = Collections.synchronizedMap(new HashMap<String, Object>());

	private TorneniaSession() {}

	/** 单例  */
	public static synchronized TorneniaSession getSession() {
		// The instance is created lazily inside the class lock, so concurrent first calls still
		// share one object.
		if (session == null)
			session = new TorneniaSession();

		return session;
	}

	public Object get(String key) {
		return map.get(key);
	}

	public void put(String key, Object value) {
		map.put(key, value);
	}

	public void remove(String key) {
		map.remove(key);
	}
}
