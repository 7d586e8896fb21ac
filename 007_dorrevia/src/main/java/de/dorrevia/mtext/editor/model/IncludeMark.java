package de.dorrevia.mtext.editor.model;

/**
 * Representation of the beginning or end of an include; a special variant of a protection mark.
 * 
 * 
 */
public abstract class IncludeMark extends ProtectionMark {

	IncludeMark(AbstractDocumentPart parent, FontData font) {
		super(parent, font);
	}

	public ElementType getType() {
		return ElementType.INCLUDE_MARK;
	}

	public boolean isVisible() {
		// A mark with no parent is never visible.
		if (mParent == null) {
			return false;
		}
		Document document = mParent.getDocument();
		VisibilityFilter filter = document.getVisibilityFilter();
		// Visibility is decided per element type by the document's filter, so all include marks
		// are shown or hidden together.
		return !filter.isHidden(getType());
	}

	/**
	 * Keeps the document's set of include marks in step with the content. The mark must still have
	 * a parent when this runs.
	 */
	void beforeRemoval() {
		getParent().getDocument().removeIncludeMark(this);
	}

	void afterInsert() {
		// Registers the mark once it has a parent. Inserting without this call leaves the document
		// unaware of the include.
		getParent().getDocument().addIncludeMark(this);
	}

}
