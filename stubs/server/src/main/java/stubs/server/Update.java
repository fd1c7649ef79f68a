package stubs.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Stands in for the update server of com.wk.checkupdatelibrary (CheckUpdate.getCheckData). Its
 * MyUrl.UPDATE is missing from the code (no host is named): here it is
 * {@code http://127.0.0.1:PORT/update} (the app can read it from the system property
 * "MyUrl.UPDATE").
 * <ul>
 * <li>GET {@code update?platform=&appid=&ver=}: answer {@code update} (boolean: a release of that
 * platform and app id is newer than ver), and when true {@code forceUpdate} (boolean: one of the
 * newer releases is forced), {@code url} (the newest release's APK), {@code ver}, {@code desc}.</li>
 * <li>GET {@code update/apk/N/NAME.apk}: a release's APK.</li>
 * </ul>
 * Releases are published with {@link #publish} (none until then; {@link #clear} drops them).
 * Versions compare by their numbers ("1.10" &gt; "1.9").
 */
public final class Update implements HttpHandler {

	static final String PATH = "/update";

	private static final class Release {
		String platform, appid, ver, desc;
		boolean force;
		byte[] apk;
	}

	private static final List<Release> releases = new CopyOnWriteArrayList<>();

	/** Publishes a release of an app: the update check then offers it to older versions. */
	public static void publish(String platform, String appid, String ver, boolean forceUpdate, String desc, byte[] apk) {
		Release r = new Release();
		r.platform = platform;
		r.appid = appid;
		r.ver = ver;
		r.force = forceUpdate;
		r.desc = desc;
		r.apk = apk;
		releases.add(r);
	}

	/** Drops every release. */
	public static void clear() {
		releases.clear();
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		if (path.startsWith(PATH + "/apk/")) {
			String[] s = path.substring(PATH.length() + 5).split("/");
			int n = s.length == 2 && s[0].matches("\\d{1,9}") ? Integer.parseInt(s[0]) : -1;
			if (n < 0 || n >= releases.size())
				Http.send(ex, 404, "text/plain", "no such release".getBytes());
			else
				Http.send(ex, 200, "application/vnd.android.package-archive", releases.get(n).apk);
			return;
		}
		if (!path.equals(PATH)) {
			Http.send(ex, 404, "text/plain", "no such call".getBytes());
			return;
		}
		Map<String, String> p = Http.params(ex);
		String ver = p.getOrDefault("ver", "");
		Release newest = null;
		boolean force = false;
		for (Release r : releases) {
			if (!r.platform.equals(p.get("platform")) || !r.appid.equals(p.get("appid")) || compare(r.ver, ver) <= 0)
				continue;
			force |= r.force;
			if (newest == null || compare(r.ver, newest.ver) > 0)
				newest = r;
		}
		JSONObject answer = new JSONObject(true);
		answer.put("update", newest != null);
		if (newest != null) {
			answer.put("forceUpdate", force);
			answer.put("url", "http://" + ex.getRequestHeaders().getFirst("Host") + PATH + "/apk/" + releases.indexOf(newest) + "/"
					+ newest.appid.replaceAll("[^A-Za-z0-9_.-]", "_") + "-" + newest.ver + ".apk");
			answer.put("ver", newest.ver);
			answer.put("desc", newest.desc);
		}
		Http.send(ex, 200, "application/json; charset=utf-8", answer.toJSONString().getBytes(StandardCharsets.UTF_8));
	}

	/** Compares two version names by their numbers, left to right. */
	static int compare(String a, String b) {
		String[] x = a.split("\\D+"), y = b.split("\\D+");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			long u = i < x.length && !x[i].isEmpty() ? Long.parseLong(x[i]) : 0;
			long v = i < y.length && !y[i].isEmpty() ? Long.parseLong(y[i]) : 0;
			if (u != v)
				return Long.compare(u, v);
		}
		return 0;
	}
}
