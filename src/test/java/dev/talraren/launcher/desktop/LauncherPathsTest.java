/*
 * Tests where the launcher puts its data, game and runtime folders, and how it stores a chosen
 * game folder and UI preferences. The environment test switches the process to the building
 * environment through a system property. It then checks the folder names, the credential target,
 * the manifest URL and the window's title and button. The game-folder tests write install-root.txt
 * directly to feed GameInstallLocation bad contents, and check the fallback, the warning dialog
 * and that save refuses unusable folders. The last test checks that closeOnLaunch survives a
 * malformed file and a rewrite without leaving extra files.
 */
package dev.talraren.launcher.desktop;

import static dev.talraren.launcher.desktop.TestSupport.find;
import static dev.talraren.launcher.desktop.TestSupport.onEdt;
import static dev.talraren.launcher.desktop.TestSupport.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.awt.Window;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Optional;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Where the launcher keeps things: environment, chosen game folder, preferences. */
class LauncherPathsTest {
    /**
     * Expected paths are built from the real LOCALAPPDATA variable, not a temporary folder, so
     * tests that write there clean up in finally blocks.
     */
    private static final Path BASE = Path.of(System.getenv("LOCALAPPDATA"), "TalraRen");

    @TempDir
    Path chosen;

    @Test
    void theBuildingEnvironmentHasItsOwnTitleFoldersManifestAndLogin() throws Exception {
        System.setProperty("talraren.launcher.environment", "building");
        try {
            LauncherPaths paths = LauncherPaths.create();
            // In the building environment the data and game folders move under Building, while the
            // runtime folder stays shared with the default environment.
            assertEquals(BASE.resolve("Building/Launcher"), paths.dataDirectory());
            assertEquals(BASE.resolve("Building/Game"), paths.gameDirectory());
            assertEquals(BASE.resolve("Runtime"), paths.runtimeDirectory());
            assertEquals("TalraRen Building Launcher", LauncherEnvironment.credentialTarget());
            assertEquals("https://portal.example/downloads/building/v1/manifest.json", LauncherEnvironment.manifestUrl());
            // onEdt runs the block on the Swing event thread and returns its result, since Swing
            // components must be built there.
            onEdt(() -> {
                new LauncherWindow(paths).show();
                return null;
            });
            // The frame is picked by its building title among showing frames, since other tests
            // may leave frames open.
            Frame frame = Arrays.stream(Frame.getFrames())
                    .filter(candidate -> candidate.isShowing() && candidate.getTitle().equals("TALRAREN — Строительный сервер"))
                    .findFirst().orElseThrow();
            assertTrue(find(frame, AbstractButton.class).stream()
                    .anyMatch(button -> button.getText().equals("Строительный сервер") && button.isShowing()));
            onEdt(() -> {
                frame.dispose();
                return null;
            });
        } finally {
            System.clearProperty("talraren.launcher.environment");
        }
        // The value is matched case-sensitively: a capitalised "Building" does not select the
        // building environment.
        System.setProperty("talraren.launcher.environment", "Building");
        try {
            assertFalse(LauncherEnvironment.building());
        } finally {
            System.clearProperty("talraren.launcher.environment");
        }
    }

    @Test
    void aChosenGameFolderIsUsedAndAnUnusableOneWarnsAndFallsBack() throws Exception {
        Path launcher = BASE.resolve("Launcher");
        try {
            // Saving the temporary folder as the choice makes the game directory its Game
            // subfolder.
            GameInstallLocation.save(launcher, chosen);
            assertEquals(chosen.resolve("Game"), LauncherPaths.create().gameDirectory());

            // A path that does not exist stands for a saved choice that became unusable; create
            // falls back to the default Game folder instead of failing.
            Files.writeString(launcher.resolve("install-root.txt"), chosen.resolve("missing") + "\n");
            LauncherPaths paths = LauncherPaths.create();
            assertEquals(BASE.resolve("Game"), paths.gameDirectory());
            // invokeLater keeps the test thread from waiting on show, so it can poll for the
            // warning dialog instead.
            SwingUtilities.invokeLater(() -> new LauncherWindow(paths).show());
            waitUntil("the warning", () -> Arrays.stream(Window.getWindows()).anyMatch(window ->
                    window instanceof JDialog dialog && dialog.isShowing() && "Папка игры недоступна".equals(dialog.getTitle())));
            onEdt(() -> {
                // Disposes every window, the warning dialog and the launcher frame alike.
                for (Window window : Window.getWindows()) {
                    window.dispose();
                }
                return null;
            });
        } finally {
            // The file sits in the real launcher folder, so it is removed even on failure to keep
            // later runs on the default game folder.
            Files.deleteIfExists(launcher.resolve("install-root.txt"));
        }
    }

    @Test
    void unusableChoicesAreIgnoredAndNeverSaved() throws Exception {
        Path launcher = chosen.resolve("Launcher");
        Files.createDirectories(launcher);
        // A relative path, two lines and a 5000-character line: each must load as empty yet still
        // count as an unavailable choice.
        for (String content : new String[] {"relative/path", chosen + "\n" + chosen, "x".repeat(5000)}) {
            Files.writeString(launcher.resolve("install-root.txt"), content);
            assertEquals(Optional.empty(), GameInstallLocation.load(launcher), content);
            assertTrue(GameInstallLocation.hasUnavailableChoice(launcher));
        }
        // save refuses a relative path and a folder that does not exist by throwing IOException.
        assertThrows(IOException.class, () -> GameInstallLocation.save(launcher, Path.of("relative")));
        assertThrows(IOException.class, () -> GameInstallLocation.save(launcher, chosen.resolve("missing")));
        Files.delete(launcher.resolve("install-root.txt"));
        // With no file at all there is no choice, so nothing is unavailable.
        assertFalse(GameInstallLocation.hasUnavailableChoice(launcher));

        LauncherPaths primary = LauncherPaths.createAt(chosen.resolve("base"));
        // Staging paths nest under a Staging folder of the primary base, while buildingFrom keeps
        // the primary runtime folder.
        assertEquals(chosen.resolve("base/Staging/Launcher"), LauncherPaths.stagingFrom(primary).dataDirectory());
        assertEquals(chosen.resolve("base/Staging/Game"), LauncherPaths.stagingFrom(primary).gameDirectory());
        assertEquals(primary.runtimeDirectory(), LauncherPaths.buildingFrom(primary).runtimeDirectory());
        // With the three-argument constructor the runtime folder comes out next to the Launcher
        // data folder, at chosen/Runtime.
        assertEquals(chosen.resolve("Runtime"), new LauncherPaths(chosen.resolve("Launcher"), chosen, chosen).runtimeDirectory());
    }

    @Test
    void closeOnLaunchDefaultsToTrueAndSurvivesARewrite() throws Exception {
        Path file = chosen.resolve("Launcher/ui.properties");
        // Reading before the file exists gives the default true.
        LauncherPreferences preferences = new LauncherPreferences(file);
        assertTrue(preferences.closeOnLaunch());
        Files.createDirectories(file.getParent());
        // The value is a broken escape sequence; the preference must still read as true rather
        // than fail.
        Files.writeString(file, "closeOnLaunch=\\u12");
        assertTrue(preferences.closeOnLaunch());
        // Saving replaces the broken file, and a fresh instance later reads the saved value.
        preferences.saveCloseOnLaunch(false);
        assertFalse(preferences.closeOnLaunch());
        preferences.saveCloseOnLaunch(true);
        assertTrue(new LauncherPreferences(file).closeOnLaunch());
        // A single file in the folder shows the save left no temporary or backup file behind.
        try (var files = Files.list(file.getParent())) {
            assertEquals(1, files.count());
        }
    }
}
