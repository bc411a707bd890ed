/*
 * Shows a horizontally scrolled gallery of images whose paths arrive in the launching intent's
 * "path" extra, starting at the index given by the "position" extra. Each path gets its own
 * ImageView inside ImageScrollView, showing a placeholder until a LoadPicture task posted to the
 * main thread fills it. The Back key closes the screen, and onResume records this activity in the
 * shared session as the current context.
 */
package tornenia.edu.client.scroll;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.ImageView;

import tornenia.edu.client.dao.LoadPicture;
import tornenia.edu.client.dao.TorneniaSession;
import tornenia.edu.client.po.ImageResource;
import tornenia.edu.main.face.R;

public class GarrleyImageScroll extends Activity {
	private ImageScrollView imageScrollView = null;
	ImageView imageView; 
	ImageResource ir = ImageResource.getImageResource();
	int pic=0;
	/**
	 * The initial three-slot array has no effect, because onCreate replaces it with the intent's
	 * array.
	 */
	String []imagepath= new String[3];
	
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery);
		imageScrollView = (ImageScrollView) findViewById(R.id.myImageScrollView);
		int position = getIntent().getIntExtra("position", 0);
		imagepath=getIntent().getStringArrayExtra("path");
		for(int i=0;i<imagepath.length;i++)
		{			    
		    imageView=new ImageView(this);
		    // The placeholder drawable stays visible until LoadPicture runs for this view.
		    imageView.setImageResource(R.drawable.bg_yt);
			imageScrollView.addView(imageView); 
			// A Handler created on the main thread queues the task there, so each image loads
			// after onCreate returns rather than inline.
			Handler handler_pic = new Handler();
			handler_pic.post(new LoadPicture(imageView,imagepath[i]));
		}
		int width = getWindowManager().getDefaultDisplay().getWidth();
		// The offset is the image index times the display width; for example, position 2 on a
		// 480-pixel-wide display scrolls to x=960.
		imageScrollView.scrollTo(position * width, 0);
    }
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {  
	    boolean flag  = false; //是否要继续传递，默认false不继续
	    switch (keyCode) {   
	    case KeyEvent.KEYCODE_BACK://若是返回键，结束此Activity。
	      finish();   
	      flag  = true;   
	      break;   
	    default :   
	      flag  = super.onKeyDown(keyCode, event);   
	      break;   
	    }   
	    return flag;   
	}
	
	protected void onResume() {
		// FlashActivity writes the same session key, so it holds whichever of these screens
		// resumed last.
		TorneniaSession.getSession().put("current_context", GarrleyImageScroll.this);
    	super.onResume();
	}
}
