/*
 * Paints launcher panels and text fields with one rounded shape of radius ARC. LauncherSurface
 * fills its bounds with its background colour before its children paint, and other components can
 * reuse fill. FieldBorder outlines a field with the same arc in red, green or grey depending on
 * its state.
 */
package dev.talraren.launcher.desktop;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.RenderingHints;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.AbstractBorder;

/** Единая графика поверхностей: одна геометрия заливки и обводки. */
final class LauncherSurface extends JPanel {
  static final int ARC = 40;

  LauncherSurface(LayoutManager layout) {
    super(layout);
    // Without opacity, Swing paints the parent behind the corners that the rounded fill leaves
    // uncovered.
    setOpaque(false);
  }

  @Override
  protected void paintComponent(Graphics graphics) {
    fill(this, graphics);
    super.paintComponent(graphics);
  }

  static void fill(Component component, Graphics graphics) {
    // Drawing on a copy keeps the antialiasing hint and colour from leaking into
    // super.paintComponent and children.
    Graphics2D g = (Graphics2D) graphics.create();
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g.setColor(component.getBackground());
    g.fillRoundRect(0, 0, component.getWidth(), component.getHeight(), ARC, ARC);
    g.dispose();
  }

  /** Единый скруглённый border текстовых полей; состояние ошибки выделяется красным. */
  static final class FieldBorder extends AbstractBorder {
    @Override
    public Insets getBorderInsets(Component component) {
      return new Insets(9, 11, 9, 11);
    }

    @Override
    public Insets getBorderInsets(Component component, Insets insets) {
      insets.set(9, 11, 9, 11);
      return insets;
    }

    @Override
    public void paintBorder(Component component, Graphics graphics, int x, int y,
        int width, int height) {
      Graphics2D g = (Graphics2D) graphics.create();
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      // Only Boolean.TRUE in "talraren.invalid" marks an error.
      boolean invalid = component instanceof JComponent field
          && Boolean.TRUE.equals(field.getClientProperty("talraren.invalid"));
      // The error colour takes precedence over focus; a focused field is green and any other is
      // grey.
      g.setColor(invalid ? new Color(191, 68, 53)
          : component.isFocusOwner() ? new Color(75, 140, 43) : new Color(202, 211, 194));
      // Width - 1 and height - 1 keep the one-pixel stroke inside the component bounds.
      g.drawRoundRect(x, y, width - 1, height - 1, ARC, ARC);
      g.dispose();
    }
  }
}
