/*
 * Tests the launcher's self-update path: unpacking an update archive, validating the unpacked app
 * image, publishing it under a versions folder and starting it in place of an older running
 * version. image builds the entries of such an archive under one root folder. extracted zips them
 * into the temporary home and unpacks them with LauncherSelfUpdater.extract into a fresh staging
 * folder. The tests feed altered images to validImage and extract, publish over a damaged folder
 * and check how version strings compare. The running version is faked through
 * jpackage.app-version, which is cleared after each test.
 */
package dev.talraren.launcher.desktop;

import static dev.talraren.launcher.desktop.TestSupport.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LauncherSelfUpdaterTest {
    /**
     * Every entry of a well-formed archive sits under this single top folder; an entry under
     * another root must be refused.
     */
    private static final String ROOT = "TalraRen Launcher/";

    @TempDir
    Path home;

    @AfterEach
    void version() {
        // The tests switch behaviour through this property, so leaving it set would change later
        // tests.
        System.clearProperty("jpackage.app-version");
    }

    /** An app image of the version as the update archive carries it; the exe notes that it ran. */
    private static Map<String, byte[]> image(String version) throws Exception {
        // The jar name carries the version, and the cfg must name this same jar on its classpath
        // for the image to be accepted.
        String jar = "talraren-launcher-" + version + "-SNAPSHOT.jar";
        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put(ROOT, new byte[0]);
        // The executable is a shell script that creates a file named started in its working
        // directory, which the test expects to be the published image folder.
        entries.put(ROOT + "TalraRen Launcher.exe", "#!/bin/sh\ntouch started\n".getBytes(StandardCharsets.UTF_8));
        entries.put(ROOT + "runtime/lib/modules", new byte[] {1});
        entries.put(ROOT + "runtime/bin/server/jvm.dll", new byte[] {1});
        // The classpath uses a Windows backslash after $APPDIR, and java-options declares the
        // version that validImage compares with its argument.
        entries.put(ROOT + "app/TalraRen Launcher.cfg", ("app.classpath=$APPDIR\\" + jar
                + "\njava-options=-Djpackage.app-version=" + version + "\n").getBytes(StandardCharsets.UTF_8));
        // The jar holds the real launcher main class, since a jar without it is rejected, as the
        // hollow case shows.
        entries.put(ROOT + "app/" + jar, GameLaunchTest.jar(Map.of("dev/talraren/launcher/desktop/TalraRenLauncher.class",
                GameLaunchTest.classBytes("dev.talraren.launcher.desktop.TalraRenLauncher"))));
        return entries;
    }

    private Path extracted(Map<String, byte[]> entries) throws Exception {
        Path archive = Files.createTempFile(home, "update", ".zip");
        TestSupport.zip(archive, entries);
        Path staging = Files.createTempDirectory(home, "image");
        LauncherSelfUpdater.extract(archive, staging);
        return staging;
    }

    @Test
    void aPublishedNewerImageIsStartedAtTheNextStart() throws Exception {
        LauncherPaths paths = LauncherPaths.createAt(home);
        Path staging = extracted(image("0.8.0"));
        assertTrue(LauncherSelfUpdater.validImage(staging, "0.8.0"));
        // Published images live under updates/versions/<version> in the data folder, and
        // current.txt names the version to start.
        Path destination = paths.dataDirectory().resolve("updates/versions/0.8.0");
        Files.createDirectories(destination.getParent());
        LauncherSelfUpdater.publishImage(staging, destination, "0.8.0");
        Files.writeString(paths.dataDirectory().resolve("updates/current.txt"), "0.8.0\n");
        // The archive carries no file modes; on Windows the exe needs none.
        Files.setPosixFilePermissions(destination.resolve("TalraRen Launcher.exe"), PosixFilePermissions.fromString("rwx------"));

        System.setProperty("jpackage.app-version", "0.8.0");
        // A running version equal to the current one launches nothing and returns false; an older
        // running version, 0.7.9, starts the published 0.8.0 and returns true.
        assertFalse(LauncherSelfUpdater.launchInstalledVersion(paths));
        System.setProperty("jpackage.app-version", "0.7.9");
        assertTrue(LauncherSelfUpdater.launchInstalledVersion(paths));
        // The script runs in another process, so the test polls for its marker file.
        waitUntil("the new version to start", () -> Files.exists(destination.resolve("started")));

        // Removing one required runtime file invalidates the image, so nothing is launched
        // although current.txt still names a newer version.
        Files.delete(destination.resolve("runtime/bin/server/jvm.dll"));
        assertFalse(LauncherSelfUpdater.launchInstalledVersion(paths));
    }

    @Test
    void extractRefusesEscapesDuplicatesAndForeignRoots() throws Exception {
        // Each name breaks one rule: a foreign root, a parent step, a step back out of app, an
        // empty segment, a backslash and a dot segment; every one must make extract throw.
        for (String name : List.of("Other/app/x", ROOT + "../x", ROOT + "app/../../x", ROOT + "app//x",
                ROOT + "app\\x", ROOT + "./x")) {
            Map<String, byte[]> entries = new LinkedHashMap<>();
            entries.put(name, new byte[] {1});
            assertThrows(IOException.class, () -> extracted(entries), name);
        }
        Path archive = home.resolve("twice.zip");
        // Writes a file entry a and a folder entry a/, which name the same path once unpacked;
        // extract must reject the clash.
        try (var zip = new java.util.zip.ZipOutputStream(Files.newOutputStream(archive))) {
            for (int i = 0; i < 2; i++) {
                zip.putNextEntry(new java.util.zip.ZipEntry(ROOT + (i == 0 ? "a" : "a/")));
                zip.closeEntry();
            }
        }
        assertThrows(IOException.class, () -> LauncherSelfUpdater.extract(archive, Files.createTempDirectory(home, "x")));
    }

    @Test
    void validImageNeedsEveryPartTheVersionAndTheMainJar() throws Exception {
        // A correct image is refused when asked about a version other than the one its cfg
        // declares.
        assertFalse(LauncherSelfUpdater.validImage(extracted(image("0.8.0")), "0.8.1"));
        Map<String, byte[]> empty = image("0.8.0");
        // An empty modules file counts as missing.
        empty.put(ROOT + "runtime/lib/modules", new byte[0]);
        assertFalse(LauncherSelfUpdater.validImage(extracted(empty), "0.8.0"));
        Map<String, byte[]> outside = image("0.8.0");
        // A classpath that steps out of the app folder is refused even with the right version.
        outside.put(ROOT + "app/TalraRen Launcher.cfg", ("app.classpath=$APPDIR/../evil.jar\n"
                + "java-options=-Djpackage.app-version=0.8.0\n").getBytes(StandardCharsets.UTF_8));
        assertFalse(LauncherSelfUpdater.validImage(extracted(outside), "0.8.0"));
        Map<String, byte[]> hollow = image("0.8.0");
        // A jar with the expected name but without the launcher class is refused.
        hollow.put(ROOT + "app/talraren-launcher-0.8.0-SNAPSHOT.jar", GameLaunchTest.jar(Map.of("a.txt", new byte[] {1})));
        assertFalse(LauncherSelfUpdater.validImage(extracted(hollow), "0.8.0"));
    }

    @Test
    void publishingOverADamagedImageKeepsItAsABackup() throws Exception {
        // An existing folder at the destination with a stray file stands for a damaged earlier
        // install.
        Path destination = home.resolve("updates/versions/0.8.0");
        Files.createDirectories(destination);
        Files.writeString(destination.resolve("leftover.txt"), "damaged");
        // Publishing moves the damaged folder into updates/repair-backups instead of deleting it,
        // then puts the new image in place.
        LauncherSelfUpdater.publishImage(extracted(image("0.8.0")), destination, "0.8.0");
        assertTrue(LauncherSelfUpdater.validImage(destination, "0.8.0"));
        // repair-backups sits under updates, next to versions, two levels above the destination.
        try (var backups = Files.list(home.resolve("updates/repair-backups"))) {
            Path backup = backups.findFirst().orElseThrow();
            assertEquals("damaged", Files.readString(backup.resolve("leftover.txt")));
        }
        // The destination folder name must match the version argument, so publishing 0.8.0 into
        // 0.9.0 throws.
        assertThrows(IOException.class, () -> LauncherSelfUpdater.publishImage(extracted(image("0.8.0")),
                home.resolve("updates/versions/0.9.0"), "0.8.0"));
    }

    @Test
    void versionsCompareAsNumbers() {
        // Parts compare as numbers, so 1.10.0 ranks above 1.9.0 although it sorts before it as
        // text.
        assertTrue(LauncherSelfUpdater.compareVersions("1.10.0", "1.9.0") > 0);
        assertTrue(LauncherSelfUpdater.compareVersions("0.7.9", "0.8.0") < 0);
        assertEquals(0, LauncherSelfUpdater.compareVersions("0.8.0", "0.8.0"));
        // Each pair joins one malformed version, non-numeric, with a leading zero or with two
        // parts, to a valid one; -1 comes back in both argument orders, so no side ranks above the
        // other.
        for (Set<String> pair : List.of(Set.of("dev", "0.8.0"), Set.of("01.2.3", "0.8.0"), Set.of("1.2", "0.8.0"))) {
            for (String left : pair) {
                String right = pair.stream().filter(other -> !other.equals(left)).findFirst().orElseThrow();
                assertEquals(-1, LauncherSelfUpdater.compareVersions(left, right), left + " " + right);
            }
        }
    }
}
