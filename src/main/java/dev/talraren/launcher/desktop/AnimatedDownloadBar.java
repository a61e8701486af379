/*
 * Draws a rounded progress bar whose fill eases toward the reported percentage and whose label,
 * during a transfer, shows the percentage plus a measured download speed. showTransfer feeds
 * cumulative byte counts into a DownloadRate and resets it whenever a new operation id starts.
 * showPhase switches the label to plain text. A 16 ms Swing timer runs only while the bar is
 * showing; it advances the eased fraction, refreshes the speed text and repaints, and
 * paintComponent reads that shared state.
 */
package dev.talraren.launcher.desktop;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.HierarchyEvent;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JProgressBar;
import javax.swing.Timer;

final class AnimatedDownloadBar extends JProgressBar {
    private final Timer animation;
    private final DownloadRate rate = new DownloadRate();
    /**
     * Long.MIN_VALUE means there is no current operation, so the first showTransfer call after
     * creation or hiding resets the rate and the fill.
     */
    private long operation = Long.MIN_VALUE;
    private long lastFrame = System.nanoTime();
    private double visibleFraction;
    private boolean transfer;
    private String prefix = "";

    AnimatedDownloadBar() {
        super(0, 100);
        setOpaque(false);
        animation = new Timer(16, event -> {
            long now = System.nanoTime();
            // Capping the gap at 0.1 s keeps a late tick from moving the bar a large step at once.
            double elapsed = Math.min(0.1, (now - lastFrame) / 1_000_000_000d);
            lastFrame = now;
            double target = getValue() / 100d;
            // Exponential easing with a 0.12 s time constant: at 16 ms per tick, 1 − e^(−0.133) ≈
            // 0.125, so each frame closes about 12.5% of the remaining gap.
            visibleFraction += (target - visibleFraction) * (1 - Math.exp(-elapsed / 0.12));
            // Snaps to the target within 0.1 percentage points, so the fill ends exactly on the
            // value.
            if (Math.abs(visibleFraction - target) < 0.001) visibleFraction = target;
            if (transfer) {
                // Rebuilt every tick so the shown speed changes even when no new bytes arrive.
                setString(prefix + getValue() + "% · " + DownloadRate.format(rate.bytesPerSecond(now)));
            }
            repaint();
        });
        addHierarchyListener(event -> {
            if ((event.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) == 0) return;
            if (isShowing()) {
                lastFrame = System.nanoTime();
                animation.start();
            } else {
                animation.stop();
                // Hiding clears the transfer state, so when the bar is shown again the fill starts
                // from zero and the next transfer resets the rate.
                transfer = false;
                operation = Long.MIN_VALUE;
                visibleFraction = 0;
            }
        });
    }

    void showTransfer(long id, long receivedBytes, int percentage, String prefix) {
        long now = System.nanoTime();
        // A new operation id, or a transfer after a phase, starts a fresh rate window and restarts
        // the fill from empty.
        if (!transfer || operation != id) {
            rate.reset(now);
            visibleFraction = 0;
            operation = id;
        }
        transfer = true;
        this.prefix = prefix;
        rate.receive(receivedBytes, now);
        setIndeterminate(false);
        setValue(percentage);
        setString(prefix + percentage + "% · " + DownloadRate.format(rate.bytesPerSecond(now)));
    }

    void showPhase(String text, boolean indeterminate) {
        transfer = false;
        setIndeterminate(indeterminate);
        // A determinate phase shows a full bar.
        if (!indeterminate) setValue(100);
        setString(text);
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        Graphics2D g = (Graphics2D) graphics.create();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            int width = getWidth();
            int height = getHeight();
            Shape track = new RoundRectangle2D.Double(0, 0, width, height, height, height);
            g.setColor(getBackground());
            g.fill(track);
            g.clip(track);
            // The phase repeats from 0 to 1 every 1.8 s and drives both the sliding band and the
            // shine.
            double phase = System.nanoTime() % 1_800_000_000L / 1_800_000_000d;
            int fill = (int) Math.round(width * visibleFraction);
            if (isIndeterminate()) {
                int band = Math.max(45, width / 4);
                g.setColor(getForeground());
                // At phase 0 the band sits just off the left edge, and at phase 1 it reaches the
                // right edge.
                g.fillRoundRect((int) ((width + band) * phase) - band, 0, band, height, height, height);
            } else if (fill > 0) {
                g.setPaint(new GradientPaint(0, 0, getForeground().brighter(), width, height, getForeground()));
                g.fillRoundRect(0, 0, fill, height, height, height);
                g.clipRect(0, 0, fill, height);
                // The shine sweeps from 100 px left of the bar to its right edge and stays clipped
                // to the filled part.
                int shine = (int) ((width + 100) * phase) - 100;
                g.setPaint(new GradientPaint(shine, 0, new Color(255, 255, 255, 0), shine + 70, 0, new Color(255, 255, 255, 65), true));
                g.fillRect(shine, 0, 140, height);
            }
            // Restores the clip to the rounded track before the label is drawn.
            g.setClip(track);
            g.setFont(getFont().deriveFont(Font.BOLD, 12f));
            String text = getString() == null ? "" : getString();
            FontMetrics metrics = g.getFontMetrics();
            int x = (width - metrics.stringWidth(text)) / 2;
            int y = (height - metrics.getHeight()) / 2 + metrics.getAscent();
            g.setColor(new Color(39, 50, 36));
            g.drawString(text, x, y);
            if (!isIndeterminate()) {
                // The label is drawn dark first, then redrawn in white clipped to the fill width,
                // so the letters over the fill appear white.
                g.clipRect(0, 0, fill, height);
                g.setColor(Color.WHITE);
                g.drawString(text, x, y);
            }
        } finally {
            g.dispose();
        }
    }
}
