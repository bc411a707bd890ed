/*
 * Shows the homepage list of newest resources as a custom LinearLayout, with a scrolling
 * advertisement header and a footer button that loads further pages. onCreate inflates the layout
 * once and starts loadingTask, which fetches advertisements and page 1 in the background. Its
 * onPostExecute hands the result map to toastFlag, which sets resourcelist, the footer and
 * pagenow, then builds the adapter and starts the update runnable. The footer button calls
 * resourcesList for page pagenow on the calling thread and appends the rows. All of these share
 * arrayResMap, flag, countpage, pagenow, pic and handler.
 */
package tornenia.edu.main.face;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

import tornenia.edu.client.dao.AdvertisementDao;
import tornenia.edu.client.dao.HttpUtil;
import tornenia.edu.client.dao.LoadPicture;
import tornenia.edu.client.dao.ResourceDao;
import tornenia.edu.client.dao.StringHandle;
import tornenia.edu.client.dao.TorneniaSession;
import tornenia.edu.client.guanggao.ScrollImage;
import tornenia.edu.client.po.Advertisement;
import tornenia.edu.client.po.ImageResource;
import tornenia.edu.client.po.Resource;
import tornenia.edu.more.function.DetailedInterfaceActivity;

/**
 * 程序首页中最新上传列表
 *
 */
public class HomepageNew extends LinearLayout {
	/**
	 * Rows shown by the adapter. toastFlag sets it only when flag is 3, a failed load sets it to
	 * null, and OnClick appends later pages to it.
	 */
	List<Resource> resourcelist;
	// 存放图片Bitmap
	ImageResource ir = ImageResource.getImageResource();
	/**
	 * Advertisements from the last loadingTask. ScrollImage.getPosition() indexes into this list.
	 */
	List<Advertisement> advertisements;
	List<ImageView> advertise; // 存放所有广告图片ImageView列表
	/**
	 * Footer view holding bt. It is added only when more pages exist and removed after the last
	 * page loads.
	 */
	View button;
	ListView listView_new;
	TextView tv_new;
	Button button_refresh;// 文本，按钮,刷新用
	RelativeLayout re_pro;// 进度条

	/**
	 * Next page number to request, starting at 1. With countpage 3: page 1 adds the footer and
	 * sets pagenow to 2, page 2 sets it to 3, and page 3 removes the footer and sets it to 4.
	 */
	int pagenow = 1;
	/**
	 * Server result code: 0, 1 and 2 only show a toast, and 3 means the map holds "resourcelist".
	 */
	int flag;
	/**
	 * Total page count, read from the map only while pagenow is 1.
	 */
	int countpage;
	String message;
	Handler handler;
	List<Resource> resourcelist_more;
	/**
	 * Result map of the last sendResourceList call, with keys "flag", "countpage" and
	 * "resourcelist". loadingTask sets it to null when the request throws.
	 */
	Map<Object, Object> arrayResMap = new HashMap<Object, Object>();
	Button bt;
	Activity activity;
	ScrollImage scrollImage;// 自定义滚动图片
	BaseAdapter baAdapter_new;
	TorneniaSession session = TorneniaSession.getSession();

	/**
	 * The context must be an Activity, or the cast throws ClassCastException.
	 */
	public HomepageNew(Context context) {
		super(context);
		activity = (Activity) context;
	}

	public HomepageNew(Context context, AttributeSet attrs) {
		super(context, attrs);
		activity = (Activity) context;
	}

	public void setPagenow(int pagenow) {
		this.pagenow = pagenow;
	}

	/**
	 * Setting 0 makes the next onCreate inflate the layout again and start a new load.
	 */
	public void setInitialized(int initialized) {
		this.initialized = initialized;
	}

	public void onCreate() {
		// Only a zero initialized inflates the layout, binds the views and starts loadingTask. After that, a
		// later onCreate call only re-registers the listeners and the session "refresh" key.
		if (initialized == 0) {
			LayoutInflater mInflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mInflater.inflate(R.layout.main_homepage_list_new, this);
			message = activity.getResources().getString(R.string.message);
			listView_new = (ListView) findViewById(R.id.listview_homepage_new);
			tv_new = (TextView) findViewById(R.id.textView_refresh_new);
			button_refresh = (Button) findViewById(R.id.button_refresh_new);

			// Inflated with no parent, because it is attached later as a list footer.
			button = ((LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.button_more, null);
			bt = (Button) button.findViewById(R.id.button_more_look);
			// Becomes the list header only after a load that returns rows and at least one
			// advertisement.
			scrollImage = new ScrollImage(activity, null);
			re_pro = (RelativeLayout) findViewById(R.id.relay_progressbar_new);
			loadingTask();
			initialized = 1;
		}
		// Runs on every call, not only the first.
		session.put("refresh", "HomepageNew");
		// Each call replaces the listeners set by the previous one.
		scrollImage.setClickListener(new OnClickListenerAdvertisement());
		bt.setOnClickListener(new OnClick());
		listView_new.setOnItemClickListener(new OnItemClickListenerNew());
		listView_new.setOnScrollListener(osl);

		button_refresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// Hides the retry text and button and shows the progress bar, which onPostExecute
				// hides again.
				Toast.makeText(activity, "正在刷新", Toast.LENGTH_SHORT).show();
				tv_new.setVisibility(View.GONE);
				button_refresh.setVisibility(View.GONE);
				re_pro.setVisibility(View.VISIBLE);
                // Reloads both the list and the advertisements into the views already inflated.
                loadingTask();
			}
		});

	}

	/**
	 * Calls requestFocusFromTouch on every scroll callback.
	 */
	AbsListView.OnScrollListener osl = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView arg0, int arg1) {
		}

		@Override
		public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {
			listView_new.requestFocusFromTouch();
		}

	};

	// 为0时onCreate会重新加载布局和数据
	int initialized = 0;
	/**
	 * Position of the next row whose picture goes through LoadPicture. toastFlag resets it to 0 on
	 * flag 3. If getView runs for positions 0, 1 and 2 in that order, pic becomes 3, and a later
	 * getView(1) reads the bitmap from ir instead.
	 */
	int pic = 0;
	/**
	 * Replaces the header's image views with one per advertisement. A bitmap already held by ir is
	 * set directly, and otherwise ir.getBitmap(view, picture) is given the view to fill.
	 */
	Runnable loadAdvertise = new Runnable() {

		@Override
		public void run() {
			int len = advertisements.size();
			advertise = scrollImage.setBitmapList(activity.getResources(), len);
			Bitmap bitmap = null;
			for (int i = 0; i < len; i++) {
				bitmap = ir.getBitmap(advertisements.get(i).getPicture());
				if (bitmap != null) {
					advertise.get(i).setImageBitmap(bitmap);
				} else {
					ir.getBitmap(advertise.get(i), advertisements.get(i).getPicture());
				}

			}
			// bitmap holds only the last advertisement's result, so the height is adjusted only
			// when that bitmap was available. For example, width 720 with a 640x200 bitmap gives
			// 720*200/640 = 225.
			if (bitmap != null) {
				int width = activity.getWindowManager().getDefaultDisplay()
						.getWidth();
				scrollImage.setHeight((int) (1.d * width * bitmap.getHeight()
						/ (bitmap.getWidth())));
			}
		}

	};

	int count = 0;// 计数器

	// 逐个加载图片
	Runnable update = new Runnable() {

		@Override
		public void run() {
			baAdapter_new.notifyDataSetChanged();
			if (count < 20) {
				handler.postDelayed(update, 500 + count * 500);
				count++;
			} else {
				handler.removeCallbacks(update);
				count = 0;
			}
		}

	};

	/**
	 * Always requests page 1 of "最新推荐", with all ids 0.
	 */
	public void loadingTask() {

		new AsyncTask<Object, Object, Object>() {

			@Override
			protected Object doInBackground(Object... params) {
				advertisements = AdvertisementDao
						.getAdvertisements(activity);
				try {
					arrayResMap = ResourceDao.sendResourceList(
							activity,
							message, 0, 0, 0, 0, "最新推荐", 1);
				} catch (JSONException e) {
					e.printStackTrace();
					arrayResMap = null;
				} catch (IOException e) {
					e.printStackTrace();
					arrayResMap = null;
				}
				return null;

			}

			@Override
			protected void onPostExecute(Object result) {

				if (arrayResMap == null) {
					resourcelist = null;
				} else {
					// When pagenow is above 1, flag and countpage are not read from this map, and
					// toastFlag receives the flag left by the previous load.
					if (pagenow == 1) {
						flag = (Integer) arrayResMap.get("flag");
						countpage = (Integer) arrayResMap.get("countpage");
					}
					toastFlag(flag);
				}
				// For flag 0, 1 or 2, resourcelist keeps its previous value, so an earlier list
				// stays shown.
				if (resourcelist != null) {
					listView_new.setVisibility(View.VISIBLE);
					tv_new.setVisibility(View.GONE);
					button_refresh.setVisibility(View.GONE);
					// The header is added once, and only when advertisements exist. Its height
					// follows the ratio of R.drawable.adv, and it starts with three image views
					// until loadAdvertise replaces them.
					if (listView_new.getHeaderViewsCount() == 0
							&& advertisements.size() > 0) {
						listView_new.addHeaderView(scrollImage);
						int width = activity.getWindowManager()
								.getDefaultDisplay().getWidth();
						scrollImage.setHeight((int) (1.d*width*ir.getBitmap(activity.getResources(),
								R.drawable.adv).getHeight()/(ir.getBitmap(activity.getResources(),
										R.drawable.adv).getWidth())));
						advertise = scrollImage.setBitmapList(
								activity.getResources(), 3);
						scrollImage.start(3000);
						handler = new Handler();
						handler.post(loadAdvertise);

					}
					// A new adapter is built on every successful load.
					baAdapter_new = new BaseAdapterNew();
					listView_new.setAdapter(baAdapter_new);
					// handler already exists only if the header branch ran in this or an earlier
					// load.
					if (handler == null)
						handler = new Handler();
					handler.postDelayed(update, 500);
				} else {
					// The adapter reads resourcelist, which a failed load has just set to null.
					listView_new.setAdapter(null);
					listView_new.setVisibility(View.INVISIBLE);
					tv_new.setVisibility(View.VISIBLE);
					button_refresh.setVisibility(View.VISIBLE);
					// The text changes only when there is no network. Otherwise the layout's own
					// text stays.
					if (!HttpUtil.isNetworkConnected(activity)) {
						tv_new.setText("请检查网络连接");
					}
				}
				re_pro.setVisibility(View.GONE);
			}

		}.execute();
	}

	/**
	 * 判断是否能浏览数据
	 * 
	 * @param flag
	 */
	void toastFlag(int flag) {
		if (flag == 0) {
			Toast.makeText(activity, "暂时不支持您的手机", Toast.LENGTH_SHORT).show();
		} else if (flag == 1) {
			Toast.makeText(activity, "暂时没有您要查询的数据", Toast.LENGTH_SHORT)
					.show();
		} else if (flag == 2) {
			Toast.makeText(activity, "页码不正确", Toast.LENGTH_SHORT).show();
		} else if (flag == 3) {
			resourcelist = (List<Resource>) arrayResMap.get("resourcelist");// 获取首页资源列表
			pic = 0;
			// The footer is added only after page 1 when more pages exist, and removed when the
			// page just loaded is the last page beyond page 1.
			if (pagenow < countpage && pagenow == 1) {
				if (listView_new.getFooterViewsCount() == 0)
					listView_new.addFooterView(button);
			} else if (pagenow == countpage && pagenow != 1) {
				listView_new.removeFooterView(button);
			}
			pagenow++;
		}
	}

	/**
	 * Fetches one page on the calling thread and returns its list only for flag 3, otherwise null.
	 * On flag 3 it updates the footer and pagenow the same way toastFlag does.
	 */
	public List<Resource> resourcesList(String message, int category_id,
			int level_id, int subject_id, int theme_id, String theme_name,
			int page) {
		List<Resource> reslist = null;
		try {
			if (HttpUtil.isNetworkConnected(activity)) {
				arrayResMap = ResourceDao.sendResourceList(activity, message,
						category_id, level_id, subject_id, theme_id,
						theme_name, page);
				// When the map is null or empty, no toast is shown and null is returned. OnClick
				// then reports this as "加载失败".
				if (arrayResMap != null && arrayResMap.size() != 0) {

					flag = (Integer) arrayResMap.get("flag");
					if (flag == 0) {
						Toast.makeText(activity, "暂时不支持您的手机",
								Toast.LENGTH_SHORT).show();
					} else if (flag == 1) {
						Toast.makeText(activity, "暂时没有您要查询的数据",
								Toast.LENGTH_SHORT).show();
					} else if (flag == 2) {
						Toast.makeText(activity, "页码不正确", Toast.LENGTH_SHORT)
								.show();
					} else if (flag == 3) {
						reslist = (List<Resource>) arrayResMap
								.get("resourcelist");// 获取首页资源列表
						System.out.println("resourcelist" + reslist);
						// Here pagenow is the page just requested, so for pages beyond 1 countpage
						// stays as read on page 1.
						if (pagenow == 1) {
							flag = (Integer) arrayResMap.get("flag");
							countpage = (Integer) arrayResMap.get("countpage");
						}
						if (pagenow < countpage && pagenow == 1) {
							if (listView_new.getFooterViewsCount() == 0)
								listView_new.addFooterView(button);
						} else if (pagenow == countpage && pagenow != 1) {
							listView_new.removeFooterView(button);
						}
						pagenow++;
					}
				}
			} else {
				Toast.makeText(activity, "请检查网络连接", Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return reslist;

	}

	/**
	 * Needs handler and resourcelist to be non-null. This holds because the footer is added only
	 * by a flag 3 load, which then creates the handler. Setting count to 0 lets the update chain
	 * run its full 21 passes again.
	 */
	public class OnClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			resourcelist_more = resourcesList(message, 0, 0, 0,
							0, "最新推荐", pagenow);
					System.out.println("---------------." + resourcelist_more);

					if (resourcelist_more != null) {
						resourcelist.addAll(resourcelist_more);
						handler.post(update);
						count = 0;
					} else {
						Toast.makeText(activity, "加载失败", Toast.LENGTH_SHORT)
								.show();
					}
					listView_new.requestFocusFromTouch();

		}

	}

	/**
	 * A theme link takes priority over a resource link. If an advertisement has neither, the click
	 * does nothing.
	 */
	public class OnClickListenerAdvertisement implements
			View.OnClickListener {

		@Override
		public void onClick(View v) {
			final int ads_position = scrollImage.getPosition();

			if (advertisements.get(ads_position).getTheme() != null) {
				final int advertisement_id = advertisements.get(ads_position)
						.getTheme().getId();
				Intent intent = new Intent();
				intent.setClass(activity, AdvertisementItemsActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("advertisement_id", advertisement_id);
				intent.putExtras(bundle);
				activity.startActivity(intent);

			} else if (advertisements.get(ads_position).getResource() != null) {
				int recouseid = advertisements.get(ads_position).getResource()
						.getId();

				Intent tt = new Intent();

				tt.setClass(activity, DetailedInterfaceActivity.class);
				Bundle b = new Bundle();
				b.putInt("recouseid", recouseid);

				tt.putExtras(b);

				activity.startActivity(tt);
			}
		}

	}

	/**
	 * position counts the header, so header views are subtracted. With the advertisement header
	 * present, position 1 maps to resourcelist index 0.
	 */
	public class OnItemClickListenerNew implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position,
				long arg3) {
			Intent tt = new Intent();

			tt.setClass(activity, DetailedInterfaceActivity.class);
			Bundle b = new Bundle();
			System.out.println("arg2--->" + position);
			b.putInt( "recouseid",
					resourcelist.get(position - listView_new.getHeaderViewsCount())
							.getId());
			tt.putExtras(b);

			activity.startActivity(tt);

		}

	}

	/**
	 * Reads resourcelist directly, so rows appended by OnClick appear after notifyDataSetChanged.
	 */
	private class BaseAdapterNew extends BaseAdapter {

		@Override
		public int getCount() {
			return resourcelist.size();
		}

		@Override
		public Object getItem(int position) {
			return resourcelist.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
				// A new row is inflated on every call, and convertView is not reused.
				convertView = ((LayoutInflater) activity
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
						.inflate(R.layout.homepage_list_new, null);
			ImageView iv = (ImageView) convertView
					.findViewById(R.id.imageView_list_homepage_new_png);
			// Only the row matching pic starts a LoadPicture. Every other row takes whatever
			// bitmap ir already holds for its picture.
			if (pic == position) {
				Handler handler_pic = new Handler();
				handler_pic.post(new LoadPicture(iv, resourcelist.get(position)
						.getPicture()));
				pic++;
			} else
				iv.setImageBitmap(ir.getBitmap(resourcelist.get(position).getPicture()));
			TextView tv1 = (TextView) convertView
					.findViewById(R.id.textView_list_homepage_new_title);
			tv1.setText(resourcelist.get(position).getResourcename());
			TextView tv2 = (TextView) convertView
					.findViewById(R.id.textView_list_homepage_new_type);
			tv2.setText(resourcelist.get(position).getCategory().getCategoryname());
			TextView tv3 = (TextView) convertView
					.findViewById(R.id.textView_list_homepage_new_bigandsmall);
			tv3.setText(StringHandle.getVolume(resourcelist.get(position)
					.getSequence()));
			RatingBar ratingBar = (RatingBar) convertView
					.findViewById(R.id.ratingBar_list_homepage_new);
			ratingBar.setRating(resourcelist.get(position).getScore());
			TextView tv4 = (TextView) convertView
					.findViewById(R.id.textView_list_homepage_new_download_number);
			// The count formatted by StringHandle is shown in parentheses.
			tv4.setText("("
					+ StringHandle.getDownloadNum(resourcelist.get(position)
							.getCountdownload()) + ")");
			return convertView;
		}

	}

}
