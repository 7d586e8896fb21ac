/*
 * Models a vector-graphic group whose syntax carries a translation and a percentage scale on top
 * of its original bounds. setBounds turns a requested designer rectangle into those two values.
 * getBounds applies them to the original bounds before converting to designer coordinates, so the
 * two methods use the same transform in opposite directions.
 */
package de.dorrevia.mtext.workbench.forms.model;

import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.syntax.GrfGroupSyntax;
import de.dorrevia.mtext.workbench.forms.Messages;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 * Model object that represents a group of DesignerObjects
 * 
 */
public class GroupObject extends AbstractVectorGraphicChildContainerObject {

	public GroupObject() {
		this(null);
	}

	GroupObject(GrfGroupSyntax data) {
		super(data);
	}

	/**
	 * Create default data (=a new GrfGroupSyntax) for a GroupObject that gets added and has no syntax attached yet.
	 */
	@Override
	ISyntaxElement createDefaultData() {
		return new GrfGroupSyntax();
	}

	/** 
	 * @see AbstractVectorGraphicChildObject#setBounds(Rectangle)
	 */
	@Override
	public void setBounds(Rectangle value) {
		GrfGroupSyntax group = (GrfGroupSyntax) getElement();
		// Takes the superclass bounds, not this class's transformed getBounds, as the reference
		// for both translation and scale.
		Rectangle oldBounds = super.getBounds();
		// calculate (and set) new translation:
		Point pos = computeElementPosition(value.x, value.y);
		int newTranslationX = pos.x - oldBounds.x;
		int newTranslationY = pos.y - oldBounds.y;
		group.setTranslation(new de.dorrevia.mtext.editor.device.Point(newTranslationX, newTranslationY));
		// calculate (and set) scale:
		Point size = computeElementSize(value.width, value.height);
		// Scale is the new size as a rounded percentage of the old one: a width of 2000 resized to
		// 3000 gives 150.
		int newScaleXpercent = (int) Math.round(100.0 * size.x / oldBounds.width);
		int newScaleYpercent = (int) Math.round(100.0 * size.y / oldBounds.height);
		group.setScalePercent(new de.dorrevia.mtext.editor.device.Point(newScaleXpercent, newScaleYpercent));
		// fire event
		fireSetBounds();
	}

	/** 
	 * @see DesignerObject#getBounds()
	 */
	@Override
	public Rectangle getBounds() {
		Rectangle bounds = getOriginalBounds();
		GrfGroupSyntax group = (GrfGroupSyntax) getElement();
		Point p; // result of the designer conversion helpers below
		// position (translate)
		de.dorrevia.mtext.editor.device.Point trans = group.getTranslation();
		if (trans != null) {
			// Translation and scale are each skipped when absent; translation is applied before
			// scaling, and the rectangle is converted to designer units only at the end.
			bounds.x += trans.getX();
			bounds.y += trans.getY();
		}
		// size (scaling)
		de.dorrevia.mtext.editor.device.Point scale = group.getScalePercent();
		if (scale != null) {
			// Example: width 2000 at scale 150 gives round(2000 * 150 / 100.0) = 3000.
			bounds.width = (int) Math.round((double) bounds.width * scale.getX() / 100.0);
			bounds.height = (int) Math.round((double) bounds.height * scale.getY() / 100.0);
		}
		// POSITION
		p = computeDesignerPosition(bounds.x, bounds.y);
		bounds.setLocation(p);
		// SIZE
		p = computeDesignerSize(bounds.width, bounds.height);
		bounds.setSize(p.x, p.y);

		return bounds;
	}

	/** 
	 * @see DesignerObject#getOriginalBounds()
	 */
	@Override
	public Rectangle getOriginalBounds() {
		Rectangle bounds;
		bounds = super.getOriginalBounds();
		
		return bounds;
	}

	public Point getScale() {
		GrfGroupSyntax group = (GrfGroupSyntax) getElement();
		return new Point(group.getScalePercent().getX(), group.getScalePercent().getY());
	}

	public Point getTranslation() {
		GrfGroupSyntax group = (GrfGroupSyntax) getElement();
		return new Point(group.getTranslation().getX(), group.getTranslation().getY());
	}

	@Override
	public String getDisplayName() {
		return Messages.getString("GroupObject.DISPLAY_NAME"); //$NON-NLS-1$
	}

}
