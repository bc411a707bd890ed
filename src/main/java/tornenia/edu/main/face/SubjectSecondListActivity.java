/*
 * Shows the subjects under the parent subject given by the "subject_id" intent extra as a list,
 * with a picture and a name on each row. onCreate looks up the views and calls loadingTask, whose
 * background task asks ResourceDao for a response map. onPostExecute reads that map's "flag"
 * through toastFlag, which fills the shared subjectlist field that the adapter and the row click
 * listener read. A Handler then redraws the list every second for a while, so pictures that load
 * later appear. Tapping a row opens SubjectItemsActivity for that row's id.
 */
package tornenia.edu.main.face;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

import tornenia.edu.client.dao.HttpUtil;
import tornenia.edu.client.dao.LoadPicture;
import tornenia.edu.client.dao.ResourceDao;
import tornenia.edu.client.dao.TorneniaSession;
import tornenia.edu.client.po.ImageResource;
import tornenia.edu.client.po.Subject;

/**
 * 课程中心--课程信息--二级（显示二级列表及内容信息）
 */
public class SubjectSecondListActivity extends Activity {
	ListView listView_subject;
	ImageView iv_back;
	Button button_refresh;
	TextView tv_subject;
	RelativeLayout re_pro;
	List<Subject> subjectlist;
	String message;
	BaseAdapter baAdapter_subject;
	/**
	 * Last response map, with an Integer under "flag" and the list under "subjectslist". It is
	 * written on the background thread and read on the main thread by onPostExecute and toastFlag.
	 */
	Map<Object, Object> arraySubjectMap = new HashMap<Object, Object>();
	/**
	 * 0 means onCreate must look up the views and start a load. It is set to 1 once a load starts
	 * and reset to 0 by the refresh button.
	 */
	int loadStarted = 0;
	int count = 0;
	/**
	 * Position of the next row whose picture is fetched through LoadPicture; rows below it use the
	 * bitmap cached in ir. It only advances when the row with exactly this position is drawn, so
	 * scrolling down through rows 0 to 3 fetches each of them once, in order.
	 */
	int pic = 0;
	int subject_id;
	int flag;
	ImageResource ir = ImageResource.getImageResource();
	Handler handler;
	/**
	 * First posted 500 ms after a load. It reposts itself while count is 0 to 9, so the list is
	 * redrawn 11 times. Resetting count to 0 lets the next load start a full cycle again.
	 */
	Runnable update = new Runnable() {

		@Override
		public void run() {
			baAdapter_subject.notifyDataSetChanged();
			// 每秒刷新一次列表，共刷新10次
			if (count < 10) {
				handler.postDelayed(update, 1000);
				count++;
			} else {
				handler.removeCallbacks(update);
				count = 0;
			}
		}
	};

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_courriculum_centre_list_subject_second);
		message = this.getResources().getString(R.string.message);
		if (loadStarted == 0) {
			listView_subject = (ListView) this
					.findViewById(R.id.listview_curriculum_subject_second);
			iv_back = (ImageView) findViewById(R.id.iV_main_courriculun_list_subject_back_icon);
			button_refresh = (Button) this.findViewById(R.id.button_refresh_subject_second);
			tv_subject = (TextView) this.findViewById(R.id.textView_refresh_subject_second);
			re_pro = (RelativeLayout) this.findViewById(R.id.relay_progressbar_subject_second);
			// The starting intent must carry extras; getInt gives 0 if the key is absent.
			subject_id = this.getIntent().getExtras()
					.getInt("subject_id");
			loadingTask();
			loadStarted = 1;
		}
		
		// Listeners are attached on every pass through onCreate, including refresh passes, so they
		// go onto the freshly found views.
		listView_subject.setOnItemClickListener(new SubjectOnClick());
		listView_subject.setOnScrollListener(new OnScrollListenerSubjectSecond());
		iv_back.setOnClickListener(new OnClick());
		//刷新的点击事件
		button_refresh.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Toast.makeText(SubjectSecondListActivity.this, "正在刷新", Toast.LENGTH_SHORT).show();
				// setContentView inflates a new layout on the re-run below, so loadStarted must be
				// 0 for the view fields to be looked up again and a new load to start.
				loadStarted = 0;
				tv_subject.setVisibility(View.GONE);
				button_refresh.setVisibility(View.GONE);
				re_pro.setVisibility(View.VISIBLE);
				SubjectSecondListActivity.this.onCreate(savedInstanceState);
				
				
			}
		});
	}
	/**
	 * 联网操作，调用异步任务
	 */
	private void loadingTask() {
		/**
		 * Integer flag：0：不支持 1：没有信息 2：查询完成
		 * level_id 直接放0
		 * subject_id 用于查询具体课程
		 */
		if (!HttpUtil.isNetworkConnected(SubjectSecondListActivity.this)) {
			Toast.makeText(SubjectSecondListActivity.this, "请检查网络连接", Toast.LENGTH_SHORT)
					.show();
			// With no network the list is hidden and the text and refresh button are shown.
			listView_subject.setVisibility(View.INVISIBLE);
			tv_subject.setVisibility(View.VISIBLE);
			button_refresh.setVisibility(View.VISIBLE);
			re_pro.setVisibility(View.GONE);
		} else {
			// doInBackground runs off the main thread; onPostExecute runs on it, which is why the
			// views are only touched there.
			new AsyncTask() {
				@Override
				protected Object doInBackground(Object... params) {
					Map<String, String> map = new HashMap<String, String>();
					map.put("message", message);
					// level_id is always sent as "0"; only subject_id selects what is queried.
					map.put("level_id", "0");
					map.put("subject_id", subject_id + "");
					// If either exception is thrown, arraySubjectMap stays null, so onPostExecute
					// shows the failure.
					arraySubjectMap = null;
					try {
						// 获取数据(得到各个课程)
						arraySubjectMap = ResourceDao.getSubjectsList(
								SubjectSecondListActivity.this, map);
						System.out.println("--------------->"
								+ arraySubjectMap);
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					return arraySubjectMap;
				}

				@Override
				protected void onPostExecute(Object result) {

					// 判断是否有数据
					if (arraySubjectMap == null || arraySubjectMap.size() == 0) {
						subjectlist = null;
					} else {
						// The cast assumes the DAO stores "flag" as an Integer.
						flag = (Integer) arraySubjectMap.get("flag");
						toastFlag(flag);
					}
					if (subjectlist != null) {
						listView_subject.setVisibility(View.VISIBLE);
						tv_subject.setVisibility(View.GONE);
						button_refresh.setVisibility(View.GONE);
						baAdapter_subject = new BaseAdapterSubject();
						listView_subject.setAdapter(baAdapter_subject);
						// Created in onPostExecute, so the Handler is bound to the main thread's
						// looper that update needs for notifyDataSetChanged.
						handler = new Handler();
						handler.postDelayed(update, 500);
					} else {
						listView_subject.setVisibility(View.INVISIBLE);
						tv_subject.setVisibility(View.VISIBLE);
						button_refresh.setVisibility(View.VISIBLE);
						// Checked again here so a failed load tells a lost connection apart from
						// an empty result.
						if (!HttpUtil
								.isNetworkConnected(SubjectSecondListActivity.this
										.getApplicationContext())) {
							Toast.makeText(SubjectSecondListActivity.this.getApplicationContext(),
									"请检查网络连接", Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(SubjectSecondListActivity.this.getApplicationContext(),
									"暂无数据", Toast.LENGTH_SHORT).show();
						}
					}
					// The progress layout is hidden on both outcomes.
					re_pro.setVisibility(View.GONE);
				}
			}.execute();

		}
	}

	/**
	 * @param flag
	 *            网络请求返回的标志位
	 */
	void toastFlag(int flag) {
		/**
		 * Integer flag：0：不支持 1：没有信息 2：查询完成
		 */
		if (flag == 0) {
			Toast.makeText(SubjectSecondListActivity.this, "暂时不支持您的手机",
					Toast.LENGTH_SHORT).show();
		} else if (flag == 1) {
			Toast.makeText(SubjectSecondListActivity.this, "暂时没有您要查询的数据",
					Toast.LENGTH_SHORT).show();
		} else if (flag == 2) {
			// Unchecked cast; the list is only taken when the flag is 2.
			subjectlist = (List<Subject>) arraySubjectMap.get("subjectslist");
			System.out.println("subjectslist" + subjectlist);
		}
	}

	/**
	 * 获取所有课程信息的List
	 * 
	 * @param message
	 *            标志
	 * @param level_id
	 *            级别id
	 * @param subject_id
	 *            课程id
	 * @return List<Subject> 返回所有课程信息的集合
	 */
	public List<Subject> subjectList(String message, int level_id, int subject_id) {
		// Runs the same request as loadingTask, but synchronously on the calling thread, and
		// returns the list instead of drawing it. It returns null when there is no network, when
		// an exception is caught, when the map is null, or when the flag is not 2. It also
		// overwrites the arraySubjectMap and flag fields.
		List<Subject> subjectlist = null;
		try {
			Map<String, String> map = new HashMap<String, String>();
			map.put("message", message);
			map.put("level_id", level_id + "");
			map.put("subject_id", subject_id + "");
			// 判断手机网络是否连接
			if (!HttpUtil.isNetworkConnected(SubjectSecondListActivity.this)) {
				Toast.makeText(SubjectSecondListActivity.this, "请检查网络连接",
						Toast.LENGTH_SHORT).show();
			} else {
				arraySubjectMap = ResourceDao.getSubjectsList(
						SubjectSecondListActivity.this, map);
				System.out.println("--------------->" + arraySubjectMap);
				if (arraySubjectMap != null) {
					flag = (Integer) arraySubjectMap.get("flag");
					if (flag == 0) {
						Toast.makeText(SubjectSecondListActivity.this, "暂时不支持您的手机",
								Toast.LENGTH_SHORT).show();
					} else if (flag == 1) {
						Toast.makeText(SubjectSecondListActivity.this,
								"暂时没有您要查询的数据", Toast.LENGTH_SHORT).show();
					} else if (flag == 2) {
						subjectlist = (List<Subject>) arraySubjectMap
								.get("subjectslist");
						System.out.println("subjectslist" + subjectlist);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return subjectlist;

	}

	// 返回键关闭当前界面
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the back key after finishing.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			SubjectSecondListActivity.this.finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onResume() {
		// Registers this activity in the session under "current_context" each time it comes to the
		// front.
		TorneniaSession.getSession().put("current_context",this);
		super.onResume();
	}
	public class BaseAdapterSubject extends BaseAdapter {

		@Override
		public int getCount() {
			// Assumes subjectlist is non-null; the adapter is only created when it is.
			return subjectlist.size();
		}

		@Override
		public Object getItem(int position) {
			return subjectlist.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) SubjectSecondListActivity.this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Each call inflates a new row; convertView is not reused.
			View view = inflater.inflate(R.layout.courriculum_subject, null);
			ImageView iv = (ImageView) view
					.findViewById(R.id.imageView_courriculum_subject_png);
			// Only the row whose position equals pic starts a LoadPicture fetch. The periodic
			// redraws by update then show the bitmaps as ir gets them.
			if (pic == position) {
				Handler handler_pic = new Handler();
				handler_pic.post(new LoadPicture(iv, subjectlist.get(position)
						.getPicture()));
				pic++;
			} else {
				iv
						.setImageBitmap(ir.getBitmap(subjectlist.get(position)
								.getPicture()));
			}
			TextView tv1 = (TextView) view
					.findViewById(R.id.textView_courriculum_subject);
			tv1.setText(subjectlist.get(position).getSubjectname());
			System.out.println("name"
					+ subjectlist.get(position).getSubjectname());
			return view;
		}

	}

	class OnClick implements OnClickListener {

		@Override
		public void onClick(View v) {
			SubjectSecondListActivity.this.finish();

		}

	}

	class OnScrollListenerSubjectSecond implements OnScrollListener {

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// Called on every scroll callback, putting the list into touch focus mode.
			listView_subject.requestFocusFromTouch();

		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {

		}

	}
	// 为课程项目添加点击事件实现跳转,进入不同课程的介绍界面
	private class SubjectOnClick implements OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
			Intent intent = new Intent();
			intent.setClass(SubjectSecondListActivity.this, SubjectItemsActivity.class);
			Bundle bundle = new Bundle();
			// The position indexes subjectlist directly, matching getItemId, and the selected
			// subject's id is passed under the same "subject_id" key this screen reads.
			bundle.putInt("subject_id",subjectlist.get(position).getId());
			intent.putExtras(bundle);
			startActivity(intent);
		}
	}

}
