/*
 * Downloads a game profile manifest and its detached signature over HTTP, checks the manifest
 * size, verifies an Ed25519 signature over the raw bytes with a built-in public key, then parses
 * the JSON with Gson and validates each field and file entry. fetch drives the whole path: the
 * constructors fix the manifest URI, signature URI and public key once, and verifySignature,
 * validate and validateFile then run in that order on every call. Failures surface as
 * LauncherApiException, except an unusable key, which fails at construction with
 * IllegalStateException.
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
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;

final class ProfileManifestClient {
    private static final URI DEFAULT_MANIFEST_URI = URI.create("https://profiles.example/downloads/talraren-launcher/v3/manifest.json");
    private static final String MANIFEST_PUBLIC_KEY_BASE64 = "MCowBQYDK2VwAyEA4DQqMlAsLbdDH/xDM2s0KVcPC/BR7wnfPyPk8SWDtXw=";
    /**
     * Upper bound of 10 MiB, that is 10,485,760 bytes, for the manifest body.
     */
    private static final int MAX_MANIFEST_BYTES = 10 * 1024 * 1024;
    /**
     * Shared by both requests; with the NORMAL policy the JDK client follows redirects but not one
     * from HTTPS to HTTP.
     */
    private final HttpClient httpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).followRedirects(HttpClient.Redirect.NORMAL).build();
    private final Gson gson = new Gson();
    private final URI manifestUri;
    private final URI signatureUri;
    private final PublicKey manifestPublicKey;

    /**
     * The talraren.profile.manifestUrl system property overrides the environment default.
     */
    ProfileManifestClient() {
        // When neither the property nor an override is given, the URI comes from
        // LauncherEnvironment; the null signature lets the three-argument constructor derive it.
        this(URI.create(System.getProperty("talraren.profile.manifestUrl", LauncherEnvironment.manifestUrl())), null);
    }

    ProfileManifestClient(URI uri, URI signature) {
        this(uri, signature, MANIFEST_PUBLIC_KEY_BASE64);
    }

    /**
     * Without an explicit signature URI, the talraren.profile.signatureUrl property is used. If that
     * is unset, ".sig" is appended to the manifest URI.
     */
    ProfileManifestClient(URI uri, URI signature, String publicKeyBase64) {
        this.manifestUri = uri;
        // The default is plain string concatenation, so a manifest URI ending in manifest.json
        // gives a signature URI ending in manifest.json.sig.
        this.signatureUri = signature == null ? URI.create(System.getProperty("talraren.profile.signatureUrl", uri + ".sig")) : signature;
        // Decoding the key here makes a malformed key fail at construction rather than on the
        // first fetch.
        this.manifestPublicKey = loadPublicKey(publicKeyBase64);
    }

    GameProfileManifest fetch() {
        // Each request has a 20-second overall timeout on top of the client's 10-second connect
        // timeout.
        HttpRequest manifestRequest = HttpRequest.newBuilder(manifestUri).timeout(Duration.ofSeconds(20)).header("Accept", "application/json").header("User-Agent", "TalraRen-Launcher/0.6.2").GET().build();
        HttpRequest signatureRequest = HttpRequest.newBuilder(signatureUri).timeout(Duration.ofSeconds(20)).header("Accept", "application/octet-stream").header("User-Agent", "TalraRen-Launcher/0.6.2").GET().build();
        try {
            // The two downloads run one after the other on the calling thread, and status codes
            // are checked only after both have completed.
            HttpResponse<byte[]> manifestResponse = httpClient.send(manifestRequest, HttpResponse.BodyHandlers.ofByteArray());
            HttpResponse<byte[]> signatureResponse = httpClient.send(signatureRequest, HttpResponse.BodyHandlers.ofByteArray());
            // Only an exact 200 is accepted; any other status, other 2xx codes included, gives the
            // same error.
            if (manifestResponse.statusCode() != 200 || signatureResponse.statusCode() != 200) {
                throw new LauncherApiException("\u041f\u0440\u043e\u0444\u0438\u043b\u044c \u0438\u0433\u0440\u044b \u0432\u0440\u0435\u043c\u0435\u043d\u043d\u043e \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u0435\u043d");
            }
            byte[] manifestBytes = manifestResponse.body();
            // Fewer than two bytes cannot hold even {}, so a 1-byte body and an 11,000,000-byte
            // body are both refused before any signature work.
            if (manifestBytes.length < 2 || manifestBytes.length > MAX_MANIFEST_BYTES) {
                throw new LauncherApiException("\u0420\u0430\u0437\u043c\u0435\u0440 \u043f\u0440\u043e\u0444\u0438\u043b\u044f \u0438\u0433\u0440\u044b \u043d\u0435\u0434\u043e\u043f\u0443\u0441\u0442\u0438\u043c");
            }
            // The raw bytes are verified before they are parsed
            verifySignature(manifestBytes, signatureResponse.body());
            // Gson can return null, for example for a whitespace-only body; validate rejects null
            // as its first check.
            GameProfileManifest manifest = gson.fromJson(new String(manifestBytes, StandardCharsets.UTF_8), GameProfileManifest.class);
            validate(manifest);
            return manifest;
        } catch (InterruptedException error) {
            // Restoring the interrupt flag lets callers further up still see that the thread was
            // interrupted.
            Thread.currentThread().interrupt();
            throw new LauncherApiException("\u041f\u0440\u043e\u0432\u0435\u0440\u043a\u0430 \u0441\u0431\u043e\u0440\u043a\u0438 \u0431\u044b\u043b\u0430 \u043f\u0440\u0435\u0440\u0432\u0430\u043d\u0430", error);
        } catch (IOException error) {
            throw new LauncherApiException("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043f\u043e\u043b\u0443\u0447\u0438\u0442\u044c \u043f\u0440\u043e\u0444\u0438\u043b\u044c \u0438\u0433\u0440\u044b", error);
        } catch (JsonParseException error) {
            // JsonSyntaxException and other Gson parse errors extend JsonParseException and end up
            // here.
            throw new LauncherApiException("\u041f\u0440\u043e\u0444\u0438\u043b\u044c \u0438\u0433\u0440\u044b \u0438\u043c\u0435\u0435\u0442 \u043d\u0435\u043a\u043e\u0440\u0440\u0435\u043a\u0442\u043d\u044b\u0439 \u0444\u043e\u0440\u043c\u0430\u0442", error);
        }
    }

    private static void validate(GameProfileManifest manifest) {
        // The manifest must be schema 3, name Ed25519, require Java 21 or newer, list at least one
        // file and give a port in 1..65535; port 0 or 65536 fails, 25565 passes.
        if (manifest == null || manifest.schemaVersion() != 3
                || isBlank(manifest.profileId()) || isBlank(manifest.minecraftVersion())
                || isBlank(manifest.fabricLoaderVersion())
                || manifest.requiredJavaVersion() < 21 || !"Ed25519".equals(manifest.signatureAlgorithm())
                || manifest.files() == null || manifest.files().isEmpty()
                || isBlank(manifest.serverAddress()) || manifest.serverPort() < 1 || manifest.serverPort() > 65_535) {
            throw new LauncherApiException("\u041f\u0440\u043e\u0444\u0438\u043b\u044c \u0438\u0433\u0440\u044b \u043d\u0435\u043f\u043e\u043b\u043d\u044b\u0439 \u0438\u043b\u0438 \u043d\u0435\u0441\u043e\u0432\u043c\u0435\u0441\u0442\u0438\u043c\u044b\u0439");
        }
        // Shared across all entries so validateFile can reject a second entry with the same path.
        Set<String> paths = new HashSet<>();
        for (GameProfileManifest.ProfileFile file : manifest.files()) {
            validateFile(file, paths);
        }
        try {
            // Checked only after every file entry passed; an ArithmeticException raised by
            // totalBytes() gets its own message below.
            if (manifest.totalBytes() < 1) {
                throw new LauncherApiException("\u0424\u0430\u0439\u043b\u043e\u0432\u044b\u0439 \u0438\u043d\u0434\u0435\u043a\u0441 \u043f\u0440\u043e\u0444\u0438\u043b\u044f \u043f\u0443\u0441\u0442");
            }
        } catch (ArithmeticException error) {
            throw new LauncherApiException("\u0420\u0430\u0437\u043c\u0435\u0440 \u0444\u0430\u0439\u043b\u043e\u0432\u043e\u0433\u043e \u0438\u043d\u0434\u0435\u043a\u0441\u0430 \u043d\u0435\u043a\u043e\u0440\u0440\u0435\u043a\u0442\u0435\u043d", error);
        }
    }

    /**
     * Static and package-private, so it needs no client instance; each accepted path is added to
     * the caller's set, which is how duplicates are found.
     */
    static void validateFile(GameProfileManifest.ProfileFile file, Set<String> paths) {
        // Paths must be relative, use forward slashes and have no parent steps: mods/a.jar passes,
        // while /etc/x, a\b, a//b, ../x and a/../b fail. The hash must be exactly 64 lowercase hex
        // digits, the policy VERIFY or SEED, and paths.add runs last, so a rejected entry is never
        // recorded.
        if (file == null || isBlank(file.path()) || file.path().startsWith("/") || file.path().contains("\\")
                || file.path().contains("//") || file.path().equals("..") || file.path().startsWith("../")
                || file.path().contains("/../") || file.size() < 0 || isBlank(file.url())
                || isBlank(file.sha256()) || !file.sha256().matches("[0-9a-f]{64}")
                || (!"VERIFY".equals(file.policy()) && !"SEED".equals(file.policy()))
                || !paths.add(file.path())) {
            throw new LauncherApiException("\u0424\u0430\u0439\u043b\u043e\u0432\u044b\u0439 \u0438\u043d\u0434\u0435\u043a\u0441 \u043f\u0440\u043e\u0444\u0438\u043b\u044f \u0441\u043e\u0434\u0435\u0440\u0436\u0438\u0442 \u043d\u0435\u043a\u043e\u0440\u0440\u0435\u043a\u0442\u043d\u044b\u0439 \u043f\u0443\u0442\u044c");
        }
        URI uri;
        try {
            // URI.create wraps a URISyntaxException in IllegalArgumentException, caught here to
            // give a specific message.
            uri = URI.create(file.url());
        } catch (IllegalArgumentException error) {
            throw new LauncherApiException("\u0424\u0430\u0439\u043b\u043e\u0432\u044b\u0439 \u0438\u043d\u0434\u0435\u043a\u0441 \u0441\u043e\u0434\u0435\u0440\u0436\u0438\u0442 \u043d\u0435\u043a\u043e\u0440\u0440\u0435\u043a\u0442\u043d\u044b\u0439 \u0430\u0434\u0440\u0435\u0441", error);
        }
        // getPath returns the decoded path, so a percent-encoded .. segment is still seen as ..,
        // and the split below uses limit -1 to keep trailing segments, so /assets/a/.. ends in ..
        // and is refused.
        String path = uri.getPath();
        // Only plain HTTPS downloads from the trusted host and known folders are allowed
        if (!"https".equals(uri.getScheme()) || !"profiles.example".equals(uri.getHost())
                || uri.getPort() != -1 || uri.getUserInfo() != null
                || uri.getQuery() != null || uri.getFragment() != null
                || path == null || path.contains("\\") || Arrays.asList(path.split("/", -1)).contains("..")
                || !(path.startsWith("/TalraRen/") || path.startsWith("/assets/")
                || path.startsWith("/downloads/talraren-building/v1/client/")
                || path.startsWith("/downloads/talraren-staging/"))) {
            // Also reached for an explicit port, even :443, because getPort() returns -1 only when
            // the URL names no port.
            throw new LauncherApiException("\u0424\u0430\u0439\u043b\u043e\u0432\u044b\u0439 \u0438\u043d\u0434\u0435\u043a\u0441 \u0441\u043e\u0434\u0435\u0440\u0436\u0438\u0442 \u043d\u0435\u0434\u043e\u0432\u0435\u0440\u0435\u043d\u043d\u044b\u0439 \u0430\u0434\u0440\u0435\u0441");
        }
    }

    private void verifySignature(byte[] manifestBytes, byte[] signatureBytes) {
        try {
            // A fresh Signature object is made per call, since these objects hold per-operation
            // state.
            Signature verifier = Signature.getInstance("Ed25519");
            verifier.initVerify(manifestPublicKey);
            verifier.update(manifestBytes);
            // A malformed signature, such as one of the wrong length, may make verify throw
            // instead of returning false; both cases end in a LauncherApiException.
            if (!verifier.verify(signatureBytes)) {
                throw new LauncherApiException("\u0426\u0438\u0444\u0440\u043e\u0432\u0430\u044f \u043f\u043e\u0434\u043f\u0438\u0441\u044c \u043f\u0440\u043e\u0444\u0438\u043b\u044f \u043d\u0435\u0434\u0435\u0439\u0441\u0442\u0432\u0438\u0442\u0435\u043b\u044c\u043d\u0430");
            }
        } catch (LauncherApiException error) {
            // Rethrown unchanged so the invalid-signature message is not wrapped by the generic
            // catch below.
            throw error;
        } catch (Exception error) {
            throw new LauncherApiException("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043f\u0440\u043e\u0432\u0435\u0440\u0438\u0442\u044c \u0446\u0438\u0444\u0440\u043e\u0432\u0443\u044e \u043f\u043e\u0434\u043f\u0438\u0441\u044c \u043f\u0440\u043e\u0444\u0438\u043b\u044f", error);
        }
    }

    private static PublicKey loadPublicKey(String publicKeyBase64) {
        try {
            // The decoded bytes must form an X.509 SubjectPublicKeyInfo structure for an Ed25519
            // key; any decoding or key error becomes an IllegalStateException.
            byte[] encoded = Base64.getDecoder().decode(publicKeyBase64);
            return KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(encoded));
        } catch (Exception error) {
            throw new IllegalStateException("\u0412\u0441\u0442\u0440\u043e\u0435\u043d\u043d\u044b\u0439 \u043a\u043b\u044e\u0447 \u043f\u0440\u043e\u0444\u0438\u043b\u044f \u043f\u043e\u0432\u0440\u0435\u0436\u0434\u0451\u043d", error);
        }
    }

    private static boolean isBlank(String value) {
        // Null, empty and whitespace-only strings all count as blank, so " " is blank.
        return value == null || value.isBlank();
    }
}
