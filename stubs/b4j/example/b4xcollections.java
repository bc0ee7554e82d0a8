// Replacement for the B4XCollections library module.
package b4j.example;

import anywheresoftware.b4a.objects.collections.List;

public class b4xcollections {
	public static String _process_globals() {
		return "";
	}

	// A new, initialized List with the items' elements; a Null list gives an empty one.
	public static List _createlist(List items) {
		List l = new List();
		l.Initialize();
		if (items.IsInitialized()) {
			l.AddAll(items);
		}
		return l;
	}
}
