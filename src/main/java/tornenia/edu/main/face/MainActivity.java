/*
 * Hosts the app's four-tab main screen. onCreate binds HttpService, builds the Homepage,
 * CurriculumCentre, DownloadManage and MoreFunction views, and shows one of them in li_middle
 * according to the "MainActivity" intent extra; title-bar taps then swap which view is shown and
 * which icon is highlighted. State is shared through the TorneniaSession singleton: this activity,
 * the service binder, the "refresh" key naming the sub-page to reload, and the "downloadList" of
 * download tasks. When the "turn_onoroff" preference equals TURN_ON and the homepage is the start
 * page, a version check runs after three seconds. That check then chains, 30 seconds later, into a
 * scan that offers to resume unfinished downloads.
 */
package tornenia.edu.main.face;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import tornenia.edu.client.dao.DownloadAsyncTask;
import tornenia.edu.client.dao.HttpUtil;
import tornenia.edu.client.dao.UsersDao;
import tornenia.edu.client.dao.VersionDao;
import tornenia.edu.client.dao.TorneniaSession;
import tornenia.edu.client.database.Download;
import tornenia.edu.client.database.DownloadHandler;
import tornenia.edu.client.po.ImageResource;
import tornenia.edu.client.po.Level;
import tornenia.edu.client.po.Resource;
import tornenia.edu.client.po.Subject;
import tornenia.edu.client.po.Theme;
import tornenia.edu.client.po.Users;

public class MainActivity extends Activity {
	
	/**
	 * Value of the "turn_onoroff" preference that enables the delayed version check; onCreate
	 * reads it with a default of -1, so an unset preference leaves the check off.
	 */
	private static final int TURN_ON = 1;
	
	/**
	 * Time in milliseconds of the last back press that showed the exit toast; starting at 0 puts
	 * the first press outside the 2000 ms window.
	 */
	private long exitTime = 0;
	//标识是否是第一次加载
	int initCount = 0;
	
	/**
	 * Content area under the title bar; every page switch removes all children before adding one
	 * page, so it holds a single page at a time.
	 */
	private LinearLayout li_middle;
	//标题栏图标
	ImageView  img_home;
	ImageView  img_cou;
	ImageView  img_down;
	ImageView  img_more;
	
	/**
	 * Source of the title-bar drawables; the highlighted icon variants are the drawables whose
	 * names end in 2.
	 */
	ImageResource imageResource = ImageResource.getImageResource();
	
	/**
	 * Start page taken from the launching intent's "MainActivity" extra; onCreate adds a page only
	 * for "homepage" and "download".
	 */
	String jump = null;
	Homepage  homepage;
	CurriculumCentre curriculumCentre;
	DownloadManage downloadManage;
	MoreFunction moreFunction;
	/**
	 * Assigned in onServiceConnected, so it stays null until the bind started in onCreate
	 * completes.
	 */
	HttpService.HttpBinder binder;
	
	TorneniaSession session = TorneniaSession.getSession();


	//menu删除
	MenuItem delete;
	
	//页面跳转参数
	ThemeResourceListActivity htrList;
	/**
	 * True only after the download-manage tab is chosen; onPrepareOptionsMenu copies it into the
	 * delete item's visibility.
	 */
	boolean flag = false;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_navigation);
        // Read before the initCount branch because the exit prompts and toasts all include
        // app_name.
        app_name = getResources().getString(R.string.app_name);
        // Created on the main thread, so every Runnable posted to it, including those that build
        // dialogs, runs on the UI thread.
        handler = new Handler();
        if (initCount == 0) {
        	li_middle = (LinearLayout) this.findViewById(R.id.LinLay_main_navigation);
        	message = getResources().getString(R.string.message);
            sp = PreferenceManager.getDefaultSharedPreferences(this);
        	//初始化连接Service
            Intent intent = new Intent();
            // Binding by action plus this app's own package name targets the service in this app;
            // BIND_AUTO_CREATE creates it if needed and conn receives the binder later.
            intent.setAction("tornenia.edu.main.face.HTTP_SERVICE");
            intent.setPackage(getPackageName());
            this.bindService(intent, conn, Service.BIND_AUTO_CREATE);
            
            img_home = (ImageView) this.findViewById(R.id.imageView_homepage);
            img_cou = (ImageView) this.findViewById(R.id.imageView_courriculumcentre);
            img_down = (ImageView) this.findViewById(R.id.imageView_downloadmanage);
            img_more = (ImageView) this.findViewById(R.id.imageView_more);
           
	        jump = getIntent().getStringExtra("MainActivity");
	        
	        // All four pages are built up front, so the title-bar handler and the menu refresh can
	        // reach their sub-pages whichever tab is showing.
	        homepage = new Homepage(this);
	        curriculumCentre = new CurriculumCentre(this);
	        downloadManage = new DownloadManage(this);
	        moreFunction = new MoreFunction(this);
	        
	        if (jump.equals("homepage")) {
	        	// The page is prepared with onCreate here, and the posted Runnable adds it to
	        	// li_middle after onCreate has returned.
	        	homepage.onCreate();
	    		handler.post(new Runnable() {
					public void run() {
						li_middle.removeAllViews();
	            		li_middle.addView(homepage);
					}
	    		});
	    		int turn_onoroff = sp.getInt("turn_onoroff", -1);
				if (turn_onoroff == TURN_ON) {
					// Scheduled only for the homepage start, 3000 ms after creation;
					// versionUpdateRunnable in turn schedules the download scan.
					this.handler.postDelayed(versionUpdateRunnable, 3000);
				} 
	        }else if(jump.equals("download")){
	        	downloadManage.onCreate();
	    		handler.post(new Runnable() {
					public void run() {
						li_middle.removeAllViews();
	            		li_middle.addView(downloadManage);
					}
	    		});
	        	// For the download start, the download icon is highlighted and the homepage icon
	        	// reset; the other two icons keep what the layout gives them.
	        	img_home.setImageDrawable(imageResource.getDrawable(this.getResources(), R.drawable.title_down_homepage));
	            img_down.setImageDrawable(imageResource.getDrawable(this.getResources(), R.drawable.title_down_download_manage2));
	        }
	        
	        initCount++;
		}
        
        // Stored so other classes can reach this activity through the session.
        session.put("mainActivity", this);
		
		HttpUtil.isNetworkConnected(this);
		
	}
	
	
	/**
	 * 服务连接
	 */
	private ServiceConnection conn = new ServiceConnection() {
		
		@Override
		public void onServiceDisconnected(ComponentName name) {}
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			
			// The cast assumes the bound service hands back an HttpService.HttpBinder; the binder
			// is shared through the session and used at once to log in automatically.
			binder = (HttpService.HttpBinder)service;
			//将Binder存入session
			session.put("http_binder", binder);
			binder.loginByAuto();
			
		}
	};
	
	@Override
    protected void onResume() {
    	super.onResume();
    	// Updated on every resume so the session's "current_context" points at whichever activity
    	// came to the front last.
    	TorneniaSession.getSession().put("current_context", this);
    }
	
	@Override
	protected void onRestart() {
		// When the user comes back from another activity, a "refresh" value naming a download
		// sub-page makes that page rebuild by running its onCreate again; other values are ignored
		// here.
		if(TorneniaSession.getSession().get("refresh") != null){
			if(TorneniaSession.getSession().get("refresh").equals("DownloadManageNow")){
				DownloadManageNow down_now = downloadManage.getDownloadManageNow();
				down_now.onCreate();
			}else if (TorneniaSession.getSession().get("refresh").equals("DownloadManageBefore")) {
				DownloadManageBefore down_before = downloadManage.getDownloadManageBefore();
				down_before.onCreate();
			} 
		}
		super.onRestart();
	}
    
	
	//检测是否允许进入
	public void isCanRegisterEnter(String message, String uid, String password) throws Exception {
		// Sends the credentials to the server; a reply flag of 2 parses the user fields and stores
		// isRegister as 1, and any other flag stores 0.
		JSONObject json = UsersDao.queryRegisterEnter(message, uid, password);
		if (!json.equals("")) {
			int flagjson = json.getInt("flag");
			SharedPreferences.Editor editor = sp.edit();
			if (flagjson == 2) {
				Users.parseObjJsonEnter(json);
				editor.putInt("isRegister", 1);
			} else {
				editor.putInt("isRegister", 0);
			}
			editor.commit();
		}
	}
	
	//标题栏点击事件响应
	public void titleDownOnClickListen(View v) {
		// Cleared first so that only the download-manage branch below turns the delete menu item
		// on.
		flag = false;
		// Each branch sets its own icon to the variant ending in 2 and the other three to the
		// plain one, reruns that page's onCreate, then replaces li_middle's single child.
		if (v.getId() == R.id.imageView_homepage ) {
			img_home.setImageDrawable(imageResource.getDrawable(this.getResources(), R.drawable.title_down_homepage2));
            img_down.setImageDrawable(imageResource.getDrawable(this.getResources(), R.drawable.title_down_download_manage));
            img_cou.setImageDrawable(imageResource.getDrawable(this.getResources(), R.drawable.title_down_coursecenter));
            img_more.setImageDrawable(imageResource.getDrawable(this.getResources(), R.drawable.title_down_more));
            homepage.onCreate();
            li_middle.removeAllViews();
            li_middle.addView(homepage);
        }
        if(v.getId() == R.id.imageView_courriculumcentre){
        	img_home.setImageDrawable(imageResource.getDrawable(this.getResources(), R.drawable.title_down_homepage));
            img_down.setImageDrawable(imageResource.getDrawable(this.getResources(), R.drawable.title_down_download_manage));
            img_cou.setImageDrawable(imageResource.getDrawable(this.getResources(), R.drawable.title_down_coursecenter2));
            img_more.setImageDrawable(imageResource.getDrawable(this.getResources(), R.drawable.title_down_more));
            curriculumCentre.onCreate();
            li_middle.removeAllViews();
            li_middle.addView(curriculumCentre);
        }
        if (v.getId() == R.id.imageView_downloadmanage ) {
       		img_home.setImageDrawable(imageResource.getDrawable(this.getResources(), R.drawable.title_down_homepage));
            img_down.setImageDrawable(imageResource.getDrawable(this.getResources(), R.drawable.title_down_download_manage2));
            img_cou.setImageDrawable(imageResource.getDrawable(this.getResources(), R.drawable.title_down_coursecenter));
            img_more.setImageDrawable(imageResource.getDrawable(this.getResources(), R.drawable.title_down_more));
            downloadManage.onCreate();
			li_middle.removeAllViews();
			li_middle.addView(downloadManage);
			flag = true;
        }
        if (v.getId() == R.id.imageView_more ) {
        	img_home.setImageDrawable(imageResource.getDrawable(this.getResources(), R.drawable.title_down_homepage));
            img_down.setImageDrawable(imageResource.getDrawable(this.getResources(), R.drawable.title_down_download_manage));
            img_cou.setImageDrawable(imageResource.getDrawable(this.getResources(), R.drawable.title_down_coursecenter));
            img_more.setImageDrawable(imageResource.getDrawable(this.getResources(), R.drawable.title_down_more2));
            moreFunction.onCreate();
            li_middle.removeAllViews();
            li_middle.addView(moreFunction);
        }
	}
	

	public boolean onCreateOptionsMenu(Menu menu) {
		// Kept in a field so onPrepareOptionsMenu can toggle it; the titles also serve as the keys
		// that onOptionsItemSelected matches.
		delete = menu.add("删除");
		delete.setIcon(R.drawable.menu_delete_icon);
		delete.setVisible(flag);
		menu.add("刷新").setIcon(R.drawable.menu_refresh_icon);
		menu.add("退出").setIcon(R.drawable.menu_out_icon);
		return super.onCreateOptionsMenu(menu);
	}
	
	//动态设置menu
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Runs before each display of the menu, so a tab switch made after the menu was created
		// still shows or hides the delete item.
		delete.setVisible(flag);
		return true;
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items are matched by title text, so these strings must equal the ones given in
		// onCreateOptionsMenu.
		if (item.getTitle().equals("刷新")) {
			Toast.makeText(this, "正在刷新", Toast.LENGTH_SHORT).show();
			//刷新列表
			String refreshsession = (String) session.get("refresh");	
				if (refreshsession.equals("HomepageNew")) {
					HomepageNew homepageNew = homepage.getHomepageNew();
					homepageNew.setPagenow(1);
					homepageNew.loadingTask();
				} else if (refreshsession.equals("HomepageTheme")) {
					HomepageTheme homepageTheme = homepage.getHomepageTheme();
					homepageTheme.handlerRefresh();
				} else if (refreshsession.equals("HomepageHot")) {
					HomepageHot homepageHot = homepage.getHomepageHot();
					homepageHot.handlerRefresh();
				} else if (refreshsession.equals("CurriculumCentreGrade")) {
					CurriculumCentreGrade grade = curriculumCentre.getCurriculumCentreGrade();
					grade.handlerRefresh();
				} else if (refreshsession.equals("CurriculumCentreSubject")) {
					CurriculumCentreSubject subject = curriculumCentre.getCurriculumCentreSubject();
					subject.handlerRefresh();
				} else if (refreshsession.equals("DownloadManageNow")) {
					DownloadManageNow downnow = downloadManage.getDownloadManageNow();
					downnow.loadingTask();
				} else if (refreshsession.equals("DownloadManageBefore")) {
					DownloadManageBefore downbefore = downloadManage.getDownloadManageBefore();
					downbefore.loadingTask();
				}
			Toast.makeText(this, "已刷新", Toast.LENGTH_SHORT).show();
		} else if (item.getTitle().equals("退出")) {
			// This local message hides the field of the same name; it adds a warning about
			// downloads when downloadList holds at least one task.
			String message = "";
			if (session.get("downloadList") != null) {
				List<DownloadAsyncTask> list = (List<DownloadAsyncTask>) session.get("downloadList");
				if (list.size() > 0) {
					message += ("退出" + app_name + "则停止正在下载的课件，确定要退出吗？");
				} else {
					message += ("您确定要退出" + app_name + "吗？");
				}
			} else {
				message += ("您确定要退出" + app_name + "吗？");
			}
			new AlertDialog.Builder(this)
			.setTitle("退出提示")
			.setMessage(message)
			.setNegativeButton("取消",
					//退出对话框消失
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {}
				})
			.setPositiveButton("确定",
				//关闭当前页面
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// finish leads to onDestroy, which unbinds the service and ends the
						// process.
						finish();
					}
				}).create().show();
		} else if (item.getTitle().equals("删除")) {
			// Passes DownloadManage's current flag to DownloadRecordDelete as the "flag" extra.
			int flag = downloadManage.getFlag();
			Bundle data = new Bundle();
			data.putInt("flag", flag);
			Intent intent = new Intent();
			intent.putExtras(data);
			intent.setClass(this, DownloadRecordDelete.class);
			startActivity(intent);
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
			// Exit needs a double press. A press more than 2000 ms after the last toast shows a
			// warning and restarts the window, and a press within it exits. Example: presses at
			// 5000 and 6500 ms exit, while presses at 5000 and 7500 ms only show the toast again.
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				String message = "";
				if (session.get("downloadList") != null) {
					List<DownloadAsyncTask> list = (List<DownloadAsyncTask>) session.get("downloadList");
					if (list.size() > 0) {
						message += ("再按一次退出" + app_name + "，退出则停止正在下载的课件……");
					} else {
						message += ("再按一次退出" + app_name + "……");
					}
				} else {
					message += ("再按一次退出" + app_name + "……");
				}
				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {
				// Resets the isRegister value written by isCanRegisterEnter before leaving.
				SharedPreferences.Editor editor = sp.edit();//创建Editor对象进行操作
				editor.putInt("isRegister", 0);
				editor.commit();
				
				Toast.makeText(this, "已退出" + app_name, Toast.LENGTH_SHORT).show();
				try {
					// The logout request is sent only with a network connection; its I/O and JSON
					// exceptions are printed and do not stop finish.
					if (HttpUtil.isNetworkConnected(this)) {
						UsersDao.queryCancleLogOut();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				finish();
			}
			// Back-key presses are consumed in both branches, so the default back handling does
			// not run for them.
			return true;
		} 
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onDestroy() {
		// Unbinds the connection made in onCreate before super.onDestroy; System.exit(0) then ends
		// the process, along with any download tasks running in it.
		unbindService(conn);
		super.onDestroy();
		System.exit(0);
	}
	
	String app_name;
	String message;
	int update;
	JSONObject jsonObject;
	Handler handler;
	/**
	 * Assigned only inside the initCount branch of onCreate.
	 */
	SharedPreferences sp;
	/**
	 * Delay in milliseconds between the version check and the unfinished-download scan.
	 */
	private static final int TIME_INTERVAL = 30000;  
	
	//查询更新的Runnable
    Runnable versionUpdateRunnable = new Runnable() {
		public void run() {
			// The version check receives the app name with ".apk" appended and the message string
			// read in onCreate; once it returns, the download scan is scheduled 30 seconds later.
			String app_ = getResources().getString(R.string.app_name) + ".apk";
			VersionDao.versionUpdate(message, MainActivity.this, 0, app_);
			handler.postDelayed(download, TIME_INTERVAL);
		}
	};
	
	Runnable download = new Runnable() {
		public void run() {
			// Reads the unfinished downloads from the local database and closes the handler at
			// once; only the returned list is used afterwards.
			DownloadHandler dh = new DownloadHandler(MainActivity.this);
			List<Download> downloads = dh.queryDownloading();
			dh.close();
			boolean have_task = false;
			// have_task stays false when nothing is in progress to compare against; the nested
			// scan below sets it true as soon as any queued detail_id matches a task already in
			// downloadList, and the !have_task loop guards stop the outer loops after the first
			// match.
			if (session.get("downloadList") == null || downloads == null || !(downloads.size() > 0)) {
				have_task = false;
			} else {
				List<DownloadAsyncTask> list = (List<DownloadAsyncTask>) session.get("downloadList");
				int length = downloads.size();
				for (int i = 0; i < length && !have_task; i++) {
					int len = downloads.get(i).getDownloadRecords().size();
					for (int j = 0; j < len && !have_task; j++) {
						int l = list.size();
						for (int k = 0; k < l; k++) {
							if (list.get(k).getId() == downloads.get(i).getDownloadRecords().get(j).getDetail_id()) {
								have_task = true;
								break;
							}
						}
					}
				}
			}
			// Published as "downloads" whether or not the prompt is shown.
			session.put("downloads", downloads);
			if (!have_task) {
				if (HttpUtil.isNetworkConnected(MainActivity.this) 
						&& downloads != null && downloads.size() > 0) {
					// The prompt appears only with a network connection, at least one
					// unfinished record and none of them already running.
					new AlertDialog.Builder(MainActivity.this).setTitle("下载提示")
					.setMessage("您的下载列表中有未下载完的课件，是否全部开始下载？")
					.setNegativeButton("取消",new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								//退出对话框消失
							}
					}).setPositiveButton("确定", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								List<DownloadAsyncTask> list;
								// startFirst is true only when there is no task list or it is
								// empty; otherwise none of the appended tasks is executed here.
								boolean startFirst = false;
								if (session.get("downloadList") != null) {
									list = (List<DownloadAsyncTask>) session.get("downloadList");
									if (list.size() == 0) {
										startFirst = true;
									}
								} else {
									list = new ArrayList<DownloadAsyncTask>();
									startFirst = true;
								}
								int length = downloads.size();
								for (int i = 0; i < length; i++) {
									int len = downloads.get(i).getDownloadRecords().size();
									for (int j = 0; j < len; j++) {
										// One task is created per download record, from its
										// detail_id and its getLocal value.
										DownloadAsyncTask dat = new DownloadAsyncTask(MainActivity.this, 
												downloads.get(i).getDownloadRecords().get(j).getDetail_id(), 
												downloads.get(i).getDownloadRecords().get(j).getLocal());
										list.add(dat);
									}
								}
								// The new tasks are appended to the existing list; none of their
								// records has a task there already, or the prompt is not shown.
								session.put("downloadList", list);
								if (startFirst) {
									// Only the first task in the list is executed here; the rest
									// stay in downloadList.
									list.get(0).execute();
								}
							}
					}).create().show();
				}
			}
		}
	};
	
	//预加载
	Runnable pre_load = new Runnable() {
		// Fills four session lists in the background and skips any that are already present. Each
		// list is put into the session while still empty, so other code sees an empty list rather
		// than null during loading. Each loader is retried until it returns non-null, and its
		// items are then added to that same list object.
		public void run() {
			new AsyncTask<Object, Object, Object>() {
				protected Object doInBackground(Object... params) {
					if (session.get("level_list") == null) {
						List<Level> levellist = new ArrayList<Level>();
						session.put("level_list", levellist);
						List<Level> ll = curriculumCentre.preLoadLevel();
						while (ll == null) {
							ll = curriculumCentre.preLoadLevel();
						}
						levellist.addAll(ll);
					}
					if (session.get("subject_list") == null) {
						List<Subject> subjectlist = new ArrayList<Subject>();
						session.put("subject_list", subjectlist);
						List<Subject> sl = curriculumCentre.preLoadSubject();
						while (sl == null) {
							sl = curriculumCentre.preLoadSubject();
						}
						subjectlist.addAll(sl);
					}
					if (session.get("course_list") == null) {
						List<Resource> resourcelist = new ArrayList<Resource>();
						session.put("course_list", resourcelist);
						List<Resource> rl = homepage.preLoadCourse();
						while (rl == null) {
							rl = homepage.preLoadCourse();
						}
						resourcelist.addAll(rl);
					}
					if (session.get("theme_list") == null) {
						List<Theme> themelist = new ArrayList<Theme>();
						session.put("theme_list", themelist);
						List<Theme> tl = homepage.preLoadTheme();
						while (tl == null) {
							tl = homepage.preLoadTheme();
						}
						themelist.addAll(tl);
					}
					return null;
				}
			}.execute();
		}
	};
}
