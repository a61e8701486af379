package dev.talraren.launcher.desktop;

record DownloadProgress(int completedFiles,
                        int totalFiles,
                        long completedBytes,
                        long totalBytes,
                        String currentPath) {
    /**
     * Returns 0 when the total is zero or negative. The result is capped at 100, so 150 of 100
     * bytes gives 100.
     */
    int percentage() {
        if (totalBytes <= 0) {
            return 0;
        }
        return (int) Math.min(100, completedBytes * 100 / totalBytes);
    }
}
