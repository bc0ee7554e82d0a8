// Stand-in for the layout converter library class. Layout files are in a binary format that only
// the maker's tools read; this stand-in reads the file and gives its name and size in bytes.
package b4j.example;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.objects.collections.Map;
import java.nio.file.Files;
import java.nio.file.Path;

public class balconverter {
	public String _initialize(BA ba, boolean unused) {
		return "";
	}

	// A file that can't be read throws.
	public Map _convertbaltojsoninmemory(String dir, String fileName) throws Exception {
		byte[] data = Files.readAllBytes(Path.of(dir, fileName));
		return Common.createMap(new Object[] { "name", fileName, "size", data.length });
	}
}
