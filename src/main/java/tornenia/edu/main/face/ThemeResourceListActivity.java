/*
 * Shows the resources that belong to one theme as a paged list loaded from the server, and offers
 * a buy button when the theme has a price. onCreate binds the views and reads the theme id and
 * price from the launching Intent, then loadingTask fetches page 1 off the UI thread and toastFlag
 * turns the server flag into either a toast or the list data plus a "load more" footer. The footer
 * button calls resourcesList for the next page and appends it. The update runnable re-notifies the
 * adapter on a timer so rows redraw as pictures arrive. The buy button runs isAlreadyBuy, which
 * checks the network and login state and then the purchase result code.
 */
package tornenia.edu.main.face;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import org.json.JSONObject;

import tornenia.edu.client.dao.HttpUtil;
import tornenia.edu.client.dao.LoadPicture;
import tornenia.edu.client.dao.ResourceDao;
import tornenia.edu.client.dao.StringHandle;
import tornenia.edu.client.dao.UsersDao;
import tornenia.edu.client.dao.TorneniaSession;
import tornenia.edu.client.po.ImageResource;
import tornenia.edu.client.po.Resource;
import tornenia.edu.client.po.Users;
import tornenia.edu.more.function.DetailedInterfaceActivity;
import tornenia.edu.more.function.RegisterActivity;
import tornenia.edu.more.function.RegisterEnterActivity;
import tornenia.edu.more.function.VoucherCenterActivity;

public class ThemeResourceListActivity extends Activity {
	
	/**
	 * Next page number to request; toastFlag and resourcesList advance it only after a page with
	 * flag 3 arrives, so after the first page it is 2.
	 */
	int pagenow = 1;
	Map<Object,Object> arrayResMap = new HashMap<Object, Object>();//接收返回的Resource集合
	String message;
	List<Resource> resourcelist,resourcelist_more;//用于给baAdapteThemeRes提供数据
	int flag;//服务器返回码
	int countpage;//服务器返回最大页数码
	ImageView iv_back;
	ListView listView_theme_res;
	BaseAdapter baAdapter_theme_res;
	Handler handler;
	int theme_id;//获取该主题下的所有资源
	/**
	 * Guards the view binding and first fetch in onCreate; the refresh button sets it back to 0 so
	 * the rerun of onCreate binds and fetches again.
	 */
	int loaded = 0;
	/**
	 * Index of the next row whose picture is fetched through LoadPicture; rows at any other index
	 * read their bitmap from ir instead.
	 */
	int pic = 0;
	Button button_refresh;
	TextView tv_theme_res;
	View button;
	Button bt;
	RelativeLayout re_pro;
	/**
	 * Number of delayed reruns the update runnable has queued, from 0 up to 10; load more resets
	 * it so a fresh round of refreshes follows.
	 */
	int count = 0;
	ImageResource ir = ImageResource.getImageResource();
	float price = 0;//主题价格
	Button button_buy;
	LinearLayout linlay_buy;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_homepage_list_theme_res);
		message = getResources().getString(R.string.message);
		if (loaded == 0){
			iv_back = (ImageView)findViewById(R.id.iV_more_homepage_list_theme_res_back_icon);
			
			listView_theme_res = (ListView)findViewById(R.id.listview_homepage_theme_res);
			
			//显示网络问题UI相关词
			button_refresh = (Button)findViewById(R.id.button_refresh_theme_res);
			tv_theme_res = (TextView)findViewById(R.id.textView_refresh_theme_res);
			
			//加载更多
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			button = inflater.inflate(R.layout.button_more, null);
			bt = (Button)button.findViewById(R.id.button_more_look);
			
			// The launching Intent must carry extras; a missing "themeid" or "price" reads as 0,
			// and a price of 0 keeps the buy bar hidden.
			theme_id = this.getIntent().getExtras().getInt("themeid");
			price = this.getIntent().getExtras().getFloat("price");
			
			linlay_buy = (LinearLayout)findViewById(R.id.linlay_main_theme_buy);
			button_buy = (Button)findViewById(R.id.button_theme_buy);
			
			re_pro = (RelativeLayout)findViewById(R.id.relay_progressbar_theme_res);
			
			// Must come after every findViewById above, because both the offline branch and
			// onPostExecute change these views.
			loadingTask();
			
			loaded = 1;
		}
		
		// Listeners are attached on every pass through onCreate, including the reruns started by
		// the refresh button.
		iv_back.setOnClickListener(new OnClickListenerOthers());
		button_buy.setOnClickListener(new OnClickListenerOthers());
		bt.setOnClickListener(new OnClickListenerOthers());
		listView_theme_res.setOnItemClickListener(new OnItemClickListenerThemeRes());
		listView_theme_res.setOnScrollListener(osl);
		button_refresh.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Toast.makeText(ThemeResourceListActivity.this, "正在刷新", Toast.LENGTH_SHORT).show();
				loaded = 0;
				tv_theme_res.setVisibility(View.GONE);
				button_refresh.setVisibility(View.GONE);
				re_pro.setVisibility(View.VISIBLE);
				// With loaded back at 0, calling onCreate directly sets the layout again, binds
				// fresh views and starts another loadingTask.
				onCreate(savedInstanceState);
			}
		});
	}
	
private void loadingTask() {
		
		// When offline no request is made: the list is hidden, the retry text and button shown and
		// the progress spinner removed.
		if(!HttpUtil.isNetworkConnected(this)){
			Toast.makeText(this, "请检查网络连接", Toast.LENGTH_SHORT).show();
			listView_theme_res.setVisibility(View.INVISIBLE);
			tv_theme_res.setVisibility(View.VISIBLE);
			button_refresh.setVisibility(View.VISIBLE);
			re_pro.setVisibility(View.GONE);
		}else{
		new AsyncTask<Object, Object, Object>() {
			
			@Override
			protected Object doInBackground(Object... arg0) {
				
				try {
					// Always asks for page 1, filtering by theme id only: zeros for category,
					// level and subject and a null theme name.
					arrayResMap = ResourceDao.sendResourceList(ThemeResourceListActivity.this, message, 0, 0, 0,theme_id, null, 1);
				} catch (JSONException e) {
					e.printStackTrace();
					// A null map is the failure signal onPostExecute checks; it then clears
					// resourcelist so the retry UI is shown.
					arrayResMap = null;
				} catch (IOException e) {
					e.printStackTrace();
					arrayResMap = null;
				}
				
				return null;
			}
			
			@Override
			protected void onPostExecute(Object result) {
				
				if(arrayResMap == null){
					resourcelist = null;
				}else{
					// flag and countpage are taken only from the first page; pagenow is still 1
					// here because toastFlag advances it afterwards.
					if(pagenow == 1){
						flag =  (Integer) arrayResMap.get("flag");
						countpage = (Integer) arrayResMap.get("countpage");
					}
					toastFlag(flag);	
				}
				
				// On a first load this is non-null only when toastFlag saw flag 3; flags 0, 1 and
				// 2 leave it as it was.
				if(resourcelist != null){
					listView_theme_res.setVisibility(View.VISIBLE);
					tv_theme_res.setVisibility(View.GONE);
					button_refresh.setVisibility(View.GONE);
					
					//如果主题是付费的
					if(price != 0){
						linlay_buy.setVisibility(View.VISIBLE);
						button_buy.setText("购买主题（需要花费"+StringHandle.getPrice(price)+"元）");
					}
					
					baAdapter_theme_res = new ThemeResourceListActivity.BaseAdapterThemeRes();
					listView_theme_res.setAdapter(baAdapter_theme_res);
					// The first adapter refresh runs after 500 ms, then update repeats every
					// second so images loaded in the background show up.
					handler = new Handler();
					handler.postDelayed(update, 500);
				}else{
					listView_theme_res.setVisibility(View.INVISIBLE);
					tv_theme_res.setVisibility(View.VISIBLE);
					button_refresh.setVisibility(View.VISIBLE);
					if(!HttpUtil.isNetworkConnected(getApplicationContext())){
						tv_theme_res.setText("请检查网络连接");
					}
				}
				// The spinner is removed on both the success and the failure path.
				re_pro.setVisibility(View.GONE);
			}
		}.execute();
}
	}
	
	/**
	 * Flag 3 is the only success code; 0, 1 and 2 only toast. On success the footer logic works
	 * from countpage, e.g. with countpage 3: page 1 adds the footer and pagenow becomes 2, page 2
	 * changes nothing, page 3 removes it; with countpage 1 no footer is added.
	 */
	void toastFlag(int flag){
		if(flag == 0){
			Toast.makeText(this, "暂时不支持您的手机", Toast.LENGTH_SHORT).show();
		}else if(flag == 1){
			Toast.makeText(this, "暂时没有您要查询的数据", Toast.LENGTH_SHORT).show();
		}else if(flag == 2){
			Toast.makeText(this, "页码不正确", Toast.LENGTH_SHORT).show();
		}else if(flag == 3){
			resourcelist = (List<Resource>) arrayResMap.get("resourcelist");//给resourcelist赋值
			System.out.println("resourcelist---->themeres"+resourcelist);

			if(pagenow < countpage && pagenow == 1)
				listView_theme_res.addFooterView(button);
			else if(pagenow == countpage && pagenow != 1)
				listView_theme_res.removeFooterView(button);
			pagenow++;
		}
	}
	
	/**
	 * 通过该方法得到Resourcelist列表（不知道以后需不需要再次使用，
	 * 如果需要，必须保证弹出Toast前有效（如：进入登陆页面，不保证后面操作有效））
	 */
	public List<Resource> resourcesList(String message,int category_id,int level_id,int subject_id,
			int theme_id,String theme_name,int page){
		// Same flag handling as toastFlag, but the page is returned rather than stored in
		// resourcelist; null comes back when offline, on a JSON or IO exception, or when the flag
		// is not 3. The request runs on the calling thread.
		List<Resource> reslist = null;
		try {
			 if(!HttpUtil.isNetworkConnected(this)){
					Toast.makeText(this, "请检查网络连接", Toast.LENGTH_SHORT).show();
			 }else{
				 arrayResMap= ResourceDao.sendResourceList(this,message,category_id,level_id,subject_id,theme_id,theme_name,page);
				
					if(arrayResMap != null){
						// For pages after the first, flag and countpage keep the values read from
						// page 1, so a later page is judged by the page-1 flag.
						if(page == 1){
							flag =  (Integer) arrayResMap.get("flag");
							countpage = (Integer) arrayResMap.get("countpage");
						}
						if(flag == 0){
							Toast.makeText(this, "暂时不支持您的手机", Toast.LENGTH_SHORT).show();
						}else if(flag == 1){
							Toast.makeText(this, "暂时没有您要查询的数据", Toast.LENGTH_SHORT).show();
						}else if(flag == 2){
							Toast.makeText(this, "页码不正确", Toast.LENGTH_SHORT).show();
						}else if(flag == 3){
							reslist = (List<Resource>) arrayResMap.get("resourcelist");//给resourcelist赋值
							System.out.println("resourcelist---->themeres"+reslist);
//							在listview中加一个按钮，使得点击该按钮，继续加载下一页面
							if(pagenow < countpage && pagenow == 1)
								listView_theme_res.addFooterView(button);
							else if(pagenow == countpage && pagenow != 1)
								listView_theme_res.removeFooterView(button);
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
	
	/**
	 * 定义OnScrollListener对象实例 
	 */
    AbsListView.OnScrollListener osl = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			
		}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// Every scroll callback asks the list to take touch focus.
			listView_theme_res.requestFocusFromTouch();
		}
	};
	
	/**
	 * 判断是否买过，并调用购买内容系统判断
	 */
	public void isAlreadyBuy(int id){
		// Checks run in order: network first, then login, and only then the server query.
		if(!HttpUtil.isNetworkConnected(this)){
			Toast.makeText(this, "请检查网络连接", Toast.LENGTH_SHORT).show();
			return;
		}
		if(!UsersDao.isRegisterEnter(this)){
			Toast.makeText(this, "您还没有登录，请登录", Toast.LENGTH_SHORT).show();
			IntentRegisterEnter();
			return;
		}
		// The session user is changed locally: marked unregistered on flag 0 and charged the theme
		// price on flag 5.
		Users user = (Users) TorneniaSession.getSession().get("user");
		try {
			// Result codes: 0 session expired, 1 item missing or withdrawn, 2 item free, 3 balance
			// too low, 4 already bought, 5 bought now.
			JSONObject json = ResourceDao.queryBuyResource(id, 1);
			if(json == null){
				Toast.makeText(this, "网络连接发生异常，请稍后再试……", Toast.LENGTH_SHORT).show();
			}else{
				int jsonflag = json.getInt("flag");
				if(jsonflag == 0){
					Toast.makeText(this, "已掉线,请从新登陆", Toast.LENGTH_SHORT).show();
					user.setRegister(false);
					IntentRegisterEnter();
				}else if(jsonflag == 1){
					Toast.makeText(this, "要购买的内容不存在或已下架", Toast.LENGTH_SHORT).show();
				}else if(jsonflag == 2){
					Toast.makeText(this, "此内容免费，无需购买", Toast.LENGTH_SHORT).show();
				}else if(jsonflag == 3){
					//链接充值界面
					needVorcher();
				}else if(jsonflag == 4){
					Toast.makeText(this, "已经购买过此内容", Toast.LENGTH_SHORT).show();
				}else if(jsonflag == 5){
					// The local balance drops by the theme price without being read back, e.g. a
					// balance of 10 and a price of 2.5 leaves 7.5.
					Toast.makeText(this, "购买成功", Toast.LENGTH_SHORT).show();
					//更新余额
					user.setBalance(user.getBalance()-price);
				}
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * 请登录
	 */
	public void IntentRegisterEnter() {
		// Cancel only closes the dialog; both the login and register choices pass isfinish=1 to
		// the screen they open.
		new AlertDialog.Builder(this)
				.setTitle("请先登录")
				.setMessage("访问此内容需要登录")
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				})
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						Intent intent = new Intent();
						intent.setClass(ThemeResourceListActivity.this,
								RegisterEnterActivity.class);
						Bundle bundle = new Bundle();
						bundle.putInt("isfinish", 1);
						intent.putExtras(bundle);
						startActivity(intent);
					}
				})
				.setNeutralButton("注册", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent();
						intent.setClass(ThemeResourceListActivity.this,
								RegisterActivity.class);
						Bundle bundle = new Bundle();
						bundle.putInt("isfinish", 1);
						intent.putExtras(bundle);
						startActivity(intent);
					}
				}).create().show();
	}
	
	public void needVorcher(){
		// The recharge choice opens VoucherCenterActivity with no extras; cancel does nothing.
		new AlertDialog.Builder(this)
		.setTitle("购买提示")
		.setMessage("您的余额不足，是否充值？")
		.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		})
		.setPositiveButton("充值", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				Intent intent = new Intent();
				intent.setClass(ThemeResourceListActivity.this,
						VoucherCenterActivity.class);
				startActivity(intent);
			}
		}).show();
	}
	
	/**
	 * 跳转到详细界面
	 */
	public void IntentDetailedInterface(int num){
		Intent intent = new Intent();
		intent.setClass(this,DetailedInterfaceActivity.class);
		Bundle bundle = new Bundle();
		// The row position is used directly as an index into resourcelist, and the id travels
		// under the key "recouseid".
		bundle.putInt("recouseid",resourcelist.get(num).getId());
		intent.putExtras(bundle);
		startActivity(intent);
	}
	/**
	 * 监听Back键按下事件;
	 * 注意:
	 * 返回值表示:是否能完全处理该事件 
	 * 按下Back键时返回true，停止传播该事件；
	 * 其他按键交给父类处理
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isFinish = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			isFinish = true;
		} else {
			isFinish = super.onKeyDown(keyCode, event);
		}

		return isFinish;

	}
	
	@Override
	protected void onResume() {
		// Each time this screen returns to the foreground it is stored in the session map as
		// "current_context", before super.onResume runs.
		TorneniaSession.getSession().put("current_context", this);
		super.onResume();
	}
	
	//TODO:==================main_homepage_list_theme_res.xml的监听
	public class OnClickListenerOthers implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			// All three buttons share this listener, which tells them apart by view id.
			if(v.getId() == iv_back.getId()){
				finish();
			}else if(v.getId() == button_buy.getId()){
				isAlreadyBuy(theme_id);
			}else if(v.getId() == bt.getId()){											//加载更多
				// Fetches page pagenow, appends it to the shown list, refreshes at once and resets
				// count so up to ten timed refreshes follow.
				resourcelist_more = resourcesList(message,0,0,0,theme_id,null,pagenow);							//按钮Button之后进行加载
				if(resourcelist_more != null){
					resourcelist.addAll(resourcelist_more);
					handler.post(update);
					count= 0;
				}
				else Toast.makeText(ThemeResourceListActivity.this, "加载失败", Toast.LENGTH_SHORT).show();			//加载失败
			}
			
			// Runs after every click, whichever branch was taken.
			listView_theme_res.requestFocusFromTouch();
		}
		
	}
	//TODO:==================end
	Runnable update = new Runnable() {
		
		@Override
		public void run() {
			baAdapter_theme_res.notifyDataSetChanged();			//更新UI
			// Counting count from 0 to 10, this gives the first run plus ten reruns one second
			// apart, eleven notifications in all, after which count returns to 0.
			if(count < 10){
				handler.postDelayed(update, 1000);	//每1秒执行一次update操作，共10次
				count++;
			}else{
				handler.removeCallbacks(update);
				count = 0;
			}
		}
	};
	
	//TODO:=============start================listView_theme_res中Item响应事件相关类
	public class OnItemClickListenerThemeRes implements AdapterView.OnItemClickListener{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {	
			IntentDetailedInterface(position);
		}
	}
	
	public class BaseAdapterThemeRes extends BaseAdapter{

		@Override
		public int getCount() {

			// The adapter is only built after resourcelist is non-null, so size() here always has
			// a list to read.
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
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A new row view is inflated on every call; convertView is never reused.
			convertView = inflater.inflate(R.layout.homepage_list_theme_res, null);
			
			ImageView iv = (ImageView)convertView.findViewById(R.id.imageView_list_homepage_theme_res_png);
			// Pictures load lazily in row order: when the row at index pic is drawn its picture is
			// fetched and pic advances, e.g. pic 0 drawing row 0 loads it and makes pic 1, and a
			// later redraw of row 0 uses the cache. A row drawn ahead of pic also reads from the
			// cache.
			if(pic == position){
				Handler handler_pic = new Handler();
				handler_pic.post(new LoadPicture(iv, resourcelist.get(position).getPicture()));
				// Notifying from inside getView triggers another draw pass, which moves pic on
				// through the following rows.
				notifyDataSetChanged();
				pic++;
			}else{
				iv.setImageBitmap(ir.getBitmap(resourcelist.get(position).getPicture()));
			}
			
			TextView tv1 = (TextView)convertView.findViewById(R.id.textView_list_homepage_theme_res_title);
			tv1.setText(resourcelist.get(position).getResourcename());
			TextView tv2 = (TextView)convertView.findViewById(R.id.textView_list_homepage_theme_res_type);
			tv2.setText(resourcelist.get(position).getCategory().getCategoryname());
			TextView tv3 = (TextView)convertView.findViewById(R.id.textView_list_homepage_theme_res_bigandsmall);
			// The resource sequence is formatted by StringHandle.getVolume, and the download count
			// is shown in parentheses below.
			tv3.setText(StringHandle.getVolume(resourcelist.get(position).getSequence()));
			RatingBar  ratingBar = (RatingBar)convertView.findViewById(R.id.ratingBar_list_homepage_theme_res);  			
			ratingBar.setRating(resourcelist.get(position).getScore());
			TextView tv4 = (TextView)convertView.findViewById(R.id.textView_list_homepage_theme_res_download_number);
			tv4.setText("("+StringHandle.getDownloadNum(resourcelist.get(position).getCountdownload())+")");
			
			return convertView;
		}
		
		
	}
	//TODO:=============end================listView_theme_res中Item响应事件相关类
}
