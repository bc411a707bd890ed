/*
 * Robolectric tests for MainActivity's More tab and the screens it opens, plus crash report
 * handling, checked against files under stubs/data and the server behind AppHost. moreTab builds
 * MainActivity and switches it to the More tab, so it must run before open, which taps one of that
 * tab's rows and returns the activity AppHost.next yields. detail opens a resource page as the
 * lists do; visiting and storing through it feed the history and favourites that later steps read.
 * Several tests hold AsyncTask work with ShadowPausedAsyncTask.overrideExecutor to check a screen
 * before and after its data arrives.
 */
package tornenia.edu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import tornenia.edu.client.dao.StringHandle;
import tornenia.edu.client.database.CacheHandler;
import tornenia.edu.client.database.RecordHandler;
import tornenia.edu.client.po.ImageResource;
import tornenia.edu.main.face.MainActivity;
import tornenia.edu.main.face.R;
import tornenia.edu.main.face.WelcomeActivity;
import tornenia.edu.more.function.AboutActivity;
import tornenia.edu.more.function.BrowserHistoryActivity;
import tornenia.edu.more.function.DetailedInterfaceActivity;

/** The More tab: favourites, history, cache, switch, update, feedback, help, treaty, about; the crash report. */
@RunWith(RobolectricTestRunner.class)
public class MoreTest {
	/**
	 * Set in setUp; main is set only by moreTab and is null before that call.
	 */
	Application app;
	MainActivity main;

	@Before
	public void setUp() throws Exception {
		AppHost.start();
		app = RuntimeEnvironment.getApplication();
	}

	/** The main screen with its More tab shown. */
	void moreTab() {
		Intent intent = new Intent(app, MainActivity.class).putExtra("MainActivity", "homepage");
		main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		// Calls the tab listener directly with the More icon as its view.
		main.titleDownOnClickListen(main.findViewById(R.id.imageView_more));
	}

	/** Opens a resource's detail page as the lists do, and lets it load. */
	DetailedInterfaceActivity detail(int id) {
		Intent intent = new Intent(app, DetailedInterfaceActivity.class).putExtra("recouseid", id);
		// The page gets AppHost.run(1500) before it is returned; visiting this way is what adds it
		// to the history.
		DetailedInterfaceActivity d = Robolectric.buildActivity(DetailedInterfaceActivity.class, intent).setup().get();
		AppHost.run(1500);
		return d;
	}

	Activity open(int row) throws Exception {
		main.findViewById(row).performClick();
		// Takes the activity the click started from AppHost.next and gives it AppHost.run(1000)
		// before returning it.
		Activity a = AppHost.next();
		AppHost.run(1000);
		return a;
	}

	String texts(Activity a) {
		return AppHost.texts(a.getWindow().getDecorView());
	}

	/** A row of a stub data file whose first cell is key. */
	static String[] data(String file, String key) throws Exception {
		// Matches the first cell followed by a tab, so key 3 does not match a row starting 30;
		// returns null when nothing matches.
		for (String line : Files.readAllLines(Path.of("stubs/data", file)))
			if (line.startsWith(key + "\t"))
				return line.split("\t");
		return null;
	}

	void assertOpens(int resource) {
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(DetailedInterfaceActivity.class.getName(), intent.getComponent().getClassName());
		// getIntExtra gives 0 when the extra is missing, which fails against any real resource id.
		assertEquals(resource, intent.getIntExtra("recouseid", 0));
	}

	@Test
	public void favourites() throws Exception {
		// a and b are column 1 of resources 3 and 5, the texts searched for on screen; both are
		// stored as favourites.
		String a = data("resources.tsv", "3")[1], b = data("resources.tsv", "5")[1];
		detail(3).findViewById(R.id.imageView_detailed_interface_store).performClick();
		assertEquals("已加入收藏夹", ShadowToast.getTextOfLatestToast());
		detail(5).findViewById(R.id.imageView_detailed_interface_store).performClick();
		moreTab();
		// the delete icon before the list has loaded, then a choice cancelled: nothing to delete
		List<Runnable> held = new ArrayList<Runnable>();
		// Holding AsyncTask work keeps the favourites list empty, so the delete icon is tried
		// before loading and the positive button must report that nothing was chosen.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		main.findViewById(R.id.relayout_more_function_score).performClick();
		Activity fav = AppHost.next();
		fav.findViewById(R.id.imageView_more_favorite_delect_icon).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.run(100);
		assertEquals("您没有选择需要删除的收藏记录", ShadowToast.getTextOfLatestToast());
		ShadowPausedAsyncTask.overrideExecutor(null);
		// With the override cleared, the held tasks run and the list loads.
		held.forEach(Runnable::run);
		AppHost.run(1000);
		assertTrue(texts(fav).contains(b) && texts(fav).contains(a));
		ListView list = fav.findViewById(R.id.listview_more_favorite);
		// Row 0 must open resource 5, the favourite stored last.
		shadowOf(list).performItemClick(0);
		assertOpens(5);
		fav.findViewById(R.id.imageView_more_favorite_delect_icon).performClick();
		// Choosing item 1 and then cancelling must delete nothing; the toast is reset so the next
		// check sees only a new toast.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		AppHost.run(100);
		ShadowToast.reset();
		fav.findViewById(R.id.imageView_more_favorite_delect_icon).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.run(100);
		assertEquals("您没有选择需要删除的收藏记录", ShadowToast.getTextOfLatestToast());
		fav.findViewById(R.id.imageView_more_favorite_delect_icon).performClick();
		AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
		// Choosing item 1 and confirming shows a dialog listing a, resource 3, with a newline;
		// accepting it must delete only that favourite.
		shadowOf(choose).clickOnItem(1);
		choose.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.run(200);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a + "\n", shadowOf(confirm).getMessage());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.run(200);
		assertEquals("已删除所选收藏记录", ShadowToast.getTextOfLatestToast());
		assertTrue(texts(fav).contains(b) && !texts(fav).contains(a));
	}

	@Test
	public void history() throws Exception {
		String a = data("resources.tsv", "3")[1], b = data("resources.tsv", "5")[1];
		detail(3);
		detail(5);
		moreTab();
		main.findViewById(R.id.relayout_more_function_history).performClick();
		ActivityController<BrowserHistoryActivity> c = Robolectric.buildActivity(BrowserHistoryActivity.class, shadowOf(app).getNextStartedActivity()).setup();
		Activity history = c.get();
		AppHost.run(1000);
		String shown = texts(history);
		// b, visited second, must appear before a, and row 1 must open resource 3.
		assertTrue(shown.indexOf(b) >= 0 && shown.indexOf(b) < shown.indexOf(a));
		ListView list = history.findViewById(R.id.listview_history);
		shadowOf(list).performItemClick(1);
		assertOpens(3);
		// back from a page not yet in the history, in a new process: the list learns of the reload with its answer, and its rows' pictures load
		c.pause();
		// While the list is paused resource 2 is visited and ImageResource's private httpBitmaps
		// map is cleared.
		detail(2);
		java.lang.reflect.Field memory = ImageResource.class.getDeclaredField("httpBitmaps");
		memory.setAccessible(true);
		((Map<?, ?>) memory.get(ImageResource.getImageResource())).clear();
		List<Runnable> held = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		// Tasks started on resume are held, then run; afterwards the list's count must match its
		// adapter's.
		c.resume();
		ShadowPausedAsyncTask.overrideExecutor(null);
		held.forEach(Runnable::run);
		assertEquals(list.getCount(), list.getAdapter().getCount());
		AppHost.run(1000);
		// Three rows, for resources 5, 3 and 2, and each row's picture must load within 50 runs of
		// AppHost.run(100).
		assertEquals(3, list.getChildCount());
		for (int i = 0; i < 3; i++) {
			ImageView picture = list.getChildAt(i).findViewById(R.id.imageView_list_more_history_png);
			for (int k = 0; k < 50 && !loaded(picture); k++)
				AppHost.run(100);
			assertTrue("row " + i, loaded(picture));
		}
		// The lists sort on this text: a visit after noon sorts after one of the morning.
		Calendar morning = Calendar.getInstance(), afternoon = Calendar.getInstance();
		// The two times differ only in the hour, 11 against 13.
		morning.set(2024, 0, 1, 11, 0, 0);
		afternoon.set(2024, 0, 1, 13, 0, 0);
		assertTrue(StringHandle.formatDate(afternoon.getTime()).compareTo(StringHandle.formatDate(morning.getTime())) > 0);
	}

	/** Whether the view shows a picture of its own, not its placeholder nor an empty one. */
	static boolean loaded(ImageView v) {
		return v.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) v.getDrawable()).getBitmap() != null
				&& shadowOf(v.getDrawable()).getCreatedFromResId() != R.drawable.icon;
	}

	List<File> cachedFiles() {
		List<File> files = new ArrayList<File>();
		CacheHandler ch = new CacheHandler(app);
		Cursor c = ch.getReadableDatabase().rawQuery("select local from cache", null);
		while (c.moveToNext())
			files.add(new File(Environment.getExternalStorageDirectory(), "tornenia/" + c.getString(0)));
		c.close();
		ch.close();
		return files;
	}

	@Test
	public void clearCacheAndHistory() throws Exception {
		// External storage is marked mounted so cached pictures can be written as files.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A new process: no picture is in memory yet, so the pictures come from the server into the cache.
		java.lang.reflect.Field memory = ImageResource.class.getDeclaredField("httpBitmaps");
		memory.setAccessible(true);
		((Map<?, ?>) memory.get(ImageResource.getImageResource())).clear();
		detail(3).findViewById(R.id.imageView_detailed_interface_store).performClick();
		moreTab();
		AppHost.run(2000);
		// After storing resource 3 and opening the More tab, the cache must list at least one
		// file, each existing on disk.
		List<File> files = cachedFiles();
		assertFalse(files.isEmpty());
		for (File f : files)
			assertTrue(f.isFile());
		// Clearing the cache must empty the cache table and delete every listed file.
		main.findViewById(R.id.relayout_more_function_clear_cache).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.run(200);
		assertEquals("缓存已清空", ShadowToast.getTextOfLatestToast());
		assertTrue(cachedFiles().isEmpty());
		for (File f : files)
			assertFalse(f.exists());

		// Clearing history must remove every browse record but keep the single favourite.
		main.findViewById(R.id.relayout_more_function_clear_history).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.run(200);
		assertEquals("历史记录已清空", ShadowToast.getTextOfLatestToast());
		RecordHandler rh = new RecordHandler(app);
		assertEquals(0, rh.queryByBrowse().size());
		assertEquals(1, rh.queryByFavorite().size());
		rh.close();
	}

	@Test
	public void messageSwitchAndNetworkSettings() throws Exception {
		moreTab();
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
		ImageView button = main.findViewById(R.id.imageView_more_function_turn_onoroff);
		// turn_onoroff holds 1 while reminders are on and 2 while off; the first click turns them
		// off.
		assertEquals(1, sp.getInt("turn_onoroff", 0));
		button.performClick();
		assertEquals("消息提醒已关闭", ShadowToast.getTextOfLatestToast());
		// The tab is shown again, so the button is looked up anew before its drawable is checked.
		main.titleDownOnClickListen(main.findViewById(R.id.imageView_more));
		button = main.findViewById(R.id.imageView_more_function_turn_onoroff);
		assertEquals(R.drawable.turn_off, shadowOf(button.getDrawable()).getCreatedFromResId());
		assertEquals(2, sp.getInt("turn_onoroff", 0));
		button.performClick();
		assertEquals("消息提醒已打开", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.turn_on, shadowOf(button.getDrawable()).getCreatedFromResId());
		assertEquals(1, sp.getInt("turn_onoroff", 0));
		main.findViewById(R.id.relayout_more_function_set_network).performClick();
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
	}

	@Test
	public void checkUpdate() throws Exception {
		// The row keyed 1.1 gives [0] a version name, [2] a size in units of 1024 bytes and [3]
		// the message the update dialog must show.
		String[] version = data("version.tsv", "1.1");
		moreTab();
		main.findViewById(R.id.relayout_more_function_checkup).performClick();
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(version[3], shadowOf(offer).getMessage());
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.run(2000);
		Intent installer = shadowOf(app).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", installer.getType());
		// The file handed to the package installer must have exactly that size, e.g. 300 gives
		// 307200 bytes.
		assertEquals(Integer.parseInt(version[2]) * 1024, new File(installer.getData().getPath()).length());

		// With the installed versionName set to the row's name, the same check must report the
		// current version.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = version[0];
		main.findViewById(R.id.relayout_more_function_checkup).performClick();
		assertEquals("当前已是最新版本", ShadowToast.getTextOfLatestToast());

		// Without an active network the check must answer with a toast instead.
		shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		main.findViewById(R.id.relayout_more_function_checkup).performClick();
		assertEquals("请检查网络", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void feedback() throws Exception {
		moreTab();
		Activity send = open(R.id.relayout_more_function_send_email);
		EditText text = send.findViewById(R.id.editText_email_message);
		// Empty text and 301 characters are each rejected with a toast.
		send.findViewById(R.id.button_send_email_yes).performClick();
		assertEquals("请填写内容", ShadowToast.getTextOfLatestToast());
		text.setText("好".repeat(301));
		send.findViewById(R.id.button_send_email_yes).performClick();
		assertEquals("字数过多", ShadowToast.getTextOfLatestToast());
		// nanoTime makes the text unique, so polling last() for it finds this send; the server
		// must record address, text and android.
		String content = "下载很快" + System.nanoTime();
		text.setText(content);
		((EditText) send.findViewById(R.id.editText_send_email_address)).setText("fan@mail.example");
		send.findViewById(R.id.button_send_email_yes).performClick();
		assertTrue(send.isFinishing());
		for (int i = 0; i < 50 && !content.equals(last()[1]); i++)
			AppHost.run(100);
		assertArrayEquals(new String[] { "fan@mail.example", content, "android" }, last());
	}

	String[] last() {
		List<String[]> all = AppHost.server.feedback();
		// An empty list gives three nulls, so callers can read [1] before any feedback arrives.
		return all.isEmpty() ? new String[3] : all.get(all.size() - 1);
	}

	@Test
	public void helpTreatyAndAbout() throws Exception {
		moreTab();
		// Each screen's texts must contain the whole content of its data file.
		assertTrue(texts(open(R.id.relayout_more_function_use_treaty)).contains(Files.readString(Path.of("stubs/data/treaty.txt"))));
		assertTrue(texts(open(R.id.relayout_more_function_use_help)).contains(Files.readString(Path.of("stubs/data/help.txt"))));
		Activity about = open(R.id.relayout_more_function_about);
		assertTrue(about instanceof AboutActivity);
		assertTrue(texts(about).contains("关于\n" + app.getString(R.string.app_name)));
		about.findViewById(R.id.imageView_more_about_back_icon).performClick();
		assertTrue(about.isFinishing());
	}

	@Test
	public void crashReport() throws Exception {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
		// With WelcomeActivity set up, an exception on another thread must be written to the error
		// preference and the process marked killed; the next WelcomeActivity start must send that
		// report as feedback text and remove the preference.
		Robolectric.buildActivity(WelcomeActivity.class).setup();
		Thread crash = new Thread(() -> {
			throw new IllegalStateException("crash " + System.nanoTime());
		});
		crash.start();
		crash.join();
		String report = sp.getString("error", null);
		assertTrue(report.contains("java.lang.IllegalStateException: crash"));
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
		Robolectric.buildActivity(WelcomeActivity.class).setup();
		assertEquals(report, last()[1]);
		assertNull(sp.getString("error", null));
	}
}
