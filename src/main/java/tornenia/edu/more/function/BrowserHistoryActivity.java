/*
 * Shows the locally stored browsing records in a list. loadingTask reads them with
 * RecordHandler.queryByBrowse off the UI thread, then either binds the adapter ba or shows an
 * empty-state text with a refresh button. Tapping a row opens DetailedInterfaceActivity with that
 * record's resource id. Two fields are shared across onCreate, onResume, the loader and the
 * adapter: loaded decides whether onCreate builds the views and whether onResume reloads, and pic
 * decides which rows fetch their picture and which read it from the ImageResource cache.
 */
package tornenia.edu.more.function;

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

import java.util.List;

import tornenia.edu.client.dao.LoadPicture;
import tornenia.edu.client.dao.StringHandle;
import tornenia.edu.client.dao.TorneniaSession;
import tornenia.edu.client.database.Record;
import tornenia.edu.client.database.RecordHandler;
import tornenia.edu.client.po.ImageResource;
import tornenia.edu.main.face.R;

/**
 * 最近浏览
 */
public class BrowserHistoryActivity extends Activity {
	/* 定义listView */
	ListView listView;
	/* 定义返回用的ImageView对象 */
	ImageView imageView;
	/* 用于刷新的文字 */
	TextView tv_refresh;
	/* 用于刷新的按钮 */
	Button button_refresh;
	/** 用于操作数据库的句柄 **/
	RecordHandler reHandler;
	/** 记录query出来的列表 **/
	List<Record> recordlist;
	/** 条目中显示的图片的计数的临时变量 **/
	int pic = 0;
	/** 是否加载过*/
	int loaded=0;
	/** 实例化ImageResource对象,调用对象的getBitmap方法*/
	ImageResource ir=ImageResource.getImageResource();
	/*进度条*/
	RelativeLayout re_pro;
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		// When loaded is 0, the layout is set and the views are looked up again; the refresh
		// button sets loaded to 0 and calls onCreate, so the list is rebuilt and reloaded. The
		// listeners below are attached on every call.
		if(loaded==0){
			super.onCreate(savedInstanceState);
			/* 绑定布局资源 */
			setContentView(R.layout.more_browserhistory);
			// 创建ListView
			listView = (ListView) findViewById(R.id.listview_history);
			// 创建返回用的ImageView
			imageView = (ImageView) findViewById(R.id.imageView_more_history_back_icon);
			// 创建textview
			tv_refresh = (TextView) findViewById(R.id.textView_refresh_history);
			//创建刷新的按钮
			button_refresh=(Button)findViewById(R.id.button_refresh_history);
			re_pro = (RelativeLayout) findViewById(R.id.relay_progressbar_history);
			// The load starts only after every view it touches has been found, since onPostExecute
			// uses them all.
			loadingTask();
			loaded=1;
		}
		listView.setOnItemClickListener(new OnItemClickList());
		// Each scroll event requests focus from touch for the list.
		listView.setOnScrollListener(osl);
		imageView.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				finish();
			}
			 
		});
		button_refresh.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Toast.makeText(BrowserHistoryActivity.this, "正在刷新", Toast.LENGTH_SHORT).show();
				// A refresh hides the empty-state views, shows the progress bar, and re-enters
				// onCreate with loaded at 0, which starts a new load.
				loaded=0;
				tv_refresh.setVisibility(View.GONE);
				button_refresh.setVisibility(View.GONE);
				re_pro.setVisibility(View.VISIBLE);
				onCreate(savedInstanceState);
			}
		});
	}

	AbsListView.OnScrollListener osl = new AbsListView.OnScrollListener() {
		
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}
		
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			listView.requestFocusFromTouch();
		}
	};
	/** 每条的样式与数据的控制 **/
	BaseAdapter ba = new BaseAdapter() {

		public View getView(final int position, View convertView, ViewGroup parent) {
			
			getLayoutInflater();
			LayoutInflater.from(BrowserHistoryActivity.this);
			final View view=((LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.more_browserhistory_list, null);
			//创建图片
			ImageView iv=(ImageView)view.findViewById(R.id.imageView_list_more_history_png);
			//如果计数器等于pos的时候就加载图片。
			if(pic == position){
				Handler handler_pic = new Handler();
				//把ImageView对象与图片的URL传过去
				handler_pic.post(new LoadPicture(iv,recordlist.get(position)
						.getPicture()));
				//计数器+1。
				pic++;
				//如果已有缓存或者缓存未被释放
			}else{
				//直接从缓存取
				iv.setImageBitmap(ir.getBitmap(recordlist.get(position).getPicture()));
			}
			//创建文字描述
			TextView tv1=(TextView)view.findViewById(R.id.textView_list_more_history_title);
			tv1.setText(recordlist.get(position).getTitle());
			//创建文字描述
			TextView tv2=(TextView)view.findViewById(R.id.textView_list_more_history_type);
			tv2.setText(recordlist.get(position).getCategory());
			//转化容量的单位
			TextView tv3=(TextView)view.findViewById(R.id.textView_list_more_history_bigandsmall);
			// StringHandle turns the raw volume and download count into display text; the count is
			// shown in parentheses.
			tv3.setText(StringHandle.getVolume(recordlist.get(position).getVolume()));
			//创建评分
			RatingBar ratingBar=(RatingBar)view.findViewById(R.id.ratingBar_list_more_history);
			ratingBar.setRating(recordlist.get(position).getScore());
			//转化成下载次数
			TextView tv4=(TextView)view.findViewById(R.id.textView_list_more_history_download_num);
			tv4.setText("("+StringHandle.getDownloadNum(recordlist.get(position).getCount_download())+")");
			
			return view;
		}

		public long getItemId(int position) {
			// A row's id is its position in recordlist.
			return position;
		}

		public Object getItem(int position) {
			return recordlist.get(position);
		}

		public int getCount() {
			// recordlist is assigned in onPostExecute before ba is attached to the list, so the
			// count is read only after a load.
			return recordlist.size();
		}
	};

	public class OnItemClickList implements AdapterView.OnItemClickListener {
		public void onItemClick(AdapterView<?> arg0, View arg1, int position,
				long arg3) {

			Intent intent = new Intent();
			intent.setClass(BrowserHistoryActivity.this, DetailedInterfaceActivity.class);
			Bundle bundle = new Bundle();
			System.out.println("arg2--->"+position);
			// The key string "recouseid" is used as it stands, and it carries the record's
			// resource id to the detail screen.
			bundle.putInt("recouseid",
					recordlist.get(position).getResource());
			intent.putExtras(bundle);
			startActivity(intent);
		}
	}

	/**
	 * 后台加载浏览记录。
	 */
	private void loadingTask() {
		new AsyncTask() {
			@Override
			protected Object doInBackground(Object... arg0) {
				// A new RecordHandler is built for each load, using the application context.
				reHandler = new RecordHandler(
						BrowserHistoryActivity.this.getApplicationContext());
				return reHandler.queryByBrowse();
			}

			@Override
			protected void onPostExecute(Object result) {
				recordlist = (List<Record>) result;
				// pic resets so that rows of the new list request their pictures again from
				// position 0.
				pic = 0;
				// An empty result hides the list and shows the refresh text and button; a
				// non-empty one does the reverse and binds ba.
				if (recordlist.size() != 0) {
					listView.setVisibility(View.VISIBLE);
					tv_refresh.setVisibility(View.GONE);
					button_refresh.setVisibility(View.GONE);
					listView.setAdapter(ba);
					ba.notifyDataSetChanged();
				} else {
					Toast.makeText(
							BrowserHistoryActivity.this.getApplicationContext(),
							"暂无数据", Toast.LENGTH_SHORT).show();
					listView.setVisibility(View.INVISIBLE);
					tv_refresh.setVisibility(View.VISIBLE);
					button_refresh.setVisibility(View.VISIBLE);
				}
				// The progress bar is hidden in both cases.
				re_pro.setVisibility(View.GONE);
			}
		}.execute();
	}
	/**
	 * 点击手机的返回健
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled=false;
		// Back finishes at once and reports the key as handled.
		if(keyCode==KeyEvent.KEYCODE_BACK){
			finish();
			handled=true;
		}else{
			handled=super.onKeyDown(keyCode, event);
		}
		return handled;
	}
	/**
	 * 每次都从新保持当前上下文环境
	 */
	@Override
	protected void onResume() {
		TorneniaSession.getSession().put("current_context", this);
		// loaded is already 1 when onResume follows onCreate, so the first showing runs
		// loadingTask here as well; each return to this screen, for example from the detail
		// screen, reloads the records.
		if(loaded==1){
		loadingTask();
		}
		super.onResume();
	}
}
