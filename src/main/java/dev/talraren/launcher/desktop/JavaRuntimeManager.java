/*
 * Finds a Java 25 executable for the launcher and, if none is found, downloads, verifies and
 * installs a pinned Windows x64 runtime archive under the launcher's runtime directory. resolve
 * first probes a fixed list of candidate locations. It then takes a file lock and probes again
 * before installing, so two launchers sharing a runtime directory don't install at once.
 * Installation downloads into a resumable partial file checked against an exact size and SHA-256,
 * unpacks it with entry and byte caps into a staging directory, and swaps the validated home into
 * place. Progress goes to a caller-supplied consumer, and failures surface as
 * LauncherApiException.
 */
package dev.talraren.launcher.desktop;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

final class JavaRuntimeManager {
    /**
     * Pinned runtime: download URI, local archive name, exact expected byte count and expected
     * SHA-256 hex; an archive that differs in either size or hash is rejected.
     */
    private static final RuntimePackage JAVA_25 = new RuntimePackage(
            URI.create("https://github.com/bell-sw/Liberica/releases/download/25.0.4.1%2B1/"
                    + "bellsoft-jre25.0.4.1%2B1-windows-amd64-full.zip"),
            "bellsoft-jre25.0.4.1+1-windows-amd64-full.zip",
            120_037_237L,
            "553dbfeaee8f1b757d78ecd24759495364b4baa0bdc9ab52d44103372e9c1f79");
    private static final int BUFFER_SIZE = 128 * 1024;
    /**
     * Unpacking caps: the number of zip entries and the total uncompressed bytes summed over all
     * entries, so an oversized archive stops extraction instead of filling the disk.
     */
    private static final int MAX_ARCHIVE_ENTRIES = 20_000;
    private static final long MAX_EXTRACTED_BYTES = 943_718_400L;
    /**
     * Download progress events are throttled to at most one every 150 ms.
     */
    private static final long PROGRESS_INTERVAL_NANOS = 150_000_000L;

    private final HttpClient httpClient;
    private final RuntimePackage runtimePackage;
    private final Predicate<Path> java25Validator;

    /**
     * Production wiring: 20 s connect timeout, normal redirect following, the pinned package, and
     * a validator that actually runs the candidate executable.
     */
    JavaRuntimeManager() {
        this(HttpClient.newBuilder()
                        .connectTimeout(Duration.ofSeconds(20))
                        .followRedirects(HttpClient.Redirect.NORMAL)
                        .build(),
                JAVA_25,
                JavaRuntimeManager::isJava25);
    }

    /**
     * The client, package and validator can be injected, so resolution and installation work
     * without real network calls or real Java processes.
     */
    JavaRuntimeManager(HttpClient httpClient, RuntimePackage runtimePackage,
                       Predicate<Path> java25Validator) {
        this.httpClient = httpClient;
        this.runtimePackage = runtimePackage;
        this.java25Validator = java25Validator;
    }

    /**
     * synchronized keeps two threads of one JVM out of the file-lock section, because a JVM can't
     * hold overlapping locks on the same file; the FileLock below guards against other processes.
     */
    synchronized Path resolve(LauncherPaths paths, Consumer<JavaRuntimeProgress> progressConsumer) {
        Path managedJava = paths.runtimeDirectory().resolve("java-25/bin/java.exe")
                .toAbsolutePath().normalize();
        Path existingJava = findExisting(managedJava);
        if (existingJava != null) {
            return existingJava;
        }

        // The platform check runs only after probing fails, so a non-Windows host with a valid
        // Java 25 still resolves.
        requireSupportedPlatform();
        Path runtimeRoot = paths.runtimeDirectory().toAbsolutePath().normalize();
        try {
            Files.createDirectories(runtimeRoot);
            Path installLock = runtimeRoot.resolve(".java25-install.lock");
            try (FileChannel channel = FileChannel.open(installLock,
                    StandardOpenOption.CREATE, StandardOpenOption.WRITE);
                 FileLock ignored = channel.lock()) {
                // Re-probe under the lock: another process may have finished installing while this
                // one waited, and that result is reused instead of reinstalling.
                existingJava = findExisting(managedJava);
                if (existingJava != null) {
                    return existingJava;
                }
                install(runtimeRoot, managedJava, progressConsumer);
            }
            // The installed java.exe is validated again after the lock is released; any failure
            // becomes an IOException and is wrapped below.
            if (!Files.isRegularFile(managedJava) || !java25Validator.test(managedJava)) {
                throw new IOException("установленная Java не прошла проверку версии");
            }
            return managedJava;
        } catch (InterruptedException error) {
            // Restores the interrupt flag before converting to the launcher's unchecked exception.
            Thread.currentThread().interrupt();
            throw new LauncherApiException("Загрузка Java 25 была прервана", error);
        } catch (IOException error) {
            throw new LauncherApiException("Не удалось установить Java 25 автоматически: "
                    + safeMessage(error), error);
        }
    }

    /**
     * Builds candidates in priority order: the talraren.javaExecutable system property, the
     * managed install, JAVA_HOME, the running JVM's java.home, every PATH entry, jdk-25* folders
     * under Program Files\Java, then Program Files\Java\latest. The first one that exists and
     * passes the validator wins, or null if none does.
     */
    private Path findExisting(Path managedJava) {
        List<Path> candidates = new ArrayList<>();
        String explicitJava = System.getProperty("talraren.javaExecutable");
        if (explicitJava != null && !explicitJava.isBlank()) {
            candidates.add(Path.of(explicitJava));
        }
        candidates.add(managedJava);
        addJavaHome(candidates, System.getenv("JAVA_HOME"));
        addJavaHome(candidates, System.getProperty("java.home"));
        addPathCandidates(candidates, System.getenv("PATH"));

        String programFiles = System.getenv("ProgramFiles");
        if (programFiles != null && !programFiles.isBlank()) {
            Path vendorDirectory = Path.of(programFiles, "Java");
            if (Files.isDirectory(vendorDirectory)) {
                try (var directories = Files.list(vendorDirectory)) {
                    // Descending name order, so jdk-25.0.2 is tried before jdk-25.0.1.
                    directories.filter(Files::isDirectory)
                            .filter(path -> path.getFileName().toString().startsWith("jdk-25"))
                            .sorted(Comparator.reverseOrder())
                            .forEach(path -> addJavaHome(candidates, path.toString()));
                } catch (IOException ignored) {
                    // An unreadable vendor directory must not block resolution from other sources.
                }
            }
            addJavaHome(candidates, Path.of(programFiles, "Java", "latest").toString());
        }

        // Candidates are checked lazily in list order, so the validator, which may start a
        // process, runs only on existing files up to the first match.
        return candidates.stream()
                .map(Path::toAbsolutePath)
                .map(Path::normalize)
                .filter(Files::isRegularFile)
                .filter(java25Validator)
                .findFirst()
                .orElse(null);
    }

    /**
     * Order matters: extract into a throwaway staging folder, move the extracted home to a unique
     * sibling, validate it there, and only then delete the old java-25 home and move the new one
     * in. A bad archive therefore leaves the previous install untouched.
     */
    private void install(Path runtimeRoot, Path managedJava,
                         Consumer<JavaRuntimeProgress> progressConsumer)
            throws IOException, InterruptedException {
        // The partial archive lives beside the install so a later run can resume it; it is deleted
        // only after a successful install.
        Path partialArchive = runtimeRoot.resolve(runtimePackage.fileName() + ".talraren.part");
        download(partialArchive, progressConsumer);
        progressConsumer.accept(new JavaRuntimeProgress(JavaRuntimeProgress.Stage.INSTALLING,
                runtimePackage.size(), runtimePackage.size()));

        Path staging = runtimeRoot.resolve(".java25-staging-" + UUID.randomUUID());
        // java-25/bin/java.exe up two levels gives the java-25 home directory.
        Path targetHome = managedJava.getParent().getParent();
        try {
            Files.createDirectories(staging);
            extractSafely(partialArchive, staging);
            Path extractedJava = findExtractedJava(staging);
            // The archive's top-level folder name isn't assumed; e.g. staging/jre-25/bin/java.exe
            // gives staging/jre-25 as the home.
            Path extractedHome = extractedJava.getParent().getParent();
            Path installing = runtimeRoot.resolve(".java25-installing-" + UUID.randomUUID());
            move(extractedHome, installing);
            if (!java25Validator.test(installing.resolve("bin/java.exe"))) {
                deleteTree(installing, runtimeRoot);
                throw new IOException("архив содержит неподходящую версию Java");
            }
            deleteTree(targetHome, runtimeRoot);
            move(installing, targetHome);
            Files.deleteIfExists(partialArchive);
        } finally {
            // Staging is removed on success and on failure; the downloaded archive is not, so a
            // failed extraction doesn't force a new download.
            deleteTree(staging, runtimeRoot);
        }
    }

    /**
     * Resumes or restarts the download into partialArchive and returns only when the file has
     * exactly the expected size and hash. A file larger than expected is discarded. A file of
     * exactly the expected size is reused without network access if its hash matches, and deleted
     * otherwise.
     */
    private void download(Path partialArchive,
                          Consumer<JavaRuntimeProgress> progressConsumer)
            throws IOException, InterruptedException {
        long existingBytes = Files.isRegularFile(partialArchive) ? Files.size(partialArchive) : 0;
        if (existingBytes > runtimePackage.size()) {
            Files.delete(partialArchive);
            existingBytes = 0;
        }
        if (existingBytes == runtimePackage.size()) {
            if (hashMatches(partialArchive, runtimePackage.sha256())) {
                return;
            }
            Files.delete(partialArchive);
            existingBytes = 0;
        }

        HttpResponse<InputStream> response = send(existingBytes);
        // Appending is allowed only when the server answered a Range request with 206. For
        // example, with 50,000,000 bytes on disk a 206 continues from byte 50,000,000, while a 200
        // means the server ignored the range, so the body is dropped and the full file is fetched
        // again with truncation.
        boolean append = existingBytes > 0 && response.statusCode() == 206;
        if (existingBytes > 0 && !append) {
            response.body().close();
            existingBytes = 0;
            response = send(0);
        }
        // Accepts a 200, or a 206 only when it answers this run's own Range request.
        if (response.statusCode() != 200 && !(append && response.statusCode() == 206)) {
            response.body().close();
            throw new IOException("сервер Java вернул HTTP " + response.statusCode());
        }

        long completed = existingBytes;
        long lastProgressAt = 0;
        progressConsumer.accept(new JavaRuntimeProgress(JavaRuntimeProgress.Stage.DOWNLOADING,
                completed, runtimePackage.size(), 0));
        try (InputStream input = response.body();
             OutputStream output = Files.newOutputStream(partialArchive,
                     append ? new StandardOpenOption[]{StandardOpenOption.CREATE,
                             StandardOpenOption.WRITE, StandardOpenOption.APPEND}
                             : new StandardOpenOption[]{StandardOpenOption.CREATE,
                             StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING})) {
            byte[] buffer = new byte[BUFFER_SIZE];
            int bytesRead;
            while ((bytesRead = input.read(buffer)) != -1) {
                output.write(buffer, 0, bytesRead);
                // completed counts resumed plus new bytes, while networkBytes in progress events
                // counts only the bytes fetched in this run.
                completed += bytesRead;
                // Stops as soon as the server sends more than the pinned size, instead of writing
                // an unbounded file.
                if (completed > runtimePackage.size()) {
                    throw new IOException("размер Java превышает ожидаемый");
                }
                long now = System.nanoTime();
                if (now - lastProgressAt >= PROGRESS_INTERVAL_NANOS) {
                    progressConsumer.accept(new JavaRuntimeProgress(
                            JavaRuntimeProgress.Stage.DOWNLOADING, completed, runtimePackage.size(),
                            completed - existingBytes));
                    lastProgressAt = now;
                }
            }
        }
        // A short body is kept on disk so the next run can resume it with a Range request.
        if (completed != runtimePackage.size()) {
            throw new IOException("Java скачалась не полностью");
        }
        // A full-size file with a wrong hash is deleted, because resuming it could never produce a
        // matching archive.
        if (!hashMatches(partialArchive, runtimePackage.sha256())) {
            Files.deleteIfExists(partialArchive);
            throw new IOException("не совпала контрольная сумма Java 25");
        }
    }

    /**
     * When existingBytes is above zero, the request asks for the open-ended range starting at that
     * offset.
     */
    private HttpResponse<InputStream> send(long existingBytes) throws IOException,
            InterruptedException {
        HttpRequest.Builder request = HttpRequest.newBuilder(runtimePackage.uri())
                .timeout(Duration.ofMinutes(45))
                .header("Accept", "application/octet-stream")
                .header("User-Agent", "TalraRen-Launcher/0.7.9")
                .GET();
        if (existingBytes > 0) {
            request.header("Range", "bytes=" + existingBytes + "-");
        }
        return httpClient.send(request.build(), HttpResponse.BodyHandlers.ofInputStream());
    }

    /**
     * Entries whose normalized path is blank, escapes destination, or resolves to destination
     * itself are rejected, e.g. ../evil.dll. CREATE_NEW makes a repeated file entry fail instead
     * of overwriting the first. The byte cap is checked before each write, across all entries.
     */
    private static void extractSafely(Path archive, Path destination) throws IOException {
        int entries = 0;
        long extractedBytes = 0;
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(archive))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                entries++;
                if (entries > MAX_ARCHIVE_ENTRIES) {
                    throw new IOException("в архиве Java слишком много файлов");
                }
                Path target = destination.resolve(entry.getName()).normalize();
                if (entry.getName().isBlank() || !target.startsWith(destination)
                        || target.equals(destination)) {
                    throw new IOException("небезопасный путь в архиве Java");
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                    continue;
                }
                // Parent folders are created here too, because zip archives may omit directory
                // entries.
                Files.createDirectories(target.getParent());
                try (OutputStream output = Files.newOutputStream(target,
                        StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)) {
                    byte[] buffer = new byte[BUFFER_SIZE];
                    int bytesRead;
                    while ((bytesRead = zip.read(buffer)) != -1) {
                        extractedBytes += bytesRead;
                        if (extractedBytes > MAX_EXTRACTED_BYTES) {
                            throw new IOException("распакованная Java превышает допустимый размер");
                        }
                        output.write(buffer, 0, bytesRead);
                    }
                }
            }
        }
    }

    /**
     * Returns the first regular java.exe whose parent folder is named bin, matched
     * case-insensitively, within five levels of staging.
     */
    private static Path findExtractedJava(Path staging) throws IOException {
        try (var paths = Files.walk(staging, 5)) {
            return paths.filter(Files::isRegularFile)
                    .filter(path -> path.getFileName().toString().equalsIgnoreCase("java.exe"))
                    .filter(path -> path.getParent() != null && path.getParent().getFileName()
                            .toString().equalsIgnoreCase("bin"))
                    .findFirst()
                    .orElseThrow(() -> new IOException("в архиве не найден java.exe"));
        }
    }

    private static void requireSupportedPlatform() {
        String operatingSystem = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        String architecture = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
        // Only OS names containing windows pass, and architecture strings naming aarch64 or arm64
        // are rejected.
        if (!operatingSystem.contains("windows")
                || architecture.contains("aarch64") || architecture.contains("arm64")) {
            throw new LauncherApiException("Автоустановка Java 25 поддерживает Windows x64");
        }
    }

    private static void addJavaHome(List<Path> candidates, String javaHome) {
        if (javaHome != null && !javaHome.isBlank()) {
            candidates.add(Path.of(javaHome, "bin", "java.exe"));
        }
    }

    /**
     * Splits PATH on the platform separator, quoted so it is matched literally, and skips empty
     * segments such as the one from a trailing separator.
     */
    private static void addPathCandidates(List<Path> candidates, String pathValue) {
        if (pathValue == null || pathValue.isBlank()) {
            return;
        }
        for (String directory : pathValue.split(Pattern.quote(
                System.getProperty("path.separator")))) {
            if (!directory.isBlank()) {
                candidates.add(Path.of(directory, "java.exe"));
            }
        }
    }

    /**
     * Runs the executable with -version, with stderr merged into stdout since the version banner
     * goes to stderr. It accepts only exit code 0 plus a version string beginning with 25, e.g.
     * version "25.0.1". A launch failure or an interrupt counts as not Java 25, and the interrupt
     * flag is restored.
     */
    static boolean isJava25(Path executable) {
        try {
            Process process = new ProcessBuilder(executable.toString(), "-version")
                    .redirectErrorStream(true)
                    .start();
            String output = new String(process.getInputStream().readAllBytes());
            return process.waitFor() == 0 && output.contains("version \"25");
        } catch (IOException ignored) {
            return false;
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    private static boolean hashMatches(Path path, String expectedSha256) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException("SHA-256 недоступен", error);
        }
        try (InputStream input = Files.newInputStream(path)) {
            byte[] buffer = new byte[BUFFER_SIZE];
            int bytesRead;
            while ((bytesRead = input.read(buffer)) != -1) {
                digest.update(buffer, 0, bytesRead);
            }
        }
        // The comparison is case-insensitive, so an expected hash in upper-case hex also matches.
        return HexFormat.of().formatHex(digest.digest()).equalsIgnoreCase(expectedSha256);
    }

    /**
     * Tries an atomic rename first and falls back to a plain move where the filesystem can't
     * rename atomically.
     */
    private static void move(Path source, Path target) throws IOException {
        try {
            Files.move(source, target, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(source, target);
        }
    }

    /**
     * Refuses to delete anything outside allowedRoot, or allowedRoot itself, after normalization,
     * so a bad path can't wipe unrelated folders. A missing target is a no-op.
     */
    private static void deleteTree(Path target, Path allowedRoot) throws IOException {
        Path normalizedRoot = allowedRoot.toAbsolutePath().normalize();
        Path normalizedTarget = target.toAbsolutePath().normalize();
        if (!normalizedTarget.startsWith(normalizedRoot) || normalizedTarget.equals(normalizedRoot)) {
            throw new IOException("отказано в очистке пути за пределами runtime");
        }
        if (!Files.exists(normalizedTarget)) {
            return;
        }
        try (var paths = Files.walk(normalizedTarget)) {
            // Reverse path order puts children before their parents, so each directory is already
            // empty when it is deleted.
            for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) {
                Files.deleteIfExists(path);
            }
        }
    }

    /**
     * Falls back to the exception class name when the message is null or blank, so the user-facing
     * text never ends in an empty message.
     */
    private static String safeMessage(Exception error) {
        return error.getMessage() == null || error.getMessage().isBlank()
                ? error.getClass().getSimpleName() : error.getMessage();
    }

    /**
     * size is the exact archive length in bytes; sha256 is compared as hex text.
     */
    record RuntimePackage(URI uri, String fileName, long size, String sha256) {
    }
}
