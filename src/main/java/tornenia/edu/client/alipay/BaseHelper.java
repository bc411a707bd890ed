// Stand-in for the Alipay SDK helper class: only chmod, as FlashView calls it.
package tornenia.edu.client.alipay;

import java.io.IOException;

public class BaseHelper {

	/**
	 * Runs chmod directly without a shell, so the path is passed as one argument. The process is
	 * not waited on, and an IOException is only printed.
	 */
	public static void chmod(String permission, String path) {
		try {
			Runtime.getRuntime().exec(new String[] { "chmod", permission, path });
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
