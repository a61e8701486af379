/*
 * Holds a username with its refresh token as an immutable pair.
 */
package dev.talraren.launcher.desktop;

record StoredLauncherCredential(String username, String refreshToken) {
}
