/*
 * Serves fixed JSON answers from a local HttpServer on three OCR routes and checks how each client
 * turns an answer's shape into a list of strings. The clients are then pointed at a port with no
 * server, and each must return an empty list.
 */
package elbelor.ocr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import elbelor.FxSupport;
import elbelor.cmn.Config;

/** The shapes of the OCR servers' answers, and a server that is down. */
class OcrResponseTest {
	@Test
	void answersOfEveryShapeAndNone(@TempDir Path tmp) throws Exception {
		// The clients read their URL from Config, so user.dir is moved to the temp folder first.
		System.setProperty("user.dir", tmp.toString());
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Entries under "Text" can be an array of strings joined together (an item written as a
		// JSON list gives its contents), an object kept as its JSON text, or a plain string. For
		// example, the first entry becomes "AB12".
		answer(server, "/ocr/mvcad/batched-selvasocr-file", "{\"Text\":[[\"[\\\"AB\\\"]\",\"12\"],{\"k\":\"v\"},\"x\"]}");
		// Each image index gets its "txt" values in brackets, concatenated, so index 0 gives
		// "[A][B]". An index with no "results" member, or with an empty one, gives "".
		answer(server, "/v1/common/ocr/ocr-batch", "{\"results\":[{\"index\":0,\"results\":[{\"ocr_index\":0,\"result\":{\"txt\":\"A\"}},"
				+ "{\"ocr_index\":1,\"result\":{\"txt\":\"B\"}}]},{\"index\":1},{\"index\":2,\"results\":[]}]}");
		// Each string in "result" maps to one image, in order.
		answer(server, "/ocr/batchedSelvyocr", "{\"result\":[\"77\",\"88\"]}");
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort();
		List<BufferedImage> images = List.of(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB));
		try {
			Config.getInstance().setString("common/server/OCR/selvas/connect", url);
			assertEquals(List.of("AB12", "{\"k\":\"v\"}", "x"), new OCR_Selvas().doOCRBatched("u", images));
			// process on a single image returns only the first entry of the batched answer.
			assertEquals("AB12", new OCR_Selvas().process(images.get(0)), "the first entry only");
			assertEquals(List.of("[A][B]", "", ""), OCR_SelvasLegacy.getStrByBatchedSelvyOcr_v1("u", images, url));
			assertEquals(List.of("77", "88"), OCR_SelvasLegacy.getStrByBatchedSelvyOcr_v0(images, url));
		} finally {
			server.stop(0);
		}
		String down = "http://127.0.0.1:" + FxSupport.freePort();
		Config.getInstance().setString("common/server/OCR/selvas/connect", down);
		assertTrue(new OCR_Selvas().doOCRBatched("u", images).isEmpty());
		assertTrue(OCR_SelvasLegacy.getStrByBatchedSelvyOcr_v0(images, down).isEmpty());
		assertTrue(OCR_SelvasLegacy.getStrByBatchedSelvyOcr_v1("u", images, down).isEmpty());
	}

	static void answer(HttpServer server, String route, String json) {
		server.createContext(route, ex -> {
			// The upload is read in full before the reply, so the client finishes sending.
			ex.getRequestBody().readAllBytes();
			byte[] b = json.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
	}
}
