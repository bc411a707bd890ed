/*
 * Hosts two tabs of download entries in one container, DownloadDeleteNow as tab 1 and
 * DownloadDeleteBefore as tab 2, and swaps which one sits in li_middle when a tab image is tapped.
 * onCreate(flag) builds both children and shows the one chosen by flag. selectedTab records the
 * visible tab so that selectAll and delete reach the matching child.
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

public class DownloadDelete extends LinearLayout{
	ImageView iv_download_before;
	ImageView iv_download_now;
	DownloadDeleteBefore downloadDeleteBefore;
	DownloadDeleteNow downloadDeleteNow;
	private LinearLayout li_middle;
	private LinearLayout li_top;
	/**
	 * 0 until onCreate first runs, then the visible tab; while it is 0, onCreate inflates again
	 * and selectAll and delete do nothing.
	 */
	int selectedTab = 0;
	ImageResource imageResource = ImageResource.getImageResource();
	Activity activity;
	public DownloadDelete(Context context) {
		super(context);
		activity = (Activity) context;
		
	}
	public DownloadDelete(Context context,AttributeSet attrs) {
		super(context,attrs);
		activity = (Activity) context;
	}
	protected void onCreate(int flag) {
		// Flag 2 shows the before tab and any other flag shows the now tab, but the flag itself is
		// stored in selectedTab. A flag of 0 therefore leaves the layout to be inflated again on
		// the next call, and selectAll and delete stay inert until a tab is tapped.
		if(selectedTab == 0){
			LayoutInflater inflater = (LayoutInflater)
			getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.main_downloadmanage, this);
			li_middle = (LinearLayout)findViewById(R.id.linearLayout_download);
			li_top = (LinearLayout)findViewById(R.id.li_title_up_download);
			iv_download_before = (ImageView)findViewById(R.id.iV_download_before);
			iv_download_now= (ImageView)findViewById(R.id.iV_download_now);		
			
			iv_download_before.setBackgroundDrawable(imageResource.getDrawable(getResources(), R.drawable.title_up_bg_download_before2));
			iv_download_now.setBackgroundDrawable(imageResource.getDrawable(getResources(), R.drawable.title_up_bg_download_now));
			// Both children are created here, so later tab switches reuse these same two
			// instances.
			downloadDeleteNow = new DownloadDeleteNow(activity);								
			downloadDeleteBefore = new DownloadDeleteBefore(activity);
			if(flag==2){
				iv_download_before.setBackgroundDrawable(imageResource.getDrawable(getResources(), R.drawable.title_up_bg_download_before2));
				iv_download_now.setBackgroundDrawable(imageResource.getDrawable(getResources(), R.drawable.title_up_bg_download_now));
				li_middle.addView(downloadDeleteBefore);
				downloadDeleteBefore.onCreate();
			}else{
				iv_download_before.setBackgroundDrawable(imageResource.getDrawable(getResources(), R.drawable.title_up_bg_download_before));
				iv_download_now.setBackgroundDrawable(imageResource.getDrawable(getResources(), R.drawable.title_up_bg_download_now2));
				li_middle.addView(downloadDeleteNow);
				downloadDeleteNow.onCreate();
			}
			selectedTab = flag;
		}
		// Listeners are set on every call. Each tap empties li_middle before adding the chosen
		// child, so one tap leaves just that child in it, and then calls that child's onCreate
		// again.
		iv_download_before.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				iv_download_before.setBackgroundDrawable(imageResource.getDrawable(getResources(), R.drawable.title_up_bg_download_before2));
				iv_download_now.setBackgroundDrawable(imageResource.getDrawable(getResources(), R.drawable.title_up_bg_download_now));
				li_middle.removeAllViews();
				li_middle.addView(downloadDeleteBefore);
				downloadDeleteBefore.onCreate();
				selectedTab = 2;
			}
		});
		//立即下载
		iv_download_now.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				iv_download_before.setBackgroundDrawable(imageResource.getDrawable(getResources(), R.drawable.title_up_bg_download_before));
				iv_download_now.setBackgroundDrawable(imageResource.getDrawable(getResources(), R.drawable.title_up_bg_download_now2));
				li_middle.removeAllViews();
				li_middle.addView(downloadDeleteNow);
				downloadDeleteNow.onCreate();
				selectedTab = 1;
			}
		});
	}
	/**
	 * Forwards to the visible tab's child; with selectedTab at 0 or any value other than 1 or 2,
	 * nothing happens.
	 */
	public void  selectAll(){
		if (1==selectedTab) {
			downloadDeleteNow.selectAll();
		} else if (2==selectedTab) {
			downloadDeleteBefore.selectAll();
		}
	}
	
	/**
	 * Uses the same tab dispatch as selectAll.
	 */
	public void  delete(){
		if (1==selectedTab) {
			downloadDeleteNow.delete();
		} else if (2==selectedTab) {
			downloadDeleteBefore.delete();
		}
	}
}
