/*
 * Paints a preview of table cell borders inside a label that never shows text or an icon. The
 * preview is a grid of three vertical and three horizontal lines: the outer frame plus one center
 * line each way. paint lays out the grid from the component size and calls drawVLine for the left,
 * center and right sides, then drawHLine for top, center and bottom, so horizontal lines are drawn
 * over vertical ones where they cross. Both draw methods read each side's state from the shared
 * border values. They skip a side that is unset or cleared, use its own pen style, width and color
 * when it is set, and otherwise fall back to a dotted gray stroke.
 */
package de.dorrevia.mtext.editor.ui.dialog;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.LineWidth;
import de.dorrevia.mtext.editor.device.swing.SwingDeviceUtil;
import de.dorrevia.mtext.editor.device.swing.SwingGraphicsStrokeFactory;
import de.dorrevia.mtext.editor.ui.dialog.CellBordersDialogValues.CellSide;

import java.awt.BasicStroke;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;

import javax.swing.Icon;
import javax.swing.JLabel;

/**
 * Darstellungskomponente
 */
public class SwingGridDisplayComponent extends JLabel {
	public static final long serialVersionUID = 8942576271355952324L;

	/**
	 * Border values read on every paint. Each constructor stores the caller's object itself, so
	 * changes made to that object show on the next repaint.
	 */
	CellBordersDialogValues mBorderAttributes;

	// gepunktete Linie für nicht eindeutig gesetzte Linie
	static final float PATTERN_DOTTED[] = { 1.0f, 3.0f };

	/**
	 * Stroke for sides in an undetermined state: 0.7 wide, with a dash pattern of 1 unit drawn and
	 * 3 units skipped.
	 */
	static final Stroke STROKE_DOTTED = new BasicStroke(0.7f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 4.0f, PATTERN_DOTTED, 0.0f);

	/**
	 * Konstruktor
	 */
	public SwingGridDisplayComponent(CellBordersDialogValues rTableBorders) {
		setBorderAttributes(rTableBorders);
	}

	/**
	 * Konstruktor
	 */
	public SwingGridDisplayComponent(String text, CellBordersDialogValues rTableBorders) {
		super(text);
		setBorderAttributes(rTableBorders);
	}

	/**
	 * Konstruktor
	 */
	public SwingGridDisplayComponent(String text, int horizontalAlignment, CellBordersDialogValues rTableBorders) {
		super(text, horizontalAlignment);
		setBorderAttributes(rTableBorders);
	}

	/**
	 * Konstruktor
	 */
	public SwingGridDisplayComponent(Icon image, CellBordersDialogValues rTableBorders) {
		super(image);
		setBorderAttributes(rTableBorders);
	}

	/**
	 * Konstruktor
	 */
	public SwingGridDisplayComponent(Icon image, int horizontalAlignment, CellBordersDialogValues rTableBorders) {
		super(image, horizontalAlignment);
		setBorderAttributes(rTableBorders);
	}

	/**
	 * Konstruktor
	 */
	public SwingGridDisplayComponent(String text, Icon icon, int horizontalAlignment, CellBordersDialogValues rTableBorders) {
		super(text, icon, horizontalAlignment);
		setBorderAttributes(rTableBorders);
	}

	/**
	 * No icon
	 */
	@Override
	public void setIcon(Icon icon) {
		// Discards the argument so the component never shows an icon; JLabel's icon-taking
		// constructors also pass through this method.
		super.setIcon(null);
	}

	/**
	 * No text
	 */
	@Override
	public void setText(String text) {
		// Replaces any text with the empty string, including text handed to the text-taking
		// constructors.
		super.setText("");
	}

	/**
	 * Set the border attributes
	 * 
	 * @param borderAttributes
	 */
	private void setBorderAttributes(CellBordersDialogValues borderAttributes) {
		mBorderAttributes = borderAttributes;
	}

	/**
	 * Draw an horizontal cell border
	 * 
	 * @param g
	 * @param lineIndex
	 * @param xStart
	 * @param xEnd
	 * @param yStart
	 */
	private void drawHLine(Graphics2D g, CellSide lineIndex, int xStart, int xEnd, int yStart) {
		CellBordersDialogValues.BorderAttributes borderAttributes;
		TriState borderState;

		// The side being drawn; mBorderAttributes must be non-null by now.
		borderAttributes = mBorderAttributes.getSingleBorderAttributes(lineIndex);
		borderState = borderAttributes.getValue();
		// A null state is treated like CLEAR, so nothing is drawn for that side.
		if (borderState == null || borderState == TriState.CLEAR) {
			/*
			 * border is not set => nothing to do
			 */
		} else {
			if (borderState == TriState.SET) {
				/*
				 * border is set => use its values
				 */
				g.setStroke(SwingGraphicsStrokeFactory.createStroke(borderAttributes.getBorderType().getPenStyle(), new LineWidth(borderAttributes.getLineWidth())));
				g.setColor(SwingDeviceUtil.colorToAwtColor(borderAttributes.getColor()));
			} else {
				/*
				 * border state is undetermined => dotted in gray
				 */
				g.setStroke(STROKE_DOTTED);
				// Any state other than null, CLEAR or SET lands here. The stroke and color stay
				// set on g for the line calls below.
				g.setColor(SwingDeviceUtil.colorToAwtColor(Color.GRAY));
			}

			// Id 5 selects the double-line layout. It is tested after the stroke is chosen, so an
			// undetermined double border is drawn as two dotted gray parts.
			if (borderAttributes.getBorderType().getId() == 5) {
				/*
				 * double line
				 */
				int space = 1; // space between double line parts

				/*
				 * Calculate the space between the double line parts
				 * depending on the line width
				 */
				switch (borderAttributes.getLineWidth()) {
				// Half the gap between the two parts: widths 3 and 4 give 2, widths 5 and 6 give
				// 3, and any other width keeps 1.
				case 3:
				case 4:
					space = 2;
					break;
				case 5:
				case 6:
					space = 3;
					break;
				}

				/*
				 * Draw the double line
				 */
				switch (lineIndex) {
				case HORIZONTAL_TOP:
					// The outer part sits space above yStart and is lengthened by space at both
					// ends, so it reaches the outer parts of the left and right lines at x0 -
					// space and x2 + space.
					g.drawLine(xStart - space, yStart - space, xEnd + space, yStart - space);
					// Any non-null state of the vertical center side splits the inner part. For
					// xStart 6, xEnd 194 and space 2, the midpoint is 100: the left piece ends at
					// 97 and the right one starts at 103, leaving room for the center line's parts
					// at 98 and 102.
					if (mBorderAttributes.get(CellSide.VERTICAL_CENTER).getValue() != null)
					{ 
						g.drawLine(xStart + space, yStart + space, xStart + (xEnd - xStart) / 2 - space - space/2, yStart + space);
						g.drawLine(xStart + (xEnd - xStart) / 2 + space + space/2, yStart + space, xEnd - space, yStart + space);
					} else {
						// The inner part is shortened by space at both ends so it meets the inner
						// parts of the left and right lines.
						g.drawLine(xStart + space, yStart + space, xEnd - space, yStart + space);
					}
					break;
				case HORIZONTAL_CENTER:
					// The center line has no outer side, so both parts are inner parts. Each is
					// split at the midpoint in the same way when the vertical center side has a
					// state.
					if (mBorderAttributes.get(CellSide.VERTICAL_CENTER).getValue() != null)
					{ 
						g.drawLine(xStart + space, yStart - space, xStart + (xEnd - xStart) / 2 - space - space/2, yStart - space);
						g.drawLine(xStart + (xEnd - xStart) / 2 + space + space/2, yStart - space, xEnd - space, yStart - space);
						g.drawLine(xStart + space, yStart + space, xStart + (xEnd - xStart) / 2 - space - space/2, yStart + space);
						g.drawLine(xStart + (xEnd - xStart) / 2 + space + space/2, yStart + space, xEnd - space, yStart + space);

					} else {						
						g.drawLine(xStart + space, yStart - space, xEnd - space, yStart - space);
						g.drawLine(xStart + space, yStart + space, xEnd - space, yStart + space);
					}
					break;
				case HORIZONTAL_BOTTOM:
					// Mirror of the top case: the outer part lies below yStart and the inner part
					// above it.
					g.drawLine(xStart - space, yStart + space, xEnd + space, yStart + space);
					if (mBorderAttributes.get(CellSide.VERTICAL_CENTER).getValue() != null)
					{ 
						g.drawLine(xStart + space, yStart - space, xStart + (xEnd - xStart) / 2 - space - space/2, yStart - space);
						g.drawLine(xStart + (xEnd - xStart) / 2 + space + space/2, yStart - space, xEnd - space, yStart - space);
					} else {
						g.drawLine(xStart + space, yStart - space, xEnd - space, yStart - space);
					}
					break;
				}
			} else {
				/*
				 * normal border line
				 */
				g.drawLine(xStart, yStart, xEnd, yStart);
			}
		}
	}

	/**
	 * Draw a vertical border
	 * 
	 * @param g
	 * @param lineIndex
	 * @param xStart
	 * @param yStart
	 * @param yEnd
	 */
	private void drawVLine(Graphics2D g, CellSide lineIndex, int xStart, int yStart, int yEnd) {
		CellBordersDialogValues.BorderAttributes borderAttributes;
		TriState borderState;

		borderAttributes = mBorderAttributes.getSingleBorderAttributes(lineIndex);
		borderState = borderAttributes.getValue();
		if (borderState == null || borderState == TriState.CLEAR) {
			/*
			 * border is not set => nothing to do
			 */
		} else {
			if (borderState == TriState.SET) {
				/*
				 * border is set => use its values
				 */
				g.setStroke(SwingGraphicsStrokeFactory.createStroke(borderAttributes.getBorderType().getPenStyle(), new LineWidth(borderAttributes.getLineWidth())));
				g.setColor(SwingDeviceUtil.colorToAwtColor(borderAttributes.getColor()));
			} else {
				/*
				 * border state is undetermined => dotted in gray
				 */
				g.setStroke(STROKE_DOTTED);
				g.setColor(SwingDeviceUtil.colorToAwtColor(Color.GRAY));
			}

			if (borderAttributes.getBorderType().getId() == 5) {
				// Same spacing rule as in drawHLine.
				int space = 1;

				switch (borderAttributes.getLineWidth()) {
				case 3:
				case 4:
					space = 2;
					break;
				case 5:
				case 6:
					space = 3;
					break;
				}

				switch (lineIndex) {
				case VERTICAL_LEFT:
					// The outer part lies left of xStart and is extended by space above and below
					// to meet the outer parts of the top and bottom lines.
					g.drawLine(xStart - space, yStart - space, xStart - space, yEnd + space);
					// The split here depends on the horizontal center side's state. The gap runs
					// along the y axis from mid - space - space/2 to mid + space + space/2.
					if (mBorderAttributes.get(CellSide.HORIZONTAL_CENTER).getValue() != null)
					{ 
						g.drawLine(xStart + space, yStart + space, xStart + space, yStart + (yEnd - yStart) / 2 - space - space/2);
						g.drawLine(xStart + space, yStart + (yEnd - yStart) / 2 + space + space/2, xStart + space, yEnd - space);
					} else {
						g.drawLine(xStart + space, yStart + space, xStart + space, yEnd - space);
					}
					break;
				case VERTICAL_CENTER:
					if (mBorderAttributes.get(CellSide.HORIZONTAL_CENTER).getValue() != null)
					{ 
						g.drawLine(xStart - space, yStart + space, xStart - space, yStart + (yEnd - yStart) / 2 - space - space/2);
						g.drawLine(xStart - space, yStart + (yEnd - yStart) / 2 + space + space/2, xStart - space, yEnd - space);
						g.drawLine(xStart + space, yStart + space, xStart + space, yStart + (yEnd - yStart) / 2 - space - space/2);
						g.drawLine(xStart + space, yStart + (yEnd - yStart) / 2 + space + space/2, xStart + space, yEnd - space);
					} else {
						g.drawLine(xStart - space, yStart + space, xStart - space, yEnd - space);
						g.drawLine(xStart + space, yStart + space, xStart + space, yEnd - space);
					}
					break;
				case VERTICAL_RIGHT:
					// Mirror of the left case: the outer part lies to the right of xStart.
					g.drawLine(xStart + space, yStart - space, xStart + space, yEnd + space);
					if (mBorderAttributes.get(CellSide.HORIZONTAL_CENTER).getValue() != null)
					{ 
						g.drawLine(xStart - space, yStart + space, xStart - space, yStart + (yEnd - yStart) / 2 - space - space/2);
						g.drawLine(xStart - space, yStart + (yEnd - yStart) / 2 + space + space/2, xStart - space, yEnd - space);
					} else {
						g.drawLine(xStart - space, yStart + space, xStart - space, yEnd - space);
					}
					break;
				}
			} else {
				g.drawLine(xStart, yStart, xStart, yEnd);
			}
		}
	}

	/**
	 * Paint the component
	 * 
	 * @param g
	 */
	@Override
	public void paint(Graphics g) {

		// JLabel paints first, and the grid is drawn on top.
		super.paint(g);

		// Without a Graphics2D no stroke can be set, so only the label itself is painted.
		if (g instanceof Graphics2D) {
			Graphics2D g2d = (Graphics2D) g;

			int borderPadding = 6;

			// For a 200 x 120 component this gives x values 6, 100 and 194, and y values 6, 60 and
			// 114.
			int x0 = borderPadding;
			int x2 = getWidth() - borderPadding;
			int x1 = (x0 + x2) / 2;
			int y0 = borderPadding;
			int y2 = getHeight() - borderPadding;
			int y1 = (y2 + y0) / 2;

			// Anti-aliasing is on only while the grid lines are drawn and is switched off again at
			// the end.
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

			/*
			 * Draw the vertical lines
			 */
			drawVLine(g2d, CellSide.VERTICAL_LEFT, x0, y0, y2);
			drawVLine(g2d, CellSide.VERTICAL_CENTER, x1, y0, y2);
			drawVLine(g2d, CellSide.VERTICAL_RIGHT, x2, y0, y2);

			/*
			 * Draw the horizontal lines
			 */
			drawHLine(g2d, CellSide.HORIZONTAL_TOP, x0, x2, y0);
			drawHLine(g2d, CellSide.HORIZONTAL_CENTER, x0, x2, y1);
			drawHLine(g2d, CellSide.HORIZONTAL_BOTTOM, x0, x2, y2);

			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
		}
	}
}
