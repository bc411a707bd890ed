/*
 * Holds one advertisement: its picture and an optional theme or resource it points to, either of
 * which stays null when the server sent none.
 */
package tornenia.edu.client.po;

/**
 * 广告
 * */
public class Advertisement {

	private int id;
	private String picture;
	private Theme theme;
	private Resource resource;

	/**
	 * id has a setter but no getter.
	 */
	public void setId(int id) {
		this.id = id;
	}

	public String getPicture() {
		return picture;
	}

	public void setPicture(String picture) {
		this.picture = picture;
	}

	public Theme getTheme() {
		return theme;
	}

	public void setTheme(Theme theme) {
		this.theme = theme;
	}

	public Resource getResource() {
		return resource;
	}

	public void setResource(Resource resource) {
		this.resource = resource;
	}
}
