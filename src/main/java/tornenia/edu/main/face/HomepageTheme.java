/*
 * A custom LinearLayout that shows a paged list of themes fetched from the server, keeps the
 * loaded list in the shared session under "theme_list", and opens a theme's resource list when a
 * row is tapped. The context passed in must be an Activity, because it is cast and used for
 * toasts, resources and starting activities. onCreate must run before anything else: it inflates
 * the layout once and starts refresh(), which loads page 1 on a background thread and binds
 * BaseAdapterTheme to themelist. The "more" footer button appends later pages through themeList.
 * The update runnable then keeps notifying the adapter and shows or hides that footer by comparing
 * pagenow with countpage.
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
import tornenia.edu.client.po.Theme;

public class HomepageTheme extends LinearLayout {

	
	Activity activity;

	TextView tv_theme;
	Handler handler;

	View button;
	Button bt;
	BaseAdapter baseAdapter_more;
	BaseAdapter  baAdapter_theme;
	List<Theme>  themelist_more,themelist;
	ListView  listView_theme;
	Button button_refresh;
	RelativeLayout re_pro;
	
	/**
	 * countpage is the total page count, read only from the page-1 response. pagenow is the last
	 * page loaded successfully; the footer button stays while pagenow is below countpage.
	 */
	int countpage,pagenow=0;
	/**
	 * Status code from the page-1 response, where only 3 means data was returned; later pages
	 * reuse the page-1 value because it is read only when page is 1.
	 */
	int flag;
	Map<Object,Object>  arrayThemeMap=new HashMap<Object, Object>();
	String message;
	
	/**
	 * Set to 1 after the first onCreate inflates the layout, so later onCreate calls only
	 * re-attach listeners.
	 */
	int initialized=0;
	boolean isnull;
	/**
	 * Index of the next row whose picture is fetched with LoadPicture. Rows at other positions
	 * take the bitmap from the ImageResource cache, and refresh resets this to 0.
	 */
	int pic=0;
	ImageResource  ir=ImageResource.getImageResource();
	
	TorneniaSession  session=TorneniaSession.getSession();
	
	
	public HomepageTheme(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.activity=(Activity)context;

	}

	public HomepageTheme(Context context) {
		super(context);
		this.activity=(Activity) context;

	}
	
	public void onCreate(){
		
		System.out.println(initialized);
		
		// Views are looked up only inside this block, so onCreate must have run once before any
		// listener or refresh uses them.
		if(initialized==0){
			LayoutInflater  inflater=(LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.main_homepage_list_theme, this);
			listView_theme=(ListView)findViewById(R.id.listview_homepage_theme);
			button_refresh=(Button)findViewById(R.id.button_refresh_theme);
			tv_theme=(TextView)findViewById(R.id.textView_refresh_theme);
			// Inflated with no parent so it can later be attached to the ListView as a footer
			// view.
			button=((LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.button_more, null);
			bt=(Button) button.findViewById(R.id.button_more_look);
			re_pro=(RelativeLayout)findViewById(R.id.relay_progressbar_theme);
			handler=new Handler();
			refresh();
			initialized=1;
		}
		
		// Records this view in the session under "refresh" each time onCreate is called.
		session.put("refresh","HomepageTheme");
		
		bt.setOnClickListener(new OnClick());
		listView_theme.setOnItemClickListener(new ThemeOnClick());
		listView_theme.setOnScrollListener(osl);
		
		button_refresh.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(activity, "正在刷新", Toast.LENGTH_SHORT).show();
				tv_theme.setVisibility(View.GONE);
				button_refresh.setVisibility(View.GONE);
				re_pro.setVisibility(View.VISIBLE);
				refresh();
			}
			
		});
	}

	
	
	/**
	 * new Handler() binds to the calling thread's looper, so refresh() runs later on that thread.
	 */
	public void handlerRefresh(){
		handler=new Handler();
		handler.post(runnableMenu);		
	}
	
	// Shows the themes cached in the session, or loads the first page when nothing is cached
	Runnable runnable=new Runnable() {
		@Override
		public void run() {
			boolean needLoad;
			if(session.get("theme_list")==null){
				needLoad=true;
			}else{
				needLoad=false;
			}
			if(needLoad){
				if(themelist==null){
					themelist=new ArrayList<Theme>();
				}else{
					themelist.removeAll(themelist);
				}
				List<Theme> tl = themeList(1);
				if (tl != null) {
					themelist.addAll(tl);
					session.put("theme_list", themelist);
				}
			}else{
				themelist=(List<Theme>)session.get("theme_list");
			}
			if (themelist.size()!=0) {
				if(!needLoad){
					// Applies only to a list taken from the session cache. The footer is added
					// when more pages remain and none is attached, and removed once the last page
					// has been reached, as long as that page is not page 1.
					if(button!=null&& pagenow < countpage
							&& listView_theme.getFooterViewsCount() == 0){
						listView_theme.addFooterView(button); 
					}else if(button!=null&&pagenow==countpage&&pagenow!=1)
						listView_theme.removeFooterView(button);
				}
				listView_theme.setVisibility(View.VISIBLE);
				tv_theme.setVisibility(View.GONE);
				button_refresh.setVisibility(View.GONE);

				baAdapter_theme=new BaseAdapterTheme();
				listView_theme.setAdapter(baAdapter_theme);
				handler=new Handler();
				// Starts the update polling loop so rows and footer are re-synced after binding.
				handler.postDelayed(update, 500);
			} else {
				listView_theme.setVisibility(View.INVISIBLE);
				tv_theme.setVisibility(View.VISIBLE);
				button_refresh.setVisibility(View.VISIBLE);
				if (!HttpUtil.isNetworkConnected(activity)){
					tv_theme.setText("请检查网络连接");
				}
			}
			re_pro.setVisibility(View.GONE);
		}
	};
	
	Runnable runnableMenu=new Runnable() {
		public void run() {
			refresh();
		}
	};
	
	/**
	 * Fetches one page of themes and returns it, or null when offline, when the server map is
	 * null, when flag is not 3, or on a JSON or IO error. Flags 0, 1 and 2 each show a toast.
	 */
	public List<Theme> themeList(int page){

		message=activity.getResources().getString(R.string.message);
		List<Theme>  themelist=null;
		try {
				Map<String, String> map=new HashMap<String, String>();
				map.put("message", message);
				map.put("page", page+"");
				if (!HttpUtil.isNetworkConnected(activity)) {
					Toast toast=Toast.makeText(activity, "请检查网络连接", Toast.LENGTH_SHORT);
					toast.show();
				} else {
					System.out.println("activity:"+activity);
					arrayThemeMap=ResourceDao.getThemesList(activity, map);
					if (arrayThemeMap != null) {
						if(page==1){
							// Both values are cast straight to Integer, so the response map must
							// hold them as Integer.
							flag=(Integer)arrayThemeMap.get("flag");
							countpage=(Integer) arrayThemeMap.get("countpage");
						}
						
						if (flag == 0) {
							Toast toast=Toast.makeText(activity, "暂时不支持您的手机", Toast.LENGTH_SHORT);
							toast.show();
						} else if(flag==1){
							Toast toast=Toast.makeText(activity, "暂时没有您要查询的数据", Toast.LENGTH_SHORT);
							toast.show();
						}else if(flag==2){
							Toast toast=Toast.makeText(activity, "页码不正确", Toast.LENGTH_SHORT);
							toast.show();
						}else if(flag==3){
							themelist=(List<Theme>)arrayThemeMap.get("themeslist");
							System.out.println("themelist"+themelist);
							// pagenow advances only on success, so a failed "more" click asks for
							// the same page again next time.
							pagenow=page;
							// With countpage 3, page 1 attaches the footer, page 2 leaves it, and
							// page 3 equals countpage and removes it.
							if(button!=null&&pagenow < countpage&&pagenow==1){
								if(listView_theme.getFooterViewsCount()==0){
									listView_theme.addFooterView(button);
								}
							}else if(button!=null&&pagenow == countpage)
								listView_theme.removeFooterView(button);
									
						}
					}
				}	
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		return themelist;
	}
	
	/**
	 * Same request as themeList but with no toasts and no footer changes. It is the variant
	 * refresh calls from doInBackground, where views must not be touched.
	 */
	public List<Theme> preThemeList(int page){

		message=activity.getResources().getString(R.string.message);
		List<Theme>  themelist=null;
		try {
				Map<String, String> map=new HashMap<String, String>();
				map.put("message", message);
				map.put("page", page+"");
				if (HttpUtil.isNetworkConnected(activity)) {
					arrayThemeMap=ResourceDao.getThemesList(activity, map);
					if (arrayThemeMap != null) {
						if(page==1){
							flag=(Integer)arrayThemeMap.get("flag");
							countpage=(Integer) arrayThemeMap.get("countpage");
							System.out.println(countpage);
						}
				
						if(flag==3){
							themelist=(List<Theme>)arrayThemeMap.get("themeslist");
							pagenow=page;
						}
					}
				}	
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		return themelist;
	}

	/**
	 * onPreExecute clears the adapter and footer and shows the progress bar. doInBackground drops
	 * the cached list and reloads page 1. onPostExecute then binds the result or shows the retry
	 * controls.
	 */
	public void refresh() {
		new AsyncTask<Object, Object, Object>() {
			@Override
			protected void onPreExecute() { 
				listView_theme.setAdapter(null);
				if (button != null&&listView_theme.getFooterViewsCount()!=0) {
					listView_theme.removeFooterView(button);
				}
				tv_theme.setVisibility(View.GONE);
				button_refresh.setVisibility(View.GONE);
				re_pro.setVisibility(View.VISIBLE);
				
				super.onPreExecute();
			}

			@Override
			protected Object doInBackground(Object... arg0) {
				
				session.remove("theme_list");
				if(themelist==null){
					themelist=new ArrayList<Theme>();
				}else{
					themelist.removeAll(themelist);
				}
				// Resets picture loading so rows fetch their images from position 0 again.
				pic=0;
				
				List<Theme> tl = preThemeList(1);
				if (tl != null) {
					themelist.addAll(tl);
					session.put("theme_list", themelist);
				}
				
				return null;
			}

			@Override
			protected void onPostExecute(Object result) {
				// An empty list, whether from a failed or an empty response, shows the retry text
				// and button instead of the list. The text is changed only when the device is
				// offline.
				if (themelist.size()!=0) {
					if(button!=null&& pagenow < countpage
							&& listView_theme.getFooterViewsCount() == 0){
						listView_theme.addFooterView(button); 
					}else if(button!=null&&pagenow==countpage&&pagenow!=1)
						listView_theme.removeFooterView(button);
						
					listView_theme.setVisibility(View.VISIBLE);
					tv_theme.setVisibility(View.GONE);
					button_refresh.setVisibility(View.GONE);

					baAdapter_theme=new BaseAdapterTheme();
					listView_theme.setAdapter(baAdapter_theme);			
					handler=new Handler();
					handler.postDelayed(update, 500);
					
				} else {
					listView_theme.setVisibility(View.INVISIBLE);
					tv_theme.setVisibility(View.VISIBLE);
					button_refresh.setVisibility(View.VISIBLE);
					if (!HttpUtil.isNetworkConnected(activity)){
						tv_theme.setText("请检查网络连接");
					}

				}

				re_pro.setVisibility(View.GONE);
			}
		}.execute();
	}
	
	
	/**
	 * Reads themelist live, so pages appended by OnClick appear after notifyDataSetChanged without
	 * a new adapter.
	 */
	private class BaseAdapterTheme extends BaseAdapter{

		@Override
		public int getCount() {		
			return themelist.size(); 

		}

		@Override
		public Object getItem(int position) {
			return themelist.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater lif=(LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view=lif.inflate(R.layout.homepage_list_theme, null);
			ImageView iv=(ImageView)view.findViewById(R.id.imageView_list_homepage_theme_png);
			// Only the row equal to pic starts a download, and pic then moves to the next index,
			// so rows shown in order 0, 1, 2 each load their picture once.
			if(pic==position){
				Handler handler_pic=new Handler();
				handler_pic.post(
						new LoadPicture(iv, themelist.get(position).getPicture()));
				pic++;
			}
			else
				iv.setImageBitmap(ir.getBitmap(themelist.get(position).getPicture()));
			TextView tv1=(TextView) view.findViewById(R.id.textView_list_homepage_theme_title);
			tv1.setText(themelist.get(position).getThemename());
			TextView tv2=(TextView) view.findViewById(R.id.textView_list_homepage_theme_intro);
			tv2.setText(themelist.get(position).getIntroduction());
			
			return view;
		}
	}
	
	class OnClick implements OnClickListener{
		@Override
		public void onClick(View v) {
			if(v.getId()==bt.getId()){
				// Requests the page after pagenow and appends it to the shared list. Resetting
				// count gives the update loop a fresh run of repaints.
				themelist_more=themeList(pagenow+1);
				if(themelist_more!=null){
					themelist.addAll(themelist_more);	
					handler.post(update);
					count=0;
				}else{
					Toast.makeText(activity, "加载失败", Toast.LENGTH_SHORT).show();
				}
				listView_theme.requestFocusFromTouch();
			}
		}	
	}
	
	AbsListView.OnScrollListener osl=new AbsListView.OnScrollListener() {
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			
		}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			listView_theme.requestFocusFromTouch();
			
		}
	};
	
	int count=0;
	/**
	 * Each run notifies the adapter and syncs the footer with pagenow and countpage. With count
	 * starting at 0, it reposts itself every 500 ms while count is below 20, so it runs 21 times
	 * over about 10 seconds, then stops and resets count.
	 */
	Runnable update=new Runnable(){
		@Override
		public void run() {
			baAdapter_theme.notifyDataSetChanged();
			if(button!=null&& pagenow < countpage
					&& listView_theme.getFooterViewsCount() == 0){
				listView_theme.addFooterView(button); 
			}else if(button!=null&&pagenow==countpage&&listView_theme.getFooterViewsCount()!=0)
				listView_theme.removeFooterView(button);
			if(count<20){
				handler.postDelayed(update, 500);
				count++;
			}else{
				handler.removeCallbacks(update);
				count=0;
			}
			
			
		}		
	};
	
	
	private class ThemeOnClick implements AdapterView.OnItemClickListener{
		 
		 @Override
		 public void onItemClick(AdapterView<?> arg0, View arg1, int position,
				long arg3) {
			 Intent  intent=new Intent();
			 intent.setClass(activity, ThemeResourceListActivity.class);
			 Bundle  bundle=new Bundle();
			 // Passes the tapped theme's id and price to ThemeResourceListActivity under "themeid"
			 // and "price", using position as the index into themelist.
			 bundle.putInt("themeid", themelist.get(position).getId());
			 bundle.putFloat("price", themelist.get(position).getPrice());
			 intent.putExtras(bundle);
			 activity.startActivity(intent);
		 }	 	 
	 }

}
