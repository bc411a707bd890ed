/*
 * Reads the installed app's versionName from the package manager. Returns null when the package is
 * not found.
 */
package tornenia.edu.client.dao;

import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;

public class UtilDao {

	/**
	 * 获取软件版本名
	 * 
	 * @param context
	 * @return String 找不到时为null
	 */
	public static String getAppVersionName(Context context) {
		String versionName = null;
		try {
			versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}
}
