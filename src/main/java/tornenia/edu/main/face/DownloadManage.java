/*
 * Holds two tabs, downloaded and downloading courseware, and swaps a DownloadManageBefore or
 * DownloadManageNow panel into the middle layout when the matching tab image is tapped. The first
 * onCreate inflates the layout, shows the downloaded panel and builds the downloading panel
 * without loading it; later calls reload only the panel that flag marks as showing.
 */
package tornenia.edu.main.face;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import tornenia.edu.client.po.ImageResource;

public class DownloadManage extends LinearLayout{
	private LinearLayout li_middle;
	DownloadManageBefore downloadManageBefore;
	DownloadManageNow downloadManageNow;
	int flag=0;//flag=0,表示初始化0；flag=1,表示正在下载界面；flag=2,表示已下载界面
	ImageView iv_download_before;
	ImageView iv_download_now;
	ImageResource ir = ImageResource.getImageResource();
	Activity activity;
	public DownloadManage(Context context) {
		super(context);
		activity = (Activity)context;	
	}
	public DownloadManage(Context context, AttributeSet attrs) {
		super(context, attrs);
		activity = (Activity)context;
		
	}
	
	protected void onCreate(){
		if(flag==0){	
			LayoutInflater inflater =  (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.main_downloadmanage,this);
            li_middle = (LinearLayout)findViewById(R.id.linearLayout_download);
            iv_download_before = (ImageView)findViewById(R.id.iV_download_before);
            iv_download_now = (ImageView)findViewById(R.id.iV_download_now);
            // The downloaded panel is loaded and shown first, so flag starts at 2; the downloading
            // panel is created here but loads only when its tab is tapped.
            downloadManageBefore = new DownloadManageBefore(activity);
            
            downloadManageBefore.onCreate();
            li_middle.addView(downloadManageBefore);
            
            downloadManageNow = new DownloadManageNow(activity);

            flag=2;
            
            iv_download_before.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// Mark the downloaded tab active, replace the middle content with its panel
					// and reload it.
					iv_download_before.setBackgroundDrawable(ir.getDrawable(getResources(), R.drawable.title_up_bg_download_before2));
					iv_download_now.setBackgroundDrawable(ir.getDrawable(getResources(), R.drawable.title_up_bg_download_now));
					li_middle.removeAllViews();
					li_middle.addView(downloadManageBefore);
					downloadManageBefore.onCreate();
					flag=2;
					
				}
				
			});
            
            iv_download_now.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// Mark the downloading tab active, replace the middle content with its panel
					// and reload it; flag 1 records this choice.
					iv_download_before.setBackgroundDrawable(ir.getDrawable(getResources(), R.drawable.title_up_bg_download_before));
					iv_download_now.setBackgroundDrawable(ir.getDrawable(getResources(), R.drawable.title_up_bg_download_now2));
					li_middle.removeAllViews();
					li_middle.addView(downloadManageNow);
					downloadManageNow.onCreate();
					flag=1;
				}
			});
		}else{
			// Later calls refresh just the visible panel; e.g. with flag 1 only DownloadManageNow
			// reloads.
			if(flag==1){
				downloadManageNow.onCreate();
			}else if(flag==2){
				downloadManageBefore.onCreate();
			}
		}
	}
	/**
	 * These getters let callers tell which panel is showing and reach either panel.
	 */
	public int getFlag() {
		return flag;
	}
	public DownloadManageBefore getDownloadManageBefore() {
		return downloadManageBefore;
	}
	public DownloadManageNow getDownloadManageNow() {
		return downloadManageNow;
	}
	
}
