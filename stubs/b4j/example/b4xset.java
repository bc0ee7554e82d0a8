// Replacement for the B4XSet library class: a set in insertion order.
package b4j.example;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.objects.collections.List;
import java.util.ArrayList;
import java.util.LinkedHashSet;

public class b4xset {
	private LinkedHashSet<Object> items;

	public String _initialize(BA ba) {
		items = new LinkedHashSet<>();
		return "";
	}

	/**
	 * Takes only a String, whereas B4XSet's Add accepts any object.
	 */
	public String _add(String item) {
		items.add(item);
		return "";
	}

	public List _aslist() {
		return AbsObjectWrapper.ConvertToWrapper(new List(), new ArrayList<>(items));
	}
}
