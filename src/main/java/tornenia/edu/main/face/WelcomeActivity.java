/*
 * Runs as the entry screen. onCreate installs the crash handler and then checks the connection.
 * When connected, it calls the handler's sendPreviousReportsToServer and prints device details;
 * when offline, it shows a panel whose three buttons are wired to OnClick. onStart then calls
 * interfaceJump, which, while connected, schedules a Timer task that finishes this screen and
 * opens MainActivity with the extra "homepage". The timer field is shared, so a later
 * interfaceJump call, such as the refresh button's, replaces a pending jump instead of adding a
 * second one.
 */
package tornenia.edu.main.face;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

import tornenia.edu.client.dao.HttpUtil;
import tornenia.edu.client.dao.UtilDao;
import tornenia.edu.client.exception.CrashHandler;

public class WelcomeActivity extends Activity {
	DownloadManage downloadManage;
	Button button_download;
	Button button_network;
	Button button_refresh;
	RelativeLayout reLayout;
	LinearLayout linlay;
	String message;
	private DisplayMetrics dm;
	private int screenwidth;
	private int screenheight;
	static boolean flag = false;
	Timer timer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_welcome);

		button_download = (Button) findViewById(R.id.button_main_welcome_download);
		button_network = (Button) findViewById(R.id.button_main_welcome_network);
		button_refresh = (Button) findViewById(R.id.button_main_welcome_flush);
		linlay = (LinearLayout) findViewById(R.id.linlay_main_welcome);
		reLayout = (RelativeLayout) findViewById(R.id.relativelayout_welcome);
		message = this.getResources().getString(R.string.message);

		linlay.setVisibility(View.GONE);
		// The crash handler is initialised with the application context before the network check,
		// so both branches run with it in place.
		CrashHandler.getInstance().init(getApplicationContext());

		// 如果连接网络，输出设备信息
		if (HttpUtil.isNetworkConnected(this)) {
			CrashHandler.getInstance().sendPreviousReportsToServer();
			// Only runs while connected; it reads device details and prints the version, model,
			// resolution and IP to standard output, never the device, phone or Android ids.
			TelephonyManager tm = (TelephonyManager) this
					.getSystemService(TELEPHONY_SERVICE);
			// 获取IMEI号
			String IMEI = tm.getDeviceId();
			// 获取手机号
			String phonenum = tm.getLine1Number();
			// 获取软件版本
			String version = UtilDao.getAppVersionName(WelcomeActivity.this);
			System.out.println("软件版本号:" + version);
			// 获取手机型号
			String modeltype = Build.MODEL;
			System.out.println("手机型号:" + modeltype);
			// 获取ANDROID_ID
			String androidId = Settings.Secure.getString(getContentResolver(),
					Settings.Secure.ANDROID_ID);
			dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			screenwidth = dm.widthPixels;
			screenheight = dm.heightPixels;
			System.out.println("屏幕分辨率" + screenwidth + "*" + screenheight);

			WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			// 获取当前wifi下的ip
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			int ipAddress = wifiInfo.getIpAddress();

			String ip = intToIp(ipAddress);
			System.out.println("IP地址：" + ip);
		} else if (!HttpUtil.isNetworkConnected(this)) {
			// Listeners are attached only in this branch, so the download, network and refresh
			// buttons react only when the screen was created offline; otherwise their panel stays
			// hidden.
			linlay.setVisibility(View.VISIBLE);
			reLayout.setBackgroundResource(R.drawable.welcome_no_network);
			button_download.setOnClickListener(new OnClick());
			button_network.setOnClickListener(new OnClick());
			button_refresh.setOnClickListener(new OnClick());
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
		// onStart runs again when the user returns from the wireless settings screen opened by the
		// network button, so the connection is re-checked there; if it is now up, the jump is
		// scheduled with the 2000 ms delay, since 2 is not 1.
		interfaceJump(2);
	}

	// 网络正常时跳转到主界面，flag为1时立即跳转，否则延时2秒
	public void interfaceJump(int flag) {
		// The parameter shadows the static flag field. Only the value 1 gives an immediate jump;
		// any other value, such as 2 from onStart, waits 2000 ms. When offline only a toast is
		// shown and no timer is touched.
		if (!HttpUtil.isNetworkConnected(this)) {
			Toast.makeText(this, "请检查网络", Toast.LENGTH_SHORT).show();
		} else if (HttpUtil.isNetworkConnected(this)) {
			// The task runs on the Timer thread rather than the UI thread. A new call cancels the
			// jump an earlier call scheduled, and the task cancels its Timer, ending its thread.
			if (timer != null)
				timer.cancel();
			timer = new Timer();
			TimerTask task = new TimerTask() {

				@Override
				public void run() {
					Intent intent = new Intent();
					intent.setClass(WelcomeActivity.this, MainActivity.class);
					intent.putExtra("MainActivity", "homepage");
					WelcomeActivity.this.finish();
					WelcomeActivity.this.startActivity(intent);
					timer.cancel();
				}
			};
			timer.schedule(task, flag == 1 ? 0 : 2000);
		}
	}

	class OnClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Download opens MainActivity with the extra "download" even without a connection. The
			// network button leaves this screen open, and onStart re-checks on return. Refresh
			// retries the jump at once.
			if (v.getId() == R.id.button_main_welcome_download) {
				Intent intent = new Intent();
				intent.setClass(WelcomeActivity.this, MainActivity.class);
				intent.putExtra("MainActivity", "download");
				WelcomeActivity.this.startActivity(intent);
				WelcomeActivity.this.finish();
			} else if (v.getId() == R.id.button_main_welcome_network) {
				Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
				WelcomeActivity.this.startActivity(intent);
			} else if (v.getId() == R.id.button_main_welcome_flush) {
				Toast.makeText(WelcomeActivity.this, "正在刷新", Toast.LENGTH_SHORT)
						.show();
				interfaceJump(1);
			}
		}
	}

	// 返回键的方法
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back ends the whole process rather than just this activity.
			System.exit(0);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Takes the lowest byte first: 0x0101A8C0 gives C0=192, A8=168, 01=1, 01=1, so the result is
	 * 192.168.1.1.
	 */
	public String intToIp(int i) {

		return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF)
				+ "." + ((i >> 24) & 0xFF);
	}

}
