package de.dorrevia.mtext.editor.model;
import de.dorrevia.mtext.api.databinding.DataProvider;
import de.dorrevia.mtext.config.AutoCorrectionRecord;
import de.dorrevia.mtext.docstore.content.AbstractContentData;
import de.dorrevia.mtext.editor.model.prop.PropertyValues;
import de.dorrevia.mtext.format.dataprovider.EmbeddedObjects;
import de.dorrevia.mtext.format.extensions.js.FormObj;
import de.dorrevia.mtext.util.debug.Debug;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;

public class Document extends AbstractDocumentElement implements Element, IParagraphStyleProvider, BitmapImageData.InlineBarcodeResolver {
    private ArrayList mSections = new ArrayList();

    private transient CommandFactory mCommandFactory;
    private EmbeddedObjects mEmbeddedObjects = new EmbeddedObjects();
    private SectionLayoutManager mSectionLayoutManager = new SectionLayoutManager();
    private PageNumberProvider mPageNumberProvider;
    private boolean mNeedEmbedImages;

    private final Set<Image> mImages = new HashSet<Image>();
    private final NoteManager mNoteManager = new NoteManager();

    private ArrayList<FormObj> mJsEvents;
    private ArrayList<String> mFragments;
    private String mFragmentDef;
    private boolean mAllowParagraphEditing;

    private Integer mCaretPosition;

    private Map<String, List<String>> mResolvedExpressions = new HashMap<String, List<String>>();
    private Map<String,BarcodeImageData> mInlineBarcodes = new HashMap<String,BarcodeImageData>();

    int insertUsesCommand(int position, FontData font, UsesDef def, boolean undoable) {
        writeLock();
        try {
            modified();

            if (undoable) {
                // The undo record is added before the command is created.
                getUndoManager().addUndo(new UndoInsertUsesCommand(false, position, font, def));
            }

            mCommandFactory.createUsesCommand(position, font, def);
        } finally {
            writeUnlock();
        }

        // The result depends only on isInsertCommands(), not on what the command factory did.
        if (isInsertCommands()) {
            return 1;
        }

        return 0;
    }


    int insertScriptCommand(int position, FontData font, ScriptDef def, boolean undoable) {
        writeLock();
        try {
            modified();

            if (undoable) {
                getUndoManager().addUndo(new UndoInsertScriptCommand(false, position, font, def));
            }

            mCommandFactory.createScriptCommand(position, font, def);
        } finally {
            writeUnlock();
        }

        if (isInsertCommands()) {
            return 1;
        }

        return 0;
    }


    public Variable createVariableElement(AbstractDocumentPart parent, int position, VariableName name, FontData font, String predefinedValue) {
        CommandList commands = getCommands();
        // Local variables take precedence over predefined values.
        if (commands.isLocalVariable(name)) {
            return new LocalVariable(parent, name, commands, font);
        }

        if (predefinedValue != null) {
            if (name.isIndexed() && commands.requiresEagerEvaluation()) {
                // Evaluate right at generation time the iterator index value
                if (name.getIndex().startsWith("*")) {
                    String resolvedIndex = commands.valueOf(VariableName.newVariableName(name.getIndex(), null), position, parent);
                    name = VariableName.newVariableName(name.getName(), resolvedIndex);
                }
            }
            DelayedVariable result = new DelayedVariable(parent, name, commands, font, predefinedValue);
            // Every delayed variable is reported to the document when it is created.
            delayedVariableAdded(result);
            return result;
        }

        return new Variable(parent, name, commands, font);
    }

    public SectionLayout defineSectionLayout(String name, SectionLayout parentLayout, PropertyValues properties, boolean modelGenerated) {
        SectionLayout layout = new SectionLayout(name, parentLayout, properties, modelGenerated);
        // A redefinition is only logged; the new layout still replaces the old one.
        if (mSectionLayoutManager.getLayout(name) != null) {
            Debug.message("Found section layout redefinition when building " + getName() + " for layout " + name, 5);
        }

        return mSectionLayoutManager.putLayout(name, layout);
    }

    public SectionLayout getSectionLayout(String layoutName) {
        return mSectionLayoutManager.getLayout(layoutName);
    }

    public SectionLayoutManager getSectionLayoutManager() {
        return mSectionLayoutManager;
    }

    public Iterator<SectionLayout> getSectionLayouts() {
        return mSectionLayoutManager.getLayouts();
    }

    public PageNumberProvider getPageNumberProvider() {
        return mPageNumberProvider;
    }

    public void setPageNumberProvider(PageNumberProvider pageNumberProvider) {
        mPageNumberProvider = pageNumberProvider;
    }

    private boolean isMainDocumentContent(AbstractDocumentPart root) {
        // Page header and watermark content never counts as main content, at any nesting depth.
        if (root instanceof AbstractPageHeaderInstance) {
            return false;
        }

        if (root instanceof WatermarkInstance) {
            return false;
        }

        if (root.getParent() == null) {
            return true;
        }

        return isMainDocumentContent(root.getParent());
    }

    void addImage(Image image) {
        // Only images in main content are tracked, while removal is done regardless.
        if (isMainDocumentContent(image.getParent())) {
            writeLock();
            try {
                mImages.add(image);
            } finally {
                writeUnlock();
            }
        }
    }

    void removeImage(Image image) {
        writeLock();
        try {
            mImages.remove(image);
        } finally {
            writeUnlock();
        }
    }

    public Set<Image> getImages() {
        readLock();
        try {
            // The returned set is a read-only view backed by mImages, so it shows later additions
            // and removals.
            return Collections.unmodifiableSet(mImages);
        } finally {
            readUnlock();
        }
    }

    public void setNeedEmbedImages(boolean needEmbedImages) {
        mNeedEmbedImages = needEmbedImages;
    }

    public boolean isNeedEmbedImages() {
        return mNeedEmbedImages;
    }

    public void mergeTableCells(TableCell[] cells, boolean undoable) {
        HashMap<TableRow, List<TableCell>> selectedCells = new HashMap<TableRow, List<TableCell>>();

        for (TableCell cell : cells) {
            List<TableCell> list = selectedCells.get(cell.getRow());
            if (list == null) {
                list = new ArrayList<TableCell>();
                selectedCells.put(cell.getRow(), list);
            }

            list.add(cell);
        }

        modified();
        writeLock();
        beginUpdate();
        UndoManager um = null;
        if (undoable) {
            um = getUndoManager();
            um.beginUpdate();
        }
        try {
            for (List<TableCell> rowCells : selectedCells.values()) {
                // Right to left cell merges
                if (rowCells.size() > 1) {
                    // Cells arrive in selection order, so they are sorted by document offset to
                    // make the last entry the rightmost cell.
                    Collections.sort(rowCells, new Comparator() {
                        public int compare(Object o1, Object o2) {
                            TableCell c1 = (TableCell) o1;
                            TableCell c2 = (TableCell) o2;
                            return c1.getStartOffset() - c2.getStartOffset();
                        }
                    });

                    TableCell target = rowCells.get(rowCells.size() - 1);
                    boolean removeTargetParagraph = false;
                    // A target holding only one blank paragraph gets content from the sources, so
                    // the blank paragraph has to be removed afterwards.
                    if (containsOneNonTextParagraph(target)) {
                        // Inner paragraph will be replaced. No worries about paragraph related font formatting
                        removeTargetParagraph = true;
                    }

                    // Sources are merged right to left into the rightmost cell, so the target
                    // keeps its offset while cells before it are changed.
                    for (int i = rowCells.size() - 2; i >= 0; i--) {
                        TableCell source = (TableCell) rowCells.get(i);

                        boolean moveContent = true;
                        if (containsOneNonTextParagraph(source)) {
                            // Inner paragraph will be replaced. No worries about paragraph related font formatting
                            moveContent = false;

                            // A source with only a blank paragraph has its content deleted instead
                            // of moved, so no empty paragraph ends up in the target.
                            delete(false, source.getDocumentOffset(), source.getLength(), true);
                        }

                        // The undo record is added before the content move and width change, while
                        // source and target still hold their old state.
                        if (um != null) {
                            um.addUndo(new UndoMergeTableCells(false, source, target, moveContent));
                        }

                        if (moveContent) {
                            source.moveContentTo(target);
                        }
                        target.setOuterWidth(target.getOuterWidth() + source.getOuterWidth());
                        // Integer.MIN_VALUE marks the source cell as merged away; its width has
                        // already been added to the target, e.g. 40 and 60 give a target of 100.
                        source.setOuterWidth(Integer.MIN_VALUE);
                    }

                    if (removeTargetParagraph) {
                        // Cell's content was replaced by the other paragraphs. The empty paragraph must be deleted.
                        Element child = target.getChild(target.getChildCount() - 1);
                        if (child instanceof Paragraph) {
                            Paragraph targetPar = (Paragraph) child;
                            delete(false, targetPar.getStartOffset(), targetPar.getLength(), true);
                        }
                    }
                }
            }
        } finally {
            // Updates are closed in reverse order of opening: undo group, then document update,
            // then the write lock.
            if (um != null) {
                um.endUpdate();
            }
            endUpdate();
            writeUnlock();
        }
    }

    private boolean containsOneNonTextParagraph(TableCell cell) {
        if (cell.getChildCount() == 1) {
            Element child = cell.getChild(0);
            if (child instanceof Paragraph) {
                final Paragraph paragraph = (Paragraph) child;
                if (!paragraph.containsNonBlankText()) {
                    return true;
                }
            }
        }
        return false;
    }

    public void splitCell(FontData font, TableCell cell, boolean undoable) {
        modified();
        writeLock();
        beginUpdate();
        UndoManager um = null;
        if (undoable) {
            um = getUndoManager();
            um.beginUpdate();
        }
        // Width is read before any change, because both halves are computed from the original
        // outer width.
        final int width = cell.getOuterWidth();
        try {
            final TableRow row = cell.getRow();
            final Table table = row.getTable();

            int idx = row.getCellIndex(cell);
            InsertCellProperties props = new InsertCellProperties(font, cell.getBorders());
            if (idx > 0) {
                TableCell leftCell = row.getCell(idx-1);
                // A zero-width left neighbour takes half of this cell instead of a new column
                // being added to every row.
                if (leftCell.getOuterWidth() == 0) {
                    //Left cell has zero width. Do not replicate the table structure but to expand the left cell to
                    //cover the splitted area.

                    int originalLeftWidth = 0;

                    int originalCellWidth = cell.getOuterWidth();
                    double newWidth = originalCellWidth / 2.0;

                    // An odd width gives the extra unit to this cell, e.g. 101 becomes 50 on the
                    // left and 51 here.
                    leftCell.setOuterWidth((int) Math.floor(newWidth));
                    cell.setOuterWidth((int) Math.ceil(newWidth));

                    // An empty left cell takes over this cell's content, and this cell gets a
                    // fresh paragraph so it is not left without one.
                    if (leftCell.getChildCount() == 0) {
                        cell.moveContentTo(leftCell);

                        final Paragraph par = cell.addParagraph(0, props.getCellFont(), false);
                        props.applyParagraphProperties(par);

                        if (um != null) {
                            um.addUndo(new UndoMoveContentTo(false, cell, leftCell));

                            um.addUndo(new UndoSetInitialParagraphProperties(false, cell.getStartOffset(), par));
                            um.addUndo(new UndoInsertBreak(false, cell.getStartOffset(), BreakType.PARAGRAPH_BREAK, false, par.getFont(), 1, null));
                        }
                    }

                    if (um != null) {
                        um.addUndo(new UndoSetCellWidth(false, idx-1, leftCell, originalLeftWidth, leftCell.getOuterWidth(), true));
                        um.addUndo(new UndoSetCellWidth(false, idx, cell, originalCellWidth, cell.getOuterWidth(), true));
                    }

                    // The finally block still closes the undo group and update and releases the
                    // lock on this early return.
                    return;
                }
            }

            // The new cell goes in front of this one with the floor half; this cell keeps the ceil
            // half, e.g. 75 gives 37 and 38.
            insertTableCell(cell.getStartOffset(), false, (int) Math.floor(width / 2.0), undoable, true, props);

            int originalCellWidth = cell.getOuterWidth();
            cell.setOuterWidth((int) Math.ceil(width / 2.0));

            if (um != null) {
                // The header column undo is recorded before the column is actually added.
                um.addUndo(new UndoAddHeaderColumn(false, table, idx, 0));
                um.addUndo(new UndoSetCellWidth(false, idx, cell, originalCellWidth, cell.getOuterWidth(), true));
            }

            table.getHeader().addColumn(idx, 0);

            for (int i = 0; i < table.getRowCount(); i++) {
                TableRow next = table.getRow(i);
                if (next != row) {
                    // Rows with no cell at this index get the new cell at the row start.
                    int insertAt = next.getCellCount() > idx ? next.getCell(idx).getStartOffset() : next.getStartOffset();

                    // Cells added to other rows get Integer.MIN_VALUE as width, the same value a
                    // merged-away cell gets.
                    insertTableCell(insertAt, true, Integer.MIN_VALUE, undoable, false, props);
                }
            }
        } finally {
            if (um != null) {
                um.endUpdate();
            }
            endUpdate();
            writeUnlock();
        }
    }

    public void setCellWidth(int column, TableCell cell, int outerWidth, boolean undoable) {
        modified();
        writeLock();
        try {
            if (undoable) {
                // The undo record stores the requested width, even if the cell itself ends up with
                // 0 below.
                getUndoManager().addUndo(new UndoSetCellWidth(false, column, cell, cell.getOuterWidth(), outerWidth, false));
            }

            if (cell.getTable().getColumnCount() > column) {
                TableColumn headerColumn = cell.getTable().getHeader().getColumn(column);
                // When the cell width matches its header column, the new width goes to the header
                // column and the cell width becomes 0.
                if (headerColumn.getWidth() == cell.getOuterWidth()) {
                    headerColumn.setWidth(outerWidth);
                    outerWidth = 0;
                }
            }
            // Insets are subtracted only from positive widths; 0 and negative values pass through,
            // e.g. outer 120 with insets 5 and 5 gives inner 110.
            final int innerWidth = outerWidth > 0 ? outerWidth - cell.getLeftInset() - cell.getRightInset() : outerWidth;
            cell.setInnerWidth(innerWidth);

            cell.firePartChanged();
        } finally {
            writeUnlock();
        }
    }

    public void setTableHeaderColumnWidth(int column, Table table, int outerWidth, boolean undoable) {
        modified();
        writeLock();
        try {
            // Out-of-range columns are ignored, yet the document is still marked modified and the
            // change is still fired.
            if (table.getColumnCount() > column) {
                TableColumn headerColumn = table.getHeader().getColumn(column);
                if (undoable) {
                    getUndoManager().addUndo(new UndoSetTableHeaderColumnWidth(false, column, table, headerColumn.getWidth(), outerWidth));
                }
                headerColumn.setWidth(outerWidth);
            }

            table.firePartChanged();
        } finally {
            writeUnlock();
        }
    }

    public int insertSetContentCommand(int position, FontData font, VariableName variable, boolean endCommand) {
        Command cmd = null;

        writeLock();
        try {
            AbstractDocumentPart part = getPartAtPosition(position);
            // No part at the position means nothing is inserted and the document is not marked
            // modified; the lock is still released.
            if (part == null) {
                return 0;
            }

            modified();
            cmd = new SetContentCommand(part, font, endCommand, variable);
            part.insertCommand(position, cmd, font);
        } finally {
            writeUnlock();
        }

        return 1;
    }

    public int insertStaticModelMark(int position, String staticSectionUri, FontData font) {
        writeLock();
        try {
            AbstractDocumentPart part = getPartAtPosition(position);
            if (part == null) {
                return 0;
            }

            modified();
            StaticModelMark mark = new StaticModelMark(part, staticSectionUri, font);
            part.insertParentedLeafMark(position, mark);
        } finally {
            writeUnlock();
        }

        return 1;
    }

    private List<Bookmark> mBookmarks;

    public void loadBookmarks() {
        mBookmarks = new ArrayList<Bookmark>();

        DocumentTreeWalker documentWalker = new DocumentTreeWalker(this);
        boolean inBookmark = false;
        int startPosition = -1;
        while (documentWalker.next()) {
            Element e = documentWalker.getCurrentChild();

            if (e instanceof Letter) {
                Letter l = (Letter) e;

                boolean isBookmark = l.getFont().isBookmark();
                if (isBookmark) {
                    // An unnamed bookmark runs from the first letter with bookmark font to the
                    // next letter without it; a range still open at the end of the document is not
                    // added.
                    if (!inBookmark) {
                        inBookmark = true;
                        startPosition = documentWalker.getDocumentPosition();
                    }
                } else {
                    if (inBookmark) {
                        if (startPosition >= 0) {
                            int endPosition = documentWalker.getDocumentPosition();
                            mBookmarks.add(new UnnamedBookmark(startPosition, endPosition));
                        }
                    }

                    inBookmark = false;
                    startPosition = -1;
                }
            } else if (e instanceof NamedBookmark) {
                // After a named bookmark the start is cleared, so bookmark-font text right after
                // it does not open an unnamed bookmark until a letter without bookmark font resets
                // the state.
                startPosition = -1;
                inBookmark = true;
                mBookmarks.add((NamedBookmark) e);
            } else {
                if (inBookmark) {
                    if (startPosition >= 0) {
                        // A paragraph or an element without bookmark font closes an open unnamed
                        // bookmark.
                        if (e instanceof Paragraph || !e.getFont().isBookmark()) {
                            int endPosition = documentWalker.getDocumentPosition();
                            mBookmarks.add(new UnnamedBookmark(startPosition, endPosition));
                            inBookmark = false;
                            startPosition = -1;
                        }
                    }
                }
            }
        }
    }

    public List<Bookmark> getBookmarks() {
        // Bookmarks are collected on the first call and the same list is returned afterwards;
        // loadBookmarks rebuilds it.
        if (mBookmarks == null) {
            loadBookmarks();
        }
        return mBookmarks;
    }

    public int insertNamedBookmark(int position, String name, FontData font, boolean undoable) {
        writeLock();
        try {
            AbstractDocumentPart part = getPartAtPosition(position);
            if (part == null) {
                return 0;
            }

            modified();

            NamedBookmark bookmark = new NamedBookmark(part, font, name);
            part.insertParentedLeafMark(position, bookmark);

            if (undoable) {
                getUndoManager().addUndo(new UndoInsertNamedBookmark(false, position, font, name));
            }
        } finally {
            writeUnlock();
        }

        return 1;
    }

    public ArrayList<FormObj> getJsEvents() {
        return mJsEvents;
    }

    public void getModelErrors(ModelErrorConsumer consumer) {
        List<ModelStartMark> models = getModels();
        for (int i = 0; i < models.size(); i++) {
            ModelStartMark model = models.get(i);
            for (int j = 0; j < model.getErrorCount(); j++) {
                ModelError error = (ModelError) model.getError(j);
                // modelIndex is the model's position in the list returned by getModels().
                consumer.consume(model.getResolvedModelName(), i, error);
            }
        }
    }

    public AttributeSet getAttributes() {
        return new SimpleAttributeSet();
    }

    public NoteManager getNoteManager() {
        return mNoteManager;
    }

    public boolean isFragmentSet() {
        if (mFragments != null) {
            return true;
        }
        return false;
    }

    public void setFragmentDef(String fragmentDef) {
        mFragmentDef = fragmentDef;
    }

    public String getFragmentDef() {
        return mFragmentDef;
    }

    public Iterator<String> getDataProvidersNames() {
        readLock();
        try {
            ArrayList<String> result = new ArrayList<String>();
            final Iterator<DataProvider> iter = mEmbeddedObjects.getDataProviders();
            while (iter.hasNext()) {
                final DataProvider dataProvider = (DataProvider) iter.next();
                result.add(dataProvider.getName());
            }
            return result.iterator();
        } finally {
            readUnlock();
        }
    }

    public void setAllowParagraphEditing(boolean value) {
        mAllowParagraphEditing = value;
    }

    public boolean isParagraphEditingAllowed() {
        return mAllowParagraphEditing;
    }


    public void setCaretPosition(Integer caretPosition) {
        mCaretPosition = caretPosition;
    }

    public Integer getCaretPosition() {
        return mCaretPosition;
    }

    public AutoCorrectionRecord.AutoCorrectionsNode getCorrection(int position, AutoCorrectionRecord.AutoCorrectionsNode corrections) {
        final AbstractDocumentPart part = getPartAtPosition(position);
        if (part instanceof Paragraph) {
            return ((Paragraph) part).getCorrectionForPosition(position, corrections);
        }

        return null;
    }

    public boolean containsExpresionStringVariable(String upperCaseExpression, VariableName variable) {
        // Results are cached per exact expression string, so callers must pass it upper-cased; an
        // empty result is cached as well.
        List<String> variables = mResolvedExpressions.get(upperCaseExpression);
        if (variables == null) {
            variables = EditSet.resolveVariableNames(upperCaseExpression, false);
            mResolvedExpressions.put(upperCaseExpression, variables);
        }

        if (variables.isEmpty()) {
            return false;
        } else {
            return variables.contains(variable.getName());
        }
    }

    public void checkRemoveEmbeddedAttachment(boolean undo, String url, DocumentSection currentSection) {
        // The attachment is kept while the current section still shows it visibly or any other
        // section refers to the same URL.
        if (url.equals(currentSection.getAttachmentURL()) && currentSection.hasVisibleAttachment()) {
            return;
        }
        for (int i = 0; i < mSections.size(); i++) {
            DocumentSection section = (DocumentSection) mSections.get(i);
            if (section.equals(currentSection)) {
                continue;
            }

            final String sectionUrl = section.getAttachmentURL();
            if (url.equals(sectionUrl)) {
                return;
            }
        }

        if (undo) {
            final String archiveUrl = normalizeImageEntryName(url);

            // Undoable removal of the embedded entry; redo removes it, undo restores the saved entry
            final UndoRedoOperation op = new AbstractUndoOperation(false) {
                private AbstractContentData mEntry;

                public int internalGetUndoGroup() {
                    return 2;
                }

                // Restores the entry saved by the last redo that found one.
                public void executeUndo(Document document) {
                    if (mEntry != null) {
                        Document.this.getEmbeddedObjects().setEntry(archiveUrl, mEntry);
                    }
                }

                public void executeRedo(Document document) {
                    // The entry is saved before removal so that undo can put it back.
                    final AbstractContentData entry = Document.this.getEmbeddedObjects().getEntry(archiveUrl);
                    if (entry != null) {
                        this.mEntry = entry;
                        Document.this.getEmbeddedObjects().removeEntry(archiveUrl);
                    }
                }
            };
            getUndoManager().addUndo(op);
            // Redo is run once right away to perform the removal itself.
            op.redo(getDocument());
        } else {
            removeEmbeddedImage(url);
        }
    }

    int insertBarcodeDefinition(int position, FontData font, BarcodeImageData barcode, boolean undoable) {
        writeLock();
        try {
            modified();

            if (undoable) {
                getUndoManager().addUndo(new UndoInsertBarcodeDefinition(position, font, barcode, false));
            }

            if (barcode.getOriginal().isInline()) {
                // make sure the barcode has a uri
                String uri = barcode.checkUri();

                mInlineBarcodes.put(uri, barcode);

                boolean inserted = mCommandFactory.createInlineBarcodeDefinition(position, font, barcode);
                // Only an inline definition can report 1; all other paths return 0.
                return inserted ? 1 : 0;
            } else {
                String uri = barcode.getUri();
                // Non-inline barcodes are registered only when they already have a non-empty URI.
                if (uri != null && uri.length() > 0) {
                    mInlineBarcodes.put(uri, barcode);
                }
            }

        } finally {
            writeUnlock();
        }

        return 0;
    }

    public BarcodeImageData getInlineBarcode(String url) throws MTextFormatException {
        BarcodeImageData result = mInlineBarcodes.get(url);

        if (result == null) {
            // A missing URI raises an exception instead of returning null.
            throw new MTextFormatException(MTextFormattingErrorType.RESOURCE_NOT_FOUND, url);
        }

        return result;
    }

    void removeBarcodeDefinition(Barcode barcode) {
        String uri = BarcodeImageData.getUri(barcode);

        if (uri != null) {
            final BarcodeImageData barcodeImageData = mInlineBarcodes.get(uri);
            // The entry is removed only when it still belongs to this barcode object, so a later
            // definition under the same URI is kept.
            if (barcodeImageData != null && barcodeImageData.getOriginal() == barcode) {
                mInlineBarcodes.remove(uri);
            }
        }
    }

    /**
     * Receives each model error together with the model's resolved name and index.
     */
    public interface ModelErrorConsumer {

        void consume(String modelName, int modelIndex, ModelError error);
    }
}
