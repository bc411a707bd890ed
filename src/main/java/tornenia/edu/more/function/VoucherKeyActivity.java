/*
 * Takes a voucher code typed by the user, checks it with the server on a background task, and
 * reports the result with toasts or a dialog. The click handler's AsyncTask reads the text and
 * hides the keyboard before it runs, queries up to three times in the background, and then maps
 * the reply's flag to a message. On success it adds the credited amount to the session user's
 * balance. Once the dialog is confirmed, it closes this screen and the voucher centre screen
 * stored in the session.
 */
package tornenia.edu.more.function;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import tornenia.edu.client.dao.HttpUtil;
import tornenia.edu.client.dao.UsersDao;
import tornenia.edu.client.dao.TorneniaSession;
import tornenia.edu.client.po.Users;
import tornenia.edu.main.face.R;

/**
 * 功能:接受充值码的输入,完成充值码的验证,查询账户余额
 */
public class VoucherKeyActivity extends Activity {
	
	EditText editText;
	Button button;
	String message;
	/**
	 * Read from the session once, when the activity object is built; the logout and balance
	 * updates below change this same object.
	 */
	Users user=(Users) TorneniaSession.getSession().get("user");
	ImageView imageView;
	Toast toast;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_voucher_key);
		
		//找控件
		editText=(EditText)findViewById(R.id.editText_vorcher_key);
		button=(Button)findViewById(R.id.button_voucher_key);
		
		imageView=(ImageView)findViewById(R.id.imageView_voucher_key_back_icon);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new AsyncTask<Object, Object, Object>() {
                 JSONObject json;
					@Override
					protected void onPreExecute() {
						show("正在提交数据，请稍等……");
						// Captured on the UI thread before doInBackground starts, so the
						// background query works from a plain string.
						message=editText.getText().toString();
						//让输入法关闭
						InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
							//得到InputMethodManager的实例
						imm.hideSoftInputFromWindow(editText.getWindowToken(),0);		
							//关闭键盘
						super.onPreExecute();
					}
					@Override
					protected Object doInBackground(Object... params) {
						try {
							if (HttpUtil.isNetworkConnected(VoucherKeyActivity.this)) {
								// A null reply counts as a failed attempt. For example, null,
								// null, then a reply stops the loop on the third call, while three
								// nulls leave json null; an exception ends the retries early.
								int repeatCount = 0;

								// 最多尝试3次
								while (repeatCount < 3) {
									json = UsersDao.queryVoucherKey(message);
									if (json != null ) { 
										break;
									} else {
										repeatCount = repeatCount + 1;
									}
								}

							} 
						} catch (Exception e) {
							e.printStackTrace();
						}
						return null;
					}
			                                              

					@Override
					protected void onPostExecute(Object result) {
						// Connectivity is checked again here, so going offline during the request
						// shows the network message even if a reply arrived.
						if (!HttpUtil.isNetworkConnected(VoucherKeyActivity.this)) {
							show("请检查网络连接");
						} else {
							try {
								if (json == null) {
									show("网速不给力，请稍后再试……");
								} else {
									// Flag 0 means the session expired, 1 that the user already
									// redeemed a code, 2 that the code is unknown or spent, and 3
									// success; any other value shows nothing.
									int flag = json.getInt("flag");//正常为3
									if (flag == 0) {
										user.setRegister(false);
										show("您已掉线,请从新登陆");	
									} else if (flag==1) {
										show("您已经使用过激活码了");
									} else if(flag==2){
										show("该激活码不存在或已经被使用过");
									}else if(flag==3){
										double balance= json.getDouble("balance");
										String voucherkey="激活成功，充值金额为"+String.format("%.2f",(balance))+"元";
										//更新用户信息
										user.setBalance((user.getBalance()+(float)balance));
										AlertDialog.Builder builder = new AlertDialog.Builder(VoucherKeyActivity.this);
										builder.setTitle(voucherkey).setPositiveButton("确定",
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int whichButton) {
													//关闭充值中心页面和本页面
													Activity netHall=(Activity)TorneniaSession.getSession().get("VoucherCenterActivity");
													netHall.finish();
													VoucherKeyActivity.this.finish();
												}}).create().show();
									}
								}
								
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				}.execute();
			}
		});
		
		//返回按钮的监听
		imageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				VoucherKeyActivity.this.finish();
			}
		});
	}
	/**
	 * 显示提示消息
	 * @param message
	 */
	public void show(String message){
		//如果toast消息未取消，则取消
		if(toast!=null){
			toast.cancel();
		}
		
		toast=Toast.makeText(VoucherKeyActivity.this,message, Toast.LENGTH_SHORT);
		toast.show();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean b=true;
		// Back finishes the screen and returns true so the key is consumed; other keys get the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			//finish()关闭界面
			finish();
		}else{
			b = super.onKeyDown(keyCode, event);
		}
		return b;
	}
	@Override
    protected void onResume() {
    	TorneniaSession.getSession().put("current_context",this);
    	super.onResume();
    }
}
