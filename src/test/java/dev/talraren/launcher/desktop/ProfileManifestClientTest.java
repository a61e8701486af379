/*
 * Checks that ProfileManifestClient.fetch accepts a manifest only when a valid Ed25519 signature
 * for its exact bytes is served at the matching ".sig" path. It then checks that the schema, Java
 * version, port, algorithm and file list are still tested after the signature passes. It also
 * checks that validateFile limits each entry's path, size, hash, policy and URL, and refuses
 * duplicates through a set the caller passes in. Manifests are built as JSON text and signed with
 * TestSupport's key, so each bad case fails only on its content.
 */
package dev.talraren.launcher.desktop;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ProfileManifestClientTest {
    /**
     * Sixty-four lowercase hex digits is the form of a hex SHA-256; the upper-case form of it is
     * refused below.
     */
    private static final String HASH = "a".repeat(64);

    /**
     * Only the schema, Java version and port vary; the other fields hold accepted values, so a
     * single change makes a failing case.
     */
    private static String manifest(int schema, int java, int port) {
        return "{\"schemaVersion\":" + schema + ",\"profileId\":\"talraren-main\",\"minecraftVersion\":\"26.2\","
                + "\"fabricLoaderVersion\":\"0.17.2\",\"requiredJavaVersion\":" + java + ",\"serverAddress\":"
                + "\"game-portal.example\",\"serverPort\":" + port + ",\"signatureAlgorithm\":\"Ed25519\",\"files\":"
                + "[{\"path\":\"minecraft.jar\",\"url\":\"https://profiles.example/TalraRen/minecraft.jar\","
                + "\"size\":10,\"sha256\":\"" + HASH + "\",\"policy\":\"VERIFY\"}]}";
    }

    /**
     * The status applies only to the manifest, while the signature is always served with 200. The
     * server stops when the block ends, so fetch has to complete both requests inside it.
     */
    private static GameProfileManifest fetch(byte[] manifest, byte[] signature, int status) throws Exception {
        try (TestSupport.Http server = new TestSupport.Http()) {
            server.on("/m.json", exchange -> TestSupport.send(exchange, status, manifest));
            server.on("/m.json.sig", exchange -> TestSupport.send(exchange, 200, signature));
            return new ProfileManifestClient(server.uri("/m.json"), null, TestSupport.publicKey()).fetch();
        }
    }

    private static GameProfileManifest fetchSigned(String manifest) throws Exception {
        byte[] bytes = manifest.getBytes(StandardCharsets.UTF_8);
        return fetch(bytes, TestSupport.sign(bytes), 200);
    }

    @Test
    void aSignedManifestIsReadAndAnyChangedByteIsRefused() throws Exception {
        assertEquals("talraren-main", fetchSigned(manifest(3, 25, 25565)).profileId());
        byte[] bytes = manifest(3, 25, 25565).getBytes(StandardCharsets.UTF_8);
        byte[] signature = TestSupport.sign(bytes);
        // Flipping one bit in the middle byte after signing means the signature no longer covers
        // the bytes that are served.
        bytes[bytes.length / 2] ^= 1;
        byte[] changed = bytes;
        assertThrows(LauncherApiException.class, () -> fetch(changed, signature, 200));
        byte[] original = manifest(3, 25, 25565).getBytes(StandardCharsets.UTF_8);
        assertThrows(LauncherApiException.class, () -> fetch(original, new byte[] {1, 2, 3}, 200));
        // A correct signature does not rescue a manifest answered with 404.
        assertThrows(LauncherApiException.class, () -> fetch(original, TestSupport.sign(original), 404));
    }

    @Test
    void signedManifestsWithAWrongSchemaJavaOrPortAreRefused() {
        // Every case is validly signed, so the refusal must come from content: schema 2, Java 17,
        // port 0, port 65536 (one above the highest TCP port), algorithm RSA, and an empty file
        // list.
        for (String manifest : List.of(manifest(2, 25, 25565), manifest(3, 17, 25565), manifest(3, 25, 0),
                manifest(3, 25, 65_536), manifest(3, 25, 25565).replace("\"Ed25519\"", "\"RSA\""),
                manifest(3, 25, 25565).replaceAll("\"files\":\\[.*]", "\"files\":[]"))) {
            assertThrows(LauncherApiException.class, () -> fetchSigned(manifest), manifest);
        }
    }

    @Test
    void fileEntriesMustStayInsideTheGameAndComeFromTheProfileHost() {
        // One set is shared across the accepted prefixes and cleared after each, so the repeated
        // "a.jar" is not treated as a duplicate.
        Set<String> paths = new HashSet<>();
        for (String prefix : List.of("/TalraRen/", "/assets/", "/downloads/talraren-building/v1/client/",
                "/downloads/talraren-staging/")) {
            assertDoesNotThrow(() -> ProfileManifestClient.validateFile(new GameProfileManifest.ProfileFile(
                    "a.jar", "https://profiles.example" + prefix + "a.jar", 1, HASH, "SEED"), paths));
            paths.clear();
        }
        // Each of these paths is refused: an absolute path, a backslash, an empty segment, a
        // parent segment at any position, and a blank name.
        for (String path : List.of("/abs.jar", "a\\b.jar", "a//b.jar", "..", "../a.jar", "a/../b.jar", " ")) {
            assertThrows(LauncherApiException.class, () -> ProfileManifestClient.validateFile(
                    new GameProfileManifest.ProfileFile(path, "https://profiles.example/TalraRen/a", 1, HASH, "VERIFY"),
                    new HashSet<>()), path);
        }
        // These are refused in order: a negative size, an upper-case hash, and the unknown policy
        // "KEEP".
        for (GameProfileManifest.ProfileFile file : List.of(
                new GameProfileManifest.ProfileFile("a.jar", "https://profiles.example/TalraRen/a", -1, HASH, "VERIFY"),
                new GameProfileManifest.ProfileFile("a.jar", "https://profiles.example/TalraRen/a", 1, HASH.toUpperCase(), "VERIFY"),
                new GameProfileManifest.ProfileFile("a.jar", "https://profiles.example/TalraRen/a", 1, HASH, "KEEP"))) {
            assertThrows(LauncherApiException.class, () -> ProfileManifestClient.validateFile(file, new HashSet<>()));
        }
        // A URL must be https on the profile host's default port, with no user info, query or
        // fragment, under an accepted prefix even after "..", and it must parse at all.
        for (String url : List.of("http://profiles.example/TalraRen/a", "https://evil.example/TalraRen/a",
                "https://profiles.example:8443/TalraRen/a", "https://user@profiles.example/TalraRen/a",
                "https://profiles.example/TalraRen/a?x=1", "https://profiles.example/TalraRen/a#x",
                "https://profiles.example/other/a", "https://profiles.example/TalraRen/../other/a", "https://bad url")) {
            assertThrows(LauncherApiException.class, () -> ProfileManifestClient.validateFile(
                    new GameProfileManifest.ProfileFile("a.jar", url, 1, HASH, "VERIFY"), new HashSet<>()), url);
        }
        Set<String> seen = new HashSet<>();
        GameProfileManifest.ProfileFile file =
                new GameProfileManifest.ProfileFile("a.jar", "https://profiles.example/TalraRen/a", 1, HASH, "VERIFY");
        ProfileManifestClient.validateFile(file, seen);
        // Validating the same path a second time against the same set is refused as a duplicate.
        assertThrows(LauncherApiException.class, () -> ProfileManifestClient.validateFile(file, seen));
    }
}
