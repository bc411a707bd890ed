// Stand-in for the e-learning server: its catalogue (resources, lessons, themes, grades, subjects, adverts, version, texts) read from stubs/data.
package stub;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class Catalog {
	final Path dir;
	final List<Map<String, String>> categories, levels, subjects, themes, resources, lessons, adverts;
	final Map<String, String> version;
	final String help, treaty;
	/** Download files the server makes on request: path under /upload/ -> size in KB. */
	final Map<String, Integer> generated = new HashMap<>();

	Catalog(Path dir) throws IOException {
		this.dir = dir;
		categories = tsv("categories.tsv");
		levels = tsv("levels.tsv");
		subjects = tsv("subjects.tsv");
		themes = tsv("themes.tsv");
		resources = tsv("resources.tsv");
		lessons = tsv("lessons.tsv");
		adverts = tsv("adverts.tsv");
		version = tsv("version.tsv").get(0);
		help = Files.readString(dir.resolve("help.txt"));
		treaty = Files.readString(dir.resolve("treaty.txt"));
		for (Map<String, String> l : lessons)
			generated.put(filePath(l), i(l, "volume"));
		generated.put(version.get("address"), i(version, "volume"));
		// The Flash plugin the player offers when the device has none (flash_player, flash_player_4).
		generated.put("tool/flash_player.apk", 4);
		generated.put("tool/flash_player_4.apk", 4);
	}

	List<Map<String, String>> tsv(String name) throws IOException {
		List<String> lines = Files.readAllLines(dir.resolve(name), StandardCharsets.UTF_8);
		String[] head = lines.get(0).split("\t", -1);
		List<Map<String, String>> rows = new ArrayList<>();
		for (String line : lines.subList(1, lines.size())) {
			if (line.isEmpty())
				continue;
			String[] cells = line.split("\t", -1);
			Map<String, String> row = new LinkedHashMap<>();
			for (int k = 0; k < head.length; k++)
				row.put(head[k], cells[k]);
			rows.add(row);
		}
		return rows;
	}

	static int i(Map<String, String> row, String key) {
		return Integer.parseInt(row.get(key));
	}

	static float f(Map<String, String> row, String key) {
		return Float.parseFloat(row.get(key));
	}

	static Map<String, String> byId(List<Map<String, String>> rows, int id) {
		for (Map<String, String> r : rows)
			if (i(r, "id") == id)
				return r;
		return null;
	}

	/** Where a lesson's file is served, e.g. "file/802.yun2". */
	static String filePath(Map<String, String> lesson) {
		String name = lesson.get("oldname");
		return "file/" + lesson.get("id") + name.substring(name.lastIndexOf('.'));
	}

	List<Map<String, String>> lessonsOf(Map<String, String> res) {
		List<Map<String, String>> l = new ArrayList<>();
		for (Map<String, String> x : lessons)
			if (x.get("resource_id").equals(res.get("id")))
				l.add(x);
		return l;
	}

	/** A subject's parent id, 0 for a top subject. */
	int parentOf(int subject) {
		Map<String, String> s = byId(subjects, subject);
		return s == null ? 0 : i(s, "parent");
	}

	Map<String, Object> resourceJson(Map<String, String> r, boolean detail) {
		int size = 0;
		for (Map<String, String> l : lessonsOf(r))
			size += i(l, "volume");
		Map<String, String> cat = byId(categories, i(r, "category_id"));
		Map<String, Object> m = StubServer.o("id", i(r, "id"), "resourcename", r.get("resourcename"),
				"picture", r.get("picture"), "sequence", size, "countdownload", i(r, "countdownload"),
				"score", f(r, "score"), "category", StubServer.o("id", i(cat, "id"), "categoryname", cat.get("categoryname")));
		if (detail)
			m.putAll(StubServer.o("support", i(r, "support"), "introduction", r.get("introduction"),
					"validity", i(r, "validity"), "free", r.get("free"), "screenshot", r.get("screenshot"),
					"needregister", i(r, "needregister"), "price", f(r, "price"), "cost", f(r, "cost")));
		return m;
	}

	Map<String, Object> themeJson(Map<String, String> t) {
		return StubServer.o("id", i(t, "id"), "themename", t.get("themename"), "picture", t.get("picture"),
				"price", f(t, "price"), "introduction", t.get("introduction"));
	}

	/** The bytes of a file under /upload/: a picture from data/upload, or a generated download of exactly its size. */
	byte[] upload(String path) throws IOException {
		Path root = dir.resolve("upload"), p = root.resolve(path).normalize();
		if (p.startsWith(root) && Files.isRegularFile(p))
			return Files.readAllBytes(p);
		Integer kb = generated.get(path);
		if (kb == null)
			return null;
		byte[] b = new byte[kb * 1024];
		for (int k = 0; k < b.length; k++)
			b[k] = (byte) (k * 31 + path.length());
		return b;
	}
}
