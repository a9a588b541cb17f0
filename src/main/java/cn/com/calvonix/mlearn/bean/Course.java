package cn.com.calvonix.mlearn.bean;

/**
 * A course's detail answer (courseJson) as last loaded, by course_id; stored with KJDB.
 */
public class Course {

	private String course_id;
	private String courseJson;

	public void setCourse_id(String course_id) {
		this.course_id = course_id;
	}

	public String getCourseJson() {
		return courseJson;
	}

	public void setCourseJson(String courseJson) {
		this.courseJson = courseJson;
	}
}
