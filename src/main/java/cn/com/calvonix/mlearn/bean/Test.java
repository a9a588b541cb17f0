/*
 * Serializable bean for one exam entry from the test service, with field names spelled as the
 * service spells them. Several fields have only setters. TestAdapter reads status, arrange_status,
 * title, start and end time, and score.
 */
package cn.com.calvonix.mlearn.bean;

import java.io.Serializable;

/**
 * One of the user's exams as the test service lists it.
 */
public class Test implements Serializable {

	private String pkid;
	/**
	 * Compared as a string. In TestAdapter's icon choice "0" is not started, "1" is open, and any
	 * other value counts as over.
	 */
	private String arrange_status;
	private String title;
	private String publishsocre_time;
	private String exam_type;
	/**
	 * Start and end times stay as the service's strings and are shown without parsing or
	 * formatting.
	 */
	private String start_time;
	private String end_time;
	private String exam_length;
	private String islock;
	/**
	 * The value "1" means scored and takes priority over arrange_status when the exam list picks
	 * an icon.
	 */
	private String status;
	private String sum_score;
	private String pass_score;
	private String ques_number;
	private String score;
	private String app_status;
	private String url;
	/**
	 * Both flags default to false. The getters use the boolean is-prefix, so isimgok is set by
	 * setIsimgok and read by isImgok.
	 */
	private boolean needimg;
	private boolean isimgok;

	public String getPkid() {
		return pkid;
	}

	public void setPkid(String pkid) {
		this.pkid = pkid;
	}

	public String getArrange_status() {
		return arrange_status;
	}

	public void setArrange_status(String arrange_status) {
		this.arrange_status = arrange_status;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setPublishsocre_time(String publishsocre_time) {
		this.publishsocre_time = publishsocre_time;
	}

	public void setExam_type(String exam_type) {
		this.exam_type = exam_type;
	}

	public String getStart_time() {
		return start_time;
	}

	public void setStart_time(String start_time) {
		this.start_time = start_time;
	}

	public String getEnd_time() {
		return end_time;
	}

	public void setEnd_time(String end_time) {
		this.end_time = end_time;
	}

	public void setExam_length(String exam_length) {
		this.exam_length = exam_length;
	}

	public void setIslock(String islock) {
		this.islock = islock;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setSum_score(String sum_score) {
		this.sum_score = sum_score;
	}

	public void setPass_score(String pass_score) {
		this.pass_score = pass_score;
	}

	public void setQues_number(String ques_number) {
		this.ques_number = ques_number;
	}

	public String getScore() {
		return score;
	}

	public void setScore(String score) {
		this.score = score;
	}

	public void setApp_status(String app_status) {
		this.app_status = app_status;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public boolean isNeedimg() {
		return needimg;
	}

	public void setNeedimg(boolean needimg) {
		this.needimg = needimg;
	}

	public boolean isImgok() {
		return isimgok;
	}

	public void setIsimgok(boolean isimgok) {
		this.isimgok = isimgok;
	}
}
