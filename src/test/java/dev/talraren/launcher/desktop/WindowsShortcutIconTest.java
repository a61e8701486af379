/*
 * Checks that WindowsShortcutIcon.refreshExisting, given an installed exe and an app version,
 * leaves no "talraren-shortcut-icon" thread behind on the machine running the test. It also checks
 * that the PowerShell script doubles the single quotes in both of its paths and names the
 * TALRAREN.exe.lnk shortcut.
 */
package dev.talraren.launcher.desktop;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WindowsShortcutIconTest {
    @TempDir
    Path home;

    @Test
    void theShortcutIsLeftAloneOutsideWindowsAndTheScriptQuotesItsPaths() throws Exception {
        LauncherPaths paths = LauncherPaths.createAt(home);
        Path exe = paths.dataDirectory().resolve("updates/versions/0.8.0/TalraRen Launcher.exe");
        Files.createDirectories(exe.getParent());
        Files.writeString(exe, "exe");
        // The version property points refreshExisting at the exe under updates/versions/0.8.0, and
        // it is cleared in finally so later tests do not see it.
        System.setProperty("jpackage.app-version", "0.8.0");
        try {
            WindowsShortcutIcon.refreshExisting(paths);
        } finally {
            System.clearProperty("jpackage.app-version");
        }
        assertFalse(Thread.getAllStackTraces().keySet().stream()
                .anyMatch(thread -> thread.getName().equals("talraren-shortcut-icon")));

        // The apostrophe in the path tests the escaping, because inside a single-quoted PowerShell
        // string a quote is written twice.
        String script = WindowsShortcutIcon.script(Path.of("/users/o'neil/TalraRen Launcher.exe"), Path.of("/users/o'neil"));
        assertTrue(script.contains("$shortcut.TargetPath='/users/o''neil/TalraRen Launcher.exe';"), script);
        // The home prefix check ends in a backslash and ignores case.
        assertTrue(script.contains("StartsWith('/users/o''neil\\', [StringComparison]::OrdinalIgnoreCase)"), script);
        assertTrue(script.contains("'TALRAREN.exe.lnk'"), script);
    }
}
