/*
 * Tests how LauncherApiClient and StagingAccessClient turn HTTP replies into results or
 * LauncherApiException. loginError starts a one-route test server, points the client's three URIs
 * at it and returns the exception a login raises. This lets the first test check status-to-message
 * mapping, server-supplied messages and malformed bodies. The second test serves fixed JSON on
 * several paths to separate an explicit denial from replies that must be treated as errors.
 */
package dev.talraren.launcher.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Map;

import org.junit.jupiter.api.Test;

/** The portal's error mapping, incomplete replies and access answers, with the staging whitelist. */
class LauncherApiClientTest {
    private static LauncherApiException loginError(int status, String body) throws Exception {
        // try-with-resources stops the server even when assertThrows fails.
        try (TestSupport.Http server = new TestSupport.Http().reply("/auth/login", status, body)) {
            LauncherApiClient client = new LauncherApiClient(server.uri("/auth/login"), server.uri("/auth/refresh"),
                    server.uri("/auth/logout"));
            // assertThrows both checks that login fails and hands back the exception for the
            // caller to inspect.
            return assertThrows(LauncherApiException.class, () -> client.login("player", "secret".toCharArray()));
        }
    }

    @Test
    void errorsKeepTheirStatusAndPreferTheServersMessage() throws Exception {
        // Each status has a fixed message; 403 has no specific text, so its expected message
        // embeds the code, and the HTML body offers no message field that could override it.
        Map<Integer, String> mapped = Map.of(
                401, "Неверный логин, электронная почта или пароль",
                429, "Слишком много попыток. Подождите и попробуйте снова",
                503, "Сервис входа временно недоступен",
                403, "Не удалось выполнить вход (код 403)");
        for (Map.Entry<Integer, String> entry : mapped.entrySet()) {
            LauncherApiException error = loginError(entry.getKey(), "<html>proxy</html>");
            assertEquals(entry.getValue(), error.getMessage());
            // statusCode keeps the HTTP status even though the message text is replaced.
            assertEquals(entry.getKey(), error.statusCode());
        }
        // A JSON message field in the body overrides the mapped text, while the 400 status is
        // still kept.
        LauncherApiException withMessage = loginError(400, "{\"message\":\"Аккаунт заблокирован\"}");
        assertEquals("Аккаунт заблокирован", withMessage.getMessage());
        assertEquals(400, withMessage.statusCode());

        // A 200 reply that lacks fields beyond accessToken counts as incomplete; the next line
        // shows such body-level failures report -1, not 200.
        assertEquals("Сервис входа вернул неполный ответ", loginError(200, "{\"accessToken\":\"a\"}").getMessage());
        assertEquals(-1, loginError(200, "{}").statusCode());
        // A body that is not valid JSON gets a different message from an incomplete one.
        assertEquals("Сервис входа вернул некорректный ответ", loginError(200, "[not json").getMessage());

        // Port 1 on the loopback address serves as a destination where connecting fails, so the
        // logout error has no HTTP status and reports -1.
        LauncherApiClient unreachable = new LauncherApiClient(java.net.URI.create("http://127.0.0.1:1/auth/login"),
                java.net.URI.create("http://127.0.0.1:1/auth/refresh"), java.net.URI.create("http://127.0.0.1:1/auth/logout"));
        assertEquals(-1, assertThrows(LauncherApiException.class, () -> unreachable.logout("a")).statusCode());
    }

    @Test
    void accessIsDeniedOnlyByAnExplicitAnswer() throws Exception {
        // building-access says false, media-access omits allowed, /silent is an empty object and
        // /broken pairs a 500 status with allowed:true.
        try (TestSupport.Http server = new TestSupport.Http()
                .reply("/auth/building-access", 200, "{\"allowed\":false}")
                .reply("/auth/media-access", 200, "{\"reason\":\"none\"}")
                .reply("/denied", 200, "{\"allowed\":false}")
                .reply("/silent", 200, "{}")
                .reply("/broken", 500, "{\"allowed\":true}")) {
            LauncherApiClient client = new LauncherApiClient(server.uri("/auth/login"), server.uri("/auth/refresh"),
                    server.uri("/auth/logout"));
            assertFalse(client.hasBuildingAccess("token"));
            // A reply without allowed is not taken as a denial: hasMediaAccess throws instead of
            // returning false.
            assertThrows(LauncherApiException.class, () -> client.hasMediaAccess("token"));
            assertFalse(new StagingAccessClient(server.uri("/denied")).allows("3f1c2a4e-8b7d-4c21-9e0f-5a6b7c8d9e01"));
            assertThrows(LauncherApiException.class,
                    () -> new StagingAccessClient(server.uri("/silent")).allows("3f1c2a4e-8b7d-4c21-9e0f-5a6b7c8d9e01"));
            // The error status wins over the body, so allowed:true inside a 500 reply still raises
            // an exception carrying 500.
            assertEquals(500, assertThrows(LauncherApiException.class,
                    () -> new StagingAccessClient(server.uri("/broken")).allows("x")).statusCode());
            // The staging client sends the UUID as a minecraftUuid query parameter on a GET; it is
            // the third recorded request, after the building and media checks.
            assertEquals("GET /denied?minecraftUuid=3f1c2a4e-8b7d-4c21-9e0f-5a6b7c8d9e01",
                    server.requests.get(2));
        }
    }
}
