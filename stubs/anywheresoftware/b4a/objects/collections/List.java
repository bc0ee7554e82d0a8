// Replacement for the runtime library's List: a wrapper of a java.util.List.
package anywheresoftware.b4a.objects.collections;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.BA;
import java.util.ArrayList;

public class List extends AbsObjectWrapper<java.util.List<Object>> implements BA.IterableList {
	public void Initialize() {
		object = new ArrayList<>();
	}

	public boolean IsInitialized() {
		return object != null;
	}

	public int getSize() {
		return object.size();
	}

	public Object Get(int index) {
		return object.get(index);
	}

	public void Add(Object item) {
		object.add(item);
	}

	public void AddAll(List list) {
		object.addAll(list.getObject());
	}
}
