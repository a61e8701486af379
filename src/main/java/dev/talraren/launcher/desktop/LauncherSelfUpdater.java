/*
 * Keeps the launcher on the newest signed release. installAvailable fetches a small manifest and
 * its detached Ed25519 signature, verifies them against the embedded public key, and downloads and
 * hashes the archive. It then unpacks the archive into a temporary staging folder, moves it into
 * versions/<version> under the updates folder, and records that version in current.txt. On a later
 * start, launchInstalledVersion reads current.txt and starts that image's executable only if the
 * recorded version is newer than the running one and the image passes validImage. validImage is
 * the shared gate before install, after extraction, before publishing and before launch, and all
 * requests use one HttpClient that never follows redirects.
 */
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
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Запускает уже установленную версию лаунчера и скачивает более новую подписанную версию. */
final class LauncherSelfUpdater {
  private static final Logger LOGGER = Logger.getLogger(LauncherSelfUpdater.class.getName());
  private static final URI MANIFEST = URI.create(
      "https://updates.example/downloads/talraren-launcher/app/stable.json");
  private static final String PUBLIC_KEY =
      "MCowBQYDK2VwAyEA4DQqMlAsLbdDH/xDM2s0KVcPC/BR7wnfPyPk8SWDtXw=";
  /**
   * Upper bound for the manifest's declared archive size, 160 MiB = 167,772,160 bytes; validate
   * rejects anything larger.
   */
  private static final long MAX_ARCHIVE = 160L * 1024 * 1024;
  /**
   * Limit on uncompressed bytes written by extract, summed over all entries rather than per file.
   */
  private static final long MAX_EXPANDED = 900L * 1024 * 1024;
  /**
   * Cap on distinct relative paths, directories included, accepted from one archive.
   */
  private static final int MAX_FILES = 20_000;
  /**
   * Prefix every archive entry must start with; extract strips it so the image lands directly in
   * the staging folder.
   */
  private static final String IMAGE_ROOT = "TalraRen Launcher/";
  private static final String EXE = "TalraRen Launcher.exe";
  private final LauncherPaths paths; private final HttpClient http; private final PublicKey key;

  LauncherSelfUpdater(LauncherPaths paths) {
    this.paths = paths;
    // Redirects are never followed, and getBytes and install also reject a response whose final
    // URI differs from the requested one.
    http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5))
        .followRedirects(HttpClient.Redirect.NEVER).build();
    try {
      // The key is parsed once per instance, so a malformed constant fails construction instead of
      // each verification.
      key = KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(
          Base64.getDecoder().decode(PUBLIC_KEY)));
    } catch (Exception error) {
      throw new IllegalStateException("Недействительный ключ обновления лаунчера", error);
    }
  }

  static boolean launchInstalledVersion(LauncherPaths paths) {
    return new LauncherSelfUpdater(paths).launchInstalledVersion();
  }

  /** Запускает только завершённую app-image с валидной ссылкой версии. */
  boolean launchInstalledVersion() {
    // While building() reports true, no installed version is launched and the caller keeps the
    // running one.
    if (LauncherEnvironment.building()) return false;
    try {
      Path marker = marker();
      if (!Files.isRegularFile(marker)) return false;
      String version = Files.readString(marker, StandardCharsets.UTF_8).trim();
      // Only a strictly newer version is launched: marker 1.4.0 while running 1.4.0 returns false.
      if (!validVersion(version) || compareVersions(version, LauncherVersion.current()) <= 0) {
        return false;
      }
      Path image = versionDirectory(version);
      Path exe = image.resolve(EXE);
      if (!validImage(image, version)) return false;
      // The process starts with the image folder as its working directory and is not waited for;
      // the caller decides what to do with the current process on true.
      new ProcessBuilder(exe.toString()).directory(image.toFile()).start();
      LOGGER.info("Переключено на установленный launcher " + version);
      return true;
    } catch (Exception error) {
      // Any failure becomes false, so the caller falls back to the running version.
      LOGGER.log(Level.WARNING, "Не удалось запустить установленное обновление", error);
      return false;
    }
  }

  /** Возвращает true только если подписанное более новое обновление было подготовлено. */
  boolean installAvailable(Consumer<String> progress) {
    try {
      // The manifest is capped at 4,096 bytes and the signature at 128; getBytes fails on larger
      // or near-empty bodies.
      byte[] manifestBytes = getBytes(MANIFEST, 4_096);
      byte[] signatureBytes = getBytes(URI.create(MANIFEST + ".sig"), 128);
      Signature verifier = Signature.getInstance("Ed25519");
      verifier.initVerify(key);
      // Verification covers the exact downloaded bytes before any JSON parsing, so Gson only sees
      // signed content.
      verifier.update(manifestBytes);
      if (!verifier.verify(signatureBytes)) {
        throw new IOException("Подпись обновления недействительна");
      }
      UpdateManifest release = new Gson().fromJson(
          new String(manifestBytes, StandardCharsets.UTF_8), UpdateManifest.class);
      validate(release);
      // A release that is not newer returns false without downloading or rewriting the marker.
      if (compareVersions(release.version, LauncherVersion.current()) <= 0) return false;
      Path destination = versionDirectory(release.version);
      // An already complete image for this version is reused, and only the marker is rewritten.
      if (!validImage(destination, release.version)) {
        progress.accept("Скачиваем обновление лаунчера " + release.version + "...");
        install(release, destination);
      }
      // The marker is written only after install has published the image, because install throws
      // on any failure before this point.
      writeMarker(release.version);
      return true;
    } catch (Exception error) {
      LOGGER.log(Level.WARNING, "Обновление лаунчера не установлено", error);
      // Unlike launchInstalledVersion, failures are rethrown, so false here means only that
      // nothing newer exists.
      throw new LauncherApiException("Автообновление временно недоступно", error);
    }
  }

  private void install(UpdateManifest release, Path destination) throws Exception {
    Path updates = updatesRoot();
    Files.createDirectories(updates); Files.createDirectories(destination.getParent());
    // The partial archive and staging folder are created inside the updates root, next to the
    // versions folder that publishImage atomically moves staging into.
    Path archive = Files.createTempFile(updates, "launcher-", ".zip.part");
    Path staging = Files.createTempDirectory(updates, "image-");
    try {
      URI uri = URI.create(release.url);
      HttpRequest request = HttpRequest.newBuilder(uri).timeout(Duration.ofMinutes(4))
          .GET().build();
      HttpResponse<InputStream> response = http.send(request,
          HttpResponse.BodyHandlers.ofInputStream());
      // validate already restricted the URL; requiring status 200 and the same final URI ensures
      // no other location served the bytes.
      if (response.statusCode() != 200 || !response.uri().equals(uri)) {
        response.body().close();
        throw new IOException("Архив обновления недоступен");
      }
      MessageDigest digest = MessageDigest.getInstance("SHA-256"); long size = 0;
      try (InputStream input = response.body(); OutputStream output = Files.newOutputStream(archive)) {
        byte[] buffer = new byte[128 * 1024]; int count;
        while ((count = input.read(buffer)) != -1) {
          size += count;
          // The size is checked per chunk, so an oversized body stops as soon as it passes
          // release.size instead of filling the disk.
          if (size > release.size) throw new IOException("Архив превышает объявленный размер");
          digest.update(buffer, 0, count);
          output.write(buffer, 0, count);
        }
      }
      // A short body fails here as well: both the exact length and the lower-case hex digest must
      // match the signed manifest.
      if (size != release.size
          || !HexFormat.of().formatHex(digest.digest()).equals(release.sha256)) {
        throw new IOException("Размер или SHA-256 архива не совпал");
      }
      extract(archive, staging);
      if (!validImage(staging, release.version)) throw new IOException("App-image неполный");
      publishImage(staging, destination, release.version);
    } finally {
      Files.deleteIfExists(archive);
      if (Files.exists(staging)) deleteTree(staging);
    }
  }

  /**
   * Unpacks entry by entry and rejects anything that could land outside staging, repeat a path, or
   * exceed MAX_FILES or MAX_EXPANDED. The first bad entry aborts with IOException, leaving already
   * written files for the caller to delete.
   */
  static void extract(Path archive, Path staging) throws IOException {
    Set<String> names = new HashSet<>(); long expanded = 0;
    try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(archive))) {
      ZipEntry entry;
      while ((entry = zip.getNextEntry()) != null) {
        String name = entry.getName();
        // Every entry must sit under IMAGE_ROOT, which is then stripped from the name.
        // Backslashes and double slashes are rejected before resolving, so Windows separators or
        // empty segments cannot hide "..".
        if (!name.startsWith(IMAGE_ROOT) || name.contains("\\") || name.contains("//")) {
          throw new IOException("Недопустимый путь в архиве");
        }
        String relative = name.substring(IMAGE_ROOT.length());
        // The trailing slash of a directory entry is dropped: "TalraRen Launcher/app/" becomes
        // "app".
        if (entry.isDirectory() && relative.endsWith("/")) {
          relative = relative.substring(0, relative.length() - 1);
        }
        // The root entry itself, "TalraRen Launcher/", becomes empty and is skipped.
        if (relative.isEmpty()) continue;
        // Limit -1 keeps trailing empty segments, so a file entry ending in a slash fails here.
        for (String segment : relative.split("/", -1)) {
          if (segment.isEmpty() || segment.equals(".") || segment.equals("..")) {
            throw new IOException("Недопустимый сегмент пути в архиве");
          }
        }
        Path target = staging.resolve(relative).normalize();
        // normalize plus startsWith is a second guard after the segment filter; names.add also
        // rejects the same path appearing twice, such as a file and then a directory both named
        // app.
        if (!target.startsWith(staging) || !names.add(relative)) {
          throw new IOException("Повтор или выход за пределы папки в архиве");
        }
        if (names.size() > MAX_FILES) throw new IOException("Слишком много файлов в архиве");
        if (entry.isDirectory()) { Files.createDirectories(target); continue; }
        Files.createDirectories(target.getParent());
        try (OutputStream output = Files.newOutputStream(target)) {
          byte[] buffer = new byte[128 * 1024]; int count;
          // Reads stop at the end of the current entry, while expanded keeps growing across
          // entries.
          while ((count = zip.read(buffer)) != -1) {
            expanded += count;
            if (expanded > MAX_EXPANDED) throw new IOException("Распакованный архив слишком велик");
            output.write(buffer, 0, count);
          }
        }
      }
    }
  }

  /**
   * Treats an image as complete when all four required files are non-empty, the config names this
   * exact version, every app.classpath entry is a plain jar present under app, and one of them is
   * the version's main jar containing the launcher class. Any I/O or runtime error yields false.
   */
  static boolean validImage(Path image, String version) {
    try {
      Path config = image.resolve("app/TalraRen Launcher.cfg");
      for (String required : new String[]{
          EXE, "runtime/lib/modules", "runtime/bin/server/jvm.dll", "app/TalraRen Launcher.cfg"}) {
        Path path = image.resolve(required);
        if (!Files.isRegularFile(path) || Files.size(path) == 0) return false;
      }
      List<String> lines = Files.readAllLines(config);
      if (lines.stream().noneMatch(candidate -> candidate.trim().equals(
          "java-options=-Djpackage.app-version=" + version))) return false;
      boolean main = false;
      for (String line : lines) {
        line = line.trim();
        if (!line.startsWith("app.classpath=")) continue;
        String path = line.substring("app.classpath=".length()).replace('\\', '/');
        if (!path.startsWith("$APPDIR/")) return false;
        String name = path.substring("$APPDIR/".length());
        // Only a bare file name is accepted, so a classpath entry cannot point into a subfolder or
        // outside app.
        if (!name.matches("[A-Za-z0-9_.-]+\\.jar")) return false;
        Path jar = image.resolve("app").resolve(name);
        if (!Files.isRegularFile(jar)) return false;
        try (JarFile archive = new JarFile(jar.toFile())) {
          // Version 1.5.2 expects talraren-launcher-1.5.2-SNAPSHOT.jar; other jars are only
          // opened, which still fails on an unreadable archive.
          if (name.equals("talraren-launcher-" + version + "-SNAPSHOT.jar")) {
            // Основной jar версии обязан содержать главный класс лаунчера.
            if (archive.getJarEntry("dev/talraren/launcher/desktop/TalraRenLauncher.class") == null) {
              return false;
            }
            main = true;
          }
        }
      }
      // If the main jar is not listed, the image is rejected even when every other check passed.
      return main;
    } catch (IOException | RuntimeException error) {
      return false;
    }
  }

  /**
   * Swaps staging into destination by atomic moves. For destination updates/versions/1.5.2, an
   * existing folder is first moved to updates/repair-backups/1.5.2-<uuid>.
   */
  static void publishImage(Path staging, Path destination, String version) throws IOException {
    if (!validVersion(version) || !destination.getFileName().toString().equals(version)
        || !validImage(staging, version)) throw new IOException("Неполное обновление");
    if (Files.isSymbolicLink(destination)) {
      throw new IOException("Целевая папка является ссылкой");
    }
    // An already valid destination is kept, and staging is left for the caller to delete.
    if (validImage(destination, version)) return;
    Path backup = null;
    if (Files.exists(destination)) {
      Path backups = destination.getParent().getParent().resolve("repair-backups");
      Files.createDirectories(backups);
      backup = backups.resolve(version + "-" + UUID.randomUUID());
      // An incomplete existing folder is moved aside rather than deleted, so it can be restored if
      // the next move fails.
      Files.move(destination, backup, StandardCopyOption.ATOMIC_MOVE);
    }
    try {
      Files.move(staging, destination, StandardCopyOption.ATOMIC_MOVE);
    } catch (IOException failed) {
      // The backup is restored only when the failed move left destination absent; a restore error
      // is attached as suppressed.
      if (backup != null && !Files.exists(destination)) {
        try {
          Files.move(backup, destination, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException recovery) {
          failed.addSuppressed(recovery);
        }
      }
      throw failed;
    }
  }

  private void writeMarker(String version) throws IOException {
    Files.createDirectories(updatesRoot());
    // The temporary file sits in the same folder as current.txt so the move can be atomic;
    // REPLACE_EXISTING overwrites the previous marker.
    Path temporary = Files.createTempFile(updatesRoot(), "current-", ".tmp");
    try {
      Files.writeString(temporary, version + "\n", StandardCharsets.UTF_8);
      Files.move(temporary, marker(), StandardCopyOption.REPLACE_EXISTING,
          StandardCopyOption.ATOMIC_MOVE);
    } finally {
      // After a successful move the temporary file is gone, so this only cleans up after a
      // failure.
      Files.deleteIfExists(temporary);
    }
  }

  private byte[] getBytes(URI uri, int limit) throws IOException, InterruptedException {
    HttpRequest request = HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(10))
        .GET().build();
    HttpResponse<InputStream> response = http.send(request,
        HttpResponse.BodyHandlers.ofInputStream());
    if (response.statusCode() != 200 || !response.uri().equals(uri)) {
      response.body().close();
      throw new IOException("Сервер обновлений вернул HTTP " + response.statusCode());
    }
    try (InputStream input = response.body()) {
      // Reading limit + 1 bytes detects an overlong body without buffering all of it: for the
      // manifest, 4,097 bytes read means too large.
      byte[] bytes = input.readNBytes(limit + 1);
      if (bytes.length < 2 || bytes.length > limit) {
        throw new IOException("Размер метаданных недопустим");
      }
      return bytes;
    }
  }

  /**
   * Accepts only schema 1 on the stable channel with Ed25519, a valid version, a size from 1 to
   * MAX_ARCHIVE, and a 64-character lower-case hex SHA-256.
   */
  private static void validate(UpdateManifest release) throws IOException {
    if (release == null || release.schemaVersion != 1 || !"stable".equals(release.channel)
        || !"Ed25519".equals(release.signatureAlgorithm) || !validVersion(release.version)
        || release.size < 1 || release.size > MAX_ARCHIVE || release.sha256 == null
        || !release.sha256.matches("[0-9a-f]{64}")) {
      throw new IOException("Некорректный манифест обновления");
    }
    URI uri;
    try { uri = URI.create(release.url); }
    catch (Exception error) { throw new IOException("Некорректный адрес архива", error); }
    // The archive URL must use HTTPS on the fixed update host with the default port and no
    // credentials, query or fragment, and its path is built from the version: 2.0.1 gives
    // /downloads/TalraRen-Launcher-Windows-x64-2.0.1.zip.
    if (!"https".equals(uri.getScheme()) || !"updates.example".equals(uri.getHost())
        || uri.getPort() != -1 || uri.getUserInfo() != null || uri.getQuery() != null
        || uri.getFragment() != null
        || !uri.getPath().equals("/downloads/TalraRen-Launcher-Windows-x64-"
            + release.version + ".zip")) {
      throw new IOException("Недоверенный адрес архива");
    }
  }

  /**
   * Compares part by part numerically, so 1.10.0 is greater than 1.9.9; an invalid side returns
   * -1, which every caller treats as not newer.
   */
  static int compareVersions(String left, String right) {
    if (!validVersion(left) || !validVersion(right)) return -1;
    String[] leftParts = left.split("\\.");
    String[] rightParts = right.split("\\.");
    for (int i = 0; i < 3; i++) {
      int difference = Integer.compare(Integer.parseInt(leftParts[i]),
          Integer.parseInt(rightParts[i]));
      if (difference != 0) return difference;
    }
    return 0;
  }

  /**
   * Three dot-separated parts of at most five digits with no leading zeros, so Integer.parseInt
   * cannot overflow; 1.02.3 and 1.2 are rejected.
   */
  private static boolean validVersion(String version) {
    return version != null
        && version.matches("(?:0|[1-9][0-9]{0,4})\\.(?:0|[1-9][0-9]{0,4})\\.(?:0|[1-9][0-9]{0,4})");
  }

  private Path updatesRoot() { return paths.dataDirectory().resolve("updates"); }
  private Path marker() { return updatesRoot().resolve("current.txt"); }
  private Path versionDirectory(String version) {
    return updatesRoot().resolve("versions").resolve(version);
  }

  private static void deleteTree(Path root) throws IOException {
    try (Stream<Path> paths = Files.walk(root)) {
      // Reverse order puts children before their parents, so each directory is already empty when
      // deleted.
      for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) Files.delete(path);
    }
  }

  /**
   * Gson fills these fields by matching JSON keys; a missing key stays null or 0, which validate
   * then rejects.
   */
  private static final class UpdateManifest {
    int schemaVersion; String channel; String version; String signatureAlgorithm;
    String url; long size; String sha256;
  }
}
