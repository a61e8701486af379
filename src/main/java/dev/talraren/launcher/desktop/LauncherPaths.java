/*
 * Works out and creates the launcher's folders: data (the Launcher folder), logs, game and the
 * Java runtime. The factories derive one layout from another, and all of them finish in the
 * three-argument createAt, which creates the folders on disk before returning.
 */
package dev.talraren.launcher.desktop;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public record LauncherPaths(
        Path dataDirectory,
        Path logsDirectory,
        Path gameDirectory,
        Path runtimeDirectory) {
    /**
     * The runtime sits beside the data folder: a data folder of …/TalraRen/Launcher gives
     * …/TalraRen/Runtime.
     */
    public LauncherPaths(Path dataDirectory, Path logsDirectory, Path gameDirectory) {
        this(
                dataDirectory,
                logsDirectory,
                gameDirectory,
                dataDirectory.toAbsolutePath().normalize().getParent().resolve("Runtime"));
    }

    public static LauncherPaths create() {
        var localAppData = System.getenv("LOCALAPPDATA");
        // Without LOCALAPPDATA, as outside Windows, everything goes under ~/.talraren.
        var baseDirectory = localAppData == null || localAppData.isBlank()
                ? Path.of(System.getProperty("user.home"), ".talraren")
                : Path.of(localAppData, "TalraRen");
        // The runtime is shared between environments, so it is taken before the environment subfolder.
        var runtimeDirectory = baseDirectory.resolve("Runtime");
        // With LOCALAPPDATA set, the building variant gives base …/TalraRen/Building, game
        // …/TalraRen/Building/Game and runtime …/TalraRen/Runtime.
        baseDirectory = LauncherEnvironment.baseDirectory(baseDirectory);
        // In production a stored install location, read from the Launcher folder, can move the
        // game folder; without one it falls back to the base folder.
        Path installRoot = LauncherEnvironment.building() ? baseDirectory : GameInstallLocation.load(
                baseDirectory.resolve("Launcher")).orElse(baseDirectory);
        return createAt(baseDirectory, runtimeDirectory, installRoot.resolve("Game"));
    }

    /**
     * From data …/TalraRen/Launcher and game D:/Games/Game, this gives data
     * …/TalraRen/Building/Launcher and game D:/Games/Building/Game, with the runtime kept.
     */
    static LauncherPaths buildingFrom(LauncherPaths primary) {
        return createAt(
                primary.dataDirectory().getParent().resolve("Building"),
                primary.runtimeDirectory(),
                primary.gameDirectory().getParent().resolve("Building/Game"));
    }

    /**
     * The media variant reuses the primary folders unchanged.
     */
    static LauncherPaths mediaFrom(LauncherPaths primary) {
        return primary;
    }

    static LauncherPaths stagingFrom(LauncherPaths primary) {
        return createAt(
                primary.dataDirectory().getParent().resolve("Staging"),
                primary.runtimeDirectory(),
                primary.gameDirectory().getParent().resolve("Staging/Game"));
    }

    /**
     * Keeps the data and runtime folders and moves only the game folder, normalised to an absolute
     * path, under the new root.
     */
    LauncherPaths withInstallRoot(Path installRoot) {
        return createAt(
                dataDirectory.getParent(),
                runtimeDirectory,
                installRoot.toAbsolutePath().normalize().resolve("Game"));
    }

    static LauncherPaths createAt(Path baseDirectory) {
        return createAt(baseDirectory, baseDirectory.resolve("Runtime"));
    }

    private static LauncherPaths createAt(Path baseDirectory, Path runtimeDirectory) {
        return createAt(baseDirectory, runtimeDirectory, baseDirectory.resolve("Game"));
    }

    /**
     * Creating the logs folder also creates Launcher above it; createDirectories does nothing for
     * folders that already exist.
     */
    private static LauncherPaths createAt(
            Path baseDirectory, Path runtimeDirectory, Path gameDirectory) {
        var launcherDirectory = baseDirectory.resolve("Launcher");
        var logsDirectory = launcherDirectory.resolve("logs");
        try {
            Files.createDirectories(logsDirectory);
            Files.createDirectories(gameDirectory);
            Files.createDirectories(runtimeDirectory);
        } catch (IOException error) {
            throw new IllegalStateException(
                    "Не удалось подготовить папки TalraRen Launcher",
                    error);
        }
        return new LauncherPaths(launcherDirectory, logsDirectory, gameDirectory, runtimeDirectory);
    }
}
