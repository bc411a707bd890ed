/*
 * Holds only the name of one recharge type, as a plain string.
 */
package tornenia.edu.client.po;

/**
 * 充值方式
 * */
public class RechargeType {

	private String typename;

	public String getTypename() {
		return typename;
	}

	public void setTypename(String typename) {
		this.typename = typename;
	}
}
