// Replacement for the runtime library's BA of a non-UI program.
package anywheresoftware.b4a;

public class StandardBA extends BA {
	public StandardBA(String packageName, String className, Object unused) {
	}
}
