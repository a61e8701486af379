/*
 * Download or install progress snapshot; networkBytes counts only bytes fetched in this run.
 */
package dev.talraren.launcher.desktop;

record JavaRuntimeProgress(Stage stage, long completedBytes, long totalBytes, long networkBytes) {
    JavaRuntimeProgress(Stage stage, long completedBytes, long totalBytes) {
        this(stage, completedBytes, totalBytes, 0);
    }

    enum Stage {DOWNLOADING, INSTALLING}

    /**
     * Integer percent clamped to 0–100, e.g. 60,018,618 of 120,037,237 gives 49.
     */
    int percentage() {
        if (totalBytes <= 0) {
            return 0;
        }
        return (int) Math.min(100, Math.max(0, completedBytes * 100 / totalBytes));
    }
}
