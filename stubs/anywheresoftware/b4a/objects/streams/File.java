// Replacement for the runtime library's File keywords, on java.io and java.nio.file.
package anywheresoftware.b4a.objects.streams;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.objects.collections.List;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;

public class File {
	public static class OutputStreamWrapper extends AbsObjectWrapper<OutputStream> {
		public void Close() throws IOException {
			object.close();
		}
	}

	public String Combine(String dir, String name) {
		return new java.io.File(dir, name).getPath();
	}

	// The names in the folder.
	public List ListFiles(String dir) {
		return AbsObjectWrapper.ConvertToWrapper(new List(),
				new ArrayList<Object>(Arrays.asList(new java.io.File(dir).list())));
	}

	public String ReadString(String dir, String name) throws IOException {
		return Files.readString(Path.of(Combine(dir, name)), StandardCharsets.UTF_8);
	}

	public void WriteString(String dir, String name, String text) throws IOException {
		Files.writeString(Path.of(Combine(dir, name)), text, StandardCharsets.UTF_8);
	}

	public boolean Exists(String dir, String name) {
		return new java.io.File(dir, name).exists();
	}

	public long LastModified(String dir, String name) {
		return new java.io.File(dir, name).lastModified();
	}

	// A folder for the program's data under the user's home, made when missing.
	public String DirData(String appName) {
		// This stub always uses user.home plus the name; B4J's DirData gives the roaming
		// application data folder on Windows and DirApp elsewhere.
		java.io.File dir = new java.io.File(System.getProperty("user.home"), appName);
		dir.mkdirs();
		return dir.getPath();
	}

	// The folder that holds the program's jar, or its classes folder.
	public String getDirApp() throws Exception {
		java.io.File f = new java.io.File(File.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		return f.isFile() ? f.getParent() : f.getPath();
	}

	public String GetName(String path) {
		return new java.io.File(path).getName();
	}

	public String GetFileParent(String path) {
		return new java.io.File(path).getParent();
	}

	public OutputStreamWrapper OpenOutput(String dir, String name, boolean append) throws IOException {
		return AbsObjectWrapper.ConvertToWrapper(new OutputStreamWrapper(),
				new FileOutputStream(Combine(dir, name), append));
	}

	public void Copy2(InputStream in, OutputStream out) throws IOException {
		in.transferTo(out);
		in.close();
	}
}
