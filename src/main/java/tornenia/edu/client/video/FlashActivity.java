/*
 * Plays a Flash resource whose address comes from the intent's "address" extra, after checking the
 * installed Flash plugin. It scans the installed packages for the Flash player package and
 * compares its version code with a minimum read from a string resource, using a different resource
 * on API 15 and later. An up-to-date plugin starts playback at once, and a missing plugin shows
 * the FlashView error. An outdated plugin brings up a dialog where cancel still plays the content
 * and install calls FlashView.updateFlashPlayer.
 */
package tornenia.edu.client.video;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import tornenia.edu.client.dao.TorneniaSession;
import tornenia.edu.main.face.R;

/**
 * 类的说明：flash分离部分
 */
public class FlashActivity extends Activity {
	FlashView flash;
	PackageInfo flashInfo;
	
	/** (non-Javadoc)
	* @see android.app.Activity#onCreate(android.os.Bundle)
	* 描述：flash的初始化以及FLash播放解析
	*/
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.flash_play_main);
		
		flash = (FlashView)findViewById(R.id.flash);
		
		PackageManager pm = this.getPackageManager();
		List<PackageInfo> infoList = pm.getInstalledPackages(PackageManager.GET_SERVICES);
		
		// flashInfo stays null when no package matches, which later leads to showError instead of
		// playback.
		for(PackageInfo info : infoList) {
			// 查找已安装的flash插件
			if("com.adobe.flashplayer".equals(info.packageName)) {
				flashInfo = info;
			}
		}
		
		// Build.VERSION.SDK holds the API level as text, so it is parsed before being compared
		// with ICE_CREAM_SANDWICH_MR1, which is 15.
		int sdk_version = Integer.parseInt(Build.VERSION.SDK);
		String flash_code;
		
		if(sdk_version >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			flash_code = this.getResources().getString(R.string.flash_code_4);
		} else {
			flash_code = this.getResources().getString(R.string.flash_code);
		}
		
		// The chosen resource must contain an integer string, or parseInt throws
		// NumberFormatException.
		int code = Integer.parseInt(flash_code);
		
		// For example, an installed versionCode of 10 against a minimum of 11 shows the update
		// prompt.
		if(flashInfo != null && flashInfo.versionCode < code) {
			InputStream is = null;
			
			try {
				is = this.getAssets().open(this.getResources().getString(R.string.flash_player));
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			// The asset is opened only to test whether it is bundled; if open throws, is stays
			// null and the message offers to download rather than install.
			boolean have_apk = (is != null) ? true : false;
			String message;
			
			if(have_apk) {
				message = "您的flash插件并非最新版本，为了能够更好的播放课件，建议您安装最新版本，是否现在就更新？";
			} else {
				message = "您的flash插件并非最新版本，为了能够更好的播放课件，建议您安装最新版本，是否现在就下载更新？";
			}
			
			new AlertDialog.Builder(this)
			.setTitle("播放提示")
			.setMessage(message)
			.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The address is read when the button is clicked, from the same intent extras
					// as the direct playback path.
					String address = getIntent().getExtras().getString("address");
					flash.setFlashPath(address);
					flash.start();
				}
			})
			.setPositiveButton("安装", new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int whichButton) {
					flash.updateFlashPlayer();
				}
			}).create().show();
		} else {
			if(flashInfo != null) {
				String address = getIntent().getExtras().getString("address");
				flash.setFlashPath(address);
				flash.start();
			} else {
				flash.showError();
			}
		}
	}
	
	protected void onDestroy() {
		flash.stop();
		super.onDestroy();
	}
	
	protected void onResume() {
		TorneniaSession.getSession().put("current_context", FlashActivity.this);
    	super.onResume();
	}
}
