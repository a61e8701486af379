/*
 * Stand-in for the factory in the game's own authlib, which the launcher replaces with its own
 * when it patches the jar. Reaching this one means the game started without the patched authlib.
 */
package com.mojang.authlib.launcher;

public final class LauncherAccessorFactory {
    private LauncherAccessorFactory() {
    }

    public static LauncherAccessor create() {
        throw new IllegalStateException("stand-in authlib: not patched by the launcher");
    }
}
