/*
 * Holds one row of the cache table: a remote picture path and the name of the local file holding
 * its bytes.
 */
package tornenia.edu.client.database;

/**
 * 图片缓存：图片地址对应的本地文件
 * */
public class Cache {

	private int id;
	private String picture;
	private String local;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getPicture() {
		return picture;
	}

	public void setPicture(String picture) {
		this.picture = picture;
	}

	public String getLocal() {
		return local;
	}

	public void setLocal(String local) {
		this.local = local;
	}
}
