package de.dorrevia.mtext.workbench.forms.model;

import de.dorrevia.mtext.config.BarcodeEngine;
import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.editor.model.AbstractBarcodeFactory;
import de.dorrevia.mtext.editor.model.Barcode;
import de.dorrevia.mtext.editor.model.BarcodeFactoryProvider;
import de.dorrevia.mtext.editor.model.BarcodeImageData;
import de.dorrevia.mtext.editor.model.BarcodeLinesParserWriter;
import de.dorrevia.mtext.editor.model.ByteBuffer;
import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.editor.ui.SwingBarcodeResolver;
import de.dorrevia.mtext.editor.ui.UI;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.syntax.AtomOclBarHeightSyntax;
import de.dorrevia.mtext.workbench.common.syntax.AtomOclBarWidthSyntax;
import de.dorrevia.mtext.workbench.common.syntax.BarcodeSyntax;
import de.dorrevia.mtext.workbench.common.syntax.GrfDisplayTextResolver;
import de.dorrevia.mtext.workbench.common.util.ImageUtils;
import de.dorrevia.mtext.workbench.forms.Messages;

import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.UnsupportedEncodingException;

import org.eclipse.draw2d.geometry.Rectangle;

/**
 * Model object for a barcode. The bounds are kept here in twips, separate from the syntax element.
 * They start as a one-inch square until the syntax or the generated image supplies position and
 * size.
 */
public class BarcodeObject extends SimpleObject implements
		DisplayTextResolvingObject {
	/** Bounds of this model object. */
	private Rectangle mBounds = new Rectangle(0, 0,
			Constants.inchToTwipsI(1.0), Constants.inchToTwipsI(1.0));
	/**
	 * Created on first use in getBarcodeFactory and then reused for every image this object
	 * generates.
	 */
	private AbstractBarcodeFactory mFactory;
	/**
	 * True only while fireSetBounds is notifying listeners. updateSizeFromImage reads it to leave
	 * the syntax element alone during that time.
	 */
	private boolean mSetBoundsEvent;
	private GrfDisplayTextResolver mResolver;

	/**
	 * Constructs a new barcode object wrapping the specified syntax element.
	 * @param aSyntax the syntax element.
	 */
	public BarcodeObject(BarcodeSyntax aSyntax) {
		// With a null element both updates below do nothing, and the one-inch default bounds
		// remain.
		super(aSyntax);

		// Initialize the bound members.
		updateModelPositionFromSyntax((BarcodeSyntax) getElement());
		updateModelSizeFromSyntax((BarcodeSyntax) getElement());
	}

	/**
	 * Constructs a new model object.
	 */
	public BarcodeObject() {
		this(null);
	}

	/**
	 * Creation of default data when inserting a new barcode object.
	 * 
	 * @return the default data.
	 */
	@Override
   ISyntaxElement createDefaultData() {
		return new BarcodeSyntax(null, null, true);
	}

	/**
	 * Returns the display name of the source model object.
	 * @return Barcode: The display name.
	 */
	@Override
	public String getDisplayName() {
		return Messages.getString("BarcodeObject.DISPLAY_NAME"); //$NON-NLS-1$
	}

	/**
	 * Sets the bounds of this object. Also updates the model data of the
	 * underlying syntax element.
	 * 
	 * @param aBounds the new bounds.
	 */
	@Override
   public void setBounds(Rectangle aBounds) {
		// Update the MText data.
		BarcodeSyntax syntax = (BarcodeSyntax) getElement();
		// This is the live mBounds, not a copy. setSize compares only its width and height, which
		// stay unchanged until setSize has made both comparisons.
		Rectangle oldBounds = getBounds();

		// Without a syntax element the call is ignored completely, including the position.
		if (syntax != null) {
			syntax.setPosition(aBounds.x, aBounds.y);
			updateModelPositionFromSyntax(syntax);

			// Adjust the model size according to the figure size.
			setSize(aBounds, syntax, oldBounds, true);

			// Listeners may request the image, which calls updateSizeFromImage. The flag set in
			// fireSetBounds keeps those calls from writing to the syntax.
			fireSetBounds();
		}
	}

	/**
	 * Notifies the listeners about the new bounds. While the listeners are
	 * notified, size updates from the image only change the model bounds and
	 * leave the syntax element untouched.
	 */
	@Override
   public void fireSetBounds() {
		mSetBoundsEvent = true;
		try {
			super.fireSetBounds();
		} finally {
			mSetBoundsEvent = false;
		}
	}

	/**
	 * Updates the size of the model elements based on the specified size. If
	 * the transfered size has width or height set to zero, this parameter is
	 * not updated.
	 * 
	 * @param aBounds the bounds.
	 * @param aSyntax the barcode syntax part.
	 * @param aOldBounds the bounds before size change.
	 * @param aForce true: Sets the size also if the attribute hasn't been
	 * documented.
	 * @return true if the size has been changed.
	 */
	private boolean setSize(Rectangle aBounds, BarcodeSyntax aSyntax,
			Rectangle aOldBounds, boolean aForce) {
		boolean sizeChanged = false;

		// A dimension is only taken when it is positive and has changed. For a rotated barcode the
		// axes swap: 1440 wide and 720 high sets syntax height 1440 and width 720.
		if (aBounds.height > 0 && aOldBounds.height != aBounds.height) {
			if (aSyntax.isRotated()) {
				// Without aForce, only attributes already present in the syntax are updated, so
				// image-derived sizes never add new attributes.
				if (aSyntax.hasSyntaxElement(AtomOclBarWidthSyntax.class)
						|| aForce) {
					aSyntax.setWidth(aBounds.height);
					sizeChanged = true;
				}
			} else {
				if (aSyntax.hasSyntaxElement(AtomOclBarHeightSyntax.class)
						|| aForce) {
					aSyntax.setHeight(aBounds.height);
					sizeChanged = true;
				}
			}
		}

		if (aBounds.width > 0 && aOldBounds.width != aBounds.width) {
			if (aSyntax.isRotated()) {
				if (aSyntax.hasSyntaxElement(AtomOclBarHeightSyntax.class)
						|| aForce) {
					aSyntax.setHeight(aBounds.width);
					sizeChanged = true;
				}
			} else {
				if (aSyntax.hasSyntaxElement(AtomOclBarWidthSyntax.class)
						|| aForce) {
					aSyntax.setWidth(aBounds.width);
					sizeChanged = true;
				}
			}
		}

		// Re-reads the size so the model bounds get the syntax's twip values and rotation swap.
		if (sizeChanged) {
			updateModelSizeFromSyntax(aSyntax);
		}

		return sizeChanged;
	}

	/**
	 * Returns the bounds of the barcode object.
	 * @return the bounds of the barcode object.
	 */
	@Override
   public Rectangle getBounds() {
		return mBounds;
	}

	/**
	 * Generates the barcode and returns its image.
	 * @return the barcode image or null if it could not be created.
	 */
	public BufferedImage getImage() {
		AbstractBarcodeFactory factory = getBarcodeFactory();

		// A failed generation returns null without logging; only image creation errors are logged.
		if (generateBarcode(factory)) {
			// Create image.
			BufferedImage image = null;
			try {
				RenderedImage renderedImage = factory.createImage(factory
						.getImageData());
				image = ImageUtils.convertRenderedImage(renderedImage);
				// Feeds the image size back into the bounds, and possibly into the syntax.
				updateSizeFromImage(image);
			} catch (Exception ex) {
				CommonPlugin.logError(this.getClass(),
						"Barcode image creation failed", ex); //$NON-NLS-1$
			}

			return image;
		}
		
		return null;
	}

	/**
	 * Returns the intermediate image data.
	 * @return the image data.
	 */
	public BarcodeImageData getImageData() {
		AbstractBarcodeFactory factory = getBarcodeFactory();

		if (generateBarcode(factory)) {
			return factory.getImageData();
		}

		return null;
	}

	/**
	 * Returns the barcode factory to create the barcode image. The factory is
	 * created on first use.
	 * @return the barcode factory.
	 */
	private AbstractBarcodeFactory getBarcodeFactory() {
		if (mFactory == null) {
			// Initialize the barcode model object.
			BarcodeEngine barcodeEngine = UI.getInstance().getBarcodeEngine();
			mFactory = BarcodeFactoryProvider.getBarcodeFactory(
               new SwingBarcodeResolver(barcodeEngine), barcodeEngine);
		}

		return mFactory;
	}

	/**
	 * Generates a barcode resource based on the current syntax. The
	 * intermediate data can be used to create the barcode image.
	 * @param aFactory the barcode factory.
	 * @return true: The barcode has been generated successfully.
	 */
	private boolean generateBarcode(AbstractBarcodeFactory aFactory) {
		BarcodeSyntax syntax = (BarcodeSyntax) getElement();
		// Returns false when there is no syntax element or no factory.
		if (syntax == null || aFactory == null) {
			return false;
		}

		// A new Barcode on each call. Only non-null syntax attributes are copied, and the rest
		// keep the Barcode's own defaults.
		Barcode barcode = new Barcode();

		try {
			if (syntax.getCode() != null) {
				barcode.setCodeType(BarcodeLinesParserWriter.parseCodeType(syntax.getCode()));
			}
			if (syntax.getInput() != null) {
				String input = syntax.getInput();

				// Dynamic input. Resolve it.
				// First try to resolve the given elements.
				if (mResolver != null) {
					// Dynamic parts are resolved at the element's document position. Without a
					// resolver the raw input is encoded.
					input = mResolver.resolveText(syntax.getDocumentPosition(), input);
				}

				// Convert the input to UTF-8 bytes.
				byte[] bytes;
				try {
					// Java always supports UTF-8, so the platform-default fallback below is not
					// expected to run.
					bytes = input.getBytes("UTF-8");
				} catch (UnsupportedEncodingException e) {
					bytes = input.getBytes();
				}

				barcode.appendData(new ByteBuffer(bytes));
			}

			if (syntax.getTileSizeX() != null) {
				barcode.setTileSizeX(syntax.getTileSizeX());
			}
			if (syntax.getTileSizeY() != null) {
				barcode.setTileSizeY(syntax.getTileSizeY());
			}
			if (syntax.getCodeSize() != null) {
				barcode.setCodeSize(syntax.getCodeSize());
			}
			if (syntax.getContinuation() != null) {
				barcode.setContinuation(syntax.getContinuation());
			}
			if (syntax.getDataColumns() != null) {
				barcode.setDataColumns(syntax.getDataColumns());
			}
			if (syntax.getErrorLevel() != null) {
				barcode.setErrorLevel(syntax.getErrorLevel());
			}
			if (syntax.getOrientation() != null) {
				barcode.setOrientation(syntax.getOrientation());
			}
			if (syntax.getOrientationInverted() != null) {
				barcode.setOrientationInverted(syntax.getOrientationInverted());
			}
			if (syntax.getResolution() != null) {
				barcode.setResolution(syntax.getResolution());
			}
			if (syntax.getTextPosition() != null) {
				barcode.setTextPosition(syntax.getTextPosition());
			}
			if (syntax.getTextFontSize() != null) {
				barcode.setTextFontSize(syntax.getTextFontSize());
			}
			if (syntax.getTextFontName() != null) {
				barcode.setTextFont(syntax.getTextFontName());
			}
			if (syntax.getWidth() != null) {
				barcode.setWidth(syntax.getWidth());
			}
			if (syntax.getHeight() != null) {
				barcode.setHeight(syntax.getHeight());
			}
			if (syntax.getColorInverted() != null) {
				barcode.setColorInverted(syntax.getColorInverted());
			}
			if (syntax.getRotationCompatibility() != null) {
				barcode.setRotationCompatibility(syntax
						.getRotationCompatibility());
			}
			if (syntax.getEncoding() != null) {
				barcode.setEncoding(syntax.getEncoding());
			}
			if (syntax.getTransparent() != null) {
				barcode.setTransparent(syntax.getTransparent());
			}

			aFactory.generate(barcode);

			return true;
		} catch (RuntimeException e) {
			// No CodeType set or other exceptions.
			return false;
		}
	}

	/**
	 * Sets the barcode size according the specified barcode image.
	 * @param aImage the barcode image.
	 */
	public void updateSizeFromImage(BufferedImage aImage) {
		if (aImage != null) {
			Rectangle rect = new Rectangle(getBounds().x, getBounds().y,
					Constants.inchToTwipsI(px2inch(aImage.getWidth())), 
					Constants.inchToTwipsI(px2inch(aImage.getHeight())));
			// During listener notification, or when setSize changed nothing, only the model size
			// follows the image. The syntax is left as it is.
			if (mSetBoundsEvent
					|| !setSize(rect, (BarcodeSyntax) getElement(), getBounds(),
							false)) {
				mBounds.setSize(rect.width, rect.height);
			}
		}
	}

	/**
	 * Converts the specified x or y coordinate between pixel and inch.
	 * @param aCoordinate the x or y coordinate.
	 * @return the inch value.
	 */
	private double px2inch(int aCoordinate) {
		// The default resolution of 75 applies when there is no element or it has no resolution.
		// For example, 150 pixels at 75 give 2.0 inches.
		Integer resolution = Integer.valueOf(75);
		if ((getElement() != null)
				&& (((BarcodeSyntax) getElement()).getResolution() != null)) {
			resolution = ((BarcodeSyntax) getElement()).getResolution();
		}
		return ((double) aCoordinate / (double) resolution);
	}

	/**
	 * Updates the model elements of the framework with values coming from the
	 * specified syntax element.
	 * @param aSyntax the syntax element.
	 */
	public void updateModelPositionFromSyntax(BarcodeSyntax aSyntax) {
		if (aSyntax != null) {
			Point p = aSyntax.getPosition();
			// A missing position places the barcode at the origin.
			if (p == null) {
				p = new Point(0, 0);
			}

			mBounds.setLocation(p.getX(), p.getY());
		}
	}

	/**
	 * Updates the model elements of the framework with values coming from the
	 * specified syntax element.
	 * @param aSyntax the syntax element.
	 */
	public void updateModelSizeFromSyntax(BarcodeSyntax aSyntax) {
		if (aSyntax != null) {
			// A width or height missing in the syntax keeps the current bounds value.
			int width = aSyntax.isRotated() ? getBounds().height : getBounds().width;
			if (aSyntax.getWidthInTwips() != null) {
				width = aSyntax.getWidthInTwips();
			}

			int height = aSyntax.isRotated() ? getBounds().width : getBounds().height;
			if (aSyntax.getHeightInTwips() != null) {
				height = aSyntax.getHeightInTwips();
			}

			// A rotated barcode swaps the axes: syntax width 2000 and height 500 give bounds 500
			// wide and 2000 high.
			if (aSyntax.isRotated()) {
				mBounds.setSize(height, width);
			} else {
				mBounds.setSize(width, height);
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public void setDisplayTextResolver(GrfDisplayTextResolver aResolver) {
		mResolver = aResolver;
	}

	public String getId() {
	   return ((BarcodeSyntax)getElement()).getId(false);
   }
}
