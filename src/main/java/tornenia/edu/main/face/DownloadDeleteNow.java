/*
 * Shows the courseware still being downloaded as a list of downloads, each of which expands into
 * its lesson records, and lets the user tick records and delete them. onCreate inflates the layout
 * once and starts loadingTask, which queries the database off the main thread and then fills two
 * lists, records and checkBoxs, that the adapters and delete share by index. Ticks flow from the
 * record rows into checkBoxs, and updateCheckBoxs keeps the select-all toggle in step. delete
 * stops the matching download tasks held in the session, removes the records and rebuilds both
 * lists from a fresh query.
 */
package tornenia.edu.main.face;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import tornenia.edu.client.dao.DownloadAsyncTask;
import tornenia.edu.client.dao.LoadPicture;
import tornenia.edu.client.dao.StringHandle;
import tornenia.edu.client.dao.TorneniaSession;
import tornenia.edu.client.database.Download;
import tornenia.edu.client.database.DownloadHandler;
import tornenia.edu.client.database.DownloadRecord;
import tornenia.edu.client.database.DownloadRecordHandler;
import tornenia.edu.client.po.ImageResource;

public class DownloadDeleteNow extends LinearLayout{

	/**
	 * One flag per Download row telling whether its record list is shown; loadingTask sizes it to
	 * the number of downloads, not records.
	 */
	boolean[] expanded;
	List<Download> downloads;//从数据库中查询出的正在下载的课件信息
	ListView listView;
	BaseAdapter baAdapter_download_now;
	/**
	 * Every record of every download, flattened in download order; index i here always pairs with
	 * index i in checkBoxs, so both must be rebuilt together.
	 */
	List<DownloadRecord> records=new ArrayList<DownloadRecord>();//正在下载的课件中的记录
	List<Boolean> checkBoxs;//判断正在下载课件的记录是否被选中
	RelativeLayout re_pro;
	TextView tv_download_detele;
	/**
	 * Position of the next row whose picture has not yet been requested through LoadPicture; rows
	 * below it read the cached bitmap instead.
	 */
	int pic;
	int bar_width;//显示下载进度条的长度
	/**
	 * Set to 1 after the first onCreate, so later calls only recompute bar_width and keep the
	 * loaded list and adapter.
	 */
	int initialized = 0;
	Activity activity;
	/**
	 * The value selectAll will write into every box: true means the next call ticks all, false
	 * means it clears all.
	 */
	boolean all = true;
	ImageResource ir = ImageResource.getImageResource();
	TorneniaSession session = TorneniaSession.getSession();
	public DownloadDeleteNow(Context context) {
		super(context);
		activity = (Activity)context;
		
	}
	public DownloadDeleteNow(Context context, AttributeSet attrs) {
		super(context, attrs);
		activity = (Activity)context;
		
	}

	protected void onCreate(){
		// Half the screen width in pixels, used by record rows to widen the title and progress
		// bar; e.g. a 720-pixel display gives 360.
		bar_width = (int)(((Activity)getContext()).getWindowManager().getDefaultDisplay().getWidth() * 0.5);
		if(initialized==0){
			LayoutInflater inflater =  (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.main_download_manage_list_now,this);
            listView = (ListView)findViewById(R.id.listview_downoadmanage_now);
            tv_download_detele = (TextView)findViewById(R.id.textView_refresh_delete_now);
            re_pro = (RelativeLayout)findViewById(R.id.relay_progressbar_download_now);
            loadingTask();
            initialized=1;
		}
	}
	
	/**
	 * The query runs in doInBackground and all view work in onPostExecute on the main thread;
	 * listView, tv_download_detele and re_pro must already be bound by onCreate.
	 */
	private void loadingTask(){

		
		AsyncTask task = new AsyncTask(){

			@Override
			protected Object doInBackground(Object... params) {
				DownloadHandler dh = new DownloadHandler(activity);
				downloads = dh.queryDownloading();
				dh.close();
				return downloads;
			}
			@Override
			protected void onPostExecute(Object result) {
				int len = downloads.size();
				if(len!=0){
					checkBoxs = new ArrayList<Boolean>();//判断正在下载的课件的记录是否被选中
					records = new ArrayList<DownloadRecord>();
					// Flatten each download's records in order and add an unticked box for each,
					// so records and checkBoxs end up the same length.
					for(int i=0; i<len; i++){
						int l = downloads.get(i).getDownloadRecords().size();
						for(int j=0; j<l; j++){
							records.add(downloads.get(i).getDownloadRecords().get(j));
							checkBoxs.add(false);
						}
					}
					listView.setVisibility(View.VISIBLE);
					tv_download_detele.setVisibility(View.GONE);
					// Sized by downloads rather than records because DownloadNowBaseAdapter has
					// one row per download.
					expanded=new boolean[len];
					for(int i=0; i<len; i++){
						expanded[i]=false;
					}
					baAdapter_download_now = new DownloadNowBaseAdapter();
					listView.setAdapter(baAdapter_download_now);
				}else{
					// With no downloads in progress the notice text is shown instead and no
					// adapter is set.
					tv_download_detele.setVisibility(View.VISIBLE);
				}
				// The loading indicator is hidden in both cases.
				re_pro.setVisibility(View.GONE);
			}
			
		};
		task.execute();
	
	}
	
	//判断是否选中所有正在下载的课件
	 
	 public void updateCheckBoxs(){
		 // Called after one box is toggled: it resets all to true and returns at the first
		 // unticked box, so all becomes false only when every box is ticked, which makes the next
		 // selectAll clear them.
		 int len = records.size();
		 if(len!=0){
			 all=true;
			 for(int i=0; i<len; i++){
				 if(!checkBoxs.get(i)){
					 return;
				 }
			 }
			 all = false;
		 }
	 }
	 //全选或全不选正在下载的课件
	 public void selectAll(){
		 // Writes all into every box in place, then flips it; e.g. with all true, three boxes
		 // become true, true, true and all turns false, so a second call clears them. Does nothing
		 // until records are loaded.
		 int len = records.size();
		 if(len!=0){
			 for(int i=0; i<len; i++){
				 checkBoxs.remove(i);
				 checkBoxs.add(i, all);
			 }
			 all = !all;
			 baAdapter_download_now.notifyDataSetChanged();
		 }
	 }
	 
	 /**
	  * Only reads the current ticks; nothing is removed until the user confirms in the dialog.
	  */
	 public void delete(){			
			int len = records.size();

			if(len!=0){
				String message = "您确定要删除以下课件吗？";
				boolean bool=false;
				// k numbers the ticked items in the message from 1; e.g. ticking records 0 and 2
				// lists them as 1. and 2.
				int k=1;
				for(int i=0; i<len; i++){
					if(checkBoxs.get(i)){
						bool=true;
						message=message+"\n"+(k++)+". "+records.get(i).getDownload().getResourcename()+" 第"+records.get(i).getNum()+"课";
					}
				}
				
				if(bool){
					new AlertDialog.Builder(activity)
					.setTitle("删除提示")
					.setMessage(message)
					.setPositiveButton("删除",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									int len = checkBoxs.size();
									List<DownloadAsyncTask> list = null;
									// The session may hold the running DownloadAsyncTask objects;
									// the task whose id equals a checked record's detail id is
									// stopped before that record is deleted.
									if(session.get("downloadList")!=null){
										list = (List<DownloadAsyncTask>)session.get("downloadList");
									}									
									DownloadRecordHandler drh = new DownloadRecordHandler(activity);
									
									for(int i=0; i<len; i++){
										if(checkBoxs.get(i)==true){
											
											if(list!=null){
												int num = list.size();
												for(int j=0; j<num; j++){
													if(list.get(j).getId()==records.get(i).getDetail_id()){
														list.get(j).stop();
														if(j!=0)
														list.remove(j);
														
														break;
														
													}
													
												}
											}
											drh.delete(records.get(i));
										}
									}
									drh.close();
									
									
									// Rebuild from a fresh query instead of removing entries one
									// by one, so downloads, records and checkBoxs agree again and
									// every box starts unticked.
									DownloadHandler dh = new DownloadHandler(activity);
									downloads = dh.queryDownloading();
									dh.close();
									
									
									len = downloads.size();
									// Both lists are cleared in place rather than replaced,
									// because the adapters read these same list objects.
									records.removeAll(records);
									checkBoxs.removeAll(checkBoxs);
									DownloadRecord record;
									for(int i=0; i<len; i++){
										int l = downloads.get(i).getDownloadRecords().size();
										for(int j=0; j<l; j++){
											record = downloads.get(i).getDownloadRecords().get(j);
											records.add(record);
											checkBoxs.add(false);
										}
									}
									// The session's download list is refilled in place so any
									// other holder of that list object sees the new contents.
									if(session.get("downloads")!= null){
										List<Download> downs = (List<Download>)session.get("downloads");
										downs.removeAll(downs);
										downs.addAll(downloads);
									}
									baAdapter_download_now.notifyDataSetChanged();
								}
							})
					.setNegativeButton("返回",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();

								}
							}).create().show();
				}else{
					// Nothing is ticked, so only an information dialog is shown.
					message="您还没有选择要删除的选项！";
					new AlertDialog.Builder(activity)
					.setTitle("删除提示")
					.setMessage(message)
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).create().show();
				}
		}
			
	
	 }
	 
/**
 * One row per Download; an expanded row holds a nested ListView of that download's records.
 */
private class DownloadNowBaseAdapter extends BaseAdapter{
		
	    public int getCount() {

	         return downloads.size();

	    } 
	  
	    public Object getItem(int position) {

	         return position;

	    }   
	  
	    public long getItemId(int position) {

	              return position;

	    }   
	    
	   
	    
	    public View getView(int position, View view, ViewGroup parent){
	    	
	    	// A fresh row is inflated on every call and the recycled view is ignored, so each
	    	// row's look comes only from expanded, pic and checkBoxs.
	    	View convertView = ((LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.downloadmanage_now, null);
        	ImageView iv = (ImageView)convertView.findViewById(R.id.imageView_list_download_now_png);
        	 // Pictures are requested in row order: the first time the row at position pic is
        	 // drawn it posts a LoadPicture and advances pic; e.g. once pic has reached 3,
        	 // redrawing row 1 reads its bitmap from ImageResource.
        	 if(pic == position){
        	     Handler handler_pic = new Handler();
        	     handler_pic.post(new LoadPicture(iv, downloads.get(position).getPicture()));
        	     pic++;
        	 }
        	 else{
        	 iv.setImageBitmap(ir.getBitmap(downloads.get(position).getPicture()));
        	 } 
        	
        	TextView tv1 = (TextView)convertView.findViewById(R.id.textView_list_download_now_title);
        	tv1.setText(downloads.get(position).getResourcename());
        	
        	TextView tv2 = (TextView)convertView.findViewById(R.id.textView_list_download_now_type);
        	tv2.setText(downloads.get(position).getCategory());
        	
        	TextView tv3 = (TextView)convertView.findViewById(R.id.textView_list_download_now_bigandsmall);
        	ListView list = (ListView)convertView.findViewById(R.id.list_view_download_record);
        	
        	tv3.setText(""+downloads.get(position).getCount()+"课时");
        	final ImageView pack = (ImageView)convertView.findViewById(R.id.list_download_for_delete);
			pack.setImageDrawable(ir.getDrawable(getResources(), R.drawable.download_zhankai));
			// An expanded row gets a record adapter and a measured height so the nested list shows
			// all its items inside the outer list; a collapsed row drops the nested list from its
			// layout.
			if(expanded[position]){
				pack.setImageDrawable(ir.getDrawable(getResources(), R.drawable.download_zhankai));
				list.setAdapter(new DownloadRecordNowAdapter(position));
				StringHandle.setListViewHeightBasedOnChildren(list);
				
			}else{
				pack.setImageDrawable(ir.getDrawable(getResources(), R.drawable.download_shouqi));
				RelativeLayout rl = (RelativeLayout)convertView.findViewById(R.id.list_relative_layout_download_now);
				rl.removeView(list);
			}
			convertView.setOnClickListener(new View.OnClickListener(){

				public void onClick(View v) {
					// Toggling redraws the whole outer list, which rebuilds this row with or
					// without its records.
					expanded[position] = !expanded[position]; 
					baAdapter_download_now.notifyDataSetChanged();
				}
				
			});
	    	
	    	return convertView;
	    }
	    
	}

/**
 * Lists the records of the download at index in downloads, reading that list on each call so a
 * rebuilt downloads list is picked up on redraw.
 */
private class DownloadRecordNowAdapter extends BaseAdapter{
	int index;
    public DownloadRecordNowAdapter(int index){
    	this.index=index;
	}

    public int getCount() {
    	return downloads.get(index).getDownloadRecords().size();
    } 
  
    public Object getItem(int position) {
        return position;
    }   
  
    public long getItemId(int position) {
        return position;
    }	

    public View getView(int position, View convertView, ViewGroup parent) {  
    	LayoutInflater mInflater = activity.getLayoutInflater();
          mInflater = LayoutInflater.from(activity);
          convertView= ((LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.download_delete_now_detail, null);
       
          TextView title = (TextView) convertView
                  .findViewById(R.id.textView_list_lesson_title);
          title.setText(downloads.get(index).getDownloadRecords().get(position).getNum()+". "+downloads.get(index).getDownloadRecords().get(position).getTitle());
          
          TextView volume = (TextView) convertView.findViewById(R.id.textView_list_lesson_volume);
          // Progress text is the downloaded size, a slash, then the total size, both formatted by
          // StringHandle.getVolume.
          String vol = StringHandle.getVolume((int)downloads.get(index).getDownloadRecords().get(position).getDownload_volume());
          vol=vol+"/";
          vol+=StringHandle.getVolume((int)downloads.get(index).getDownloadRecords().get(position).getVolume());
          volume.setText(vol);
          // Percentage done, multiplied as a long before dividing; e.g. 30 of 120 units gives 3000
          // / 120 = 25.
          int per = (int)(downloads.get(index).getDownloadRecords().get(position).getDownload_volume()*100L/downloads.get(index).getDownloadRecords().get(position).getVolume());
          ProgressBar bar = (ProgressBar)convertView.findViewById(R.id.progressBar_list_lesson);
          // Title and bar are widened to bar_width only when the layout gives the bar less than
          // that.
          if(bar.getLayoutParams().width < bar_width){
        	  title.getLayoutParams().width = bar_width;
        	  bar.getLayoutParams().width= bar_width;
          }
         
          bar.setProgress(per);
        
          TextView num = (TextView)convertView.findViewById(R.id.textView_progressbar_num);
          num.setText(per+"%");
          
          final ImageView check = (ImageView)convertView.findViewById(R.id.imageView_list_download_now_delete);
          
          // The tick image comes from finding this record's id in the flat records list, because
          // checkBoxs is indexed by that list and not by this adapter's position.
          int len = checkBoxs.size();
          for(int i=0; i<len; i++){
        	  if(records.get(i).getId()==downloads.get(index).getDownloadRecords().get(position).getId()){
        		  if(checkBoxs.get(i)){
        			  check.setImageDrawable(ir.getDrawable(getResources(), R.drawable.selected_true));
        		  }else{
        			  check.setImageDrawable(ir.getDrawable(getResources(), R.drawable.selected_false));
        		  }
        		  break;
        	  } 
          }
          
          
        convertView.setOnClickListener(new View.OnClickListener(){
        	public void onClick(View view) {
        		// Flip the matching box, refresh the select-all state, then redraw the outer list
        		// so the tick image updates.
        		int len = checkBoxs.size();
				for(int i=0; i<len; i++){
					if(records.get(i).getId()==downloads.get(index).getDownloadRecords().get(position).getId()){
						boolean bool = !checkBoxs.get(i);
						checkBoxs.remove(i);
						checkBoxs.add(i, bool);
						updateCheckBoxs();
						break;
					}
				}        		
				baAdapter_download_now.notifyDataSetChanged();
			}
        });
       
          
        return convertView;  

}
}

}
