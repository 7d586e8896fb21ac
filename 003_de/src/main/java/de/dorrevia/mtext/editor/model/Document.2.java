package de.dorrevia.mtext.editor.model;
import de.dorrevia.mtext.api.databinding.DataProvider;
import de.dorrevia.mtext.editor.device.ImageData;
import de.dorrevia.mtext.format.dataprovider.DataProviderManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

// This file is an excerpt of the Document class. It holds the methods that insert notes, links,
// images, characters, strings, commands and breaks into the document, plus the operation checks
// that go with them. Members used here but declared in other parts of the class:
//   boolean isLoading()
//   public int getLength()
//   public AbstractDocumentPart getPartAtPosition(int position)
//   public static boolean isInsertableCharacter(char c)
//   private void setupImageData(AbstractDocumentPart imageDataParent, ImageData imageData)
//   private void adjustImageSize(int position, ImageData imageData, ImagePropertyMap properties)
//   private int getLineHeightAt(int position)
//   public int delete(boolean updateUserActionProperties, int position, int count, boolean undoable)
//   public LetterCache getLetterCache()
//   public Element getChild(int index)
//   public int getChildCount()
//   public boolean isProtected()
//   public ModelRange getModelAt(int position)
//   public UndoManager getUndoManager()
//   void readLock()
//   void readUnlock()
//   private void writeLock()
//   private void writeUnlock()
//   public boolean isSigned()
//   private void modified()
//   public boolean setUserDefinedProperty(String propertyName, String value, boolean undoable, boolean groupForward, boolean triggerReformat)
//   public boolean isInsertCommands()
//   public NoteManager getNoteManager()
public class Document extends AbstractDocumentElement implements Element, IParagraphStyleProvider,
        BitmapImageData.InlineBarcodeResolver {

    private CommandList mCommands;
    private transient IncrementalVisitorHandler mVisitorHandler;
    private transient CommandFactory mCommandFactory;
    private DataProviderManager mDataProviderManager;

    public int insertNoteReference(int textPosition, FontData font, String referencedNoteIds, boolean undoable) {
        this.writeLock();
        try {
            AbstractDocumentPart part = this.getPartAtPosition(textPosition);
            if (part == null) {
                return 0;
            }
            if (undoable) {
                // The undo record is added before the ids are resolved, and it keeps the raw id
                // string.
                this.getUndoManager().addUndo(new UndoInsertNoteReference(false, textPosition, font, referencedNoteIds));
            }
            ArrayList<NoteReferenceMarker.ReferencedNoteItem> referencedNoteItems = new ArrayList<NoteReferenceMarker.ReferencedNoteItem>();
            // The id list is comma separated. StringTokenizer yields no empty tokens, so charAt(0)
            // always has a character to read.
            StringTokenizer stringTokenizer = new StringTokenizer(referencedNoteIds, ",");
            while (stringTokenizer.hasMoreTokens()) {
                String noteId = stringTokenizer.nextToken();
                // ids may be enclosed in single quotes
                if (noteId.charAt(0) == '\'' && noteId.charAt(noteId.length() - 1) == '\'') {
                    // Quotes are stripped only when both ends carry one.
                    noteId = noteId.substring(1, noteId.length() -1);
                }
                Note note = this.getNoteManager().getNoteDefition(noteId);
                // One unknown id aborts the whole insert with an exception. The finally block
                // still releases the lock.
                if (note == null) {
                    throw new MTextFormatException(MTextFormattingErrorType.NOTE_DEFINITION_NOT_FOUND, "Note definition with ID '" + referencedNoteIds + "' not found", Localizator.formatMessage("NOTE_DEFINITION_NOT_FOUND", new String[] { referencedNoteIds }));
                }
                String noteNumber = note.getNumber();
                NoteReferenceMarker.ReferencedNoteItem referencedNoteItem = new NoteReferenceMarker.ReferencedNoteItem(noteId, noteNumber, note.getType());
                referencedNoteItems.add(referencedNoteItem);
            }
            NoteReferenceMarker noteReferenceMarker = new NoteReferenceMarker(part, font, referencedNoteItems, referencedNoteIds, this.getNoteManager());
            part.insertNoteReference(textPosition, noteReferenceMarker);
            return 1;
        }
        finally {
            this.writeUnlock();
        }
    }

    public int insertNoteLabel(int textPosition, FontData font, String noteLabel) {
        this.writeLock();
        try {
            AbstractDocumentPart part = this.getPartAtPosition(textPosition);
            if (part == null) {
                return 0;
            }
            this.modified();
            NoteLabelMarker noteLabelMarker = new NoteLabelMarker(noteLabel, part, font);
            part.insertParentedLeafMark(textPosition, noteLabelMarker);
        }
        finally {
            this.writeUnlock();
        }
        return 1;
    }

    public int insertHyperlink(int textPosition, FontData font, String hyperlink, boolean undoable) {
        this.writeLock();
        try {
            AbstractDocumentPart part = this.getPartAtPosition(textPosition);
            if (part == null) {
                return 0;
            }
            this.modified();
            HyperlinkMarker hyperlinkMark = new HyperlinkMarker(hyperlink, part, font);
            part.insertParentedLeafMark(textPosition, hyperlinkMark);
            if (undoable) {
                this.getUndoManager().addUndo(new UndoInsertHyperlinkMark(false, textPosition, font, hyperlink));
            }
        }
        finally {
            this.writeUnlock();
        }
        return 1;
    }

    public int insertInlineImage(int textPosition, FontData font, InlineImageProperties properties, boolean undoable) {
        return this.insertInlineImage(textPosition, font, properties, null, undoable);
    }

    int insertInlineImage(int textPosition, FontData font, InlineImageProperties properties, ImageData imageData, boolean undoable) {
        this.writeLock();
        try {
            AbstractDocumentPart part = this.getPartAtPosition(textPosition);
            if (part == null) {
                return 0;
            }
            this.modified();
            InlineImage inlineImage = new InlineImage(part, font, properties, imageData);
            // Set-up uses the data held by the inline image rather than the argument. The undo
            // record keeps the argument as given, null included.
            this.setupImageData(part, inlineImage.getImageData());
            part.insertParentedLeafMark(textPosition, inlineImage);
            if (undoable) {
                this.getUndoManager().addUndo(new UndoInsertInlineImage(false, textPosition, font, properties, imageData));
            }
        }
        finally {
            this.writeUnlock();
        }
        return 1;
    }

    public int insertChar(int textPosition, char c, FontData font, boolean undoable) {
        this.writeLock();
        try {
            AbstractDocumentPart part = this.getPartAtPosition(textPosition);
            if (part == null) {
                return 0;
            }
            this.modified();
            // The document is already marked modified, even when the character ends up dropped.
            if (Document.isInsertableCharacter(c)) {
                if (undoable) {
                    this.getUndoManager().addUndo(new UndoInsertChar(false, textPosition, c, font));
                }
                // The letter comes from the document's letter cache for this character and font.
                part.insertLetter(textPosition, this.getLetterCache().getLetter(c, font));
                this.textModified(undoable);
                return 1;
            }
            return this.handleNonPrintableCharacter(c, textPosition, undoable);
        }
        finally {
            this.writeUnlock();
        }
    }

    /**
     * Only '\n' is handled, as a paragraph break counted as 1 whatever the break itself returns.
     * Every other non-insertable character is dropped and yields 0.
     */
    private int handleNonPrintableCharacter(char c, int textPosition, boolean undoable) {
        if (c == '\n') {
            this.insertParagraphBreak(textPosition, undoable);
            return 1;
        }
        return 0;
    }

    int insertParagraphStartMarker(int textPosition, ParagraphStartMarker paragraphStartMarker, boolean undoable) {
        this.writeLock();
        try {
            AbstractDocumentPart part = this.getPartAtPosition(textPosition);
            if (part == null) {
                return 0;
            }
            this.modified();
            if (undoable) {
                this.getUndoManager().addUndo(paragraphStartMarker.newUndoInsertOperation(textPosition));
            }
            part.insertLetter(textPosition, paragraphStartMarker);
        }
        finally {
            this.writeUnlock();
        }
        return 1;
    }

    int insertTopLineDistanceMarker(int textPosition, TopLineDistanceMarker topLineDistanceMarker) {
        this.writeLock();
        try {
            AbstractDocumentPart part = this.getPartAtPosition(textPosition);
            if (part == null) {
                return 0;
            }
            this.modified();
            part.insertLetter(textPosition, topLineDistanceMarker);
        }
        finally {
            this.writeUnlock();
        }
        return 1;
    }

    /**
     * Only undoable edits set the free-text modified flag. The property change is itself recorded
     * for undo and triggers a reformat.
     */
    void textModified(boolean undoable) {
        if (undoable) {
            this.setUserDefinedProperty("Metadata.Editor.Freetext.Modified", Boolean.TRUE.toString(), true, false, true);
        }
    }

    // characters of the Unicode specials block are replaced by a space
    private char mapChar(char c) {
        if (c >= '\ufff0' && c <= '\uffff') {
            return ' ';
        }
        return c;
    }

    /**
     * Inserts text and returns the number of positions added. That count is also the offset of the
     * next chunk. Characters are mapped first, and runs of insertable characters are buffered.
     * Each '\n' flushes the buffer and becomes a paragraph break, and any other character is
     * dropped.
     */
    public int insertString(int textPosition, String text, FontData font, boolean undoable) {
        int counter = 0;
        this.writeLock();
        try {
            int pos;
            AbstractDocumentPart part = this.getPartAtPosition(textPosition);
            if (part == null) {
                return counter;
            }
            this.modified();
            StringBuffer stringBuffer = new StringBuffer();
            int len = text.length();
            for (pos = 0; pos < len; ++pos) {
                char c = this.mapChar(text.charAt(pos));
                if (Document.isInsertableCharacter(c)) {
                    stringBuffer.append(c);
                    continue;
                }
                if (c != '\n') continue;
                if (stringBuffer.length() > 0) {
                    counter += part.insertString(textPosition + counter, stringBuffer.toString(), font, undoable);
                    stringBuffer.setLength(0);
                }
                // Example: "ab\ncd" at 10 inserts "ab" at 10, the break at 12 and "cd" at 13. This
                // gives 5 when each call counts one per character or break.
                counter += this.insertParagraphBreak(textPosition + counter, undoable);
                // A break changes the parts, so the part is looked up again at the new offset. If
                // none is found, the rest of the text is dropped.
                part = this.getPartAtPosition(textPosition + counter);
                if (part == null) {
                    break;
                }
            }
            if (stringBuffer.length() > 0 && part != null) {
                counter += part.insertString(textPosition + counter, stringBuffer.toString(), font, undoable);
            }
            // Runs even when nothing was inserted, e.g. for empty text.
            this.textModified(undoable);
        }
        finally {
            this.writeUnlock();
        }
        return counter;
    }

    /**
     * Replaces deleteCount characters at textPosition with newWord inside one undo group. The part
     * swaps the overlapping prefix. The returned count covers only the extra tail inserted or the
     * surplus deleted, and is 0 for equal lengths.
     */
    public int replaceWord(int textPosition, int deleteCount, String newWord, boolean undoable) {
        int counter = 0;
        this.writeLock();
        try {
            AbstractDocumentPart part;
            if ((part = this.getPartAtPosition(textPosition)) != null) {
                this.modified();
                UndoManager undoManager = this.getUndoManager();
                undoManager.beginUpdate();
                try {
                    FontData fontData = part.replaceWord(textPosition, deleteCount, newWord, undoable);
                    int newLen = newWord.length();
                    if (newLen > deleteCount) {
                        if (fontData != null) {
                            int length = textPosition + deleteCount;
                            // The tail is inserted without an undo record of its own, in the font
                            // the part returned. With no font the tail is not inserted. Example:
                            // deleteCount 3 and "abcde" insert "de" at textPosition+3 and return
                            // 2.
                            counter = this.insertString(length, newWord.substring(deleteCount), fontData, false);
                        }
                    } else if (newLen < deleteCount) {
                        // Example: deleteCount 3 and "a" delete 2 characters at textPosition+1.
                        counter = this.delete(undoable, textPosition + newLen, deleteCount - newLen, undoable);
                    }
                }
                finally {
                    undoManager.endUpdate();
                }
            }
        }
        finally {
            this.writeUnlock();
        }
        return counter;
    }

    public int insertVariable(int textPosition, VariableName variableName, FontData font, boolean undoable, String value) {
        this.writeLock();
        try {
            AbstractDocumentPart part = this.getPartAtPosition(textPosition);
            if (part == null) {
                return 0;
            }
            this.modified();
            if (undoable) {
                this.getUndoManager().addUndo(new UndoInsertVariable(false, textPosition, variableName, font, value));
            }
            part.insertVariable(textPosition, variableName, this.mCommands, font, value);
        }
        finally {
            this.writeUnlock();
        }
        return 1;
    }

    void commandRemoved(Field field) {
        this.mCommands.remove(field);
    }

    void commandInserted(Field field) {
        // Each added field carries the document's current loading state.
        this.mCommands.add(field, this.isLoading());
    }

    void localVariableInserted(LocalVariableValue localVariableValue) {
        this.mCommands.addLocalVariable(localVariableValue.getFieldName(), localVariableValue);
    }

    public int insertArithmeticCommand(int startOffset, FontData font, MTextCommand commandType, VariableName resultName, String leftOperandName, String rightOperandName, boolean undoable) {
        return this.insertArithmeticCommand(startOffset, font, commandType, resultName, leftOperandName, rightOperandName, null, undoable, null);
    }

    public int insertArithmeticCommand(int startOffset, FontData font, MTextCommand commandType, VariableName resultName, String leftOperandName, String rightOperandName, boolean undoable, Command[] commandHolder) {
        return this.insertArithmeticCommand(startOffset, font, commandType, resultName, leftOperandName, rightOperandName, null, undoable, commandHolder);
    }

    /**
     * There is no part lookup, so the command is created at any offset. The undo record captures
     * the factory's temporary-command mode before the command is created.
     */
    public int insertArithmeticCommand(int startOffset, FontData font, MTextCommand commandType, VariableName resultName, String leftOperandName, String rightOperandName, Expression leftOperand, boolean undoable, Command[] commandHolder) {
        this.writeLock();
        try {
            this.modified();
            if (undoable) {
                this.getUndoManager().addUndo(new UndoInsertArithmeticCommand(false, startOffset, font, commandType, false, false, resultName, leftOperandName, rightOperandName, leftOperand, this.mCommandFactory.isInTemporaryCommands()));
            }
            Command command = this.mCommandFactory.createCommandField(startOffset, font, commandType, resultName, leftOperandName, rightOperandName, leftOperand);
            if (commandHolder != null) {
                // commandHolder needs at least one slot. Slot 0 receives the new command.
                commandHolder[0] = command;
            }
            // Returns 1 only when commands are being inserted or the command is always kept in the
            // list.
            boolean stored = this.isInsertCommands() || command.isAlwaysStoreInList();
            return stored ? 1 : 0;
        }
        finally {
            this.writeUnlock();
        }
    }

    int insertWithCommand(int startOffset, FontData font, DataProvider parentDataProvider, DataProvider baseDataProvider, VariableName listExpressionName, VariableName withDataProviderName, VariableName positionVariableName, CommandWith.Foreach foreach, boolean undoable) {
        this.writeLock();
        try {
            this.modified();
            if (undoable) {
                this.getUndoManager().addUndo(new UndoInsertWithCommand(false, startOffset, font, parentDataProvider, baseDataProvider, listExpressionName, withDataProviderName, positionVariableName, foreach));
            }
            DataProvider dataProvider = this.mCommandFactory.createWithProvider(startOffset, font, parentDataProvider, baseDataProvider, listExpressionName, withDataProviderName, positionVariableName, foreach, true);
            // The provider is registered under the position variable's name, so
            // positionVariableName must not be null.
            this.mDataProviderManager.addDataProvider(positionVariableName.getName(), dataProvider);
            if (this.isInsertCommands()) {
                this.mCommands.resetCommandsAfter((CommandWith)dataProvider);
            }
        }
        finally {
            this.writeUnlock();
        }
        // This check runs after the write lock is released.
        return this.isInsertCommands() ? 1 : 0;
    }

    public int insertBoxCommand(int startOffset, FontData font, CommandBox.BoxCommandType type, int[] parameters, String text, boolean undoable) {
        Command command = null;
        this.writeLock();
        try {
            AbstractDocumentPart part = this.getPartAtPosition(startOffset);
            if (part == null) {
                return 0;
            }
            this.modified();
            if (undoable) {
                this.getUndoManager().addUndo(new UndoInsertBoxCommand(false, startOffset, font, type, parameters, text));
            }
            command = new CommandBox(part, font, type, parameters, text);
            part.insertCommand(startOffset, command, font);
        }
        finally {
            this.writeUnlock();
        }
        return 1;
    }

    public int insertBoxCommand(int startOffset, FontData font, String text, boolean undoable) {
        // Text-only form, with no box type and no parameters.
        return this.insertBoxCommand(startOffset, font, null, null, text, undoable);
    }

    public int insertPageSystemField(int position, int pagFieldFlags, boolean repeatIfParaMoved, boolean repeatAlways) {
        this.writeLock();
        try {
            this.mCommandFactory.createPageSystemField(position, pagFieldFlags, repeatIfParaMoved, repeatAlways);
        }
        finally {
            this.writeUnlock();
        }
        // Always returns 0, whatever the factory did.
        return 0;
    }

    public int insertNumberingSystemField(int type, String listId) {
        this.writeLock();
        try {
            this.mCommandFactory.createNumberingSystemField(type, listId);
        }
        finally {
            this.writeUnlock();
        }
        return 0;
    }

    public void clearPageSystemFields() {
        this.writeLock();
        try {
            this.mCommands.clearPageSystemFields();
        }
        finally {
            this.writeUnlock();
        }
    }

    /**
     * Checks whether an operation may be applied at one position. A protected document refuses
     * everything. A signed document allows only operation code 4, and an unsigned one allows code
     * 4 at once, without taking the read lock.
     */
    public boolean isOperationAllowed(int position, DocumentOperation docOperation, Object param) {
        if (this.isProtected()) {
            return false;
        }
        byte operation = docOperation.getOperation();
        boolean isSignOp = operation == 4;
        // a signed document only allows signing
        if (this.isSigned()) {
            return isSignOp;
        }
        if (isSignOp) {
            return true;
        }
        this.readLock();
        try {
            AbstractDocumentPart part = this.getPartAtPosition(position);
            // For operation code 2, these checks run before the part's own check and before the
            // null test on the part.
            if (operation == 2) {
                // A paragraph of length 1 that is the only child of a DocumentSection is refused.
                if (part instanceof Paragraph && part.getLength() == 1) {
                    AbstractDocumentPart parent = part.getParent();
                    if (parent instanceof DocumentSection && parent.getChildCount() == 1) {
                        return false;
                    }
                    int sectionStart = parent.getStartOffset();
                    // A model range at offset 0 that must be placed first moves the effective
                    // section start to its Y, one further when its end is shifted. The start only
                    // ever moves forward. Example: section start 0 and range Y 3 with a shifted
                    // end give a start of 4.
                    ModelRange range = this.getModelAt(0);
                    if (range != null && ElementPosition.FIRST.equals(range.getRequiredPosition())) {
                        int min = range.getY();
                        if (range.isShiftedModelEnd()) {
                            ++min;
                        }
                        if (min > sectionStart) {
                            sectionStart = min;
                        }
                    }
                    int sectionEnd = this.getLength() - 1;
                    // A length-1 paragraph that covers everything from that start to the last
                    // document offset is refused.
                    if (part.getStartOffset() <= sectionStart && part.getEndOffset() >= sectionEnd) {
                        return false;
                    }
                }
                // With a single top-level section, the operation is allowed only if the section
                // holds a second paragraph, a paragraph with children, or a nested section. An
                // image that starts exactly at the position and is reached first decides alone, by
                // its own protection flag.
                if (this.getChildCount() == 1) {
                    Element section = this.getChild(0);
                    boolean mayDelete = false;
                    boolean foundParagraph = false;
                    for (int i = 0; i < section.getChildCount(); i = i + 1) {
                        Element element = section.getChild(i);
                        if (element instanceof Paragraph) {
                            if (foundParagraph || element.getChildCount() > 0) {
                                mayDelete = true;
                                break;
                            }
                            foundParagraph = true;
                        }
                        if (element instanceof Image) {
                            Image image = (Image)element;
                            if (image.getStartOffset() == position) {
                                return !image.isProtected();
                            }
                        }
                        if (!(element instanceof AbstractDocumentSection)) continue;
                        mayDelete = true;
                        break;
                    }
                    if (!mayDelete) {
                        return false;
                    }
                }
            }
            if (part == null) {
                return false;
            }
            return part.isOperationAllowed(position, docOperation, param);
        }
        finally {
            this.readUnlock();
        }
    }

    public boolean isOperationAllowed(int startPosition, int endPosition, DocumentOperation docOperation, Object param) {
        return this.isOperationAllowed(startPosition, endPosition, docOperation, param, false);
    }

    public boolean isOperationAllowed(int startPosition, int endPosition, DocumentOperation docOperation, Object param, boolean checkAny) {
        if (this.isProtected()) {
            return false;
        }
        byte operation = docOperation.getOperation();
        boolean isSignOp = operation == 4;
        if (this.isSigned()) {
            return isSignOp;
        }
        if (isSignOp) {
            return true;
        }
        // In all-mode (checkAny false) the result starts true and is ANDed. In any-mode it starts
        // false and is ORed.
        boolean result = checkAny == false;
        this.readLock();
        try {
            int position = startPosition;
            // Walks the range part by part. Each part is asked only about its overlap, clipped at
            // its end offset and at endPosition.
            while (position < endPosition) {
                AbstractDocumentPart part = this.getPartAtPosition(position);
                // Positions with no part are skipped one at a time and leave the result unchanged.
                if (part == null) {
                    ++position;
                    continue;
                }
                boolean allowed = part.isOperationAllowed(position, Math.min(part.getEndOffset(), endPosition), docOperation, param, checkAny);
                result = checkAny != false ? (result |= allowed) : (result &= allowed);
                // Stops as soon as the outcome is fixed: in any-mode on the first allowed part, in
                // all-mode on the first refused one.
                if (checkAny == result) {
                    return result;
                }
                int nextPosition = part.getEndOffset();
                // An end offset at or before the current position would stall the loop, so the
                // position advances by one instead.
                if (nextPosition < position) {
                    position = position + 1;
                    continue;
                }
                if (nextPosition == position) {
                    position = position + 1;
                    continue;
                }
                position = nextPosition;
            }
            // An empty range never enters the loop, so it yields true in all-mode and false in
            // any-mode.
            return result;
        }
        finally {
            this.readUnlock();
        }
    }

    public boolean isInsideText(int position) {
        this.readLock();
        try {
            AbstractDocumentPart part = this.getPartAtPosition(position);
            // A position with no part, or inside a part that is not a paragraph, counts as outside
            // text.
            if (!(part instanceof Paragraph)) {
                return false;
            }
            Paragraph paragraph = (Paragraph)part;
            boolean insideText = paragraph.isInsideText(position);
            return insideText;
        }
        finally {
            this.readUnlock();
        }
    }

    public int insertParagraphBreak(int position, boolean ignorePendingParagraphStyle, FontData paragraphMark, boolean undoable) {
        return this.insertParagraphBreak(position, ignorePendingParagraphStyle, null, paragraphMark, undoable);
    }

    public int insertParagraphBreak(int position, boolean ignorePendingParagraphStyle, Class<? extends AbstractDocumentSection> restrictedToParentClass, FontData paragraphMark, boolean undoable) {
        this.writeLock();
        try {
            AbstractDocumentPart part = this.getPartAtPosition(position);
            part = this.findPartOfClass(restrictedToParentClass, part);
            if (part == null) {
                return 0;
            }
            this.modified();
            if (undoable) {
                HashMap restoreProperties = null;
                if (part instanceof Paragraph) {
                    // Restore properties are read before the break is inserted, so the undo record
                    // holds the paragraph's state from before the split.
                    restoreProperties = ((Paragraph)part).getUndoInsertBreakRestoreProperties(position);
                }
                this.getUndoManager().addUndo(new UndoInsertBreak(false, position, BreakType.PARAGRAPH_BREAK, ignorePendingParagraphStyle, paragraphMark, 1, restoreProperties, restrictedToParentClass));
            }
            // The returned count comes from the part, not a fixed 1.
            return part.insertParagraphBreak(position, ignorePendingParagraphStyle, paragraphMark);
        }
        finally {
            this.writeUnlock();
        }
    }

    // walks up to the nearest part of the given class; a part whose parent already matches is kept
    private AbstractDocumentPart findPartOfClass(Class<? extends AbstractDocumentSection> restrictedToParentClass, AbstractDocumentPart part) {
        // With no class given, the part is returned unchanged.
        if (restrictedToParentClass != null) {
            AbstractDocumentPart originalPart = part;
            if (part != null && !(part instanceof AbstractDocumentSection)) {
                AbstractDocumentPart parent = part.getParent();
                if (parent != null && restrictedToParentClass.isAssignableFrom(parent.getClass())) {
                    return part;
                }
            }
            // Otherwise the part itself or its nearest ancestor of the class is used. If none
            // matches, the lookup falls back to the original part.
            while (part != null && !restrictedToParentClass.isAssignableFrom(part.getClass())) {
                part = part.getParent();
            }
            if (part == null) {
                part = originalPart;
            }
        }
        return part;
    }

    public int insertParagraphBreak(int position, boolean ignorePendingParagraphStyle, boolean undoable) {
        return this.insertParagraphBreak(position, ignorePendingParagraphStyle, null, undoable);
    }

    public int insertParagraphBreak(int position, boolean undoable) {
        return this.insertParagraphBreak(position, false, undoable);
    }

    public int insertColumnBreak(int position, boolean undoable) {
        this.writeLock();
        try {
            AbstractDocumentPart part = this.getPartAtPosition(position);
            if (part == null) {
                return 0;
            }
            this.modified();
            if (undoable) {
                this.getUndoManager().addUndo(new UndoInsertBreak(false, position, BreakType.COLUMN_BREAK, false, null, 1));
            }
            return part.insertColumnBreak(position);
        }
        finally {
            this.writeUnlock();
        }
    }

    public int insertImage(int position, ImageData imageData, ImagePropertyMap imageProperties, boolean undoable) {
        return this.insertImage(position, imageData, -1, -1, imageProperties, false, undoable, false, false);
    }

    int insertImage(int textPosition, ImageData imageData, int imageHeight, int lineDescent, ImagePropertyMap imageProperties, boolean protectedImage, boolean undoable, boolean zRelative, boolean templatePreview) {
        Image image = null;
        this.writeLock();
        try {
            AbstractDocumentPart part = this.getPartAtPosition(textPosition);
            if (part == null) {
                return 0;
            }
            this.modified();
            // A non-positive height, as passed by the public overload (-1), is replaced by the
            // line height at the position.
            if (imageHeight <= 0) {
                imageHeight = this.getLineHeightAt(textPosition);
            }
            UndoManager undoManager = null;
            if (undoable) {
                undoManager = this.getUndoManager();
                // The undo group opens before the part inserts the image, so the insert, its undo
                // record and the size adjustment fall into one group. The finally block closes the
                // group on every path.
                undoManager.beginUpdate(true);
            }
            try {
                // One-element out-parameter filled by the part. It is also the value returned when
                // an image was created.
                int[] newPosition = new int[1];
                AbstractDocumentPart.InsertImageResult insertImageResult = part.insertImage(textPosition, imageData, imageHeight, lineDescent, newPosition, imageProperties, zRelative, templatePreview);
                image = insertImageResult.getImage();
                if (image != null) {
                    image.setProtected(protectedImage);
                    this.setupImageData(image, imageData);
                    image.firePartChanged();
                    if (undoable) {
                        int newStartOffset = textPosition;
                        // When the part reports 1, the undo record uses the image's own start
                        // offset instead of textPosition.
                        if (newPosition[0] == 1) {
                            newStartOffset = image.getStartOffset();
                        }
                        this.getUndoManager().addUndo(new UndoInsertImage(false, newStartOffset, imageData, imageHeight, lineDescent, imageProperties, protectedImage, newPosition[0], templatePreview));
                        // Size adjustment happens only for undoable inserts and never for
                        // attachment page images.
                        if (!image.isAttachmentPageImage()) {
                            this.adjustImageSize(textPosition, imageData, imageProperties);
                        }
                    }
                    image.setImageProperties(imageProperties, false);
                    // An attached incremental visitor sees the new image as a complete element,
                    // and any paragraph the part reports is then opened for visiting.
                    if (this.mVisitorHandler != null) {
                        this.mVisitorHandler.startImage(image);
                        this.mVisitorHandler.endImage(image);
                        Paragraph paragraphToVisit = insertImageResult.getParagraphToVisit();
                        if (paragraphToVisit != null) {
                            this.mVisitorHandler.startParagraph(paragraphToVisit);
                        }
                    }
                    return newPosition[0];
                }
            }
            finally {
                if (undoManager != null) {
                    undoManager.endUpdate();
                }
            }
        }
        finally {
            this.writeUnlock();
        }
        // Reached when the part created no image.
        return 0;
    }

}
