/*
 * Models one downloaded resource together with the lesson records that belong to it.
 * DownloadHandler.insert matches on resource to reuse an existing row and writes each record with
 * this download's id. queryByFinished fills the record list from the table.
 */
package tornenia.edu.client.database;

import java.util.ArrayList;
import java.util.List;

/**
 * 下载（一个资源），包含多条下载记录（课）
 * */
public class Download {

	private int id;
	/**
	 * The resource id that DownloadHandler.insert looks up to decide whether a download row
	 * already exists.
	 */
	private int resource;
	private String resourcename;
	private String picture;
	private String category;
	/**
	 * count, price and register default to 0 in the table when not set.
	 */
	private int count;
	private float price;
	private int register;
	/**
	 * Starts empty and is filled by add; callers fill it before insert, and queryByFinished fills
	 * it with only the records matching its filter.
	 */
	private List<DownloadRecord> downloadRecords = new ArrayList<DownloadRecord>();

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getResource() {
		return resource;
	}

	public void setResource(int resource) {
		this.resource = resource;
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

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public float getPrice() {
		return price;
	}

	public void setPrice(float price) {
		this.price = price;
	}

	public int getRegister() {
		return register;
	}

	public void setRegister(int register) {
		this.register = register;
	}

	public List<DownloadRecord> getDownloadRecords() {
		// Returns the live list, not a copy, so callers can change the download's records through
		// it.
		return downloadRecords;
	}

	public void add(DownloadRecord record) {
		downloadRecords.add(record);
	}
}
