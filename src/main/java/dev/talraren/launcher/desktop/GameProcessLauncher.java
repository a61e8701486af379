package dev.talraren.launcher.desktop;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Stream;

/**
 * Builds the Java command line for the Fabric client and starts it, with all output going to a
 * timestamped log.
 */
final class GameProcessLauncher {
    private static final DateTimeFormatter LOG_TIME =
            DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");
    private final AuthlibBridgeInstaller authlibBridgeInstaller = new AuthlibBridgeInstaller();
    private final JavaRuntimeManager javaRuntimeManager;

    GameProcessLauncher() {
        this(new JavaRuntimeManager());
    }

    GameProcessLauncher(JavaRuntimeManager javaRuntimeManager) {
        this.javaRuntimeManager = javaRuntimeManager;
    }

    GameLaunch start(
            LauncherSession session,
            GameProfileManifest manifest,
            LauncherPaths paths
    ) {
        // Uses the building target only when LauncherEnvironment.building() is true. Java runtime
        // progress is ignored.
        return start(session, manifest, paths,
                LauncherEnvironment.building() ? buildingTarget(manifest) : null, progress -> {
                });
    }

    GameLaunch start(
            LauncherSession session,
            GameProfileManifest manifest,
            LauncherPaths paths,
            boolean building
    ) {
        return start(session, manifest, paths, building ? buildingTarget(manifest) : null,
                progress -> {
                });
    }

    GameLaunch start(
            LauncherSession session,
            GameProfileManifest manifest,
            LauncherPaths paths,
            boolean building,
            Consumer<JavaRuntimeProgress> javaProgressConsumer
    ) {
        return start(session, manifest, paths,
                building ? buildingTarget(manifest) : null, javaProgressConsumer);
    }

    GameLaunch start(
            LauncherSession session,
            GameProfileManifest manifest,
            LauncherPaths paths,
            ServerTarget serverTarget,
            Consumer<JavaRuntimeProgress> javaProgressConsumer
    ) {
        return start(session, manifest, paths, serverTarget, false, javaProgressConsumer);
    }

    /**
     * The runtime, natives and authlib bridge are resolved before the jar checks. A missing
     * runtime or natives folder is therefore reported ahead of an incomplete install.
     */
    GameLaunch start(
            LauncherSession session,
            GameProfileManifest manifest,
            LauncherPaths paths,
            ServerTarget serverTarget,
            boolean quickPlay,
            Consumer<JavaRuntimeProgress> javaProgressConsumer
    ) {
        Path game = paths.gameDirectory().toAbsolutePath().normalize();
        Path javaExecutable = javaRuntimeManager.resolve(paths, javaProgressConsumer);
        Path nativeDirectory = findNativeDirectory(game);
        Path assetIndex = game.resolve("assets/indexes/" + manifest.minecraftVersion() + ".json");
        Path minecraftJar = game.resolve("minecraft.jar");
        Path originalAuthlib = authlibBridgeInstaller.original(game);
        Path patchedAuthlib = authlibBridgeInstaller.prepare(game, paths.dataDirectory());
        if (!Files.isRegularFile(assetIndex) || !Files.isRegularFile(minecraftJar)) {
            throw new LauncherApiException("Сборка неполная: сначала повторите проверку файлов");
        }

        List<String> command = new ArrayList<>();
        command.add(javaExecutable.toString());
        command.add("-Xmx4G");
        // Blocks the JVM attach mechanism, so agents cannot be loaded into the running game.
        command.add("-XX:+DisableAttachMechanism");
        command.add("--enable-native-access=ALL-UNNAMED");
        command.add("-Djava.library.path=" + nativeDirectory);
        command.add("-Dsodium.checks.issue2561=false");
        command.add("-Dfml.ignorePatchDiscrepancies=true");
        command.add("-Dfml.ignoreInvalidMinecraftCertificates=true");
        // Identity is passed here as JVM properties and again below as game arguments.
        command.add("-Ddaymiz.username=" + session.username());
        command.add("-Ddaymiz.uuid=" + session.minecraftUuid());
        addServerOverride(command, serverTarget);
        // Forwarded only when set and non-blank on this launcher's JVM.
        forwardSystemProperty(command, "talraren.auth.joinServerUrl");
        command.add("-cp");
        command.add(buildClasspath(game, minecraftJar, originalAuthlib, patchedAuthlib));
        command.add("net.fabricmc.loader.impl.launch.knot.KnotClient");
        addGameArgument(command, "--username", session.username());
        addGameArgument(command, "--version", manifest.minecraftVersion());
        addGameArgument(command, "--gameDir", game.toString());
        addGameArgument(command, "--assetsDir", game.resolve("assets").toString());
        addGameArgument(command, "--assetIndex", manifest.minecraftVersion());
        addGameArgument(command, "--uuid", normalizedUuid(session.minecraftUuid()));
        addGameArgument(command, "--accessToken", session.accessToken());
        addGameArgument(command, "--userType", "mojang");
        addGameArgument(command, "--versionType", "TalraRen");
        // Quick play needs a target. Without one, the talraren.quickPlayServer property can still
        // supply a server.
        if (quickPlay && serverTarget != null) {
            addGameArgument(command, "--quickPlayMultiplayer",
                    serverTarget.address() + ":" + serverTarget.port());
        } else {
            addDevelopmentQuickPlayOverride(command);
        }

        try {
            Files.createDirectories(paths.logsDirectory());
            // The name has one-second resolution. Two launches in the same second share a file,
            // and the later one truncates it.
            Path logFile = paths.logsDirectory()
                    .resolve("minecraft-" + LOG_TIME.format(LocalDateTime.now()) + ".log");
            // stderr is merged in, so one file holds all game output.
            ProcessBuilder builder = new ProcessBuilder(command)
                    .directory(game.toFile())
                    .redirectErrorStream(true)
                    .redirectOutput(logFile.toFile());
            builder.environment().put("TALRAREN_LAUNCHER", "custom");
            return new GameLaunch(builder.start(), logFile);
        } catch (IOException error) {
            throw new LauncherApiException("Не удалось запустить Minecraft", error);
        }
    }

    /**
     * The patched authlib goes first and the original is left out, so only the bridge's classes
     * load. The libraries follow sorted by path for a stable order, and minecraft.jar comes last.
     */
    private static String buildClasspath(
            Path game,
            Path minecraftJar,
            Path originalAuthlib,
            Path patchedAuthlib
    ) {
        Path libraries = game.resolve("libraries");
        // A missing libraries folder makes walk throw, which is reported as unreadable libraries.
        try (Stream<Path> paths = Files.walk(libraries)) {
            List<String> entries = new ArrayList<>();
            entries.add(patchedAuthlib.toString());
            paths.filter(Files::isRegularFile)
                    .filter(path -> path.getFileName().toString()
                            .toLowerCase(Locale.ROOT).endsWith(".jar"))
                    .map(path -> path.toAbsolutePath().normalize())
                    .filter(path -> !path.equals(originalAuthlib))
                    .sorted(Comparator.comparing(Path::toString))
                    .map(Path::toString)
                    .forEach(entries::add);
            if (entries.size() < 2) {
                throw new LauncherApiException("Не найдены библиотеки Minecraft");
            }
            entries.add(minecraftJar.toAbsolutePath().normalize().toString());
            return String.join(System.getProperty("path.separator"), entries);
        } catch (IOException error) {
            throw new LauncherApiException("Не удалось прочитать библиотеки Minecraft", error);
        }
    }

    private static Path findNativeDirectory(Path game) {
        // ARM64 hosts get the arm64 natives; every other architecture uses x86-64.
        String architecture = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
        Path nativeDirectory = architecture.contains("aarch64")
                || architecture.contains("arm64")
                ? game.resolve("natives/mustdie/arm64")
                : game.resolve("natives/mustdie/x86-64");
        if (!Files.isDirectory(nativeDirectory)) {
            throw new LauncherApiException("Не найдены системные библиотеки Minecraft для Windows");
        }
        return nativeDirectory;
    }

    private static String normalizedUuid(String value) {
        // Throws IllegalArgumentException for a malformed value. For example,
        // 123e4567-e89b-12d3-a456-426614174000 becomes 123e4567e89b12d3a456426614174000.
        return UUID.fromString(value).toString().replace("-", "");
    }

    static void addDevelopmentQuickPlayOverride(List<String> command) {
        String override = System.getProperty("talraren.quickPlayServer");
        if (override != null && !override.isBlank()) {
            addGameArgument(command, "--quickPlayMultiplayer", override.trim());
        }
    }

    static void addServerOverride(List<String> command, ServerTarget target) {
        if (target == null) {
            return;
        }
        // Joined as host:port, e.g. address localhost and port 25565 give localhost:25565.
        command.add("-Ddaymiz.serverAddress=" + target.address() + ":" + target.port());
        command.add("-Ddaymiz.menuTitle=" + target.menuTitle());
        command.add("-Ddaymiz.menuMaxPlayers=" + target.maxPlayers());
    }

    /**
     * The title and player cap are fixed; the address and port come from the manifest.
     */
    private static ServerTarget buildingTarget(GameProfileManifest manifest) {
        return new ServerTarget(
                manifest.serverAddress(),
                manifest.serverPort(),
                "DayZ Building",
                10
        );
    }

    record ServerTarget(String address, int port, String menuTitle, int maxPlayers) {
        /**
         * Rejects a blank address or title, a port outside 1..65535 and a player cap below 1.
         */
        ServerTarget {
            if (address == null || address.isBlank()
                    || menuTitle == null || menuTitle.isBlank()
                    || port < 1 || port > 65535
                    || maxPlayers < 1) {
                throw new IllegalArgumentException("Некорректная цель игрового сервера");
            }
        }
    }

    private static void addGameArgument(List<String> command, String name, String value) {
        command.add(name);
        command.add(value);
    }

    private static void forwardSystemProperty(List<String> command, String name) {
        String value = System.getProperty(name);
        if (value != null && !value.isBlank()) {
            command.add("-D" + name + "=" + value);
        }
    }
}
