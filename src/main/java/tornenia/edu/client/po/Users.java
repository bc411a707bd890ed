/*
 * Holds a user's name, password, email, float balance and a register flag, and fills the session's
 * copy from a login answer. The static parser updates the Users object stored in TorneniaSession
 * under "user" rather than creating a new one, so that object must be in the session before the
 * parser runs.
 */
package tornenia.edu.client.po;

import org.json.JSONException;
import org.json.JSONObject;

import tornenia.edu.client.dao.TorneniaSession;

/**
 * 用户
 * */
public class Users {

	private String username;
	private String password;
	private String email;
	private float balance;
	private boolean register;

	/**
	 * 解析登录返回的json：把邮箱和余额写入session中的用户
	 * （用户名和密码已由UsersDao.queryRegisterEnter放入）
	 * @param JSONObject json
	 * */
	public static void parseObjJsonEnter(JSONObject json) {
		try {
			// A missing "user" object throws JSONException before anything is written, so the
			// session user stays as it was.
			JSONObject obj = json.getJSONObject("user");
			Users user = (Users) TorneniaSession.getSession().get("user");
			user.setEmail(obj.getString("email"));
			// getDouble is narrowed to float. If "balance" is missing, the email set on the line
			// above stays set, so a failed parse can leave the user half updated.
			user.setBalance((float) obj.getDouble("balance"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public float getBalance() {
		return balance;
	}

	public void setBalance(float balance) {
		this.balance = balance;
	}

	public boolean isRegister() {
		return register;
	}

	public void setRegister(boolean register) {
		this.register = register;
	}
}
