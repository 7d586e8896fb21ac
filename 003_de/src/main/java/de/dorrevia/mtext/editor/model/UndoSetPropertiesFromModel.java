/*
 * Records the before and after state of a paragraph's "set from model" flags for a list of
 * property names, plus its model-aligned flag, so that one change can be replayed or reverted. The
 * constructor reads the old values from the live paragraph. Redo and undo both go through
 * setValues, which finds the paragraph again by its start offset.
 */
package de.dorrevia.mtext.editor.model;

public class UndoSetPropertiesFromModel extends AbstractUndoOperation {

	private final int mPosition;
	private final String[] mProperties;
	private final boolean[] mOldValues;
	private final boolean[] mNewValues;
	private final boolean mOldModelAligned;
	private final boolean mNewModelAligned;
	
	public UndoSetPropertiesFromModel(boolean inverse, Paragraph paragraph, String[] properties, boolean[] newValues, boolean newModelAligned) {
		super(inverse);
		// Only the offset is kept, not the paragraph reference, so each replay acts on whatever
		// part sits at that offset in the document passed in.
		mPosition = paragraph.getStartOffset();
		mProperties = properties;
		// The old values are read here, so the operation must be built before the new values are
		// applied. newValues is indexed in step with properties and needs at least as many
		// entries.
		mOldValues = new boolean[properties.length];
		for (int i=0; i<mOldValues.length; ++i) {
			mOldValues[i] = paragraph.isPropertySetFromModel(properties[i]);
		}
		mNewValues = newValues;
		mNewModelAligned = newModelAligned;
		mOldModelAligned = paragraph.isModelAligned();
	}

	@Override
	public void executeRedo(Document document) {
		setValues(document, mNewValues, mNewModelAligned);
	}

	private void setValues(Document document, boolean[] values, boolean modelAligned) {
		AbstractDocumentPart part = document.getPartAtPosition(mPosition);

		// If the part at the offset is not a Paragraph, undo and redo change nothing and report
		// nothing.
		if(part instanceof Paragraph) {
			Paragraph paragraph = (Paragraph) part;
			for (int i=0; i<mProperties.length; ++i) {
				// Null or empty names are skipped, but the model-aligned flag below is still
				// applied.
				if (mProperties[i]!=null && mProperties[i].length()>0) {
					paragraph.setPropertySetFromModel(mProperties[i], values[i]);
				}
			}
			paragraph.setModelAligned(modelAligned);
		}
	}

	@Override
	public void executeUndo(Document document) {
		setValues(document, mOldValues, mOldModelAligned);
	}

	@Override
	public int internalGetUndoGroup() {
		return 8;
	}
}
