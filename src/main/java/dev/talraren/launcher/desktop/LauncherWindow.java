/*
 * Builds and runs the launcher's main Swing window. The sidebar holds the project links, the
 * account card and the footer. The server panel holds the launch rows, the online statistics and a
 * status area with a progress bar. Slow work (self-update, login, session refresh, access checks,
 * manifest fetch, file sync, process start) runs in CompletableFuture tasks, and results and
 * progress are posted back with SwingUtilities.invokeLater before widgets change. The session
 * field, the five busy flags and the four process handles are the shared state: a launch starts
 * only when no busy flag is set, and access results are dropped if the session changed meanwhile.
 * After construction, show must be called to start polling, the update check and session restore.
 */
package dev.talraren.launcher.desktop;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

final class LauncherWindow {
    private static final Logger LOGGER = Logger.getLogger(LauncherWindow.class.getName());

    /**
     * Shared palette. MUTED is the neutral status colour, SUCCESS and ERROR colour both the status
     * label and the account note, and PANEL has alpha 238, so the backdrop shows through it
     * slightly.
     */
    private static final Color BACKGROUND = new Color(233, 238, 229);
    private static final Color PANEL = new Color(246, 248, 242, 238);
    private static final Color FIELD = new Color(229, 235, 224);
    private static final Color TEXT = new Color(39, 50, 36);
    private static final Color MUTED = new Color(105, 117, 99);
    private static final Color ACCENT = new Color(75, 140, 43);
    private static final Color SUCCESS = new Color(60, 117, 34);
    private static final Color ERROR = new Color(170, 55, 44);
    /**
     * Read by both launchStaging and launchLocalTest; each builds the signature location by
     * appending ".sig" to this address.
     */
    private static final String STAGING_MANIFEST_URL =
            "https://game-portal.example/downloads/profile-staging/v1/manifest.json";
    private static final String STAGING_PUBLIC_KEY_BASE64 =
            "MCowBQYDK2VwAyEAeXuhQ13DKaOHFfKmdX+Y/kJIHTShZp3+tBEGHYQy2Z8=";
    private static final String STAGING_PUBLIC_HOST = "game-portal.example";

    private final LauncherPaths paths;
    private final LauncherApiClient apiClient;
    /**
     * Asked with the session's minecraftUuid whether the test row may be shown, whereas the
     * building and media checks go through apiClient with the access token.
     */
    private final StagingAccessClient stagingAccessClient;
    private final ProfileManifestClient manifestClient;
    private final ProfileDownloader profileDownloader;
    private final GameProcessLauncher gameLauncher;
    /**
     * Null when LocalTestLauncher.load finds nothing; launchLocalTest and the local button's
     * visibility both check for null first.
     */
    private final LocalTestLauncher localTestLauncher;
    private final LauncherSelfUpdater selfUpdater;
    /**
     * Holds the username and refresh token saved by completeLogin; restoreSession reads them at
     * start-up, and logout or a rejected refresh deletes them.
     */
    private final WindowsCredentialStore credentialStore;
    private final JFrame frame;
    private final JLabel statusLabel;
    private final AnimatedDownloadBar downloadProgress;

    private JTextField loginField;
    private JPasswordField passwordField;
    private JButton primaryButton;
    private JButton loginButton;
    private JCheckBox closeOnLaunch;
    private LauncherPreferences preferences;
    private JLabel onlineLabel;
    private JLabel serverCountLabel;
    private JProgressBar serverOccupancy;
    private final ServerOnlineClient onlineClient = new ServerOnlineClient();
    /**
     * Created in show rather than in the constructor, so it is null until the window is shown.
     */
    private Timer onlineTimer;
    /**
     * Set while an online fetch is pending, so a timer tick during a slow fetch does not start a
     * second request.
     */
    private boolean onlineBusy;
    private JButton logoutButton;
    private JButton localTestButton;
    private JButton buildingButton;
    private JButton mediaButton;
    private JButton stagingButton;
    private JPanel loginFields;
    private JLabel accountName;
    private JLabel accountNote;
    /**
     * Stays false until a submit finds an empty field; from then on every keystroke re-runs
     * updateValidation, until a complete submit or showLoginForm turns it off again.
     */
    private boolean validationShown;
    /**
     * Each busy flag is set when a launch is clicked and cleared in that launch's completion
     * handler on the event thread; launchInProgress ORs all five.
     */
    private boolean primaryBusy;
    private boolean buildingBusy;
    private boolean mediaBusy;
    private boolean stagingBusy;
    private boolean localBusy;
    /**
     * Process handles are kept only to ask isAlive: gameProcess and mediaProcess count as
     * production games, stagingProcess and localProcess as test games, and buildingProcess is
     * checked only by launchBuilding.
     */
    private Process localProcess;
    private Process buildingProcess;
    private Process mediaProcess;
    private Process stagingProcess;
    /**
     * Null means logged out. The access checks compare it by identity with the session they
     * started with, to detect a logout or a new login.
     */
    private LauncherSession session;
    private Process gameProcess;

    /**
     * Normal start-up path, with the real credential store and shortcut icon refresh.
     */
    LauncherWindow(LauncherPaths paths) {
        this(paths, false);
    }

    LauncherWindow(LauncherPaths paths, boolean designPreview) {
        this.paths = paths;
        apiClient = new LauncherApiClient();
        stagingAccessClient = new StagingAccessClient();
        manifestClient = new ProfileManifestClient();
        profileDownloader = new ProfileDownloader();
        gameLauncher = new GameProcessLauncher();
        // A missing local test configuration leaves this field null, which also keeps the
        // local-server button hidden.
        localTestLauncher = LocalTestLauncher.load(paths).orElse(null);
        selfUpdater = new LauncherSelfUpdater(paths);
        // In preview mode the random UUID suffix gives each run its own credential store name,
        // separate from the default store, so a preview neither reads nor overwrites the real
        // saved login.
        credentialStore = designPreview
                ? new WindowsCredentialStore("TalraRen Launcher Preview " + UUID.randomUUID())
                : new WindowsCredentialStore();
        frame = new JFrame(LauncherEnvironment.building()
                ? "TALRAREN — Строительный сервер"
                : "TALRAREN Launcher");
        frame.setIconImages(LauncherIcons.load());
        // Обновляем иконки существующих ярлыков, кроме режима предпросмотра.
        if (!designPreview) {
            WindowsShortcutIcon.refreshExisting(paths);
        }
        statusLabel = new JLabel("Войди в аккаунт, чтобы начать играть.");
        downloadProgress = new AnimatedDownloadBar();
        // The close-on-launch value read from this file seeds the checkbox in createSidebar.
        preferences = new LauncherPreferences(paths.dataDirectory().resolve("ui.properties"));
        // Must run after statusLabel, downloadProgress and preferences are assigned, because
        // createSidebar reads preferences and createServerPanel styles and adds the status label
        // and progress bar.
        buildWindow();
        // windowClosed also fires after frame.dispose, so the poll timer stops when the window is
        // closed after a launch or a self-update hand-over; the null check covers a window closed
        // before show created the timer.
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent event) {
                if (onlineTimer != null) {
                    onlineTimer.stop();
                }
            }
        });
    }

    /**
     * Shows the frame, starts online polling, warns about an unavailable install folder, then
     * either runs the self-update check or goes straight to restoring the saved session.
     */
    void show() {
        frame.setVisible(true);
        // A javax.swing.Timer fires on the event thread every 30 000 ms; the direct refreshOnline
        // call fills the statistics at once instead of after the first 30 seconds.
        onlineTimer = new Timer(30_000, event -> refreshOnline());
        onlineTimer.start();
        refreshOnline();
        LOGGER.info("Главное окно показано");
        if (GameInstallLocation.hasUnavailableChoice(paths.dataDirectory())) {
            JOptionPane.showMessageDialog(
                    frame,
                    "Ранее выбранная папка игры недоступна. Сейчас используется стандартная папка. "
                            + "Чтобы выбрать новое место, повторно запустите установщик с game-portal.example.",
                    "Папка игры недоступна",
                    JOptionPane.WARNING_MESSAGE);
        }
        // The update check is skipped in building mode and when the version string is exactly
        // "dev". During the check both buttons are disabled, so no login or launch can start while
        // the launcher may be replaced.
        if (!LauncherEnvironment.building() && !"dev".equals(LauncherVersion.current())) {
            primaryButton.setEnabled(false);
            loginButton.setEnabled(false);
            showStatus("Проверяем обновление лаунчера...", MUTED);
            // installAvailable runs on the common pool; each progress message it reports is posted
            // to the status label on the event thread.
            CompletableFuture.supplyAsync(
                    () -> selfUpdater.installAvailable(message -> SwingUtilities.invokeLater(() ->
                            showStatus(message, MUTED))))
                    .whenComplete((updated, error) -> SwingUtilities.invokeLater(() -> {
                        if (error != null) {
                            LOGGER.log(Level.WARNING, "Автообновление лаунчера недоступно", unwrap(error));
                            showStatus("Не удалось проверить обновление. Можно играть в текущей версии.", MUTED);
                        }
                        // Only when an update was installed and the new version started does this
                        // window dispose and skip session restore. If starting the new version
                        // fails, control falls through and the current version keeps running.
                        if (Boolean.TRUE.equals(updated) && selfUpdater.launchInstalledVersion()) {
                            frame.dispose();
                            return;
                        }
                        // On error the "could not check" message set above is left in place; the
                        // ready message is shown only after a clean check.
                        if (error == null) {
                            showStatus("Лаунчер готов к работе.", MUTED);
                        }
                        primaryButton.setEnabled(true);
                        loginButton.setEnabled(true);
                        // Session restore waits until the check has finished, so a saved login is
                        // never used while an update might still replace the launcher.
                        restoreSession();
                    }));
            return;
        }
        restoreSession();
    }

    private void buildWindow() {
        // Minimum size is set twice: first a fixed floor, then, once the sidebar exists, raised to
        // fit it.
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setMinimumSize(new Dimension(900, 680));
        frame.setSize(1080, 720);
        frame.setLocationRelativeTo(null);

        JPanel root = new LauncherBackdrop();
        root.setLayout(new BorderLayout());

        JPanel sidebar = createSidebar();
        root.add(sidebar, BorderLayout.WEST);
        // Height is the larger of 680 and the sidebar's preferred height plus 45; for example, a
        // 700-pixel sidebar gives a minimum of 745.
        frame.setMinimumSize(new Dimension(
                900,
                Math.max(680, sidebar.getPreferredSize().height + 45)));
        root.add(createServerPanel(), BorderLayout.CENTER);

        frame.setContentPane(root);
    }

    /**
     * Sidebar in three BorderLayout regions: links on top, the account card pinned to the bottom
     * of the centre, and the folder button, checkbox and logout button at the bottom.
     */
    private JPanel createSidebar() {
        JPanel sidebar = new JPanel(new BorderLayout(0, 12));
        sidebar.setBackground(new Color(237, 242, 232));
        sidebar.setPreferredSize(new Dimension(288, 0));
        sidebar.setBorder(BorderFactory.createEmptyBorder(18, 18, 18, 18));

        JPanel navigation = column();
        navigation.add(label("TALRAREN", 34, Font.BOLD, TEXT));
        navigation.add(Box.createVerticalStrut(2));
        navigation.add(label("ТВОЯ ИСТОРИЯ ВЫЖИВАНИЯ", 10, Font.BOLD, MUTED));
        navigation.add(Box.createVerticalStrut(16));
        addLink(navigation, "Сайт проекта", "https://game-portal.example");
        addLink(navigation, "Правила", "https://game-portal.example/rules");
        addLink(navigation, "Магазин", "https://game-portal.example/shop");
        addLink(navigation, "Поддержка", "https://game-portal.example/contacts");
        sidebar.add(navigation, BorderLayout.NORTH);

        JPanel account = new LauncherSurface(null);
        account.setLayout(new BoxLayout(account, BoxLayout.Y_AXIS));
        account.setBackground(Color.WHITE);
        account.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        accountName = label("Твой аккаунт", 19, Font.BOLD, TEXT);
        accountNote = label("Вход с game-portal.example", 12, Font.PLAIN, MUTED);
        account.add(accountName);
        account.add(Box.createVerticalStrut(5));
        account.add(accountNote);
        account.add(Box.createVerticalStrut(12));
        loginFields = column();
        loginField = createField();
        loginField.getAccessibleContext().setAccessibleName("Логин или почта");
        // Like createField, this anonymous subclass calls LauncherSurface.fill before the normal
        // painting, so the text is drawn over the custom surface.
        passwordField = new JPasswordField() {
            @Override
            protected void paintComponent(Graphics graphics) {
                LauncherSurface.fill(this, graphics);
                super.paintComponent(graphics);
            }
        };
        styleField(passwordField);
        passwordField.getAccessibleContext().setAccessibleName("Пароль");
        // One listener serves both documents, so a change in either field re-checks both through
        // updateValidation, which does nothing until validationShown is set.
        DocumentListener validationListener = new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent event) {
                updateValidation();
            }

            @Override
            public void removeUpdate(DocumentEvent event) {
                updateValidation();
            }

            @Override
            public void changedUpdate(DocumentEvent event) {
                updateValidation();
            }
        };
        loginField.getDocument().addDocumentListener(validationListener);
        passwordField.getDocument().addDocumentListener(validationListener);
        // Enter in the password field submits only when nobody is logged in and the login button
        // is enabled, so Enter during a pending login or update check is ignored.
        passwordField.addActionListener(event -> {
            if (session == null && loginButton.isEnabled()) {
                login(loginField, passwordField, loginButton);
            }
        });

        loginFields.add(fieldLabel("Логин или почта"));
        loginFields.add(Box.createVerticalStrut(6));
        loginFields.add(loginField);
        loginFields.add(Box.createVerticalStrut(10));
        loginFields.add(fieldLabel("Пароль"));
        loginFields.add(Box.createVerticalStrut(6));
        loginFields.add(passwordField);
        loginFields.add(Box.createVerticalStrut(8));
        loginButton = new LauncherButton(true);
        loginButton.setText("Войти");
        loginButton.setForeground(Color.WHITE);
        loginButton.setFont(new Font("Segoe UI", Font.BOLD, 14));
        loginButton.setAlignmentX(Component.LEFT_ALIGNMENT);
        loginButton.setMaximumSize(new Dimension(Integer.MAX_VALUE, 36));
        loginButton.setPreferredSize(new Dimension(220, 36));
        loginButton.addActionListener(event -> login(loginField, passwordField, loginButton));
        loginFields.add(loginButton);
        account.add(loginFields);
        // The wrapper puts the card in its SOUTH slot, so the card stays at the bottom of the
        // sidebar's centre area however tall that area gets.
        JPanel accountPosition = new JPanel(new BorderLayout());
        accountPosition.setOpaque(false);
        accountPosition.add(account, BorderLayout.SOUTH);
        sidebar.add(accountPosition, BorderLayout.CENTER);

        JPanel footer = column();
        JButton folder = secondaryButton("Открыть папку игры");
        folder.setMaximumSize(new Dimension(Integer.MAX_VALUE, 32));
        folder.addActionListener(event -> openGameFolder());
        footer.add(folder);
        footer.add(Box.createVerticalStrut(8));
        // HTML text with a line break keeps the label on two lines inside the fixed 288-pixel
        // sidebar.
        closeOnLaunch = new JCheckBox(
                "<html>Закрывать окно при<br>запуске игры</html>",
                preferences.closeOnLaunch());
        closeOnLaunch.setOpaque(false);
        closeOnLaunch.setForeground(TEXT);
        closeOnLaunch.setFont(new Font("Segoe UI", Font.PLAIN, 12));
        closeOnLaunch.setAlignmentX(Component.LEFT_ALIGNMENT);
        // If the save fails, the checkbox keeps its new state for this run, and finishGameLaunch
        // reads the checkbox rather than the file.
        closeOnLaunch.addActionListener(event -> {
            try {
                preferences.saveCloseOnLaunch(closeOnLaunch.isSelected());
            } catch (IOException error) {
                showStatus("Настройка действует сейчас, но не сохранилась на диске.", ERROR);
            }
        });
        footer.add(closeOnLaunch);
        // Hidden until completeLogin shows it; showLoginForm hides it again.
        logoutButton = secondaryButton("Выйти из аккаунта");
        logoutButton.setVisible(false);
        logoutButton.addActionListener(event -> logout());
        footer.add(logoutButton);
        sidebar.add(footer, BorderLayout.SOUTH);
        return sidebar;
    }

    /**
     * Server panel: a heading with the version, the rows for the main, test, building, media and
     * local servers, and the feedback surface with the status label and progress bar.
     */
    private JPanel createServerPanel() {
        JPanel content = new JPanel(new BorderLayout(0, 20));
        content.setOpaque(false);
        content.setBorder(BorderFactory.createEmptyBorder(28, 28, 24, 28));

        JPanel heading = new JPanel(new BorderLayout());
        heading.setOpaque(false);
        heading.add(label("Выбор сервера", 27, Font.BOLD, Color.WHITE), BorderLayout.WEST);
        heading.add(label("TALRAREN / " + LauncherVersion.current(), 11, Font.PLAIN, new Color(235, 242, 227)), BorderLayout.EAST);
        content.add(heading, BorderLayout.NORTH);

        JPanel center = column();
        primaryButton = new LauncherButton(false);
        primaryButton.setText(LauncherEnvironment.building() ? "Строительный сервер" : "DayZ");
        styleServerRow(primaryButton);
        // primaryAction decides per click between login and play, depending on whether a session
        // exists.
        primaryButton.addActionListener(event ->
                primaryAction(loginField, passwordField, primaryButton));
        JPanel statistics = column();
        onlineLabel = label("Онлайн: …", 16, Font.BOLD, TEXT);
        onlineLabel.setAlignmentX(Component.RIGHT_ALIGNMENT);
        // Placeholder text until refreshOnline gets its first successful answer.
        serverCountLabel = label("Количество серверов: 1", 12, Font.PLAIN, MUTED);
        serverCountLabel.setAlignmentX(Component.RIGHT_ALIGNMENT);
        // Range 0–100 holds the occupancy percentage that refreshOnline computes and caps at 100.
        serverOccupancy = new JProgressBar(0, 100);
        serverOccupancy.setForeground(ACCENT);
        serverOccupancy.setBackground(FIELD);
        serverOccupancy.setBorderPainted(false);
        serverOccupancy.setMaximumSize(new Dimension(180, 5));
        serverOccupancy.setPreferredSize(new Dimension(180, 5));
        serverOccupancy.setAlignmentX(Component.RIGHT_ALIGNMENT);
        statistics.add(onlineLabel);
        statistics.add(Box.createVerticalStrut(5));
        statistics.add(serverOccupancy);
        statistics.add(Box.createVerticalStrut(5));
        statistics.add(serverCountLabel);
        // The primary button also acts as a container: its BorderLayout puts the statistics column
        // on its right edge, next to the button text.
        primaryButton.setLayout(new BorderLayout());
        primaryButton.add(statistics, BorderLayout.EAST);
        center.add(primaryButton);
        center.add(Box.createVerticalStrut(14));
        // Hidden until updateStagingAccess gets a positive answer for the current session.
        stagingButton = new LauncherButton(false);
        stagingButton.setText("DayZ (Test Server)");
        styleServerRow(stagingButton);
        stagingButton.setVisible(false);
        stagingButton.setToolTipText("Отдельная тестовая сборка; доступ по whitelist тестового сервера");
        stagingButton.addActionListener(event -> launchStaging());
        center.add(stagingButton);
        center.add(Box.createVerticalStrut(14));
        JPanel extra = column();
        // The building and media rows stay hidden until their access checks in completeLogin
        // return true.
        buildingButton = secondaryButton("Строительный сервер");
        buildingButton.setVisible(false);
        buildingButton.addActionListener(event -> launchBuilding());
        extra.add(buildingButton);
        mediaButton = secondaryButton("Media-сервер");
        mediaButton.setVisible(false);
        mediaButton.addActionListener(event -> launchMedia());
        extra.add(mediaButton);
        localTestButton = secondaryButton("Локальный сервер");
        // Shown only when a local test configuration loaded and the JVM system property
        // talraren.launcher.showLocalServer is "true".
        localTestButton.setVisible(localTestLauncher != null
                && Boolean.getBoolean("talraren.launcher.showLocalServer"));
        localTestButton.addActionListener(event -> launchLocalTest());
        extra.add(localTestButton);
        center.add(extra);
        center.add(Box.createVerticalGlue());
        content.add(center, BorderLayout.CENTER);

        JPanel feedback = new LauncherSurface(new BorderLayout(0, 10));
        feedback.setBackground(PANEL);
        feedback.setBorder(BorderFactory.createEmptyBorder(16, 18, 16, 18));
        statusLabel.setFont(new Font("Segoe UI", Font.PLAIN, 13));
        statusLabel.setForeground(MUTED);
        feedback.add(statusLabel, BorderLayout.CENTER);
        // Hidden until a launch starts; showDownloadProgress and showJavaRuntimeProgress make it
        // visible again on each update.
        downloadProgress.setVisible(false);
        downloadProgress.setStringPainted(true);
        downloadProgress.setForeground(ACCENT);
        downloadProgress.setBackground(FIELD);
        downloadProgress.setBorderPainted(false);
        downloadProgress.setPreferredSize(new Dimension(0, 24));
        feedback.add(downloadProgress, BorderLayout.SOUTH);
        content.add(feedback, BorderLayout.SOUTH);
        return content;
    }

    /**
     * Transparent vertical BoxLayout panel, left-aligned so it lines up with the other
     * left-aligned children.
     */
    private static JPanel column() {
        JPanel panel = new JPanel();
        panel.setOpaque(false);
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setAlignmentX(Component.LEFT_ALIGNMENT);
        return panel;
    }

    /**
     * Shared styling for the flat full-width buttons; callers may override the size afterwards, as
     * addLink does.
     */
    private static JButton secondaryButton(String title) {
        JButton button = new LauncherButton(false);
        button.setText(title);
        button.setAlignmentX(Component.LEFT_ALIGNMENT);
        button.setFont(new Font("Segoe UI", Font.PLAIN, 13));
        button.setBackground(FIELD);
        button.setForeground(TEXT);
        button.setMaximumSize(new Dimension(Integer.MAX_VALUE, 38));
        button.setPreferredSize(new Dimension(220, 38));
        return button;
    }

    /**
     * Each link opens in the system browser. If Desktop browsing throws, the address is shown in
     * the status line so the user can open it by hand.
     */
    private void addLink(JPanel panel, String title, String url) {
        JButton button = secondaryButton(title);
        button.setHorizontalAlignment(SwingConstants.LEFT);
        button.setMaximumSize(new Dimension(Integer.MAX_VALUE, 30));
        button.setPreferredSize(new Dimension(220, 30));
        button.addActionListener(event -> {
            try {
                Desktop.getDesktop().browse(URI.create(url));
            } catch (Exception error) {
                showStatus("Открой " + url + " в браузере.", ERROR);
            }
        });
        panel.add(button);
        panel.add(Box.createVerticalStrut(6));
    }

    /**
     * Opens the main game directory even when the building, media or staging profiles use
     * directories of their own.
     */
    private void openGameFolder() {
        try {
            Desktop.getDesktop().open(paths.gameDirectory().toFile());
        } catch (Exception error) {
            showStatus("Не удалось открыть папку игры.", ERROR);
        }
    }

    /**
     * Fixed 96-pixel height with unbounded width makes each server row stretch across the panel.
     */
    private static void styleServerRow(JButton button) {
        button.setAlignmentX(Component.LEFT_ALIGNMENT);
        button.setBackground(PANEL);
        button.setForeground(ACCENT);
        button.setFont(new Font("Segoe UI", Font.BOLD, 20));
        button.setHorizontalAlignment(SwingConstants.LEFT);
        button.setBorder(BorderFactory.createEmptyBorder(20, 24, 20, 24));
        button.setMaximumSize(new Dimension(Integer.MAX_VALUE, 96));
        button.setPreferredSize(new Dimension(500, 96));
        button.setMinimumSize(new Dimension(200, 96));
    }

    /**
     * Besides the tinted background, the flag is stored under the "talraren.invalid" client
     * property key, then the field is repainted.
     */
    private static void setInvalid(JTextField field, boolean invalid) {
        field.putClientProperty("talraren.invalid", invalid);
        field.setBackground(invalid ? new Color(255, 235, 231) : FIELD);
        field.repaint();
    }

    /**
     * Recomputes the empty-field hints after the first failed submit. The password's char array is
     * zeroed right after its length is read, so the copy does not linger.
     */
    private void updateValidation() {
        if (!validationShown) {
            return;
        }
        boolean missingLogin = loginField.getText().isBlank();
        char[] password = passwordField.getPassword();
        boolean missingPassword = password.length == 0;
        Arrays.fill(password, '\0');
        setInvalid(loginField, missingLogin);
        setInvalid(passwordField, missingPassword);
        // Picks one of four hints; for example, login "abc" with an empty password gives the
        // password-only hint in ERROR, and both filled gives the ready hint in SUCCESS.
        String hint = missingLogin && missingPassword
                ? "Укажи логин и пароль"
                : missingLogin
                ? "Укажи логин или почту"
                : missingPassword ? "Укажи пароль" : "Теперь можно войти";
        accountNote.setText(hint);
        accountNote.setForeground(!missingLogin && !missingPassword ? SUCCESS : ERROR);
        showStatus(hint, !missingLogin && !missingPassword ? SUCCESS : ERROR);
    }

    /**
     * Reads the form, clears the password copy on every path, and runs the network call off the
     * event thread.
     * A disabled login field means a login is already running or a session is active, so a second
     * submit is ignored.
     */
    private void login(JTextField loginField, JPasswordField passwordField, JButton button) {
        if (!loginField.isEnabled()) {
            return;
        }
        // Only the login is trimmed; the password is sent exactly as typed.
        String identifier = loginField.getText().trim();
        char[] password = passwordField.getPassword();
        // With either field empty, the copied password is zeroed, live validation is switched on,
        // and focus goes to the first empty field (login before password).
        if (identifier.isBlank() || password.length == 0) {
            Arrays.fill(password, '\0');
            validationShown = true;
            updateValidation();
            if (identifier.isBlank()) {
                loginField.requestFocusInWindow();
            } else {
                passwordField.requestFocusInWindow();
            }
            return;
        }
        // A complete submit turns live validation off, so clearing a field while the request is
        // pending shows no new hints.
        validationShown = false;
        setInvalid(loginField, false);
        setInvalid(passwordField, false);
        accountNote.setText("Проверяем аккаунт…");
        accountNote.setForeground(MUTED);

        // Disabling the login field is also the guard the method checks at its start, and the one
        // primaryAction checks, so a second submit is ignored until the request ends.
        loginField.setEnabled(false);
        passwordField.setEnabled(false);
        primaryButton.setEnabled(false);
        loginButton.setEnabled(false);
        showStatus("Проверяем аккаунт...", MUTED);

        CompletableFuture.supplyAsync(() -> {
            try {
                return apiClient.login(identifier, password);
            } finally {
                Arrays.fill(password, '\0');
            }
        }).whenComplete((result, error) -> SwingUtilities.invokeLater(() -> {
            // The password field is cleared after both success and failure, so a retry always
            // needs the password typed again.
            passwordField.setText("");
            if (error == null) {
                completeLogin(result, false);
                return;
            }
            Throwable cause = unwrap(error);
            // Only a LauncherApiException's own message is shown; any other failure gets a generic
            // text. Only the exception's class name is logged.
            String message = cause instanceof LauncherApiException
                    ? cause.getMessage()
                    : "Неожиданная ошибка входа";
            LOGGER.warning(() -> "Авторизация не выполнена: " + cause.getClass().getSimpleName());
            loginField.setEnabled(true);
            passwordField.setEnabled(true);
            primaryButton.setEnabled(true);
            loginButton.setEnabled(true);
            accountNote.setText("Вход не выполнен");
            accountNote.setForeground(ERROR);
            showStatus(message, ERROR);
            passwordField.requestFocusInWindow();
        }));
    }

    /**
     * Tries to log in without the form, using the stored refresh token. With nothing stored the
     * method returns silently and the form stays usable.
     */
    private void restoreSession() {
        StoredLauncherCredential stored;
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
        // The stored username is shown at once, and the form and primary button stay disabled
        // until the refresh finishes.
        loginField.setText(stored.username());
        loginField.setEnabled(false);
        passwordField.setEnabled(false);
        primaryButton.setEnabled(false);
        loginButton.setEnabled(false);
        primaryButton.setText("DayZ");
        showStatus("Восстанавливаем защищённую launcher-сессию...", MUTED);

        // The refresh runs on the common pool; on success completeLogin gets automatic = true,
        // which selects the automatic-login greeting.
        CompletableFuture.supplyAsync(() -> apiClient.refresh(stored.refreshToken()))
                .whenComplete((result, error) -> SwingUtilities.invokeLater(() -> {
                    if (error == null) {
                        completeLogin(result, true);
                        return;
                    }
                    Throwable cause = unwrap(error);
                    if (cause instanceof LauncherApiException apiError
                            && (apiError.statusCode() == 400 || apiError.statusCode() == 401)) {
                        // The server rejected the stored refresh token, so it is forgotten.
                        deleteStoredCredential();
                        showStatus("Сохранённая сессия завершена. Введите пароль снова.", MUTED);
                    } else {
                        // Any other failure, such as a network error or a server status other than
                        // 400 or 401, keeps the stored credential, so the next start can try
                        // again.
                        showStatus("Автовход временно недоступен. Можно войти вручную.", ERROR);
                    }
                    LOGGER.warning(() -> "Автовход не выполнен: " + cause.getClass().getSimpleName());
                    // Both failure paths end with the form shown and enabled for a manual login.
                    showLoginForm();
                }));
    }

    /**
     * Switches the sidebar from the login form to the account view. The login button is re-enabled
     * while hidden, so it works as soon as showLoginForm shows the form again. Staging access is
     * rechecked for the new session, with building and media access.
     * Used by both manual login and automatic restore. The session is set first, so a failure to
     * save the credential afterwards is reported but does not undo the login.
     */
    private void completeLogin(LauncherSession result, boolean automatic) {
        session = result;
        loginButton.setEnabled(true);
        loginFields.setVisible(false);
        accountName.setText(result.username());
        accountNote.setText("Аккаунт TALRAREN");
        frame.revalidate();
        loginField.setText(result.username());
        loginField.setEnabled(false);
        passwordField.setEnabled(false);
        passwordField.setText("");
        primaryButton.setEnabled(true);
        primaryButton.setText("DayZ");
        logoutButton.setEnabled(true);
        logoutButton.setVisible(true);
        // The three access checks start concurrently; each hides its row at once and shows it
        // again only if its answer arrives while this session is still current.
        updateStagingAccess(result);
        updateBuildingAccess(result);
        updateMediaAccess(result);
        try {
            // Saves the username and the refresh token returned by this login or refresh, so the
            // next start can restore the session.
            credentialStore.save(result.username(), result.refreshToken());
            showStatus((automatic ? "Автоматический вход выполнен: "
                    : "Добро пожаловать, ") + result.username() + ". Можно играть.", SUCCESS);
        } catch (CredentialStoreException error) {
            LOGGER.warning(() -> "Launcher-сессия не сохранена: " + error.getMessage());
            showStatus("Вход выполнен, но автосохранение Windows недоступно.", ERROR);
        }
        LOGGER.info(() -> (automatic ? "Автоматическая авторизация успешна: "
                : "Авторизация успешна: ")
                + result.username() + "; minecraft UUID: " + result.minecraftUuid()
                + "; game directory: " + paths.gameDirectory());
    }

    /**
     * Hiding the row first means one account's test access never carries over to the next. In
     * building mode the check is skipped and the row stays hidden.
     */
    private void updateStagingAccess(LauncherSession activeSession) {
        stagingButton.setVisible(false);
        if (LauncherEnvironment.building()) {
            return;
        }
        CompletableFuture.supplyAsync(() -> stagingAccessClient.allows(activeSession.minecraftUuid()))
                .whenComplete((allowed, error) -> SwingUtilities.invokeLater(() -> {
                    // A logout or a new login while the request was pending replaces the session
                    // object, so the stale answer is discarded. For example, after logout, session
                    // is null and does not equal activeSession.
                    if (session != activeSession) {
                        return;
                    }
                    if (error != null) {
                        LOGGER.warning(() -> "Доступ к тестовому серверу не проверен: "
                                + unwrap(error).getClass().getSimpleName());
                        stagingButton.setVisible(false);
                        return;
                    }
                    // Boolean.TRUE.equals treats a null answer the same as false.
                    stagingButton.setVisible(Boolean.TRUE.equals(allowed));
                    frame.revalidate();
                    LOGGER.info(() -> "Кнопка тестового сервера: "
                            + (Boolean.TRUE.equals(allowed) ? "доступна" : "скрыта"));
                }));
    }

    /**
     * Same pattern as updateStagingAccess: hide first, skip in building mode, drop answers for a
     * replaced session; the answer comes from apiClient using the access token.
     */
    private void updateBuildingAccess(LauncherSession activeSession) {
        buildingButton.setVisible(false);
        if (LauncherEnvironment.building()) {
            return;
        }
        CompletableFuture.supplyAsync(() -> apiClient.hasBuildingAccess(activeSession.accessToken()))
                .whenComplete((allowed, error) -> SwingUtilities.invokeLater(() -> {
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
     * Same pattern as updateBuildingAccess, for the media row.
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

    private void logout() {
        // Logging out is refused while any launch is being prepared, since that launch already
        // holds the session.
        if (launchInProgress()) {
            showStatus("Дождись завершения подготовки игры, затем выйди из аккаунта.", MUTED);
            return;
        }
        LauncherSession activeSession = session;
        // The session is cleared before the server call, so a primary click in the meantime cannot
        // play, and any pending access answers are dropped.
        session = null;
        logoutButton.setEnabled(false);
        primaryButton.setEnabled(false);
        showStatus("Завершаем launcher-сессию...", MUTED);
        CompletableFuture.runAsync(() -> {
            // Without a session there is nothing to revoke, and the task completes without a
            // network call.
            if (activeSession != null) {
                apiClient.logout(activeSession.accessToken());
            }
        }).whenComplete((ignored, error) -> SwingUtilities.invokeLater(() -> {
            // The stored credential is deleted whether or not the server confirmed the logout;
            // only the status text and its colour differ.
            deleteStoredCredential();
            showLoginForm();
            passwordField.setText("");
            if (error == null) {
                showStatus("Вы вышли из аккаунта. Сохранённый вход удалён.", MUTED);
            } else {
                LOGGER.warning(() -> "Серверный выход не подтверждён: " + unwrap(error).getClass().getSimpleName());
                showStatus("Локальный вход удалён. Сервер временно не подтвердил выход.", ERROR);
            }
        }));
    }

    /**
     * Resets the sidebar to the logged-out state: validation off, default texts, inputs enabled,
     * and the staging, building and media buttons hidden, staging with its idle label.
     * The logout button is re-enabled while hidden so it works after the next login.
     */
    private void showLoginForm() {
        validationShown = false;
        setInvalid(loginField, false);
        setInvalid(passwordField, false);
        accountNote.setForeground(MUTED);
        loginButton.setEnabled(true);
        loginFields.setVisible(true);
        accountName.setText("Твой аккаунт");
        accountNote.setText("Вход с game-portal.example");
        frame.revalidate();
        loginField.setEnabled(true);
        passwordField.setEnabled(true);
        primaryButton.setEnabled(true);
        primaryButton.setText("DayZ");
        logoutButton.setVisible(false);
        logoutButton.setEnabled(true);
        stagingButton.setVisible(false);
        stagingButton.setEnabled(true);
        stagingButton.setText("DayZ (Test Server)");
        buildingButton.setVisible(false);
        mediaButton.setVisible(false);
        passwordField.requestFocusInWindow();
    }

    private void deleteStoredCredential() {
        try {
            credentialStore.delete();
        } catch (CredentialStoreException error) {
            LOGGER.warning(() ->
                    "Защищённая launcher-сессия не удалена: " + error.getMessage());
        }
    }

    /**
     * True while the main game or the media game is alive; play and launchMedia use it, so the two
     * never run at the same time.
     */
    private boolean productionGameRunning() {
        return (gameProcess != null && gameProcess.isAlive())
                || (mediaProcess != null && mediaProcess.isAlive());
    }

    /**
     * True while the staging or local game is alive; both test launches use it, since they share
     * the staging profile directory.
     */
    private boolean testGameRunning() {
        return (stagingProcess != null && stagingProcess.isAlive())
                || (localProcess != null && localProcess.isAlive());
    }

    private boolean launchInProgress() {
        return primaryBusy || buildingBusy || mediaBusy || stagingBusy || localBusy;
    }

    /**
     * Routes the primary row's click. A disabled login field with no session means a login or
     * restore is pending, so the click is ignored rather than starting a second one.
     */
    private void primaryAction(JTextField loginField, JPasswordField passwordField, JButton button) {
        if (launchInProgress() || (!loginField.isEnabled() && session == null)) {
            return;
        }
        if (session == null) {
            login(loginField, passwordField, button);
        } else {
            play(button);
        }
    }

    /**
     * Fetches the manifest, syncs files into the main game directory, then starts the game. The
     * window then closes or stays open, as the close-on-launch checkbox says.
     */
    private void play(JButton button) {
        if (launchInProgress()) {
            return;
        }
        if (productionGameRunning()) {
            showStatus("Minecraft уже запущен", MUTED);
            return;
        }
        // The session is captured before the async work, so the launch uses the session that was
        // current at the click.
        LauncherSession activeSession = session;
        primaryBusy = true;
        logoutButton.setEnabled(false);
        button.setEnabled(false);
        button.setText("DayZ · Подготовка…");
        downloadProgress.setValue(0);
        downloadProgress.setString("Подготовка...");
        downloadProgress.setVisible(true);
        showStatus("Проверяем обновления игры...", MUTED);

        // On the worker thread the steps run in order: fetch the manifest, sync its files into the
        // main game directory, then start the process. An exception at any step skips the rest and
        // reaches the handler below.
        CompletableFuture.supplyAsync(() -> {
            GameProfileManifest manifest = manifestClient.fetch();
            DownloadResult result = profileDownloader.download(
                    manifest,
                    paths.gameDirectory(),
                    progress -> SwingUtilities.invokeLater(() -> showDownloadProgress(progress)));
            LOGGER.info(() -> "Сборка синхронизирована; downloaded: "
                    + result.downloadedFiles() + "; reused: " + result.reusedFiles()
                    + "; directory: " + paths.gameDirectory());
            // Posted to the event thread because this lambda runs on a pool thread.
            SwingUtilities.invokeLater(() -> {
                button.setText("DayZ · Запуск…");
                showStatus("Запускаем Minecraft через Java 25...", MUTED);
            });
            // The main launch passes the building-mode flag, so the same row serves the
            // building-only variant of the launcher.
            return gameLauncher.start(activeSession, manifest, paths,
                    LauncherEnvironment.building(),
                    progress -> SwingUtilities.invokeLater(() -> showJavaRuntimeProgress(progress)));
        }).whenComplete((launch, error) -> SwingUtilities.invokeLater(() -> {
            // Runs for both outcomes: clears the busy flag, re-enables logout and hides the bar
            // before looking at the error.
            primaryBusy = false;
            logoutButton.setEnabled(true);
            downloadProgress.setIndeterminate(false);
            downloadProgress.setVisible(false);
            if (error != null) {
                Throwable cause = unwrap(error);
                String message = cause instanceof LauncherApiException
                        ? cause.getMessage()
                        : "Неожиданная ошибка запуска Minecraft";
                LOGGER.log(Level.WARNING, "Minecraft не запущен: " + message, cause);
                button.setEnabled(true);
                button.setText("DayZ");
                showStatus(message, ERROR);
                return;
            }
            // The handle is kept so productionGameRunning can refuse a second main or media launch
            // while this process lives.
            gameProcess = launch.process();
            LOGGER.info(() -> "Minecraft запущен; pid: " + gameProcess.pid()
                    + "; log: " + launch.logFile() + "; завершаем запуск игры");
            finishGameLaunch();
        }));
    }

    /**
     * Launches the separate building profile into its own directory, so a main game that is
     * already running does not block it.
     */
    private void launchBuilding() {
        if (launchInProgress()) {
            return;
        }
        // Runs only when the row is visible, none of the building, media or local launches is
        // busy, and no building game is alive.
        if (!buildingButton.isVisible() || buildingBusy || mediaBusy || localBusy
                || (buildingProcess != null && buildingProcess.isAlive())) {
            return;
        }
        if (session == null) {
            showStatus("Сначала войдите в аккаунт TalraRen", MUTED);
            return;
        }
        // A disabled primary button with no live main game means another operation, such as a
        // login, restore or update check, still holds the window.
        if (!primaryButton.isEnabled() && (gameProcess == null || !gameProcess.isAlive())) {
            showStatus("Дождитесь завершения текущей операции", MUTED);
            return;
        }
        LauncherSession selectedSession = session;
        // The primary button's state is captured here so the completion handler can restore it.
        boolean primaryEnabled = primaryButton.isEnabled();
        buildingBusy = true;
        buildingButton.setEnabled(false);
        buildingButton.setText("ПОДГОТОВКА СТРОЙКИ...");
        primaryButton.setEnabled(false);
        logoutButton.setEnabled(false);
        downloadProgress.setVisible(true);
        showStatus("Проверяем отдельную строительную сборку...", MUTED);

        CompletableFuture.supplyAsync(() -> {
            // The building manifest comes from its own address with a ".sig" signature next to it,
            // through the two-argument client.
            URI uri = URI.create("https://game-portal.example/downloads/profile-building/v1/manifest.json");
            GameProfileManifest manifest = new ProfileManifestClient(
                    uri, URI.create(uri + ".sig")).fetch();
            LauncherPaths buildingPaths = LauncherPaths.buildingFrom(paths);
            profileDownloader.download(manifest, buildingPaths.gameDirectory(), progress ->
                    SwingUtilities.invokeLater(() -> showDownloadProgress(progress)));
            // Passes true where play passes LauncherEnvironment.building().
            return gameLauncher.start(selectedSession, manifest, buildingPaths, true,
                    progress -> SwingUtilities.invokeLater(() -> showJavaRuntimeProgress(progress)));
        }).whenComplete((launch, error) -> SwingUtilities.invokeLater(() -> {
            buildingBusy = false;
            // The primary button is re-enabled if it was enabled before, or if no main game is
            // alive; it stays disabled only when it was disabled and a main game is running.
            primaryButton.setEnabled(primaryEnabled
                    || gameProcess == null || !gameProcess.isAlive());
            logoutButton.setEnabled(true);
            downloadProgress.setVisible(false);
            if (error != null) {
                buildingButton.setEnabled(true);
                buildingButton.setText("Строительный сервер");
                Throwable cause = unwrap(error);
                showStatus(cause instanceof LauncherApiException
                        ? cause.getMessage()
                        : "Не удалось запустить строительную сборку", ERROR);
                LOGGER.log(Level.WARNING, "Building launch failed", cause);
                return;
            }
            buildingProcess = launch.process();
            LOGGER.info(() -> "Строительный Minecraft запущен; pid: "
                    + buildingProcess.pid() + "; завершаем запуск игры");
            finishGameLaunch();
        }));
    }

    /**
     * Uses the same manifest as the main launch but syncs it into the media directory and points
     * the client at the fixed media target on port 25569.
     */
    private void launchMedia() {
        if (launchInProgress()) {
            return;
        }
        if (productionGameRunning()) {
            showStatus("Игра уже использует папку DayZ. Сначала закрой её.", MUTED);
            return;
        }
        // The media game runs only when its row is visible, neither media nor building is busy,
        // and no media game is alive.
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
        boolean primaryEnabled = primaryButton.isEnabled();
        mediaBusy = true;
        mediaButton.setEnabled(false);
        mediaButton.setText("ПОДГОТОВКА MEDIA...");
        primaryButton.setEnabled(false);
        logoutButton.setEnabled(false);
        downloadProgress.setVisible(true);
        showStatus("Проверяем отдельную Media-сборку...", MUTED);
        CompletableFuture.supplyAsync(() -> {
            GameProfileManifest manifest = manifestClient.fetch();
            LauncherPaths mediaPaths = LauncherPaths.mediaFrom(paths);
            profileDownloader.download(manifest, mediaPaths.gameDirectory(),
                    progress -> SwingUtilities.invokeLater(() -> showDownloadProgress(progress)));
            return gameLauncher.start(selectedSession, manifest, mediaPaths,
                    new GameProcessLauncher.ServerTarget("game-portal.example", 25569, "DayZ Media", 10),
                    progress -> SwingUtilities.invokeLater(() -> showJavaRuntimeProgress(progress)));
        }).whenComplete((launch, error) -> SwingUtilities.invokeLater(() -> {
            mediaBusy = false;
            primaryButton.setEnabled(primaryEnabled
                    || gameProcess == null || !gameProcess.isAlive());
            logoutButton.setEnabled(true);
            downloadProgress.setVisible(false);
            if (error != null) {
                mediaButton.setEnabled(true);
                mediaButton.setText("Media-сервер");
                Throwable cause = unwrap(error);
                showStatus(cause instanceof LauncherApiException
                        ? cause.getMessage()
                        : "Не удалось запустить Media-сборку", ERROR);
                LOGGER.log(Level.WARNING, "Media launch failed", cause);
                return;
            }
            mediaProcess = launch.process();
            LOGGER.info(() -> "Media Minecraft запущен; pid: "
                    + mediaProcess.pid() + "; завершаем запуск игры");
            finishGameLaunch();
        }));
    }

    /**
     * Runs the staging profile against the test server. The staging row becomes visible only after
     * the access check, and the session null case falls back to the form login.
     */
    private void launchStaging() {
        if (launchInProgress()) {
            return;
        }
        if (testGameRunning()) {
            showStatus("Тестовая игра уже запущена.", MUTED);
            return;
        }
        if (!stagingButton.isVisible() || stagingBusy || buildingBusy || mediaBusy
                || (stagingProcess != null && stagingProcess.isAlive())) {
            return;
        }
        // With no session, this click submits the login form instead of launching.
        if (session == null) {
            login(loginField, passwordField, primaryButton);
            return;
        }
        if (!primaryButton.isEnabled() && (gameProcess == null || !gameProcess.isAlive())) {
            showStatus("Дождитесь завершения текущей операции", MUTED);
            return;
        }
        LauncherSession selectedSession = session;
        boolean primaryEnabled = primaryButton.isEnabled();
        stagingBusy = true;
        stagingButton.setEnabled(false);
        stagingButton.setText("DayZ (Test Server) · Подготовка…");
        primaryButton.setEnabled(false);
        logoutButton.setEnabled(false);
        downloadProgress.setVisible(true);
        showStatus("Проверяем отдельную тестовую сборку...", MUTED);
        CompletableFuture.supplyAsync(() -> {
            // The staging manifest is checked against its own embedded public key, not the one the
            // default ProfileManifestClient uses. The files go into the separate staging
            // directory.
            // The third argument, STAGING_PUBLIC_KEY_BASE64, is passed here and in
            // launchLocalTest. The main and building clients do not get it.
            URI uri = URI.create(STAGING_MANIFEST_URL);
            GameProfileManifest manifest = new ProfileManifestClient(
                    uri,
                    URI.create(uri + ".sig"),
                    STAGING_PUBLIC_KEY_BASE64).fetch();
            // Staging files go to their own directory, separate from the main game directory.
            LauncherPaths stagingPaths = LauncherPaths.stagingFrom(paths);
            profileDownloader.download(manifest, stagingPaths.gameDirectory(), progress ->
                    SwingUtilities.invokeLater(() -> showDownloadProgress(progress)));
            return gameLauncher.start(selectedSession, manifest, stagingPaths,
                    stagingTarget(),
                    progress -> SwingUtilities.invokeLater(() -> showJavaRuntimeProgress(progress)));
        }).whenComplete((launch, error) -> SwingUtilities.invokeLater(() -> {
            stagingBusy = false;
            primaryButton.setEnabled(primaryEnabled
                    || gameProcess == null || !gameProcess.isAlive());
            logoutButton.setEnabled(true);
            downloadProgress.setVisible(false);
            if (error != null) {
                stagingButton.setEnabled(true);
                stagingButton.setText("DayZ (Test Server)");
                Throwable cause = unwrap(error);
                showStatus(cause instanceof LauncherApiException
                        ? cause.getMessage()
                        : "Не удалось запустить тестовую сборку", ERROR);
                LOGGER.log(Level.WARNING, "Staging launch failed", cause);
                return;
            }
            stagingProcess = launch.process();
            LOGGER.info(() -> "Staging Minecraft запущен; pid: "
                    + stagingProcess.pid() + "; завершаем запуск игры");
            finishGameLaunch();
        }));
    }

    /**
     * Fixed test-server target on port 25567; launchStaging passes it to gameLauncher.start.
     */
    static GameProcessLauncher.ServerTarget stagingTarget() {
        return new GameProcessLauncher.ServerTarget(
                "game-portal.example",
                25567,
                "DayZ Test",
                10);
    }

    /**
     * Starts the local server, then a staging client that connects to it over loopback; open only
     * when a local test configuration is loaded.
     */
    private void launchLocalTest() {
        if (launchInProgress()) {
            return;
        }
        if (testGameRunning()) {
            showStatus("Тестовая игра уже запущена.", MUTED);
            return;
        }
        // Besides the null launcher, a local launch waits for the local, staging, building and
        // media launches and for a live local game.
        if (localTestLauncher == null || localBusy || stagingBusy || buildingBusy || mediaBusy
                || (localProcess != null && localProcess.isAlive())) {
            return;
        }
        if (session == null) {
            showStatus("Сначала войдите в аккаунт TalraRen", MUTED);
            return;
        }
        LauncherSession selectedSession = session;
        boolean primaryEnabled = primaryButton.isEnabled();
        localBusy = true;
        localTestButton.setEnabled(false);
        localTestButton.setText("ПОДГОТОВКА LOCAL...");
        primaryButton.setEnabled(false);
        logoutButton.setEnabled(false);
        downloadProgress.setVisible(true);
        showStatus("Проверяем локальный сервер и тестовую сборку...", MUTED);

        CompletableFuture.supplyAsync(() -> {
            // The local server is started before the staging manifest is fetched. The client then
            // reuses the staging profile and directory but connects over loopback.
            // Runs first. If it throws, nothing is downloaded and the failure reaches the handler
            // below.
            localTestLauncher.start(selectedSession.username());
            URI uri = URI.create(STAGING_MANIFEST_URL);
            GameProfileManifest manifest = new ProfileManifestClient(
                    uri,
                    URI.create(uri + ".sig"),
                    STAGING_PUBLIC_KEY_BASE64).fetch();
            LauncherPaths stagingPaths = LauncherPaths.stagingFrom(paths);
            profileDownloader.download(manifest, stagingPaths.gameDirectory(), progress ->
                    SwingUtilities.invokeLater(() -> showDownloadProgress(progress)));
            // The loopback target shares port 25567 with the staging target and adds a true
            // argument that the staging launch does not pass.
            return gameLauncher.start(selectedSession, manifest, stagingPaths,
                    new GameProcessLauncher.ServerTarget("127.0.0.1", 25567, "DayZ Local", 4),
                    true,
                    progress -> SwingUtilities.invokeLater(() -> showJavaRuntimeProgress(progress)));
        }).whenComplete((launch, error) -> SwingUtilities.invokeLater(() -> {
            localBusy = false;
            // Same primary-button restore rule as the other secondary launches.
            primaryButton.setEnabled(primaryEnabled
                    || gameProcess == null || !gameProcess.isAlive());
            logoutButton.setEnabled(true);
            downloadProgress.setVisible(false);
            if (error != null) {
                localTestButton.setEnabled(true);
                localTestButton.setText("Локальный сервер");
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
                    + "; завершаем запуск игры");
            finishGameLaunch();
        }));
    }

    /**
     * Shared success path of every launch. If the checkbox is ticked, dispose closes the window,
     * which fires windowClosed and stops the poll timer.
     */
    private void finishGameLaunch() {
        if (closeOnLaunch.isSelected()) {
            frame.dispose();
            return;
        }
        // Otherwise every row gets its idle label and is re-enabled, whichever launch just
        // finished, since any of them may have been left disabled or relabelled.
        primaryButton.setEnabled(true);
        primaryButton.setText(LauncherEnvironment.building()
                ? "Строительный сервер"
                : "DayZ");
        logoutButton.setEnabled(true);
        stagingButton.setEnabled(true);
        stagingButton.setText("DayZ (Test Server)");
        buildingButton.setEnabled(true);
        buildingButton.setText("Строительный сервер");
        mediaButton.setEnabled(true);
        mediaButton.setText("Media-сервер");
        localTestButton.setEnabled(true);
        localTestButton.setText("Локальный сервер");
        downloadProgress.setVisible(false);
        showStatus("Игра запущена. Лаунчер оставлен открытым.", SUCCESS);
    }

    /**
     * Fetches the online counts off the event thread; skipped while a fetch is pending or once the
     * frame has been disposed.
     */
    private void refreshOnline() {
        if (onlineBusy || !frame.isDisplayable()) {
            return;
        }
        onlineBusy = true;
        CompletableFuture.supplyAsync(onlineClient::fetch)
                .whenComplete((status, error) -> SwingUtilities.invokeLater(() -> {
                    onlineBusy = false;
                    // The frame may have been disposed while the fetch ran, so the result is
                    // dropped instead of updating widgets that are no longer shown.
                    if (!frame.isDisplayable()) {
                        return;
                    }
                    if (error == null && status.available()) {
                        onlineLabel.setText("Онлайн: " + status.online() + " / " + status.capacity());
                        serverCountLabel.setText("Количество серверов: " + status.servers());
                        // Occupancy in percent with integer division in long arithmetic, capped at
                        // 100; for example, 37 online of 50 gives 3700 / 50 = 74.
                        serverOccupancy.setValue((int) Math.min(100L, status.online() * 100L / status.capacity()));
                        serverOccupancy.setVisible(true);
                    } else {
                        onlineLabel.setText("Онлайн недоступен");
                        serverOccupancy.setVisible(false);
                    }
                }));
    }

    /**
     * Maps each download stage to a phase or transfer display on the progress bar and a matching
     * status text; other stages only make the bar visible.
     */
    private void showDownloadProgress(DownloadProgress progress) {
        downloadProgress.setVisible(true);
        switch (progress.stage()) {
            case CHECKING -> {
                downloadProgress.showPhase("Проверяем сборку…", true);
                showStatus("Проверяем установленные файлы", MUTED);
            }
            case DOWNLOADING -> {
                // The empty last argument means no label prefix, unlike the runtime download,
                // which passes its own prefix.
                downloadProgress.showTransfer(
                        progress.operationId(),
                        progress.networkBytes(),
                        progress.percentage(),
                        "");
                showStatus("Загружаем сборку", MUTED);
            }
            case COMPLETE -> {
                downloadProgress.showPhase("100% · Сборка готова", false);
                showStatus("Проверка сборки завершена", MUTED);
            }
            default -> {
            }
        }
    }

    /**
     * Runtime progress: INSTALLING shows an indeterminate phase, and any other stage shows a byte
     * transfer.
     */
    private void showJavaRuntimeProgress(JavaRuntimeProgress progress) {
        downloadProgress.setVisible(true);
        if (progress.stage() == JavaRuntimeProgress.Stage.INSTALLING) {
            downloadProgress.showPhase("Установка Java 25…", true);
            showStatus("Устанавливаем Java 25 — это требуется только один раз", MUTED);
            return;
        }
        // The -1L operation id is passed because this progress carries no operation id, unlike the
        // profile download.
        downloadProgress.showTransfer(-1L, progress.networkBytes(),
                progress.percentage(), "Java 25 · ");
        showStatus("Скачиваем Java 25 — это требуется только один раз", MUTED);
    }

    /**
     * The message is wrapped in <html> so the JLabel wraps long text. The ampersand is escaped
     * first; escaping it later would turn the &lt; and &gt; just inserted into &amp;lt; and
     * &amp;gt;. The other escapes make server or exception text containing angle brackets show
     * literally instead of being parsed as markup. The tooltip gets the raw message.
     */
    private void showStatus(String message, Color color) {
        statusLabel.setText("<html>"
                + message.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                + "</html>");
        statusLabel.setToolTipText(message);
        statusLabel.setForeground(color);
    }

    /**
     * Removes one layer of CompletionException, the wrapper CompletableFuture puts around a task's
     * exception, so callers can test the real type. For example, a CompletionException caused by a
     * LauncherApiException returns that LauncherApiException; anything else is returned unchanged.
     */
    private static Throwable unwrap(Throwable error) {
        if (error instanceof CompletionException && error.getCause() != null) {
            return error.getCause();
        }
        return error;
    }

    /**
     * Text field whose paintComponent calls LauncherSurface.fill before the normal painting, the
     * same way as the password field in createSidebar.
     */
    private static JTextField createField() {
        JTextField field = new JTextField() {
            @Override
            protected void paintComponent(Graphics graphics) {
                LauncherSurface.fill(this, graphics);
                super.paintComponent(graphics);
            }
        };
        styleField(field);
        return field;
    }

    private static void stylePrimaryButton(JButton button) {
        button.setFocusPainted(false);
        button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        button.setBackground(ACCENT);
        button.setForeground(Color.WHITE);
        button.setFont(new Font("Segoe UI", Font.BOLD, 14));
        button.setAlignmentX(Component.LEFT_ALIGNMENT);
        button.setMaximumSize(new Dimension(Integer.MAX_VALUE, 44));
        button.setPreferredSize(new Dimension(260, 44));
    }

    /**
     * Non-opaque, so Swing does not paint its own rectangular background; the subclasses'
     * paintComponent calls LauncherSurface.fill first instead, and FIELD is the background they
     * use.
     */
    private static void styleField(JTextField field) {
        field.setAlignmentX(Component.LEFT_ALIGNMENT);
        field.setOpaque(false);
        field.setBackground(FIELD);
        field.setForeground(TEXT);
        field.setCaretColor(TEXT);
        field.setFont(new Font("Segoe UI", Font.PLAIN, 15));
        field.setBorder(new LauncherSurface.FieldBorder());
        field.setMaximumSize(new Dimension(Integer.MAX_VALUE, 36));
        field.setPreferredSize(new Dimension(260, 36));
    }

    private static JLabel fieldLabel(String text) {
        return label(text, 13, Font.BOLD, MUTED);
    }

    /**
     * Every label shares one font family and left alignment; only the text, size, style and colour
     * vary.
     */
    private static JLabel label(String text, int size, int style, Color color) {
        JLabel label = new JLabel(text);
        label.setForeground(color);
        label.setFont(new Font("Segoe UI", style, size));
        label.setAlignmentX(Component.LEFT_ALIGNMENT);
        return label;
    }
}
