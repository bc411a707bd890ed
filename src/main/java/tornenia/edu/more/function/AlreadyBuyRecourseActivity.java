/*
 * Lists the user's purchased items. onCreate binds the views and calls loadingTask, whose
 * AsyncTask fetches a result map from ResourceDao off the UI thread and then, back on the UI
 * thread, hands its "flag" to toastFlag. Only flag 2 fills the shared orderslist field. The list
 * is shown through BaseAdapterBuyResource only when that field is non-null; otherwise the
 * empty-state text and refresh button appear. Tapping a row opens either a resource detail screen
 * or a theme list, chosen by whether the order carries a resource.
 */
package tornenia.edu.more.function;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

import tornenia.edu.client.dao.HttpUtil;
import tornenia.edu.client.dao.ResourceDao;
import tornenia.edu.client.dao.TorneniaSession;
import tornenia.edu.client.po.ImageResource;
import tornenia.edu.client.po.Orders;
import tornenia.edu.client.po.Resource;
import tornenia.edu.main.face.R;
import tornenia.edu.main.face.ThemeResourceListActivity;

public class AlreadyBuyRecourseActivity extends Activity 
{
	BaseAdapter baAdapter_orders;
	Button button_refresh;
	ImageView imageView;
	List<Orders> orderslist;//购买的资源的数据集合
	int page = 1;
	/**
	 * Holds the last result from ResourceDao. It starts empty, and a failed fetch leaves the
	 * previous value, so the empty check in onPostExecute also covers a first load that threw.
	 */
	Map<Object, Object> arrayBuyResMap = new HashMap<Object, Object>();// 购买的资源的集合map
	/**
	 * Set to 1 after the first setup; the refresh button resets it to 0 so that its call to
	 * onCreate redoes the whole setup.
	 */
	int loaded = 0;
	TextView tv_buy;//没有数据时的提示文本
	ListView listView_orders;
	RelativeLayout re_pro;//进度条layout
	ImageResource ir = ImageResource.getImageResource();//图片
	
@Override
protected void onCreate(Bundle savedInstanceState) 
{
	if(loaded == 0)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.already_buy_resource);

		imageView = (ImageView) findViewById(R.id.imageView_already_buy_resource_back_png);
		button_refresh = (Button) findViewById(R.id.button_refresh_already_buy_resource);
		tv_buy = (TextView) findViewById(R.id.textView_already_buy_resource);//暂无数据的提示
		listView_orders = (ListView) findViewById(R.id.listView_already_buy_resource);
		re_pro = (RelativeLayout) findViewById(R.id.relay_progressbar_already_buy_resource);//进度条
		
		loadingTask();
		loaded = 1;
	}
	
	imageView.setOnClickListener(new OnClick());
	listView_orders.setOnItemClickListener(new OnItemClick());
	listView_orders.setOnScrollListener(osl);// 添加滚动感听器
	//重新加载，能够网络重连
	button_refresh.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Toast.makeText(AlreadyBuyRecourseActivity.this, "正在刷新", Toast.LENGTH_SHORT).show();
			loaded=0;
			tv_buy.setVisibility(View.GONE);//隐藏没有数据时的提示文本
			button_refresh.setVisibility(View.GONE);
			re_pro.setVisibility(View.VISIBLE);//显示进度条
			// Calling onCreate again re-runs setContentView and the view lookups, so new views are
			// bound, loadingTask starts a new fetch and these listeners are attached to the new
			// views.
			onCreate(savedInstanceState);
		}
	});
}

AbsListView.OnScrollListener osl = new AbsListView.OnScrollListener() 
{
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) 
	{
	} 

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) 
	{
		// Called on each scroll callback, so the list keeps taking focus from touch while it
		// scrolls.
		listView_orders.requestFocusFromTouch();
	}

};



// 加载任务
private void loadingTask() {

	// Offline, no task is started: the list is hidden and the refresh button replaces the progress
	// bar.
	if (!HttpUtil.isNetworkConnected(this)) 
	{
		Toast.makeText(this, "请检查网络连接", Toast.LENGTH_SHORT).show();
		listView_orders.setVisibility(AbsListView.INVISIBLE);
		tv_buy.setVisibility(View.VISIBLE);
		button_refresh.setVisibility(View.VISIBLE);
		re_pro.setVisibility(View.GONE);
	} 
	else 
	{
				new AsyncTask() {

					@Override
					protected Object doInBackground(Object... arg0) 
					{
						try 
						{
							// Runs off the UI thread; JSON and IO errors are only printed, so
							// arrayBuyResMap keeps whatever it held before.
							arrayBuyResMap = ResourceDao.getBuyResourceList(AlreadyBuyRecourseActivity.this);
							System.out.println("--------------->"
									+ arrayBuyResMap);
						} 
						catch (JSONException e) 
						{
							e.printStackTrace();
						} 
						catch (IOException e) 
						{
							e.printStackTrace();
						}

						return arrayBuyResMap;
					}

					@Override
					protected void onPostExecute(Object result) 
					{
						// orderslist is reset only when the map is empty. With flag 0 or 1 it
						// keeps any list an earlier load set, and only toastFlag with flag 2
						// replaces it.
						if(arrayBuyResMap.size()==0)//当没有任何订单信息返回时
						{
							orderslist = null;
						}

						if(arrayBuyResMap.get("flag") != null)
						{
							int flag = (Integer) arrayBuyResMap.get("flag");

							toastFlag(flag);
						}
						// A non-null list gets a new adapter on each load. A null list shows the
						// empty text instead, which becomes a network hint when offline and
						// otherwise comes with a no-data toast.
						if(orderslist != null)
						{
							listView_orders.setVisibility(AbsListView.VISIBLE);
							tv_buy.setVisibility(View.GONE);//隐藏没有数据时的提示文本
							button_refresh.setVisibility(View.GONE);
							baAdapter_orders = new BaseAdapterBuyResource();
							listView_orders.setAdapter(baAdapter_orders);
						}
						else
						{
							listView_orders.setVisibility(AbsListView.INVISIBLE);
							tv_buy.setVisibility(View.VISIBLE);//显示没有数据时的提示文本
							button_refresh.setVisibility(View.VISIBLE);
							if (!HttpUtil.isNetworkConnected(getApplicationContext())) 
							{
								tv_buy.setText("请检查网络连接");
							}
							else
							{
								Toast.makeText(getApplicationContext(), "暂无数据", Toast.LENGTH_SHORT).show();
							}
						}
						// The progress bar is hidden on both outcomes.
						re_pro.setVisibility(View.GONE);
					}
				}.execute();
	}
}

/**
 * Maps the server flag to an action. 0 sends the user to RegisterEnterActivity and closes this
 * screen, 1 only toasts that nothing was bought, and 2 takes the list stored under "orderslist";
 * any other value does nothing.
 */
void toastFlag(int flag) {
	if (flag == 0)
	{
		Toast.makeText(this, "请重新登陆", Toast.LENGTH_SHORT).show();

		Intent intent = new Intent();
		intent.setClass(this, RegisterEnterActivity.class);
		startActivity(intent);
		finish();
	} 
	else if (flag == 1)
	{
		
		Toast.makeText(this, "您没有购买任何产品", Toast.LENGTH_SHORT).show();
		
	} 
	else if (flag == 2)
	{
		orderslist = (List<Orders>) arrayBuyResMap.get("orderslist");
		System.out.println("orderslist" + orderslist);
	}

}

/**
 * Sends the same request as loadingTask but on the calling thread. It returns the list in a local
 * variable that shadows the field, so neither orderslist nor the adapter changes. It returns null
 * when offline, on errors, or for flags 0 and 1.
 */
public List<Orders> buyResourceList() {
	List<Orders> orderslist = null;
	if (!HttpUtil.isNetworkConnected(this)) {
		Toast.makeText(this, "请检查网络连接", Toast.LENGTH_SHORT).show();
	} else {
		try {
			arrayBuyResMap = ResourceDao.getBuyResourceList(this);
			System.out.println("--------------->" + arrayBuyResMap);
			if (arrayBuyResMap != null) {

				int flag = (Integer) arrayBuyResMap.get("flag");
				if (flag == 0) {
					Toast.makeText(this, "请重新登陆", Toast.LENGTH_SHORT).show();

					Intent intent = new Intent();
					intent.setClass(this, RegisterEnterActivity.class);
					startActivity(intent);
					finish();
				} else if (flag == 1) {
					
					Toast.makeText(this, "您没有购买任何产品", Toast.LENGTH_SHORT).show();
				} else if (flag == 2) {
					orderslist = (List<Orders>) arrayBuyResMap
							.get("orderslist");
					System.out.println("orderslist" + orderslist);
				}

			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	return orderslist;
}

/**
 * Set on the list only after orderslist has been checked as non-null; each row is inflated anew
 * without reusing convertView.
 */
private class BaseAdapterBuyResource extends BaseAdapter 
{
	@Override
	public int getCount() 
	{
		return orderslist.size();
	}

	@Override
	public Object getItem(int position) 
	{
		return orderslist.get(position);
	}

	@Override
	public long getItemId(int position) 
	{
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) 
	{
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE); 
		View view = inflater.inflate(R.layout.already_buy_resource_list, null);

		TextView tv1 = (TextView) view.findViewById(R.id.textView_list_already_buy_resource_name);
		Resource res =orderslist.get(position).getResource();
		orderslist.get(position).getTheme();
		// An order names either a resource or a theme; when getResource is null, the theme's name
		// is shown.
		if(res!=null){
			
		tv1.setText(orderslist.get(position).getResource().getResourcename());
		
		}else{
			
			tv1.setText(orderslist.get(position).getTheme().getThemename());
		}
		
		TextView tv2 = (TextView) view.findViewById(R.id.textView_list_already_buy_resource_time_buy);
		tv2.setText("购买日期："+orderslist.get(position).getBuytime());

		TextView tv3 = (TextView) view.findViewById(R.id.textView_list_already_buy_resource_time_over);
		tv3.setText("有效期至："+orderslist.get(position).getLimittime());

		return view;
	}
}

class OnClick implements View.OnClickListener {

	@Override
	public void onClick(View v) {
		AlreadyBuyRecourseActivity.this.finish();

	}

}

class OnItemClick implements AdapterView.OnItemClickListener {

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) 
	{
		// Resource orders open DetailedInterfaceActivity with the id under "recouseid". Theme
		// orders open ThemeResourceListActivity with "themeid" and the paid amount as "price". An
		// id of 0 on either side shows the product-removed toast instead.
		if(orderslist.get(position).getResource()!=null){
			
			int id=(orderslist.get(position).getResource()).getId();
			System.out.println("---------------------."+id);
			if(id!=0){
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				intent.setClass(AlreadyBuyRecourseActivity.this, DetailedInterfaceActivity.class);
				bundle.putInt("recouseid", id);
				intent.putExtras(bundle);
				startActivity(intent);
				
			}else{
				Toast.makeText(getApplicationContext(), "此产品已下架", Toast.LENGTH_SHORT).show();
				
			}
		}else{
			
			int id =orderslist.get(position).getTheme().getId();
			float price= orderslist.get(position).getPay();
			System.out.println("---------------------."+id);
			
			if(id!=0){
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				intent.setClass(AlreadyBuyRecourseActivity.this, ThemeResourceListActivity.class);
				bundle.putInt("themeid", id);
				bundle.putFloat("price", price);
				System.out.println("---------------------."+price);
				
				intent.putExtras(bundle);
				startActivity(intent);
				
			}else {
				Toast.makeText(getApplicationContext(), "此产品已下架", Toast.LENGTH_SHORT).show();
				
			}
			
		}
		
	}
}

public boolean onKeyDown(int keyCode, KeyEvent event) 
{
	if (keyCode == KeyEvent.KEYCODE_BACK) 
	{
		finish();
		return true;
	} 
	else 
	{
		return super.onKeyDown(keyCode, event);
	}
}
	@Override
	protected void onResume() 
	{
		
		// Each resume stores this activity under "current_context" in the session.
		TorneniaSession.getSession().put("current_context",this);
		super.onResume();
	}
}
