package dev.talraren.launcher.desktop;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class LauncherStartTest {
    @Test
    void mainPreparesPathsLogsAndShowsTheLoginForm() throws Exception {
        TalraRenLauncher.main(new String[0]);

        JFrame frame = null;
        for (long deadline = System.nanoTime() + 20_000_000_000L; frame == null && System.nanoTime() < deadline; ) {
            frame = (JFrame) Arrays.stream(Frame.getFrames())
                    .filter(candidate -> candidate.isShowing() && "TALRAREN Launcher".equals(candidate.getTitle()))
                    .findFirst().orElse(null);
            Thread.sleep(50);
        }
        assertTrue(frame != null, "the launcher window did not appear");
        AtomicReference<AbstractButton> login = new AtomicReference<>();
        JFrame shown = frame;
        SwingUtilities.invokeAndWait(() -> login.set(button(shown.getContentPane(), "Войти")));
        assertTrue(login.get() != null && login.get().isShowing(), "the login form is not shown");
        assertFalse(frame.getIconImages().isEmpty());

        Path launcher = Path.of(System.getenv("LOCALAPPDATA"), "TalraRen", "Launcher");
        assertTrue(Files.isRegularFile(launcher.resolve("logs/launcher-0.log")));
        assertTrue(Files.readString(launcher.resolve("logs/launcher-0.log")).contains("TalraRen Launcher starting"));
        assertTrue(Files.isDirectory(launcher.resolveSibling("Game")));
        SwingUtilities.invokeAndWait(shown::dispose);
    }

    static AbstractButton button(Container root, String text) {
        for (Component component : root.getComponents()) {
            if (component instanceof AbstractButton button && text.equals(button.getText())) {
                return button;
            }
            if (component instanceof Container container) {
                AbstractButton found = button(container, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
