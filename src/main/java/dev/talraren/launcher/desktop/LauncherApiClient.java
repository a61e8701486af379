/*
 * Talks to the portal's client authentication API over HTTP. login and refresh both go through
 * authenticate, which POSTs a JSON body and turns a complete JSON reply into a LauncherSession.
 * logout POSTs with a bearer token, and the two access checks GET a yes/no answer through
 * hasAccess. Every request starts from baseRequest, so all of them share the same headers and
 * timeout. Any non-2xx status is turned into a LauncherApiException by apiError, and transport,
 * interrupt and JSON failures are also rethrown as that unchecked exception.
 */
package dev.talraren.launcher.desktop;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

final class LauncherApiClient {
    /**
     * Fallback endpoints, used only by the no-argument constructor when the matching system
     * property is unset.
     */
    private static final java.net.URI DEFAULT_LOGIN_URI =
            java.net.URI.create("https://portal.example/client-api/v1/auth/login");
    private static final java.net.URI DEFAULT_REFRESH_URI =
            java.net.URI.create("https://portal.example/client-api/v1/auth/refresh");
    private static final java.net.URI DEFAULT_LOGOUT_URI =
            java.net.URI.create("https://portal.example/client-api/v1/auth/logout");
    private static final java.net.URI DEFAULT_BUILDING_ACCESS_URI =
            java.net.URI.create("https://portal.example/client-api/v1/auth/building-access");
    private static final java.net.URI DEFAULT_MEDIA_ACCESS_URI =
            java.net.URI.create("https://portal.example/client-api/v1/auth/media-access");

    /**
     * One client serves every call, with a 10-second connect limit; Redirect.NORMAL follows
     * redirects except from HTTPS to HTTP.
     */
    private final HttpClient httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();
    private final Gson gson = new Gson();
    private final java.net.URI loginUri;
    private final java.net.URI refreshUri;
    private final java.net.URI logoutUri;
    private final java.net.URI buildingAccessUri;
    private final java.net.URI mediaAccessUri;

    /**
     * Each endpoint can be overridden by its own system property; URI.create throws
     * IllegalArgumentException on a malformed value, so a bad property fails at construction
     * rather than at the first request.
     */
    LauncherApiClient() {
        this(
                java.net.URI.create(System.getProperty(
                        "talraren.auth.loginUrl",
                        DEFAULT_LOGIN_URI.toString())),
                java.net.URI.create(System.getProperty(
                        "talraren.auth.refreshUrl",
                        DEFAULT_REFRESH_URI.toString())),
                java.net.URI.create(System.getProperty(
                        "talraren.auth.logoutUrl",
                        DEFAULT_LOGOUT_URI.toString())),
                java.net.URI.create(System.getProperty(
                        "talraren.auth.buildingAccessUrl",
                        DEFAULT_BUILDING_ACCESS_URI.toString())),
                java.net.URI.create(System.getProperty(
                        "talraren.auth.mediaAccessUrl",
                        DEFAULT_MEDIA_ACCESS_URI.toString())));
    }

    /**
     * The missing endpoints are derived by relative resolution, which replaces the last path
     * segment: a login URI ending in /auth/login yields /auth/building-access and
     * /auth/media-access.
     */
    LauncherApiClient(java.net.URI loginUri, java.net.URI refreshUri, java.net.URI logoutUri) {
        this(
                loginUri,
                refreshUri,
                logoutUri,
                loginUri.resolve("building-access"),
                loginUri.resolve("media-access"));
    }

    LauncherApiClient(
            java.net.URI loginUri,
            java.net.URI refreshUri,
            java.net.URI logoutUri,
            java.net.URI buildingAccessUri) {
        this(
                loginUri,
                refreshUri,
                logoutUri,
                buildingAccessUri,
                loginUri.resolve("media-access"));
    }

    /**
     * All other constructors end here; the URIs are stored exactly as passed.
     */
    LauncherApiClient(
            java.net.URI loginUri,
            java.net.URI refreshUri,
            java.net.URI logoutUri,
            java.net.URI buildingAccessUri,
            java.net.URI mediaAccessUri) {
        this.loginUri = loginUri;
        this.refreshUri = refreshUri;
        this.logoutUri = logoutUri;
        this.buildingAccessUri = buildingAccessUri;
        this.mediaAccessUri = mediaAccessUri;
    }

    LauncherSession login(String identifier, char[] password) {
        // A LinkedHashMap keeps the JSON fields in insertion order: identifier, password,
        // clientType.
        var payload = new LinkedHashMap<String, String>();
        payload.put("identifier", identifier);
        // The password is copied into a String because the JSON payload map holds only strings.
        payload.put("password", new String(password));
        payload.put("clientType", "LAUNCHER");
        return authenticate(
                loginUri,
                payload,
                "Вход был прерван");
    }

    /**
     * Trades a refresh token for a new session through the same parsing and validation as login;
     * only the endpoint and the interrupt message differ.
     */
    LauncherSession refresh(String refreshToken) {
        var payload = new LinkedHashMap<String, String>();
        payload.put("refreshToken", refreshToken);
        return authenticate(
                refreshUri,
                payload,
                "Автоматический вход был прерван");
    }

    void logout(String accessToken) {
        // Logout sends no body, and a 2xx reply's body is read but ignored.
        var request = baseRequest(logoutUri)
                .header("Authorization", "Bearer " + accessToken)
                .POST(HttpRequest.BodyPublishers.noBody())
                .build();
        try {
            var response = httpClient.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            // Only 200–299 counts as success; every other code, redirects left unfollowed
            // included, goes through apiError.
            if (response.statusCode() < 200 || response.statusCode() >= 300) {
                throw apiError(response.statusCode(), response.body());
            }
        } catch (InterruptedException error) {
            // Restores the interrupt flag that send cleared, so code further up still sees that
            // the thread was interrupted.
            Thread.currentThread().interrupt();
            throw new LauncherApiException("Выход был прерван", error);
        } catch (IOException error) {
            throw new LauncherApiException("Не удалось связаться с portal.example", error);
        }
    }

    boolean hasBuildingAccess(String accessToken) {
        return hasAccess(buildingAccessUri, accessToken, "стройке");
    }

    boolean hasMediaAccess(String accessToken) {
        return hasAccess(mediaAccessUri, accessToken, "Media-серверу");
    }

    /**
     * Shared by both access checks; target is only spliced into the error messages. A reply counts
     * only if it is 2xx and carries an explicit allowed field.
     */
    private boolean hasAccess(java.net.URI uri, String accessToken, String target) {
        var request = baseRequest(uri)
                .header("Authorization", "Bearer " + accessToken)
                .GET()
                .build();
        try {
            var response = httpClient.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            if (response.statusCode() < 200 || response.statusCode() >= 300) {
                throw apiError(response.statusCode(), response.body());
            }
            // Gson returns null for an empty body, which the next check reports as an incomplete
            // reply instead of a NullPointerException.
            var result = gson.fromJson(response.body(), AccessResponse.class);
            // allowed is a boxed Boolean, so a missing field stays null and is told apart from an
            // explicit false.
            if (result == null || result.allowed == null) {
                throw new LauncherApiException("Сервис доступа к " + target + " вернул неполный ответ");
            }
            return result.allowed;
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
            throw new LauncherApiException("Проверка доступа к " + target + " была прервана", error);
        } catch (IOException error) {
            throw new LauncherApiException("Не удалось проверить доступ к " + target, error);
        } catch (JsonParseException error) {
            throw new LauncherApiException(
                    "Сервис доступа к " + target + " вернул некорректный ответ",
                    error);
        }
    }

    private LauncherSession authenticate(
            java.net.URI uri,
            Map<String, String> payload,
            String interruptedMessage) {
        var request = baseRequest(uri)
                .header("Content-Type", "application/json; charset=utf-8")
                .POST(HttpRequest.BodyPublishers.ofString(gson.toJson(payload), StandardCharsets.UTF_8))
                .build();
        try {
            var response = httpClient.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            if (response.statusCode() < 200 || response.statusCode() >= 300) {
                throw apiError(response.statusCode(), response.body());
            }
            var result = gson.fromJson(response.body(), AuthenticationResponse.class);
            // The tokens, username and minecraftUuid must be present and not blank; the two expiry
            // strings are not checked and may reach LauncherSession as null.
            if (result == null || isBlank(result.accessToken) || isBlank(result.refreshToken)
                    || result.account == null || isBlank(result.account.username)
                    || isBlank(result.account.minecraftUuid)) {
                throw new LauncherApiException("Сервис входа вернул неполный ответ");
            }
            return new LauncherSession(
                    result.accessToken,
                    result.accessExpiresAt,
                    result.refreshToken,
                    result.refreshExpiresAt,
                    result.account.username,
                    result.account.minecraftUuid);
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
            throw new LauncherApiException(interruptedMessage, error);
        } catch (IOException error) {
            throw new LauncherApiException("Не удалось связаться с portal.example", error);
        } catch (JsonParseException error) {
            throw new LauncherApiException("Сервис входа вернул некорректный ответ", error);
        }
    }

    /**
     * The 20-second timeout covers the whole exchange, unlike the client's 10-second connect
     * limit.
     */
    private static HttpRequest.Builder baseRequest(java.net.URI uri) {
        return HttpRequest.newBuilder(uri)
                .timeout(Duration.ofSeconds(20))
                .header("Accept", "application/json")
                .header("User-Agent", "TalraRen-Launcher/" + LauncherVersion.current());
    }

    /**
     * A non-blank message field in a JSON error body wins over the status-based defaults. For
     * example, a 429 with body {"message":""} falls through to the rate-limit text, and a 404 HTML
     * page gives the generic text with code 404.
     */
    private LauncherApiException apiError(int status, String responseBody) {
        try {
            var response = gson.fromJson(responseBody, ApiError.class);
            if (response != null && !isBlank(response.message)) {
                return new LauncherApiException(response.message, status);
            }
        } catch (JsonParseException ignored) {
            // Тело ответа не JSON (например, страница proxy). Показываем стандартное сообщение ниже.
        }
        // The checks run in order: 401, then 429, then any code of 500 or above, then everything
        // else.
        if (status == 401) {
            return new LauncherApiException("Неверный логин, электронная почта или пароль", status);
        }
        if (status == 429) {
            return new LauncherApiException("Слишком много попыток. Подождите и попробуйте снова", status);
        }
        if (status >= 500) {
            return new LauncherApiException("Сервис входа временно недоступен", status);
        }
        return new LauncherApiException("Не удалось выполнить вход (код " + status + ")", status);
    }

    /**
     * Treats null, empty and whitespace-only strings alike.
     */
    private static boolean isBlank(String value) {
        return value == null || value.isBlank();
    }

    /**
     * Gson fills these fields by name through reflection; any field missing from the JSON stays
     * null.
     */
    private static final class AuthenticationResponse {
        String accessToken;
        String accessExpiresAt;
        String refreshToken;
        String refreshExpiresAt;
        Account account;
    }

    private static final class Account {
        String username;
        String minecraftUuid;
    }

    private static final class ApiError {
        String message;
    }

    private static final class AccessResponse {
        Boolean allowed;
    }
}
