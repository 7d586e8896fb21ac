package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.editor.device.ImageData;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Base class for all parts of a document (paragraph, page, section)
 */
public abstract class AbstractDocumentPart extends AbstractDocumentElement implements Element {
  
  final static String CANNOT_INSERT = "Cannot insert here";
  
  private final static String CANNOT_INSERT_DOCUMENT_SECTION = "Not possible to insert document section into ";
  private final static String CANNOT_INSERT_COLUMN_BREAK = "Not possible to insert column break into ";
  private final static String CANNOT_INSERT_PAGE_BREAK = "Not possible to insert page break into ";
  private final static String CANNOT_INSERT_HYPHENATION_MARK = "Not possible to insert hyphenation mark into ";
  private final static String CANNOT_INSERT_NO_CASE_CORRECTION_MARK = "Not possible to insert no case correction mark into ";
  private final static String CANNOT_INSERT_NOTE_REFERENCE_MARK = "Not possible to insert note reference mark into ";
  final static String CANNOT_INSERT_IMAGE = "Not possible to insert image into ";
	private final static String CANNOT_INSERT_PARAGRAPH_BREAK = "Not possible to insert paragraph break into ";
	private final static String CANNOT_INSERT_HEADER_INSTANCE = "Not possible to insert page header instance into ";
	private final static String CANNOT_INSERT_FOOTER_INSTANCE = "Not possible to insert page footer instance into ";
	private final static String CANNOT_INSERT_WATERMARK_INSTANCE = "Not possible to insert watermark instance into ";
	private final static String CANNOT_INSERT_TABLE_HEADER_INSTANCE = "Not possible to insert table header instance into ";
	private final static String CANNOT_INSERT_TABLE_FOOTER_INSTANCE = "Not possible to insert table footer instance into ";
  private final static String CANNOT_INSERT_MARK = "Not possible to insert {0} into {1}";
  
  /** The document this part belongs to. */
  Document mDocument;
  
  /** The element that represents the part. */
  Element mElement = null;
  
  /** Defines whether the part is protected. */
  private boolean mIsProtected;
  
  /** The id of the part - needed for debugging. */
  private final int mPartId;

  /**
   * Constructor. 
   * @param document the document the part belongs to
   */
  public AbstractDocumentPart(Document document) {
    mDocument = document;
    // The document must not be null here, because it hands out the id. The id is taken once and
    // never changes for this part.
    mPartId = document.newPartId();
  }
  
  /** {@inheritDoc} */
  @Override
  public Document getDocument() {
    return mDocument;
  }

  /**
   * Getter for the parent.
   * @return the parent or null if not known
   */
  public abstract AbstractDocumentPart getParent();

  /** {@inheritDoc} */
  @Override
  public AbstractDocumentElement getParentElement() {
    // A part without a parent reports the document as its parent element, so walking up the
    // element tree always ends at the document.
    AbstractDocumentPart parent = getParent();
    if (parent == null) {
      return getDocument();
    } else {
      return parent;
    }
  }

  /**
   * Informs the document that the part has changed.
   */
  public void firePartChanged() {
    // The change counter is bumped before the document is notified, so anything the notification
    // triggers already sees the new value.
    incLastChange();
		mDocument.firePartChanged(this);
	}

  /**
   * Informs the document, that some elements were inserted.
   * @param offset the offset of the first inserted element
   * @param length the number of inserted elements
   */
  public void fireElementsInserted(int offset, int length) {
		mDocument.fireElementsInserted(this, offset, length);
	}

  /**
   * Informs the document, that some elements were removed.
   * @param offset the offset of the first removed element
   * @param length the number of removed elements
   */
  public void fireElementsRemoved(int offset, int length) {
		mDocument.fireElementsRemoved(this, offset, length);
	}

  /** {@inheritDoc} */
  @Override
  public boolean isProtected() {
    // Protection is inherited. A part counts as protected if it or any ancestor has the flag set,
    // so setProtected(false) on a child cannot lift an ancestor's protection.
    AbstractDocumentPart parent = getParent();
    if (parent == null) {
      return mIsProtected;
    } else {
      if (mIsProtected || parent.isProtected()) {
        return true;
      } else {
        return false;
      }
    }
  }

  /**
   * Setter for the protection flag.
   * @param value <code>true</code> = part is protected
   */
  void setProtected(boolean value) {
    mIsProtected = value;
  }

  /**
   * Retrieves the part that contains the given position.
   * @param position position in the document
   * @return the found part or null if none
   */
  abstract AbstractDocumentPart getPartAtPosition(int position);

  /**
   * Inserts the given letter at the specified position.
   * @param position the position to insert the letter at
   * @param characterDefinitionOrImage the letter to insert
   */
  abstract void insertLetter(int position, Letter characterDefinitionOrImage);

  /**
   * Inserts the given string at the specified position.
   * @param position position to insert the string at
   * @param text the text to insert
   * @param fontData the font to use 
   * @param preferPreviousFont if <code>true</code>, the font of the previous element is preferred
   * @return position of the last character inserted
   */
  abstract int insertString(int position, String text, FontData fontData, boolean preferPreviousFont);

  /**
   * Inserts a variable into the document
   * @param position position to insert the variable at
   * @param variableName the name of the variable
   * @param variableValues the values of the variable, if already known
   * @param fontData the font to use 
   * @param shadowText the shadow text of the variable
   */
  abstract void insertVariable(int position, VariableName variableName, VariableValues variableValues, 
      FontData fontData, String shadowText);
  
  /**
   * Replaces the word at the specified position with the given string.
   * @param position position to insert the string at
   * @param length the number of characters of the word to replace (starting at position)
   * @param text the replacement text to insert
   * @param allCaps if the word should be set to display in all caps  
   * @return the font information at the position, where the first letter of the replacement 
   * text is located
   */
  abstract FontData replaceWord(int position, int length, String text, boolean allCaps);

  /**
   * Inserts a command at the specified position.
   * @param position the position to insert the command at
   * @param command the command to insert
   * @param fontData the font to assign to the command or null
   */
  abstract void insertCommand(int position, Command command, FontData fontData);

  /**
   * Inserts a field that prevents editing text in a document
   * @param position the position to insert the field at
   * @param protectionMark the field to insert 
   * @param fontData the font to assign to the field or null
   */
  abstract void insertProtectionMark(int position, ProtectionMark protectionMark, FontData fontData);

  /**
   * Deletes the characters and paragraphs in the specified range.
   * @param from first (=inclusive) letter to delete
   * @param length number of characters to delete
   * @param removedPartsManager the undo manager to store removed parts in
   * @param concatTextFromSelection if <code>true</code> adjacent text elements from current 
   * selection will be concatenated
   * @return index of the first letter that was deleted
   */
  abstract int delete(int from, int length, UndoManager removedPartsManager, boolean concatTextFromSelection);

  /**
   * Joins this part with the specified next sibling.
   * @param nextSibling the sibling to join with
   * @param offset the position of the first inserted element
   * @param updateAnchor if <code>true</code> the anchor instance should be updated to point to previous 
   * element
   * @param fireEvent if <code>true</code> an event is fired
   * @return the position of the first inserted or deleted paragraph mark
   */
  abstract int joinWithNextSibling(AbstractDocumentPart nextSibling, int offset, boolean updateAnchor, boolean fireEvent);

  /**
   * @param nextSibling
   * @return <code>true</code> if the part can be joined with the 
   * specified next sibling
   */
  abstract boolean canJoinWithNextSibling(AbstractDocumentPart nextSibling);
  
  /**
   * Joins this part with the given part.
   * @param other the part to join with
   * @param offset position to join at
   * @param updateAnchor if <code>true</code> the anchor instance should be updated
   * @return index of the position where the inserted/deleted paragraph mark was located
   */
  abstract int joinWith(AbstractDocumentPart other, int offset, boolean updateAnchor);

  /**
   * @param sibling
   * @return <code>true</code> if the part can be joined with the given sibling
   */
  abstract boolean canJoinWith(AbstractDocumentPart sibling);
  
  /**
   * Inserts a paragraph break at the specified position.
   * @param offset offset in the document 
   * @param isInModel flag whether the insertion is done on a part that is already inserted into the model
   * @param fontData the font data to use as attributes for the paragraph mark
   * @return the resulting position
   * @throws DocumentOperationException if this operation is not allowed
   * on this part type
   */
  int insertParagraphBreak(int offset, boolean isInModel, FontData fontData) 
    throws DocumentOperationException {
    // Default for part types that do not accept this insertion. Subclasses that support it
    // override the method. The message ends with the runtime class name, so it names the concrete
    // part type.
    throw new DocumentOperationException(this,
      CANNOT_INSERT_PARAGRAPH_BREAK + getClass().getName());
  }

	/**
	 * Inserts a rectangular mark that defines the place where a word should be hyphenated at the specified position.
	 * @param offset offset in the document
	 * @param fontData the font data of the hyphenation mark
	 * @param insertedMark the mark to insert
	 * @throws DocumentOperationException if this operation is not allowed
	 * on this part type
	 */
	void insertHyphenationMark(int offset, FontData fontData, HyphenationMark insertedMark)
    throws DocumentOperationException {
		throw new DocumentOperationException(this,
			CANNOT_INSERT_HYPHENATION_MARK + getClass().getName());
	}

	/**
	 * Result of {@link #insertImage(int, ImageData, int, int, int[], ImagePropertyMap, boolean, boolean)}
	 * operation.
	 */
	static class InsertImageResult {

	    private final Image mImage;
	    private final Paragraph mParagraphToVisit;
	    
      public InsertImageResult(Image image) {
        this(image, null /* paragraphToVisit */);
      }

      public InsertImageResult(Image image, Paragraph paragraphToVisit) {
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
	 * Inserts an image at the specified position.
	 * @param offset offset in the document
	 * @param imageData the descriptor of the image environment
	 * @param lineHeight the height of the line
	 * @param lineDescent the descent of the line
	 * @param inserted array for insertion results
	 * @param imageProperties detailed properties of the image to insert
	 * @param isInModel flag whether the insertion is done on a part that is already inserted into the model
	 * @param barcodeDefinition whether the image is a barcode definition
	 * @return the results of insertion 
	 */
	InsertImageResult insertImage(int offset, ImageData imageData, int lineHeight, 
	    int lineDescent, int[] inserted, ImagePropertyMap imageProperties, boolean isInModel,
      boolean barcodeDefinition) {
	  // insertImage, insertNoCaseCorrection, insertNoteReference and insertParentedLeafMark throw
	  // this exception without declaring it, so DocumentOperationException must be unchecked.
	  // Callers are not forced to catch it.
	  throw new DocumentOperationException(this,
	      CANNOT_INSERT_IMAGE + getClass().getName());
	}

  /**
   * Inserts a page break at the specified position.
   * @param offset offset in the document 
   * @param isInModel flag whether the insertion is done on a part that is already inserted into the model
   * @param pageBreakType the type of the page break to insert
   * @throws DocumentOperationException if this operation is not allowed
   * on this part type
   */
  int insertPageBreak(int offset, boolean isInModel, BreakType pageBreakType) 
      throws DocumentOperationException {
    throw new DocumentOperationException(this,
      CANNOT_INSERT_PAGE_BREAK + getClass().getName());
  }

  /**
   * Inserts a column break at the specified position.
   * @param offset offset in the document 
   * @throws DocumentOperationException if this operation is not allowed
   * on this part type
   */
  int insertColumnBreak(int offset) 
    throws DocumentOperationException {
  throw new DocumentOperationException(this,
    CANNOT_INSERT_COLUMN_BREAK + getClass().getName());
  }

  /**
   * Inserts a document section break at the specified position.
   * @param offset offset in the document 
   * @param inheritParts whether the operation is undoable
   * @return the inserted section
   * @throws DocumentOperationException if this operation is not allowed
   * on this part type
   */
  DocumentSection insertDocumentSection(int offset, boolean inheritParts) 
      throws DocumentOperationException {
    throw new DocumentOperationException(this,
        CANNOT_INSERT_DOCUMENT_SECTION + getClass().getName());
  }

  /**
   * Result of {@link #insertTable(int, FontData, boolean, boolean, boolean)} operation.
   */
	static class InsertTableResult {

		private final Table mTable;
		/**
		 * The number of elements inserted in front of the table.
		 */
		private final int mElementsInsertedBefore;
		/**
		 * @return the elementsInsertedBefore
		 */
		int getElementsInsertedBefore() {
			return mElementsInsertedBefore;
		}

		/**
		 * @return the table
		 */
		Table getTable() {
			return mTable;
		}

		InsertTableResult(int elementsInsertedBefore, Table table) {
			super();
			mElementsInsertedBefore = elementsInsertedBefore;
			mTable = table;
		}
		
	}
	
  /**
   * Inserts a new table at the specified offset.
   * @param offset document position where to insert the table
   * @param defaultFont the default font to use for elements
   * @param fireEvent if <code>true</code> an event is fired
   * @param splitAtParagraphEnd if <code>true</code>, the part at the insertion position will be
   * split
   * @param isInModel flag whether the insertion is done on a part that is already inserted into the model
   * @return the results of insertion
   * @throws DocumentOperationException if this operation is not allowed
   * on this part type
   */
	InsertTableResult insertTable(int offset, FontData defaultFont, boolean fireEvent, boolean splitAtParagraphEnd, 
			boolean isInModel) 
		throws DocumentOperationException {
		throw new DocumentOperationException(this,
			CANNOT_INSERT_DOCUMENT_SECTION + getClass().getName());
	}
	
  /**
   * Inserts a new page header instance
   * @param offset document position where to insert the part
   * @return the inserted page header
   * @throws DocumentOperationException if this operation is not allowed
   * on this part type
   */
  PageHeaderInstance insertPageHeaderInstance(int offset) 
    throws DocumentOperationException {
    throw new DocumentOperationException(this,
      CANNOT_INSERT_HEADER_INSTANCE + getClass().getName());
  }

  /**
   * Inserts a new page footer instance
   * @param offset document position where to insert the part
   * @return the inserted page footer
   * @throws DocumentOperationException if this operation is not allowed
   * on this part type
   */
  PageFooterInstance insertPageFooterInstance(int offset) 
    throws DocumentOperationException {
    throw new DocumentOperationException(this,
      CANNOT_INSERT_FOOTER_INSTANCE + getClass().getName());
  }

  /**
   * Inserts a new watermark instance
   * @param offset document position where to insert the part
   * @return the inserted watermark
   * @throws DocumentOperationException if this operation is not allowed
   * on this part type
   */
  WatermarkInstance insertWatermarkInstance(int offset) 
    throws DocumentOperationException {
    throw new DocumentOperationException(this,
      CANNOT_INSERT_WATERMARK_INSTANCE + getClass().getName());
  }

  /**
   * Inserts a new table header instance
   * @param offset document position where to insert the part
   * @return the inserted header
   * @throws DocumentOperationException if this operation is not allowed
   * on this part type
   */
  AbstractTableHeaderFooterInstance insertTableHeaderInstance(int offset) 
    throws DocumentOperationException {
    throw new DocumentOperationException(this,
      CANNOT_INSERT_TABLE_HEADER_INSTANCE + getClass().getName());
  }

  /**
   * Inserts a new table footer instance
   * @param offset document position where to insert the part
   * @return the inserted footer
   * @throws DocumentOperationException if this operation is not allowed
   * on this part type
   */
  AbstractTableHeaderFooterInstance insertTableFooterInstance(int offset) 
    throws DocumentOperationException {
    throw new DocumentOperationException(this,
      CANNOT_INSERT_TABLE_FOOTER_INSTANCE + getClass().getName());
  }
  
  /**
   * Sets the borders of the table cell at the specified position.
   * @param from model offset to start setting the border 
   * @param length the length of the area to set the border
   * @param tableCellBorders the borders to set
   * @param updateAnchor if <code>true</code> the anchor instance should be updated to point to previous 
   * element
   */
  abstract void setCellBorders(int from, int length, TableCellBorders tableCellBorders, boolean updateAnchor);

  /**
   * Retrieves the table cell borders at the specified position.
   * @param offset model offset 
   * @return the borders at the given offset
   */
  abstract TableCellBorders getCellBorders(int offset);
  
  /**
   * Retrieves the index of the given child in the subelement array of this instance.
   * @param subelement subelement to retrieve the index of
   * @return the index of the subelement in the subelement array
   * or -1 if not found
   */
  abstract int getChildIndex(AbstractDocumentPart subelement);

  /**
   * Stores the text of the specified region into the given buffer.
   * @param from first (=inclusive) letter to retrieve
   * @param length number of characters to store
   * @param convertHiddenToUnderscore if set the hidden text will be converted to underscores
   * @param buffer buffer to store the characters in
   * @param wordSeparator separator to put between the words
   * @param ignoreCase ignore case
   * @return index behind the last element in the buffer that was added
   */
  abstract int getAsText(int from, int length, boolean convertHiddenToUnderscore, StringBuffer buffer, 
      String wordSeparator, boolean ignoreCase);

  /**
   * Tests whether the given range contains any element with text. 
   * @param from first (=inclusive) letter to check
   * @param length number of characters to check
   * @param minTextSize the minimum text size
   * @return <code>true</code> if text was found
   */
  abstract boolean hasAnyText(int from, int length, int minTextSize);

  /**
   * Retrieves the next word
   * @param position offset in the document
   * @param includePrevious flag whether the word up to the current position should be included
   * @param spellcheckerEngine the spell checker engine
   * @param includeSurroundingWhitespace if true the surrounding whitespace chars will be 
   * included in the result
   * @return word info with the model offsets read. Null if not available
   */
  abstract Word getNextWord(int position, boolean includePrevious, SpellcheckerEngine spellcheckerEngine, 
      boolean includeSurroundingWhitespace);

  /**
   * Retrieves the previous word
   * @param position offset in the document
   * @param checker spell checker 
   * @param includeSurroundingWhitespace if true the surrounding whitespace chars will be 
   * included in the result
   * @return word info with the model offsets read. Null if not available
   */
  abstract Word getPreviousWord(int position, SpellcheckerEngine checker, 
      boolean includeSurroundingWhitespace);
  
	/**
	 * Retrieves the next text chunk that starts at the given position.
	 * @param position offset in the document
	 * @return position info with the model offsets read. Null if not available
	 */
	abstract Word getNextTextChunk(int position);
  
	/**
	 * Retrieves the information about an error at a given position.
	 * @param position offset in the document
	 * @return the error definition or <code>null</code> if no error at position
	 */
	abstract Paragraph.SpellingError getSpellingErrorAt(int position);
	
	/**
	 * Retrieves font info at the given offset.
	 * @param offset the offset to retrieve 
	 * @return the font information at given position
	 */
	FontInformation getFontAt(int offset) {
    // Returns null when the element at the offset is not a leaf. This includes the case where
    // getElementAt falls back to a non-leaf part element.
    Element res = getElementAt(offset);
    if (res instanceof LeafElement) {
      return ((LeafElement)res).getFontInformation();
    } else {
      return null;
    }
	}

	/**
	 * Return the style of the paragraph at a given position.
	 * @param offset the offset to retrieve 
	 * @return a style with all the relevant data applied
	 */
  public abstract ParagraphStyle getStyleAt(int offset);

  /**
   * Retrieves the style that defines the given positions.
   * @param from first (=inclusive) character
   * @param length number of character to compute
   * @return the style that defines these positions
   */
  abstract ParagraphStyle getStyleAt(int from, int length);
  
	/**
	 * Retrieves the element at the given offset.
	 * @param offset the offset to retrieve
	 * @return the editor element at the given position or
	 * the part element, if no part contains the position
	 */
	public Element getElementAt(int offset) {
		// Looks up the part covering the offset and asks it for the element. If no part covers the
		// offset, this part's own element is returned.
		AbstractDocumentPart child = getPartAtPosition(offset);
		if (child != null) {
			return child.getElement(offset);
		} else {
			return mElement;
		}
	}

  /**
   * Retrieves the element at the specified offset.
   * @param offset the offset to retrieve the element for
   * @return the child at the given offset or the part element if behind the children
   */
  Element getElement(int offset) {
    int ofs = getStartOffset();
    // The offset is turned into a child index relative to this part's start, so each child is
    // assumed to take exactly one position. With start offset 100 and 3 children, offset 101
    // yields child 1, and offset 103 or beyond yields mElement. The offset must not be below
    // getStartOffset(), because a negative index is passed on to getChild.
    int idx = offset - ofs;
    if (idx < getChildCount()) {
      return getChild(offset - ofs);
    } else {
      return mElement;
    }
  }
  
  
  /**
   * Retrieves the index of the given element in the sub element array.
   * @param element the element to retrieve the index of
   * @return the index of the element of -1 if not found.
   */
  int getElementIndex(Element element) {
    // Compares by identity, not equals, searching from the last child backwards. Returns -1 when
    // the element is not a direct child.
    for (int i = getChildCount() -1; i >= 0; i--) {
      Element e = getChild(i);
      if (e == element) {
        return i;
      }
    }
    return -1;
  }
  
	/** {@inheritDoc} */
  @Override
	public abstract int getChildCount();

	/** {@inheritDoc} */
  @Override
	public abstract Element getChild(int index);

  /**
   * Retrieves the offset of the given child.
   * @param e the subelement to retrieve the offset of
   * @return the offset of the child in this part
   */
  public abstract int getChildOffset(Element e);

  /**
   * Retrieves the index of the given element.
   * @param el the element to retrieve the index of
   * @return index or -1 if not found
   */
  public abstract int indexOf(Element el);
    
	/**
	 * Tests whether an operation is allowed on this part at a given offset.
	 * @param offset offset in the document
	 * @param operation operation to invoke
	 * @param data additional operation specific data
	 * @return <code>true</code> if operation is allowed, <code>false</code> if not
	 */
  abstract boolean isOperationAllowed(int offset, DocumentOperation operation, Object data);

	/**
	 * Tests whether an operation is allowed on this part for the given range
	 * See details at {@link #isOperationAllowed(int, DocumentOperation, Object)}.
	 * @param offset offset in the document
	 * @param length number of characters to insert/delete
	 * @param operation operation to invoke
	 * @param data operation specific data
	 * @param allowMatchingParts allow matching parts for the whole range
	 * @return <code>true</code> if operation is allowed on each part, <code>false</code> if not
	 */
	abstract boolean isOperationAllowed(
		int offset, 
		int length, 
		DocumentOperation operation,
		Object data,
		boolean allowMatchingParts);
	
	/**
	 * Applies the given style to the specified region.
	 * @param from offset in the document
	 * @param length number of characters to set.
	 * @param style style to apply
   * @param disableUpdate if true, no screen update will be done
   * @param displayInfo the display info or null
   * @param displayInfoPartFilter filter for the paragraphs to take display info from
   * @param undoStyleChange undo instance of the change
	 */
  abstract void setStyleAt(
      int from, int length, ParagraphStyle style, boolean disableUpdate,
      StyleDisplayInfo displayInfo, Predicate<Paragraph> displayInfoPartFilter, UndoStyleChange undoStyleChange);

  /**
	 * Applies the font given at the specified region.
	 * @param from offset in the document
	 * @param length number of characters to set.
	 * @param font defines the new font
	 * @param changedAttributes attributes that were changed
	 * @param undoFontChange the object to store the undo informations in
   */
  abstract void setFontAt(int from, int length, FontInformation font, int changedAttributes, UndoFontChange undoFontChange);

  /**
   * Sets the alignment at the specified position. 
   * @param from offset to start setting the alignment at   
   * @param length the length of the area to set the alignment
   * @param alignment alignment to set
   * @param disableUpdate if <code>true</code> no screen update will happen
   */
  abstract void setAlignment(int from, int length, ParagraphAlign alignment, boolean disableUpdate);

	/**
	 * Sets the tabs at the specified position. 
	 * @param from offset to start setting the tab stops at   
	 * @param length the length of the area to set the tab stops
	 * @param tabStops tab stops to set
	 * @param disableUpdate if <code>true</code> no screen update will happen
	 */
	abstract void setTabs(int from, int length, List<TabStop> tabStops, boolean disableUpdate);

  /**
   * Retrieves the paragraph alignment of the specified part of the paragraph.
   * @param from offset in the document to read the alignment from
   * @param length number of characters whose alignment will be computed
   * @param fromModel if true, the alignment will be retrieved from the model directly
   * @return the alignment
   */
  abstract ParagraphAlign getAlignmentAt(int from, int length, boolean fromModel);
  
  /**
   * Sets the border for the specified region.
   * @param from offset in the document
   * @param length number of characters to set.
   * @param box box definition to set
   * @param disableUpdate if <code>true</code> no screen update will happen
   */
  abstract void setBox(int from, int length, ParagraphBox box, boolean disableUpdate);
  
  /**
   * Retrieves the paragraph indents of the specified part of the paragraph.
   * @param from offset in the document to read the indents from
   * @param length number of characters whose indents will be computed
   * @param current current position
   * @param result the paragraph indents to which the result values will be added
   */
  abstract void getIndentsAt(int from, int length, int current, ParagraphIndents result);

  /**
   * Sets the paragraph indents of the specified part of the paragraph. 
   * @param from offset to start setting the indents at   
   * @param length the length of the area to set the indents
   * @param sectionValues paragraph indents to set
   * @param undoable if <code>true</code> screen update and undo must happen
   * @return information about the values actually used
   */
  abstract ParagraphIndents.SectionValuesUsed setIndentsAt(
      int from, int length, ParagraphIndents sectionValues, boolean undoable);

  /**
   * Sets the paragraph properties of the specified part of the paragraph. 
   * @param from offset to start setting the properties at   
   * @param length the length of the area to set the properties
   * @param properties properties to set
   * @param allProperties properties set from the model
   * @param undoable if <code>true</code> screen update and undo must happen  
   */
  abstract void setParagraphProperties(
      int from, int length, HashMap properties, HashMap allProperties, boolean undoable);
  
  /**
   * Sets the table properties of the specified region.
   * @param from offset to start setting the properties at   
   * @param length the end of the area to set the properties
   * @param tableProperties properties to set
   * @param parentTableProperties properties set from the model
   * @param undoable if <code>true</code> screen update and undo must happen  
   */
  void setTableProperties(int from, int length, HashMap tableProperties, HashMap parentTableProperties, boolean undoable) {}

  /**
   * Prepares a change of paragraph properties.
   * @param from offset in the document
   * @param length the length of the area
   * @param undoable if <code>true</code> screen update and undo must happen
   * @return the result position
   */
  abstract int prepareParagraphPropertiesChange(int from, int length, boolean undoable);

  /**
   * Retrieves the paragraph properties at the specified position.
   * @param from offset in the document to read the properties from
   * @param length the length of the area to read properties from
   * @param fromModel if true, the paragraph properties will be retrieved from the model directly
   * @param onlyFirstSection if true, only the first section will be considered
   * @param properties the map to which the paragraph properties will be stored
   */
  abstract void getParagraphProperties(int from, int length, boolean fromModel, boolean onlyFirstSection, 
      HashMap properties);
  
  /**
   * Retrieves the paragraph property names at the specified position.
   * @param from offset in the document to read the names from
   * @param length the length of the area to read names from
   * @param fromModel if true, the paragraph properties will be retrieved from the model directly
   * @param names the set to which the names will be added
   */
  abstract void getParagraphPropertyNames(int from, int length, boolean fromModel, Set<String> names);
  
  /**
   * Retrieves the values of the given paragraph property names. 
   * @param from offset in the document to read the values from
   * @param length the length of the area to read values from
   * @param names the names of properties to read
   * @param values result map
   */
  abstract void getParagraphPropertyValues(int from, int length, Set<String> names, HashMap<String, Object> values);
  
  /**
   * Resets given paragraph properties in the document at the specified position
   * @param from offset in the document to reset the values at
   * @param length the length of the area to reset values
   * @param updateAnchor if <code>true</code> the anchor instance will be updated to point
   * to previous element
   * @param properties the properties to reset
   * @param changedProperties changed properties
   * @param onlyFirstSection if true, only the first section will be considered
   */
  abstract void resetParagraphProperties(int from, int length, 
      boolean updateAnchor, HashMap properties, HashMap changedProperties, boolean onlyFirstSection);

  /**
   * Resets given table properties in the document at the specified position
   * @param from offset in the document to reset the values at
   * @param to the end of the area to reset values
   * @param properties the properties to reset
   * @param propertiesSetFromModel properties set from the model
   * @param undoable if <code>true</code> screen update and undo must happen
   */
  void resetTableProperties(
      int from, int to, HashMap properties,  
      HashMap propertiesSetFromModel, boolean undoable) {}
  
  /**
   * Tests, if modifcation of table properties is allowed here
   * @param offset offset in the document
   * @return true, if the modification is allowed
   */
  boolean isTableModificationAllowed(int offset) {
    // The base class only asks its ancestors. The root part answers false, so only a subclass
    // override somewhere up the chain can allow table modification.
    AbstractDocumentPart parent = getParent();
    if (parent == null) {
      return false;
    } else {
      return parent.isTableModificationAllowed(offset);
    }
  }
  
  /**
   * Resets changed attributes in the document at the specified position
   * @param from offset in the document to reset the values at
   * @param length the length of the area to reset values
   * @param font the default font
   */
  abstract void clearChangedAttributes(int from, int length, FontInformation font);

  /**
   * Resets changed list bullet attributes in the document at the specified position
   * @param from offset in the document to reset the values at
   * @param length the length of the area to reset values
   * @param font the default font
   */
  abstract void clearChangedBulletAttributes(int from, int length, FontInformation font);
  
  /**
   * Informs the instance about a spelling error.
   * @param fromPosition offset in the document where the error starts 
   * @param length number of characters the error covers
   * @param suggestions the list of word suggestions to correct this error or null
   * @param updateAnchor if <code>true</code> the anchor instance should be updated to point to previous 
   * element
   */
  abstract void addSpellingError(int fromPosition, int length, List<String> suggestions, boolean updateAnchor);
  
	/**
	 * Removes spelling error informations from the specified range.
	 * @param fromPosition offset in the document where the region starts 
	 * @param length number of characters the region covers
	 */
	abstract void removeSpellingError(int fromPosition, int length);
	
	/**
	 * Removes all the spelling errors from this part
	 */
	abstract void removeAllSpellingErrors();

	/**
	 * Creates a default child for empty parts.
	 * @param fontData the default font to create the text element with
	 */
	abstract void createDefaultChild(FontData fontData);
	
  /**
   * Tests whether the given two intervals intersect.
   * 
   * @param start1 start of first interval
   * @param end1 end of first interval
   * @param start2 start of second interval
   * @param end2 end of second interval
   * @return <code>true</code> = intersection exists,
   * <code>false</code> = no intersection 
   */
	public static boolean testIntervalIntersection(
			int start1, 
			int end1, 
			int start2, 
			int end2) {
			
		// For intervals with start <= end this returns true exactly when start2 <= end1, unless
		// interval 2 starts before start1 and ends at or before it. The result depends on argument
		// order at touching bounds: (0,10,10,20) gives true, but (10,20,0,10) gives false. An
		// empty interval 2 at start1, as in (5,9,5,5), gives true.
		return (start2 >= start1 || end2 > start1 || start2 >= end1 || end2 > end1) 
			&& (start2 <= start1 || end2 < start1 || start2 <= end1 || end2 < end1);
	}

  /**
   * Tests whether the given two intervals intersect, touching bounds excluded.
   * 
   * @param start1 start of first interval
   * @param end1 end of first interval
   * @param start2 start of second interval
   * @param end2 end of second interval
   * @return <code>true</code> = intersection exists,
   * <code>false</code> = no intersection 
   */
	static boolean testIntervalIntersectionExact(
			int start1, 
			int end1, 
			int start2, 
			int end2) {
			
		// For intervals with start <= end this reduces to end2 >= start1 && start2 <= end1.
		// Touching bounds therefore count as intersecting in either order: (0,10,10,20) and
		// (10,20,0,10) both give true. Only a gap of at least one position, as in (0,10,11,20),
		// gives false.
		return (start2 >= start1 || end2 >= start1 || start2 >= end1 || end2 >= end1) 
			&& (start2 <= start1 || end2 <= start1 || start2 <= end1 || end2 <= end1);
	}

  /**
   * Updates the underlying element of the part.
   * @param cache cache to get the element for
   * @param partCharacter the character to get new element for
   * @param fontData the new font data that should be used for the element 
   */
  void updatePartElementFont(LetterCache cache, char partCharacter, FontData fontData) {
    // Replaces the part element with the cached letter for the new font and bumps the change
    // counter. No change event is fired here.
    mElement = cache.getLetter(partCharacter, fontData);
    incLastChange();
  }

  /** {@inheritDoc} */
  @Override
  public FontData getFont() {
    Document document = getDocument();
    // The read lock is held for the whole recursive search and is released in finally, even if the
    // search throws.
    document.readLock();
    try {
      return getElementFont();
    } finally {
      document.readUnlock();
    }
  }

  /**
   * Retrieves the font of the part element or of the last child that has one.
   * @return the font or null if none
   */
  public FontData getElementFont() {
    // Search order: the part's own element first, then the children from last to first, recursing
    // into nested parts. The first non-null font wins, so the latest content that has a font
    // decides. Returns null if nothing in the subtree has one.
    FontData result = null;
    if (mElement instanceof LeafElement) {
      result = ((LeafElement)mElement).getFont();
      if (result != null) {
        return result;
      }
    }
    for (int i = getChildCount() - 1; i >= 0; i--) {
      Element e = getChild(i);
      if (e instanceof AbstractDocumentPart) {
        result = ((AbstractDocumentPart)e).getElementFont();
      } else if (e instanceof LeafElement) {
        result = ((LeafElement)e).getFont();
      }
      if (result != null) {
        return result;
      }
    }
    return null;
  }

  /**
   * Retrieves the part id
   * @return the part id of this part (used for debugging)
   */
  public int getPartId() {
    return mPartId;
  }

  /**
   * Method that is called immediately before this part is removed.
   */
  void beforeRemoval() {
  }

  /** {@inheritDoc} */
  @Override
  public char getCharacter() {
    // mElement may be the part itself. Delegating in that case would call this method again
    // without end, so (char) 0 is returned instead, the same as when there is no element.
    if (mElement != null && mElement != this) {
      return mElement.getCharacter();
    } else {
      return 0;
    }
  }

  /**
   * Handles panick with the instance.
   */
  abstract void panick();
  
	/**
	 * Starts visiting this part.
	 * @param handler handler to receive callbacks
	 * @return the result of the operation
   * @throws ModelVisitorException if visitor indicates an error
	 */
  abstract ModelVisitorResult startVisit(ModelVisitor handler) throws ModelVisitorException;
  
	/**
	 * Visits the instance and walks further recursively to the instance's children.
   * @param visitorHelper the visitor helper to use for visiting children
   * @param handler handler to receive callbacks
   * @return the result of the operation
   * @throws ModelVisitorException if visitor indicates an error
	 */
	ModelVisitorResult visit(VisitorHelper visitorHelper, ModelVisitor handler) throws ModelVisitorException {
		// If startVisit throws, endVisit is never called. If visitChildren throws, the finally
		// block still runs endVisit with the result from startVisit, and the exception then
		// propagates.
		ModelVisitorResult result = startVisit(handler);
		try {
			result = visitorHelper.visitChildren(result, this, handler);
		} finally {
			// ABORT from the children is returned even if endVisit answers otherwise, so an abort
			// cannot be undone while the tree is being unwound.
			if (ModelVisitorResult.ABORT.equals(result)) {
				// an abort result is kept regardless of what endVisit returns
				endVisit(handler, result);
			} else {
				result = endVisit(handler, result);
			}
		}
		return result;
	}

	/**
	 * Ends visiting this part.
	 * @param handler handler to receive callbacks
	 * @param result the result of the operation so far
	 * @return the result of the operation
   * @throws ModelVisitorException if visitor indicates an error
	 */
  abstract ModelVisitorResult endVisit(ModelVisitor handler, ModelVisitorResult result) throws ModelVisitorException;
  
  /**
   * @param offset
   * @return <code>true</code> if this position is inside a protected section
   */
  boolean isInsideProtectedSection(int offset) {
    // The check looks at the character before the offset with the edit check type: offset 5 tests
    // position 4. Offset 0 has no preceding character and is never inside a protected section.
    if (offset > 0) {
      return getDocument().isInsideProtectedSection(offset - 1, Document.ProtectionCheckType.edit);
    } else {
      return false;
    }
  }

  /** {@inheritDoc} */
  @Override
  protected int addChild(int index, Element e) {
    // The parent is set only after the base class has stored the child. The debugger, if one is
    // attached, is told only about added parts, not about leaf elements.
    int result = super.addChild(index, e);
    if (e instanceof SetableParentedElement) {
      ((SetableParentedElement)e).setParent(this);
    }
    if (getDocument().getDebugger() != null && e instanceof AbstractDocumentPart) {
      getDocument().getDebugger().partAdded(getDocument().getDebugContext(), (AbstractDocumentPart)e);
    }
    return result;
  }

  /** {@inheritDoc} */
  @Override
  protected Element removeChild(int index) {
    // The child is fetched before removal because the index no longer refers to it afterwards. Its
    // parent link is cleared before the base class removes it.
    Element result = getChild(index);
    if (result instanceof SetableParentedElement) {
      ((SetableParentedElement)result).setParent(null);
    }
    super.removeChild(index);
    return result;
  }

  /**
   * Retrieves the paragraph properties of a given name in a given range and adds their
   * values to the result list.
   * @param name the name of the property to retrieve
   * @param from offset in the document to read from
   * @param length the length of the region to read values from
   * @param result an existing list to append values to
   */
  abstract void getParagraphProperty(String name, int from, int length, List result);

  /**
   * @return true, if this part contains visible content
   */
  abstract boolean hasVisibleContent();

  /**
   * @return the real locale of this part
   */
  public Locale getRealLocale() {
    // The base class returns the same value as getLocale(); subclasses may override it.
    return getLocale();
  }
  
  /**
   * Gets the locale for this part.
   * @return the locale of the document or the default locale if there is no document.
   */
  public Locale getLocale() {
    // mDocument is neither final nor private and can be reassigned, so a null document falls back
    // to the default locale.
    return mDocument == null ? Locale.getDefault() : mDocument.getLocale();
  }

  /**
   * Inserts a mark that defines that a word should not have its case corrected.
   * @param offset offset in the document
   * @param characterDefinition the mark to insert
   * @throws DocumentOperationException if this operation is not allowed on this part type
   */
  public void insertNoCaseCorrection(int offset,
      NoCaseCorrectionMarker characterDefinition) {
    throw new DocumentOperationException(this,
        CANNOT_INSERT_NO_CASE_CORRECTION_MARK + getClass().getName());
  }

  /**
   * Inserts a note reference mark.
   * @param offset offset in the document
   * @param characterDefinition the mark to insert
   * @throws DocumentOperationException if this operation is not allowed on this part type
   */
  public void insertNoteReference(int offset, NoteReferenceMarker characterDefinition) {
    throw new DocumentOperationException(this,
        CANNOT_INSERT_NOTE_REFERENCE_MARK + getClass().getName());
  }
  
  /**
   * @return the page header instance the part is located in or null if none
   */
  public AbstractPageHeaderInstance getParentHeaderInstance() {
    // Walks ancestors only, so a header instance never reports itself. The nearest enclosing
    // header instance is returned.
    AbstractDocumentPart parent = getParent();
    while (parent != null) {
      if (parent instanceof AbstractPageHeaderInstance) {
        return (AbstractPageHeaderInstance) parent;
      }
      parent = parent.getParent();
    }
    return null;
  }

  /**
   * @return true, if the part is located inside a header, footer or table header 
   * instance or false if not
   */
  public boolean isFromHeaderOrFooter() {
    // Only ancestors are checked, never the part itself. Page header instances and table
    // header/footer instances count, but watermark instances do not.
    AbstractDocumentPart parent = getParent();
    while (parent != null) {
      if (parent instanceof AbstractPageHeaderInstance) {
        return true;
      } else if (parent instanceof AbstractTableHeaderFooterInstance) {
        return true;
      }
      parent = parent.getParent();
    }
    return false;
  }

  /**
   * @return the watermark instance the part is located in or null if none
   */
  public WatermarkInstance getParentWatermarkInstance() {
    // Walks ancestors only, so a watermark instance never reports itself. The nearest enclosing
    // watermark instance is returned.
    AbstractDocumentPart parent = getParent();
    while (parent != null) {
      if (parent instanceof WatermarkInstance) {
        return (WatermarkInstance) parent;
      }
      parent = parent.getParent();
    }
    return null;
  }
  
  /**
   * Inserts a leaf mark that has a parent at the specified position.
   * @param offset offset in the document
   * @param mark the mark to insert
   * @throws DocumentOperationException if this operation is not allowed on this part type
   */
  public void insertParentedLeafMark(int offset,
      ParentedLeafElement mark) {
    // Both names are simple class names: {0} is the mark's class and {1} is this part's class.
    throw new DocumentOperationException(this, 
        MessageFormat.format(CANNOT_INSERT_MARK, mark.getClass().getSimpleName(), getClass().getSimpleName()));
  }

  /**
   * @return true, if the part is located inside a header, footer or watermark
   */
  public boolean isFromHeaderOrFooterOrWatermark() {
    // The base class only delegates upwards, and a part without a parent answers false. A true
    // result can only come from a subclass override in the parent chain.
    AbstractDocumentPart parent = getParent();
    return parent == null ? false : parent.isFromHeaderOrFooterOrWatermark();
  }

}
