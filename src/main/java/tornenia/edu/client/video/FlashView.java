/*
 * Plays SWF files inside a WebView that loads a bundled asset page and drives it through
 * javascript: URLs, with play/pause, stop, volume and playback-progress controls sized from the
 * screen. When the Flash plugin is missing or outdated, showError or updateFlashPlayer replace the
 * WebView with an install panel. That panel either copies the plugin package out of assets or
 * downloads it in an AsyncTask, then opens the system installer. The install button's label also
 * acts as state: it decides what the next click does. One Handler runs two polling runnables, one
 * for playback progress and one for download progress, while a phone-state listener pauses and
 * mutes on an incoming call and restores both afterwards.
 */
package tornenia.edu.client.video;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import tornenia.edu.client.alipay.BaseHelper;
import tornenia.edu.client.dao.FileDownloadThread;
import tornenia.edu.client.dao.StringHandle;
import tornenia.edu.main.face.R;

public class FlashView extends RelativeLayout {

	/**
	 * Both constructors build the whole view at once, so the Context must be an Activity, because
	 * onCreate casts it to read the display size.
	 */
	public FlashView(Context context, AttributeSet attrs) {
		super(context, attrs);
		onCreate();
	}
	
	public FlashView(Context context) {
		super(context);
		onCreate();
	}

	private String app_name;//应用的名称
	private WebView flash_view;//播放控件
	private ImageButton stop, play;//停止与播放按钮
	private ProgressBar play_progress;
	private SeekBar sound_progress;
	private LinearLayout install;//安装布局
	private TextView install_text;
	private Button install_button;
	private Handler handler;// 定时，更新播放进度
	/**
	 * The player gets height minus bottom_height, which is the stop drawable's pixel height; for
	 * example, an 800-pixel display with a 60-pixel icon leaves 740 for the WebView.
	 */
	private int width, height, bottom_height;//可视界面宽度，高度，底部播放条高度
	/**
	 * Holds the music volume saved when a call rings; zero means there is nothing to restore, so a
	 * saved volume of 0 acts the same as none.
	 */
	private int sound;//播放时声音大小
	private boolean playing;//是否播放
	private AudioManager audioManager;//播放器声音管理类
	private TelephonyManager manager;//监听来电
	private MyPhoneStateListener phoneListener;
	private String flashPath;//播放文件路径
	private FileDownloadThread fdt;//文件下载类
	String apk;//插件名
	/**
	 * Set by showError and updateFlashPlayer; true means the package is copied from assets, false
	 * means it is downloaded.
	 */
	private boolean have_apk;//是否自带插件安装包

	@SuppressWarnings("deprecation")
	public void onCreate() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.flash_view, this);

		app_name = getResources().getString(R.string.app_name);
		// 设置宽度，高度，控件的宽度，高度适应于宽度和高度
		width = ((Activity) getContext()).getWindowManager().getDefaultDisplay().getWidth();
		height = ((Activity) getContext()).getWindowManager().getDefaultDisplay().getHeight();
		bottom_height = BitmapFactory.decodeResource(getResources(), R.drawable.stop).getHeight();
		
		// Build.VERSION.SDK is the string form of the API level, so it is parsed first; level 15
		// and above use the flash_player_4 package name, older devices use flash_player.
		if (Integer.parseInt(Build.VERSION.SDK)>=Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			apk = getResources().getString(R.string.flash_player_4);
		} else {
			apk = getResources().getString(R.string.flash_player);
		}
		
		play = (ImageButton) findViewById(R.id.flash_button_play_7495);
		play.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {// 播放
				if (!playing) {
					start();
				} else {// 暂停
					pause();
				}
			}
		});

		flash_view = (WebView) findViewById(R.id.flash_web_view_7488);
		flash_view.getSettings().setJavaScriptEnabled(true);
		flash_view.getSettings().setBuiltInZoomControls(true);
		flash_view.getSettings().setPluginState(WebSettings.PluginState.ON);
		flash_view.setWebChromeClient(new WebChromeClient());
		flash_view.getSettings().setAllowFileAccess(true);
		flash_view.getSettings().setPluginsEnabled(true);
		flash_view.getSettings().setSupportZoom(true);
		flash_view.getSettings().setAppCacheEnabled(true);
		// Page script can call consoleFlashProgress on the "CallJava" object to report playback
		// progress back to the progress bar.
		flash_view.addJavascriptInterface(new CallJava(), "CallJava");
		flash_view.getLayoutParams().height = height - bottom_height;

		// The asset page must define Pause, Play, loadSWF and showcount, because start, pause and
		// update_progress call them by name.
		flash_view.loadUrl("file:///android_asset/index.html");//加载播放文件

		play_progress = (ProgressBar) findViewById(R.id.flash_play_progress_7491);
		play_progress.getLayoutParams().width = width / 3;
		sound_progress = (SeekBar) findViewById(R.id.flash_sound_progress_7492);
		audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
		// The seek bar's range equals the music stream's range, so each progress value is a volume
		// step passed straight to setStreamVolume.
		sound_progress.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		sound_progress.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
		sound_progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser) {
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, -2);
				}
			}
		});

		stop = (ImageButton) findViewById(R.id.flash_button_stop_7494);
		stop.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {// 停止
				stop();
			}
		});

		handler = new Handler();
		
		manager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
		// The listener is kept in a field so stop() can unregister this same instance.
		manager.listen(phoneListener = new MyPhoneStateListener(), PhoneStateListener.LISTEN_CALL_STATE);//监听来电
		
		install = (LinearLayout) findViewById(R.id.flash_install_7496);
		install_text = (TextView) findViewById(R.id.flash_install_text_7497);
		install_button = (Button) findViewById(R.id.flash_install_button_7498);
	}
	
	/**
	 * Each tick calls showcount in the page and reschedules itself after 1000 ms; if a volume
	 * saved during a call differs from the current one, it is applied once and sound is reset to
	 * 0.
	 */
	Runnable update_progress = new Runnable(){//更新播放进度
		@Override
		public void run() {
			flash_view.loadUrl("javascript:showcount()");
			handler.postDelayed(update_progress, 1000);
			if (sound!=0&&sound!=audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)) {
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, sound, -2);
				sound = 0;
			}
		}
	};
	
	/**
	 * Repeats every 500 ms while a download is active, showing sizes and a percentage; for
	 * example, 2,500,000 of 10,000,000 bytes gives 2500000*100/10000000 = 25, with the 100L
	 * literal forcing long arithmetic. Once the download finishes or stops, it removes itself.
	 */
	Runnable update = new Runnable(){//更新安装进度
		@Override
		public void run() {
			if (fdt!=null&&!fdt.isFinished()&&!fdt.isStop()) {
				install_text.setText("正在下载flash插件，下载进度："+StringHandle.getVolume(fdt.getDownloadSize())+"/"+
						StringHandle.getVolume(fdt.getFileSize())+"("+(fdt.getDownloadSize()*100L/fdt.getFileSize())+"%)……");
				handler.postDelayed(update, 500);
			} else if (fdt.isFinished()||fdt.isStop()) {
				handler.removeCallbacks(update);
			}
		}
	};

	/**
	 * Does nothing until setFlashPath has been called; otherwise it pauses any current movie,
	 * loads the SWF sized to the screen width and player height, plays it and starts the progress
	 * polling.
	 */
	public void start() {
		if (flashPath!=null) {
			play.setImageResource(R.drawable.pause);
			flash_view.loadUrl("javascript:Pause()");
			flash_view.loadUrl("javascript:loadSWF(\"" + flashPath + "\", \"" + width + "\", \"" + (height - bottom_height) + "\")");// 加载播放文件
			flash_view.loadUrl("javascript:Play()");
			handler.post(update_progress);
			playing = true;
		}
	}

	/**
	 * Clears playing so the next click on the play button calls start again.
	 */
	public void pause() {
		if (flashPath!=null) {
			flash_view.loadUrl("javascript:Pause()");
			handler.removeCallbacks(update_progress);
			play.setImageResource(R.drawable.play);
			playing = false;
		}
	}

	/**
	 * finish() only schedules the Activity's teardown, so the cleanup below it still runs: the
	 * cached plugin package is deleted, progress polling stops and the call listener is
	 * unregistered.
	 */
	public void stop() {
		flash_view.loadData("", "text/html", "UTF-8");
		if (fdt!=null) {
			fdt.stop();
			handler.removeCallbacks(update);
		}
		((Activity) getContext()).finish();
		String apkPath = getContext().getCacheDir().getAbsolutePath() + "/" + apk;
		File file = new File(apkPath);
		if (file.exists()) {
			file.delete();
		}
		handler.removeCallbacks(update_progress);
		manager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
	}

	/**
	 * Shows the install panel when the plugin is missing; the asset is opened only to test whether
	 * it exists, since a failed open leaves is null and so have_apk false.
	 */
	public void showError() {
		flash_view.setVisibility(View.GONE);
		install.setVisibility(View.VISIBLE);
		InputStream is = null;
		try {
			is = ((Activity) getContext()).getAssets().open(apk);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		have_apk = is != null;
		if (have_apk) {
			install_text.setText("缺少支持flash播放的插件，请安装后再播放……");
		} else {
			install_text.setText("缺少支持flash播放的插件，请下载安装后再播放……");
			install_button.setText("下载安装");
		}
		// The label chooses the action: "刷新" checks installed packages for the plugin, "停止下载"
		// cancels the download, and any other label copies or downloads the package.
		install_button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (install_button.getText().toString().equals("刷新")) {
					List<PackageInfo> infos_list = getContext().getPackageManager().getInstalledPackages(PackageManager.GET_SERVICES);
					PackageInfo info = null;
					// If several entries matched, the loop would keep the last one; a match shows
					// the player again and restarts it with the "address" extra from the
					// Activity's intent.
					for (PackageInfo p : infos_list) {
						if ("com.adobe.flashplayer".equals(p.packageName)) {
							info = p;
						}
					}
					if (info != null) {
						flash_view.setVisibility(View.VISIBLE);
						install.setVisibility(View.GONE);
						String address = ((Activity) getContext()).getIntent().getExtras().getString("address");
						setFlashPath(address);
						start();
					} else {
						if (have_apk) {
							install_text.setText("支持flash播放的插件并未安装成功，请安装后再播放……");
							install_button.setText("安装");
						} else {
							install_text.setText("支持flash播放的插件并未安装成功，请下载安装后再播放……");
							install_button.setText("下载安装");							
						}
					}
				} else if (install_button.getText().toString().equals("停止下载")) {
					fdt.stop();
					handler.removeCallbacks(update);
					install_text.setText("支持flash播放的插件并未安装成功，请下载安装后再播放……");
					install_button.setText("下载安装");
				} else {
					String apkPath = getContext().getCacheDir().getAbsolutePath() + "/" + apk;
					if (have_apk) {
						InputStream nis = null;
						try {
							nis = ((Activity) getContext()).getAssets().open(apk);
						} catch (IOException e) {
							e.printStackTrace();
						}
						if (retrieveApkFromAssets(nis, apkPath)) {
							BaseHelper.chmod("644", apkPath);
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setDataAndType(Uri.parse("file://" + apkPath), "application/vnd.android.package-archive");
							((Activity) getContext()).startActivity(intent);
						}
						// The label becomes 刷新 whether or not the copy succeeded, so the next
						// click re-checks installed packages.
						install_button.setText("刷新");
						install_text.setText("如果您已经安装过flash插件，请点击刷新开始播放flash……\n"+"（如果安装成功，刷新后不能正常播放，请重启"+app_name+"即可正常播放）");
					} else {
						install_button.setText("停止下载");
						retrieveApkFromHTTP(apkPath);
					}
				}
			}
		});
	}
	
	/**
	 * Works like showError but for an outdated plugin: it starts the copy-and-install or the
	 * download right away instead of waiting for a click. Its refresh branch restarts playback
	 * without checking installed packages, and stopping a download relabels the button 继续下载, which
	 * falls into the else branch and downloads again.
	 */
	public void updateFlashPlayer() {
		flash_view.setVisibility(View.GONE);
		install.setVisibility(View.VISIBLE);
		
		InputStream is = null;
		try {
			is = ((Activity) getContext()).getAssets().open(apk);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The stream stays open here because retrieveApkFromAssets reads it and closes it after
		// copying.
		have_apk = is != null;
		
		install_button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (install_button.getText().toString().equals("刷新")) {
					flash_view.setVisibility(View.VISIBLE);
					install.setVisibility(View.GONE);
					String address = ((Activity) getContext()).getIntent().getExtras().getString("address");
					setFlashPath(address);
					start();
				} else if (install_button.getText().toString().equals("停止下载")) {
					fdt.stop();
					handler.removeCallbacks(update);
					install_text.setText("支持flash播放的插件并未更新成功，请下载更新后再播放……");
					install_button.setText("继续下载");
				} else {
					String apkPath = getContext().getCacheDir().getAbsolutePath() + "/" + apk;
					install_button.setText("停止下载");
					install_text.setText("正在准备下载flash插件……");
					retrieveApkFromHTTP(apkPath);
				}
			}
		});
		
		String apkPath = getContext().getCacheDir().getAbsolutePath() + "/"+apk;
		if (have_apk) {
			if (retrieveApkFromAssets(is, apkPath)) {
				BaseHelper.chmod("644", apkPath);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse("file://" + apkPath), "application/vnd.android.package-archive");
				((Activity) getContext()).startActivity(intent);
			}
			install_button.setText("刷新");
			install_text.setText("如果您已经更新过flash插件，请点击刷新开始播放flash……\n"+"（如果更新成功，刷新后不能正常播放，请重启"+app_name+"即可正常播放）");
		} else {
			install_button.setText("停止下载");
			install_text.setText("正在准备下载flash插件……");
			retrieveApkFromHTTP(apkPath);
		}
	}
	
	public String getFlashPath() {// 获取文件播放文件路径
		return flashPath;
	}

	public void setFlashPath(String flashPath) {// 设置文件播放文件路径
		this.flashPath = flashPath;
	}
	
	public void showFlashProgress(float progressSize) {
		// The float progress reported by the page is truncated to an int for the progress bar.
		play_progress.setProgress((int) progressSize);
	}

	/**
	 * 将输入流（assets中的插件安装包）写入指定路径的文件
	 * @param is InputStream 安装包输入流
	 * @param path String 写入的文件路径
	 * @return 写入成功返回true
	 */
	public boolean retrieveApkFromAssets(InputStream is, String path) {
		boolean bRet = false;
		try {
			File file = new File(path);
			if (file.exists()) {
				file.delete();
			}
			file.createNewFile();
			FileOutputStream fos = new FileOutputStream(file);
			byte[] temp = new byte[1024];
			int i = 0;
			while ((i = is.read(temp)) > 0) {
				fos.write(temp, 0, i);
			}
			fos.close();
			is.close();
			bRet = true;
		} catch (IOException e) {
			e.printStackTrace();
		}

		return bRet;
	}

	/**
	 * FileDownloadThread.run() is called directly, so the download runs on the AsyncTask's worker
	 * thread and blocks until it ends. publishProgress runs first so that onProgressUpdate, on the
	 * UI thread, starts the 500 ms polling as soon as fdt exists. onPostExecute opens the
	 * installer only when the download finished; a stopped download just ends the polling.
	 */
	public void retrieveApkFromHTTP(final String path) {
		new AsyncTask<Integer, Integer, String>() {
			@Override
			protected String doInBackground(Integer... params) {
				String url = "http://downloads.example/upload/tool/" + apk;
				File file = new File(path);
				try {
					file.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
				fdt = new FileDownloadThread(url, file);
				publishProgress();
				fdt.run();
				return null;
			}
			@Override
			protected void onProgressUpdate(Integer... progress) {
				handler.post(update);
				super.onProgressUpdate(progress);
			}
			@Override
			protected void onPostExecute(String result) {
				if (fdt.isFinished()) {
					BaseHelper.chmod("644", path);
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.parse("file://" + path), "application/vnd.android.package-archive");
					((Activity) getContext()).startActivity(intent);
					install_button.setText("刷新");
					install_text.setText("如果您已经安装过flash插件，请点击刷新开始播放flash……\n"+ "（如果安装成功，刷新后不能正常播放，请重启"+app_name+"即可正常播放）");
				}
				handler.removeCallbacks(update);
				super.onPostExecute(result);
			}
		}.execute();
	}
	
	private final class CallJava {// 获取flash播放时间，传递到java类，刷新界面
		public void consoleFlashProgress(float progressSize) {
			showFlashProgress(progressSize);
		}
	}
	
	/**
	 * On ringing it pauses but sets playing back to true, so the idle branch knows to resume, then
	 * saves the volume and mutes. On idle it resumes only if playing and a volume was saved, then
	 * restores that volume; update_progress also reapplies it if it still differs.
	 */
	class MyPhoneStateListener extends PhoneStateListener {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {// 来电
			switch (state) {
			case TelephonyManager.CALL_STATE_IDLE://挂断
				if (playing) {
					if (sound!=0) {//播放
						start();						
					}
				}
				if (sound!=0) {
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, sound, -2);					
				}
				break;
			case TelephonyManager.CALL_STATE_RINGING://来电
				if (playing) {//暂停，保留播放状态以便挂断后恢复
					pause();
					playing = true;
				}
				sound = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, -2);
				break;
			}
			super.onCallStateChanged(state, incomingNumber);
		}
	}

}
