package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.tonic.dom.Container;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.TonicDOMUtils;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.part.ContainerPart;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFinder;
import de.dorrevia.mtext.tonic.view.ImageView;

public class TemporaryElementHandler implements CaretListener {

	private Controller mController;

	private Span mTempSpan;

	private Element mElemWithTempChildern;

	/**
	 * Create a new <code> TemporaryElementHandler </code> for the given controller. The temporary elements are
	 * created by <code>handleEmptyInsertionPartSection</code>.
	 * 
	 * @param ctrl the application wide controller
	 */
	public TemporaryElementHandler(final Controller ctrl) {
		super();
		mController = ctrl;
	}

	public Span handleEmptyInsertionPartSection(Element elemWithTempChildern) {

		// Inserts the temporary span into the element, the span is removed later when the caret leaves it
		Span curTempSpan = TonicDOMUtils.fillWithTempElements(elemWithTempChildern);

		// makes a simple path to the element without any ( implicit by tree structure) checks
		TreePosition treePos = new TreePosition(curTempSpan);
		mController.reformatDocument(false, null);

		// resolves the span again after reformatting, may be null
		curTempSpan = (Span) treePos.resolve(elemWithTempChildern);
		if (curTempSpan != null) {
			mTempSpan = curTempSpan;
			mElemWithTempChildern = elemWithTempChildern;
			mController.addCaretListener(this);
		}

		return curTempSpan;
	}

	/**
	 * Create a new <code> TemporaryElementHandler </code> for an existing temporary <code> Span </code>. For a
	 * documentation of the behaviour see {@link #caretPositionChanged}
	 * 
	 * @param ctrl the application wide controller
	 * @param tempSpan a temporary <code> Span </code>
	 */
	public TemporaryElementHandler(Controller ctrl, final Span tempSpan) {
		mController = ctrl;

		// a temporary parent belongs to a container, otherwise the span lives in a part
		AbstractElement elem = (AbstractElement) tempSpan.getParent();
		if (elem.isTemporary()) {
			mElemWithTempChildern = ElementFinder.getParentContainerElement(tempSpan);
		} else {
			mElemWithTempChildern = ElementFinder.getParentPart(tempSpan);
		}
		mTempSpan = tempSpan;
	}

	/**
	 * If an image is selected the temporary span is removed too.
	 */
	@Override
	public void imageSelected(ImageView selected, boolean asRepeatedView) {
		checkRemoveTempElem(mTempSpan);
	}

	/**
	 * If the cursor is moved away from the temporary span, the span is removed. If the cursor stays on the span but
	 * the span is no longer attached or temporary, the listener is removed.
	 */
	@Override
	public void caretPositionChanged(CaretPosition oldPosition, boolean botCursor) {
		// gets the element under the cursor
		TreePosition curPos = mController.getCaretPosition();
		Element curPositionElem = curPos.resolve(mController.getDocument());
		if (curPositionElem != null && curPositionElem.equals(mTempSpan)) {
			// The caret stays on a span that is no longer temporary or attached, so only the
			// listener is dropped.
			if (!mTempSpan.isAttached() || !mTempSpan.isTemporary()) { // temp span was removed itself, the listener is
				// no longer needed
				mController.removeCaretListener(this);
			}
		} else {
			checkRemoveTempElem(mTempSpan);
		}
	}

	/**
	 * Removes the temporary span, if it is still attached and temporary.
	 */
	private void checkRemoveTempElem(Element oldPositionElem) {
		// The listener is removed first, so removal is attempted at most once per handler.
		mController.removeCaretListener(this);

		// is the span still existing
		if (mTempSpan.isAttached() && mTempSpan.isTemporary()) {
			if (mElemWithTempChildern instanceof ContainerPart
					|| mElemWithTempChildern instanceof Container) { // container case
				((AbstractElement) mElemWithTempChildern).removeTemporaryChild(oldPositionElem.getParent());// removes
				// the parent of the temporary span
			} else { // part case
				((AbstractElement) mElemWithTempChildern).removeTemporaryChild(oldPositionElem);// removes the
				// temporary span

			}
			mController.reformatDocument(false, null);

			mController.showCaret(true);
		}
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		Span elemToFind;
		// Handlers for the same span are equal, so listener lookups by equality match them. With
		// no span on either side, identity applies.
		if (obj instanceof TemporaryElementHandler
				&& (elemToFind = ((TemporaryElementHandler) obj).mTempSpan) != null
				&& mTempSpan != null) {
			return mTempSpan.equals(elemToFind);
		}
		return super.equals(obj);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		// Consistent with equals: same span, same hash.
		return mTempSpan == null ? super.hashCode() : mTempSpan.hashCode();
	}
}
