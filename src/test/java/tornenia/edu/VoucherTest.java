/*
 * Covers the voucher screens reached from the personal page. Before each test a new user is
 * registered and logged in, and the test walks from the More tab to PersonalInfomationActivity.
 * Each test then opens screens by clicking, with open() advancing the clock. It sets up keys,
 * cards and balances through AppHost.server or the DAO calls, and checks toasts, dialog titles and
 * list texts. Balances are checked on two sides: balance() reads the user kept in TorneniaSession,
 * and stubBalance() reads the one the server returns on a fresh login.
 */
package tornenia.edu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import tornenia.edu.client.dao.ResourceDao;
import tornenia.edu.client.dao.TorneniaSession;
import tornenia.edu.client.dao.UsersDao;
import tornenia.edu.client.po.Users;
import tornenia.edu.main.face.MainActivity;
import tornenia.edu.main.face.R;
import tornenia.edu.main.face.ThemeResourceListActivity;
import tornenia.edu.more.function.DetailedInterfaceActivity;
import tornenia.edu.more.function.PersonalInfomationActivity;
import tornenia.edu.more.function.VoucherKeyActivity;
import tornenia.edu.more.function.VoucherPhoneCardActivity;

/** Vouchers: the voucher centre, recharges by key and by phone card, the recharge log, bought resources. */
@RunWith(RobolectricTestRunner.class)
public class VoucherTest {
	/**
	 * Unique per test through System.nanoTime(), so registrations do not clash and keys such as
	 * "K-" + name are new each time.
	 */
	String name;
	/**
	 * Starting screen shared by all tests; setUp asserts that it is a PersonalInfomationActivity.
	 */
	Activity personal;

	@Before
	public void setUp() throws Exception {
		AppHost.start();
		// A new user, registered and logged in, on the personal page reached from the More tab.
		name = "v" + System.nanoTime();
		// Registration goes straight through UsersDao, and the login through
		// MainActivity.isCanRegisterEnter, so no login screen is driven here.
		UsersDao.queryRegister(name, "secret1", name + "@mail.example", "android", "13800000000");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("MainActivity", "homepage");
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		main.isCanRegisterEnter("android", name, "secret1");
		// Called directly with the More image view so that the More tab's rows, including the
		// personal one, are on screen for the click below.
		main.titleDownOnClickListen(main.findViewById(R.id.imageView_more));
		main.findViewById(R.id.relayout_more_function_personal).performClick();
		personal = AppHost.next();
		assertTrue(personal instanceof PersonalInfomationActivity);
	}

	/**
	 * Clicks the view, takes the next started activity and advances the clock 1000 ms so that its
	 * content can load; if nothing started, the result is whatever AppHost.next gives, and the
	 * callers' instanceof checks then fail.
	 */
	Activity open(Activity from, int view) throws Exception {
		from.findViewById(view).performClick();
		Activity a = AppHost.next();
		AppHost.run(1000);
		return a;
	}

	String texts(Activity a) {
		return AppHost.texts(a.getWindow().getDecorView());
	}

	float balance() {
		// Client side: the Users object stored under "user" in the session, which the recharge
		// screens update.
		return ((Users) TorneniaSession.getSession().get("user")).getBalance();
	}

	float stubBalance() throws Exception {
		// Server side: logs in again with the fixed password and reads user.balance from the
		// reply, so it is not affected by what the app holds in the session.
		return (float) UsersDao.queryRegisterEnter("android", name, "secret1").getJSONObject("user").getDouble("balance");
	}

	/** Confirms the latest dialog and checks that it closed the recharge screen and the voucher centre. */
	void confirmCloses(Activity recharge, Activity centre) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The short run lets the finish calls made by the dialog's button take effect before
		// isFinishing is checked.
		AppHost.run(200);
		assertTrue(recharge.isFinishing());
		assertTrue(centre.isFinishing());
	}

	@Test
	public void voucherCentre() throws Exception {
		Activity centre = open(personal, R.id.relativelayout_more_personal_voucher);
		// Both recharge entries must be shown one after the other in this order in the centre's
		// text.
		assertTrue(texts(centre).contains("激活码充值\n手机充值卡充值"));
		assertTrue(open(centre, R.id.relativelayout_voucher_key) instanceof VoucherKeyActivity);
		assertTrue(open(centre, R.id.relativelayout_voucher_phone_card) instanceof VoucherPhoneCardActivity);
		// The back icon must finish the centre itself.
		centre.findViewById(R.id.imageView_more_voucher_back_icon).performClick();
		assertTrue(centre.isFinishing());
	}

	@Test
	public void rechargeByKey() throws Exception {
		Activity centre = open(personal, R.id.relativelayout_more_personal_voucher);
		Activity key = open(centre, R.id.relativelayout_voucher_key);
		EditText field = key.findViewById(R.id.editText_vorcher_key);
		// An empty key and a key the server does not know yet must both give the same "does not
		// exist or used" toast.
		for (String k : new String[] { "", "K-" + name }) {
			field.setText(k);
			key.findViewById(R.id.button_voucher_key).performClick();
			AppHost.run(1000);
			assertEquals("该激活码不存在或已经被使用过", ShadowToast.getTextOfLatestToast());
		}
		// The field still holds "K-" + name from the last pass of the loop, so this click sends
		// the key that has just become valid for 30.
		AppHost.server.addValidKey("K-" + name, 30f);
		key.findViewById(R.id.button_voucher_key).performClick();
		AppHost.run(1000);
		// The amount is shown with two decimals: 30f gives "30.00".
		assertEquals("激活成功，充值金额为30.00元", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertEquals(30f, balance(), 0);
		confirmCloses(key, centre);
		// The same key again: refused, and the balance is credited once only.
		key = open(open(personal, R.id.relativelayout_more_personal_voucher), R.id.relativelayout_voucher_key);
		((EditText) key.findViewById(R.id.editText_vorcher_key)).setText("K-" + name);
		key.findViewById(R.id.button_voucher_key).performClick();
		AppHost.run(1000);
		// A second use gets a different toast from an unknown key, and the server balance still at
		// 30 shows that it was credited only once.
		assertEquals("您已经使用过激活码了", ShadowToast.getTextOfLatestToast());
		assertEquals(30f, stubBalance(), 0);
	}

	@Test
	public void rechargeByPhoneCard() throws Exception {
		Activity centre = open(personal, R.id.relativelayout_more_personal_voucher);
		Activity card = open(centre, R.id.relativelayout_voucher_phone_card);
		Spinner type = card.findViewById(R.id.spinner_voucher_card_name), money = card.findViewById(R.id.spinner_voucher_card_money);
		EditText cost = card.findViewById(R.id.editText_voucher_card_cost);
		String[] operators = card.getResources().getStringArray(R.array.factory);
		String[] faces = card.getResources().getStringArray(R.array.money_liantong);
		// Before any choice, the money spinner holds as many items as the money_yidong array,
		// while the type spinner lists every entry of factory.
		assertEquals(operators.length, type.getCount());
		assertEquals(card.getResources().getStringArray(R.array.money_yidong).length, money.getCount());
		type.setSelection(1);
		AppHost.run(300);
		// Choosing operator 1 swaps the money list for money_liantong's entries.
		assertEquals(faces.length, money.getCount());
		money.setSelection(3);
		AppHost.run(300);
		// Choosing a face value copies it into the cost field.
		assertEquals(faces[3], cost.getText().toString());

		card.findViewById(R.id.button_voucher_card).performClick();
		// With empty number and password, the toast comes at once, without running the clock, so
		// this check happens before any server call.
		assertEquals("内容不可以为空", ShadowToast.getTextOfLatestToast());
		((EditText) card.findViewById(R.id.editText_voucher_card_num)).setText("1234567890");
		((EditText) card.findViewById(R.id.editText_voucher_card_password)).setText("9876");
		// A cost one above the chosen face value must be refused as a wrong amount.
		cost.setText(String.valueOf(Integer.parseInt(faces[3]) + 1));
		card.findViewById(R.id.button_voucher_card).performClick();
		assertEquals("请输入正确的金额", ShadowToast.getTextOfLatestToast());
		cost.setText(faces[3]);
		card.findViewById(R.id.button_voucher_card).performClick();
		AppHost.run(1000);
		assertEquals("充值失败：卡号或密码错误", ShadowToast.getTextOfLatestToast());
		// The failed card left the server balance at 0.
		assertEquals(0f, stubBalance(), 0);

		// Now the same number and password are accepted, and the click resubmits the fields
		// already filled in.
		AppHost.server.addPayingCard("1234567890", "9876");
		card.findViewById(R.id.button_voucher_card).performClick();
		AppHost.run(1000);
		// The title appends ".00" to the face value, as in the key test.
		assertEquals("充值成功，充值金额为" + faces[3] + ".00元", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertEquals(Float.parseFloat(faces[3]), balance(), 0);
		confirmCloses(card, centre);
		assertEquals(Float.parseFloat(faces[3]), stubBalance(), 0);
	}

	@Test
	public void rechargeLog() throws Exception {
		Activity log = open(personal, R.id.relativelayout_more_personal_vorcher_record);
		// A new user has no records, so the screen ends with the empty text and the refresh
		// button.
		assertTrue(texts(log).endsWith("充值记录\n暂无数据\n刷新\n"));
		AppHost.server.addValidKey("L-" + name, 20f);
		// The recharge is made directly through UsersDao, and the first record returned by
		// ResourceDao then gives the texts the reopened screen must show.
		UsersDao.queryVoucherKey("L-" + name);
		JSONObject record = ResourceDao.queryVorcherLogList().getJSONArray("records").getJSONObject(0);
		log = open(personal, R.id.relativelayout_more_personal_vorcher_record);
		// The amount is printed as a float string, so 20 shows as "20.0元", and the time's 'T' is
		// shown as a space.
		assertTrue(texts(log).endsWith("充值记录\n" + (float) record.getDouble("balance") + "元\n"
				+ record.getJSONObject("rechargeType").getString("typename") + "\n" + record.getString("rechargetime").replace('T', ' ') + "\n"));
	}

	@Test
	public void boughtResources() throws Exception {
		Activity bought = open(personal, R.id.relativelayout_more_personal_buy_resourse);
		assertTrue(texts(bought).endsWith("已购资源\n暂无数据\n刷新\n"));
		// A balance of 100 is set first so that both purchases below can go through, and each must
		// answer with flag 5.
		AppHost.server.setBalance(name, 100);
		assertEquals(5, ResourceDao.queryBuyResource(13, 0).getInt("flag"));
		assertEquals(5, ResourceDao.queryBuyResource(2, 1).getInt("flag"));
		JSONArray orders = ResourceDao.queryBuyResourceList().getJSONArray("orders");
		bought = open(personal, R.id.relativelayout_more_personal_buy_resourse);
		StringBuilder rows = new StringBuilder();
		// Expected rows follow the server's order list; an order with a null theme is shown by its
		// resource name, otherwise by its theme name.
		for (int i = 0; i < orders.length(); i++) {
			JSONObject o = orders.getJSONObject(i);
			rows.append(o.isNull("theme") ? o.getJSONObject("resource").getString("resourcename") : o.getJSONObject("theme").getString("themename"))
					.append("\n购买日期：").append(o.getString("buytime").replace('T', ' '))
					.append("\n有效期至：").append(o.getString("limittime").replace('T', ' ')).append('\n');
		}
		assertTrue(texts(bought).endsWith("已购资源\n" + rows));
		ListView list = bought.findViewById(R.id.listView_already_buy_resource);
		// Row 0 must open DetailedInterfaceActivity for resource 13, and row 1
		// ThemeResourceListActivity for theme 2, so the screen keeps the order of the purchases.
		shadowOf(list).performItemClick(0);
		Intent detail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(DetailedInterfaceActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(13, detail.getIntExtra("recouseid", 0));
		shadowOf(list).performItemClick(1);
		Intent theme = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ThemeResourceListActivity.class.getName(), theme.getComponent().getClassName());
		assertEquals(2, theme.getIntExtra("themeid", 0));
	}
}
