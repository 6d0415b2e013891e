/*
 * Collects multipart/form-data parts into one growing byte buffer, then `build` appends the
 * closing boundary and hands the bytes to java.net.http as a body publisher. Each `addPart` call
 * writes the opening boundary line, the part headers, a blank line, the content and a CRLF, so
 * parts appear in the order they were added. `build` works on a copy of the buffer, so more parts
 * can be added afterwards and `build` called again.
 */
package elbelor.util;

import java.io.ByteArrayOutputStream;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Builds a multipart/form-data body (RFC 7578) for java.net.http; send getBoundary() in the
 * Content-Type header.
 */
public class MultipartBodyBuilder {
	/**
	 * A random UUID with its dashes removed makes it unlikely that the boundary turns up inside
	 * part content. The caller must send this same value in the Content-Type header.
	 */
	private final String boundary = "----elbelor" + UUID.randomUUID().toString().replace("-", "");
	private final ByteArrayOutputStream body = new ByteArrayOutputStream();

	public String getBoundary() {
		return boundary;
	}

	public void addPart(String name, String value) {
		write("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n");
		write(value);
		write("\r\n");
	}

	public void addPart(String name, byte[] data, String filename, String contentType) {
		write("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\"; filename=\"" + filename + "\"\r\nContent-Type: " + contentType + "\r\n\r\n");
		body.writeBytes(data);
		write("\r\n");
	}

	public HttpRequest.BodyPublisher build() {
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		all.writeBytes(body.toByteArray());
		// The final delimiter is the boundary followed by two dashes. It goes only into the copy,
		// so `body` itself stays open for further parts.
		all.writeBytes(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		return HttpRequest.BodyPublishers.ofByteArray(all.toByteArray());
	}

	private void write(String s) {
		body.writeBytes(s.getBytes(StandardCharsets.UTF_8));
	}
}
