/*
 * Shows the signed-in user's name and balance and opens account screens from a set of rows. The
 * Users object is read from the session when the activity is constructed, and the screen closes at
 * once if there is none. One listener checks the network and routes five rows to their activities.
 * The other asks for confirmation, then logs out: it clears saved login preferences, cancels the
 * login through the HTTP binder, tells the server when online and opens RegisterEnterActivity. The
 * balance text is refreshed from the same Users object in onRestart and onResume.
 */
package tornenia.edu.more.function;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

import org.json.JSONException;

import tornenia.edu.client.dao.HttpUtil;
import tornenia.edu.client.dao.StringHandle;
import tornenia.edu.client.dao.UsersDao;
import tornenia.edu.client.dao.TorneniaSession;
import tornenia.edu.client.po.Users;
import tornenia.edu.main.face.HttpService;
import tornenia.edu.main.face.R;

public class PersonalInfomationActivity extends Activity {

	RelativeLayout re_vorcher;
	RelativeLayout re_cancel;
	RelativeLayout re_buy_resourse;
	TextView tv_username;
	RelativeLayout re_vorcher_record;
	RelativeLayout re_alter_password;
	RelativeLayout re_alter_email;
	SharedPreferences sp;
	/**
	 * This initializer runs at construction, before onCreate, so user reflects the session at that
	 * moment and is not read again later.
	 */
	Users user = (Users)TorneniaSession.getSession().get("user");
	String username;
	TextView tv_balance;
	float balance;

	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_personal_infomation);
		sp=PreferenceManager.getDefaultSharedPreferences(this);
		
		// Calling finish() inside onCreate makes the system skip onStart and onResume, so onResume
		// never calls user.getBalance() with a null user.
		if(user==null){
			finish();
			return;
		}
		username = user.getUsername();
		tv_username = (TextView) findViewById(R.id.textView_more_personal_username);
		tv_balance = (TextView) findViewById(R.id.textView_more_personal_balance);
		tv_username.setText(username);

		re_vorcher = (RelativeLayout) findViewById(R.id.relativelayout_more_personal_voucher);
		re_cancel = (RelativeLayout) findViewById(R.id.relativelayout_more_personal_cancel);
		re_buy_resourse = (RelativeLayout) findViewById(R.id.relativelayout_more_personal_buy_resourse);
		re_vorcher_record = (RelativeLayout) findViewById(R.id.relativelayout_more_personal_vorcher_record);
		re_alter_password = (RelativeLayout) findViewById(R.id.relativelayout_more_personal_alter_password);
		re_alter_email = (RelativeLayout) findViewById(R.id.relativelayout_more_personal_alter_email);
		re_vorcher.setOnClickListener(new MorePersonalVorcher());
		re_cancel.setOnClickListener(new MorePersonalCancle());
		re_buy_resourse.setOnClickListener(new MorePersonalVorcher());
		re_vorcher_record.setOnClickListener(new MorePersonalVorcher());
		re_alter_password.setOnClickListener(new MorePersonalVorcher());
		re_alter_email.setOnClickListener(new MorePersonalVorcher());

	}
	
	class MorePersonalVorcher implements View.OnClickListener {

		public void onClick(View v) {
			if (!HttpUtil.isNetworkConnected(getApplicationContext())) {
				Toast.makeText(getApplicationContext(), "请检查网络连接", Toast.LENGTH_SHORT).show();
			} else {
				Intent intent = new Intent();
				// Every row given this listener matches one branch, so the intent always has a
				// target class when it is started.
				if (v.getId() == re_vorcher.getId()) {
					intent.setClass(PersonalInfomationActivity.this, VoucherCenterActivity.class);
				} else if (v.getId() == re_buy_resourse.getId()) {
					intent.setClass(PersonalInfomationActivity.this, AlreadyBuyRecourseActivity.class);
				} else if (v.getId() == re_vorcher_record.getId()) {
					intent.setClass(PersonalInfomationActivity.this, VoucherLogActivity.class);
				} else if (v.getId() == re_alter_password.getId()) {
					intent.setClass(PersonalInfomationActivity.this, AlterPasswordActivity.class);
				} else if (v.getId() == re_alter_email.getId()) {
					intent.setClass(PersonalInfomationActivity.this, AlterEmailActivity.class);
				}
					startActivity(intent);

			}

		}

	}
	
	protected void onRestart() {
		
		// onResume runs after onRestart and sets the same text again, so this only updates the
		// balance earlier on the way back.
		balance = user.getBalance();
		tv_balance.setText(StringHandle.getPrice(balance)+"元");
		super.onRestart();
	}

	/**
	 * Handles the back icon only; other views passed here are ignored.
	 */
	public void onClick(View v) {

		if (v.getId() == R.id.imageView_more_personal_info_back_icon) {

			finish();

		}
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean flag = false;

		if (keyCode == KeyEvent.KEYCODE_BACK) {

			finish();
			flag = true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}

		return flag;

	}
	
	class MorePersonalCancle implements View.OnClickListener {

		public void onClick(View v) {

			if (v.getId() == re_cancel.getId()) {

				new AlertDialog.Builder(PersonalInfomationActivity.this).setTitle("注销").setMessage("确定要注销吗？")
						.setNegativeButton("取消", new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {

							}

						}).setPositiveButton("确定", new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int whichButton) {

								// commit() writes the cleared login flag and saved credentials
								// synchronously, before the screen changes.
								SharedPreferences.Editor editor = sp.edit();
								editor.putInt("isRegister", 0);
								editor.putString("check_save_password", null);
								editor.putString("check_save_username", null);
								editor.commit();
								
								// The binder is taken from the session and cast with no null
								// check, and the login is cancelled before the server is told.
								HttpService.HttpBinder binder = (HttpService.HttpBinder) TorneniaSession.getSession().get("http_binder");
								binder.cancelLogin();
								try {
									// The server logout call is made only when a connection
									// exists; its failures are printed, and the local logout and
									// navigation go ahead anyway.
									if (HttpUtil.isNetworkConnected(PersonalInfomationActivity.this)) {
										
										UsersDao.queryCancleLogOut();
										
									}
								} catch (JSONException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}
								Intent intent = new Intent();
								intent.setClass(PersonalInfomationActivity.this, RegisterEnterActivity.class);
								Bundle bundle = new Bundle();
								// RegisterEnterActivity receives isfinish as 0, and this screen
								// closes right after starting it.
								bundle.putInt("isfinish", 0);
								intent.putExtras(bundle);
								startActivity(intent);
								finish();
							}

						}).show();
			}

		}

	}
	
	protected void onResume() {
		
		// The balance is read from the Users object held since construction, so it shows whatever
		// other screens have written into that object.
		balance = user.getBalance();
		tv_balance.setText(StringHandle.getPrice(balance)+"元");
		TorneniaSession.getSession().put("current_context", this);
		super.onResume();
	}

}
