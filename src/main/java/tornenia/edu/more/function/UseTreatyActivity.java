/*
 * Reuses UseHelpActivity with the more_use_treaty layout and helpOrTreaty set to 1.
 */
package tornenia.edu.more.function;

import tornenia.edu.main.face.R;

/**
 * 使用条款
 */
public class UseTreatyActivity extends UseHelpActivity {

	public UseTreatyActivity() {
		layout = R.layout.more_use_treaty;
		helpOrTreaty = 1;
	}
}
