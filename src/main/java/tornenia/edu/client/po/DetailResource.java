/*
 * Holds one lesson of a courseware resource: its id, its original file name and its volume as an
 * int.
 */
package tornenia.edu.client.po;

/**
 * 详细资源（课件的一课）
 * */
public class DetailResource {

	private int id;
	private String oldname;
	private int volume;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getOldname() {
		return oldname;
	}

	public void setOldname(String oldname) {
		this.oldname = oldname;
	}

	public int getVolume() {
		return volume;
	}

	public void setVolume(int volume) {
		this.volume = volume;
	}
}
