/*
 * Installs itself as the process's default handler for uncaught exceptions. On a crash it shows a
 * toast, builds an HTML-formatted report with device model, time, exception, stack trace and one
 * level of cause, stores it in default shared preferences under "error", then kills the process
 * after one second. On a later run, sendPreviousReportsToServer mails any stored report through
 * UsersDao and clears it. init must run first, because both paths use the context it stores.
 */
package tornenia.edu.client.exception;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.io.IOException;
import java.util.Date;

import org.json.JSONException;

import tornenia.edu.client.dao.UsersDao;
import tornenia.edu.main.face.R;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
	
	private static CrashHandler INSTANCE;
	private Context context;

	private CrashHandler() {}

	/** 获取CrashHandler实例 ,单例模式 */
	public static CrashHandler getInstance() {
		if(INSTANCE == null)
			INSTANCE = new CrashHandler();
		
		return INSTANCE;
	}

	public void init(Context context) {
		this.context = context;
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// A Toast needs a thread with a Looper; this helper prepares one and loops until the
		// process is killed.
		new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				Toast.makeText(context, "系统发生错误，正在处理中……", Toast.LENGTH_LONG)
						.show();
				Looper.loop();
			}
		}.start();

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		String error = "\r\n<br/><font color='#0000FF'>客户端发生错误</font>（手机型号   <font color='#FF0066'>"
				+ Build.MODEL + "</font>）"	
				+ "\r\n<br/><font color='#0088FF'>报错时间  " + new Date()
				+ "</font>\r\n<br/><font color='#FF0000'>" + ex.toString();

		StackTraceElement[] ste = ex.getStackTrace();
		for (int i = 0; i < ste.length; i++)
			error += "\r\n<br/>" + ste[i].getClassName() + "."
					+ ste[i].getMethodName() + "()" + ":" + ste[i].getLineNumber();

		Throwable et = ex.getCause();
		// Only the first cause is added; deeper causes of that cause are left out.
		if(et != null) {
			error += "\r\n<br/><font color='#0000FF'>Caused by : </font>" + et.toString();
			
			ste = et.getStackTrace();
			for (int i = 0; i < ste.length; i++)
				error += "\r\n<br/>" + ste[i].getClassName() + "."
						+ ste[i].getMethodName() + "()" + ":" + ste[i].getLineNumber();
		}
		
		error += "</font>";

		SharedPreferences.Editor editor = sp.edit();
		editor.putString("error", error);
		// commit writes synchronously, so the report is on disk before the process is killed.
		editor.commit();

		try {
			// The one-second pause gives the toast time to appear before the process ends.
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/** 发送报错信息 */
	public void sendPreviousReportsToServer() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		String error = sp.getString("error", null);

		if (error != null) {
			try {
				UsersDao.querySendEmail("", error, context.getResources().getString(R.string.message));

				SharedPreferences.Editor editor = sp.edit();
				// The key is cleared only after the send returns normally; on a JSON or IO error
				// the report stays for the next call.
				editor.putString("error", null);
				editor.commit();

			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}
	}
}
