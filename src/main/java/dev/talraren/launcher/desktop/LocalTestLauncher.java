package dev.talraren.launcher.desktop;

import java.io.IOException;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Starts the local game server that the local button's game connects to, on 127.0.0.1:25567.
 * The server is named in local-server.properties in the Launcher folder:
 * <pre>
 * command=java -jar server.jar nogui
 * directory=/path/to/server
 * </pre>
 * The command is split at white space, and the server gets the player's name in the
 * TALRAREN_USERNAME environment variable.
 */
final class LocalTestLauncher {
    private static final Logger LOGGER = Logger.getLogger(LocalTestLauncher.class.getName());
    static final String FILE_NAME = "local-server.properties";
    private static final String HOST = "127.0.0.1";
    private static final int PORT = 25567;
    private static final long STARTUP_TIMEOUT_MILLIS = 120_000L;
    private static final long POLL_MILLIS = 500L;

    private final List<String> command;
    private final Path directory;
    private final Path logFile;

    private LocalTestLauncher(List<String> command, Path directory, Path logFile) {
        this.command = command;
        this.directory = directory;
        this.logFile = logFile;
    }

    /**
     * Empty when there is no settings file, or when it lacks a command or a usable folder.
     */
    static Optional<LocalTestLauncher> load(LauncherPaths paths) {
        Path settings = paths.dataDirectory().resolve(FILE_NAME);
        if (!Files.isRegularFile(settings)) {
            return Optional.empty();
        }
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(settings, StandardCharsets.UTF_8)) {
            properties.load(reader);
        } catch (IOException | IllegalArgumentException error) {
            LOGGER.warning("Настройки локального сервера не прочитаны: " + error.getClass().getSimpleName());
            return Optional.empty();
        }
        String command = properties.getProperty("command", "").trim();
        Path directory = Path.of(properties.getProperty("directory", "").trim()).toAbsolutePath().normalize();
        if (command.isEmpty() || !Files.isDirectory(directory)) {
            LOGGER.warning("Настройки локального сервера неполные; кнопка скрыта");
            return Optional.empty();
        }
        return Optional.of(new LocalTestLauncher(List.of(command.split("\\s+")), directory,
                paths.logsDirectory().resolve("local-server.log")));
    }

    /**
     * Returns at once when the port already accepts connections. Otherwise starts the server and
     * waits until it does; a server that exits or never opens the port is stopped, and the failure
     * is reported as LauncherApiException.
     */
    void start(String username) {
        if (accepting()) {
            return;
        }
        Process process;
        try {
            ProcessBuilder builder = new ProcessBuilder(command)
                    .directory(directory.toFile())
                    .redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.appendTo(logFile.toFile()));
            builder.environment().put("TALRAREN_USERNAME", username);
            process = builder.start();
        } catch (IOException error) {
            throw new LauncherApiException("Не удалось запустить локальный сервер", error);
        }
        long deadline = System.currentTimeMillis() + STARTUP_TIMEOUT_MILLIS;
        try {
            while (process.isAlive() && System.currentTimeMillis() < deadline) {
                if (accepting()) {
                    LOGGER.info(() -> "Локальный сервер запущен; pid: " + process.pid());
                    return;
                }
                Thread.sleep(POLL_MILLIS);
            }
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
            stop(process);
            throw new LauncherApiException("Запуск локального сервера был прерван", error);
        }
        stop(process);
        throw new LauncherApiException("Локальный сервер не запустился; журнал: " + logFile);
    }

    private static void stop(Process process) {
        process.descendants().forEach(ProcessHandle::destroy);
        process.destroy();
    }

    private static boolean accepting() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(HOST, PORT), 500);
            return true;
        } catch (IOException error) {
            return false;
        }
    }
}
