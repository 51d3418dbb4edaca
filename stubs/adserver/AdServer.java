/*
 * Stand-in for the ad service, for tests and tries only: it is not the real ad server.
 * Start it from the project's root with `java stubs/adserver/AdServer.java [port]` and point the SDK's JVM at it
 * as its HTTP proxy (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>); it answers each request by its path.
 * Requests are AES/ECB/PKCS5Padding in Base64, with its own copy of the SDK's key. Config answers come from
 * places.json beside this file; reports and crash logs are kept in `received` and printed.
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AdServer {

    private static final SecretKeySpec KEY = new SecretKeySpec("fl.saas.sdk.key!".getBytes(StandardCharsets.UTF_8), "AES");
    /** every decrypted request body, by path */
    public static final Map<String, List<String>> received = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080).getAddress().getPort();
        System.out.println("ad server stand-in on port " + port);
    }

    public static HttpServer start(int port) throws IOException {
        Map<String, Object> places = Json.object(new Json(Files.readString(Path.of("stubs/adserver/places.json"))).value());
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                String path = exchange.getRequestURI().getPath();
                String body = crypt(Cipher.DECRYPT_MODE, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                received.computeIfAbsent(path, k -> new CopyOnWriteArrayList<>()).add(body);
                Map<String, Object> request = Json.object(new Json(body).value());
                switch (path) {
                    case "/server/config":
                        Map<String, Object> place = new LinkedHashMap<>(Map.of("code", -1));
                        if (places.containsKey(request.get("place_id"))) {
                            place.putAll(Json.object(places.get(request.get("place_id"))));
                            place.put("req_id", request.get("id"));
                        }
                        answer(exchange, crypt(Cipher.ENCRYPT_MODE, Json.write(place)));
                        break;
                    case "/api/server_bidding":
                        List<Object> bids = new ArrayList<>();
                        for (Object imp : (List<?>) request.get("imp")) {
                            Map<String, Object> one = new LinkedHashMap<>();
                            one.put("tagid", ((Map<?, ?>) imp).get("tagid"));
                            one.put("price", ((Map<?, ?>) imp).get("bidfloor"));
                            bids.add(one);
                        }
                        Map<String, Object> bid = new LinkedHashMap<>();
                        bid.put("id", request.get("id"));
                        bid.put("code", bids.isEmpty() ? -1 : 0);
                        if (!bids.isEmpty()) {
                            bid.put("bids", bids);
                        }
                        answer(exchange, crypt(Cipher.ENCRYPT_MODE, Json.write(bid)));
                        break;
                    case "/server/serverVerify":
                        boolean given = !"".equals(request.getOrDefault("user_id", "")) && !"".equals(request.getOrDefault("transaction_id", ""));
                        answer(exchange, given ? "success" : "fail");
                        break;
                    default:
                        System.out.println(path + ": " + body);
                        answer(exchange, "ok");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String crypt(int mode, String text) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, KEY);
        return mode == Cipher.ENCRYPT_MODE
                ? Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)))
                : new String(cipher.doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
    }

    /** the little JSON that the stand-in reads and writes: objects, arrays, strings, numbers, true, false, null */
    static class Json {
        private final String s;
        private int i;

        Json(String s) {
            this.s = s;
        }

        Object value() {
            while (Character.isWhitespace(s.charAt(i))) {
                i++;
            }
            char c = s.charAt(i);
            if (c == '{' || c == '[') {
                Map<String, Object> map = new LinkedHashMap<>();
                List<Object> list = new ArrayList<>();
                for (i++; ; ) {
                    while (",\n\r\t ".indexOf(s.charAt(i)) >= 0) {
                        i++;
                    }
                    if (s.charAt(i) == (c == '{' ? '}' : ']')) {
                        i++;
                        return c == '{' ? map : list;
                    }
                    if (c == '{') {
                        String key = (String) value();
                        i = s.indexOf(':', i) + 1;
                        map.put(key, value());
                    } else {
                        list.add(value());
                    }
                }
            }
            if (c == '"') {
                StringBuilder text = new StringBuilder();
                while ((c = s.charAt(++i)) != '"') {
                    if (c == '\\') {
                        c = s.charAt(++i);
                        if (c == 'u') {
                            c = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
                            i += 4;
                        } else {
                            c = c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'b' ? '\b' : c == 'f' ? '\f' : c;
                        }
                    }
                    text.append(c);
                }
                i++;
                return text.toString();
            }
            int start = i;
            while (i < s.length() && ",}] \n\r\t".indexOf(s.charAt(i)) < 0) {
                i++;
            }
            String word = s.substring(start, i);
            return word.equals("null") ? null : word.equals("true") || word.equals("false") ? Boolean.valueOf(word)
                    : word.matches("-?\\d+") ? (Object) Long.valueOf(word) : Double.valueOf(word);
        }

        @SuppressWarnings("unchecked")
        static Map<String, Object> object(Object value) {
            return (Map<String, Object>) value;
        }

        static String write(Object value) {
            StringBuilder out = new StringBuilder();
            if (value instanceof Map) {
                for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                    out.append(out.length() == 0 ? "{" : ",").append(write(e.getKey())).append(':').append(write(e.getValue()));
                }
                return out.length() == 0 ? "{}" : out.append('}').toString();
            }
            if (value instanceof List) {
                for (Object item : (List<?>) value) {
                    out.append(out.length() == 0 ? "[" : ",").append(write(item));
                }
                return out.length() == 0 ? "[]" : out.append(']').toString();
            }
            if (value instanceof String) {
                for (char c : ((String) value).toCharArray()) {
                    out.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
                }
                return "\"" + out + "\"";
            }
            return String.valueOf(value);
        }
    }
}
