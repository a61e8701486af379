/*
 * Starts the launcher through its real main method and checks the visible result: a window with
 * the expected title, icons and a shown login button, a log file with the start line and a Game
 * folder created next to the Launcher data folder under LOCALAPPDATA.
 */
package dev.talraren.launcher.desktop;

import static dev.talraren.launcher.desktop.TestSupport.find;
import static dev.talraren.launcher.desktop.TestSupport.onEdt;
import static dev.talraren.launcher.desktop.TestSupport.waitUntil;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.swing.AbstractButton;

import org.junit.jupiter.api.Test;

class LauncherStartTest {
    /**
     * Returns null while no such window is showing, so the test can poll it.
     */
    private static Frame launcherWindow() {
        return Arrays.stream(Frame.getFrames())
                .filter(candidate -> candidate.isShowing() && "TALRAREN Launcher".equals(candidate.getTitle()))
                .findFirst().orElse(null);
    }

    @Test
    void mainPreparesPathsLogsAndShowsTheLoginForm() throws Exception {
        // The window can appear after main returns, so the test waits for it.
        TalraRenLauncher.main(new String[0]);

        waitUntil("the launcher window", () -> launcherWindow() != null);
        Frame frame = launcherWindow();
        assertTrue(onEdt(() -> find(frame, AbstractButton.class).stream()
                .anyMatch(button -> "Войти".equals(button.getText()) && button.isShowing())));
        assertFalse(frame.getIconImages().isEmpty());

        Path launcher = Path.of(System.getenv("LOCALAPPDATA"), "TalraRen", "Launcher");
        // main writes its log into the real LOCALAPPDATA folder, which the test reads directly.
        assertTrue(Files.readString(launcher.resolve("logs/launcher-0.log")).contains("TalraRen Launcher starting"));
        assertTrue(Files.isDirectory(launcher.resolveSibling("Game")));
        onEdt(() -> {
            frame.dispose();
            return null;
        });
    }
}
