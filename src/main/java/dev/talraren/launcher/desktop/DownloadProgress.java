/*
 * Immutable snapshot of a download, whose percentage() turns bytes into a 0–100 value.
 */
package dev.talraren.launcher.desktop;

record DownloadProgress(int completedFiles, int totalFiles, long completedBytes, long totalBytes, String currentPath,
        DownloadProgress.Stage stage, long networkBytes, long operationId) {
enum Stage { CHECKING, DOWNLOADING, COMPLETE }

int percentage() {
    if (stage == Stage.COMPLETE) return 100;
    if (totalBytes <= 0) return 0;
    // While downloading, 995 of 1000 bytes gives min(99, 99.5) → 99, so only COMPLETE reports 100.
    return (int) Math.min(stage == Stage.DOWNLOADING ? 99.0 : 100.0, Math.max(0.0, completedBytes * 100.0 / totalBytes));
}
}
