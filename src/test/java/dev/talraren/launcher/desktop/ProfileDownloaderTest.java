/*
 * Exercises ProfileDownloader against a loopback TestSupport.Http server. Each test builds a
 * manifest whose file URLs point at that server, downloads into a temporary game folder, and then
 * checks the returned DownloadResult, the files on disk, the progress events and the number of
 * recorded requests. The server helper serves minecraft.jar either whole or from a Range offset,
 * and it serves a fixed options file. The request count therefore shows whether a file was
 * fetched, resumed, restarted or reused.
 */
package dev.talraren.launcher.desktop;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProfileDownloaderTest {
    /**
     * These are the expected contents: their lengths and SHA-256 go into the manifest entries, so
     * any served body that differs from them fails verification.
     */
    private static final byte[] CLIENT = "client bytes of the game".getBytes(StandardCharsets.UTF_8);
    private static final byte[] OPTIONS = "renderDistance:12".getBytes(StandardCharsets.UTF_8);

    @TempDir
    Path game;

    /**
     * Every field except the file list is fixed to values the downloader accepts, so each test
     * only has to state its files.
     */
    private static GameProfileManifest manifest(TestSupport.Http server, GameProfileManifest.ProfileFile... files) {
        return new GameProfileManifest(3, "p", null, null, null, null, "26.2", "0.17.2", 25, 0,
                "game-portal.example", 25565, "Ed25519", List.of(files));
    }

    /**
     * Points the entry at /files/<path> on the test server and records the length and hex SHA-256
     * of the given bytes, which can differ from what the server actually sends, as in the
     * hash-mismatch test.
     */
    private static GameProfileManifest.ProfileFile file(TestSupport.Http server, String path, byte[] bytes,
                                                        String policy) throws Exception {
        return new GameProfileManifest.ProfileFile(path, server.uri("/files/" + path).toString(), bytes.length,
                TestSupport.sha256(bytes), policy);
    }

    /** Serves the client, resuming "Range: bytes=N-" with the given Content-Range (or the right one). */
    private static TestSupport.Http server(byte[] served, String contentRange) throws Exception {
        TestSupport.Http server = new TestSupport.Http();
        server.on("/files/minecraft.jar", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            if (range == null) {
                TestSupport.send(exchange, 200, served);
                return;
            }
            // Only the open-ended form "bytes=N-" is parsed: the prefix and the trailing dash are
            // cut off, so "bytes=10-" gives offset 10.
            int offset = Integer.parseInt(range.substring("bytes=".length(), range.length() - 1));
            // With contentRange null the header agrees with the body: offset 10 of the 24-byte
            // client gives "bytes 10-23/24". A fixed value lets a test send a header that
            // contradicts the request.
            exchange.getResponseHeaders().set("Content-Range", contentRange != null ? contentRange
                    : "bytes " + offset + "-" + (served.length - 1) + "/" + served.length);
            TestSupport.send(exchange, 206, Arrays.copyOfRange(served, offset, served.length));
        });
        server.reply("/files/config/options.txt", 200, "renderDistance:12");
        return server;
    }

    @Test
    void freshFilesAreDownloadedAndMatchingOrSeedFilesAreReused() throws Exception {
        try (TestSupport.Http server = server(CLIENT, null)) {
            GameProfileManifest manifest = manifest(server, file(server, "minecraft.jar", CLIENT, "VERIFY"),
                    file(server, "config/options.txt", OPTIONS, "SEED"));
            List<DownloadProgress> progress = new ArrayList<>();
            // On the first run both files are fetched, so the result is two downloaded, none
            // reused, and a byte total of 24 + 17 = 41.
            DownloadResult first = new ProfileDownloader().download(manifest, game, progress::add);
            assertEquals(new DownloadResult(2, 0, CLIENT.length + OPTIONS.length), first);
            assertArrayEquals(CLIENT, Files.readAllBytes(game.resolve("minecraft.jar")));
            DownloadProgress last = progress.get(progress.size() - 1);
            assertEquals(DownloadProgress.Stage.COMPLETE, last.stage());
            assertEquals(100, last.percentage());
            assertEquals(DownloadProgress.Stage.CHECKING, progress.get(0).stage());

            // A SEED file edited locally is kept: the second run counts it as reused and sends no
            // request, so the local value 32 survives.
            Files.writeString(game.resolve("config/options.txt"), "renderDistance:32");
            int requests = server.requests.size();
            DownloadResult second = new ProfileDownloader().download(manifest, game, ignored -> {
            });
            assertEquals(0, second.downloadedFiles());
            assertEquals(2, second.reusedFiles());
            assertEquals(requests, server.requests.size());
            assertEquals("renderDistance:32", Files.readString(game.resolve("config/options.txt")));

            // A VERIFY file whose content no longer matches its hash is fetched again, and the
            // third run restores the served bytes.
            Files.writeString(game.resolve("minecraft.jar"), "changed by hand");
            new ProfileDownloader().download(manifest, game, ignored -> {
            });
            assertArrayEquals(CLIENT, Files.readAllBytes(game.resolve("minecraft.jar")));
        }
    }

    @Test
    void aPartialFileResumesWithRangeAndAWrongContentRangeStartsOver() throws Exception {
        // Runs twice. With null the server answers the Range with a matching Content-Range, so the
        // 10-byte part file is resumed in one request. "bytes 0-99/100" contradicts the requested
        // offset 10 and the total of 24, so the partial data must be thrown away and the whole
        // file fetched again, which makes two requests.
        for (String contentRange : new String[] {null, "bytes 0-99/100"}) {
            // Each pass gets its own folder, so the jar finished in the first pass cannot be
            // reused in the second.
            Path folder = Files.createTempDirectory(game, "resume");
            Files.write(folder.resolve("minecraft.jar.talraren.part"), Arrays.copyOf(CLIENT, 10));
            try (TestSupport.Http server = server(CLIENT, contentRange)) {
                new ProfileDownloader().download(manifest(server, file(server, "minecraft.jar", CLIENT, "VERIFY")),
                        folder, ignored -> {
                        });
                assertArrayEquals(CLIENT, Files.readAllBytes(folder.resolve("minecraft.jar")));
                assertFalse(Files.exists(folder.resolve("minecraft.jar.talraren.part")));
                assertEquals(contentRange == null ? 1 : 2, server.requests.size());
            }
        }
    }

    @Test
    void aHashMismatchRemovesThePartialAndAPathOutsideTheGameIsRefused() throws Exception {
        // Flipping the low bit of the first byte keeps the length but changes the hash, so only
        // the SHA-256 check can catch it.
        byte[] corrupt = CLIENT.clone();
        corrupt[0] ^= 1;
        try (TestSupport.Http server = server(corrupt, null)) {
            GameProfileManifest manifest = manifest(server, file(server, "minecraft.jar", CLIENT, "VERIFY"));
            LauncherApiException error = assertThrows(LauncherApiException.class,
                    () -> new ProfileDownloader().download(manifest, game, ignored -> {
                    }));
            assertTrue(error.getMessage().contains("SHA-256"), error.getMessage());
            assertFalse(Files.exists(game.resolve("minecraft.jar")));
            // After a mismatch neither the target file nor the part file is left behind.
            assertFalse(Files.exists(game.resolve("minecraft.jar.talraren.part")));

            // "../outside.jar" resolved against game/Game lands at game/outside.jar, which is
            // still inside the TempDir, so the assertion below can confirm that nothing was
            // written there.
            GameProfileManifest escaping = manifest(server, file(server, "../outside.jar", CLIENT, "VERIFY"));
            assertThrows(LauncherApiException.class, () -> new ProfileDownloader().download(escaping,
                    game.resolve("Game"), ignored -> {
                    }));
            assertFalse(Files.exists(game.resolve("outside.jar")));
        }
    }
}
