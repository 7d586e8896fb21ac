package de.dorrevia.mtext.swtcomponents.colorpicker;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

/**
 * Displays all of the colors for a given hue in a square and allows selecting
 * the desired one by its saturation and brightness.
 * 
 * The S value is shown with a gradient from white to the actual color, where
 * all the way to the right is the fully saturated color (e.g. red) and all the
 * way to the left has no color at all.
 * 
 * The B value is shown with a gradient from the color to black, where the
 * bottom is black.
 */
public class LightnessBar extends Canvas {

	/**
	 * Hue, saturation and brightness are all in 0..1. The pointer position is in pixels within the
	 * client area.
	 */
	private float mHue = 0f;
	private float mSaturation = 1f;
	private float mBrightness = 0f;
	private int mXPosition = 0;
	private int mYPosition = 0;
	private int mPoinerSize = 8;

	private ImageDescriptor mImageDescriptor;
	private RGB mPointerColorDescriptor;
	private ResourceManager mResourceManager;

	private boolean mIsDragged = false;

	/**
	 * Constructor
	 * 
	 * @param parent
	 *            The composite to wrap
	 * @param style
	 *            Various bits controlling the display and response to user
	 *            interaction
	 * @param resourceManager
	 *            Manages the images and colors created for painting
	 */
	public LightnessBar(Composite parent, int style, ResourceManager resourceManager) {
		super(parent, style);
		mResourceManager = resourceManager;
		addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent event) {
				paint(event.gc);
			}
		});
	}

	public boolean isDragged() {
		return mIsDragged;
	}

	public void setDragged(boolean drag) {
		mIsDragged = drag;
	}

	/**
	 * Set the x and y positions of the pointer within the square
	 * 
	 * @param x
	 *            horizontal position, clamped to the client area
	 * @param y
	 *            vertical position, clamped to the client area
	 */
	public void setPointerPosition(int x, int y) {
		int actualXPosition = x;
		int actualYPosition = y;
		if (actualXPosition > getClientArea().width)
			actualXPosition = getClientArea().width;
		else if (actualXPosition < 0)
			actualXPosition = 0;

		if (actualYPosition > getClientArea().height)
			actualYPosition = getClientArea().height;
		else if (actualYPosition < 0)
			actualYPosition = 0;

		// S
		mSaturation = (float) actualXPosition / (float) getClientArea().width;

		// B
		mBrightness = 1f - ((float) actualYPosition / (float) getClientArea().height);

		// The old and new pointer squares are both invalidated, so the previous circle is erased.
		redraw(mXPosition - mPoinerSize, mYPosition - mPoinerSize, mPoinerSize * 2, mPoinerSize * 2, false);
		mXPosition = actualXPosition;
		mYPosition = actualYPosition;
		redraw(mXPosition - mPoinerSize, mYPosition - mPoinerSize, mPoinerSize * 2, mPoinerSize * 2, false);

		if (isFocusControl())
			update();
	}

	public float getHue() {
		return mHue;
	}
	
	public float getSaturation() {
		return mSaturation;
	}
	
	public float getBrightness() {
		return mBrightness;
	}

	public void setCurrentColor(ColorPickerColor pickedColor) {
		float[] hsb = pickedColor.getHsb();
		mHue = hsb[0];
		mSaturation = hsb[1];
		mBrightness = hsb[2];

		// setPointerPosition recomputes S and B from whole pixels, so the stored values get
		// quantized. For example, with width 200, S=0.333 becomes x=66, which gives S=0.33.
		setPointerPosition((int) (mSaturation * getClientArea().width), (int) ((1f - mBrightness) * getClientArea().height));

		// Redraw the square
		this.redraw();
	}

	public void setHue(float hue) {
		mHue = hue;
	}

	private void paint(GC gc) {
		checkWidget();

		paintGradient(gc);

		// Show a small circle in the complementary hue so the pointer stays
		// visible on the gradient
		RGB inverseRgbColor = new RGB((180f + mHue * 360f) % 360f, 1f, 1f);
		gc.setForeground(mResourceManager.createColor(inverseRgbColor));
		// The new color is created before the previous one is destroyed. Because the
		// ResourceManager counts references, an unchanged RGB stays allocated.
		if(mPointerColorDescriptor != null) {
			// Free up memory
			mResourceManager.destroyColor(mPointerColorDescriptor);
		}
		mPointerColorDescriptor = inverseRgbColor;
		gc.setLineWidth(1);
		gc.drawOval(mXPosition - mPoinerSize / 2, mYPosition - mPoinerSize / 2, mPoinerSize, mPoinerSize);
	}

	private void paintGradient(GC gc) {

		// The gradients run along both axes, so they are drawn with AWT into a
		// BufferedImage and converted afterwards
		BufferedImage bufferedImage = new BufferedImage(getClientArea().width, getClientArea().height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g2d = bufferedImage.createGraphics();

		// Paint the background with a gradient
		GradientPaint grad1 = new GradientPaint(0, 0, Color.WHITE, getClientArea().width, 0, Color.getHSBColor(mHue, 1f, 1f));
		GradientPaint grad2 = new GradientPaint(0, 0, new Color(0, 0, 0, 0), 0, getClientArea().height, Color.BLACK);
		g2d.setPaint(grad1);
		g2d.fillRect(0, 0, getClientArea().width, getClientArea().height);
		g2d.setPaint(grad2);
		g2d.fillRect(0, 0, getClientArea().width, getClientArea().height);

		// Convert it to an SWT ImageData which we can use with the GC
		ImageData convertedImage = LightnessBar.convertToSWT(bufferedImage);
		// Creating an Image from the ImageData allows us to paint it into the
		// Canvas.
		// Using an image descriptor, so that it can be disposed later.
		ImageDescriptor newImageDescriptor = ImageDescriptor.createFromImageData(convertedImage);
		// The same create-before-destroy order as for the pointer color keeps an identical image
		// alive.
		Image newImage = mResourceManager.createImage(newImageDescriptor);
		gc.drawImage(newImage, 0, 0);
		if(mImageDescriptor != null) {
			// Free up memory
			mResourceManager.destroyImage(mImageDescriptor);
		}
		mImageDescriptor = newImageDescriptor;
	}

	/*
	 * Converts an AWT BufferedImage into a 32 bit SWT ImageData, keeping the
	 * alpha channel
	 */
	static ImageData convertToSWT(BufferedImage bufferedImage) {
		int width = bufferedImage.getWidth();
		int height = bufferedImage.getHeight();
		int depth = 32;
		// A direct palette whose masks match the 0xRRGGBB layout that getRGB returns.
		PaletteData palette = new PaletteData(0xFF0000, 0xFF00, 0xFF);
		ImageData result = new ImageData(width, height, depth, palette);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int rgb = bufferedImage.getRGB(x, y);
				// getRGB returns ARGB. For TYPE_INT_RGB the alpha byte is always 255.
				int alpha = (rgb >> 24) & 0xff;
				rgb = rgb & 0xffffff;
				result.setPixel(x, y, rgb);
				result.setAlpha(x, y, alpha);
			}
		}
		return result;
	}
	
	/**
	 * Pointer coordinates in pixels, already clamped to the client area.
	 */
	public int getxPosition() {
		return mXPosition;
	}

	public int getyPosition() {
		return mYPosition;
	}

}
