// Replacement for the runtime library's wrapper base class: a wrapper holds one object.
package anywheresoftware.b4a;

public class AbsObjectWrapper<T> {
	protected T object;

	@SuppressWarnings("unchecked")
	public static <W extends AbsObjectWrapper<?>> W ConvertToWrapper(W wrapper, Object object) {
		((AbsObjectWrapper<Object>) wrapper).object = object;
		return wrapper;
	}

	public T getObject() {
		return object;
	}
}
