/*
 * Lists the resources of one grade, whose id arrives as the intent extra "grade_id", and pages
 * them in through a footer "more" button. onCreate looks up the views and starts loadingTask,
 * which fetches page 1 on an AsyncTask. onPostExecute reads flag and countpage, and toastFlag
 * stores the rows, manages the footer and advances pagenow. The footer button calls resourcesList
 * for the page in pagenow and appends the result to resourcelist, which BaseAdapterRes draws.
 * After a load, the update runnable keeps notifying the adapter for a while, and the refresh
 * button in the empty state reruns onCreate with initialized reset.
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
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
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
import tornenia.edu.client.dao.StringHandle;
import tornenia.edu.client.dao.TorneniaSession;
import tornenia.edu.client.po.ImageResource;
import tornenia.edu.client.po.Resource;
import tornenia.edu.more.function.DetailedInterfaceActivity;

public class GradeItemsActivity extends Activity {//不是继承listActivity

	ImageView iv_back, iv_buy;
	/**
	 * Footer view inflated from button_more and added to the list only while more pages remain; bt
	 * is the button inside it that loads the next page.
	 */
	View button;
	ListView listView_res;
	RelativeLayout re_pro;
	Button button_refresh, bt;
	TextView tv_grade_items;

	/**
	 * Rows drawn by BaseAdapterRes, set only when the server flag is 3, grown in place by each
	 * "more" click, and indexed by position in the item click listener.
	 */
	List<Resource> resourcelist;
	List<Resource> resourcelist_more;
	int grade_id;
	/**
	 * Created in onPostExecute in the same pass that adds the footer, so it exists before the
	 * "more" button can post update through it.
	 */
	Handler handler;

	BaseAdapter baAdapter_res;

	// 数据接口
	String message;
	// 分页部分数据
	int pagenow = 1;
	// 总共有几页
	int countpage;

	// 返回值
	int flag;

	/**
	 * Response map from ResourceDao, written by the background task and by resourcesList and read
	 * on the UI thread; it starts empty, so a first load that throws leaves it empty and the empty
	 * state is shown.
	 */
	Map<Object, Object> arrayResMap = new HashMap<Object, Object>();

	/**
	 * Keeps the view lookup and first fetch in onCreate to one run; the refresh button clears it
	 * so both happen again.
	 */
	int initialized = 0;
	/**
	 * Next list position whose picture has not been requested yet; getView downloads only for that
	 * position and serves all others from imageResource.
	 */
	int pic = 0;
	ImageResource imageResource = ImageResource.getImageResource();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_homepage_list_theme_res);
		message = getResources().getString(R.string.message);

		if (initialized == 0) {
			iv_back = (ImageView) findViewById(R.id.iV_more_homepage_list_theme_res_back_icon);
			iv_buy = (ImageView) findViewById(R.id.iV_more_homepage_list_theme_res_buy);
			iv_buy.setVisibility(View.GONE);
			listView_res = (ListView) findViewById(R.id.listview_homepage_theme_res);
			button_refresh = (Button) findViewById(R.id.button_refresh_theme_res);
			tv_grade_items = (TextView) findViewById(R.id.textView_refresh_theme_res);
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			button = inflater.inflate(R.layout.button_more, null);
			bt = (Button) button.findViewById(R.id.button_more_look);
			// The starting intent must carry extras; a missing "grade_id" key gives 0 from getInt.
			grade_id = getIntent().getExtras().getInt("grade_id");// 上一个页面传来的grade_id
			re_pro = (RelativeLayout) findViewById(R.id.relay_progressbar_theme_res);

			loadingTask();

			initialized = 1;
		}

		iv_back.setOnClickListener(new OnClickListenerOthers());
		bt.setOnClickListener(new OnClickListenerOthers());
		listView_res.setOnItemClickListener(new OnItemClickListenerThemeRes());
		listView_res.setOnScrollListener(osl);

		button_refresh.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Toast.makeText(GradeItemsActivity.this, "正在刷新", Toast.LENGTH_SHORT)
						.show();
				initialized = 0;
				tv_grade_items.setVisibility(View.GONE);
				button_refresh.setVisibility(View.GONE);
				re_pro.setVisibility(View.VISIBLE);
				// Calling onCreate directly runs setContentView again, which replaces every view,
				// and with initialized at 0 the lookups and loadingTask run anew; listeners are
				// then set on the new views.
				GradeItemsActivity.this.onCreate(savedInstanceState);
			}
		});

	}

	AbsListView.OnScrollListener osl = new AbsListView.OnScrollListener() {

		public void onScrollStateChanged(AbsListView view, int scrollState) {

		}

		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			listView_res.requestFocusFromTouch();
		}

	};

	/**
	 * Each run makes the list rebuild its visible rows through getView.
	 */
	Runnable update = new Runnable() {
		public void run() {
			// 通知listView刷新
			baAdapter_res.notifyDataSetChanged();
			if (count < 20) {
				// 在发一个消息给自己，每隔500ms通知listView刷新一次，
				// 由于设定了最大次数是20次，所以相当于10秒钟后这个消息就会停止。
				handler.postDelayed(update, 500);
				count++;
			} else {
				// 如果大于20次停止向自己发消息
				handler.removeCallbacks(update);
				// 将count清0，备用
				count = 0;
			}
		}
	};
	int count = 0;

	private void loadingTask() {
		if (!HttpUtil.isNetworkConnected(this)) {
			Toast.makeText(this, "请检查网络连接", Toast.LENGTH_SHORT).show();
			listView_res.setVisibility(View.INVISIBLE);
			tv_grade_items.setVisibility(View.VISIBLE);
			button_refresh.setVisibility(View.VISIBLE);
			re_pro.setVisibility(View.GONE);
		} else {
			new AsyncTask() {

				@Override
				protected Object doInBackground(Object... params) {
					try {
						// Always asks for page 1; pagenow is not passed here. On failure
						// arrayResMap is null.
						arrayResMap = ResourceDao.sendResourceList(
								GradeItemsActivity.this, message, 0, grade_id,
								0, 0, null, 1);
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					return arrayResMap;
				}

				@Override
				protected void onPostExecute(Object result) {
					// A null or empty map means no data came back, so the empty state is shown.
					if (arrayResMap == null || arrayResMap.size() == 0) {
						resourcelist = null;
					} else {
						// countpage is read only for the first page; later pages keep the page-1
						// value.
						if (pagenow == 1) {
							flag = (Integer) arrayResMap.get("flag");
							countpage = (Integer) arrayResMap.get("countpage");
						}
						// Only flag 3 sets resourcelist, so on a first load any other flag leaves
						// it null and the empty state below is shown.
						toastFlag(flag);
					}
					if (resourcelist != null) {
						listView_res.setVisibility(View.VISIBLE);
						tv_grade_items.setVisibility(View.GONE);
						button_refresh.setVisibility(View.GONE);
						baAdapter_res = new BaseAdapterRes();
						listView_res.setAdapter(baAdapter_res);
						// Starting from count 0, runs 1 to 20 each post again and run 21 sees
						// count 20 and stops, about 10.5 s after this first post.
						handler = new Handler();
						handler.postDelayed(update, 500);
					} else {
						listView_res.setVisibility(View.INVISIBLE);
						tv_grade_items.setVisibility(View.VISIBLE);
						button_refresh.setVisibility(View.VISIBLE);
						// The network is checked again because it may have dropped while the task
						// ran; offline gets a text message, online without rows only a toast.
						if (!HttpUtil
								.isNetworkConnected(getApplicationContext())) {
							tv_grade_items.setText("请检查网络连接");
						} else {
							Toast.makeText(getApplicationContext(), "暂无数据",
									Toast.LENGTH_SHORT).show();
						}
					}

					re_pro.setVisibility(View.GONE);
				}
			}.execute();
		}

	}

	/**
	 * Status codes: 0 unsupported device, 1 no matching data, 2 bad page number, 3 success; only 3
	 * stores rows and advances pagenow. With countpage 3, page 1 adds the footer, page 2 changes
	 * nothing and page 3 removes it; with countpage 1 the footer is never added, so nothing is
	 * removed.
	 */
	void toastFlag(int flag) {
		if (flag == 0) {
			Toast.makeText(this, "暂时不支持您的手机", Toast.LENGTH_SHORT).show();// 设备类型错误
		} else if (flag == 1) {
			Toast.makeText(this, "暂时没有您要查询的数据", Toast.LENGTH_SHORT).show();
		} else if (flag == 2) {
			Toast.makeText(this, "页码不正确", Toast.LENGTH_SHORT).show();
		} else if (flag == 3) {
			resourcelist = (List<Resource>) arrayResMap.get("resourcelist");
			System.out.println("resourcelist---->graderes" + resourcelist);
			if (pagenow < countpage) {
				if (pagenow == 1) {
					listView_res.addFooterView(button);
				}
			} else if (pagenow == countpage) {
				if (pagenow != 1) {
					listView_res.removeFooterView(button);
				}
			}
			// pagenow now names the page the next "more" click will request.
			pagenow += 1;
		}
	}

	/**
	 * Fetches one page on the calling thread with the same flag handling as toastFlag, but returns
	 * the rows instead of storing them. Returns null when offline, when the map is null, on flags
	 * 0 to 2 or after a caught exception; it overwrites arrayResMap and flag, while countpage
	 * keeps its first-page value.
	 */
	public List<Resource> resourcesList(String message, int category_id,
			int levels_id, int subject_id, int theme_id, String theme_name,
			int page) {
		List<Resource> reslist = null;
		try {
			// 判断网络是否连接
			if (!HttpUtil.isNetworkConnected(this)) {
				Toast.makeText(this, "请检查网络连接", Toast.LENGTH_SHORT).show();
				return null;
			}
			arrayResMap = ResourceDao.sendResourceList(this, message,
					category_id, levels_id, subject_id, theme_id, theme_name,
					page);

			if (arrayResMap != null) {
				flag = (Integer) arrayResMap.get("flag");
				if (flag == 0) {
					Toast.makeText(this, "暂时不支持您的手机", Toast.LENGTH_SHORT)
							.show();// 设备类型错误
				} else if (flag == 1) {
					Toast.makeText(this, "暂时没有您要查询的数据", Toast.LENGTH_SHORT)
							.show();
				} else if (flag == 2) {
					Toast.makeText(this, "页码不正确", Toast.LENGTH_SHORT).show();
				} else if (flag == 3) {
					reslist = (List<Resource>) arrayResMap.get("resourcelist");
					System.out.println("resourcelist---->graderes" + reslist);
					if (pagenow < countpage) {
						if (pagenow == 1) {
							listView_res.addFooterView(button);
						}
					} else if (pagenow == countpage) {
						if (pagenow != 1) {
							listView_res.removeFooterView(button);
						}
					}
					pagenow += 1;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return reslist;

	}

	/**
	 * position maps straight into resourcelist, the list the adapter draws; the resource id is
	 * passed under the key "recouseid".
	 */
	public class OnItemClickListenerThemeRes implements AdapterView.OnItemClickListener {

		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Intent intent = new Intent();
			intent.setClass(GradeItemsActivity.this,
					DetailedInterfaceActivity.class);
			Bundle bundle = new Bundle();
			bundle.putInt("recouseid", resourcelist.get(position).getId());
			intent.putExtras(bundle);
			startActivity(intent);
		}
	}

	public class OnClickListenerOthers implements View.OnClickListener {
		public void onClick(View v) {
			if (v.getId() == iv_back.getId()) {
				finish();
			} else if (v.getId() == bt.getId()) {
				// grade_id goes in the levels_id position, as in loadingTask, and pagenow already
				// holds the next page number.
				resourcelist_more = resourcesList(message, 0, grade_id, 0, 0,
						null, pagenow);
				if (resourcelist_more != null) {
					// Appending in place to the list the adapter reads means no new adapter is
					// needed; a null result leaves the list unchanged.
					resourcelist.addAll(resourcelist_more);
				}
				// update is only queued here, so count is already 0 when it runs and a full cycle
				// of refreshes follows.
				handler.post(update);
				count = 0;
			}
			listView_res.requestFocusFromTouch();
		}

	}

	/**
	 * Reads resourcelist on every call, so appended rows show after the next notify; getView
	 * inflates a new row each time instead of reusing convertView.
	 */
	public class BaseAdapterRes extends BaseAdapter {

		public int getCount() {
			return resourcelist.size();

		}

		public Object getItem(int position) {
			return resourcelist.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.homepage_list_theme_res, null);
			// imageview
			ImageView iv = (ImageView) view
					.findViewById(R.id.imageView_list_homepage_theme_res_png);
			// 图片逐个下载，已加载过的从缓存中取
			if (pic == position) {
				// With pic at 4, drawing row 4 queues its download and moves pic to 5, while
				// redrawing row 2 reads the cached bitmap.
				Handler handler_pic = new Handler();
				handler_pic.post(new LoadPicture(iv, resourcelist.get(position)
						.getPicture()));
				this.notifyDataSetChanged();
				pic++;
			} else {
				iv.setImageBitmap(imageResource.getBitmap(resourcelist.get(
						position).getPicture()));
				this.notifyDataSetChanged();
			}
			// textview标题
			TextView tv1 = (TextView) view
					.findViewById(R.id.textView_list_homepage_theme_res_title);
			tv1.setText(resourcelist.get(position).getResourcename());
			// 类别
			TextView tv2 = (TextView) view
					.findViewById(R.id.textView_list_homepage_theme_res_type);
			tv2.setText(resourcelist.get(position).getCategory()
					.getCategoryname());
			// 总分集数大小
			TextView tv3 = (TextView) view
					.findViewById(R.id.textView_list_homepage_theme_res_bigandsmall);
			tv3.setText(StringHandle.getVolume(resourcelist.get(position)
					.getSequence()));
			// 评分
			RatingBar ratingBar = (RatingBar) view
					.findViewById(R.id.ratingBar_list_homepage_theme_res);
			ratingBar.setRating(resourcelist.get(position).getScore());
			// 下载量

			TextView tv4 = (TextView) view
					.findViewById(R.id.textView_list_homepage_theme_res_download_number);
			tv4.setText("("
					+ StringHandle.getDownloadNum(resourcelist.get(position)
							.getCountdownload()) + ")");
			return view;
		}

	}

	// 设置session
	@Override
	protected void onResume() {
		// Each time the activity comes to the foreground it becomes the session's
		// "current_context".
		TorneniaSession.getSession().put("current_context", this);
		super.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity and returns true so the event goes no further; other keys
		// keep default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
