/*
 * Holds one lesson's record in the download_record table: which detail resource it is, where its
 * file lives and how much of it has been downloaded. DownloadHandler and DownloadRecordHandler
 * fill it from rows and write it back.
 */
package tornenia.edu.client.database;

/**
 * 下载记录（一课）
 * */
public class DownloadRecord {

	private int id;
	/**
	 * Not a column itself; download_id is taken from this object's id on insert, and a null value
	 * writes 0.
	 */
	private Download download;
	private int detail_id;
	/**
	 * Orders records within a download; DownloadRecordHandler uses -1000 here to mark an installed
	 * app.
	 */
	private int num;
	private String title;
	private String local;
	/**
	 * 0 places the file under "resource/" through FileHandler.deleteFile; any other value goes
	 * through deleteRAMFile.
	 */
	private int site;
	/**
	 * A record counts as finished when volume > 0 and download_volume >= volume; their difference
	 * feeds countNeed.
	 */
	private long volume;
	private long download_volume;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public Download getDownload() {
		return download;
	}

	public void setDownload(Download download) {
		this.download = download;
	}

	public int getDetail_id() {
		return detail_id;
	}

	public void setDetail_id(int detail_id) {
		this.detail_id = detail_id;
	}

	public int getNum() {
		return num;
	}

	public void setNum(int num) {
		this.num = num;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getLocal() {
		return local;
	}

	public void setLocal(String local) {
		this.local = local;
	}

	public int getSite() {
		return site;
	}

	public void setSite(int site) {
		this.site = site;
	}

	public long getVolume() {
		return volume;
	}

	public void setVolume(long volume) {
		this.volume = volume;
	}

	public long getDownload_volume() {
		return download_volume;
	}

	public void setDownload_volume(long download_volume) {
		this.download_volume = download_volume;
	}
}
