// Replacement for the HttpUtils2Service library module: the HTTP client that every httpjob shares.
package b4j.example;

import java.net.http.HttpClient;

public class httputils2service {
	static HttpClient client;

	public static String _process_globals() {
		client = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build();
		return "";
	}
}
