package dev.talraren.launcher.desktop;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Duration;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Set;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Per-user, versioned launcher self-update with signed manifest and SHA-256 verification. */
final class LauncherSelfUpdater {
    private static final Logger LOGGER = Logger.getLogger(LauncherSelfUpdater.class.getName());
    private static final URI MANIFEST = URI.create("https://updates.example/downloads/launcher/app/stable.json");
    private static final String PUBLIC_KEY = "MCowBQYDK2VwAyEA4DQqMlAsLbdDH/xDM2s0KVcPC/BR7wnfPyPk8SWDtXw=";
    /**
     * 160 MiB, that is 167,772,160 bytes. The manifest's declared archive size may not exceed it.
     */
    private static final long MAX_ARCHIVE = 160L * 1024 * 1024;
    /**
     * 900 MiB, that is 943,718,400 bytes. This limit applies to the total unpacked size of all
     * entries together, so a small archive that expands hugely is stopped.
     */
    private static final long MAX_EXPANDED = 900L * 1024 * 1024;
    /**
     * Directory entries count toward this limit as well as files.
     */
    private static final int MAX_FILES = 20_000;
    private static final String IMAGE_ROOT = "TalraRen Launcher/";
    private static final String EXE = "TalraRen Launcher.exe";
    private final LauncherPaths paths;
    private final HttpClient http;
    private final PublicKey key;

    private static final class UpdateManifest {
        int schemaVersion;
        String channel;
        String version;
        String signatureAlgorithm;
        String url;
        long size;
        String sha256;
    }

    LauncherSelfUpdater(LauncherPaths paths) {
        this.paths = paths;
        // Redirects are refused, and each response is also checked to have come from the exact URI
        // that was requested.
        this.http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5))
                .followRedirects(HttpClient.Redirect.NEVER).build();
        try {
            this.key = KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(PUBLIC_KEY)));
        } catch (Exception error) {
            throw new IllegalStateException("Недействительный ключ обновления лаунчера", error);
        }
    }

    static boolean launchInstalledVersion(LauncherPaths paths) {
        return new LauncherSelfUpdater(paths).launchInstalledVersion();
    }

    /**
     * Starts the newer image named in the marker file. Returns true only once that process has
     * started; any failure gives false, so the running version carries on.
     */
    boolean launchInstalledVersion() {
        if (LauncherEnvironment.building()) return false;
        try {
            Path marker = marker();
            if (!Files.isRegularFile(marker)) return false;
            String installed = Files.readString(marker, StandardCharsets.UTF_8).trim();
            // Only a version strictly newer than the running one is launched. An equal or older
            // marker is ignored.
            if (!validVersion(installed) || compareVersions(installed, LauncherVersion.current()) <= 0) return false;
            Path image = versionDirectory(installed);
            Path exe = image.resolve(EXE);
            if (!validImage(image, installed)) return false;
            new ProcessBuilder(exe.toString()).directory(image.toFile()).start();
            LOGGER.info("Переключено на установленный launcher " + installed);
            return true;
        } catch (Exception error) {
            LOGGER.log(Level.WARNING, "Не удалось запустить установленное обновление", error);
            return false;
        }
    }

    boolean installAvailable(Consumer<String> progress) {
        try {
            byte[] manifestBytes = getBytes(MANIFEST, 4096);
            byte[] signature = getBytes(URI.create(MANIFEST + ".sig"), 128);
            Signature verifier = Signature.getInstance("Ed25519");
            verifier.initVerify(key);
            // The signature covers the raw bytes, so it is checked before the JSON is parsed. Any
            // change to those bytes makes verification fail.
            verifier.update(manifestBytes);
            if (!verifier.verify(signature)) throw new IOException("Подпись обновления недействительна");
            UpdateManifest release = new Gson().fromJson(new String(manifestBytes, StandardCharsets.UTF_8), UpdateManifest.class);
            validate(release);
            if (compareVersions(release.version, LauncherVersion.current()) <= 0) return false;
            Path destination = versionDirectory(release.version);
            // A complete image already on disk is reused, and only the marker is pointed at it.
            if (validImage(destination, release.version)) {
                writeMarker(release.version);
                return true;
            }
            progress.accept("Скачиваем обновление лаунчера " + release.version + "...");
            install(release, destination);
            writeMarker(release.version);
            return true;
        } catch (Exception error) {
            LOGGER.log(Level.WARNING, "Обновление лаунчера не установлено", error);
            // Every failure, including a bad signature, reaches the caller as
            // LauncherApiException.
            throw new LauncherApiException("Автообновление временно недоступно", error);
        }
    }

    private void install(UpdateManifest release, Path destination) throws Exception {
        Path updates = updatesRoot();
        Files.createDirectories(updates);
        Files.createDirectories(destination.getParent());
        // The temp files sit under the updates root, like the destination, so the final
        // ATOMIC_MOVE stays on one file system.
        Path archive = Files.createTempFile(updates, "launcher-", ".zip.part");
        Path staging = Files.createTempDirectory(updates, "image-");
        try {
            URI uri = URI.create(release.url);
            HttpRequest request = HttpRequest.newBuilder(uri).timeout(Duration.ofMinutes(4)).GET().build();
            HttpResponse<InputStream> response = http.send(request, HttpResponse.BodyHandlers.ofInputStream());
            if (response.statusCode() != 200 || !response.uri().equals(uri)) {
                response.body().close();
                throw new IOException("Архив обновления недоступен");
            }
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long read = 0;
            try (InputStream input = response.body(); OutputStream output = Files.newOutputStream(archive)) {
                byte[] buffer = new byte[128 * 1024];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    read += count;
                    // Stops as soon as the body grows past the signed size, instead of after the
                    // whole download.
                    if (read > release.size) throw new IOException("Архив превышает объявленный размер");
                    digest.update(buffer, 0, count);
                    output.write(buffer, 0, count);
                }
            }
            // A short body fails here. The hex digest must match exactly, and the manifest pattern
            // accepts only lowercase.
            if (read != release.size
                    || !HexFormat.of().formatHex(digest.digest()).equals(release.sha256)) {
                throw new IOException("Размер или SHA-256 архива не совпали");
            }
            extract(archive, staging);
            if (!validImage(staging, release.version)) throw new IOException("App-image неполный");
            // Reaching here means the existing destination failed validImage, and it is never
            // overwritten.
            if (Files.exists(destination)) {
                throw new IOException("Целевая версия уже существует, но повреждена");
            }
            Files.move(staging, destination, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            Files.deleteIfExists(archive);
            // After a successful move the staging directory no longer exists, so only failed runs
            // are cleaned up.
            if (Files.exists(staging)) deleteTree(staging);
        }
    }

    static void extract(Path archive, Path staging) throws IOException {
        Set<String> names = new HashSet<>();
        long expanded = 0;
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(archive))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                String name = entry.getName();
                // Every entry must sit under IMAGE_ROOT, which is then stripped from the name.
                if (!name.startsWith(IMAGE_ROOT) || name.contains("\\") || name.contains("//"))
                    throw new IOException("Недопустимый путь в архиве");
                String relative = name.substring(IMAGE_ROOT.length());
                // Only directory entries may end with a slash. A file name ending in one leaves an
                // empty last segment and is rejected, because split with -1 keeps trailing empty
                // strings.
                if (entry.isDirectory() && relative.endsWith("/"))
                    relative = relative.substring(0, relative.length() - 1);
                // This is the IMAGE_ROOT directory entry itself.
                if (relative.isEmpty()) continue;
                for (String segment : relative.split("/", -1))
                    if (segment.isEmpty() || segment.equals(".") || segment.equals(".."))
                        throw new IOException("Недопустимый сегмент пути в архиве");
                Path target = staging.resolve(relative).normalize();
                // Duplicate relative names are rejected, so no entry can overwrite an earlier one.
                if (!target.startsWith(staging) || !names.add(relative))
                    throw new IOException("Повтор или выход за пределы папки в архиве");
                if (names.size() > MAX_FILES) throw new IOException("Слишком много файлов в архиве");
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                    continue;
                }
                Files.createDirectories(target.getParent());
                try (OutputStream output = Files.newOutputStream(target)) {
                    byte[] buffer = new byte[128 * 1024];
                    int count;
                    while ((count = zip.read(buffer)) != -1) {
                        // This counter runs across all entries, not per file.
                        expanded += count;
                        if (expanded > MAX_EXPANDED) throw new IOException("Распакованный архив слишком велик");
                        output.write(buffer, 0, count);
                    }
                }
            }
        }
    }

    /**
     * The cfg must name this exact version, so a complete image of another version in the
     * directory is not accepted.
     */
    private boolean validImage(Path image, String version) {
        try { return Files.isRegularFile(image.resolve(EXE)) && Files.isDirectory(image.resolve("runtime")) &&
                Files.isRegularFile(image.resolve("app/TalraRen Launcher.cfg")) &&
                Files.readString(image.resolve("app/TalraRen Launcher.cfg")).lines().anyMatch(
                        line -> line.trim().equals("java-options=-Djpackage.app-version=" + version)); }
        catch (IOException error) { return false; }
    }

    /**
     * The version is written to a temp file and then atomically replaces the marker, so readers
     * see the old or the new version, never a partial one. The trailing newline is removed by trim
     * when the marker is read.
     */
    private void writeMarker(String version) throws IOException {
        Files.createDirectories(updatesRoot());
        Path temporary = Files.createTempFile(updatesRoot(), "current-", ".tmp");
        try { Files.writeString(temporary, version + "\n", StandardCharsets.UTF_8);
            Files.move(temporary, marker(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); }
        finally { Files.deleteIfExists(temporary); }
    }

    private byte[] getBytes(URI uri, int limit) throws IOException, InterruptedException {
        HttpRequest request = HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(10)).GET().build();
        HttpResponse<InputStream> response = http.send(request, HttpResponse.BodyHandlers.ofInputStream());
        if (response.statusCode() != 200 || !response.uri().equals(uri)) {
            response.body().close();
            throw new IOException("Сервер обновлений вернул HTTP " + response.statusCode());
        }
        try (InputStream input = response.body()) {
            // Reads one byte past the limit to detect oversize bodies. With a limit of 128, a
            // 129-byte read is rejected.
            byte[] bytes = input.readNBytes(limit + 1);
            if (bytes.length < 2 || bytes.length > limit)
                throw new IOException("Размер метаданных недопустим");
            return bytes;
        }
    }

    private static void validate(UpdateManifest release) throws IOException {
        if (release == null || release.schemaVersion != 1 || !"stable".equals(release.channel)
                || !"Ed25519".equals(release.signatureAlgorithm) || !validVersion(release.version)
                || release.size < 1 || release.size > MAX_ARCHIVE || release.sha256 == null
                || !release.sha256.matches("[0-9a-f]{64}")) throw new IOException("Некорректный манифест обновления");
        URI uri;
        try { uri = URI.create(release.url); } catch (Exception error) {
            throw new IOException("Некорректный адрес архива", error); }
        // The archive path must end in the signed version followed by .zip, so a signed manifest
        // cannot point at another version's file.
        if (!"https".equals(uri.getScheme()) || !"updates.example".equals(uri.getHost()) || uri.getPort() != -1 || uri.getUserInfo() != null || uri.getQuery() != null || uri.getFragment() != null || !uri.getPath().equals("/downloads/Launcher-Windows-x64-" + release.version + ".zip"))
            throw new IOException("Недоверенный адрес архива");
    }

    /**
     * Compares each part as a number, so 1.10.0 sorts after 1.9.9, unlike a string comparison.
     * Invalid input on either side gives -1.
     */
    static int compareVersions(String left, String right) {
        if (!validVersion(left) || !validVersion(right)) return -1;
        String[] a = left.split("\\."), b = right.split("\\.");
        for (int i = 0; i < 3; i++) {
            int value = Integer.compare(Integer.parseInt(a[i]), Integer.parseInt(b[i])); if (value != 0) return value;
        }
        return 0;
    }

    /**
     * Exactly three parts, no leading zeros and at most five digits each, so the parseInt calls in
     * compareVersions cannot overflow.
     */
    private static boolean validVersion(String value) { return value != null && value.matches("(?:0|[1-9][0-9]{0,4})\\.(?:0|[1-9][0-9]{0,4})\\.(?:0|[1-9][0-9]{0,4})"); }
    private Path updatesRoot() { return paths.dataDirectory().resolve("updates"); }
    private Path marker() { return updatesRoot().resolve("current.txt"); }
    private Path versionDirectory(String version) { return updatesRoot().resolve("versions").resolve(version); }

    private static void deleteTree(Path root) throws IOException {
        try (Stream<Path> paths = Files.walk(root)) {
            // Reverse order puts children before their parents, so each directory is already empty
            // when it is deleted.
            for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) Files.delete(path);
        }
    }
}
