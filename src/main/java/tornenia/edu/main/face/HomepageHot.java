/*
 * A LinearLayout panel that shows a paged list of "热门课程" resources fetched through ResourceDao,
 * with a "more" footer button and a manual refresh button. refresh() clears the session cache and
 * loads page 1 in an AsyncTask through preResourcesList. It stores the result under "course_list",
 * installs a BaseAdapterHot and starts the update runnable. update re-notifies the adapter every
 * 500 ms and keeps the footer in step with pagenow and countpage. The more button loads page
 * pagenow + 1 through resourcesList and appends it. onCreate must run first, because it inflates
 * the layout and finds the views that the other methods use.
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
import android.widget.RatingBar;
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
import tornenia.edu.client.dao.StringHandle;
import tornenia.edu.client.dao.TorneniaSession;
import tornenia.edu.client.po.ImageResource;
import tornenia.edu.client.po.Resource;
import tornenia.edu.more.function.DetailedInterfaceActivity;

/**
 * 主页资源 热门
 */
public class HomepageHot extends LinearLayout
{
	List<Resource> resourcelist; // 下载资源列表
	List<Resource> resourcelist_more; // 更多下载资源列表
	ListView listView_hot; // ListView列表
	BaseAdapter baAdapter_hot; // ListView列表数据提供者
	Activity activity;
	Handler handler;
	View button; // 更多按钮
	Button bt; // 更多按钮
	Button button_refresh; // 刷新
	TextView tv_hot; // 提示信息
	/**
	 * Last page loaded with server flag 3. It is compared with countpage to decide whether the
	 * more footer stays in the list.
	 */
	int pagenow = 0; // 现在的页数
	/**
	 * Latest map returned by ResourceDao, read for the keys "flag", "countpage" and
	 * "resourcelist".
	 */
	Map<Object, Object> arrayResMap = new HashMap<Object, Object>();
	/**
	 * Server status, read only from a page-1 response and reused for later pages: 0, 1 and 2 only
	 * raise toasts, and 3 means the page holds data.
	 */
	int flag;
	int initState = 0; // 初始化值
	/**
	 * Total page count reported by the server.
	 */
	int countpage;
	/**
	 * Next row position whose picture is fetched with LoadPicture. Other positions read the ir
	 * cache, and refresh sets it back to 0.
	 */
	int pic = 0;
	/**
	 * Number of times update has rescheduled itself. It goes back to 0 when the chain stops or
	 * when the more button loads a page.
	 */
	int count = 0;
	RelativeLayout re_pro; // 进度条
	/**
	 * Request string passed to every ResourceDao.sendResourceList call.
	 */
	String message;

	ImageResource ir = ImageResource.getImageResource(); // 图片缓存
	// 开启缓存
	TorneniaSession session = TorneniaSession.getSession();

	public HomepageHot(Context context)
	{
		super(context);
		// The cast throws ClassCastException unless the view is created with an Activity context.
		activity = (Activity) context;

	}

	public HomepageHot(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		activity = (Activity) context;

	}

	public void onCreate()
	{
		// initState keeps the layout from being inflated again and the first refresh from
		// repeating on later onCreate calls.
		if (initState == 0)
		{
			message = activity.getResources().getString(R.string.message);
			LayoutInflater mInflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mInflater.inflate(R.layout.main_homepage_list_hot, this);
			listView_hot = (ListView) findViewById(R.id.listview_homepage_hot);
			button_refresh = (Button) findViewById(R.id.button_refresh_hot);
			tv_hot = (TextView) findViewById(R.id.textView_refresh_hot);
			// Inflated with no parent so it can later be added to listView_hot as a footer.
			button = ((LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.button_more, null);
			// bt为button中的控键
			bt = (Button) button.findViewById(R.id.button_more_look);
			re_pro = (RelativeLayout) findViewById(R.id.linlay_progressbar_hot);

			// Created on the UI thread, so runnables posted to it run there and may touch the
			// views.
			handler = new Handler();
			refresh();
			initState = 1;
		}

		// 设置croll需要跳转到哪个方法
		session.put("refresh", "HomepageHot");

		// These listeners are set on every onCreate call, outside the initState check, and replace
		// the earlier ones.
		bt.setOnClickListener(new OnClick());
		listView_hot.setOnItemClickListener(new OnItemClickListenerHot());
		listView_hot.setOnScrollListener(osl);
		button_refresh.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Toast.makeText(activity, "正在刷新", Toast.LENGTH_SHORT).show();
				tv_hot.setVisibility(View.GONE);
				button_refresh.setVisibility(View.GONE);
				re_pro.setVisibility(View.VISIBLE);
				refresh();

			}
		});

	}

	// 供线程刷新页面
	Runnable runnableMenu = new Runnable()
	{

		@Override
		public void run()
		{
			refresh();
		}
	};

	/**
	 * Posts refresh through a Handler bound to the calling thread's Looper. refresh then starts
	 * its AsyncTask from that thread.
	 */
	public void handlerRefresh()
	{
		handler = new Handler();
		handler.post(runnableMenu);

	}

	// 判断或删除更多按钮
	Runnable runnable = new Runnable()
	{
		// Uses the cached "course_list" from the session when present, otherwise loads page 1
		// synchronously through resourcesList. It then shows either the list or the retry
		// controls.
		@Override
		@SuppressWarnings("unchecked")
		public void run()
		{
			boolean needLoad = false;// 为真时需重新加载数据，为假时使用缓存
			if (session.get("course_list") == null)
			{
				needLoad = true;

			} else
			{
				needLoad = false;
			}
			if (needLoad)
			{
				if (resourcelist == null)
				{
					resourcelist = new ArrayList<Resource>();
				} else
				{
					// Empties the list in place, so any other holder of this same object, such as
					// the session entry, sees it emptied too.
					resourcelist.removeAll(resourcelist);
				}
				List<Resource> rl = resourcesList(0, 0, 0, 0, "热门课程", 1);
				// 判断校验此页数据是否存在
				if (rl != null)
				{
					resourcelist.addAll(rl);
					// 开启缓存
					session.put("course_list", resourcelist);

				}
			} else
			{
				// 热门缓存
				resourcelist = (List<Resource>) session.get("course_list");
			}
			// Footer changes are made here only for cached data, because a fresh load through
			// resourcesList already adjusts the footer.
			if (!needLoad)
			{
				if (button != null && pagenow < countpage
						&& listView_hot.getFooterViewsCount() == 0)
				{
					listView_hot.addFooterView(button);

				} else if (button != null && pagenow == countpage
						&& listView_hot.getFooterViewsCount() != 0)
				{
					listView_hot.removeFooterView(button);
				}
			}

			// An empty list shows the hint text and retry button instead. When the device is
			// offline, the hint is replaced with a network message.
			if (resourcelist.size() != 0)
			{
				listView_hot.setVisibility(View.VISIBLE);
				tv_hot.setVisibility(View.GONE);
				button_refresh.setVisibility(View.GONE);
				baAdapter_hot = new BaseAdapterHot();
				listView_hot.setAdapter(baAdapter_hot);
				handler = new Handler();

				// 分批将数据放入内存
				handler.postDelayed(update, 500);
			} else
			{
				listView_hot.setVisibility(View.INVISIBLE);
				tv_hot.setVisibility(View.VISIBLE);
				button_refresh.setVisibility(View.VISIBLE);
				if (!HttpUtil.isNetworkConnected(activity))
				{
					tv_hot.setText("请检查网络连接");
				}

			}
			re_pro.setVisibility(View.GONE);
		}
	};
	// 滚动时让列表获取焦点
	AbsListView.OnScrollListener osl = new AbsListView.OnScrollListener()
	{
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount)
		{
			listView_hot.requestFocusFromTouch();
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState)
		{

		}
	};
	// 线程刷新页面
	Runnable update = new Runnable()
	{

		@Override
		public void run()
		{
			// The list is re-notified each run. Traced from count 0, update runs 21 times at 500
			// ms intervals: runs 1 to 20 repost and raise count to 20, and run 21 stops and resets
			// it.
			baAdapter_hot.notifyDataSetChanged();
			// The footer is added while pages remain and removed once pagenow equals countpage.
			// The footer count check keeps it from being added twice.
			if (button != null && pagenow < countpage
					&& listView_hot.getFooterViewsCount() == 0)
			{
				listView_hot.addFooterView(button);

			} else if (button != null && pagenow == countpage
					&& listView_hot.getFooterViewsCount() != 0)
			{
				listView_hot.removeFooterView(button);
			}
			if (count < 20)
			{
				handler.postDelayed(update, 500);
				count++;
			} else
			{
				// Clears any pending update posts on this handler before count is reset.
				handler.removeCallbacks(update);
				count = 0;
			}

		}
	};

	private class BaseAdapterHot extends BaseAdapter
	{

		@Override
		public int getCount()
		{

			return resourcelist.size();
		}

		public Object getItem(int position)
		{

			return resourcelist.get(position);
		}

		public long getItemId(int position)
		{

			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{

			// Every call inflates a new row, and convertView is not reused.
			View view = ((LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.homepage_list_hot, null);
			ImageView iv = (ImageView) view
					.findViewById(R.id.imageView_list_homepage_hot_png);
			// Only the row at position pic starts a LoadPicture post and advances pic. Rows drawn
			// in order 0, 1, 2 therefore each start one load, while a row whose position is not
			// pic reads its bitmap from ir by the picture key.
			if (pic == position)
			{
				Handler handler_pic = new Handler();
				handler_pic.post(new LoadPicture(iv, resourcelist.get(position)
						.getPicture()));
				// Asks the list to redraw after the picture load is posted.
				notifyDataSetChanged();
				pic++;
			} else
			{
				iv.setImageBitmap(ir.getBitmap(resourcelist.get(position)
						.getPicture()));
				notifyDataSetChanged();
			}
			// 标题
			TextView tv1 = (TextView) view
					.findViewById(R.id.textView_list_homepage_hot_title);
			tv1.setText(resourcelist.get(position).getResourcename());
			// 标签
			TextView tv2 = (TextView) view
					.findViewById(R.id.textView_list_homepage_hot_type);
			tv2.setText(resourcelist.get(position).getCategory()
					.getCategoryname());
			// 集
			TextView tv3 = (TextView) view
					.findViewById(R.id.textView_list_homepage_hot_bigandsmall);
			tv3.setText(StringHandle.getVolume(resourcelist.get(position)
					.getSequence()));
			// 五个五角星
			RatingBar ratingBar = (RatingBar) view
					.findViewById(R.id.ratingBar_list_homepage_hot);
			ratingBar.setRating(resourcelist.get(position).getScore());
			// 下载人数
			TextView tv4 = (TextView) view
					.findViewById(R.id.textView_list_homepage_hot_download_number);
			// The download count from StringHandle is shown in parentheses.
			tv4.setText("(" + StringHandle.getDownloadNum(resourcelist.get(position).getCountdownload()) + ")");

			return view;
		}
	}

	class OnClick implements OnClickListener
	{

		@Override
		public void onClick(View v)
		{
			// Acts only on the more button inside the footer view.
			if (v.getId() == bt.getId())
			{

				// Requests the page after the last one loaded. pagenow changes only if that page
				// comes back with flag 3.
				resourcelist_more = resourcesList(0, 0, 0, 0, "热门课程",
						pagenow + 1);
				if (resourcelist_more != null)
				{
					// New rows are appended to the same list the adapter reads. update is posted
					// to redraw and fix the footer, and count is reset so the chain runs its full
					// length.
					resourcelist.addAll(resourcelist_more);
					handler.post(update);
					count = 0;
				}else
				{
					Toast.makeText(activity, "加载失败", Toast.LENGTH_SHORT).show();
				}
				listView_hot.requestFocusFromTouch();

			}

		}
	}

	public class OnItemClickListenerHot implements AdapterView.OnItemClickListener
	{

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position,
				long arg3)
		{
			// Opens the detail screen with the row's resource id under the key "recouseid".
			Intent intent = new Intent();
			intent.setClass(activity, DetailedInterfaceActivity.class);
			Bundle bundle = new Bundle();
			// position counts the footer too, but the footer is never a data row, so a click on the
			// more button goes to its own listener rather than here.
			bundle.putInt("recouseid", resourcelist.get(position).getId());

			intent.putExtras(bundle);
			activity.startActivity(intent);
		}
	}

	/**
	 * 资源列表
	 * 
	 * @param category_id
	 * @param level_id
	 * @param subject_id
	 * @param theme_id
	 * @param theme_name
	 * @param page
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public List<Resource> resourcesList(int category_id, int level_id,
			int subject_id, int theme_id, String theme_name, int page)
	{
		// Stays null when offline, when the map is null, when the flag is not 3 or when an
		// exception is caught. Callers treat null as a failed load.
		List<Resource> reslist = null;
		try
		{
			// 判断当前网络的连接状态 
			if (HttpUtil.isNetworkConnected(activity))
			{
				// resources
				arrayResMap = ResourceDao.sendResourceList(activity, message,
						category_id, level_id, subject_id, theme_id,
						theme_name, page);
				// A null map gets a toast, and flag and countpage keep their old values.
				if (arrayResMap == null)
				{
					Toast.makeText(activity, "暂无数据", Toast.LENGTH_SHORT).show();
				} else
				{
					// flag and countpage come only from page 1, so later pages are judged by the
					// page-1 flag.
					if (page == 1)
					{
						flag = (Integer) arrayResMap.get("flag");
						countpage = (Integer) arrayResMap.get("countpage");
					}

					if (flag == 0)
					{
						Toast.makeText(activity, "暂时不支持您的手机",
								Toast.LENGTH_SHORT).show();
					} else if (flag == 1)
					{
						Toast.makeText(activity, "暂时没有您要查询的数据",
								Toast.LENGTH_SHORT).show();

					} else if (flag == 2)
					{
						Toast.makeText(activity, "页码不正确", Toast.LENGTH_SHORT)
								.show();
					} else if (flag == 3)
					{

						reslist = (List<Resource>) arrayResMap
								.get("resourcelist");
						pagenow = page;
						// When page 1 has more pages after it, the footer is added. When the last
						// page is loaded and it is not page 1, the footer is removed.
						if (button != null && pagenow < countpage
								&& pagenow == 1)
						{
							if (listView_hot.getFooterViewsCount() == 0)
							{
								listView_hot.addFooterView(button);
							}
						} else if (button != null && pagenow == countpage
								&& pagenow != 1)
						{
							listView_hot.removeFooterView(button);

						}
					}
				}
			} else
			{
				Toast.makeText(activity, "请检查网络连接", Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e)
		{
			// Both exceptions are printed and the method returns null.
			e.printStackTrace();
		} catch (IOException e)
		{
			e.printStackTrace();
		}

		return reslist;
	}

	/**
	 * Same request as resourcesList, but it makes no Toast or view call. refresh calls it from its
	 * background thread. It also reloads message itself and re-reads countpage on every page with
	 * flag 3.
	 */
	@SuppressWarnings("unchecked")
	public List<Resource> preResourcesList(int category_id, int level_id,
			int subject_id, int theme_id, String theme_name, int page)
	{
		List<Resource> reslist = null;
		message = activity.getResources().getString(R.string.message);
		try
		{
			// 判断当前网络的连接状态 
			if (HttpUtil.isNetworkConnected(activity))
			{
				// resources
				arrayResMap = ResourceDao.sendResourceList(activity, message,
						category_id, level_id, subject_id, theme_id,
						theme_name, page);
				if (arrayResMap != null)
				{
					if (page == 1)
					{
						flag = (Integer) arrayResMap.get("flag");
						countpage = (Integer) arrayResMap.get("countpage");
					}

					if (flag == 3)
					{

						reslist = (List<Resource>) arrayResMap
								.get("resourcelist");
						countpage = (Integer) arrayResMap.get("countpage");
						pagenow = page;
					}
				}
			}
		} catch (JSONException e)
		{
			e.printStackTrace();
		} catch (IOException e)
		{
			e.printStackTrace();
		}

		return reslist;
	}

	public void refresh()
	{
		// onPreExecute and onPostExecute run on the UI thread, and doInBackground runs on a worker
		// thread between them.
		new AsyncTask<Object, Object, Object>()
		{
			@Override
			protected void onPreExecute()
			{
				// Detaches the adapter before doInBackground empties resourcelist, so the list
				// view does not draw from it while it changes.
				listView_hot.setAdapter(null);
				if (button != null && listView_hot.getFooterViewsCount() != 0)
				{
					listView_hot.removeFooterView(button);

				}
				tv_hot.setVisibility(View.GONE);
				button_refresh.setVisibility(View.GONE);
				re_pro.setVisibility(View.VISIBLE);
				super.onPreExecute();
			}

			@Override
			protected Object doInBackground(Object... arg0)
			{
				// 清除热门缓存
				session.remove("course_list");
				// The session entry was removed just before, so the emptied or new list is
				// re-cached only if page 1 loads.
				if (resourcelist == null)
				{

					resourcelist = new ArrayList<Resource>();
				} else
				{
					resourcelist.removeAll(resourcelist);
				}
				// Resets picture loading so the first drawn row starts from position 0 again.
				pic = 0;

				List<Resource> rl = preResourcesList(0, 0, 0, 0, "热门课程", 1);
				// 判断校验此页数据是否存在
				if (rl != null)
				{
					resourcelist.addAll(rl);
					session.put("course_list", resourcelist);

				}
				return null;
			}

			@Override
			protected void onPostExecute(Object result)
			{

				if (resourcelist.size() != 0)
				{
					// Compares with 1 because only page 1 has just been loaded. The footer appears
					// when countpage is 2 or more.
					if (button != null && 1 < countpage
							&& listView_hot.getFooterViewsCount() == 0)
					{
						listView_hot.addFooterView(button);

					}
					listView_hot.setVisibility(View.VISIBLE);
					tv_hot.setVisibility(View.GONE);
					button_refresh.setVisibility(View.GONE);
					baAdapter_hot = new BaseAdapterHot();
					listView_hot.setAdapter(baAdapter_hot);
					// This handler is created in onPostExecute, on the UI thread, and drives the
					// update chain.
					handler = new Handler();
					// 分批将数据放入内存
					handler.postDelayed(update, 500);

				} else
				{
					listView_hot.setVisibility(View.INVISIBLE);
					tv_hot.setVisibility(View.VISIBLE);
					button_refresh.setVisibility(View.VISIBLE);
					if (!HttpUtil.isNetworkConnected(activity))
					{
						tv_hot.setText("请检查网络连接");
					}
				}

				// The progress bar is hidden in both outcomes.
				re_pro.setVisibility(View.GONE);
			}

		}.execute();
	}
}
