/*
 * Immutable record grouping access and refresh tokens, their expiry values kept as strings, and
 * the player's username and Minecraft UUID.
 */
package dev.talraren.launcher.desktop;

record LauncherSession(String accessToken, String accessExpiresAt, String refreshToken,
                       String refreshExpiresAt, String username, String minecraftUuid) {
}
