/*
 * Loads an optional bundled image once and paints it cover-scaled under a translucent green
 * gradient, falling back to a flat green fill when the image is missing or unreadable.
 */
package dev.talraren.launcher.desktop;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.swing.JPanel;

/* Paints the branded world image behind the launcher content. */
final class LauncherBackdrop extends JPanel {
    private final BufferedImage world;

    LauncherBackdrop() {
        BufferedImage loadedWorld = null;
        try (InputStream input = LauncherBackdrop.class.getResourceAsStream(
                "/branding/launcher-world.png")) {
            if (input != null) {
                loadedWorld = ImageIO.read(input);
            }
        } catch (IOException ignored) {
            // The flat background keeps the UI usable if the image can't be read.
        }
        // When world is null, paintComponent draws only the gradient over this background color.
        world = loadedWorld;
        setBackground(new Color(46, 65, 38));
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        super.paintComponent(graphics);
        // Drawing goes through a copy of the graphics, so the interpolation hint and paint don't
        // leak to later painting; the copy is disposed at the end.
        Graphics2D g = (Graphics2D) graphics.create();
        if (world != null) {
            // Center-crop the image so it fills the whole panel.
            double scale = Math.max(
                    (double) getWidth() / world.getWidth(),
                    (double) getHeight() / world.getHeight());
            // Example: an 800x600 panel and a 1600x900 image give scale max(0.5, 0.667), so the
            // image is drawn 1067x600 at x = -133, trimming the sides evenly.
            int width = (int) Math.ceil(world.getWidth() * scale);
            int height = (int) Math.ceil(world.getHeight() * scale);
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                    RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(world, (getWidth() - width) / 2, (getHeight() - height) / 2,
                    width, height, null);
        }
        // The overlay fades from alpha 150 at the top-left to 65 at the bottom-right.
        g.setPaint(new GradientPaint(0, 0, new Color(20, 37, 19, 150),
                getWidth(), getHeight(), new Color(20, 32, 17, 65)));
        g.fillRect(0, 0, getWidth(), getHeight());
        g.dispose();
    }
}
