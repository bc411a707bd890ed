/*
 * Robolectric tests that drive MainActivity's home screen and check what it shows against the
 * tab-separated files under stubs/data, which tsv, byId and ids read. Each test starts from
 * AppHost.start in setUp and usually opens MainActivity through start, which waits for the first
 * page of the newest list. It then taps views, menu items and dialog buttons, calling AppHost.run
 * between steps before checking results. Shared helpers read started intents (started,
 * assertStarted), page a list through its "more" footer (moreToEnd) and log a fresh user in
 * (login). Tests share state only through app singletons such as TorneniaSession and ImageResource
 * and the server behind AppHost.
 */
package tornenia.edu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import tornenia.edu.client.dao.DownloadAsyncTask;
import tornenia.edu.client.dao.ResourceDao;
import tornenia.edu.client.dao.StringHandle;
import tornenia.edu.client.dao.TorneniaSession;
import tornenia.edu.client.dao.UsersDao;
import tornenia.edu.client.database.Download;
import tornenia.edu.client.database.DownloadHandler;
import tornenia.edu.client.database.DownloadRecord;
import tornenia.edu.client.po.ImageResource;
import tornenia.edu.client.po.Resource;
import tornenia.edu.client.po.Theme;
import tornenia.edu.client.po.Users;
import tornenia.edu.main.face.AdvertisementItemsActivity;
import tornenia.edu.main.face.CurriculumCentre;
import tornenia.edu.main.face.DownloadManage;
import tornenia.edu.main.face.DownloadRecordDelete;
import tornenia.edu.main.face.Homepage;
import tornenia.edu.main.face.MainActivity;
import tornenia.edu.main.face.MoreFunction;
import tornenia.edu.main.face.R;
import tornenia.edu.main.face.ThemeResourceListActivity;
import tornenia.edu.more.function.DetailedInterfaceActivity;
import tornenia.edu.more.function.RegisterEnterActivity;
import tornenia.edu.more.function.VoucherCenterActivity;

/** Home: the main screen's tabs and menu, 最新推荐 with its adverts, 热门, 主题 and buying a theme. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	@Before
	public void setUp() throws Exception {
		// Runs before every test; every helper below depends on AppHost having been started.
		AppHost.start();
	}

	/** Rows of stubs/data/NAME.tsv, column -> value. */
	static List<Map<String, String>> tsv(String name) throws Exception {
		List<String> lines = Files.readAllLines(Path.of("stubs/data", name + ".tsv"));
		// The first line supplies the map keys, and each later line becomes one map in column
		// order; a file with no lines throws IndexOutOfBoundsException here.
		String[] head = lines.get(0).split("\t");
		List<Map<String, String>> rows = new ArrayList<>();
		for (String line : lines.subList(1, lines.size())) {
			Map<String, String> row = new LinkedHashMap<>();
			// The limit -1 keeps trailing empty cells, so a row ending in a tab still gets "" for
			// its last column; a row with fewer cells than the header throws
			// ArrayIndexOutOfBoundsException.
			for (int k = 0; k < head.length; k++) row.put(head[k], line.split("\t", -1)[k]);
			rows.add(row);
		}
		return rows;
	}

	/**
	 * Scans the file for the first row whose id cell equals id as a string and returns null when
	 * none matches; a file without an id column throws NullPointerException.
	 */
	static Map<String, String> byId(String name, String id) throws Exception {
		for (Map<String, String> r : tsv(name))
			if (r.get("id").equals(id)) return r;
		return null;
	}

	/** The ids of the resources whose column is value, newest first, as the stub lists them. */
	static List<Integer> ids(String column, String value) throws Exception {
		List<Integer> l = new ArrayList<>();
		for (Map<String, String> r : tsv("resources"))
			if (column == null || r.get(column).equals(value)) l.add(Integer.parseInt(r.get("id")));
		// Sorts numerically and descending, e.g. ids 3, 12, 5 give [12, 5, 3], the order the tests
		// expect the app's lists to reach.
		l.sort(Comparator.reverseOrder());
		return l;
	}

	/** MainActivity as WelcomeActivity starts it, with the first page of 最新推荐 shown. */
	static MainActivity start() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("MainActivity", "homepage");
		// setup() takes the activity through create, start and resume; the wait then makes sure
		// the newest list has an adapter and rows before any test reads it.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		waitList((ListView) main.findViewById(R.id.listview_homepage_new));
		return main;
	}

	static void waitList(ListView lv) {
		// Polls up to 100 times with AppHost.run(100) until the list has an adapter and at least
		// one child; it never fails on timeout, so a list that stays empty shows up as a later
		// failing assertion. The final run(300) happens either way.
		for (int i = 0; i < 100 && (lv.getAdapter() == null || lv.getChildCount() == 0); i++) AppHost.run(100);
		AppHost.run(300);
	}

	/** The list's data rows (without header and footer). */
	static List<Object> items(ListView lv) {
		List<Object> l = new ArrayList<>();
		// Only positions between the headers and footers are data rows: with one header and one
		// footer, a count of 12 yields positions 1 to 10.
		for (int i = lv.getHeaderViewsCount(); i < lv.getCount() - lv.getFooterViewsCount(); i++) l.add(lv.getItemAtPosition(i));
		return l;
	}

	static List<Integer> resourceIds(ListView lv) {
		List<Integer> l = new ArrayList<>();
		// Casts every row to Resource, so it only suits lists whose adapters hold Resource
		// objects, not the theme list.
		for (Object o : items(lv)) l.add(((Resource) o).getId());
		return l;
	}

	/** Presses the "more" footer until the list drops it; returns the number of rows before the first press. */
	static int moreToEnd(ListView lv) {
		// The count is taken before any press so callers can check that the first page held fewer
		// rows than the whole data set.
		int first = items(lv).size();
		for (int i = 0; i < 20 && lv.getFooterViewsCount() > 0; i++) {
			// findViewById on the list searches its children, so it finds the footer's button only
			// while the footer is attached.
			lv.findViewById(R.id.button_more_look).performClick();
			AppHost.run(300);
		}
		// After at most 20 presses the footer must be gone; otherwise the list never reported its
		// end and the test fails here.
		assertEquals(0, lv.getFooterViewsCount());
		return first;
	}

	static Intent started() {
		// Each call consumes the next recorded intent and returns null when none is left, so every
		// started activity can be checked only once.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	static void assertStarted(Class<?> c, String key, int value) {
		Intent intent = started();
		// Compares the target class by name; with a null key the extras are skipped, and getInt
		// gives 0 for a missing key.
		assertEquals(c.getName(), intent.getComponent().getClassName());
		if (key != null) assertEquals(value, intent.getExtras().getInt(key));
	}

	static MenuItem menu(MainActivity main, String title) {
		// A fresh menu is built and both create and prepare are run on each call, so item
		// visibility follows the current tab; a missing title returns null, and callers'
		// isVisible() then throws NullPointerException.
		RoboMenu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		main.onPrepareOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getTitle().equals(title)) return menu.getItem(i);
		return null;
	}

	/**
	 * Presses BUTTON_POSITIVE or BUTTON_NEGATIVE on the most recently shown dialog and then calls
	 * AppHost.run(100).
	 */
	static void clickDialog(int which) {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(which).performClick();
		AppHost.run(100);
	}

	static String dialogMessage() {
		// Throws NullPointerException if no dialog has been shown yet.
		return shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString();
	}

	/** Registers and logs in a new user through the app's own login check; returns the name. */
	static String login(MainActivity main) throws Exception {
		// The nanoTime suffix gives each call a new user name, so registration never collides with
		// a user from an earlier test; flag 3 is the answer the test expects from queryRegister.
		String name = "u" + System.nanoTime(), message = main.getString(R.string.message);
		assertEquals(3, UsersDao.queryRegister(name, "secret1", name + "@mail.example", message, "13800000000").getInt("flag"));
		main.isCanRegisterEnter(message, name, "secret1");
		assertTrue(UsersDao.isRegisterEnter(main));
		return name;
	}

	/** Waits until the image view (id, or the child itself for 0) of the parent's child shows the stub's picture. */
	static boolean shows(ViewGroup parent, int child, int id, String picture) {
		// Polls up to 50 times with AppHost.run(100). The view must hold a BitmapDrawable whose
		// Bitmap is the very instance ImageResource holds for the picture (==), so an equal copy
		// does not count; with id 0 the child itself must be the ImageView, as for the banner's
		// pages.
		for (int i = 0; i < 50; i++) {
			View v = parent.getChildAt(child);
			ImageView iv = (ImageView) (id == 0 ? v : v.findViewById(id));
			if (iv.getDrawable() instanceof BitmapDrawable && ImageResource.getImageResource().getBitmap(picture) != null
					&& ((BitmapDrawable) iv.getDrawable()).getBitmap() == ImageResource.getImageResource().getBitmap(picture))
				return true;
			AppHost.run(100);
		}
		return false;
	}

	@Test
	public void mainScreenTabsMenuAndExit() throws Exception {
		MainActivity main = start();
		login(main);
		// The same query is repeated after the two back presses below and must then answer 0
		// instead of 2.
		assertEquals(2, ResourceDao.queryBuyResource(1, 1).getInt("flag"));
		ListView latest = (ListView) main.findViewById(R.id.listview_homepage_new);
		int firstPage = items(latest).size();
		// One footer press must add rows, so the refresh below can be checked by the count
		// returning to firstPage.
		latest.findViewById(R.id.button_more_look).performClick();
		AppHost.run(300);
		assertTrue(items(latest).size() > firstPage);

		int[] tabs = { R.id.imageView_homepage, R.id.imageView_courriculumcentre, R.id.imageView_downloadmanage, R.id.imageView_more };
		int[][] icons = { { R.drawable.title_down_homepage, R.drawable.title_down_homepage2 },
				{ R.drawable.title_down_coursecenter, R.drawable.title_down_coursecenter2 },
				{ R.drawable.title_down_download_manage, R.drawable.title_down_download_manage2 },
				{ R.drawable.title_down_more, R.drawable.title_down_more2 } };
		Class<?>[] pages = { Homepage.class, CurriculumCentre.class, DownloadManage.class, MoreFunction.class };
		LinearLayout middle = (LinearLayout) main.findViewById(R.id.LinLay_main_navigation);
		// Tabs run in the order 1, 2, 3, 0 so the home tab is last and the 刷新 check runs on it.
		// For each, the middle layout must hold that tab's page class and only the selected tab
		// shows its second icon, compared by instance against ImageResource's drawable.
		for (int t : new int[] { 1, 2, 3, 0 }) {
			main.findViewById(tabs[t]).performClick();
			AppHost.run(500);
			assertSame(pages[t], middle.getChildAt(0).getClass());
			for (int k = 0; k < 4; k++)
				assertSame(ImageResource.getImageResource().getDrawable(main.getResources(), icons[k][k == t ? 1 : 0]),
						((ImageView) main.findViewById(tabs[k])).getDrawable());
			// 删除 is visible only on the download tab, index 2, where it must start
			// DownloadRecordDelete with int extra flag 2.
			assertEquals(t == 2, menu(main, "删除").isVisible());
			if (t == 2) {
				main.onOptionsItemSelected(menu(main, "删除"));
				assertStarted(DownloadRecordDelete.class, "flag", 2);
			}
		}
		// Back on the home tab, 刷新 reloads its list from the first page.
		main.onOptionsItemSelected(menu(main, "刷新"));
		// The reload gets AppHost.run(1500) before the list must be back to its first page with
		// its footer again.
		AppHost.run(1500);
		assertEquals(firstPage, items(latest).size());
		assertEquals(1, latest.getFooterViewsCount());

		String app = main.getString(R.string.app_name);
		main.onOptionsItemSelected(menu(main, "退出"));
		assertEquals("您确定要退出" + app + "吗？", dialogMessage());
		// The negative button of the exit dialog must leave the activity running.
		clickDialog(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(main.isFinishing());
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The first back press only shows a toast naming the app; the second one finishes the
		// activity.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals("再按一次退出" + app + "……", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(main.isFinishing());
		assertEquals(0, ResourceDao.queryBuyResource(1, 1).getInt("flag"));

		// A second MainActivity checks the positive button of the same dialog, which must finish
		// it.
		MainActivity other = start();
		other.onOptionsItemSelected(menu(other, "退出"));
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertTrue(other.isFinishing());
	}

	@Test
	public void unfinishedDownloadsPromptUnlessTheirTaskRuns() throws Exception {
		MainActivity main = start();
		// Stores one download for resource 7 with one record, detail 701, of volume 8 with 3
		// downloaded, so the main screen finds unfinished work.
		Download download = new Download();
		download.setResource(7);
		DownloadRecord record = new DownloadRecord();
		record.setDetail_id(701);
		record.setVolume(8);
		record.setDownload_volume(3);
		download.add(record);
		DownloadHandler dh = new DownloadHandler(main);
		dh.insert(download);
		dh.close();
		List<DownloadAsyncTask> tasks = new ArrayList<>();
		// The session's downloadList starts empty, so no task is running for detail 701 when the
		// check first runs.
		TorneniaSession.getSession().put("downloadList", tasks);
		// The private field download holds the Runnable that performs the check; reflection runs
		// it directly.
		java.lang.reflect.Field check = MainActivity.class.getDeclaredField("download");
		check.setAccessible(true);
		((Runnable) check.get(main)).run();
		assertEquals("您的下载列表中有未下载完的课件，是否全部开始下载？", dialogMessage());
		clickDialog(DialogInterface.BUTTON_NEGATIVE);
		// With a task for detail 701 in the list, running the check again must leave the latest
		// dialog not showing.
		tasks.add(new DownloadAsyncTask(main, 701, null));
		((Runnable) check.get(main)).run();
		assertFalse(ShadowAlertDialog.getLatestDialog().isShowing());
	}

	@Test
	public void latestRowsAdvertsPagingAndTaps() throws Exception {
		MainActivity main = start();
		ListView lv = (ListView) main.findViewById(R.id.listview_homepage_new);
		// Every resource id, newest first: the order the newest list must reach after paging.
		List<Integer> all = ids(null, null);
		Map<String, String> r = byId("resources", "" + all.get(0));
		int size = 0;
		// Sums the volume of each lesson of the newest resource and formats it with
		// StringHandle.getVolume, as the row shows it.
		for (Map<String, String> l : tsv("lessons"))
			if (l.get("resource_id").equals(r.get("id"))) size += Integer.parseInt(l.get("volume"));
		String category = byId("categories", r.get("category_id")).get("categoryname");
		// Position 0 is the advert header, so the newest resource sits at position 1; its texts
		// come in the order name, category, volume and download count in parentheses, the count
		// read from the shown Resource.
		View row = lv.getChildAt(1);
		Resource shown = (Resource) lv.getItemAtPosition(1);
		assertEquals(r.get("resourcename") + "\n" + category + "\n" + StringHandle.getVolume(size) + "\n(" + shown.getCountdownload() + ")\n",
				AppHost.texts(row));
		assertEquals(Float.parseFloat(r.get("score")), ((RatingBar) row.findViewById(R.id.ratingBar_list_homepage_new)).getRating(), 0.01);
		assertTrue(shows(lv, 1, R.id.imageView_list_homepage_new_png, r.get("picture")));

		List<Map<String, String>> adverts = tsv("adverts");
		// The banner is the first child of the header view and must hold one page per advert row,
		// each showing that row's picture.
		ViewFlipper banner = (ViewFlipper) ((ViewGroup) lv.getChildAt(0)).getChildAt(0);
		assertEquals(adverts.size(), banner.getChildCount());
		for (int k = 0; k < adverts.size(); k++) assertTrue(shows(banner, k, 0, adverts.get(k).get("picture")));
		int before = banner.getDisplayedChild();
		// Waits up to 50 runs of AppHost.run(100) for the flipper to move on by itself.
		for (int i = 0; i < 50 && banner.getDisplayedChild() == before; i++) AppHost.run(100);
		assertNotEquals(before, banner.getDisplayedChild());

		// The first page must be shorter than the whole set, and the fully paged list must equal
		// all in order.
		assertTrue(moreToEnd(lv) < all.size());
		assertEquals(all, resourceIds(lv));
		lv.performItemClick(lv.getChildAt(1), 1, 0);
		assertStarted(DetailedInterfaceActivity.class, "recouseid", all.get(0));

		// Adverts are visited last to first, and setDisplayedChild picks which page the click acts
		// on. A theme_id of 0 must open the advert's resource detail; any other value opens
		// AdvertisementItemsActivity, whose list must page through exactly that theme's resources,
		// newest first.
		for (int k = adverts.size() - 1; k >= 0; k--) {
			banner.setDisplayedChild(k);
			banner.performClick();
			String theme = adverts.get(k).get("theme_id");
			if (theme.equals("0")) {
				assertStarted(DetailedInterfaceActivity.class, "recouseid", Integer.parseInt(adverts.get(k).get("resource_id")));
				continue;
			}
			// peek leaves the intent queued, so it is still there when AppHost.next is called.
			assertEquals(AdvertisementItemsActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity().getComponent().getClassName());
			Activity items = AppHost.next();
			ListView il = (ListView) items.findViewById(R.id.listview_homepage_theme_res);
			waitList(il);
			moreToEnd(il);
			assertEquals(ids("theme_id", theme), resourceIds(il));
		}
	}

	@Test
	public void hotListWithMore() throws Exception {
		MainActivity main = start();
		main.findViewById(R.id.iV_title_homepage_hot).performClick();
		ListView lv = (ListView) main.findViewById(R.id.listview_homepage_hot);
		waitList(lv);
		// The hot list must page like the newest list and hold the same set of resources in a
		// different order, with download counts never rising from one row to the next.
		assertTrue(moreToEnd(lv) < ids(null, null).size());
		List<Integer> hot = resourceIds(lv);
		assertEquals(new java.util.HashSet<>(ids(null, null)), new java.util.HashSet<>(hot));
		assertNotEquals(ids(null, null), hot);
		List<Object> rows = items(lv);
		for (int i = 1; i < rows.size(); i++)
			assertTrue(((Resource) rows.get(i - 1)).getCountdownload() >= ((Resource) rows.get(i)).getCountdownload());
		// Position 0 must map to hot.get(0), the first data row.
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		assertStarted(DetailedInterfaceActivity.class, "recouseid", hot.get(0));
	}

	@Test
	public void refreshButtonsAfterAFailedLoadAndAFailedMore() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		// With no active network the activity is built and each of the three home sub-tabs is
		// opened once, so each first load fails; the network is restored afterwards.
		shadowOf(cm).setActiveNetworkInfo(null);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("MainActivity", "homepage")).setup().get();
		int[][] pages = { { R.id.iV_title_homepage_hot, R.id.button_refresh_hot, R.id.listview_homepage_hot },
				{ R.id.iV_title_homepage_theme, R.id.button_refresh_theme, R.id.listview_homepage_theme },
				{ R.id.iV_title_homepage_new, R.id.button_refresh_new, R.id.listview_homepage_new } };
		for (int[] p : pages) {
			main.findViewById(p[0]).performClick();
			AppHost.run(500);
		}
		shadowOf(cm).setActiveNetworkInfo(online);
		ViewGroup middle = (ViewGroup) main.findViewById(R.id.LinLay_main_homepage);
		// On each sub-tab the refresh button must show and must fill the list; the page's child
		// count taken before refreshing must be the same after reopening the tab.
		for (int[] p : pages) {
			main.findViewById(p[0]).performClick();
			ViewGroup page = (ViewGroup) middle.getChildAt(0);
			int children = page.getChildCount();
			assertTrue(main.findViewById(p[1]).isShown());
			main.findViewById(p[1]).performClick();
			waitList((ListView) main.findViewById(p[2]));
			main.findViewById(p[0]).performClick();
			AppHost.run(300);
			assertEquals(children, page.getChildCount());
			assertFalse(items((ListView) main.findViewById(p[2])).isEmpty());
		}
		CoursesTest.online(false);
		// online(true) runs in finally so a throwing click cannot leave later code offline; the
		// failed press must show the 加载失败 toast.
		try {
			main.findViewById(R.id.button_more_look).performClick();
		} finally {
			CoursesTest.online(true);
		}
		assertEquals("加载失败", ShadowToast.getTextOfLatestToast());
		// Offline again, 刷新 on the newest tab must bring its refresh button back.
		shadowOf(cm).setActiveNetworkInfo(null);
		main.onOptionsItemSelected(menu(main, "刷新"));
		AppHost.run(1000);
		assertTrue(main.findViewById(R.id.button_refresh_new).isShown());
	}

	@Test
	public void themesAndBuyingATheme() throws Exception {
		MainActivity main = start();
		main.findViewById(R.id.iV_title_homepage_theme).performClick();
		ListView lv = (ListView) main.findViewById(R.id.listview_homepage_theme);
		waitList(lv);
		List<Map<String, String>> themes = tsv("themes");
		// The first row shows the theme name and introduction, each followed by a newline.
		assertEquals(themes.get(0).get("themename") + "\n" + themes.get(0).get("introduction") + "\n", AppHost.texts(lv.getChildAt(0)));
		assertTrue(shows(lv, 0, R.id.imageView_list_homepage_theme_png, themes.get(0).get("picture")));
		assertTrue(moreToEnd(lv) < themes.size());
		List<Object> rows = items(lv);
		// After paging, the rows must be exactly the themes of the file, in file order.
		assertEquals(themes.size(), rows.size());
		for (int k = 0; k < themes.size(); k++) assertEquals(themes.get(k).get("themename"), ((Theme) rows.get(k)).getThemename());

		int free = 0, paid = 0;
		// free and paid end as the last index priced 0 or less and above 0; both start at 0, so a
		// file lacking one kind leaves that index at 0.
		for (int k = 0; k < themes.size(); k++) if (Float.parseFloat(themes.get(k).get("price")) > 0) paid = k; else free = k;
		// A null view is passed, so the position alone picks the theme; a free theme must hide its
		// buy bar.
		lv.performItemClick(null, free, free);
		Activity freeTheme = AppHost.next();
		waitList((ListView) freeTheme.findViewById(R.id.listview_homepage_theme_res));
		assertEquals(View.GONE, freeTheme.findViewById(R.id.linlay_main_theme_buy).getVisibility());

		lv.performItemClick(null, paid, paid);
		Activity theme = AppHost.next();
		assertSame(ThemeResourceListActivity.class, theme.getClass());
		ListView il = (ListView) theme.findViewById(R.id.listview_homepage_theme_res);
		waitList(il);
		moreToEnd(il);
		assertEquals(ids("theme_id", themes.get(paid).get("id")), resourceIds(il));
		float price = Float.parseFloat(themes.get(paid).get("price"));
		TextView buy = (TextView) theme.findViewById(R.id.button_theme_buy);
		assertTrue(buy.isShown());
		// The label carries the price as StringHandle.getPrice formats it.
		assertEquals("购买主题（需要花费" + StringHandle.getPrice(price) + "元）", buy.getText().toString());

		// Without a login the buy asks to log in and the positive button opens
		// RegisterEnterActivity; logged in with no balance, it offers a recharge that opens
		// VoucherCenterActivity.
		buy.performClick();
		assertEquals("访问此内容需要登录", dialogMessage());
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertStarted(RegisterEnterActivity.class, null, 0);
		String name = login(main);
		buy.performClick();
		assertEquals("您的余额不足，是否充值？", dialogMessage());
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertStarted(VoucherCenterActivity.class, null, 0);
		// The balance is set to price plus 5 and the login repeated so the session user has it;
		// e.g. price 12 gives 17, and 5 must remain both in the session and on the server after
		// buying.
		AppHost.server.setBalance(name, price + 5);
		main.isCanRegisterEnter(main.getString(R.string.message), name, "secret1");
		buy.performClick();
		assertEquals("购买成功", ShadowToast.getTextOfLatestToast());
		assertEquals(5, ((Users) TorneniaSession.getSession().get("user")).getBalance(), 0.001);
		assertEquals(5, UsersDao.queryRegisterEnter("", name, "secret1").getJSONObject("user").getDouble("balance"), 0.001);
		// A second buy must be refused with the 已经购买过此内容 toast.
		buy.performClick();
		assertEquals("已经购买过此内容", ShadowToast.getTextOfLatestToast());
	}
}
