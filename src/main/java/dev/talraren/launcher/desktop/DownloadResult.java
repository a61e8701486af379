package dev.talraren.launcher.desktop;

/**
 * Counts of downloaded and reused files plus a byte total for one run.
 */
record DownloadResult(int downloadedFiles, int reusedFiles, long totalBytes) {
}
