// Replacement for the HttpJob library class, on java.net.http.
package b4j.example;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

public class httpjob {
	public boolean _success;
	private BA ba;
	private byte[] body;

	public String _initialize(BA ba, String name, Object target) {
		this.ba = ba;
		return "";
	}

	// Starts a GET in the background; jobdone is raised on the message loop when it ends.
	public String _download(String url) {
		httputils2service.client.sendAsync(HttpRequest.newBuilder(URI.create(url)).build(),
				HttpResponse.BodyHandlers.ofByteArray()).whenCompleteAsync((response, error) -> {
					_success = error == null && response.statusCode() / 100 == 2;
					body = _success ? response.body() : null;
					Common.RaiseEventOnLoop(ba, this, "jobdone", new Object[] { this });
				});
		return "";
	}

	public AbsObjectWrapper<InputStream> _getinputstream() {
		return AbsObjectWrapper.ConvertToWrapper(new AbsObjectWrapper<InputStream>(), new ByteArrayInputStream(body));
	}

	public String _release() {
		body = null;
		return "";
	}
}
