/*
 * Tests behaviour that only the assembled launcher window shows: login validation and errors, the
 * signed-in sidebar, logout, automatic login, the online counter, external links and the
 * close-on-launch checkbox. A test portal started once for the class answers the auth, access and
 * staging endpoints, and system properties point the launcher at it. Its login succeeds for one
 * password only, and its media answer follows a volatile flag. Each test opens a fresh window over
 * a temporary home, drives it on the Swing event thread and reads the status text from the first
 * label that has a tooltip.
 */
package dev.talraren.launcher.desktop;

import static dev.talraren.launcher.desktop.TestSupport.find;
import static dev.talraren.launcher.desktop.TestSupport.onEdt;
import static dev.talraren.launcher.desktop.TestSupport.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What only the window joins: log in and out, automatic login, online counter, links. */
class LauncherWindowTest {
    /**
     * A login reply with every field a successful session needs: both tokens with their expiry
     * times plus the account name and UUID.
     */
    private static final String SESSION = """
            {"accessToken":"access-1","accessExpiresAt":"2026-12-17T10:00:00Z","refreshToken":"refresh-1",
             "refreshExpiresAt":"2027-01-17T10:00:00Z","account":{"username":"Player",
             "minecraftUuid":"3f1c2a4e-8b7d-4c21-9e0f-5a6b7c8d9e01"}}""";
    private static TestSupport.Http portal;
    /**
     * Volatile because the portal's handler thread reads it while the test thread sets it.
     */
    private static volatile boolean mediaAllowed;

    @TempDir
    Path home;
    /**
     * The window of the current test, disposed after each test by close.
     */
    private JFrame frame;

    @BeforeAll
    static void portal() throws Exception {
        portal = new TestSupport.Http()
                .on("/auth/login", exchange -> {
                    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                    // A body containing this password field gets the session; any other login gets
                    // 401 with a server message that the window shows as is.
                    if (body.contains("\"password\":\"talraren\"")) {
                        TestSupport.send(exchange, 200, SESSION.getBytes(StandardCharsets.UTF_8));
                    } else {
                        TestSupport.send(exchange, 401, "{\"message\":\"Пароль не подошёл\"}".getBytes(StandardCharsets.UTF_8));
                    }
                })
                .reply("/auth/refresh", 401, "{}")
                .reply("/auth/logout", 204, "")
                .reply("/auth/building-access", 200, "{\"allowed\":true}")
                .on("/auth/media-access", exchange -> TestSupport.send(exchange, 200,
                        ("{\"allowed\":" + mediaAllowed + "}").getBytes(StandardCharsets.UTF_8)))
                .reply("/staging-access", 200, "{\"allowed\":true}");
        for (String name : List.of("login", "refresh", "logout", "building-access", "media-access")) {
            // Property names use camel case, so the two hyphenated endpoints get renamed keys
            // while login, refresh and logout keep theirs.
            String key = name.equals("building-access") ? "buildingAccess" : name.equals("media-access") ? "mediaAccess" : name;
            System.setProperty("talraren.auth." + key + "Url", portal.uri("/auth/" + name).toString());
        }
        System.setProperty("talraren.staging.accessUrl", portal.uri("/staging-access").toString());
    }

    @AfterAll
    static void stopPortal() {
        // Clears the same properties set in portal so other test classes fall back to their
        // defaults.
        for (String key : List.of("login", "refresh", "logout", "buildingAccess", "mediaAccess")) {
            System.clearProperty("talraren.auth." + key + "Url");
        }
        System.clearProperty("talraren.staging.accessUrl");
        portal.close();
    }

    @AfterEach
    void close() throws Exception {
        if (frame != null) {
            onEdt(() -> {
                frame.dispose();
                return null;
            });
        }
    }

    private JFrame open(Path base) throws Exception {
        // Frames that exist before opening are remembered, so the new window is the showing frame
        // outside this set.
        Set<Frame> before = Set.of(Frame.getFrames());
        LauncherPaths paths = LauncherPaths.createAt(base);
        onEdt(() -> {
            new LauncherWindow(paths).show();
            return null;
        });
        frame = (JFrame) Arrays.stream(Frame.getFrames())
                .filter(candidate -> !before.contains(candidate) && candidate.isShowing())
                .findFirst().orElseThrow();
        return frame;
    }

    private String status() throws Exception {
        // The status line is taken to be the first label with a tooltip; an empty string means
        // there is none.
        return onEdt(() -> find(frame, JLabel.class).stream().map(JLabel::getToolTipText)
                .filter(text -> text != null).findFirst().orElse(""));
    }

    private AbstractButton button(String text) {
        return find(frame, AbstractButton.class).stream().filter(button -> text.equals(button.getText()))
                .findFirst().orElseThrow();
    }

    private boolean labelShown(String text) {
        return find(frame, JLabel.class).stream().anyMatch(label -> text.equals(label.getText()) && label.isShowing());
    }

    private void logIn(String login, String password) throws Exception {
        onEdt(() -> {
            // The first text field holds the login and the first password field the password.
            find(frame, JTextField.class).get(0).setText(login);
            find(frame, JPasswordField.class).get(0).setText(password);
            button("Войти").doClick();
            return null;
        });
    }

    @Test
    void logInValidatesEmptyFieldsShowsTheServersRefusalAndThenTheAccount() throws Exception {
        open(home);
        // Empty fields must be rejected locally, so the portal's request count stays unchanged.
        int requests = portal.requests.size();
        logIn("", "");
        assertEquals("Укажи логин и пароль", status());
        assertEquals(requests, portal.requests.size());
        onEdt(() -> {
            // Filling only the login updates the status to ask for the password, without another
            // click.
            find(frame, JTextField.class).get(0).setText("player");
            return null;
        });
        assertEquals("Укажи пароль", status());

        logIn("player", "wrong");
        // Login runs in the background, so the test polls; an exception from status() counts as
        // not yet matched.
        waitUntil("the refusal", () -> {
            try {
                return status().equals("Пароль не подошёл");
            } catch (Exception error) {
                return false;
            }
        });

        logIn("player", "talraren");
        waitUntil("the account in the sidebar", () -> labelShown("Player"));
        waitUntil("the building button", () -> button("Строительный сервер").isShowing());
        waitUntil("the test server button", () -> button("DayZ (Test Server)").isShowing());
        // With mediaAllowed false the media button stays hidden while the building and test-server
        // buttons appear.
        assertFalse(button("Media-сервер").isShowing());
        // Saving the refresh token goes to the Windows store, which refuses here, as the window says.
        assertEquals("Вход выполнен, но автосохранение Windows недоступно.", status());
    }

    @Test
    void automaticLoginReportsTheStoreAndRefreshRejectionsCarryTheirStatus() throws Exception {
        open(home);
        // On opening, the window tries the saved login; here the Windows credential store refuses
        // every call, as the next assertions show, and the status says so.
        assertEquals("Не удалось прочитать сохранённый вход. Введите логин и пароль.", status());
        WindowsCredentialStore store = new WindowsCredentialStore("TalraRen Launcher Test");
        assertThrows(CredentialStoreException.class, store::load);
        assertThrows(CredentialStoreException.class, () -> store.save("Player", "refresh-1"));
        assertThrows(CredentialStoreException.class, store::delete);

        LauncherApiClient client = new LauncherApiClient();
        // The no-argument client reads the URLs set in portal, so refresh reaches the test portal
        // and gets its 401.
        LauncherApiException rejected = assertThrows(LauncherApiException.class, () -> client.refresh("old"));
        assertEquals(401, rejected.statusCode());
    }

    @Test
    void logOutRevokesTheSessionAndBringsTheLoginFormBack() throws Exception {
        open(home);
        // The flag is raised only around this login so the media button shows; finally lowers it
        // for the other tests.
        mediaAllowed = true;
        try {
            logIn("player", "talraren");
            waitUntil("the side buttons", () -> button("Строительный сервер").isShowing()
                    && button("Media-сервер").isShowing());
        } finally {
            mediaAllowed = false;
        }
        onEdt(() -> {
            button("Выйти из аккаунта").doClick();
            return null;
        });
        waitUntil("the login form", () -> button("Войти").isShowing());
        // Besides restoring the form, logout must send a POST to the portal.
        assertTrue(portal.requests.contains("POST /auth/logout"));
        assertEquals("Вы вышли из аккаунта. Сохранённый вход удалён.", status());
        assertFalse(button("Строительный сервер").isShowing());
        assertFalse(button("Media-сервер").isShowing());
    }

    @Test
    void onlineCounterSumsClassicServersAndTheWindowShowsAFailure() throws Exception {
        try (TestSupport.Http status = new TestSupport.Http().reply("/online", 200, """
                {"servers":[{"id":"classic-1","available":true,"online":37,"max":100},
                 {"id":"classic-2","available":true,"online":3,"max":20},
                 {"id":"building-1","available":true,"online":9,"max":10}]}""")) {
            // Only classic servers count: 37+3 online out of 100+20 from 2 servers, leaving out
            // the building server's 9 of 10.
            assertEquals(new ServerOnlineClient.Status(40, 120, 2, true),
                    new ServerOnlineClient(status.uri("/online")).fetch());
        }
        // The window uses its own status address, not this test server.
        open(home);
        // The status host resolves to this machine, where nothing answers.
        waitUntil("the fallback text", () -> labelShown("Онлайн недоступен"));
    }

    @Test
    void linksAndTheGameFolderFallBackToTheStatusLine() throws Exception {
        open(home);
        onEdt(() -> {
            // No browser can be opened here, so the window instead asks the user to open the site
            // in a browser via the status line.
            button("Сайт проекта").doClick();
            return null;
        });
        assertEquals("Открой https://game-portal.example в браузере.", status());
        onEdt(() -> {
            // Opening the folder fails here too, and the status line reports it.
            button("Открыть папку игры").doClick();
            return null;
        });
        assertEquals("Не удалось открыть папку игры.", status());
    }

    @Test
    void closeOnLaunchIsSavedAndReadAtTheNextStart() throws Exception {
        open(home);
        onEdt(() -> {
            // The first checkbox is close-on-launch, selected by default.
            JCheckBox box = find(frame, JCheckBox.class).get(0);
            assertTrue(box.isSelected());
            box.doClick();
            return null;
        });
        // Clicking saves at once to Launcher/ui.properties, since a fresh LauncherPreferences
        // already reads false.
        assertFalse(new LauncherPreferences(home.resolve("Launcher/ui.properties")).closeOnLaunch());
        // close disposes this window; open then replaces frame with the new one.
        close();
        open(home);
        assertFalse(onEdt(() -> find(frame, JCheckBox.class).get(0).isSelected()));
        // The choice is stored as a plain closeOnLaunch=false line.
        assertTrue(Files.readString(home.resolve("Launcher/ui.properties")).contains("closeOnLaunch=false"));
    }
}
