/*
 * Builds a settings-style panel by inflating a layout into this LinearLayout and wiring its rows
 * to four kinds of click listener. The constructors only store the hosting context, so onCreate
 * must be called before the panel works: it finds every row and the toggle image, loads sp and
 * attaches the listeners. A message-reminder switch is kept as an int under "turn_onoroff" in the
 * default shared preferences, which showTurnOnOrOff and the image listener both read and write.
 * The other rows start activities, open system wireless settings, check for a new version, or
 * confirm and then clear the cache or history stores.
 */
package tornenia.edu.main.face;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import tornenia.edu.client.dao.HttpUtil;
import tornenia.edu.client.dao.VersionDao;
import tornenia.edu.client.dao.TorneniaSession;
import tornenia.edu.client.database.CacheHandler;
import tornenia.edu.client.database.RecordHandler;
import tornenia.edu.more.function.AboutActivity;
import tornenia.edu.more.function.BrowserHistoryActivity;
import tornenia.edu.more.function.FavoriteActivity;
import tornenia.edu.more.function.PersonalInfomationActivity;
import tornenia.edu.more.function.RegisterActivity;
import tornenia.edu.more.function.RegisterEnterActivity;
import tornenia.edu.more.function.SendEmailActivity;
import tornenia.edu.more.function.UseHelpActivity;
import tornenia.edu.more.function.UseTreatyActivity;

/**
 * 功能界面
 */
public class MoreFunction extends LinearLayout {
	Activity activity;
	/**
	 * These rows stay null until onCreate runs. Each listener tells rows apart by comparing the
	 * clicked view's id with these rows' ids.
	 */
	RelativeLayout relayout_register_enter, relayout_register,
			relayout_persional, relayout_score, relayout_history,
			relayout_check, relayout_set_network, relayout_clear_cache,
			relayout_clear_history, relayout_use_treaty, relayout_send_email,
			relayout_about, relayout_use_help;
	int counter = 0;
	/**
	 * Default shared preferences for the hosting activity, read for "turn_onoroff" by the toggle
	 * and for "isRegister" by the personal-info row.
	 */
	private SharedPreferences sp;
	private ImageView imgview;

	public MoreFunction(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The context is cast to Activity so it can start activities and own dialogs; any other
		// Context type throws ClassCastException here.
		this.activity = (Activity) context;
	}

	public MoreFunction(Context context) {
		super(context);
		this.activity = (Activity) context;
	}

	/**
	 * Inflating with this as root attaches the layout's children directly to this view, so
	 * findViewById on this finds them. Lookups must come before the listener setup below, which
	 * would otherwise hit null rows.
	 */
	public void onCreate() {
		LayoutInflater layoutInflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.main_more_function, this);
		relayout_register_enter = (RelativeLayout) this
				.findViewById(R.id.relayout_more_function_register_enter);
		relayout_register = (RelativeLayout) this
				.findViewById(R.id.relayout_more_function_register);
		relayout_persional = (RelativeLayout) this
				.findViewById(R.id.relayout_more_function_personal);
		relayout_score = (RelativeLayout) this
				.findViewById(R.id.relayout_more_function_score);
		relayout_history = (RelativeLayout) this
				.findViewById(R.id.relayout_more_function_history);
		relayout_check = (RelativeLayout) this
				.findViewById(R.id.relayout_more_function_checkup);
		relayout_set_network = (RelativeLayout) this
				.findViewById(R.id.relayout_more_function_set_network);
		relayout_clear_cache = (RelativeLayout) this
				.findViewById(R.id.relayout_more_function_clear_cache);
		relayout_clear_history = (RelativeLayout) this
				.findViewById(R.id.relayout_more_function_clear_history);
		relayout_use_treaty = (RelativeLayout) this
				.findViewById(R.id.relayout_more_function_use_treaty);
		relayout_send_email = (RelativeLayout) this
				.findViewById(R.id.relayout_more_function_send_email);
		relayout_about = (RelativeLayout) this
				.findViewById(R.id.relayout_more_function_about);
		relayout_use_help = (RelativeLayout) this
				.findViewById(R.id.relayout_more_function_use_help);
		imgview = (ImageView) this
				.findViewById(R.id.imageView_more_function_turn_onoroff);
		// sp has to be set before showTurnOnOrOff, which reads it and changes imgview.
		sp = PreferenceManager.getDefaultSharedPreferences(activity);
		showTurnOnOrOff();
		relayout_register_enter.setOnClickListener(new OnMyClickAccountIntent());
		relayout_register.setOnClickListener(new OnMyClickAccountIntent());
		relayout_persional.setOnClickListener(new OnMyClickAccountIntent());
		relayout_score.setOnClickListener(new OnMyClickLayoutIntent());
		relayout_history.setOnClickListener(new OnMyClickLayoutIntent());
		relayout_check.setOnClickListener(new OnMyClickLayout());
		relayout_set_network.setOnClickListener(new OnMyClickLayout());
		relayout_clear_cache.setOnClickListener(new OnMyClickLayout());
		relayout_clear_history.setOnClickListener(new OnMyClickLayout());
		relayout_use_treaty.setOnClickListener(new OnMyClickLayoutIntent());
		relayout_send_email.setOnClickListener(new OnMyClickLayoutIntent());
		relayout_about.setOnClickListener(new OnMyClickLayoutIntent());
		relayout_use_help.setOnClickListener(new OnMyClickLayoutIntent());
		imgview.setOnClickListener(new OnMyClickImage());
	}

	/**
	 * Turns the stored int into the toggle image: 0 (key never written) shows "on" and saves 1, so
	 * reminders count as on from the first display. 1 shows "on", 2 shows "off", and any other
	 * value leaves the image unchanged.
	 */
	public void showTurnOnOrOff() {
		int turn_onoroff = sp.getInt("turn_onoroff", 0);
		if (turn_onoroff == 0) {
			imgview.setImageResource(R.drawable.turn_on);
			SharedPreferences.Editor editor = sp.edit();
			editor.putInt("turn_onoroff", 1);
			editor.commit();
		} else if (turn_onoroff == 1) {
			imgview.setImageResource(R.drawable.turn_on);
		} else if (turn_onoroff == 2) {
			imgview.setImageResource(R.drawable.turn_off);
		}
	}

	/**
	 * 消息提醒开关监听
	 */
	private class OnMyClickImage implements OnClickListener {
		@Override
		public void onClick(View v) {
			// The state moves between 1 and 2 on each click, with a toast naming the new state; a
			// stored 0 becomes 1 silently. Example: stored 1, the click shows turn_off, toasts
			// that reminders are off and saves 2.
			int turn_onoroff = sp.getInt("turn_onoroff", 0);
			if (turn_onoroff == 0) {
				turn_onoroff = 1;
				imgview.setImageResource(R.drawable.turn_on);
			} else if (turn_onoroff == 1) {
				imgview.setImageResource(R.drawable.turn_off);
				turn_onoroff = 2;
				Toast.makeText(activity, "消息提醒已关闭", Toast.LENGTH_SHORT).show();
			} else if (turn_onoroff == 2) {
				imgview.setImageResource(R.drawable.turn_on);
				turn_onoroff = 1;
				Toast.makeText(activity, "消息提醒已打开", Toast.LENGTH_SHORT).show();
			}
			// commit writes synchronously, so the next showTurnOnOrOff or click reads the new
			// state.
			SharedPreferences.Editor editor = sp.edit();
			editor.putInt("turn_onoroff", turn_onoroff);
			editor.commit();
		}
	}

	/**
	 * 检查更新,清除缓存，清除历史，系统设置界面跳转
	 */
	private class OnMyClickLayout implements OnClickListener {
		@Override
		public void onClick(View v) {
			// Only the four rows this listener is attached to are handled; any other view id falls
			// through and does nothing.
			if (v.getId() == relayout_check.getId()) {
				// The update check needs a network connection; without one it toasts and returns
				// before building any request.
				if (!HttpUtil.isNetworkConnected(activity)) {
					Toast.makeText(activity, "请检查网络", Toast.LENGTH_SHORT).show();
					return;
				} else {
					// The file name given to VersionDao is the app_name string resource with
					// ".apk" appended, passed along with the message resource and the flag 1.
					String app_name = getResources().getString(
							R.string.app_name)
							+ ".apk";
					String message = getResources().getString(R.string.message);
					VersionDao.versionUpdate(message, activity, 1, app_name);
				}
			} else if (v.getId() == relayout_set_network.getId()) {
				// Opens the system wireless settings screen from the hosting activity.
				Intent intent = new Intent(
						android.provider.Settings.ACTION_WIRELESS_SETTINGS);
				activity.startActivity(intent);
			} else if (v.getId() == relayout_clear_cache.getId()) {
				Dialog dialog = new AlertDialog.Builder(activity)
						.setTitle("提示")
						.setMessage("确定要清除缓存吗？")
						.setNegativeButton("取消", new DialogInterface.OnClickListener() {
							// Cancel has an empty handler; the dialog closes itself on any button
							// press.
							public void onClick(DialogInterface dialog,
									int which) {

							}
						})
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										Toast.makeText(activity, "正在清空缓存，请稍等",
												Toast.LENGTH_SHORT).show();
										// A new CacheHandler is made for each confirmation and
										// closed right after deleteAllCaches. The deletion runs on
										// the main thread between the two toasts.
										CacheHandler ch = new CacheHandler(
												activity);
										ch.deleteAllCaches();
										ch.close();
										Toast.makeText(activity, "缓存已清空", Toast.LENGTH_SHORT)
												.show();
									}
								}).create();
				dialog.show();
			} else if (v.getId() == relayout_clear_history.getId()) {
				Dialog dialog = new AlertDialog.Builder(activity)
						.setTitle("提示")
						.setMessage("确定要清空历史记录吗？")
						.setNegativeButton("取消", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {

							}
						})
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										Toast.makeText(activity, "正在清空历史记录", Toast.LENGTH_SHORT)
												.show();
										// Same pattern as the cache dialog: a RecordHandler made
										// per confirmation, every record deleted, then closed
										// before the final toast.
										RecordHandler rh = new RecordHandler(
												activity);
										rh.deleteAllRecords();
										rh.close();
										Toast.makeText(activity, "历史记录已清空", Toast.LENGTH_SHORT)
												.show();
									}
								}).create();
				dialog.show();
			}
		}
	}

	/**
	 * 收藏夹，历史，使用帮助，使用条款，发送邮件，关于
	 */
	private class OnMyClickLayoutIntent implements OnClickListener {
		@Override
		public void onClick(View v) {
			// This intent only gets a target for the six rows this listener is attached to.
			Intent intent = new Intent();
			// The if/else chain picks exactly one target activity class for the tapped row; the
			// matching row only decides the class, and the intent carries no extras.
			if (v.getId() == relayout_score.getId()) {
				intent.setClass(activity, FavoriteActivity.class);
			} else if (v.getId() == relayout_history.getId()) {
				intent.setClass(activity, BrowserHistoryActivity.class);
			} else if (v.getId() == relayout_use_treaty.getId()) {
				intent.setClass(activity, UseTreatyActivity.class);
			} else if (v.getId() == relayout_send_email.getId()) {
				intent.setClass(activity, SendEmailActivity.class);
			} else if (v.getId() == relayout_about.getId()) {
				intent.setClass(activity, AboutActivity.class);
			} else if (v.getId() == relayout_use_help.getId()) {
				intent.setClass(activity, UseHelpActivity.class);
			}
			activity.startActivity(intent);
		}
	}

	/**
	 * 注册，登录，个人信息
	 */
	private class OnMyClickAccountIntent implements OnClickListener {
		@Override
		public void onClick(View v) {
			// All three account rows pass a Bundle with "isfinish" set to 0 to the activity they
			// open.
			if (v.getId() == relayout_register_enter.getId()) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putInt("isfinish", 0);
				intent.putExtras(bundle);
				intent.setClass(activity, RegisterEnterActivity.class);
				activity.startActivity(intent);
			} else if (v.getId() == relayout_register.getId()) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putInt("isfinish", 0);
				intent.putExtras(bundle);
				intent.setClass(activity, RegisterActivity.class);
				activity.startActivity(intent);
			} else if (v.getId() == relayout_persional.getId()) {
				// The personal-info row needs a network connection; without one it toasts and
				// returns without starting anything.
				if (!HttpUtil.isNetworkConnected(activity)) {
					Toast.makeText(activity, "请检查网络连接", Toast.LENGTH_SHORT).show();
					return;
				} else {
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putInt("isfinish", 0);
					intent.putExtras(bundle);
					// Two checks together pick the screen: a stored "isRegister" of 0 or no "user"
					// in the TorneniaSession sends the user to RegisterEnterActivity. Only a flag
					// of 1 with a session user opens PersonalInfomationActivity. Example: a flag
					// of 1 but an empty session still goes to the login screen.
					int isRegister = sp.getInt("isRegister", 0);
					if (isRegister == 0
							|| TorneniaSession.getSession().get("user") == null) {
						intent.setClass(activity, RegisterEnterActivity.class);
					} else if (isRegister == 1
							&& TorneniaSession.getSession().get("user") != null) {
						intent.setClass(activity,
								PersonalInfomationActivity.class);
					}
					activity.startActivity(intent);
				}
			}

		}
	}

}
