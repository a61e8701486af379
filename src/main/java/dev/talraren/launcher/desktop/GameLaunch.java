package dev.talraren.launcher.desktop;

import java.nio.file.Path;

/**
 * A started game process and the log file its output goes to.
 */
record GameLaunch(Process process, Path logFile) {
}
