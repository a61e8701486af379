package dev.talraren.launcher.desktop;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.HexFormat;
import java.util.function.Consumer;

/**
 * Downloads every file listed in a verified manifest into the game directory, reusing files
 * already on disk that match the index.
 */
final class ProfileDownloader {
    /**
     * Shared by the download loop and by hashing: 128 * 1024 = 131072 bytes per read.
     */
    private static final int BUFFER_SIZE = 128 * 1024;
    /**
     * 150 ms between in-flight progress callbacks, so a fast stream does not flood the consumer.
     */
    private static final long PROGRESS_INTERVAL_NANOS = 150_000_000L;
    /**
     * NORMAL redirects are followed, except from HTTPS to HTTP.
     */
    private final HttpClient httpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(15)).followRedirects(HttpClient.Redirect.NORMAL).build();

    /**
     * Files are handled in manifest order. Progress is reported once after each file, and also
     * during transfers. Any IO failure or byte-count overflow aborts the whole run as a
     * LauncherApiException.
     */
    DownloadResult download(GameProfileManifest manifest, Path gameDirectory, Consumer<DownloadProgress> progressConsumer) {
        // The root is made absolute and normalized so that safeTarget can compare it with
        // startsWith.
        Path root = gameDirectory.toAbsolutePath().normalize();
        try {
            Files.createDirectories(root);
            long completedBytes = 0;
            int completedFiles = 0;
            int reusedFiles = 0;
            int downloadedFiles = 0;
            for (GameProfileManifest.ProfileFile file : manifest.files()) {
                // Throws before any network access if the manifest path would land outside the
                // root.
                Path target = safeTarget(root, file.path());
                if (canReuse(target, file)) {
                    // addExact turns an overflowing total into an ArithmeticException, which is
                    // reported as a failed download. Example: files of 100 and 250 bytes give 350
                    // after the second file.
                    completedBytes = Math.addExact(completedBytes, file.size());
                    completedFiles += 1;
                    reusedFiles += 1;
                    progressConsumer.accept(progress(completedFiles, manifest, completedBytes, file.path()));
                    continue;
                }
                // Receives the byte count from before this file, so its in-flight progress counts
                // from where the finished files left off.
                downloadFile(file, target, completedBytes, completedFiles, manifest, progressConsumer);
                completedBytes = Math.addExact(completedBytes, file.size());
                completedFiles += 1;
                downloadedFiles += 1;
                progressConsumer.accept(progress(completedFiles, manifest, completedBytes, file.path()));
            }
            return new DownloadResult(downloadedFiles, reusedFiles, manifest.totalBytes());
        } catch (InterruptedException error) {
            // The interrupt flag is restored before wrapping, so callers can still see the
            // cancellation.
            Thread.currentThread().interrupt();
            throw new LauncherApiException("\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430 \u0441\u0431\u043e\u0440\u043a\u0438 \u0431\u044b\u043b\u0430 \u043f\u0440\u0435\u0440\u0432\u0430\u043d\u0430", error);
        } catch (IOException | ArithmeticException error) {
            throw new LauncherApiException("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0437\u0430\u0433\u0440\u0443\u0437\u0438\u0442\u044c \u0441\u0431\u043e\u0440\u043a\u0443: " + safeMessage(error), error);
        }
    }

    /**
     * Downloads into a sibling .part file and moves it over the target only after its size and
     * SHA-256 both match. A short transfer leaves the .part in place, so the next run can resume
     * it with a Range request.
     */
    private void downloadFile(GameProfileManifest.ProfileFile file, Path target, long completedBeforeFile, int completedFiles, GameProfileManifest manifest, Consumer<DownloadProgress> progressConsumer) throws IOException, InterruptedException {
        Files.createDirectories(target.getParent());
        // Leftover data from an interrupted download is kept next to the target and resumed
        Path partial = target.resolveSibling(target.getFileName() + ".talraren.part");
        boolean partialExists = Files.exists(partial);
        long partialSize = partialExists ? Files.size(partial) : 0;
        // A partial file larger than the index says the file should be cannot be resumed, so it is
        // discarded.
        if (partialSize > file.size()) {
            Files.delete(partial);
            partialSize = 0;
        }
        // A complete partial file from an earlier run is promoted without any network request if
        // its hash matches. Otherwise it is deleted and downloaded again.
        if (partialExists && partialSize == file.size()) {
            if (hashMatches(partial, file.sha256())) {
                replaceAtomically(partial, target);
                return;
            }
            Files.delete(partial);
            partialSize = 0;
        }
        HttpResponse<InputStream> response = send(file.url(), partialSize);
        // Data is appended only when the server confirms the range with 206. Any other status is
        // treated as a full body or an error.
        boolean appending = partialSize > 0 && response.statusCode() == 206;
        // Server ignored the range request: start the file over
        if (partialSize > 0 && !appending) {
            response.body().close();
            partialSize = 0;
            response = send(file.url(), 0);
        }
        // A 206 is accepted only for a resumed request. A fresh request must return 200.
        if (response.statusCode() != 200 && !(appending && response.statusCode() == 206)) {
            response.body().close();
            throw new IOException("\u0441\u0435\u0440\u0432\u0435\u0440 \u0432\u0435\u0440\u043d\u0443\u043b HTTP " + response.statusCode() + " \u0434\u043b\u044f " + file.path());
        }
        // Appending continues the existing partial file. Truncation clears stale bytes when
        // starting over.
        StandardOpenOption[] options = appending
                ? new StandardOpenOption[]{StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.APPEND}
                : new StandardOpenOption[]{StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING};
        // Starts at the resumed offset, so the size checks and progress cover the whole file.
        long downloadedForFile = partialSize;
        long lastProgress = 0;
        try (InputStream input = response.body(); OutputStream output = Files.newOutputStream(partial, options)) {
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
                downloadedForFile += read;
                // Stops as soon as the server sends more bytes than indexed, instead of writing an
                // unbounded stream.
                if (downloadedForFile > file.size()) {
                    throw new IOException("\u0440\u0430\u0437\u043c\u0435\u0440 \u0444\u0430\u0439\u043b\u0430 \u043f\u0440\u0435\u0432\u044b\u0448\u0430\u0435\u0442 \u0438\u043d\u0434\u0435\u043a\u0441: " + file.path());
                }
                long now = System.nanoTime();
                // Throttle progress updates
                if (now - lastProgress >= PROGRESS_INTERVAL_NANOS) {
                    long visibleBytes = Math.addExact(completedBeforeFile, downloadedForFile);
                    progressConsumer.accept(progress(completedFiles, manifest, visibleBytes, file.path()));
                    lastProgress = now;
                }
            }
        }
        // A short body throws without deleting the partial file, so the bytes received so far are
        // kept for resuming.
        if (downloadedForFile != file.size()) {
            throw new IOException("\u043d\u0435\u043f\u043e\u043b\u043d\u044b\u0439 \u0444\u0430\u0439\u043b " + file.path());
        }
        if (!hashMatches(partial, file.sha256())) {
            // Corrupt data is removed, so the next attempt starts from zero instead of resuming
            // bad bytes.
            Files.deleteIfExists(partial);
            throw new IOException("\u043d\u0435 \u0441\u043e\u0432\u043f\u0430\u043b SHA-256 \u0444\u0430\u0439\u043b\u0430 " + file.path());
        }
        replaceAtomically(partial, target);
    }

    /**
     * With offset 0, no Range header is sent and a 200 is expected. With offset 1000, the header
     * is "bytes=1000-".
     */
    private HttpResponse<InputStream> send(String url, long offset) throws IOException, InterruptedException {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofMinutes(30)).header("Accept", "application/octet-stream").header("User-Agent", "TalraRen-Launcher/0.6.2").GET();
        if (offset > 0) {
            request.header("Range", "bytes=" + offset + "-");
        }
        return httpClient.send(request.build(), HttpResponse.BodyHandlers.ofInputStream());
    }

    /**
     * The size is compared first, so a file of the wrong length is rejected without hashing it.
     */
    private static boolean canReuse(Path target, GameProfileManifest.ProfileFile file) throws IOException {
        if (!Files.isRegularFile(target)) {
            return false;
        }
        // Seed-only files are never overwritten once present
        return file.isSeedOnly()
                || Files.size(target) == file.size() && hashMatches(target, file.sha256());
    }

    /**
     * Compares lowercase hex, which is what HexFormat.of() produces. validateFile requires the
     * expected value in the same form.
     */
    private static boolean hashMatches(Path path, String expected) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException("SHA-256 \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u0435\u043d", error);
        }
        try (InputStream input = Files.newInputStream(path)) {
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while ((read = input.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        return HexFormat.of().formatHex(digest.digest()).equals(expected);
    }

    /**
     * Resolves a manifest path under the root. It rejects any path that normalizes outside the
     * root or to the root itself.
     */
    private static Path safeTarget(Path root, String relativePath) {
        Path target = root.resolve(relativePath).normalize();
        if (!target.startsWith(root) || target.equals(root)) {
            throw new LauncherApiException("\u0424\u0430\u0439\u043b\u043e\u0432\u044b\u0439 \u0438\u043d\u0434\u0435\u043a\u0441 \u043f\u044b\u0442\u0430\u0435\u0442\u0441\u044f \u0432\u044b\u0439\u0442\u0438 \u0438\u0437 \u043f\u0430\u043f\u043a\u0438 \u0438\u0433\u0440\u044b");
        }
        return target;
    }

    /**
     * Falls back to a plain replacing move on file systems that cannot move atomically. Readers
     * may then briefly see a partly replaced target.
     */
    private static void replaceAtomically(Path source, Path target) throws IOException {
        try {
            Files.move(source, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static DownloadProgress progress(int completedFiles, GameProfileManifest manifest, long completedBytes, String currentPath) {
        return new DownloadProgress(completedFiles, manifest.totalFiles(), completedBytes, manifest.totalBytes(), currentPath);
    }

    /**
     * Falls back to the exception class name, so the wrapped message is never empty.
     */
    private static String safeMessage(Exception error) {
        return error.getMessage() == null || error.getMessage().isBlank() ? error.getClass().getSimpleName() : error.getMessage();
    }
}
