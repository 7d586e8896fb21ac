package de.dorrevia.mtext.tonic.editor.controller;
import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.dom.AbstractImage;
import de.dorrevia.mtext.tonic.dom.Data;
import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.part.PartOperation;
import de.dorrevia.mtext.tonic.dom.part.UserRolesContext;
import de.dorrevia.mtext.tonic.dom.style.Constants;
import de.dorrevia.mtext.tonic.dom.style.SpanStyle;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFinder;
import de.dorrevia.mtext.tonic.editor.controller.event.ControllerEventListener;
import de.dorrevia.mtext.tonic.editor.spellcheck.SpellCheckManager;
import de.dorrevia.mtext.tonic.format.partial.ReformatManager;
import de.dorrevia.mtext.tonic.module.HandlerRegistration;
import de.dorrevia.mtext.tonic.module.ModuleController;
import de.dorrevia.mtext.tonic.serialize.context.ContextExceptionCollector;
import de.dorrevia.mtext.tonic.serialize.context.ContextExceptionHandler;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.utils.shared.VisitorTarget;
import de.dorrevia.mtext.tonic.view.CellView;
import de.dorrevia.mtext.tonic.view.ContentView;
import de.dorrevia.mtext.tonic.view.DocumentView;
import de.dorrevia.mtext.tonic.view.ImageView;
import de.dorrevia.mtext.tonic.view.InlineObjectView;
import de.dorrevia.mtext.tonic.view.LineView;
import de.dorrevia.mtext.tonic.view.ParView;
import de.dorrevia.mtext.tonic.view.ParentedView;
import de.dorrevia.mtext.tonic.view.RowView;
import de.dorrevia.mtext.tonic.view.SpanDataView;
import de.dorrevia.mtext.tonic.view.TableView;
import de.dorrevia.mtext.tonic.view.ViewPropertiesHandler;
import de.dorrevia.mtext.tonic.view.ViewTreePosition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Controller implements ModuleController<ControllerEventListener>, PartInstanceProvider,
		RuntimeErrorHandler, UndoManager.UndoAffectedRefResourcesProvider {
	private String[] mUserRoles = UserRolesContext.EMPTY;
	protected Document mDocument;
	private DocumentView mDocumentView;
	private final List<ControllerEventListener> mControllerListeners = new ArrayList<ControllerEventListener>();
	private final List<CaretListener> mCaretListeners = new ArrayList<CaretListener>();
	private final List<ImageSelectionListener> mImageSelectionListeners = new ArrayList<ImageSelectionListener>();
	private final List<OperationListener> mOperationListeners = new ArrayList<OperationListener>();
	private final List<PartChangeListener> mPartChangeListeners = new ArrayList<PartChangeListener>();
	/**
	 * Runs in the field initializer, during construction and before any subclass fields are set.
	 * An override of createFormatterEventListener must not rely on subclass state.
	 */
	protected final ControllerFormatterListener mFormatterListener = createFormatterEventListener();
	private SpellCheckManager mSpellCheckManager;
	private final Set<SpecialCharacter> mSpecialCharacters = new HashSet<SpecialCharacter>();
	private final Caret mCaret = new Caret();
	protected final TextSelectionHandler mTextSelectionHandler = new TextSelectionHandler(this);
	private ReformatManager.ReformatType mLastReformatType;

	/**
	 * Two different paragraph views still count as one paragraph when they share the part instance
	 * and have equal element info, as when one paragraph is laid out in several views. Two null
	 * parents also count as the same.
	 */
	private boolean isInSamePar(ContentView original, ContentView nextView) {
		ParView par1 = (ParView) ViewFinder.getParentView(original, ParView.class);
		ParView par2 = (ParView) ViewFinder.getParentView(nextView, ParView.class);
		if (par1 == par2) {
			return true;
		}

		AbstractPartInstance part1 = getPartInstance(par1);
		AbstractPartInstance part2 = getPartInstance(par2);
		if (part1 != part2) {
			return false;
		}

		ElementInfo info1 = getElementInfo(par1);
		ElementInfo info2 = getElementInfo(par2);
		return info1.equals(info2);
	}

	/**
	 * The forced break is checked on the opposite side for RTL views. Moving down also stops
	 * before a following view that is empty and holds only a forced break.
	 */
	private boolean isForcedLineBreak(ContentView original, ContentView nextView, boolean down) {
		if (down) {
			if (original.isForcedLineBreak() && !original.isRtl()) {
				return true;
			}
			ContentView realNextView = ViewFinder.findNextView(original.getParent(), original, true);
			return realNextView != null && realNextView.isForcedLineBreak() && realNextView.isEmpty();
		}
		if (original.isRtl() && original.isForcedLineBreak()) {
			return true;
		}
		return nextView.isForcedLineBreak() && !nextView.isRtl();
	}

	/**
	 * Editable data gets a MIN_VALUE or MAX_VALUE offset depending on direction, empty
	 * non-editable data is stepped over, and other data yields null.
	 */
	private ViewTreePosition checkDataViewPosition(ContentView original, SpanDataView next, boolean right, boolean down) {
		if (right) {
			return new ViewTreePosition(original, original.length(true));
		}
		if (canBeEdited(next, 0)) {
			return new ViewTreePosition(next, down ? Integer.MIN_VALUE : Integer.MAX_VALUE);
		}
		if (next.isEmpty()) {
			return getNextTextPosition(new ViewTreePosition(next, 0), down);
		}
		return null;
	}

	public boolean canBeEdited(SpanDataView view, int offset) {
		return getEditDataParameter(view, offset) != null;
	}

	/**
	 * Returns null, so no inline editing, unless this is an end-user editor, no text is selected,
	 * the part allows INPUT for the current roles, and the data is editable and not a resolve
	 * expression. Null means the data view is treated as plain text.
	 */
	public EditDataParameter getEditDataParameter(SpanDataView dataView, int offset) {
		if (!isEndUserEditor() || mTextSelectionHandler.isSelected()) {
			return null;
		}

		ElementInfo info = getElementInfo(dataView);
		if (info == null) {
			return null;
		}
		Span span = (Span) info.getElement();
		Part part = ElementFinder.getParentPart(span);
		if (!part.isAllowed(mUserRoles, PartOperation.INPUT)) {
			return null;
		}

		AbstractPartInstance partInstance = info.getCurrentInstance();
		Data data = dataView.getData();
		if (data == null || !data.isEditable() || data.isResolve()) {
			return null;
		}
		String formatString = data.getExpression();

		Span expParent = data.getSpanItemParent().getSpan();

		String parentID = AbstractElement.generateScriptID(expParent);

		// Errors raised while resolving the reference go to this collector instead of the outer
		// handler. The pop in finally keeps the registry balanced on the early return and when
		// resolution throws.
		ContextExceptionCollector collector = new ContextExceptionCollector();
		ContextRegistry.getInstance().push(ContextExceptionHandler.class, collector);
		try {
			DataNode node = partInstance.getDataContainer().resolveDataNodeReference(formatString, expParent, parentID);
			if (node != null) {
				return new EditDataParameter(dataView, node, offset, ((SpanStyle) span.getStyle()).getLanguage());
			}
		} finally {
			ContextRegistry.getInstance().pop(ContextExceptionHandler.class);
		}
		return null;
	}

	protected ViewTreePosition getNextWordPosition(ViewTreePosition position, boolean down) {
		ViewTextSelection selection = getNextWord(position, down);
		if (selection != null) {
			ParentedView originalView = position.resolve(mDocumentView);
			ParentedView nextView = selection.getStartPosition().resolve(mDocumentView);
			ParView originalParView = (ParView) ViewFinder.getParentView(originalView, ParView.class);
			ParView nextParView = (ParView) ViewFinder.getParentView(nextView, ParView.class);

			boolean checkLineView = false;
			// Line ends are checked only when the next word lies in a paragraph of a different
			// element, not in another view of the same one.
			if (originalParView != nextParView) {
				if (mFormatterListener.getElementInfo(originalParView).getElement()
						!= mFormatterListener.getElementInfo(nextParView).getElement()) {
					checkLineView = true;
				}
			}
			if (checkLineView) {
				if (down) {
					LineView originalLineView = ViewFinder.getParentLineView(originalView);
					LineView nextLineView = ViewFinder.getParentLineView(nextView);

					ViewTreePosition commonParent = ViewTreePosition.getClosestCommonParent(position,
							selection.getStartPosition());
					LineView commonParentLine = ViewFinder.getParentLineView(commonParent.resolve(mDocumentView));

					// When moving down into another element, the caret first stops at the end of
					// the current line, unless it is already there.
					if (commonParentLine == null || nextLineView == ViewFinder.getParentLineView(originalLineView.getParent())) {
						ContentView lineEnd = getLineEnd(originalLineView);
						if (!ViewFinder.isEqualTextPosition(
								new ViewTreePosition(lineEnd, lineEnd.length(true)), position, mDocumentView)) {
							return new ViewTreePosition(lineEnd, lineEnd.length(true));
						}
					}
					return selection.getStartPosition();
				}
				return selection.getEndPosition();
			}
			return selection.getStartPosition();
		}
		else if (down) {
			WordFinder finder = new WordFinder();
			ViewTextSelection originalWord = finder.getWordAt(position,
					Collections.singletonList((ParView) ViewFinder.getParentView(position.resolve(mDocumentView), ParView.class)));
			if (originalWord == null || position.equals(originalWord.getEndPosition())) {
				return null;
			}
			return originalWord.getEndPosition();
		}
		return null;
	}

	ViewTextSelection getNextWord(ViewTreePosition position, boolean down) {
		ParentedView contentView = position.resolveContentView(mDocumentView);
		if (contentView == null) {
			return null;
		}
		// An inline object has only two positions, 0 before it and 1 after it. Moving across it
		// flips the offset and the object counts as one word.
		if (contentView instanceof InlineObjectView && (down && position.getOffset() == 0 || !down && position.getOffset() == 1)) {
			// all non-editable content (like images) are handled as words
			ViewTreePosition newPosition = new ViewTreePosition(position.getPositions(), down ? 1 : 0);
			return new ViewTextSelection(newPosition, newPosition, true);
		}
		ContentView view = (ContentView) contentView;

		ParView originalParView = (ParView) ViewFinder.getParentView(view, ParView.class);
		// Repeated content is searched only within its own paragraph view. Otherwise every view of
		// the same element in the same part instance is searched, so a word split across views is
		// found as one.
		List<ParView> parViews = ViewFinder.isRepeatedContent(originalParView)
				? Collections.<ParView>singletonList(originalParView)
				:
				(List<ParView>) getElementViews(getElementInfo(originalParView).getElement(),
						getPartInstance(originalParView));
		WordFinder finder = new WordFinder();
		ViewTextSelection nextWord = finder.getWordAt(position, parViews);

		// position could be in-between words or after last word
		if (nextWord == null) {
			if (view.maintainsFocus()) {
				if (down) {
					if (position.getOffset() == 0) {
						ViewTreePosition newPosition = new ViewTreePosition(position.getPositions(), Integer.MIN_VALUE);
						return new ViewTextSelection(newPosition, newPosition, true);
					}
				}
				else if (position.getOffset() == 1) {
					ViewTreePosition newPosition = new ViewTreePosition(position.getPositions(), Integer.MAX_VALUE);
					return new ViewTextSelection(newPosition, newPosition, true);
				}
				nextWord = new ViewTextSelection(position, position, true);
			}
			else {
				nextWord = new ViewTextSelection(position, position, down);
			}
		}
		Character lastFoundChar;
		ViewTreePosition lastFound = down ? nextWord.getEndPosition() : nextWord.getStartPosition();
		lastFoundChar = getCharAt(lastFound);
		// Start and end are compared by reference here, not with isEqualTextPosition.
		if (lastFoundChar == null && nextWord.getStartPosition() != nextWord.getEndPosition()) {
			// end of document
			return null;
		}
		// Moving backwards from inside a word, or from its end, returns that word's start first;
		// only a second step reaches the previous word.
		if (!down && !ViewFinder.isEqualTextPosition(position, lastFound, mDocumentView) && lastFoundChar != null &&
				!Utils.isWhitespace(lastFoundChar)) {
			return nextWord;
		}

		// if we are not in a word continue with this word
		ViewTreePosition originalWordStart = nextWord.getStartPosition();

		if (down) {
			if (!canBeFocused(view)) {
				// For a view the caret cannot rest in, the search restarts one character earlier,
				// so the loop's first step is measured from inside the word.
				lastFound = new ViewTreePosition(lastFound.getPositions(), lastFound.getOffset() - 1);
			}
		}
		do {
			// start at previous end position
			lastFound = getNextTextPosition(lastFound, down);
			if (lastFound == null) {
				return null;
			}
			// An offset of MIN_VALUE or MAX_VALUE is not a character index. It is turned into 0 or
			// the view length before comparing with the start position.
			if (lastFound.getOffset() == Integer.MIN_VALUE || lastFound.getOffset() == Integer.MAX_VALUE) {
				// next word ends in the next span
				ViewTreePosition spanPosition = new ViewTreePosition(lastFound.getPositions(), down ? 0 : ((ContentView) lastFound.resolve(mDocumentView)).length(true));
				// if we find no word and are still in the same word, return the next/previous view
				return ViewFinder.isEqualTextPosition(position, spanPosition, mDocumentView)
						? new ViewTextSelection(lastFound, lastFound, true)
						: new ViewTextSelection(spanPosition, spanPosition, true);
			}
			ViewTreePosition enabledPosition = skipDisabledInput(lastFound, down);
			CaretPosition lastFoundCaretPosition = calculateCaretPosition(enabledPosition);

			view = lastFoundCaretPosition.getContentView();
			if (view instanceof InlineObjectView) {
				lastFound = new ViewTreePosition(lastFound.getPositions(), down ? 0 : 1);
				if (ViewFinder.isEqualTextPosition(position, lastFound, mDocumentView)) {
					lastFound = new ViewTreePosition(lastFound.getPositions(), down ? 1 : 0);
					return new ViewTextSelection(lastFound, lastFound, true);
				}
				return new ViewTextSelection(lastFound, lastFound, true);
			}
			originalParView = (ParView) ViewFinder.getParentView(view, ParView.class);
			parViews = ViewPropertiesHandler.isRepeatedContainer(ViewFinder.getTopLevelContainerView(originalParView))
					? Collections.<ParView>singletonList(originalParView)
					: (List<ParView>) getElementViews(
					getElementInfo(originalParView).getElement(), getPartInstance(originalParView));

			nextWord = finder.getWordAt(lastFound, parViews);
			if (nextWord != null) {
				lastFoundChar = getCharAt(nextWord.getStartPosition());
			}
		} while (nextWord == null ||
				(lastFoundChar != null && Utils.isWhitespace(lastFoundChar) ||
						ViewFinder.isEqualTextPosition(originalWordStart, nextWord.getStartPosition(), mDocumentView)));
		return nextWord;
	}

	private boolean canBeFocused(ContentView view) {
		return view.maintainsFocus() || view instanceof SpanDataView && canBeEdited((SpanDataView) view, 0) ||
				view instanceof InlineObjectView;
	}

	/**
	 * Returns null at the end of the document. Returns '\0', never null, for an empty view, so
	 * callers do not mistake it for the end.
	 */
	private Character getCharAt(ViewTreePosition position) {
		ContentView contentView = position.resolveContentView(mDocumentView);
		if (contentView == null) {
			return null;
		}
		String value = contentView.getValue(true);
		int offset = position.getNormalizedOffset();
		ParView parView = ViewFinder.getParentView(contentView, ParView.class);
		// An offset equal to the value length points past the view. Reading continues at offset 0
		// of the following views until a character is available.
		while (value.length() == offset) {
			contentView = ViewFinder.findNextView(contentView, true);
			if (contentView == null) {
				return null;
			}
			value = contentView.getValue(true);
			offset = 0;
			if (value.isEmpty() && !parView.equals(ViewFinder.getParentView(contentView, ParView.class))) {
				// an empty view in another paragraph ends the search
				if (ViewFinder.findNextView(contentView, true) == null) {
					return null;
				}
				break;
			}
		}
		if (Utils.isEmpty(value)) {
			return 0;
		}
		return value.charAt(offset);
	}

	/**
	 * The first step moves to the start or end of the whole paragraph, across all its views. Only
	 * a caret already there moves on to the next paragraph. Images are returned as positions of
	 * their own view.
	 */
	ViewTreePosition getNextParagraphPosition(ViewTreePosition position, boolean down, boolean vertical) {
		ContentView caretView = position.resolveContentView(mDocumentView);
		ContentView currentMainEntry = null;
		int caretOffset = 0;
		ParentedView view = caretView;
		if (view == null) {
			ParentedView viewTreePosition = position.resolve(mDocumentView);
			if (viewTreePosition instanceof ImageView) {
				view = viewTreePosition;
			}
			else {
				return null;
			}
		}
		else {
			// select first past last ParView, no matter what transformations are active
			ParView parView = (ParView) ViewFinder.getParentView(caretView, ParView.class);
			List<ParView> parViews = ViewPropertiesHandler.isRepeatedContainer(ViewFinder.getTopLevelContainerView(parView))
					? Collections.<ParView>singletonList(parView)
					: (List<ParView>) getElementViews(
					getElementInfo(parView).getElement(), getPartInstance(parView));
			ParView last = down ? parViews.get(parViews.size() - 1) : parViews.get(0);

			view = last;
			ContentView nextParContentView = down ? (ContentView) ViewFinder.findLastView(last, ContentView.class, VisitorTarget.BOTH, false)
					: (ContentView) ViewFinder.findFirstView(last, ContentView.class, VisitorTarget.BOTH, false);
			currentMainEntry = ViewFinder.skipFormatterBasedContent(nextParContentView);
			caretOffset = down ? currentMainEntry.length(true) : 0;
		}
		ContentView newView;
		int newOffset;
		if (caretView == null || (caretView == currentMainEntry && caretView.maintainsFocus()) ||
				ViewFinder.isEqualTextPosition(position, new ViewTreePosition(currentMainEntry, caretOffset), mDocumentView)) {
			// if at end of last ParView, select start of next ParView
			ContentView nextParContentView;
			ParentedView next = ViewFinder.findNextParNavigationView(view, down, vertical);
			if (next == null) {
				return null;
			}
			if (next instanceof ImageView) {
				return new ViewTreePosition(next);
			}
			ParentedView nextPar;
			if (down) {
				nextPar = next;
			}
			else {
				// Moving up lands on the first view of the previous paragraph's element, so the
				// caret ends at the start of the whole paragraph.
				List<? extends ParentedView> nextParViews = getElementViews(getElementInfo(next).getElement(), getPartInstance(next));
				nextPar = nextParViews.get(0);
			}
			nextParContentView = down ? (ContentView) ViewFinder.findLastView(nextPar, ContentView.class)
					: (ContentView) ViewFinder.findFirstView(nextPar, ContentView.class);
			// select first real entry inside transformator ParView
			newView = ViewFinder.skipFormatterBasedContent(nextParContentView);
			newOffset = down ? newView.length(true) : 0;
		}
		else {
			// select last position in ParView
			newView = currentMainEntry;
			newOffset = caretOffset;
		}
		return newView == null ? null : new ViewTreePosition(newView, newOffset);
	}

	ViewTreePosition getNextCellPosition(ViewTreePosition position, boolean forward) {
		return getNextCellPosition(position, forward, false);
	}

	ViewTreePosition getNextCellPosition(ViewTreePosition position, boolean forward, boolean checkDuplicates) {
		CellView currentCellView = ViewFinder.getParentCellView(position.resolve(mDocumentView));
		if (currentCellView == null) {
			return null;
		}
		ParentedView nextVisibleContent;
		ParentedView view = position.resolve(mDocumentView);
		ContentView lastContent = forward
				? ViewFinder.findLastView(currentCellView, ContentView.class)
				: ViewFinder.findFirstView(currentCellView, ContentView.class);
		RowView row = (RowView) ViewFinder.getParentView(currentCellView, RowView.class);
		// In an RTL row, visual direction is the reverse of logical order, so the direction is
		// flipped.
		forward = row.isRtl() ? !forward : forward;
		// From the cell's last (or first) content the search starts at that view; from anywhere
		// else it starts at the cell, so the rest of the current cell is skipped.
		nextVisibleContent = ViewFinder.findNextView(row, view == lastContent ? view : currentCellView, forward, checkDuplicates);
		CellView nextCellView = ViewFinder.getParentCellView(nextVisibleContent);
		if (nextCellView == null) {
			TableView table = ViewFinder.getParentTableView(row);
			// The next row may lie in another view of the same table element.
			List<TableView> tables = (List<TableView>) getElementViews(
					getElementInfo(table).getElement());
			RowView nextRow = ViewFinder.findNextRow(row, table, tables, forward);
			if (nextRow == null) {
				return null;
			}
			nextCellView = forward ? ViewFinder.findFirstView(nextRow, CellView.class) : ViewFinder.findLastView(nextRow, CellView.class);
			// The caret's table position is updated only when moving to another row.
			mCaret.setTablePosition(table.getCellPosition(nextCellView));
		}
		return new ViewTreePosition(nextCellView);
	}

	private ViewTreePosition getNextCellPositionInRow(ViewTreePosition position, boolean right) {
		CellView cellView = ViewFinder.getParentView(position.resolve(mDocumentView), CellView.class);
		if (cellView == null) {
			return null;
		}
		RowView row = (RowView) ViewFinder.getParentView(cellView, RowView.class);
		CellView newCellView = ViewFinder.findNextView(row, cellView, right);
		return newCellView == null ? null : new ViewTreePosition(newCellView);
	}

	@Override
	public HandlerRegistration addControllerEventListener(final ControllerEventListener l) {
		// Duplicates are allowed. remove drops one occurrence per call, so a listener added twice
		// must be removed twice.
		mControllerListeners.add(l);
		return new HandlerRegistration() {
			@Override
			public void removeHandler() {
				removeControllerEventListener(l);
			}
		};
	}

	public void removeControllerEventListener(ControllerEventListener l) {
		mControllerListeners.remove(l);
	}

	public HandlerRegistration addTextSelectionHandlerEventListener(final TextSelectionHandlerEventListener l) {
		mTextSelectionHandler.addTextSelectionHandlerEventListener(l);
		return new HandlerRegistration() {
			@Override
			public void removeHandler() {
				removeTextSelectionHandlerEventListener(l);
			}
		};
	}

	public void removeTextSelectionHandlerEventListener(TextSelectionHandlerEventListener l) {
		mTextSelectionHandler.removeTextSelectionHandlerEventListener(l);
	}

	public HandlerRegistration addCaretListener(final CaretListener l) {
		mCaretListeners.add(l);
		return new HandlerRegistration() {
			@Override
			public void removeHandler() {
				removeCaretListener(l);
			}
		};
	}

	public void removeCaretListener(CaretListener l) {
		mCaretListeners.remove(l);
	}

	public HandlerRegistration addImageSelectionListener(final ImageSelectionListener l) {
		mImageSelectionListeners.add(l);
		return new HandlerRegistration() {
			@Override
			public void removeHandler() {
				removeImageSelectionListener(l);
			}
		};
	}

	public void removeImageSelectionListener(ImageSelectionListener l) {
		mImageSelectionListeners.remove(l);
	}

	public HandlerRegistration addOperationListener(final OperationListener l) {
		mOperationListeners.add(l);
		return new HandlerRegistration() {
			@Override
			public void removeHandler() {
				removeOperationListener(l);
			}
		};
	}

	public void removeOperationListener(OperationListener l) {
		mOperationListeners.remove(l);
	}

	public HandlerRegistration addPartChangeListener(final PartChangeListener l) {
		mPartChangeListeners.add(l);
		return new HandlerRegistration() {
			@Override
			public void removeHandler() {
				removePartChangeListener(l);
			}
		};
	}

	public void removePartChangeListener(PartChangeListener l) {
		mPartChangeListeners.remove(l);
	}

	/**
	 * Returns null when no spell check manager is set, and the listener is not kept for later.
	 */
	public HandlerRegistration addSpellCheckListener(SpellCheckManager.SpellCheckListener l) {
		if (mSpellCheckManager != null) {
			return mSpellCheckManager.addListener(l);
		}
		return null;
	}

	public void removeSpellCheckListener(SpellCheckManager.SpellCheckListener l) {
		if (mSpellCheckManager != null) {
			mSpellCheckManager.removeListener(l);
		}
	}

	private void fireSpecialCharactersFound(boolean disabilityConversion) {
		for (ControllerEventListener l : mControllerListeners) {
			l.specialCharactersFound(mSpecialCharacters, disabilityConversion);
		}
	}

	private void fireCaretPositionChanged(CaretPosition position, boolean scrollToCaret) {
		Constants.LazyStyleConstantsContext context = new Constants.LazyStyleConstantsContext(mDocument.getRoot());
		ContextRegistry.getInstance().push(Constants.StyleConstantsContext.class, context);
		try {
			// Iterates over a copy, so a listener may remove itself during the callback. The
			// style-constants context stays pushed for exactly the duration of the notifications.
			for (CaretListener l : mCaretListeners.toArray(new CaretListener[mCaretListeners.size()])) {
				l.caretPositionChanged(position, scrollToCaret);
			}
		} finally {
			ContextRegistry.getInstance().pop(Constants.StyleConstantsContext.class);
		}
	}

	private void fireImageSelected(AbstractImage image, ImageView view, boolean unselect) {
		for (CaretListener l : mCaretListeners.toArray(new CaretListener[mCaretListeners.size()])) {
			l.imageSelected(view, unselect);
		}

		for (ImageSelectionListener l : mImageSelectionListeners.toArray(
				new ImageSelectionListener[mImageSelectionListeners.size()])) {
			l.imageSelected(image);
		}
	}

	private void fireImageSelectionRemoved() {
		for (ImageSelectionListener l : mImageSelectionListeners.toArray(
				new ImageSelectionListener[mImageSelectionListeners.size()])) {
			l.imageSelectionRemoved();
		}
	}

	private void fireReformattingStarted(boolean fullReformat) {
		// The last reformat type is cleared before listeners are notified, so none of them sees
		// the value from the previous run.
		mLastReformatType = null;
		logEvent("Formatting", true);
		for (ControllerEventListener l : mControllerListeners) {
			l.reformattingStarted(fullReformat);
		}
	}
}
