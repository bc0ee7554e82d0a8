// Replacement for the runtime library's Map: a wrapper of a java.util.Map, in insertion order.
package anywheresoftware.b4a.objects.collections;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.BA;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public class Map extends AbsObjectWrapper<java.util.Map<Object, Object>> {
	public void Initialize() {
		object = new LinkedHashMap<>();
	}

	public void Put(Object key, Object value) {
		object.put(key, value);
	}

	public Object Get(Object key) {
		return object.get(key);
	}

	public Object GetDefault(Object key, Object defaultValue) {
		return object.containsKey(key) ? object.get(key) : defaultValue;
	}

	public boolean ContainsKey(Object key) {
		return object.containsKey(key);
	}

	public BA.IterableList Keys() {
		return AbsObjectWrapper.ConvertToWrapper(new List(), new ArrayList<>(object.keySet()));
	}

	public BA.IterableList Values() {
		return AbsObjectWrapper.ConvertToWrapper(new List(), new ArrayList<>(object.values()));
	}
}
