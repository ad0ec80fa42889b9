/*
 * Stand-in for the talrora data-store server (https://api-datastore.talrora.com), which can't be had
 * here; written from the SDK's callers (com.talrora.*) alone. It keeps in memory JSON objects (/v1/dat)
 * and files (/v1/bin) by collection, users (/v1/usr) and their store tokens (/v1/tkn), sequences
 * (/v1/seq), push targets and open reports (/v1/push). Every request needs X-TALRORA-TOKEN: the
 * application token it was started with, or a store token it gave out. Selects and batch deletes
 * take TalroraQueryCondition's "-;key.op.value;..." (12n is a number). It listens on 127.0.0.1:443.
 */
package com.talrora.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.codehaus.jackson.map.ObjectMapper;

public class DataStoreServer {
    private static final String URL = "https://api-datastore.talrora.com/v1/";
    private static final Pattern TERM = Pattern.compile("(.+?)\\.(exist|eq|neq|is|isn|lt|lte|gt|gte|sw|nsw|in|wic|wib|wip)\\.(.*)");
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private String appToken;
    private HttpsServer server;
    /** "dat/store/app/collection", "bin/store/app/collection" and "usr/store/app" to objects by _id. */
    private final Map<String, Map<String, Map<String, Object>>> collections = new HashMap<String, Map<String, Map<String, Object>>>();
    /** "bin/store/app/collection/id" to the file's bytes. */
    private final Map<String, byte[]> files = new HashMap<String, byte[]>();
    /** Store token to "store/app/userId". */
    private final Map<String, String> tokens = new HashMap<String, String>();
    /** By "store/app/" and the collection, the registration id or the push id. */
    private final Map<String, Long> sequences = new HashMap<String, Long>();
    private final Map<String, Object> pushTargets = new HashMap<String, Object>();
    private final Map<String, Integer> opens = new HashMap<String, Integer>();

    /** An answer: the status, a JSON value or bytes of a type, and a Location. */
    private static final class Answer {
        final int status;
        final Object json;
        byte[] bytes;
        String type = "application/json";
        String location;

        Answer(int status, Object json) {
            this.status = status;
            this.json = json;
        }
    }

    /** An error answer: the status and {"_code", "_msg"}. */
    private static final class Refused extends RuntimeException {
        final int status;

        Refused(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** Binds 127.0.0.1:443 with the certificate of the trust store that the tests use. */
    public void start(String appToken) throws Exception {
        this.appToken = appToken;
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore", "target/test-tls.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keyManagers.init(keyStore, password);
        // Robolectric puts Conscrypt first among the providers, which breaks SunJSSE's server side.
        SSLContext context = SSLContext.getInstance("TLS", "Conscrypt");
        context.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", this::handle);
        server.start();
    }

    /** Unbinds; the data stays for another start. */
    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public synchronized Object pushTarget(String dataStoreId, String applicationId, String registrationId) {
        return pushTargets.get(dataStoreId + "/" + applicationId + "/" + registrationId);
    }

    public synchronized int opens(String dataStoreId, String applicationId, int pushId) {
        return opens.getOrDefault(dataStoreId + "/" + applicationId + "/" + pushId, 0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Answer answer;
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            synchronized (this) {
                answer = answer(exchange, body);
            }
        } catch (Refused e) {
            answer = new Answer(e.status, Map.of("_code", e.status, "_msg", e.getMessage()));
        } catch (IllegalArgumentException | IOException e) {
            answer = new Answer(400, Map.of("_code", 400, "_msg", String.valueOf(e.getMessage())));
        } catch (RuntimeException e) {
            answer = new Answer(500, Map.of("_code", 500, "_msg", e.toString()));
        }
        if (answer.location != null) {
            exchange.getResponseHeaders().set("Location", answer.location);
        }
        byte[] out = answer.json != null ? MAPPER.writeValueAsBytes(answer.json) : answer.bytes;
        if (out == null) {
            exchange.sendResponseHeaders(answer.status, -1);
        } else {
            // Exactly "application/json": TalroraBase parses no other value.
            if (answer.type != null) {
                exchange.getResponseHeaders().set("Content-Type", answer.type);
            }
            exchange.sendResponseHeaders(answer.status, out.length);
            exchange.getResponseBody().write(out);
        }
        exchange.close();
    }

    private static void check(boolean condition, int status, String message) {
        if (!condition) {
            throw new Refused(status, message);
        }
    }

    private Answer answer(HttpExchange exchange, byte[] body) throws IOException {
        String token = exchange.getRequestHeaders().getFirst("X-TALRORA-TOKEN");
        check(token != null && (token.equals(appToken) || tokens.containsKey(token)), 401, "unknown token");
        List<String> path = new ArrayList<String>();
        for (String segment : exchange.getRequestURI().getRawPath().substring(1).split("/")) {
            path.add(URLDecoder.decode(segment.replace("+", "%2B"), "UTF-8"));
        }
        String method = exchange.getRequestMethod();
        String query = "&" + exchange.getRequestURI().getRawQuery() + "&";
        Matcher procedure = Pattern.compile("&proc=(\\w+)&").matcher(query);
        String proc = procedure.find() ? procedure.group(1) : method.toLowerCase();
        check(path.size() >= 4 && path.get(0).equals("v1"), 404, "no such API");
        String scope = path.get(2) + "/" + path.get(3);
        switch (path.get(1)) {
            case "dat":
                return objects(method, proc, path, body.length == 0 ? null : json(body), null);
            case "bin":
                Map<String, Object> parts = body.length == 0 ? null : multipart(exchange.getRequestHeaders().getFirst("Content-Type"), body);
                return objects(method, proc, path, parts, parts == null ? null : (byte[]) parts.remove("_file"));
            case "usr":
                return users(proc, scope, path, token, query.contains("&get=true&"), body);
            case "tkn":
                return tokens(proc, scope, path, token, body);
            case "seq":
                return sequence(proc, scope, path, body);
            case "push":
                return push(proc, path, body);
            default:
                throw new Refused(404, "no such API");
        }
    }

    private Map<String, Map<String, Object>> collection(String key) {
        return collections.computeIfAbsent(key, k -> new LinkedHashMap<String, Map<String, Object>>());
    }

    /** /v1/dat and /v1/bin: /{store}/{app}/{collection}[/{id or condition}[/{field or _bin}]]. */
    private Answer objects(String method, String proc, List<String> path, Map<String, Object> fields, byte[] file) {
        check(path.size() >= 5 && path.size() <= 7, 404, "no such API");
        String collectionPath = String.join("/", path.subList(1, 5));
        Map<String, Map<String, Object>> collection = collection(collectionPath);
        boolean bin = path.get(1).equals("bin");
        boolean put = method.equals("PUT");
        if (path.size() == 5 || put) {
            check(path.size() == (put ? 6 : 5) && (put || method.equals("POST")) && fields != null && (file != null || !bin), 400, "a body is needed");
            String id = put ? path.get(5) : fields.containsKey("_id") ? String.valueOf(fields.get("_id")) : UUID.randomUUID().toString();
            check(put || !collection.containsKey(id), 409, "the object exists: " + id);
            Map<String, Object> object = new LinkedHashMap<String, Object>(fields);
            object.put("_id", id);
            collection.put(id, object);
            if (bin) {
                files.put(collectionPath + "/" + id, file);
                object.put("_size", file.length);
            }
            Answer answer = new Answer(201, Map.of("_id", id));
            answer.location = URL + collectionPath + "/" + id;
            return answer;
        }
        String target = path.get(5);
        if (target.startsWith("-;")) {
            List<String[]> condition = condition(target);
            List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
            for (Map<String, Object> object : collection.values()) {
                if (matches(object, condition)) {
                    found.add(object);
                }
            }
            if (!method.equals("DELETE")) {
                return new Answer(200, Map.of("_objs", found));
            }
            for (Map<String, Object> object : found) {
                collection.remove(object.get("_id"));
                files.remove(collectionPath + "/" + object.get("_id"));
            }
            return new Answer(200, Map.of("_count", found.size()));
        }
        Map<String, Object> object = collection.get(target);
        check(object != null, 404, "no object: " + target);
        String key = collectionPath + "/" + target;
        if (path.size() == 7 && bin && path.get(6).equals("_bin") && method.equals("GET")) {
            Answer answer = new Answer(200, null);
            answer.bytes = files.get(key);
            answer.type = (String) object.get("_type"); // none for a file stored without one
            return answer;
        }
        if (path.size() == 7) {
            check(method.equals("DELETE") && !path.get(6).equals("_id"), 400, "only a field other than _id can be deleted");
            object.remove(path.get(6));
            return new Answer(204, null);
        }
        switch (proc) {
            case "get":
                return new Answer(200, object);
            case "delete":
                collection.remove(target);
                files.remove(key);
                return new Answer(204, null);
            case "patch":
                check(fields != null, 400, "a body is needed");
                fields.remove("_id");
                object.putAll(fields);
                if (file != null) {
                    files.put(key, file);
                    object.put("_size", file.length);
                }
                return new Answer(204, null);
            default:
                throw new Refused(405, "no such operation: " + proc);
        }
    }

    /** /v1/usr/{store}/{app}?proc=create registers; /{userId}?proc=get|patch|delete need that user's token. */
    private Answer users(String proc, String scope, List<String> path, String token, boolean get, byte[] body) throws IOException {
        Map<String, Map<String, Object>> users = collection("usr/" + scope);
        if (path.size() == 4 && proc.equals("create")) {
            Map<String, Object> user = json(body);
            check(user.get("login_id") instanceof String && user.get("pw") instanceof String, 400, "login_id and pw are needed");
            check(user(users, user.get("login_id")) == null, 409, "the login_id is taken");
            String id = UUID.randomUUID().toString();
            user.put("_id", id);
            users.put(id, user);
            Answer answer = new Answer(201, get ? withoutPassword(user) : Map.of("_id", id));
            answer.location = URL + "usr/" + scope + "/" + id;
            return answer;
        }
        check(path.size() == 5 && users.containsKey(path.get(4)), 404, "no such user");
        Map<String, Object> user = users.get(path.get(4));
        String owner = scope + "/" + path.get(4);
        check(tokens.containsKey(token), 401, "a store token is needed");
        check(tokens.get(token).equals(owner), 403, "another user's token");
        switch (proc) {
            case "get":
                return new Answer(200, withoutPassword(user));
            case "delete":
                users.remove(path.get(4));
                tokens.values().removeIf(owner::equals);
                return new Answer(204, null);
            case "patch":
                Map<String, Object> fields = json(body);
                Object unset = fields.remove("$unset");
                fields.remove("_id");
                user.putAll(fields);
                user.keySet().removeIf(name -> unset instanceof List && ((List<?>) unset).contains(name) && !name.matches("_id|login_id|pw"));
                return get ? new Answer(200, withoutPassword(user)) : new Answer(204, null);
            default:
                throw new Refused(405, "no such operation: " + proc);
        }
    }

    /** /v1/tkn/{store}/{app}?proc=create logs in; /_self?proc=delete logs the token's user out. */
    private Answer tokens(String proc, String scope, List<String> path, String token, byte[] body) throws IOException {
        if (path.size() == 5 && path.get(4).equals("_self") && proc.equals("delete")) {
            check(tokens.remove(token) != null, 401, "not logged in");
            return new Answer(204, null);
        }
        check(path.size() == 4 && proc.equals("create"), 404, "no such API");
        Map<String, Object> fields = json(body);
        Map<String, Object> user = user(collection("usr/" + scope), fields.get("login_id"));
        check(user != null && user.get("pw").equals(fields.get("pw")), 401, "wrong login_id or pw");
        String storeToken = UUID.randomUUID().toString();
        tokens.put(storeToken, scope + "/" + user.get("_id"));
        return new Answer(201, Map.of("_token", storeToken, "user_id", user.get("_id")));
    }

    /** /v1/seq/{store}/{app}/{collection}: /_issue?proc=patch adds "inc", ?proc=get reads the value. */
    private Answer sequence(String proc, String scope, List<String> path, byte[] body) throws IOException {
        boolean issue = path.size() == 6 && path.get(5).equals("_issue") && proc.equals("patch");
        check(issue || path.size() == 5 && proc.equals("get"), 404, "no such API");
        String key = scope + "/" + path.get(4);
        if (issue) {
            Object increment = json(body).get("inc");
            check(increment instanceof Integer || increment instanceof Long, 400, "inc must be a whole number");
            sequences.merge(key, ((Number) increment).longValue(), Long::sum);
        }
        check(sequences.containsKey(key), 404, "no such sequence");
        return new Answer(200, Map.of("_value", sequences.get(key)));
    }

    /** /v1/push/gcm/{store}/{app}/_target?proc=put|delete and /v1/push/analytics/{store}/{app}/_open?proc=put. */
    private Answer push(String proc, List<String> path, byte[] body) throws IOException {
        check(path.size() == 6, 404, "no such API");
        String scope = path.get(3) + "/" + path.get(4) + "/";
        String call = path.get(2) + "/" + path.get(5) + "?proc=" + proc;
        Map<String, Object> fields = json(body);
        if (call.equals("analytics/_open?proc=put")) {
            check(fields.get("pushId") instanceof Integer, 400, "pushId must be a number");
            opens.merge(scope + fields.get("pushId"), 1, Integer::sum);
            return new Answer(204, null);
        }
        check(call.equals("gcm/_target?proc=put") || call.equals("gcm/_target?proc=delete"), 404, "no such API");
        check(fields.get("regid") instanceof String, 400, "regid is missing");
        if (proc.equals("put")) {
            pushTargets.put(scope + fields.get("regid"), fields.get("attr") instanceof Map ? fields.get("attr") : Map.of());
        } else {
            check(pushTargets.remove(scope + fields.get("regid")) != null, 404, "no such target");
        }
        return new Answer(204, null);
    }

    private static Map<String, Object> user(Map<String, Map<String, Object>> users, Object loginId) {
        for (Map<String, Object> user : users.values()) {
            if (user.get("login_id").equals(loginId)) {
                return user;
            }
        }
        return null;
    }

    private static Map<String, Object> withoutPassword(Map<String, Object> user) {
        Map<String, Object> copy = new LinkedHashMap<String, Object>(user);
        copy.remove("pw");
        return copy;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> json(byte[] body) throws IOException {
        Object value = MAPPER.readValue(body, Object.class);
        check(value instanceof Map, 400, "the body is not a JSON object");
        return (Map<String, Object>) value;
    }

    /** The parts of a multipart/form-data body by name: _file's bytes, the others' text. */
    private static Map<String, Object> multipart(String contentType, byte[] body) {
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(contentType));
        check(boundary.find(), 400, "not multipart/form-data");
        // ISO-8859-1 maps each byte to one char, so places in the text are places in the body.
        String text = "\r\n" + new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "\r\n--" + boundary.group(1);
        Map<String, Object> parts = new LinkedHashMap<String, Object>();
        int start = text.indexOf(delimiter);
        while (start >= 0 && !text.startsWith("--", start + delimiter.length())) {
            int headersEnd = text.indexOf("\r\n\r\n", start);
            int next = headersEnd < 0 ? -1 : text.indexOf(delimiter, headersEnd);
            Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(next < 0 ? "" : text.substring(start, headersEnd));
            check(name.find(), 400, "a broken multipart body");
            byte[] content = text.substring(headersEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1);
            parts.put(name.group(1), name.group(1).equals("_file") ? content : new String(content, StandardCharsets.UTF_8));
            start = next;
        }
        return parts;
    }

    /** "-;key.op.value;..." as [key, op, value] terms. */
    private static List<String[]> condition(String text) {
        List<String[]> terms = new ArrayList<String[]>();
        for (String term : text.substring(2).split(";")) {
            Matcher matcher = TERM.matcher(term);
            check(term.isEmpty() || matcher.matches(), 400, "a bad condition: " + term);
            if (!term.isEmpty()) {
                terms.add(new String[] { matcher.group(1), matcher.group(2), matcher.group(3) });
            }
        }
        return terms;
    }

    private static boolean matches(Map<String, Object> object, List<String[]> condition) {
        for (String[] term : condition) {
            Object field = object.get(term[0]);
            String text = term[2];
            double order = compare(field, value(text));
            boolean startsWith = field instanceof String && ((String) field).startsWith(text);
            boolean match;
            switch (term[1]) {
                case "exist": match = object.containsKey(term[0]) == text.equals("1"); break;
                case "eq": match = order == 0; break;
                case "neq": match = order != 0; break;
                case "is": match = Boolean.valueOf(text).equals(field); break;
                case "isn": match = !Boolean.valueOf(text).equals(field); break;
                case "lt": match = order < 0; break;
                case "lte": match = order <= 0; break;
                case "gt": match = order > 0; break;
                case "gte": match = order >= 0; break;
                case "sw": match = startsWith; break;
                case "nsw": match = !startsWith; break;
                case "in": match = Arrays.stream(text.split(",")).anyMatch(item -> compare(field, value(item)) == 0); break;
                default: match = term[0].equals("_coord") && within(field, term[1], text);
            }
            if (!match) {
                return false;
            }
        }
        return true;
    }

    /** 12n is the number 12; anything else is text. */
    private static Object value(String text) {
        return text.matches("-?\\d+n") ? (Object) Long.valueOf(text.substring(0, text.length() - 1)) : text;
    }

    /** Numbers with numbers, text with text; NaN, which no comparison holds for, otherwise. */
    private static double compare(Object field, Object value) {
        if (field instanceof Number && value instanceof Number) {
            return Double.compare(((Number) field).doubleValue(), ((Number) value).doubleValue());
        }
        if (field instanceof String && value instanceof String) {
            return ((String) field).compareTo((String) value);
        }
        return Double.NaN;
    }

    /** A _coord [longitude, latitude] within a circle (radius in metres), a box or a polygon. */
    private static boolean within(Object coordinate, String operator, String text) {
        if (!(coordinate instanceof List) || ((List<?>) coordinate).size() != 2) {
            return false;
        }
        double x = ((Number) ((List<?>) coordinate).get(0)).doubleValue();
        double y = ((Number) ((List<?>) coordinate).get(1)).doubleValue();
        double[] shape = Arrays.stream(text.split(",")).mapToDouble(Double::parseDouble).toArray();
        if (operator.equals("wic")) {
            double haversine = Math.pow(Math.sin(Math.toRadians(shape[1] - y) / 2), 2)
                    + Math.cos(Math.toRadians(y)) * Math.cos(Math.toRadians(shape[1])) * Math.pow(Math.sin(Math.toRadians(shape[0] - x) / 2), 2);
            return 2 * 6371000 * Math.asin(Math.sqrt(haversine)) <= shape[2];
        }
        if (operator.equals("wib")) {
            return Math.min(shape[0], shape[2]) <= x && x <= Math.max(shape[0], shape[2]) && Math.min(shape[1], shape[3]) <= y && y <= Math.max(shape[1], shape[3]);
        }
        boolean inside = false;
        for (int i = 0, j = shape.length - 2; i < shape.length; j = i, i += 2) {
            if ((shape[i + 1] > y) != (shape[j + 1] > y) && x < (shape[j] - shape[i]) * (y - shape[i + 1]) / (shape[j + 1] - shape[i + 1]) + shape[i]) {
                inside = !inside;
            }
        }
        return inside;
    }
}
