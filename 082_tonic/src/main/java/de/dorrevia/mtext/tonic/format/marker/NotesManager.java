/*
 * Tracks notes while a document is formatted: note references, note bodies, endnote commands and
 * per-region footnote state. Footnote bodies are formatted on demand into a footnotes container,
 * which is first built by replaying its delayed actions. A usage counter per note ID decides when
 * a body is removed again. setRegionFormatter swaps the footnote map, command list, shared size
 * register and container formatter of the current region in and out, so it has to run before
 * footnotes of a region are resolved. Endnotes are kept in registration order and turned into a
 * stack of delayed actions, and resetFootnotesFormatter and cleanup drop per-page and per-run
 * state.
 */
package de.dorrevia.mtext.tonic.format.marker;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.dom.AbstractContainer;
import de.dorrevia.mtext.tonic.dom.ContainerChild;
import de.dorrevia.mtext.tonic.dom.FootnoteContainer;
import de.dorrevia.mtext.tonic.dom.NonLeafContentElement;
import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.ScriptableLanguage;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.ElementList;
import de.dorrevia.mtext.tonic.dom.marker.Note;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.format.AbstractPartialFormatterContainer;
import de.dorrevia.mtext.tonic.format.AbstractPartialFormatterRegion;
import de.dorrevia.mtext.tonic.format.TonicFormatter;
import de.dorrevia.mtext.tonic.format.action.DelayedAction;
import de.dorrevia.mtext.tonic.format.action.SetLanguageAction;
import de.dorrevia.mtext.tonic.format.action.SimpleDelayedAction;
import de.dorrevia.mtext.tonic.format.border.DocumentBoundariesRegister;
import de.dorrevia.mtext.tonic.format.command.line.CommandList;
import de.dorrevia.mtext.tonic.format.command.line.FootnoteBodyCommand;
import de.dorrevia.mtext.tonic.format.command.line.NoteBodyCommand;
import de.dorrevia.mtext.tonic.format.command.line.NoteInlineCommand;
import de.dorrevia.mtext.tonic.format.dimension.SharedSizeRegister;
import de.dorrevia.mtext.tonic.format.numbering.NotesNumberingRegister;
import de.dorrevia.mtext.tonic.utils.shared.KeyValuePair;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.view.BoxView;
import de.dorrevia.mtext.tonic.view.ViewFactory;
import de.dorrevia.mtext.tonic.view.propgroup.ElementProperties;
import de.dorrevia.mtext.tonic.view.propgroup.StructureTreeProperties;
import de.dorrevia.mtext.tonic.view.proptypes.ElementType;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Stack;

/**
 * Handler for notes in the formatter. Manages creation of private data that is
 * attached to the notes container.
 */
public class NotesManager {

	/**
	 * Keys of the element data maps built in visitNoteContentElements: NOTE_ID goes with every
	 * note element, and the indent keys go only with paragraphs.
	 */
	public static final String NOTE_ID = "NoteId";
	public static final String NOTE_LEFT_INDENT_KEY = "NoteLeftIndent";
	public static final String NOTE_FIRST_INDENT_KEY = "NoteFirstIndent";

	private final TonicFormatter mFormatter;
	private final Map<String, NoteInlineCommand> mInlines;
	private final Map<String, Note> mNoteBodies;
	/**
	 * Counts page breaks per note ID; entries only grow and are dropped by cleanup.
	 */
	private final Map<String, Integer> mBodyBreakCounters;
	/**
	 * Insertion order matters: getEndnoteActions takes the container from the first value and
	 * emits endnotes in this order. Re-registering an ID keeps its original position.
	 */
	private final Map<String, NoteBodyCommand> mEndnotes;
	/**
	 * Usage count per footnote ID of the current region, taken from the region data in
	 * setRegionFormatter and null until then. A value of 0 marks a body that was formatted but not
	 * yet confirmed.
	 */
	private Map<String, Integer> mFootnotes;
	/**
	 * Footnote bodies formatted in the current region. It is null after resetFootnotesFormatter
	 * until setRegionFormatter assigns the region's list.
	 */
	private CommandList<FootnoteBodyCommand> mFootnoteCommands;
	private final NotesNumberingRegister mNotesNumbering;
	private AbstractPartialFormatterContainer mFootnotesContainerFormatter;
	private AbstractPartialFormatterContainer mFootnotesBodyRegionFormatter;
	/**
	 * Body-region container of the page before the last reset. removeFootnote falls back to it
	 * when no current container exists.
	 */
	private AbstractPartialFormatterContainer mPrevPageFootnotesContainerFormatter;
	private AbstractPartialFormatterRegion mRegionFormatter;
	private boolean mIsNotesContainerPreparation;
	private boolean mIsNoteBodyFormatting;
	private boolean mIsEndnoteContentProcessed;
	/**
	 * Holds a nesting count, not a flag: setColumnsContainerProcessed adds one on true and
	 * subtracts one on false.
	 */
	private int mIsAnyColumnsContainerProcessed;
	private boolean mIsColumnsContainerFootnoteRegistered;
	private SharedSizeRegister mSharedSize;
	private boolean mIsColumnsBalancing;
	/**
	 * Boundary-register box of the footnotes container; -1 after a reset or clear.
	 */
	private int mFootnotesContainerBox;
	/**
	 * Saved footnote state per region name, as returned by findRegionName.
	 */
	private final HashMap<String, RegionFormatterData> mRegionData;
	private String mCurrentRegion;
	private boolean mBodyRegion;

	/**
	 * Per-region snapshot of the footnote fields, which setRegionFormatter saves and restores.
	 */
	private static class RegionFormatterData {

		private final Map<String, Integer> mFootnotes;
		private final SharedSizeRegister mSharedSize;
		private AbstractPartialFormatterContainer mFootnotesContainerFormatter;
		private int mFootnotesContainerBox;
		private CommandList<FootnoteBodyCommand> mFootnoteCommands;

		RegionFormatterData(SharedSizeRegister sharedSize) {
			// The register is the manager's current one at creation time, so regions created one
			// after another share a single register object unless initSharedSizeRegister runs in
			// between.
			mSharedSize = sharedSize;
			mFootnoteCommands = new CommandList<>();
			mFootnotes = new HashMap<>();
		}

	}

	/**
	 * Create a new manager for the given formatter.
	 * 
	 * @param formatter
	 *            formatter this manager belongs to
	 */
	public NotesManager(TonicFormatter formatter) {
		mFormatter = formatter;
		mInlines = new HashMap<>();
		mNoteBodies = new HashMap<>();
		mBodyBreakCounters = new HashMap<>();
		mEndnotes = new LinkedHashMap<>();
		mFootnoteCommands = new CommandList<>();
		mNotesNumbering = new NotesNumberingRegister();
		mRegionData = new HashMap<>();
		mSharedSize = new SharedSizeRegister();
	}

	/**
	 * Prepare creation and formatting of container for footnotes.
	 * 
	 * @param noteId
	 *            note ID of reference note
	 * @throws DOMVisitorException
	 *             if an error occurs
	 */
	public void prepareNotesContainer(String noteId) throws DOMVisitorException {
		// The container actions run inside the region formatter set by setRegionFormatter. The
		// finally block clears the preparation flag and pops the formatter even when an action
		// fails.
		mFormatter.pushPartialFormatter(mRegionFormatter);
		setIsNotesContainerPreparation(true);
		try {
			// resolveFootnoteBody reads mFootnotesContainerFormatter directly after this call
			// returns.
			mFormatter.runDelayedActions(getNotesContainerActions(noteId), null);
		} finally {
			setIsNotesContainerPreparation(false);
			mFormatter.popPartialFormatter();
		}
	}

	/**
	 * Move all footnotes from page stream (actual boxes are not used) to page
	 * layout view (real page boxes).
	 */
	public void notesContainerReparenting() {
		if (!mFootnotesContainerFormatter.removeEmptyBoxIfNeeded()) {
			BoxView notesContainer = mFootnotesContainerFormatter.getView();
			// Footnotes container is moved to actual tree when there are footnotes on the page 
			if (notesContainer.getParent() != null) {
				DocumentBoundariesRegister boundariesRegister = getFormatter()
						.getBoundariesRegister();
				// The region's box is saved and restored in finally, so truncation and sizing work
				// against the container's own box, and the region box is current again afterwards,
				// even on an exception.
				int regionBox = boundariesRegister.getCurrentBox();
				try {
					boundariesRegister.setCurrentBox(mFootnotesContainerBox);
					mFootnotesContainerFormatter.applyTruncation();
					mFootnotesContainerFormatter.applyFixedHeight(true);
					mFootnotesContainerFormatter.updateViewDimensionProperties();
					mFootnotesContainerFormatter.contentBottomVerticalAlignment();
					ViewFactory.reparent(notesContainer,
							(BoxView) notesContainer.getParent(), false);
				} finally {
					mFormatter.getBoundariesRegister().setCurrentBox(regionBox);
				}
			}
		}
	}

	/**
	 * Update index structure with note reference commands.
	 * 
	 * @param command
	 *            note reference
	 */
	public void registerInline(NoteInlineCommand command) {
		// A later command with the same note ID replaces the earlier one.
		mInlines.put(command.getNoteId(), command);
	}

	/**
	 * Update index structure with endnote commands.
	 * 
	 * @param command
	 *            endnote representation
	 */
	public void registerEndnote(NoteBodyCommand command) {
		mEndnotes.put(command.getNoteId(), command);
	}

	/**
	 * Update index structure with note
	 * 
	 * @param note
	 *            note
	 */
	public void registerNote(Note note) {
		// Bodies are looked up here by getNotesContainerActions and getEndnoteActions, so a note
		// has to be registered before either uses its ID.
		mNoteBodies.put(note.getId(), note);
	}

	/**
	 * Lookup note element.
	 * 
	 * @param key
	 *            note ID
	 * @return note element or null if not found
	 */
	public Note getNote(String key) {
		return mNoteBodies.get(key);
	}

	public NoteInlineCommand getInline(String inlineKey) {
		return mInlines.get(inlineKey);
	}

	private void increaseFootnoteUsageCounter(String noteId) {
		// The first use of an ID stores 1.
		Integer current = mFootnotes.get(noteId);
		mFootnotes.put(noteId,
				current == null ? Integer.valueOf(1) : Integer.valueOf(current.intValue() + 1));
	}

	/**
	 * @param noteId
	 *            identifier of footnote
	 * @return true if total usage counter is reduced to zero, otherwise false
	 */
	private boolean decreaseFootnoteUsageCounter(String noteId) {
		// Returns true when the body may be removed. Examples: an absent ID returns true; a count
		// of 0 returns true and stays 0; a count of 1 becomes 0 and returns true; a count of 3
		// becomes 2 and returns false.
		Integer current = mFootnotes.get(noteId);
		if (current != null) {
			if (current.intValue() == 0) {
				return true;
			}
			mFootnotes.put(noteId, Integer.valueOf(current.intValue() - 1));
			return (current.intValue() == 1);
		}
		return true;
	}

	private boolean isFootnoteUsed(String noteId) {
		Integer current = mFootnotes.get(noteId);
		// Unconfirmed bodies stored with 0 count as unused.
		return (current != null && current.intValue() >= 1);
	}

	/**
	 * Resolve footnote data by creating new footnote if necessary. Otherwise
	 * increase usage counter for existing footnote.
	 * 
	 * @param command
	 *            footnote body
	 * @param isFootnotePresenceConfirmed
	 *            if false then the usage counter of a new footnote stays at zero
	 * @throws DOMVisitorException
	 *             if an error occurs
	 */
	public void resolveFootnoteBody(FootnoteBodyCommand command, boolean isFootnotePresenceConfirmed)
			throws DOMVisitorException {
		String noteId = command.getNoteId();
		// A body is formatted only once per region map. Later resolutions of the same ID only
		// adjust the counter.
		if (mFootnotes.containsKey(noteId)) {
			if (isFootnotePresenceConfirmed) {
				increaseFootnoteUsageCounter(noteId);
			}
			return;
		}
		// The formatter's shared size is saved and cleared so the body is measured from zero, and
		// it is restored in finally.
		SharedSizeRegister sharedSize = getFormatter().getSharedSize();
		int originalSharedSize = sharedSize.getContentSize();
		sharedSize.clear();
		int regionBox = mFormatter.getBoundariesRegister().getCurrentBox();
		ScriptableLanguage language = null;
		boolean languagePushed = false;
		boolean formatterPushed = false;
		try {
			// The first footnote of a region builds the container and registers the container's
			// base size increment before any body is added.
			if (mFootnotesContainerFormatter == null) {
				prepareNotesContainer(noteId);
				mSharedSize.registerContentSize(mFootnotesContainerFormatter.getTotalSizeIncrement());
			}
			getFormatter().getBoundariesRegister().setCurrentBox(mFootnotesContainerBox);
			mFormatter.pushPartialFormatter(mFootnotesContainerFormatter);
			formatterPushed = true;
			// The container element's language wins. Only when it has none is the note's language
			// used, and it is also written to the container view once, if that view has no
			// LANGUAGE property yet.
			language = ((NonLeafContentElement) (Object) mFootnotesContainerFormatter
					.getElement()).getLanguage();
			if (language == null) {
				language = command.getNote().getLanguage();
				if (language != null
						&& mFootnotesContainerFormatter.getView().getProperty(
								StructureTreeProperties.LANGUAGE) == null) {
					Language lng;
					if (language.needsExecuteScript()) {
						// Scripted languages are evaluated against the current instance path.
						lng = language.getComputed(mFormatter.getCurrentInstancePath().getCurrent());
					} else {
						lng = language.getConstantLanguage();
					}
					if (lng != null) {
						mFootnotesContainerFormatter.getView().setProperty(
								StructureTreeProperties.LANGUAGE, lng);
					}
				}
			}
			if (language != null) {
				language.pushLanguage();
				languagePushed = true;
			}
			setIsNoteBodyFormatting(true);
			// The body's height is the difference in the container's size increment. For example,
			// 120 before and 180 after registers 60 in mSharedSize.
			int originalHeight = mFootnotesContainerFormatter.getTotalSizeIncrement();
			visitNoteContentElements(command.getNote(), noteId, (element, elementData) -> element
					.accept(mFormatter.getDomVisitor(), elementData));
			mFootnotesContainerFormatter.updateViewDimensionProperties();
			int updatedHeight = mFootnotesContainerFormatter.getTotalSizeIncrement();
			mSharedSize.registerContentSize(updatedHeight - originalHeight);
			if (isFootnotePresenceConfirmed) {
				increaseFootnoteUsageCounter(noteId);
			} else {
				mFootnotes.put(noteId, 0);
			}
		} finally {
			if (languagePushed) {
				language.popLanguage();
			}
			sharedSize.clear();
			sharedSize.registerContentSize(originalSharedSize);
			// The command is registered whenever the container formatter was pushed, even if
			// formatting the body threw.
			if (formatterPushed) {
				registerFootnote(command);
				mFormatter.popPartialFormatter();
			}
			setIsNoteBodyFormatting(false);
			mFormatter.getBoundariesRegister().setCurrentBox(regionBox);
		}
	}

	private void registerFootnote(FootnoteBodyCommand command) {
		mFootnoteCommands.add(command);
		// Records that a footnote arrived while at least one columns container was open.
		if (mIsAnyColumnsContainerProcessed > 0) {
			mIsColumnsContainerFootnoteRegistered = true;
		}
	}

	private interface NoteElementConsumer {
		void accept(Element element, Map elementData) throws DOMVisitorException;
	}

	/**
	 * Pushes the note's language, then hands each child to the consumer with a data map. The first
	 * paragraph gets firstParData, later paragraphs get nextParData, and other elements get
	 * elementData. A note with no children calls the consumer zero times.
	 */
	private void visitNoteContentElements(Note note, String noteId, NoteElementConsumer consumer)
			throws DOMVisitorException {
		ScriptableLanguage language = note.getLanguage();
		if (language != null) {
			language.pushLanguage();
		}
		try {
			Iterator<? extends Element> contentIterator = note.getChildren().iterator();
			boolean first = true;
			UnitValue firstIndent = note.getStyle().getFirstLineIndent();
			// A missing first-line indent becomes UnitValue.NULL, while the left indent is stored
			// even when null.
			if (firstIndent == null) {
				firstIndent = UnitValue.NULL;
			}
			UnitValue leftIndent = note.getStyle().getIndent();
			Map elementData = new HashMap();
			elementData.put(NOTE_ID, noteId);
			Map firstParData = new HashMap();
			firstParData.put(NOTE_ID, noteId);
			firstParData.put(NOTE_FIRST_INDENT_KEY, firstIndent);
			firstParData.put(NOTE_LEFT_INDENT_KEY, leftIndent);
			Map nextParData = new HashMap();
			nextParData.put(NOTE_ID, noteId);
			nextParData.put(NOTE_LEFT_INDENT_KEY, leftIndent);
			while (contentIterator.hasNext()) {
				Element element = contentIterator.next();
				Map useData = elementData;
				if (element instanceof Par) {
					if (first) {
						useData = firstParData;
					} else {
						useData = nextParData;
					}
				} else if (first) {
					// A note not starting with a paragraph gets a temporary empty first paragraph
					Par par = Par.builder(note).build();
					Span.builder(par).build();
					// The temporary paragraph receives firstParData. Because first is false
					// afterwards, every real paragraph that follows gets nextParData.
					consumer.accept(par, firstParData);
					try {
						par.delete().execute(par);
					} catch (OperationFailedException e) {
						// deletion failure is ignored
					}
				}
				first = false;
				consumer.accept(element, useData);
			}
		} finally {
			if (language != null) {
				language.popLanguage();
			}
		}
	}

	/**
	 * Needs noteId registered via registerNote. A note without its own container gets a newly
	 * built FootnoteContainer without a parent.
	 */
	private Stack getNotesContainerActions(String noteId) {
		Note note = mNoteBodies.get(noteId);
		AbstractContainer container = note.getNoteContainer();
		if (container == null) {
			container = (AbstractContainer) FootnoteContainer.builder(null).build();
		}
		Map userData = new HashMap();
		userData.put(ElementProperties.TYPE, ElementType.FOOTNOTES_CONTAINER);
		Stack stack = new Stack();
		// A Stack pops last-in first. END is pushed first and START last, so children A, B give
		// bottom-to-top END, B, A, START and pop as START, A, B, END.
		stack.add(new SimpleDelayedAction(container, userData,
				SimpleDelayedAction.VisitType.END));
		ElementList<ContainerChild> children = container.getChildren();
		for (int i = children.size() - 1; i >= 0; i--) {
			stack.push(
					new SimpleDelayedAction<>(children.get(i),
							null, SimpleDelayedAction.VisitType.ACCEPT));
		}
		stack.add(new SimpleDelayedAction(container, userData,
				SimpleDelayedAction.VisitType.START));
		return stack;
	}

	public void setRegionFormatter(AbstractPartialFormatterRegion regionFormatter,
			boolean bodyRegion) {
		mRegionFormatter = regionFormatter;
		// The container formatter, box and command list are written back, since clearing the
		// footnotes replaces the list. The maps and shared size are shared by reference with the
		// stored region data.
		if (mCurrentRegion != null) {
			RegionFormatterData data = mRegionData.get(mCurrentRegion);
			data.mFootnoteCommands = mFootnoteCommands;
			data.mFootnotesContainerBox = mFootnotesContainerBox;
			data.mFootnotesContainerFormatter = mFootnotesContainerFormatter;
		}
		// The region name is the key, so returning to a region restores the state saved for it
		// above.
		mCurrentRegion = regionFormatter.findRegionName();
		mBodyRegion = bodyRegion;
		RegionFormatterData data = mRegionData.get(mCurrentRegion);
		if (data == null) {
			// A new region takes the manager's current shared size register.
			data = new RegionFormatterData(mSharedSize);
			mRegionData.put(mCurrentRegion, data);
		}
		mFootnotes = data.mFootnotes;
		mFootnoteCommands = data.mFootnoteCommands;
		mSharedSize = data.mSharedSize;
		mFootnotesContainerFormatter = data.mFootnotesContainerFormatter;
		mFootnotesContainerBox = data.mFootnotesContainerBox;
	}

	public void initSharedSizeRegister() {
		// Only regions created after this call use the new register; stored region data keep
		// theirs.
		mSharedSize = new SharedSizeRegister();
	}

	public void setFootnotesContainerFormatter(AbstractPartialFormatterContainer containerFormatter) {
		mFootnotesContainerFormatter = containerFormatter;
		if (mBodyRegion) {
			// The body-region container is kept so that resetFootnotesFormatter can hand it on as
			// the previous page's container.
			mFootnotesBodyRegionFormatter = containerFormatter;
		}
		mFootnotesContainerBox = getFormatter().getBoundariesRegister().initRegionBox(
				containerFormatter.getView());
	}

	public boolean isNotesContainerAvailable() {
		return (mFootnotesContainerFormatter != null);
	}

	public void resetFootnotesFormatter() {
		// All region data are dropped and mFootnoteCommands becomes null, so setRegionFormatter
		// has to run before footnotes are resolved, cleared or listed again.
		mPrevPageFootnotesContainerFormatter = mFootnotesBodyRegionFormatter;
		mFootnotesContainerFormatter = null;
		mFootnotesContainerBox = -1;
		mFootnoteCommands = null;
		mIsColumnsContainerFootnoteRegistered = false;
		mRegionData.clear();
		mCurrentRegion = null;
	}

	public CommandList<FootnoteBodyCommand> clearAllFootnotes() {
		// Requires an existing container formatter. The usage counters in mFootnotes are not
		// cleared, only the command list, the container and the shared size.
		mFootnotesContainerFormatter.removeFormattedViewAndBorderBox();
		CommandList<FootnoteBodyCommand> result = mFootnoteCommands;
		mFootnoteCommands = new CommandList<FootnoteBodyCommand>();
		mFootnotesContainerFormatter = null;
		mFootnotesContainerBox = -1;
		mIsColumnsContainerFootnoteRegistered = false;
		if (mSharedSize != null) {
			mSharedSize.clear();
		}
		return result;
	}

	/**
	 * Get height of footnotes container on page.
	 * 
	 * @return height of the container view, 0 if there is no container
	 */
	public int getFootnotesContainerSize() {
		if (mFootnotesContainerFormatter != null) {
			// Returns the view's current vertical size, which may differ from the increments
			// registered in mSharedSize.
			return mFootnotesContainerFormatter.getView().getSize().getY();
		} else {
			return 0;
		}
	}

	/**
	 * Check if a note body is formatted right now.
	 * 
	 * @return true if a note body is formatted
	 */
	public boolean isNoteBodyFormatting() {
		return mIsNoteBodyFormatting;
	}

	public boolean isNotesFormatting() {
		// True during either container preparation or note body formatting.
		return mIsNotesContainerPreparation || mIsNoteBodyFormatting;
	}

	/**
	 * Check if a notes container is currently prepared. 
	 * @return true if a note container is prepared the first time on a page
	 */
	public boolean isNotesContainerPreparation() {
		return mIsNotesContainerPreparation;
	}

	private void setIsNoteBodyFormatting(boolean isNoteBodyFormatting) {
		mIsNoteBodyFormatting = isNoteBodyFormatting;
	}

	private void setIsNotesContainerPreparation(boolean isNotesContainerPreparation) {
		mIsNotesContainerPreparation = isNotesContainerPreparation;
	}

	public void removeNote(String noteId) {
		assert noteId != null;
		// During columns balancing, removals are ignored completely, so neither usage counters nor
		// endnotes change.
		if (mIsColumnsBalancing) {
			return;
		}
		removeEndnote(noteId);
		removeFootnote(noteId);
	}

	private void removeEndnote(String noteId) {
		mEndnotes.remove(noteId);
	}

	private void removeFootnote(String noteId) {
		// The body leaves the container only when its last use is removed. It is taken from the
		// current container or, if there is none, from the previous page's container.
		if (decreaseFootnoteUsageCounter(noteId)) {
			mFootnotes.remove(noteId);
			if (mFootnotesContainerFormatter != null) {
				mFootnotesContainerFormatter.removeChildById(noteId);
			} else if (mPrevPageFootnotesContainerFormatter != null) {
				mPrevPageFootnotesContainerFormatter.removeChildById(noteId);
			}
		}
	}

	/**
	 * Remove all footnotes whose usage has not been confirmed yet. Such
	 * footnotes have been formatted temporarily for determination of footnotes
	 * container height on a page. Calls {@code removeNote} for removal of the
	 * footnote body.
	 */
	public void removeUnconfirmedFootnotes() {
		// removeNote never changes mFootnoteCommands, so indexing stays aligned and removed IDs
		// remain in the list.
		for (int i = 0; i < mFootnoteCommands.size(); i++) {
			String key = mFootnoteCommands.get(i).getNoteId();
			if (!isFootnoteUsed(key)) {
				removeNote(key);
			}
		}
	}

	/**
	 * Increase counter for number of page breaks within a body.
	 * 
	 * @param noteId
	 *            note ID of affected body
	 * @return counter value
	 */
	public int incrementNoteBodyBreakCounter(String noteId) {
		// The first call for an ID returns 1, the next returns 2.
		Integer counter = mBodyBreakCounters.get(noteId);
		if (counter == null) {
			counter = Integer.valueOf(0);
		}
		mBodyBreakCounters.put(noteId, counter = Integer.valueOf(counter.intValue() + 1));
		return counter;
	}

	public void cleanup() {
		// Page-level footnote state is reset first, then the run-wide indexes, numbering and the
		// endnote flag.
		resetFootnotesFormatter();
		mPrevPageFootnotesContainerFormatter = null;
		mInlines.clear();
		mNoteBodies.clear();
		mBodyBreakCounters.clear();
		mEndnotes.clear();
		mNotesNumbering.cleanup();
		setEndnoteContentProcessed(false);
		mRegionFormatter = null;
	}

	public boolean hasEndnotes() {
		return !mEndnotes.isEmpty();
	}

	public boolean hasFootnotes() {
		// Both a container and a non-empty view are needed.
		return mFootnotesContainerFormatter != null
				&& !mFootnotesContainerFormatter.getView().isEmpty();
	}

	public Stack<DelayedAction> getEndnoteActions() {
		Stack<DelayedAction> stack = new Stack<>();
		// Requires at least one registered endnote; on an empty map iterator().next() throws
		// NoSuchElementException. The first endnote's note supplies the container.
		String noteId = mEndnotes.values().iterator().next().getNoteId();
		Note firstNote = mNoteBodies.get(noteId);
		AbstractContainer<?, ?, ?> container = firstNote.getNoteContainer();
		Map containerData = Utils.createParamsMap(new KeyValuePair(ElementProperties.TYPE,
				ElementType.ENDNOTES_CONTAINER));
		// Each action is inserted at the bottom with add(0, ...), so the first action added ends
		// up on top. Pops run START, an optional container language push, container children, then
		// per endnote a language push, its content and a language pop, then the container language
		// pop, and finally END.
		stack.add(0, new SimpleDelayedAction(container, containerData,
				SimpleDelayedAction.VisitType.START));
		ScriptableLanguage noteLanguage = null;
		// The first note's language is pushed only when the container has no language of its own.
		if (container.getLanguage() == null) {
			noteLanguage = firstNote.getLanguage();
			if (noteLanguage != null) {
				stack.add(0, new SetLanguageAction(noteLanguage, true));
			}
		}
		for (Element e : container.getChildren()) {
			stack.add(0, new SimpleDelayedAction(e,
					containerData, SimpleDelayedAction.VisitType.ACCEPT));
		}
		for (NoteBodyCommand endnoteBody : mEndnotes.values()) {
			Note note = endnoteBody.getNote();
			ScriptableLanguage language = note.getLanguage();
			if (language != null) {
				stack.add(0, new SetLanguageAction(language, true));
			}
			try {
				// The consumer only inserts actions, while visitNoteContentElements still pushes
				// and pops the note language during the build.
				visitNoteContentElements(note, endnoteBody.getNoteId(), (element, elementData) -> stack
						.add(0, new SimpleDelayedAction(element, elementData,
								SimpleDelayedAction.VisitType.ACCEPT)));
			} catch (DOMVisitorException e) {
				// Not possible here
			} finally {
				if (language != null) {
					stack.add(0, new SetLanguageAction(language, false));
				}
			}
		}
		if (noteLanguage != null) {
			stack.add(0, new SetLanguageAction(noteLanguage, false));
		}
		stack.add(0, new SimpleDelayedAction(container, containerData,
				SimpleDelayedAction.VisitType.END));
		return stack;
	}

	public NotesNumberingRegister getNotesNumbering() {
		return mNotesNumbering;
	}

	public boolean isEndnoteProcessingNeeded() {
		return hasEndnotes() && !mIsEndnoteContentProcessed;
	}

	public void setEndnoteContentProcessed(boolean b) {
		mIsEndnoteContentProcessed = b;
	}

	public void setColumnsContainerProcessed(boolean isColumnsContainerProcessed) {
		// Calls must pair up so the count returns to zero after the outermost columns container.
		if (isColumnsContainerProcessed) {
			this.mIsAnyColumnsContainerProcessed++;
		} else {
			this.mIsAnyColumnsContainerProcessed--;
		}
	}

	public boolean isColumnsContainerFootnoteRegistered() {
		return mIsColumnsContainerFootnoteRegistered;
	}

	public SharedSizeRegister getSharedSize() {
		return mSharedSize;
	}

	public void setIsColumnsBalancing(boolean isColumnsBalancing) {
		mIsColumnsBalancing = isColumnsBalancing;
	}

	public boolean isColumnsBalancing() {
		return mIsColumnsBalancing;
	}

	public TonicFormatter getFormatter() {
		return mFormatter;
	}

}
