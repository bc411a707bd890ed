/*
 * Checks the server for a newer app version and, if the user accepts, downloads and opens the APK.
 * The version field is sent through HttpUtil.postRequest, and the reply is parsed into Version's
 * static state. A dialog is shown when Version.getAddress is non-null. The download runs in an
 * AsyncTask, and the installer intent is started on the UI thread when it finishes.
 */
package tornenia.edu.client.dao;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tornenia.edu.client.po.Version;

public class VersionDao {

	/**
	 * 检查更新：有新版本时提示下载并安装
	 * 
	 * @param mode 1 为手动检查，无新版本时也提示；0 为启动时检查
	 */
	public static void versionUpdate(String message, final Activity activity, int mode, final String apkName) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("message", message);
		// getAppVersionName can return null; postRequestOne then sends "version=" with an empty
		// value.
		map.put("version", UtilDao.getAppVersionName(activity));
		String json = HttpUtil.postRequest("http://api.server.example/checkVersion", map);
		try {
			if (json != null) {
				// parseObjJson stores into Version's static fields, which the getters below read;
				// a failed parse leaves whatever those fields already held.
				Version.parseObjJson(new JSONObject(json));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Three outcomes: no reply shows "check network", a reply without an address shows
		// "already latest". In both cases the Toast appears only when mode is 1. Otherwise the
		// dialog is shown.
		if (json == null || Version.getAddress() == null) {
			if (mode == 1) {
				Toast.makeText(activity, json == null ? "请检查网络" : "当前已是最新版本", Toast.LENGTH_SHORT).show();
			}
			return;
		}
		new AlertDialog.Builder(activity).setTitle("版本更新").setMessage(Version.getMessage())
		.setNegativeButton("以后再说", null)
		.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				new AsyncTask<Object, Object, File>() {
					protected File doInBackground(Object... params) {
						String dir = StringHandle.getSDAddress();
						// Uses the SD-card directory when getSDAddress gives one, otherwise the
						// in-memory path for this activity.
						File file = new File(dir == null ? StringHandle.getRAMAddress(activity) : dir, apkName);
						file.getParentFile().mkdirs();
						// Removes any earlier APK with the same name so the download starts from
						// an empty file.
						file.delete();
						FileDownloadThread fdt = new FileDownloadThread("http://downloads.example/upload/" + Version.getAddress(), file);
						// run() is called directly, so the download happens synchronously on this
						// background thread, not on a new thread.
						fdt.run();
						// null tells onPostExecute that the download did not finish.
						return fdt.isFinished() ? file : null;
					}

					protected void onPostExecute(File file) {
						if (file == null) {
							Toast.makeText(activity, "下载失败，请检查网络", Toast.LENGTH_SHORT).show();
							return;
						}
						Intent intent = new Intent(Intent.ACTION_VIEW);
						// NEW_TASK lets the package installer open as its own task.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
						activity.startActivity(intent);
					}
				}.execute();
			}
		}).create().show();
	}
}
