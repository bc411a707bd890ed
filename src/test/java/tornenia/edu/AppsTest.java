/*
 * Robolectric tests of a detail page's download box for app resources, against the stub server:
 * downloading, pausing, resuming, deleting, installing, failing and buying. They reuse
 * DownloadsTest's fixture and static helpers, and mostly proceed by clicking a view and then
 * waiting with until for the box's status and progress texts or for a dialog's message. freeApp
 * checks the file on disk against the bytes the server serves, and failedDownload feeds the app
 * wrong answers. paidApp switches users on one phone to check that a paused download still needs a
 * purchase.
 */
package tornenia.edu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tornenia.edu.DownloadsTest.detail;
import static tornenia.edu.DownloadsTest.dialog;
import static tornenia.edu.DownloadsTest.press;
import static tornenia.edu.DownloadsTest.record;
import static tornenia.edu.DownloadsTest.saved;
import static tornenia.edu.DownloadsTest.served;
import static tornenia.edu.DownloadsTest.text;
import static tornenia.edu.DownloadsTest.until;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import tornenia.edu.client.dao.ResourceDao;
import tornenia.edu.client.dao.UsersDao;
import tornenia.edu.client.po.Users;
import tornenia.edu.main.face.R;
import tornenia.edu.more.function.DetailedInterfaceActivity;

/** Apps: an app resource's download box on its detail page. */
@RunWith(RobolectricTestRunner.class)
public class AppsTest {

	@Before
	public void setUp() throws Exception {
		// A fresh DownloadsTest instance runs its setUp, so this class shares that fixture instead
		// of defining its own.
		new DownloadsTest().setUp();
	}

	@After
	public void tearDown() {
		// Paired with setUp, so what DownloadsTest sets up is undone after each test here.
		new DownloadsTest().tearDown();
	}

	/** Taps a view of the detail page and runs until its download box shows the pattern. */
	static void tap(DetailedInterfaceActivity a, int id, String shown) {
		a.findViewById(id).performClick();
		// The pattern is matched against status + " " + progress. For example, "下载中 37%" matches
		// "下载中 [1-9]\\d?%", while 0% and 100% do not.
		until(() -> (text(a.getWindow().getDecorView(), R.id.textView_detailed_interface_station) + " "
				+ text(a.getWindow().getDecorView(), R.id.textView_detailed_interface_progress)).matches(shown));
	}

	static File[] files(DetailedInterfaceActivity a) {
		// Lists the resource folder under the app's files dir, where the tests look for the
		// downloaded file.
		return new File(a.getFilesDir(), "resource").listFiles();
	}

	@Test
	public void freeApp() throws Exception {
		DetailedInterfaceActivity a = detail(6);
		// The "message" field of the address answer is the package path, and served() returns the
		// bytes the stub serves there, for the comparisons below.
		byte[] apk = served(ResourceDao.queryDetailResourceAddress("android", 601, 0).getString("message"));
		DownloadsTest.slow(200);
		tap(a, R.id.imageView_detailed_interface_download, "下载中 [1-9]\\d?%");
		// A pause part-way through: 已停止 with any progress.
		tap(a, R.id.imageView_detailed_interface_playorwait, "已停止 .*");
		AppHost.run(1000);
		File file = files(a)[0];
		long paused = file.length();
		AppHost.run(1000);
		// A further second after the pause, the file length is unchanged and shorter than the
		// package, so the transfer really stopped part-way.
		assertEquals(paused, file.length());
		assertTrue(paused < apk.length);

		a.findViewById(R.id.imageView_detailed_interface_delect).performClick();
		// Deleting resets the button text to 下载, drops the record for 601 and removes the partial
		// file.
		assertEquals("下载", text(a.getWindow().getDecorView(), R.id.linearLayout_detailed_interface_download_text));
		assertEquals(null, record(601));
		assertEquals(0, files(a).length);

		tap(a, R.id.imageView_detailed_interface_download, "下载中 [1-9]\\d?%");
		tap(a, R.id.imageView_detailed_interface_playorwait, "已停止 .*");
		file = files(a)[0];
		// With the delay back at 0, the resumed download can run to the end.
		DownloadsTest.delay = 0;
		tap(a, R.id.imageView_detailed_interface_playorwait, "下载中 100%");
		until(() -> shadowOf(dialog()).getMessage().toString().contains("下载完毕"));
		// The completion dialog names the app.
		assertEquals("数学小游戏 下载完毕，是否开始安装？", shadowOf(dialog()).getMessage());
		// the package, private to the app as on a device, is made readable for the installer, and writable by no other app
		Files.setPosixFilePermissions(file.toPath(), PosixFilePermissions.fromString("rw-------"));
		press(AlertDialog.BUTTON_POSITIVE);
		File apkFile = file;
		// Waits for the app to widen the mode to rw-r--r-- after the install is confirmed.
		until(() -> mode(apkFile).equals("rw-r--r--"));
		// The install request must be a VIEW of the downloaded file with the package MIME type,
		// and the file must hold exactly the served bytes.
		Intent install = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(file.getPath(), install.getData().getPath());
		assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
		assertEquals("已安装", text(a.getWindow().getDecorView(), R.id.linearLayout_detailed_interface_download_text));
		// A newly built detail page for the same resource also shows 已安装, so the state outlives
		// this activity.
		assertEquals("已安装", text(detail(6).getWindow().getDecorView(), R.id.linearLayout_detailed_interface_download_text));
	}

	/**
	 * Returns the exception's text on failure, so an equality check inside until stays false
	 * instead of throwing.
	 */
	static String mode(File file) {
		try {
			return PosixFilePermissions.toString(Files.getPosixFilePermissions(file.toPath()));
		} catch (java.io.IOException e) {
			return e.toString();
		}
	}

	@Test
	public void failedDownload() throws Exception {
		DetailedInterfaceActivity a = detail(6);
		String path = ResourceDao.queryDetailResourceAddress("android", 601, 0).getString("message");
		// a page that is no answer of the server's, where the package's address should be
		DownloadsTest.answer("<html>系统维护中</html>");
		a.findViewById(R.id.imageView_detailed_interface_download).performClick();
		// The non-JSON answer ends the download with the network error dialog.
		until(() -> dialog() != null && shadowOf(dialog()).getMessage().equals("您的网络不给力，下载终止，请稍后再试！"));
		// Kept so the second wait can require a dialog other than this one.
		AlertDialog first = dialog();
		press(AlertDialog.BUTTON_POSITIVE);
		// the address given, the file's host out of reach
		DownloadsTest.answer("{\"flag\":2,\"message\":\"" + path + "\"}");
		// The box must show 已停止 after this tap, before the next tap resumes the download.
		tap(a, R.id.imageView_detailed_interface_playorwait, "已停止 .*");
		a.findViewById(R.id.imageView_detailed_interface_playorwait).performClick();
		// Resuming fails as well, and raises a new dialog with the same message.
		until(() -> dialog() != first && shadowOf(dialog()).getMessage().equals("您的网络不给力，下载终止，请稍后再试！"));
	}

	@Test
	public void paidApp() throws Exception {
		// A download of the paid app, left paused on this phone by a user who bought it.
		DownloadsTest.login("appowner");
		// The balance is set after DownloadsTest.login, so a fresh login answer is parsed to copy
		// it into the session user before buying.
		AppHost.server.setBalance("appowner", 10);
		Users.parseObjJsonEnter(UsersDao.queryRegisterEnter("android", "appowner", "pw123456"));
		DetailedInterfaceActivity a = detail(11);
		a.findViewById(R.id.imageView_detailed_interface_buy).performClick();
		// Confirms the purchase for appowner before the download starts.
		press(AlertDialog.BUTTON_POSITIVE);
		DownloadsTest.slow(200);
		tap(a, R.id.imageView_detailed_interface_download, "下载中 [1-9]\\d?%");
		tap(a, R.id.imageView_detailed_interface_playorwait, "已停止 .*");
		DownloadsTest.delay = 0;

		// Another user, who has not bought it, goes on with it.
		DownloadsTest.login("appvisitor");
		AppHost.server.setBalance("appvisitor", 10);
		DetailedInterfaceActivity b = detail(11);
		// The price shown on the page with 元 stripped, so 5元 gives 5. It is reused in the expected
		// dialog and order texts.
		String price = text(b.getWindow().getDecorView(), R.id.textView_detailed_interface_money_now).replace("元", "");
		// The paused download left by the other user is still there on this phone.
		assertTrue(text(b.getWindow().getDecorView(), R.id.textView_detailed_interface_station).equals("已停止"));
		b.findViewById(R.id.imageView_detailed_interface_playorwait).performClick();
		until(() -> shadowOf(dialog()).getMessage().toString().startsWith("下载背单词"));
		// Resuming is refused because appvisitor has no valid order. Accepting this dialog leads
		// to the purchase prompt.
		assertEquals("下载背单词需要购买，您尚未购买或订单已过期！", shadowOf(dialog()).getMessage());
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("您确定要购买应用 背单词 吗？（需要花费 " + price + " 元）", shadowOf(dialog()).getMessage());
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("购买成功", ShadowToast.getTextOfLatestToast());
		// The bought list must contain "pay": followed by exactly the shown price and then a comma
		// or brace, with 背单词 after it, so the order charged the price the page showed.
		assertTrue(ResourceDao.queryBuyResourceList().toString().matches(".*\"pay\":" + price + "[,}].*背单词.*"));

		tap(b, R.id.imageView_detailed_interface_playorwait, "已停止 .*");
		// After buying, one tap must leave the box stopped and the next must run it to 100%.
		tap(b, R.id.imageView_detailed_interface_playorwait, "下载中 100%");
		until(() -> shadowOf(dialog()).getMessage().toString().contains("下载完毕"));
		assertEquals("背单词 下载完毕，是否开始安装？", shadowOf(dialog()).getMessage());
		// The file saved for resource 1101's record must match the bytes served at its address.
		assertArrayEquals(served(ResourceDao.queryDetailResourceAddress("android", 1101, 0).getString("message")),
				Files.readAllBytes(saved(record(1101)).toPath()));
	}
}
