/*
 * Fetches a JSON server list over HTTP and totals the player counts of servers whose id starts
 * with "classic-" into a Status record. The shared client has a 4-second connect timeout, and each
 * request adds a 6-second timeout. Any failure inside fetch, whether network, HTTP status, parsing
 * or validation, is rethrown as an IllegalStateException.
 */
package dev.talraren.launcher.desktop;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

final class ServerOnlineClient {
  private final URI endpoint;
  /**
   * servers counts every classic entry, but unavailable ones add nothing to online or capacity and
   * set available to false.
   */
  record Status(int online, int capacity, int servers, boolean available) {}
  private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(4)).build();

  ServerOnlineClient() { this(URI.create("https://launcher-status.example/api/server-online")); }
  ServerOnlineClient(URI endpoint) { this.endpoint = endpoint; }

  Status fetch() {
    try {
      HttpRequest request = HttpRequest.newBuilder(endpoint)
          .timeout(Duration.ofSeconds(6))
          .GET()
          .build();
      HttpResponse<InputStream> response = http.send(request, HttpResponse.BodyHandlers.ofInputStream());
      try (InputStream body = response.body()) {
        if (response.statusCode() != 200) throw new IllegalStateException("Status unavailable");
        // Reading one byte past the 64 KiB limit detects an oversized body without buffering all
        // of it. For example, 65,537 bytes read means the body is too large.
        byte[] data = body.readNBytes(64 * 1024 + 1);
        if (data.length > 64 * 1024) throw new IllegalStateException("Status response too large");
        JsonArray servers = JsonParser.parseString(new String(data, StandardCharsets.UTF_8))
            .getAsJsonObject().getAsJsonArray("servers");
        int online = 0;
        int capacity = 0;
        int count = 0;
        boolean available = true;
        for (JsonElement element : servers) {
          JsonObject server = element.getAsJsonObject();
          if (!server.get("id").getAsString().startsWith("classic-")) continue;
          count++;
          if (!server.get("available").getAsBoolean()) {
            available = false;
            continue;
          }
          int players = server.get("online").getAsInt();
          int max = server.get("max").getAsInt();
          // Bounding each count keeps per-server values sane, and addExact below still guards the
          // running sums against overflow.
          if (players < 0 || max < 1 || players > 100_000 || max > 100_000) {
            throw new IllegalStateException("Invalid counts");
          }
          online = Math.addExact(online, players);
          capacity = Math.addExact(capacity, max);
        }
        // A list with no classic ids counts as failure, not as zero totals.
        if (count == 0) throw new IllegalStateException("Classic status absent");
        return new Status(online, capacity, count, available);
      }
    } catch (Exception error) {
      // Catching InterruptedException clears the thread's interrupt flag, so the flag is set again
      // before wrapping.
      if (error instanceof InterruptedException) Thread.currentThread().interrupt();
      throw new IllegalStateException("Server status unavailable", error);
    }
  }
}
