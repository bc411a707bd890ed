/*
 * A bound Service whose binder lets clients schedule two jobs on a Handler created in onCreate: an
 * automatic login check that reschedules itself, and a delayed restart of the first queued
 * download. login takes credentials from the session user or from saved preferences, asks the
 * server up to three times, and stores "isRegister" as 1 or 0. Both jobs stop rescheduling once
 * onUnbind or onDestroy sets stop.
 */
package tornenia.edu.main.face;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;

import java.util.List;

import org.json.JSONObject;

import tornenia.edu.client.dao.DownloadAsyncTask;
import tornenia.edu.client.dao.HttpUtil;
import tornenia.edu.client.dao.UsersDao;
import tornenia.edu.client.dao.TorneniaSession;
import tornenia.edu.client.database.DownloadRecord;
import tornenia.edu.client.database.DownloadRecordHandler;
import tornenia.edu.client.po.Users;

public class HttpService extends Service {

	private HttpBinder binder = new HttpBinder();
	TorneniaSession session = TorneniaSession.getSession();
	boolean stop;
	Handler handler;

	/*
	 * 自动登录, 请求个体
	 */
	Runnable login = new Runnable() {

		@Override
		public void run() {

			Context context = HttpService.this.getApplicationContext();
			boolean answered = false;

			if (HttpUtil.isNetworkConnected(context)) {
				String message = getResources().getString(R.string.message);

				SharedPreferences sp = PreferenceManager
						.getDefaultSharedPreferences(context);
				String password, username;
				
				// A user already in the session takes priority over the username and password
				// saved in preferences.
				if (session.get("user") != null) {
					Users user = (Users) session.get("user");
					password = user.getPassword();
					username = user.getUsername();
				} else {
					password = sp.getString("check_save_password", null);
					username = sp.getString("check_save_username", null);
				}
				
				SharedPreferences.Editor editor = sp.edit();
				if (password != null && username != null) {
					try {
						answered = isCanRegisterEnter(message, username, password, sp);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					// With no saved credentials the login is marked as not allowed.
					editor.putInt("isRegister", 0);
				}

				editor.commit();
			}

			// A server answer schedules the next check in ten minutes (10 × 60 × 1000 = 600000
			// ms). No answer, which includes being offline or having no credentials, retries after
			// 200 ms.
			if (answered && !stop) {
				handler.postDelayed(login, 10 * 60 * 1000);
			} else if(!answered && !stop) {
				handler.postDelayed(login, 200);
			}
		}

	};

	/*
	 * 判断用户是否有权限登录
	 */
	public boolean isCanRegisterEnter(String message, String name,
			String password, SharedPreferences sp) throws Exception {

		JSONObject json = null;
		int tries = 0;
		// tries++ < 3 allows at most three calls, for tries values 0, 1 and 2.
		while (json == null && tries++ < 3) {
			json = UsersDao.queryRegisterEnter(message, name, password);
		}

		// Returns true whenever the server sent JSON, whatever its flag. Only flag 2 parses the
		// user and sets "isRegister" to 1; any other flag sets it to 0.
		if (json != null) {
			int flagjson = json.getInt("flag");

			SharedPreferences.Editor editor = sp.edit();
			if (flagjson == 2) {
				Users.parseObjJsonEnter(json);
				editor.putInt("isRegister", 1);
			} else {
				editor.putInt("isRegister", 0);
			}
			editor.commit();

			return true;
		}
		return false;
	}

	/*
	 * 重新启动下载列表中的第一个任务
	 */
	Runnable download = new Runnable() {
		@Override
		public void run() {
			
			// The context comes from the session under "current_context" and is used for the
			// network check, the record database and the new task.
			Context context = (Context) session.get("current_context");	
			if (HttpUtil.isNetworkConnected(context) && session.get("downloadList") != null){
				List< DownloadAsyncTask> list = (List< DownloadAsyncTask> )session.get("downloadList");
				if(list.size() > 0){
					DownloadRecordHandler drh = new DownloadRecordHandler(context);
					DownloadRecord record = drh.queryRecordByDetailId(list.get(0).getId());
					drh.close();
					
					// A new DownloadAsyncTask replaces the head of the list, built from the same
					// id, the stored local path and the old adapter, because an AsyncTask instance
					// can be executed only once.
					DownloadAsyncTask dat = new DownloadAsyncTask(context, list.get(0).getId(), 
							record.getLocal());
					dat.setAdapter(list.get(0).getAdapter());
					list.remove(0);
					list.add(0, dat);
					
					try{
						list.get(0).execute();
					}catch(Exception e){
						
					}	
				}	
			}else if(!stop){
				// Retries every five minutes only while offline or while no download list exists.
				// Once a task has been started, no further run is posted.
				handler.postDelayed(download, 5 * 60 * 1000);
			}
		}

	};

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	public class HttpBinder extends Binder {
		public void loginByAuto() {
			handler.post(login);
		}
		
		public void cancelLogin(){
			handler.removeCallbacks(login);
		}
		
		public void startDownloadList(){
			// The first download restart happens five minutes after this call.
			handler.postDelayed(download, 5 * 60 * 1000);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		handler = new Handler();
		stop = false;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Pending callbacks still run once, but stop prevents them from posting themselves again.
		stop = true;
		return super.onUnbind(intent);
	}

	@Override
	public void onDestroy() {
		stop = true;
		super.onDestroy();
	}
	
	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
	}

}
