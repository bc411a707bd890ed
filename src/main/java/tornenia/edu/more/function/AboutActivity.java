/*
 * Shows the about layout and closes itself from either the back icon or the Back key.
 */
package tornenia.edu.more.function;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import tornenia.edu.client.dao.TorneniaSession;
import tornenia.edu.main.face.R;

public class AboutActivity extends Activity{
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_about);
		
	}
	//返回键点击事件
	public void onMyClick(View v) {

		if (v.getId() == R.id.imageView_more_about_back_icon) {
			finish();
		}
	}
		
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
		@Override
		protected void onResume() 
		{
			
			// Registers this activity as the session's "current_context" on every resume, before
			// the framework's own onResume runs.
			TorneniaSession.getSession().put("current_context",this);
			super.onResume();
		}
	
}
