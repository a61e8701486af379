/*
 * Chooses between the building and production variants from one system property; any value other
 * than "building", or no value, means production. The other methods switch the folder, credential
 * name and manifest on that choice.
 */
package dev.talraren.launcher.desktop;

import java.nio.file.Path;

final class LauncherEnvironment {
    private LauncherEnvironment() {}

    static boolean building() {
        return "building".equals(System.getProperty("talraren.launcher.environment", "production"));
    }

    /**
     * The building variant nests under a Building subfolder, so its files never mix with
     * production ones.
     */
    static Path baseDirectory(Path defaultBase) {
        return building() ? defaultBase.resolve("Building") : defaultBase;
    }

    static String credentialTarget() {
        return building() ? "TalraRen Building Launcher" : "TalraRen Launcher";
    }

    static String manifestUrl() {
        return building()
                ? "https://portal.example/downloads/building/v1/manifest.json"
                : "https://portal.example/downloads/launcher/v3/manifest.json";
    }
}
