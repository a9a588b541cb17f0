package cn.com.calvonix.mlearn.bean;

/**
 * A user's profile answer (json) as last loaded for that user (ck); stored with KJDB.
 */
public class Account {

	private String ck;
	private String json;

	public void setCk(String ck) {
		this.ck = ck;
	}

	public String getJson() {
		return json;
	}

	public void setJson(String json) {
		this.json = json;
	}
}
