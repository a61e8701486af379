/*
 * Repoints an existing desktop shortcut to the executable of the currently running launcher
 * version by running a hidden PowerShell script on a daemon thread. refreshExisting returns
 * without doing anything unless the OS name starts with "Windows", the version has the form of
 * three dot-separated numbers, and that version's exe exists under the data directory. script
 * builds the PowerShell text, quoting both paths through literal. Errors are logged at FINE level
 * and a run longer than ten seconds is killed, so startup never waits on it.
 */
package dev.talraren.launcher.desktop;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Обновляет путь и значок уже созданного ярлыка на рабочем столе.
 *
 * <p>Работает в фоновом потоке через PowerShell и WScript.Shell; процесс
 * принудительно завершается по таймауту.</p>
 */
final class WindowsShortcutIcon {
    private static final Logger LOGGER = Logger.getLogger(WindowsShortcutIcon.class.getName());

    private WindowsShortcutIcon() {
    }

    static void refreshExisting(LauncherPaths paths) {
        if (!System.getProperty("os.name", "").startsWith("Windows")) {
            return;
        }
        String version = LauncherVersion.current();
        // Only a version such as 1.4.2 passes; anything else, including text with path separators,
        // skips the refresh.
        if (!version.matches("[0-9]+\\.[0-9]+\\.[0-9]+")) {
            return;
        }

        Path executable = paths.dataDirectory()
                .resolve("updates/versions")
                .resolve(version)
                .resolve("TalraRen Launcher.exe");
        if (!Files.isRegularFile(executable)) {
            return;
        }

        Thread worker = new Thread(() -> {
            try {
                // -EncodedCommand expects Base64 of UTF-16LE text, which avoids quoting the whole
                // script on the command line.
                String encoded = Base64.getEncoder().encodeToString(
                        script(executable, paths.dataDirectory()).getBytes(StandardCharsets.UTF_16LE)
                );
                Process process = new ProcessBuilder(
                        "powershell.exe", "-NoProfile", "-NonInteractive", "-WindowStyle", "Hidden",
                        "-EncodedCommand", encoded
                )
                        .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                        .redirectError(ProcessBuilder.Redirect.DISCARD)
                        .start();
                // The exit code is ignored; only a run exceeding ten seconds is forcibly ended.
                if (!process.waitFor(10, TimeUnit.SECONDS)) {
                    process.destroyForcibly();
                }
            } catch (Exception error) {
                LOGGER.log(Level.FINE, "Не удалось обновить значок ярлыка; запуск продолжается", error);
            }
        }, "talraren-shortcut-icon");
        // A daemon thread cannot keep the JVM alive if the launcher exits first.
        worker.setDaemon(true);
        worker.start();
    }

    /** Меняет только ярлык, который указывает на exe лаунчера внутри его каталога. */
    static String script(Path executable, Path launcherRoot) {
        String exe = literal(executable.toAbsolutePath().toString());
        // The trailing backslash forces a directory match: the root C:\L\ accepts C:\L\x.exe but
        // not C:\Launcher2\x.exe.
        String root = literal(launcherRoot.toAbsolutePath().toString() + "\\");
        // 'Stop' turns every error into a terminating one, so a failure ends the script before
        // Save().
        return "$ErrorActionPreference='Stop'; "
                + "$link=Join-Path ([Environment]::GetFolderPath('DesktopDirectory')) 'TALRAREN.exe.lnk'; "
                + "if(Test-Path -LiteralPath $link){ "
                + "$shell=New-Object -ComObject WScript.Shell; "
                + "$shortcut=$shell.CreateShortcut($link); "
                + "if($shortcut.TargetPath.StartsWith(" + root + ", [StringComparison]::OrdinalIgnoreCase) "
                + "-and [IO.Path]::GetFileName($shortcut.TargetPath) -eq 'TalraRen Launcher.exe'){ "
                + "$shortcut.TargetPath=" + exe + "; "
                + "$shortcut.WorkingDirectory=[IO.Path]::GetDirectoryName(" + exe + "); "
                + "$shortcut.IconLocation=" + exe + "+',0'; "
                + "$shortcut.Save() } }";
    }

    private static String literal(String value) {
        // Single-quoted PowerShell strings are taken literally, and an embedded quote is doubled:
        // C:\a'b becomes 'C:\a''b'.
        return "'" + value.replace("'", "''") + "'";
    }
}
