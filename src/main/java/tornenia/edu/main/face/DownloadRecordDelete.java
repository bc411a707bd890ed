/*
 * Full-screen activity that hosts a DownloadDelete view for removing download records. It reads
 * the int extra "flag", passes it to DownloadDelete.onCreate and adds the view to the middle
 * layout. The select, delete and cancel buttons all route through one click handler.
 */
package tornenia.edu.main.face;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import tornenia.edu.client.dao.TorneniaSession;

public class DownloadRecordDelete extends Activity {

	DownloadDelete downloadDelete;

	Button select;
	Button delete;
	Button cancle;

	private LinearLayout li_middle;
	private LinearLayout li_bottom;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.download_delete);

		select = (Button) findViewById(R.id.button_download_select);
		delete = (Button) findViewById(R.id.button_download_delete);
		cancle = (Button) findViewById(R.id.button_download_cancle);

		li_middle = (LinearLayout) findViewById(R.id.LinLay_main_download);
		li_bottom = (LinearLayout) findViewById(R.id.LinLay_main_bottom);

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// The launching intent must carry extras, since getExtras returns null when there are
		// none.
		int flag = bundle.getInt("flag");

		downloadDelete = new DownloadDelete(this);

		downloadDelete.onCreate(flag);

		li_middle.addView(downloadDelete);

	}

	/**
	 * Dispatches on the clicked view's id to select all, delete, or close.
	 */
	public void titleDownOnCliskListen(View v) {
		if (v.getId() == R.id.button_download_select) {
			downloadDelete.selectAll();
		} else if (v.getId() == R.id.button_download_delete) {
			downloadDelete.delete();
		} else if (v.getId() == R.id.button_download_cancle) {
			this.finish();
		}
	}

	/**
	 * Back closes the activity and consumes the key.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onResume() {
		// Registers this activity as "current_context", the context DownloadManageNow.onDownload
		// passes to new download tasks.
		TorneniaSession.getSession().put("current_context", this);
		super.onResume();
	}

}
