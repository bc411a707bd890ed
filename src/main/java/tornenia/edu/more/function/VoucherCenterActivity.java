/*
 * Shows the voucher screen and routes its clicks: the back icon finishes it, and two rows open
 * VoucherKeyActivity or VoucherPhoneCardActivity. It puts itself into TorneniaSession when
 * created, and again under "current_context" on every resume, so other code reaches it through
 * that shared map.
 */
package tornenia.edu.more.function;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import tornenia.edu.client.dao.TorneniaSession;
import tornenia.edu.main.face.R;

/**
 * 代金券中心
 */
public class VoucherCenterActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_voucher_center);
		// 充值成功后两个充值界面通过此键关闭本界面
		TorneniaSession.getSession().put("VoucherCenterActivity", this);
	}

	/**
	 * Shared click handler for the three ids it tests. A click on any other view does nothing.
	 */
	public void onMyClick(View v) {
		if (v.getId() == R.id.imageView_more_voucher_back_icon) {
			finish();
		} else if (v.getId() == R.id.relativelayout_voucher_key) {
			Intent intent = new Intent();
			intent.setClass(this, VoucherKeyActivity.class);
			startActivity(intent);
		} else if (v.getId() == R.id.relativelayout_voucher_phone_card) {
			Intent intent = new Intent();
			intent.setClass(this, VoucherPhoneCardActivity.class);
			startActivity(intent);
		}
	}

	@Override
	protected void onResume() {
		TorneniaSession.getSession().put("current_context", this);
		super.onResume();
	}
}
