/*
 * Plain data holder for one recharge entry: a float balance, the RechargeType used, and the
 * recharge time as an unparsed string. Each setter stores its value unchecked, nulls included.
 */
package tornenia.edu.client.po;

/**
 * 充值记录
 * */
public class RechargeRecord {

	private float balance;
	private RechargeType rechargeType;
	private String rechargetime;

	public float getBalance() {
		return balance;
	}

	public void setBalance(float balance) {
		this.balance = balance;
	}

	public RechargeType getRechargeType() {
		return rechargeType;
	}

	public void setRechargeType(RechargeType rechargeType) {
		this.rechargeType = rechargeType;
	}

	public String getRechargetime() {
		return rechargetime;
	}

	public void setRechargetime(String rechargetime) {
		this.rechargetime = rechargetime;
	}
}
