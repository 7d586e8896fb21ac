/*
 * Edits a bitmap form element in the graphical designer. It draws the element's image inside its
 * figure, scales it to an aspect-fitted rectangle, and can rotate it around the figure centre. It
 * also maps property-sheet reads and writes onto the bitmap model. refreshFigureImage converts the
 * model's AWT image to an SWT image and computes the fitted rectangle, storing both in fields that
 * paintFigure reads, so the figure must be refreshed before it is painted. While the part is
 * active, a workspace listener reloads the model's file when a changed resource's name ends its
 * stored file name. Selection shows or hides a sibling zero-point part found by matching syntax
 * element.
 */
package de.dorrevia.mtext.workbench.forms.parts;

import de.dorrevia.mtext.editor.model.AngleUnit;
import de.dorrevia.mtext.editor.model.UnitValue;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.util.math.Geometry;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.parts.CommonFigureHelper;
import de.dorrevia.mtext.workbench.common.provider.CommonResourceChangeListener;
import de.dorrevia.mtext.workbench.common.syntax.IIdentifiableSyntax;
import de.dorrevia.mtext.workbench.forms.model.AbstractBitmapObject;
import de.dorrevia.mtext.workbench.forms.model.BitmapObject;
import de.dorrevia.mtext.workbench.forms.model.DesignerObject;
import de.dorrevia.mtext.workbench.forms.model.command.SetBitmapFilenameCommand;
import de.dorrevia.mtext.workbench.forms.model.command.SetIdCommand;

import java.awt.image.BufferedImage;

import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.ImageFigure;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.internal.Workbench;
import org.eclipse.ui.views.properties.IPropertyDescriptor;

public class BitmapEditorPart extends AbstractImageEditorPart
{
	/**
	 * Created and registered with the workspace in activate, then removed and set back to null in
	 * deactivate.
	 */
	private IResourceChangeListener mResourceListener;
	/**
	 * Fitted image rectangle from the last refreshFigureImage call; paintFigure uses only its
	 * width and height and centres them on the figure.
	 */
	private Rectangle mImageBounds;
	/**
	 * Filled lazily by getZeroPoint on the first successful sibling lookup and kept from then on.
	 */
	private BitmapZeroPointEditorPart mZeroPoint; 

	public BitmapEditorPart(AbstractBitmapObject model, IEditorInput editorInput)
	{
		super(model);
		// Stores the editor input on the model; the part itself keeps no reference to it.
		model.setEditorInput(editorInput);
	}
	
	@Override
	protected IFigure createFigure()
	{
		ImageFigure figureImage = new ImageFigure()
		{
			protected void paintFigure(Graphics graphics)
			{
				Image image = getImage();
				
				// The figure's own bounds; both the image and the frame are centred on this
				// rectangle.
				org.eclipse.draw2d.geometry.Rectangle frameRect = getBounds();
				BitmapObject model = (BitmapObject) getModel();
				Integer rotation = model.getRotation(); 

				// setTransparency returns the previous alpha, and the finally block restores it,
				// so a failure while drawing does not leave the graphics with a changed alpha.
				int alpha = setTransparency(graphics);
				try
				{
					if (getImage() != null)
					{				
						org.eclipse.swt.graphics.Rectangle size = image.getBounds();
						
						// pushState and popState confine the translate and rotate to the image, so
						// the frame drawn below starts from untransformed coordinates.
						graphics.pushState();
						try
						{
							// Moves the origin to the frame centre so rotation pivots there; for
							// example, a frame at (10,20) of size 100x50 puts the origin at
							// (60,45).
							graphics.translate(frameRect.x + frameRect.width / 2, frameRect.y + frameRect.height / 2);
							// Null and zero both skip the rotate call; any other model angle is
							// applied with its sign flipped.
							if (rotation != null && rotation != 0)
								graphics.rotate(-rotation);

							// Scales the whole source image into the fitted rectangle centred on
							// the new origin; a fitted size of 80x40 gives the target
							// (-40,-20,80,40).
							graphics.drawImage(image, 0, 0, size.width, size.height, -mImageBounds.width / 2, -mImageBounds.height / 2, mImageBounds.width, mImageBounds.height);
						}
						finally
						{
							graphics.popState();							
						}
					}
					
					if (model.isFrame())
					{
						// With rotation, the frame is the polygon of the rotated inner rectangle.
						// It is computed in screen coordinates from the full frame and the image's
						// height-to-width ratio, so no translate is needed.
						if (rotation != null && rotation != 0)
							graphics.drawPolygon(Geometry.getInnerRectangleCorners(new java.awt.Rectangle(frameRect.x, frameRect.y, frameRect.width, frameRect.height), rotation, (double) image.getImageData().height / image.getImageData().width));
						else
						{
							// This branch has no pushState, so the origin is moved to the centre
							// for the rectangle and moved back by exactly the same amount.
							graphics.translate(frameRect.x + frameRect.width / 2, frameRect.y + frameRect.height / 2);
							graphics.drawRectangle(-mImageBounds.width / 2, -mImageBounds.height / 2, mImageBounds.width, mImageBounds.height);
							graphics.translate(-(frameRect.x + frameRect.width / 2), -(frameRect.y + frameRect.height / 2));							
						}						
					}
				}
				finally
				{
					restoreTransparency(graphics, alpha);
				}
			}
			
			@Override
			public void setParent(IFigure parent)
			{
				super.setParent(parent);
			}
		};
		refreshFigureImage(figureImage);
	
		return figureImage; 
	}

	/**
	 * A model without an image gets an empty buffered image, so the figure always has one. With
	 * any non-null rotation, including zero, the bounds are first replaced by the inner rectangle
	 * that fits the rotated image at its aspect ratio. They then pass through
	 * adjustImageBoundsToAspectRatio before being stored and set on the figure. The previous SWT
	 * image is disposed before it is replaced, which releases its native resources.
	 */
	@Override
	protected void refreshFigureImage(ImageFigure figureImage)
	{
		BufferedImage bufferedImage = getBufferedImage();
		if (bufferedImage == null)
		{
			bufferedImage = createEmptyBufferedImage(); 
		}
		
		ImageData imageData = CommonFigureHelper.convertImageToSWT(bufferedImage);
		
		Rectangle bounds = getBounds();
		BitmapObject model = (BitmapObject) getModel();
		Integer rotation = model.getRotation();
		if (rotation != null)
		{
			java.awt.Rectangle rect = Geometry.getInnerRectangleSize(new java.awt.Rectangle(bounds.x, bounds.y, bounds.width, bounds.height), rotation, (double) imageData.height / imageData.width);
			bounds = new Rectangle(rect.x, rect.y, rect.width, rect.height);
		}
		adjustImageBoundsToAspectRatio(bounds, imageData);

		if (mImage != null)
			mImage.dispose();
		
		mImage = new Image(Workbench.getInstance().getDisplay(), imageData);
		figureImage.setImage(mImage);
		// Stores a separate copy, so mImageBounds is not the same object that is handed to
		// setBounds.
		mImageBounds = new Rectangle(bounds);
			
		figureImage.setBounds(bounds);
	}
	
	/**
	 * Attaches an IdPropertyValidator, built from the model's syntax element, to each descriptor
	 * whose id is ID_PROPERTY; all other descriptors come back unchanged.
	 */
	@Override
	public IPropertyDescriptor[] getPropertyDescriptors()
	{
		IPropertyDescriptor[] propertyDescriptors = super.getPropertyDescriptors();
		
		DesignerObject model = (DesignerObject) getModel();
		for (IPropertyDescriptor descriptor : propertyDescriptors)
		{
			if ("ID_PROPERTY".equals(descriptor.getId()))
				setPropertyDescriptorValidator(descriptor, new IdPropertyValidator((IIdentifiableSyntax) model.getElement()));
		}

		return propertyDescriptors;
	}

	@Override
	protected PropertySourceDescriptors getPropertySourceDescriptors()
	{
		return PropertySourceDescriptors.Bitmap.INSTANCE;
	}

	/**
	 * Width, height and rotation are answered from the model directly. Every other id goes to the
	 * superclass first, and the model is used only when the superclass returns null.
	 */
	@Override
	public Object getPropertyValue(Object id)
	{
		BitmapObject model = (BitmapObject) getModel();
		if ("WIDTH_PROPERTY".equals(id))
		{
			int width = model.getBounds().width;
			// A width of -1 means no stored size, so the current SWT image's size, converted from
			// screen to model units, is shown instead; without an image, -1 itself is returned.
			if (width == -1 && mImage != null)
			{
				org.eclipse.swt.graphics.Rectangle imageBounds = mImage.getBounds();
				org.eclipse.draw2d.geometry.Rectangle bounds = new Rectangle(imageBounds.x, imageBounds.y, imageBounds.width, imageBounds.height);
				DesignerXYLayoutPolicy.screenToModel(bounds);
				width = bounds.width;
			}
			return new UnitValue(width, UnitValue.INTERNAL);
		}
		else if ("HEIGHT_PROPERTY".equals(id))
		{
			int height = model.getBounds().height;
			if (height == -1 && mImage != null)
			{
				org.eclipse.swt.graphics.Rectangle imageBounds = mImage.getBounds();
				org.eclipse.draw2d.geometry.Rectangle bounds = new Rectangle(imageBounds.x, imageBounds.y, imageBounds.width, imageBounds.height);
				DesignerXYLayoutPolicy.screenToModel(bounds);
				height = bounds.height;
			}
			
			return new UnitValue(height, UnitValue.INTERNAL);
		}
		else if ("ROTATION_PROPERTY".equals(id))
		{
			Integer rotation = model.getRotation();
			return new AngleUnit(rotation, AngleUnit.DEGREE);
		}
		else
		{
			Object value = super.getPropertyValue(id);
			if (value == null)
			{
				// Frame and fixed size map true to index 0 and false to 1, while position type
				// maps relative to 1; setPropertyValue reads the same indexes back.
				if ("FRAME_PROPERTY".equals(id))
					return model.isFrame() ? 0 : 1;
				else if ("BITMAP_FILENAME_PROPERTY".equals(id))
					return model.getFilename();
				else if ("BITMAP_FIXED_SIZE_PROPERTY".equals(id))
					return model.isFixedSize() ? 0 : 1;
				else if ("POSITION_TYPE_PROPERTY".equals(id))
					return model.isPositionRelative() ? 1 : 0;
				else if ("ID_PROPERTY".equals(id))
				{
					String elementId = ((IIdentifiableSyntax) ((DesignerObject) model).getElement()).getId(false);
					// An element without an id shows as an empty string.
					return elementId == null ? "" : elementId; 
				}
			}
			return value;
		}
	}

	/**
	 * The part's bounds are converted to model units once, before the branches run; the fixed-size
	 * and rotation branches use them to keep the current size.
	 */
	@Override
	public void setPropertyValue(Object id, Object value)
	{
		BitmapObject model = (BitmapObject) getModel();
		org.eclipse.draw2d.geometry.Rectangle bounds = getBounds();
		DesignerXYLayoutPolicy.screenToModel(bounds);

		if ("BITMAP_FILENAME_PROPERTY".equals(id))
		{
			String filename = (String) value;
			// The filename change goes through a command, which is executed directly here.
			SetBitmapFilenameCommand cmd = new SetBitmapFilenameCommand(model, filename);
			cmd.execute();
		}
		else if ("FRAME_PROPERTY".equals(id))
		{
			Integer frame = (Integer) value;
			// Index 0 means framed, the same mapping getPropertyValue produces.
			model.setFrame(frame == 0);
		}
		else if ("BITMAP_FIXED_SIZE_PROPERTY".equals(id))
		{
			Integer fixed = (Integer) value;
			// Index 0 passes a null size and resets rotation to 0; any other index stores the
			// current size in model units.
			model.setBounds(null, fixed == 0 ? null : bounds.getSize());
			if (fixed == 0)
				model.setRotation(0);
		}
		else if ("ROTATION_PROPERTY".equals(id))
		{
			// The cast drops any fraction of a degree, so 45.7 becomes 45.
			int rotation = (int) ((AngleUnit) value).getValue(AngleUnit.DEGREE);
			model.setRotation(rotation);
			// A non-zero rotation also stores the current size in model units, so the rotated
			// image keeps its present dimensions.
			if (rotation != 0)
				model.setBounds(null, bounds.getSize());
		}
		else if ("POSITION_TYPE_PROPERTY".equals(id))
		{
			// A null value, or any value other than 1, selects absolute positioning.
			boolean relativePosition = value != null && ((Integer) value).intValue() == 1;
			applyPositionTypeChange(model, relativePosition);
		}
		else if ("ID_PROPERTY".equals(id))
		{
			SetIdCommand cmd = new SetIdCommand(model, (String) value, getGuidelineHandler());
			cmd.execute();
		}
		else
			super.setPropertyValue(id, value);
	}

	/**
	 * After the position type is set on the model, a rebuild of the model for this element is
	 * requested through fireRecreateModelRequest.
	 */
	private void applyPositionTypeChange(BitmapObject model, boolean relativePosition)
	{
		model.setPositionType(relativePosition);
		fireRecreateModelRequest(new ISyntaxElement[] { model.getElement() });
	}
	
	@Override
	public void activate()
	{
		super.activate();
		
		mResourceListener = createResourceChangeListener();
		ResourcesPlugin.getWorkspace().addResourceChangeListener(mResourceListener);
	}
	
	/**
	 * Ignores events when there is no model, no resource or no file name. Matching compares the
	 * changed resource's name with the end of the stored file name, so files with the same name in
	 * other folders also match. The reload is deferred through CommonPlugin.asyncExec instead of
	 * running inside the listener call.
	 */
	private IResourceChangeListener createResourceChangeListener()
	{
		return new CommonResourceChangeListener()
		{
			@Override
			protected void resourceChanged(DocumentName resource)
			{
				final BitmapObject bitmap = (BitmapObject) getModel();
				if (bitmap == null)
					return;

				String fileName = bitmap.getFilename();
				if (resource == null || fileName == null)
					return;

				String changed = resource.getName();
				// Empty names are skipped because every string ends with an empty string.
				if (changed != null && changed.length() > 0 && fileName.endsWith(changed))
				{
					CommonPlugin.asyncExec(new Runnable()
					{
						@Override
						public void run()
						{
							bitmap.updateFile();
						}
					});
				}
			}
		};
	}
	
	@Override
	public void deactivate()
	{
		super.deactivate();
		
		// Removes the listener that activate registered, so an inactive part receives no further
		// workspace events.
		ResourcesPlugin.getWorkspace().removeResourceChangeListener(mResourceListener);
		mResourceListener = null;
	}

	@Override
	protected boolean drawFrame()
	{
		BitmapObject model = (BitmapObject) getModel();
		if (model != null && model.isFrame())
			return true;
		else
			return false;
	}

	@Override
	protected BufferedImage getBufferedImage()
	{
		BitmapObject model = (BitmapObject) getModel();
		if (model != null)
			return model.getImage();
		else
			return null;
	}

	@Override
	public void setSelected(int value)
	{
		super.setSelected(value);
		
		// show the zero point only while this part is the primary selection
		if (getZeroPoint() != null)
			getZeroPoint().setHidden(value != SELECTED_PRIMARY);
	}
	
	/**
	 * Searches the parent's children for a BitmapZeroPointEditorPart whose model element equals
	 * this part's element. The first match is cached. With no match, null is returned and the
	 * search runs again on the next call.
	 */
	private AbstractZeroPointEditorPart getZeroPoint()
	{
		if (mZeroPoint == null)
		{
			for (Object child : getParent().getChildren())
			{
				if (child instanceof BitmapZeroPointEditorPart)
				{
					ISyntaxElement element = ((BitmapZeroPointEditorPart) child).getModel().getElement();
					if (element != null && element.equals(getModel().getElement()))
					{
						mZeroPoint = (BitmapZeroPointEditorPart) child;
						break;
					}
				}
			}
		}
		
		return mZeroPoint;
	}
}
