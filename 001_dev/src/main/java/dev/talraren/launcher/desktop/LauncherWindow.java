package dev.talraren.launcher.desktop;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.net.URI;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Main launcher window. The mutable fields below are read and written only on the Swing event
 * thread. Worker tasks get what they need through captured locals or final fields, and they post
 * results back with SwingUtilities.invokeLater, because Swing components must not be changed from
 * other threads.
 */
final class LauncherWindow {

    private static final Logger LOGGER = Logger.getLogger(LauncherWindow.class.getName());

    private static final Color BACKGROUND = new Color(15, 17, 22);
    private static final Color PANEL = new Color(25, 28, 36);
    private static final Color FIELD = new Color(37, 41, 51);
    private static final Color TEXT = new Color(242, 244, 248);
    private static final Color MUTED = new Color(159, 166, 181);
    private static final Color ACCENT = new Color(202, 47, 112);
    private static final Color SUCCESS = new Color(73, 196, 126);
    private static final Color ERROR = new Color(242, 105, 118);
    private static final String STAGING_MANIFEST_URL =
            "https://launcher-portal.example/downloads/profile-staging/v1/manifest.json";
    private static final String STAGING_PUBLIC_KEY_BASE64 =
            "MCowBQYDK2VwAyEAeXuhQ13DKaOHFfKmdX+Y/kJIHTShZp3+tBEGHYQy2Z8=";
    private static final String STAGING_PUBLIC_HOST = "launcher-portal.example";

    private final LauncherPaths paths;
    private final LauncherApiClient apiClient;
    private final ProfileManifestClient manifestClient;
    private final ProfileDownloader profileDownloader;
    private final GameProcessLauncher gameLauncher;
    private final LocalTestLauncher localTestLauncher;
    private final LauncherSelfUpdater selfUpdater;
    private final WindowsCredentialStore credentialStore;

    private final JFrame frame;
    private final JLabel statusLabel;
    private final JProgressBar downloadProgress;
    private JTextField loginField;
    private JPasswordField passwordField;
    private JButton primaryButton;
    private JButton logoutButton;
    private JButton localTestButton;
    private JButton buildingButton;
    private JButton mediaButton;
    private JButton stagingButton;
    /**
     * Each busy flag is true from the click until its launch task completes, whether it succeeds
     * or fails. primaryAction refuses to act while any flag is set, and each launch method checks
     * its own flag plus some of the others.
     */
    private boolean buildingBusy;
    private boolean mediaBusy;
    private boolean stagingBusy;
    private boolean localBusy;
    private Process localProcess;
    private Process buildingProcess;
    private Process mediaProcess;
    private Process stagingProcess;
    /**
     * Null until a login or refresh succeeds, and null again after logout. primaryAction uses it
     * to choose between login and play.
     */
    private LauncherSession session;
    private Process gameProcess;

    LauncherWindow(LauncherPaths paths) {
        this.paths = paths;
        apiClient = new LauncherApiClient();
        manifestClient = new ProfileManifestClient();
        profileDownloader = new ProfileDownloader();
        gameLauncher = new GameProcessLauncher();
        // An empty load leaves this null. In that case the local button stays hidden and
        // launchLocalTest returns at once.
        localTestLauncher = LocalTestLauncher.load(paths).orElse(null);
        selfUpdater = new LauncherSelfUpdater(paths);
        credentialStore = new WindowsCredentialStore();
        frame = new JFrame(LauncherEnvironment.building()
                ? "TalraRen — СТРОИТЕЛЬНЫЙ СЕРВЕР"
                : "TalraRen Launcher — ранняя версия");
        frame.setIconImages(LauncherIcons.load());
        WindowsShortcutIcon.refreshExisting(paths);
        statusLabel = new JLabel("Введите данные аккаунта launcher-portal.example.");
        downloadProgress = new JProgressBar(0, 100);
        buildWindow();
    }

    /**
     * Shows the window, then runs the self-update check before restoring any saved session. The
     * building environment and the "dev" version skip the check and restore immediately.
     */
    void show() {
        frame.setVisible(true);
        LOGGER.info("Главное окно показано");
        // showMessageDialog blocks until the user closes it, so the update check and session
        // restore start only after this warning is dismissed.
        if (GameInstallLocation.hasUnavailableChoice(paths.dataDirectory())) {
            JOptionPane.showMessageDialog(frame,
                    "Ранее выбранная папка игры недоступна. Сейчас используется стандартная папка. "
                            + "Чтобы выбрать новое место, повторно запустите установщик с launcher-portal.example.",
                    "Папка игры недоступна", JOptionPane.WARNING_MESSAGE);
        }
        if (LauncherEnvironment.building() || "dev".equals(LauncherVersion.current())) {
            restoreSession();
            return;
        }
        // Kept disabled until the update check ends, so nobody can log in or start the game while
        // the launcher may be replaced.
        primaryButton.setEnabled(false);
        showStatus("Проверяем обновление лаунчера...", MUTED);
        CompletableFuture.supplyAsync(() -> selfUpdater.installAvailable(message ->
                        SwingUtilities.invokeLater(() -> showStatus(message, MUTED))))
                .whenComplete((updated, error) -> SwingUtilities.invokeLater(() -> {
                    // On failure, updated is null, so the check below is false and the current
                    // version keeps running.
                    if (error != null) {
                        LOGGER.log(Level.WARNING, "Автообновление лаунчера недоступно", unwrap(error));
                        showStatus("Не удалось проверить обновление. Можно играть в текущей версии.", MUTED);
                    }
                    // The window closes only when a newer version was installed and actually
                    // started. restoreSession is then skipped. If the new version fails to start,
                    // the code falls through and this version carries on.
                    if (Boolean.TRUE.equals(updated) && selfUpdater.launchInstalledVersion()) {
                        frame.dispose();
                        return;
                    }
                    // Only a clean check replaces the progress messages. After an error, the
                    // warning shown above stays visible.
                    if (error == null) {
                        showStatus("Лаунчер готов к работе.", MUTED);
                    }
                    primaryButton.setEnabled(true);
                    restoreSession();
                }));
    }

    private void buildWindow() {
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setMinimumSize(new Dimension(760, 680));
        frame.setSize(900, 700);
        frame.setLocationRelativeTo(null);
        frame.setLayout(new BorderLayout());
        frame.getContentPane().setBackground(BACKGROUND);

        JPanel hero = createHeroPanel();
        JPanel form = createFormPanel();
        frame.add(hero, BorderLayout.CENTER);
        frame.add(form, BorderLayout.EAST);
    }

    private JPanel createHeroPanel() {
        JPanel panel = new JPanel();
        panel.setBackground(BACKGROUND);
        panel.setBorder(BorderFactory.createEmptyBorder(58, 58, 58, 38));
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        JLabel brand = label("TALRAREN", 42, Font.BOLD, TEXT);
        JLabel subtitle = label("Собственный лаунчер проекта", 19, Font.PLAIN, MUTED);
        JLabel milestone = label("Этап 5 · запуск Minecraft 26.2", 15, Font.BOLD, ACCENT);
        JLabel explanation = new JLabel("<html><div style='width:340px; line-height:1.45'>"
                + "После проверки файлов лаунчер запускает Minecraft через Java 25 "
                + "и сохраняет отдельный журнал игры для диагностики.</div></html>");
        explanation.setForeground(MUTED);
        explanation.setFont(new Font("SansSerif", Font.PLAIN, 15));
        statusLabel.setForeground(MUTED);
        statusLabel.setFont(new Font("SansSerif", Font.BOLD, 14));

        panel.add(brand);
        panel.add(Box.createRigidArea(new Dimension(0, 6)));
        panel.add(subtitle);
        panel.add(Box.createRigidArea(new Dimension(0, 34)));
        panel.add(milestone);
        panel.add(Box.createRigidArea(new Dimension(0, 14)));
        panel.add(explanation);
        panel.add(Box.createVerticalGlue());
        panel.add(statusLabel);
        return panel;
    }

    private JPanel createFormPanel() {
        JPanel outer = new JPanel(new BorderLayout());
        // BorderLayout.EAST honours only the preferred width. The height of 0 is ignored and the
        // panel stretches to the frame height.
        outer.setPreferredSize(new Dimension(350, 0));
        outer.setBackground(PANEL);
        outer.setBorder(BorderFactory.createEmptyBorder(58, 38, 58, 38));

        JPanel form = new JPanel();
        form.setOpaque(false);
        form.setLayout(new BoxLayout(form, BoxLayout.Y_AXIS));

        JLabel title = label("Вход в аккаунт", 24, Font.BOLD, TEXT);
        JLabel note = label("Те же данные, что используются на сайте", 13, Font.PLAIN, MUTED);

        loginField = createField();
        loginField.setToolTipText("Логин TalraRen");

        passwordField = new JPasswordField();
        styleField(passwordField);
        passwordField.setToolTipText("Пароль TalraRen");

        primaryButton = new JButton("ВОЙТИ");
        stylePrimaryButton(primaryButton);
        // The main button goes through primaryAction, which either logs in or plays depending on
        // whether a session exists.
        primaryButton.addActionListener(event ->
                primaryAction(loginField, passwordField, primaryButton));
        // Pressing Enter in the password field goes straight to login. The field is disabled
        // whenever a session exists or a restore is running, so this cannot log in over an active
        // session.
        passwordField.addActionListener(event -> login(loginField, passwordField, primaryButton));

        logoutButton = new JButton("ВЫЙТИ ИЗ АККАУНТА");
        logoutButton.setFocusPainted(false);
        logoutButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        logoutButton.setBackground(FIELD);
        logoutButton.setForeground(Color.BLACK);
        logoutButton.setFont(new Font("SansSerif", Font.BOLD, 12));
        logoutButton.setMaximumSize(new Dimension(Integer.MAX_VALUE, 38));
        logoutButton.setPreferredSize(new Dimension(260, 38));
        logoutButton.setVisible(false);
        logoutButton.addActionListener(event -> logout());

        localTestButton = new JButton("LOCAL SERVER");
        localTestButton.setFocusPainted(false);
        localTestButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        localTestButton.setBackground(FIELD);
        localTestButton.setForeground(SUCCESS);
        localTestButton.setFont(new Font("SansSerif", Font.BOLD, 12));
        localTestButton.setMaximumSize(new Dimension(Integer.MAX_VALUE, 38));
        localTestButton.setPreferredSize(new Dimension(260, 38));
        // Shown only when LocalTestLauncher.load returned a value.
        localTestButton.setVisible(localTestLauncher != null);
        localTestButton.addActionListener(event -> launchLocalTest());

        buildingButton = new JButton("СТРОИТЕЛЬНЫЙ СЕРВЕР");
        stylePrimaryButton(buildingButton);
        buildingButton.setVisible(false);
        buildingButton.addActionListener(event -> launchBuilding());

        mediaButton = new JButton("MEDIA-СЕРВЕР");
        stylePrimaryButton(mediaButton);
        mediaButton.setVisible(false);
        mediaButton.addActionListener(event -> launchMedia());

        stagingButton = new JButton("ТЕСТОВЫЙ СЕРВЕР");
        stylePrimaryButton(stagingButton);
        stagingButton.setBackground(new Color(44, 116, 152));
        stagingButton.setVisible(false);
        stagingButton.setToolTipText("Отдельная тестовая сборка; доступ ограничен по IP");
        stagingButton.addActionListener(event -> launchStaging());

        form.add(title);
        form.add(Box.createRigidArea(new Dimension(0, 4)));
        form.add(note);
        form.add(Box.createRigidArea(new Dimension(0, 28)));
        form.add(fieldLabel("Логин"));
        form.add(Box.createRigidArea(new Dimension(0, 7)));
        form.add(loginField);
        form.add(Box.createRigidArea(new Dimension(0, 18)));
        form.add(fieldLabel("Пароль"));
        form.add(Box.createRigidArea(new Dimension(0, 7)));
        form.add(passwordField);
        form.add(Box.createRigidArea(new Dimension(0, 24)));
        form.add(primaryButton);
        form.add(Box.createRigidArea(new Dimension(0, 12)));
        form.add(logoutButton);
        form.add(Box.createRigidArea(new Dimension(0, 12)));
        form.add(stagingButton);
        form.add(Box.createRigidArea(new Dimension(0, 12)));
        form.add(localTestButton);
        form.add(Box.createRigidArea(new Dimension(0, 12)));

        // Hidden until a download or runtime install reports progress. The launch tasks hide it
        // again when they complete.
        downloadProgress.setVisible(false);
        downloadProgress.setStringPainted(true);
        downloadProgress.setForeground(SUCCESS);
        downloadProgress.setBackground(FIELD);
        downloadProgress.setBorderPainted(false);
        downloadProgress.setMaximumSize(new Dimension(Integer.MAX_VALUE, 20));
        form.add(downloadProgress);

        form.add(Box.createVerticalGlue());
        JLabel version = label("TalraRen Launcher " + LauncherVersion.current(), 12, Font.PLAIN, MUTED);
        version.setHorizontalAlignment(SwingConstants.CENTER);
        version.setMaximumSize(new Dimension(Integer.MAX_VALUE, 20));
        form.add(version);

        outer.add(form, BorderLayout.CENTER);
        return outer;
    }

    /**
     * Reads the form, clears the password copy on every path, and runs the network call off the
     * event thread.
     */
    private void login(
            JTextField loginField,
            JPasswordField passwordField,
            JButton button
    ) {
        String identifier = loginField.getText().trim();
        // getPassword returns a char array that can be overwritten. It is zeroed on the
        // blank-input return and in the finally below.
        char[] password = passwordField.getPassword();
        if (identifier.isBlank() || password.length == 0) {
            Arrays.fill(password, '\0');
            showStatus("Введите логин и пароль", ERROR);
            Toolkit.getDefaultToolkit().beep();
            return;
        }

        loginField.setEnabled(false);
        passwordField.setEnabled(false);
        button.setEnabled(false);
        button.setText("ВХОД...");
        showStatus("Проверяем аккаунт...", MUTED);

        CompletableFuture.supplyAsync(() -> {
            try {
                return apiClient.login(identifier, password);
            } finally {
                Arrays.fill(password, '\0');
            }
        }).whenComplete((result, error) -> SwingUtilities.invokeLater(() -> {
            // Cleared on both outcomes, so a failed attempt needs the password typed again.
            passwordField.setText("");
            if (error == null) {
                completeLogin(result, false);
                return;
            }

            Throwable cause = unwrap(error);
            // Only LauncherApiException messages reach the user. Anything else shows a generic
            // text, and the log records just the exception class name.
            String message = cause instanceof LauncherApiException
                    ? cause.getMessage()
                    : "Неожиданная ошибка входа";
            LOGGER.warning(() -> "Авторизация не выполнена: " + cause.getClass().getSimpleName());
            loginField.setEnabled(true);
            passwordField.setEnabled(true);
            button.setEnabled(true);
            button.setText("ВОЙТИ");
            showStatus(message, ERROR);
            passwordField.requestFocusInWindow();
        }));
    }

    /**
     * Loads the saved credential and, if there is one, exchanges its refresh token for a new
     * session. With nothing saved, the login form stays as it is. A read failure reports an error
     * and leaves the form usable.
     */
    private void restoreSession() {
        final StoredLauncherCredential stored;
        try {
            stored = credentialStore.load().orElse(null);
        } catch (CredentialStoreException error) {
            LOGGER.warning(() -> "Защищённая launcher-сессия не прочитана: " + error.getMessage());
            showStatus("Не удалось прочитать сохранённый вход. Введите логин и пароль.", ERROR);
            return;
        }
        if (stored == null) {
            return;
        }

        loginField.setText(stored.username());
        loginField.setEnabled(false);
        passwordField.setEnabled(false);
        primaryButton.setEnabled(false);
        primaryButton.setText("АВТОВХОД...");
        showStatus("Восстанавливаем защищённую launcher-сессию...", MUTED);

        CompletableFuture.supplyAsync(() -> apiClient.refresh(stored.refreshToken()))
                .whenComplete((result, error) -> SwingUtilities.invokeLater(() -> {
                    if (error == null) {
                        completeLogin(result, true);
                        return;
                    }

                    Throwable cause = unwrap(error);
                    // The server rejected the stored refresh token, so it is forgotten.
                    if (cause instanceof LauncherApiException apiError
                            && (apiError.statusCode() == 400 || apiError.statusCode() == 401)) {
                        deleteStoredCredential();
                        showStatus("Сохранённая сессия завершена. Введите пароль снова.", MUTED);
                    } else {
                        // Any other failure, such as a network error, keeps the stored credential,
                        // so the next start can try again.
                        showStatus("Автовход временно недоступен. Можно войти вручную.", ERROR);
                    }
                    LOGGER.warning(() -> "Автовход не выполнен: " + cause.getClass().getSimpleName());
                    // Reached on every failure, so the fields disabled above are enabled again.
                    showLoginForm();
                }));
    }

    /**
     * Used by both manual login and automatic restore. The session is set first, so a failure to
     * save the credential afterwards is reported but does not undo the login.
     */
    private void completeLogin(LauncherSession result, boolean automatic) {
        session = result;
        loginField.setText(result.username());
        loginField.setEnabled(false);
        passwordField.setEnabled(false);
        passwordField.setText("");
        primaryButton.setEnabled(true);
        primaryButton.setText("ИГРАТЬ");
        logoutButton.setEnabled(true);
        logoutButton.setVisible(true);
        // The test server button is offered to any logged-in user outside the building
        // environment.
        stagingButton.setVisible(!LauncherEnvironment.building());

        try {
            // Stores the refresh token of the new session in place of the one saved before, so the
            // next start restores from the latest one.
            credentialStore.save(result.username(), result.refreshToken());
            showStatus((automatic
                            ? "Автоматический вход выполнен: "
                            : "Добро пожаловать, ") + result.username() + ". Можно играть.",
                    SUCCESS);
        } catch (CredentialStoreException error) {
            LOGGER.warning(() -> "Launcher-сессия не сохранена: " + error.getMessage());
            showStatus("Вход выполнен, но автосохранение Windows недоступно.", ERROR);
        }
        // Logs the username, the game UUID and the game directory, and no tokens.
        LOGGER.info(() -> (automatic
                    ? "Автоматическая авторизация успешна: "
                    : "Авторизация успешна: ")
                + result.username()
                + "; minecraft UUID: " + result.minecraftUuid()
                + "; game directory: " + paths.gameDirectory());
    }

    /**
     * Hides the button first, then asks the server in the background. If the check fails, the
     * button stays hidden.
     */
    private void updateBuildingAccess(LauncherSession activeSession) {
        buildingButton.setVisible(false);
        if (LauncherEnvironment.building()) {
            return;
        }

        CompletableFuture.supplyAsync(() -> apiClient.hasBuildingAccess(activeSession.accessToken()))
                .whenComplete((allowed, error) -> SwingUtilities.invokeLater(() -> {
                    // Identity check: a reply that arrives after logout or after a newer login
                    // belongs to an old session and is dropped.
                    if (session != activeSession) {
                        return;
                    }
                    if (error != null) {
                        LOGGER.warning(() -> "Доступ к строительному серверу не проверен: "
                                + unwrap(error).getClass().getSimpleName());
                        buildingButton.setVisible(false);
                        return;
                    }
                    buildingButton.setVisible(Boolean.TRUE.equals(allowed));
                    LOGGER.info(() -> "Кнопка строительного сервера: "
                            + (Boolean.TRUE.equals(allowed) ? "доступна" : "скрыта"));
                }));
    }

    /**
     * Works the same way as updateBuildingAccess, for the media button.
     */
    private void updateMediaAccess(LauncherSession activeSession) {
        mediaButton.setVisible(false);
        if (LauncherEnvironment.building()) {
            return;
        }

        CompletableFuture.supplyAsync(() -> apiClient.hasMediaAccess(activeSession.accessToken()))
                .whenComplete((allowed, error) -> SwingUtilities.invokeLater(() -> {
                    if (session != activeSession) {
                        return;
                    }
                    if (error != null) {
                        LOGGER.warning(() -> "Доступ к Media-серверу не проверен: "
                                + unwrap(error).getClass().getSimpleName());
                        mediaButton.setVisible(false);
                        return;
                    }
                    mediaButton.setVisible(Boolean.TRUE.equals(allowed));
                    LOGGER.info(() -> "Кнопка Media-сервера: "
                            + (Boolean.TRUE.equals(allowed) ? "доступна" : "скрыта"));
                }));
    }

    /**
     * Clears the session before the server call, so primaryAction treats the window as logged out
     * at once.
     */
    private void logout() {
        LauncherSession activeSession = session;
        session = null;
        logoutButton.setEnabled(false);
        primaryButton.setEnabled(false);
        showStatus("Завершаем launcher-сессию...", MUTED);

        // With no session there is nothing to revoke, and the task completes without a server
        // call.
        CompletableFuture.runAsync(() -> {
            if (activeSession != null) {
                apiClient.logout(activeSession.accessToken());
            }
        }).whenComplete((ignored, error) -> SwingUtilities.invokeLater(() -> {
            // The local credential is deleted whatever the server answered, so a failed server
            // logout still prevents the next automatic login.
            deleteStoredCredential();
            showLoginForm();
            passwordField.setText("");
            if (error == null) {
                showStatus("Вы вышли из аккаунта. Сохранённый вход удалён.", MUTED);
            } else {
                LOGGER.warning(() -> "Серверный выход не подтверждён: "
                        + unwrap(error).getClass().getSimpleName());
                showStatus("Локальный вход удалён. Сервер временно не подтвердил выход.", ERROR);
            }
        }));
    }

    /**
     * Resets every control that a session or a side launch may have changed. The logout button is
     * re-enabled while hidden so it works after the next login.
     */
    private void showLoginForm() {
        loginField.setEnabled(true);
        passwordField.setEnabled(true);
        primaryButton.setEnabled(true);
        primaryButton.setText("ВОЙТИ");
        logoutButton.setVisible(false);
        logoutButton.setEnabled(true);
        stagingButton.setVisible(false);
        stagingButton.setEnabled(true);
        stagingButton.setText("ТЕСТОВЫЙ СЕРВЕР");
        passwordField.requestFocusInWindow();
    }

    /**
     * A deletion failure is only logged. Callers carry on as if the credential were gone.
     */
    private void deleteStoredCredential() {
        try {
            credentialStore.delete();
        } catch (CredentialStoreException error) {
            LOGGER.warning(() -> "Защищённая launcher-сессия не удалена: " + error.getMessage());
        }
    }

    private void primaryAction(
            JTextField loginField,
            JPasswordField passwordField,
            JButton button
    ) {
        // Ignores the click while a building, media, test or local launch is being prepared.
        if (buildingBusy || mediaBusy || stagingBusy || localBusy) {
            return;
        }
        if (session == null) {
            login(loginField, passwordField, button);
            return;
        }
        play(button);
    }

    /**
     * Fetches the manifest, syncs files into the main game directory, then starts the game. The
     * window closes once the process is running.
     */
    private void play(JButton button) {
        // Blocks a second start while the earlier game process is still alive.
        if (gameProcess != null && gameProcess.isAlive()) {
            showStatus("Minecraft уже запущен", MUTED);
            Toolkit.getDefaultToolkit().beep();
            return;
        }

        // Captured at click time, so the background task keeps using this session even if the
        // field changes later.
        LauncherSession activeSession = session;
        button.setEnabled(false);
        button.setText("ПОДГОТОВКА...");
        downloadProgress.setValue(0);
        downloadProgress.setString("Подготовка...");
        downloadProgress.setVisible(true);
        showStatus("Проверяем обновления игры...", MUTED);

        CompletableFuture.supplyAsync(() -> {
            GameProfileManifest manifest = manifestClient.fetch();
            // Progress callbacks arrive on the worker thread and are posted to the event thread
            // before they touch the bar.
            DownloadResult result = profileDownloader.download(
                    manifest,
                    paths.gameDirectory(),
                    progress -> SwingUtilities.invokeLater(() -> showDownloadProgress(progress)));
            LOGGER.info(() -> "Сборка синхронизирована; downloaded: "
                    + result.downloadedFiles() + "; reused: " + result.reusedFiles()
                    + "; directory: " + paths.gameDirectory());

            // Posted before gameLauncher.start begins, so this update enters the event queue ahead
            // of any runtime progress.
            SwingUtilities.invokeLater(() -> {
                button.setText("ЗАПУСК...");
                showStatus("Запускаем Minecraft через Java 25...", MUTED);
            });
            return gameLauncher.start(
                    activeSession,
                    manifest,
                    paths,
                    LauncherEnvironment.building(),
                    progress -> SwingUtilities.invokeLater(() -> showJavaRuntimeProgress(progress)));
        }).whenComplete((launch, error) -> SwingUtilities.invokeLater(() -> {
            // Reset here because the runtime install stage may have left the bar indeterminate.
            downloadProgress.setIndeterminate(false);
            downloadProgress.setVisible(false);
            if (error != null) {
                Throwable cause = unwrap(error);
                String message = cause instanceof LauncherApiException
                        ? cause.getMessage()
                        : "Неожиданная ошибка запуска Minecraft";
                LOGGER.log(Level.WARNING, "Minecraft не запущен: " + message, cause);
                button.setEnabled(true);
                button.setText("ИГРАТЬ");
                showStatus(message, ERROR);
                return;
            }

            // The game runs as its own OS process, so disposing the window does not stop it.
            gameProcess = launch.process();
            LOGGER.info(() -> "Minecraft запущен; pid: " + gameProcess.pid()
                    + "; log: " + launch.logFile() + "; закрываем окно launcher");
            frame.dispose();
        }));
    }

    /**
     * Starts the building profile from its own manifest and its own directory. It acts only while
     * the button is visible.
     */
    private void launchBuilding() {
        if (!buildingButton.isVisible() || buildingBusy || mediaBusy || localBusy
                || (buildingProcess != null && buildingProcess.isAlive())) {
            return;
        }
        if (session == null) {
            showStatus("Сначала войдите в аккаунт TalraRen", MUTED);
            return;
        }
        // A disabled primary button with no live game means a login, restore, update check or play
        // preparation is still running.
        if (!primaryButton.isEnabled() && (gameProcess == null || !gameProcess.isAlive())) {
            showStatus("Дождитесь завершения текущей операции", MUTED);
            return;
        }

        LauncherSession selectedSession = session;
        // Remembered so the completion handler can restore the button. Afterwards it is enabled if
        // it was enabled before or if no game is running.
        final boolean primaryEnabled = primaryButton.isEnabled();
        buildingBusy = true;
        buildingButton.setEnabled(false);
        buildingButton.setText("ПОДГОТОВКА СТРОЙКИ...");
        primaryButton.setEnabled(false);
        logoutButton.setEnabled(false);
        downloadProgress.setVisible(true);
        showStatus("Проверяем отдельную строительную сборку...", MUTED);

        CompletableFuture.supplyAsync(() -> {
            URI uri = URI.create(
                    "https://launcher-portal.example/downloads/profile-building/v1/manifest.json");
            // The signature is fetched from the manifest URL with ".sig" appended, for example
            // ".../manifest.json.sig".
            GameProfileManifest manifest = new ProfileManifestClient(
                    uri, URI.create(uri + ".sig")).fetch();
            LauncherPaths buildingPaths = LauncherPaths.buildingFrom(paths);
            profileDownloader.download(
                    manifest,
                    buildingPaths.gameDirectory(),
                    progress -> SwingUtilities.invokeLater(() -> showDownloadProgress(progress)));
            // Passes true where play passes LauncherEnvironment.building().
            return gameLauncher.start(
                    selectedSession,
                    manifest,
                    buildingPaths,
                    true,
                    progress -> SwingUtilities.invokeLater(() -> showJavaRuntimeProgress(progress)));
        }).whenComplete((launch, error) -> SwingUtilities.invokeLater(() -> {
            buildingBusy = false;
            primaryButton.setEnabled(primaryEnabled || gameProcess == null || !gameProcess.isAlive());
            logoutButton.setEnabled(true);
            downloadProgress.setVisible(false);
            if (error != null) {
                buildingButton.setEnabled(true);
                buildingButton.setText("СТРОИТЕЛЬНЫЙ СЕРВЕР");
                Throwable cause = unwrap(error);
                showStatus(cause instanceof LauncherApiException
                        ? cause.getMessage()
                        : "Не удалось запустить строительную сборку", ERROR);
                LOGGER.log(Level.WARNING, "Building launch failed", cause);
                return;
            }
            // Kept so the guard at the top can refuse a second building launch while this process
            // is alive.
            buildingProcess = launch.process();
            LOGGER.info(() -> "Строительный Minecraft запущен; pid: " + buildingProcess.pid()
                    + "; закрываем окно launcher");
            frame.dispose();
        }));
    }

    /**
     * Installs the same manifest as play, but into the separate media directory, and points the
     * game at the media server target.
     */
    private void launchMedia() {
        if (!mediaButton.isVisible() || mediaBusy || buildingBusy
                || (mediaProcess != null && mediaProcess.isAlive())) {
            return;
        }
        if (session == null) {
            showStatus("Сначала войдите в аккаунт TalraRen", MUTED);
            return;
        }
        if (!primaryButton.isEnabled() && (gameProcess == null || !gameProcess.isAlive())) {
            showStatus("Дождитесь завершения текущей операции", MUTED);
            return;
        }

        LauncherSession selectedSession = session;
        final boolean primaryEnabled = primaryButton.isEnabled();
        mediaBusy = true;
        mediaButton.setEnabled(false);
        mediaButton.setText("ПОДГОТОВКА MEDIA...");
        primaryButton.setEnabled(false);
        logoutButton.setEnabled(false);
        downloadProgress.setVisible(true);
        showStatus("Проверяем отдельную Media-сборку...", MUTED);

        CompletableFuture.supplyAsync(() -> {
            // Uses the same manifest client as play. Only the target directory and the server
            // differ.
            GameProfileManifest manifest = manifestClient.fetch();
            LauncherPaths mediaPaths = LauncherPaths.mediaFrom(paths);
            profileDownloader.download(
                    manifest,
                    mediaPaths.gameDirectory(),
                    progress -> SwingUtilities.invokeLater(() -> showDownloadProgress(progress)));
            return gameLauncher.start(
                    selectedSession,
                    manifest,
                    mediaPaths,
                    new GameProcessLauncher.ServerTarget("launcher-portal.example", 25569, "DayZ Media", 10),
                    progress -> SwingUtilities.invokeLater(() -> showJavaRuntimeProgress(progress)));
        }).whenComplete((launch, error) -> SwingUtilities.invokeLater(() -> {
            mediaBusy = false;
            primaryButton.setEnabled(primaryEnabled || gameProcess == null || !gameProcess.isAlive());
            logoutButton.setEnabled(true);
            downloadProgress.setVisible(false);
            if (error != null) {
                mediaButton.setEnabled(true);
                mediaButton.setText("MEDIA-СЕРВЕР");
                Throwable cause = unwrap(error);
                showStatus(cause instanceof LauncherApiException
                        ? cause.getMessage()
                        : "Не удалось запустить Media-сборку", ERROR);
                LOGGER.log(Level.WARNING, "Media launch failed", cause);
                return;
            }
            mediaProcess = launch.process();
            LOGGER.info(() -> "Media Minecraft запущен; pid: " + mediaProcess.pid()
                    + "; закрываем окно launcher");
            frame.dispose();
        }));
    }

    /**
     * Launches the test profile, which has its own manifest URL, its own key and its own
     * directory.
     */
    private void launchStaging() {
        if (!stagingButton.isVisible() || stagingBusy || buildingBusy || mediaBusy
                || (stagingProcess != null && stagingProcess.isAlive())) {
            return;
        }
        if (session == null) {
            showStatus("Сначала войдите в аккаунт TalraRen", MUTED);
            return;
        }
        if (!primaryButton.isEnabled() && (gameProcess == null || !gameProcess.isAlive())) {
            showStatus("Дождитесь завершения текущей операции", MUTED);
            return;
        }

        LauncherSession selectedSession = session;
        final boolean primaryEnabled = primaryButton.isEnabled();
        stagingBusy = true;
        stagingButton.setEnabled(false);
        stagingButton.setText("ПОДГОТОВКА ТЕСТА...");
        primaryButton.setEnabled(false);
        logoutButton.setEnabled(false);
        downloadProgress.setVisible(true);
        showStatus("Проверяем отдельную тестовую сборку...", MUTED);

        CompletableFuture.supplyAsync(() -> {
            URI uri = URI.create(STAGING_MANIFEST_URL);
            // The third argument, STAGING_PUBLIC_KEY_BASE64, is passed here and in
            // launchLocalTest. The main and building clients do not get it.
            GameProfileManifest manifest = new ProfileManifestClient(
                    uri, URI.create(uri + ".sig"), STAGING_PUBLIC_KEY_BASE64).fetch();
            LauncherPaths stagingPaths = LauncherPaths.stagingFrom(paths);
            profileDownloader.download(
                    manifest,
                    stagingPaths.gameDirectory(),
                    progress -> SwingUtilities.invokeLater(() -> showDownloadProgress(progress)));
            return gameLauncher.start(
                    selectedSession,
                    manifest,
                    stagingPaths,
                    stagingTarget(),
                    progress -> SwingUtilities.invokeLater(() -> showJavaRuntimeProgress(progress)));
        }).whenComplete((launch, error) -> SwingUtilities.invokeLater(() -> {
            stagingBusy = false;
            primaryButton.setEnabled(primaryEnabled || gameProcess == null || !gameProcess.isAlive());
            logoutButton.setEnabled(true);
            downloadProgress.setVisible(false);
            if (error != null) {
                stagingButton.setEnabled(true);
                stagingButton.setText("ТЕСТОВЫЙ СЕРВЕР");
                Throwable cause = unwrap(error);
                showStatus(cause instanceof LauncherApiException
                        ? cause.getMessage()
                        : "Не удалось запустить тестовую сборку", ERROR);
                LOGGER.log(Level.WARNING, "Staging launch failed", cause);
                return;
            }
            stagingProcess = launch.process();
            LOGGER.info(() -> "Staging Minecraft запущен; pid: " + stagingProcess.pid()
                    + "; закрываем окно launcher");
            frame.dispose();
        }));
    }

    /**
     * Static and package-visible, so the staging target can be built without a window instance.
     */
    static GameProcessLauncher.ServerTarget stagingTarget() {
        return new GameProcessLauncher.ServerTarget(
                STAGING_PUBLIC_HOST, 25567, "DayZ Test", 10);
    }

    /**
     * Starts the local server helper first, then installs the staging manifest into the staging
     * directory and points the game at 127.0.0.1.
     */
    private void launchLocalTest() {
        if (localTestLauncher == null || localBusy || stagingBusy || buildingBusy || mediaBusy
                || (localProcess != null && localProcess.isAlive())) {
            return;
        }
        if (session == null) {
            showStatus("Сначала войдите в аккаунт TalraRen", MUTED);
            return;
        }

        LauncherSession selectedSession = session;
        final boolean primaryEnabled = primaryButton.isEnabled();
        localBusy = true;
        localTestButton.setEnabled(false);
        localTestButton.setText("ПОДГОТОВКА LOCAL...");
        primaryButton.setEnabled(false);
        logoutButton.setEnabled(false);
        downloadProgress.setVisible(true);
        showStatus("Проверяем локальный сервер и тестовую сборку...", MUTED);

        CompletableFuture.supplyAsync(() -> {
            // Runs first. If it throws, nothing is downloaded and the failure reaches the handler
            // below.
            localTestLauncher.start(selectedSession.username());
            URI uri = URI.create(STAGING_MANIFEST_URL);
            GameProfileManifest manifest = new ProfileManifestClient(
                    uri, URI.create(uri + ".sig"), STAGING_PUBLIC_KEY_BASE64).fetch();
            // Shares the staging directory with launchStaging, so both use the same installed
            // files.
            LauncherPaths stagingPaths = LauncherPaths.stagingFrom(paths);
            profileDownloader.download(
                    manifest,
                    stagingPaths.gameDirectory(),
                    progress -> SwingUtilities.invokeLater(() -> showDownloadProgress(progress)));
            return gameLauncher.start(
                    selectedSession,
                    manifest,
                    stagingPaths,
                    new GameProcessLauncher.ServerTarget("127.0.0.1", 25567, "DayZ Local", 4),
                    true,
                    progress -> SwingUtilities.invokeLater(() -> showJavaRuntimeProgress(progress)));
        }).whenComplete((launch, error) -> SwingUtilities.invokeLater(() -> {
            localBusy = false;
            primaryButton.setEnabled(primaryEnabled || gameProcess == null || !gameProcess.isAlive());
            logoutButton.setEnabled(true);
            downloadProgress.setVisible(false);
            if (error != null) {
                localTestButton.setEnabled(true);
                localTestButton.setText("LOCAL SERVER");
                Throwable cause = unwrap(error);
                String message = cause instanceof LauncherApiException
                        ? cause.getMessage()
                        : "Неожиданная ошибка локального запуска";
                LOGGER.log(Level.WARNING, "Локальный test-контур не запущен", cause);
                showStatus(message, ERROR);
                return;
            }
            localProcess = launch.process();
            LOGGER.info(() -> "Local Minecraft запущен; pid: " + localProcess.pid()
                    + "; закрываем окно launcher");
            frame.dispose();
        }));
    }

    /**
     * Example: 42 percent done with 21 of 50 files shows "42% · 21/50".
     */
    private void showDownloadProgress(DownloadProgress progress) {
        // Cleared because the runtime install stage may have set the bar to indeterminate.
        downloadProgress.setIndeterminate(false);
        downloadProgress.setVisible(true);
        downloadProgress.setValue(progress.percentage());
        downloadProgress.setString(progress.percentage() + "% · "
                + progress.completedFiles() + "/" + progress.totalFiles());
        showStatus("Загружается: " + shortenPath(progress.currentPath()), MUTED);
    }

    private void showJavaRuntimeProgress(JavaRuntimeProgress progress) {
        downloadProgress.setVisible(true);
        // The install stage is shown as a spinning bar with no percentage. Every other stage is
        // drawn as a download percentage.
        if (progress.stage() == JavaRuntimeProgress.Stage.INSTALLING) {
            downloadProgress.setIndeterminate(true);
            downloadProgress.setString("Установка Java 25...");
            showStatus("Устанавливаем Java 25 — это требуется только один раз",
                    MUTED);
            return;
        }

        downloadProgress.setIndeterminate(false);
        downloadProgress.setValue(progress.percentage());
        downloadProgress.setString("Java 25 · " + progress.percentage() + "%");
        showStatus("Скачиваем Java 25 — это требуется только один раз", MUTED);
    }

    /**
     * Keeps the last 53 characters behind an ellipsis, so the result is at most 54 characters. A
     * 60-character path loses its first 7 characters. Null and short paths come back unchanged.
     */
    private static String shortenPath(String path) {
        if (path == null || path.length() <= 54) {
            return path;
        }
        return "…" + path.substring(path.length() - 53);
    }

    private void showStatus(String message, Color color) {
        statusLabel.setText(message);
        statusLabel.setForeground(color);
    }

    /**
     * A failure inside supplyAsync reaches whenComplete wrapped in a CompletionException. This
     * strips one layer so instanceof checks see the original exception. Other throwables, and a
     * wrapper with no cause, are returned as they are.
     */
    private static Throwable unwrap(Throwable error) {
        if (error instanceof CompletionException && error.getCause() != null) {
            return error.getCause();
        }
        return error;
    }

    private static JTextField createField() {
        JTextField field = new JTextField();
        styleField(field);
        return field;
    }

    private static void stylePrimaryButton(JButton button) {
        button.setFocusPainted(false);
        button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        button.setBackground(ACCENT);
        button.setForeground(Color.BLACK);
        button.setFont(new Font("SansSerif", Font.BOLD, 13));
        button.setMaximumSize(new Dimension(Integer.MAX_VALUE, 44));
        button.setPreferredSize(new Dimension(260, 44));
    }

    private static void styleField(JTextField field) {
        field.setBackground(FIELD);
        field.setForeground(TEXT);
        field.setCaretColor(TEXT);
        field.setFont(new Font("SansSerif", Font.PLAIN, 15));
        field.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(new Color(61, 66, 80)),
                BorderFactory.createEmptyBorder(9, 11, 9, 11)));
        field.setMaximumSize(new Dimension(Integer.MAX_VALUE, 42));
        field.setPreferredSize(new Dimension(260, 42));
    }

    private static JLabel fieldLabel(String text) {
        return label(text, 13, Font.BOLD, MUTED);
    }

    private static JLabel label(String text, int size, int style, Color color) {
        JLabel label = new JLabel(text);
        label.setForeground(color);
        label.setFont(new Font("SansSerif", style, size));
        return label;
    }
}
