/*
 * Fetches the home-page advertisements from the app server and turns the JSON reply into
 * Advertisement objects. getAdvertisements posts one form field through HttpUtil.postRequest,
 * retries while no reply comes back, then reads the "advertisements" array. Each entry gets its id
 * and picture, and gets a Theme and a Resource only when those keys are not JSON null.
 */
package tornenia.edu.client.dao;

import android.app.Activity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tornenia.edu.client.po.Advertisement;
import tornenia.edu.client.po.Resource;
import tornenia.edu.client.po.Theme;
import tornenia.edu.main.face.R;

public class AdvertisementDao {

	/**
	 * 获取首页广告
	 * 
	 * @param activity
	 * @return List<Advertisement> 失败时为空列表
	 */
	public static List<Advertisement> getAdvertisements(Activity activity) {
		List<Advertisement> advertisements = new ArrayList<Advertisement>();

		// The form carries a single field, "message", whose value comes from the string resource
		// R.string.message.
		Map<String, String> map = new HashMap<String, String>();
		map.put("message", activity.getResources().getString(R.string.message));

		String url = "http://app-server.example/loadAdvertisements";
		String json = HttpUtil.postRequest(url, map);
		// postRequest returns null on any IOException, so this loop runs only while the previous
		// try failed. With the first call, that makes at most four requests: the first plus i = 0,
		// 1 and 2.
		for (int i = 0; json == null && i <= 2; i++) {
			json = HttpUtil.postRequest(url, map);
		}
		if (json != null) {
			try {
				// Throws JSONException if the reply is not an object or has no "advertisements"
				// array; the catch below then returns the empty list.
				JSONArray array = new JSONObject(json).getJSONArray("advertisements");
				for (int i = 0; i < array.length(); i++) {
					JSONObject obj = array.getJSONObject(i);
					Advertisement advertisement = new Advertisement();
					// getInt and getString throw when a key is missing, which stops the loop.
					// Advertisements already added stay in the returned list, so the result can be
					// a prefix of the array.
					advertisement.setId(obj.getInt("id"));
					advertisement.setPicture(obj.getString("picture"));
					// 没有主题或资源时为JSONObject.NULL
					if (!obj.isNull("theme")) {
						Theme theme = new Theme();
						// Only the theme's id and themename are copied; any other theme fields in
						// the JSON are ignored.
						theme.setId(obj.getJSONObject("theme").getInt("id"));
						theme.setThemename(obj.getJSONObject("theme").getString("themename"));
						advertisement.setTheme(theme);
					}
					if (!obj.isNull("resource")) {
						Resource resource = new Resource();
						resource.setId(obj.getJSONObject("resource").getInt("id"));
						advertisement.setResource(resource);
					}
					advertisements.add(advertisement);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return advertisements;
	}
}
