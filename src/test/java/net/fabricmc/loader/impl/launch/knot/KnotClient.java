/*
 * Prints its arguments, its class path, every system property beginning with "daymiz." in sorted
 * order, and the class name of the accessor from LauncherAccessorFactory.create(), one line each,
 * so a test reading the process output can see what it was given.
 */
package net.fabricmc.loader.impl.launch.knot;

import com.mojang.authlib.launcher.LauncherAccessorFactory;

/** The game's main class in the tests: reports what the launcher handed it. */
public final class KnotClient {
    private KnotClient() {
    }

    public static void main(String[] args) {
        System.out.println("args=" + String.join(" ", args));
        System.out.println("classpath=" + System.getProperty("java.class.path"));
        System.getProperties().stringPropertyNames().stream().sorted().filter(name -> name.startsWith("daymiz."))
                .forEach(name -> System.out.println(name + "=" + System.getProperty(name)));
        // If create() throws, the process ends with that exception instead of printing this line.
        System.out.println("accessor=" + LauncherAccessorFactory.create().getClass().getName());
    }
}
