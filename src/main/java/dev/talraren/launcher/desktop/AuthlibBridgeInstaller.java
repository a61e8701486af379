package dev.talraren.launcher.desktop;

import com.mojang.authlib.launcher.LauncherAccessorFactory;
import dev.talraren.launcher.gameauth.TalraRenLauncherAccessor;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Builds the patched authlib that goes first on the game's class path: a copy of the game's own
 * authlib whose LauncherAccessorFactory is the launcher's, plus the session bridge classes.
 */
final class AuthlibBridgeInstaller {
    /**
     * Copied from the launcher's own class path into the patched jar. The LauncherAccessor
     * interface is not among them: the game's authlib holds the real one.
     */
    private static final List<Class<?>> BRIDGE_CLASSES =
            List.of(LauncherAccessorFactory.class, TalraRenLauncherAccessor.class);

    /**
     * The game's authlib jar under game/libraries, absolute and normalized, so buildClasspath can
     * leave it out by comparing paths. Several matches resolve to the first by path.
     */
    Path original(Path game) {
        try (Stream<Path> paths = Files.walk(game.resolve("libraries"))) {
            return paths.filter(Files::isRegularFile)
                    .filter(path -> {
                        String name = path.getFileName().toString().toLowerCase(Locale.ROOT);
                        return name.startsWith("authlib") && name.endsWith(".jar");
                    })
                    .map(path -> path.toAbsolutePath().normalize())
                    .sorted()
                    .findFirst()
                    .orElseThrow(() -> new LauncherApiException("Не найдена библиотека authlib Minecraft"));
        } catch (IOException error) {
            throw new LauncherApiException("Не найдена библиотека authlib Minecraft", error);
        }
    }

    /**
     * Writes the patched copy to a temporary file first and moves it into place, so a game never
     * starts with a half-written jar.
     */
    Path prepare(Path game, Path dataDirectory) {
        Path original = original(game);
        Path directory = dataDirectory.resolve("authlib");
        Path patched = directory.resolve("talraren-" + original.getFileName());
        try {
            Files.createDirectories(directory);
            Path temporary = Files.createTempFile(directory, "authlib-", ".tmp");
            try {
                List<String> replaced = BRIDGE_CLASSES.stream().map(AuthlibBridgeInstaller::entryName).toList();
                try (ZipInputStream input = new ZipInputStream(Files.newInputStream(original));
                     ZipOutputStream output = new ZipOutputStream(Files.newOutputStream(temporary))) {
                    ZipEntry entry;
                    while ((entry = input.getNextEntry()) != null) {
                        if (!replaced.contains(entry.getName())) {
                            output.putNextEntry(new ZipEntry(entry.getName()));
                            input.transferTo(output);
                            output.closeEntry();
                        }
                    }
                    for (Class<?> type : BRIDGE_CLASSES) {
                        try (InputStream bytes = type.getResourceAsStream("/" + entryName(type))) {
                            if (bytes == null) {
                                throw new IOException("missing " + entryName(type));
                            }
                            output.putNextEntry(new ZipEntry(entryName(type)));
                            bytes.transferTo(output);
                            output.closeEntry();
                        }
                    }
                }
                Files.move(temporary, patched, StandardCopyOption.REPLACE_EXISTING);
            } finally {
                Files.deleteIfExists(temporary);
            }
            return patched.toAbsolutePath().normalize();
        } catch (IOException error) {
            throw new LauncherApiException("Не удалось подготовить authlib для TalraRen", error);
        }
    }

    private static String entryName(Class<?> type) {
        return type.getName().replace('.', '/') + ".class";
    }
}
