/*
 * Runs HttpPostMessenger and APIResult against a JDK HttpServer bound to a free loopback port.
 * /echo records each request's Content-Type and body in received, keyed by path, and answers with
 * a one-element JSON array. /fail answers 500 with no body. The handler records a request before
 * it replies, so by the time a call returns, the test can read what was sent.
 */
package elbelor.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import elbelor.FxSupport;

class HttpPostMessengerTest {
	static HttpServer server;
	/**
	 * Concurrent, because the handler writes from server threads while the test reads from its own
	 * thread.
	 */
	static final Map<String, String> received = new ConcurrentHashMap<>();
	static String url;

	@BeforeAll
	static void startServer() throws Exception {
		// Port 0 lets the system pick a free port; url is then built from the bound port and ends
		// with "/".
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/echo", ex -> {
			// The body is decoded as ISO-8859-1, so every byte becomes exactly one char. PNG bytes
			// survive this way, and UTF-8 text can be recovered by encoding back, as the test
			// does.
			received.put(ex.getRequestURI().getPath(), ex.getRequestHeaders().getFirst("Content-Type") + "\n"
					+ new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
			byte[] answer = "[{\"text\":\"1234\"}]".getBytes(StandardCharsets.UTF_8);
			// HEAD gets 405 with no body (length -1), which lets checkConnection be tested against
			// a server that rejects HEAD.
			ex.sendResponseHeaders(ex.getRequestMethod().equals("HEAD") ? 405 : 200, ex.getRequestMethod().equals("HEAD") ? -1 : answer.length);
			ex.getResponseBody().write(answer);
			ex.close();
		});
		server.createContext("/fail", ex -> {
			ex.sendResponseHeaders(500, -1);
			ex.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@AfterAll
	static void stopServer() {
		server.stop(0);
	}

	@Test
	void jsonAndMultipartPostsAndHead() {
		HttpPostMessenger json = new HttpPostMessenger(url, "echo");
		// The base url already ends in "/", so adding "echo" gives url + "echo".
		assertEquals(url + "echo", json.getUrl());
		JsonObject req = new JsonObject();
		req.addProperty("id", "환자1");
		APIResult result = json.requestPost(req);
		assertTrue(received.get("/echo").startsWith("application/json"));
		// The Korean ID arrives as UTF-8 inside the JSON body.
		assertTrue(new String(received.get("/echo").getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8).contains("환자1"));
		assertTrue(result.isResponseJsonArray());
		assertEquals("1234", result.getResultAsJsonArray().get(0).getAsJsonObject().get("text").getAsString());
		// A top-level array answer can also be read as an object whose "result" member holds that
		// array.
		assertEquals("1234", result.getResultAsJsonObject().getAsJsonArray("result").get(0).getAsJsonObject().get("text").getAsString());

		List<BufferedImage> imgs = List.of(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), new BufferedImage(2, 2, BufferedImage.TYPE_BYTE_GRAY));
		assertTrue(json.requestPostImages(imgs).hasResult());
		String body = received.get("/echo");
		// The recorded value starts with the Content-Type line, so the boundary runs from
		// "boundary=" to the first newline. Splitting on "--boundary" gives five pieces: the text
		// before the first delimiter, metaData, two image parts and the tail.
		String boundary = body.substring(body.indexOf("boundary=") + 9, body.indexOf('\n'));
		assertEquals(5, body.split("--" + boundary).length, "header, metaData and two image parts, then the end");
		// metaData carries each image's width (4 for the first). The images go as PNG parts named
		// image1.png, image2.png and so on, which is why the PNG signature appears in the body.
		assertTrue(body.contains("name=\"metaData\"") && body.contains("\"width\":4") && body.contains("name=\"images\"; filename=\"image2.png\"") && body.contains("\u0089PNG"));
		assertTrue(body.trim().endsWith("--" + boundary + "--"));
		// requestPostFiless sends the same parts under the field name "files" instead of "images".
		assertTrue(json.requestPostFiless(imgs).hasResult());
		assertTrue(received.get("/echo").contains("name=\"files\"; filename=\"image1.png\""));
		// An empty list fails before anything is sent, with an error containing "request : empty".
		assertTrue(json.requestPostImages(List.of()).getErrorAsString().contains("request : empty"));

		assertTrue(json.checkConnection(), "405 to HEAD counts as reachable");
	}

	@Test
	void errorsAndParsing() throws Exception {
		APIResult failed = new HttpPostMessenger(url, "/fail").requestPost(new JsonObject());
		assertFalse(failed.hasResult());
		// A non-200 answer gives no result and an error that starts with the status code.
		assertTrue(failed.getErrorAsString().startsWith("Http Post Code : 500"));
		// Nothing listens on a fresh free port, so the connection is refused: the error text
		// contains "error =" and checkConnection is false.
		HttpPostMessenger down = new HttpPostMessenger("http://127.0.0.1:" + FxSupport.freePort(), "/x");
		assertTrue(down.requestPost(new JsonObject()).getErrorAsString().contains("error ="));
		assertFalse(down.checkConnection());
		// The socket accepts connections but never answers. With 500 ms timeouts checkConnection
		// must give false, and the 10 s preemptive limit catches a hang.
		try (java.net.ServerSocket silent = new java.net.ServerSocket(0)) {
			HttpPostMessenger waiting = new HttpPostMessenger("http://127.0.0.1:" + silent.getLocalPort(), "/x");
			waiting.setTimeout(500, 500);
			assertTimeoutPreemptively(java.time.Duration.ofSeconds(10), () -> assertFalse(waiting.checkConnection()), "a server that never answers");
		}

		APIResult parsed = new APIResult("u");
		// addResponse accepts only the first value for a key and refuses a second one.
		// "{\"status\":" alone is not complete JSON, so reading it as an object gives null until
		// appendResponse adds the rest.
		assertTrue(parsed.addResponse(APIResult.RESULT_KEY, "{\"status\":"));
		assertFalse(parsed.addResponse(APIResult.RESULT_KEY, "x"));
		assertNull(parsed.getResultAsJsonObject(), "broken JSON");
		parsed.appendResponse(APIResult.RESULT_KEY, "\"OK\"}");
		assertEquals("OK", parsed.getResultAsJsonObject().get("status").getAsString());
		// updateResponse gives false for a key that was never added.
		assertFalse(parsed.updateResponse(APIResult.ERROR_KEY, "e"));
	}
}
