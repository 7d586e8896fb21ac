/*
 * Keeps a form-field block that is bounded by one start atom and one end atom. The start atom also
 * holds the block's position, anchors and interactivity flag. childAdded records each new start or
 * end atom, drops any earlier one, and then calls sort. sort moves the end atom's source line
 * below the last line of every descendant atom and links top-of-snippet atoms to the start tag.
 * Setters call ensureCommands first so that missing markers get created, while the anchor and
 * interactivity getters return null instead. The view position and the auto-created flag are plain
 * state kept alongside.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.editor.model.Anchor;
import de.dorrevia.mtext.editor.model.UnitValue;
import de.dorrevia.mtext.util.source.ISourceCode;
import de.dorrevia.mtext.util.source.ISourceCodeLine;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.util.source.InsertionPoint;

import java.util.HashMap;

public class FormFieldContainerSyntax extends ComplexMTextSyntax {
	/**
	 * Ascending ranks -2, -1, 0 and 1 put the start marker before groups, groups before fields,
	 * and the end marker last.
	 */
	protected static final int FORM_START_SORT_ORDER = -2;
	protected static final int FORM_GROUP_SORT_ORDER = -1;
	protected static final int FORM_FIELD_SORT_ORDER = 0;
	protected static final int FORM_END_SORT_ORDER = 1;

	public FormFieldContainerSyntax(ISyntaxElement parent, ISourceCode sourceCode) {
		super(parent, sourceCode);
	}

	public FormFieldContainerSyntax(ISyntaxElement parent, ISourceSnippet snippet) {
		super(parent, snippet);
	}

	/**
	 * Parentless default with a start marker at zero centimetres and an end marker; each atom gets
	 * this container as parent and the container's snippet.
	 */
	public FormFieldContainerSyntax() {
		this((ISyntaxElement)null, (ISourceCode)null);

		// Some defaults
		new AtomFormFieldStartSyntax(this, getSnippet(), new UnitValue(0.0,UnitValue.CM), new UnitValue(0.0,UnitValue.CM), null, null, null, null, null, null, null, null, null, null, null, null, null);
		new AtomFormFieldEndSyntax(this, getSnippet());
	}

	/**
	 * Creates a start or end atom with this as parent only when its field is null; the fields
	 * themselves are assigned only in childAdded.
	 */
	private void ensureCommands() {
		if (mStartSyntax == null)
			new AtomFormFieldStartSyntax(this, null, new UnitValue(0.0,UnitValue.CM), new UnitValue(0.0,UnitValue.CM), null, null, null, null, null, null, null, null, null, null, null, null, null);
		if (mEndSyntax == null)
			new AtomFormFieldEndSyntax(this, null);
	}

	public void update(HashMap context) {
		ensureCommands();
		// The caller's context is not passed on; the superclass update gets a fresh empty map once
		// the markers exist.
		super.update(new HashMap());
	}

	protected void childAdded(ISyntaxElement command) {
		super.childAdded(command);
		if (command instanceof AtomFormFieldStartSyntax) {
			// Removing the previous start atom keeps at most one opening marker in the block; the
			// end marker is handled the same way below.
			if (mStartSyntax != null)
				remove(mStartSyntax, true);
			mStartSyntax = (AtomFormFieldStartSyntax)command;
			transferSnippet(command);
		} else if (command instanceof AtomFormFieldEndSyntax) {
			if (mEndSyntax != null)
				remove(mEndSyntax, true);
			mEndSyntax = (AtomFormFieldEndSyntax)command;
			transferSnippet(command);
		}

		// Runs after every added child, so a new atom at once triggers the end-line and
		// insertion-tag adjustments.
		sort();
	}

	public void sort() {
		super.sort();
		updateEndSourceLinePosition();
	}

	/**
	 * Make sure the marker suffix is on the latest line of all children and the prefix on the
	 * first line.
	 */
	private void updateEndSourceLinePosition() {
		if (mEndSyntax != null) {
			ISourceCodeLine endLine = mEndSyntax.getLine(false);
			ISourceCode sourceCode = getSourceCode();

			if (sourceCode != null && endLine != null) {
				// Find the latest line of all children and move this line to the end
				int lastChildPos = getLastChildPosition(sourceCode, this, -1, true);
				if (lastChildPos != -1) {
					ISourceCodeLine lastChildLine = sourceCode.get(lastChildPos);
					sourceCode.ensureLineOrder(lastChildLine, endLine);
				}
			}
		}

		if (mStartSyntax != null) {
			// Make sure any atom following the opening marker is linked to it
			for (int i = 0; i < getChildCount(); i++) {
				ISyntaxElement child = getChild(i);
				if (child == mStartSyntax || !(child instanceof AtomMTextSyntax))
					continue;

				AtomMTextSyntax atom = (AtomMTextSyntax)child;
				// An atom that would be inserted at the snippet top is placed after the start tag
				// instead, so it follows the opening marker in the source.
				if (InsertionPoint.SNIPPET_TOP.equals(atom.getInsertAt())) {
					atom.setInsertAt(InsertionPoint.AFTER_TAG);
					atom.setInsertionTag(mStartSyntax.getTag());
				}
			}
		}
	}

	/**
	 * Find the last/first source code line of all children/grandchildren.
	 */
	private int getLastChildPosition(ISourceCode sourceCode, ISyntaxElement parent, int lastIndex, boolean findLast) {
		if (parent == null)
			return lastIndex;

		int index = lastIndex;
		for (int i = 0; i < parent.getChildCount(); i++) {
			ISyntaxElement child = parent.getChild(i);
			if (child instanceof AtomMTextSyntax) {
				ISourceCodeLine line = ((AtomMTextSyntax)child).getLine(false);
				if (line != null) {
					int idx = sourceCode.indexOf(line);
					if ((idx > index) == findLast)
						index = idx;
				}
			}
			else {
				// A child that is not an atom is searched recursively, with the best index so far
				// as its starting value.
				int pos = getLastChildPosition(sourceCode, child, index, findLast);
				if ((pos > index) == findLast)
					index = pos;
			}
		}

		// The result is returned only when it beats the value passed in; otherwise the caller's
		// index comes back unchanged.
		if ((index > lastIndex) == findLast)
			return index;
		return lastIndex;
	}

	protected void childRemoved(ISyntaxElement command) {
		super.childRemoved(command);

		// Clearing the field lets ensureCommands create a new marker on the next setter call.
		if (command == mStartSyntax)
			mStartSyntax = null;
		else if (command == mEndSyntax)
			mEndSyntax = null;
	}

	public Point getPosition() {
		ensureCommands();
		// Coordinates are read in internal units from the start atom, which is created first if it
		// is absent.
		return new Point(mStartSyntax.getX().getValue(UnitValue.INTERNAL),mStartSyntax.getY().getValue(UnitValue.INTERNAL));
	}

	public void setPosition(int x, int y) {
		ensureCommands();
		mStartSyntax.setX(new UnitValue(x,UnitValue.INTERNAL));
		mStartSyntax.setY(new UnitValue(y,UnitValue.INTERNAL));
	}

	public Integer getStartLineNumber() {
		// Both pass the field as it is, which is null when no such marker is held.
		return getAtomLineNumber(mStartSyntax);
	}

	public Integer getEndLineNumber() {
		return getAtomLineNumber(mEndSyntax);
	}

	public void setPosition(Point newPosition) {
		setPosition(newPosition.getX(), newPosition.getY());
	}

	public AtomFormFieldStartSyntax getStartSyntax() {
		return mStartSyntax;
	}

	public AtomFormFieldEndSyntax getEndSyntax() {
		return mEndSyntax;
	}

	public Anchor.Vertical getAnchorY() {
		// Unlike the setters, these getters never create a start atom; they answer null.
		return mStartSyntax != null ? mStartSyntax.getAnchorY() : null;
	}

	public Anchor.Horizontal getAnchorX() {
		return mStartSyntax != null ? mStartSyntax.getAnchorX() : null;
	}

	public void setAnchorY(Anchor.Vertical anchor) {
		ensureCommands();
		mStartSyntax.setAnchorY(anchor);
	}

	public void setAnchorX(Anchor.Horizontal anchor) {
		ensureCommands();
		mStartSyntax.setAnchorX(anchor);
	}

	public Boolean isInteractiveInOutputFormat() {
		return mStartSyntax != null ? mStartSyntax.getInteractiveInOutputFormat() : null;
	}
	
	public void setInteractiveInOutputFormat(Boolean value) {
		ensureCommands();
		mStartSyntax.setInteractiveInOutputFormat(value);
	}

	/**
	 * Return the position used for screen display.
	 */
	public Point getViewPosition() {
	    // Held only in this object, separate from the X and Y stored on the start atom.
	    return mViewPosition;
	}
	
	public void setViewPosition(Point value) {
	    mViewPosition = value;
	}
	
	public void setAutoCreated(boolean autoCreated) {
		mAutoCreated = autoCreated;
	}
	
	public boolean isAutoCreated() {
		return mAutoCreated;
	}
	
	private AtomFormFieldStartSyntax mStartSyntax;
	private AtomFormFieldEndSyntax mEndSyntax;
	private Point mViewPosition;
	private boolean mAutoCreated;
}
