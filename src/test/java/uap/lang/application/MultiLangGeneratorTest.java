/*
 * Runs MultiLangGenerator end to end. Each test writes XML files into a JUnit temporary folder,
 * writes a UTF-8 config of key=value lines, calls the generator's main on it with standard output
 * captured, and then inspects what changed. A converted attribute value has the form {id}={text};
 * CONVERTED pulls those pairs back out, and the resource file is read as UTF-16 lines of id=text.
 * Together the tests check which files and attributes are converted, id reuse across runs,
 * force-update rewriting, and a missing config.
 */
package uap.lang.application;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MultiLangGeneratorTest {

	/**
	 * Group 1 is an id with no braces or '=', group 2 a possibly empty text without braces, so
	 * "{a1}={销售图}" yields a1 and 销售图.
	 */
	private static final Pattern CONVERTED = Pattern.compile("\\{([^{}=]+)\\}=\\{([^{}]*)\\}");

	@TempDir
	Path dir;

	private Path write(String name, String text) throws IOException {
		Path path = dir.resolve(name);
		// Needed for nested names such as "charts/sub/chartstyle.xml"; does nothing when the
		// folder already exists.
		Files.createDirectories(path.getParent());
		Files.write(path, text.getBytes(StandardCharsets.UTF_8));
		return path;
	}

	private static String read(Path path) throws IOException {
		return new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
	}

	private static List<String> resource(Path path) throws IOException {
		return Files.readAllLines(path, StandardCharsets.UTF_16);
	}

	// text -> the ids that the files give it
	private static Map<String, Set<String>> converted(Path... files) throws IOException {
		Map<String, Set<String>> ids = new HashMap<String, Set<String>>();
		for (Path file : files) {
			Matcher matcher = CONVERTED.matcher(read(file));
			while (matcher.find()) {
				// Keyed by text, so a text given two different ids shows up as a set of size 2,
				// which the first test rules out.
				ids.computeIfAbsent(matcher.group(2), k -> new HashSet<String>()).add(matcher.group(1));
			}
		}
		return ids;
	}

	private void run(String... cfgLines) throws IOException {
		Path cfg = dir.resolve("run.cfg");
		Files.write(cfg, Arrays.asList(cfgLines), StandardCharsets.UTF_8);
		main(cfg.toString());
		// The config is removed after the run so it does not stay among the files later checks
		// look at.
		Files.delete(cfg);
	}

	private static String main(String cfgFile) {
		PrintStream old = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Autoflush sends every print into the buffer, and the finally block restores System.out
		// even if main throws.
		System.setOut(new PrintStream(bytes, true));
		try {
			MultiLangGenerator.main(new String[] { cfgFile });
		} finally {
			System.setOut(old);
		}
		return new String(bytes.toByteArray());
	}

	@Test
	void convertsListedFilesWithOneIdForOneText() throws IOException {
		Path define = write("charts/chartdefine.xml", "<chart name=\"销售图\" type=\"bar\"><series name=\"销售图\" description=\"{说明}\"/><axis category=\"年份\"/></chart>");
		Path style = write("charts/sub/chartstyle.xml", "<style name=\"年份\" value=\"颜色\"/>");
		Path other = write("charts/other.xml", "<chart name=\"销售图\"/>");
		byte[] otherBefore = Files.readAllBytes(other);

		// The '#' line checks that comments in the config are skipped; other.xml is not one of the
		// converted names and must stay byte for byte the same.
		run("# a comment", "directory-path=" + dir.resolve("charts"), "language-name=lang.properties");

		Map<String, Set<String>> ids = converted(define, style);
		assertEquals(new HashSet<String>(Arrays.asList("销售图", "年份", "颜色")), ids.keySet());
		String defineText = read(define);
		// Splitting with limit -1 and subtracting one counts occurrences: two "={销售图}" give three
		// parts, so both name attributes were converted.
		assertEquals(2, defineText.split("=\\{销售图\\}", -1).length - 1);
		// type="bar" and the already braced description must come through untouched.
		assertTrue(defineText.contains("type=\"bar\"") && defineText.contains("description=\"{说明}\""));
		assertArrayEquals(otherBefore, Files.readAllBytes(other));

		List<String> lines = resource(dir.resolve("charts/lang.properties"));
		// Three distinct texts give three lines, so the repeated 销售图 got a single entry.
		assertEquals(3, lines.size());
		for (Map.Entry<String, Set<String>> entry : ids.entrySet()) {
			assertEquals(1, entry.getValue().size(), entry.getKey());
			assertTrue(lines.contains(entry.getValue().iterator().next() + "=" + entry.getKey()), entry.getKey());
		}
	}

	@Test
	void secondRunReusesIdsFromResourceFile() throws IOException {
		Path define = write("chartdefine.xml", "<chart name=\"销售图\" category=\"新文本\"/>");
		Path lang = dir.resolve("lang.properties");
		// "abc" and "=" are malformed lines; the expected list below shows they are dropped while
		// old-id is kept and the new text appended.
		Files.write(lang, Arrays.asList("old-id=销售图", "abc", "="), StandardCharsets.UTF_16);

		run("directory-path=" + dir, "language-name=lang.properties");

		Map<String, Set<String>> ids = converted(define);
		assertEquals(new HashSet<String>(Arrays.asList("old-id")), ids.get("销售图"));
		List<String> lines = resource(lang);
		assertEquals(Arrays.asList("old-id=销售图", ids.get("新文本").iterator().next() + "=新文本"), lines);
	}

	@Test
	void forceUpdateRebuildsValuesFromResourceTexts() throws IOException {
		// an id missing from the resource file leaves its value as it is
		Path define = write("chartdefine.xml", "<chart name=\"{gone}={旧图}\"><series name=\"销售图\"/></chart>");
		Path lang = dir.resolve("lang.properties");
		run("directory-path=" + dir, "language-name=lang.properties");
		String id = converted(define).get("销售图").iterator().next();
		// The resource now holds a different text for the id produced by the first run.
		Files.write(lang, Arrays.asList(id + "=销量图"), StandardCharsets.UTF_16);
		byte[] langBefore = Files.readAllBytes(lang);

		run("directory-path=" + dir, "language-name=lang.properties", "force-update=true");

		assertTrue(read(define).contains("name=\"{" + id + "}={销量图}\""));
		assertTrue(read(define).contains("name=\"{gone}={旧图}\""));
		// A forced update reads the resource file but leaves it unchanged.
		assertArrayEquals(langBefore, Files.readAllBytes(lang));
	}

	@Test
	void commaListsAreTrimmedAndFileNamesMatchWhole() throws IOException {
		Path define = write("chartdefine.xml", "<chart name=\"销售图\" type=\"柱图\"/>");
		Path style = write("style.xml", "<style name=\"销售图\"/>");
		byte[] styleBefore = Files.readAllBytes(style);

		// The space after the comma must be trimmed for "type" to be found; style.xml must not
		// count as a match for a longer file name.
		run("directory-path=" + dir, "attribute-sets=name, type", "language-name=lang.properties");

		assertEquals(new HashSet<String>(Arrays.asList("销售图", "柱图")), converted(define).keySet());
		assertArrayEquals(styleBefore, Files.readAllBytes(style));
	}

	@Test
	void capitalLettersInFolderAndFileNamesAreKept() throws IOException {
		Path define = write("Charts/ChartDefine.xml", "<chart name=\"销售图\"/>");

		run("directory-path=" + dir.resolve("Charts"), "include-files=ChartDefine.xml", "language-name=Lang.properties");

		String id = converted(define).get("销售图").iterator().next();
		assertEquals(Arrays.asList(id + "=销售图"), resource(dir.resolve("Charts/Lang.properties")));
		try (java.util.stream.Stream<Path> files = Files.list(dir.resolve("Charts"))) {
			// Only ChartDefine.xml and Lang.properties exist, so no lower-cased copies were
			// created.
			assertEquals(2, files.count());
		}
	}

	@Test
	void missingConfigFileWritesNothing() throws IOException {
		String missing = dir.resolve("none.cfg").toString();

		String out = main(missing);

		assertTrue(out.contains(missing + "(file is not exist)"), out);
		try (java.util.stream.Stream<Path> files = Files.list(dir)) {
			// The temporary folder stays empty: no resource or other file is produced.
			assertFalse(files.findAny().isPresent());
		}
	}
}
