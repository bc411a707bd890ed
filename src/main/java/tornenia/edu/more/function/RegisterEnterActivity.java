/*
 * Login screen: on creation it prefills credentials saved earlier, and it warns about logging out
 * when a registered session user exists and the isRegister preference is 1. A login runs
 * UsersDao.queryRegisterEnter inside an AsyncTask. On flag 2 the reply goes to
 * Users.parseObjJsonEnter, the credentials are saved or cleared according to the checkbox,
 * isRegister is set to 1, and the screen closes, first opening PersonalInfomationActivity when
 * isfinish is 0. Other buttons switch to RegisterActivity (always with isfinish 0) or open
 * PasswordRetrieve.
 */
package tornenia.edu.more.function;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import tornenia.edu.client.dao.HttpUtil;
import tornenia.edu.client.dao.UsersDao;
import tornenia.edu.client.dao.TorneniaSession;
import tornenia.edu.client.po.Users;
import tornenia.edu.main.face.R;

public class RegisterEnterActivity extends Activity {
	EditText editText_password, editText_username;
	String password, username;
	CheckBox checkBox;
	/**
	 * isfinish defaults to 0, which sends a successful login on to the personal information
	 * screen.
	 */
	int isfinish = 0, flag;
	SharedPreferences sp;
	String message;
	Float balance;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_register_entre);
		editText_password = (EditText) findViewById(R.id.editText_more_register_enter_password);
		editText_username = (EditText) findViewById(R.id.editText_more_register_enter_username);
		checkBox = (CheckBox) findViewById(R.id.checkBox_save_password);
		checkBox.setChecked(true);
		// The message resource is read once here and sent with every login request.
		message = getResources().getString(R.string.message);
		// getIntExtra with a default means a missing extra also gives 0.
		isfinish = this.getIntent().getIntExtra("isfinish", 0);
		sp = PreferenceManager.getDefaultSharedPreferences(this);
		// show() on the dialog returns at once, so checkSavePassword still prefills the fields.
		// Pressing confirm in the dialog later blanks them again.
		isRegister();
		
		checkSavePassword();
	}

	/**
	 * The dialog appears only when all three hold: a session user exists, it is marked registered,
	 * and the preference flag is 1. Cancel closes the screen. Confirm clears the form and resets
	 * the flag to 0, but it leaves the session user and the saved credential keys untouched.
	 */
	public void isRegister() {
		int isRegister = sp.getInt("isRegister", 0);
		Users user = (Users) TorneniaSession.getSession().get("user");
		if (user != null && user.isRegister() == true && isRegister == 1) {
			new AlertDialog.Builder(RegisterEnterActivity.this)
					.setTitle("已有帐号登陆，继续登陆将注销已登录帐号")
					.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							RegisterEnterActivity.this.finish();
						}
					})
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							editText_password.setText(null);
							editText_username.setText(null);
							checkBox.setChecked(true);
							Editor editor = sp.edit();
							editor.putInt("isRegister", 0);
							editor.commit();
						}
					}).show();
		}
	}
	/**
	 * The fields are filled only when both keys have values; one saved value alone fills nothing.
	 */
	public void checkSavePassword() {
		String password = sp.getString("check_save_password", null);
		String username = sp.getString("check_save_username", null);
		if (password != null && username != null) {
			editText_password.setText(password);
			editText_username.setText(username);
		}
	}

	public void onMyClick(View v) throws Exception {
		/**
         * 隐藏软键盘
         */
        InputMethodManager imm = (InputMethodManager) this
                .getSystemService(Context.INPUT_METHOD_SERVICE);//获取输入法管理实例
        imm.hideSoftInputFromWindow(editText_password.getWindowToken(), 0); // 隐藏软键盘

		// The intent is used only by the register and password-retrieve branches.
		Intent intent = new Intent();
		if (v.getId() == R.id.imageView_more_register_entre_back_icon) {
			finish();
		} else if (v.getId() == R.id.button_more_register_enter_yes) {// 登陆

			if (!HttpUtil.isNetworkConnected(this)) {
				Toast.makeText(this, "请检查网络连接", Toast.LENGTH_SHORT).show();
			} else {

				password = editText_password.getText().toString();
				username = editText_username.getText().toString();
				isCanRegisterEnter(message, username, password);
			}
		} else if (v.getId() == R.id.button_more_register_enter_register) {// 注册
			// Finishing first keeps this login screen from staying under the registration screen.
			// RegisterActivity gets isfinish 0 whatever value this screen was started with.
			this.finish();
			intent.setClass(this, RegisterActivity.class);
			Bundle bundles = new Bundle();
			bundles.putInt("isfinish", 0);
			intent.putExtras(bundles);
			this.startActivity(intent);
		} else if (v.getId() == R.id.button_more_register_enter_password_retrieve) {// 帐号密码找回
			intent.setClass(this, PasswordRetrieve.class);
			this.startActivity(intent);
		}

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

	/**
	 * The request runs in doInBackground and writes the task's json field, which onPostExecute
	 * then reads on the UI thread. Any exception is only printed, so a failed request leaves json
	 * null and shows the network message.
	 */
	public void isCanRegisterEnter(final String message,
			final String username, final String password) throws Exception {
		new AsyncTask<Object, Object, Object>() {
			Toast toast;
			JSONObject json = null;

			// This progress toast is cancelled in onPostExecute once the request ends.
			protected void onPreExecute() {
				toast = Toast.makeText(RegisterEnterActivity.this, "正在提交数据，请稍等……",
						Toast.LENGTH_SHORT);
				toast.show();
				super.onPreExecute();
			}

			@Override
			protected Object doInBackground(Object... params) {

				try {
					json = UsersDao.queryRegisterEnter(message, username,
							password);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Object result) {
				if (json == null) {
					Toast.makeText(RegisterEnterActivity.this, "您的网络太不给力了，请检查后再试！",
							Toast.LENGTH_SHORT).show();
				} else {
					try {
						// Flag 0 means unknown user, 1 means wrong password and 2 means success.
						// Any other value shows nothing apart from cancelling the progress toast.
						int flag = json.getInt("flag");
						if (flag == 0) {
							Toast.makeText(RegisterEnterActivity.this,
									"用户名不存在", Toast.LENGTH_SHORT).show();

						} else if (flag == 1) {
							Toast.makeText(RegisterEnterActivity.this,
									"用户名或密码错误", Toast.LENGTH_SHORT).show();

						} else if (flag == 2) {
							Users.parseObjJsonEnter(json);
							Editor editor = sp.edit();
							// The else-if branch covers exactly the unchecked case. Storing null
							// through putString removes the key, so checkSavePassword will find
							// nothing next time.
							if (checkBox.isChecked()) {
								editor.putString("check_save_password",
										password);
								editor.putString("check_save_username",
										username);
							} else if (!checkBox.isChecked()) {
								editor.putString("check_save_password", null);
								editor.putString("check_save_username", null);
							}
							editor.putInt("isRegister", 1);
							editor.commit();
							// This is the same rule as in RegisterActivity: isfinish 0 continues
							// to personal information, and the screen closes in either case.
							if (isfinish == 0) {
								Intent intent = new Intent();
								intent.setClass(RegisterEnterActivity.this,
										PersonalInfomationActivity.class);
								RegisterEnterActivity.this.startActivity(intent);
							}
							RegisterEnterActivity.this.finish();
							Toast.makeText(RegisterEnterActivity.this, "登录成功",
									Toast.LENGTH_SHORT).show();

						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// The progress toast is cancelled for every outcome, including a reply whose flag
				// cannot be read.
				if (toast != null) {
					toast.cancel();
				}
				super.onPostExecute(result);
			}

		}.execute();
	}

	@Override
	protected void onResume() {
		// Each return to the foreground makes this activity the session's current context.
		TorneniaSession.getSession().put("current_context", this);
		super.onResume();

	}

}
