// Stand-in for the login/report server and the AI server that elbelor's clients talk to (JDK HTTP server,
// run as a single-file program): java stubs/servers/StandInServer.java PORT SESSIONS_FILE LOG_FILE
// SESSIONS_FILE holds one "userId<TAB>sessionId" line per open session; /log appends each entry it gets to
// LOG_FILE as one line of JSON.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
