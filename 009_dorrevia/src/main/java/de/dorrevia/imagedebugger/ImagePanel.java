package de.dorrevia.imagedebugger;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.TexturePaint;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

/**
 * Image display component with channel extraction and scroll/zoom (drag &amp; drop and mouse
 * wheel to transform).
 */
public final class ImagePanel extends JPanel {
	/**
	 * 2^(1/4): four wheel notches double or halve the zoom.
	 */
	private final static double WHEEL_STEP = Math.pow(2, 1.0 / 4.0);
	private final BufferedImage mImage;
	private BufferedImage mRGBImage;
	private int mChannel = -1;
	/**
	 * Written by the conversion thread and read by paint on the event thread.
	 */
	private volatile BufferedImage mExtractedImage;
	private AffineTransform mAt;
	private final boolean mAutoRefresh;
	private Thread mWorker;
	private boolean mDragging = false;
	private int mDragX = 0;
	private int mDragY = 0;

	/**
	 * Creates a panel for showing the given buffered image
	 * supporting channel extraction and scaling (all images
	 * are internally converted to RGB).
	 *
	 * @param image image to display.
	 * @param autoRefresh if true, ensure image color space
	 *  conversion is kept up to date, e.g. if the image
	 *  object is changing.
	 */
	public ImagePanel(BufferedImage image, boolean autoRefresh) {
		setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
		mImage = image;
		mAutoRefresh = autoRefresh;
		// Puts the image centre at the origin. paint moves the origin to the panel centre, so the
		// image starts centred.
		mAt = AffineTransform.getTranslateInstance(-mImage.getWidth() / 2, -mImage.getHeight() / 2);
		enableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK |
				AWTEvent.MOUSE_WHEEL_EVENT_MASK);
		// Auto-refresh converts in a low-priority polling thread. Otherwise a single conversion is
		// done here.
		if(autoRefresh) {
			startWorker();
		}
		else {
			makeRGBImage();
		}
	}

	private void startWorker() {
		Thread thread = new Thread(new ConversionWorker());
		thread.setPriority(Thread.MIN_PRIORITY);
		mWorker = thread;
		thread.start();
	}

	@Override
	public void addNotify() {
		super.addNotify();
		if(mAutoRefresh && mWorker == null) {
			startWorker();
		}
	}

	@Override
	public void removeNotify() {
		if(mWorker != null) {
			mWorker.interrupt();
			mWorker = null;
		}
		super.removeNotify();
	}

	private synchronized void makeRGBImage() {
		mRGBImage = ImageUtil.convertColorSpaceTosRGB(mImage);
		// Reapplying the current channel makes the "all channels" view point at the freshly
		// converted RGB image.
		setChannel(getChannel());
		repaint();
	}

	public BufferedImage getImage() {
		return mImage;
	}

	/**
	 * Sets the channel number (or all channels, if -1) extracted to be displayed in the image panel.
	 *
	 * @param channel channel number to extract.
	 */
	public synchronized void setChannel(int channel) {
		mChannel = channel;
		if(mChannel != -1) {
			mExtractedImage = ImageUtil.extractChannel(mImage, mChannel);
		}
		else {
			mExtractedImage = mRGBImage;
		}
		repaint();
	}

	/**
	 * Returns the channel number (or -1 if all channels) extracted to be displayed
	 * in the image panel.
	 */
	public synchronized int getChannel() {
		return mChannel;
	}
	
	/**
	 * Resets the zoom factor to 100%.
	 */
	public void resetScale() {
		// Assumes uniform scaling. Because addTransform applies the scale in screen space, the
		// zoom is reset about the panel centre.
		double scale = 1.0 / mAt.getScaleX();
		addTransform(AffineTransform.getScaleInstance(scale, scale));
	}
	
	@Override
	public void paint(Graphics g) {
		Graphics2D g2d = (Graphics2D) g;
		Rectangle2D bounds = new Rectangle2D.Double(0, 0, BackgroundChecker.BACKGROUND_IMAGE.getWidth(),
				BackgroundChecker.BACKGROUND_IMAGE.getHeight());
		g2d.setPaint(new TexturePaint(BackgroundChecker.BACKGROUND_IMAGE, bounds));
		g2d.fillRect(0, 0, getWidth(), getHeight());
		// The origin is the panel centre, which is why mouse coordinates are offset by half the
		// size elsewhere.
		g2d.translate(getWidth() / 2, getHeight() / 2);
		g2d.drawImage(mExtractedImage, mAt, null);
	}

	@Override
	protected void processMouseEvent(MouseEvent e) {
		if(e.getID() == MouseEvent.MOUSE_PRESSED && e.getButton() == MouseEvent.BUTTON1) {
			mDragging = true;
			mDragX = e.getX();
			mDragY = e.getY();
		}
		if(e.getID() == MouseEvent.MOUSE_PRESSED && e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2) {
			// Screen point relative to the panel centre, mapped back through the inverse transform
			// to image pixel coordinates.
			Point2D.Float pt = new Point2D.Float(e.getX() - getWidth() / 2, e.getY() - getHeight() / 2);
			try {
				AffineTransform atInv = mAt.createInverse();
				atInv.transform(pt, pt);
				int x = (int) Math.floor(pt.x);
				int y = (int) Math.floor(pt.y);
				Color color = ImageUtil.getPixelColor(mImage, x, y);
				if(color != null) {
					new ViewColorInfo(color).showFrame();
				}
			}
			catch(NoninvertibleTransformException ex) {
			}
		}
		else if(e.getID() == MouseEvent.MOUSE_RELEASED && e.getButton() == MouseEvent.BUTTON1) {
			mDragging = false;
		}
		else {
			super.processMouseEvent(e);
		}
	}

	private void addTransform(AffineTransform t) {
		// new = t * mAt, so t acts in screen space after the existing transform. The clone keeps
		// the caller's t untouched.
		AffineTransform tt = (AffineTransform) t.clone();
		tt.concatenate(mAt);
		mAt = tt;
		repaint();
	}

	@Override
	protected void processMouseMotionEvent(MouseEvent e) {
		if(e.getID() == MouseEvent.MOUSE_DRAGGED && mDragging) {
			int x = e.getX();
			int y = e.getY();
			addTransform(AffineTransform.getTranslateInstance(x - mDragX, y - mDragY));
			mDragX = x;
			mDragY = y;
		}
		else {
			super.processMouseMotionEvent(e);
		}
	}

	@Override
	public void processMouseWheelEvent(MouseWheelEvent e) {
		int wheelRotation = e.getWheelRotation();
		double scale = Math.pow(WHEEL_STEP, -wheelRotation);
		int x = e.getX() - getWidth() / 2;
		int y = e.getY() - getHeight() / 2;
		// Zooms about the cursor: move the cursor to the origin, scale, then move back. At 2x, a
		// cursor at 100 leaves that image point at 100.
		addTransform(AffineTransform.getTranslateInstance(-x, -y));
		addTransform(AffineTransform.getScaleInstance(scale, scale));
		addTransform(AffineTransform.getTranslateInstance(x, y));
	}

	// Worker class for automatic processing
	private class ConversionWorker implements Runnable {
		public void run() {
			// The +1 forces a mismatch on the first pass, so the first conversion happens
			// immediately.
			int lastImageHash = ImageUtil.computeImageHash(mImage) + 1;
			while(!Thread.interrupted()) {
				int imageHash = ImageUtil.computeImageHash(mImage);
				if(imageHash != lastImageHash) {
					makeRGBImage();
					lastImageHash = imageHash;
				}
				else {
					try {
						Thread.sleep(250);
					}
					catch(InterruptedException e) {
						// Interruption during sleep ends the worker, just as the loop condition
						// does.
						break;
					}
				}
			}
		}
	}
}
