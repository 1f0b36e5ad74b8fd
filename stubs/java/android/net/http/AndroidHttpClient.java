// Stand-in for android.net.http.AndroidHttpClient, gone from Android since API 23: only
// getUngzippedContent, which un-gzips an entity's content when its Content-Encoding says gzip.
package android.net.http;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

public final class AndroidHttpClient {

	private AndroidHttpClient() {
	}

	public static InputStream getUngzippedContent(HttpEntity entity) throws IOException {
		InputStream content = entity.getContent();
		Header encoding = entity.getContentEncoding();
		// Unlike Android's case-sensitive check, any letter case of gzip matches here.
		if (content != null && encoding != null
				&& encoding.getValue().toLowerCase().contains("gzip"))
			content = new GZIPInputStream(content);
		return content;
	}
}
