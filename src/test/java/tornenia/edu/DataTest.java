/*
 * Checks the data layer without screens. UsersDao registration and login fill TorneniaSession,
 * which ResourceDao's purchase reads. The tests also cover ResourceDao's paged list, the download
 * tables behind DownloadHandler and DownloadRecordHandler, and a picture that HttpUtil fetches,
 * CacheHandler and FileHandler store, and ImageResource reads back. Expected values come from the
 * stub's data files through rows().
 */
package tornenia.edu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.widget.ImageView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import stub.StubServer;
import tornenia.edu.client.dao.FileHandler;
import tornenia.edu.client.dao.HttpUtil;
import tornenia.edu.client.dao.ResourceDao;
import tornenia.edu.client.dao.TorneniaSession;
import tornenia.edu.client.dao.UsersDao;
import tornenia.edu.client.database.Cache;
import tornenia.edu.client.database.CacheHandler;
import tornenia.edu.client.database.Download;
import tornenia.edu.client.database.DownloadHandler;
import tornenia.edu.client.database.DownloadRecord;
import tornenia.edu.client.database.DownloadRecordHandler;
import tornenia.edu.client.po.ImageResource;
import tornenia.edu.client.po.Resource;
import tornenia.edu.client.po.Users;

/** The data layer through the app's own DAOs and handlers, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class DataTest {
	/**
	 * Application context, set again before each test.
	 */
	Context context;

	@Before
	public void setUp() throws Exception {
		AppHost.start();
		context = RuntimeEnvironment.getApplication();
	}

	/** Rows of a stub data file, each a map of its header's columns. */
	static List<Map<String, String>> rows(String file) throws Exception {
		List<String> lines = Files.readAllLines(Path.of("stubs/data", file));
		List<String> head = Arrays.asList(lines.get(0).split("\t"));
		List<Map<String, String>> l = new ArrayList<>();
		for (String line : lines.subList(1, lines.size())) {
			Map<String, String> m = new java.util.HashMap<>();
			// The -1 limit keeps trailing empty cells: "7\tname\t" gives three cells, not two, so
			// every header column gets a value. A row with fewer cells than the header throws.
			String[] cells = line.split("\t", -1);
			for (int k = 0; k < head.size(); k++)
				m.put(head.get(k), cells[k]);
			l.add(m);
		}
		return l;
	}

	@Test
	public void loginOpensTheSessionThatBuyingNeeds() throws Exception {
		// A suffix from 0 to 99999 keeps names apart across runs against the same stub.
		String name = "data" + System.nanoTime() % 100000;
		assertEquals(3, UsersDao.queryRegister(name, "pass1", name + "@mail.example", "android", null).getInt("flag"));
		// Clears the session, so the purchase that follows has no user and must answer flag 0.
		UsersDao.queryCancleLogOut();
		int paid = 0;
		// Keeps the last resource with a cost above zero; its id feeds both purchase attempts.
		for (Map<String, String> r : rows("resources.tsv"))
			if (Float.parseFloat(r.get("cost")) > 0) paid = Integer.parseInt(r.get("id"));
		assertEquals("no session", 0, ResourceDao.queryBuyResource(paid, 0).getInt("flag"));

		// A wrong password answers flag 1 and the right one 2; only the second answer is parsed
		// into the session.
		assertEquals(1, UsersDao.queryRegisterEnter("android", name, "wrong").getInt("flag"));
		JSONObject json = UsersDao.queryRegisterEnter("android", name, "pass1");
		assertEquals(2, json.getInt("flag"));
		Users.parseObjJsonEnter(json);
		Users user = (Users) TorneniaSession.getSession().get("user");
		assertEquals(name + "@mail.example", user.getEmail());
		assertEquals(0f, user.getBalance(), 0f);
		// A freshly registered user has a balance of 0, which is why the same purchase now answers
		// 3 instead of 0.
		assertEquals("balance too low", 3, ResourceDao.queryBuyResource(paid, 0).getInt("flag"));
	}

	@Test
	public void resourceListAndItsSecondPage() throws Exception {
		List<Map<String, String>> all = rows("resources.tsv");
		// The plain Activity serves only as the context that sendResourceList takes.
		Activity activity = Robolectric.buildActivity(Activity.class).create().get();
		for (int page = 1; page <= 2; page++) {
			Map<Object, Object> map = ResourceDao.sendResourceList(activity, "android", 0, 0, 0, 0, "最新推荐", page);
			assertEquals(3, map.get("flag"));
			// Ceiling division: with 25 rows and a page of 10, (25 + 9) / 10 gives 3 pages.
			assertEquals((all.size() + StubServer.PAGE - 1) / StubServer.PAGE, map.get("countpage"));
			@SuppressWarnings("unchecked")
			List<Resource> list = (List<Resource>) map.get("resourcelist");
			// Both pages must be full, so the file needs at least two pages' worth of rows.
			assertEquals(StubServer.PAGE, list.size());
			for (int k = 0; k < StubServer.PAGE; k++) {
				// newest first: the highest ids lead
				Map<String, String> r = all.get(all.size() - 1 - (page - 1) * StubServer.PAGE - k);
				assertEquals(r.get("resourcename"), list.get(k).getResourcename());
			}
		}
	}

	/**
	 * A record at volume 8 of 8 counts as downloaded, while 3 of 6 and 0 of 0 count as
	 * downloading. Raising 901 to 6 of 6 moves it across.
	 */
	@Test
	public void downloadTablesSplitFinishedFromUnfinished() {
		Download download = new Download();
		download.setResource(7);
		download.setResourcename("古诗朗读");
		long[][] volumes = { { 8, 8 }, { 6, 3 }, { 0, 0 } };
		for (int k = 0; k < volumes.length; k++) {
			DownloadRecord r = new DownloadRecord();
			r.setDetail_id(900 + k);
			r.setNum(k + 1);
			r.setVolume(volumes[k][0]);
			r.setDownload_volume(volumes[k][1]);
			download.add(r);
		}
		DownloadHandler dh = new DownloadHandler(context);
		// Inserting the Download also writes its three records, which the queries read back
		// grouped under it.
		dh.insert(download);
		assertEquals(List.of(900), details(dh.queryDownloaded()));
		assertEquals(List.of(901, 902), details(dh.queryDownloading()));

		DownloadRecordHandler drh = new DownloadRecordHandler(context);
		DownloadRecord record = drh.queryRecordByDetailId(901);
		assertEquals("古诗朗读", record.getDownload().getResourcename());
		record.setDownload_volume(6);
		drh.update(record);
		// The record handler is closed before the download handler queries again.
		drh.close();
		assertEquals(List.of(900, 901), details(dh.queryDownloaded()));
		assertEquals(List.of(902), details(dh.queryDownloading()));
		dh.close();
	}

	/**
	 * Fails unless the query returned exactly one Download, then lists its records' detail ids in
	 * the order returned.
	 */
	static List<Integer> details(List<Download> downloads) {
		List<Integer> l = new ArrayList<>();
		assertEquals(1, downloads.size());
		for (DownloadRecord r : downloads.get(0).getDownloadRecords())
			l.add(r.getDetail_id());
		return l;
	}

	@Test
	public void pictureCacheRoundTrip() throws Exception {
		// The fetch runs with external storage reported as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String picture = rows("resources.tsv").get(0).get("picture");
		Bitmap bitmap = HttpUtil.getHttpBitmap(picture, context);
		assertNotNull(bitmap);

		CacheHandler ch = new CacheHandler(context);
		Cache cache = ch.queryByPicture(picture);
		ch.close();
		byte[] served = Files.readAllBytes(Path.of("stubs/data/upload", picture));
		// The cached file's bytes must equal the file the stub serves under upload.
		assertArrayEquals(served, new FileHandler(context).getFileStream(cache.getLocal()).readAllBytes());

		ImageResource images = ImageResource.getImageResource();
		// Dropping the memory copy forces getBitmap(iv, picture) to rebuild the bitmap from the
		// stored file. The next plain lookup must return that same instance.
		images.removeBitmap(picture);
		ImageView iv = new ImageView(context);
		Bitmap read = images.getBitmap(iv, picture);
		assertEquals(bitmap.getWidth(), read.getWidth());
		assertSame(read, images.getBitmap(picture));
		assertTrue(iv.getDrawable() != null);
	}
}
