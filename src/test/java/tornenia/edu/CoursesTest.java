package tornenia.edu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static tornenia.edu.HomeTest.*;

import android.app.Activity;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tornenia.edu.client.po.Level;
import tornenia.edu.client.po.Subject;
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

	static ListView courseTab(MainActivity main, int tab, int list) {
		main.findViewById(R.id.imageView_courriculumcentre).performClick();
		main.findViewById(tab).performClick();
		ListView lv = (ListView) main.findViewById(list);
		waitList(lv);
		return lv;
	}

	/** Opens the row's resource list, pages it to the end, checks it holds the ids and opens their detail page; returns the first page's size. */
	static int resourceList(Class<?> c, List<Integer> expected) throws Exception {
		Activity items = AppHost.next();
		assertSame(c, items.getClass());
		ListView lv = (ListView) items.findViewById(R.id.listview_homepage_theme_res);
		waitList(lv);
		int first = moreToEnd(lv);
		assertEquals(expected, resourceIds(lv));
		lv.performItemClick(lv.getChildAt(1), 1, 1);
		assertStarted(DetailedInterfaceActivity.class, "recouseid", expected.get(1));
		return first;
	}

	@Test
	public void gradesOpenTheirResources() throws Exception {
		MainActivity main = start();
		ListView lv = courseTab(main, R.id.iV_curriculum_grade, R.id.listview_curriculum_grade);
		List<Map<String, String>> levels = tsv("levels");
		List<String> names = new ArrayList<>(), shown = new ArrayList<>();
		for (Map<String, String> l : levels) names.add(l.get("levelname"));
		for (Object o : items(lv)) shown.add(((Level) o).getLevelname());
		assertEquals(names, shown);
		assertEquals(names.get(0) + "\n", AppHost.texts(lv.getChildAt(0)));
		assertTrue(shows(lv, 0, R.id.imageView_courriculum_grade_png, levels.get(0).get("picture")));
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		List<Integer> grade = ids("level_id", levels.get(0).get("id"));
		assertTrue(resourceList(GradeItemsActivity.class, grade) < grade.size());
	}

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
			lv.performItemClick(lv.getChildAt(k), k, k);
			if (!s.get("sequence").equals("1")) {
				List<Integer> resources = ids("subject_id", s.get("id"));
				paged |= resourceList(SubjectItemsActivity.class, resources) < resources.size();
				continue;
			}
			Activity second = AppHost.next();
			assertSame(SubjectSecondListActivity.class, second.getClass());
			ListView sl = (ListView) second.findViewById(R.id.listview_curriculum_subject_second);
			waitList(sl);
			List<String> children = new ArrayList<>(), shown = new ArrayList<>();
			for (Map<String, String> c : subjects) if (c.get("parent").equals(s.get("id"))) children.add(c.get("subjectname"));
			for (Object o : items(sl)) shown.add(((Subject) o).getSubjectname());
			assertEquals(children, shown);
			sl.performItemClick(sl.getChildAt(0), 0, 0);
			resourceList(SubjectItemsActivity.class, ids("subject_id", "" + ((Subject) items(sl).get(0)).getId()));
		}
		assertTrue(paged);
	}

	@Test
	public void menuRefreshReloadsTheShownList() throws Exception {
		MainActivity main = start();
		int[][] tabs = { { R.id.iV_curriculum_grade, R.id.listview_curriculum_grade }, { R.id.iV_curriculum_subject, R.id.listview_curriculum_subject } };
		for (int[] tab : tabs) {
			ListView lv = courseTab(main, tab[0], tab[1]);
			// The download tab in between: back on the course tab, 刷新 still reloads this list.
			main.findViewById(R.id.imageView_downloadmanage).performClick();
			main.findViewById(R.id.imageView_courriculumcentre).performClick();
			ListAdapter before = lv.getAdapter();
			List<Object> rows = items(lv);
			main.onOptionsItemSelected(menu(main, "刷新"));
			AppHost.run(1500);
			assertNotSame(before, lv.getAdapter());
			assertEquals(rows.size(), items(lv).size());
		}
	}
}
