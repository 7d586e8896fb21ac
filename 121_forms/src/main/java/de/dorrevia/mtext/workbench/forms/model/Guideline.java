package de.dorrevia.mtext.workbench.forms.model;

import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.editor.guidelines.AbstractGuideline;
import de.dorrevia.mtext.workbench.common.editor.guidelines.AbstractGuidelineAttachment;
import de.dorrevia.mtext.workbench.common.editor.guidelines.AbstractGuidelineData;
import de.dorrevia.mtext.workbench.common.syntax.IIdentifiableSyntax;
import de.dorrevia.mtext.workbench.forms.model.command.MoveGuidelineCommand;
import de.dorrevia.mtext.workbench.forms.parts.DesignerRulerProvider;

import java.util.List;

import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.gef.rulers.RulerProvider;

/**
 * Abstracted guideline element for the forms designer editor.
 * 
 *
 */
public class Guideline extends AbstractGuideline {

	/** Allowed tolerance for guideline sticky check: 1 mm */
	private static final int ALLOWED_TOLERANCE = Constants.mmToTwipsI(1.0);
	
	public Guideline(AbstractGuidelineData i_guidelineData) {
		super(i_guidelineData);
	}

	public Command createMoveGuideCommand(RulerProvider i_rulerProvider, int i_offset) {
		// The guideline move runs first, then each attachment is moved by the same offset, all as
		// one undoable command.
		Command moveCmd = new MoveGuidelineCommand((DesignerRulerProvider)i_rulerProvider, this, i_offset);
	    CompoundCommand rc = new CompoundCommand(moveCmd.getLabel());
	    rc.add(moveCmd);
	    int attachmentCount = mAttachments.size();
	    for (int i = 0; i < attachmentCount; i++) {
	    	rc.add(((AbstractGuidelineAttachment) mAttachments.get(i)).createChangeBoundsCommand(i_offset));
		}
	    // With no attachments, unwrap returns the move command itself.
	    return rc.unwrap();
	}
	
	/**
	 * Gets the IDs of the elements the guideline is attached to.
	 * 
	 * @return list of IDs
	 */
	public List<String> getAttachedIds() {
		return ((GuidelineData)mGuidelineData).getAttachedIds();
	}

	@Override
	public void attach(Object i_modelObject) {
		super.attach(i_modelObject);
		// The object must be a DesignerObject. Only identifiable elements are recorded by ID.
		ISyntaxElement element = ((DesignerObject)i_modelObject).getElement();
		if (element instanceof IIdentifiableSyntax) {
			String id = ((IIdentifiableSyntax)element).getId(true);
			// Null IDs are skipped and duplicates are not added, so attach keeps each ID at most
			// once.
			if (id != null && !getAttachedIds().contains(id)) {
				getAttachedIds().add(id);
			}
		}
	}

	@Override
	public void detach(Object i_modelObject) {
		super.detach(i_modelObject);
		ISyntaxElement element = ((DesignerObject)i_modelObject).getElement();
		if (element instanceof IIdentifiableSyntax) {
			// Removes the first matching ID. An ID not in the list leaves it unchanged.
			getAttachedIds().remove(((IIdentifiableSyntax)element).getId(false));
		}
	}
	
	public AbstractGuidelineAttachment createGuidelineAttachment(Object i_modelObject) {
		// The attachment takes this guideline's orientation.
		return new GuidelineAttachment(i_modelObject, getType());
	}
	
	/**
	 * Checks if this guideline is touching the given object:
	 * - Using an allowed tolerance field; everything inside that tolerance field is seen as "touching":
	 *   {@link Guideline#ALLOWED_TOLERANCE}.
	 * 
	 * @param i_designerObject
	 * @return true if the given object is touching the guideline (or by the defined tolerance)
	 */
	public boolean isTouchingGuideline(DesignerObject i_designerObject) {
		// A null object is never touching.
		if (i_designerObject == null) {
			return false;
		} else {
			Rectangle bounds = i_designerObject.getBounds();
			int guideLineInTwips = getPosition();
			
			// The tolerance widens the object's range by 1 mm (about 57 twips) on both sides.
			// Example: left 1000 and right 2000 accept positions from about 943 to 2057.
			int objectXInTwips = bounds.x - ALLOWED_TOLERANCE;
			int objectYInTwips = bounds.y - ALLOWED_TOLERANCE;
			int objectXerInTwips = bounds.right() + ALLOWED_TOLERANCE;
			int objectYerInTwips = bounds.bottom() + ALLOWED_TOLERANCE;
			
			switch (getType()) {
			// A HORIZONTAL guideline is compared against the object's x range, and a VERTICAL one
			// against its y range. Both range ends are inclusive.
			case HORIZONTAL: 
				// x = position
				if (guideLineInTwips >= objectXInTwips && guideLineInTwips <= objectXerInTwips) {
					return true;
				} else {
					return false;
				}
			case VERTICAL:
				// y = position
				if (guideLineInTwips >= objectYInTwips && guideLineInTwips <= objectYerInTwips) {
					return true;
				} else {
					return false;
				}
			default:
				return false;
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object object) {
		// Equality depends only on the guideline data. hashCode uses the same data, so the two
		// must change together.
		if (object instanceof Guideline) {
			Guideline other = (Guideline)object;
			return other.getGuidelineData().equals(getGuidelineData());
		} else {
			return false;
		}
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		return mGuidelineData.hashCode();
	}
}
