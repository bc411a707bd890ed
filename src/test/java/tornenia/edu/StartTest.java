/*
 * Drives the app's start screen under Robolectric and checks where it leads. Online,
 * WelcomeActivity must start MainActivity with the "homepage" extra between 1200 and 2700 ms, and
 * that page's newest-resources list must show one page of the newest rows from resources.tsv. A
 * second test captures System.out while the splash starts and checks that faked device identifiers
 * never appear in it. Offline, no activity may start; the download button must finish the splash
 * and open MainActivity on its download tab.
 */
package tornenia.edu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.StubServer;
import tornenia.edu.main.face.DownloadManage;
import tornenia.edu.main.face.DownloadManageBefore;
import tornenia.edu.main.face.MainActivity;
import tornenia.edu.main.face.R;
import tornenia.edu.main.face.WelcomeActivity;

/** The start: the splash moves on to the home page online, and offers its buttons offline. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * Runs before every test, so each case starts from AppHost.start(), and the AppHost.run, next,
	 * waitFor and texts calls below depend on it.
	 */
	@Before
	public void setUp() throws Exception {
		AppHost.start();
	}

	@Test
	public void onlineTheSplashOpensTheHomeListAfterTwoSeconds() throws Exception {
		Robolectric.buildActivity(WelcomeActivity.class).setup();
		// At 1200 ms nothing may have started yet; after another 1500 ms (2700 in all)
		// MainActivity must have started, which brackets the jump between the two marks.
		AppHost.run(1200);
		assertNull(AppHost.next());
		AppHost.run(1500);
		Activity main = AppHost.next();
		assertTrue(main instanceof MainActivity);
		assertEquals("homepage", main.getIntent().getStringExtra("MainActivity"));

		// Expected rows come from the same TSV files, read through DataTest.rows, so changing the
		// data changes what the list must show.
		List<Map<String, String>> resources = DataTest.rows("resources.tsv"), categories = DataTest.rows("categories.tsv");
		Map<String, String> newest = resources.get(resources.size() - 1);
		// The newest resource is the last TSV row, and waiting up to 10000 ms for its name to be
		// shown proves the list has loaded before it is counted.
		assertTrue(AppHost.waitFor(main, newest.get("resourcename"), 10000));
		ListView list = (ListView) main.findViewById(R.id.listview_homepage_new);
		int headers = list.getHeaderViewsCount();
		// Only item rows are counted: headers and footers are subtracted, and what is left must be
		// exactly StubServer.PAGE.
		assertEquals(StubServer.PAGE, list.getCount() - headers - list.getFooterViewsCount());
		for (int k = 0; k < StubServer.PAGE; k++) {
			// The list is newest first, so list row k must match the k-th row from the end of
			// resources.tsv.
			Map<String, String> r = resources.get(resources.size() - 1 - k);
			// category_id is used as a 1-based index into categories.tsv, e.g. category_id 3 reads
			// categories.get(2), so the file's rows must stay in id order from 1.
			String category = categories.get(Integer.parseInt(r.get("category_id")) - 1).get("categoryname");
			String row = AppHost.texts(list.getAdapter().getView(headers + k, null, list));
			// Only the start of the row's text is checked: name, newline, category name, newline;
			// the rest of the row is left free.
			assertTrue(row, row.startsWith(r.get("resourcename") + "\n" + category + "\n"));
		}
	}

	@Test
	public void onlineTheSplashPrintsNoDeviceIds() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// Known device id, line number and ANDROID_ID are planted so that the captured output can
		// be searched for each one.
		shadowOf(tm).setDeviceId("358240051111110");
		shadowOf(tm).setLine1Number("13912345678");
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			Robolectric.buildActivity(WelcomeActivity.class).setup();
		} finally {
			// Restored in finally so that later tests still print to the real stream even if
			// starting the activity throws.
			System.setOut(out);
		}
		String log = printed.toString("UTF-8");
		// The version line must be present, which proves the output was really captured; without
		// it an empty log would pass the checks below.
		assertTrue(log, log.contains("软件版本号"));
		for (String id : new String[] { "358240051111110", "13912345678", "9774d56d682e549c" })
			assertFalse(log, log.contains(id));
	}

	@Test
	public void offlineTheSplashOffersTheDownloadTab() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// A null active network makes the app see no connection at all.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		AppHost.run(2500);
		// 2500 ms is past the online jump time, so an empty queue here means the splash stays put
		// offline.
		assertNull("no jump offline", shadowOf(app).getNextStartedActivity());
		String texts = AppHost.texts(welcome.getWindow().getDecorView());
		for (int id : new int[] { R.string.button_download_manage, R.string.button_set_network, R.string.button_refresh })
			assertTrue(texts, texts.contains(app.getString(id)));

		welcome.findViewById(R.id.button_main_welcome_download).performClick();
		assertTrue(welcome.isFinishing());
		Intent intent = shadowOf(app).peekNextStartedActivity();
		assertEquals("download", intent.getStringExtra("MainActivity"));
		Activity main = AppHost.next();
		AppHost.run(300);
		// The first child of the navigation container must be the DownloadManage view, with a
		// DownloadManageBefore as the first child of its download layout.
		View tab = ((ViewGroup) main.findViewById(R.id.LinLay_main_navigation)).getChildAt(0);
		assertTrue(tab instanceof DownloadManage);
		assertTrue(((ViewGroup) tab.findViewById(R.id.linearLayout_download)).getChildAt(0) instanceof DownloadManageBefore);
	}
}
