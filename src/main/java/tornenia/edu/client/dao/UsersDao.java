/*
 * Builds form-field maps, posts them through HttpUtil to server endpoints and parses each reply
 * into a JSONObject, returning null when HttpUtil returns null. The login call also stores the
 * username and password in the shared TorneniaSession under "user", marked as registered. The
 * other calls leave the session alone, and the logout and feedback calls discard the reply. Parse
 * errors propagate as JSONException except in queryUseHelpOrTreaty, which catches them.
 */
package tornenia.edu.client.dao;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tornenia.edu.client.po.Users;

public class UsersDao {

	/**
	 * Fetched once at class load and shared by every call in this class.
	 */
	static TorneniaSession session=TorneniaSession.getSession();
	
	/**
	 * 注册进入
	 * 
	 * @return 
	 * @throws Exception 
	 */
	public static JSONObject queryRegisterEnter(String message,String name,String password) throws Exception {
		
		// The session is updated only after a non-null reply and before parsing, so a reply that
		// fails to parse still leaves the user stored. An existing Users object is reused, which
		// keeps its other fields.
		Map<String, String> map = new HashMap<String, String>();
		map.put("user.username", name);
		map.put("user.password", password);
		map.put("message",message);
		String requestUrl = "http://api.server.example/login";
		String json = HttpUtil.postRequestOne(requestUrl, map);
		
		JSONObject jsonTemp = null;
        if (json == null) {
            return null;
        } else {
            		Users user=null;
            		if(session.get("user")!=null){
            			user=(Users) session.get("user");
            		}else{
            			user=new Users();
            		}
            		user.setPassword(password);
            		user.setUsername(name);
            		user.setRegister(true);
            		session.put("user", user);
                    jsonTemp = new JSONObject(json);
                    return jsonTemp;
               
        }
	}
	
	static SharedPreferences sp;
	/**
	 * Returns true only when the stored int "isRegister" is 1. A missing key reads as 0 and gives
	 * false.
	 */
	public static boolean isRegisterEnter(Context context){
		
		sp=PreferenceManager.getDefaultSharedPreferences(context);
		int isRegister=sp.getInt("isRegister", 0);
		if(isRegister==1){
			return true;
		}
		return false;
	}
	
	
	/**
	 * 注册
	 * 
	 * @return 
	 * @throws IOException 
	 * @throws JSONException 
	 */
	public static JSONObject queryRegister(String name,String password,String email,String message,String phone) throws JSONException, IOException {
		
		// Sends the five values as form fields and changes no local state.
		Map<String, String> map = new HashMap<String, String>();
		map.put("user.username", name);
		map.put("user.password", password);
		map.put("user.email", email);
		map.put("message", message);
		map.put("user.phone",phone);
		String requestUrl = "http://api.server.example/register";
		
		String json = HttpUtil.postRequestOne(requestUrl, map);
		JSONObject jsonTemp = null;
        if (json == null) {
            return null;
        } else {
            jsonTemp = new JSONObject(json);
            return jsonTemp;
        }
      
	}
	
	
	/**
	 * 修改密码
	 * 
	 * @return 
	 * @throws IOException 
	 * @throws JSONException 
	 */
	public static JSONObject queryAlterPassword(String password,String message,int flag) throws JSONException, IOException {
		
		// Int flags are sent as decimal strings, so 2 becomes "2".
		Map<String, String> map = new HashMap<String, String>();
		map.put("user.password", password);
		map.put("flag", ""+flag);
		map.put("message", message);
		String requestUrl = "http://api.server.example/updateInformation";
		
		String json = HttpUtil.postRequestOne(requestUrl, map);
		JSONObject jsonTemp = null;
        if (json == null) {
            return null;
        } else {
            jsonTemp = new JSONObject(json);
        }
        
        return jsonTemp;
	}
	
	
	/**
	 * 修改邮箱
	 * 
	 * @return 
	 * @throws IOException 
	 * @throws JSONException 
	 */
	public static JSONObject queryAlterEmail(String password,String message,int flag) throws JSONException, IOException {
		
		// Builds the same request to the same endpoint as queryAlterPassword, so the two differ
		// only in the arguments passed.
		Map<String, String> map = new HashMap<String, String>();
		map.put("user.password", password);
		map.put("flag", ""+flag);
		map.put("message", message);
		String requestUrl = "http://api.server.example/updateInformation";
		
		String json = HttpUtil.postRequestOne(requestUrl, map);
		JSONObject jsonTemp = null;
        if (json == null) {
            return null;
        } else {
            jsonTemp = new JSONObject(json);
        }
        
        return jsonTemp;
	}
	
	
	/**
	 * 找回密码
	 * 
	 * @return 
	 * @throws Exception 
	 */
	public static JSONObject queryRetrievePassword(String email) throws Exception {
		
		// Sends only the email field and returns the parsed reply.
		Map<String, String> map = new HashMap<String, String>();
		map.put("user.email", email);
		String requestUrl = "http://api.server.example/findPassword";
		
		String json = HttpUtil.postRequestOne(requestUrl, map);
		JSONObject jsonTemp = null;
        if (json == null) {
            return null;
        } else {
            jsonTemp = new JSONObject(json);
        }
        
        return jsonTemp;
	}
	
	
	/**
	 * 注销
	 * 
	 * @return 始终为null
	 * @throws IOException 
	 * @throws JSONException 
	 */
	public static JSONObject queryCancleLogOut() throws JSONException, IOException {
		
		// Posts an empty map and ignores the reply. The "user" entry in the session is not cleared
		// here.
		Map<String, String> map = new HashMap<String, String>();
		String requestUrl = "http://api.server.example/logout";
		
		HttpUtil.postRequestOne(requestUrl, map);
        
        return null;
	}
	
	/**
	 * Uses the same pattern as StringHandle.testEmail, so the two accept exactly the same strings.
	 */
	public static boolean testEmail(String email) {  
		String emailRegex = "^([a-zA-Z0-9_-])+@([a-zA-Z0-9_-])+(\\.([a-zA-Z0-9_-])+)+$";  
		return email.matches(emailRegex);  
	}  

	/**
	 * 反馈
	 * 
	 * @return 始终为null
	 * @throws IOException 
	 * @throws JSONException 
	 */
	public static JSONObject querySendEmail(String sender,String description,String message) throws JSONException, IOException {
		
		// The sender address goes under "email" and the text under "content". The reply is not
		// read.
		Map<String, String> map = new HashMap<String, String>();
		map.put("email", sender);
		map.put("content", description);
		map.put("message", message);
		String requestUrl = "http://api.server.example/feedback";
		
		HttpUtil.postRequestOne(requestUrl, map);
        
        return null;
	}
	
	
	/**
	 *已经购买的资源列表
	 * 
	 * @return 
	 * @throws IOException 
	 * @throws JSONException 
	 */
	public static JSONObject queryAlreadyBuyResource(String page,String pageSize) throws JSONException, IOException {
		
		// Posts an empty map to the base path with postRequest rather than postRequestOne.
		Map<String, String> map = new HashMap<String, String>();
		String requestUrl = "http://api.server.example/";
		
		String json = HttpUtil.postRequest(requestUrl, map);
		JSONObject jsonTemp = null;
        if (json == null) {
            return null;
        } else {
        	  jsonTemp = new JSONObject(json);
          
        }
        
        return jsonTemp;
	}
	
	
	/**
	 *代金券使用记录
	 * 
	 * @return 
	 * @throws IOException 
	 * @throws JSONException 
	 */
	public static JSONObject queryVoucherLog() throws JSONException, IOException {
		
		// Like queryAlreadyBuyResource, this posts an empty map to the base path.
		Map<String, String> map = new HashMap<String, String>();
		String requestUrl = "http://api.server.example/";
		
		String json = HttpUtil.postRequest(requestUrl, map);
		JSONObject jsonTemp = null;
        if (json == null) {
            return null;
        } else {
        	  jsonTemp = new JSONObject(json);
          
        }
        
        return jsonTemp;
	}
	
	
	/**
	 *使用帮助和更新内容
	 * 
	 * @return 解析失败时为null
	 */
	public static JSONObject queryUseHelpOrTreaty(int helpOrTreaty) {
		// A JSONException is printed and swallowed, leaving jsonTemp null, so callers get null
		// both for no reply and for an unparsable one.
		JSONObject jsonTemp = null;		
		Map<String, String> map = new HashMap<String, String>();
		map.put("flag", ""+helpOrTreaty);
		String requestUrl = "http://api.server.example/loadMessage";
		
		String json;
		try {
			json = HttpUtil.postRequest(requestUrl, map);
			if (json == null) {
	            return null;
	        } else {
	        	  jsonTemp = new JSONObject(json);
	          
	        }
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
        
        return jsonTemp;
	}
	
	
	/**
	 *代金券充值--激活码充值
	 * 
	 * @return 
	 * @throws JSONException 
	 * @throws IOException 
	 */
	public static JSONObject queryVoucherKey(String key) throws JSONException, IOException {
		
		// The activation key is sent under the "message" field.
		Map<String, String> map = new HashMap<String, String>();
		map.put("message", key);
		String requestUrl = "http://api.server.example/rechargeByActivation";
		
		
		String json = HttpUtil.postRequestOne(requestUrl, map);
		
		JSONObject jsonTemp = null;
        if (json == null) {
            return null;
        } else {
        	jsonTemp = new JSONObject(json);
          
        }
        
        return jsonTemp;
	}
	
	/**
	 *代金券充值--升周福
	 * 
	 * @return 
	 * @throws JSONException 
	 * @throws IOException 
	 */
	
	public static JSONObject queryVoucherCard(int flag,String num, String pws, String usname,int message) throws JSONException, IOException {
		
		// The usname argument is sent as "balance", and the int amount is sent as "money" in
		// decimal text.
		Map<String, String> map = new HashMap<String, String>();
		map.put("flag", ""+flag);
		map.put("number", num);
		map.put("password", pws);
		map.put("balance", usname);
		map.put("money", message+"");
		
		
		String requestUrl = "http://api.server.example/rechargeByShengzhoufu";
		
		
		String json = HttpUtil.postRequestOne(requestUrl, map);
		JSONObject jsonTemp = null;
        if (json == null) {
            return null;
        } else {
        	 jsonTemp = new JSONObject(json);
        	  
          
        }
        
        return jsonTemp;
	}
	
}
