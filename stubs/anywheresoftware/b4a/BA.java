// Replacement for the runtime library's BA: finds a class's event subs and raises events to them.
package anywheresoftware.b4a;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;

public abstract class BA {
	private final java.util.Map<String, Method> htSubs = new HashMap<>();
	private Exception lastException;

	public interface IterableList {
		int getSize();

		Object Get(int index);
	}

	public abstract static class ResumableSub {
		public int state;

		public abstract void resume(BA ba, Object[] result) throws Exception;
	}

	public void loadHtSubs(Class<?> c) {
		for (Method m : c.getDeclaredMethods()) {
			// Only static methods are recorded and invoked with no receiver, so here events reach
			// only code-module subs, unlike the runtime BA, which also raises events to the
			// instance subs of class modules.
			if (Modifier.isStatic(m.getModifiers()) && m.getName().startsWith("_")) {
				htSubs.put(m.getName().substring(1).toLowerCase(), m);
			}
		}
	}

	// Calls the sub named _<event> with the parameters; an event that has no sub is dropped.
	public Object raiseEvent(Object sender, String event, Object... params) {
		Method sub = htSubs.get(event.toLowerCase());
		if (sub == null) {
			return null;
		}
		try {
			return sub.invoke(null, params);
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e.getCause());
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	public Object raiseEvent2(Object sender, boolean allowDuringPause, String event, boolean throwError,
			Object... params) {
		return raiseEvent(sender, event, params);
	}

	public static void printException(Throwable t, boolean notUsed) {
		t.printStackTrace();
	}

	// The public fields of a type, as "[Name=value, ...]".
	public static String TypeToString(Object o, boolean notUsed) {
		StringBuilder sb = new StringBuilder("[");
		try {
			for (java.lang.reflect.Field f : o.getClass().getFields()) {
				sb.append(sb.length() > 1 ? ", " : "").append(f.getName()).append("=").append(f.get(o));
			}
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
		return sb.append("]").toString();
	}

	public static String ObjectToString(Object o) {
		return String.valueOf(o);
	}

	public void setLastException(Exception e) {
		lastException = e;
	}

	public Exception getLastException() {
		return lastException;
	}
}
