/*
 * Stand-in for the game's authlib interface com.mojang.authlib.launcher.LauncherAccessor. No
 * registry serves that library, so this holds only what the launcher's bridge calls, to let it
 * compile. AuthlibBridgeInstaller never copies it: the game's own authlib carries the real one.
 */
package com.mojang.authlib.launcher;

public interface LauncherAccessor {
    void selfTest();

    void debug(String message);

    void error(Throwable error);
}
