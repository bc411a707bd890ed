/*
 * Shows the user's finished downloads as an expandable list inside a custom LinearLayout. Tapping
 * a lesson inside an entry plays the local file, or offers to re-download or delete it. The owner
 * calls onCreate, which inflates the layout once and then calls loadingTask; that posts a runnable
 * to load the downloads from DownloadHandler, publish them in the session, and build the outer
 * adapter. The outer adapter draws one row per download, and an inner adapter draws that
 * download's lesson records by index. Both adapters share the downloads list and the expanded
 * flags.
 */
package tornenia.edu.main.face;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.List;

import tornenia.edu.client.dao.DownloadAsyncTask;
import tornenia.edu.client.dao.LoadPicture;
import tornenia.edu.client.dao.StringHandle;
import tornenia.edu.client.dao.TorneniaSession;
import tornenia.edu.client.database.Download;
import tornenia.edu.client.database.DownloadHandler;
import tornenia.edu.client.database.DownloadRecordHandler;
import tornenia.edu.client.po.ImageResource;
import tornenia.edu.client.video.FlashActivity;
import tornenia.edu.client.video.MediaPlayActivity;

/**
 * Both constructors cast the context to Activity, so this view must be created with an Activity
 * context or construction throws ClassCastException.
 */
public class DownloadManageBefore extends LinearLayout {

	// set to 1 once the layout has been inflated
	int initialized = 0;
	
	/**
	 * Shared ImageResource singleton that supplies the cached bitmaps and drawables used by the
	 * rows.
	 */
	ImageResource ir = ImageResource.getImageResource();
	
	/**
	 * Replaced by a new Handler on each loadingTask call.
	 */
	Handler handler;
	Activity activity;
	
	

	/**
	 * Session singleton; this class reads "downloadList" and writes "downloaded" and "refresh".
	 */
	TorneniaSession session = TorneniaSession.getSession();
	
	/**
	 * Assigned only when at least one download exists, so it stays null on a first load that finds
	 * none.
	 */
	BaseAdapter baAdapter_download_before;
	List<Download> downloads;
	
	// expanded/collapsed state of each download entry
	boolean[] expanded;
	
	/**
	 * Runs on the looper of the thread that called loadingTask, so the database query and the view
	 * updates happen on that same thread.
	 */
	Runnable runnable = new Runnable(){
    	
    	public void run(){
    		
    		DownloadHandler dh = new DownloadHandler(activity);
			downloads = dh.queryDownloaded();
			
			session.put("downloaded", downloads);
			dh.close();
		      
		      int len = downloads.size();
		      if(len != 0){
		    	listView.setVisibility(View.VISIBLE);
		    	tv_download.setVisibility(View.GONE);
		    	
		    	// Ten spare flags beyond the download count, all reset to false, so every reload
		    	// shows each entry collapsed; for example, 3 downloads give 13 flags.
		    	expanded = new boolean[len + 10];
		    	for(int i = 0;i < len + 10;i++){
		    		expanded[i] = false;
		    	}
		    	
		    	baAdapter_download_before = new DownloadBeforeBaseAdapter();
		    	listView.setAdapter(baAdapter_download_before);
		      }else {
		    	  listView.setVisibility(View.INVISIBLE);
		    	  tv_download.setVisibility(View.VISIBLE);
		      }
		      
		      // Each running download task receives the current adapter so it can refresh this
		      // list; the list is shown even when there are no finished downloads.
		      if(session.get("downloadList") != null){
		    	  List<DownloadAsyncTask> list = (List<DownloadAsyncTask>)session.get("downloadList");
		    	  int size = list.size();
		    	  
		    	  for(int i = 0;i < size;i++){
		    		  list.get(i).setAdapter(baAdapter_download_before);
		    	  }
		    	  
		    	  listView.setVisibility(View.VISIBLE);
		    	  tv_download.setVisibility(View.GONE);
		      
		      }
		      // The progress overlay is hidden once loading finishes, whichever branch ran.
		      re_pro.setVisibility(View.GONE);

    		
    	}
    };
    ListView listView;
    RelativeLayout re_pro;
    TextView tv_download;
	    
	    /**
	     * This is a plain method, not a View lifecycle callback, so the owner must call it. The
	     * initialized guard means later calls only reload data and do not inflate the layout
	     * again.
	     */
	    protected void onCreate(){
	    	
	    	if(initialized == 0){
	    		((LayoutInflater) getContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.main_download_manage_list_before, this);
	    		
	    		listView = (ListView) findViewById(R.id.listview_downloadmanage_before); 
	    		tv_download = (TextView)findViewById(R.id.textView_refresh_delete_before);
	    		re_pro = (RelativeLayout) findViewById (R.id.relay_progressbar_download_before);
	    		
	    		initialized = 1;
	    	}
	    	loadingTask();
	    	session.put("refresh", "DownloadManageBefore");
	    	
	    }
	    
	    /**
	     * The new Handler binds to the calling thread's looper, so this must be called from a
	     * thread that has one.
	     */
	    public void loadingTask(){
	    
	    	handler = new Handler();  
	        handler.post(runnable);	  
	        
	    }
	    
	    public DownloadManageBefore(Context context, AttributeSet attrs){
	    	super(context,attrs);
	    	activity = (Activity)context; 
	    }
	    
	    public DownloadManageBefore(Context context){
	    	super(context);
	    	activity = (Activity)context;
	    }
	    
	    public class DownloadBeforeBaseAdapter extends BaseAdapter{

			@Override
			public int getCount() {
				return downloads.size();
			}

			@Override
			public Object getItem(int position) {
				return position;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(final int position, View convertView,
					ViewGroup parent) {
				LayoutInflater inflater = activity.getLayoutInflater();
				LayoutInflater listContainer = LayoutInflater.from(activity);
				
				LayoutInflater vi = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// A fresh row is inflated on every call and convertView is ignored, so each row's
				// look comes only from downloads and expanded.
				convertView = vi.inflate(R.layout.downloadmanage_now, null);
				
				
				ImageView iv = (ImageView)convertView.findViewById(R.id.imageView_list_download_now_png);
				// pic counts rows whose picture was loaded asynchronously. When rows are first
				// drawn in order 0, 1, 2, each position equals pic, gets a posted LoadPicture, and
				// pic advances. Once rows 0 to 4 have been drawn, pic is 5, so redrawing row 2
				// takes the cached bitmap instead.
				if(pic == position){
					Handler handler_pic = new Handler();   
					handler_pic.post(new LoadPicture(iv,downloads.get(position).getPicture()));
					pic++;
				}else {
					iv.setImageBitmap(ir.getBitmap(downloads.get(position).getPicture()));
				}
				
				TextView tv1 = (TextView)convertView.findViewById(R.id.textView_list_download_now_title);
				tv1.setText(downloads.get(position).getResourcename());
				
				TextView tv2 = (TextView)convertView.findViewById(R.id.textView_list_download_now_type);
				tv2.setText(downloads.get(position).getCategory());
				
				TextView tv3 = (TextView)convertView.findViewById(R.id.textView_list_download_now_bigandsmall);
				ListView list = (ListView)convertView.findViewById(R.id.list_view_download_record);
				ImageView pack = (ImageView)convertView.findViewById(R.id.list_download_for_delete);
				// An expanded entry shows its record list sized to fit its children. A collapsed
				// entry detaches that list from its RelativeLayout.
				if(expanded[position]){
					pack.setImageDrawable(ir.getDrawable(getResources(), R.drawable.download_zhankai));
					list.setAdapter(new DownloadRecordBeforeAdapter(position));
					StringHandle.setListViewHeightBasedOnChildren(list);
				}else {
					pack.setImageDrawable(ir.getDrawable(getResources(), R.drawable.download_shouqi));
					final RelativeLayout rl = (RelativeLayout)convertView.findViewById(R.id.list_relative_layout_download_now);
					
					rl.removeView(list);
					
				}
				
				// The lesson total shown in the row comes from getCount.
				tv3.setText("共"+downloads.get(position).getCount()+"课时");
				
				
				// The adapter is set again in both branches; when the row is collapsed the list is
				// already detached, so nothing of it is shown.
				list.setAdapter(new DownloadRecordBeforeAdapter(position));
				StringHandle.setListViewHeightBasedOnChildren(list);
				
				// Tapping a row flips its flag and notifies the outer adapter, which redraws every
				// row.
				convertView.setOnClickListener(new OnClickListener(){

					@Override
					public void onClick(View v) {
						expanded[position] = !expanded[position];
						baAdapter_download_before.notifyDataSetChanged();
					}
					
				});
				
				
				return convertView;
			}
			
		}
		int pic = 0;
		

		/**
		 * Reads the records of downloads.get(index) on every call, so a removal from that record
		 * list shows on the next redraw.
		 */
		private class DownloadRecordBeforeAdapter extends BaseAdapter{
			
			@Override
			public int getCount() {
				return downloads.get(index).getDownloadRecords().size();
			}

			@Override
			public Object getItem(int position) {
				return position;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}
			
			int index;
			
			
			public DownloadRecordBeforeAdapter(int index){
				this.index = index;
			}

			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				LayoutInflater inflater = activity.getLayoutInflater();
				LayoutInflater listContainer = LayoutInflater.from(activity);
				
				LayoutInflater vi = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View view = vi.inflate(R.layout.downloadmanage_before_detail, null);
				
				final TextView title = (TextView)view.findViewById(R.id.textView_list_lesson_title2);
				// The title reads as the lesson number, a dot, then the lesson title; it is reused
				// as part of the player caption.
				title.setText(downloads.get(index).getDownloadRecords().get(position).getNum()+ ". " + downloads.get(index).getDownloadRecords().get(position).getTitle());
				
				TextView volume = (TextView)view.findViewById(R.id.textView_list_lesson_volume2);
				// The record volume is cast to int before StringHandle formats it.
				volume.setText(StringHandle.getVolume((int) downloads.get(index).getDownloadRecords().get(position).getVolume()));
				
				ImageView iv = (ImageView) view.findViewById(R.id.imageView_list_download_now_pauseorbegin2);

				iv.setOnClickListener(new OnClickListener(){

					@Override
					public void onClick(View v) {
						// The path is computed from the record at click time, not when the row is
						// drawn.
						String address = StringHandle.getLocalAddress(activity, downloads.get(index).getDownloadRecords().get(position));
						System.out.println(address);
						File audio = new File(address);
						
						// play only when the local file exists and is complete (size in KB)
						if(audio.exists() && ((audio.length()/1024) == downloads.get(index).getDownloadRecords().get(position).getVolume())){
							
							// Integer division makes this a whole-kilobyte comparison: a
							// 5,500,000-byte file is 5371 KB and plays only if the stored volume
							// is 5371. Categories "视频" and "音频" both open MediaPlayActivity with a
							// caption, "flash" opens FlashActivity, and any other category does
							// nothing.
							if(downloads.get(index).getCategory().equals("视频"))
								PlayMp4(address,downloads.get(index).getResourcename() + "  " + title.getText().toString());
							else if(downloads.get(index).getCategory().equals("flash"))
								PlayFlash(address);
							else if(downloads.get(index).getCategory().equals("音频"))
								PlayMp3(address,downloads.get(index).getResourcename() + "  " + title.getText().toString());
						}else {
							
							// Reached when the file is missing or its size in KB differs from the
							// stored volume.
							AlertDialog.Builder builder = new AlertDialog.Builder(activity);
							String message = "此文件已经不存在或已经删除，是否重新下载？";
							builder.setTitle("下载提醒").setMessage(message).setPositiveButton("重新下载", 
									new DialogInterface.OnClickListener() {
										
										@Override
										public void onClick(DialogInterface dialog, int which) {
											
											DownloadRecordHandler drh = new DownloadRecordHandler(activity);
											
											// Only the record's stored downloaded volume is reset
											// to 0 and saved; no download starts here, and the
											// toast tells the user to start it from the download
											// list.
											downloads.get(index).getDownloadRecords().get(position).setDownload_volume(0L);
											
											drh.update(downloads.get(index).getDownloadRecords().get(position));
											
											drh.close();
											dialog.dismiss();
											
											Toast.makeText(activity, "已经加入下载列表，请到下载列表中启动下载。", Toast.LENGTH_SHORT).show();
										
										}
									}).
									    setNegativeButton("删除任务", new DialogInterface.OnClickListener() {
											
											@Override
											public void onClick(DialogInterface dialog, int which) {
												DownloadRecordHandler drh = new DownloadRecordHandler(activity);
												
												// The record is deleted from the database first,
												// then removed from memory by position, and the
												// outer adapter is notified so the expanded entry
												// redraws with one fewer lesson.
												drh.delete(downloads.get(index).getDownloadRecords().get(position));
												
												drh.close();
												
												dialog.dismiss();
												downloads.get(index).getDownloadRecords().remove(position);
												
												baAdapter_download_before.notifyDataSetChanged();
												
											}
										}).create().show();
						}
					}
					
				});
				
				return view;
			}
			
		}
		
		
		
		/**
		 * Passes the local path as "address" and the caption as "course" to the media player
		 * activity.
		 */
		public void PlayMp4(String address,String course){
	    	
	        Intent intent = new Intent();  
	        Bundle data = new Bundle();
	        data.putString("address", address);  
	        data.putString("course",course);
	        intent.putExtras(data);
	        intent.setClass(activity, MediaPlayActivity.class);  
	        activity.startActivity(intent);
	    }
	    
	    /**
	     * Only the path is passed; FlashActivity gets no caption.
	     */
	    public void PlayFlash(String address){
	    	
	    	Intent intent = new Intent();
	    	
	    	Bundle data = new Bundle();
	    	data.putString("address", address);
	    	
	    	intent.putExtras(data);
	    	intent.setClass(activity, FlashActivity.class);
	    	activity.startActivity(intent);
	    	
	    }
	    
	    /**
	     * Builds the same intent as PlayMp4, so audio and video both open MediaPlayActivity.
	     */
	    public void PlayMp3(String address,String course){
	    	Intent intent = new Intent();  
	        Bundle data = new Bundle();
	        data.putString("address", address);  
	        data.putString("course",course);
	        intent.putExtras(data);
	        intent.setClass(activity, MediaPlayActivity.class);  
	        activity.startActivity(intent);
	    }
	}
