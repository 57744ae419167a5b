package comb.btloader;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class HttpUtil {

	/** The server's address, the setting btloader.url; the callers append the query. */
	public static String callHttpGet(String query) throws Exception {
		// Without btloader.url the server is localhost:8080. The query is appended as given, with
		// no encoding.
		URL url = new URL(System.getProperty("btloader.url", "http://localhost:8080/") + query);
		try (InputStream in = url.openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
