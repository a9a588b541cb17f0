/*
 * Plain serializable bean for an episode chosen for download. Each of its four fields has a getter
 * and a setter, and nothing is validated.
 */
package cn.com.calvonix.mlearn.bean;

import java.io.Serializable;

/**
 * An episode picked for download: its id, name, content_format and play_url.
 */
public class Episode implements Serializable {

	/**
	 * Fixing the id lets Java serialization accept stored or passed instances after a rebuild, as
	 * long as the fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	private String episode_id;
	private String name;
	private String content_format;
	private String play_url;

	public String getEpisode_id() {
		return episode_id;
	}

	public void setEpisode_id(String episode_id) {
		this.episode_id = episode_id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getContent_format() {
		return content_format;
	}

	public void setContent_format(String content_format) {
		this.content_format = content_format;
	}

	public String getPlay_url() {
		return play_url;
	}

	public void setPlay_url(String play_url) {
		this.play_url = play_url;
	}
}
