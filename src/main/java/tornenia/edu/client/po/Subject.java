/*
 * Plain data holder for a subject: an int id, name and picture strings, and an int sequence, all
 * read and written through unchecked getters and setters. Nothing in this class sorts by sequence.
 */
package tornenia.edu.client.po;

/**
 * 学科
 * */
public class Subject {

	private int id;
	private String subjectname;
	private String picture;
	private int sequence;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getSubjectname() {
		return subjectname;
	}

	public void setSubjectname(String subjectname) {
		this.subjectname = subjectname;
	}

	public String getPicture() {
		return picture;
	}

	public void setPicture(String picture) {
		this.picture = picture;
	}

	public int getSequence() {
		return sequence;
	}

	public void setSequence(int sequence) {
		this.sequence = sequence;
	}
}
