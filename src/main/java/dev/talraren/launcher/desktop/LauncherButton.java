/*
 * Draws a rounded pill button in its own colors instead of the look-and-feel's. A primary button
 * uses fixed greens; a secondary one uses its background color when idle, with fixed tints for the
 * other states. The disabled, pressed and hover states are checked in that order, so disabled wins
 * over the others.
 */
package dev.talraren.launcher.desktop;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.plaf.basic.BasicButtonUI;

/* Rounded pill button with hover, pressed and keyboard-focus states. */
final class LauncherButton extends JButton {
    private final boolean primary;

    LauncherButton(boolean primary) {
        this.primary = primary;
        // BasicButtonUI plus the disabled fill, border and focus painting leave the pill drawn
        // below as the only visible background, while the empty border still pads the text.
        setUI(new BasicButtonUI());
        setContentAreaFilled(false);
        setOpaque(false);
        setBorderPainted(false);
        setFocusPainted(false);
        setBorder(BorderFactory.createEmptyBorder(9, 14, 9, 14));
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        setRolloverEnabled(true);
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        Graphics2D g = (Graphics2D) graphics.create();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        Color base = primary ? new Color(75, 140, 43) : getBackground();
        if (!isEnabled()) {
            base = primary ? new Color(142, 163, 130) : new Color(225, 230, 220);
        } else if (getModel().isPressed()) {
            base = primary ? new Color(57, 110, 31) : new Color(204, 216, 194);
        } else if (getModel().isRollover()) {
            base = primary ? new Color(87, 159, 51) : new Color(215, 226, 205);
        }
        g.setColor(base);
        // An arc of 40 on a short button gives fully rounded ends; the focus ring is inset 2 px
        // with a smaller arc so it follows the fill's curve.
        g.fillRoundRect(0, 0, getWidth(), getHeight(), 40, 40);
        if (isFocusOwner()) {
            g.setColor(new Color(55, 95, 36));
            g.drawRoundRect(2, 2, getWidth() - 5, getHeight() - 5, 36, 36);
        }
        g.dispose();
        // Called after the pill so the label and icon are painted on top of it.
        super.paintComponent(graphics);
    }
}
