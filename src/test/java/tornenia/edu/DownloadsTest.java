/*
 * Robolectric tests of the download side of the app. They cover the resource detail page with its
 * favourite, buy and gallery actions, picking lessons into the download queue, the download
 * manager's running and finished tabs, deleting records with their files, and playback of finished
 * lessons. The network is steered through the JVM's http.proxyPort: slow() routes the app through
 * a pacing proxy, answer() through a server returning one fixed body, and tearDown restores the
 * stub's port. Downloads run in the background, so tests poll with until() and AppHost.run() and
 * read progress from DownloadRecord rows. Finished files are compared byte for byte with what the
 * stub serves.
 */
package tornenia.edu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.DatabaseUtils;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import tornenia.edu.client.dao.UsersDao;
import tornenia.edu.client.dao.TorneniaSession;
import tornenia.edu.client.database.DownloadHandler;
import tornenia.edu.client.database.DownloadRecord;
import tornenia.edu.client.database.DownloadRecordHandler;
import tornenia.edu.client.database.RecordHandler;
import tornenia.edu.client.po.Users;
import tornenia.edu.client.scroll.GarrleyImageScroll;
import tornenia.edu.client.video.FlashActivity;
import tornenia.edu.client.video.MediaPlayActivity;
import tornenia.edu.main.face.MainActivity;
import tornenia.edu.main.face.R;
import tornenia.edu.more.function.DetailedInterfaceActivity;
import tornenia.edu.more.function.RegisterActivity;
import tornenia.edu.more.function.VoucherCenterActivity;

/** Downloads: the detail page, lesson downloads, the download manager, deleting records, playback. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
	/**
	 * Volatile because the copying threads read it while the test thread changes it; 0 lets
	 * answers through without a pause.
	 */
	static volatile int delay;
	/**
	 * Created by the first slow() call and kept for the rest of the run; later calls only change
	 * delay and the port.
	 */
	static ServerSocket proxy;

	@Before
	public void setUp() throws Exception {
		AppHost.start();
		// The phone's free storage (the host reports none unless told); no SD card is mounted.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
	}

	@After
	public void tearDown() {
		delay = 0;
		// Undoes slow() and answer() for the next test, so the app's new requests go straight to
		// the stub.
		System.setProperty("http.proxyPort", "" + AppHost.server.port());
	}

	/** A slow network: from now on the app reaches the stub through a proxy that passes on 256 bytes of each answer per ms milliseconds. */
	static void slow(int ms) throws Exception {
		delay = ms;
		if (proxy == null) {
			// Port 0 lets the system pick a free port.
			proxy = new ServerSocket(0);
			daemon(() -> {
				while (true) {
					// Each app connection gets its own connection to the stub, and two threads
					// copy the two directions.
					Socket c = proxy.accept(), s = new Socket("127.0.0.1", AppHost.server.port());
					daemon(() -> copy(c.getInputStream(), s.getOutputStream(), false));
					// Only the stub's answers are paced. A 4K answer at 100 ms needs at least 16
					// chunks, so it takes about 1.6 s.
					daemon(() -> copy(s.getInputStream(), c.getOutputStream(), true));
				}
			});
		}
		System.setProperty("http.proxyPort", "" + proxy.getLocalPort());
	}

	/** From now on every request of the app is answered with this body, and each file under /upload/ is out of reach. */
	static void answer(String body) throws Exception {
		// Opens a new server on each call, and its accept loop runs for the rest of the run.
		ServerSocket server = new ServerSocket(0);
		daemon(() -> {
			while (true) {
				Socket c = server.accept();
				daemon(() -> {
					String head = "";
					// Reads byte by byte until the blank line that ends the header, or the end of
					// the stream; each byte becomes one char, which is enough for ASCII headers.
					for (int b; !head.endsWith("\r\n\r\n") && (b = c.getInputStream().read()) >= 0;)
						head += (char) b;
					java.util.regex.Matcher length = java.util.regex.Pattern.compile("(?i)content-length: *(\\d+)").matcher(head);
					// Swallows the request body by its Content-Length, or nothing when there is
					// none, before answering.
					c.getInputStream().readNBytes(length.find() ? Integer.parseInt(length.group(1)) : 0);
					// An /upload/ request gets its connection closed without a byte. Every other
					// request gets the body with no length header, so the body ends at the close.
					if (!head.contains("/upload/"))
						c.getOutputStream().write(("HTTP/1.0 200 OK\r\n\r\n" + body).getBytes("UTF-8"));
					c.close();
				});
			}
		});
		System.setProperty("http.proxyPort", "" + server.getLocalPort());
	}

	/**
	 * Lets a lambda that throws checked exceptions run on a thread.
	 */
	interface Job {
		void run() throws Exception;
	}

	/**
	 * Daemon threads do not keep the JVM alive after the tests. Any exception ends the thread
	 * quietly, which is how a copy loop stops when its socket closes.
	 */
	static void daemon(Job job) {
		Thread t = new Thread(() -> {
			try {
				job.run();
			} catch (Exception e) {
			}
		});
		t.setDaemon(true);
		t.start();
	}

	static void copy(InputStream in, OutputStream out, boolean paced) throws Exception {
		byte[] b = new byte[256];
		// The sleep sits in the loop's update, so it follows each written chunk; a read of -1 ends
		// the copy.
		for (int n; (n = in.read(b)) > 0; Thread.sleep(paced ? delay : 0)) {
			out.write(b, 0, n);
			out.flush();
		}
	}

	/** Registers and logs in a new user as the login screen does (the Account issue's job). */
	static void login(String name) throws Exception {
		// The registration's answer is ignored; the login's JSON is what fills the session.
		UsersDao.queryRegister(name, "pw123456", name + "@test.cn", "android", "13800000000");
		Users.parseObjJsonEnter(UsersDao.queryRegisterEnter("android", name, "pw123456"));
		// commit() writes synchronously, so screens built afterwards read 1.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("isRegister", 1).commit();
	}

	/** The detail page as a resource row opens it, once its data has arrived. */
	static DetailedInterfaceActivity detail(int id) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), DetailedInterfaceActivity.class).putExtra("recouseid", id);
		DetailedInterfaceActivity a = Robolectric.buildActivity(DetailedInterfaceActivity.class, i).setup().get();
		// Polls up to 100 times at 100 ms for the resource section to become visible; on time-out
		// it returns the page as it is.
		for (int k = 0; k < 100 && a.findViewById(R.id.linLay_detailed_interface_resource).getVisibility() != View.VISIBLE; k++)
			AppHost.run(100);
		return a;
	}

	/** 下载 on the detail page, the given lessons (0-based) ticked in the picker, then its 下载 button. */
	static void download(DetailedInterfaceActivity a, int... lessons) {
		a.findViewById(R.id.imageView_detailed_interface_download).performClick();
		// Indexes are picker rows, 0 for the first lesson.
		for (int k : lessons)
			shadowOf(dialog()).clickOnItem(k);
		press(AlertDialog.BUTTON_POSITIVE);
	}

	/** Presses a button of the dialog on show, and lets the main looper run its answer. */
	static void press(int which) {
		dialog().getButton(which).performClick();
		// Idling runs everything the click posted to the main looper, so the dialog's answer has
		// happened when this returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static AlertDialog dialog() {
		// This is the most recent dialog of the whole run, so a check of its title also shows that
		// no newer dialog has appeared.
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	static String texts(Activity a) {
		return AppHost.texts(a.getWindow().getDecorView());
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** A file as the stub serves it under /upload/. */
	static byte[] served(String path) throws Exception {
		try (InputStream in = new URL("http://downloads.example/upload/" + path).openStream()) {
			return in.readAllBytes();
		}
	}

	/** Runs the app until the condition holds (at most 20 s). */
	static void until(java.util.function.BooleanSupplier condition) {
		// The condition is checked once more after the loop, so a time-out fails the test.
		for (int k = 0; k < 200 && !condition.getAsBoolean(); k++)
			AppHost.run(100);
		assertTrue(condition.getAsBoolean());
	}

	/** Whether the lesson's download record is complete. */
	static boolean done(int lesson) {
		DownloadRecord r = record(lesson);
		// Complete means a record exists, its size is known (above zero) and the downloaded count
		// has reached that size.
		return r != null && r.getVolume() > 0 && r.getDownload_volume() >= r.getVolume();
	}

	static File saved(DownloadRecord r) {
		// Downloaded lessons live in "resource" under the app's files directory, named by the
		// record's local field.
		return new File(RuntimeEnvironment.getApplication().getFilesDir(), "resource/" + r.getLocal());
	}

	static DownloadRecord record(int lesson) {
		// Opens and closes its own handler on each call, so polling loops do not keep the database
		// open.
		DownloadRecordHandler h = new DownloadRecordHandler(RuntimeEnvironment.getApplication());
		DownloadRecord r = h.queryRecordByDetailId(lesson);
		h.close();
		return r;
	}

	/**
	 * Resource 2's detail page: its texts, picture and browse record, the info toggle, and the
	 * favourite. Buying is tried as a guest, for a free resource, with too little money and with
	 * enough. The test also checks the lesson picker once the resource is bought, and the
	 * gallery's scroll view.
	 */
	@Test
	public void detailPage() throws Exception {
		DetailedInterfaceActivity a = detail(2);
		assertTrue(texts(a).contains("汉字书写\n视频\n62K\n(340)\n5元\n3元\n"));
		assertEquals(View.VISIBLE, a.findViewById(R.id.imageView_detailed_interface_pad).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.imageView_detailed_interface_phone).getVisibility());
		assertEquals(4.0f, ((RatingBar) a.findViewById(R.id.ratingBar_detailed_interface)).getRating(), 0);
		ImageView picture = (ImageView) a.findViewById(R.id.imageView_detailed_interface_png);
		// The picture arrives in the background, so the test waits until the drawable holds a
		// bitmap.
		until(() -> ((BitmapDrawable) picture.getDrawable()).getBitmap() != null);
		RecordHandler rh = new RecordHandler(a);
		assertEquals("汉字书写", rh.queryByBrowse().get(0).getTitle());
		a.findViewById(R.id.textView_detailed_interface_openclose).performClick();
		// Opening the info lets its text grow to its content's height.
		assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, a.findViewById(R.id.textView_detailed_interface_info).getLayoutParams().height);
		assertTrue(texts(a).contains("收起\n一笔一画"));
		a.findViewById(R.id.textView_detailed_interface_openclose).performClick();
		assertTrue(texts(a).contains("展开"));

		a.findViewById(R.id.imageView_detailed_interface_store).performClick();
		assertEquals("已加入收藏夹", ShadowToast.getTextOfLatestToast());
		// The favourites list resource 2 first.
		assertEquals(2, rh.queryByFavorite().get(0).getResource());
		rh.close();

		a.findViewById(R.id.imageView_detailed_interface_buy).performClick();
		assertEquals("请先登录或注册", shadowOf(dialog()).getMessage());
		// The neutral button is the one that leads to RegisterActivity.
		press(AlertDialog.BUTTON_NEUTRAL);
		assertEquals(RegisterActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// Resource 4 is free, so pressing buy only shows a toast.
		detail(4).findViewById(R.id.imageView_detailed_interface_buy).performClick();
		assertEquals("此课件免费，无需购买！", ShadowToast.getTextOfLatestToast());

		login("detailbuyer");
		a.findViewById(R.id.imageView_detailed_interface_buy).performClick();
		assertEquals("购买此课件需要花费3元", shadowOf(dialog()).getMessage());
		// Confirming the 3-yuan purchase with a zero balance brings up the recharge question,
		// whose positive button opens VoucherCenterActivity.
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("您的余额不足，是否充值？", shadowOf(dialog()).getTitle());
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(VoucherCenterActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// The server balance is raised and the login repeated, so the session's user carries the
		// new balance.
		AppHost.server.setBalance("detailbuyer", 10);
		Users.parseObjJsonEnter(UsersDao.queryRegisterEnter("android", "detailbuyer", "pw123456")); // as the service's auto-login does
		a.findViewById(R.id.imageView_detailed_interface_buy).performClick();
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("购买成功", ShadowToast.getTextOfLatestToast());
		// 10 minus the 3-yuan price leaves 7.
		assertEquals(7f, ((Users) TorneniaSession.getSession().get("user")).getBalance(), 0.001);
		assertTrue(tornenia.edu.client.dao.ResourceDao.queryBuyResourceList().toString().contains("汉字书写"));
		a.findViewById(R.id.imageView_detailed_interface_download).performClick();
		assertEquals("请选择要下载的课件", shadowOf(dialog()).getTitle());

		Gallery g = (Gallery) a.findViewById(R.id.gallery_detailed_interface);
		assertEquals(2, g.getAdapter().getCount());
		// Clicking gallery position 1 opens GarrleyImageScroll holding both images and showing the
		// second, so scrollX equals one view width.
		g.performItemClick(null, 1, 1);
		Activity s = AppHost.next();
		assertTrue(s instanceof GarrleyImageScroll);
		ViewGroup v = (ViewGroup) s.findViewById(R.id.myImageScrollView);
		assertEquals(2, v.getChildCount());
		int w = v.getWidth();
		assertEquals(w, v.getScrollX());
		long t = SystemClock.uptimeMillis();
		// Down at x 10, then move and up at w - 10, all at y 100, make a rightward drag of w - 20
		// pixels. After it the view has scrolled back to the first image at 0.
		for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, 10 }, { MotionEvent.ACTION_MOVE, w - 10 }, { MotionEvent.ACTION_UP, w - 10 } })
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], e[1], 100, 0));
		assertEquals(0, v.getScrollX());
	}

	/**
	 * Resource 14's two lessons, 1401 and 1402. The test checks the picker's rows, the toast when
	 * nothing ends up ticked, the queue running one lesson at a time, the saved files against the
	 * served ones, and a download count raised by one.
	 */
	@Test
	public void downloadLessons() throws Exception {
		DetailedInterfaceActivity a = detail(14);
		// Read before downloading so the count can be compared afterwards.
		String count = text(a.getWindow().getDecorView(), R.id.textView_detailed_interface_download_num);
		a.findViewById(R.id.imageView_detailed_interface_download).performClick();
		ListView picker = dialog().getListView();
		assertEquals("1. 小星星.mp3\n(4K)\n", AppHost.texts(picker.getAdapter().getView(0, null, picker)));
		assertEquals("2. 两只老虎.yun1\n(40K)\n", AppHost.texts(picker.getAdapter().getView(1, null, picker)));
		// nothing ticked, after a tick that was cancelled and after 全选 twice: only a toast, no download row
		shadowOf(dialog()).clickOnItem(0);
		press(AlertDialog.BUTTON_NEGATIVE);
		download(a);
		assertEquals("您没有选择需要下载的课件", ShadowToast.getTextOfLatestToast());
		a.findViewById(R.id.imageView_detailed_interface_download).performClick();
		press(AlertDialog.BUTTON_NEUTRAL);
		press(AlertDialog.BUTTON_NEUTRAL);
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("您没有选择需要下载的课件", ShadowToast.getTextOfLatestToast());
		DownloadHandler dh = new DownloadHandler(a);
		// Neither empty attempt leaves a row in the download table.
		assertEquals(0, DatabaseUtils.queryNumEntries(dh.getReadableDatabase(), "download"));
		a.findViewById(R.id.imageView_detailed_interface_download).performClick();
		shadowOf(dialog()).clickOnItem(0);
		shadowOf(dialog()).clickOnItem(1);
		// Paced before confirming, so the first lesson is still being fetched when the queue is
		// inspected.
		slow(100);
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("您所选择的课件已经加入到下载列表……", ShadowToast.getTextOfLatestToast());
		// one after another: the second lesson waits while the first is fetched
		List<AsyncTask<?, ?, ?>> queue = (List<AsyncTask<?, ?, ?>>) TorneniaSession.getSession().get("downloadList");
		// The session's "downloadList" holds both tasks; the second stays PENDING until the first
		// is done.
		assertEquals(2, queue.size());
		assertEquals(AsyncTask.Status.PENDING, queue.get(1).getStatus());
		// Turning pacing off lets the rest of the transfer finish quickly.
		delay = 0;
		until(() -> queue.isEmpty() && done(1401) && done(1402));
		List<DownloadRecord> lessons = dh.queryDownloaded().get(0).getDownloadRecords();
		dh.close();
		assertEquals(2, lessons.size());
		for (DownloadRecord r : lessons) {
			// Site 1 is what the phone choice records, as fullSdCardDownloadsToThePhone also
			// shows; setUp mounts no card.
			assertEquals(1, r.getSite());
			// The lesson's address is asked from ResourceDao again; its "message" is the path
			// under /upload/.
			String path = tornenia.edu.client.dao.ResourceDao.queryDetailResourceAddress("android", r.getDetail_id(), 0).getString("message");
			assertArrayEquals(served(path), Files.readAllBytes(saved(r).toPath()));
		}
		// the resource's download counted once, by its first lesson
		int before = Integer.parseInt(count.replaceAll("\\D", ""));
		// A fresh detail page must show the count one higher, so a count of 340 reads (341) after
		// two lessons, not (342).
		assertEquals("(" + (before + 1) + ")", text(detail(14).getWindow().getDecorView(), R.id.textView_detailed_interface_download_num));
	}

	@Test
	public void unreadableAddress() throws Exception {
		// A page that is no answer of the server's, where the lesson's address should be.
		DetailedInterfaceActivity a = detail(14);
		// From here every answer, the lesson address included, is the maintenance page, and lesson
		// files cannot be fetched.
		answer("<html>系统维护中</html>");
		download(a, 0);
		// The latest dialog is still the picker, so the failure brought up no other dialog.
		until(() -> "您的网络不给力，下载终止，稍将会重新启动下载……".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("请选择要下载的课件", shadowOf(dialog()).getTitle());
	}

	@Test
	public void fullSdCardDownloadsToThePhone() throws Exception {
		// an SD card with no room (the host reports none unless told), the phone with room
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		download(detail(14), 0);
		// The app asks whether to use the phone instead; yes must save the lesson there, at site
		// 1.
		assertEquals("SD卡空间不足，是否下载到手机上？", shadowOf(dialog()).getMessage());
		press(AlertDialog.BUTTON_POSITIVE);
		until(() -> done(1401));
		assertEquals(1, record(1401).getSite());
	}

	/** The lesson rows of row k of a download manager list, the row opened first if it is not. */
	static ListView lessons(ListView list, int k) {
		// Rows of a manager list open on a click to show their lessons; the nested list is absent
		// until then.
		if (list.getChildAt(k).findViewById(R.id.list_view_download_record) == null) {
			list.getChildAt(k).performClick();
			// A short run so the opened row is laid out before it is read.
			AppHost.run(100);
		}
		return (ListView) list.getChildAt(k).findViewById(R.id.list_view_download_record);
	}

	/**
	 * A finished flash lesson (501) and a paced audio pair (1401, 1402). The test checks progress,
	 * pause and resume of the running lesson, and the finished tab opening each player with the
	 * saved file. It also checks that a lesson whose file was deleted is offered for download
	 * again.
	 */
	@Test
	public void downloadManager() throws Exception {
		download(detail(5), 0);
		until(() -> done(501));
		// Paced from here, so 1402 is still running when the manager is opened.
		slow(100);
		download(detail(14), 0, 1);
		// The "homepage" extra opens MainActivity on its home page; the download icon's handler is
		// then called directly.
		MainActivity m = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("MainActivity", "homepage")).setup().get();
		m.titleDownOnClickListen(m.findViewById(R.id.imageView_downloadmanage));
		m.findViewById(R.id.iV_download_now).performClick();
		ListView now = (ListView) m.findViewById(R.id.listview_downoadmanage_now);
		// Waits until only 1402 is left in the running row and its percentage has moved off 0%.
		until(() -> done(1401) && lessons(now, 0).getChildCount() == 1
				&& !text(lessons(now, 0).getChildAt(0), R.id.textView_progressbar_num).equals("0%"));
		String progress = text(lessons(now, 0).getChildAt(0), R.id.textView_progressbar_num);
		assertTrue(progress, texts(m).contains("儿歌联唱\n音频\n共2课时\n2. 两只老虎.yun1\n" + progress + "\n"));
		lessons(now, 0).getChildAt(0).findViewById(R.id.imageView_list_download_now_pauseorbegin).performClick();
		AppHost.run(1500);
		// After the pause, 1.5 s more must not move the stored volume, and it must still be short
		// of the file's size.
		long paused = record(1402).getDownload_volume();
		AppHost.run(1500);
		assertEquals(paused, record(1402).getDownload_volume());
		assertTrue(paused < record(1402).getVolume());
		delay = 0;
		// The same button starts the lesson again.
		lessons(now, 0).getChildAt(0).findViewById(R.id.imageView_list_download_now_pauseorbegin).performClick();
		until(() -> done(1402));
		assertArrayEquals(served("file/1402.yun1"), Files.readAllBytes(saved(record(1402)).toPath()));

		m.findViewById(R.id.iV_download_before).performClick();
		AppHost.run(300);
		ListView before = (ListView) m.findViewById(R.id.listview_downloadmanage_before);
		// Among finished rows, row 0 is resource 5's flash lesson and row 1 holds resource 14's
		// two lessons.
		assertTrue(texts(m).contains("乘法口诀\nflash\n共2课时\n"));
		// A finished lesson's play button starts the player for its type, with the saved path as
		// "address".
		lessons(before, 0).getChildAt(0).findViewById(R.id.imageView_list_download_now_pauseorbegin2).performClick();
		Intent flash = shadowOf(m).getNextStartedActivity();
		assertEquals(FlashActivity.class.getName(), flash.getComponent().getClassName());
		assertEquals(saved(record(501)).getPath(), flash.getStringExtra("address"));
		lessons(before, 1).getChildAt(1).findViewById(R.id.imageView_list_download_now_pauseorbegin2).performClick();
		Intent media = shadowOf(m).getNextStartedActivity();
		assertEquals(MediaPlayActivity.class.getName(), media.getComponent().getClassName());
		assertEquals(saved(record(1402)).getPath(), media.getStringExtra("address"));
		// The course extra joins the resource name and the lesson title with two spaces.
		assertEquals("儿歌联唱  2. 两只老虎.yun1", media.getStringExtra("course"));

		// With its file deleted, playing 1401 asks whether to download it again, and the negative
		// button reads 删除任务.
		saved(record(1401)).delete();
		lessons(before, 1).getChildAt(0).findViewById(R.id.imageView_list_download_now_pauseorbegin2).performClick();
		assertEquals("此文件已经不存在或已经删除，是否重新下载？", shadowOf(dialog()).getMessage());
		assertEquals("删除任务", dialog().getButton(AlertDialog.BUTTON_NEGATIVE).getText());
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("已经加入下载列表，请到下载列表中启动下载。", ShadowToast.getTextOfLatestToast());
		DownloadHandler dh = new DownloadHandler(m);
		// Yes puts 1401 back among the unfinished downloads.
		assertEquals(1401, dh.queryDownloading().get(0).getDownloadRecords().get(0).getDetail_id());
		dh.close();
	}

	/** Menu 删除 of the download tab: the screen it opens. */
	static Activity deleteScreen(MainActivity m) throws Exception {
		// Builds the options menu as the platform would, create then prepare, and picks its first
		// item, which must be visible on the download tab.
		Menu menu = new RoboMenu(m);
		m.onCreateOptionsMenu(menu);
		m.onPrepareOptionsMenu(menu);
		assertTrue(menu.getItem(0).isVisible());
		m.onOptionsItemSelected(menu.getItem(0));
		Activity d = AppHost.next();
		// Lets the delete screen load its lists.
		AppHost.run(500);
		return d;
	}

	@Test
	public void deleteRecords() throws Exception {
		// The Android 2.x the app was written for ran AsyncTasks side by side; the host runs them one at a time.
		ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		// 1401 and 1402 finish first; then resource 4's three lessons start under pacing.
		download(detail(14), 0, 1);
		until(() -> done(1401) && done(1402));
		slow(100);
		download(detail(4), 0, 1, 2);
		// The head of the queue is the task fetching 401.
		AsyncTask<?, ?, ?> running = ((List<AsyncTask<?, ?, ?>>) TorneniaSession.getSession().get("downloadList")).get(0);
		MainActivity m = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("MainActivity", "homepage")).setup().get();
		m.titleDownOnClickListen(m.findViewById(R.id.imageView_downloadmanage));
		m.findViewById(R.id.iV_download_now).performClick();
		Activity d = deleteScreen(m);
		// Clicking the first lesson row of the first running resource selects that lesson.
		lessons((ListView) d.findViewById(R.id.listview_downoadmanage_now), 0).getChildAt(0).performClick();
		d.findViewById(R.id.button_download_delete).performClick();
		assertEquals("您确定要删除以下课件吗？\n1. 十以内加减法 第1课", shadowOf(dialog()).getMessage());
		// The running download has already written part of 401's file.
		File file = saved(record(401));
		assertTrue(file.exists());
		press(AlertDialog.BUTTON_POSITIVE);
		// Deleting must end the running task and remove 401's record and file, while 402 and 403
		// carry on.
		until(() -> running.getStatus() == AsyncTask.Status.FINISHED);
		assertEquals(null, record(401));
		assertTrue(!file.exists());
		delay = 0;
		until(() -> done(402) && done(403));

		d.findViewById(R.id.iV_download_before).performClick();
		AppHost.run(500);
		// Selecting all on the finished tab picks four lessons: both of resource 14 and 402 and
		// 403 of resource 4.
		d.findViewById(R.id.button_download_select).performClick();
		d.findViewById(R.id.button_download_delete).performClick();
		assertEquals("您确定要删除以下课件吗？\n1. 儿歌联唱 第1课\n2. 儿歌联唱 第2课\n3. 十以内加减法 第2课\n4. 十以内加减法 第3课", shadowOf(dialog()).getMessage());
		press(AlertDialog.BUTTON_POSITIVE);
		DownloadHandler dh = new DownloadHandler(m);
		// Both tables are empty, and the resource folder holds no file.
		assertEquals(0, dh.queryDownloaded().size() + dh.queryDownloading().size());
		dh.close();
		assertEquals(0, new File(m.getFilesDir(), "resource").list().length);

		// both lists empty now: select all and delete do nothing
		d = deleteScreen(m);
		// With both lists empty, selecting all and deleting must go through on each tab without
		// throwing.
		for (int tab : new int[] { R.id.iV_download_now, R.id.iV_download_before }) {
			d.findViewById(tab).performClick();
			AppHost.run(300);
			d.findViewById(R.id.button_download_select).performClick();
			d.findViewById(R.id.button_download_delete).performClick();
		}
	}

	/**
	 * Playback: the media player's clock, pause, volume, seeking and teardown, a missing file, and
	 * the flash screen's plugin install and page calls.
	 */
	@Test
	public void playback() throws Exception {
		download(detail(14), 1);
		download(detail(5), 0);
		until(() -> done(1402) && done(501));
		// The device's decoder (the host's media info) knows the lesson file, opened past Juan's cover.
		DataSource.setFileDescriptorTransform((fd, offset) -> {
			// Turns each file descriptor into "size@offset", so the media info registered below
			// can be keyed by file size and offset.
			try {
				return new FileInputStream(fd).getChannel().size() + "@" + offset;
			} catch (java.io.IOException e) {
				return e.toString();
			}
		});
		File yun = saved(record(1402));
		// Registers a 5-second media for the lesson file, under the same key form the transform
		// produces.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(yun.length() + "@" + 31 * 1241), new ShadowMediaPlayer.MediaInfo(5000, 0));
		// A one-slot array lets the create listener hand the player's shadow out of the lambda.
		ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> player[0] = shadow);
		MediaPlayActivity p = Robolectric.buildActivity(MediaPlayActivity.class,
				new Intent().putExtra("address", yun.getPath()).putExtra("course", "儿歌联唱  2. 两只老虎.yun1")).setup().get();
		// 1.3 s of main-looper time: playing has started, and the clock shows second 1 of 5.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1300));
		assertEquals(ShadowMediaPlayer.State.STARTED, player[0].getState());
		assertTrue(texts(p), texts(p).contains("儿歌联唱  2. 两只老虎.yun1\n00:00:01/00:00:05\n"));
		// The play button toggles between pause and start.
		p.findViewById(R.id.vedio_button_play_7513).performClick();
		assertEquals(ShadowMediaPlayer.State.PAUSED, player[0].getState());
		p.findViewById(R.id.vedio_button_play_7513).performClick();
		assertEquals(ShadowMediaPlayer.State.STARTED, player[0].getState());
		SeekBar volume = (SeekBar) p.findViewById(R.id.vedio_sound_progress_7515);
		// One step right on the volume bar must set the music stream to the bar's value.
		volume.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		assertEquals(volume.getProgress(), ((AudioManager) p.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC));
		p.findViewById(R.id.vedio_button_stop_7512).performClick();
		// Stop closes the player screen.
		assertTrue(p.isFinishing());
		// A lesson over 71 minutes: dragging to 90% seeks there, and pausing shows 90%.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(yun.length() + "@" + 31 * 1241), new ShadowMediaPlayer.MediaInfo(80 * 60000, 0));
		ActivityController<MediaPlayActivity> c = Robolectric.buildActivity(MediaPlayActivity.class,
				new Intent().putExtra("address", yun.getPath()).putExtra("course", "儿歌联唱  2. 两只老虎.yun1")).setup();
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1300));
		SeekBar bar = (SeekBar) c.get().findViewById(R.id.vedio_play_progress_7514);
		// Moves the progress bar to 450 as a user's drag would, with fromUser set to true.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 450, true);
		shadowOf(Looper.getMainLooper()).idle();
		c.get().findViewById(R.id.vedio_button_play_7513).performClick();
		// Pausing leaves the bar where the drag put it.
		assertEquals(450, bar.getProgress());
		// Closed while playing, it no longer answers a call.
		c.get().findViewById(R.id.vedio_button_play_7513).performClick();
		// From here the shadow treats calls made in an invalid state as the real player would.
		player[0].setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		c.pause().stop().destroy();
		// A ringing call arrives after the screen is destroyed.
		shadowOf((TelephonyManager) c.get().getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING);
		// A lesson file gone from the card: the player closes instead of crashing.
		MediaPlayActivity gone = Robolectric.buildActivity(MediaPlayActivity.class,
				new Intent().putExtra("address", new File(yun.getParent(), "gone.yun1").getPath()).putExtra("course", "")).setup().get();
		// With a missing file, the screen is finishing after 1.3 s.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1300));
		assertTrue(gone.isFinishing());

		// Flash without the plugin: it is offered, fetched from the server and handed to the installer.
		Intent intent = new Intent().putExtra("address", saved(record(501)).getPath());
		// Flash lesson 501, opened with no plugin installed.
		FlashActivity f = Robolectric.buildActivity(FlashActivity.class, intent).setup().get();
		assertTrue(texts(f).contains("缺少支持flash播放的插件，请下载安装后再播放……\n下载安装\n"));
		f.findViewById(R.id.flash_install_button_7498).performClick();
		// The install button fetches the package from the stub; 1.5 s later the installer intent
		// carries its path.
		AppHost.run(1500);
		Intent install = shadowOf(f).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertArrayEquals(served("tool/flash_player_4.apk"), Files.readAllBytes(new File(install.getData().getPath()).toPath()));
		// The saved package must be readable by all users (rw-r--r--).
		assertEquals("rw-r--r--", AppsTest.mode(new File(install.getData().getPath())));
		PackageInfo plugin = new PackageInfo();
		plugin.packageName = "com.adobe.flashplayer";
		plugin.versionCode = Integer.parseInt(f.getString(R.string.flash_code_4));
		// Registers a package under the plugin's name with the version code from the app's
		// flash_code_4 string; the button then reads 刷新.
		shadowOf(f.getPackageManager()).installPackage(plugin);
		assertEquals("刷新", text(f.getWindow().getDecorView(), R.id.flash_install_button_7498));
		// Pressing 刷新 now switches to the WebView that plays the file.
		f.findViewById(R.id.flash_install_button_7498).performClick();
		// With the plugin, the app's page plays the file: FlashView calls its functions, and the page calls back CallJava.
		WebView web = (WebView) f.findViewById(R.id.flash_web_view_7488);
		assertEquals(View.VISIBLE, web.getVisibility());
		assertTrue(shadowOf(web).getJavascriptInterface("CallJava") != null);
		AppHost.run(1100);
		// After 1.1 s, the page's showcount() has been called through a javascript: URL.
		assertEquals("javascript:showcount()", shadowOf(web).getLastLoadedUrl());
		f.findViewById(R.id.flash_button_play_7495).performClick();
		// The play button pauses playback through the page's Pause().
		assertEquals("javascript:Pause()", shadowOf(web).getLastLoadedUrl());
		String page = new String(f.getAssets().open("index.html").readAllBytes(), "UTF-8");
		// The bundled index.html must define each function the activity calls, the callback into
		// CallJava and the embed element.
		for (String js : new String[] { "function loadSWF(path, width, height)", "function Play()", "function Pause()", "function showcount()", "CallJava.consoleFlashProgress(", "<embed" })
			assertTrue(js, page.contains(js));
	}
}
