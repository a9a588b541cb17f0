/*
 * Stand-in for the learning server the mLearn app talks to (the real server can't be had).
 * Plain JDK HTTP server on 127.0.0.1, seeded from stubs/server/data.json (or the file named by the
 * system property learningserver.data), episode files from the "files" folder beside that file.
 * State lives in memory; every answer is computed from the request and that state.
 *
 * Answers: {"status":1,"data":...} or {"status":0,"msg":"why"} (unknown/missing ck, unknown course,
 * empty field). In string values, non-ASCII characters and % are sent escaped as JavaScript's escape()
 * writes them (%XX, %uXXXX).
 * Addresses in the seed data that start with "/" are answered as "http://" + Host header + address.
 * The caller's ck comes from the "ck" header, else the "ck" query parameter, else the "ck" cookie.
 *
 * Addresses:
 *   POST /mlearn/login.f                 (login_url) body {username,password} -> {ck}
 *   GET  /mlearn/login.logout.f, /delearn/scurity.logout.f    forgets the ck
 *   POST /mlearn/service.f               (service_url) svc and fn from headers, else from the query
 *   POST /delearn/exam.myExams.f?ck=     (test_service_url) -> [exam], header Set-Cookie: ck=<ck>; Path=/
 *   GET  /delearn/exam.start.f?pk_arrange=<pkid>&ck=..   (test_url) HTML page of that exam
 *   POST /mlearn/picupload.f?ct=android&ck=              avatar, multipart part "image" -> status 1
 *   GET  /mlearn/picupload.getPic.f?ct=android&ck=       (pic_service_url) the avatar bytes (404: none)
 *   POST /delearn/picupload.uploadStudentImg.f?ct=android&ck=..&pk_arrange=..  multipart part "image"
 *   GET  /files/<name>                   episode files, pictures
 *   GET  /mlearn/news.f?id=, /mlearn/teacher.f?id=, /mlearn/share.f?course_id=   small HTML pages
 *        (share.f is the course's share address; a course's "tests" rows are {pkid,title,url})
 *
 * svc values (R.string) and fn names on /mlearn/service.f:
 *   net.dxtek.mlearn.service.MainService          (main_service)  fn none/"" (query required=mycourses,recommends), topStudent
 *   net.dxtek.mlearn.service.MyCourseService      (mycourse_service) getUnfinished, getHistory, getFavorites
 *   net.dxtek.mlearn.service.CourseService        (course_service) getCourseDetailAndSetReaded, thumbsup, unthumbsup,
 *                                                 addToFav, removeFromFav, getPosts, addPost, search
 *   net.dxtek.mlearn.service.FolderService        (folder_service) getFolder
 *   net.dxtek.mlearn.service.NewsService          (news_service) getAllNews
 *   net.dxtek.mlearn.service.TeacherService       (teacher_service) getAllTeachers
 *   net.dxtek.mlearn.service.RegistrationService  (registration_service) closeCallback, syncCoursesStatus
 *   net.dxtek.mlearn.service.FunctionService      (function_service) saveUserOperatingLog, getAbout
 *   net.dxtek.mlearn.service.MyAccountService     (myaccount_service) fn ""
 *   net.dxtek.mlearn.service.SuggestService       (suggest_service) save
 */
package learningserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class LearningServer {

	private static final String SVC = "net.dxtek.mlearn.service.";
	private static final int PAGE_SIZE = 10;
	private static final Charset UTF8 = StandardCharsets.UTF_8, RAW = StandardCharsets.ISO_8859_1;
	private static final String[] EXAM_FIELDS = { "pkid", "title", "publishsocre_time", "exam_type", "start_time",
			"end_time", "exam_length", "islock", "sum_score", "pass_score", "ques_number", "app_status", "needimg" };

	private final HttpServer server;
	private final ExecutorService pool = Executors.newCachedThreadPool();
	private final JSONObject data;
	private final File filesDir;

	private final Map<String, String> sessions = new HashMap<>(); // ck -> username
	private final Map<String, int[]> progress = new HashMap<>(); // username/episode id -> {status, progress}
	private final Map<String, List<String>> history = new HashMap<>(); // username -> course ids, newest first
	private final Map<String, List<String>> favorites = new HashMap<>(); // username -> course ids, newest first
	private final Map<String, Set<String>> likes = new HashMap<>(); // course id -> usernames
	private final Map<String, List<JSONObject>> posts = new HashMap<>(); // course id -> posts, newest first
	private final List<JSONObject> suggestions = new ArrayList<>();
	private final Map<String, List<JSONObject>> logs = new HashMap<>(); // username -> operating log
	private final Map<String, Upload> avatars = new HashMap<>(); // username -> picture
	private final Set<String> examImages = new HashSet<>(); // username/pkid with an accepted photo

	public static LearningServer start(int port) {
		try {
			return new LearningServer(new File(System.getProperty("learningserver.data", "stubs/server/data.json")), port);
		} catch (Exception e) {
			throw new IllegalStateException("learning server stand-in could not start", e);
		}
	}

	public static void main(String[] args) {
		LearningServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
		System.out.println("learning server stand-in on http://127.0.0.1:" + s.getPort());
	}

	private LearningServer(File dataFile, int port) throws Exception {
		data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), UTF8));
		filesDir = new File(dataFile.getAbsoluteFile().getParentFile(), "files");
		for (JSONObject u : list(data, "users")) {
			for (String e : strings(u.optJSONArray("done"))) {
				progress.put(u.getString("username") + "/" + e, new int[] { 2, 0 });
			}
		}
		for (JSONObject c : list(data, "courses")) {
			posts.put(c.getString("id"), list(c, "posts"));
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(pool);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		pool.shutdownNow();
	}

	private void handle(HttpExchange ex) throws IOException {
		Answer a;
		try {
			Req r = new Req(ex);
			synchronized (this) {
				a = route(r);
			}
		} catch (Refusal e) {
			a = new Answer(200, "application/json; charset=utf-8",
					("{\"status\":0,\"msg\":" + JSONObject.quote(jsEscape(e.getMessage())) + "}").getBytes(UTF8));
		} catch (Exception e) {
			a = new Answer(500, "text/plain; charset=utf-8", e.toString().getBytes(UTF8));
		}
		if (a.cookie != null) {
			ex.getResponseHeaders().add("Set-Cookie", a.cookie);
		}
		ex.getResponseHeaders().set("Content-Type", a.type);
		ex.sendResponseHeaders(a.code, a.bytes.length == 0 ? -1 : a.bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(a.bytes);
		out.close();
	}

	private Answer route(Req r) throws Exception {
		switch (r.path) {
		case "/mlearn/login.f": {
			JSONObject b = json(r);
			String name = field(r, b, "username"), password = field(r, b, "password");
			JSONObject u = find("users", "username", name);
			if (u == null || !u.optString("password").equals(password)) {
				throw new Refusal("wrong username or password");
			}
			String ck = UUID.randomUUID().toString().replace("-", "");
			sessions.put(ck, name);
			return ok(new JSONObject().put("ck", ck));
		}
		case "/mlearn/login.logout.f":
		case "/delearn/scurity.logout.f":
			user(r);
			sessions.remove(ck(r));
			return ok(null);
		case "/mlearn/service.f":
			return service(r, user(r));
		case "/delearn/exam.myExams.f":
			return exams(r, user(r));
		case "/delearn/exam.start.f": {
			String user = user(r);
			JSONObject e = need("exams", "pkid", r.q.get("pk_arrange"), "exam");
			return html(e.optString("title"), psnname(user) + ": " + e.optString("ques_number") + " questions, "
					+ e.optString("exam_length") + " minutes, pass mark " + e.optString("pass_score") + " of "
					+ e.optString("sum_score") + ".");
		}
		case "/mlearn/picupload.f":
			avatars.put(user(r), part(r, "image"));
			return ok(null);
		case "/mlearn/picupload.getPic.f": {
			Upload u = avatars.get(user(r));
			return u == null ? new Answer(404, "text/plain", "no picture".getBytes(UTF8)) : new Answer(200, u.type, u.bytes);
		}
		case "/delearn/picupload.uploadStudentImg.f": {
			String user = user(r);
			JSONObject e = need("exams", "pkid", r.q.get("pk_arrange"), "exam");
			part(r, "image");
			examImages.add(user + "/" + e.getString("pkid"));
			return ok(null);
		}
		case "/mlearn/news.f": {
			JSONObject n = need("news", "id", r.q.get("id"), "news");
			return html(n.optString("title"), n.optString("content"));
		}
		case "/mlearn/teacher.f": {
			JSONObject t = need("teachers", "id", r.q.get("id"), "teacher");
			return html(t.optString("psnname"), t.optString("intro"));
		}
		case "/mlearn/share.f": {
			JSONObject c = need("courses", "id", r.q.get("course_id"), "course");
			return html(c.optString("title"), c.optString("description"));
		}
		}
		if (r.path.startsWith("/files/")) {
			String name = r.path.substring(7);
			File f = new File(filesDir, name);
			if (name.contains("/") || name.startsWith(".") || !f.isFile()) {
				return new Answer(404, "text/plain", "no such file".getBytes(UTF8));
			}
			String ext = name.substring(name.lastIndexOf('.') + 1);
			String type = "mp4".equals(ext) ? "video/mp4" : "pdf".equals(ext) ? "application/pdf"
					: "png".equals(ext) ? "image/png" : "html".equals(ext) ? "text/html; charset=utf-8" : "application/octet-stream";
			return new Answer(200, type, Files.readAllBytes(f.toPath()));
		}
		return new Answer(404, "text/plain", ("no such address " + r.path).getBytes(UTF8));
	}

	private Answer service(Req r, String user) throws Exception {
		String svc = r.param("svc"), fn = r.param("fn");
		if (svc == null || !svc.startsWith(SVC)) {
			throw new Refusal("unknown service " + svc);
		}
		JSONObject b = json(r);
		switch (svc.substring(SVC.length()) + "." + (fn == null ? "" : fn)) {
		case "MainService.":
			return ok(mainData(r, user));
		case "MainService.topStudent": {
			List<JSONObject> rows = new ArrayList<>();
			for (JSONObject u : list(data, "users")) {
				double credit = 0;
				for (JSONObject c : list(data, "courses")) {
					credit += c.optDouble("credit", 0) * percent(c, u.getString("username")) / 100.0;
				}
				rows.add(new JSONObject().put("psnname", u.optString("psnname")).put("credit", Math.round(credit * 10) / 10.0));
			}
			Collections.sort(rows, (x, y) -> Double.compare(y.optDouble("credit"), x.optDouble("credit")));
			return ok(new JSONArray(rows.subList(0, Math.min(10, rows.size()))));
		}
		case "MyCourseService.getUnfinished": {
			List<JSONObject> open = new ArrayList<>();
			for (JSONObject c : userCourses(user)) {
				if (percent(c, user) < 100) {
					open.add(c);
				}
			}
			return ok(new JSONObject().put("courses", items(open, user, r)));
		}
		case "MyCourseService.getHistory":
			return ok(items(courses(userList(history, user)), user, r));
		case "MyCourseService.getFavorites":
			return ok(items(courses(userList(favorites, user)), user, r));
		case "NewsService.getAllNews": {
			JSONArray a = new JSONArray();
			for (JSONObject n : list(data, "news")) {
				a.put(new JSONObject().put("title", n.optString("title")).put("url", abs(r, "/mlearn/news.f?id=" + n.optString("id"))));
			}
			return ok(a);
		}
		case "TeacherService.getAllTeachers": {
			JSONArray a = new JSONArray();
			for (JSONObject t : list(data, "teachers")) {
				a.put(new JSONObject().put("psnname", t.optString("psnname")).put("image_src", abs(r, t.optString("image_src")))
						.put("url", abs(r, "/mlearn/teacher.f?id=" + t.optString("id"))));
			}
			return ok(a);
		}
		case "CourseService.getCourseDetailAndSetReaded":
			return ok(detail(r, user, need("courses", "id", field(r, b, "course_id"), "course")));
		case "CourseService.thumbsup":
		case "CourseService.unthumbsup": {
			JSONObject c = need("courses", "id", field(r, b, "course_id"), "course");
			if ("thumbsup".equals(fn)) {
				likers(c).add(user);
			} else {
				likers(c).remove(user);
			}
			return ok(new JSONObject().put("thumbsup", likers(c).size()));
		}
		case "CourseService.addToFav":
		case "CourseService.removeFromFav": {
			String id = need("courses", "id", field(r, b, "course_id"), "course").getString("id");
			List<String> fav = userList(favorites, user);
			fav.remove(id);
			if ("addToFav".equals(fn)) {
				fav.add(0, id);
			}
			return ok(null);
		}
		case "CourseService.getPosts": {
			List<JSONObject> all = posts.get(need("courses", "id", field(r, b, "course_id"), "course").getString("id"));
			int from = (Math.max(1, b.optInt("page", 1)) - 1) * PAGE_SIZE;
			return ok(new JSONArray(all.subList(Math.min(from, all.size()), Math.min(from + PAGE_SIZE, all.size()))));
		}
		case "CourseService.addPost": {
			List<JSONObject> all = posts.get(need("courses", "id", field(r, b, "course_id"), "course").getString("id"));
			all.add(0, new JSONObject().put("psnname", psnname(user)).put("time", now()).put("content", field(r, b, "content")));
			return ok(null);
		}
		case "CourseService.search": {
			String keyword = field(r, b, "keyword").toLowerCase();
			List<JSONObject> found = new ArrayList<>();
			for (JSONObject c : list(data, "courses")) {
				if (c.optString("title").toLowerCase().contains(keyword)) {
					found.add(c);
				}
			}
			return ok(items(found, user, r));
		}
		case "FolderService.getFolder": {
			String id = b.optString("folder_id", r.q.containsKey("folder_id") ? r.q.get("folder_id") : "");
			if (!id.isEmpty()) {
				need("folders", "id", id, "folder");
			}
			JSONArray folders = new JSONArray();
			for (JSONObject f : list(data, "folders")) {
				if (f.optString("parent").equals(id)) {
					folders.put(new JSONObject().put("id", f.getString("id")).put("name", f.optString("name"))
							.put("count", inFolder(f.getString("id"), true).size()));
				}
			}
			return ok(new JSONObject().put("folders", folders).put("courses", items(inFolder(id, false), user, r)));
		}
		case "RegistrationService.closeCallback":
			return ok(record(r, user, b));
		case "RegistrationService.syncCoursesStatus": {
			JSONArray records = b.optJSONArray("data");
			for (int i = 0; records != null && i < records.length(); i++) {
				JSONObject rec = records.optJSONObject(i); // a trailing comma may give a null entry
				try {
					if (rec != null) {
						record(r, user, rec);
					}
				} catch (Refusal skipped) {
					// a record naming an unknown course or episode is left out
				}
			}
			return ok(null);
		}
		case "FunctionService.saveUserOperatingLog":
			userList(logs, user).add(b.put("time", now()));
			return ok(null);
		case "FunctionService.getAbout": {
			JSONObject about = data.getJSONObject("about");
			return ok(new JSONObject().put("address", about.optString("address")).put("tel", about.optString("tel"))
					.put("companysite", about.optString("companysite")));
		}
		case "MyAccountService.": {
			int completed = 0;
			for (JSONObject c : list(data, "courses")) {
				if (percent(c, user) == 100) {
					completed++;
				}
			}
			return ok(new JSONObject().put("psnname", psnname(user)).put("completedcount", completed));
		}
		case "SuggestService.save":
			suggestions.add(new JSONObject().put("username", user).put("time", now()).put("content", field(r, b, "content")));
			return ok(null);
		}
		throw new Refusal("unknown function " + fn + " of " + svc);
	}

	private JSONObject mainData(Req r, String user) throws Exception {
		String required = r.q.containsKey("required") ? r.q.get("required") : "";
		JSONObject d = new JSONObject().put("functions", data.getJSONObject("functions"));
		JSONArray slides = new JSONArray();
		for (JSONObject s : list(data, "slides")) {
			slides.put(new JSONObject().put("image_src", abs(r, s.optString("image_src"))).put("url", abs(r, s.optString("url"))));
		}
		d.put("slides", slides);
		if (required.contains("mycourses")) {
			d.put("mycourses", items(userCourses(user), user, r));
		}
		if (required.contains("recommends")) {
			d.put("recommends", items(courses(strings(data.optJSONArray("recommends"))), user, r));
		}
		JSONArray modules = new JSONArray();
		for (JSONObject m : list(data, "modules")) {
			modules.put(new JSONObject().put("id", m.optInt("id")).put("title", m.optString("title"))
					.put("refid", m.optString("refid")).put("items", items(inFolder(m.optString("refid"), true), user, r)));
		}
		d.put("modules", modules).put("hostid", data.optString("hostid"));
		JSONObject up = data.getJSONObject("androidupdateInfo");
		d.put("androidupdateInfo", new JSONObject().put("buildno", up.optInt("buildno")).put("forced", up.optInt("forced"))
				.put("info", up.optString("info")).put("url", abs(r, up.optString("url"))));
		return d.put("share", data.optInt("share")).put("download", data.optInt("download"));
	}

	private JSONObject detail(Req r, String user, JSONObject c) throws Exception {
		String id = c.getString("id");
		List<String> seen = userList(history, user);
		seen.remove(id);
		seen.add(0, id);
		boolean priv = c.optJSONArray("priv_users") == null || strings(c.optJSONArray("priv_users")).contains(user);
		JSONArray episodes = new JSONArray(), tests = new JSONArray();
		for (JSONObject e : priv ? list(c, "episodes") : new ArrayList<JSONObject>()) {
			int[] s = state(user, e.getString("id"));
			int length = e.optInt("episode_length");
			episodes.put(new JSONObject().put("id", e.getString("id")).put("name", e.optString("name"))
					.put("content_format", e.optString("content_format")).put("play_url", abs(r, e.optString("play_url")))
					.put("percent", s[0] == 2 ? 100 : length > 0 ? Math.min(100, s[1] * 100 / length) : 0)
					.put("status", s[0]).put("episode_length", length));
		}
		for (String pkid : priv ? strings(c.optJSONArray("tests")) : new ArrayList<String>()) {
			JSONObject e = find("exams", "pkid", pkid);
			if (e != null) {
				String url = e.optString("url").isEmpty() ? "/delearn/exam.start.f?pk_arrange=" + pkid : e.optString("url");
				tests.put(new JSONObject().put("pkid", pkid).put("title", e.optString("title")).put("url", abs(r, url)));
			}
		}
		return base(r, c).put("has_thumbsup", likers(c).contains(user) ? 1 : 0)
				.put("is_fav", userList(favorites, user).contains(id) ? 1 : 0).put("has_priv", priv ? 1 : 0)
				.put("description", c.optString("description")).put("episodes", episodes).put("tests", tests);
	}

	/** Stores one progress record of the user; answers the course's new percent. */
	private JSONObject record(Req r, String user, JSONObject b) throws Exception {
		JSONObject c = need("courses", "id", field(r, b, "course_id"), "course");
		String eid = field(r, b, "episode_id");
		boolean known = false;
		for (JSONObject e : list(c, "episodes")) {
			known |= e.optString("id").equals(eid);
		}
		if (!known) {
			throw new Refusal("unknown episode");
		}
		// a finished episode stays finished when it is watched again
		progress.put(user + "/" + eid, new int[] { Math.max(state(user, eid)[0], b.optInt("status")), b.optInt("progress") });
		return new JSONObject().put("course_id", c.getString("id")).put("percent", percent(c, user));
	}

	private Answer exams(Req r, String user) throws Exception {
		JSONObject scores = find("users", "username", user).optJSONObject("scores");
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		Date now = new Date();
		JSONArray a = new JSONArray();
		for (JSONObject e : list(data, "exams")) {
			JSONObject o = new JSONObject();
			for (String k : EXAM_FIELDS) {
				o.put(k, e.opt(k));
			}
			String pkid = e.getString("pkid"), score = scores == null ? "" : scores.optString(pkid);
			int arrange = now.before(format.parse(e.getString("start_time"))) ? 0 : now.after(format.parse(e.getString("end_time"))) ? 2 : 1;
			a.put(o.put("arrange_status", arrange).put("status", score.isEmpty() ? 0 : 1).put("score", score)
					.put("url", abs(r, e.optString("url"))).put("isimgok", examImages.contains(user + "/" + pkid) ? 1 : 0));
		}
		Answer answer = ok(a);
		answer.cookie = "ck=" + ck(r) + "; Path=/";
		return answer;
	}

	// ---- courses and progress

	private JSONObject base(Req r, JSONObject c) throws Exception {
		int duration = 0;
		for (JSONObject e : list(c, "episodes")) {
			duration += e.optInt("episode_length");
		}
		return new JSONObject().put("title", c.optString("title")).put("duration", duration).put("thumbsup", likers(c).size())
				.put("image_src", abs(r, c.optString("image_src"))).put("forced", c.optInt("forced"));
	}

	private JSONArray items(List<JSONObject> cs, String user, Req r) throws Exception {
		JSONArray a = new JSONArray();
		for (JSONObject c : cs) {
			a.put(base(r, c).put("id", c.getString("id")).put("percent", percent(c, user)));
		}
		return a;
	}

	private int percent(JSONObject c, String user) throws Exception {
		List<JSONObject> eps = list(c, "episodes");
		int done = 0;
		for (JSONObject e : eps) {
			done += state(user, e.getString("id"))[0] == 2 ? 1 : 0;
		}
		return eps.isEmpty() ? 0 : done * 100 / eps.size();
	}

	private int[] state(String user, String episodeId) {
		int[] s = progress.get(user + "/" + episodeId);
		return s != null ? s : new int[] { 0, 0 };
	}

	private Set<String> likers(JSONObject c) {
		return likes.computeIfAbsent(c.optString("id"), k -> new HashSet<String>());
	}

	private List<JSONObject> userCourses(String user) throws Exception {
		return courses(strings(find("users", "username", user).optJSONArray("courses")));
	}

	private List<JSONObject> courses(List<String> ids) throws Exception {
		List<JSONObject> cs = new ArrayList<>();
		for (String id : ids) {
			JSONObject c = find("courses", "id", id);
			if (c != null) {
				cs.add(c);
			}
		}
		return cs;
	}

	/** Courses in the folder; deep: in its sub-folders too. */
	private List<JSONObject> inFolder(String folderId, boolean deep) throws Exception {
		List<JSONObject> cs = new ArrayList<>();
		for (JSONObject c : list(data, "courses")) {
			String f = c.optString("folder");
			while (deep && !f.isEmpty() && !f.equals(folderId)) {
				JSONObject parent = find("folders", "id", f);
				f = parent == null ? "" : parent.optString("parent");
			}
			if (f.equals(folderId)) {
				cs.add(c);
			}
		}
		return cs;
	}

	// ---- helpers

	private static <T> List<T> userList(Map<String, List<T>> map, String user) {
		return map.computeIfAbsent(user, k -> new ArrayList<T>());
	}

	private static List<JSONObject> list(JSONObject o, String key) {
		List<JSONObject> l = new ArrayList<>();
		JSONArray a = o.optJSONArray(key);
		for (int i = 0; a != null && i < a.length(); i++) {
			if (a.optJSONObject(i) != null) {
				l.add(a.optJSONObject(i));
			}
		}
		return l;
	}

	private static List<String> strings(JSONArray a) {
		List<String> l = new ArrayList<>();
		for (int i = 0; a != null && i < a.length(); i++) {
			l.add(a.optString(i));
		}
		return l;
	}

	private JSONObject find(String listKey, String idKey, String id) {
		for (JSONObject o : list(data, listKey)) {
			if (o.optString(idKey).equals(id)) {
				return o;
			}
		}
		return null;
	}

	private JSONObject need(String listKey, String idKey, String id, String what) throws Refusal {
		if (id == null || id.isEmpty()) {
			throw new Refusal("empty " + idKey);
		}
		JSONObject o = find(listKey, idKey, id);
		if (o == null) {
			throw new Refusal("unknown " + what + " " + id);
		}
		return o;
	}

	/** A required request value: from the JSON body, else from the query. */
	private static String field(Req r, JSONObject b, String name) throws Refusal {
		String v = b.optString(name, r.q.get(name));
		if (v == null || v.isEmpty()) {
			throw new Refusal("empty " + name);
		}
		return v;
	}

	private static JSONObject json(Req r) throws Refusal {
		String s = new String(r.body, UTF8).trim();
		try {
			return s.isEmpty() ? new JSONObject() : new JSONObject(s);
		} catch (Exception e) {
			throw new Refusal("unreadable request body");
		}
	}

	private static String ck(Req r) {
		String ck = r.param("ck");
		String cookies = r.ex.getRequestHeaders().getFirst("Cookie");
		if ((ck == null || ck.isEmpty()) && cookies != null) {
			for (String c : cookies.split(";")) {
				if (c.trim().startsWith("ck=")) {
					ck = c.trim().substring(3);
				}
			}
		}
		return ck;
	}

	private String user(Req r) throws Refusal {
		String user = sessions.get(ck(r));
		if (user == null) {
			throw new Refusal("not signed in (unknown or missing ck)");
		}
		return user;
	}

	private String psnname(String user) {
		return find("users", "username", user).optString("psnname");
	}

	private static String abs(Req r, String address) {
		return address.startsWith("/") ? "http://" + r.host + address : address;
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
	}

	/** The multipart/form-data part named field. */
	private static Upload part(Req r, String field) throws Refusal {
		String type = r.ex.getRequestHeaders().getFirst("Content-Type");
		int at = type == null ? -1 : type.indexOf("boundary=");
		if (at < 0) {
			throw new Refusal("not a multipart upload");
		}
		String boundary = "--" + type.substring(at + 9).split(";")[0].replace("\"", "").trim();
		for (String p : new String(r.body, RAW).split(Pattern.quote(boundary))) {
			int h = p.indexOf("\r\n\r\n");
			if (h < 0 || !p.substring(0, h).contains("name=\"" + field + "\"")) {
				continue;
			}
			String content = p.substring(h + 4);
			content = content.endsWith("\r\n") ? content.substring(0, content.length() - 2) : content;
			if (content.isEmpty()) {
				throw new Refusal("empty " + field);
			}
			Matcher m = Pattern.compile("(?i)content-type:\\s*([^\\r\\n]+)").matcher(p.substring(0, h));
			return new Upload(m.find() ? m.group(1).trim() : "application/octet-stream", content.getBytes(RAW));
		}
		throw new Refusal("empty " + field);
	}

	private Answer ok(Object d) throws Exception {
		JSONObject o = new JSONObject().put("status", 1);
		if (d != null) {
			o.put("data", d);
		}
		return new Answer(200, "application/json; charset=utf-8", esc(o).toString().getBytes(UTF8));
	}

	private static Answer html(String title, String text) {
		return new Answer(200, "text/html; charset=utf-8", ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title
				+ "</title></head><body><h1>" + title + "</h1><p>" + text + "</p></body></html>").getBytes(UTF8));
	}

	/** A copy whose strings holding non-ASCII text are escaped as JavaScript's escape() does. */
	private static Object esc(Object v) throws Exception {
		if (v instanceof JSONObject) {
			JSONObject o = (JSONObject) v, copy = new JSONObject();
			for (Iterator<String> it = o.keys(); it.hasNext();) {
				String k = it.next();
				copy.put(k, esc(o.get(k)));
			}
			return copy;
		}
		if (v instanceof JSONArray) {
			JSONArray a = (JSONArray) v, copy = new JSONArray();
			for (int i = 0; i < a.length(); i++) {
				copy.put(esc(a.get(i)));
			}
			return copy;
		}
		return v instanceof String ? jsEscape((String) v) : v;
	}

	/**
	 * Non-ASCII characters and % as JavaScript's escape() writes them; other characters are left to
	 * JSON's own quoting, since the app unescapes the whole answer before it parses it.
	 */
	private static String jsEscape(String s) {
		StringBuilder b = new StringBuilder();
		for (char c : s.toCharArray()) {
			if (c < 128 && c != '%') {
				b.append(c);
			} else {
				b.append(c < 256 ? String.format("%%%02X", (int) c) : String.format("%%u%04X", (int) c));
			}
		}
		return b.toString();
	}

	private static final class Req {
		final HttpExchange ex;
		final String path, host;
		final Map<String, String> q = new HashMap<>();
		final byte[] body;

		Req(HttpExchange ex) throws IOException {
			this.ex = ex;
			path = ex.getRequestURI().getPath();
			String query = ex.getRequestURI().getRawQuery();
			for (String kv : query == null ? new String[0] : query.split("&")) {
				int eq = kv.indexOf('=');
				q.put(URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), "UTF-8"),
						eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			InputStream in = ex.getRequestBody();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			body = out.toByteArray();
			String h = ex.getRequestHeaders().getFirst("Host");
			host = h != null ? h : "127.0.0.1:" + ex.getLocalAddress().getPort();
		}

		/** A request header, else the query parameter of that name. */
		String param(String name) {
			String h = ex.getRequestHeaders().getFirst(name);
			return h != null ? h : q.get(name);
		}
	}

	private static final class Upload {
		final String type;
		final byte[] bytes;

		Upload(String type, byte[] bytes) {
			this.type = type;
			this.bytes = bytes;
		}
	}

	private static final class Answer {
		final int code;
		final String type;
		final byte[] bytes;
		String cookie;

		Answer(int code, String type, byte[] bytes) {
			this.code = code;
			this.type = type;
			this.bytes = bytes;
		}
	}

	private static final class Refusal extends Exception {
		Refusal(String msg) {
			super(msg);
		}
	}
}
