/*
 * Loads the one launcher icon image from the classpath for use as the window icon list.
 */
package dev.talraren.launcher.desktop;

import java.awt.Image;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.imageio.ImageIO;

final class LauncherIcons {
    private LauncherIcons() {}

    static List<Image> load() {
        try (InputStream input = LauncherIcons.class.getResourceAsStream("/branding/talraren.png")) {
            // A missing resource and an unreadable image both end as IllegalStateException, so the
            // caller needs no checked-exception handling.
            if (input == null) throw new IOException("Missing TalraRen icon resource");
            var image = ImageIO.read(input);
            // ImageIO.read returns null when no installed reader recognises the format.
            if (image == null) throw new IOException("Invalid TalraRen icon resource");
            return List.of(image);
        } catch (IOException error) {
            throw new IllegalStateException("Не удалось прочитать иконку TalraRen", error);
        }
    }
}
