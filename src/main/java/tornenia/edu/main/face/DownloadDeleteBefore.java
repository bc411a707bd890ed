/*
 * Shows downloaded courseware as an expandable list from which single lesson records can be picked
 * and deleted. Once onCreate has been called, loadingTask reads the downloaded items off the UI
 * thread and flattens their records into records, with a parallel checkBoxs list holding one
 * selection flag per record. DownloadBeforeBaseAdapter draws one row per download and, for rows
 * marked in expanded, nests a DownloadRecordBeforeAdapter that finds each record's flag by id.
 * selectAll and delete work on these shared lists; delete removes the checked records from the
 * database after a confirmation dialog, then rebuilds the lists and the session's downloaded list.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import tornenia.edu.client.dao.LoadPicture;
import tornenia.edu.client.dao.StringHandle;
import tornenia.edu.client.dao.TorneniaSession;
import tornenia.edu.client.database.Download;
import tornenia.edu.client.database.DownloadHandler;
import tornenia.edu.client.database.DownloadRecord;
import tornenia.edu.client.database.DownloadRecordHandler;
import tornenia.edu.client.po.ImageResource;

public class DownloadDeleteBefore extends LinearLayout{

	 ListView listView;
	 BaseAdapter baAdapter_download_before;
	 Activity activity;
     /**
      * One selection flag per entry of records, in the same order; it stays null until loading
      * finds at least one download.
      */
     List<Boolean> checkBoxs;
	 List<Download> downloads;
	 /**
	  * Flat list of every record of every download; it starts empty so selectAll and delete return
	  * early before loading has finished or when nothing is downloaded.
	  */
	 List<DownloadRecord> records=new ArrayList<DownloadRecord>();
	 TextView tv_download_detele;
	 RelativeLayout re_pro;
     /**
      * Value that selectAll writes next: true while some record is unchecked, false once every
      * record is checked, as kept by updateCheckBoxs.
      */
     boolean all=true;
	 /**
	  * Expanded flag per download row, indexed by list position.
	  */
	 boolean [] expanded;
	 TorneniaSession session=TorneniaSession.getSession();
	 ImageResource ir=ImageResource.getImageResource();
	 /**
	  * Set to 1 after the first onCreate so the layout is inflated and loaded only once.
	  */
	 int initialized=0;
	 /**
	  * Next row position whose picture is loaded through LoadPicture; other rows take the bitmap
	  * from ImageResource instead.
	  */
	 int pic=0;
	

	public DownloadDeleteBefore(Context context) {
		super(context);
		activity=(Activity) context;
	}
	
	public DownloadDeleteBefore(Context context,  AttributeSet attrs) {
		super(context, attrs);
		activity=(Activity) context;
	}
	
	/**
	 * The constructors inflate nothing, so the child views and data exist only after this is
	 * called; later calls do nothing because of initialized.
	 */
	protected void onCreate() {
		if(initialized==0){
		   ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.main_download_manage_list_before, this);
		   listView=(ListView) findViewById(R.id.listview_downloadmanage_before);
		   tv_download_detele=(TextView) findViewById(R.id.textView_refresh_delete_before);
		   re_pro=(RelativeLayout) findViewById(R.id.relay_progressbar_download_before);
		   loadingTask();
		   initialized=1;
		}
	}

	
	private void loadingTask(){
			
		AsyncTask tasks=new AsyncTask() {
			
			// Runs the database query off the UI thread and stores the result in downloads, which
			// onPostExecute then reads.
			@Override
			protected Object doInBackground(Object... params) {
				
				
				 DownloadHandler dh=new DownloadHandler(activity);
				 downloads=dh.queryDownloaded();
				 dh.close();
				return downloads;
			}
			
			@Override
			protected void onPostExecute(Object result) {
			    int len = downloads.size();
				// An empty result keeps the list hidden and shows the empty-state text instead;
				// records is then left as the empty list.
				if(len==0){
					listView.setVisibility(View.INVISIBLE);
					tv_download_detele.setVisibility(View.VISIBLE);
				}else{
					checkBoxs=new ArrayList<Boolean>();
					records=new ArrayList<DownloadRecord>();
					// Flattens records download by download, e.g. downloads with 2 and 3 records
					// give five records, entries 0-1 from the first and 2-4 from the second, each
					// with a false flag.
					for(int i=0;i<len;i++){
						int l=downloads.get(i).getDownloadRecords().size();
						for(int j=0;j<l;j++){
							records.add(downloads.get(i).getDownloadRecords().get(j));
							checkBoxs.add(false);
						}
					}
					// expanded gets ten slots more than there are downloads, e.g. 4 downloads give
					// an array of 14, all collapsed.
					len +=10;
					listView.setVisibility(View.VISIBLE);
					tv_download_detele.setVisibility(View.GONE);
					expanded=new boolean[len];
					for(int i = 0; i < len; i++) { expanded[i] = false; }
					baAdapter_download_before=new DownloadBeforeBaseAdapter();
					listView.setAdapter(baAdapter_download_before);
				}
				// The progress bar is hidden whether or not anything was found.
				re_pro.setVisibility(View.GONE);
				
			}
			
		};
		tasks.execute();
	}



	/**
	 * One row per download, mirroring downloads by position; getItem and getItemId both return the
	 * position itself.
	 */
	private class DownloadBeforeBaseAdapter extends BaseAdapter{
		
		public int getCount() {
			return downloads.size();
		}

		
		public Object getItem(int position) {
			
			return position;
		}

		
		public long getItemId(int position) {
			
			return position;
		}

		
		/**
		 * A new row view is inflated on every call without reusing convertView, so each refresh
		 * redraws the row from downloads, expanded and checkBoxs.
		 */
		public View getView( final int position,  View convertView, ViewGroup parent) {
			activity.getLayoutInflater();
			LayoutInflater.from(activity);
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.downloadmanage_now, null); 
			ImageView iv=(ImageView) view.findViewById(R.id.imageView_list_download_now_png);
			// Pictures go through LoadPicture only when rows are drawn in order from the first;
			// e.g. with pic at 2, drawing row 2 posts a LoadPicture and moves pic to 3, while
			// redrawing row 0 or jumping to row 5 reads ir.getBitmap.
			if(pic==position){
			    Handler handler_pic=new Handler();
			    handler_pic.post(new LoadPicture(iv, downloads.get(position).getPicture()));
		        pic++;
			}else{
				iv.setImageBitmap(ir.getBitmap(downloads.get(position).getPicture()));
			}
			TextView tv1=(TextView) view.findViewById(R.id.textView_list_download_now_title);
			tv1.setText(downloads.get(position).getResourcename());
			TextView tv2=(TextView) view.findViewById(R.id.textView_list_download_now_type);
			tv2.setText(downloads.get(position).getCategory());
			TextView tv3=(TextView) view.findViewById(R.id.textView_list_download_now_bigandsmall);
			ListView list=(ListView) view.findViewById(R.id.list_view_download_record);
			tv3.setText("共"+downloads.get(position).getCount()+"课时");
			ImageView pack=(ImageView) view.findViewById(R.id.list_download_for_delete);
			 // Expanded rows get a nested record list; collapsed rows remove the nested list from
			 // the row layout altogether.
			 if(expanded[position]) {
	                pack.setImageDrawable(ir.getDrawable(getResources(),R.drawable.download_zhankai));
	                list.setAdapter(new DownloadRecordBeforeAdapter(position));
	             // 重新计算ListView的高度  
	    	        StringHandle.setListViewHeightBasedOnChildren(list); 
	             }else{
	                pack.setImageDrawable(ir.getDrawable(getResources(), R.drawable.download_shouqi));
	                RelativeLayout rl=(RelativeLayout) view.findViewById(R.id.list_relative_layout_download_now);
	                rl.removeView(list);
	             }
			 view.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Toggling and then refreshing the whole adapter rebuilds this row with or
						// without its nested list.
						expanded[position]=!expanded[position];
						baAdapter_download_before.notifyDataSetChanged();
					}
				});
		
			return view;
			
		}
		
	}
	
/**
 * Lists the records of the download at index; the selection state lives in the outer checkBoxs,
 * not in this adapter.
 */
private class DownloadRecordBeforeAdapter extends BaseAdapter{
		
		int index;
		
		public DownloadRecordBeforeAdapter(int i){
			index=i;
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

		
		public View getView( final int position, View convertView, ViewGroup parent) {
			
            activity.getLayoutInflater();
            LayoutInflater.from(activity);
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.download_delete_before_detail, null); 
            TextView title=(TextView) view.findViewById(R.id.textView_list_lesson_title2);
            	title.setText(downloads.get(index).getDownloadRecords().get(position).getNum()+". "+downloads.get(index).getDownloadRecords().get(position).getTitle());
            	TextView volume=(TextView) view.findViewById(R.id.textView_list_lesson_volume2);
            	volume.setText(StringHandle.getVolume((int)downloads.get(index).getDownloadRecords().get(position).getVolume()));
            	ImageView check=(ImageView) view.findViewById(R.id.imageView_list_download_before_delete);
            	// Finds the record's flag by matching ids in the flat records list, since
            	// positions here count only within one download.
            	int len=checkBoxs.size();
            	for(int i=0;i<len;i++){
            		if(records.get(i).getId()==downloads.get(index).getDownloadRecords().get(position).getId()){
            			if(checkBoxs.get(i)==true){
            				check.setImageDrawable(ir.getDrawable(getResources(),R.drawable.selected_true));
            			}else{
            				check.setImageDrawable(ir.getDrawable(getResources(),R.drawable.selected_false));
            			}
            			break;
            		}
            	}
           	view.setOnClickListener(new View.OnClickListener() {
			
				@Override
				public void onClick(View v) {
					int len=checkBoxs.size();
					for(int i=0;i<len;i++){
	            		if(records.get(i).getId()==downloads.get(index).getDownloadRecords().get(position).getId()){
	            			// Replacing the flag at the same index keeps checkBoxs aligned with
	            			// records.
	            			boolean value = !checkBoxs.get(i);
	            			checkBoxs.remove(i);
	            			checkBoxs.add(i, value);
	            			// Recomputes all so that the next selectAll selects or clears to match
	            			// the new state.
	            			updateCheckBoxs();
	            			break;
	            		}
					}
					// Refreshes the outer adapter, which rebuilds the nested lists and so redraws
					// the check icons.
					baAdapter_download_before.notifyDataSetChanged();
				}
           	});
          
			return view;
			
		}
		
	}

/**
 * Leaves all true and returns at the first unchecked flag; all becomes false only when every flag
 * is checked, e.g. flags true, false, true leave all true.
 */
public void updateCheckBoxs(){
	int len=records.size();
	if(len==0)return;
	all=true;
	for(int i=0;i<len;i++){
		if(!checkBoxs.get(i)){
			return;
		}
	}
	all=false;
}
/**
 * Writes all into every flag and then flips it, so successive calls alternate: flags true, false
 * with all true become true, true and all becomes false.
 */
public void selectAll(){
	int len=records.size();
	if(len==0)return;
	for(int i=0;i<len;i++){
		checkBoxs.remove(i);
		checkBoxs.add(i, all);
	}
	all=!all;
	baAdapter_download_before.notifyDataSetChanged();
}
/**
 * Builds a numbered list of the checked records for a confirmation dialog; with nothing checked it
 * only shows a notice.
 */
public void delete(){
	int len=records.size();
	if(len==0)return;
	boolean flag=false;
	String info="您确定要删除以下课件吗？";
	// k counts only checked records, so the numbering in the message stays consecutive, e.g.
	// checked flags at 0 and 3 are listed as 1 and 2.
	for(int i=0,k=1;i<len;i++){
		if(checkBoxs.get(i)){
			flag=true;
			info+="\n"+(k++)+". "+records.get(i).getDownload().getResourcename()+" 第"+records.get(i).getNum()+"课";
		}
	}
	if(flag){
		new AlertDialog.Builder(activity).setTitle("删除提示").setMessage(info)
		.setPositiveButton("删除", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int arg1) {
				dialog.dismiss();

				// After deleting, reloads the downloads from the database and rebuilds records and
				// checkBoxs. All selections are cleared, and the row indices in expanded keep their
				// old values.
				int len =checkBoxs.size();
				// Every checked record is deleted before the reload, so the reloaded downloads and
				// rebuilt lists reflect the removal.
				DownloadRecordHandler drh=new DownloadRecordHandler(activity);
				for(int i=0;i<len;i++){
					if(checkBoxs.get(i)){
						drh.delete(records.get(i));
					}
				}
				drh.close();
				DownloadHandler dh=new DownloadHandler(activity);
				downloads=dh.queryDownloaded();
				dh.close();
				int length=downloads.size();
	        	records.removeAll(records);
	        	checkBoxs.removeAll(checkBoxs);
	        	for(int i=0;i<length;i++){
	        		int l=downloads.get(i).getDownloadRecords().size();
	        		for(int j=0;j<l;j++){
	        			DownloadRecord dr=downloads.get(i).getDownloadRecords().get(j);
	        			records.add(dr);
	        			checkBoxs.add(false);
	        		}
	        	}
	       	     // The session's downloaded list is emptied and refilled in place, so anything
	       	     // holding that same list object sees the reloaded downloads.
	       	     if(session.get("downloaded")!=null){
				      List<Download> downs=(List<Download>) session.get("downloaded");
					  downs.removeAll(downs);
					  downs.addAll(downloads);
				     }
				// Redraws the rows from the rebuilt lists.
				baAdapter_download_before.notifyDataSetChanged();
			}
			
			
		}).setNegativeButton("返回", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int arg1) {
				dialog.dismiss();
			}
		}).create().show();
	}else{
		info="您还没有选择要删除的选项！";
		new AlertDialog.Builder(activity).setTitle("删除提示").setMessage(info)
		.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int arg1) {
				dialog.dismiss();
			}
			
			
		}).create().show();
	}
}

}
