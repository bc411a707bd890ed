/*
 * Shows the user's recharge history in a list fetched from the server, with a retry button when
 * loading fails. onCreate binds the views and calls loadingTask only while loaded is 0; the
 * refresh button resets that flag, shows the progress bar and calls onCreate again. loadingTask
 * either shows the offline placeholder at once or runs an AsyncTask whose result is a map with a
 * flag and, for flag 2, the record list. onPostExecute turns that map into voucherlist, and the
 * inner adapter reads that field directly for its rows.
 */
package tornenia.edu.more.function;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import tornenia.edu.client.po.RechargeRecord;
import tornenia.edu.main.face.R;

/**
 * 
 *显示充值记录
 *并提供刷新按钮
 */
public class VoucherLogActivity extends Activity {
	
	ListView listView_vor_log;
	BaseAdapter baAdapter_vor_log;
	ImageView imageView;
	TextView tv_log;
	RelativeLayout re_pro;
	Button button_refresh;
	int page=1;
	/**
	 * Set to 1 once the views are bound and the first load has started; the refresh handler sets
	 * it back to 0 so onCreate repeats that setup.
	 */
	int loaded=0;
	List<RechargeRecord> voucherlist;
	/**
	 * The map is static, so it is shared by every instance; each load starts it empty.
	 */
	private static  Map<Object, Object> arrayVorcherMap = new HashMap<Object, Object>();
	ImageResource ir=ImageResource.getImageResource();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if(loaded==0){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vorcher_log);
		//找控件
		listView_vor_log=(ListView)findViewById(R.id.listView_vorcher_log);
		imageView=(ImageView)findViewById(R.id.imageView_vorcher_log_back_png);
		tv_log=(TextView)findViewById(R.id.textView_refresh_vorcher_log);
		button_refresh=(Button) findViewById(R.id.button_refresh_vorcher_log);
		re_pro=(RelativeLayout) findViewById(R.id.relay_progressbar_vorcher_log);
		
		
		//联网获得充值记录
		loadingTask();
		loaded=1;
		}
		
		//返回按钮的监听
				imageView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						VoucherLogActivity.this.finish();
					}
				});
		
		//刷新按钮的监听
        button_refresh.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Toast.makeText(getApplicationContext(),"正在刷新", Toast.LENGTH_SHORT)
				.show();
				loaded=0;
				tv_log.setVisibility(View.GONE);
				button_refresh.setVisibility(View.GONE);
				re_pro.setVisibility(View.VISIBLE);
				//重新加载该activity
				VoucherLogActivity.this.onCreate(savedInstanceState);
			}
		});
        
	}

	private void loadingTask() {
		// When offline, no request is made: the list is hidden, and the message and retry button
		// replace the progress bar.
		if (!HttpUtil.isNetworkConnected(VoucherLogActivity.this)) {
			Toast.makeText(VoucherLogActivity.this, "请检查网络连接",
					Toast.LENGTH_SHORT).show();
			listView_vor_log.setVisibility(View.INVISIBLE);
			tv_log.setVisibility(View.VISIBLE);
			button_refresh.setVisibility(View.VISIBLE);
			re_pro.setVisibility(View.GONE);
		} else {
			new AsyncTask() {
				@Override
				protected Object doInBackground(Object... params) {
					arrayVorcherMap = new HashMap<Object, Object>();
					try {
						arrayVorcherMap = ResourceDao
								.getVorcherLogList(VoucherLogActivity.this);

					} catch (JSONException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					// If the request throws, the map stays empty and the placeholder is shown.
					return arrayVorcherMap;
				
				}

				@Override
				protected void onPostExecute(Object result) {
					// An empty map means the request threw or returned nothing, which leads to the
					// placeholder below.
					if (arrayVorcherMap.size() == 0) {
						voucherlist=null;
					} else {
						// Flag 0 sends the user to the login screen and closes this one, 1 means
						// there are no records, and 2 carries the list. voucherlist is reassigned
						// only for an empty map or flag 2, so flags 0 and 1 leave it as it was.
						int falg = ((Integer) arrayVorcherMap.get("flag"));
						if (falg == 0) {
							Toast.makeText(getApplicationContext(),
									"请重新登录", Toast.LENGTH_SHORT).show();
							Intent intent = new Intent();
							intent.setClass(VoucherLogActivity.this
									.getApplicationContext(),
									RegisterEnterActivity.class);
							startActivity(intent);
							finish();
						}else if (falg == 1) {
							Toast.makeText(getApplicationContext(),
									"没有充值记录", Toast.LENGTH_SHORT).show();
						}else if (falg == 2) {
							voucherlist=(List<RechargeRecord>)arrayVorcherMap.get("voucherslist");
							System.out.println("voucherlist"+voucherlist);
						}
					}

					// A new adapter is built on each successful load so the list shows the current
					// voucherlist.
					if (voucherlist != null) {
						listView_vor_log.setVisibility(View.VISIBLE);
						tv_log.setVisibility(View.GONE);
						button_refresh.setVisibility(View.GONE);
						baAdapter_vor_log = new BaseAdapterRechargeRecord();
						listView_vor_log.setAdapter(baAdapter_vor_log);
					} else {
						listView_vor_log.setVisibility(View.INVISIBLE);
						tv_log.setVisibility(View.VISIBLE);
						button_refresh.setVisibility(View.VISIBLE);
						// When offline, the reason goes into the placeholder text; when online,
						// only a short toast explains the empty result.
						if(!HttpUtil.isNetworkConnected(getApplicationContext())){
						tv_log.setText("请检查网络连接");
						}else{
						Toast.makeText(getApplicationContext(), "暂无数据",
								Toast.LENGTH_SHORT).show();
						}
					}
					// The progress bar is hidden on every outcome, whether or not data arrived.
					re_pro.setVisibility(View.GONE);
				}
			}.execute();

		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean b=true;
		// Back finishes the screen and consumes the key; other keys get the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
				//关闭界面
			    finish();
			}
		else {
			b = super.onKeyDown(keyCode, event);
			}
		return b;
	}
	
	@Override
    protected void onResume() {
    	// Each resume stores this screen in the session as current_context.
    	TorneniaSession.getSession().put("current_context",this);
    	super.onResume();
    }
    
 /**
  * Backed by the activity's voucherlist field, which is non-null whenever this adapter is
  * attached, since it is set only in the non-null branch.
  */
 public class BaseAdapterRechargeRecord extends BaseAdapter{

	@Override
	public int getCount() {
		return voucherlist.size();
	}

	@Override
	public Object getItem(int position) {
		return voucherlist.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh row is inflated on each call; it shows the amount followed by 元, the recharge
		// type name and the recharge time.
		View view=((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.vorcher_log_list, null);
		
		TextView textView_vor_money=(TextView) view.findViewById(R.id.textView_vorcher_log_vorcher_money);
		textView_vor_money.setText(voucherlist.get(position).getBalance()+"元");
		
		TextView textView_vor_type=(TextView) view.findViewById(R.id.textView_vorcher_log_vorcher_way);
		textView_vor_type.setText(voucherlist.get(position).getRechargeType().getTypename());
		
		TextView textView_vor_time=(TextView) view.findViewById(R.id.textView_vorcher_log_vorcher_time);
		textView_vor_time.setText(voucherlist.get(position).getRechargetime());
		
		return view;
		
	}
	
}
}
