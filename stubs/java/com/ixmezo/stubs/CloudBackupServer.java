// Stand-in for the cloud backup server at BuildConfig.CLOUD_BACKUP_URL, for tests and local runs (not the real service).
package com.ixmezo.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * A small working cloud backup server on 127.0.0.1, written from what the app's CloudBackup sends.
 * The app is pointed at it with the system property {@value #URL_PROPERTY} set to {@link #url()}.
 *
 * <p>API (every path answers the same; the customer id is the query parameter {@code id}, the
 * access key, CloudBackupProtocol.accessKey, the header {@code X-Access-Key}):
 * <ul>
 *   <li>{@code PUT ?id=ID} with the encrypted backup as body: 201 for a new customer (the key is
 *       remembered), 200 when an existing backup is replaced, 403 for a wrong key.</li>
 *   <li>{@code GET ?id=ID}: 200 with the stored backup, 403 for a wrong key, 404 for an unknown id.</li>
 *   <li>{@code DELETE ?id=ID}: 204, 403 for a wrong key, 404 for an unknown id.</li>
 *   <li>400 for a missing / malformed id, 401 without a key, 405 for other methods,
 *       413 for a body above {@link #MAX_BODY}, 429 (with Retry-After) when one id sends more
 *       requests than the rate limit allows.</li>
 * </ul>
 * Backups are kept in memory and, when a directory is given, in files {@code ID.key} / {@code ID.backup}
 * there (read back on start).
 */
public final class CloudBackupServer {

    /** The app's system property for the server address. */
    public static final String URL_PROPERTY = "ixmezo.cloudBackupUrl";
    /** Largest accepted backup. */
    public static final int MAX_BODY = 8 * 1024 * 1024;

    private static final Pattern ID = Pattern.compile("[A-Z2-7]{16}");

    private static final class Customer {
        final String accessKey;
        final byte[] backup;

        Customer(String accessKey, byte[] backup) {
            this.accessKey = accessKey;
            this.backup = backup;
        }
    }

    private final Path dir;
    private final Map<String, Customer> customers = new HashMap<>();
    private final Map<String, Deque<Long>> requestTimes = new HashMap<>();
    private int maxRequests = 60;
    private long windowMillis = 60_000L;
    private HttpServer server;
    private ExecutorService executor;

    private CloudBackupServer(Path dir) {
        this.dir = dir;
    }

    /** Starts a server on 127.0.0.1:{@code port} (0 = any free port) that keeps backups in memory only. */
    public static CloudBackupServer start(int port) throws IOException {
        return start(port, null);
    }

    /**
     * Starts a server on 127.0.0.1:{@code port} (0 = any free port) that keeps backups in memory and in
     * {@code dir} (created if missing, read back on start); null = memory only.
     */
    public static CloudBackupServer start(int port, Path dir) throws IOException {
        CloudBackupServer s = new CloudBackupServer(dir);
        s.listen(port);
        return s;
    }

    private synchronized void listen(int port) throws IOException {
        if (dir != null) load();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "cloud-backup-stand-in");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Stops serving; the stored backups stay in the directory, if one was given. */
    public synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        executor.shutdownNow();
        server = null;
        executor = null;
    }

    public synchronized int port() {
        if (server == null) throw new IllegalStateException("not started");
        return server.getAddress().getPort();
    }

    /** The address to give the app, e.g. http://127.0.0.1:PORT/apps/ixmezo/backup.php. */
    public String url() {
        return "http://127.0.0.1:" + port() + "/apps/ixmezo/backup.php";
    }

    /** Allows each customer id at most {@code maxRequests} requests per {@code windowMillis}; more get 429. */
    public synchronized void setRateLimit(int maxRequests, long windowMillis) {
        this.maxRequests = maxRequests;
        this.windowMillis = windowMillis;
        requestTimes.clear();
    }

    /** The stored (encrypted) backup of {@code customerId}, or null. */
    public synchronized byte[] backupOf(String customerId) {
        Customer c = customers.get(customerId);
        return c == null ? null : c.backup.clone();
    }

    /** The number of customers with a stored backup. */
    public synchronized int customerCount() {
        return customers.size();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String id = queryParameter(exchange.getRequestURI().getRawQuery(), "id");
            String key = exchange.getRequestHeaders().getFirst("X-Access-Key");
            byte[] body = readBody(exchange.getRequestBody());
            Response r = body == null ? new Response(413, null) : answer(exchange.getRequestMethod(), id, key, body);
            if (r.status == 429) exchange.getResponseHeaders().set("Retry-After", String.valueOf(windowMillis / 1000));
            if (r.body != null) {
                exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
                exchange.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(r.body);
                }
            } else {
                exchange.sendResponseHeaders(r.status, -1);
            }
        } catch (RuntimeException e) {
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    private static final class Response {
        final int status;
        final byte[] body;

        Response(int status, byte[] body) {
            this.status = status;
            this.body = body;
        }
    }

    private synchronized Response answer(String method, String id, String key, byte[] body) throws IOException {
        if (id == null || !ID.matcher(id).matches()) return new Response(400, null);
        if (!allow(id)) return new Response(429, null);
        if (key == null || key.isEmpty()) return new Response(401, null);
        Customer existing = customers.get(id);
        switch (method) {
            case "PUT":
                if (existing != null && !sameKey(existing.accessKey, key)) return new Response(403, null);
                store(id, new Customer(key, body));
                return new Response(existing == null ? 201 : 200, null);
            case "GET":
                if (existing == null) return new Response(404, null);
                if (!sameKey(existing.accessKey, key)) return new Response(403, null);
                return new Response(200, existing.backup.clone());
            case "DELETE":
                if (existing == null) return new Response(404, null);
                if (!sameKey(existing.accessKey, key)) return new Response(403, null);
                remove(id);
                return new Response(204, null);
            default:
                return new Response(405, null);
        }
    }

    /** Counts the request of {@code id} in the sliding window; false when over the limit. */
    private boolean allow(String id) {
        long now = System.currentTimeMillis();
        Deque<Long> times = requestTimes.computeIfAbsent(id, k -> new ArrayDeque<>());
        while (!times.isEmpty() && now - times.peekFirst() >= windowMillis) times.pollFirst();
        if (times.size() >= maxRequests) return false;
        times.addLast(now);
        return true;
    }

    private static boolean sameKey(String stored, String given) {
        return MessageDigest.isEqual(stored.getBytes(StandardCharsets.UTF_8), given.getBytes(StandardCharsets.UTF_8));
    }

    private void store(String id, Customer customer) throws IOException {
        if (dir != null) {
            Files.createDirectories(dir);
            writeAtomically(dir.resolve(id + ".backup"), customer.backup);
            writeAtomically(dir.resolve(id + ".key"), customer.accessKey.getBytes(StandardCharsets.UTF_8));
        }
        customers.put(id, customer);
    }

    private void remove(String id) throws IOException {
        if (dir != null) {
            Files.deleteIfExists(dir.resolve(id + ".backup"));
            Files.deleteIfExists(dir.resolve(id + ".key"));
        }
        customers.remove(id);
    }

    private static void writeAtomically(Path target, byte[] data) throws IOException {
        Path tmp = target.resolveSibling(target.getFileName() + ".tmp");
        Files.write(tmp, data);
        Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    private synchronized void load() throws IOException {
        if (!Files.isDirectory(dir)) return;
        try (Stream<Path> files = Files.list(dir)) {
            for (Path keyFile : (Iterable<Path>) files::iterator) {
                String name = keyFile.getFileName().toString();
                if (!name.endsWith(".key")) continue;
                String id = name.substring(0, name.length() - 4);
                Path backupFile = dir.resolve(id + ".backup");
                if (!ID.matcher(id).matches() || !Files.exists(backupFile)) continue;
                String key = new String(Files.readAllBytes(keyFile), StandardCharsets.UTF_8);
                customers.put(id, new Customer(key, Files.readAllBytes(backupFile)));
            }
        }
    }

    /** The body, or null when it is larger than {@link #MAX_BODY}. */
    private static byte[] readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            if (out.size() + n > MAX_BODY) return null;
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static String queryParameter(String rawQuery, String name) {
        if (rawQuery == null) return null;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            if (k.equals(name)) {
                return eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    /** Serves until killed: {@code CloudBackupServer [port (0 = any)] [directory]}. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        Path dir = args.length > 1 ? Path.of(args[1]) : null;
        CloudBackupServer server = start(port, dir);
        System.out.println("Cloud backup stand-in serving at " + server.url());
        System.out.println("Point the app at it with -D" + URL_PROPERTY + "=" + server.url());
        Thread.currentThread().join();
    }
}
