/*
 * Wraps a barcode4j CanvasProvider and forwards every call to it, changing only filled rectangles,
 * whose x position is mirrored across the width the delegate reports from getDimensions. Text,
 * dimension and orientation calls pass through unchanged, so bars come out reflected while text
 * keeps its given coordinates.
 */
package de.dorrevia.mtext.editor.model;

import org.krysalis.barcode4j.BarcodeDimension;
import org.krysalis.barcode4j.TextAlignment;
import org.krysalis.barcode4j.output.CanvasProvider;

/**
 * Delegates everything except for filled rectangles which will be reflected
 * horizontally.
 *
 */
public class InvertingCanvasProvider implements CanvasProvider {
	
	private CanvasProvider mDelegateCanvasProvider;

	public InvertingCanvasProvider(CanvasProvider canvas) {
		mDelegateCanvasProvider = canvas;
	}
	
	@Override
	public void deviceCenteredText(String text, double x1, double x2,
			double y1, String fontName, double fontSize) {
		mDelegateCanvasProvider.deviceCenteredText(text, x1, x2, y1, fontName,
				fontSize);
	}

	@Override
	public void deviceFillRect(double x, double y, double w, double h) {
		//Enforce horizontal rectangle reflection
		BarcodeDimension dim = getDimensions();
		// The new left edge is the width minus the old right edge: with width 100, x 10 and w 5
		// the delegate fills from 85 to 90 instead of 10 to 15, while y, w and h stay as given.
		mDelegateCanvasProvider.deviceFillRect(dim.getWidth() - x - w, y, w, h);
	}

	@Override
	public void deviceJustifiedText(String text, double x1, double x2,
			double y1, String fontName, double fontSize) {
		mDelegateCanvasProvider.deviceJustifiedText(text, x1, x2, y1, fontName,
				fontSize);
	}

	@Override
	public void deviceText(String text, double x1, double x2, double y1,
			String fontName, double fontSize, TextAlignment textAlign) {
		mDelegateCanvasProvider.deviceText(text, x1, x2, y1, fontName, fontSize,
				textAlign);
	}

	@Override
	public void establishDimensions(BarcodeDimension dim) {
		mDelegateCanvasProvider.establishDimensions(dim);
	}

	@Override
	public BarcodeDimension getDimensions() {
		return mDelegateCanvasProvider.getDimensions();
	}

	@Override
	public int getOrientation() {
		return mDelegateCanvasProvider.getOrientation();
	}

}
