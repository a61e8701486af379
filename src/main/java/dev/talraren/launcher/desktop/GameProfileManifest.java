package dev.talraren.launcher.desktop;

import java.util.List;

record GameProfileManifest(
        int schemaVersion,
        String profileId,
        String profileUuid,
        String displayName,
        String revision,
        String generatedAt,
        String minecraftVersion,
        String fabricLoaderVersion,
        int requiredJavaVersion,
        int gameProtocol,
        String serverAddress,
        int serverPort,
        String signatureAlgorithm,
        List<ProfileFile> files
) {
    int totalFiles() {
        return files.size();
    }

    long totalBytes() {
        long total = 0;
        for (ProfileFile file : files) {
            // addExact throws ArithmeticException on overflow instead of wrapping to a wrong
            // total.
            total = Math.addExact(total, file.size());
        }
        return total;
    }

    long estimatedDownloadMegabytes() {
        // Rounds to the nearest MiB, e.g. 1,572,864 bytes (1.5 MiB) gives 2.
        return Math.round(totalBytes() / 1024.0 / 1024.0);
    }

    record ProfileFile(
            String path,
            String url,
            long size,
            String sha256,
            String policy
    ) {
        /**
         * Exact, case-sensitive match; a null policy is never seed-only.
         */
        boolean isSeedOnly() {
            return "SEED".equals(policy);
        }
    }
}
