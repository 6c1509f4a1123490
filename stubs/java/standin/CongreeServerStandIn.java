// Stand-in for the linguistic service (its real checker is not rebuilt): issues tokens, lists rule sets
// and their languages, computes a release level from sentence lengths, and echoes web integration requests.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

import org.json.JSONArray;
import org.json.JSONObject;

public class CongreeServerStandIn {

    private static final String DOCUMENT = "/api/Settings/v1/Document";

    final HttpServer server;
    private final String secret;
    private final Map<String, String> ruleSets = new LinkedHashMap<>();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();

    CongreeServerStandIn(int port, String secret, String... ruleSets) throws IOException {
        this.secret = secret;
        for (String ruleSet : ruleSets) {
            int i = ruleSet.lastIndexOf('=');
            this.ruleSets.put(ruleSet.substring(0, i), ruleSet.substring(i + 1));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/token", this::token);
        server.createContext("/api/", this::api);
        server.createContext("/cwi/", this::cwi);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        CongreeServerStandIn service = new CongreeServerStandIn(Integer.parseInt(args[0]), args[1],
                Arrays.copyOfRange(args, 2, args.length));
        System.out.println("Listening on http:/" + service.server.getAddress());
    }

    private void token(HttpExchange exchange) throws IOException {
        if (!URLEncodedUtils.parse(read(exchange), StandardCharsets.UTF_8).contains(new BasicNameValuePair("secret", secret))) {
            send(exchange, 401, new JSONObject().put("Message", "Wrong secret."));
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        send(exchange, 200, new JSONObject().put("access_token", token));
    }

    private void api(HttpExchange exchange) throws IOException {
        String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        if (!authorization.regionMatches(true, 0, "bearer ", 0, 7) || !tokens.contains(authorization.substring(7))) {
            send(exchange, 401, new JSONObject().put("Message", "Authorization has been denied for this request."));
            return;
        }
        String path = exchange.getRequestURI().getPath();
        String name = path.startsWith(DOCUMENT + "/") && path.endsWith("/LanguageSettings")
                ? path.substring(DOCUMENT.length() + 1, path.length() - "/LanguageSettings".length())
                : String.valueOf(exchange.getRequestURI().getQuery()).replaceFirst("^ruleSet=", "");
        if (path.equals(DOCUMENT)) {
            send(exchange, 200, new JSONArray(ruleSets.keySet()));
        } else if (!ruleSets.containsKey(name)) {
            send(exchange, 404, new JSONObject().put("Message", "No rule set '" + name + "'."));
        } else if (path.endsWith("/LanguageSettings")) {
            send(exchange, 200, new JSONObject().put("LanguageSettings", new JSONObject().put("Language", ruleSets.get(name))));
        } else if (path.equals("/api/Linguistic/v1/Check")) {
            String text = new JSONObject(read(exchange)).getString("Xml").replaceAll("<[^>]*>", " ");
            List<String> sentences = Arrays.stream(text.split("[.!?]")).filter(s -> !s.isBlank()).collect(Collectors.toList());
            double level = sentences.isEmpty() ? 100
                    : 100.0 * sentences.stream().filter(s -> s.trim().split("\\s+").length <= 20).count() / sentences.size();
            send(exchange, 200, new JSONObject().put("Reporting", new JSONObject().put("ReleaseLevel", level)));
        } else {
            send(exchange, 404, new JSONObject().put("Message", "Not found."));
        }
    }

    private void cwi(HttpExchange exchange) throws IOException {
        StringBuilder echo = new StringBuilder(exchange.getRequestMethod() + " " + exchange.getRequestURI() + "\n");
        exchange.getRequestHeaders().forEach((name, values) -> echo.append(name).append(": ").append(String.join(", ", values)).append("\n"));
        send(exchange, 200, echo.toString());
    }

    private static String read(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", body instanceof String ? "text/plain" : "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

}
