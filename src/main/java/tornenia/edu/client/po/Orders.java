/*
 * Plain data holder for one order. It links a Resource and a Theme object, keeps the buy and limit
 * times as unparsed strings, and keeps the amount paid as a float. The setters store each value
 * unchecked, and a null reference is kept as given.
 */
package tornenia.edu.client.po;

/**
 * 订单
 * */
public class Orders {

	private Resource resource;
	private Theme theme;
	private String buytime;
	private String limittime;
	private float pay;

	public Resource getResource() {
		return resource;
	}

	public void setResource(Resource resource) {
		this.resource = resource;
	}

	public Theme getTheme() {
		return theme;
	}

	public void setTheme(Theme theme) {
		this.theme = theme;
	}

	public String getBuytime() {
		return buytime;
	}

	public void setBuytime(String buytime) {
		this.buytime = buytime;
	}

	public String getLimittime() {
		return limittime;
	}

	public void setLimittime(String limittime) {
		this.limittime = limittime;
	}

	public float getPay() {
		return pay;
	}

	public void setPay(float pay) {
		this.pay = pay;
	}
}
