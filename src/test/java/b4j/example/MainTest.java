/*
 * Runs the program end to end: each test writes a project folder and a state file under a
 * temporary folder and starts the program in a child JVM. The child's user.home points to a
 * temporary home that holds a library index copy, and the test reads the bundle JSON whose path
 * the child prints. run fills the shared fields log, json, output and process, so each assertion
 * reads the result of the latest run call. run stops reading at the clipboard line without waiting
 * for the child, so tearDown kills any child still running.
 */
package b4j.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

// Runs the program as a child process under a temporary user.home, on projects written here.
public class MainTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Bounds each test, since a child that never prints the clipboard line and never ends would
	 * keep readLine blocked.
	 */
	@Rule
	public Timeout timeout = Timeout.seconds(120);

	private Path home;
	/**
	 * The library index copy the program reads under user.home; tests delete it or age it to force
	 * a download.
	 */
	private Path index;
	private Process process;
	private String log;
	private String json;
	/**
	 * Set when the child prints a Complete: line. run deletes that file after reading it, but the
	 * field keeps the path, which the clipboard test compares.
	 */
	private File output;

	@Before
	public void setUp() throws Exception {
		home = tmp.newFolder("home").toPath();
		// The program finds this copy under the temporary user.home, as librariesFromIndexCopy
		// shows by getting jcore's version without a download.
		index = Files.createDirectories(home.resolve("B4XCodeBundle")).resolve("libraries_mapping.json");
		// Freshly written, so tests that keep it expect no download; jcore's version 10.3 shows up
		// in the bundle's libraries.
		Files.writeString(index, "{\"jcore\": {\"name\": \"jcore\", \"version\": 10.3}}");
	}

	@After
	public void tearDown() {
		if (process != null) {
			process.destroyForcibly();
		}
	}

	private Path write(String name, String text) throws Exception {
		Path p = tmp.getRoot().toPath().resolve(name);
		Files.createDirectories(p.getParent());
		// Project files get CRLF line ends; eventsModuleCommentAndLfLineEnds bypasses this helper
		// to test a module with LF ends.
		Files.writeString(p, text.replace("\n", "\r\n"));
		return p;
	}

	// Writes the project file and the state file, runs the program until it has put the bundle on
	// the clipboard (or ended), and returns the bundle.
	private Map<?, ?> run(String project, String headers, String code, String state, String... options)
			throws Exception {
		// A ManifestCode header marks an Android project, so the file gets .b4a, otherwise .b4j;
		// header lines, the @EndOfDesignText@ marker and the code form the project file.
		Path file = write(project + "/" + project + (headers.contains("ManifestCode") ? ".b4a" : ".b4j"),
				headers + "@EndOfDesignText@\n" + code);
		// project_files lists this folder's entries, so the folder is made even when a test puts
		// nothing in it.
		Files.createDirectories(file.resolveSibling("Files"));
		Path stateFile = tmp.getRoot().toPath().resolve("state.json");
		// state is spliced in as extra JSON members and must start with a comma, e.g. ", \"logs\":
		// \"started\""; the path goes through Gson so backslashes in it are escaped.
		Files.writeString(stateFile, "{\"main_file\": " + new Gson().toJson(file.toString())
				+ ", \"version\": 10.3, \"gen_time\": \"now\", \"running_mode\": \"Debug\", \"build\": \"Default\"" + state + "}");
		// The classpath is the location holding main plus Gson's jar; options are -D flags and are
		// added before the main class name, so they reach the JVM rather than the program.
		List<String> command = new ArrayList<>(Arrays.asList("java", "-Duser.home=" + home, "-cp",
				new File(main.class.getProtectionDomain().getCodeSource().getLocation().toURI()) + File.pathSeparator
						+ new File(Gson.class.getProtectionDomain().getCodeSource().getLocation().toURI())));
		command.addAll(Arrays.asList(options));
		command.addAll(Arrays.asList("b4j.example.main", stateFile.toString()));
		process = new ProcessBuilder(command).redirectErrorStream(true).start();
		BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
		StringBuilder sb = new StringBuilder();
		// Reading stops at the first line containing clipboard, printed once the bundle is on the
		// clipboard; a child that ends first closes the stream, so readLine gives null and the
		// loop ends too.
		for (String line; (line = reader.readLine()) != null && !line.contains("clipboard");) {
			sb.append(line).append("\n");
			if (line.startsWith("Complete: ")) {
				// 10 is the length of "Complete: ", so the rest of the line is the bundle's path.
				output = new File(line.substring(10));
			}
		}
		log = sb.toString();
		if (output == null) {
			return null;
		}
		json = Files.readString(output.toPath());
		output.delete();
		// Gson reads every JSON number into a Double here, which is why a size is compared as 6.0.
		return new Gson().fromJson(json, Map.class);
	}

	private static Map<?, ?> module(Map<?, ?> bundle, int i) {
		// code_modules holds Main at index 0 and the listed modules after it, as Cart at 1 shows;
		// each entry keeps its public API under module_public_elements.
		return (Map<?, ?>) ((Map<?, ?>) ((List<?>) bundle.get("code_modules")).get(i)).get("module_public_elements");
	}

	@Test
	public void bundleOfProjectAndModule() throws Exception {
		// The module file sits beside the project file and is found through the Module1 header.
		write("Shop/Cart.bas", "Type=Class\n@EndOfDesignText@\nSub Class_Globals\nEnd Sub\n");
		Map<?, ?> bundle = run("Shop", "AppType=StandardJava\nModule1=Cart\n", "Sub Process_Globals\nEnd Sub\n", "");
		assertTrue(log, log.contains("Code bundle v1.03\n"));
		assertTrue(output.getName().equals("Shop.json"));
		assertEquals("Shop", bundle.get("project_name"));
		assertEquals("b4j", bundle.get("platform"));
		assertEquals("StandardJava", bundle.get("b4j_app_type"));
		// Checked in the raw text, since whole numbers are written there without a fraction, which
		// the parsed map would hide.
		assertTrue(json, json.contains("\"platform_version\":10.3,") && json.contains("\"schema_version\":1,"));
		List<?> modules = (List<?>) bundle.get("code_modules");
		assertEquals("Main", ((Map<?, ?>) modules.get(0)).get("name"));
		assertEquals("Cart", ((Map<?, ?>) modules.get(1)).get("name"));
		assertEquals("Class", ((Map<?, ?>) modules.get(1)).get("module_type"));
		assertEquals(((List<?>) bundle.get("content_order")).get(0), "schema_version");
	}

	@Test
	public void publicApiOfModule() throws Exception {
		// Private members are left out. The getTotal/setTotal pair becomes one property Total with
		// the getter's comment and type and the setter's parameter. Comment lines join with a line
		// break, and B() is listed as type Int.
		Map<?, ?> bundle = run("Api", "", "Sub Process_Globals\n\t'How many\n\tPublic Count As Int\n\tPrivate Hidden As Int\nEnd Sub\n"
				+ "'Adds two\n'numbers\nPublic Sub Add(A As Int, B() As Int) As Int\nEnd Sub\n"
				+ "'The total\nPublic Sub getTotal As Double\nEnd Sub\nPublic Sub setTotal(Value As Double)\nEnd Sub\n"
				+ "Private Sub Secret\nEnd Sub\n", "");
		Map<?, ?> api = module(bundle, 0);
		assertEquals("[{name=Add, comment=Adds two\nnumbers, returntype=Int, parameter=[{name=A, type=Int}, {name=B, type=Int}]}]",
				api.get("method").toString());
		assertEquals("[{name=Total, comment=The total, returntype=Double, parameter=[{name=Value, type=Double}]}]",
				api.get("property").toString());
		assertEquals("[{name=Count, comment=How many, returntype=Int}]", api.get("field").toString());
	}

	@Test
	public void eventsModuleCommentAndLfLineEnds() throws Exception {
		// Written directly, not through write, so this module keeps LF line ends.
		Files.writeString(tmp.newFolder("Lf").toPath().resolve("Button.bas"), "Type=Class\n@EndOfDesignText@\n"
				+ "#Event: Click (X As Int)\n'A round button\nSub Class_Globals\n\t'The caption\n\tPublic Text As String\nEnd Sub\n"
				+ "Public Sub Press\nEnd Sub\n");
		// #ExcludeCodeFromBundle in Main replaces Main's code with a notice, yet its public sub
		// Hidden is still listed, as the last check shows.
		Map<?, ?> api = module(run("Lf", "Module1=Button\n", "#ExcludeCodeFromBundle: True\nPublic Sub Hidden\nEnd Sub\n", ""), 1);
		// #Event lines become events, and the comment above Class_Globals becomes module_comment.
		assertEquals("[Click (X As Int)]", api.get("events").toString());
		assertEquals("A round button", api.get("module_comment"));
		assertEquals("[{name=Text, comment=The caption, returntype=String}]", api.get("field").toString());
		assertEquals("Press", ((Map<?, ?>) ((List<?>) api.get("method")).get(0)).get("name"));
		assertTrue(json, json.contains("\"code\":\"Code excluded from bundle\""));
		assertTrue(json, json.contains("\"method\":[{\"name\":\"Hidden\""));
	}

	@Test
	public void librariesFromIndexCopy() throws Exception {
		Map<?, ?> bundle = run("Libs", "Library1=mylib\nLibrary2=jcore\n", "", "");
		// The copy from setUp is fresh, so nothing is downloaded; mylib is not in it and keeps
		// only its name.
		assertFalse(log, log.contains("Downloading"));
		assertEquals("[{name=mylib}, {name=jcore, version=10.3}]", bundle.get("libraries").toString());
	}

	private HttpServer serve(int status) throws Exception {
		// Port 0 lets the system pick a free port, read back through getAddress for the -D option.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/index.json", exchange -> {
			// The doc holds HTML characters to check that they reach the bundle unescaped.
			byte[] body = "{\"json\": {\"name\": \"json\", \"doc\": \"<a href='x'>\"}}".getBytes();
			// With 500 the body is still sent, but the stub httpjob treats any status outside 2xx
			// as a failure.
			exchange.sendResponseHeaders(status, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}

	@Test
	public void indexDownloadedWhenNoCopy() throws Exception {
		// Without a copy, the index is fetched from the URL given by -DLibrariesIndexUrl and saved
		// where the copy was.
		Files.delete(index);
		HttpServer server = serve(200);
		try {
			Map<?, ?> bundle = run("Down", "Library1=json\n", "", "",
					"-DLibrariesIndexUrl=http://127.0.0.1:" + server.getAddress().getPort() + "/index.json");
			assertTrue(log, log.contains("Downloading libraries index"));
			assertTrue(Files.readString(index).contains("\"json\""));
			assertEquals("[{name=json, doc=<a href='x'>}]", bundle.get("libraries").toString());
			assertTrue(json, json.contains("<a href='x'>"));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void oldCopyUsedWhenDownloadFails() throws Exception {
		// A copy four days old (4 × 86,400,000 ms) triggers a download; the 500 answer then makes
		// the program fall back on this copy.
		Files.setLastModifiedTime(index, java.nio.file.attribute.FileTime.fromMillis(System.currentTimeMillis() - 4 * 86400000L));
		HttpServer server = serve(500);
		try {
			Map<?, ?> bundle = run("Old", "Library1=jcore\n", "", "",
					"-DLibrariesIndexUrl=http://127.0.0.1:" + server.getAddress().getPort() + "/index.json");
			assertTrue(log, log.contains("Downloading libraries index"));
			assertEquals("[{name=jcore, version=10.3}]", bundle.get("libraries").toString());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void projectFilesAndLayouts() throws Exception {
		write("Lay/Files/main.bjl", "layout");
		write("Lay/Files/logo.png", "png");
		// A folder with a layout name makes the stub converter's read throw, so that entry keeps
		// only its name and the failure is logged.
		Files.createDirectories(tmp.getRoot().toPath().resolve("Lay/Files/broken.bal"));
		List<?> files = (List<?>) run("Lay", "", "", "").get("project_files");
		// "layout" is 6 bytes, so the stub converter reports size 6, read back as 6.0.
		assertTrue(files.toString(), files.contains(Map.of("name", "main.bjl", "layout", Map.of("name", "main.bjl", "size", 6.0))));
		assertTrue(files.toString(), files.contains(Map.of("name", "logo.png")));
		assertTrue(files.toString(), files.contains(Map.of("name", "broken.bal")));
		assertTrue(log, log.contains("failed to convert: broken.bal"));
		// With HandleLayouts=False, layout files are listed by name only.
		files = (List<?>) run("Lay", "", "", "", "-DHandleLayouts=False").get("project_files");
		assertTrue(files.toString(), files.contains(Map.of("name", "main.bjl")));
	}

	@Test
	public void keysRemoved() throws Exception {
		// The first string looks like an API key and is replaced; the plain 26-letter lowercase
		// word is kept; the #SignKeyPassword value is replaced too.
		String code = "Sub Process_Globals\n\tPrivate Key As String = \"AIzaSyA1b2C3d4E5f6G7h8I9j0KlMn\"\n"
				+ "\tPrivate Word As String = \"abcdefghijklmnopqrstuvwxyz\"\n\t#SignKeyPassword: hunter2\nEnd Sub\n";
		// ~\n~ in the header becomes a line break in android_manifest, and the <string> value
		// there is replaced.
		Map<?, ?> bundle = run("Keys", "ManifestCode=a~\\n~<string>AbCdEfGhIj1234567890KlMnOp</string>\n", code, "");
		// Each removal is logged with its first five characters followed by " ...".
		assertTrue(log, log.contains("Key removed: \"AIza ...\nKey removed: #Sign ...\nKey removed: <stri ...\n"));
		// Quotes inside the code are escaped in the JSON, hence \" around the replacement.
		assertTrue(json, json.contains("= \\\"0000-0000\\\"") && json.contains("\\\"abcdefghijklmnopqrstuvwxyz\\\""));
		assertTrue(json, json.contains("#SignKeyPassword:0000-0000\\r\\n") && !json.contains("hunter2"));
		assertEquals("a\n<string>0000-0000</string>", bundle.get("android_manifest"));
		// ManifestCode=x keeps the .b4a extension; with RemoveApiKeys=False both secrets stay.
		run("Keys", "ManifestCode=x\n", code, "", "-DRemoveApiKeys=False");
		assertTrue(json, json.contains("AIzaSyA1b2C3d4E5f6G7h8I9j0KlMn") && json.contains("hunter2"));
	}

	@Test
	public void compactOrIndentedJson() throws Exception {
		run("Json", "", "", "");
		assertFalse(json.contains("\n"));
		run("Json", "", "", "", "-DCompactJson=False");
		// Pretty printing indents by two spaces, and schema_version comes first, as content_order
		// also shows.
		assertTrue(json, json.startsWith("{\n  \"schema_version\": 1,\n"));
	}

	@Test
	public void warningsOnlyWhenNotEmpty() throws Exception {
		// logs is copied as given, and an empty warnings list is left out of the bundle.
		Map<?, ?> bundle = run("Warn", "", "", ", \"logs\": \"started\", \"warnings\": []");
		assertEquals("started", bundle.get("logs"));
		assertFalse(bundle.containsKey("warnings"));
		bundle = run("Warn", "", "", ", \"logs\": \"\", \"warnings\": [\"unused x\"]");
		assertEquals(List.of("unused x"), bundle.get("warnings"));
	}

	@Test
	public void clipboardHoldsBundleThenProgramEnds() throws Exception {
		run("Clip", "", "", "");
		assertTrue(log, log.contains("Complete: "));
		// The clipboard holds the bundle as a one-file list; run has already deleted the file, but
		// File equality compares only paths.
		assertEquals(List.of(output), Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.javaFileListFlavor));
		// The program ends by itself after the clipboard step, with exit code 0.
		assertTrue(process.waitFor(90, TimeUnit.SECONDS));
		assertEquals(0, process.exitValue());
	}
}
