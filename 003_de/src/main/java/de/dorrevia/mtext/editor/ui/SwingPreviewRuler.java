/*
 * Draws a horizontal or vertical ruler for the print preview, laid out as a run of page segments
 * whose twip lengths come from setRulerSizes, separated by an optional gap. paint walks the
 * segments, skips those that end before the scroll position, and stops once a segment starts past
 * the visible extent. drawSingleRuler ticks each segment in half-centimetre or half-inch steps,
 * and drawLine and drawText map twips to pixels through the reference device. Scroll position,
 * inset, sizes and units are shared fields, and their setters repaint the ruler.
 */
package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.editor.device.Device;
import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.editor.view.ScrollBarListener;
import de.dorrevia.mtext.editor.view.Scrollbar;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.SystemColor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.AffineTransform;

import javax.swing.JPanel;
import javax.swing.JPopupMenu;

/**
 * The Swing ruler for the print preview mode.
 */
public class SwingPreviewRuler extends JPanel implements ScrollBarListener {

	private final boolean mHorizontal;
	
	/**
	 * Converts twips to pixels for every drawn mark; when it is a SwingScreenDevice, a change of
	 * document width triggers a repaint.
	 */
	private final Device mReferenceDevice;
	
	/**
	 * Scroll offset in twips, subtracted from each twip position before it is converted to pixels.
	 */
	private int mScrollPosition;

	/**
	 * Pixel offset added to every converted position, so twip 0 at scroll 0 lands at this pixel.
	 */
	private int mInset;
	
	/**
	 * Length in twips of each consecutive segment; null or empty leaves only the border drawn.
	 */
	private int[] mRulerSizes;

	private boolean mUseInch = false;
	
	private static final int INNER_BORDER = 2;
	private static final int OUTER_BORDER = 2;
	
	private JPopupMenu mPopupMenu;

	/**
	 * Gap in twips between segments, shaded with mInternalGapColor only between two segments,
	 * never after the last one.
	 */
	private int mInternalGap;

	private Color mInternalGapColor;
	
	public SwingPreviewRuler(boolean horizontal, Device referenceDevice) {
		mHorizontal = horizontal;
		mReferenceDevice = referenceDevice;

		if (mReferenceDevice instanceof SwingScreenDevice) {
			((SwingScreenDevice)mReferenceDevice).addDeviceListener(new DeviceListener() {

				@Override
				public void documentWidthChanged() {
					SwingPreviewRuler.this.repaint();
				}});
		}
		
		setBackground(SystemColor.window);
		setFont(new Font("Dialog", Font.PLAIN, 8));
		
		addMouseListener(createMouseListener());
	}
	
	private MouseListener createMouseListener() {
		return new MouseAdapter() {

			@Override
			public void mousePressed(MouseEvent e) {
				checkShowPopup(e);
			}

			private void checkShowPopup(MouseEvent e) {
				// Checked on both press and release, because platforms differ in which of the two
				// events reports the popup trigger.
				if (mPopupMenu != null && e.isPopupTrigger()) {
					mPopupMenu.show(SwingPreviewRuler.this, e.getX(), e.getY());
				}
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				checkShowPopup(e);
			}};
	}

	private int innerRulerHeight() {
		return getHeight() - INNER_BORDER - OUTER_BORDER;
	} 

	@Override
	public void paint(Graphics g) {
		super.paint(g);

		g.setColor(SystemColor.controlShadow);
		if (mHorizontal) {
			g.fillRect(0, 0, getWidth(), OUTER_BORDER);
			g.fillRect(0, 0, INNER_BORDER, getHeight());
			
			g.fillRect(getHeight() - INNER_BORDER, getHeight() - INNER_BORDER, getWidth(), INNER_BORDER);
			g.drawLine(INNER_BORDER+1, INNER_BORDER+1, innerRulerHeight(), innerRulerHeight());
		} else {
			g.fillRect(0, 0, OUTER_BORDER, getHeight());
			g.fillRect(getWidth() - INNER_BORDER, 0, INNER_BORDER, getHeight());
		}
	
		if (mRulerSizes == null || mRulerSizes.length == 0) {
			return;
		}
		
		// Segment i covers [start, end) in twips; the next segment starts after the gap, e.g.
		// sizes {100, 200} with gap 10 give [0,100) and [110,310).
		double start = 0;
		int heightInTwips = mReferenceDevice.deviceToTwipsYDif(getHeight());
		for (int i = 0; i < mRulerSizes.length; i++) {
			double end = start + mRulerSizes[i];
			if (end >= mScrollPosition) {
				drawSingleRuler(g, start, end);
				
				if (mInternalGap > 0 && i + 1 < mRulerSizes.length) {
					// only show internal gaps
					g.setColor(mInternalGapColor);

					if (mHorizontal) {
						int d1 = mInset + mReferenceDevice.twipsToDeviceXInt((int) (end - mScrollPosition));
						int d2 = mReferenceDevice.twipsToDeviceXDifInt(mInternalGap);
						g.fillRect(d1, 0, d2, getHeight());
					} else {
						int d1 = mInset + mReferenceDevice.twipsToDeviceYInt((int) (end - mScrollPosition));
						int d2 = mReferenceDevice.twipsToDeviceYDifInt(mInternalGap);
						g.fillRect(0, d1, getWidth(), d2);
					}
				}
			}
			
			start = end + mInternalGap;

			// Stops once the next segment would begin below the visible height in twips past the
			// scroll position, so off-screen segments are not drawn.
			if (start > heightInTwips + mScrollPosition) {
				break;
			}
		}
	}

	private void drawSingleRuler(Graphics g, double start, double end) {
		// Distance between adjacent marks when quarter marks are off; each numbered label comes
		// two steps apart, so one per centimetre or per inch.
		final double step;
		if (mUseInch) {
			step = Constants.inchToTwips(0.5);
		} else {
			// half a centimeter
			step = Constants.inchToTwips(0.19685039370078738);
		}

		int counter = 0;
		// Counts whole units (centimetres or inches) from the segment start and labels each
		// segment from 0 again.
		int cm = 0;
		byte lineType = 1;
		double twips = start;
		
		// quarter marks are only shown if there is enough space, otherwise a single
		// middle mark per step
		double stepPixels = mReferenceDevice.twipsToDeviceXDif((int) step);

		// Above 40 pixels per step the ruler advances by half a step and cycles number, small,
		// middle, small; otherwise it alternates number and middle mark. In metric with quarters,
		// marks fall every 2.5 mm and a number appears every 1 cm.
		boolean drawQuarters = stepPixels > 40;
		
		while (twips < end) {
			if (drawQuarters) {
				switch (counter % 4) {
					case 0 : lineType = 1;
					break;
					case 1 : lineType = 3;
					break;
					case 2 : lineType = 2;
					break;
					case 3 : lineType = 3;
				}
			} else {
				if (counter % 2 == 0) {
					lineType = 1;
				} else {
					lineType = 2;
				}
			}
			switch (lineType) {
				case 1 :
				case 3 :
				case 2 :
							// Every tick type reaches this branch; only type 1 becomes a number
							// (or a middle line at unit 0), and types 2 and 3 become short lines.
							if (lineType == 1) {
								if (cm > 0) {
									// don't show number for start position == 0
									drawText(g, (int)twips, Integer.toString(cm));
								} else {
									// show middle line instead for position 0
									drawLine(g, (int)twips, (byte) 2);
								}
								cm++;
								
							} else {
								drawLine(g, (int)twips, lineType);
							}
			}
			counter++;
			twips += drawQuarters ? step / 2 : step;
		}
	}
		
	/**
	 * Tick lengths are 10, 5 and 2 pixels for types 1, 2 and 3; any other type yields a
	 * zero-length line. Each tick is centred across the ruler's thickness.
	 */
	void drawLine(Graphics g, int value, byte lineType) {
		g.setColor(Color.BLACK);
		
		int h = 0;
		switch (lineType) {
			case 1 :
				h = 10;
				break;
			case 2 :
				h = 5;
				break;
			case 3 :
				h = 2;
				break;
		}
		
		if (mHorizontal) {
			int x = mInset + mReferenceDevice.twipsToDeviceXInt(value - mScrollPosition);
	
			int y = (getHeight() - h) / 2;
	
			g.drawLine(x, y, x, y + h);
		} else {
			int x = (getWidth() - h) / 2;

			int y = mInset + mReferenceDevice.twipsToDeviceYInt(value - mScrollPosition);

			g.drawLine(x, y, x + h, y);
		}
	}
	
	void drawText(Graphics g, int position, String text) {
		g.setColor(Color.BLACK);
		
		int w = g.getFontMetrics().stringWidth(text);
		
		int h = g.getFontMetrics().getAscent();
		if (mHorizontal) {
			// Shifts left by half the text width, so the number is centred on its tick.
			int x = mInset + (int) mReferenceDevice.twipsToDeviceX(position - mScrollPosition) - (int) (w / 2.0);
	        g.drawString(text, x, (innerRulerHeight() + h) / 2);
		} else {
	        Graphics2D g2 = (Graphics2D) g;
	        AffineTransform savedTransform = g2.getTransform();

	        int x = (getWidth() - h) / 2;
	        int y = mInset + (int) mReferenceDevice.twipsToDeviceY(position - mScrollPosition);
	        g2.translate(x, y);
	        // Turns the text by -90 degrees about the translated origin so vertical labels read
	        // upward, centred on the tick; the saved transform is restored below so later drawing
	        // is not rotated.
	        g2.rotate(- Math.PI / 2.0, 0, 0);
	        g.drawString(text, -w / 2, h - 2);
	        
	        g2.setTransform(savedTransform);
		}
	}

	@Override
	public void moveTo(Scrollbar.Orientation direction, int position) {
		mScrollPosition = position;
		repaint();
	}

	public int getInset() {
		return mInset;
	}
	
	public void setInset(int inset) {
		mInset = inset;
		repaint();
	}

	void setRulerSizes(int[] sizes) {
		mRulerSizes = sizes;
		
		repaint();
	}
	
	boolean isUseInch() {
		return mUseInch;
	}

	void setUseInch(boolean useInch) {
		mUseInch = useInch;
		
		repaint();
	}

	public JPopupMenu getPopupMenu() {
		return mPopupMenu;
	}

	public void setPopupMenu(JPopupMenu popupMenu) {
		mPopupMenu = popupMenu;
	}

	public int getInernalGap() {
		return mInternalGap;
	}

	public void setInternalGap(int inernalGap) {
		mInternalGap = inernalGap;
	}

	public Color getInternalGapColor() {
		return mInternalGapColor;
	}

	public void setInternalGapColor(Color internalGapColor) {
		mInternalGapColor = internalGapColor;
	}
}
