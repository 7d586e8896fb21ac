/*
 * A leaf document part that sits directly inside an AbstractDocumentSection and has no children.
 * Child lookups return -1 or the part itself, and the default-child and border setters do nothing.
 * Its one editing operation is inserting an image at its own start offset, which it hands to the
 * parent section. Its document offset is simply its start offset.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.editor.device.ImageData;

public abstract class AbstractSectionContent extends AbstractDocumentPart implements SetableParentedElement {
	private AbstractDocumentSection mParent;

	AbstractSectionContent(Document document, AbstractDocumentSection parent) {
		super(document);
		mParent = parent;
	}

	@Override
	public int getDocumentOffset() {
		return getStartOffset();
	}

	public AbstractDocumentSection getDocumentSection() {
		return mParent;
	}
	
	@Override
	public AbstractDocumentPart getParent() {
		return mParent;
	}

	/**
	 * Setting the same parent again does nothing. The offset is reset only when moving away from
	 * an existing parent. A parent that is not an AbstractDocumentSection makes the cast throw
	 * ClassCastException.
	 */
	@Override
	public void setParent(AbstractDocumentPart parent) {
		if (parent == mParent) {
			return;
		}
		if (mParent != null) {
			resetOffset();
		}
		mParent = (AbstractDocumentSection) parent;
	}
	
	@Override
	void createDefaultChild(FontData font) {
	}

	@Override
	public boolean isProtectionStart() {
		return false;
	}

	@Override
	public boolean isProtectionEnd() {
		return false;
	}

	@Override
	int getChildIndex(AbstractDocumentPart part) {
		return -1;
	}
	
	@Override
	TableCellBorders getCellBorders(int position) {
		return null;
	}

	@Override
	void setCellBorders(int from, int to, TableCellBorders borders, boolean undoable) {	
	}

	@Override
	AbstractDocumentPart getPartAtPosition(int position) {
		return this;
	}

	@Override
	public boolean isVisible() {
		return true;
	}

	@Override
	AbstractDocumentPart.InsertImageResult insertImage(int position, ImageData imageData, int lineHeight, int lineDescent, int[] inserted,
													   ImagePropertyMap properties, boolean isInModel, 
													   boolean barcodeDefinition ) {
		// Only the part's own start offset is accepted. The image is added to the parent at this
		// part's child offset, so it lands just before this part. inserted[0] is set to 1 for the
		// caller, and the events fire only after the image properties are applied. Any other
		// position throws DocumentOperationException.
		if (position == getStartOffset()) {
			inserted[0] = 1;
			AbstractDocumentSection parent = getDocumentSection();
			int offset = parent.getChildOffset(this);
			Image image = parent.internalAddImage(offset, imageData, lineHeight, lineDescent, barcodeDefinition);
			image.setImageProperties(properties, false );
			fireElementsInserted(position, inserted[0]);
			firePartChanged();
			return new AbstractDocumentPart.InsertImageResult(image);
		}
		throw new DocumentOperationException(this, "Not possible to insert image into " + getClass().getName());
	}

}
