package dev.talraren.launcher.gameauth;

import com.mojang.authlib.launcher.LauncherAccessor;

import java.util.UUID;

/**
 * Runs inside the game's JVM, loaded from the patched authlib, so it uses the JDK alone. The
 * session it checks is the one GameProcessLauncher passes as daymiz.* system properties.
 */
public final class TalraRenLauncherAccessor implements LauncherAccessor {
    /**
     * Fails unless daymiz.username is not blank and daymiz.uuid parses as a UUID.
     */
    @Override
    public void selfTest() {
        String username = System.getProperty("daymiz.username");
        if (username == null || username.isBlank()) {
            throw new IllegalStateException("Лаунчер не передал имя игрока");
        }
        String uuid = System.getProperty("daymiz.uuid");
        try {
            UUID.fromString(uuid);
        } catch (IllegalArgumentException | NullPointerException error) {
            throw new IllegalStateException("Лаунчер не передал UUID игрока", error);
        }
    }

    @Override
    public void debug(String message) {
        System.out.println("[TalraRen] " + message);
    }

    /**
     * The game's output goes to the launcher's game log, so the stack trace ends up there.
     */
    @Override
    public void error(Throwable error) {
        System.err.println("[TalraRen] " + error);
        error.printStackTrace(System.err);
    }
}
