package dev.talraren.launcher.desktop;

final class LauncherVersion {
    private LauncherVersion() {}

    /**
     * The app image's cfg sets jpackage.app-version. A run outside an app image has none and
     * reports "dev", which skips the self-update check. Read at each call.
     */
    static String current() {
        return System.getProperty("jpackage.app-version", "dev");
    }
}
