/*
 * Shows the favourite records held in a local database as a list, opens a tapped record in
 * DetailedInterfaceActivity, and deletes a chosen set of records through a two-step dialog.
 * onCreate finds the views once, guarded by loaded, then loadingTask queries on a background
 * thread, and onPostExecute either sets an adapter or shows the refresh controls. recordlist is
 * shared by the task, the adapter, the item click and the delete dialog, and the adapter reads it
 * on every getView. For that reason a new list must be assigned before a new adapter is set.
 */
package tornenia.edu.more.function;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tornenia.edu.client.dao.HttpUtil;
import tornenia.edu.client.dao.LoadPicture;
import tornenia.edu.client.dao.StringHandle;
import tornenia.edu.client.dao.TorneniaSession;
import tornenia.edu.client.database.Record;
import tornenia.edu.client.database.RecordHandler;
import tornenia.edu.client.po.ImageResource;
import tornenia.edu.main.face.R;

public class FavoriteActivity extends Activity {
	ListView listView;
	ImageView iv_back;
	ImageView iv_delect;
	TextView tv_refresh;
	Button button_refresh;
	/**
	 * Next row position whose picture goes through LoadPicture; rows drawn in order from 0 each
	 * take that path once, and any other position reads its bitmap from ir.
	 */
	int pic = 0;
	/**
	 * 0 means the views must be looked up and the query run; onCreate sets it to 1 after doing so,
	 * and the refresh button puts it back to 0.
	 */
	int loaded = 0;
	RelativeLayout re_pro;
	ImageResource ir = ImageResource.getImageResource();
	RecordHandler reHandler;
	List<Record> recordlist = new ArrayList<Record>();
	List<Record> recordlist_more;
	String[] name = {};
	int[] id_record = {};
	/**
	 * Newline-joined titles of the checked records; the empty string means nothing is selected.
	 */
	String str_check="";
	protected void onCreate(final Bundle savedInstanceState) {
		
		// Only the first call, or a call made from the refresh button, inflates the layout and
		// starts a query; the listeners below are attached on every call.
		if(loaded==0){	
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_favorite);
		listView = (ListView) findViewById(R.id.listview_more_favorite);
		iv_back = (ImageView) findViewById(R.id.imageView_more_favorite_back_icon);
		iv_delect = (ImageView) findViewById(R.id.imageView_more_favorite_delect_icon);
		tv_refresh = (TextView) findViewById(R.id.textView_refresh_favorite);
		button_refresh=(Button) findViewById(R.id.button_refresh_favorite);
		re_pro=(RelativeLayout) findViewById(R.id.relay_progressbar_favorite);
		loadingTask();
		loaded=1;
		}
		listView.setOnItemClickListener(new OnItemClickList());
		listView.setOnScrollListener(osl);
		iv_back.setOnClickListener(new OnClick());
		iv_delect.setOnClickListener(new OnClick());
		button_refresh.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				Toast.makeText(FavoriteActivity.this, "正在刷新", Toast.LENGTH_SHORT).show();
				loaded=0;
				tv_refresh.setVisibility(View.GONE);
				button_refresh.setVisibility(View.GONE);
				re_pro.setVisibility(View.VISIBLE);
				// Re-entering onCreate with loaded at 0 inflates the layout again, looks up every
				// view again and starts a fresh query.
				onCreate(savedInstanceState);
			}
		});
	}
	
	private void loadingTask(){
		
		@SuppressWarnings("unchecked")
		AsyncTask asyncTask = new AsyncTask(){
			@Override
			protected Object doInBackground(Object... arg0) {

				// The handler is kept in reHandler because the delete dialog uses it again to
				// query the list after deleting.
				reHandler=new RecordHandler(getApplicationContext());
				recordlist = reHandler.queryByFavorite();
				return recordlist;
			}

			@Override
			protected void onPostExecute(Object result) {

				// Runs on the UI thread and reads the recordlist field, which holds the same list
				// as result. An empty list makes the toast tell a missing connection apart from no
				// data, and the progress layout is hidden in both cases.
				if (recordlist.size() != 0) {
					listView.setVisibility(View.VISIBLE);
					tv_refresh.setVisibility(View.GONE);
					button_refresh.setVisibility(View.GONE);
					listView.setAdapter(new BaseAdapterFavourite());
				} else {
					if(!HttpUtil.isNetworkConnected(getApplicationContext())){
						Toast.makeText(getApplicationContext(), "请检查网络连接", Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(getApplicationContext(), "暂无数据", Toast.LENGTH_SHORT).show();	
					}
					// INVISIBLE keeps the list's space in the layout, while the refresh text and
					// button are brought back.
					listView.setVisibility(View.INVISIBLE);
					tv_refresh.setVisibility(View.VISIBLE);
					button_refresh.setVisibility(View.VISIBLE);
				}
				re_pro.setVisibility(View.GONE);
			}
			
		};
		asyncTask.execute();
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean flag = false;

		if (keyCode == KeyEvent.KEYCODE_BACK) {

			finish();
			flag = true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}

		return flag;

	}

	public class BaseAdapterFavourite extends BaseAdapter {

		@Override
		public int getCount() {

			return recordlist.size();
		}

		@Override
		public Object getItem(int position) {

			return recordlist.get(position);
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			LayoutInflater inflater = FavoriteActivity.this.getLayoutInflater();
			inflater = LayoutInflater.from(FavoriteActivity.this);
			LayoutInflater li = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			// A fresh row view is inflated on every call and convertView is not reused, so no row
			// carries state over from another row.
			View view = li.inflate(R.layout.more_favorite_list, null);

			ImageView iv = (ImageView) view.findViewById(R.id.imageView_list_more_favorite_png);
			// Example: positions 0, 1 and 2 drawn first raise pic to 3; scrolling back to row 0
			// then takes the ir branch. pic is not reset when a new adapter is set after a delete.
			if (pic == position) {
				// A Handler built on the UI thread posts LoadPicture to that thread's queue, so
				// the load runs after getView has returned the row.
				Handler handler_pic = new Handler();
				handler_pic.post(new LoadPicture(iv, recordlist.get(position).getPicture()));
				pic++;
			} else {
				iv.setImageBitmap(ir.getBitmap(recordlist.get(position)
						.getPicture()));
			}
			TextView tv1 = (TextView) view.findViewById(R.id.textView_list_more_favorite_title);
			tv1.setText(recordlist.get(position).getTitle());

			TextView tv2 = (TextView) view.findViewById(R.id.textView_list_more_favorite_type);
			tv2.setText(recordlist.get(position).getCategory());

			TextView tv3 = (TextView) view.findViewById(R.id.textView_list_more_favorite_bigandsmall);
			tv3.setText(StringHandle.getVolume(recordlist.get(position).getVolume()));

			RatingBar ratingBar = (RatingBar) view.findViewById(R.id.ratingBar_list_more_favorite);
			ratingBar.setRating(recordlist.get(position).getScore());

			TextView tv4 = (TextView) view
					.findViewById(R.id.textView_list_more_favorite_download_num);
			// The formatted download count is shown inside parentheses.
			tv4.setText("(" + StringHandle.getDownloadNum(recordlist.get(position).getCount_download()) + ")");
			return view;
		}
	}

	public class OnItemClickList implements AdapterView.OnItemClickListener {

		public void onItemClick(AdapterView<?> arg0, View arg1, int position,
				long arg3) {

			Intent intent = new Intent();
			intent.setClass(FavoriteActivity.this, DetailedInterfaceActivity.class);
			Bundle bundle = new Bundle();
			System.out.println("arg2--->"+position);
			// position is the row, which lines up with recordlist because the adapter keeps
			// the same order.
			bundle.putInt("recouseid", recordlist.get(position).getResource());
			intent.putExtras(bundle);
			startActivity(intent);
		}

	}

	public class OnClick implements View.OnClickListener {

		public void onClick(View v) {

			if (v.getId() == iv_back.getId()) {
				FavoriteActivity.this.finish();

			} else if (v.getId() == iv_delect.getId()) {

				// Titles are rebuilt from the current recordlist each time the dialog opens, so
				// index i refers to the same record in name, bol and recordlist.
				name = new String[recordlist.size()];
				id_record = new int[0];
				str_check="";
				for(int i = 0; i < recordlist.size(); i++) {
				name[i]=recordlist.get(i).getTitle();
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(
						FavoriteActivity.this);
				builder.setTitle("请选择要删除的内容");
				// The dialog writes each toggle back into this array, and the listener below reads
				// the array rather than which and isChecked.
				final boolean[] bol = new boolean[name.length];
				Arrays.fill(bol, false);
				final List<Map<String, String>> slist = new ArrayList<Map<String, String>>();
				builder.setMultiChoiceItems(name, bol,
						new DialogInterface.OnMultiChoiceClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which, boolean isChecked) {
								String str = "";
								// rebuild the selection from the current check states
								slist.clear();
								// Example: with titles A, B and C, checking A and then C gives
								// "A\nC\n" and the ids of A and C; unchecking everything leaves
								// str_check empty.
								for (int i = 0; i < bol.length; i++) {
									if (bol[i]) {
										Map<String, String> map = new HashMap<String, String>();
										str += name[i] + "\n";
										map.put("id", String.valueOf(recordlist.get(i).getId()));
										slist.add(map);
									}
								}
								str_check=str;

							}

						}).setPositiveButton("删除",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {

								// An empty selection shows a toast and never opens the
								// confirmation dialog.
								if(str_check.equals("")){
									Toast.makeText(FavoriteActivity.this, "您没有选择需要删除的收藏记录", Toast.LENGTH_SHORT).show();
								}else{
									new AlertDialog.Builder(FavoriteActivity.this)
									.setTitle("确定要删除以下收藏吗？").setMessage(str_check)
									.setPositiveButton("确定",
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													// Each selected id is deleted, then the list is
													// queried again and a new adapter is set so that
													// getCount sees the shorter list. Clearing str_check
													// makes the next dialog start with nothing selected.
													RecordHandler rh = new RecordHandler(FavoriteActivity.this);
													for (int i = 0; i < slist.size(); i++) {
														rh.deleteRecordById(Integer.parseInt(slist.get(i).get("id")));
													}
													recordlist = reHandler.queryByFavorite();
													listView.setAdapter(new BaseAdapterFavourite());
													Toast.makeText(FavoriteActivity.this, "已删除所选收藏记录", Toast.LENGTH_SHORT).show();
													str_check="";
													
												}
											})
									.setNegativeButton("取消",
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													
													str_check = "";

												}
											}).create().show();
								}

							}
						})
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {

									}

								});
				builder.create().show();
			}
		}

	}
	
	AbsListView.OnScrollListener osl = new AbsListView.OnScrollListener() {
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			
		}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// Every scroll callback asks the list to take focus in touch mode.
			listView.requestFocusFromTouch();
		}
	};
	protected void onResume() {
		// Each time the activity comes to the front it registers itself as current_context in the
		// shared session.
		TorneniaSession.getSession().put("current_context", this);
		super.onResume();
	}
}
