package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.editor.device.ImageData;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Base class for Document Parts like Paragraph, Table etc.
 * @see Document
 */
public abstract class AbstractDocumentPart extends AbstractDocumentElement implements Element
{
	/**
	 * Package-visible, unlike the other messages, so it can be used outside this class.
	 */
	static final String CANNOT_INSERT = "Cannot insert here";
	
	private static final String CANNOT_INSERT_DOCUMENT_SECTION = "Not possible to insert document section into ";
	private static final String CANNOT_INSERT_COLUMN_BREAK = "Not possible to insert column break into ";
	private static final String CANNOT_INSERT_PAGE_BREAK = "Not possible to insert page break into ";
	private static final String CANNOT_INSERT_HYPHENATION_MARK = "Not possible to insert hyphenation mark into ";
	private static final String CANNOT_INSERT_NO_CASE_CORRECTION_MARK = "Not possible to insert no case correction mark into ";
	private static final String CANNOT_INSERT_NOTE_REFERENCE_MARK = "Not possible to insert note reference mark into ";
	static final String CANNOT_INSERT_IMAGE = "Not possible to insert image into ";
	private static final String CANNOT_INSERT_PARAGRAPH_BREAK = "Not possible to insert paragraph break into ";
	private static final String CANNOT_INSERT_HEADER_INSTANCE = "Not possible to insert page header instance into ";
	private static final String CANNOT_INSERT_FOOTER_INSTANCE = "Not possible to insert page footer instance into ";
	private static final String CANNOT_INSERT_WATERMARK_INSTANCE = "Not possible to insert watermark instance into ";
	private static final String CANNOT_INSERT_TABLE_HEADER_INSTANCE = "Not possible to insert table header instance into ";
	private static final String CANNOT_INSERT_TABLE_FOOTER_INSTANCE = "Not possible to insert table footer instance into ";

	private static final String CANNOT_INSERT_MARK = "Not possible to insert {0} into {1}";

	/**
	 * Reference to the active document.
	 */
	Document mDocument;
	
	/**
	 * The element that represents this document part in the text, like
	 * paragraph marks and table cell marks.
	 * Other document parts do not have an element. See <code>getElementAt()</code>.
	 */
	Element mElement = null;
	
	/**
	 * Indicator whether this part is protected.
	 */
	private boolean mIsProtected;
	
	/**
	 * ID of the document part. Unique within the Document.
	 */
	private final int mPartId;

	/**
	 * The part ID is drawn from the document here, so a part cannot be built without a document.
	 */
	public AbstractDocumentPart(Document document)
	{
		mDocument = document;
		mPartId = document.newPartId();
	}

	@Override
	public Document getDocument()
	{
		return mDocument;
	}

	public abstract AbstractDocumentPart getParent();
	
	/**
	 * Top-level parts have no parent part, so the document itself is reported as their parent
	 * element.
	 */
	@Override
	public AbstractDocumentElement getParentElement() 
	{
		AbstractDocumentPart parent = getParent();
		if (parent == null) {
			return getDocument();
		} else {
			return parent;
		}
	}
	
	/**
	 * Fires a document event that this part has changed.
	 */
	public void firePartChanged()
	{
		// The change counter is bumped before the event goes out, so listeners already see the new
		// change state.
		this.incLastChange();
		mDocument.firePartChanged(this);
	}

	/**
	 * Fires an event that something was inserted into the part.
	 * @param offset the relative offset within this part where the
	 *   changes start
	 * @param length the length of the change
	 */
	public void fireElementsInserted(int offset, int length)
	{
		mDocument.fireElementsInserted(this, offset, length);
	}
	
	/**
	 * Fires an event that something was removed from the part (or is about to be removed).
	 * @param offset the relative offset within this part where the
	 * changes start
	 * @param length the length of the change
	 */
	public void fireElementsRemoved(int offset, int length)
	{
		mDocument.fireElementsRemoved(this, offset, length);
	}
	
	/**
	 * Returns the indicator, if this part is protected or within
	 * a part that is protected. See also Document method isInsideProtectedSection().
	 */
	@Override
	public boolean isProtected()
	{
		// Protection is inherited: a part counts as protected if any ancestor part has its flag
		// set.
		AbstractDocumentPart parent = getParent();
		if (parent == null) {
			return mIsProtected;
		} else {
			return mIsProtected || parent.isProtected();
		}
	}
	
	/**
	 * Sets the protection flag for this element.
	 */
	void setProtected(boolean value)
	{
		mIsProtected = value;
	}

	abstract AbstractDocumentPart getPartAtPosition(int position);
	
	abstract void insertLetter(int position, Letter letter);

	abstract int insertString(int position, String text, FontData font,
			boolean useCharFormats);
	
	abstract void insertVariable(int position, VariableName variableName,
			VariableValues variableValues, FontData font, String value);

	abstract FontData replaceWord(int from, int to, String word,
			boolean useCharFormats);

	abstract void insertCommand(int position, Command command, FontData font);
	
	abstract void insertProtectionMark(int position, ProtectionMark protectionMark, FontData font);

	abstract int delete(int start, int end, UndoManager undo, boolean isCut);

	abstract int joinWithNextSibling(AbstractDocumentPart updateTarget, int posChange, boolean isUndo,
			boolean isJoinWithEnd);
	
	abstract boolean canJoinWithNextSibling(AbstractDocumentPart paragraph);

	abstract int joinWith(AbstractDocumentPart child, int endOffset, boolean isUndo);
	
	abstract boolean canJoinWith(AbstractDocumentPart joinTarget);
	
	/**
	 * The insert methods below reject the operation by default and report the concrete class name;
	 * subclasses override those they support.
	 */
	int insertParagraphBreak(int position, boolean removeGlobalFont, FontData font)
			throws DocumentOperationException
	{
		throw new DocumentOperationException(this, CANNOT_INSERT_PARAGRAPH_BREAK + getClass().getName());
	}

	void insertHyphenationMark(int position, FontData font, HyphenationMark mark)
			throws DocumentOperationException
	{
		throw new DocumentOperationException(this, CANNOT_INSERT_HYPHENATION_MARK + getClass().getName());
	}
	
	/**
	 * DocumentOperationException is unchecked, as this method throws it without declaring it.
	 */
	InsertImageResult insertImage(int position, ImageData imageData, int width, int height, int[] barcodeExtraData, ImagePropertyMap imagePropertyMap, boolean handleText, boolean removeGlobalFont) {
		throw new DocumentOperationException(this, CANNOT_INSERT_IMAGE + getClass().getName());
	}
	
	/**
	 * Result of an image insert: the new image and, when one was involved, the paragraph to visit
	 * afterwards (null for the single-argument constructor).
	 */
	static class InsertImageResult {
		private final Image mImage;
		private final Paragraph mParagraphToVisit;
		
		public InsertImageResult(Image image) {
			this(image, null);
		}
		
		public InsertImageResult(Image image, Paragraph paragraphToVisit)
		{
			super();
			mImage = image;
			mParagraphToVisit = paragraphToVisit;
		}
		
		Image getImage() {
			return mImage;
		}
		
		Paragraph getParagraphToVisit() {
			return mParagraphToVisit;
		}
		
	}
	
	/**
	 * Inserts a new page break into the part.
	 */
	int insertPageBreak(int position, boolean removeGlobalFont, BreakType pageBreakType) throws DocumentOperationException
	{
		throw new DocumentOperationException(this, CANNOT_INSERT_PAGE_BREAK + getClass().getName());
	}

	/**
	 * Inserts a new column break into the part.
	 */
	int insertColumnBreak(int position) throws DocumentOperationException
	{
		throw new DocumentOperationException(this, CANNOT_INSERT_COLUMN_BREAK + getClass().getName());
	}
	
	/**
	 * Inserts a new section into the part at the given position.
	 * @param position the global cursor position where to insert the part.
	 * @throws DocumentOperationException if the part does not support 
	 *   inserting a new section. 
	 */
	DocumentSection insertDocumentSection(int position, boolean isInModel)
		throws DocumentOperationException
	{
		throw new DocumentOperationException(this, CANNOT_INSERT_DOCUMENT_SECTION + getClass().getName());
	}
	
	/**
	 * Result of a table insert: the new table and the number of elements inserted ahead of it.
	 */
	static class InsertTableResult
	{
		private final Table mTable;
		private final int mElementsInsertedBefore;

		int getElementsInsertedBefore()
		{
			return mElementsInsertedBefore;
		}

		Table getTable()
		{
			return mTable;
		}

		InsertTableResult(int elementsInsertedBefore, Table table)
		{
			super();
			this.mElementsInsertedBefore = elementsInsertedBefore;
			this.mTable = table;
		}
	}

	/**
	 * Inserts a new table into the part at the given position.
	 * @param position the global cursor position where to insert the part.
	 * @throws DocumentOperationException if the part does not support 
	 *   inserting a new table. 
	 */
	InsertTableResult insertTable(int position, FontData font, boolean removeGlobalFont, boolean addEmptyParagraphBeforeTable, boolean handleText)
		throws DocumentOperationException
	{
		throw new DocumentOperationException(this, CANNOT_INSERT_DOCUMENT_SECTION + getClass().getName());
	}
	
	PageHeaderInstance insertPageHeaderInstance(int position) throws DocumentOperationException 
	{
		throw new DocumentOperationException(this, CANNOT_INSERT_HEADER_INSTANCE + getClass().getName());
	}

	PageFooterInstance insertPageFooterInstance(int position) throws DocumentOperationException
	{
		throw new DocumentOperationException(this, CANNOT_INSERT_FOOTER_INSTANCE + getClass().getName());
	}

	WatermarkInstance insertWatermarkInstance(int position) throws DocumentOperationException
	{
		throw new DocumentOperationException(this, CANNOT_INSERT_WATERMARK_INSTANCE + getClass().getName());
	}

	AbstractTableHeaderFooterInstance insertTableHeaderInstance(int position) throws DocumentOperationException 
	{
		throw new DocumentOperationException(this, CANNOT_INSERT_TABLE_HEADER_INSTANCE + getClass().getName());
	}

	AbstractTableHeaderFooterInstance insertTableFooterInstance(int position) throws DocumentOperationException
	{
		throw new DocumentOperationException(this, CANNOT_INSERT_TABLE_FOOTER_INSTANCE + getClass().getName());
	}

	abstract void setCellBorders(int from, int to, 
			TableCellBorders borders, boolean isTableStyle);

	abstract TableCellBorders getCellBorders(int position);

	abstract int getChildIndex(AbstractDocumentPart childToSearch);

	@Override
	abstract public int getChildCount();

	abstract int getAsText(int start, int end, boolean is4Find, StringBuffer result, String paraSeparator, boolean trimCR);

	abstract boolean hasAnyText(int start, int end, int options);

	abstract Word getNextWord(int startPos, boolean isForward, SpellcheckerEngine spellchecker, boolean triedWholeDocument);

	abstract Word getPreviousWord(int startPos, SpellcheckerEngine spellchecker, boolean onlyDeleteWord);
	
	abstract Word getNextTextChunk(int startPos);

	abstract Paragraph.SpellingError getSpellingErrorAt(int adjustedStart);
	
	FontInformation getFontAt(int position)
	{
		Element res = getElementAt(position);
		if (res instanceof LeafElement)
		{
			return ((LeafElement)res).getFontInformation();
		}
		return null;
	}
	
	abstract public ParagraphStyle getStyleAt(int position);

	abstract ParagraphStyle getStyleAt(int start, int end);

	/**
	 * A null part at the position means the position falls on this part's own mark element.
	 */
	public Element getElementAt(int position) 
	{
		AbstractDocumentPart part = getPartAtPosition(position);
		if (part != null) {
			return part.getElement(position); // will call our getElement() or child's getElement()
		} else {
			return mElement;
		}
	}
	
	/**
	 * Returns the element for the given position.
	 * <p>This is the child at the position relative to the start offset of
	 * this part, or otherwise the element that represents this part.
	 * Might be null if the document part is not covering any text.</p>
	 */
	Element getElement(int position)
	{
		// The position is global, so it is made relative to this part's start. Example: with start
		// offset 100 and 3 children, position 102 gives child 2 and position 103 gives mElement,
		// such as a paragraph mark.
		int ofs = getStartOffset();
		int idx = position - ofs;
		if (idx < getChildCount()) {
			return getChild(position - ofs);
		} else {
			return mElement;
		}			
	}
	
	int getElementIndex(Element element)
	{
		// Searches from the last child backwards by identity, not equals(); returns -1 if the
		// element is not a direct child.
		for (int i = getChildCount() - 1; i >= 0; i--)
		{
			Element e = (Element)getChild(i);
			if (e == element)
			{
				return i;
			}
		}
		return -1;
	}

	@Override
	abstract public Element getChild(int index);
	
	abstract public int getChildOffset(Element element);

	abstract public int indexOf(Element e);
	
	abstract boolean isOperationAllowed(int position, DocumentOperation op, Object operationData);

	abstract boolean isOperationAllowed(int start, int end, DocumentOperation op, Object operationData,
			boolean is4Undo);
	
	abstract void setStyleAt(int start, int end, ParagraphStyle style, boolean is4Undo, 
			StyleDisplayInfo requestedDisplayInfo, Predicate<Paragraph> filter, UndoStyleChange undoInfo);

	abstract void setFontAt(int start, int end, FontInformation fontInfo, int changeMode, UndoFontChange undoInfo);

	abstract void setAlignment(int start, int end, ParagraphAlign newAlignment, boolean is4Undo);

	abstract void setTabs(int start, int end, List<TabStop> tabStops, boolean is4Undo);

	abstract ParagraphAlign getAlignmentAt(int start, int end, boolean ignoreUndefinedValue);

	abstract void setBox(int start, int end, ParagraphBox box, boolean is4Undo);
	
	abstract void getIndentsAt(int start, int end, int tabStopDistance, ParagraphIndents indentsToReturn);

	abstract ParagraphIndents.SectionValuesUsed setIndentsAt(int start, int end, ParagraphIndents indents, boolean is4Undo);

	abstract void setParagraphProperties(int start, int end, HashMap paragraphProperties, HashMap actModel, boolean is4Undo);

	/**
	 * No-op by default; only parts that carry table properties override this.
	 */
	void setTableProperties(int start, int end, HashMap properties, HashMap actModel, boolean is4Undo) {
		// does nothing by default
	}

	abstract int prepareParagraphPropertiesChange(int start, int end, boolean is4Undo);

	abstract void getParagraphProperties(int start, int end, boolean preserveFromModel, boolean onlyChanged, HashMap properties);

	abstract void getParagraphPropertyNames(int start, int end, boolean onlyPresentValues, Set<String> names);

	abstract void getParagraphPropertyValues(int start, int end, Set<String> propertiesToReturn, HashMap<String, Object> propertyMap);

	abstract void resetParagraphProperties(int start, int end, boolean resetAll, HashMap actProperties, HashMap actModel, boolean is4Undo);
	
	void resetTableProperties(int start, int end, HashMap actProperties, HashMap actModel, boolean is4Undo) {
		// does nothing by default
	}
	
	/**
	 * Checks if the current position is inside a table that allows changes 
	 * of table properties. By default this is delegated to the parent.
	 */
	boolean isTableModificationAllowed(int position) {
		AbstractDocumentPart parent = getParent();
		// Root parts answer false, so table properties can change only where some ancestor allows
		// it.
		if (parent == null) {
			return false;
		} else {
			return parent.isTableModificationAllowed(position);
		}
	}
	
	abstract void clearChangedAttributes(int start, int end, FontInformation modelFont);

	abstract void clearChangedBulletAttributes(int start, int end, FontInformation modelFont);

	abstract void addSpellingError(int adjustedStart, int adjustedEnd, List<String> words, boolean is4Undo);

	abstract void removeSpellingError(int start, int end);

	abstract void removeAllSpellingErrors();

	abstract void createDefaultChild(FontData font);
	
	/**
	 * Half-open test. For start=5 and end=10, a part [0,5] ending at start does not intersect,
	 * [10,15] starting at end does, and [11,15] does not.
	 */
	public static boolean testIntervalIntersection(int start, int end, 
			int partStart, int partEnd)
	{
		return !((partStart < start && partEnd <= start && partStart < end && partEnd <= end)
				|| (partStart > start && partEnd >= start && partStart > end && partEnd >= end));
	}
	
	/**
	 * Checks if the part of this element overlaps or touches the given interval. 
	 */
	static boolean testIntervalIntersectionExact(int start, int end, int partStart,
			int partEnd)
	{
		return !((partStart < start && partEnd < start && partStart < end && partEnd < end)
				|| (partStart > start && partEnd > start && partStart > end && partEnd > end));
	}

	/**
	 * Updates the element that represents this part in the text
	 * with a letter from the cache.
	 * @param font the font to use for the part.
	 * @param cache cache for letters.
	 */
	void updatePartElementFont(LetterCache cache, char partCharacter, FontData font)
	{
		// Replaces this part's mark with a shared letter from the cache and bumps the change
		// counter; no part-changed event is fired here.
		mElement = cache.getLetter(partCharacter, font);
		this.incLastChange();
	}
	
	/**
	 * Returns the font attached to the part.
	 * @return the font attached to the part. If no font
	 * is attached (like e.g. for rows) the next child 
	 * with a font is retrieved via getElementFont()
	 * from this part. Might be null if no child has
	 * a font.
	 */
	@Override
	public FontData getFont()
	{
		Document document = getDocument();
		// The walk over children runs under the document read lock; the finally block releases it
		// even if the walk throws.
		document.readLock();
		try {
			return getElementFont();
		} finally {
			document.readUnlock();
		}
	}

	/**
	 * The part's own mark wins; otherwise children are scanned from last to first, recursing into
	 * child parts, and the first non-null font is returned.
	 */
	public FontData getElementFont()
	{
		FontData result = null;
		if (mElement instanceof LeafElement)
		{
			result = ((LeafElement)mElement).getFont();
			if (result != null)
			{
				return result;
			}
		}
		for (int i = getChildCount() - 1; i >= 0; i--) 
		{
			Element e = getChild(i);
			if (e instanceof AbstractDocumentPart)
			{
				result = ((AbstractDocumentPart)e).getElementFont();
			}
			else if (e instanceof LeafElement)
			{
				result = ((LeafElement)e).getFont();
			}
			if (result != null)
			{
				return result;
			}
		}
		return null;
	}

	/**
	 * Returns the ID of the document part. This will be unique within
	 * the document.
	 * @return the ID of the document part. This will be unique within
	 * the document.
	 */
	public int getPartId()
	{
		return mPartId;
	}
	
	/**
	 * Called before this document part is removed from the document.
	 * Does nothing by default.
	 */
	void beforeRemoval()
	{
	}

	/**
	 * Returns the character that is attached to
	 * this document part. 
	 * This returns the character of the element set by <code>updatePartElementFont</code>.
	 * Returns '\0' if no character is present.
	 */
	@Override
	public char getCharacter()
	{
		// The guard against mElement being this part itself prevents endless recursion through
		// getCharacter().
		if (mElement != null && mElement != this) {
			return mElement.getCharacter();
		} else {
			return '\0';
		}
	}
	
	/**
	 * Method that is called, if for some reason the internal structure
	 * of a document part has gotten inconsistent.
	 */
	abstract void panick();

	abstract ModelVisitorResult endVisit(ModelVisitor visitor, ModelVisitorResult result)
			throws ModelVisitorException;

	abstract ModelVisitorResult startVisit(ModelVisitor visitor) throws ModelVisitorException;

	ModelVisitorResult visit(VisitorHelper visitorHelper, ModelVisitor handler) throws ModelVisitorException
	{
		// endVisit runs in finally, so it is called even if visiting the children throws.
		ModelVisitorResult result = startVisit(handler);
		try {
			result = visitorHelper.visitChildren(result, this, handler);
		} finally {
			// On ABORT, endVisit is still called, but its result is dropped so the abort reaches
			// the caller unchanged.
			if (ModelVisitorResult.ABORT.equals(result)) {
				endVisit(handler, result);
			} else {
				result = endVisit(handler, result);
			}
		}
		return result;
	}

	/**
	 * Returns the indicator, if the position before the given position
	 * is inside a protected section.
	 * <p>
	 * By default this will delegate to the Document by calling Document.isInsideProtectedSection().
	 * </p>
	 */
	boolean isInsideProtectedSection(int position)
	{
		// Checks the character before the position; position 0 has nothing before it and so is
		// never inside.
		if (position > 0) {
			return getDocument().isInsideProtectedSection(position-1, Document.ProtectionCheckType.edit);
		} else {
			return false;
		}
	}
	
	@Override
	protected int addChild(int index, Element element) 
	{ 
		// The parent link is set only after the child is really in the list; the debugger is told
		// about child parts only, and only when one is attached.
		int result = super.addChild(index, element);
		if (element instanceof SetableParentedElement) {
			((SetableParentedElement)element).setParent(this);
		}
		if (getDocument().getDebugger() != null && element instanceof AbstractDocumentPart) {
			getDocument().getDebugger().partAdded(getDocument().getDebugContext(),  (AbstractDocumentPart)element);
		}
		return result;
	}

	@Override
	protected Element removeChild(int index)
	{
		// The child is fetched before removal so its parent link can be cleared and it can be
		// returned.
		Element result = getChild(index);
		if (result instanceof SetableParentedElement) {
			((SetableParentedElement)result).setParent(null);
		}
		super.removeChild(index);
		return result;
	}

	abstract void getParagraphProperty(String propertyName, int start, int end, List values);

	abstract boolean hasVisibleContent();

	/**
	 * Returns the locale at the document part. By default this is the locale
	 * returned by <code>getLocale()</code>.
	 * <p>
	 * Overwrite for document parts that support configuring the locale in some way. 
	 * </p>
	 */
	public Locale getRealLocale() {
		return getLocale();
	}
	
	public Locale getLocale() {
		// Falls back to the JVM default locale when no document is set.
		return mDocument == null ? Locale.getDefault() : mDocument.getLocale();
	}
	
	public void insertNoCaseCorrection(int position, NoCaseCorrectionMarker noCaseCorrectionMarker) {
		throw new DocumentOperationException(this, CANNOT_INSERT_NO_CASE_CORRECTION_MARK + getClass().getName());
	}
	public void insertNoteReference(int position, NoteReferenceMarker noteReferenceMarker) {
		throw new DocumentOperationException(this, CANNOT_INSERT_NOTE_REFERENCE_MARK + getClass().getName());
	}
	
	public AbstractPageHeaderInstance getParentHeaderInstance()
	{
		// Starts at the parent, not at this part, and returns the nearest matching ancestor, or
		// null.
		AbstractDocumentPart parent = getParent();
		while (parent != null) {
			if (parent instanceof AbstractPageHeaderInstance) {
				return (AbstractPageHeaderInstance)parent;
			}
			parent = parent.getParent();
		}
		return null;
	}
	
	public boolean isFromHeaderOrFooter()
	{
		// Only page header instances and table header/footer instances count; this part itself is
		// not checked.
		AbstractDocumentPart parent = getParent();
		while (parent != null) {
			if (parent instanceof AbstractPageHeaderInstance || parent instanceof AbstractTableHeaderFooterInstance) {
				return true;
			}
			parent = parent.getParent();
		}
		return false;
	}
	
	public boolean isFromHeaderOrFooterOrWatermark()
	{
		AbstractDocumentPart parent = getParent();
		// Root parts answer false; the answer otherwise comes from the parent chain.
		return parent == null ? false : parent.isFromHeaderOrFooterOrWatermark();
	}
	
	public WatermarkInstance getParentWatermarkInstance()
	{
		AbstractDocumentPart parent = getParent();
		while (parent != null) {
			if (parent instanceof WatermarkInstance) {
				return (WatermarkInstance)parent;
			}
			parent = parent.getParent();
		}
		return null;
	}

	public void insertParentedLeafMark(int position, ParentedLeafElement mark) {
		// The message uses simple class names; for an image mark in a paragraph, it reads "Not
		// possible to insert Image into Paragraph".
		throw new DocumentOperationException(this, MessageFormat.format(CANNOT_INSERT_MARK, mark.getClass().getSimpleName(), this.getClass().getSimpleName()));
	}
}
