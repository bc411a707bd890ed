/*
 * Entity for version information, with instance fields for id, names, numbers, resolution, time
 * and button, plus message and address stored as static fields shared by every instance.
 * parseObjJson reads the "version" object of a JSON response into those statics; the Version it
 * creates is not returned, so results are read through the static getMessage and getAddress. The
 * instance setters for message and address also write the statics.
 */
package tornenia.edu.client.po;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 版本信息实体类
 * */
public class Version implements Serializable {

	private int id;
	private String versionname;
	private String typenum;
	private String versionnum;
	private String resolution;
	private Date updatetime;
	private int button;
	/**
	 * Static, so a value set through any instance is seen by all, and can be read without one.
	 */
	private static String message;
	private static String address;
	
	/**
	 * 解析json对象
	 * @param JSONObject json
	 * */
	public static void parseObjJson(JSONObject json) {
		try {
			// A missing "version" key throws JSONException, which is caught below, leaving both
			// statics unchanged.
			JSONObject obj = json.getJSONObject("version");
			if(obj != null) {
				Version version = new Version();
				// The literal text "null" becomes Java null, e.g. {"address":"null"} leaves
				// getAddress() returning null.
				if(obj.getString("address").equals("null")) {
					version.setAddress(null);
				}else{
					version.setAddress(obj.getString("address"));
				}
					// Read after the address, so a missing "message" key throws with address
					// already updated and message unchanged.
					version.setMessage(obj.getString("message"));
				}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}
	
	public String getVersionname() {
		return versionname;
	}

	public void setVersionname(String versionname) {
		this.versionname = versionname;
	}

	public String getTypenum() {
		return typenum;
	}

	public void setTypenum(String typenum) {
		this.typenum = typenum;
	}

	public String getVersionnum() {
		return versionnum;
	}

	public void setVersionnum(String versionnum) {
		this.versionnum = versionnum;
	}
	
	public String getResolution() {
		return resolution;
	}

	public void setResolution(String resolution) {
		this.resolution = resolution;
	}

	public Date getUpdatetime() {
		return updatetime;
	}

	public void setUpdatetime(Date updatetime) {
		this.updatetime = updatetime;
	}

	
	public int getButton() {
		return button;
	}

	public void setButton(int button) {
		this.button = button;
	}

	public static String getMessage() {
		return message;
	}
	
	public void setMessage(String message) {
		Version.message = message;
	}

	public static String getAddress() {
		return address;
	}


	public void setAddress(String address) {
		Version.address = address;
	}
}
