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
import java.util.ArrayList;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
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
  private static final int DOWNLOAD_THREADS = 4;

  /**
   * NORMAL redirects are followed, except from HTTPS to HTTP.
   */
  private final HttpClient httpClient =
      HttpClient.newBuilder()
          .connectTimeout(Duration.ofSeconds(15))
          .followRedirects(HttpClient.Redirect.NORMAL)
          .build();

  /**
   * Synchronized so only one download runs per instance at a time; concurrent calls would write
   * the same target and ".talraren.part" files.
   */
  synchronized DownloadResult download(
      GameProfileManifest manifest,
      Path gameDirectory,
      Consumer<DownloadProgress> progressConsumer) {

    // All manifest paths are resolved against this absolute, normalized root, so safeTarget's
    // startsWith check compares like with like.
    Path root = gameDirectory.toAbsolutePath().normalize();
    try {
      Files.createDirectories(root);
      long totalBytes = manifest.totalBytes();
      // During checking, the tracker counts each verified file as one "byte"; startDownloads later
      // swaps in real byte totals.
      Tracker tracker = new Tracker(manifest.totalFiles(), progressConsumer);
      List<GameProfileManifest.ProfileFile> pending = new ArrayList<>();
      Set<Path> targets = new HashSet<>();
      int reusableFiles = 0;
      long pendingBytes = 0;
      tracker.emit(true);
      for (GameProfileManifest.ProfileFile file : manifest.files()) {
        checkInterrupted();
        // Throws before any network access if the manifest path would land outside the
        // root.
        Path target = safeTarget(root, file.path());
        // Paths are compared after normalization, so "a/../b" and "b" collide; two tasks on one
        // target would share a single partial file.
        if (!targets.add(target)) {
          throw new IOException("повторный путь в индексе");
        }
        // This hashes every existing non-seed file, so the checking pass reads the whole installed
        // profile.
        if (canReuse(target, file)) {
          reusableFiles++;
        } else {
          pending.add(file);
          // An overflowing sum throws ArithmeticException, which is reported like an IOException
          // below.
          pendingBytes = Math.addExact(pendingBytes, file.size());
        }
        tracker.checked();
      }
      tracker.startDownloads(pending.size(), pendingBytes);
      if (!pending.isEmpty()) {
        Set<InputStream> active = ConcurrentHashMap.newKeySet();
        List<Future<Void>> futures = new ArrayList<>();
        try (ExecutorService executor =
            Executors.newFixedThreadPool(DOWNLOAD_THREADS)) {
          ExecutorCompletionService<Void> completion =
              new ExecutorCompletionService<>(executor);
          try {
            for (GameProfileManifest.ProfileFile file : pending) {
              futures.add(
                  completion.submit(() -> {
                    downloadFile(
                        file, safeTarget(root, file.path()), tracker, active);
                    tracker.finishedFile();
                    return null;
                  }));
            }
            // Waits for exactly as many results as were submitted; the first failure is rethrown
            // and the finally block stops the rest.
            for (int index = 0; index < pending.size(); index++) {
              try {
                completion.take().get();
              } catch (ExecutionException error) {
                // IOException and InterruptedException are unwrapped so the outer handlers give
                // the same message as a single-threaded failure.
                if (error.getCause() instanceof IOException io) {
                  throw io;
                }
                if (error.getCause() instanceof InterruptedException interrupted) {
                  throw interrupted;
                }
                throw new IOException(
                    "ошибка загрузки", error.getCause());
              }
            }
          } finally {
            // cancel(true) only sets the interrupt flag, and a thread blocked in a network read
            // may not notice it.
            for (Future<Void> future : futures) {
              future.cancel(true);
            }
            // Closing the registered response streams unblocks those reads; without it, closing
            // the executor could wait for a stalled download.
            for (InputStream stream : active) {
              try {
                stream.close();
              } catch (IOException ignored) {
              }
            }
            executor.shutdownNow();
          }
        }
      }
      tracker.complete();
      return new DownloadResult(pending.size(), reusableFiles, totalBytes);
    } catch (InterruptedException error) {
      // The interrupt flag is restored before wrapping, so callers can still see the
      // cancellation.
      Thread.currentThread().interrupt();
      throw new LauncherApiException("Загрузка сборки была прервана", error);
    } catch (IOException | ArithmeticException error) {
      throw new LauncherApiException(
          "Не удалось загрузить сборку: " + safeMessage(error), error);
    }
  }

  /**
   * Downloads into a sibling .part file and moves it over the target only after its size and
   * SHA-256 both match. A short transfer leaves the .part in place, so the next run can resume
   * it with a Range request.
   */
  private void downloadFile(
      GameProfileManifest.ProfileFile file,
      Path target,
      Tracker tracker,
      Set<InputStream> active)
      throws IOException, InterruptedException {
    checkInterrupted();
    Files.createDirectories(target.getParent());
    // The partial file persists across runs, so a later call can resume from its current length.
    Path partial = target.resolveSibling(target.getFileName() + ".talraren.part");
    long existingBytes = Files.exists(partial) ? Files.size(partial) : 0L;
    // A partial file longer than the manifest size cannot be a valid prefix, so it is discarded.
    if (existingBytes > file.size()) {
      Files.delete(partial);
      existingBytes = 0L;
    }

    // A full-length partial from an earlier run is verified and moved into place without any
    // network request.
    if (Files.exists(partial) && existingBytes == file.size()) {
      if (hashMatches(partial, file.sha256())) {
        checkInterrupted();
        replaceAtomically(partial, target);
        // Its bytes count as completed but not as network bytes.
        tracker.advance(existingBytes, 0L);
        return;
      }
      Files.delete(partial);
      existingBytes = 0L;
    }

    long offset = existingBytes;

    HttpResponse<InputStream> response = send(file.url(), offset);
    // A 200 reply to a Range request carries the whole file, so it is written from zero with
    // truncation.
    // Data is appended only when the server confirms the range with 206. Any other status is
    // treated as a full body or an error.
    boolean resumed = offset > 0 && response.statusCode() == 206;
    // For offset 100 and size 1000 this is "bytes 100-999/1000"; any other range restarts with a
    // full request.
    String expectedRange = "bytes " + offset + "-" + (file.size() - 1) + "/" + file.size();
    if (resumed
        && !response
            .headers()
            .firstValue("Content-Range")
            .orElse("")
            .equals(expectedRange)) {
      response.body().close();
      response = send(file.url(), 0L);
      resumed = false;
    }
    if (!resumed) {
      // Server ignored the range request: start the file over
      offset = 0L;
    }
    // 206 is accepted only for a resumed request; a plain request must return 200.
    if (response.statusCode() != 200
        && (!resumed || response.statusCode() != 206)) {
      response.body().close();
      throw new IOException(
          "сервер вернул HTTP " + response.statusCode() + " для " + file.path());
    }

    // Appending continues the existing partial file. Truncation clears stale bytes when
    // starting over.
    StandardOpenOption[] options =
        resumed
            ? new StandardOpenOption[] {
              StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.APPEND
            }
            : new StandardOpenOption[] {
              StandardOpenOption.CREATE,
              StandardOpenOption.WRITE,
              StandardOpenOption.TRUNCATE_EXISTING
            };

    // Starts at the resumed offset, so the size checks and progress cover the whole file.
    long currentFileBytes = offset;
    // Already-present bytes count toward completion but not toward network traffic.
    tracker.advance(offset, 0L);
    // Registered so the coordinating thread can close the stream to stop a blocked read.
    active.add(response.body());
    try (InputStream input = response.body();
        OutputStream output = Files.newOutputStream(partial, options)) {
      checkInterrupted();
      byte[] buffer = new byte[BUFFER_SIZE];
      int read;

      while ((read = input.read(buffer)) != -1) {
        checkInterrupted();
        output.write(buffer, 0, read);
        currentFileBytes += read;
        // Stops a server that sends more than the manifest size before more is written.
        if (currentFileBytes > file.size()) {
          throw new IOException("размер файла превышает индекс: " + file.path());
        }
        tracker.advance(read, read);
      }
    } finally {
      active.remove(response.body());
    }

    // A short body keeps the partial file so the next attempt can resume from it.
    if (currentFileBytes != file.size()) {
      throw new IOException("неполный файл " + file.path());
    }
    // On a hash mismatch the partial file is deleted, because resuming from bad bytes would fail
    // again.
    if (!hashMatches(partial, file.sha256())) {
      Files.deleteIfExists(partial);
      throw new IOException("не совпал SHA-256 файла " + file.path());
    }

    checkInterrupted();
    replaceAtomically(partial, target);
  }

  /**
   * With offset 0, no Range header is sent and a 200 is expected. With offset 1000, the header
   * is "bytes=1000-".
   */
  private HttpResponse<InputStream> send(String url, long offset)
      throws IOException, InterruptedException {
    HttpRequest.Builder request =
        HttpRequest.newBuilder(URI.create(url))
            .timeout(Duration.ofMinutes(30))
            .header("Accept", "application/octet-stream")
            .header("User-Agent", "TalraRen-Launcher")
            .GET();
    if (offset > 0) {
      request.header("Range", "bytes=" + offset + "-");
    }
    return httpClient.send(
        request.build(), HttpResponse.BodyHandlers.ofInputStream());
  }

  /**
   * The size is compared first, so a file of the wrong length is rejected without hashing it.
   */
  private static boolean canReuse(Path target, GameProfileManifest.ProfileFile file)
      throws IOException {
    if (!Files.isRegularFile(target)) {
      return false;
    }
    // Seed-only files are reused whenever they exist, even if their content changed.
    if (file.isSeedOnly()) {
      return true;
    }
    return Files.size(target) == file.size()
        && hashMatches(target, file.sha256());
  }

  private static boolean hashMatches(Path path, String expected)
      throws IOException {
    MessageDigest digest;
    try {
      digest = MessageDigest.getInstance("SHA-256");
    } catch (NoSuchAlgorithmException error) {
      throw new IllegalStateException("SHA-256 недоступен", error);
    }
    try (InputStream input = Files.newInputStream(path)) {
      byte[] buffer = new byte[BUFFER_SIZE];
      int read;
      while ((read = input.read(buffer)) != -1) {
        // The interrupt surfaces as IOException because this method declares only IOException.
        if (Thread.currentThread().isInterrupted()) {
          throw new IOException("проверка прервана");
        }
        digest.update(buffer, 0, read);
      }
    }
    // HexFormat.of() produces lowercase hex, so the manifest hash must be lowercase to match.
    return HexFormat.of().formatHex(digest.digest()).equals(expected);
  }

  private static Path safeTarget(Path root, String relativePath) {
    Path target = root.resolve(relativePath).normalize();
    // Rejects paths that escape the root, absolute paths outside it, and the root itself.
    if (!target.startsWith(root) || target.equals(root)) {
      throw new LauncherApiException("Файловый индекс пытается выйти из папки игры");
    }
    return target;
  }

  /**
   * Falls back to a plain replacing move on file systems that cannot move atomically. Readers
   * may then briefly see a partly replaced target.
   */
  private static void replaceAtomically(
      Path source, Path target) throws IOException {
    try {
      Files.move(
          source,
          target,
          StandardCopyOption.ATOMIC_MOVE,
          StandardCopyOption.REPLACE_EXISTING);
    } catch (AtomicMoveNotSupportedException ignored) {
      // Falls back to a non-atomic replace when the file system cannot move atomically.
      Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
    }
  }

  private static void checkInterrupted() throws InterruptedException {
    if (Thread.currentThread().isInterrupted()) {
      throw new InterruptedException();
    }
  }

  private static final class Tracker {
    private final Consumer<DownloadProgress> consumer;
    /**
     * Distinguishes progress events of separate download runs.
     */
    private final long operationId = System.nanoTime();
    private DownloadProgress.Stage stage = DownloadProgress.Stage.CHECKING;
    private int totalFiles;
    private long totalBytes;
    private int completedFiles;
    private long completedBytes;
    private long networkBytes;
    private long lastEmission;

    Tracker(int totalFiles, Consumer<DownloadProgress> consumer) {
      this.totalFiles = totalFiles;
      // In the checking stage totalBytes equals the file count; see checked().
      this.totalBytes = totalFiles;
      this.consumer = consumer;
    }

    synchronized void checked() {
      completedFiles++;
      completedBytes++;
      emit(false);
    }

    synchronized void startDownloads(
        int files, long bytes) {
      stage = DownloadProgress.Stage.DOWNLOADING;
      totalFiles = files;
      totalBytes = bytes;
      completedFiles = 0;
      completedBytes = 0L;
      emit(true);
    }

    synchronized void advance(
        long completedDelta, long networkDelta) {
      completedBytes += completedDelta;
      networkBytes += networkDelta;
      emit(false);
    }

    synchronized void finishedFile() {
      completedFiles++;
      emit(false);
    }

    synchronized void complete() {
      stage = DownloadProgress.Stage.COMPLETE;
      emit(true);
    }

    synchronized void emit(boolean force) {
      long now = System.nanoTime();
      // Unforced updates are throttled to one per 150 ms; stage changes are always forced.
      if (!force && now - lastEmission < PROGRESS_INTERVAL_NANOS) {
        return;
      }
      lastEmission = now;
      consumer.accept(
          new DownloadProgress(
              completedFiles,
              totalFiles,
              completedBytes,
              totalBytes,
              "",
              stage,
              networkBytes,
              operationId));
    }
  }

  private static String safeMessage(Exception error) {
    // Falls back to the exception class name when there is no usable message.
    return error.getMessage() == null || error.getMessage().isBlank()
        ? error.getClass().getSimpleName()
        : error.getMessage();
  }
}
