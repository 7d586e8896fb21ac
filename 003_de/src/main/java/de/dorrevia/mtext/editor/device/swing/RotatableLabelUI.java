/*
 * Label UI that draws a label's text turned by a given number of degrees and sizes the label to
 * the bounding box of that turned text. Degrees are negated before conversion to radians, so
 * positive values turn the text counterclockwise on screen. Sizing without text, and painting on a
 * graphics that is not a Graphics2D, defer to the wrapped original UI, which getOriginalUI
 * exposes.
 */
package de.dorrevia.mtext.editor.device.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.plaf.LabelUI;
import javax.swing.plaf.basic.BasicLabelUI;
import javax.swing.text.View;

public class RotatableLabelUI extends BasicLabelUI {

  private final double  mRotation;
  private final LabelUI mOriginalUI;
  
	RotatableLabelUI(int rotationDegrees, LabelUI originalUI) {
		mRotation = Math.toRadians(-rotationDegrees);
    mOriginalUI = originalUI;
	}

	@Override
	public Dimension getPreferredSize(JComponent c) {
    Dimension originalPrefferedSize = mOriginalUI.getPreferredSize(c);
		final JLabel label = (JLabel)c;
    String text = getText(label);
		if (text == null) {
			return originalPrefferedSize;
		}
		Rectangle bounds = calculateRotatedStringBounds(label.getFont(),
				text, mRotation);
		return bounds == null ? originalPrefferedSize : bounds.getBounds()
				.getSize();
	}

	private String getText(JLabel label) {
    // A text stored under this client property wins over the label's current text.
    String text = (String)label.getClientProperty("SwingLabel.originalText");
		if (text != null) {
			return text;
		}
		else {
			return label.getText();
    }
	}

	@Override
	public void paint(Graphics g, JComponent c) {
		final JLabel label = (JLabel)c;
    final String text = getText(label);
		if (text == null) {
			return; 
		}

		if (!(g instanceof Graphics2D)) {
			mOriginalUI.paint(g, c);
		} 
		else {
			Graphics2D g2 = (Graphics2D) g;
			// The transform is restored in finally so the rotation does not carry into later
			// painting with the same Graphics.
			final AffineTransform transform = g2.getTransform();
			try {
				FontRenderContext frc = new FontRenderContext(
						new AffineTransform(), true, true);
				final Rectangle originalStringBounds = label.getFont()
						.getStringBounds(text, frc).getBounds();
				
				// An HTML label keeps its rendering View in the 'html' client property, and that
				// view is painted into the rotated allocation instead of plain text.
				View v = (View) c.getClientProperty("html");
				if (v != null) {
					FontMetrics fm = label.getFontMetrics(label.getFont());
					originalStringBounds.y += fm.getAscent();
          final Rectangle allocation = calculateRotatedBounds(originalStringBounds, mRotation);
					
					allocation.x = -allocation.x;
					allocation.y = -allocation.y;
          allocation.width = Math.max(allocation.width, allocation.height); 
          allocation.height = Math.max(allocation.width, allocation.height);

					g2.rotate(mRotation, allocation.x, allocation.y); 
				  g2.setColor(Color.blue);
					v.paint(g2, allocation);
				}
				else {
					// If the unrotated bounds are x 0, y -10, 50 by 12 at 90 degrees, rotating by
					// -pi/2 gives x -10, y -50, 12 by 50, so the text is drawn at (10, 50) and
					// turned about that point, which keeps it inside the label.
					final Rectangle rotatedBnd = calculateRotatedBounds(
							originalStringBounds, mRotation);
					final double x = -rotatedBnd.getX();
					final double y = -rotatedBnd.getY();

					g2.rotate(mRotation, x, y);
	
					if (label.isEnabled() == true) {
						paintEnabledText(label, g2, text, (int) x, (int) y);
					}
					else {
						paintDisabledText(label, g2, text, (int) x, (int) y);
					}
				}
			}
			finally {
				g2.setTransform(transform);
			}
		}
	}
	
	private static Rectangle calculateRotatedStringBounds(final Font font,
			final String text, final double rotation) {
		// Measures with an identity transform, antialiasing and fractional metrics, so the size
		// does not depend on the screen transform.
		FontRenderContext frc = new FontRenderContext(new AffineTransform(),
				true, true);
		Rectangle2D bounds = font.getStringBounds(text, frc);
		return calculateRotatedBounds(bounds.getBounds(), rotation);
	}

	private static Rectangle calculateRotatedBounds(final Rectangle bounds,
			final double rotation) {
		AffineTransform rotate = AffineTransform.getRotateInstance(rotation);
		final Shape shape = rotate.createTransformedShape(bounds);
		return shape == null ? bounds : shape.getBounds();
	}

  public LabelUI getOriginalUI() {
    return mOriginalUI;
  }

}
