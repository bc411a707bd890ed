/*
 * Lets the user change a password. onMyClick checks the three input fields on the UI thread, then
 * isCanAlterPassword sends the old and new passwords through UsersDao in a background AsyncTask
 * and reads an integer "flag" from the JSON reply. On success, the new password is written to the
 * default SharedPreferences under "check_save_password" and into the Users object stored in
 * TorneniaSession under "user", and then the screen closes.
 */
package tornenia.edu.more.function;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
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

public class AlterPasswordActivity extends Activity {
	/**原密码输入框*/
	EditText et_oldpass;
	/**原密码*/
	String oldpass;
	/**新密码输入框*/
	EditText et_newpass;
	/**修改的新密码*/
	String newpass;
	/**确认输入的密码输入框*/
	EditText et_passagain;
	/**确认输入的密码*/
	String passagain;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before the findViewById calls below, or they would find no views.
		setContentView(R.layout.more_alter_password);
		/*创建原密码输入框*/
		et_oldpass=(EditText)findViewById(R.id.editText_more_alter_password_before);
		/*创建新密码输入框*/
		et_newpass=(EditText)findViewById(R.id.editText_more_alter_password_new);
		/*创建确认密码输入框*/
		et_passagain=(EditText)findViewById(R.id.editText_more_alter_password_yes);
	}
	/**
	 * 输入法隐藏，点击事件
	 * @param v
	 * @throws IOException 抛出异常
	 * @throws Exception 
	 */
	public void onMyClick(View v) throws IOException, Exception{
		//通过getSystemService获取输入法管理器的对象imm
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		//输入框隐藏掉
		imm.hideSoftInputFromWindow(et_oldpass.getWindowToken(), 0);
		/*点击返回，关闭当前页面*/
		if(v.getId()==R.id.button_more_alter_password_back||v.getId()==R.id.imageView_more_alter_password_back_icon){
			// finish() does not return from this method, so the id check below still runs; it
			// cannot match, because the back ids differ from the confirm id.
			finish();
		}
			/*修改密码*/
			if(v.getId()==R.id.button_more_alter_password_yes){
				// The network is checked before any field is read, so an offline tap gives only
				// this message.
				if (!HttpUtil.isNetworkConnected(AlterPasswordActivity.this)) // 如果没有网络连接，提示用户需要网络连接
				{
					Toast.makeText(AlterPasswordActivity.this, "请检查网络连接",
							Toast.LENGTH_SHORT).show();
				} else {
					oldpass= et_oldpass.getText().toString();
					newpass=et_newpass.getText().toString();
					passagain= et_passagain.getText().toString();
					if (newpass ==null || passagain==null || oldpass==null)
					{
						Toast.makeText(AlterPasswordActivity.this, "密码不能为空",
								Toast.LENGTH_SHORT).show();
					} 
					else if(oldpass.length()<4
								||oldpass.length()>20 ){
							// Each of the three fields must be 4 to 20 characters long, inclusive,
							// and they are checked in order old, new, confirm; for example, a
							// 3-character old password stops here, whatever the other two fields
							// hold.
							Toast.makeText(AlterPasswordActivity.this, "密码格式不正确",Toast.LENGTH_SHORT).show();
					}else if(newpass.length()<4
								||newpass.length()>20){
							Toast.makeText(AlterPasswordActivity.this, "密码格式不正确",Toast.LENGTH_SHORT).show();
					}else if(passagain.length()<4
								||passagain.length()>20){
							Toast.makeText(AlterPasswordActivity.this, "密码格式不正确",Toast.LENGTH_SHORT).show();
					}
					else {
						// Sameness with the old password is tested before the confirmation match,
						// so old "abcd", new "abcd", confirm "abce" reports the same-password
						// message.
						if(oldpass.equals(newpass)){
							Toast.makeText(AlterPasswordActivity.this, "新密码与原密码相同",
									Toast.LENGTH_SHORT).show();
						}else if(!newpass.equals(passagain)){
							Toast.makeText(AlterPasswordActivity.this, "确认密码不一致",Toast.LENGTH_SHORT).show();
						}else{
						//初始化判断用的标识flag
						int flag=0;	
						// Both conditions are already known true here from the branches above, so
						// the request is sent with flag 0.
						if(newpass.equals(passagain)){
							if(!oldpass.equals(newpass)){
						//调用函数，是否能更改密码
						isCanAlterPassword(newpass,oldpass,flag);
							}
						}
					}
							
				}
				}
					
				
			}
	}
	
	/**
	 * 判断是否能够更改密码
	 * @param newpass 新密码
	 * @param oldpass 原密码
	 * @param flag 标识
	 * @throws IOException 抛出异常
	 * @throws Exception 
	 */
	public void isCanAlterPassword(final String newpass,final String oldpass,final int flag) throws Exception, IOException {
		// The reply travels from doInBackground to onPostExecute through the json field; the
		// returned result is always null.
		new AsyncTask<Object, Object, Object>() {
			/*定义toast对象*/
			private Toast toast;
			JSONObject json=null;
			/**
			 * 初始化，提示正在提交数据，请等待
			 */
			@Override
			protected void onPreExecute() {
				// The toast is kept in a field so that onPostExecute can cancel it once the reply
				// arrives.
				toast = Toast.makeText(AlterPasswordActivity.this, "正在提交数据，请稍等……",
						Toast.LENGTH_SHORT);
				toast.show();
				super.onPreExecute();
			}

			/**
			 * 后台访问服务器
			 */
			@Override
			protected Object doInBackground(Object... params) {
				try {
					//调用服务器方法，看是否能修改密码
				 json=UsersDao.queryAlterPassword(oldpass,newpass,flag);
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return null;
			}

			/**
			 * 访问服务器完毕
			 */
			protected void onPostExecute(Object result) {
				/*如果返回结果为空，提示请检查网络*/
				if(json==null){
					Toast.makeText(AlterPasswordActivity.this, "请检查网络后，再次尝试", Toast.LENGTH_SHORT).show();
				}else{
				try {
					// If "flag" is missing or not a number, getInt throws, and the catch below
					// shows nothing. Values other than 0, 1 or 2 also show no message and leave
					// the form open.
					int flag1=json.getInt("flag");
					/*如果服务器返回的flag为0，提示旧密码错误*/
				if(flag1==0){
					Toast.makeText(AlterPasswordActivity.this, "旧密码错误", Toast.LENGTH_SHORT).show();
					/*如果服务器返回的flag为1，提示服务器繁忙*/					
				}else if(flag1==1){
					Toast.makeText(AlterPasswordActivity.this, "服务器繁忙", Toast.LENGTH_SHORT).show();
				}else if(flag1==2){
					Toast.makeText(AlterPasswordActivity.this, "密码修改成功", Toast.LENGTH_SHORT).show();
					//获取首选项设置
					SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(AlterPasswordActivity.this);
					//获取编辑器
					SharedPreferences.Editor editor=sp.edit();
					//保存用户输入的密码
					editor.putString("check_save_password",newpass);
					//一定要提交
					editor.commit();
					// The session user may be absent; only an existing Users object gets the new
					// password.
					TorneniaSession sess = TorneniaSession
							.getSession();
					if(sess.get("user")!=null){
					Users u = (Users) sess.get("user");
					//保存用户在session的密码
					u.setPassword(newpass);
					}
					// The screen closes only on flag 2, so after an error the user can edit the
					// fields and try again.
					finish();
				}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				}
				// The progress toast is cancelled on every path, including the null and
				// parse-failure cases.
				if (toast != null)
					// 取消toast
					toast.cancel();
				super.onPostExecute(result);
			}
		}.execute();
	}
	
	/**
	 * 点击手机的返回健
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes at once and reports the key as handled, so the default back handling does
		// not also run.
		boolean handled=false;
		if(keyCode==KeyEvent.KEYCODE_BACK){
			finish();
			handled=true;
		}else{
			handled=super.onKeyDown(keyCode, event);
		}
		return handled;
	}
	
	/**
	 * 每次都从新保持当前上下文环境
	 */
	@Override
	protected void onResume() {
		// Other code can reach the foreground activity through the session key "current_context".
		TorneniaSession.getSession().put("current_context", this);
		super.onResume();
	}
}
