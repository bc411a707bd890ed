/*
 * Fetches catalogue and account data from a remote server by HTTP POST and turns the JSON replies
 * into model objects. Each query method posts a string form map to one endpoint, retries while the
 * reply is null, and parses the text into a JSONObject. The matching get method checks network
 * connectivity, calls that query, copies fields into Resource, Theme, Level, Subject,
 * RechargeRecord or Orders objects, and packs them into a Map under string keys such as "flag" and
 * "countpage". The get methods overwrite the static flag and countpage fields without locking, so
 * those fields hold whatever the most recent reply carried. Callers must handle both a null map
 * and an empty map, depending on the method.
 */
package tornenia.edu.client.dao;

import android.app.Activity;
import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tornenia.edu.client.po.Category;
import tornenia.edu.client.po.DetailResource;
import tornenia.edu.client.po.Level;
import tornenia.edu.client.po.Orders;
import tornenia.edu.client.po.RechargeRecord;
import tornenia.edu.client.po.RechargeType;
import tornenia.edu.client.po.Resource;
import tornenia.edu.client.po.Subject;
import tornenia.edu.client.po.Theme;

public class ResourceDao {
	/**
	 * Status code from the most recent reply read by a get method; it is never reset, so a failed
	 * later call can leave an older value here.
	 */
	static int flag;
    static int count;
    /**
     * Page total from the most recent resource or theme list reply; the level, subject, voucher
     * and order methods leave it unchanged.
     */
    static int countpage;
    int a = 0;
	
	public static Map<Object, Object> sendResourceList(Activity activity,String message,
			int category_id, int level_id, int subject_id,int theme_id,String theme_name,int page)
			throws JSONException, IOException {

		// Every int argument becomes a decimal string by concatenation, e.g. page 2 is sent as
		// "2"; theme_name and message go in unchanged, null included.
		Map<String, String> map = new HashMap<String, String>();
		map.put("message", message);
		map.put("category_id", category_id+"");
		map.put("level_id", level_id+"");
		map.put("subject_id", subject_id+"");
		 map.put("theme_id", theme_id+"");
		map.put("theme_name", theme_name);
		map.put("page", page+"");
		System.out.println("homepagenew------------>3");
		return getResourcesList(activity, map);

	}

	/**
	 * 获取资源列表
	 * 
	 * @param context
	 * @param map
	 * @return HashMap<Object,Object>{数据标识,总页数，资源列表}
	 */
	public static Map<Object, Object> getResourcesList(Context context, Map<String, String> map) {
		// Stays null unless the whole reply parses: no network, no reply after retries, or any
		// JSONException or IOException all give a null result.
		Map<Object, Object> mapback=null;
		List<Resource> resourcelist=new ArrayList<Resource>();
		
		// When the device is offline no request is sent at all.
		if (HttpUtil.isNetworkConnected(context)){
			try {
				JSONObject jsonflag=queryResourceList(map);
				
				if(jsonflag!=null){
					// The static fields are set before the array is read, so a reply that fails
					// later in the loop still changes flag and countpage.
					flag=jsonflag.getInt("flag");
					countpage=jsonflag.getInt("countpage");
					
					// Each element must carry category.categoryname, id, picture, resourcename,
					// sequence, countdownload and score; one missing key throws, and the catch
					// below discards the partly built list.
					JSONArray array= jsonflag.getJSONArray("resources");
					for (int i = 0; i < array.length(); i++) {
						JSONObject obj=array.getJSONObject(i);
						Category category = new Category();
						String categoryname=obj.getJSONObject("category").getString("categoryname");
						category.setCategoryname(categoryname);
						
						Resource resource = new Resource();
						System.out.println(i);
						resource.setCategory(category);
						resource.setId(obj.getInt("id"));
						resource.setPicture(obj.getString("picture"));
						resource.setResourcename(obj.getString("resourcename"));
						System.out.println("resourcename:"+obj.getString("resourcename"));
						resource.setSequence(obj.getInt("sequence"));
						resource.setCountdownload(obj.getInt("countdownload"));
						// The score is read as a double and narrowed to float.
						resource.setScore((float) obj.getDouble("score"));
						resourcelist.add(resource);
					}
					// The map is built whatever the flag value is, so callers must check "flag"
					// themselves.
					mapback=new HashMap<Object, Object>();
					mapback.put("flag", flag);
					mapback.put("countpage",countpage);
					mapback.put("resourcelist", resourcelist);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return mapback;
	}
		
		
		/**
		 * 发送查询资源请求
		 * 
		 * @param map
		 */
	public static JSONObject queryResourceList(Map<String, String> map) throws JSONException,IOException {
		
		String url = "http://app-server.example/loadResources";
		JSONObject jsonObject = null;
		String json = HttpUtil.postRequest(url, map);
		// The first attempt plus at most three more (i = 0, 1, 2) gives up to four POSTs, stopping
		// at the first non-null reply; an IOException ends the loop and propagates, and a non-JSON
		// body makes the JSONObject constructor throw.
		for (int i = 0; json == null && i <= 2; i++) {
			json = HttpUtil.postRequest(url, map);
		}
		if (json != null) {
			jsonObject = new JSONObject(json);
		}
		return jsonObject;
	}
	
	/**
	 * 获取主题列表
	 * 
	 * @param context
	 * @param map
	 * @return HashMap<Object,Object>{数据标识,总页数，主题列表}
	 */
	public static Map<Object, Object> getThemesList(Context context, Map<String, String> map) 
			throws JSONException, IOException {
		// The flag and countpage reads sit outside the try, so a reply missing either key throws
		// JSONException to the caller instead of returning null.
		Map<Object, Object> mapback=null;
		List<Theme> themeslist=null;
		
		if (HttpUtil.isNetworkConnected(context)){
			JSONObject jsonflag=queryThemeList(map);
			if (jsonflag!=null) {
				flag=jsonflag.getInt("flag");
				countpage=jsonflag.getInt("countpage");
				try {
					// Only a flag of exactly 3 causes the themes array to be parsed; any other
					// value still yields a map whose themeslist entry is null rather than an empty
					// list.
					if (3==flag) {
						themeslist=new ArrayList<Theme>();
						JSONArray array= jsonflag.getJSONArray("themes");
						for (int i = 0; i < array.length(); i++) {
							JSONObject obj=array.getJSONObject(i);
							Theme theme = new Theme();
							System.out.println(i);
							theme.setId(obj.getInt("id"));
							theme.setPicture(obj.getString("picture"));
							theme.setThemename(obj.getString("themename"));
							// The price is narrowed from double to float.
							theme.setPrice((float)obj.getDouble("price"));
							theme.setIntroduction(obj.getString("introduction"));
							themeslist.add(theme);
						}
					}
					mapback=new HashMap<Object, Object>();
					mapback.put("flag", flag);
					mapback.put("countpage", countpage);
					mapback.put("themeslist", themeslist);
				} catch (JSONException e1) {
					e1.printStackTrace();	
				}
			}
		}
		return mapback;
	}
	/**
	 * 发送查询主题请求
	 * @param map
	 */
	public static JSONObject queryThemeList(Map<String, String> map) 
			throws JSONException, IOException {
		String url = "http://app-server.example/loadThemes";
		JSONObject jsonObject = null;
		// Same retry rule as the resource query: up to four POSTs, then null if every reply was
		// null.
		String json = HttpUtil.postRequest(url, map);
		for (int i = 0; json == null && i <= 2; i++) {
			json = HttpUtil.postRequest(url, map);
		}
		if (json != null) {
			jsonObject = new JSONObject(json);
		}
		return jsonObject;
	}
	
	
	/**
	 * 获取年级列表
	 * 
	 * @param context
	 * @param map
	 * @return HashMap<Object,Object>{数据标识,年级列表}
	 */
	public static Map<Object, Object> getLevelsList(Context context,
			Map<String, String> map) throws JSONException, IOException {
		// Unlike the resource list, there is no countpage here; a missing flag throws to the
		// caller, while a bad element inside the array is caught and gives a null result.
		Map<Object, Object> mapback=null;
		List<Level> levelslist=new ArrayList<Level>();
		
		if (HttpUtil.isNetworkConnected(context)) {
			JSONObject jsonflag=queryLevelList(map);
			if(jsonflag!=null){
				flag=jsonflag.getInt("flag");
				try {
					JSONArray array= jsonflag.getJSONArray("levels");
					for (int i = 0; i < array.length(); i++) {
						JSONObject obj=array.getJSONObject(i);
						Level level = new Level();
						System.out.println(i);
						level.setId(obj.getInt("id"));
						level.setPicture(obj.getString("picture"));
						level.setLevelname(obj.getString("levelname"));
						System.out.println("levelname:"+obj.getString("levelname"));
						levelslist.add(level);
					}
					// The map is assigned only after every level parsed, so a partial list is
					// never returned.
					mapback = new HashMap<Object, Object>();
					mapback.put("flag", flag);
					mapback.put("levelslist", levelslist);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return mapback;
	}
		
	/**
	 * 发送查询年级请求
	 * 
	 * @param map
	 */
	public static JSONObject queryLevelList(Map<String, String> map) throws JSONException,
		IOException {
		String url = "http://app-server.example/loadLevels";
		JSONObject jsonObject = null;
		String json = HttpUtil.postRequest(url, map);
		for (int i = 0; json == null && i <= 2; i++) {
			json = HttpUtil.postRequest(url, map);
		}
		if (json != null) {
			jsonObject = new JSONObject(json);
		}
		return jsonObject;
	}
	
	/**
	 * 获取学科列表
	 * 
	 * @param context
	 * @param map
	 * @return HashMap<Object,Object>{数据标识,学科列表}
	 */
	public static Map<Object, Object> getSubjectsList(Context context,
			Map<String, String> map) throws JSONException, IOException  {
		// Follows the same pattern as getLevelsList, with sequence as an extra required field per
		// subject.
		Map<Object, Object> mapback=null;
		List<Subject> subjectslist=new ArrayList<Subject>();
		
		if (HttpUtil.isNetworkConnected(context)) {
			JSONObject jsonflag=querySubjectList(map);
			if (jsonflag!=null) {
				flag=jsonflag.getInt("flag");
				try {
					JSONArray array= jsonflag.getJSONArray("subjects");
					for (int i = 0; i < array.length(); i++) {
						JSONObject obj=array.getJSONObject(i);
						Subject subject = new Subject();
						System.out.println(i);
						subject.setId(obj.getInt("id"));
						subject.setPicture(obj.getString("picture"));
						subject.setSubjectname(obj.getString("subjectname"));
						System.out.println("subjectname:"+obj.getString("subjectname"));
						subject.setSequence(obj.getInt("sequence"));
						subjectslist.add(subject);
					}
					mapback = new HashMap<Object, Object>();
					mapback.put("flag", flag);
					mapback.put("subjectslist", subjectslist);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return mapback;
	}
	
	/**
	 * 发送查询学科请求
	 * 
	 * @param map
	 */
	public static JSONObject querySubjectList(Map<String, String> map) throws JSONException,
		IOException {
		String url = "http://app-server.example/loadSubjects";
		JSONObject jsonObject = null;
		String json = HttpUtil.postRequest(url, map);
		for (int i = 0; json == null && i <= 2; i++) {
			json = HttpUtil.postRequest(url, map);
		}
		if (json != null) {
			jsonObject = new JSONObject(json);
		}
		return jsonObject;
	}
	
	
	/**
	 * 获取资源详情,和该资源下的详细资源列表
	 * 
	 * @param context
	 * @param message
	 * @param id
	 * @return HashMap<Object,Object>{放置Resource的对象,资源说明列表}
	 */
	public static Map<Object, Object> getDetailResource(Context context,
			String message, int id) {
		// The Resource and list are created before any request, but they are returned only through
		// mapback, which stays null unless the reply's resource object parses.
		Map<Object, Object> mapback=null;
		Resource resource = new Resource();
		List<DetailResource> detailedreslist = new ArrayList<DetailResource>();
		
		if (HttpUtil.isNetworkConnected(context)){
			JSONObject json=null;
			try {
				// Exceptions from the query are caught and printed here, leaving json null, so a
				// network or parse failure surfaces only as a null return.
				json = queryDetailResource(message, id);
			} catch (JSONException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			System.out.println("json---->"+json);
			if (json != null) {
				try {
					// The flag is read as a double and cast, so a numeric value like 2.0 becomes
					// 2; it is stored on the Resource, not in the static flag field.
					resource.setFlag((int)json.getDouble("flag"));
					JSONObject obj=json.getJSONObject("resource");
					Category category = new Category();
					String categoryname=obj.getJSONObject("category").getString("categoryname");
					category.setCategoryname(categoryname);
					resource.setCategory(category);
					
					resource.setId(obj.getInt("id"));
					System.out.println("id---------->"+obj.getInt("id"));
					resource.setPicture(obj.getString("picture"));
					resource.setResourcename(obj.getString("resourcename"));
					System.out.println("resourcename:"+obj.getString("resourcename"));
					resource.setSupport(obj.getInt("support"));
					resource.setSequence(obj.getInt("sequence"));
					resource.setCountdownload(obj.getInt("countdownload"));
					resource.setScore((float)obj.getDouble("score"));
					resource.setIntroduction(obj.getString("introduction"));
					resource.setValidity(obj.getInt("validity"));
					resource.setFree(obj.getString("free"));
					resource.setScreenshot(obj.getString("screenshot"));
					resource.setNeedregister(obj.getInt("needregister"));
					resource.setPrice((float)obj.getDouble("price"));
					resource.setCost((float)obj.getDouble("cost"));
					
					// The map exists before detailResources is read, so if that array or one of
					// its fields is missing the caller gets a map holding "resource" but no
					// "detailedreslist" key.
					mapback=new HashMap<Object, Object>();
					mapback.put("resource", resource);
					
					JSONArray detailarr = json.getJSONArray("detailResources");
					for (int i = 0; i < detailarr.length(); i++) {
						DetailResource detailres = new DetailResource();
						// Each element needs id, volume and oldname; the element object is looked
						// up again for every field.
						detailres.setId(detailarr.getJSONObject(i).getInt("id"));
						detailres.setVolume(detailarr.getJSONObject(i).getInt("volume"));
						detailres.setOldname(detailarr.getJSONObject(i).getString("oldname"));
						detailedreslist.add(detailres);
					}
					mapback.put("detailedreslist", detailedreslist);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return mapback;
	}
	/**
	 * 发送查询资源详情请求
	 * 
	 * @param message
	 * @param res_id
	 */
	public static JSONObject queryDetailResource(String message,
			int res_id) throws JSONException, IOException {
		// Unlike the list queries, this builds its own form map from the message and resource id.
		Map<String, String> map = new HashMap<String, String>();
		map.put("message", message);
		map.put("id", res_id+"");

		String url = "http://app-server.example/loadDetailResource";
		JSONObject jsonObject = null;
		String json = HttpUtil.postRequest(url, map);
		for (int i = 0; json == null && i <= 2; i++) {
			json = HttpUtil.postRequest(url, map);
		}
		if (json != null) {
			jsonObject = new JSONObject(json);
		}
		return jsonObject;
	}

	/**
	 * 发送查询临时地址请求
	 * 
	 * @param message
	 * @param id
	 *            详细资源id
	 * @param flag
	 */
	public static JSONObject queryDetailResourceAddress(String message,
			int id,int flag) throws JSONException, IOException {
		// The flag parameter shadows the static field, so the request sends the argument, not the
		// last reply's flag; the raw reply is returned for the caller to read.
		Map<String, String> map = new HashMap<String, String>();
		map.put("id", id+"");
		map.put("flag", flag+"");
		map.put("message", message);

		String url = "http://app-server.example/loadResourceAddress";
		JSONObject jsonObject = null;
		String json = HttpUtil.postRequest(url, map);
		for (int i = 0; json == null && i <= 2; i++) {
			json = HttpUtil.postRequest(url, map);
		}
		if (json != null) {
			jsonObject = new JSONObject(json);
		}
		return jsonObject;
	}
	/**
	 * 发送购买资源或主题请求
	 * 
	 * @param id
	 * @param flag
	 */
	public static JSONObject queryBuyResource(int id,int flag)
			throws JSONException, IOException {
		// The form carries only id and flag, with no message key; the flag parameter again shadows
		// the static field.
		Map<String, String> map = new HashMap<String, String>();
		map.put("id", id+"");
		map.put("flag", flag+"");

		String url = "http://app-server.example/buyResourceOrTheme";
		JSONObject jsonObject = null;
		String json = HttpUtil.postRequest(url, map);
		for (int i = 0; json == null && i <= 2; i++) {
			json = HttpUtil.postRequest(url, map);
		}
		if (json != null) {
			jsonObject = new JSONObject(json);
		}
		return jsonObject;
	}
	
	public static Map<Object, Object> getVorcherLogList(Context context)
			throws JSONException, IOException{
		// The map is created up front, so this method never returns null: offline or no reply
		// gives an empty map, and a failure inside the loop gives a map without "flag".
		Map<Object, Object> mapback=new HashMap<Object, Object>();
		List<RechargeRecord> vorcherslist=new ArrayList<RechargeRecord>();
		if(HttpUtil.isNetworkConnected(context)){
			JSONObject jsonflag=queryVorcherLogList();
			if(jsonflag!=null){
				// This read sits outside the try, so a reply without flag throws JSONException to
				// the caller.
				flag=jsonflag.getInt("flag");
				try {
					JSONArray array= jsonflag.getJSONArray("records");
					System.out.println(array);
					for (int i = 0; i < array.length(); i++) {
						JSONObject obj=array.getJSONObject(i);
						RechargeType rechargeType = new RechargeType();
						String reType=obj.getJSONObject("rechargeType").getString("typename");
						rechargeType.setTypename(reType);
						
						String datetime = obj.getString("rechargetime");
						System.out.println(datetime);
						// Every 'T' is replaced, turning a value shaped like yyyy-MM-ddTHH:mm:ss
						// into yyyy-MM-dd HH:mm:ss for display.
						String timedate = datetime.replace('T', ' ');
						System.out.println(timedate);
						RechargeRecord record = new RechargeRecord();
						System.out.println(i);
						// The balance is narrowed from double to float.
						record.setBalance((float) obj.getDouble("balance"));
						record.setRechargeType(rechargeType);
						record.setRechargetime(timedate);
						vorcherslist.add(record);
					}
					mapback.put("flag", flag);
					// Callers must read the list under the key voucherslist, which is spelled
					// differently from the method name.
					mapback.put("voucherslist", vorcherslist);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return mapback;
	}
		
	public static JSONObject queryVorcherLogList()
			throws JSONException, IOException {
		// An empty form map is posted; the request carries no parameters.
		Map<String, String> map = new HashMap<String, String>();

		String url = "http://app-server.example/getRechargeRecords";
		JSONObject jsonObject = null;
		String json = HttpUtil.postRequest(url, map);
		for (int i = 0; json == null && i <= 2; i++) {
			json = HttpUtil.postRequest(url, map);
		}
		if (json != null) {
			jsonObject = new JSONObject(json);
		}
		return jsonObject;
	}
	
	public static Map<Object, Object> getBuyResourceList(Context context)
			throws JSONException, IOException{
		// There is no try here, so any JSONException while parsing orders propagates to the
		// caller; offline or no reply gives an empty, non-null map.
		Map<Object, Object> mapback=new HashMap<Object, Object>();
		List<Orders> orderslist=new ArrayList<Orders>();
		
		if(HttpUtil.isNetworkConnected(context)){
		JSONObject jsonflag=queryBuyResourceList();
		if(jsonflag!=null){
			flag=jsonflag.getInt("flag");
				
			JSONArray array= jsonflag.getJSONArray("orders");
			
			System.out.println("resource------>"+array);
			for (int i = 0; i < array.length(); i++) {
				System.out.println(i);
				JSONObject obj=array.getJSONObject(i);
				Orders order = new Orders();
				
				String buytime = obj.getString("buytime");
				// Both timestamps get the same 'T'-to-space rewrite as recharge times.
				String oldtime = obj.getString("limittime");
				String timebuy=buytime.replace('T', ' ');
				String timeold=oldtime.replace('T', ' ');
				order.setBuytime(timebuy);
				order.setLimittime(timeold);
				
				// The pay amount is narrowed from double to float.
				float price = (float) obj.getDouble("pay");
				order.setPay(price);
				// JSONObject.NULL 与 null 相等：没有主题时为资源订单
				if((obj.get("theme")).equals(null)){
					Resource resource = new Resource();
					String resname = obj.getJSONObject("resource").getString("resourcename");
					int resid = obj.getJSONObject("resource").getInt("id");
					resource.setId(resid);
					resource.setResourcename(resname);
					order.setResource(resource);
					// Exactly one of resource and theme is set on each order, so callers can test
					// either for null to tell the kinds apart.
					order.setTheme(null);
				}else{
					Theme theme = new Theme();
					String themename = obj.getJSONObject("theme").getString("themename");
					int themeid = obj.getJSONObject("theme").getInt("id");
					theme.setId(themeid);
					theme.setThemename(themename);
					order.setResource(null);
					order.setTheme(theme);
					
				}
				orderslist.add(order);
				System.out.println("order:"+order);
			}
				// The flag and list are put only after every order parsed.
				mapback.put("flag", flag);
				mapback.put("orderslist", orderslist);
			}
		}
		return mapback;
	}
	
	public static JSONObject queryBuyResourceList()
			throws JSONException, IOException {
		Map<String, String> map = new HashMap<String, String>();

		String url = "http://app-server.example/getConsumptionRecords";
		JSONObject jsonObject = null;
		// Same retry rule as the other queries: up to four POSTs, then null if every reply was
		// null.
		String json = HttpUtil.postRequest(url, map);
		for (int i = 0; json == null && i <= 2; i++) {
			json = HttpUtil.postRequest(url, map);
		}
		if (json != null) {
			jsonObject = new JSONObject(json);
		}
		return jsonObject;
	}
	
}
