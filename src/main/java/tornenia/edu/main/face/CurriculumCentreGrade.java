/*
 * A custom LinearLayout that shows a list of levels (grades), each row with a picture and a name,
 * fetched through ResourceDao. onCreate inflates the layout and looks up the views once, then
 * calls refresh. refresh clears the "level_list" entry in the shared session, fetches with
 * preLevelList on a background thread, and on the UI thread either fills a new adapter or shows
 * the retry text and button. After a non-empty load, the update runnable keeps notifying the
 * adapter for a few seconds so pictures loaded later can appear. onCreate must run before refresh
 * or handlerRefresh, since both use the views it looks up.
 */
package tornenia.edu.main.face;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

import tornenia.edu.client.dao.HttpUtil;
import tornenia.edu.client.dao.LoadPicture;
import tornenia.edu.client.dao.ResourceDao;
import tornenia.edu.client.dao.TorneniaSession;
import tornenia.edu.client.po.ImageResource;
import tornenia.edu.client.po.Level;

/********************************
 * 课程年级列表界面
 *
 */
public class CurriculumCentreGrade extends LinearLayout {

	/**
	 * Replaced by a new BaseAdapterLevel on each non-empty load; the update runnable notifies
	 * whichever instance is current.
	 */
	BaseAdapter baAdapter_level;

	ListView listView_level;

	Button button_refresh;

	TextView tv_grade;

	RelativeLayout re_pro;

	/**
	 * Holds the last response from ResourceDao.getLevelsList; only its "flag" and "levelslist"
	 * keys are read.
	 */
	Map<Object,Object> arrayLevelMap = new HashMap<Object, Object>();

	//获取会话对象
	static TorneniaSession session = TorneniaSession.getSession();

	/**
	 * The list behind the adapter and the click listener, also stored in the session as
	 * "level_list", so both refer to the same object that refresh empties and refills.
	 */
	List<Level> levellist;
	
	Activity activity;

	boolean isnull;

	Handler handler;

	/**
	 * Stays 0 until the first onCreate has inflated the layout; later onCreate calls skip
	 * inflation and only re-register the listeners and the session marker.
	 */
	int initialized = 0;

	/**
	 * Position of the next row whose picture is fetched with LoadPicture; refresh resets it to 0.
	 */
	int pic = 0;

	/**
	 * Status from the last fetch: 2 means a list came back, while 0 and 1 only produce a toast in
	 * levelList.
	 */
	int flag;

	/**
	 * How many times update has reposted itself; it stops after reaching 10.
	 */
	int count = 0;

	String message;

	ImageResource imageResource = ImageResource.getImageResource();

	/**
	 * The context is cast to Activity, so this view must be created with an Activity context.
	 */
	public CurriculumCentreGrade(Context context) {
		super(context);
		activity = (Activity)context;
	}


	public CurriculumCentreGrade(Context context, AttributeSet attrs) {
		super(context, attrs);
		activity = (Activity)context;
	}

	public void onCreate() {
		if (initialized == 0) {
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.main_courriculum_centre_list_grade, this);

			message = activity.getResources().getString(R.string.message);

			listView_level = (ListView) findViewById(R.id.listview_curriculum_grade);
			button_refresh = (Button) findViewById(R.id.button_refresh_grade);
			tv_grade = (TextView)findViewById(R.id.textView_refresh_grade);
			re_pro = (RelativeLayout)findViewById(R.id.relay_progressbar_grade);

			if (handler == null) {
				handler = new Handler();
			}
			// The views must be looked up before refresh runs, because its onPreExecute touches
			// them at once.
			refresh();
			initialized = 1;
		}
		session.put("refresh", "CurriculumCentreGrade");

		// The listeners are set on every onCreate call, not only the first.
		listView_level.setOnItemClickListener(levelClickListener);
		listView_level.setOnScrollListener(scrollListener);
		button_refresh.setOnClickListener(refreshClickListener);
	}


	/**
	 * Posts refresh to the handler's thread, creating the handler on the calling thread if none
	 * exists yet.
	 */
	public void handlerRefresh(){
		if(handler == null){
			handler = new Handler();
		}
		handler.post(runnableMenu);
	}

	Runnable runnableMenu = new Runnable() {

		@Override
		public void run() {
			refresh();
		}
	};


	/**
	 * Uses the session's cached list when "level_list" is present; otherwise it fetches with
	 * levelList and caches only a non-null result, then updates the views the same way refresh's
	 * onPostExecute does.
	 */
	Runnable runnable = new Runnable() {

		@Override
		public void run() {
			if (session.get("level_list") ==null) {
				if(levellist != null){
					levellist.removeAll(levellist);
				}else{
					levellist = new ArrayList<Level>();
				}
				List<Level> ll = levelList(message, "");

				if(ll != null){
					levellist.addAll(ll);
					session.put("level_list", levellist);
				}

			} else {
				levellist = (List<Level>) session.get("level_list");

			}

			if (levellist.size() != 0) {
				listView_level.setVisibility(View.VISIBLE);
				tv_grade.setVisibility(View.GONE);
				button_refresh.setVisibility(View.GONE);
				baAdapter_level = new BaseAdapterLevel();
				listView_level.setAdapter(baAdapter_level);
				// A fresh handler on the current thread drives the repeated adapter notifications.
				handler = new Handler();
				handler.postDelayed(update, 500);
			} else {
				listView_level.setVisibility(View.INVISIBLE);
				tv_grade.setVisibility(View.VISIBLE);
				button_refresh.setVisibility(View.VISIBLE);

				// When the device is offline, the generic empty-state text is replaced with a
				// network hint.
				if (!HttpUtil.isNetworkConnected(activity)) {
					tv_grade.setText("请检查网络连接");
				}
			}
			re_pro.setVisibility(View.GONE);
		}
	};

	/**
	 * Hides the empty-state controls and shows the progress bar before refreshing; refresh's
	 * onPreExecute repeats these steps.
	 */
	View.OnClickListener refreshClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Toast.makeText(activity, "正在刷新", Toast.LENGTH_SHORT).show();
			tv_grade.setVisibility(View.GONE);
			button_refresh.setVisibility(View.GONE);
			re_pro.setVisibility(View.VISIBLE);
			refresh();
		}
	};

	AdapterView.OnItemClickListener levelClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position,
				long arg3) {
			Intent intent = new Intent();
			intent.setClass(activity, GradeItemsActivity.class);
			Bundle bundle = new Bundle();
			// Passes the id of the tapped level. position indexes levellist, which is the list the
			// adapter shows.
			bundle.putInt("grade_id", levellist.get(position).getId());

			intent.putExtras(bundle);

			activity.startActivity(intent);
		}
	};

	AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// Runs on every scroll callback, so the list keeps focus in touch mode while it moves.
			listView_level.requestFocusFromTouch();
		}
	};

	/**
	 * 刷新UI
	 */
	Runnable update = new Runnable() {
		@Override
		public void run() {
			baAdapter_level.notifyDataSetChanged();
			if (count < 10) {
				handler.postDelayed(update, 500);
				count++;
			} else {
				handler.removeCallbacks(update);
				count = 0;
			}
		}
	};

	/**
	 * On any failure (offline, null response, flag 0 or 1, JSON or IO error) it returns null, and
	 * each of the first three cases shows a toast.
	 */
	public List<Level> levelList(String message, String subject_id) {

		List<Level> lievelist = null;

		try {
			Map<String, String> map = new HashMap<String, String>();

			map.put("message", message);
			map.put("subject_id", subject_id);

			if (!HttpUtil.isNetworkConnected(activity)) {
				Toast.makeText(activity, "请检查网络连接", Toast.LENGTH_SHORT)
				.show();
			} else {
				arrayLevelMap = ResourceDao.getLevelsList(activity, map);

				if (arrayLevelMap != null) {
					flag = (Integer) arrayLevelMap.get("flag");

					if (flag == 0) {
						Toast.makeText(activity,
								"暂时不支持您的手机", Toast.LENGTH_SHORT).show();
					} else if (flag == 1) {
						Toast.makeText(activity, "暂时没有您要查询的数据",
								Toast.LENGTH_SHORT).show();
					} else if (flag == 2) {
						lievelist = (List<Level>) arrayLevelMap
								.get("levelslist");
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return lievelist;
	}

	/**
	 * Sends the same request as levelList but shows no toasts; offline, a null response, any flag
	 * other than 2, or an exception all return null. refresh calls it from doInBackground.
	 */
	public List<Level> preLevelList(String message, String subject_id) {

		List<Level> lievelist = null;

		try {
			Map<String, String> map = new HashMap<String, String>();

			map.put("message", message);
			map.put("subject_id", subject_id);

			if (!HttpUtil.isNetworkConnected(activity)) {
			} else {
				arrayLevelMap = ResourceDao.getLevelsList(activity, map);

				if (arrayLevelMap == null) {
					return null;
				} else {
					flag = (Integer) arrayLevelMap.get("flag");
					if (flag == 2) {
						lievelist = (List<Level>) arrayLevelMap
								.get("levelslist");
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return lievelist;
	}

	/**
	 * 刷新
	 */
	public void refresh(){
		// The fetch runs in doInBackground; all view changes happen in onPreExecute and
		// onPostExecute on the UI thread.
		new AsyncTask<Object, Object, Object>() {

			protected void onPreExecute() {

				// Detaches the old adapter while loading, so the list stops drawing rows from
				// levellist before it is cleared.
				listView_level.setAdapter(null);
				tv_grade.setVisibility(View.GONE);
				button_refresh.setVisibility(View.GONE);
				re_pro.setVisibility(View.VISIBLE);
				super.onPreExecute();
			};

			@Override
			protected Object doInBackground(Object... arg0) {
				// Dropping the cache means a later run of runnable fetches again instead of
				// reusing a stale list.
				session.remove("level_list");
				return preLevelList(message, "");
			}

			protected void onPostExecute(Object result) {
				// The list is emptied and refilled here on the UI thread, so a list shown by an
				// earlier refresh never changes under its adapter while this one loads.
				if(levellist != null){
					levellist.removeAll(levellist);
				}else{
					levellist = new ArrayList<Level>();
				}
				List<Level> ll = (List<Level>) result;

				if(ll != null){
					levellist.addAll(ll);
					session.put("level_list", levellist);
				}
				// Restarts picture loading from row 0 for the new adapter.
				pic = 0;
				if (levellist.size() != 0) {
					listView_level.setVisibility(View.VISIBLE);
					tv_grade.setVisibility(View.GONE);
					button_refresh.setVisibility(View.GONE);
					baAdapter_level = new BaseAdapterLevel();
					listView_level.setAdapter(baAdapter_level);
					handler = new Handler();
					handler.postDelayed(update, 500);
				} else {
					listView_level.setVisibility(View.GONE);
					listView_level.setVisibility(View.INVISIBLE);
					tv_grade.setVisibility(View.VISIBLE);
					button_refresh.setVisibility(View.VISIBLE);

					if (!HttpUtil.isNetworkConnected(activity)) {
						tv_grade.setText("请检查网络连接");
					}
				}
				re_pro.setVisibility(View.GONE);
			}
		}.execute();
	}

	/**
	 * Reads levellist directly, so its size and contents follow whatever refresh or runnable last
	 * put there; item ids are plain positions.
	 */
	public class BaseAdapterLevel extends BaseAdapter {
		@Override
		public int getCount() {
			return levellist.size();
		}

		@Override
		public Object getItem(int position) {
			return levellist.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			View view = layoutInflater.inflate(R.layout.courriculum_grade, null);

			//加载图片
			ImageView iv = (ImageView) view
					.findViewById(R.id.imageView_courriculum_grade_png);
			// Only the row at position pic gets a LoadPicture posted, after which pic moves on;
			// when rows 0, 1, 2 are first drawn in order, each one is fetched once. Any other row
			// takes its bitmap from the ImageResource cache.
			if (pic == position) {

				Handler handler_pic = new Handler();
				handler_pic.post(new LoadPicture(iv, levellist
						.get(position).getPicture()));
				pic++;
			} else {
				iv.setImageBitmap(imageResource.getBitmap(levellist.get(
						position).getPicture()));
			}
			notifyDataSetChanged();
			TextView tv1 = (TextView) view
					.findViewById(R.id.textView_courriculum_grade);

			//加载年级信息
			tv1.setText(levellist.get(position).getLevelname());

			return view;
		}
	}

}
