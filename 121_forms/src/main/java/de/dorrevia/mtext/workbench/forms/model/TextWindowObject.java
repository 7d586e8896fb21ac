package de.dorrevia.mtext.workbench.forms.model;

import de.dorrevia.mtext.editor.model.graf.TextStartPosition;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.property.AutoCompleteTextPropertyValue;
import de.dorrevia.mtext.workbench.common.syntax.GrfTextChunkSyntax;
import de.dorrevia.mtext.workbench.common.syntax.GrfTextWindowSyntax;
import de.dorrevia.mtext.workbench.forms.Messages;
import de.dorrevia.mtext.workbench.forms.parts.TextDialog;

import java.awt.Shape;
import java.awt.geom.AffineTransform;

import org.eclipse.core.resources.IFile;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.internal.Workbench;

/**
 * Model in form editor for the text window element.<br>
 */
public class TextWindowObject extends AbstractVectorGraphicChildContainerObject
{
	/**
	 * Constructor, creates syntax element.<br>
	 */
	public TextWindowObject()
	{
		this(null);
	}
	
	/**
	 * Constructor, represents passed syntax element.<br>
	 * 
	 * @param element text window syntax element
	 */
	public TextWindowObject(GrfTextWindowSyntax element)
	{
		super(element);
		// A window created without an element gets one empty text chunk as its first child.
		// editText reads that child as the text to edit.
		if (element == null)
		{
			GrfTextChunkSyntax chunk = new GrfTextChunkSyntax(getElement(), null, null, null, null, null);
			TextChunkObject object = new TextChunkObject(chunk);
			add(object);
		}
	}
	
	/**
	 * Computes original position for setting value depending on designer view position.<br>
	 * 
	 * @param bounds bounds
	 */
	public void setBounds(Rectangle bounds)
	{
		GrfTextWindowSyntax element = (GrfTextWindowSyntax) getElement();
		// Only the location is taken from the designer bounds. Width and height are ignored here
		// and change through setSizeValue.
		Point position = computeElementPosition(bounds.x, bounds.y);
		element.setPosition(new de.dorrevia.mtext.editor.device.Point(position.x, position.y));
		
		fireSetBounds();
	}

	/**
	 * {@inheritDoc}
	 */
	ISyntaxElement createDefaultData()
	{
		GrfTextWindowSyntax txtWindow = new GrfTextWindowSyntax(null, null, null);
		return txtWindow;
	}

	/**
	 * Returns display name of object.<br>
	 * 
	 * @return display name of object
	 */
	public String getDisplayName()
	{
		return Messages.getString("TextWindowObject.DISPLAY_NAME");
	}

	/**
	 * Sets rotation value.<br>
	 * 
	 * @param rotation rotation to set
	 */
	public void setRotation(int rotation)
	{
		// Rotation is applied only when the parent vector graphic has a fixed size; otherwise the
		// call is silently ignored.
		if (getParentVectorGraphicSyntax().isFixedSize())
		{
			GrfTextWindowSyntax element = (GrfTextWindowSyntax) getElement();
			element.setRotation(rotation);
			firePropertyChange();
			fireSetBounds();
		}
	}

	/**
	 * Returns rotation value.<br>
	 * 
	 * @return rotation value
	 */
	public int getRotation()
	{
		GrfTextWindowSyntax element = (GrfTextWindowSyntax) getElement();
		return element.getRotation();
	}

	/**
	 * Returns shift to left upper edge.<br>
	 * 
	 * @return shift to left upper edge
	 */
	public Dimension getTspShift()
	{
		GrfTextWindowSyntax element = (GrfTextWindowSyntax) getElement();
		de.dorrevia.mtext.editor.device.Point tsp = element.getTspShift();
		return new Dimension(tsp.getX(), tsp.getY());
	}
	
	/**
	 * Returns shift to left upper edge.<br>
	 * 
	 * @param tsp start position
	 * @return shift to left upper edge
	 */
	public Dimension getTspShift(TextStartPosition tsp)
	{
		GrfTextWindowSyntax element = (GrfTextWindowSyntax) getElement();
		de.dorrevia.mtext.editor.device.Point tspShift = element.getTspShift(tsp);
		return new Dimension(tspShift.getX(), tspShift.getY());
	}

	/**
	 * Returns text window size.<br>
	 * 
	 * @return text window size
	 */
	public Dimension getSizeValue()
	{
		GrfTextWindowSyntax element = (GrfTextWindowSyntax) getElement();
		de.dorrevia.mtext.editor.device.Point size = element.getSize();
		return new Dimension(size.getX(), size.getY());
	}
	
	/**
	 * Sets size value.<br>
	 * 
	 * @param dimension width and height
	 */
	public void setSizeValue(Dimension dimension)
	{
		de.dorrevia.mtext.editor.device.Point size =
			new de.dorrevia.mtext.editor.device.Point(dimension.width, dimension.height);
		GrfTextWindowSyntax element = (GrfTextWindowSyntax) getElement();
		element.setSize(size);
		firePropertyChange();
		fireSetBounds();
	}

	/**
	 * Is text window width value set to zero?
	 * 
	 * @return text window width is zero
	 */
	public boolean isStandardWidth()
	{
		GrfTextWindowSyntax element = (GrfTextWindowSyntax) getElement();
		// Only the stored width is checked; the height does not matter.
		if (element.getSize().getX() == 0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Returns the bounding box of the element.<br>
	 * 
	 * @return bounding box
	 */
	public Rectangle getBounds()
	{
		Rectangle bounds = getOriginalBounds();
		// Both location and size are converted from model to designer coordinates.
		Point p = computeDesignerPosition(bounds.x, bounds.y);
		bounds.setLocation(p);
		p = computeDesignerSize(bounds.width, bounds.height);
		bounds.setSize(p.x, p.y);
		
		return bounds;
	}
	
	/**
	 * Returns the original bounds of the element.<br>
	 * 
	 * @return original bounds
	 */
	public Rectangle getOriginalBounds()
	{
		Rectangle result = super.getOriginalBounds();
		
		return result;
	}
	
	/**
	 * Calculates a bounding box around the given
	 * BoundingBox rectangle which is rotated around it's left upper edge as
	 * defined by the given start position.
	 * 
	 * Without rotation nothing changes.
	 * 
	 * @param bounds original bounding box
	 * @param rotation rotation
	 * @param tspShift shift to left upper edge defined by start position of text chunk
	 * 
	 * @return resulting bounding box
	 */
	public static Rectangle getBoundingBox(Rectangle bounds, int rotation, Dimension tspShift)
	{
		// The rotated shape is measured at the origin, then moved by the original location.
		// Example: a 100 x 20 box rotated by 90 with no shift spans x 0..20 and y -100..0, giving
		// (bounds.x, bounds.y - 100, 20, 100). A rotation of 0 returns the original bounds.
		Shape transformedShape = getTransformedBoundingBox(bounds, rotation, tspShift);
		java.awt.Rectangle rotatedRect = transformedShape.getBounds();
		return new Rectangle(bounds.x + rotatedRect.x, bounds.y + rotatedRect.y, rotatedRect.width, rotatedRect.height);
	}
	
	/**
	 * Calculates the shape of the given bounds rectangle, placed at the origin
	 * and rotated around the point defined by the given start position shift.
	 * 
	 * @param bounds original bounding box
	 * @param rotation rotation
	 * @param tspShift shift to left upper corner defined by start position
	 * 
	 * @return rotated shape
	 */
	public static Shape getTransformedBoundingBox(Rectangle bounds, int rotation, Dimension tspShift)
	{
		Rectangle r = new Rectangle(0, 0, bounds.width, bounds.height);
		// Degrees are negated, so on the y-down canvas a positive rotation turns counterclockwise.
		// A null shift rotates around the box's upper left corner.
		double theta = -rotation * Math.PI / 180;
		AffineTransform rotateTransform = AffineTransform.getRotateInstance(theta);
		int x = 0;
		int y = 0;
		if (tspShift != null)
		{
			x = tspShift.width;
			y = tspShift.height;
		}
		rotateTransform = AffineTransform.getRotateInstance(theta, x, y);
		Shape transformedShape = rotateTransform.createTransformedShape(new java.awt.Rectangle(r.x, r.y, r.width, r.height));
		return transformedShape;
	}
	
	/**
	 * Get default property value of text.<br>
	 * 
	 * @param textChunk text chunk child of text window
	 * 
	 * @return text property value
	 */
	private AutoCompleteTextPropertyValue getTextPropertyValue(TextChunkObject textChunk)
	{
		IEditorPart activeEditor = Workbench.getInstance().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
		// With no active editor, the property value is created without a file.
		IFile editedFile = (activeEditor == null) 
						? null 
						: (IFile) activeEditor.getEditorInput().getAdapter(IFile.class);

		return new AutoCompleteTextPropertyValue(
				textChunk.getText(), 
				textChunk.getElement(),
				editedFile);
	}
	
	/**
	 * Edit text value in dialog for text window child.<br>
	 *   
	 * @return new property value, null if the dialog was cancelled
	 */
	public AutoCompleteTextPropertyValue editText()
	{
		// Without children, the dialog is loaded with null.
		AutoCompleteTextPropertyValue value = 
			(getChildCount() == 0) 
			? null
			: getTextPropertyValue((TextChunkObject) getChild(0));
		
		TextDialog dialog = new TextDialog(null);
		dialog.load(value);
		// The dialog's value is returned only on OK; cancelling yields null. Nothing is written
		// back to the text chunk here.
		if (dialog.open() == Dialog.OK)
		{
			value = dialog.getValue();
		}
		else
		{
			value = null;
		}
		dialog.close();
		
		return value;
	}
}
