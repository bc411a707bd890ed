/*
 * Shows a paged list of resources for one advertisement id, which it reads from the launching
 * intent. onCreate binds the views and a footer "load more" button, then loadingTask checks
 * connectivity and fetches page 1 in an AsyncTask. The reply map goes through onPostExecute and
 * toastFlag, which set resourcelist, countpage and the footer and advance pagenow. The load-more
 * click fetches the next page through resourcesList on the calling thread and appends it to
 * resourcelist. The update runnable then redraws the adapter several times, and the refresh button
 * runs onCreate again.
 */
package tornenia.edu.main.face;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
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

public class AdvertisementItemsActivity extends Activity {
	ImageView iv_back;// 标示 返回 按钮id
	Button button_refresh, bt;// 刷新 加载更多按钮
	ListView listView_res;// 资源列表 ListView
	int advertisement_id;// 广告Id
	/**
	 * Next page to request: it starts at 1 and each reply with flag 3 adds one, so after the first
	 * page it holds 2.
	 */
	int pagenow = 1;// 页码
	/**
	 * countpage is read only while pagenow is 1; flag keeps the status of the last reply, where 0,
	 * 1 and 2 only show a toast and 3 means the list arrived.
	 */
	int countpage, flag;// 返回标识及 页数
	/**
	 * Written by both the background load and resourcesList; toastFlag reads its "resourcelist"
	 * entry, so it must hold the reply being handled.
	 */
	Map<Object, Object> arrayResMap = new HashMap<Object, Object>();// 取得 返回的 资源列表
	List<Resource> resourcelist, resourcelist_more;
	RelativeLayout re_pro;
	BaseAdapter baAdapter_res;

	View button;
	Handler handler;

	TextView tv_adv;// 判定无网络 按钮 标示
	/**
	 * Index of the next row whose picture is fetched over the network; rows drawn at other
	 * positions read from the ImageResource cache instead.
	 */
	int pic = 0;// 第一次进入图片标示
	/**
	 * Counts update runs; update stops re-posting itself at 10, and load more resets it.
	 */
	int count = 0;// 加载十次后停止
	ImageResource ir = ImageResource.getImageResource();
	String message;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_homepage_list_theme_res);// 加载视图文件

		message = getResources().getString(R.string.message);

		iv_back = (ImageView) findViewById(R.id.iV_more_homepage_list_theme_res_back_icon);
		listView_res = (ListView) findViewById(R.id.listview_homepage_theme_res);
		button_refresh = (Button) findViewById(R.id.button_refresh_theme_res);
		tv_adv = (TextView) findViewById(R.id.textView_refresh_theme_res);

		// 初始化加载更多按钮
		button = ((LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.button_more, null);
		// Inflated once and reused; the flag-3 branches add it as the list footer or remove it.
		bt = (Button) button.findViewById(R.id.button_more_look);

		// The launching intent must carry extras; getInt gives 0 when "advertisement_id" is
		// absent.
		advertisement_id = this.getIntent().getExtras().getInt("advertisement_id");// 取得广告ID

		re_pro = (RelativeLayout) findViewById(R.id.relay_progressbar_theme_res);// 加载时加载动画

		loadingTask();// AsyncTask 异步加载

		iv_back.setOnClickListener(new OnClickListenerOthers());// 给返回标示 添加事件监听
		bt.setOnClickListener(new OnClickListenerOthers());// 给加载更多添加事件监听
		listView_res
				.setOnItemClickListener(new OnItemClickListenerThemeRes());// 给list中的item
																			// 添加事件监听
		listView_res.setOnScrollListener(osl);// 添加滚动事件监听

		/**
		 * 点击刷新时 刷新当前页面
		 */
		button_refresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(AdvertisementItemsActivity.this, "正在刷新",
						Toast.LENGTH_SHORT).show();// 显示正在刷新提示信息

				tv_adv.setVisibility(View.GONE);// 隐藏 无网络状态图
				button_refresh.setVisibility(View.GONE);// 隐藏 刷新 按钮
				re_pro.setVisibility(View.VISIBLE);// 显示加载动画

				// Running onCreate again sets the content view, finds the views, builds the footer
				// and starts loadingTask anew, while fields such as pagenow, resourcelist, handler
				// and count keep their current values.
				AdvertisementItemsActivity.this.onCreate(savedInstanceState);// 刷新当前页面
			}
		});
	}

	// AsyncTask 异步加载资源列表
	void loadingTask() {
		// Offline, no task starts: the list is hidden and the refresh button and no-network text
		// are shown instead.
		if (!HttpUtil.isNetworkConnected(AdvertisementItemsActivity.this)) {// 有无网络状态下
			Toast.makeText(AdvertisementItemsActivity.this, "请检查网络连接",
					Toast.LENGTH_SHORT).show();
			listView_res.setVisibility(View.INVISIBLE);
			tv_adv.setVisibility(View.VISIBLE);
			button_refresh.setVisibility(View.VISIBLE);
			re_pro.setVisibility(View.GONE);
		} else {
			new AsyncTask() {

				protected Object doInBackground(Object... params) {
					try {
						// A failed request gives a null map, and onPostExecute then shows the
						// empty state.
						arrayResMap = ResourceDao.sendResourceList(
								AdvertisementItemsActivity.this, message, 0, 0, 0,
								advertisement_id, null, 1);// 得到 列表
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					return arrayResMap;
				};

				protected void onPostExecute(Object result) {
					// A null or empty map means no reply, so resourcelist is cleared to show the
					// no-data view.
					if (arrayResMap == null || arrayResMap.size() == 0) {// 判断是否包不包含数据
						resourcelist = null;// 设置 资源列表
					} else {
						// After pages have been loaded, a refresh arrives with pagenow above 1, so
						// the earlier flag and countpage are used for the new reply.
						if (pagenow == 1) {// 仅第一页时读取标识值和页数
							// The map must hold Integer values under "flag" and "countpage"; a
							// missing key unboxes null and throws.
							flag = (Integer) arrayResMap.get("flag");// 得到标识值
							countpage = (Integer) arrayResMap.get("countpage");// 得到
																				// 页数
						}

						// Only flag 3 assigns resourcelist, so for other flags any list loaded
						// earlier stays and is still shown below.
						toastFlag(flag);// 判断 flag取得后 执行方法
					}

					// 判定是否显示资源信息
					if (resourcelist != null) {
						listView_res.setVisibility(View.VISIBLE);
						tv_adv.setVisibility(View.GONE);
						button_refresh.setVisibility(View.GONE);

						baAdapter_res = new BaseAdapterRes();// 实例化adapter对象
						listView_res.setAdapter(baAdapter_res);// 设置适配器

						if (handler == null) {// 判定handler是否创建
							handler = new Handler();
						}

						// Starts the redraw loop: the first run comes after 500 ms, and update
						// re-posts itself every 1000 ms until count reaches 10, giving 11 redraws.
						handler.postDelayed(update, 500);// 定时刷新ListView

					} else {
						listView_res.setVisibility(View.INVISIBLE);
						tv_adv.setVisibility(View.VISIBLE);
						button_refresh.setVisibility(View.VISIBLE);
						if (!HttpUtil
								.isNetworkConnected(getApplicationContext())) {
							Toast.makeText(getApplicationContext(),
									"请检查网络连接", Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(getApplicationContext(), "暂无数据",
									Toast.LENGTH_SHORT).show();
						}
					}
					// The progress view is hidden on both the data and the no-data path.
					re_pro.setVisibility(View.GONE);
				};
			}.execute();
		}
	}

	// 添加滚动条事件监听
	AbsListView.OnScrollListener osl = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {// 滚动状态改变事件

		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,// 滚动 中 事件
				int visibleItemCount, int totalItemCount) {
			// Every scroll callback asks for touch focus on the list.
			listView_res.requestFocusFromTouch();// 获得焦点

		}
	};

	// 判定flag状态信息
	void toastFlag(int flag) {
		// For flag 3 the footer is added only on the first page when more pages exist, and removed
		// when a later page is the last. With countpage 3: page 1 adds it and pagenow becomes 2,
		// page 2 changes nothing, page 3 removes it and pagenow becomes 4. With countpage 1 no
		// footer is added.
		if (flag == 0) {
			Toast.makeText(getApplicationContext(), "暂时不支持您的手机",
					Toast.LENGTH_SHORT).show();
		} else if (flag == 1) {
			Toast.makeText(getApplicationContext(), "暂时没有您要查询的数据",
					Toast.LENGTH_SHORT).show();
		} else if (flag == 2) {
			Toast.makeText(getApplicationContext(), "页码不正确",
					Toast.LENGTH_SHORT).show();
		} else if (flag == 3) {// 查询成功执行方法
			resourcelist = (List<Resource>) arrayResMap.get("resourcelist");

			// 判定是否加载更多按钮
			if (pagenow < countpage && pagenow == 1) {
				listView_res.addFooterView(button);
			} else if (pagenow == countpage && pagenow != 1) {
				listView_res.removeFooterView(button);
			}
			pagenow++;// 页码自加
		}
	}

	// 得到资源列表
	public List<Resource> resourcesList(String message, int category_id,
			int level_id, int subject_id, int theme_id, String theme_name,
			int page) {
		// Synchronous form of the load used by the load-more button, so the request runs on the
		// caller's thread. It returns null when offline, on an exception, on a null map or on any
		// flag other than 3. It re-reads flag but never countpage.
		List<Resource> reslist = null;// 资源列表
		try {
			if (!HttpUtil.isNetworkConnected(AdvertisementItemsActivity.this)) {// 检查网络状态
				Toast.makeText(AdvertisementItemsActivity.this, "请检查网络连接",
						Toast.LENGTH_SHORT).show();

			} else {

				arrayResMap = ResourceDao.sendResourceList(this, message,
						category_id, level_id, subject_id, theme_id,
						theme_name, page);// 得到返回数据

				if (arrayResMap != null) {
					flag = (Integer) arrayResMap.get("flag");// 得到标识值

					if (flag == 0) {
						Toast.makeText(getApplicationContext(), "暂时不支持您的手机",
								Toast.LENGTH_SHORT).show();
					} else if (flag == 1) {
						Toast.makeText(getApplicationContext(), "暂时没有您要查询的数据",
								Toast.LENGTH_SHORT).show();
					} else if (flag == 2) {
						Toast.makeText(getApplicationContext(), "页码不正确",
								Toast.LENGTH_SHORT).show();
					} else if (flag == 3) {// 判定是否加载成功
						reslist = (List<Resource>) arrayResMap
								.get("resourcelist");

						// 是否加载更多按钮
						if (pagenow < countpage && pagenow == 1) {
							listView_res.addFooterView(button);
						} else if (pagenow == countpage && pagenow != 1) {
							listView_res.removeFooterView(button);
						}
						pagenow++;
					}
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return reslist;
	}

	// 记录当前上下文
	@Override
	protected void onResume() {
		// Each resume stores this activity in TorneniaSession under "current_context" before the
		// superclass call.
		TorneniaSession.getSession().put("current_context",
				AdvertisementItemsActivity.this);
		super.onResume();
	}

	// 返回及加载更多按钮事件监听
	public class OnClickListenerOthers implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (v.getId() == iv_back.getId()) {// 判定id是否为标识返回按钮id
				AdvertisementItemsActivity.this.finish();// finish当前页面

			} else if (v.getId() == bt.getId()) {// 判定id是否为加载更多按钮

				// pagenow already names the next page, and resourcesList advances it when the
				// reply succeeds.
				resourcelist_more = resourcesList(message, 0, 0, 0, advertisement_id,
						null, pagenow);// 加载列表更多信息

				if (resourcelist_more != null) {
					// The footer is added only where resourcelist was just set from a flag-3
					// reply, so the list exists when this button can be clicked.
					resourcelist.addAll(resourcelist_more);// 添加到旧的列表中

					// The post runs only after this click handler returns, so the count reset
					// below takes effect before update counts again.
					handler.post(update);// 定时刷新列表
					count = 0;// 加载十次后停止
				} else {
					Toast.makeText(AdvertisementItemsActivity.this, "加载失败",
							Toast.LENGTH_SHORT).show();
				}
				listView_res.requestFocusFromTouch();// 获得焦点
			}
		}
	}

	// list中item 添加事件监听
	public class OnItemClickListenerThemeRes implements
			AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Intent intent = new Intent();
			intent.setClass(AdvertisementItemsActivity.this,
					DetailedInterfaceActivity.class);

			// 添加资源id
			Bundle data = new Bundle();
			// position indexes resourcelist directly; the extra key "recouseid" must match what
			// the detail screen reads.
			data.putInt("recouseid", resourcelist.get(position).getId());
			intent.putExtras(data);
			startActivity(intent);// 跳转到详情页面
		}
	}

	// adapter
	public class BaseAdapterRes extends BaseAdapter {// adapter 适配器

		/**
		 * The adapter reads the shared resourcelist directly, so appended pages appear on the next
		 * notifyDataSetChanged.
		 */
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

			// A new row is inflated on every call, and convertView is not reused.
			final View view = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.homepage_list_theme_res, null);

			ImageView img = (ImageView) view
					.findViewById(R.id.imageView_list_homepage_theme_res_png);

			// pic moves on only when getView is asked for exactly position pic, so rows drawn in
			// order 0, 1, 2 fetch their pictures and leave pic at 3.
			if (pic == position) {// 判定是否是第一次加载图片

				if (handler == null) {// 判定handler是否创建
					handler = new Handler();
				}

				// LoadPicture is posted to the main-thread handler to fill img with the resource
				// picture.
				handler.post(new LoadPicture(img, resourcelist.get(position)
						.getPicture()));// 加载网络图片到img中

				// Asks the list to redraw, so rows are requested again and later positions can
				// reach pic.
				notifyDataSetChanged();// 重新加载数据
				pic++;// 次数自加

			} else {
				// The bitmap is looked up in the shared ImageResource by the resource's picture
				// value.
				img.setImageBitmap(ir.getBitmap(resourcelist.get(position)// 从单例中
																			// 取得
																			// 图片资源显示
						.getPicture()));
				notifyDataSetChanged();// 重新加载数据
			}

			TextView tv_title = (TextView) view
					.findViewById(R.id.textView_list_homepage_theme_res_title);// 当前标题
			tv_title.setText(resourcelist.get(position).getResourcename());

			TextView tv_type = (TextView) view
					.findViewById(R.id.textView_list_homepage_theme_res_type);// 资源类型
			tv_type.setText(resourcelist.get(position).getCategory()
					.getCategoryname());

			TextView tv_bigandsmall = (TextView) view
					.findViewById(R.id.textView_list_homepage_theme_res_bigandsmall);// 册别

			tv_bigandsmall.setText(StringHandle.getVolume(resourcelist.get(
					position).getSequence()));

			RatingBar rb = (RatingBar) view
					.findViewById(R.id.ratingBar_list_homepage_theme_res);// 星级
			rb.setRating(resourcelist.get(position).getScore());

			TextView tv_countdowload = (TextView) view
					.findViewById(R.id.textView_list_homepage_theme_res_download_number);// 下载人数

			tv_countdowload.setText("("
					+ StringHandle.getDownloadNum(resourcelist.get(position)
							.getCountdownload()) + ")");
			return view;
		}
	}

	/**
	 * Redraws the list from resourcelist and re-posts itself; count rises from 0 to 10 over ten
	 * re-posts, then the run at 10 removes pending callbacks and resets count to 0.
	 */
	Runnable update = new Runnable() {
		@Override
		public void run() {
			baAdapter_res.notifyDataSetChanged();// 更新UI数据
			if (count < 10) {// 加载十次后停止
				handler.postDelayed(this, 1000);
				count++;
			} else {
				handler.removeCallbacks(this);
				count = 0;
			}
		}
	};

}
