package dev.talraren.launcher.desktop;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public final class TalraRenLauncher {
    private static final Logger LOGGER = Logger.getLogger(TalraRenLauncher.class.getName());

    private TalraRenLauncher() {
    }

    public static void main(String[] args) {
        // Installed first, so an uncaught error on any thread, including the Swing one, gets
        // logged.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) ->
                LOGGER.log(Level.SEVERE, "Необработанная ошибка в потоке " + thread.getName(), error));
        LauncherPaths paths = LauncherPaths.create();
        // Configured before any further logging, so startup messages reach the logs directory.
        LauncherLogging.initialize(paths.logsDirectory());
        LOGGER.info(() -> "TalraRen Launcher starting; data directory: " + paths.dataDirectory());
        // A true result ends main here without building any UI.
        if (LauncherSelfUpdater.launchInstalledVersion(paths)) {
            return;
        }
        // Swing components are created only on the event dispatch thread.
        SwingUtilities.invokeLater(() -> {
            configureSystemUi();
            LauncherWindow window = new LauncherWindow(paths);
            window.show();
        });
    }

    private static void configureSystemUi() {
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception error) {
            LOGGER.log(Level.WARNING, "Не удалось включить системное оформление", error);
        }
    }
}
