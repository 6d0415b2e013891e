// Stand-in for the login/report server, the AI server and the OCR servers that elbelor's clients talk to (JDK
// HTTP server, run as a single-file program): java stubs/servers/StandInServer.java PORT SESSIONS_FILE LOG_FILE
// SESSIONS_FILE holds one "userId<TAB>sessionId" line per open session; /log appends each entry it gets to
// LOG_FILE as one line of JSON. The OCR routes read each posted image with Debian's tesseract (single line).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The two paths are set from the arguments before the server starts, and every route replies with
 * JSON through answer, which sends no body to a HEAD request. The session routes go through
 * matching, which is synchronized so that a search and a removal never interleave on the file; a
 * missing file reads as no sessions. JSON bodies are read with regular expressions rather than a
 * parser, so field and strings only see quoted strings without escaped quotes. Each OCR image goes
 * to a temporary PNG that tesseract reads in single-line mode and that is deleted afterwards.
 * Multipart bodies are cut at each boundary, and only parts whose headers contain filename= are
 * kept.
 */
public class StandInServer {
    private static Path sessions;
    private static Path logFile;

    public static void main(String[] args) throws IOException {
        sessions = Path.of(args[1]);
        logFile = Path.of(args[2]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/alive", ex -> answer(ex, 200, "{\"status\":\"OK\"}"));
        server.createContext("/log", ex -> {
            String entry = body(ex).replaceAll("\\s*\\n\\s*", " ");
            Files.writeString(logFile, entry + "\n", StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            answer(ex, 200, "{\"status\":\"OK\"}");
        });
        server.createContext("/v1/oauth/search-session", ex -> {
            String id = field(body(ex), "id");
            answer(ex, 200, "{\"result\":[" + String.join(",", matching(0, id, false)) + "]}");
        });
        server.createContext("/v1/oauth/remove-session", ex -> {
            String session = field(body(ex), "session");
            answer(ex, 200, "{\"result\":[" + String.join(",", matching(1, session, true)) + "]}");
        });
        // the AI server: elbelor only checks that it answers
        server.createContext("/reqDiag", ex -> answer(ex, 200, "{\"status\":\"OK\"}"));
        // OCR: base64 PNGs in JSON (legacy and v1), or image parts of a multipart form (selvas, easy)
        server.createContext("/ocr/batchedSelvyocr", ex -> {
            List<String> texts = new ArrayList<>();
            for (String b64 : strings(body(ex), "imgData"))
                texts.add(quote(ocr(Base64.getDecoder().decode(b64))));
            answer(ex, 200, "{\"result\":[" + String.join(",", texts) + "]}");
        });
        server.createContext("/v1/common/ocr/ocr-batch", ex -> {
            List<String> results = new ArrayList<>();
            for (String b64 : strings(body(ex), "image_data")) {
                String text = ocr(Base64.getDecoder().decode(b64));
                results.add("{\"index\":" + results.size() + ",\"results\":" + (text.isEmpty() ? "[]"
                        : "[{\"ocr_index\":0,\"result\":{\"txt\":" + quote(text) + "}}]") + "}");
            }
            answer(ex, 200, "{\"results\":[" + String.join(",", results) + "]}");
        });
        for (String route : new String[] { "/ocr/mvcad/batched-selvasocr-file", "/ocr/common/batched-easyocr-en" })
            server.createContext(route, ex -> {
                List<String> texts = new ArrayList<>();
                for (byte[] image : imageParts(ex))
                    texts.add("[" + quote(ocr(image)) + "]");
                answer(ex, 200, "{\"Text\":[" + String.join(",", texts) + "]}");
            });
        server.start();
        System.out.println("stand-in server on 127.0.0.1:" + args[0]);
    }

    /** The sessions whose column col equals value, as JSON objects; with remove they leave the file. */
    private static synchronized List<String> matching(int col, String value, boolean remove) throws IOException {
        List<String> found = new ArrayList<>(), kept = new ArrayList<>();
        for (String line : Files.exists(sessions) ? Files.readAllLines(sessions) : List.<String>of()) {
            String[] f = line.split("\t");
            if (f.length == 2 && f[col].equals(value))
                found.add("{\"id\":\"" + f[0] + "\",\"sessionId\":\"" + f[1] + "\"}");
            else
                kept.add(line);
        }
        if (remove && !found.isEmpty())
            Files.write(sessions, kept);
        return found;
    }

    /** The text tesseract reads on the image, trimmed; "" when it reads none. */
    private static String ocr(byte[] image) throws IOException {
        Path file = Files.createTempFile("standin-ocr", ".png");
        try {
            Files.write(file, image);
            Process p = new ProcessBuilder("tesseract", file.toString(), "stdout", "--psm", "7").redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String text = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            p.waitFor();
            return text.replaceAll("\\s+", " ").trim();
        } catch (InterruptedException e) {
            throw new IOException(e);
        } finally {
            Files.deleteIfExists(file);
        }
    }

    /** Every string value of the named field, in order ("imgData": [..] or "image_data": ".."). */
    private static List<String> strings(String json, String name) {
        List<String> values = new ArrayList<>();
        Matcher field = Pattern.compile("\"" + name + "\"\\s*:\\s*(\\[[^\\]]*\\]|\"[^\"]*\")").matcher(json);
        while (field.find()) {
            Matcher value = Pattern.compile("\"([^\"]*)\"").matcher(field.group(1));
            while (value.find())
                values.add(value.group(1));
        }
        return values;
    }

    /** The file parts of a multipart/form-data body, in order. */
    private static List<byte[]> imageParts(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.contains("boundary="))
            return new ArrayList<>();
        byte[] delimiter = ("--" + type.substring(type.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] body = ex.getRequestBody().readAllBytes();
        List<byte[]> parts = new ArrayList<>();
        for (int start = indexOf(body, delimiter, 0); start >= 0;) {
            int next = indexOf(body, delimiter, start + delimiter.length);
            if (next < 0)
                break;
            String part = new String(body, start, next - start, StandardCharsets.ISO_8859_1);
            int data = part.indexOf("\r\n\r\n");
            if (data > 0 && part.substring(0, data).contains("filename="))
                parts.add(java.util.Arrays.copyOfRange(body, start + data + 4, next - 2));
            start = next;
        }
        return parts;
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

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : "";
    }

    private static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void answer(HttpExchange ex, int code, String json) throws IOException {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(code, head ? -1 : b.length);
        if (!head)
            ex.getResponseBody().write(b);
        ex.close();
    }
}
