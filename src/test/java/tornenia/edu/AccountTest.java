/*
 * Robolectric tests that drive register, login, password retrieval, the personal page and logout
 * through the real screens, against the stub server that AppHost starts. Each test resets process
 * state with AppHost.start and opens MainActivity on its More tab. It then follows the app by
 * clicking views, running the looper with AppHost.run, reading the toast that answers, and
 * starting the activity the app asked for with AppHost.next. Some steps call UsersDao or
 * ResourceDao directly, either to set up users or to check what the server holds.
 */
package tornenia.edu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import tornenia.edu.client.dao.ResourceDao;
import tornenia.edu.client.dao.UsersDao;
import tornenia.edu.main.face.MainActivity;
import tornenia.edu.main.face.R;
import tornenia.edu.more.function.PersonalInfomationActivity;
import tornenia.edu.more.function.RegisterActivity;
import tornenia.edu.more.function.RegisterEnterActivity;

/** The account jobs from the More tab, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	/**
	 * Set by moreTab. Later steps open screens from it and read its default SharedPreferences.
	 */
	MainActivity main;

	@Before
	public void setUp() throws Exception {
		// Empties the session map and cookie store before each test, so a login from an earlier
		// test cannot leak in. The stub server is started only once, so users registered earlier
		// persist, which is why names are made unique.
		AppHost.start();
	}

	/** MainActivity as the splash opens it, on its More tab. */
	MainActivity moreTab() {
		// setup() drives the activity through create, start and resume, so its views exist before
		// the click.
		main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("MainActivity", "homepage")).setup().get();
		main.findViewById(R.id.imageView_more).performClick();
		return main;
	}

	/** Clicks the view and starts the activity that the app asked for. */
	static Activity open(Activity from, int id) throws Exception {
		// Reset first, so callers that read a toast after opening see only toasts raised from this
		// click on.
		ShadowToast.reset();
		from.findViewById(id).performClick();
		// Gives the click's background work and the looper 100 ms before the started intent is
		// taken.
		AppHost.run(100);
		return AppHost.next();
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Clicks the view and returns the toast that answers it. */
	static String click(Activity a, int id) {
		ShadowToast.reset();
		a.findViewById(id).performClick();
		return toast();
	}

	/** The next toast past any "please wait" toast. */
	static String toast() {
		// Polls up to 100 times, each round running the looper for 100 ms, so it waits about 10
		// seconds at most before returning null.
		for (int k = 0; k < 100; k++) {
			String t = ShadowToast.getTextOfLatestToast();
			// While a 正在提交 toast is the latest, it keeps running the looper until, for example,
			// 登录成功 replaces it.
			if (t != null && !t.startsWith("正在提交")) return t;
			AppHost.run(100);
		}
		return null;
	}

	static String unique(String prefix) {
		// Keeps the last six digits of nanoTime: prefix u and 987654321 give u654321.
		return prefix + System.nanoTime() % 1000000;
	}

	/** A user registered by an earlier run of the app, with no session open. */
	static String newUser() throws Exception {
		String name = unique("u");
		// The logout after registering means each test reaches the login screen with no session
		// for this user to replace.
		UsersDao.queryRegister(name, "pass1", name + "@mail.example", "android", null);
		UsersDao.queryCancleLogOut();
		return name;
	}

	/** Logs in from the More tab's 登录 row; returns the personal page that opens. */
	Activity login(String name, String password) throws Exception {
		// The save-password box is left untouched, so this login saves the credentials whenever
		// the box starts ticked, as loginSavesTheCredentialsWhenTicked checks.
		Activity enter = open(moreTab(), R.id.relayout_more_function_register_enter);
		type(enter, R.id.editText_more_register_enter_username, name);
		type(enter, R.id.editText_more_register_enter_password, password);
		assertEquals("登录成功", click(enter, R.id.button_more_register_enter_yes));
		// The successful login starts the personal page, and next() builds it.
		return AppHost.next();
	}

	@Test
	public void registerChecksTheFieldsThenOpensThePersonalPage() throws Exception {
		// First checks that the personal page finishes itself when the session has no user, since
		// start() emptied the session.
		assertTrue("no session user", Robolectric.buildActivity(PersonalInfomationActivity.class).create().get().isFinishing());
		Activity reg = open(moreTab(), R.id.relayout_more_function_register);
		assertTrue(reg instanceof RegisterActivity);
		String name = unique("reg"), email = name + "@mail.example";
		// Order matters: the last two cases reuse the name and the email that the 注册成功 case has
		// just registered, so they reach the server's duplicate checks rather than the format
		// checks. "abc" fails the name format, while a name like reg123456 passes.
		String[][] cases = { { "abc", "pass1", "pass1", email, "用户名格式不正确" }, { name, "abc", "abc", email, "密码格式不正确" },
				{ name, "pass1", "pass2", email, "两次密码不一致" }, { name, "pass1", "pass1", "mail.example", "邮箱格式不正确" },
				{ name, "pass1", "pass1", email, "注册成功" }, { name, "pass1", "pass1", "x" + email, "用户名存在" },
				{ "x" + name, "pass1", "pass1", email, "邮箱已被注册" } };
		for (String[] c : cases) {
			type(reg, R.id.editText_register_username, c[0]);
			type(reg, R.id.editText_register_password, c[1]);
			type(reg, R.id.editText_register_password_again, c[2]);
			type(reg, R.id.editText_register_email, c[3]);
			assertEquals(c[4], click(reg, R.id.button_register_yes));
			if (c[4].equals("注册成功")) {
				assertTrue(reg.isFinishing());
				Activity personal = AppHost.next();
				assertTrue(personal instanceof PersonalInfomationActivity);
				// texts() joins the visible TextViews with newlines, so the name, the label and a
				// balance of 0元 appear as three consecutive lines.
				assertTrue(AppHost.texts(personal.getWindow().getDecorView()).contains(name + "\n余额：\n0元"));
				// The register screen finished itself, so the remaining cases need a fresh one
				// opened from main.
				reg = open(main, R.id.relayout_more_function_register);
			}
		}
	}

	@Test
	public void loginSavesTheCredentialsWhenTicked() throws Exception {
		String name = newUser();
		Activity enter = open(moreTab(), R.id.relayout_more_function_register_enter);
		// The box starts ticked. It is unticked before the cases, so the successful login must
		// save nothing.
		assertTrue(((CheckBox) enter.findViewById(R.id.checkBox_save_password)).isChecked());
		// Unknown name, then wrong password, then the right one. Only the last case logs in and
		// starts the personal page.
		String[][] cases = { { "x" + name, "pass1", "用户名不存在" }, { name, "pass2", "用户名或密码错误" }, { name, "pass1", "登录成功" } };
		((CheckBox) enter.findViewById(R.id.checkBox_save_password)).setChecked(false);
		for (String[] c : cases) {
			type(enter, R.id.editText_more_register_enter_username, c[0]);
			type(enter, R.id.editText_more_register_enter_password, c[1]);
			assertEquals(c[2], click(enter, R.id.button_more_register_enter_yes));
		}
		assertTrue(AppHost.next() instanceof PersonalInfomationActivity);
		// Nothing is saved under check_save_username, because the box was unticked.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(main);
		assertNull(sp.getString("check_save_username", null));

		enter = open(main, R.id.relayout_more_function_register_enter);
		// Opening the login screen while logged in raises a warning dialog. Its positive button is
		// what lets the second login go ahead.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("已有帐号登陆，继续登陆将注销已登录帐号", shadowOf(dialog).getTitle());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.run(100);
		type(enter, R.id.editText_more_register_enter_username, name);
		type(enter, R.id.editText_more_register_enter_password, "pass1");
		assertEquals("登录成功", click(enter, R.id.button_more_register_enter_yes));
		// This screen's box was not touched, so this login saves the name.
		assertEquals(name, sp.getString("check_save_username", null));
		// Starts the personal page this login asked for, so the next open() takes the intent of
		// the new login screen rather than this one.
		AppHost.next();
		enter = open(main, R.id.relayout_more_function_register_enter);
		// The new login screen comes up with the saved name and password already filled in.
		assertEquals(name, ((EditText) enter.findViewById(R.id.editText_more_register_enter_username)).getText().toString());
		assertEquals("pass1", ((EditText) enter.findViewById(R.id.editText_more_register_enter_password)).getText().toString());
	}

	@Test
	public void autoLoginWithSavedCredentialsAtTheNextStart() throws Exception {
		String name = newUser();
		login(name, "pass1");
		AppHost.start(); // a new start of the process: no session, no cookie
		moreTab();
		// Gives the rebuilt MainActivity 500 ms on the looper to log in with the saved
		// credentials.
		AppHost.run(500);
		Activity personal = open(main, R.id.relayout_more_function_personal);
		assertTrue(personal instanceof PersonalInfomationActivity);
		open(personal, R.id.relativelayout_more_personal_buy_resourse);
		toast();
		// Seeing this toast, rather than a request to log in again, shows that the server accepted
		// the restored session.
		assertTrue("session kept", ShadowToast.showedToast("您没有购买任何产品"));
	}

	@Test
	public void retrievePasswordByMail() throws Exception {
		String name = newUser();
		Activity enter = open(moreTab(), R.id.relayout_more_function_register_enter);
		Activity retrieve = open(enter, R.id.button_more_register_enter_password_retrieve);
		// An address that no user registered is refused first.
		type(retrieve, R.id.editText_more_retrieve_password_before, "x" + name + "@mail.example");
		assertEquals("该邮箱未注册", click(retrieve, R.id.button_more_retrieve_password_send));
		type(retrieve, R.id.editText_more_retrieve_password_before, name + "@mail.example");
		CoursesTest.online(false); // the server out of reach
		assertEquals("您的网络太不给力了，请先检查网络再试……", click(retrieve, R.id.button_more_retrieve_password_send));
		CoursesTest.online(true);
		// With the server back, the same address succeeds and the screen finishes.
		assertEquals("密码已发到邮箱", click(retrieve, R.id.button_more_retrieve_password_send));
		assertTrue(retrieve.isFinishing());
		// The stub server records each mail sent, and the last one is checked: mail[0] must be the
		// user's address, and mail[2] must contain the password pass1.
		List<String[]> mails = AppHost.server.mails();
		String[] mail = mails.get(mails.size() - 1);
		assertEquals(name + "@mail.example", mail[0]);
		assertTrue(mail[2].contains("pass1"));
	}

	@Test
	public void personalPageShowsTheBalanceAndChangesThePassword() throws Exception {
		String name = newUser();
		// The balance is set on the server before login, so the login answer carries 12.5 into the
		// session user and onto the page as 12.5元.
		AppHost.server.setBalance(name, 12.5f);
		Activity personal = login(name, "pass1");
		assertTrue(AppHost.texts(personal.getWindow().getDecorView()).contains(name + "\n余额：\n12.5元"));

		Activity alter = open(personal, R.id.relativelayout_more_personal_alter_password);
		// Wrong old password, then a mismatched confirmation, then a valid change. The first two
		// leave the password at pass1, so the third case can still use it.
		String[][] cases = { { "pass9", "pass2", "pass2", "旧密码错误" }, { "pass1", "pass2", "pass3", "确认密码不一致" }, { "pass1", "pass2", "pass2", "密码修改成功" } };
		for (String[] c : cases) {
			type(alter, R.id.editText_more_alter_password_before, c[0]);
			type(alter, R.id.editText_more_alter_password_new, c[1]);
			type(alter, R.id.editText_more_alter_password_yes, c[2]);
			assertEquals(c[3], click(alter, R.id.button_more_alter_password_yes));
		}
		assertTrue(alter.isFinishing());
		// Logging in again directly, the old password now gets flag 1 and the new one flag 2,
		// which shows the server stored the change and not only the screen.
		assertEquals(1, UsersDao.queryRegisterEnter("android", name, "pass1").getInt("flag"));
		assertEquals(2, UsersDao.queryRegisterEnter("android", name, "pass2").getInt("flag"));
	}

	@Test
	public void changeEmailShowsNextTime() throws Exception {
		// other exists only to own an email address for the duplicate-address case.
		String name = newUser(), other = newUser();
		Activity personal = login(name, "pass1");
		Activity alter = open(personal, R.id.relativelayout_more_personal_alter_email);
		assertEquals("（原邮箱：" + name + "@mail.example）", ((TextView) alter.findViewById(R.id.more_alter_email_now)).getText().toString());
		String[][] cases = { { "pass9", "new" + name + "@mail.example", "密码错误" }, { "pass1", other + "@mail.example", "该邮箱已被注册" },
				{ "pass1", "new" + name + "@mail.example", "修改成功" } };
		for (String[] c : cases) {
			type(alter, R.id.editText_more_alter_email_password, c[0]);
			type(alter, R.id.editText_more_alter_email_new, c[1]);
			assertEquals(c[2], click(alter, R.id.button_more_alter_email_yes));
		}
		// Reopened from the same personal page, the screen shows the new address, so the change
		// reached what this screen reads.
		alter = open(personal, R.id.relativelayout_more_personal_alter_email);
		assertEquals("（原邮箱：new" + name + "@mail.example）", ((TextView) alter.findViewById(R.id.more_alter_email_now)).getText().toString());
	}

	@Test
	public void logoutEndsTheSessionAndForgetsTheCredentials() throws Exception {
		Activity personal = login(newUser(), "pass1");
		// A flag of 1 from the voucher log query shows that the server session is live before
		// logout.
		assertEquals(1, ResourceDao.queryVorcherLogList().getInt("flag"));
		personal.findViewById(R.id.relativelayout_more_personal_cancel).performClick();
		// Confirms the logout dialog.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.run(100);
		assertTrue(personal.isFinishing());
		assertEquals("server session ended", 0, ResourceDao.queryVorcherLogList().getInt("flag"));
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(main);
		assertNull(sp.getString("check_save_username", null));
		// isRegister must be stored as 0 after logout. The -1 default lets a missing key be told
		// apart from 0.
		assertEquals(0, sp.getInt("isRegister", -1));
		// Logout finishes the personal page and starts the login screen, whose name field is empty
		// because the saved credentials were removed.
		Activity enter = AppHost.next();
		assertTrue(enter instanceof RegisterEnterActivity);
		assertEquals("", ((EditText) enter.findViewById(R.id.editText_more_register_enter_username)).getText().toString());
	}

	@Test
	public void aLostSessionSendsTheRecordScreensToLogin() throws Exception {
		Activity personal = login(newUser(), "pass1");
		UsersDao.queryCancleLogOut(); // the server ends the session, as on a timeout
		Activity log = open(personal, R.id.relativelayout_more_personal_vorcher_record);
		toast();
		// The record screen answers the ended session with this toast, finishes, and starts the
		// login screen.
		assertTrue(ShadowToast.showedToast("请重新登录"));
		assertTrue(log.isFinishing());
		assertTrue(AppHost.next() instanceof RegisterEnterActivity);
		// The bought-resources screen is checked the same way, with the toast text it shows.
		Activity bought = open(personal, R.id.relativelayout_more_personal_buy_resourse);
		toast();
		assertTrue(ShadowToast.showedToast("请重新登陆"));
		assertTrue(bought.isFinishing());
		assertTrue(AppHost.next() instanceof RegisterEnterActivity);
	}
}
