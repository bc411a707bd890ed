/*
 * Registration screen: it takes a username, a password with its confirmation, and an email
 * address, checks them on the device, then sends them to the server through UsersDao.queryRegister
 * along with the device's line number. Only flag 3 in the reply counts as success. In that case it
 * stores the credentials and an isRegister marker of 1 in the default SharedPreferences, puts a
 * registered Users object into TorneniaSession under "user", and then either opens
 * PersonalInfomationActivity (when the isfinish extra is 0) or just closes. onResume publishes the
 * activity in the session as "current_context".
 */
package tornenia.edu.more.function;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import tornenia.edu.client.dao.HttpUtil;
import tornenia.edu.client.dao.UsersDao;
import tornenia.edu.client.dao.TorneniaSession;
import tornenia.edu.client.po.Users;
import tornenia.edu.main.face.R;

public class RegisterActivity extends Activity {
	EditText ed_name, ed_pass, ed_passagain, ed_email;
	String username, password, passwordagain, email, message;
	/**
	 * isfinish is copied from the launching intent: 0 means go on to the personal information
	 * screen after registering; any other value only closes this screen.
	 */
	int flag, isRegister, isfinish;
	SharedPreferences sp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_register);
		ed_name = (EditText) findViewById(R.id.editText_register_username);
		ed_pass = (EditText) findViewById(R.id.editText_register_password);
		ed_passagain = (EditText) findViewById(R.id.editText_register_password_again);
		ed_email = (EditText) findViewById(R.id.editText_register_email);
		// This reads through getExtras(), so the launching intent must carry an extras bundle.
		// RegisterEnterActivity always supplies one, with isfinish set to 0.
		isfinish = this.getIntent().getExtras().getInt("isfinish");
		sp = PreferenceManager.getDefaultSharedPreferences(this);

	}

	/**
	 * One handler serves the back icon, the back button and the confirm button, and the soft
	 * keyboard is hidden on every click before the view id is checked.
	 */
	public void onMyClick(View v) throws JSONException, IOException {
		/**
		 * 隐藏软键盘
		 */
		InputMethodManager imm = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);//获取输入法管理实例
		imm.hideSoftInputFromWindow(ed_name.getWindowToken(), 0); // 隐藏软键盘

		if ((v.getId() == R.id.imageView_more_register_back_icon)
				|| (v.getId() == R.id.button_register_back)) {
			finish();
		} else if (v.getId() == R.id.button_register_yes) {
			if (!HttpUtil.isNetworkConnected(this)) {
				Toast.makeText(this, "请检查网络连接", Toast.LENGTH_SHORT).show();
			} else {
				message = getResources().getString(R.string.message);
				password = ed_pass.getText().toString();
				passwordagain = ed_passagain.getText().toString();
				username = ed_name.getText().toString();
				email = ed_email.getText().toString();
				// The checks run in order and only the first failure is reported. For example, a
				// 3-character username shows the username error even if the passwords also differ.
				// Lengths count characters, and 4 to 20 inclusive pass for both the username and
				// the password.
				if (username.length() < 4 || username.length() > 20) {
					Toast.makeText(this, "用户名格式不正确", Toast.LENGTH_SHORT).show();
				} else if (password.length() < 4 || password.length() > 20) {
					Toast.makeText(this, "密码格式不正确", Toast.LENGTH_SHORT).show();
				} else if (!password.equals(passwordagain)) {
					Toast.makeText(this, "两次密码不一致", Toast.LENGTH_SHORT).show();
				} else if (!UsersDao.testEmail(email)) {
					Toast.makeText(this, "邮箱格式不正确", Toast.LENGTH_SHORT).show();
				} else {
					isCanRegister(username, password, email, message);
				}
			}

		}
	}

	/**
	 * Runs the server query synchronously on the calling thread. A null reply is shown as a
	 * network problem. Flags 0, 1 and 2 mean name taken, email taken and server busy. Any other
	 * flag leaves the screen as it is with no message, and a reply without "flag" throws
	 * JSONException to the caller.
	 */
	public void isCanRegister(String username, String password, String email,
			String message) throws JSONException, IOException {
		JSONObject json = null;
		TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE); 
		// getLine1Number may return null or an empty string on devices that don't expose the
		// number; it is passed to the server unchanged.
		String phone = tm.getLine1Number();
		System.out.println("手机号:"+phone);
		json = UsersDao.queryRegister(username, password, email, message,phone);
		if (json == null) {
			Toast.makeText(this, "您的网络太不给力了，请检查后再试。", Toast.LENGTH_SHORT).show();
		} else {
			flag = json.getInt("flag");
			if (flag == 0) {
				Toast.makeText(this, "用户名存在", Toast.LENGTH_SHORT).show();
			} else if (flag == 1) {
				Toast.makeText(this, "邮箱已被注册", Toast.LENGTH_SHORT).show();
			} else if (flag == 2) {
				Toast.makeText(this, "服务器繁忙", Toast.LENGTH_SHORT).show();
			} else if (flag == 3) {
				Toast.makeText(this, "注册成功", Toast.LENGTH_SHORT).show();
				isRegister = sp.getInt("isRegister", 0);
				// RegisterEnterActivity.checkSavePassword prefills the login form from these two
				// keys, and its isRegister check treats isRegister 1 as an existing login.
				Editor editor = sp.edit();
				editor.putInt("isRegister", 1);
				editor.putString("check_save_password", password);
				editor.putString("check_save_username", username);
				editor.commit();
				// The session user is built locally with a zero balance and register set to true,
				// so no separate login request is made after registering.
				Users users = new Users();
				users.setUsername(username);
				users.setEmail(email);
				users.setBalance((float) 0);
				users.setPassword(password);
				users.setRegister(true);
				TorneniaSession.getSession().put("user", users);
				// finish() runs in both cases, so with isfinish 0 the personal information screen
				// takes this screen's place instead of sitting above it.
				if (isfinish == 0) {
					Intent intent = new Intent();
					intent.setClass(this, PersonalInfomationActivity.class);
					Bundle bundle = new Bundle();
					bundle.putInt("isfinish", 0);
					intent.putExtras(bundle);
					this.startActivity(intent);
				}
				this.finish();

			}
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		boolean RTbool;
		// The back key closes the screen and consumes the event; every other key goes to the
		// default handling.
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
