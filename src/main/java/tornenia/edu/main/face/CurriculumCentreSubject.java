/*
 * Shows the top-level list of subjects inside a host Activity, fetching it over HTTP through
 * ResourceDao and caching it in the shared TorneniaSession under "subject_list". onCreate must run
 * first: it inflates the layout once, binds the views and starts refresh. refresh's AsyncTask
 * fetches off the UI thread, then refills the shared subjectlist and builds a new
 * BaseAdapterSubject. After each non-empty load the update runnable redraws the list several times
 * so row pictures read through ImageResource can appear, and tapping a row opens one of two
 * activities with the subject id. An empty result swaps the list for a message and a refresh
 * button.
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
import tornenia.edu.client.po.Subject;

public class CurriculumCentreSubject extends LinearLayout{
	
	BaseAdapter baAdapter_subject;
	Handler handler;
	ListView listView_subject; 
	int sequence; 
	/**
	 * Refilled in place by refresh and runnable and read by the adapter and the click listener, so
	 * a ListView position indexes straight into it; the same object is stored in the session.
	 */
	List<Subject> subjectlist;  //List集合对象
	/**
	 * Static, so every instance of this view reads and writes the same cache entries.
	 */
	static TorneniaSession session = TorneniaSession.getSession();
	Activity activity;
	Button button_refresh;
	String message;
	RelativeLayout re_pro;
	boolean hasItems;
	TextView tv_subject;
	Map<Object,Object > arraySubjectMap = new HashMap<Object, Object>();  //存放列表数据
	/**
	 * Set from the last response: 2 means a list came back, while 0 and 1 only make subjectList
	 * show a toast.
	 */
	int flag; //标志
	/**
	 * Stays 0 until onCreate has inflated the layout; after that onCreate only rebinds listeners.
	 */
	int inflated=0;
	/**
	 * Next row position whose picture is requested through LoadPicture; reset to 0 on each
	 * refresh.
	 */
	int pic=0;
	/**
	 * Number of times update has re-posted itself in the current round.
	 */
	int count=0;
	ImageResource imageResource = ImageResource.getImageResource();
	
	/**
	 * 加载数据并刷新列表
	 */
	Runnable runnable = new Runnable() {
		
		@Override
		public void run() {
			// Reuses the cached session list when there is one; otherwise it fetches synchronously
			// on the handler's thread through subjectList, and a null result leaves the list
			// empty.
			if(session.get("subject_list")==null){
				if(subjectlist != null)
					subjectlist.removeAll(subjectlist);	
				else
					subjectlist = new ArrayList<Subject>();
				List<Subject>sl = subjectList(message,0,0);
				if(sl != null){
					subjectlist .addAll(sl);	
					session.put("subject_list",subjectlist);
				}
			}else{
				subjectlist = (List<Subject>) session.get("subject_list");
			}		
			
			System.out.println("subjectlist--------------->"+subjectlist);
			hasItems = subjectlist.size()!=0?true:false;
			System.out.println(hasItems);
			if(hasItems){
				listView_subject.setVisibility(View.VISIBLE);
				tv_subject.setVisibility(View.GONE);
				button_refresh.setVisibility(View.GONE);
				System.out.println(hasItems);
				baAdapter_subject = new BaseAdapterSubject();
				listView_subject.setAdapter(baAdapter_subject);
				handler=new Handler();
				handler.postDelayed(update,500);	
			}else{
				listView_subject.setAdapter(null);
				// The later setVisibility call wins, so the list ends up invisible rather than
				// gone.
				listView_subject.setVisibility(View.GONE);
				listView_subject.setVisibility(View.INVISIBLE);
				tv_subject.setVisibility(View.VISIBLE);
				button_refresh.setVisibility(View.VISIBLE);
				// Only the offline case changes the text; with a network present the layout's own
				// text stays.
				if(!HttpUtil.isNetworkConnected(activity))
					tv_subject.setText("请检查网络连接");
			}
			re_pro.setVisibility(View.GONE);
		}
	};
	
	Runnable runnableMenu=new Runnable()
	{
		@Override
		public void run()
		{
			refresh();
		}
	};
	
    AbsListView.OnScrollListener osl=new AbsListView.OnScrollListener()
	{
		@Override
		public void onScroll(AbsListView view,int firstVisibleItem,int visibleItemCount,
				int totalItemCount)
		{
			// Runs on every onScroll callback; the scroll-state callback does nothing.
			listView_subject.requestFocusFromTouch();
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState)
		{
		
		}
	};
	
	/**
	 * 延迟显示
	 */
	Runnable update = new Runnable(){  
		@Override  
		public void run() {  
			// The first run comes 500 ms after posting, then it re-posts itself every 1000 ms
			// while count is below 10, so starting from 0 it runs 11 times (0.5 s, 1.5 s … 10.5 s)
			// and then resets count for the next refresh. Each notify makes getView run again and
			// read pictures from imageResource.
			baAdapter_subject.notifyDataSetChanged();

				if(count<10) {
					handler.postDelayed(update,1000); 
					count++;
				}else {
					handler.removeCallbacks(update);
					count=0;
				}
			}  
	};
	
	/**
	 * The context must be an Activity: it is cast directly and used later to show toasts, check
	 * the network and start activities.
	 */
	public CurriculumCentreSubject(Context context) {
		super(context);
		activity = (Activity)context;
	}
	
	public CurriculumCentreSubject(Context context,AttributeSet attrs) {
		super(context,attrs);
		activity = (Activity)context;
	}
	
	/**
	 * 课程中心主页面初始化
	 */
	public void onCreate(){
		// Inflation, view lookup and the first refresh happen only on the first call; listeners
		// and the session's "refresh" marker are set on every call.
		if(inflated ==0){
			LayoutInflater inflater = (LayoutInflater)
					getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.main_courriculum_centre_list_subject,this);			
			listView_subject = (ListView) findViewById(R.id.listview_curriculum_subject);
			button_refresh = (Button) findViewById(R.id.button_refresh_subject);
			tv_subject = (TextView)findViewById(R.id.textView_refresh_subject);
			message = activity.getResources().getString(R.string.message);
			re_pro = (RelativeLayout)findViewById(R.id.relay_progressbar_subject);
			if(handler==null){
				handler = new Handler();
			}
			refresh();
			inflated =1;
		}
		session.put("refresh", "CurriculumCentreSubject");	
		listView_subject.setOnItemClickListener(new SubjectOnClick());
		listView_subject.setOnScrollListener(osl);
		button_refresh.setOnClickListener(new OnClickRefresh());
	}
	
	
	
	/**
	 * 处理页面与执行线程的同步
	 */
	public void handlerRefresh()
	{
		// A new Handler binds to the calling thread's Looper, so refresh runs on that thread and
		// starts its AsyncTask from there.
		handler=new Handler();
		handler.post(runnableMenu);
	}
	
	/**
	 * 获取列表数据
	 */
	public List<Subject> subjectList(String message,int level_id,int subject_id){
		// Returns null when there is no network, when ResourceDao returns null, when flag is 0 or
		// 1, or on a JSON or IO failure; only flag 2 yields the list. The response must hold an
		// Integer under "flag", because the cast unboxes it. The ids are sent as text, e.g. 0
		// becomes "0".
		List<Subject> subjectlist=null;
		try {
			Map<String,String>map = new HashMap<String,String>();
			map.put("message",message);
			map.put("level_id", ""+level_id);
			map.put("subject_id", ""+subject_id);	

			if(!HttpUtil.isNetworkConnected(activity)){
				Toast.makeText(activity, "请检查网络连接", Toast.LENGTH_SHORT).show();				
			}else{
				arraySubjectMap = ResourceDao.getSubjectsList(activity, map);
				if(arraySubjectMap!=null){
					flag = (Integer) arraySubjectMap.get("flag");
					if(flag==0){
						Toast.makeText(activity, "暂时不支持您的手机", Toast.LENGTH_LONG).show();
					}else if(flag==1){
						Toast.makeText(activity, "暂时没有您要查询的数据", Toast.LENGTH_LONG).show();
					}else if(flag==2){				
						subjectlist =(List<Subject>)arraySubjectMap.get("subjectslist");					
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
		
	/**
	 * Same request as subjectList but without toasts, so refresh can call it from doInBackground.
	 * The request is sent before connectivity is checked, a list is returned only when the network
	 * is up and flag is 2, and arraySubjectMap and flag are overwritten from the worker thread.
	 */
	public List<Subject> preSubjectList(String message,int level_id,int subject_id){
		List<Subject> subjectlist=null;
		try {
			Map<String,String>map = new HashMap<String,String>();
			map.put("message",message);
			map.put("level_id", ""+level_id);
			map.put("subject_id", ""+subject_id);
	
			arraySubjectMap = ResourceDao.getSubjectsList(activity, map);
			if(arraySubjectMap==null ){
				return null;
			}
			flag = (Integer) arraySubjectMap.get("flag");			
			if (HttpUtil.isNetworkConnected(activity)&&flag==2){
				subjectlist =(List<Subject>)arraySubjectMap.get("subjectslist");
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return subjectlist;
	}
	
	/**
	 * onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker thread;
	 * each call starts a separate task, and each task's onPostExecute rebuilds the list.
	 */
	public void refresh(){
		new AsyncTask<Object, Object, Object>(){
		
			@Override
			protected void onPreExecute() {
				listView_subject.setAdapter(null);
				tv_subject.setVisibility(View.GONE);
				button_refresh.setVisibility(View.GONE);
				re_pro.setVisibility(View.VISIBLE);
				super.onPreExecute();
			}


			@Override
			protected Object doInBackground(Object... arg0) {
				// The cache entry is removed before fetching and put back only when a list
				// arrives, so after a failed fetch the session holds no list.
				session.remove("subject_list");
				return preSubjectList(message,0,0);
			}

			@Override
			protected void onPostExecute(Object result) {
				// The same list object is emptied and refilled here on the UI thread, so a list shown
				// by an earlier refresh never changes under its adapter while this one loads.
				if(subjectlist != null)
					subjectlist.removeAll(subjectlist);
				else
					subjectlist = new ArrayList<Subject>();
				List<Subject>sl = (List<Subject>) result;
				if(sl != null){
					subjectlist .addAll(sl);
					session.put("subject_list",subjectlist);
				}
				// Resetting pic makes getView request pictures through LoadPicture again, starting
				// at row 0, for the new list.
				pic=0;
				if(subjectlist.size()!=0){
					listView_subject.setVisibility(View.VISIBLE);
					tv_subject.setVisibility(View.GONE);
					button_refresh.setVisibility(View.GONE);
					baAdapter_subject = new BaseAdapterSubject();
					listView_subject.setAdapter(baAdapter_subject);
					handler=new Handler();
					handler.postDelayed(update,500);
				}else{
					listView_subject.setAdapter(null);
					listView_subject.setVisibility(View.GONE);
					listView_subject.setVisibility(View.INVISIBLE);
					tv_subject.setVisibility(View.VISIBLE);
					button_refresh.setVisibility(View.VISIBLE);
					if(!HttpUtil.isNetworkConnected(activity))
						tv_subject.setText("请检查网络连接");
				}
				re_pro.setVisibility(View.GONE);

			}
			
		}.execute();
	}
	
	/**
	 * Row i is subjectlist.get(i), and its item id is i itself.
	 */
	public class BaseAdapterSubject extends BaseAdapter{
		
		@Override
		public int getCount() {			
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
			LayoutInflater inflater_listview  = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view_level = inflater_listview.inflate(R.layout.courriculum_subject,null);
			ImageView iv = (ImageView) view_level.findViewById(R.id.imageView_courriculum_subject_png);
			// Rows are normally first drawn in order, so pic tracks the first undrawn row: drawing
			// rows 0, 1 and 2 posts three LoadPicture tasks and leaves pic at 3, and a later
			// redraw of row 0 reads its bitmap from imageResource. A row first drawn out of order,
			// with a position above pic, gets no LoadPicture and relies on imageResource alone.
			if(pic == position){
				Handler handler_pic = new Handler();
				handler_pic.post(new LoadPicture(iv,subjectlist.get(position).getPicture()));
				pic++;
			}else{
				iv.setImageBitmap(imageResource.getBitmap(subjectlist.get(position).getPicture()));
			}	
			TextView tv1 = (TextView)view_level.findViewById(R.id.textView_courriculum_subject);
			tv1.setText(subjectlist.get(position).getSubjectname());
			return view_level;
		}
		
	}
	
	class OnClickRefresh implements OnClickListener{
		@Override
		public void onClick(View v) {
			// Applies the loading state at once, before the task's onPreExecute repeats it.
			Toast.makeText(activity, "正在刷新", Toast.LENGTH_SHORT).show();
			tv_subject.setVisibility(View.GONE);
			button_refresh.setVisibility(View.GONE);
			re_pro.setVisibility(View.VISIBLE);
			refresh();
		}		
	}
	/**
	 * 列表条目监听器
	 *
	 */
	private class SubjectOnClick implements AdapterView.OnItemClickListener{

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position,
				long arg3) {
			Intent intent = new Intent();
			sequence = subjectlist.get(position).getSequence();
			// A sequence of 1 opens SubjectSecondListActivity and any other value opens
			// SubjectItemsActivity; both receive the subject's id under "subject_id".
			if(sequence == 1){
				intent.setClass(activity,SubjectSecondListActivity.class);
			}else{
				intent.setClass(activity,SubjectItemsActivity.class);
			}
			Bundle bundle = new Bundle();
			bundle.putInt("subject_id", subjectlist.get(position).getId()); //科目id
			intent.putExtras(bundle);
			activity.startActivity(intent);
		}	
	}


}
