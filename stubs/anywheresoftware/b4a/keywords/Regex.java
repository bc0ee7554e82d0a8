// Replacement for the runtime library's Regex keywords, on java.util.regex.
package anywheresoftware.b4a.keywords;

import java.util.regex.Pattern;

public class Regex {
	public static final int CASE_INSENSITIVE = Pattern.CASE_INSENSITIVE;
	public static final int MULTILINE = Pattern.MULTILINE;

	public static class MatcherWrapper {
		private java.util.regex.Matcher matcher;

		public boolean Find() {
			return matcher.find();
		}

		public String Group(int index) {
			return matcher.group(index);
		}

		public int GetStart(int index) {
			return matcher.start(index);
		}

		public int GetEnd(int index) {
			return matcher.end(index);
		}
	}

	public MatcherWrapper Matcher(String pattern, String text) {
		return Matcher2(pattern, 0, text);
	}

	public MatcherWrapper Matcher2(String pattern, int options, String text) {
		MatcherWrapper m = new MatcherWrapper();
		m.matcher = Pattern.compile(pattern, options).matcher(text);
		return m;
	}

	// The whole text must match.
	public boolean IsMatch(String pattern, String text) {
		return IsMatch2(pattern, 0, text);
	}

	public boolean IsMatch2(String pattern, int options, String text) {
		return Pattern.compile(pattern, options).matcher(text).matches();
	}

	public String[] Split(String pattern, String text) {
		return Pattern.compile(pattern).split(text);
	}
}
