/*
 * Exposes one ellipse atom, on top of the optional line and fill attributes handled by the
 * superclass, and passes bounds, start angle, arc angle and id through to it. The constructor
 * records the given atom directly, and childRemoved clears the reference only when that exact atom
 * is removed.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.device.Rectangle;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.source.ISourceCode;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * Syntax element for ellipse definitions.
 */
public class GrfEllipseSyntax extends GrfFilledShapeSyntax implements IIdentifiableSyntax {

	/**
	 * Target of every geometry and id call; getBounds and the angle methods need it to be
	 * non-null.
	 */
	private AtomGrfEllSyntax mEllipse;

	public GrfEllipseSyntax() {
		this(null, null, null, null, new AtomGrfEllSyntax(null, null, new Rectangle(0, 0, 0, 0), 
				0, 0, null));
	}
	
	public GrfEllipseSyntax(ISyntaxElement parent, ISourceCode sourceCode,  
			GrfLineAttributes optionalLineStyle, GrfFillAttributes optionalFill, AtomGrfEllSyntax ellipse) {
		super(parent, sourceCode, optionalLineStyle, optionalFill);
		transferSnippet(ellipse);
		mEllipse = ellipse;
	}

	protected void childRemoved(ISyntaxElement command) {
		super.childRemoved(command);
		// Identity comparison, so removing any other child leaves mEllipse in place.
		if (command == mEllipse) {
			mEllipse = null;
		}
	}

	public void childAdded(ISyntaxElement command) {
		super.childAdded(command);
		if (mEllipse != null) {
			remove(mEllipse, true);
		}
		if (command instanceof AtomGrfEllSyntax) {
			mEllipse = (AtomGrfEllSyntax) command;
			transferSnippet(command);
		}
	}

	public Rectangle getBounds() {
		return mEllipse.getBounds();
	}

	public void setBounds(Rectangle bounds) {
		mEllipse.setBounds(bounds);
	}

	public int getStartAngle() {
		return mEllipse.getStartAngle();
	}

	public void setStartAngle(int value) {
		mEllipse.setStartAngle(value);
	}

	public int getArcAngle() {
		return mEllipse.getArcAngle();
	}

	public void setArcAngle(int value) {
		mEllipse.setArcAngle(value);
	}

	/**
	 * Reads or, when empty and forceGenerate is set, generates and stores the id on the ellipse
	 * atom; null without one.
	 */
	public String getId(boolean forceGenerate) {
		String id = null;
		if (mEllipse != null) {
			id = mEllipse.getId();
			if (StringUtilities.isEmpty(id) && forceGenerate) {
				id = SyntaxElementIdGenerator.generateId(this);
				mEllipse.setId(id);
			}
		}
		return id;
	}

	public void setId(String id) {
		if (mEllipse != null) {
			mEllipse.setId(id);
		}
	}

	public String getGeneratedIdBase() {
		return "ellipse";
	}
}
