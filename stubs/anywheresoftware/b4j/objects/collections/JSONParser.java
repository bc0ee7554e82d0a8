// Replacement for the runtime library's JSON classes; Gson does the work.
package anywheresoftware.b4j.objects.collections;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.objects.collections.Map;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.google.gson.ToNumberPolicy;
import java.util.LinkedHashMap;

public class JSONParser {
	// Wraps a JSON text, to read as a Map, or a java.util.Map, to write as JSON.
	public static class JSONConverter extends AbsObjectWrapper<Object> {
		private static final JsonSerializer<Number> whole = (n, type, context) -> n.doubleValue() % 1 == 0
				? new JsonPrimitive(n.longValue())
				: new JsonPrimitive(n);
		private static final GsonBuilder builder = new GsonBuilder().disableHtmlEscaping()
				.setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
				.registerTypeAdapter(Float.class, whole).registerTypeAdapter(Double.class, whole);
		private static final Gson compact = builder.create();
		private static final Gson indented = builder.setPrettyPrinting().create();

		public Map ToMap() {
			return AbsObjectWrapper.ConvertToWrapper(new Map(), compact.fromJson((String) object, LinkedHashMap.class));
		}

		public String ToString() {
			return indented.toJson(object);
		}

		public String ToCompactString() {
			return compact.toJson(object);
		}
	}
}
