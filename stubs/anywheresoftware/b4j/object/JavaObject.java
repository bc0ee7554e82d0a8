// Replacement for the runtime library's JavaObject: creates objects and calls methods by reflection.
package anywheresoftware.b4j.object;

import anywheresoftware.b4a.AbsObjectWrapper;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class JavaObject extends AbsObjectWrapper<Object> {
	public void InitializeNewInstance(String className, Object[] args) throws Exception {
		for (Constructor<?> c : Class.forName(className).getConstructors()) {
			if (fits(c.getParameterTypes(), args)) {
				object = c.newInstance(args);
				return;
			}
		}
		throw new NoSuchMethodException(className);
	}

	// On a wrapped Class the static method of that class is called.
	public Object RunMethod(String name, Object[] args) throws Exception {
		boolean isClass = object instanceof Class;
		Class<?> c = isClass ? (Class<?>) object : object.getClass();
		for (Method m : c.getMethods()) {
			if (m.getName().equals(name) && fits(m.getParameterTypes(), args)) {
				return m.invoke(isClass ? null : object, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	private static boolean fits(Class<?>[] types, Object[] args) {
		if (types.length != args.length) {
			return false;
		}
		for (int i = 0; i < types.length; i++) {
			if (args[i] != null && !types[i].isInstance(args[i])) {
				return false;
			}
		}
		return true;
	}
}
