/*
 * Shows help text fetched from the server with UsersDao.queryUseHelpOrTreaty(helpOrTreaty), using
 * an AsyncTask and a progress layout. layout and helpOrTreaty are protected and read during setup
 * and loading, so a subclass can change which layout is inflated and which text is requested. A
 * successful reply shows the text in the scroll view; a failure shows refresh controls. Refresh
 * resets initialized and calls onCreate again, which inflates the layout anew and starts a new
 * load.
 */
package tornenia.edu.more.function;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import tornenia.edu.client.dao.HttpUtil;
import tornenia.edu.client.dao.UsersDao;
import tornenia.edu.client.dao.TorneniaSession;
import tornenia.edu.main.face.R;

public class UseHelpActivity extends Activity {
	TextView textView, tv_refresh;
	ImageView imageView;
	ScrollView scrollView;
	Button button_refresh;
	RelativeLayout re_pro;
	/**
	 * initialized guards setup in onCreate: 0 means the views must be inflated and a load started,
	 * and 1 means that has already happened.
	 */
	int initialized =0;
	protected int layout = R.layout.more_use_help;
	protected int helpOrTreaty = 0;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		if(initialized==0){
			super.onCreate(savedInstanceState);
			setContentView(layout);
			scrollView = (ScrollView) findViewById(R.id.scrollView_use_help);
			textView = (TextView) findViewById(R.id.textView_more_use_help_info);
			button_refresh = (Button) findViewById(R.id.button_refresh_use_help);
			tv_refresh = (TextView) findViewById(R.id.textView_refresh_use_help);
			imageView = (ImageView) findViewById(R.id.imageView_more_use_help_back_icon);
			re_pro = (RelativeLayout) findViewById(R.id.relay_progressbar_use_help);
			loadingTask();
			initialized =1;
		}
		// The listeners are attached outside the guard, so each onCreate call sets them on
		// whatever views the fields currently hold.
		imageView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
						finish();
			}
		});
		
		button_refresh.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Toast.makeText(getApplicationContext(),
						"正在刷新", Toast.LENGTH_SHORT)
						.show();
				tv_refresh.setVisibility(View.GONE);
				button_refresh.setVisibility(View.GONE);
				re_pro.setVisibility(View.VISIBLE);
				initialized = 0;
				// Calling onCreate directly repeats setup: setContentView replaces the views, the
				// fields are rebound to the new ones, and loadingTask starts a fresh request.
				onCreate(savedInstanceState);
			}
		});
		
	}

	private void loadingTask() {

		// When offline, no request is made: the refresh controls are shown and the progress layout
		// is hidden immediately.
		if (!HttpUtil.isNetworkConnected(this)) {
			Toast.makeText(this, "请检查网络连接", Toast.LENGTH_SHORT).show();
			setVisibleOrGone();
			re_pro.setVisibility(View.GONE);
		} else {
			new AsyncTask<Object, Object, Object>() {
				@Override
				protected Object doInBackground(Object... params) {
					// The result is either the reply object or null; onPostExecute casts a
					// non-null result to JSONObject.
					return UsersDao.queryUseHelpOrTreaty(helpOrTreaty);
				}

				protected void onPostExecute(Object result) {

					if (result == null) {
						setVisibleOrGone();
					} else {
						// flag starts at 0, so a reply whose flag cannot be read is handled like
						// flag 0.
						int flag=0;
						try {
							 flag = ((JSONObject) result).getInt("flag");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// Flag 1 with a readable message shows the text. If the message is
						// missing, the screen falls back to the refresh state.
						if (flag == 1) {
							String message =null;
							try {
								message = ((JSONObject) result).getString("message");
							} catch (JSONException e) {
								e.printStackTrace();
							}
							if (message != null) {
								tv_refresh.setVisibility(View.GONE);
								scrollView.setVisibility(View.VISIBLE);
								button_refresh.setVisibility(View.GONE);
								textView.setText(message);
							} else {
								setVisibleOrGone();
							}
						} else if (flag == 0) {
							// For flag 0 the refresh text is shown, while the INVISIBLE button
							// keeps its space but cannot be tapped. Any flag other than 0 or 1
							// changes no views except the progress layout.
							tv_refresh.setVisibility(View.VISIBLE);
							scrollView.setVisibility(View.GONE);
							button_refresh.setVisibility(View.INVISIBLE);
							if (!HttpUtil.isNetworkConnected(UseHelpActivity.this)) {
								tv_refresh.setText("请检查网络连接");
							} else {
								Toast.makeText(getApplicationContext(),
										"请稍后再试", Toast.LENGTH_SHORT)
										.show();
							}
						}
					}
					// The progress layout is hidden for every reply, including a null one.
					re_pro.setVisibility(View.GONE);
				};
			}.execute();
		}
	}

	/**
	 * Failure state: it shows the refresh text and button and hides the scroll view. It does not
	 * touch the progress layout.
	 */
	void setVisibleOrGone() {
		tv_refresh.setVisibility(View.VISIBLE);
		scrollView.setVisibility(View.GONE);
		button_refresh.setVisibility(View.VISIBLE);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		boolean RTbool;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			RTbool = true;
		} else {
			RTbool = super.onKeyDown(keyCode, keyEvent);
		}
		return RTbool;

	}

	@Override
	protected void onResume() {
		// Each return to the foreground makes this activity the session's current context.
		TorneniaSession.getSession().put("current_context", this);
		super.onResume();

	}
}
