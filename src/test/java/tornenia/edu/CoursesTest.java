/*
 * Robolectric tests that drive the main screen's course centre against the stub server and check
 * what it shows against the stub's tab-separated data. Each test starts from AppHost.start(). List
 * helpers such as start, tsv, items, waitList, ids and shows come statically from HomeTest.
 * courseTab and resourceList carry the shared path: open the centre, pick a tab, wait for its
 * list, click a row, take the activity it started from AppHost.next() and follow it to a detail
 * page. online() moves the JVM-wide http.proxyPort property between the stub and a dead port, and
 * tearDown moves it back.
 */
package tornenia.edu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static tornenia.edu.HomeTest.*;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import tornenia.edu.client.po.Level;
import tornenia.edu.client.po.Subject;
import tornenia.edu.main.face.CurriculumCentre;
import tornenia.edu.main.face.GradeItemsActivity;
import tornenia.edu.main.face.MainActivity;
import tornenia.edu.main.face.R;
import tornenia.edu.main.face.SubjectItemsActivity;
import tornenia.edu.main.face.SubjectSecondListActivity;
import tornenia.edu.more.function.DetailedInterfaceActivity;

/** Courses: the course tab's grades and subjects, their resource lists and the menu's refresh. */
@RunWith(RobolectricTestRunner.class)
public class CoursesTest {

	@Before
	public void setUp() throws Exception {
		AppHost.start();
	}

	@After
	public void tearDown() {
		// Runs after every test, including those that went offline, because the proxy port is a
		// JVM-wide property shared by every test in the run.
		online(true);
	}

	/** Points the app's requests at the stub, or at a port where nothing answers: the network still counts as connected. */
	static void online(boolean up) {
		// Zeroes the pause that DownloadsTest's pacing proxy sleeps between chunks, a static
		// shared with that class.
		DownloadsTest.delay = 0;
		// Only the port changes; connections opened after this call follow it.
		System.setProperty("http.proxyPort", up ? "" + AppHost.server.port() : "1");
	}

	/**
	 * The centre is opened first because the tab buttons belong to it. The list is returned only
	 * after waitList, so callers see its loaded rows.
	 */
	static ListView courseTab(MainActivity main, int tab, int list) {
		main.findViewById(R.id.imageView_courriculumcentre).performClick();
		main.findViewById(tab).performClick();
		ListView lv = (ListView) main.findViewById(list);
		waitList(lv);
		return lv;
	}

	/** Opens the row's resource list, pages it to the end, checks it holds the ids and opens their detail page; returns the first page's size. */
	static int resourceList(Class<?> c, List<Integer> expected) throws Exception {
		// The row click just made must have started exactly this activity class, read from
		// AppHost.next().
		Activity items = AppHost.next();
		assertSame(c, items.getClass());
		ListView lv = (ListView) items.findViewById(R.id.listview_homepage_theme_res);
		waitList(lv);
		// moreToEnd loads pages until the list is complete and hands back the first page's row
		// count; callers compare that count with the full count to prove paging happened.
		int first = moreToEnd(lv);
		assertEquals(expected, resourceIds(lv));
		// Clicks position 1, the second row, so expected must hold at least two ids; the detail
		// page must receive that row's id as the "recouseid" extra.
		lv.performItemClick(lv.getChildAt(1), 1, 1);
		assertStarted(DetailedInterfaceActivity.class, "recouseid", expected.get(1));
		return first;
	}

	/**
	 * Grade rows must match the levels file in name and order and show each level's picture. The
	 * first level must open GradeItemsActivity listing exactly the resources that ids("level_id",
	 * ...) selects for it.
	 */
	@Test
	public void gradesOpenTheirResources() throws Exception {
		MainActivity main = start();
		ListView lv = courseTab(main, R.id.iV_curriculum_grade, R.id.listview_curriculum_grade);
		List<Map<String, String>> levels = tsv("levels");
		List<String> names = new ArrayList<>(), shown = new ArrayList<>();
		for (Map<String, String> l : levels) names.add(l.get("levelname"));
		for (Object o : items(lv)) shown.add(((Level) o).getLevelname());
		assertEquals(names, shown);
		// AppHost.texts ends each text with a newline, so a row with one text reads "name\n".
		assertEquals(names.get(0) + "\n", AppHost.texts(lv.getChildAt(0)));
		assertTrue(shows(lv, 0, R.id.imageView_courriculum_grade_png, levels.get(0).get("picture")));
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		List<Integer> grade = ids("level_id", levels.get(0).get("id"));
		// A first page shorter than the grade's resource count shows that the list had to page.
		assertTrue(resourceList(GradeItemsActivity.class, grade) < grade.size());
	}

	/**
	 * Top-level subjects are the rows whose parent is "0". A sequence of "1" makes the row open
	 * SubjectSecondListActivity with its child subjects; any other value opens
	 * SubjectItemsActivity directly.
	 */
	@Test
	public void subjectsOpenSubSubjectsOrResources() throws Exception {
		MainActivity main = start();
		ListView lv = courseTab(main, R.id.iV_curriculum_subject, R.id.listview_curriculum_subject);
		List<Map<String, String>> top = new ArrayList<>(), subjects = tsv("subjects");
		for (Map<String, String> s : subjects) if (s.get("parent").equals("0")) top.add(s);
		List<Object> rows = items(lv);
		assertEquals(top.size(), rows.size());
		boolean paged = false;
		for (int k = 0; k < top.size(); k++) {
			Map<String, String> s = top.get(k);
			assertEquals(s.get("subjectname"), ((Subject) rows.get(k)).getSubjectname());
			assertTrue(shows(lv, k, R.id.imageView_courriculum_subject_png, s.get("picture")));
			// Each click starts a new activity on top while lv keeps its rows, so the next row can
			// be clicked on the next turn.
			lv.performItemClick(lv.getChildAt(k), k, k);
			if (!s.get("sequence").equals("1")) {
				List<Integer> resources = ids("subject_id", s.get("id"));
				// At least one directly opened subject must need more than one page; this is
				// checked after the loop.
				paged |= resourceList(SubjectItemsActivity.class, resources) < resources.size();
				continue;
			}
			Activity second = AppHost.next();
			assertSame(SubjectSecondListActivity.class, second.getClass());
			ListView sl = (ListView) second.findViewById(R.id.listview_curriculum_subject_second);
			waitList(sl);
			List<String> children = new ArrayList<>(), shown = new ArrayList<>();
			// Children are matched by parent id in file order, which is the order the second list
			// must show.
			for (Map<String, String> c : subjects) if (c.get("parent").equals(s.get("id"))) children.add(c.get("subjectname"));
			for (Object o : items(sl)) shown.add(((Subject) o).getSubjectname());
			assertEquals(children, shown);
			sl.performItemClick(sl.getChildAt(0), 0, 0);
			// Only the first child is followed, and its id is taken from the list's own Subject
			// row.
			resourceList(SubjectItemsActivity.class, ids("subject_id", "" + ((Subject) items(sl).get(0)).getId()));
		}
		assertTrue(paged);
	}

	/**
	 * For each course tab, after a trip through the download tab, 刷新 must install a new adapter
	 * holding the same number of rows.
	 */
	@Test
	public void menuRefreshReloadsTheShownList() throws Exception {
		MainActivity main = start();
		int[][] tabs = { { R.id.iV_curriculum_grade, R.id.listview_curriculum_grade }, { R.id.iV_curriculum_subject, R.id.listview_curriculum_subject } };
		for (int[] tab : tabs) {
			ListView lv = courseTab(main, tab[0], tab[1]);
			// The download tab in between: back on the course tab, 刷新 still reloads this list.
			main.findViewById(R.id.imageView_downloadmanage).performClick();
			main.findViewById(R.id.imageView_courriculumcentre).performClick();
			// The old adapter is kept so a reload can be told apart by identity; the stub data
			// does not change, so the row count must stay equal.
			ListAdapter before = lv.getAdapter();
			List<Object> rows = items(lv);
			main.onOptionsItemSelected(menu(main, "刷新"));
			AppHost.run(1500);
			assertNotSame(before, lv.getAdapter());
			assertEquals(rows.size(), items(lv).size());
		}
	}

	/**
	 * Both tabs first load while the stub is unreachable, and each must then offer a refresh
	 * button. After the refresh and being shown again, each tab container must hold one child with
	 * a non-empty list.
	 */
	@Test
	public void tabRefreshAfterAFailedLoadKeepsOneLayout() throws Exception {
		MainActivity main = start();
		// With the port dead, opening the centre and the subject tab leaves both first loads
		// failed.
		online(false);
		main.findViewById(R.id.imageView_courriculumcentre).performClick();
		main.findViewById(R.id.iV_curriculum_subject).performClick();
		AppHost.run(1000);
		online(true);
		// The centre view is read as the first child of the navigation layout, where the centre
		// click placed it.
		CurriculumCentre centre = (CurriculumCentre) ((ViewGroup) main.findViewById(R.id.LinLay_main_navigation)).getChildAt(0);
		ViewGroup[] tabs = { centre.getCurriculumCentreGrade(), centre.getCurriculumCentreSubject() };
		int[][] ids = { { R.id.iV_curriculum_grade, R.id.button_refresh_grade, R.id.listview_curriculum_grade },
				{ R.id.iV_curriculum_subject, R.id.button_refresh_subject, R.id.listview_curriculum_subject } };
		for (int k = 0; k < 2; k++) {
			main.findViewById(ids[k][0]).performClick();
			View refresh = tabs[k].findViewById(ids[k][1]);
			// isShown is true only when the button and all its parents are visible, so this also
			// proves the tab is on screen.
			assertTrue(refresh.isShown());
			refresh.performClick();
			waitList((ListView) tabs[k].findViewById(ids[k][2]));
		}
		// Each tab shown again after its 刷新: still one layout, with its list.
		for (int k = 0; k < 2; k++) main.findViewById(ids[k][0]).performClick();
		// Lets work posted by the re-shown tabs finish before the children are counted.
		AppHost.run(1000);
		for (int k = 0; k < 2; k++) {
			// A second layout added on re-show would raise this count above 1.
			assertEquals(1, tabs[k].getChildCount());
			assertTrue(items((ListView) tabs[k].findViewById(ids[k][2])).size() > 0);
		}
	}

	/**
	 * A menu refresh issued while the first load is still crawling through the slow proxy must not
	 * add rows twice. The count must equal the rows of the levels file for grades and the
	 * top-level subjects for subjects.
	 */
	@Test
	public void menuRefreshDuringTheFirstLoadShowsEachRowOnce() throws Exception {
		// The Android 2.x the app was written for ran AsyncTasks side by side.
		ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		MainActivity main = start();
		int top = 0;
		for (Map<String, String> s : tsv("subjects")) if (s.get("parent").equals("0")) top++;
		// Each entry holds the view to click, the list id and the expected row count; for grades,
		// the centre icon is the click.
		int[][] tabs = { { R.id.imageView_courriculumcentre, R.id.listview_curriculum_grade, tsv("levels").size() },
				{ R.id.iV_curriculum_subject, R.id.listview_curriculum_subject, top } };
		for (int[] tab : tabs) {
			// Each tab starts its load through a 300 ms per-chunk proxy, so the refresh lands
			// while that load is still running.
			DownloadsTest.slow(300);
			main.findViewById(tab[0]).performClick();
			main.onOptionsItemSelected(menu(main, "刷新"));
			AppHost.run(3000);
			// The list's resource entry name is the failure message, so a failure shows which tab
			// is wrong.
			assertEquals(main.getResources().getResourceEntryName(tab[1]), tab[2], items((ListView) main.findViewById(tab[1])).size());
		}
	}

	/**
	 * Each list screen is started straight from an intent while offline. Once the stub is back, it
	 * must show its refresh button, and that button must fill its list.
	 */
	@Test
	public void failedListLoadOffersRefresh() throws Exception {
		String single = null, second = null;
		for (Map<String, String> s : tsv("subjects")) {
			// The loop keeps the last subject with sequence "1" and the first top-level one that
			// has resources. The stub data must contain both, because their ids are parsed below.
			if (s.get("sequence").equals("1")) second = s.get("id");
			else if (single == null && s.get("parent").equals("0") && !ids("subject_id", s.get("id")).isEmpty()) single = s.get("id");
		}
		// Each row holds the activity class, the extra name, the extra id as a string, the refresh
		// button id and the list id.
		Object[][] screens = { { SubjectItemsActivity.class, "subject_id", single, R.id.button_refresh_theme_res, R.id.listview_homepage_theme_res },
				{ GradeItemsActivity.class, "grade_id", tsv("levels").get(0).get("id"), R.id.button_refresh_theme_res, R.id.listview_homepage_theme_res },
				{ SubjectSecondListActivity.class, "subject_id", second, R.id.button_refresh_subject_second, R.id.listview_curriculum_subject_second } };
		for (Object[] s : screens) {
			online(false);
			@SuppressWarnings("unchecked")
			Class<? extends Activity> c = (Class<? extends Activity>) s[0];
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), c).putExtra((String) s[1], Integer.parseInt((String) s[2]));
			// setup() runs create, start and resume, so the first load begins while the port is
			// dead.
			Activity a = Robolectric.buildActivity(c, intent).setup().get();
			AppHost.run(1000);
			online(true);
			View refresh = a.findViewById((Integer) s[3]);
			assertTrue(c.getName(), refresh.isShown());
			refresh.performClick();
			ListView lv = (ListView) a.findViewById((Integer) s[4]);
			waitList(lv);
			assertTrue(items(lv).size() > 0);
		}
	}
}
