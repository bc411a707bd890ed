/*
 * A screen for redeeming a phone top-up card: the user picks a carrier and a face value, enters
 * the card number, password and amount spent, and the card is submitted in the background. The
 * carrier spinner swaps the face-value adapter, updates balance and flag, and posts the select
 * runnable to preselect a default value. The face-value listener copies the chosen value into
 * balance and the cost field only once selectCount has passed 1. On a success reply the shared
 * Users object is credited and this screen and the session's voucher-center activity are closed.
 */
package tornenia.edu.more.function;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import tornenia.edu.client.dao.HttpUtil;
import tornenia.edu.client.dao.UsersDao;
import tornenia.edu.client.dao.TorneniaSession;
import tornenia.edu.client.po.Users;
import tornenia.edu.main.face.R;

/**
 * 充值卡
 */
public class VoucherPhoneCardActivity extends Activity {
	
	Spinner spinner_type; //运营商种类
	Spinner spinner_money; //面值种类
	EditText et_num; //充值卡号
	EditText et_password; //密码
	EditText et_cost; //实际花费金额
	Button button;
	ImageView imageView;
	String[] money_yi;
	String[] money_lian;
	String[] money_dian;
	ArrayAdapter<String> adapter_yi;
	ArrayAdapter<String> adapter_lian;
	ArrayAdapter<String> adapter_dian;
	/**
	 * Each list holds a copy of the matching string-array resource and backs one of the three
	 * face-value adapters.
	 */
	List<String> list_yi = new ArrayList<String>();
	List<String> list_lian = new ArrayList<String>();
	List<String> list_dian = new ArrayList<String>();
	
	int flag = 0; //0移动，1联通，2电信
	String balance = "10"; //面值
	String number = null; //充值卡号
	String password = null; //密码
	float cost = 0; //实际花费
	/**
	 * Amount spent in cents, derived from cost; e.g. an entry of 12.5 gives 1250.
	 */
	int money;
	
	int selectCount = 0; //记录selection被调用的次数
	int typeSelected = 0; //记录spinner_type被调用的次数
	
	Toast toast;
	Handler handler;
	
	/**
	 * Read once when the activity is constructed; a successful top-up adds the credited amount to
	 * this object's balance.
	 */
	Users user = (Users)TorneniaSession.getSession().get("user");
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_voucher_card);
		
		imageView = (ImageView)findViewById(R.id.imageView_voucher_card_back_icon);
		
		spinner_type = (Spinner)findViewById(R.id.spinner_voucher_card_name);
		spinner_money = (Spinner)findViewById(R.id.spinner_voucher_card_money);
		et_num = (EditText)findViewById(R.id.editText_voucher_card_num);
		et_password = (EditText)findViewById(R.id.editText_voucher_card_password);
		et_cost = (EditText)findViewById(R.id.editText_voucher_card_cost);
		
		button = (Button)findViewById(R.id.button_voucher_card);
		
		money_yi = getResources().getStringArray(R.array.money_yidong);
		money_lian = getResources().getStringArray(R.array.money_liantong);
		money_dian = getResources().getStringArray(R.array.money_dianxin);
		
		for(int i=0; i<money_yi.length; i++){
			list_yi.add(money_yi[i]);
		}
		for(int i=0; i<money_lian.length; i++){
			list_lian.add(money_lian[i]);
		}
		for(int i=0; i<money_dian.length; i++){
			list_dian.add(money_dian[i]);
		}
		
		adapter_yi = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list_yi);
		adapter_yi.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); //添加每个下拉的样式
		adapter_lian = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list_lian);
		adapter_lian.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		adapter_dian = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list_dian);
		adapter_dian.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		// The mobile adapter is set first, so select picks its entry even before the carrier
		// listener runs.
		spinner_money.setAdapter(adapter_yi);
		
		spinner_type.setOnItemSelectedListener(new onItemSelectedListenerType());
		spinner_money.setOnItemSelectedListener(new onItemSelectedListenerMoney());
		button.setOnClickListener(new onClickListenerButton());
		
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		handler = new Handler();
		// Posted rather than run directly, so the selection happens after onCreate returns, once
		// the spinner has its adapter.
		handler.post(select); //选中默认面值，参考onItemSelectedListenerType
	   
		// balance still holds "10" until a spinner listener replaces it, so the upper range check
		// uses that value until then.
		et_cost.setText("50");
	}

	/**
	 * 显示短时提示信息
	 */
	public void show(String string) {
		// Cancelling the previous toast lets a new message replace it immediately instead of
		// waiting in the queue.
		if (toast != null) {
			toast.cancel();
		}
		toast = Toast.makeText(this, string, Toast.LENGTH_SHORT);
		toast.show();
	}
	
	/**
	 * 提交查询
	 *
	 */
	public class onClickListenerButton implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			// The keyboard is hidden before reading the fields, so the toast or result dialog is
			// not covered.
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE); 
			imm.hideSoftInputFromWindow(et_num.getWindowToken(), 0);// 隐藏输入法 
			
			number = et_num.getText().toString();
			password = et_password.getText().toString();
			
			if(!number.equals("")&&!password.equals("")&&!et_cost.getText().toString().equals("")){
				if(!et_cost.getText().toString().equals("")){
					cost  = Float.parseFloat(et_cost.getText().toString()); //花费
					// The cast truncates toward zero, so any fraction of a cent is dropped; e.g.
					// 0.005 gives 0 and fails the range check.
					money = (int) (cost*100); //分
					// With balance "50" the limit is 5000 cents, so a cost from 0.01 up to 50
					// passes and 0 or 50.01 is rejected.
					if(money > 0&&money<=(Integer.parseInt(balance)*100)){ //金额范围,0---面值
						cost  = Float.parseFloat(et_cost.getText().toString()); //花费
						money = (int) (cost*100); //分
						new AsyncTask<Object, Object, Object>(){

							JSONObject json;
							
							@Override
							protected void onPreExecute() {
								show("正在提交数据，请稍等……");
								super.onPreExecute();
							}

							@Override
							protected Object doInBackground(Object... params) {
								try {
									if (HttpUtil.isNetworkConnected(VoucherPhoneCardActivity.this)) {
										// Up to three attempts, stopping at the first non-null
										// reply; an exception leaves the loop at once because the
										// catch is outside it.
										for (int i = 0; i < 3; i++) {
											json = UsersDao.queryVoucherCard(flag, number, password, balance, money);
											if (json != null) {
												break;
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
								// Connectivity is checked again here, so a lost connection is
								// reported even if a reply arrived.
								if (!HttpUtil.isNetworkConnected(VoucherPhoneCardActivity.this)) {
									show("请检查网络连接");
								} else {
									if (json != null) {
										try {
											// flag 0 and 1 only display the server message; 2 is
											// the success case, and any other value shows nothing.
											int flagjson = json.getInt("flag");
											double voucher_money = json.getDouble("balance");//充值金额
											String infomation = json.getString("message");
											if (flagjson==0) {
												show(infomation);
											} else if(flagjson==1){
												show(infomation);
											} else if(flagjson==2){
												String str = "充值成功，充值金额为" + String.format("%.2f", voucher_money) + "元";
												// The credit uses the server's balance field, not
												// the cost entered here.
												user.setBalance(user.getBalance()+(float)voucher_money);//余额增加
												new AlertDialog.Builder(VoucherPhoneCardActivity.this).setTitle(str).setPositiveButton("确定", new DialogInterface.OnClickListener() { 
									                 @Override 
									                 public void onClick(DialogInterface dialog, int whichButton) { 
									                	 // Closes both this screen and the activity stored
									                	 // under VoucherCenterActivity in the session.
									                	 Activity act = (Activity)TorneniaSession.getSession().get("VoucherCenterActivity");
									                	 act.finish();
									                	 finish();
									                 } 
									             }).create().show(); 
											}
										} catch (JSONException e) {
											e.printStackTrace();
										}
									} else {
										show("网速不给力，请稍后再试……");
									}
								}
							}
							
						}.execute();
					}
					else{
						show("请输入正确的金额");
					}
				}
			}
			else{
				show("内容不可以为空");
			}
		}
	}
	
	/**
	 * 允许手机键盘上的返回键
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back finishes this screen directly and consumes the key.
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 当本Activity获得焦点的时候将此Activity设为当前Activity
	 */
	@Override
	protected void onResume() {
		// Other parts of the program can fetch the screen in front from the session under
		// current_context.
		TorneniaSession.getSession().put("current_context", this);
		super.onResume();
	}
	
	/**
	 * 选择运营商
	 *
	 */
	public class onItemSelectedListenerType implements AdapterView.OnItemSelectedListener{

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// The name is only printed to standard output; selection is driven by position.
			String name = (String) spinner_type.getItemAtPosition(position);
			System.out.println(name);
			if(position == 0){
				// Positions 0, 1 and 2 match the values of flag; any other position keeps the
				// current adapter.
				spinner_money.setAdapter(adapter_yi);
			}
			else if(position == 1){
				spinner_money.setAdapter(adapter_lian);
			}
			else if(position == 2){
				spinner_money.setAdapter(adapter_dian);
			}
			// After an adapter swap the default selection is reapplied through the same posted
			// runnable used at startup.
			handler.post(select);
			// Every carrier change resets the face value and cost to 50, regardless of which
			// default entry select picks.
			balance = "50";
			et_cost.setText(balance);
			flag = position;
			
			//减少selection 被调用的次数
			if(typeSelected==1){
				selectCount = 1;
			}
			typeSelected = 1;
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
		
	}
	
	/**
	 * 选中默认面值
	 */
	Runnable select = new Runnable() {
		
		@Override
		public void run() {
			// Compares by identity with the stored adapter: index 3 for the mobile list, index 2
			// for either other list.
			if(spinner_money.getAdapter().equals(adapter_yi)){
				spinner_money.setSelection(3); //移动
			}
			else{
				spinner_money.setSelection(2);
			}
		}
	};
	
	/**
	 * 选择面值
	 *
	 */
	public class onItemSelectedListenerMoney implements AdapterView.OnItemSelectedListener{

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// Events 0 and 1 only advance the counter; from the third event on, the chosen string
			// becomes balance and is copied into the cost field.
			if(selectCount>1){
				balance = (String) spinner_money.getItemAtPosition(position);
				System.out.println(balance);
				et_cost.setText(balance);
			}
			selectCount++;
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
		
	}

}
