/*
 * Requests a recharge order by posting form values to a server and reads fields from the JSON
 * reply.
 */
package tornenia.edu.client.dao;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RechargeDao {

	/**
	 * Returns null when no response comes back or the reply is not valid JSON.
	 */
	public static JSONObject getRechargeJson(Map<String, String> map) {
		String url = "http://recharge.example/getAlipayOrderID";
		JSONObject json = null;
		try {
			String js = HttpUtil.postRequest(url, map);
			if(js==null) return null;
			
			json = new JSONObject(js);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return json;
	}

	/**
	 * Gives -1 when "flag" is absent or not a number.
	 */
	public static int getRechargeFlag(JSONObject json) {
		int flag = -1;
		try {
			flag = json.getInt("flag");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return flag;
	}

	/**
	 * Gives null when "out_trade_no" is absent.
	 */
	public static String getRechargeValue(JSONObject json) {
		String value = null;
		try {
			value = json.getString("out_trade_no");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return value;
	}
}
