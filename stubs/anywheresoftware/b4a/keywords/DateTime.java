// Replacement for the runtime library's DateTime keywords; times are in milliseconds.
package anywheresoftware.b4a.keywords;

public class DateTime {
	public static final long TicksPerDay = 24L * 60 * 60 * 1000;

	public static long getNow() {
		return System.currentTimeMillis();
	}
}
