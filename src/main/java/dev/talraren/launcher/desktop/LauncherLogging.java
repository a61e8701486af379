package dev.talraren.launcher.desktop;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.logging.FileHandler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

final class LauncherLogging {
    /**
     * Up to three files of 5 MiB each: launcher-0.log is the newest.
     */
    private static final int LIMIT_BYTES = 5 * 1024 * 1024;
    private static final int FILE_COUNT = 3;

    private LauncherLogging() {}

    /**
     * Adds a file handler to the root logger, so every logger writes to the logs directory. The
     * console handler stays. If the file can't be opened, the launcher carries on with the
     * console alone.
     */
    static void initialize(Path logsDirectory) {
        try {
            FileHandler handler = new FileHandler(
                    logsDirectory.resolve("launcher-%g.log").toString(), LIMIT_BYTES, FILE_COUNT, true);
            handler.setEncoding(StandardCharsets.UTF_8.name());
            handler.setFormatter(new SimpleFormatter());
            Logger.getLogger("").addHandler(handler);
        } catch (IOException | RuntimeException error) {
            System.err.println("Не удалось открыть журнал TalraRen Launcher: " + error);
        }
    }
}
