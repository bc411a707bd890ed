/*
 * Plain data holder for a level: an int id plus a name and a picture string, each read and written
 * through an unchecked getter and setter.
 */
package tornenia.edu.client.po;

/**
 * 年级
 * */
public class Level {

	private int id;
	private String levelname;
	private String picture;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getLevelname() {
		return levelname;
	}

	public void setLevelname(String levelname) {
		this.levelname = levelname;
	}

	public String getPicture() {
		return picture;
	}

	public void setPicture(String picture) {
		this.picture = picture;
	}
}
