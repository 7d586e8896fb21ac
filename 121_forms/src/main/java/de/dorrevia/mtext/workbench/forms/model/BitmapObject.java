package de.dorrevia.mtext.workbench.forms.model;

import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.editor.device.Rectangle;
import de.dorrevia.mtext.editor.model.Anchor;
import de.dorrevia.mtext.editor.model.BitmapImageMetadata;
import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.editor.model.ImageUpdater;
import de.dorrevia.mtext.editor.model.ResolvedImageData;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.InvalidFolderNameException;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.syntax.GrfBitmapSyntax;
import de.dorrevia.mtext.workbench.forms.Messages;
import de.dorrevia.mtext.workbench.forms.parts.BitmapEditorPart;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.io.IOException;

import org.eclipse.core.resources.IProject;
import org.eclipse.draw2d.geometry.Dimension;

/**
 * The bitmap model object, is used as content for bitmap editor part.
 */
public class BitmapObject extends AbstractBitmapObject {
	/**
	 * Constructs a new bitmap object without a syntax element.
	 */
	public BitmapObject() {
		this(null);
	}

	/**
	 * Constructs a new bitmap object which wraps the specified bitmap syntax 
	 * element.
	 * @param aSyntax the syntax element.
	 */
	BitmapObject(GrfBitmapSyntax aSyntax) {
		super(aSyntax);
	}

	/**
	 * Creation of default data when inserting a new bitmap object.
	 * 
	 * @return the default data.
	 */
	@Override
   ISyntaxElement createDefaultData() {
		return new GrfBitmapSyntax();
	}

	/**
	 * Return whether the image size is fix.
	 * @return true: Image size is fix.
	 */
	public boolean isFixedSize() {
		// Requires a syntax element.
		GrfBitmapSyntax bitmap = (GrfBitmapSyntax) getElement();

		Rectangle bounds = bitmap.getBounds();
		// A fixed size is marked only when both width and height are -1.
		if ((bounds.getWidth() == -1) && (bounds.getHeight() == -1)) {
			return true;
		}

		return false;
	}

	/**
	 * Updates the position and size attributes in document model with the
	 * specified values. The view of this part must be informed about the change
	 * later on to trigger an update of the view.
	 * @param aPosition the new upper left position in twips. If this parameter
	 * is null, the previous position in the model won't be changed.
	 * @param aSize the new image size. If this parameter is null, the size in
	 * the model is reset.
	 */
	public void setBounds(Dimension aPosition, Dimension aSize) {
		GrfBitmapSyntax bitmap = (GrfBitmapSyntax) getElement();

		// A null size clears the stored size, while a null position leaves the position unchanged.
		if (aSize != null) {
			bitmap.setSize(new Point(aSize.width, aSize.height));
		} else {
			bitmap.setSize(null);
		}

		if (aPosition != null) {
			// The Dimension carries the point: width is x and height is y.
			bitmap.setPosition(new Point(aPosition.width, aPosition.height));
		}

		fireSetBounds();
	}

	/**
	 * Updates the position and size attributes in document model with the
	 * specified values. The view of this part must be informed about the change
	 * later on to trigger an update of the view.
	 * @param aBounds the new bounds of the object.
	 */
	@Override
   public void setBounds(org.eclipse.draw2d.geometry.Rectangle aBounds) {
		GrfBitmapSyntax bitmap = (GrfBitmapSyntax) getElement();

		// Update the view position (PFR).
		Point newPosition = new Point(aBounds.getLocation().x,
				aBounds.getLocation().y);
		Point currentPosition = bitmap.getViewPosition();
		// For relative positions, the old and new view positions are converted to MText
		// coordinates, and the stored bounds are shifted by their difference. For example, old x
		// 10, new x 14 and current left 100 give 104.
		if (bitmap.isPositionRelative()) {
			// Relative view position. Compute the difference between the new
			// and the old positions.
			int lineHeight = bitmap.getLineHeight();
			Rectangle currentSize = bitmap.getBounds();

			Point currentCL = null;
			if (currentSize == null) {
				currentCL = new Point(0, 0);
			} else {
				currentCL = new Point(currentSize.getLeft(), currentSize.getTop());
			}
			Point originalPositionCL = ImageUpdater.updatePositionMText(
					currentPosition, null, isFixedSize(), lineHeight);
			Point newPositionCL = ImageUpdater.updatePositionMText(newPosition,
					null, isFixedSize(), lineHeight);
			// This overwrites the caller's rectangle in place. The device rectangle below then
			// gets the shifted relative coordinates, not the figure's twips.
			aBounds.setLocation(newPositionCL.getX() - originalPositionCL.getX()
					+ currentCL.getX(), newPositionCL.getY()
					- originalPositionCL.getY() + currentCL.getY());

			// The relative view position is stored back in twips.
			Point newRelativePosition = ImageUpdater.updatePositionTwips(
					null, new Point(newPositionCL.getX(), newPositionCL.getY()),
					true, Anchor.Vertical.RELATIVE, isFixedSize(), lineHeight);
			bitmap.setViewPosition(newRelativePosition);
		} else {
			// Absolute position. Simply set the new view position.
			bitmap.setViewPosition(new Point(newPosition.getX(), newPosition
					.getY()));
		}

		bitmap.setBounds(createDeviceRectangle(aBounds.x, aBounds.y,
				aBounds.width, aBounds.height));

		fireSetBounds();
	}

	/**
	 * Returns the file name of the images source file.
	 * @return the file name.
	 */
	@Override
   public String getFilename() {
		GrfBitmapSyntax bitmap = (GrfBitmapSyntax) getElement();
		return bitmap.getFileName();
	}

	/**
	 * Changes the file name of the images source file and updates the display.
	 * @param aFilename the file name without the folder path.
	 */
	@Override
   public void setFilename(String aFilename) {
		GrfBitmapSyntax bitmap = (GrfBitmapSyntax) getElement();
		bitmap.setFileName(aFilename);

		// Bounds are fired before properties so views see the new file's size first.
		updateFile();
	}

	/**
	 * Updates the display: Notifies the views about the new bounds and
	 * properties.
	 */
	public void updateFile() {
		fireSetBounds();
		firePropertyChange();
	}

	/**
	 * Returns whether the bitmap has frames.
	 * @return true if the bitmap has frames.
	 */
	public boolean isFrame() {
		GrfBitmapSyntax bitmap = (GrfBitmapSyntax) getElement();
		return bitmap.isPfr();
	}

	/**
	 * Sets whether this bitmap has frames.
	 * @param aPfr true: Bitmap has frames.
	 */
	public void setFrame(boolean aPfr) {
		GrfBitmapSyntax bitmap = (GrfBitmapSyntax) getElement();
		bitmap.setPfr(aPfr);

		firePropertyChange();
	}

	/**
	 * Returns the display name of the source model object.
	 * @return Bitmap: The display name.
	 */
	@Override
   public String getDisplayName() {
		return Messages.getString("BitmapObject.DISPLAY_NAME"); //$NON-NLS-1$
	}

	/**
	 * Returns the size of the image in twips, or one inch square if the image
	 * metadata could not be read.
	 * @return the image size.
	 */
	@Override
   protected Dimension getOriginalImageSize() {
		Dimension size = null;
		String filename = getFilename();

		// Without a project, or on any of the caught errors, the size falls back to one inch
		// square.
		IProject project = getCurrentProject();
		if (project != null) {
			String projectName = project.getName();

			try {
				BitmapImageMetadata metaData = getImagePathResolver()
						.getImageMetadata(
								FolderName.fromProjectName(projectName, true),
								DocumentName.fromPath(filename));
				size = new Dimension(metaData.getWidthInTwips(), metaData
						.getHeightInTwips());
			} catch (InvalidFolderNameException e) {
				// Handle gracefully by returning default size below.
			} catch (IOException e) {
				// Handle gracefully by returning default size below.
			} catch (ProviderException e) {
			   // Handle gracefully by returning default size below.
         }
		}

		// No image found or invalid project name.
		if (size == null) {
			size = new Dimension(Constants.inchToTwipsI(1.0),
					Constants.inchToTwipsI(1.0));
		}

		return size;
	}

	/**
	 * Returns the bitmap image or null if no image could be resolved.
	 * @return the image.
	 */
	public BufferedImage getImage() {
		try {
			// Without editor input there is nothing to resolve against, so no image.
			if (mEditorInput == null) {
				return null;
			}

			IProject project = getCurrentProject();
			if (project == null) {
				// No project selected.
				return null;
			}
			String projectName = project.getName();

			Dimension ps = getPixelSize();
			// The pixel size is passed so the resolver can deliver the image at the size it will
			// be shown.
			ResolvedImageData resolvedImage = getImagePathResolver()
					.resolveImage(
							FolderName.fromProjectName(projectName, true),
							DocumentName.fromPath(getFilename()), ps.width,
							ps.height);
			RenderedImage renderedImage = resolvedImage == null ? null
					: resolvedImage.getRenderedImage();
			if (renderedImage == null) {
				return null;
			}

			// copyData(null) returns a new raster, so the BufferedImage does not write into the
			// resolved image's data.
			WritableRaster raster = renderedImage.copyData(null);
			ColorModel colorModel = renderedImage.getColorModel();

			return new BufferedImage(colorModel, raster, colorModel
					.isAlphaPremultiplied(), null);
		} catch (InvalidFolderNameException ex) {
			CommonPlugin.logError(BitmapEditorPart.class,
					"Invalid image folder name.", ex); //$NON-NLS-1$
			return null;
		}
	}

	/**
	 * Returns the bitmap's rotation.
	 * @return the rotation in degrees, 0 if none is set.
	 */
	public Integer getRotation() {
		GrfBitmapSyntax bitmap = (GrfBitmapSyntax) getElement();

		Integer rotation = bitmap.getRotation();
		if (rotation == null) {
			// A missing rotation is reported as 0.
			return 0;
		}

		return rotation;
	}

	/**
	 * Set's the bitmap's rotation.
	 * @param aRotation the rotation angle in degrees; 0 removes the rotation.
	 */
	public void setRotation(Integer aRotation) {
		GrfBitmapSyntax bitmap = (GrfBitmapSyntax) getElement();

		// aRotation must not be null. A rotation of 0 is stored as null, which removes the
		// attribute.
		if (aRotation.intValue() == 0) {
			aRotation = null;
		}

		bitmap.setRotation(aRotation);

		firePropertyChange();
	}

	/**
	 * Sets the position type to the specified type.
	 * 
	 * @param aRelative the type.
	 */
	public void setPositionType(boolean aRelative) {
		GrfBitmapSyntax bitmap = (GrfBitmapSyntax) getElement();

		// The position is read before the type flag changes. It is then converted into the
		// coordinate system of the new type.
		Rectangle bounds = bitmap.getBounds();
		Point position = new Point(bounds.getLeft(), bounds.getTop());
		bitmap.setPositionRelative(aRelative);

		// View position has to be updated in case of a type change.
		boolean sizeFix = isFixedSize();
		int lineHeight = bitmap.getLineHeight();

		// Switching to relative converts twips to MText units; switching to absolute converts back
		// to twips.
		if (aRelative) {
			bitmap.setPosition(ImageUpdater.updatePositionMText(position, null,
					sizeFix, lineHeight));
		} else {
			bitmap.setPosition(ImageUpdater.updatePositionTwips(null, position,
					true, Anchor.Vertical.RELATIVE, sizeFix, lineHeight));
		}
	}

	/**
	 * @return whether the position is relative.
	 */
	public boolean isPositionRelative() {
		GrfBitmapSyntax bitmap = (GrfBitmapSyntax) getElement();

		// A missing element counts as an absolute position.
		if (bitmap != null) {
			if (bitmap.isPositionRelative()) {
				return true;
			}
		}

		return false;
	}
}
