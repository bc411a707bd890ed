/*
 * Plain data holder for one resource as the client sees it. It has ids and ordering ints (id,
 * sequence), display strings (name, picture, introduction, screenshot), a Category reference, a
 * download counter, a float score, and float price and cost. The ints flag, support, validity and
 * needregister and the string free are stored exactly as given; this class checks no range or
 * format on any of them.
 */
package tornenia.edu.client.po;

/**
 * 资源
 * */
public class Resource {

	private int id;
	private int flag;
	private String resourcename;
	private String picture;
	private Category category;
	private int support;
	private int sequence;
	private int countdownload;
	/**
	 * score is a float and countdownload an int, so neither can hold a fractional count or an
	 * exact decimal score.
	 */
	private float score;
	private String introduction;
	private int validity;
	private String free;
	private String screenshot;
	private int needregister;
	/**
	 * price and cost are floats, so a decimal amount such as 0.1 is kept as a binary
	 * approximation, and any sum or comparison of amounts carries that rounding.
	 */
	private float price;
	private float cost;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getFlag() {
		return flag;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}

	public String getResourcename() {
		return resourcename;
	}

	public void setResourcename(String resourcename) {
		this.resourcename = resourcename;
	}

	public String getPicture() {
		return picture;
	}

	public void setPicture(String picture) {
		this.picture = picture;
	}

	public Category getCategory() {
		return category;
	}

	public void setCategory(Category category) {
		this.category = category;
	}

	public int getSupport() {
		return support;
	}

	public void setSupport(int support) {
		this.support = support;
	}

	public int getSequence() {
		return sequence;
	}

	public void setSequence(int sequence) {
		this.sequence = sequence;
	}

	public int getCountdownload() {
		return countdownload;
	}

	public void setCountdownload(int countdownload) {
		this.countdownload = countdownload;
	}

	public float getScore() {
		return score;
	}

	public void setScore(float score) {
		this.score = score;
	}

	public String getIntroduction() {
		return introduction;
	}

	public void setIntroduction(String introduction) {
		this.introduction = introduction;
	}

	public void setValidity(int validity) {
		this.validity = validity;
	}

	public void setFree(String free) {
		this.free = free;
	}

	public String getScreenshot() {
		return screenshot;
	}

	public void setScreenshot(String screenshot) {
		this.screenshot = screenshot;
	}

	public int getNeedregister() {
		return needregister;
	}

	public void setNeedregister(int needregister) {
		this.needregister = needregister;
	}

	public float getPrice() {
		return price;
	}

	public void setPrice(float price) {
		this.price = price;
	}

	public float getCost() {
		return cost;
	}

	public void setCost(float cost) {
		this.cost = cost;
	}
}
