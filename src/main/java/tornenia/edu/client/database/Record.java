/*
 * Holds one browsing-history or favourite entry, with the resource's display details (picture,
 * title, category, volume, score, download count). type tells the two kinds apart.
 */
package tornenia.edu.client.database;

/**
 * 浏览记录或收藏（type 0 浏览，1 收藏）
 * */
public class Record {

	private int id;
	private int type;
	private int resource;
	private String picture;
	private String title;
	private String category;
	/**
	 * An int here, unlike the long volume kept in DownloadRecord.
	 */
	private int volume;
	private float score;
	private int count_download;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getResource() {
		return resource;
	}

	public void setResource(int resource) {
		this.resource = resource;
	}

	public String getPicture() {
		return picture;
	}

	public void setPicture(String picture) {
		this.picture = picture;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public int getVolume() {
		return volume;
	}

	public void setVolume(int volume) {
		this.volume = volume;
	}

	public float getScore() {
		return score;
	}

	public void setScore(float score) {
		this.score = score;
	}

	public int getCount_download() {
		return count_download;
	}

	public void setCount_download(int count_download) {
		this.count_download = count_download;
	}
}
