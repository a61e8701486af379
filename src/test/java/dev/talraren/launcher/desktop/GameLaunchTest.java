package dev.talraren.launcher.desktop;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.mojang.authlib.launcher.LauncherAccessorFactory;
import dev.talraren.launcher.gameauth.TalraRenLauncherAccessor;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.jar.JarFile;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Playing on each server as the window joins it: signed manifest, file sync, Java, patched authlib
 * and the game process, whose main class reports what it was handed.
 */
class GameLaunchTest {
    private static final String UUID = "3f1c2a4e-8b7d-4c21-9e0f-5a6b7c8d9e01";
    private static final LauncherSession SESSION =
            new LauncherSession("access-1", null, "refresh-1", null, "Player", UUID);
    private static final String JAVA = Path.of(System.getProperty("java.home"), "bin", "java").toString();
    private static final Map<String, byte[]> FILES = new LinkedHashMap<>();
    private static TestSupport.Http server;

    @TempDir
    Path home;

    @BeforeAll
    static void profileServer() throws Exception {
        FILES.put("libraries/com/mojang/authlib/7.0/authlib-7.0.jar", jar(Map.of(
                "com/mojang/authlib/launcher/LauncherAccessor.class", classBytes("com.mojang.authlib.launcher.LauncherAccessor"),
                // Not a class: a game that loads this factory instead of the launcher's fails.
                "com/mojang/authlib/launcher/LauncherAccessorFactory.class", "original".getBytes(StandardCharsets.UTF_8))));
        FILES.put("libraries/net/fabricmc/loader.jar", jar(Map.of(
                "net/fabricmc/loader/impl/launch/knot/KnotClient.class",
                classBytes("net.fabricmc.loader.impl.launch.knot.KnotClient"))));
        FILES.put("minecraft.jar", jar(Map.of("client.txt", new byte[] {1})));
        FILES.put("assets/indexes/26.2.json", "{}".getBytes(StandardCharsets.UTF_8));
        FILES.put("natives/mustdie/x86-64/natives.txt", new byte[] {2});
        FILES.put("natives/mustdie/arm64/natives.txt", new byte[] {3});
        server = new TestSupport.Http();
        for (String profile : List.of("main", "staging", "building")) {
            byte[] manifest = manifest(profile).getBytes(StandardCharsets.UTF_8);
            byte[] signature = TestSupport.sign(manifest);
            server.on("/" + profile + "/manifest.json", exchange -> TestSupport.send(exchange, 200, manifest));
            server.on("/" + profile + "/manifest.json.sig", exchange -> TestSupport.send(exchange, 200, signature));
        }
        server.reply("/auth/building-access", 200, "{\"allowed\":true}")
                .reply("/auth/media-access", 200, "{\"allowed\":true}")
                .reply("/staging-access", 200, "{\"allowed\":true}");
        System.setProperty("talraren.javaExecutable", JAVA);
    }

    @AfterAll
    static void stop() {
        System.clearProperty("talraren.javaExecutable");
        server.close();
    }

    static byte[] classBytes(String name) throws Exception {
        try (InputStream input = GameLaunchTest.class.getResourceAsStream("/" + name.replace('.', '/') + ".class")) {
            return input.readAllBytes();
        }
    }

    static byte[] jar(Map<String, byte[]> entries) throws Exception {
        Path file = Files.createTempFile("talraren", ".jar");
        TestSupport.zip(file, entries);
        return Files.readAllBytes(file);
    }

    private static String manifest(String profile) throws Exception {
        List<Map<String, Object>> files = new ArrayList<>();
        for (Map.Entry<String, byte[]> file : FILES.entrySet()) {
            files.add(Map.of("path", file.getKey(), "url", "https://profiles.example/TalraRen/" + file.getKey(),
                    "size", file.getValue().length, "sha256", TestSupport.sha256(file.getValue()), "policy", "VERIFY"));
        }
        Map<String, Object> manifest = new LinkedHashMap<>();
        manifest.put("schemaVersion", 3);
        manifest.put("profileId", "talraren-" + profile);
        manifest.put("minecraftVersion", "26.2");
        manifest.put("fabricLoaderVersion", "0.17.2");
        manifest.put("requiredJavaVersion", 25);
        manifest.put("serverAddress", profile + ".game-portal.example");
        manifest.put("serverPort", 25565);
        manifest.put("signatureAlgorithm", "Ed25519");
        manifest.put("files", files);
        return new Gson().toJson(manifest);
    }

    /**
     * Fetches the profile, syncs its files (already on disk, so reused) and starts the game as the
     * window does, then returns the game's output.
     */
    private static String play(String profile, LauncherPaths paths,
                               Function<GameProfileManifest, GameLaunch> start) throws Exception {
        GameProfileManifest manifest = installed(profile, paths);
        List<DownloadProgress> progress = new ArrayList<>();
        DownloadResult result = new ProfileDownloader().download(manifest, paths.gameDirectory(), progress::add);
        assertEquals(FILES.size(), result.reusedFiles());
        assertEquals(DownloadProgress.Stage.COMPLETE, progress.get(progress.size() - 1).stage());
        GameLaunch launch = start.apply(manifest);
        assertEquals(0, launch.process().waitFor());
        return Files.readString(launch.logFile());
    }

    private static GameProfileManifest installed(String profile, LauncherPaths paths) throws Exception {
        for (Map.Entry<String, byte[]> file : FILES.entrySet()) {
            Path path = paths.gameDirectory().resolve(file.getKey());
            Files.createDirectories(path.getParent());
            Files.write(path, file.getValue());
        }
        return new ProfileManifestClient(server.uri("/" + profile + "/manifest.json"), null, TestSupport.publicKey())
                .fetch();
    }

    private static LauncherApiClient portal() {
        return new LauncherApiClient(server.uri("/auth/login"), server.uri("/auth/refresh"), server.uri("/auth/logout"));
    }

    private static GameProcessLauncher launcher() {
        return new GameProcessLauncher(new JavaRuntimeManager(HttpClient.newHttpClient(), null,
                path -> path.toString().equals(JAVA)));
    }

    @Test
    void playStartsTheGameWithThePatchedAuthlibAndTheSession() throws Exception {
        LauncherPaths paths = LauncherPaths.createAt(home);
        String output = play("main", paths, manifest -> launcher().start(SESSION, manifest, paths,
                LauncherEnvironment.building(), ignored -> {
                }));
        assertTrue(output.contains("accessor=dev.talraren.launcher.gameauth.TalraRenLauncherAccessor"), output);
        assertTrue(output.contains("daymiz.username=Player"), output);
        assertTrue(output.contains("--uuid 3f1c2a4e8b7d4c219e0f5a6b7c8d9e01 --accessToken access-1"), output);
        String[] classpath = output.lines().filter(line -> line.startsWith("classpath=")).findFirst().orElseThrow()
                .substring("classpath=".length()).split(System.getProperty("path.separator"));
        assertTrue(classpath[0].startsWith(paths.dataDirectory().toAbsolutePath().toString()), classpath[0]);
        assertTrue(classpath[classpath.length - 1].endsWith("minecraft.jar"));
        assertFalse(List.of(classpath).contains(paths.gameDirectory().resolve(
                "libraries/com/mojang/authlib/7.0/authlib-7.0.jar").toAbsolutePath().toString()));
        assertFalse(output.contains("daymiz.serverAddress"), output);
    }

    @Test
    void testServerUsesItsWhitelistFolderAndTarget() throws Exception {
        assertTrue(new StagingAccessClient(server.uri("/staging-access")).allows(UUID));
        LauncherPaths paths = LauncherPaths.stagingFrom(LauncherPaths.createAt(home));
        assertTrue(paths.gameDirectory().startsWith(home.resolve("Staging")));
        String output = play("staging", paths, manifest -> launcher().start(SESSION, manifest, paths,
                LauncherWindow.stagingTarget(), ignored -> {
                }));
        assertTrue(output.contains("daymiz.serverAddress=game-portal.example:25567"), output);
        assertTrue(output.contains("daymiz.menuTitle=DayZ Test"), output);
    }

    @Test
    void buildingServerUsesItsAccessFolderAndTheManifestsTarget() throws Exception {
        assertTrue(portal().hasBuildingAccess("access-1"));
        assertTrue(server.requests.contains("GET /auth/building-access"));
        LauncherPaths paths = LauncherPaths.buildingFrom(LauncherPaths.createAt(home));
        assertTrue(paths.gameDirectory().startsWith(home.resolve("Building")));
        String output = play("building", paths, manifest -> launcher().start(SESSION, manifest, paths, true,
                ignored -> {
                }));
        assertTrue(output.contains("daymiz.serverAddress=building.game-portal.example:25565"), output);
        assertTrue(output.contains("daymiz.menuTitle=DayZ Building"), output);
    }

    @Test
    void mediaServerPlaysTheMainProfileInTheMainFolder() throws Exception {
        assertTrue(portal().hasMediaAccess("access-1"));
        LauncherPaths paths = LauncherPaths.mediaFrom(LauncherPaths.createAt(home));
        assertEquals(home.resolve("Game"), paths.gameDirectory());
        String output = play("main", paths, manifest -> launcher().start(SESSION, manifest, paths,
                new GameProcessLauncher.ServerTarget("game-portal.example", 25569, "DayZ Media", 10), ignored -> {
                }));
        assertTrue(output.contains("daymiz.serverAddress=game-portal.example:25569"), output);
    }

    @Test
    void localServerIsStartedWithThePlayerAndTheGameJoinsIt() throws Exception {
        LauncherPaths paths = LauncherPaths.createAt(home);
        Path player = home.resolve("player.txt");
        Files.writeString(paths.dataDirectory().resolve(LocalTestLauncher.FILE_NAME), "command=" + JAVA + " -cp "
                + Path.of(LocalGameServer.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                + " " + LocalGameServer.class.getName() + " " + player + "\ndirectory=" + home + "\n");
        LocalTestLauncher local = LocalTestLauncher.load(paths).orElseThrow();
        local.start("Player");
        assertEquals("Player", Files.readString(player));
        LauncherPaths staging = LauncherPaths.stagingFrom(paths);
        String output = play("staging", staging, manifest -> launcher().start(SESSION, manifest, staging,
                new GameProcessLauncher.ServerTarget("127.0.0.1", 25567, "DayZ Local", 4), true, ignored -> {
                }));
        assertTrue(output.contains("--quickPlayMultiplayer 127.0.0.1:25567"), output);
    }

    @Test
    void localServerIsReusedWhenRunningAndReportedWhenItDoesNotComeUp() throws Exception {
        LauncherPaths paths = LauncherPaths.createAt(home);
        Path settings = paths.dataDirectory().resolve(LocalTestLauncher.FILE_NAME);
        assertTrue(LocalTestLauncher.load(paths).isEmpty());
        Files.writeString(settings, "command=" + home.resolve("missing-server") + "\ndirectory=" + home + "\n");
        try (ServerSocket running = new ServerSocket(25567, 4, InetAddress.getLoopbackAddress())) {
            LocalTestLauncher.load(paths).orElseThrow().start("Player");
        }
        Files.writeString(settings, "command=" + JAVA + " -version\ndirectory=" + home + "\n");
        LauncherApiException error = assertThrows(LauncherApiException.class,
                () -> LocalTestLauncher.load(paths).orElseThrow().start("Player"));
        assertTrue(error.getMessage().startsWith("Локальный сервер не запустился"));
        Files.writeString(settings, "command=\ndirectory=" + home + "\n");
        assertTrue(LocalTestLauncher.load(paths).isEmpty());
    }

    @Test
    void anIncompleteInstallIsRefusedAndThePatchedAuthlibHoldsTheBridge() throws Exception {
        LauncherPaths paths = LauncherPaths.createAt(home);
        GameProfileManifest manifest = installed("main", paths);
        Path patched = new AuthlibBridgeInstaller().prepare(paths.gameDirectory(), paths.dataDirectory());
        try (JarFile jar = new JarFile(patched.toFile())) {
            assertArrayEquals(classBytes("com.mojang.authlib.launcher.LauncherAccessorFactory"), jar.getInputStream(
                    jar.getEntry("com/mojang/authlib/launcher/LauncherAccessorFactory.class")).readAllBytes());
            assertTrue(jar.getEntry("dev/talraren/launcher/gameauth/TalraRenLauncherAccessor.class") != null);
            assertTrue(jar.getEntry("com/mojang/authlib/launcher/LauncherAccessor.class") != null);
        }
        Files.delete(paths.gameDirectory().resolve("minecraft.jar"));
        LauncherApiException error = assertThrows(LauncherApiException.class,
                () -> launcher().start(SESSION, manifest, paths, false));
        assertEquals("Сборка неполная: сначала повторите проверку файлов", error.getMessage());
        Files.delete(paths.gameDirectory().resolve("libraries/com/mojang/authlib/7.0/authlib-7.0.jar"));
        assertThrows(LauncherApiException.class, () -> launcher().start(SESSION, manifest, paths, false));
    }

    @Test
    void theSessionBridgeChecksTheSessionTheLauncherPassed() {
        assertThrows(IllegalStateException.class, LauncherAccessorFactory::create);
        System.setProperty("daymiz.username", "Player");
        System.setProperty("daymiz.uuid", "not-a-uuid");
        try {
            assertThrows(IllegalStateException.class, LauncherAccessorFactory::create);
            System.setProperty("daymiz.uuid", UUID);
            assertInstanceOf(TalraRenLauncherAccessor.class, LauncherAccessorFactory.create());
        } finally {
            System.clearProperty("daymiz.username");
            System.clearProperty("daymiz.uuid");
        }
    }
}
