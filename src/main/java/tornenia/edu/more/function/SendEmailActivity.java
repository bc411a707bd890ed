/*
 * Form for sending a text message with an email address to the server through
 * UsersDao.querySendEmail. Content must be 1 to 300 characters. When it passes, a success toast is
 * shown, the request starts on a new thread, and the activity finishes without waiting for the
 * request's result. The delete icon clears the address field, and two back controls close the
 * screen.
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

import org.json.JSONException;

import tornenia.edu.client.dao.HttpUtil;
import tornenia.edu.client.dao.UsersDao;
import tornenia.edu.client.dao.TorneniaSession;
import tornenia.edu.main.face.R;

public class SendEmailActivity extends Activity {
	EditText et_send_message, et_email_address;
	String content, message, email;
	int flag;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_send_email);
		et_send_message = (EditText) findViewById(R.id.editText_email_message);
		et_email_address = (EditText) findViewById(R.id.editText_send_email_address);

	}

	/**
	 * The soft keyboard is hidden on every click, before the view id is checked.
	 */
	public void onClick(View v) throws JSONException, IOException {

		/**
		 * 隐藏软键盘
		 */
		InputMethodManager imm = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);//获取输入法管理实例
		imm.hideSoftInputFromWindow(et_send_message.getWindowToken(), 0); // 隐藏软键盘

		if (v.getId() == R.id.button_send_email_yes) {
			if (!HttpUtil.isNetworkConnected(this)) {//判断网络不连接
				Toast.makeText(this, "请检查网络连接", Toast.LENGTH_SHORT).show();
			} else {
				System.out.println(et_send_message.getText());
				email = et_email_address.getText().toString();
				content = et_send_message.getText().toString();
				message = getResources().getString(R.string.message);
				// The length counts UTF-16 characters: 0 asks for content, 301 or more is
				// rejected, and for example 300 is sent. The email address itself is not checked
				// here.
				int sum = content.length();
				System.out.println(sum);
				if (sum == 0) {
					Toast.makeText(this, "请填写内容", Toast.LENGTH_SHORT).show();
				} else if (sum > 300) {
					Toast.makeText(this, "字数过多", Toast.LENGTH_SHORT).show();
				} else if (sum > 0 && sum <= 300) {
					// The success toast is shown before the request starts, whatever its outcome
					// turns out to be.
					Toast.makeText(this, "邮件发送成功", Toast.LENGTH_SHORT).show();
					sendEmail(email, content, message);
				}
			}
		} else if (v.getId() == R.id.imageView_send_email_delect) {  //清除输入框
			// Only the address field is cleared; the message text stays.
			et_email_address.setText(null);
			
			
		} else if ((v.getId() == R.id.button_send_email_back )|| (v.getId() == R.id.imageView_send_email_back_icon)) {  //返回
			this.finish();
		}
	}

	/**
	 * The request runs on a new thread while the activity finishes at once. Its result and any
	 * JSONException or IOException are only printed and never reach the UI.
	 */
	public void sendEmail(final String email, final String content,
			final String message) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					UsersDao.querySendEmail(email, content, message);
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
		this.finish();
	}

	@Override
	protected void onResume() {
		// Each return to the foreground makes this activity the session's current context.
		TorneniaSession.getSession().put("current_context", this);
		super.onResume();

	}

}
