/*
 * Holds a resource category's name.
 */
package tornenia.edu.client.po;

/**
 * 资源类别
 * */
public class Category {

	private String categoryname;

	public String getCategoryname() {
		return categoryname;
	}

	public void setCategoryname(String categoryname) {
		this.categoryname = categoryname;
	}
}
