package dev.talraren.launcher.desktop;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/**
 * Asks the portal whether an account is on the test server's whitelist. Every failure leaves as
 * LauncherApiException, as in LauncherApiClient.
 */
final class StagingAccessClient {
    private static final URI DEFAULT_ACCESS_URI =
            URI.create("https://game-portal.example/client-api/v1/staging-access");

    private final HttpClient httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();
    private final Gson gson = new Gson();
    private final URI accessUri;

    /**
     * The talraren.staging.accessUrl system property overrides the default endpoint.
     */
    StagingAccessClient() {
        this(URI.create(System.getProperty("talraren.staging.accessUrl", DEFAULT_ACCESS_URI.toString())));
    }

    StagingAccessClient(URI accessUri) {
        this.accessUri = accessUri;
    }

    /**
     * A 2xx reply without a usable "allowed" is an error, not a denial. False is returned only
     * when the server says so explicitly.
     */
    boolean allows(String minecraftUuid) {
        var request = HttpRequest.newBuilder(URI.create(accessUri + "?minecraftUuid="
                        + URLEncoder.encode(minecraftUuid, StandardCharsets.UTF_8)))
                .timeout(Duration.ofSeconds(20))
                .header("Accept", "application/json")
                .header("User-Agent", "TalraRen-Launcher/" + LauncherVersion.current())
                .GET()
                .build();
        try {
            var response = httpClient.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            if (response.statusCode() < 200 || response.statusCode() >= 300) {
                throw new LauncherApiException(
                        "Не удалось проверить доступ к тестовому серверу (код " + response.statusCode() + ")",
                        response.statusCode());
            }
            var result = gson.fromJson(response.body(), AccessResponse.class);
            if (result == null || result.allowed == null) {
                throw new LauncherApiException("Сервис доступа к тестовому серверу вернул неполный ответ");
            }
            return result.allowed;
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
            throw new LauncherApiException("Проверка доступа к тестовому серверу была прервана", error);
        } catch (IOException error) {
            throw new LauncherApiException("Не удалось проверить доступ к тестовому серверу", error);
        } catch (JsonParseException error) {
            throw new LauncherApiException("Сервис доступа к тестовому серверу вернул некорректный ответ", error);
        }
    }

    private static final class AccessResponse {
        /**
         * Boxed so a missing field (null) can be told apart from an explicit false.
         */
        Boolean allowed;
    }
}
