// Part of the local stand-in server (see LocalServer): reads the multipart/form-data body of a
// POST. The boundary is taken from the body's first line, because some requests declare
// application/x-www-form-urlencoded in their header while sending a multipart body.
package com.prisalor.stubs.server;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class FormData {

	private static final Pattern NAME = Pattern.compile("(?:^|;)\\s*name=\"([^\"]*)\"");
	private static final Pattern FILE_NAME = Pattern.compile(";\\s*filename=\"([^\"]*)\"");
	private static final Pattern CHARSET = Pattern.compile(";\\s*charset=([^;\\s]+)");

	static class Part {
		String fileName;
		Charset charset = StandardCharsets.UTF_8;
		byte[] data;

		String text() {
			return new String(data, charset);
		}
	}

	private final Map<String, Part> parts = new HashMap<String, Part>();

	FormData(byte[] body) {
		int lineEnd = indexOf(body, "\r\n".getBytes(StandardCharsets.ISO_8859_1), 0);
		if (!startsWith(body, "--") || lineEnd < 0)
			return;
		byte[] delimiter = ("\r\n" + new String(body, 0, lineEnd, StandardCharsets.ISO_8859_1))
				.getBytes(StandardCharsets.ISO_8859_1);
		int pos = lineEnd + 2;
		while (pos < body.length) {
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), pos);
			if (headersEnd < 0)
				return;
			int next = indexOf(body, delimiter, headersEnd + 4);
			if (next < 0)
				return;
			addPart(new String(body, pos, headersEnd - pos, StandardCharsets.ISO_8859_1),
					java.util.Arrays.copyOfRange(body, headersEnd + 4, next));
			pos = next + delimiter.length;
			if (pos + 1 < body.length && body[pos] == '-' && body[pos + 1] == '-')
				return;
			pos += 2;
		}
	}

	private void addPart(String headers, byte[] data) {
		Part part = new Part();
		String name = null;
		for (String header : headers.split("\r\n")) {
			int colon = header.indexOf(':');
			if (colon < 0)
				continue;
			String key = header.substring(0, colon).trim();
			String value = header.substring(colon + 1).trim();
			if (key.equalsIgnoreCase("Content-Disposition")) {
				Matcher m = NAME.matcher(value);
				if (m.find())
					name = m.group(1);
				m = FILE_NAME.matcher(value);
				if (m.find())
					part.fileName = m.group(1);
			} else if (key.equalsIgnoreCase("Content-Type")) {
				Matcher m = CHARSET.matcher(value);
				if (m.find() && Charset.isSupported(m.group(1)))
					part.charset = Charset.forName(m.group(1));
			}
		}
		part.data = data;
		if (name != null)
			parts.put(name, part);
	}

	/** The text of a field, or null when the form has no such field. */
	String text(String name) {
		Part part = parts.get(name);
		return part == null ? null : part.text();
	}

	/** A file field, or null when the form has no such field or it carries no file. */
	Part file(String name) {
		Part part = parts.get(name);
		return part == null || part.fileName == null ? null : part;
	}

	private static boolean startsWith(byte[] body, String prefix) {
		return body.length >= prefix.length()
				&& new String(body, 0, prefix.length(), StandardCharsets.ISO_8859_1).equals(prefix);
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++)
				if (data[i + j] != pattern[j])
					continue outer;
			return i;
		}
		return -1;
	}
}
