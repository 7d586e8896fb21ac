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
 * Manager for footnote and endnote processing.
 */
public class NotesManager {
	
	/**
	 * Constant for the {@link Map} key which is used to store the note ID into the params map of
	 * a delayed action.
	 */
	public static final String NOTE_ID = "NoteId";
	
	/**
	 * Key for the first indentation of the body paragraphs of notes inside
	 * the dynamic params map of a delayed action.
	 */
	public static final String NOTE_FIRST_INDENT_KEY = "NoteFirstIndent";
	
	/**
	 * Key for the left indentation of the body paragraphs of notes inside
	 * the dynamic params map of a delayed action.
	 */
	public static final String NOTE_LEFT_INDENT_KEY = "NoteLeftIndent";
	
	private final TonicFormatter mFormatter;

	/**
	 * Maps the ID's of notes to the inline formatting commands which are the position markers
	 * of notes within the text.
	 */
	private final Map<String, NoteInlineCommand> mInlines;

	/**
	 * All found note bodies, mapped by ID of the note
	 */
	private final Map<String, Note> mNoteBodies;
	
	/**
	 * Map for counting how many page break inside note bodies were found
	 */
	private final Map<String, Integer> mBodyBreakCounters;

	/**
	 * Map that stores the body commands of all notes that must be rendered as endnotes, mapped by ID of the note.
	 */
	private final Map<String, NoteBodyCommand> mEndnotes;

	/**
	 * Map from ID of the note to the number of uses from the body text.
	 */
	private Map<String, Integer> mFootnotes;

	/**
	 * List of the registered footnote body commands
	 */
	private CommandList<FootnoteBodyCommand> mFootnoteCommands;

	/**
	 * Formatter for numbering of notes
	 */
	private final NotesNumberingRegister mNotesNumbering;

	/**
	 * The formatter for the notes container where the footnotes are collected.
	 */
	private AbstractPartialFormatterContainer mFootnotesContainerFormatter;
	private AbstractPartialFormatterContainer mFootnotesBodyRegionFormatter;

	/**
	 * The body region's footnotes container from the previous page, used by removeFootnote when
	 * the current page has none yet.
	 */
	private AbstractPartialFormatterContainer mPrevPageFootnotesContainerFormatter;

	private AbstractPartialFormatterRegion mRegionFormatter;
	
	/**
	 * Flag used to track if the NoteManager is currently preparing the notes container
	 */
	private boolean mIsNotesContainerPreparation;
	
	/**
	 * Flag used to track if the NoteManager is currently processing the body
	 * text of a note
	 */
	private boolean mIsNoteBodyFormatting;

	/**
	 * Flag used to tell whether the content of the endnotes has already been processed.
	 */
	private boolean mIsEndnoteContentProcessed;

	/**
	 * This is a nesting depth of columns containers, not a flag.
	 */
	private int mIsAnyColumnsContainerProcessed;

	private boolean mIsColumnsContainerFootnoteRegistered;
	
	private SharedSizeRegister mSharedSize;

	private boolean mIsColumnsBalancing;

	/**
	 * The boundaries box of the footnotes container, which is -1 when there is none.
	 */
	private int mFootnotesContainerBox;

	/**
	 * Footnote state for each region, keyed by region name, so regions with the same name share
	 * their data.
	 */
	private final HashMap<String, RegionFormatterData> mRegionData;

	private String mCurrentRegion;

	/**
	 * Whether the current region is the body region. Only then is mFootnotesBodyRegionFormatter
	 * updated.
	 */
	private boolean mBodyRegion;

	/**
	 * Object which stores the data of a page with footnotes which must be stored when there are multiple regions which have footnotes
	 * and must be formatted interleaving page by page.
	 */
	private static class RegionFormatterData {
		
		/**
		 * Properties register for the used shared sizes
		 */
		private final SharedSizeRegister mSharedSize;
		
		/**
		 * Map from ID of the note to the number of uses from the body text.
		 */
		private final Map<String, Integer> mFootnotes;

		/**
		 * The formatter for the notes container where the footnotes are collected.
		 */
		private AbstractPartialFormatterContainer mFootnotesContainerFormatter;

		private int mFootnotesContainerBox;

		/**
		 * List of the registered footnote body commands
		 */
		private CommandList<FootnoteBodyCommand> mFootnoteCommands;

		RegionFormatterData(SharedSizeRegister sharedSize) {
			mSharedSize = sharedSize;
			mFootnoteCommands = new CommandList<FootnoteBodyCommand>();
			mFootnotes = new HashMap<String, Integer>();
		}		
	}
	
	/**
	 * Either visits an element directly or records it as a delayed action. The element data
	 * carries the note ID and indents.
	 */
	private interface NoteElementConsumer {
		void accept(Element element, Map elementData) throws DOMVisitorException;
	}

	/**
	 * Constructor
	 * 
	 * @param formatter
	 *            The formatter which holds the state of the document formatting process
	 */
	public NotesManager(TonicFormatter formatter) {
		mFormatter = formatter;
		mInlines = new HashMap<String, NoteInlineCommand>();
		mNoteBodies = new HashMap<String, Note>();
		mBodyBreakCounters = new HashMap<String, Integer>();
		// Insertion order is kept, so endnotes are rendered in the order they were registered, and
		// the first one supplies the container.
		mEndnotes = new LinkedHashMap<String, NoteBodyCommand>();
		mFootnoteCommands = new CommandList<FootnoteBodyCommand>();
		mNotesNumbering = new NotesNumberingRegister();
		
		mRegionData = new HashMap<String, RegionFormatterData>();
		mSharedSize = new SharedSizeRegister();
	}

	/**
	 * Runs the actions that create the notes container, using the region formatter as the current partial formatter.
	 * 
	 * @param noteId
	 *            ID of the note which needs the footnotes container
	 * @throws DOMVisitorException 
	 */
	public void prepareNotesContainer(String noteId) throws DOMVisitorException {
		// The container is created while the region formatter is the current partial formatter.
		// During this, isNotesFormatting() returns true, and both states are reset in finally.
		mFormatter.pushPartialFormatter(mRegionFormatter);
		this.setIsNotesContainerPreparation(true);
		try {
			final Stack<DelayedAction> actions = getNotesContainerActions(noteId);
			mFormatter.runDelayedActions(actions, null);
		} finally {
			this.setIsNotesContainerPreparation(false);
			mFormatter.popPartialFormatter();
		}
	}
	
	/**
	 * Reparents the footnote container view to the parent view. If the container view is empty it is not added to the DOM.
	 */
	public void notesContainerReparenting() {
		// A container that is empty has already been removed by this call. Only a non-empty
		// container that is still attached is finalised and reparented.
		if (!mFootnotesContainerFormatter.removeEmptyBoxIfNeeded()) { //Returns whether view was removed from parent view
			final BoxView notesContainer = mFootnotesContainerFormatter.getView();
			if (notesContainer.getParent() != null) {
				final DocumentBoundariesRegister boundariesRegister = getFormatter().getBoundariesRegister();
				int regionBox = boundariesRegister.getCurrentBox();
				try {
					// Truncation, fixed height and alignment are computed against the container's
					// own box. The region's box is restored in finally, even if one of these steps
					// throws.
					boundariesRegister.setCurrentBox(mFootnotesContainerBox);
					mFootnotesContainerFormatter.applyTruncation();
					mFootnotesContainerFormatter.applyFixedHeight(true);
					mFootnotesContainerFormatter.updateViewDimensionProperties();
					mFootnotesContainerFormatter.contentBottomVerticalAlignment();
					ViewFactory.reparent(notesContainer, (BoxView) notesContainer.getParent(), false);
				} finally {
					mFormatter.getBoundariesRegister().setCurrentBox(regionBox);
				}
			}
		}
	}

	/**
	 * Registers a new inline for a note for a page.
	 * 
	 * @param command
	 *            The command of the inline marker that has to be registered.
	 */
	public void registerInline(NoteInlineCommand command) {
		mInlines.put(command.getNoteId(), command);
	}

	/**
	 * Registers an endnote content for printing
	 * 
	 * @param command the body command which opens the note
	 */
	public void registerEndnote(NoteBodyCommand command) {
		mEndnotes.put(command.getNoteId(), command);
	}

	/**
	 * Registers a note which was found for being inserted into the text.
	 * 
	 * @param note
	 *            The definition of the note which was read from the note text in the document.
	 */
	public void registerNote(Note note) {
		mNoteBodies.put(note.getId(), note);
	}

	/**
	 * Returns a note which is searched by its ID
	 * @param key ID of the note
	 * @return the note instance or null if it was not found
	 */
	public Note getNote(String key) {
		return mNoteBodies.get(key);
	}

	/**
	 * Returns the inline for a note which uses an inline marker to reference the note in the text.
	 * 
	 * @param inlineKey
	 *            Key of the inline that should be returned.
	 * @return The viewed inline for the key
	 */
	public NoteInlineCommand getInline(String inlineKey) {
		return mInlines.get(inlineKey);
	}

	/**
	 * Increments the counter for how many references were made to the note with the given ID.
	 * @param noteId ID of the note which is marked as being used
	 */
	private void increaseFootnoteUsageCounter(String noteId) {
		Integer current = mFootnotes.get(noteId);
		mFootnotes.put(noteId, current == null ? 1 : current + 1);
	}

	/**
	 * Decrements the counter for how many references were made to the note with the given ID.
	 * @param noteId ID of the note which use is removed
	 * @return true if no reference to the note remains
	 */
	private boolean decreaseFootnoteUsageCounter(String noteId) {
		// A missing entry or a count of 0 counts as unused without being decremented, so counts
		// never go below 0. For example, a count of 2 becomes 1 and returns false, while a count
		// of 1 becomes 0 and returns true.
		Integer current = mFootnotes.get(noteId);
		if (current != null) {
			if (current == 0){
				return true;
			}
			mFootnotes.put(noteId, current - 1);
			if (current == 1){
				return true;
			}
		}else{
			return true;
		}
		return false;	
	}

	/**
	 * @param noteId ID of the note
	 * @return true if the note is referenced at least once
	 */
	private boolean isFootnoteUsed(String noteId) {
		Integer current = mFootnotes.get(noteId);
		if (current != null && current >= 1) {
			return true;
		}else{
			return false;
		}
	}
			
	/**
	 * Formats the body of the footnote into the footnotes container. The footnotes container is created if none is available,
	 * and the language of the note content is activated during formatting. If the note was already formatted only its usage
	 * counter is updated.
	 *
	 * @param command the body command stored to be formatted
	 * @param isFootnotePresenceConfirmed whether the usage counter of the note is incremented
	 * @throws DOMVisitorException
	 */
	public void resolveFootnoteBody(FootnoteBodyCommand command, boolean isFootnotePresenceConfirmed) throws DOMVisitorException {
		final String noteId = command.getNoteId();
		// A note already present for this region is never formatted twice, even with a count of 0.
		// Only its usage count changes.
		if (mFootnotes.containsKey(noteId)) {
			if (isFootnotePresenceConfirmed) {
				increaseFootnoteUsageCounter(noteId);
			}
			return;
		}

		// The formatter's shared size is emptied while the note body is formatted and restored in
		// finally. The body's height is instead recorded in this manager's own shared size
		// register.
		final SharedSizeRegister sharedSize = getFormatter().getSharedSize();
		final int originalSharedSize = sharedSize.getContentSize();
		sharedSize.clear();
		final int regionBox = mFormatter.getBoundariesRegister().getCurrentBox();
		if (mFootnotesContainerFormatter == null) {
			prepareNotesContainer(noteId);
			// Another footnote container is used expand the total size of shared sizes with the height of the new footnotes page
			mSharedSize.registerContentSize(mFootnotesContainerFormatter.getTotalSizeIncrement());
		}

		// The footnotes container's box becomes current so its boundaries apply while the body is
		// formatted. It is switched back to the region's box at the end.
		getFormatter().getBoundariesRegister().setCurrentBox(mFootnotesContainerBox);
		mFormatter.pushPartialFormatter(mFootnotesContainerFormatter);

		// TODO Must the language of the text container (for the footnotes area) be applied together with the specific language of the note?
		
		ScriptableLanguage language = ((NonLeafContentElement) mFootnotesContainerFormatter.getElement()).getLanguage();
		// The language of the container element takes precedence. The note language is used only
		// when the container has none, and it is written to the view only if the view has no
		// language yet.
		if (language == null){
			language = command.getNote().getLanguage();
			if(language != null) {
				// Keep a language which is already set at the notes view
				if(mFootnotesContainerFormatter.getView().getProperty(StructureTreeProperties.LANGUAGE) == null) {
					Language lng = language.needsExecuteScript() ? language.getComputed(mFormatter.getCurrentInstancePath().getCurrent())
							: language.getConstantLanguage();
					if(lng != null) {
						mFootnotesContainerFormatter.getView().setProperty(StructureTreeProperties.LANGUAGE, lng);
					}
				}
			}
		}
		
		if (language != null) {
			language.pushLanguage();
		}
		
		setIsNoteBodyFormatting(true);
		try {
			final int originalHeight = mFootnotesContainerFormatter.getTotalSizeIncrement();
			this.visitNoteContentElements(command.getNote(), noteId, (element, elementData) -> element.accept(mFormatter.getDomVisitor(), elementData));
			mFootnotesContainerFormatter.updateViewDimensionProperties();
			final int updatedHeight = mFootnotesContainerFormatter.getTotalSizeIncrement();
			// Only the growth of the container is registered. For example, a height of 120 before
			// and 180 after registers 60.
			mSharedSize.registerContentSize(updatedHeight - originalHeight);

			if (isFootnotePresenceConfirmed) {
				increaseFootnoteUsageCounter(noteId);
			} else {
				// A count of 0 keeps the body from being formatted again. It also lets
				// removeUnconfirmedFootnotes remove the body unless a reference confirms it later.
				mFootnotes.put(noteId, 0);
			}
		} finally {
			if (language != null) {
				language.popLanguage();
			}
			sharedSize.clear();
			sharedSize.registerContentSize(originalSharedSize);
			// This runs in finally, so the command is registered even when formatting throws.
			// clearAllFootnotes then still returns it.
			registerFootnote(command);
			mFormatter.popPartialFormatter();
			setIsNoteBodyFormatting(false);
			mFormatter.getBoundariesRegister().setCurrentBox(regionBox);
		}
	}

	private void registerFootnote(FootnoteBodyCommand command) {
		mFootnoteCommands.add(command);
		// mIsAnyColumnsContainerProcessed is a nesting depth, so any value above 0 means a columns
		// container is currently open.
		if (mIsAnyColumnsContainerProcessed > 0) {
			mIsColumnsContainerFootnoteRegistered = true;
		}
	}
	
	/**
	 * Visits all content elements of the note content inside body element of it.
	 * 
	 * @param note the note whose content is visited
	 * @param noteId ID of the note
	 * @param consumer receives each content element together with its dynamic parameters
	 * @throws DOMVisitorException thrown if any problem occurs during the visitor processing of the content 
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void visitNoteContentElements(Note note, String noteId, NoteElementConsumer consumer) throws DOMVisitorException {
		
		// Activate the language that is defined by the note text.
		final ScriptableLanguage language = note.getLanguage();
		if (language != null) {
			language.pushLanguage();
		}
		
		try {
			Iterator<? extends Element> contentIterator = note.getChildren().iterator();
			
			boolean first = true;
			final UnitValue firstIndent_ = note.getStyle().getFirstLineIndent();
			// A missing first-line indent is replaced by UnitValue.NULL, but the left indent is
			// passed on as it is, possibly null.
			final UnitValue firstIndent = firstIndent_ == null ? UnitValue.NULL : firstIndent_;
			final UnitValue leftIndent = note.getStyle().getIndent();
			
			Map elementData = new HashMap();
			elementData.put(NOTE_ID, noteId);
			
			Map firstParData = new HashMap();
			firstParData.put(NOTE_ID, noteId);
			firstParData.put(NOTE_FIRST_INDENT_KEY, firstIndent);
			firstParData.put(NOTE_LEFT_INDENT_KEY, leftIndent);
			
			Map nextParData = new HashMap();
			nextParData.put(NOTE_ID, noteId);
			nextParData.put(NOTE_LEFT_INDENT_KEY, leftIndent);
				
			// Iterate the content elements of the note body
			while (contentIterator.hasNext()) {
				Element contentElement = contentIterator.next();
				// Choose the dynamic parameters depending on the element type and position
				Map useData = elementData;
				if (contentElement instanceof Par) {
					if (first) {
						useData = firstParData;
					} else {
						useData = nextParData;
					}
				} else {
					// When the body does not start with a Par, a temporary Par holding one Span
					// receives the first-paragraph parameters. This makes sure the first-line
					// indent is always produced.
					if (first) {
						// Body does not start with a par => create a prefix ghost Par
						Par parSkeleton = Par.builder(note).build();
						Span.builder(parSkeleton).build();
						consumer.accept(parSkeleton, firstParData);
						
						// Prevent that viewer element is added to text container
						try {
							// The temporary Par is deleted after it has been visited, so its
							// element does not remain in the text container.
							parSkeleton.delete().execute(parSkeleton);
						} catch (OperationFailedException exc) {
							// Should never occur (since element has no view yet)
						}
					}
				}
				first = false;

				// Hand the content element to the consumer
				consumer.accept(contentElement, useData);
			}
			
		} finally {
			// Restore prior language.
			if (language != null) {
				language.popLanguage();
			}
		}
	}

	/**
	 * Create the visitor delayed actions for the given note ID to load the viewed container with the
	 * content of the note. If the note has no proprietary container then a footnote container created
	 * by the formatter is used.
	 * 
	 * @param noteId
	 *            ID of the note being viewed at the page currently being formatted.
	 * @return the stack of delayed actions which create the notes container
	 */
	private Stack getNotesContainerActions(String noteId) {
		final Note note = mNoteBodies.get(noteId);
		AbstractContainer container = note.getNoteContainer();

		// If the container is not present, create a footnotes container without parent.
		if (container == null) {
			// This fallback container has no parent and is never part of the document tree. It
			// only provides the view structure of the footnotes area.
			container = (AbstractContainer) FootnoteContainer.builder(null).build(); // Will not be added into document hierarchy
		}

		final Map userData = new HashMap();
		userData.put(ElementProperties.TYPE, ElementType.FOOTNOTES_CONTAINER);

		// END is added first and START last, and the children are pushed in reverse. Popping
		// therefore runs START, the children in document order, and then END.
		final Stack stack = new Stack();
		stack.add(new SimpleDelayedAction(container, userData, SimpleDelayedAction.VisitType.END)); // After end remove container

		ElementList<ContainerChild> children = container.getChildren();
		for (int i = children.size() - 1; i >= 0; i--) {
			stack.push(new SimpleDelayedAction(children.get(i), null, SimpleDelayedAction.VisitType.ACCEPT));
		}

		stack.add(new SimpleDelayedAction(container, userData, SimpleDelayedAction.VisitType.START)); // At start add container

		return stack;
	}

	public void setRegionFormatter(AbstractPartialFormatterRegion regionFormatter, boolean bodyRegion) {
		mRegionFormatter = regionFormatter;
		
		// The container formatter, box and footnote commands of the region being left are saved before switching.
		// This lets regions be formatted page by page in an interleaving order.
		if (mCurrentRegion != null) {
			final RegionFormatterData data = mRegionData.get(mCurrentRegion);
			data.mFootnoteCommands = mFootnoteCommands;
			data.mFootnotesContainerBox = mFootnotesContainerBox;
			data.mFootnotesContainerFormatter = mFootnotesContainerFormatter;
		}
		
		mCurrentRegion = regionFormatter.findRegionName();
		mBodyRegion = bodyRegion;

		RegionFormatterData data = mRegionData.get(mCurrentRegion);
		if (data == null) {
			// A region seen for the first time shares the shared size register that is currently
			// in effect.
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
		mSharedSize = new SharedSizeRegister();
	}

	public void setFootnotesContainerFormatter(AbstractPartialFormatterContainer containerFormatter) {
		mFootnotesContainerFormatter = containerFormatter;
		// Only the body region's container is remembered for the next page's removals.
		if (mBodyRegion) {
			mFootnotesBodyRegionFormatter = containerFormatter;
		}
		// This box is made current whenever footnote bodies are formatted or the container is
		// finalised.
		mFootnotesContainerBox = getFormatter().getBoundariesRegister().initRegionBox(containerFormatter.getView());
	}

	/**
	 * @return true if a footnote container instance is present currently for the current page that contains the formatted footnote content for the current page.
	 */
	public boolean isNotesContainerAvailable() {
		return mFootnotesContainerFormatter != null;
	}

	public void resetFootnotesFormatter() {
		// The body region's container is kept so removeFootnote can still remove a note from the
		// previous page when the current page has no container yet.
		mPrevPageFootnotesContainerFormatter = mFootnotesBodyRegionFormatter;
		mFootnotesContainerFormatter = null;
		// -1 marks that no footnotes container box exists.
		mFootnotesContainerBox = -1;
		// After this, setRegionFormatter must be called before footnotes are registered or
		// removed, because the commands list is null until then.
		mFootnoteCommands = null;
		mIsColumnsContainerFootnoteRegistered = false;
		
		// The counters of the previous regions are dropped together with their region data.
		// setRegionFormatter takes fresh maps from newly created region data.
		mRegionData.clear();
		mCurrentRegion = null;
	}

	/**
	 * Clear all footnotes that are currently prepared (but not yet formatted).
	 * 
	 * @return the footnote body command instances stored at the current page
	 */
	public CommandList<FootnoteBodyCommand> clearAllFootnotes() {
		// A footnotes container must exist when this is called. The usage counters in mFootnotes
		// are left unchanged.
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
	 * @return the height of the footnotes container for the current page
	 */
	public int getFootnotesContainerSize() {
		if (mFootnotesContainerFormatter != null) {
			return mFootnotesContainerFormatter.getView().getSize().getY();
		} else {
			// A page without a footnotes container takes up 0 height.
			return 0;
		}
	}

	/**
	 * @return true if a note body is currently formatted
	 */
	public boolean isNoteBodyFormatting() {
		return mIsNoteBodyFormatting;
	}
	
	/**
	 * @return whether notes are currently processed
	 */
	public boolean isNotesFormatting() {
		return mIsNotesContainerPreparation || mIsNoteBodyFormatting;
	}

	public boolean isNotesContainerPreparation() {
		return mIsNotesContainerPreparation;
	}
	
	private void setIsNoteBodyFormatting(boolean isNoteBodyFormatting) {
		mIsNoteBodyFormatting = isNoteBodyFormatting;
	}
	
	private void setIsNotesContainerPreparation(boolean isNotesContainerPreparation) {
		mIsNotesContainerPreparation = isNotesContainerPreparation;
	}

	/**
	 * Removes the note if its body text is removed.
	 * @param noteId ID of the note
	 */
	public void removeNote(String noteId) {
		assert noteId != null;
		// Notes are never removed while columns are being balanced. This also makes
		// removeUnconfirmedFootnotes do nothing during balancing.
		if (mIsColumnsBalancing) {
			return;
		}
		
		removeEndnote(noteId);
		removeFootnote(noteId);
	}

	/**
	 * Removes the endnote with the given ID.
	 * @param noteId ID of the endnote
	 */
	private void removeEndnote(String noteId) {
		mEndnotes.remove(noteId);
	}

	/**
	 * Removes a footnote from the collection of footnotes.
	 */
	private void removeFootnote(String noteId) {
		boolean noteNotAnymoreUser = decreaseFootnoteUsageCounter(noteId);

		if (noteNotAnymoreUser) {
			mFootnotes.remove(noteId);

			// The note is removed from the current page's container if one exists, otherwise from
			// the container kept from the previous page.
			if (mFootnotesContainerFormatter != null) {
				mFootnotesContainerFormatter.removeChildById(noteId);
			}else{
				if(mPrevPageFootnotesContainerFormatter != null) {
					mPrevPageFootnotesContainerFormatter.removeChildById(noteId);
				}
			}
		}
	}

	/**
	 * Removes the registered footnotes which are not referenced at least once.
	 */
	public void removeUnconfirmedFootnotes() {
		// removeNote does not change mFootnoteCommands, so indexing by position stays valid during
		// the loop.
		for (int i = 0; i < mFootnoteCommands.size(); i++) {
			String key = (mFootnoteCommands.get(i).getNoteId());
			if (!isFootnoteUsed(key)) {
				removeNote(key);
			}
		}
	}

	/**
	 * Increments a counter for how often the page break marker inside the note
	 * body was found.
	 * 
	 * @param noteId ID of the note
	 * @return the incremented counter value
	 */
	public int incrementNoteBodyBreakCounter(String noteId) {
		Integer counter = mBodyBreakCounters.get(noteId);
		if (counter == null) {
			counter = 0;
		}
		// The first call for a note returns 1.
		mBodyBreakCounters.put(noteId, ++counter);

		return counter;
	}

	/**
	 * Resets the manager and clears all collected note data
	 */
	public void cleanup() {
		// resetFootnotesFormatter keeps the previous page's container, so it is dropped here
		// explicitly.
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
		// A container whose view has no children does not count as having footnotes.
		return mFootnotesContainerFormatter != null && !mFootnotesContainerFormatter.getView().isEmpty();
	}

	/**
	 * Creates the actions for the endnotes. These include setting the language
	 * and the content elements of each endnote. The actions are placed inside the
	 * note container of the first registered endnote.
	 * @return a Stack with all delayed actions that must be run for structuring the text container that will render the endnotes
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Stack<DelayedAction> getEndnoteActions() {
		final Stack<DelayedAction> stack = new Stack<DelayedAction>();

		// This is the container of the first endnote which renders all endnotes
		final String noteId = mEndnotes.values().iterator().next().getNoteId();
		final Note firstNote = mNoteBodies.get(noteId);
		final AbstractContainer<?, ?, ?> container = firstNote.getNoteContainer();
		final Map containerData = Utils.createParamsMap(new KeyValuePair<>(ElementProperties.TYPE, ElementType.ENDNOTES_CONTAINER));
		// Every action is inserted at index 0, the bottom of the stack, so popping runs them in
		// insertion order: this START first and the END added last. For example, inserting A and
		// then B at index 0 gives [B, A], which pops A and then B.
		stack.add(0, new SimpleDelayedAction(container, containerData, SimpleDelayedAction.VisitType.START));

		ScriptableLanguage noteLanguage = null;
		// The note language of the first endnote is applied only when the endnotes container has
		// no language of its own. It wraps all endnotes and is reset again after the loop.
		if (container.getLanguage() == null) {
			noteLanguage = firstNote.getLanguage();
			if (noteLanguage != null) {
				stack.add(0, new SetLanguageAction(noteLanguage, true));
			}
		}

		for (Iterator iter = container.getChildren().iterator(); iter.hasNext();) {
			Element e = (Element) iter.next();
			stack.add(0, new SimpleDelayedAction(e, containerData, SimpleDelayedAction.VisitType.ACCEPT));
		}

		// Create actions for the endnotes in the current page
		for (Iterator<NoteBodyCommand> iterator = mEndnotes.values().iterator(); iterator.hasNext();) {
			// Command for opening a note body at the marked position. The command instance is used to access the note content.
			NoteBodyCommand endnoteBody = iterator.next();
			
			Note note = endnoteBody.getNote();
			ScriptableLanguage language = note.getLanguage();
			if (language != null) {
				stack.add(0, new SetLanguageAction(language, true));
			}
			
			try {
				// Elements are not visited here; each element becomes a deferred ACCEPT action.
				// The indent and note ID parameters are chosen exactly as for footnotes.
				this.visitNoteContentElements(note, endnoteBody.getNoteId(), (element, elementData) -> stack.add(0, new SimpleDelayedAction(element, elementData, SimpleDelayedAction.VisitType.ACCEPT)));
			} catch (DOMVisitorException e) {
				// The remaining content of this endnote is skipped
			} finally {
				if (language != null) {
					stack.add(0, new SetLanguageAction(language, false));
				}
			}
		}
		
		if (noteLanguage != null) {
			stack.add(0, new SetLanguageAction(noteLanguage, false));
		}
		stack.add(0, new SimpleDelayedAction(container, containerData, SimpleDelayedAction.VisitType.END));
		
		return(stack);
	}

	/**
	 * @return the manager implementation for finding the current number for the note to be formatted next time
	 */
	public NotesNumberingRegister getNotesNumbering() {
		return mNotesNumbering;
	}

	/**
	 * @return true if endnote content is still present to be activated by the page formatter
	 */
	public boolean isEndnoteProcessingNeeded() {
		return this.hasEndnotes() && !mIsEndnoteContentProcessed;
	}
	
	public void setEndnoteContentProcessed(boolean b) {
		mIsEndnoteContentProcessed = b;
	}

	public void setColumnsContainerProcessed(boolean isColumnsContainerProcessed) {
		if (isColumnsContainerProcessed) {
			// Calls must come in pairs, with true on entering a columns container and false on
			// leaving it. Unpaired calls would leave the depth wrong for registerFootnote.
			++mIsAnyColumnsContainerProcessed;
		} else {
			--mIsAnyColumnsContainerProcessed;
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
