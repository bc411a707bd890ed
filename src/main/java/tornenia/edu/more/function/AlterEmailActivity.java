/*
 * Changes the account email. onCreate shows the current address from the session's "user", and
 * onMyClick checks the network, password length and email format. isCanAlterEmail then sends the
 * request in an AsyncTask and reports the server's flag as a toast. On success the user object
 * gets the new email and the screen closes.
 */
package tornenia.edu.more.function;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import tornenia.edu.client.dao.HttpUtil;
import tornenia.edu.client.dao.UsersDao;
import tornenia.edu.client.dao.TorneniaSession;
import tornenia.edu.client.po.Users;
import tornenia.edu.main.face.R;

/**
 * 修改邮箱
 */
public class AlterEmailActivity extends Activity {
	EditText ed_password,ed_newemail;
	String password,newemail;
	TextView old_email;
	Users user;
	TorneniaSession session = TorneniaSession.getSession();
	
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_alter_email);
		
		ed_password = (EditText)findViewById(R.id.editText_more_alter_email_password);
		ed_newemail = (EditText)findViewById(R.id.editText_more_alter_email_new);
		old_email = (TextView) findViewById(R.id.more_alter_email_now);
		
		// Without a "user" in the session, the old-email line keeps its layout text and user stays
		// null, which onPostExecute checks before updating.
		if(session.get("user")!=null){
			user = (Users)session.get("user");
			old_email.setText("（原邮箱："+user.getEmail()+"）");
			}
	}

	public void onMyClick(View v) throws IOException, Exception {
		// The keyboard is hidden for every click routed here, before the button is identified.
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);  
        imm.hideSoftInputFromWindow(ed_password.getWindowToken(), 0); //强制隐藏键盘

        if(v.getId()==R.id.button_more_alter_email_back||v.getId() == R.id.imageView_more_alter_email_back_icon){
			this.finish();
		}else if(v.getId() == R.id.button_more_alter_email_yes){
			if(!HttpUtil.isNetworkConnected(this)){
				Toast.makeText(this, "请检查网络连接", Toast.LENGTH_SHORT).show();
			}else{
			password = ed_password.getText().toString();
			newemail = ed_newemail.getText().toString();
			// Length bounds are inclusive: 4 to 20 characters pass, so "abc" (3) is rejected and a
			// 20-character password is accepted.
			if(password.length()<4||password.length()>20){
				Toast.makeText(this, "密码格式不正确", Toast.LENGTH_SHORT).show();
			}else if(!UsersDao.testEmail(newemail)){
				Toast.makeText(this, "邮箱格式不正确", Toast.LENGTH_SHORT).show();
			}else{
				int flag = 1;
				isCanAlterEmail(newemail, password, flag);
			}
			}
		}
	}
    //向服务器提交修改邮箱的请求
	public void isCanAlterEmail(final String newemail,final String password,final int flag) throws Exception, IOException{
		new AsyncTask<Object, Object, Object>(){
			Toast toast;
			JSONObject json  = null;
			@Override
			protected void onPreExecute() {
				toast = Toast.makeText(AlterEmailActivity.this, "正在提交修改信息，请稍等……", Toast.LENGTH_SHORT);
				toast.show();		
				super.onPreExecute();
			}
			
			@Override
			protected Object doInBackground(Object... params) {
				try {
					// Exceptions are only printed and leave json null, which onPostExecute reports
					// as a network problem.
					json = UsersDao.queryAlterPassword(password,newemail,flag);
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(Object result) {
				if(json == null){
					Toast.makeText(AlterEmailActivity.this, "请检查网络后，再次尝试", Toast.LENGTH_SHORT).show();
				}else{

					try {
						// Flags: 0 wrong password, 1 server busy, 2 success, 3 email already
						// registered; any other value shows no result toast.
						int flag = json.getInt("flag");
						if(flag == 0){
							Toast.makeText(AlterEmailActivity.this, "密码错误", Toast.LENGTH_SHORT).show();
						}else if(flag == 1){
							Toast.makeText(AlterEmailActivity.this, "服务器繁忙", Toast.LENGTH_SHORT).show();
						}else if(flag == 2){
							Toast.makeText(AlterEmailActivity.this, "修改成功", Toast.LENGTH_SHORT).show();
							// user is the object read from the session in onCreate, so it receives
							// the new email before this screen finishes.
							if(user!=null){
								user.setEmail(newemail);
							}
							AlterEmailActivity.this.finish();
						}else if(flag == 3){
							Toast.makeText(AlterEmailActivity.this, "该邮箱已被注册", Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// The "submitting" toast is cancelled on every outcome, including a null response.
				if(toast!=null){
				toast.cancel();
				}
				super.onPostExecute(result);
			}
			
		}.execute();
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
		
		// Puts this activity under "current_context" in the session on each resume.
		TorneniaSession.getSession().put("current_context",this);
		super.onResume();
	}
}
