/*
 * Builds one JSON bundle that describes a B4X project for AI assistants. Start reads an IDE-state
 * JSON file named by the first argument and waits for the libraries index to be loaded or
 * refreshed. It then parses the main project file and each referenced .bas module into _codemodule
 * records, scanning code lines for public subs, fields, events and comments. Files in the
 * project's Files folder are listed, and layouts are optionally converted, before _converttojson
 * assembles everything in a fixed section order. The result is written to the app folder and put
 * on the clipboard as a file, and the process stops after a one-minute sleep; all parsing state is
 * static, so the call order in Start matters.
 */
package b4j.example;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.StandardBA;
import anywheresoftware.b4a.keywords.Bit;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.keywords.DateTime;
import anywheresoftware.b4a.keywords.Regex;
import anywheresoftware.b4a.keywords.StringBuilderWrapper;
import anywheresoftware.b4a.objects.collections.List;
import anywheresoftware.b4a.objects.collections.Map;
import anywheresoftware.b4a.objects.streams.File;
import anywheresoftware.b4j.object.JavaObject;
import anywheresoftware.b4j.objects.collections.JSONParser;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

public class main {

	/**
	 * All program data lives in static fields, so this shared instance carries none of it.
	 */
	public static main mostCurrent = new main();
	public static BA ba;
	private static boolean processGlobalsRun;

	static {
		ba = new StandardBA("b4j.example", "b4j.example.main", null);
		ba.loadHtSubs(main.class);
		// The SHELL and CREATE events are raised only when the runtime object's class name ends in
		// ShellBA; otherwise class loading does nothing more.
		if (ba.getClass().getName().endsWith("ShellBA")) {
			ba.raiseEvent2(null, true, "SHELL", false);
			ba.raiseEvent2(null, true, "CREATE", true, "b4j.example.main", ba);
		}
	}

	/**
	 * Returns the class itself, which is passed to httpjob._initialize and used by JavaObject to
	 * call the static putFiles.
	 */
	public static Class<?> getObject() {
		return main.class;
	}

	/**
	 * Process globals are initialized before appstart is raised, because _appstart and _start read
	 * and assign the static fields set up there. Any Throwable from startup is printed rather than
	 * propagated.
	 */
	public static void main(String[] args) throws Exception {
		try {
			Common.LogDebug("Program started.");
			initializeProcessGlobals();
			ba.raiseEvent(null, "appstart", new Object[] { args });
		} catch (Throwable t) {
			BA.printException(t, true);
		} finally {
			Common.LogDebug("Program terminated (StartMessageLoop was not called).");
		}
	}

	/**
	 * One parameter of a public sub, filled from a Name As Type pair by _parsesubline and emitted
	 * by _addmembers as a map with name and type.
	 */
	public static class _parameter {
		public boolean IsInitialized;
		public String Name;
		public String VarType;

		public void Initialize() {
			IsInitialized = true;
			Name = "";
			VarType = "";
		}

		@Override
		public String toString() {
			return BA.TypeToString(this, false);
		}
	}

	/**
	 * One public sub, property or field of a module; MemberType is method, property or field.
	 * Parameters is created empty by Initialize and only reaches the JSON when it has entries.
	 */
	public static class _member {
		public boolean IsInitialized;
		public String MemberType;
		public String Name;
		public String Comment;
		public String ReturnType;
		public List Parameters;

		public void Initialize() {
			IsInitialized = true;
			MemberType = "";
			Name = "";
			Comment = "";
			ReturnType = "";
			Parameters = new List();
		}

		@Override
		public String toString() {
			return BA.TypeToString(this, false);
		}
	}

	/**
	 * The parsed public surface of a module. Members is keyed by the lower-cased member name, so
	 * names that differ only in case collide. Comment is the comment block above Class_Globals or
	 * Process_Globals.
	 */
	public static class _class {
		public boolean IsInitialized;
		public String Comment;
		public b4xset Events;
		public Map Members;

		public void Initialize() {
			IsInitialized = true;
			Comment = "";
			Events = new b4xset();
			Members = new Map();
		}

		@Override
		public String toString() {
			return BA.TypeToString(this, false);
		}
	}

	/**
	 * A source file split at the design-text marker: Headers holds each key=value line above it,
	 * Code the text after the marker's line, and Clazz is replaced by _parsemodule with the parsed
	 * members.
	 */
	public static class _codemodule {
		public boolean IsInitialized;
		public String ModuleType;
		public String Code;
		public String Name;
		public Map Headers;
		public _class Clazz;

		public void Initialize() {
			IsInitialized = true;
			ModuleType = "";
			Code = "";
			Name = "";
			Headers = new Map();
			Clazz = new _class();
		}

		@Override
		public String toString() {
			return BA.TypeToString(this, false);
		}
	}

	public static Common __c = null;
	/**
	 * Printed with two decimals in the start log and appended to the bundle description.
	 */
	public static float _codebundleversion = 0f;
	public static float _schemaversion = 0f;
	public static String _projectfile = "";
	public static String _projectdir = "";
	public static String _platform = "";
	public static String _apptype = "";
	public static List _libraries = null;
	public static List _modules = null;
	public static _codemodule _mainmodule = null;
	public static String _projectname = "";
	/**
	 * Comment lines gathered by _parsemodule since the last non-comment line; _parsesubline reads
	 * it for the sub line being parsed. Each entry is prefixed with a newline, which the readers
	 * trim.
	 */
	public static String _currentcomment = "";
	/**
	 * These flags are set from system properties in ResumableSub_Start before _parsemainfile runs;
	 * _removeapikeys is read while files are read, so setting it later would leave code
	 * unsanitized.
	 */
	public static boolean _handlelayouts = false;
	public static boolean _compactjson = false;
	public static List _files = null;
	public static boolean _removeapikeys = false;
	/**
	 * Maps a library name to its descriptor, loaded from the cached JSON index.
	 */
	public static Map _librariesindex = null;
	/**
	 * Parsed IDE-state JSON; supplies main_file, version, gen_time, running_mode and build, plus
	 * the optional caret_position, paths, logs, warnings and compilation_output keys.
	 */
	public static Map _idestate = null;
	public static b4xcollections _b4xcollections = null;
	public static httputils2service _httputils2service = null;

	/**
	 * Returns a list of plain maps for the members whose MemberType equals the given type exactly,
	 * in the Members map's iteration order. Example: Public Sub Add(X As Int) gives name Add, an
	 * empty comment, an empty returntype and parameter [{name X, type Int}].
	 */
	public static List _addmembers(Map _members, String _membertype) throws Exception {
		anywheresoftware.b4a.BA.IterableList group8;
		int index8;
		int groupLen8;
		Map _m = null;
		List _pars = null;
		anywheresoftware.b4a.BA.IterableList group15;
		int index15;
		int groupLen15;
		_parameter _p = null;
		List _l = null;
		_l = new List();
		_l.Initialize();
		group8 = _members.Values();
		index8 = 0;
		groupLen8 = group8.getSize();
		for (; index8 < groupLen8; index8++) {
			Object currentObj = group8.Get(index8);
			_member _currentitem = (_member) currentObj;
			if ((_currentitem.MemberType).equals(_membertype)) {
				_m = Common.createMap(new Object[] { (Object) ("name"), (Object) (_currentitem.Name),
						(Object) ("comment"), (Object) (_currentitem.Comment), (Object) ("returntype"),
						(Object) (_currentitem.ReturnType) });
				// Parameterless members get no parameter key instead of an empty list.
				if (_currentitem.Parameters.IsInitialized() && _currentitem.Parameters.getSize() > 0) {
					_pars = new List();
					_pars.Initialize();
					group15 = _currentitem.Parameters;
					index15 = 0;
					groupLen15 = group15.getSize();
					for (; index15 < groupLen15; index15++) {
						Object currentObj1 = group15.Get(index15);
						_p = (_parameter) currentObj1;
						_pars.Add((Object) (Common.createMap(new Object[] { (Object) ("name"),
								(Object) (_p.Name), (Object) ("type"), (Object) (_p.VarType) })
								.getObject()));
					}
					_m.Put((Object) ("parameter"), (Object) (_pars.getObject()));
				}
				_l.Add((Object) (_m.getObject()));
			}
		}
		return _l;
	}

	/**
	 * Handles the appstart event raised by main(). _start returns as soon as it reaches its first
	 * WaitFor, and StartMessageLoop keeps the process running so that WaitFor and the later Sleep
	 * can resume it; _start ends the loop itself.
	 */
	public static String _appstart(String[] _args) throws Exception {
		main._start(_args);
		Common.StartMessageLoop(ba);
		return "";
	}

	/**
	 * Produces name, module_type, code and module_public_elements. The public elements always
	 * carry events. module_comment appears only if the trimmed class comment is non-empty. The
	 * method, field and property lists appear in that order, each only when at least one member of
	 * that type exists.
	 */
	public static Map _codemoduletomap(_codemodule _m) throws Exception {
		Map _publicelements = null;
		Map _module = null;
		String _memberslist = "";
		List _members = null;
		_module = Common.createMap(new Object[] { (Object) ("name"), (Object) (_m.Name),
				(Object) ("module_type"), (Object) (_m.ModuleType), (Object) ("code"),
				(Object) (_m.Code) });
		_publicelements = Common.createMap(new Object[] { (Object) ("events"),
				(Object) (_m.Clazz.Events._aslist().getObject()) });
		_putifnotempty(_publicelements, "module_comment", _m.Clazz.Comment);
		_memberslist = "method,field,property";
		{
			final String[] group16 = _memberslist.split(",");
			final int size16 = group16.length;
			for (int index16 = 0; index16 < size16; index16++) {
				_members = _addmembers(_m.Clazz.Members, (group16[index16]));
				if (_members.getSize() > 0) {
					_publicelements.Put((Object) ((group16[index16])), (Object) (_members.getObject()));
				}
			}
		}
		_module.Put((Object) ("module_public_elements"), (Object) (_publicelements.getObject()));
		return _module;
	}

	/**
	 * Assembles the whole bundle as one map and serializes it. Sections are put in reading order:
	 * metadata and links, IDE state, logs, libraries, app type, code modules with Main first,
	 * project files and, for b4a, the manifest. content_order is filled last from the map's keys,
	 * and _compactjson chooses compact or indented output.
	 */
	public static String _converttojson() throws Exception {
		Map _bundle = null;
		List _contentorder = null;
		Map _lib = null;
		_codemodule _m = null;
		anywheresoftware.b4a.BA.IterableList group17;
		int index17;
		int groupLen17;
		String _current = "";
		_contentorder = b4xcollections._createlist(
				(List) AbsObjectWrapper.ConvertToWrapper(new List(), (java.util.List) Common.Null));
		_bundle = Common.createMap(new Object[] {});
		_bundle.Put((Object) ("schema_version"), (Object) (_schemaversion));
		_bundle.Put((Object) ("content_order"), (Object) (_contentorder.getObject()));
		// The text is fixed except for the upper-cased platform and the tool version; for example,
		// platform b4j reads "a B4J project".
		_bundle.Put((Object) ("description"),
				(Object) (("This is a structured summary of a " + Common.SmartStringFormatter("",
						(Object) ("" + (_platform).toUpperCase(Common.stringLocale) + ""))
						+ " project generated for AI assistants." + "\n" + "\n"
						+ "The bundle is optimized to allow AI systems to analyze, debug, explain and refactor the project without requiring access to the original IDE."
						+ "\n"
						+ "The bundle should be treated as the authoritative representation of the project state at generation time."
						+ "\n" + "\n" + "It includes:" + "\n"
						+ "- full code modules as raw source code" + "\n"
						+ "- extracted public APIs (methods, properties, events)" + "\n"
						+ "- layout files converted to JSON" + "\n" + "- libraries and related documentation"
						+ "\n" + "- IDE state and build configuration" + "\n"
						+ "- logs and compilation information" + "\n" + "- project files and metadata" + "\n" + "\n"
						+ "Sections are intentionally ordered to provide high-level project context before detailed implementation code."
						+ "\n"
						+ "The caret position may indicate the area currently being edited or investigated."
						+ "\n"
						+ "Useful links reference authoritative B4X resources and best-practice guides which may be consulted when evaluating framework usage or architectural decisions."
						+ "\n"
						+ "B4X applications are event-driven and may rely on asynchronous patterns such as resumable subs and Wait For events."
						+ "\n"
						+ "Sensitive information such as API keys may be automatically sanitized." + "\n" + "\n"
						+ "Generated by B4X CodeBundle tool v" + Common.SmartStringFormatter("", (Object) (_codebundleversion))
						+ "")));
		_bundle.Put((Object) ("platform"), (Object) (_platform));
		_bundle.Put((Object) ("platform_version"), _idestate.Get((Object) ("version")));
		_bundle.Put((Object) ("generation_time"), _idestate.Get((Object) ("gen_time")));
		_bundle.Put((Object) ("project_name"), (Object) (_projectname));
		_bundle.Put((Object) ("useful_links"), (Object) (Common.createMap(new Object[] { (Object) ("b4x_github_repository"),
				(Object) ("https://github.com/AnywhereSoftware/B4X_Forum_Resources/tree/main"),
				(Object) ("b4x_forum"), (Object) ("https://www.b4x.com/android/forum/"),
				(Object) ("official_deprecated_features"),
				(Object) ("https://github.com/AnywhereSoftware/B4X_Forum_Resources/tree/main/B4X/Tutorials/Features%20that%20Erel%20recommends%20to%20avoid"),
				(Object) ("official_best_practices"),
				(Object) ("https://github.com/AnywhereSoftware/B4X_Forum_Resources/tree/main/B4X/Tutorials/_Code%20Smells_%20-%20common%20mistakes%20and%20other%20tips") })
				.getObject()));
		// running_mode and build are always copied; caret_position and paths are copied only when
		// the IDE state contains them.
		Map _idestatemap = Common.createMap(new Object[] { (Object) ("running_mode"),
				_idestate.Get((Object) ("running_mode")), (Object) ("build"), _idestate.Get((Object) ("build")) });
		if (_idestate.ContainsKey((Object) ("caret_position"))) {
			_idestatemap.Put((Object) ("caret_position"), _idestate.Get((Object) ("caret_position")));
		}
		if (_idestate.ContainsKey((Object) ("paths"))) {
			_idestatemap.Put((Object) ("paths"), _idestate.Get((Object) ("paths")));
		}
		// warnings is considered only when logs is present, and is written only when its list has
		// entries.
		if (_idestate.ContainsKey((Object) ("logs"))) {
			_bundle.Put((Object) ("logs"), _idestate.Get((Object) ("logs")));
			if (((List) AbsObjectWrapper.ConvertToWrapper(new List(),
					(java.util.List) _idestate.Get((Object) ("warnings")))).getSize() > 0) {
				_bundle.Put((Object) ("warnings"), _idestate.Get((Object) ("warnings")));
			}
		}
		if (_idestate.ContainsKey((Object) ("compilation_output"))) {
			_bundle.Put((Object) ("compilation_output"), _idestate.Get((Object) ("compilation_output")));
		}
		_bundle.Put((Object) ("ide_state"), (Object) (_idestatemap.getObject()));
		// Libraries keep the order of the Library headers in the main file. A name found in the
		// index is replaced by the index's map; any other name becomes a map holding only that
		// name.
		BA.IterableList group1 = _libraries;
		List libslist = b4xcollections._createlist(
				(List) AbsObjectWrapper.ConvertToWrapper(new List(), (java.util.List) Common.Null));
		int index1 = 0;
		int groupLen1 = group1.getSize();
		for (; index1 < groupLen1; index1++) {
			Object currentObj = group1.Get(index1);
			String _currentitem = BA.ObjectToString(currentObj);
			// libraries missing from the index are listed by name only
			_lib = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(),
					(java.util.Map) _librariesindex.GetDefault((Object) (_currentitem),
							(Object) (Common.createMap(new Object[] { (Object) ("name"),
									(Object) (_currentitem) }).getObject())));
			libslist.Add((Object) (_lib.getObject()));
		}
		_bundle.Put((Object) ("libraries"), (Object) (libslist.getObject()));
		// _apptype is assigned only for the b4j platform, so other platforms never get this key.
		if (!(_apptype).equals("")) {
			_bundle.Put((Object) ("b4j_app_type"), (Object) (_apptype));
		}
		BA.IterableList group6 = null;
		List modslist = b4xcollections._createlist(
				(List) AbsObjectWrapper.ConvertToWrapper(new List(), (java.util.List) Common.Null));
		// Main is always first in code_modules, followed by the other modules in header order.
		modslist.Add((Object) (_codemoduletomap(_mainmodule).getObject()));
		group6 = _modules;
		int index6 = 0;
		int groupLen6 = group6.getSize();
		for (; index6 < groupLen6; index6++) {
			Object currentObj = group6.Get(index6);
			_m = (_codemodule) currentObj;
			modslist.Add((Object) (_codemoduletomap(_m).getObject()));
		}
		_bundle.Put((Object) ("code_modules"), (Object) (modslist.getObject()));
		_bundle.Put((Object) ("project_files"), (Object) (_files.getObject()));
		if ((_platform).equals("b4a")) {
			// The ManifestCode header sits on one line, with the four characters tilde, backslash,
			// n, tilde between lines, because headers are read line by line. It is turned back
			// into real line breaks here and sanitized separately, since _readfile only sanitizes
			// the code part.
			String _manifestcode = BA.ObjectToString(_mainmodule.Headers.Get((Object) ("ManifestCode"))).replace("~\\n~",
					"\n");
			if (_removeapikeys) {
				_manifestcode = _sanitizecode(_manifestcode);
			}
			_bundle.Put((Object) ("android_manifest"), (Object) (_manifestcode));
		}
		// _contentorder was put into _bundle before it was filled. Adding the keys here shows up in
		// the output, and the list includes "content_order" itself. Keys are read in insertion
		// order, so new sections must be put before this loop to be listed.
		group17 = _bundle.Keys();
		index17 = 0;
		groupLen17 = group17.getSize();
		for (; index17 < groupLen17; index17++) {
			Object currentObj = group17.Get(index17);
			_current = BA.ObjectToString(currentObj);
			_contentorder.Add((Object) (_current));
		}
		JSONParser.JSONConverter jsonConverter = (JSONParser.JSONConverter) AbsObjectWrapper
				.ConvertToWrapper(new JSONParser.JSONConverter(), _bundle.getObject());
		return _compactjson ? jsonConverter.ToCompactString() : jsonConverter.ToString();
	}

	/**
	 * Starts the index loader and returns its wrapper so _start can wait for it. The resumable sub
	 * runs inline until it first waits or finishes.
	 */
	public static Common.ResumableSubWrapper _downloadlibrariesindex() throws Exception {
		ResumableSub_DownloadLibrariesIndex rsub = new ResumableSub_DownloadLibrariesIndex(null);
		rsub.resume(ba, null);
		return (Common.ResumableSubWrapper) (AbsObjectWrapper
				.ConvertToWrapper(new Common.ResumableSubWrapper(), rsub));
	}

	/**
	 * State machine for the libraries index. 0 prepares, 1 decides whether to download, 3 starts
	 * the HTTP job and waits, and 9 receives the job. 4 branches on success, 6 writes the file, 7
	 * releases the job, and 8 parses the cache and completes with true. Cases 9, 6 and 7 have no
	 * break, so a download always ends by releasing the job and reading the file.
	 */
	public static class ResumableSub_DownloadLibrariesIndex extends BA.ResumableSub {
		public ResumableSub_DownloadLibrariesIndex(main parent) {
			this.parent = parent;
		}

		/**
		 * The constructor is given null, yet parent._librariesindex works because Java resolves a
		 * static field through the declared type without dereferencing the reference.
		 */
		main parent;
		String _f = "";
		httpjob _job = null;
		File.OutputStreamWrapper _out = null;

		@Override
		public void resume(BA ba, Object[] result) throws Exception {

			while (true) {
				switch (state) {
				case -1:
					Common.ReturnFromResumableSub(this, null);
					return;
				case 0:
					this.state = 1;
					parent._librariesindex.Initialize();
					// The cache sits in the per-user data folder, so it persists between runs.
					_f = Common.File.Combine(Common.File.DirData("B4XCodeBundle"),
							"libraries_mapping.json");
					break;
				case 1:
					// the cached index is downloaded again once it is older than three days
					this.state = 8;
					// Example: a file modified four days ago gives modified plus three days
					// earlier than now, so state 3 downloads; a file modified yesterday skips
					// straight to state 8.
					if (!Common.File.Exists(_f, "") || Common.File.LastModified(_f, "")
							+ 3 * DateTime.TicksPerDay < DateTime.getNow()) {
						this.state = 3;
					}
					break;
				case 3:
					this.state = 4;
					Common.LogImpl("1131076", "Downloading libraries index", 0);
					_job = new httpjob();
					_job._initialize(ba, "", b4j.example.main.getObject());
					// The LibrariesIndexUrl system property, when set, replaces the default URL.
					_job._download(Common.GetSystemProperty("LibrariesIndexUrl",
							"https://raw.githubusercontent.com/AnywhereSoftware/B4X_Forum_Resources/refs/heads/main/libraries_mapping.json"));
					// Execution leaves here; when the job's JobDone event arrives, resume is
					// called again with the job in result[0] and continues at state 9.
					Common.WaitFor("jobdone", ba, this, (Object) (_job));
					this.state = 9;
					return;
				case 9:
					this.state = 4;
					_job = (httpjob) result[0];
				case 4:
					this.state = 7;
					// On failure the existing cache file, if any, is kept and still read at state
					// 8.
					if (_job._success) {
						this.state = 6;
					}
					break;
				case 6:
					this.state = 7;
					// The output is opened without append, so a successful download replaces the
					// whole cache.
					_out = Common.File.OpenOutput(_f, "", false);
					Common.File.Copy2(_job._getinputstream().getObject(), _out.getObject());
					_out.Close();
				case 7:
					this.state = 8;
					_job._release();
				case 8:
					this.state = -1;
					// Reports true to the waiting _start, which does not use the value.
					parent._librariesindex = ((JSONParser.JSONConverter) (AbsObjectWrapper
							.ConvertToWrapper(new JSONParser.JSONConverter(), Common.File.ReadString(_f, "")))).ToMap();
					Common.ReturnFromResumableSub(this, true);
					return;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Empty event sub; JobDone is taken by the WaitFor in the index loader, which receives the job
	 * directly.
	 */
	public static void _jobdone(httpjob _j) throws Exception {
	}

	/**
	 * Returns the lower-cased text after the last dot, or an empty string when there is no dot:
	 * Main.BJL gives bjl, notes gives an empty string, and a.tar.gz gives gz.
	 */
	public static String _getextension(String _file) throws Exception {
		int _i = 0;
		_i = (_file).lastIndexOf(".");
		if (_i == -1) {
			return "";
		}
		return ((_file).substring(_i + 1)).toLowerCase(Common.stringLocale);

	}

	/**
	 * A matched string counts as a key only if it does not end in a colon followed by a quote and
	 * contains at least two digits anywhere. IsMatch needs the whole text to match, but the
	 * pattern allows anything around the digits. Example: a 30-letter string with no digits is
	 * kept, while the same string with two digits is replaced.
	 */
	public static boolean _isapikey(String _value) throws Exception {
		if ((_value).endsWith(":\"")) {
			return false;
		}

		if (!anywheresoftware.b4a.keywords.Common.Regex.IsMatch("(\\D*\\d){2,}.*", _value)) {
			return false;
		}

		return true;
	}

	/**
	 * The platform is the lower-cased extension, so Demo.B4A gives b4a. _projectdir is set before
	 * the header loop because module paths are resolved against it. The project name comes from
	 * the file name before Name becomes Main. Library headers add their value as a library name,
	 * Module headers are read and parsed at once, and the main module is parsed last.
	 */
	public static String _parsemainfile() throws Exception {
		anywheresoftware.b4a.BA.IterableList group3;
		int index3;
		int groupLen3;
		_libraries.Initialize();
		_modules.Initialize();
		_platform = Common.File.GetName((_projectfile)).toLowerCase(Common.stringLocale);
		_platform = (_platform).substring((_platform).lastIndexOf(".") + 1);
		_projectdir = Common.File.GetFileParent(_projectfile);
		_mainmodule = _readfile(_projectfile);
		_projectname = _mainmodule.Name;
		_mainmodule.Name = "Main";
		group3 = _mainmodule.Headers.Keys();
		index3 = 0;
		groupLen3 = group3.getSize();
		for (; index3 < groupLen3; index3++) {
			Object currentObj = group3.Get(index3);
			String _currentitem = BA.ObjectToString(currentObj);
			if ((_currentitem).startsWith("Library")) {
				_libraries.Add((Object) (_mainmodule.Headers.Get((Object) (_currentitem))));
			} else if ((_currentitem).startsWith("Module")) {
				_modules.Add((Object) (_readmodule(BA.ObjectToString(_mainmodule.Headers.Get((Object) (_currentitem))))));
			}
		}
		if ((_platform).equals("b4j")) {
			_apptype = BA.ObjectToString(_mainmodule.Headers.Get((Object) ("AppType")));
		}
		_parsemodule(_mainmodule);
		return "";
	}

	/**
	 * Scans the code line by line to build a fresh _class. A comment line extends _currentcomment.
	 * A Public Sub line becomes a method or property, #Event: adds an event, and Public Name As
	 * Type adds a field. Every non-comment line clears the pending comment, so a blank line
	 * between a comment and a declaration drops the comment.
	 */
	public static String _parsemodule(_codemodule _module) throws Exception {
		String _l = "";
		_class _clazz = null;
		Regex.MatcherWrapper m;
		_clazz = new _class();
		_clazz.Initialize();
		_clazz.Members.Initialize();
		_clazz.Events._initialize(ba);
		{
			// Lines are split on CRLF or LF.
			final String[] group5 = anywheresoftware.b4a.keywords.Common.Regex.Split("\\r?\\n", _module.Code);
			final int size5 = group5.length;
			for (int index5 = 0; index5 < size5; index5++) {
				_l = group5[index5];
				if (anywheresoftware.b4a.keywords.Common.Regex.IsMatch2(
						("^\\s*#excludecodefrombundle:\\s*true.*$"), anywheresoftware.b4a.keywords.Common.Regex.CASE_INSENSITIVE,
						_l)) {
					// Only Code is replaced. The loop keeps scanning lines split from the original
					// text, so members, events and comments are still extracted.
					_module.Code = "Code excluded from bundle";
				}
				m = anywheresoftware.b4a.keywords.Common.Regex.Matcher(("^\\s*'(.*)"), _l);
				if (m.Find()) {
					// comment lines are collected until the next member declaration
					_currentcomment = (_currentcomment) + "\n"
							+ m.Group(1).trim();
				} else if (anywheresoftware.b4a.keywords.Common.Regex.IsMatch2(
						"^\\s*public\\s*sub\\s+.*", anywheresoftware.b4a.keywords.Common.Regex.CASE_INSENSITIVE, _l)) {
					// The first declaration of a lower-cased name wins, except that getter and
					// setter merge. Example: Public Sub getWidth As Int, then Public Sub
					// setWidth(Value As Int), yield one property Width with return type Int and
					// parameter Value As Int, because the setter's empty return type does not
					// overwrite Int.
					_member _mem = _parsesubline(_l);
					if (_mem != null) {
						if (!_clazz.Members.ContainsKey((Object) (((_mem.Name).toLowerCase(Common.stringLocale)))))
						{
							_clazz.Members.Put((Object) (((_mem.Name).toLowerCase(Common.stringLocale))),
									(Object) (_mem));
						} else {
							if ((_mem.MemberType).equals("property")) {
								_member _existingmember = (_member) (_clazz.Members.Get((Object) (((_mem.Name)
										.toLowerCase(Common.stringLocale))))
										);
								if ((_existingmember.MemberType).equals("property")) {
									if (!(_mem.ReturnType).equals("")) {
										_existingmember.ReturnType = _mem.ReturnType;
									}
									_existingmember.Parameters.AddAll(_mem.Parameters);
								}
							}
						}
					}
					_currentcomment = "";
				} else {
					m = anywheresoftware.b4a.keywords.Common.Regex.Matcher2(
							("^\\s*#Event:\\s*(.*)$"), anywheresoftware.b4a.keywords.Common.Regex.CASE_INSENSITIVE, _l);
					if (m.Find()) {
						_clazz.Events._add(m.Group(1));
					} else {
						// Only the exact form Public Name As Type matches; a list such as Public
						// a, b As Int does not.
						m = anywheresoftware.b4a.keywords.Common.Regex.Matcher2(
								("^\\s*public\\s+([\\w_]+)\\s+as\\s+([\\w_]+)"),
								anywheresoftware.b4a.keywords.Common.Regex.CASE_INSENSITIVE, _l);
						if (m.Find()) {
							_member _mem = new _member();
							_mem.Initialize();
							_mem.MemberType = "field";
							_mem.Name = m.Group(1);
							_mem.ReturnType = m.Group(2);
							_mem.Comment = _currentcomment.trim();
							// Put overwrites, so a field replaces any earlier member with the same
							// lower-cased name, unlike subs, which keep the first.
							_clazz.Members.Put((Object) (((_mem.Name).toLowerCase(Common.stringLocale))),
									(Object) (_mem));
						} else if (anywheresoftware.b4a.keywords.Common.Regex.IsMatch2(
								("^\\s*sub\\s+(class|process)_globals\\b.*"),
								anywheresoftware.b4a.keywords.Common.Regex.CASE_INSENSITIVE, _l)) {
							// The comment block above Class_Globals or Process_Globals is the module's.
							_clazz.Comment = _currentcomment;
						}
					}
					_currentcomment = "";
				}
			}
		}
		_module.Clazz = _clazz;
		return "";
	}

	/**
	 * Returns Null when no name follows Sub. A name starting with lower-case get or set becomes a
	 * property without those three letters; since the check is case-sensitive, GetName stays a
	 * method. Parameters are read between the first ( and the last ), each as Name As Type, with
	 * an optional () after the name.
	 */
	public static _member _parsesubline(String _line) throws Exception {
		_member _mem = null;
		Regex.MatcherWrapper m;
		int _opar = 0;
		int _cpar = 0;
		_parameter _p = null;
		m = anywheresoftware.b4a.keywords.Common.Regex.Matcher2(
				("^\\s*public\\s*sub\\s+([^\\s(]+)"), anywheresoftware.b4a.keywords.Common.Regex.CASE_INSENSITIVE, _line);
		if (!m.Find()) {
			return (_member) (Common.Null);
		}
		_mem = new _member();
		_mem.Initialize();
		_mem.MemberType = "method";
		_mem.Name = m.Group(1);
		// getX / setX subs are reported as property X
		if ((_mem.Name).startsWith("get") || (_mem.Name).startsWith("set")) {
			_mem.MemberType = "property";
			_mem.Name = (_mem.Name).substring(3);
		}
		_mem.Parameters.Initialize();
		_mem.Comment = _currentcomment.trim();
		_opar = (_line).indexOf("(");
		_cpar = (_line).lastIndexOf(")");
		if (_opar > -1 && _cpar > -1) {
			m = anywheresoftware.b4a.keywords.Common.Regex.Matcher2(
					"([\\w_]+)(?:\\(\\))?\\s+as\\s+([\\w_]+)",
					anywheresoftware.b4a.keywords.Common.Regex.CASE_INSENSITIVE,
					(_line).substring(_opar + 1, _cpar));
			while (m.Find()) {
				_p = new _parameter();
				_p.Initialize();
				_p.Name = m.Group(1);
				_p.VarType = m.Group(2);
				_mem.Parameters.Add((Object) (_p));
			}
			// The return type must be an As clause at the very end of the line. For Sum(A As Int,
			// B As Int) As Int, the parameters are A and B of type Int and this match gives Int; a
			// line ending in ) gets no return type.
			m = anywheresoftware.b4a.keywords.Common.Regex.Matcher2(
					"as\\s+([\\w_]+(?:\\(\\))?)$", anywheresoftware.b4a.keywords.Common.Regex.CASE_INSENSITIVE,
					_line);
			if (m.Find()) {
				_mem.ReturnType = m.Group(1);
			}
		} else {
			m = anywheresoftware.b4a.keywords.Common.Regex.Matcher2(
					"as\\s+([\\w_]+(?:\\(\\))?)$",
					anywheresoftware.b4a.keywords.Common.Regex.CASE_INSENSITIVE, _line);
			if (m.Find()) {
				_mem.ReturnType = m.Group(1);
			}
		}
		return _mem;
	}

	/**
	 * Runs the globals setup of this module and the two service modules once per process; later
	 * calls do nothing. Checked exceptions are rethrown unchecked because the signature declares
	 * none.
	 */
	public static void initializeProcessGlobals() {
		if (!processGlobalsRun) {
			processGlobalsRun = true;
			try {
				_process_globals();
				b4xcollections._process_globals();
				httputils2service._process_globals();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Creates empty collections that later code initializes again, so each list and map starts
	 * empty.
	 */
	public static String _process_globals() throws Exception {
		_codebundleversion = (float) (1.03);
		_schemaversion = (float) (1);
		_projectfile = "";
		_projectdir = "";
		_platform = "";
		_apptype = "";
		_libraries = new List();
		_modules = new List();
		_mainmodule = new _codemodule();
		_projectname = "";
		_currentcomment = "";
		_handlelayouts = false;
		_compactjson = false;
		_files = new List();
		_removeapikeys = false;
		_librariesindex = new Map();
		_idestate = new Map();
		return "";
	}

	/**
	 * Lists the project's Files folder into _files as one map holding the name of each file. When
	 * _handlelayouts is on, matching layouts get a layout entry from balconverter. A failed
	 * conversion is logged and the entry keeps only its name, so the run continues.
	 */
	public static String _processfiles() throws Exception {
		Map _fileentry = null;
		String _path = "";
		String _filename = "";
		anywheresoftware.b4a.BA.IterableList group6;
		int index6;
		int groupLen6;
		b4j.example.balconverter _converter = null;
		_converter = new b4j.example.balconverter();
		_converter._initialize(ba, false);
		_files.Initialize();
		_path = Common.File.Combine(_projectdir, "Files");
		group6 = Common.File.ListFiles(_path);
		index6 = 0;
		groupLen6 = group6.getSize();
		for (; index6 < groupLen6; index6++) {
			Object currentObj = group6.Get(index6);
			_filename = BA.ObjectToString(currentObj);
			_fileentry = Common.createMap(new Object[] { (Object) ("name"), (Object) (_filename) });
			_files.Add((Object) (_fileentry.getObject()));
			// IsMatch tests the whole extension, so only three-character extensions match: bjl
			// passes, bjla does not.
			if (anywheresoftware.b4a.keywords.Common.Regex.IsMatch(("b\\wl"), _getextension(_filename))
					&& _handlelayouts) {
				try {
					_fileentry.Put((Object) ("layout"), (Object) (_converter
							._convertbaltojsoninmemory((_path), _filename).getObject()));
				} catch (Exception e) {
					ba.setLastException(e);
					Common.LogImpl("1327693", BA.ObjectToString(Common.LastException(ba)), 0);
					Common.LogImpl("1327694", ("failed to convert: " + _filename), 0);
				}
			}
		}
		return "";
	}

	/**
	 * Wraps each path in a java.io.File and passes the list to the static putFiles through a
	 * JavaObject built on the main class. The local _files hides the static field of the same
	 * name, leaving the project file list untouched.
	 */
	public static String _putfilesinclipboard(List _filestocopy) throws Exception {
		anywheresoftware.b4a.BA.IterableList group2;
		int index2;
		int groupLen2;
		List _files = null;
		String _f = "";
		JavaObject _jo = null;
		_files = new List();
		_files.Initialize();
		group2 = _filestocopy;
		index2 = 0;
		groupLen2 = group2.getSize();
		for (; index2 < groupLen2; index2++) {
			Object currentObj = group2.Get(index2);
			_f = BA.ObjectToString(currentObj);
			_jo = new JavaObject();
			_jo.InitializeNewInstance("java.io.File", new Object[] { _f });
			_files.Add((Object) (_jo.getObject()));
		}
		_jo = (JavaObject) (AbsObjectWrapper.ConvertToWrapper(new JavaObject(),
				b4j.example.main.getObject()));
		_jo.RunMethod("putFiles", new Object[] { (Object) (_files.getObject()) });
		return "";
	}

	/**
	 * Stores the trimmed value only when it is non-empty. A comment of a newline and spaces adds
	 * nothing, while a newline followed by Says hi is stored as Says hi.
	 */
	public static String _putifnotempty(Map _m, String _key, String _value) throws Exception {
		_value = (_value).trim();
		if (!(_value).equals("")) {
			_m.Put((Object) (_key), (Object) (_value));
		}
		return "";
	}

	public static _codemodule _readfile(String _file) throws Exception {
		int _indexstart = 0;
		String _headers = "";
		Regex.MatcherWrapper m;
		_codemodule _m = null;
		_m = new _codemodule();
		_m.Initialize();
		_m.Headers.Initialize();
		String _masterstring = Common.File.ReadString(_file, "");
		// strip the byte order mark
		if ((_masterstring).startsWith(BA.ObjectToString(Common.Chr(65279)))) {
			_masterstring = (_masterstring).substring(1);
		}
		_indexstart = (_masterstring).indexOf("@EndOfDesignText@");
		_headers = (_masterstring).substring(0, _indexstart);
		// MULTILINE lets ^ and $ match each header line; lines without = or with other characters
		// before it are skipped.
		m = anywheresoftware.b4a.keywords.Common.Regex.Matcher2(
				("^([\\w\\d_]+)=(.*)$"), anywheresoftware.b4a.keywords.Common.Regex.MULTILINE, _headers);
		while (m.Find()) {
			String _key = m.Group(1);
			String _value = m.Group(2);
			_m.Headers.Put((Object) (_key), (Object) (_value));
		}
		// Example: for the text A=1, a newline, the marker, a newline and Sub X, the headers hold
		// A=1 and the code becomes Sub X.
		_m.Code = (_masterstring).substring((_masterstring).indexOf("\n", _indexstart + 1) + 1);
		// Only the code part is sanitized here; the manifest header is sanitized where it is
		// emitted.
		if (_removeapikeys) {
			_m.Code = _sanitizecode(_m.Code);
		}
		_m.Name = Common.File.GetName((_file));
		// The name is everything before the last dot, so Utils.bas gives Utils.
		_m.Name = (_m.Name).substring(0, (_m.Name).lastIndexOf("."));
		_m.ModuleType = BA.ObjectToString(_m.Headers.GetDefault((Object) ("Type"),
				(Object) ("")));
		return _m;
	}

	/**
	 * Names with |relative| or no prefix are joined to _projectdir, and |absolute| names are used
	 * as given; .bas is then appended. Example: |relative|sub/Utils becomes the file sub/Utils.bas
	 * under the project folder.
	 */
	public static _codemodule _readmodule(String _name) throws Exception {
		String _f = "";
		_codemodule _m = null;
		if ((_name).startsWith("|relative|")) {
			_f = Common.File.Combine(_projectdir, (_name).substring("|relative|".length()));
		} else if ((_name).startsWith("|absolute|")) {
			_f = (_name).substring("|absolute|".length());
		} else {
			_f = Common.File.Combine(_projectdir, _name);
		}
		_m = _readfile(_f + ".bas");
		_parsemodule(_m);
		return _m;
	}

	/**
	 * First replaces quoted or <string>-wrapped runs of 24 or more letters, digits, _, -, :, ~ or
	 * / that pass _isapikey. Then it replaces the rest of any #SignKeyPassword: line without that
	 * check. The empty third group makes that line become #SignKeyPassword:0000-0000.
	 */
	public static String _sanitizecode(String _s) throws Exception {
		_s = _sanitizeregex((_s),
				("(\\\"|<string>)([A-Za-z0-9_\\-:~/]{24,})(\\\"|</string>)"), true);
		_s = _sanitizeregex((_s), ("(#SignKeyPassword:)(.*)()"), false);
		return _s;
	}

	/**
	 * Rebuilds the text one match at a time. The text between the previous match's end and this
	 * match's start is copied, then either the match unchanged or group 1, 0000-0000 and group 3,
	 * so the pattern must define groups 1 and 3. The tail is appended at the end. Example: k =
	 * "ABCDEFGHIJKLMNOPQRSTUVW12" becomes k = "0000-0000".
	 */
	public static String _sanitizeregex(String _s, String _regex, boolean _validatekey) throws Exception {
		StringBuilderWrapper sb = new StringBuilderWrapper();
		int _lastindex = 0;
		sb.Initialize();
		_lastindex = 0;
		Regex.MatcherWrapper m = anywheresoftware.b4a.keywords.Common.Regex.Matcher2(_regex,
				Bit.Or(anywheresoftware.b4a.keywords.Common.Regex.MULTILINE,
						anywheresoftware.b4a.keywords.Common.Regex.CASE_INSENSITIVE),
				_s);
		while (m.Find()) {
			sb.Append((_s).substring(_lastindex, m.GetStart(0)));
			_lastindex = m.GetEnd(0);
			String _key = m.Group(0);
			if (_validatekey && !_isapikey(_key)) {
				sb.Append(_key);
			} else {
				Common.LogImpl("1917515", ("Key removed: " + (_key).substring(0, 5) + " ..."), 0);
				// groups 1 and 3 keep the delimiters around the replaced value
				sb.Append(m.Group(1)).Append("0000-0000").Append(m.Group(3));
			}
		}
		if (_lastindex < (_s).length()) {
			sb.Append((_s).substring(_lastindex));
		}
		return sb.ToString();
	}

	/**
	 * Runs the main flow as a resumable sub, which returns to _appstart at its first WaitFor.
	 */
	public static void _start(final String[] _args) throws Exception {
		ResumableSub_Start rsub = new ResumableSub_Start(null, _args);
		rsub.resume(ba, null);
	}

	/**
	 * State 0 loads the IDE state and waits for the libraries index. State 1 reads the flags,
	 * builds and writes the bundle, then sleeps. State 2 stops the message loop. The parent is
	 * null, and parent fields resolve as static fields.
	 */
	public static class ResumableSub_Start extends BA.ResumableSub {
		public ResumableSub_Start(b4j.example.main parent, String[] _args) {
			this.parent = parent;
			this._args = _args;
		}

		b4j.example.main parent;
		String[] _args;
		boolean _unused = false;
		String _target = "";

		@Override
		public void resume(BA ba, Object[] result) throws Exception {

			while (true) {
				switch (state) {
				case -1:
					return;
				case 0:
					this.state = -1;
					Common.LogImpl("1196609", (("Code bundle v" + Common.SmartStringFormatter("", (Object) (Common
							.NumberFormat2(parent._codebundleversion, 1, 2, 2, false))))
							+ ""), 0);
					// The first argument must be the path of the IDE-state JSON file, whose
					// main_file entry names the project file.
					parent._idestate = ((JSONParser.JSONConverter) (AbsObjectWrapper
							.ConvertToWrapper(new JSONParser.JSONConverter(), Common.File.ReadString(_args[0], ""))))
									.ToMap();
					parent._projectfile = BA.ObjectToString(parent._idestate.Get((Object) ("main_file")));
					Common.WaitFor("complete", ba, this, _downloadlibrariesindex());
					this.state = 1;
					return;
				case 1:
					this.state = -1;
					_unused = (Boolean) result[0];
					// Each flag is on unless its system property is set to anything but the exact
					// text True; for example, CompactJson=False or even true turns it off. The
					// flags are read before _parsemainfile because _readfile sanitizes code as it
					// reads.
					parent._handlelayouts = (Common.GetSystemProperty("HandleLayouts", "True")).equals("True");
					parent._compactjson = (Common.GetSystemProperty("CompactJson", "True")).equals("True");
					parent._removeapikeys = (Common.GetSystemProperty("RemoveApiKeys", "True")).equals("True");
					// _processfiles needs the _projectdir set by _parsemainfile, and
					// _converttojson needs the results of both.
					_parsemainfile();
					_processfiles();
					// The output is named after the project file, so project Demo gives Demo.json
					// in the app folder.
					_target = Common.File.Combine(Common.File.getDirApp(), "" + Common.SmartStringFormatter("", (Object) (
							(parent._projectname))) + ".json");
					Common.File.WriteString((_target), "", _converttojson());
					Common.LogImpl("1196620", ("Complete: " + _target), 0);
					_putfilesinclipboard(Common.ArrayToList(new Object[] { ((Object) ((_target))) }));
					Common.LogImpl("1196622",
							"The file has been copied to the clipboard and can be pasted into your favorite AI assistant.",
							0);
					// keep the process alive for a minute so the clipboard content stays available
					Common.Sleep(ba, this, 60000);
					this.state = 2;
					return;
				case 2:
					this.state = -1;
					// Ends the loop started in _appstart, letting main() return.
					Common.StopMessageLoop(ba);
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Empty event sub for the complete event awaited in ResumableSub_Start, which reads the value
	 * from result[0].
	 */
	public static void _complete(boolean _unused) throws Exception {
	}

	// places the given java.io.File list on the system clipboard
	public static void putFiles(java.util.List files) {
		// Only the file-list flavor is offered, and the given list is returned as is. Any other
		// flavor raises UnsupportedFlavorException, and the null owner means nothing is told when
		// the content is replaced.
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new Transferable() {
			private final DataFlavor[] flavors = { DataFlavor.javaFileListFlavor };

			public DataFlavor[] getTransferDataFlavors() {
				return flavors;
			}

			public boolean isDataFlavorSupported(DataFlavor flavor) {
				return DataFlavor.javaFileListFlavor.equals(flavor);
			}

			public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
				if (!isDataFlavorSupported(flavor)) {
					throw new UnsupportedFlavorException(flavor);
				}
				return files;
			}
		}, null);
	}
}
