/*
 * Sends a password-recovery request for the email typed by the user. onMyClick hides the keyboard,
 * then either closes the screen or, if the network is up, passes the typed email to
 * retrievePassword, which turns the server's flag into a toast and closes the screen on success.
 */
package tornenia.edu.more.function;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import java.io.IOException;

import org.json.JSONObject;

import tornenia.edu.client.dao.HttpUtil;
import tornenia.edu.client.dao.UsersDao;
import tornenia.edu.client.dao.TorneniaSession;
import tornenia.edu.main.face.R;

public class PasswordRetrieve extends Activity {
	
	
	EditText editText;
	
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.more_retrieve_password);
	    editText=(EditText) findViewById(R.id.editText_more_retrieve_password_before); 
	    
	        
	}
	
	public void onMyClick(View v) throws Exception {
		
    	// The keyboard is hidden before the branch, so this happens for every click routed here.
    	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(),0);
        
		if(v.getId()==R.id.imageView_more_retrieve_password_back_icon){
			finish();
		}else if(v.getId()==R.id.button_more_retrieve_password_send){
		
			if(!HttpUtil.isNetworkConnected(this)){
				Toast.makeText(this, "请检查网络连接", Toast.LENGTH_SHORT).show();
			}else{
				// The text is sent exactly as typed, with no check here for an empty or badly
				// formed address.
				String email=editText.getText().toString();
				retrievePassword(email);
			}
		}else if(v.getId()==R.id.button_more_retrieve_password_back){
			finish();
		}
				
	}
	
	public void retrievePassword(String email)throws Exception{
		// The request is made on the calling thread, which here is the UI thread. A null result, or
		// a request that fails, is reported as a network failure.
		JSONObject json = null;
		try {
			json = UsersDao.queryRetrievePassword(email);
		} catch (IOException e) {
			e.printStackTrace();
		}
		if(json==null){
			Toast.makeText(this, "您的网络太不给力了，请先检查网络再试……", Toast.LENGTH_SHORT).show();
		}else{
			// getInt throws JSONException when flag is missing, and that exception leaves through
			// the throws clause. A flag other than 0, 1 or 2 shows nothing and the screen stays
			// open.
			int flag = json.getInt("flag");
			if(flag==0){
				Toast.makeText(this, "该邮箱未注册", Toast.LENGTH_SHORT).show();
			}else if (flag==1) {
				Toast.makeText(this, "服务器繁忙", Toast.LENGTH_SHORT).show();
			}else if (flag==2) {
				Toast.makeText(this, "密码已发到邮箱", Toast.LENGTH_SHORT).show();
				finish();
			}
		}
	}
	
	protected void onResume() {
		// Registers this screen as current_context in the session whenever it resumes.
		TorneniaSession.getSession().put("current_context", this);
		super.onResume();
	}
}
