/*
 * Stand-in for the game: the main class that GameProcessLauncher starts. It prints its arguments
 * and the session the launcher passed, then asks authlib's LauncherAccessorFactory for the
 * launcher accessor, as the game's authlib does, and prints what came back. With the launcher's
 * patched authlib first on the class path, that is the TalraRen session bridge.
 */
package net.fabricmc.loader.impl.launch.knot;

import com.mojang.authlib.launcher.LauncherAccessor;
import com.mojang.authlib.launcher.LauncherAccessorFactory;

import java.util.List;

public final class KnotClient {
    private KnotClient() {
    }

    public static void main(String[] args) {
        System.out.println("stand-in game: arguments " + List.of(args));
        System.getProperties().stringPropertyNames().stream().sorted()
                .filter(name -> name.startsWith("daymiz."))
                .forEach(name -> System.out.println("stand-in game: " + name + "=" + System.getProperty(name)));
        LauncherAccessor accessor = LauncherAccessorFactory.create();
        System.out.println("stand-in game: launcher accessor " + accessor.getClass().getName());
    }
}
