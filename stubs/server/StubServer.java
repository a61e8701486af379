/*
 * Stand-in for the servers the launcher talks to, which are not reachable here: the portal
 * (sign-in, building and media access, test server whitelist), the online status service, the
 * profile server (signed manifests and game files) and the update server (signed stable.json and
 * its archive). One HTTPS server on 127.0.0.1 answers for every host; stubs/run maps the hosts
 * to it. It signs with its own Ed25519 key made at start, which the launcher's built-in keys do
 * not accept.
 *
 * Arguments: port, keystore (PKCS12), keystore password, stubs folder (accounts.json,
 * servers.json), game files folder, launcher jar, output folder (public key, update archive).
 */

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Signature;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {
    private static final Gson GSON = new Gson();
    private static final String UPDATE_VERSION = "0.8.0";

    record Account(String login, String email, String password, String username, String minecraftUuid,
                   boolean building, boolean media, boolean staging) {
    }

    record Session(Account account, String accessToken, String refreshToken) {
    }

    private final List<Account> accounts;
    private final Path stubs;
    private final Path gameFiles;
    private final Map<String, Session> byAccess = new ConcurrentHashMap<>();
    private final Map<String, Session> byRefresh = new ConcurrentHashMap<>();
    /** Signed documents by request path: manifests, stable.json and their .sig files. */
    private final Map<String, byte[]> documents = new LinkedHashMap<>();
    private final Path updateArchive;
    private final Signature signer;

    private StubServer(Path stubs, Path gameFiles, Path launcherJar, Path output) throws Exception {
        this.stubs = stubs;
        this.gameFiles = gameFiles.toAbsolutePath().normalize();
        this.accounts = List.of(GSON.fromJson(Files.readString(stubs.resolve("accounts.json")), Account[].class));
        KeyPair keys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        signer = Signature.getInstance("Ed25519");
        signer.initSign(keys.getPrivate());
        Files.writeString(output.resolve("public-key.txt"),
                Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()) + "\n");

        byte[] main = manifest("talraren-main", "TalraRen DayZ", 25565);
        byte[] building = manifest("talraren-building", "TalraRen Building", 25568);
        byte[] staging = manifest("talraren-staging", "TalraRen Test Server", 25567);
        sign("/downloads/launcher/v3/manifest.json", main);
        sign("/downloads/talraren-launcher/v3/manifest.json", main);
        sign("/downloads/building/v1/manifest.json", building);
        sign("/downloads/profile-building/v1/manifest.json", building);
        sign("/downloads/profile-staging/v1/manifest.json", staging);

        updateArchive = output.resolve("TalraRen-Launcher-Windows-x64-" + UPDATE_VERSION + ".zip");
        writeUpdateArchive(updateArchive, launcherJar);
        Map<String, Object> release = new LinkedHashMap<>();
        release.put("schemaVersion", 1);
        release.put("channel", "stable");
        release.put("version", UPDATE_VERSION);
        release.put("signatureAlgorithm", "Ed25519");
        release.put("url", "https://updates.example/downloads/" + updateArchive.getFileName());
        release.put("size", Files.size(updateArchive));
        release.put("sha256", sha256(updateArchive));
        sign("/downloads/talraren-launcher/app/stable.json", GSON.toJson(release).getBytes(StandardCharsets.UTF_8));
    }

    public static void main(String[] args) throws Exception {
        StubServer stub = new StubServer(Path.of(args[3]), Path.of(args[4]), Path.of(args[5]), Path.of(args[6]));
        char[] password = args[2].toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream input = Files.newInputStream(Path.of(args[1]))) {
            keyStore.load(input, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 64);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            try (exchange) {
                stub.handle(exchange);
            } catch (Exception error) {
                System.err.println("stub: " + exchange.getRequestURI() + ": " + error);
            }
        });
        server.start();
        System.out.println("stub: HTTPS stand-in on 127.0.0.1:" + args[0]);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        System.out.println("stub: " + exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Host") + path);
        switch (path) {
            case "/client-api/v1/auth/login" -> login(exchange);
            case "/client-api/v1/auth/refresh" -> refresh(exchange);
            case "/client-api/v1/auth/logout" -> logout(exchange);
            case "/client-api/v1/auth/building-access" -> access(exchange, Account::building);
            case "/client-api/v1/auth/media-access" -> access(exchange, Account::media);
            case "/client-api/v1/staging-access" -> staging(exchange);
            case "/api/server-online" -> send(exchange, 200, Files.readAllBytes(stubs.resolve("servers.json")));
            default -> {
                if (documents.containsKey(path)) {
                    send(exchange, 200, documents.get(path));
                } else if (path.startsWith("/TalraRen/")
                        && gameFiles.resolve(path.substring("/TalraRen/".length())).normalize().startsWith(gameFiles)) {
                    file(exchange, gameFiles.resolve(path.substring("/TalraRen/".length())).normalize());
                } else if (path.equals("/downloads/" + updateArchive.getFileName())) {
                    file(exchange, updateArchive);
                } else {
                    json(exchange, 404, Map.of("message", "Не найдено"));
                }
            }
        }
    }

    private void login(HttpExchange exchange) throws IOException {
        JsonObject body = GSON.fromJson(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), JsonObject.class);
        String identifier = body.get("identifier").getAsString();
        String password = body.get("password").getAsString();
        Account account = accounts.stream()
                .filter(candidate -> identifier.equalsIgnoreCase(candidate.login()) || identifier.equalsIgnoreCase(candidate.email()))
                .filter(candidate -> candidate.password().equals(password))
                .findFirst().orElse(null);
        if (account == null) {
            json(exchange, 401, Map.of("message", "Неверный логин или пароль (стенд)"));
            return;
        }
        issue(exchange, account);
    }

    private void refresh(HttpExchange exchange) throws IOException {
        JsonObject body = GSON.fromJson(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), JsonObject.class);
        Session old = body.has("refreshToken") ? byRefresh.remove(body.get("refreshToken").getAsString()) : null;
        if (old == null) {
            json(exchange, 401, Map.of("message", "Сессия недействительна"));
            return;
        }
        byAccess.remove(old.accessToken());
        issue(exchange, old.account());
    }

    private void issue(HttpExchange exchange, Account account) throws IOException {
        Session session = new Session(account, UUID.randomUUID().toString(), UUID.randomUUID().toString());
        byAccess.put(session.accessToken(), session);
        byRefresh.put(session.refreshToken(), session);
        Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("accessToken", session.accessToken());
        reply.put("accessExpiresAt", now.plus(1, ChronoUnit.HOURS).toString());
        reply.put("refreshToken", session.refreshToken());
        reply.put("refreshExpiresAt", now.plus(30, ChronoUnit.DAYS).toString());
        reply.put("account", Map.of("username", account.username(), "minecraftUuid", account.minecraftUuid()));
        json(exchange, 200, reply);
    }

    private void logout(HttpExchange exchange) throws IOException {
        Session session = bearer(exchange);
        if (session == null) {
            json(exchange, 401, Map.of("message", "Сессия недействительна"));
            return;
        }
        byAccess.remove(session.accessToken());
        byRefresh.remove(session.refreshToken());
        exchange.sendResponseHeaders(204, -1);
    }

    private void access(HttpExchange exchange, java.util.function.Predicate<Account> allowed) throws IOException {
        Session session = bearer(exchange);
        if (session == null) {
            json(exchange, 401, Map.of("message", "Сессия недействительна"));
            return;
        }
        json(exchange, 200, Map.of("allowed", allowed.test(session.account())));
    }

    private void staging(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        String uuid = query != null && query.startsWith("minecraftUuid=") ? query.substring("minecraftUuid=".length()) : "";
        boolean allowed = accounts.stream().anyMatch(account -> account.minecraftUuid().equalsIgnoreCase(uuid) && account.staging());
        json(exchange, 200, Map.of("allowed", allowed));
    }

    private Session bearer(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        return header != null && header.startsWith("Bearer ") ? byAccess.get(header.substring("Bearer ".length())) : null;
    }

    /** Serves a whole file, or its tail for a "Range: bytes=N-" request, as ProfileDownloader resumes. */
    private static void file(HttpExchange exchange, Path file) throws IOException {
        if (!Files.isRegularFile(file)) {
            json(exchange, 404, Map.of("message", "Файл не найден"));
            return;
        }
        long size = Files.size(file);
        long offset = 0;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.matches("bytes=\\d+-")) {
            offset = Long.parseLong(range.substring(6, range.length() - 1));
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        if (offset > 0 && offset < size) {
            exchange.getResponseHeaders().set("Content-Range", "bytes " + offset + "-" + (size - 1) + "/" + size);
            exchange.sendResponseHeaders(206, size - offset);
        } else {
            offset = 0;
            exchange.sendResponseHeaders(200, size);
        }
        try (RandomAccessFile input = new RandomAccessFile(file.toFile(), "r"); OutputStream output = exchange.getResponseBody()) {
            input.seek(offset);
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
        }
    }

    private static void json(HttpExchange exchange, int status, Object body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(exchange, status, GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

    private void sign(String path, byte[] document) throws Exception {
        signer.update(document);
        documents.put(path, document);
        documents.put(path + ".sig", signer.sign());
    }

    /** A schema-3 manifest of every file under the game files folder, served from /TalraRen/. */
    private byte[] manifest(String profileId, String displayName, int port) throws Exception {
        List<Map<String, Object>> files = new ArrayList<>();
        try (Stream<Path> paths = Files.walk(gameFiles)) {
            for (Path file : paths.filter(Files::isRegularFile).sorted().toList()) {
                String relative = gameFiles.relativize(file).toString().replace('\\', '/');
                Map<String, Object> entry = new LinkedHashMap<>();
                entry.put("path", relative);
                entry.put("url", "https://profiles.example/TalraRen/" + relative);
                entry.put("size", Files.size(file));
                entry.put("sha256", sha256(file));
                // Player settings are handed out once and then left to the player.
                entry.put("policy", relative.startsWith("config/") ? "SEED" : "VERIFY");
                files.add(entry);
            }
        }
        Map<String, Object> manifest = new LinkedHashMap<>();
        manifest.put("schemaVersion", 3);
        manifest.put("profileId", profileId);
        manifest.put("profileUuid", UUID.nameUUIDFromBytes(profileId.getBytes(StandardCharsets.UTF_8)).toString());
        manifest.put("displayName", displayName);
        manifest.put("revision", "stub-1");
        manifest.put("generatedAt", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString());
        manifest.put("minecraftVersion", "26.2");
        manifest.put("fabricLoaderVersion", "0.17.2");
        manifest.put("requiredJavaVersion", 25);
        manifest.put("gameProtocol", 775);
        manifest.put("serverAddress", "game-portal.example");
        manifest.put("serverPort", port);
        manifest.put("signatureAlgorithm", "Ed25519");
        manifest.put("files", files);
        return GSON.toJson(manifest).getBytes(StandardCharsets.UTF_8);
    }

    /** An app image of the newer version in the layout LauncherSelfUpdater.validImage checks. */
    private static void writeUpdateArchive(Path archive, Path launcherJar) throws IOException {
        String root = "TalraRen Launcher/";
        String jar = "talraren-launcher-" + UPDATE_VERSION + "-SNAPSHOT.jar";
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(archive))) {
            entry(zip, root + "TalraRen Launcher.exe", "stand-in launcher executable\n".getBytes(StandardCharsets.UTF_8));
            entry(zip, root + "runtime/lib/modules", "stand-in runtime modules\n".getBytes(StandardCharsets.UTF_8));
            entry(zip, root + "runtime/bin/server/jvm.dll", "stand-in jvm\n".getBytes(StandardCharsets.UTF_8));
            entry(zip, root + "app/TalraRen Launcher.cfg", ("[Application]\napp.classpath=$APPDIR\\" + jar
                    + "\napp.mainclass=dev.talraren.launcher.desktop.TalraRenLauncher\n\n[JavaOptions]\n"
                    + "java-options=-Djpackage.app-version=" + UPDATE_VERSION + "\n").getBytes(StandardCharsets.UTF_8));
            entry(zip, root + "app/" + jar, Files.readAllBytes(launcherJar));
        }
    }

    private static void entry(ZipOutputStream zip, String name, byte[] bytes) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(bytes);
        zip.closeEntry();
    }

    private static String sha256(Path file) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file)));
    }
}
