/*
 * Shows a paged list of resources for the subject id passed in the launching intent. onCreate
 * wires the views once, then loadingTask fetches page 1 on a background AsyncTask through
 * ResourceDao; onPostExecute reads the status flag and page count, toastFlag fills resourcelist
 * and advances pagenow, and BaseAdapterRes renders the rows. A footer "more" button calls
 * resourcesList for the next page and appends the results. The update Runnable keeps re-notifying
 * the adapter for a while so pictures loaded afterwards show up.
 */
package tornenia.edu.main.face;

import android.app.Activity;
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

public class SubjectItemsActivity extends Activity {
	/**
	 * Next page number to request; it starts at 1 and rises only when a page comes back with flag
	 * 3.
	 */
	int pagenow=1;
	String message;
	List<Resource> resourcelist;
	/**
	 * Last response map from ResourceDao, read under the keys "flag", "countpage" and
	 * "resourcelist"; it starts as an empty map.
	 */
	Map<Object, Object> arrayResMap=new HashMap<Object, Object>();
	List<Resource> resourcelist_more;
	ImageView iv_back;
	ListView listView_res;
	BaseAdapter baAdapter_res;
	Handler handler;
	Button button_refresh;
	TextView tv_subject_items;
	int flag;
	/**
	 * Total page count, taken only from the page-1 response and used afterwards to decide whether
	 * the footer button is shown.
	 */
	int countpage;
	int subject_id;
	View button;
	/**
	 * initialized guards the one-time setup block in onCreate; the refresh button sets it back to
	 * 0 so that block runs again.
	 */
	Button bt;int initialized=0;
	RelativeLayout re_pro;
	int count=0;
	/**
	 * Index of the next row whose picture is fetched through LoadPicture; rows drawn at other
	 * positions take the bitmap from ir instead.
	 */
	int pic=0;
	ImageResource ir = ImageResource.getImageResource();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_homepage_list_theme_res);
		message=getResources().getString(R.string.message);
		if(initialized==0){
			iv_back=(ImageView)findViewById(R.id.iV_more_homepage_list_theme_res_back_icon);
			listView_res=(ListView)findViewById(R.id.listview_homepage_theme_res);
			button_refresh=(Button)findViewById(R.id.button_refresh_theme_res);
			tv_subject_items=(TextView)findViewById(R.id.textView_refresh_theme_res);
			// The footer is inflated without a parent so it can later be attached with
			// addFooterView.
			button = ((LayoutInflater)getSystemService("layout_inflater")).inflate(R.layout.button_more, null);
			bt=(Button)button.findViewById(R.id.button_more_look);
			re_pro=(RelativeLayout)findViewById(R.id.relay_progressbar_theme_res);
			Bundle bundle=getIntent().getExtras();
			// Bundle.getInt yields 0 when the "subject_id" key is absent.
			subject_id =bundle.getInt("subject_id");
			loadingTask();
			initialized=1;
		}
		// Listeners are attached on every onCreate call, including the calls made by the refresh
		// button.
		iv_back.setOnClickListener(new OnClickListenerOthers());
		bt.setOnClickListener(new OnClickListenerOthers());
		listView_res.setOnItemClickListener(new OnItemClickListenerThemeRes());
		listView_res.setOnScrollListener(osl);
		button_refresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(SubjectItemsActivity.this, "正在刷新", Toast.LENGTH_SHORT).show();
				initialized=0;
				tv_subject_items.setVisibility(View.GONE);
				button_refresh.setVisibility(View.GONE);
				re_pro.setVisibility(View.VISIBLE);
				// Re-runs onCreate with the same state; because initialized is now 0, the views
				// are looked up again and a new load starts.
				SubjectItemsActivity.this.onCreate(savedInstanceState);
			}
		});
	}
	AbsListView.OnScrollListener osl = new AbsListView.OnScrollListener(){
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// On every scroll callback the list takes focus in touch mode.
			SubjectItemsActivity.this.listView_res.requestFocusFromTouch();
		}};
	private void loadingTask() {
		// When offline, the empty-state text and refresh button are shown and the progress layout
		// hidden, and no request is started.
		if(!HttpUtil.isNetworkConnected(this)){
			Toast.makeText(this, "请检查网络连接", Toast.LENGTH_SHORT).show();
			listView_res.setVisibility(View.INVISIBLE);
			tv_subject_items.setVisibility(View.VISIBLE);
			button_refresh.setVisibility(View.VISIBLE);
			re_pro.setVisibility(View.GONE);
		}else{
		new AsyncTask(){
			@Override
			protected Object doInBackground(Object... arg0) {
				try {
					 // Only the subject id and page 1 are passed; the other filter arguments are 0
					 // or null.
					 arrayResMap=ResourceDao.sendResourceList(SubjectItemsActivity.this,message, 0, 0, subject_id, 0,null, 1);
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return arrayResMap;
			}
			@Override
			protected void onPostExecute(Object result) {
				// A null map (the request failed) or an empty one means no data came back.
				// resourcelist is cleared so the empty-state views are shown below.
				if(arrayResMap==null||arrayResMap.size()==0){
					resourcelist=null;
				}else{
					if(pagenow==1){
						flag=(Integer)arrayResMap.get("flag");
						countpage=(Integer)arrayResMap.get("countpage");
					}
					// toastFlag sets resourcelist only for flag 3; with any other flag on the
					// first load it stays null and the else branch below runs.
					toastFlag(flag);
				}
				if (resourcelist != null) {
					listView_res.setVisibility(View.VISIBLE);
					tv_subject_items.setVisibility(View.GONE);
					button_refresh.setVisibility(View.GONE);
					baAdapter_res = new BaseAdapterRes();
					listView_res.setAdapter(baAdapter_res);
					// Starts the update cycle 500 ms later so rows are redrawn while their
					// pictures arrive.
					handler = new Handler();
					handler.postDelayed(update, 500);
				}else{
					listView_res.setVisibility(View.INVISIBLE);
					tv_subject_items.setVisibility(View.VISIBLE);
					button_refresh.setVisibility(View.VISIBLE);
					if (!HttpUtil.isNetworkConnected(getApplicationContext())) {
						tv_subject_items.setText("请检查网络连接");
					}else{
						Toast.makeText(getApplicationContext(), "暂无数据", Toast.LENGTH_SHORT).show();
					}
				}
				re_pro.setVisibility(View.GONE);
			}
		}.execute();
		}
	}
	/**
	 * Flags 0, 1 and 2 only show a message; flag 3 takes the page's list, adjusts the footer and
	 * advances pagenow.
	 */
	void toastFlag(int flag){
		if(flag==0){
			Toast.makeText(this, "暂时不支持您的手机",Toast.LENGTH_SHORT).show();
		}else if (flag==1) {
			Toast.makeText(this, "暂时没有您要查询的数据",Toast.LENGTH_SHORT).show();
		}else if (flag==2) {
			Toast.makeText(this, "页码不正确",Toast.LENGTH_SHORT).show();
		}else if (flag==3) {
			resourcelist=(List<Resource>)arrayResMap.get("resourcelist");
			System.out.println("resourcelist---->graderes"+resourcelist);
			// Example with countpage 3: page 1 adds the footer and pagenow becomes 2; page 2
			// changes nothing; page 3 equals countpage, so the footer is removed. With countpage 1
			// the footer is never added.
			if(pagenow<countpage&&pagenow==1){
				listView_res.addFooterView(button);
			}
			else if(pagenow==countpage&&pagenow!=1){
				listView_res.removeFooterView(button);
			}
			pagenow++;
		}
	}
	public class BaseAdapterRes extends BaseAdapter{
		@Override
		public int getCount() {
			// resourcelist is non-null here because the adapter is only created after that check
			// in onPostExecute.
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
			View view = ((LayoutInflater)SubjectItemsActivity.this.getSystemService("layout_inflater")).inflate(R.layout.homepage_list_theme_res, null);
			ImageView iv = (ImageView)view.findViewById(R.id.imageView_list_homepage_theme_res_png);		
			// Example: rows 0, 1 and 2 drawn in order each match pic, get a LoadPicture post, and
			// leave pic at 3; redrawing row 1 later goes to the cached branch because 3 differs
			// from 1.
			if(pic==position){
				Handler handler_pic = new Handler();
				handler_pic.post(new LoadPicture(iv, resourcelist.get(position).getPicture()));
				pic++;
			}else{
				iv.setImageBitmap(ir.getBitmap(resourcelist.get(position).getPicture()));
			}
			TextView tv1=(TextView)view.findViewById(R.id.textView_list_homepage_theme_res_title);
			tv1.setText(resourcelist.get(position).getResourcename());
			TextView tv2=(TextView)view.findViewById(R.id.textView_list_homepage_theme_res_type);
			tv2.setText(resourcelist.get(position).getCategory().getCategoryname());			
			TextView tv3=(TextView)view.findViewById(R.id.textView_list_homepage_theme_res_bigandsmall);
			// Volume text is built from the sequence value by StringHandle.
			tv3.setText(StringHandle.getVolume(resourcelist.get(position).getSequence()));
			RatingBar ratingBar=(RatingBar)view.findViewById(R.id.ratingBar_list_homepage_theme_res);
			ratingBar.setRating(resourcelist.get(position).getScore());
			TextView tv4=(TextView)view.findViewById(R.id.textView_list_homepage_theme_res_download_number);
			tv4.setText("("+StringHandle.getDownloadNum(resourcelist.get(position).getCountdownload())+")");
			return view;
		}
	}
	/**
	 * Runs the request on the calling thread and returns the page's list only for flag 3; it
	 * returns null when offline, on other flags, on a null map or on an exception. The footer
	 * handling and pagenow increment match toastFlag.
	 */
	public List<Resource> resourcesList(String message,int category_id,int level_id,int subject_id,int theme_id,String theme_name,int page){
		List<Resource> reslist=null;
		try {
			if(!HttpUtil.isNetworkConnected(this)){
				Toast.makeText(this, "请检查网络连接", Toast.LENGTH_SHORT).show();
			}else{
				arrayResMap=ResourceDao.sendResourceList(this,message, category_id, level_id, subject_id,theme_id, theme_name, page);
			// countpage is not read here, so footer decisions keep using the count from page 1.
			if(arrayResMap!=null){
				flag=(Integer)arrayResMap.get("flag");
				if(flag==0){
					Toast.makeText(this, "暂时不支持您的手机",Toast.LENGTH_SHORT).show();
				}else if (flag==1) {
					Toast.makeText(this, "暂时没有您要查询的数据",Toast.LENGTH_SHORT).show();
				}else if (flag==2) {
					Toast.makeText(this, "页码不正确",Toast.LENGTH_SHORT).show();
				}else if (flag==3) {
					reslist=(List<Resource>)arrayResMap.get("resourcelist");
					System.out.println("resourcelist---->graderes"+reslist);
					if(pagenow<countpage&&pagenow==1){
						listView_res.addFooterView(button);
					}
					else if(pagenow==countpage&&pagenow!=1){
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
	public class OnItemClickListenerThemeRes implements AdapterView.OnItemClickListener{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
			Intent intent = new Intent();
			intent.setClass(SubjectItemsActivity.this,DetailedInterfaceActivity.class);
			Bundle bundle = new Bundle();
			// The extra is stored under the key "recouseid" exactly as spelled, so the reading
			// side must use the same string.
			bundle.putInt("recouseid",resourcelist.get(position).getId());
			intent.putExtras(bundle);
			startActivity(intent);
		}
	}
	/**
	 * Opens the detail screen for the row at index num, in the same way as a list item click.
	 */
	public void IntentDetailedInterface(int num) {
		Intent intent = new Intent();
		intent.setClass(SubjectItemsActivity.this,DetailedInterfaceActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("recouseid", resourcelist.get(num).getId());
		intent.putExtras(bundle);
		startActivity(intent);
	}
	/**
	 * Each run notifies the adapter and reschedules itself 500 ms later while count is below 20;
	 * starting from 0 that gives 21 runs in all, after which count returns to 0.
	 */
	Runnable update = new Runnable() {
		@Override
		public void run() {
			baAdapter_res.notifyDataSetChanged();
			if(count<20){
				handler.postDelayed(update, 500);
				count++;
			}else{
				handler.removeCallbacks(update);
				count=0;
			}
		}
	};
	public class OnClickListenerOthers implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			if(v.getId()==iv_back.getId()){
				SubjectItemsActivity.this.finish();
			}else if (v.getId()==bt.getId()) {
				// Requests page pagenow; on success the rows are appended to the list the adapter
				// already holds.
				resourcelist_more=SubjectItemsActivity.this.resourcesList(message, 0, 0, subject_id, 0,null, pagenow);
				if(resourcelist_more!=null){
					resourcelist.addAll(resourcelist_more);
					handler.post(update);
					// count is reset after posting; the post only queues the Runnable, so the new
					// cycle still starts from zero.
					count=0;
				}else{
					Toast.makeText(SubjectItemsActivity.this, "加载失败", Toast.LENGTH_SHORT).show();
				}
			}
			SubjectItemsActivity.this.listView_res.requestFocusFromTouch();
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the screen at once and consumes the key event.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			SubjectItemsActivity.this.finish();
			return true;
		}else{
			return super.onKeyDown(keyCode, event);
		}
	}	  
	@Override 
	protected void onResume() {
	   TorneniaSession session = TorneniaSession.getSession();
	   // Each time the screen resumes, it stores itself in the session under "current_context".
	   session.put("current_context", this);
	   super.onResume();
	}

 }
