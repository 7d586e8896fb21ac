package de.dorrevia.mtext.editor.model;

import java.util.HashSet;
import java.util.Set;

/**
 * Start element of a protection area within the document.
 *
 */
public class ProtectionMarkStart extends ProtectionMark {

	/**
	 * Kept as a set, so duplicates collapse, and the order in toMTextString follows set iteration,
	 * not the order passed in.
	 */
	private final Set<AllowedOperation> mAllowedOperation = new HashSet<AllowedOperation>();

	/**
	 * Construct a protection mark start element.
	 * @param parent parent document part element
	 * @param font reference font data
	 */
	public ProtectionMarkStart(final AbstractDocumentPart parent, final FontData font) {
		super(parent, font);
	}

	@Override
	public ElementType getType() {
		return ElementType.PROTECTION_MARK;
	}

	@Override
	public UndoRedoOperation newUndoDeleteOperation(int elementIndex) {
		// protection area start was deleted, insert a protection start element at the deletion position
		// to restore the protection start
		return new UndoInsertProtectionMark(true, elementIndex, getFont(), ProtectionMarkType.PROTECTION_START, mAllowedOperation
				.toArray(new AllowedOperation[mAllowedOperation.size()]));
	}

	@Override
	public boolean isProtectionStart() {
		return true;
	}

	@Override
	public boolean isProtectionEnd() {
		return false;
	}

	@Override
	public String toString() {
		return "\r\n" + getTag("pstart");
	}


	/**
	 * Before start of protection area is deleted, remove it from the list of protection marks stored within the document,
	 * so that no associated end of protection can find it later.
	 */
	@Override
	void beforeRemoval() {
		// Must mirror afterInsert, so the document's list of protection marks only holds inserted
		// starts.
		getParent().getDocument().removeProtectionMark(this);
	}

	@Override
	void afterInsert() {
		getParent().getDocument().addProtectionMark(this);
	}

	@Override
	public String toMTextString() {
		StringBuilder result = new StringBuilder();
		result.append(MTextCommand.PRO.getValue());
		result.append(" ON");
		// The allow clause is written only when at least one operation is set, for example " ON
		// allow=A,B" after the command value.
		if (!mAllowedOperation.isEmpty()) {
			result.append(" allow=");
			boolean first = true;
			for (AllowedOperation op : mAllowedOperation) {
				if (!first) {
					result.append(",");
				}
				result.append(op.toString());
				first = false;
			}
		}
		return result.toString();
	}

	public void setAllowedOperation(AllowedOperation[] allowedOperation) {
		// Replaces rather than merges; null leaves no allowed operations.
		mAllowedOperation.clear();
		if (allowedOperation != null) {
			for (AllowedOperation op : allowedOperation) {
				mAllowedOperation.add(op);
			}
		}
	}

	/**
	 * @param op
	 * @return true if operation is listed as allowed operation for the protection area started with this
	 *         protection mark, false otherwise.
	 */
	public boolean isAllowed(AllowedOperation op) {
		return mAllowedOperation.contains(op);
	}

}
