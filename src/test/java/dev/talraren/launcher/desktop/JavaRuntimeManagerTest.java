/*
 * Tests how the Java runtime manager finds an existing Java 25 executable or installs one. The
 * first test resolves the running JVM through the javaExecutable system property, using a checker
 * that accepts just that path. It then shows that resolve throws when no path is acceptable and no
 * package is given. The install helper fakes a Windows x64 host, serves an archive from a local
 * test server and describes the expected size and SHA-256 in a RuntimePackage. The second test
 * uses it with oversized, altered and path-escaping archives, checks each failure message, then
 * checks where a good archive lands.
 */
package dev.talraren.launcher.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JavaRuntimeManagerTest {
    @TempDir
    Path home;

    @Test
    void anExistingJava25IsFoundThroughTheSetting() {
        Path java = Path.of(System.getProperty("java.home"), "bin", "java");
        // isJava25 is compared with the running JVM's feature version, so the assertion holds on
        // whichever JDK runs the tests.
        assertEquals(Runtime.version().feature() == 25, JavaRuntimeManager.isJava25(java));
        // System properties are process-wide, so the finally block clears this one to keep later
        // resolves from being steered to this path.
        System.setProperty("talraren.javaExecutable", java.toString());
        try {
            // The third argument decides which paths count as usable; java::equals accepts only
            // the path in the property, so the result must come from the setting, and the null
            // package means nothing is configured to download.
            JavaRuntimeManager manager = new JavaRuntimeManager(HttpClient.newHttpClient(), null, java::equals);
            assertEquals(java, manager.resolve(LauncherPaths.createAt(home), progress -> {
            }));
        } finally {
            System.clearProperty("talraren.javaExecutable");
        }
        // Installing is for Windows x64 only.
        JavaRuntimeManager none = new JavaRuntimeManager(HttpClient.newHttpClient(), null, path -> false);
        // With a checker that rejects every path and no package, resolve has nothing to return and
        // must throw LauncherApiException.
        assertThrows(LauncherApiException.class, () -> none.resolve(LauncherPaths.createAt(home), progress -> {
        }));
    }

    /** Installs the archive served from a test server, as on Windows x64; returns the failure, if any. */
    private LauncherApiException install(byte[] served, byte[] expected) throws Exception {
        // The real values are saved so the finally block can restore them; keeping the fake
        // Windows values would affect other tests in the same JVM.
        String os = System.getProperty("os.name");
        String arch = System.getProperty("os.arch");
        System.setProperty("os.name", "Windows 11");
        System.setProperty("os.arch", "amd64");
        try (TestSupport.Http server = new TestSupport.Http()) {
            server.on("/jre.zip", exchange -> TestSupport.send(exchange, 200, served));
            // The package declares the size and hash of expected, not of served, so a caller can
            // serve other bytes to trip the checks; the checker accepts only an existing regular
            // file named java.exe.
            JavaRuntimeManager manager = new JavaRuntimeManager(HttpClient.newHttpClient(),
                    new JavaRuntimeManager.RuntimePackage(server.uri("/jre.zip"), "jre.zip", expected.length,
                            TestSupport.sha256(expected)),
                    path -> path.getFileName().toString().equals("java.exe") && Files.isRegularFile(path));
            List<JavaRuntimeProgress> progress = new ArrayList<>();
            manager.resolve(LauncherPaths.createAt(home), progress::add);
            // On success the last progress event must be the INSTALLING stage, and null is
            // returned to mean no failure.
            assertEquals(JavaRuntimeProgress.Stage.INSTALLING, progress.get(progress.size() - 1).stage());
            return null;
        } catch (LauncherApiException error) {
            return error;
        } finally {
            System.setProperty("os.name", os);
            System.setProperty("os.arch", arch);
        }
    }

    /**
     * Builds a zip-format archive with one three-byte entry at the given name, reusing the jar
     * helper from GameLaunchTest.
     */
    private static byte[] archive(String name) throws Exception {
        return GameLaunchTest.jar(Map.of(name, new byte[] {1, 2, 3}));
    }

    @Test
    void theInstallerChecksSizeHashAndArchivePaths() throws Exception {
        byte[] good = archive("jdk-25/bin/java.exe");
        // A zero-filled array one byte longer than the declared length, so the download exceeds
        // the expected size.
        byte[] longer = new byte[good.length + 1];
        LauncherApiException tooLong = install(longer, good);
        assertTrue(tooLong.getMessage().endsWith("размер Java превышает ожидаемый"), tooLong.getMessage());

        byte[] other = good.clone();
        // Flipping the low bit of the last byte keeps the length equal but changes the SHA-256, so
        // only the hash can mismatch.
        other[other.length - 1] ^= 1;
        LauncherApiException hash = install(other, good);
        assertTrue(hash.getMessage().endsWith("не совпала контрольная сумма Java 25"), hash.getMessage());
        // After a hash failure the partial download file in Runtime must be gone.
        assertFalse(Files.exists(home.resolve("Runtime/jre.zip.talraren.part")));

        byte[] escaping = archive("../jdk-25/bin/java.exe");
        // Passing the same bytes as served and expected makes size and hash match, so the
        // rejection can only come from the "../" entry path.
        LauncherApiException unsafe = install(escaping, escaping);
        assertTrue(unsafe.getMessage().endsWith("небезопасный путь в архиве Java"), unsafe.getMessage());

        assertEquals(null, install(good, good));
        // A good archive is unpacked under Runtime/java-25, with its jdk-25 top folder not kept in
        // the path.
        assertTrue(Files.isRegularFile(home.resolve("Runtime/java-25/bin/java.exe")));
    }
}
