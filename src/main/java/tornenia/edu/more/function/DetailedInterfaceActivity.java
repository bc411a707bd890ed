/*
 * Shows the detail page for one resource whose id arrives in the launching intent. ResourceDao
 * fetches the resource and its item list on a background task, and the results fill the text,
 * price, rating and screenshot gallery views. For the "应用" category, the first item is tracked as
 * a single APK download. Its DownloadRecord in the local database, plus any DownloadAPKAsyncTask
 * in the session list "downloadApkList", decide whether the play/pause/stop panel or the download
 * button is shown. For other categories, the download button opens a multi-select dialog. The
 * chosen items become one Download with a DownloadRecord each, queued as DownloadAsyncTask entries
 * in the session list "downloadList". An item already queued is marked by appending "###" to its
 * course entry, and the dialog adapter and all selection handlers read that marker.
 */
package tornenia.edu.more.function;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

import tornenia.edu.client.dao.DownloadAPKAsyncTask;
import tornenia.edu.client.dao.DownloadAsyncTask;
import tornenia.edu.client.dao.HttpUtil;
import tornenia.edu.client.dao.LoadPicture;
import tornenia.edu.client.dao.ResourceDao;
import tornenia.edu.client.dao.StringHandle;
import tornenia.edu.client.dao.UsersDao;
import tornenia.edu.client.dao.TorneniaSession;
import tornenia.edu.client.database.Download;
import tornenia.edu.client.database.DownloadHandler;
import tornenia.edu.client.database.DownloadRecord;
import tornenia.edu.client.database.DownloadRecordHandler;
import tornenia.edu.client.database.Record;
import tornenia.edu.client.database.RecordHandler;
import tornenia.edu.client.po.DetailResource;
import tornenia.edu.client.po.ImageResource;
import tornenia.edu.client.po.Resource;
import tornenia.edu.client.po.Users;
import tornenia.edu.client.scroll.GarrleyImageScroll;
import tornenia.edu.main.face.R;

public class DetailedInterfaceActivity extends Activity{
	
	   /**
	    * 0 means the views are not yet bound and no load has started. onCreate sets it to 1 after
	    * starting the load, and the refresh button sets it back to 0 before calling onCreate
	    * again.
	    */
	   int loaded=0;
	   TextView tv_refresh;
	   Button button_refresh;
	   
	   SharedPreferences sp;	 	
 	   String message;
 	    
 	   ImageView img_png,img_free,phone,pad,img_download,img_store,img_buy,img_openclose;
       
	   /**
	    * Counts clicks on the introduction; an even count expands it and an odd count collapses
	    * it.
	    */
	   int open=0;
	   /**
	    * Resource id read from the int extra "recouseid"; getInt gives 0 when the key is absent.
	    */
	   int res_id;
	   Resource resource;
	   List<DetailResource> detailedreslist=new ArrayList<DetailResource>();
	   TextView title,type,bigandsmall,download_num,station,apk_text,
	            price_before,price_now,intro,intro_open;
	   ImageView apk_image;
	   RatingBar ratingbar;
	   RelativeLayout reLayout,re_pro;
	   LinearLayout liLayout_download,liLayout_play,linlay_res;
	 //进度条
	   ImageView img_playorwait,img_delect;
	   ProgressBar proBar;
	   TextView teView_progress;
	   
	   
	   
	   RecordHandler recordHandler;
	  
	 //截图画廊
	   Gallery gallery;
	   /**
	    * These arrays start empty so the gallery adapter and onDestroy can run before loading
	    * finishes. course holds "n. name" per item, with "###" appended once the item has a
	    * download record.
	    */
	   String[] course=new String[0];
	   String[] volume=new String[0];
	   int[] imageIds=new int[0],id_detailed=new int[0];
	   String []imagepath=new String[0];
	   /**
	    * pic is the next gallery position that starts an asynchronous LoadPicture. count is how
	    * many times the update runnable has rescheduled itself.
	    */
	   int pic=0,count=0;
	   
	   
	   Handler handler,handler_gallery;
	   BaseAdapter baseadapter;
	   SimpleAdapter simadapter_download;
	   
	   DownloadRecordHandler drh;
	   DownloadRecord record;
	  
	   
	   /**
	    * After loading it holds "resource" and "detailedreslist"; it is null when ResourceDao
	    * returned nothing, which shows the refresh controls instead.
	    */
	   Map<Object,Object> detailMap=new HashMap<Object, Object>();

	   
	   ImageResource ir=ImageResource.getImageResource();
	 
	   
	   /**
	    * A value of 1 makes the download button require login first; any other value lets anyone
	    * download.
	    */
	   int isneedregister;
	   
	   /**
	    * Not read by any method in this class.
	    */
	   List<Map<String,Object>> list_download=new ArrayList<Map<String,Object>>();
	   View textview;
	   
	   /**
	    * True while at least one item is ticked in the multi-select dialog; it is rebuilt on every
	    * toggle and reset after each download press.
	    */
	   boolean bool_check=false;
		/**
		 * Storage target for a new download. -1 means none chosen yet, so nothing is queued. 1 is
		 * picked for the phone, including after the SD-card-full prompt, and 0 is the other target
		 * picked by the memory check.
		 */
		int site=-1;
		TorneniaSession session=TorneniaSession.getSession();
		
	   @Override
	   protected void onCreate(Bundle savedInstanceState) {
		   
		   
		   	// The whole setup, including super.onCreate and setContentView, runs only when loaded
		   	// is 0. This is the first creation or a refresh, and it keeps a second pass from
		   	// binding views twice without a reload.
		   	if(loaded==0){
		   			super.onCreate(savedInstanceState);		   		
		   			setContentView(R.layout.detailed_interface);      

		   			message=getResources().getString(R.string.message);
		   					
		   			
		   			ImageView back=(ImageView) findViewById(R.id.imageView_detailed_interface_back_png);
		   					back.setFocusable(true);
		   		 			back.setFocusableInTouchMode(true);
		   			img_png=(ImageView) findViewById(R.id.imageView_detailed_interface_png);		   				 			
		   			img_free=(ImageView) findViewById(R.id.imageView_detailed_interface_money);		   			
		   			phone=(ImageView) findViewById(R.id.imageView_detailed_interface_phone);
		   			pad=(ImageView) findViewById(R.id.imageView_detailed_interface_pad);
		   			img_download=(ImageView) findViewById(R.id.imageView_detailed_interface_download);
		   			img_store=(ImageView) findViewById(R.id.imageView_detailed_interface_store);
		   			img_buy=(ImageView) findViewById(R.id.imageView_detailed_interface_buy);		   			
		   			title=(TextView) findViewById(R.id.textView_detailed_interface_title);
		   			type=(TextView) findViewById(R.id.textView_detailed_interface_type);
		   			bigandsmall=(TextView) findViewById(R.id.textView_detailed_interface_bigandsmall);
		   			download_num=(TextView) findViewById(R.id.textView_detailed_interface_download_num);
		   			station=(TextView) findViewById(R.id.textView_detailed_interface_station);
		   			apk_text=(TextView) findViewById(R.id.linearLayout_detailed_interface_download_text);
		   			apk_image=(ImageView) findViewById(R.id.linearLayout_detailed_interface_download_image);
		   			ratingbar=(RatingBar) findViewById(R.id.ratingBar_detailed_interface);
		   			price_before=(TextView) findViewById(R.id.textView_detailed_interface_money_before);
		   			price_now=(TextView) findViewById(R.id.textView_detailed_interface_money_now);		   			
		   			intro=(TextView) findViewById(R.id.textView_detailed_interface_info);
		   			intro_open=(TextView) findViewById(R.id.textView_detailed_interface_openclose);
		   			img_openclose=(ImageView) findViewById(R.id.imageView_detailed_interface_updown);
		   			checkBox=(CheckBox) findViewById(R.id.checkBox_grid_item_download);
		   			reLayout=(RelativeLayout) findViewById(R.id.relativeLayout_detailed_interface_download);
		   			liLayout_download=(LinearLayout) findViewById(R.id.linearLayout_detailed_interface_download);
		   			liLayout_play=(LinearLayout) findViewById(R.id.linearLayout_detailed_interface_play);
		   			img_playorwait=(ImageView) findViewById(R.id.imageView_detailed_interface_playorwait);
		   			img_delect=(ImageView) findViewById(R.id.imageView_detailed_interface_delect);		   			
		   			proBar=(ProgressBar) findViewById(R.id.progressBar_detailed_interface);
		   			teView_progress=(TextView) findViewById(R.id.textView_detailed_interface_progress);
		   			
		   			gallery=(Gallery) findViewById(R.id.gallery_detailed_interface);
		   			linlay_res=(LinearLayout) findViewById(R.id.linLay_detailed_interface_resource);
		   			tv_refresh=(TextView)findViewById(R.id.textView_refresh_detailed_interface);
		   			button_refresh=(Button)findViewById(R.id.button_refresh_detailed_interface);
		   			
		   			// Default preferences; sp is not read again in this class.
		   			sp=PreferenceManager.getDefaultSharedPreferences(DetailedInterfaceActivity.this);
		   			//获得资源的ID			
		   			res_id=getIntent().getExtras().getInt("recouseid");		             
		   					
		   			// Created before loadingTask because onPostExecute posts the update runnable
		   			// on this handler.
		   			handler_gallery=new Handler();

		   			re_pro=(RelativeLayout) findViewById(R.id.relay_progressbar_detailed_interface);
		   					
		   			// loaded is set only after the task is started; the network result arrives
		   			// later in onPostExecute.
		   			loadingTask();
		   			loaded=1;
		   	}
		   
			
			// Listeners are set on every call, so a refresh replaces the earlier ones on the newly
			// inflated views.
			intro_open.setOnClickListener(new OnClickListenerIntro());	
			intro.setOnClickListener(new OnClickListenerIntro());		
			
			gallery.setOnItemClickListener(new OnItemClickListenerGallery());
			img_download.setOnClickListener(new OnClickListenerDownload());
			img_store.setOnClickListener(new OnClickListenerStore());
			img_buy.setOnClickListener(new OnClickListenerBuy());
			img_delect.setOnClickListener(new OnClickDownloadDelect());
			// Refresh resets loaded to 0 and shows the progress layout. It then calls onCreate
			// with the original bundle, which inflates the layout again, looks up every view and
			// starts a new load.
			button_refresh.setOnClickListener(new OnClickListener(){
				public void onClick(View v) {
					Toast.makeText(DetailedInterfaceActivity.this, "正在刷新", Toast.LENGTH_SHORT).show();
					loaded=0;
					tv_refresh.setVisibility(View.GONE);
					button_refresh.setVisibility(View.GONE);
					re_pro.setVisibility(View.VISIBLE);
					onCreate(savedInstanceState);
				}});	

	    }
	   
	   private void loadingTask() {
		   //判断网络是否连接好
			if(!HttpUtil.isNetworkConnected(DetailedInterfaceActivity.this)){
				Toast.makeText(getApplicationContext(), "请检查网络连接", Toast.LENGTH_SHORT).show();				
				linlay_res.setVisibility(View.INVISIBLE);
				tv_refresh.setVisibility(View.VISIBLE);
				tv_refresh.setText("请检查网络连接");
				button_refresh.setVisibility(View.VISIBLE);
				re_pro.setVisibility(View.GONE);
			}else{
			
   			// The fetch runs in doInBackground. All view updates happen in onPostExecute, which
   			// runs on the UI thread.
   			new AsyncTask(){
					protected Object doInBackground(Object... arg0) {
							
							
						// Writes the field directly, and onPostExecute reads the field rather than
						// its result argument.
						detailMap=ResourceDao.
	   						getDetailResource(DetailedInterfaceActivity.this, message, res_id);
						   		
	   						return detailMap;
					
					}
	   					
	   					@Override
	   					protected void onPostExecute(Object result) {
	   						if(detailMap!=null){
	   							resource = (Resource) detailMap.get("resource");
	   				
	   							detailedreslist=(List<DetailResource>) detailMap.get("detailedreslist");
	   
	   							Handler handler_pic=new Handler();	
								// Posts an asynchronous load for the icon and also sets the cached
								// bitmap right away; the cache may still be empty on the first
								// visit.
								handler_pic.post(new LoadPicture(img_png, resource.getPicture()));
	   							img_png.setImageBitmap(ir.getBitmap(resource.getPicture()));

	   					//判断是否需要注册或登陆
	   							isneedregister=resource.getNeedregister();
	   							
	   					//是否支持手机，pad
	   							int support=resource.getSupport();
	   							// Support codes: 0 hides both device icons, 1 hides the pad icon,
	   							// and 2 hides the phone icon. Any other value leaves both visible.
	   							if(support==0){
	   								pad.setVisibility(View.GONE);
	   								phone.setVisibility(View.GONE);
	   							}
	   							else if(support==1){
	   								pad.setVisibility(View.GONE);
	   							}
	   							else if(support==2){
	   								phone.setVisibility(View.GONE);
	   							}
	   						
	   							title.setText(resource.getResourcename());
	   							type.setText(resource.getCategory().getCategoryname());
	   					// type = 应用 or type !=应用--------------------------------------
	   							if(type.getText().equals("应用")&&detailedreslist!=null&&detailedreslist.size()>0){
	   			                    
	   								reLayout.setVisibility(View.VISIBLE);	 
	   								
	   								View view=findViewById(R.id.
	   										gallery_detailed_view);
	   				               float scale=getResources().
	   					               			getDisplayMetrics().density;
	   								// 55 density-independent units converted to pixels, e.g. 55 ×
	   								// 2.0 = 110 px on a density-2 screen.
	   								view.getLayoutParams().height=(int)(55f*scale);
	   								
	   						//判断是否下载过此应用			
	   								drh=new DownloadRecordHandler(getApplicationContext());
	   								// An existing record means this APK was downloaded or started
	   								// before; no record falls through to needDownload.
	   								record=drh.queryRecordByDetailId(detailedreslist.get(0).getId());
	   								drh.close();
	   								
	   						  // A record whose num is -1000 is treated as installed;
	   						  // onClickDownload stores cost × 100 there, which a non-negative cost
	   						  // never makes -1000.
	   						  if (record != null && - 1000 == record.getNum()) {
									installed();
								} 
	   							else if(record!=null)
	   							{
	   								boolean bool=false;
	   								int k=0;
	   								DownloadAPKAsyncTask daa=null;
	   								// Looks for a queued task with the same item id. k is its
	   								// index, and bool records that one exists.
	   								if(session.get("downloadApkList")!=null){
		   								List<DownloadAPKAsyncTask> list=(List<DownloadAPKAsyncTask>) session.get("downloadApkList");
		   								int len=list.size();
		   								for(int i=0;i<len;i++){
		   									if(list.get(i).getId()==detailedreslist.get(0).getId()){
		   										k=i;
		   										bool=true;
		   										daa=list.get(i);
		   										break;
		   									}
		   								}
	   								}
	   								// Progress is computed in double, then truncated, e.g. 3,000
	   								// of 12,000 → 300000.0/12000 = 25.
	   								int progress=(int) ((record.getDownload_volume()*100.0)/record.getVolume());
	   								if(bool){
	   									// Index 0 is the task that was executed, since new tasks
	   									// run only when the list was empty. It gets the pause icon
	   									// and "下载中"; later entries show the wait icon and "等待中".
	   									if(k==0){
		   									liLayout_play.setVisibility(View.VISIBLE);									
		   									proBar.setProgress(progress);	
		   									teView_progress.setText(String.valueOf(progress) + "%");
		   									
		   									img_playorwait.
		   										setImageDrawable(ir.getDrawable(getResources(),R.drawable.pause));
		   									img_playorwait.setOnClickListener(click_pause);
		   									station.setText("下载中");				
		   										
		   		    						// Points the running task at this activity's progress
		   		    						// bar and text, so its updates reach the freshly
		   		    						// inflated views.
		   		    						daa.setBar(proBar);
		   		    						daa.setText(teView_progress);
		   		    						
		   									}else{
		   										
		   										liLayout_play.setVisibility(View.VISIBLE);		
			   									proBar.setProgress(progress);
			   									teView_progress.setText(String.valueOf(progress) + "%");
			   									
			   									
			   									img_playorwait.
			   										setImageDrawable(ir.getDrawable(getResources(),R.drawable.wait));
			   									img_playorwait.setOnClickListener(click_pause);
			   									
			   									station.setText("等待中");
			   		    						daa.setBar(proBar);
			   		    						daa.setText(teView_progress);
			   								
		   										
		   									}
	   								}else{
	   									// A record with no queued task is shown as stopped, and
	   									// the button resumes it through click_start.
	   									liLayout_play.setVisibility(View.VISIBLE);		
	   									proBar.setProgress(progress);
	   									teView_progress.setText(String.valueOf(progress) + "%");
	   									
	   									img_playorwait.setOnClickListener(click_start);
	   									station.setText("已停止");
	   								}
	   									
	   							}
	   							else{
	   								needDownload();
	   							}
	   						}
	   				//大小
	   			  			bigandsmall.setText(StringHandle.getVolume(resource.getSequence()));
	   				//评分			
	   			  			ratingbar.setRating(resource.getScore());
	   				//下载量
	   			  			download_num.setText("("+
	   			  					StringHandle.getDownloadNum(resource.getCountdownload())+")");
	   				//价格
	   			  			float price=resource.getPrice();
	   			  			// price is the list price and cost is what the user pays. 0/0 shows
	   			  			// the free badge. A price with zero cost shows the limited-time-free
	   			  			// badge and both prices. price > cost > 0 shows both prices, and equal
	   			  			// positive values show only the current price. Other combinations
	   			  			// leave the layout defaults.
	   			  			float cost=resource.getCost();
	   		//免费
	   			  			if(price==0&&cost==0){
	   			  		
	   			  				img_free.setBackgroundResource(R.drawable.button_money_free_all);
	   			  				price_before.setVisibility(View.GONE);
	   			  				price_now.setVisibility(View.GONE);
	   			  				
	   			  			}else if(price!=0&&cost==0){
	   			  		
	   			  				img_free.setBackgroundResource(R.drawable.button_money_free_time);
	   			  				price_before.setText(String.valueOf(StringHandle.getPrice(price))+"元");
	   			  				price_now.setText(String.valueOf(StringHandle.getPrice(cost))+"元");	
	   				
	   			  			}else if(price>cost&&cost>0){
	   			  		
	   			  				img_free.setVisibility(View.GONE);
	   			  				price_before.setText(String.valueOf(StringHandle.getPrice(price))+"元");
	   			  				price_now.setText(String.valueOf(StringHandle.getPrice(cost))+"元");
	   			  			}else if(price==cost&&cost>0){
	   			  		
	   			  				img_free.setVisibility(View.GONE);
	   			  				price_before.setVisibility(View.GONE);
	   			  			
	   			  				price_now.setText(String.valueOf(StringHandle.getPrice(cost))+"元");
	   			  			}
	   			  			
	   			  		intro.setText(resource.getIntroduction());
	   			  	
	   			  		// The three arrays are sized to the item list and filled by index, e.g.
	   			  		// the second item becomes "2. name", or "2. name###" if a download record
	   			  		// exists for it.
	   			  		course=new String[detailedreslist.size()];
	   			  		volume=new String[detailedreslist.size()];
	   			  		id_detailed=new int[detailedreslist.size()];
	   			  		drh=new DownloadRecordHandler(DetailedInterfaceActivity.this);
	   			  		for(int j=0;j<detailedreslist.size();j++){
	   			  			id_detailed[j]=detailedreslist.get(j).getId();
	   			  			
	   			  			course[j]=String.valueOf(j+1)+". "+
	   			  					detailedreslist.get(j).getOldname();
	   			  			volume[j]=StringHandle.getVolume(detailedreslist.get(j).getVolume());
	   			  		
	   			  			if(drh.isHaveDownloadRecord(detailedreslist.get(j).getId()))
	   			  				course[j] = course[j] + "###";
	   			  		}
		   			  	
	   			  		drh.close();
	   			  		// Screenshot paths come as one string separated by ";" and drive both the
	   			  		// gallery and onDestroy.
	   			  		imagepath=resource.getScreenshot().split(";");
		   			  
	   			  	
		   						  
	   				//截图画廊
		   			List<Map<String,Object>> list=new ArrayList<Map<String,Object>>();
		   					for(int k=0;k<course.length;k++){
		   						 Map<String,Object> map=new HashMap<String,Object>();
		   				         map.put("textItem", course[k]);	   				        
		   				         list.add(map);
		   					}			
		 
		   					// The adapter reads imagepath, and the update runnable keeps calling
		   					// notifyDataSetChanged so bitmaps loaded later get drawn.
		   					baseadapter=new GalleryBaseAdapter();
		   					gallery.setAdapter(baseadapter);
		   					handler_gallery.post(update);
		   							
		   			
		   					linlay_res.setVisibility(View.VISIBLE);
		   					tv_refresh.setVisibility(View.GONE);
		   					button_refresh.setVisibility(View.GONE);
		   		//添加历史
		   					insertDatabase(0);
		   		}else{
		   			linlay_res.setVisibility(View.INVISIBLE);
		   			tv_refresh.setVisibility(View.VISIBLE);
		   			button_refresh.setVisibility(View.VISIBLE);
		   		}
	   					
	   				// The loading indicator is hidden whether or not the load succeeded.
	   				re_pro.setVisibility(View.GONE);
	   						
		   	}
	   	}.execute();
			}
    	}
	   
	

	 
	   /**
	    * Bound in onCreate.
	    */
	   CheckBox checkBox;
	  
	   
	   /**
	    * Used by needDownload for both the download layout and the download image, so both start
	    * the APK download.
	    */
	   public class OnClickDownloadBox implements OnClickListener{

			public void onClick(View arg0) {
					onClickDownload();
				
			}
			   
		   }
		   
		   public class OnClickDownloadPlayOrWait implements OnClickListener{

			public void onClick(View arg0) {
				
			}
			   
		   }
	   
	 //课件画廊单击监听器
	   public class OnItemClickListenerGallery implements OnItemClickListener
		   {
			/**
			 * Opens the full-screen viewer at the tapped position with every screenshot path.
			 */
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
							
				Intent intent=new Intent();
				intent.setClass(DetailedInterfaceActivity.this, GarrleyImageScroll.class);
				Bundle bundle=new Bundle();
				bundle.putInt("position", position);
				bundle.putStringArray("path", imagepath);
				intent.putExtras(bundle);
				startActivity(intent);
			
					   
				}
				   
		   }
	   
	   public class OnClickListenerDownload implements OnClickListener{

			public void onClick(View arg0) {
				//判断网络是否连接好
			        	if(!HttpUtil.isNetworkConnected(DetailedInterfaceActivity.this)){
			        		Toast.makeText(DetailedInterfaceActivity.this, "请检查网络连接", Toast.LENGTH_SHORT).show();
			        	}else{
			        		// Downloading is allowed when the user is logged in or the resource
			        		// does not require registration (isneedregister not 1).
			        		if (UsersDao.isRegisterEnter(DetailedInterfaceActivity.this) ||
			        				isneedregister != 1) {
				        		Resource res=resource;
				        		// A flag below 2 blocks downloading until purchase. isBuySucceed
				        		// sets the flag to 2 after a successful or already-made purchase.
				        		if(2>res.getFlag()){
				        			new AlertDialog.Builder(DetailedInterfaceActivity.this)
				        				.setTitle("下载提示")
				        				.setMessage("下载此课件需要购买，请先购买再下载此课件！")
				        				.setNegativeButton("返回", new DialogInterface.
				        						OnClickListener(){
				        							public void onClick(DialogInterface dialog, int which) {
				        								
				        							}}).create().show();
				        		}
				        		
				        		else{
				        	// "应用" downloads the single APK; other categories open the
				        	// multi-select dialog.
				        	if(type.getText().equals("应用")){
				        		
								onClickDownload();
				        		
				        	}else{
		
				        		
				        		
				        		
				        			AlertDialog.Builder builder=new AlertDialog.Builder(DetailedInterfaceActivity.this);
				        			builder.setTitle("请选择要下载的课件");
				        			// bol holds tick states parallel to course. drs and nums hold
				        			// the ticked items and their 1-based numbers, rebuilt from bol
				        			// after each change.
				        			final boolean[] bol=new boolean[course.length];
				        			final List<DetailResource> drs=new ArrayList<DetailResource>();
				        			final List<Integer> nums=new ArrayList<Integer>();
				        			Arrays.fill(bol, false);
				        			bool_check=false;
				        			// The adapter shares the course and bol arrays by reference,
				        			// so notifyDataSetChanged shows each toggle.
				        			final SelectAdapter sa=new SelectAdapter(course,bol);
				        			builder.setAdapter(sa, new   			DialogInterface.OnClickListener() {
											
											public void onClick(DialogInterface dialog, int which) {
												try {
									                    // AlertDialog skips dismissal while this superclass
									                    // field is false, so clearing it keeps the list open
									                    // for more taps. Download and Cancel set it back to
									                    // true so the dialog can close. Reflection errors
									                    // are printed and ignored.
									                    Field field = dialog.getClass().getSuperclass().getDeclaredField( "mShowing" );
									                    field.setAccessible(true);
									                      // 将mShowing变量设为false，表示对话框已关闭       
									                    field.set(dialog,false);
									            } catch (Exception e) {
									            	e.printStackTrace();
									           }
												
												// Items already marked "###" cannot be toggled.
												if(-1==course[which].indexOf("###")){
													bool_check=false;
													bol[which]=!bol[which];
													sa.notifyDataSetChanged();
													// Clears both lists in place, because the final
													// handler instances keep these same list objects.
													drs.removeAll(drs);
													nums.removeAll(nums);
													for(int i=0;i<bol.length;i++){
														if(bol[i]){
															bool_check=true;
															drs.add(detailedreslist.get(i));
															nums.add(i+1);
														}
													}
												}
											}
										}).setPositiveButton("下载", new DialogInterface.OnClickListener() {

										public void onClick(DialogInterface dialog, int which) {
											   try {
								                    Field field = dialog.getClass().getSuperclass().getDeclaredField( "mShowing" );
								                    field.setAccessible(true);
								                     // 将mShowing变量设为true，使对话框可以关闭       
								                     field.set(dialog,true);
								      } catch (Exception e) {
								    	     e.printStackTrace();
								      }
											  if(bool_check){	
												  // Kept so the "是" choice in the SD-card prompt can
												  // run this same handler again with dialog and which.
												  final DialogInterface.OnClickListener listener_download=this;
												  int len=drs.size();
												  int vo=0;
												  for(int i=0;i<len;i++){
													  // Sums the byte volumes of the ticked items, e.g.
													  // 2,000 + 3,000 = 5,000, for the storage check.
													  vo+=drs.get(i).getVolume();
												  }
										          // The branches read the result as follows: 0 reports
										          // phone memory full, 1 picks site 1, and 2 asks
										          // about the phone when the SD card is full. 3 picks
										          // site 0, and 4 reports the SD card full.
										          int num=StringHandle.getMemoryCondition(DetailedInterfaceActivity.this, vo);
										         
										          if(num==0){
										        	  AlertDialog.Builder builder=new AlertDialog.Builder(DetailedInterfaceActivity.this);
										        	  String message="手机内存不足，请清理后再下载！";
										        	  builder.setTitle("下载提醒").setMessage(message)
										        			  .setPositiveButton("确定", new DialogInterface.OnClickListener() {

										      					public void onClick(DialogInterface dialog, int arg1) {
										      						dialog.dismiss();		      						
										      					}
										      				}).create().show();
										          }else if(1==num){
										        	  site=1;
										          }
										          else if(2==num && 1!=site){
										        	  AlertDialog.Builder builder=new AlertDialog.Builder(DetailedInterfaceActivity.this);
										        	  String message="SD卡空间不足，是否下载到手机上？";
										        	  builder.setTitle("下载提醒").setMessage(message)
										        			  .setPositiveButton("是", new DialogInterface.OnClickListener() {

											      					public void onClick(DialogInterface prompt, int arg1) {
											      						// The code below has already run with site still
											      						// -1 and queued nothing, so choosing "是" runs this
											      						// download again with site 1 (the phone).
											      						site=1;
											      						prompt.dismiss();		      						
											      						bool_check=true;
											      						listener_download.onClick(dialog, which);
											      					}
											      				}).setNegativeButton("稍后清理SD卡", new DialogInterface.OnClickListener() {
																	
																	public void onClick(DialogInterface dialog, int which) {
																		dialog.dismiss();
																	}
																}).create().show();
										          }else if(3==num){
										        	  site=0;
										          }else if(4==num){
										        	  AlertDialog.Builder builder=new AlertDialog.Builder(DetailedInterfaceActivity.this);
										        	  String message="SD卡内存不足，请清理后再下载！";
										        	  builder.setTitle("下载提示").setMessage(message)
										        			  .setPositiveButton("确定", new DialogInterface.OnClickListener() {

										      					public void onClick(DialogInterface dialog, int arg1) {
										      						dialog.dismiss();		      						
										      					}
										      				}).create().show();
										         }
											
											// Only a chosen site builds and stores the Download;
											// the full-memory branches leave site at -1 and queue
											// nothing.
											if (-1 != site) {

												Download download = new Download();
												download.setCategory(resource
														.getCategory()
														.getCategoryname());
												download.setResource(resource
														.getId());
												download.setPicture(resource
														.getPicture());
												download.setResourcename(resource
														.getResourcename());
												// count is the resource's total item count, not the
												// number ticked.
												download
														.setCount(detailedreslist
																.size());
												download.setPrice(resource
														.getCost());

												for (int i = 0; i < len; i++) {

													DownloadRecord dr = new DownloadRecord();

													dr
															.setDownload(download);
													dr.setDetail_id(drs.get(i)
															.getId());
													// num stores the 1-based item number from nums.
													dr.setNum(nums.get(i));
													dr.setLocal("");
													dr.setSite(site);
													dr
															.setVolume(drs
																	.get(i)
																	.getVolume());
													dr
															.setTitle(drs
																	.get(i)
																	.getOldname());
													dr
															.setDownload_volume(0);
													download
															.add(dr);
													
													// Marking the item "###" shows it as already queued
													// and blocks it in later toggles and select-all
													// within this page.
													course[nums.get(i)-1]=course[nums.get(i)-1]+"###";
												}
												DownloadHandler dh = new DownloadHandler(DetailedInterfaceActivity.this);
												dh.insert(download);
												dh.close();
												
												// bool is true only when the session list is absent
												// or empty. Only then is the first task executed;
												// otherwise the new tasks are just appended.
												boolean bool=false;
												List<DownloadAsyncTask> list;
												if(session.get("downloadList")!=null){
													list=(List<DownloadAsyncTask>) session.get("downloadList");
													if(list.size()==0)
														bool=true;
												}else{
													list=new ArrayList<DownloadAsyncTask>();
													bool=true;
												}
												
												
												
												
												for (int i = 0; i < len; i++) {
												
													DownloadAsyncTask dat=new DownloadAsyncTask(
															DetailedInterfaceActivity.this, download.getDownloadRecords().get(i)
															.getDetail_id(), download.getDownloadRecords().
															get(i).getLocal());
													list.add(dat);
													
												}
												session.put("downloadList", list);
												if(bool){
													list.get(0).execute();
											
												} 
												Toast.makeText(DetailedInterfaceActivity.this, "您所选择的课件已经加入到下载列表……", Toast.LENGTH_LONG).show();
											}
											// Reset after every Download press so the next press
											// starts without a storage target or selection.
											site=-1;
											bool_check=false;
										}
										else{
											Toast.makeText(DetailedInterfaceActivity.this, "您没有选择需要下载的课件", Toast.LENGTH_SHORT).show();
										}	
											  
										}

									}).setNeutralButton("全选", new  DialogInterface.OnClickListener() {
										
										// Select-all ticks every unmarked item that is not yet
										// ticked. If none changed, it clears every tick instead.
										// Example with three items where item 2 is marked: the
										// first press ticks 1 and 3, and the second press clears
										// them.
										public void onClick(DialogInterface dialog, int arg1) {
											
											
											try {
								                    Field field = dialog.getClass().getSuperclass().getDeclaredField( "mShowing" );
								                    field.setAccessible(true);
								                      // 将mShowing变量设为false，表示对话框已关闭       
								                    field.set(dialog,false);
								            } catch (Exception e) {
								            	e.printStackTrace();
								           }
												
											boolean temp=true;
											for(int i=0;i< bol.length;i++){
												if(!bol[i]){
													if(-1==course[i].indexOf("###")){
														bol[i]=true;
														temp=false;
													}
												}
											}
											
											if(temp){
												for(int i=0;i<bol.length;i++){
													if(bol[i]){
														bol[i]=false;
													}
												}
											}
											// The selection lists are rebuilt from bol, just as in
											// the single-item handler.
											bool_check=false;
											drs.removeAll(drs);
											nums.removeAll(nums);
											for(int i=0;i< bol.length;i++){
												if(bol[i]){
													bool_check=true;
													drs.add(detailedreslist.get(i));
													nums.add(i+1);
												}
											}
											sa.notifyDataSetChanged();
											
										
											
											
										}
									}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

										// Restores the field so the dialog closes on Cancel.
										public void onClick(DialogInterface dialog, int which) {
											 try {
								                    Field field = dialog.getClass().getSuperclass().getDeclaredField( "mShowing" );
								                    field.setAccessible(true);
								                      // 将mShowing变量设为true，使对话框可以关闭       
								                    field.set(dialog,true);
								            } catch (Exception e) {
								            	e.printStackTrace();
								           }
										}
									});
				        			AlertDialog ab=builder.create();
				        			ab.show();
				        		
				        	
				        	}}
			        		}else{
			        			IntentRegisterEnter();	        			
			        		
			        	}
				        	
				}

	   
		   }
	   
	   }
	   /**
	    * Starts the single APK download. It picks a storage site from the memory check, shows the
	    * progress panel, stores a DownloadRecord and queues a DownloadAPKAsyncTask in the session
	    * list.
	    */
	   public void onClickDownload() {
			site = -1;
			int length=resource.getSequence();
			// The sequence value is scaled by 1024 for the memory check and the record volume,
			// e.g. 2,048 → 2,097,152.
			length = length * 1024;
			int flag = StringHandle.getMemoryConditionApk(DetailedInterfaceActivity.this, length);
			System.out.println("下载应用时 flag = " + flag);
			// An empty item list only shows a message and keeps site at -1, so nothing below runs.
			if(detailedreslist.size()==0){
				site=-1;
				AlertDialog.Builder builder = new AlertDialog.Builder(DetailedInterfaceActivity.this);
				String message = "该资源不存在，请稍后再试！";
				builder.setTitle("下载提示").setMessage(message)
						.setPositiveButton("确定",
								new  DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int arg1) {

										dialog.dismiss();
									}
								}).create().show();
			}
			else if (1 == flag) {
				site = 1;
			} else if (2 == flag) {
				site = 0;
			} else if (3 == flag || 4 == flag) {
				AlertDialog.Builder builder = new AlertDialog.Builder(DetailedInterfaceActivity.this);
				String message = "内存不足，请清理后再下载！";
				builder.setTitle("下载提示").setMessage(message)
						.setPositiveButton("确定",
								new  DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int arg1) {
										dialog.dismiss();
									}
								}).create().show();
			}

			if (-1 != site) {
				liLayout_download.setVisibility(View.GONE);
				liLayout_play.setVisibility(View.VISIBLE);
				
				proBar.setProgress(0);
				teView_progress.setText("0%");
				station.setText("下载中");
				
				img_playorwait.setImageDrawable(ir.getDrawable(getResources(),
						R.drawable.pause));
				img_playorwait.setOnClickListener(click_pause);
				
				// The delete button cancels this download and removes its record.
				img_delect.setOnClickListener(new OnClickDownloadDelect());
				
				record = new DownloadRecord();
				record.setDetail_id(detailedreslist.get(0).getId());
				record.setLocal("");
				record.setSite(site);
				record.setVolume(length);
				record.setTitle(detailedreslist.get(0).getOldname());
				record.setDownload_volume(0);
				// Stores cost × 100 in num, e.g. a cost of 1.5 becomes 150.
				record.setNum((int) (resource.getCost() * 100));

				DownloadRecordHandler dh = new DownloadRecordHandler(
						DetailedInterfaceActivity.this);
				dh.insert(record);
				dh.close();

				// Unbinds the download button so a second tap cannot start another task.
				img_download.setOnClickListener(null);
				boolean bool = false;
				List<DownloadAPKAsyncTask> list;
				if (session.get("downloadApkList") != null) {
					list = (List<DownloadAPKAsyncTask>) session
							.get("downloadApkList");
					if (list.size() == 0)
						bool = true;
				} else {
					list = new ArrayList<DownloadAPKAsyncTask>();
					bool = true;
				}

				DownloadAPKAsyncTask daat = new DownloadAPKAsyncTask(
						record.getDetail_id(), record.getLocal(),
						resource);
				daat.setBar(proBar);
				daat.setText(teView_progress);
				list.add(daat);
				session.put("downloadApkList", list);
				// Runs the task only if the list was empty; otherwise it waits in the list behind
				// earlier tasks.
				if (bool)
					list.get(0).execute();
			}

		}
	     
        
        
		/**
		 * List adapter for the multi-select dialog. It shares the caller's arrays and inflates a
		 * fresh row for every position.
		 */
		class SelectAdapter extends BaseAdapter{
			String[] course;
    		boolean[] value;
    		
    		SelectAdapter(String[] course,boolean[] value){
    			this.course=course;
    			this.value=value;
    		}
    		
			@Override
			public int getCount() {
				return course.length;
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
			public View getView(int position, View arg1, ViewGroup arg2) {
				View v= ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.select_layout, null);
				TextView tva=(TextView) v.findViewById(R.id.select_black_7531);
				tva.setTextColor(Color.BLUE);
				TextView tv=(TextView) v.findViewById(R.id.select_volume_7534);				
				ImageView imgbox=(ImageView) v.findViewById(R.id.select_checkBox_7533);
				// Cuts the label at the first "#" so the "###" marker never shows; a label without
				// it is shown whole.
				int j=course[position].indexOf("#");
				if(j==-1)
					j=course[position].length();
				tva.setText(course[position].subSequence(0, j));
				// Reads the activity's volume array by the same position.
				tv.setText("("+volume[position]+")");
				// The marker takes priority over the tick state, so a queued item always shows the
				// already-selected icon.
				if(-1!=course[position].indexOf("###")){
					imgbox.setImageDrawable(ir.getDrawable(getResources(),R.drawable.selected_aready));
				}else if(value[position]){
					imgbox.setImageDrawable(ir.getDrawable(getResources(),R.drawable.selected_true));
				}else{
					imgbox.setImageDrawable(ir.getDrawable(getResources(),R.drawable.selected_false));
				}
				return v;
						
			}
			
		}
  /**
   * 界面销毁时回收截图
   */
	@Override
	protected void onDestroy() {
		// Recycles each cached screenshot bitmap and removes it from the shared ImageResource
		// cache before the activity goes away.
		for(int i=0;i<imagepath.length;i++){
        	
			if(null!=ir.getBitmap(imagepath[i])){
	        	
				ir.getBitmap(imagepath[i]).recycle();
				ir.removeBitmap(imagepath[i]);
			}
        }
		super.onDestroy();
	
	}
	  
 
	   public class OnClickListenerStore implements OnClickListener{

			public void onClick(View arg0) {
				// Type 1 marks the record as a favourite, unlike the history entry of type 0
				// written after loading.
				insertDatabase(1);
				Toast.makeText(DetailedInterfaceActivity.this, "已加入收藏夹", Toast.LENGTH_SHORT).show();
				
			}
		   
	   }
	   
	   
	   
	   public class OnClickListenerBuy implements OnClickListener{

			public void onClick(View v) {
				if(!HttpUtil.isNetworkConnected(DetailedInterfaceActivity.this)){
	        		Toast.makeText(DetailedInterfaceActivity.this, "请检查网络连接", Toast.LENGTH_SHORT).show();
	        	}else{	
	        		// A zero cost needs no purchase. Otherwise a logged-in user confirms and
	        		// isBuySucceed is called with mode 1 (buy) and no URL.
	        		if(resource.getCost()==0){
	        			Toast.makeText(DetailedInterfaceActivity.this, "此课件免费，无需购买！", Toast.LENGTH_SHORT).show();
	        		}
	        		else if(UsersDao.isRegisterEnter(DetailedInterfaceActivity.this)){
	        			Users user=(Users) TorneniaSession.getSession().get("user");	        			
	        			new AlertDialog.Builder(DetailedInterfaceActivity.this)
	        				.setTitle("确定购买吗？")
	        				.setMessage("购买此课件需要花费"+StringHandle.getPrice(resource.getCost())+"元")
	        				.setNegativeButton("取消",new DialogInterface.OnClickListener() {
									
									public void onClick(DialogInterface dialog, int which) {
										
									}
								} ).setPositiveButton("确定", new DialogInterface.OnClickListener() {
									  public void onClick(DialogInterface arg0, int arg1) {
										 isBuySucceed(1, null);		
										 									    
									  }
									   }).create().show();
	        			
	        		}else{
	        			IntentRegisterEnter();
	        		
	        	}
	        }
				   
			}
		   
	   }
	   
	     /**
	      * Refreshes the gallery so bitmaps loaded later appear. Delays grow from 500 ms by 500 ms
	      * per run up to 10,000 ms, about 105 s in total over 20 reschedules. After that it stops
	      * and resets count.
	      */
	     Runnable update=new Runnable() {
			
			public void run() {
				baseadapter.notifyDataSetChanged();
				if(count<20){
					handler_gallery.postDelayed(update,500+(count*500));
					count++;
				}else{
					handler_gallery.removeCallbacks(update);
					count=0;
				}
				
			}
		};
	   /**
	    * Gallery adapter over the screenshot paths; each view is a new ImageView sized from the
	    * screen width.
	    */
	   public class GalleryBaseAdapter extends BaseAdapter{

			@Override
			public int getCount() {
				return imagepath.length;
			}

			@Override
			public Object getItem(int position) {
				return imagepath[position];
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View arg1, ViewGroup arg2) {
				
				ImageView img=new ImageView(DetailedInterfaceActivity.this);
				img.setBackgroundResource(R.drawable.bg_yt);
	                
				// Only the position equal to pic starts an asynchronous load, and pic then moves
				// on. Other positions use whatever bitmap is already cached, which the update
				// runnable redraws later.
				if(pic==position){
					
   					Handler handler_pic=new Handler();	
   					handler_pic.post(new LoadPicture(img, imagepath[position]));
   			    	pic++;
				}else{
	                img.setImageBitmap(ir.getBitmap(imagepath[position]));
				}
                
				
				img.setScaleType(ScaleType.FIT_XY);
				// Each screenshot is half the screen wide and 1.5 times that tall, e.g. 720 px
				// wide → 360 × 540.
				int width = getWindowManager().getDefaultDisplay().getWidth()/2;
				Gallery.LayoutParams params_gallery=new Gallery.LayoutParams(width,width*3/2);
				img.setLayoutParams(params_gallery);
				
				return img;			
				 
	     	}
			   
		   }

	 //展开或收起简介
	   public class OnClickListenerIntro implements OnClickListener
	   {
		public void onClick(View arg0) {
			android.view.ViewGroup.LayoutParams params=intro.getLayoutParams();
			int height = 0;
			
			// WRAP_CONTENT expands the text; 60 is a raw pixel height for the collapsed view.
			if(open%2==0){
				height=ViewGroup.LayoutParams.WRAP_CONTENT;	
				intro_open.setText("收起");
				img_openclose.setBackgroundResource(R.drawable.arrows_up);
			}else if(open%2==1){
				height=60;
				intro_open.setText("展开");
				img_openclose.setBackgroundResource(R.drawable.arrows_down);
			}
			
			params.height =height;
		
			intro.setLayoutParams(params);
			
			open++;
			
				
		   }
		
	   }
	   
	 //跳转到注册登录界面
	   public void IntentRegisterEnter(){
		   // Both the register and login choices pass isfinish = 1 to the started activity; Cancel
		   // does nothing.
		   new AlertDialog.Builder(DetailedInterfaceActivity.this)
    			.setTitle("提示")
    			.setMessage("请先登录或注册")
    		    .setNegativeButton("取消", new DialogInterface.OnClickListener() {

													public void onClick(DialogInterface dialog, int which) {
														
													}
												})
							.setNeutralButton("注册", new DialogInterface.OnClickListener() {

											          public void onClick(DialogInterface dialog, int whichButton) { 
				    			
		    			Intent intent=new Intent();
		    			intent.setClass(DetailedInterfaceActivity.this, RegisterActivity.class);
		    			Bundle bundle=new Bundle();
		    			bundle.putInt("isfinish", 1);
		    			intent.putExtras(bundle);
		    			startActivity(intent);
		    			
				     
							          } })
							.setPositiveButton("登录", new DialogInterface.OnClickListener() {

										public void onClick(DialogInterface dialog, int which) {
											Intent intent=new Intent();
											intent.setClass(DetailedInterfaceActivity.this, RegisterEnterActivity.class);
					
													Bundle bundle=new Bundle();
													bundle.putInt("isfinish", 1);
													intent.putExtras(bundle);
													
													
														startActivity(intent);
													
														}
													}
							).create().show();
		   
	   }
				
   //判断是否已购买的验证
	   public void isBuySucceed(int flagofplay,String url){   
	   
		// Purchase or play check. The flag from ResourceDao.queryBuyResource is read through the
		// branch messages: 0 logged out, 1 missing or removed, 2 free, 3 balance too low, 4
		// already bought, 5 bought now. flagofplay 0 plays and 1 buys.
		int resourceid=resource.getId();
			try {
				int flag=ResourceDao.queryBuyResource(resourceid, 0).getInt("flag");
					
				
				if(flag==0){
					Toast.makeText(DetailedInterfaceActivity.this, "您已掉线,请从新登陆", Toast.LENGTH_SHORT).show();
					IntentRegisterEnter();
				}else if(flag==1){
					Toast.makeText(DetailedInterfaceActivity.this, "您购买的内容不存在或已下架", Toast.LENGTH_SHORT).show();
				}else if(flag==2){
		//播放相关的				
					if(flagofplay==0){
						callWhatPlayer(type.getText().toString(),url);
					}else{
						Toast.makeText(DetailedInterfaceActivity.this, "此内容免费，无需购买", Toast.LENGTH_SHORT).show();
						// Flag 2 unlocks the download button's purchase check.
						resource.setFlag(2);
					}									
					
				}else if(flag==3){
					needVorcher();	
				}else if(flag==4){
					if(flagofplay==0){
						callWhatPlayer(type.getText().toString(),url);
					}else if(flagofplay==1){
						Toast.makeText(DetailedInterfaceActivity.this, "您已经购买过此内容或包含此内容的套餐", Toast.LENGTH_SHORT).show();
						resource.setFlag(2);
					}
				}else if(flag==5){
					if(flagofplay==0){
						callWhatPlayer(type.getText().toString(),url);	
					}
					Toast.makeText(DetailedInterfaceActivity.this, "购买成功", Toast.LENGTH_SHORT).show();					
					resource.setFlag(2);
					Users g_user=(Users) TorneniaSession.getSession().get("user");
					// Updates the cached session user's balance locally, e.g. 10.0 − 2.5 = 7.5.
					float user_balance=Float.valueOf(g_user.getBalance())-resource.getCost();
					g_user.setBalance(user_balance);
				}
					
				
			} catch (JSONException e) {
				// Exceptions are only printed, so the user sees no message when the query fails.
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	   
   //您的余额不足,是否充值
	   public void needVorcher(){       	 
           // Offers to open VoucherCenterActivity when the balance is too low; Cancel does
           // nothing.
           new AlertDialog.Builder(DetailedInterfaceActivity.this)
               .setTitle("您的余额不足，是否充值？")
		       .setNegativeButton("取消", new DialogInterface.OnClickListener() {
						
							public void onClick(DialogInterface dialog, int which) {
								
							}
						})
       	            .setPositiveButton("充值", new DialogInterface.OnClickListener() {
							
						           public void onClick(DialogInterface dialog, int whichButton) { 
							  Intent intent=new Intent();
							  intent.setClass(DetailedInterfaceActivity.this, VoucherCenterActivity.class);
							  startActivity(intent);
							} }).show();     	
           
   }
	 //播放器设置

	public void callWhatPlayer(String type, String url) {
		
		// Only "视频" and "音频" start a player; "应用" and any other type do nothing.
		if (type.equals("视频")) {
			PlayMp4(url);
		} else if (type.equals("音频")) {
			PlayMp3(url);
		} else if (type.equals("应用")) {
			
		}

	}
	   
	   public void PlayMp4(String url){
       	Intent it = new Intent(Intent.ACTION_VIEW);    	
       	// The given URL is appended to a fixed upload base and opened as MP4 through an
       	// ACTION_VIEW intent.
       	Uri uri = Uri.parse("http://media.example/upload/" + url);
       	it.setDataAndType(uri , "video/mp4");
       	startActivity(it);
       	
       
       	
	   }
	   public void PlayMp3(String url){
		
		Intent it = new Intent(Intent.ACTION_VIEW);    	
        Uri uri = Uri.parse("http://media.example/upload/" + url);
        it.setDataAndType(uri , "audio/mp3");  
        // Targets the stock music activity by component, so startActivity throws
        // ActivityNotFoundException on devices without it.
        it.setComponent(new ComponentName("com.android.music","com.android.music.MediaPlaybackActivity"));   	
         startActivity(it);  
         
		   
	   }
	   
	   /**
	    * Copies the resource summary into a local Record of the given type: 0 from loading, 1 from
	    * the favourite button.
	    */
	   public void insertDatabase(int flag){
		    Record record=new Record();
			record.setResource(resource.getId());
			record.setPicture(resource.getPicture());
			record.setType(flag);
			record.setTitle(resource.getResourcename());
			record.setCategory(resource.getCategory().getCategoryname());
			record.setVolume(resource.getSequence());
			record.setScore(resource.getScore());
			record.setCount_download(resource.getCountdownload());
			
			recordHandler=new RecordHandler(this);
			recordHandler.insert(record);			
			recordHandler.close();
	   }
	   public void onMyClick(View view)
	   {
		   // Only the back image finishes the activity; other views passed in are ignored.
		   if(view.getId()==R.id.imageView_detailed_interface_back_png)
			  {
			        finish();
			   }		
	   }
	 
	    @Override
	    public boolean onKeyDown(int keyCode, KeyEvent event) {
	    	boolean isdown=false;
	        // Back finishes the activity directly; other keys keep the default handling.
	        if(keyCode==KeyEvent.KEYCODE_BACK){
	        	finish();
				isdown=true;
	        }else{
	        	isdown= super.onKeyDown(keyCode, event);
	        }
	        return isdown;
	        
	  }

	@Override
	protected void onResume() {
		// Stores this activity in the session as "current_context" on every resume.
		session.put("current_context", DetailedInterfaceActivity.this);
		
		DownloadRecordHandler drh=new DownloadRecordHandler(
    			DetailedInterfaceActivity.
    			this);		
		// Calls deleteApkFile on each resume and closes the handler straight after.
		drh.deleteApkFile();
		drh.close();
		super.onResume();
	}	   		
	   
	   View.OnClickListener click_pause=new View.OnClickListener() {
		
		@SuppressWarnings("unchecked")
		public void onClick(View arg0) {
		   					
		// Assumes the session list exists, since this listener is only set after a task was
		// queued.
		List<DownloadAPKAsyncTask> list=(List<DownloadAPKAsyncTask>)session.get("downloadApkList");
		station.setText("已停止");
		img_playorwait.setImageDrawable(ir.getDrawable(getResources(),R.drawable.play));
		img_playorwait.
		   		setOnClickListener(click_start);
		int len=list.size();
		// Removes and stops the task for item 0; later entries in the list shift down by one.
		for(int i=0;i<len;i++){
			if(list.get(i).getId()==detailedreslist.get(0).getId()){
				DownloadAPKAsyncTask dat=list.get(i);
				list.remove(dat);
				dat.stop();
				break;
			}
		}
	}
		   		
};

View.OnClickListener click_start=new View.OnClickListener() {

	

	@SuppressWarnings("unchecked")
	public void onClick(View arg0) {
		
		if(detailedreslist!=null&&detailedreslist.size()>0){	
		// Both buttons are unbound while the task is created; the play/pause button gets
		// click_pause again at the end.
		img_playorwait.setOnClickListener(null);
		img_download.setOnClickListener(null);
		boolean bool=false;
		List<DownloadAPKAsyncTask> list;
		if(session.get("downloadApkList")!=null){
			list=(List<DownloadAPKAsyncTask>) session.get("downloadApkList");
			if(list.size()==0)
				bool=true;
		}else{
			list=new ArrayList<DownloadAPKAsyncTask>();
			bool=true;
		}
		
		drh=new DownloadRecordHandler(DetailedInterfaceActivity.this);
		// Reloads the record before the task is created, so the task goes on into the file the
		// earlier download saved.
		record=drh.queryRecordByDetailId(detailedreslist.get(0).getId());
		drh.close();
		
		DownloadAPKAsyncTask daat=new DownloadAPKAsyncTask(
				record.getDetail_id(), record.getLocal(),
				resource);
	
		list.add(daat);
		daat.setBar(proBar);
		daat.setText(teView_progress);
		
		station.setText("下载中");
		
		
		session.put("downloadApkList", list);
		
		// Executes only when the list was empty; otherwise the resumed task waits behind the tasks
		// already queued.
		if(bool)
			list.get(0).execute();
		
		
		img_playorwait.setImageDrawable(
				ir.getDrawable(getResources(),R.drawable.pause));
		img_playorwait.setOnClickListener(click_pause);
	}
}
};



public class OnClickDownloadDelect implements OnClickListener{

	@SuppressWarnings("unchecked")
	public void onClick(View arg0) {
		
		// The panel resets to the download state first, so the view changes even when no record is
		// found.
		needDownload();
		// Reloads the record, which holds the file name the download saved.
		drh=new DownloadRecordHandler(DetailedInterfaceActivity.this);
		record=drh.queryRecordByDetailId(detailedreslist.get(0).getId());
		drh.close();
		
		if(null!=record){
			
			// The matching queued task is removed from the list, then stopped and cancelled with
			// interruption.
			if(null!=session.get("downloadApkList")){
				List<DownloadAPKAsyncTask> list=
					(List<DownloadAPKAsyncTask>) 
					session.get("downloadApkList");
				DownloadAPKAsyncTask dat;
				int len=list.size();
				for(int i=0;i<len;i++){
					if(list.get(i).getId()==
						detailedreslist.get(0).getId()){
						dat=list.get(i);
						list.remove(dat);
						dat.stop();
						dat.cancel(true);
						break;
					}
				}
				
			}
			DownloadRecordHandler dh=new DownloadRecordHandler(
					DetailedInterfaceActivity.this);
			dh.delete(record);
			dh.close();
		}
	}
	   
}

/**
 * Shows the download button state and binds both the layout and the image to the APK download.
 */
@SuppressWarnings("unchecked")
public void needDownload(){
	
			
	liLayout_play.setVisibility(View.GONE);
	liLayout_download.setVisibility(View.VISIBLE);
	apk_text.setText("下载");
	apk_image.setImageDrawable(ir.getDrawable(getResources(), R.drawable.download));
	
	OnClickDownloadBox odb=new OnClickDownloadBox();
	liLayout_download.setOnClickListener(odb);
	img_download.setOnClickListener(odb);
}
/**
 * Shows "已安装" and unbinds the download button, so an installed APK cannot be downloaded again from
 * here.
 */
public void installed(){
	liLayout_play.setVisibility(View.GONE);
	liLayout_download.setVisibility(View.VISIBLE);
	apk_text.setText("已安装");
	img_download.setOnClickListener(null);
	
	apk_image.setImageDrawable(ir.getDrawable(getResources(),R.drawable.arrow_right));
}

}
