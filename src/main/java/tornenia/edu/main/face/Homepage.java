/*
 * Builds the home screen as a LinearLayout that shows one of three sub-pages (new, theme, hot) in
 * its middle area and swaps them when a title image is tapped. onCreate inflates the layout and
 * creates the sub-pages once, running onCreate only on the new page at first; later calls refresh
 * whichever sub-page is showing. The class also sizes a ListView to its full content height and
 * forwards page-1 preloads to the hot and theme sub-pages.
 */
package tornenia.edu.main.face;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.List;

import tornenia.edu.client.po.ImageResource;
import tornenia.edu.client.po.Resource;
import tornenia.edu.client.po.Theme;

public class Homepage extends LinearLayout {

	Activity activity;
	// 上面的控件
	private LinearLayout li_middle;
	ImageView iv_new;
	ImageView iv_theme;
	ImageView iv_hot;

	// 标记
	int initialized = 0;
	// 中间页面
	HomepageNew homepageNew;
	HomepageHot homepageHot;
	HomepageTheme homepageTheme;
	ImageResource imageResource = ImageResource.getImageResource();

	/**
	 * The context must be an Activity, since it is cast and handed to each sub-page.
	 */
	public Homepage(Context context) {
		super(context);
		activity = (Activity) context;

	}

	public Homepage(Context context, AttributeSet attrs) {
		super(context, attrs);
		activity = (Activity) context;
	}

	public void onCreate() {
		// Inflation and sub-page creation happen once; later calls mark the shown sub-page for
		// the menu refresh again and reattach the click listeners.
		if (initialized == 0) {
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.main_homepage, this);

			li_middle = (LinearLayout) findViewById(R.id.LinLay_main_homepage);

			iv_new = (ImageView) findViewById(R.id.iV_title_homepage_new);
			iv_theme = (ImageView) findViewById(R.id.iV_title_homepage_theme);
			iv_hot = (ImageView) findViewById(R.id.iV_title_homepage_hot);

			// 中间内容
			homepageNew = new HomepageNew(activity);
			// 执行onCreate方法获得内容
			homepageNew.onCreate();
			// The middle area holds only the shown sub-page, which is why later calls can use
			// getChildAt(0) to find which one to refresh.
			li_middle.removeAllViews();// 先去除原有的内容
			li_middle.addView(homepageNew);
			// These two load content only when their tab is tapped or a later onCreate finds them
			// showing.
			homepageHot = new HomepageHot(activity);
			homepageTheme = new HomepageTheme(activity);

			initialized = 1;
		} else if (li_middle.getChildAt(0) == homepageHot) {
			homepageHot.onCreate();
		} else if (li_middle.getChildAt(0) == homepageTheme) {
			homepageTheme.onCreate();
		} else {
			homepageNew.onCreate();
		}
		iv_new.setOnClickListener(new TitleOnClickListener());
		iv_theme.setOnClickListener(new TitleOnClickListener());
		iv_hot.setOnClickListener(new TitleOnClickListener());
	}

	/**
	 * The clicked tab gets the drawable ending in 2 and the other two their plain drawables.
	 */
	private class TitleOnClickListener implements OnClickListener {

		public void onClick(View v) {
			if (v.getId() == R.id.iV_title_homepage_new) {
				// 设置背景图片
				iv_new.setBackgroundDrawable(imageResource.getDrawable(getResources(), R.drawable.title_up_bg_new2));
				iv_theme.setBackgroundDrawable(imageResource.getDrawable(getResources(),
						R.drawable.title_up_bg_theme));
				iv_hot.setBackgroundDrawable(imageResource.getDrawable(getResources(), R.drawable.title_up_bg_hot));
				// 刷新内容
				homepageNew.onCreate();
				li_middle.removeAllViews();
				li_middle.addView(homepageNew);
			} else if (v.getId() == R.id.iV_title_homepage_theme) {
				// 设置背景图片
				iv_new.setBackgroundDrawable(imageResource.getDrawable(getResources(), R.drawable.title_up_bg_new));
				iv_theme.setBackgroundDrawable(imageResource.getDrawable(getResources(),
						R.drawable.title_up_bg_theme2));
				iv_hot.setBackgroundDrawable(imageResource.getDrawable(getResources(), R.drawable.title_up_bg_hot));
				// 刷新内容
				homepageTheme.onCreate();
				li_middle.removeAllViews();
				li_middle.addView(homepageTheme);
			} else if (v.getId() == R.id.iV_title_homepage_hot) {
				// 设置背景图片
				iv_new.setBackgroundDrawable(imageResource.getDrawable(getResources(), R.drawable.title_up_bg_new));
				iv_theme.setBackgroundDrawable(imageResource.getDrawable(getResources(),
						R.drawable.title_up_bg_theme));
				iv_hot.setBackgroundDrawable(imageResource.getDrawable(getResources(), R.drawable.title_up_bg_hot2));
				// 刷新内容
				homepageHot.onCreate();
				li_middle.removeAllViews();
				li_middle.addView(homepageHot);
			}
		}
	}

	/**
	 * measure(0, 0) passes unspecified specs so each row takes its natural height. Example: 3 rows
	 * of 100 px with 2 px dividers give 300 + 2 × 2 = 304 px. The list must already have layout
	 * params.
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView) {
		// 获取ListView对应的Adapter
		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter == null) {
			return;
		}

		int totalHeight = 0;
		for (int i = 0, len = listAdapter.getCount(); i < len; i++) { // listAdapter.getCount()返回数据项的数目
			View listItem = listAdapter.getView(i, null, listView);
			listItem.measure(0, 0); // 计算子项View 的宽高
			totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
		}

		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// An adapter with 0 items has no divider, so its height is 0.
		params.height = totalHeight
				+ (listView.getDividerHeight() * Math.max(listAdapter.getCount() - 1, 0)); // listView.getDividerHeight()获取子项间分隔符占用的高度
		// params.height最后得到整个ListView完整显示需要的高度
		listView.setLayoutParams(params);
	}

	// 预先加载主页的内容，主要是热门课程的内容
	public List<Resource> preLoadCourse() {
		// Needs onCreate first, since homepageHot is null until then; asks for page 1 of hot
		// courses with the other ids at 0.
		return homepageHot.preResourcesList(0, 0, 0, 0, "热门课程", 1);
	}

	public List<Theme> preLoadTheme() {
		return homepageTheme.preThemeList(1);
	}

	/**
	 * These getters return null before the first onCreate.
	 */
	public HomepageHot getHomepageHot() {
		return homepageHot;
	}

	public HomepageTheme getHomepageTheme() {
		return homepageTheme;
	}

	public HomepageNew getHomepageNew() {
		return homepageNew;
	}

}
