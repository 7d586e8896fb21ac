package de.dorrevia.mtext.swtcomponents.colorpicker;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

/**
 * Displays a vertical color gradient from red, to magenta, to blue, to cyan,
 * to green, to yellow and to red again, with a horizontal pointer marking the
 * selected hue.
 */
public class HueBar extends Canvas {

	/**
	 * The pointer row is in pixels. 0 at the top means hue 1, and the client height means hue 0.
	 */
	private int mYPosition = 0;
	
	private int mPoinerSize = 2;

	private boolean mIsDragged = false;

	private Color mPointerColor = getDisplay().getSystemColor(SWT.COLOR_BLACK);
	
	private Image mPalette;

	public HueBar(Composite parent, int argstyle) {
		super(parent, argstyle);

		addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent event) {
				paint(event.gc);
			}
		});
	}

	public void setHue(ColorPickerColor pickedColor) {
		float[] hsb = pickedColor.getHsb();
		// Example: with height 200, hue 0.25 gives y = 150.
		setPointerPosition((int) ((1f - hsb[0]) * getClientArea().height));
	}

	public void setDragged(boolean drag) {
		mIsDragged = drag;
	}

	/**
	 * Example: y=150 with height 200 gives 0.25.
	 */
	public float getHue() {
		// hue is the inverse proportion of position
		float value = 1f - ((float) mYPosition / getClientArea().height);
		// round it correctly at the endpoints
		if (Math.abs(value - 0.5) - 0.5 > -0.01)
			return Math.round(value);
		return value;

	}

	/**
	 * Creates an image with a vertical gradient that goes from red, to
	 * magenta, to blue, to cyan, to green, to yellow and finally to red again.
	 */
	private Image createGradient(Display display) {

		Image image = new Image(display, getClientArea().width,
				getClientArea().height);
		GC gc = new GC(image);
		try {
			// colors which we are going to interpolate between
			Color[] colorArray = { display.getSystemColor(SWT.COLOR_RED),
					display.getSystemColor(SWT.COLOR_MAGENTA),
					display.getSystemColor(SWT.COLOR_BLUE),
					display.getSystemColor(SWT.COLOR_CYAN),
					display.getSystemColor(SWT.COLOR_GREEN),
					display.getSystemColor(SWT.COLOR_YELLOW),
					display.getSystemColor(SWT.COLOR_RED) };

			for (int i = 0; i < colorArray.length - 1; i++) {
				gc.setForeground(colorArray[i]);
				gc.setBackground(colorArray[i + 1]);

				// Width and height of each part of the gradient
				int numBlend = (int) Math.ceil(getBounds().height
						/ (colorArray.length - 1));
				int width = getBounds().width;
				int height = numBlend;
				int x = 0;
				int y = i * numBlend;

				if (i == colorArray.length - 2) {
					// Decrement height on last piece to avoid integer rounding
					// to extend beyond the image
					height--;
				}
				gc.fillGradientRectangle(x, y, width, height, true);
			}
			return image;
		} finally {
			gc.dispose();
		}
	}

	public boolean isDragged() {
		return mIsDragged;
	}

	public void setPointerPosition(int y) {
		int actualYPosition = y;
		if (actualYPosition > getClientArea().height)
			actualYPosition = getClientArea().height;
		else if (actualYPosition < 0)
			actualYPosition = 0;

		// The strip at the old row is invalidated before the move and the new one after, so the
		// old line gets erased.
		redraw(0, mYPosition - mPoinerSize, getClientArea().width, mPoinerSize * 2, false);
		mYPosition = actualYPosition;
		redraw(0, mYPosition - mPoinerSize, getClientArea().width, mPoinerSize * 2, false);

		// While focused, update() paints immediately instead of waiting for the next paint cycle.
		if (isFocusControl())
			update();

	}

	private void paint(GC gc) {
		checkWidget();

		paintGradient(gc);

		gc.setForeground(mPointerColor);
		gc.setLineWidth(mPoinerSize);
		gc.drawLine(0, mYPosition, getClientArea().width, mYPosition);

	}

	private void paintGradient(GC gc) {
		// The gradient is made on the first paint and made anew once the bar has another size
		Rectangle area = getClientArea();
		if(mPalette != null && (mPalette.getBounds().width != area.width || mPalette.getBounds().height != area.height)) {
			mPalette.dispose();
			mPalette = null;
		}
		if(mPalette == null)
			mPalette = createGradient(getDisplay());
		gc.drawImage(mPalette, 0, 0);
	}

	public void setHue(float hue) {
		setPointerPosition((int) ((1f - hue) * getClientArea().height));
	}
	
	 /**
	  * The cached gradient image is owned by this control and is disposed together with it.
	  */
	 @Override
	  public void dispose() {
	    if(mPalette != null && !mPalette.isDisposed()) {
	      mPalette.dispose();
	    }
	    super.dispose();
	  }
	 
}
