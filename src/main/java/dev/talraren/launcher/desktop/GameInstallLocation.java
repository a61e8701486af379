package dev.talraren.launcher.desktop;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Optional;
import java.util.logging.Logger;

/**
 * Stores the chosen game folder as one absolute path in install-root.txt inside the launcher
 * directory.
 */
final class GameInstallLocation {
    private static final Logger LOGGER = Logger.getLogger(GameInstallLocation.class.getName());
    private static final String FILE_NAME = "install-root.txt";

    private GameInstallLocation() {
    }

    /**
     * Never throws. It returns empty for a missing, oversized, multi-line, relative, non-writable
     * or unparsable entry, so callers fall back to the default folder.
     */
    static Optional<Path> load(Path launcherDirectory) {
        Path config = launcherDirectory.resolve(FILE_NAME);
        if (!Files.isRegularFile(config)) {
            return Optional.empty();
        }
        try {
            // A single path never needs more than 4096 bytes, so anything larger is ignored
            // unread.
            if (Files.size(config) > 4096) {
                return Optional.empty();
            }
            String raw = Files.readString(config, StandardCharsets.UTF_8).trim();
            // After trimming, any remaining line break means the file holds more than one line.
            if (raw.contains("\n") || raw.contains("\r")) {
                return Optional.empty();
            }
            Path root = Path.of(raw).toAbsolutePath().normalize();
            // Checks the raw text, because toAbsolutePath would make a relative entry look
            // absolute.
            if (!Path.of(raw).isAbsolute()
                    || !Files.isDirectory(root)
                    || !Files.isWritable(root)) {
                LOGGER.warning("Сохранённая папка игры недоступна; используется папка по умолчанию");
                return Optional.empty();
            }
            return Optional.of(root);
        } catch (IOException | InvalidPathException error) {
            LOGGER.warning("Не удалось прочитать выбранную папку игры: " + error.getClass().getSimpleName());
            return Optional.empty();
        }
    }

    /**
     * True only when a choice file exists but load rejects it.
     */
    static boolean hasUnavailableChoice(Path launcherDirectory) {
        return Files.isRegularFile(launcherDirectory.resolve(FILE_NAME))
                && load(launcherDirectory).isEmpty();
    }

    static void save(Path launcherDirectory, Path root) throws IOException {
        if (!root.isAbsolute()) {
            throw new IOException("Выберите абсолютный путь к папке");
        }
        Path normalized = root.normalize();
        if (!Files.isDirectory(normalized) || !Files.isWritable(normalized)) {
            throw new IOException("Выбранная папка недоступна для записи");
        }
        // Creating and deleting a real file proves the folder accepts writes, not just that it
        // reports itself writable.
        Path probe = Files.createTempFile(normalized, ".talraren-write-", ".tmp");
        Files.deleteIfExists(probe);
        Files.createDirectories(launcherDirectory);
        // The path is written to a temp file and moved atomically, so readers never see a partial
        // path. The finally block removes the temp file if the move fails.
        Path temporary = Files.createTempFile(launcherDirectory, "install-root-", ".tmp");
        try {
            Files.writeString(temporary, normalized + "\n", StandardCharsets.UTF_8);
            Files.move(
                    temporary,
                    launcherDirectory.resolve(FILE_NAME),
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING
            );
        } finally {
            Files.deleteIfExists(temporary);
        }
    }
}
