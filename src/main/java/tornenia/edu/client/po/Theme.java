/*
 * Plain data holder for a theme: id, name, picture, introduction and a float price. Orders refers
 * to a Theme, so a theme's price and an order's pay are separate floats, and this code never
 * compares them.
 */
package tornenia.edu.client.po;

/**
 * 主题
 * */
public class Theme {

	private int id;
	private String themename;
	private String picture;
	private float price;
	private String introduction;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getThemename() {
		return themename;
	}

	public void setThemename(String themename) {
		this.themename = themename;
	}

	public String getPicture() {
		return picture;
	}

	public void setPicture(String picture) {
		this.picture = picture;
	}

	public float getPrice() {
		return price;
	}

	public void setPrice(float price) {
		this.price = price;
	}

	public String getIntroduction() {
		return introduction;
	}

	public void setIntroduction(String introduction) {
		this.introduction = introduction;
	}
}
