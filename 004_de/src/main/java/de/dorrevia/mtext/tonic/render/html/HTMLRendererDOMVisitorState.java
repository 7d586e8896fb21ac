/*
 * Keeps the mutable state needed while a document tree is rendered to HTML. It tracks a stack of
 * open tables with cell, column, title and row-span bookkeeping, and a stack of column widths. It
 * also holds the current section and region with their computed width and base fonts, notes
 * numbered by first reference, and a stack of containers that each own at most one active
 * numbering. Callers supply the CreateEmbeddedStyle, OpenNumberingTag and CloseNumberingTag
 * callbacks that write the output, and this state decides when they run and with what arguments.
 * Table and container accessors expect a prior startTable or pushContainer.
 */
package de.dorrevia.mtext.tonic.render.html;

import de.dorrevia.mtext.css.tonic.TypesConverter;
import de.dorrevia.mtext.tonic.dom.Numbering;
import de.dorrevia.mtext.tonic.dom.Section;
import de.dorrevia.mtext.tonic.dom.marker.Note;
import de.dorrevia.mtext.tonic.dom.style.proptypes.AnchorSide;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BaseFontSize;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageLayout;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageLayoutRegionFilterOptions;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageLayouts;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageSize;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Region;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RegionAnchor;
import de.dorrevia.mtext.tonic.dom.style.proptypes.WrapText;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.Level;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.Levels;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingPattern;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.TextDefinition;
import de.dorrevia.mtext.tonic.format.CaseCorrectionManager;
import de.dorrevia.mtext.tonic.format.numbering.NumberingValueConverter;
import de.dorrevia.mtext.tonic.render.html.HTMLBuilder.Tag;
import de.dorrevia.mtext.tonic.view.proptypes.ColumnsWidths;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Stack;

import org.apache.xmlgraphics.image.loader.ImageException;

/**
 * Most table accessors call peek on mCurrentTable, so they throw EmptyStackException unless
 * startTable has been called and not yet matched by endTable; getTablePart is the only one that
 * checks for an empty stack.
 */
class HTMLRendererDOMVisitorState {

    /**
     * The part of the table being emitted; NONE is reported only when no table is open, and a
     * newly started table is in BODY.
     */
    enum TablePart {
        NONE,
        HEADER,
        BODY,
        FOOTER,
    }

    /**
     * the stack of the tables this visitor is in
     */
    private final Stack<TableInfo> mCurrentTable = new Stack<>();
    /**
     * Set in setCurrentRegion from the page width minus both anchor margins; getCurrentWidth
     * returns it while no column width is pushed.
     */
    private int mCurrentRegionWidth;
    /**
     * Used together with the section id to build the id selectors for per-section and per-region
     * font-size rules.
     */
    private String mCurrentRegionName;
    private String mCurrentSectionId;
    /**
     * Set once, by the first non-null font passed to setRegionBaseFont, and never reset.
     */
    private BaseFontSize mRootBaseFont;
    /**
     * Cleared in startNewSection, so the first font given in a section fills it again.
     */
    private BaseFontSize mCurrentSectionBaseFont;
    /**
     * Cleared in setCurrentRegion, so each region takes the first font given after it becomes
     * current.
     */
    private BaseFontSize mCurrentRegionBaseFont;
    /**
     * Innermost width last; while non-empty it overrides the region width in getCurrentWidth.
     */
    private final Stack<Integer> mCurrentColumnWidth = new Stack<>();
    /**
     * Form ids already included; adding an id twice keeps one entry.
     */
    private final HashSet<String> mIncludedForms = new HashSet<>();
    /**
     * Numbering state per numbering id; a later addNumbering with the same id replaces the entry
     * and so starts from zero counters.
     */
    private final HashMap<String, NumberingValues> mNumberings = new HashMap<>();
    /**
     * One entry per open container; the top entry receives numbering and wrap-text updates.
     */
    private final Stack<ContainerInfo> mOpenContainers = new Stack<>();
    /**
     * Notes in order of first reference, so a note's position plus one is its number.
     */
    private final ArrayList<Note> mNotes = new ArrayList<>();
    /**
     * Every registered note by id, whether referenced yet or not.
     */
    private final HashMap<String, NoteInfo> mNoteInfo = new HashMap<>();
    /**
     * Keyed by the inline style text, so equal texts share one generated class.
     */
    private final HashMap<String, String> mInlineStyles = new HashMap<>();
    /**
     * A null id is stored under the empty-string key by setRegionTag and looked up the same way.
     */
    private final HashMap<String, HTMLBuilder.Tag> mRegionTags = new HashMap<>();
    /**
     * Regions of the current section's layouts, filled by startNewSection.
     */
    private final HashMap<String, RegionInfo> mRegions = new HashMap<>();
    private final HashMap<String, CaseCorrectionManager> mRegionCaseCorrection = new HashMap<>();
    private boolean mIgnoredRegion;
    private String mCurrentNumberingValue;
    private boolean mResponsiveLayouts;

    /**
     * No layouts are listed yet, so the default body region falls back to an A4 portrait page and
     * gets a width and name before any section starts.
     */
    public HTMLRendererDOMVisitorState() {
        setCurrentRegion(Region.createDefaultBodyRegion());
    }

    public void startTable(ColumnsWidths columnWidths, HTMLBuilder.Tag table) {
        // Each table gets its own TableInfo, so nested tables keep separate indexes, titles and
        // row spans; the outer table's state is back on top after endTable pops.
        mCurrentTable.push(new TableInfo(columnWidths, table));
    }

    public void endTable() {
        mCurrentTable.pop();
    }

    public void setCurrentCellIndex(int value) {
        mCurrentTable.peek().setCurrentCellIndex(value);
    }

    public int getCurrentCellIndex() {
        return mCurrentTable.peek().getCurrentCellIndex();
    }

    public void setNextCellIndex(int value) {
        mCurrentTable.peek().setNextCellIndex(value);
    }

    public void incrementNextCellIndex(int value) {
        mCurrentTable.peek().incrementNextCellIndex(value);
    }

    /**
     * Promotes the pending next index to current and returns it; with next index 3 the current
     * index becomes 3 and 3 is returned, while the next index itself stays 3.
     */
    public int applyCurrentCellIndex() {
        TableInfo table = mCurrentTable.peek();
        int nextCellIndex = table.getNextCellIndex();
        table.setCurrentCellIndex(nextCellIndex);
        return nextCellIndex;
    }

    public int getNextCellIndex() {
        return mCurrentTable.peek().getNextCellIndex();
    }

    public String getTableColumnTitle(int column) {
        return mCurrentTable.peek().getColumnTitle(column);
    }

    /**
     * Appends to the title of the column the table currently sits in, so fragments from several
     * header cells accumulate per column.
     */
    public void appendTableColumnTitle(String value) {
        TableInfo table = mCurrentTable.peek();
        int column = table.getCurrentColumn();
        table.appendColumnTitle(column, value);
    }

    public boolean isTableHasHeader() {
        return mCurrentTable.peek().isTableHasHeader();
    }

    public HTMLBuilder.Tag getTable() {
        return mCurrentTable.peek().getTag();
    }

    public int getTableColumn() {
        return mCurrentTable.peek().getCurrentColumn();
    }

    public void setTableColumn(int value) {
        mCurrentTable.peek().setCurrentColumn(value);
    }

    public void setTableCell(HTMLBuilder.Tag cell) {
        mCurrentTable.peek().setCurrentCell(cell);
    }

    public HTMLBuilder.Tag getTableCell() {
        return mCurrentTable.peek().getCurrentCell();
    }

    public void setTableHasHeader(boolean value) {
        mCurrentTable.peek().setTableHasHeader(value);
    }

    public boolean isTableHasBody() {
        return mCurrentTable.peek().isTableHasBody();
    }

    public void setTableHasBody(boolean value) {
        mCurrentTable.peek().setTableHasBody(value);
    }

    public TablePart getTablePart() {
        return mCurrentTable.isEmpty() ? TablePart.NONE : mCurrentTable.peek().getTablePart();
    }

    public void setTablePart(TablePart value) {
        mCurrentTable.peek().setTablePart(value);
    }

    public void addIncludedForm(String formId) {
        mIncludedForms.add(formId);
    }

    public boolean isFormIncluded(String formId) {
        return mIncludedForms.contains(formId);
    }

    /**
     * Returns the class name for an inline style text, calling create only the first time that
     * text is seen. The counter is the map size plus one and is shared by all prefixes: the first
     * style with prefix "p" becomes "p-generated1", a second distinct style with prefix "t"
     * becomes "t-generated2", and repeating the first text returns "p-generated1" without calling
     * create.
     */
    public String mapInlineStyle(String prefix, String inlineStyle, CreateEmbeddedStyle create)
            throws IOException {
        String result = mInlineStyles.get(inlineStyle);
        if (result == null) {
            result = prefix + "-generated" + (mInlineStyles.size() + 1);
            create.create(result, InlineStyleFactory.replacePlaceholder(inlineStyle, ".tonic ." + result), true);
            // Stored only after create returns, so if create throws nothing is cached and the next
            // call computes the same name again.
            mInlineStyles.put(inlineStyle, result);
        }
        return result;
    }

    /**
     * Writes font-size rules for the root body, the current section and the current region, each
     * only when that level has no font yet. A level's rule is written only if its font differs
     * from the level above: the first call fills all three with one font and writes only the body
     * rule; after setCurrentRegion, a call with a different font writes a rule for ".tonic
     * #section #region". A null font changes nothing.
     */
    public void setRegionBaseFont(BaseFontSize fontSize, CreateEmbeddedStyle create) throws IOException {
        if (fontSize != null) {
            if (mRootBaseFont == null) {
                mRootBaseFont = fontSize;
                create.create("body.tonic", "font-size: " + TypesConverter.convert(fontSize), false);
            }
            if (mCurrentSectionBaseFont == null) {
                mCurrentSectionBaseFont = fontSize;
                if (!fontSize.equals(mRootBaseFont)) {
                    create.create(
                            ".tonic #" + mCurrentSectionId,
                            "font-size: " + TypesConverter.convert(fontSize),
                            false);
                }
            }
            if (mCurrentRegionBaseFont == null) {
                mCurrentRegionBaseFont = fontSize;
                if (!fontSize.equals(mCurrentSectionBaseFont)) {
                    create.create(
                            ".tonic #" + mCurrentSectionId + " #" + mCurrentRegionName,
                            "font-size: " + TypesConverter.convert(fontSize),
                            false);
                }
            }
        }
    }

    public int[] getRowSpans() {
        return mCurrentTable.peek().getRowSpans();
    }

    public int[] getRowSpansColSpan() {
        return mCurrentTable.peek().getRowSpansColSpan();
    }

    /**
     * Arrays for titles and row spans are sized to the column count of the widths given at
     * construction, so column indexes must lie below that count.
     */
    private static class TableInfo {
        private final ColumnsWidths mColumnWidths;
        private final String[] mColumnTitles;
        private final HTMLBuilder.Tag mTag;
        private boolean mTableHasHeader;
        private boolean mTableHasBody;
        private TablePart mTablePart = TablePart.BODY; // default for no header/footer is body
        private int mCurrentColumn;
        private HTMLBuilder.Tag mCurrentCell;
        private int[] mRowSpans;
        private int[] mRowSpansColSpan;
        private int mCurrentCellIndex;
        private int mNextCellIndex;

        public TableInfo(ColumnsWidths columnWidths, HTMLBuilder.Tag tag) {
            mColumnWidths = columnWidths;
            mTag = tag;
            mColumnTitles = new String[columnWidths.getSize()];
            mRowSpans = new int[columnWidths.getSize()];
            mRowSpansColSpan = new int[mRowSpans.length];
        }

        public boolean isTableHasHeader() {
            return mTableHasHeader;
        }

        public void setTableHasHeader(boolean tableHasHeader) {
            mTableHasHeader = tableHasHeader;
        }

        /**
         * Fragments for one column are joined with a single space, e.g. "Net" then "Price" gives
         * "Net Price"; the first fragment is stored as it is.
         */
        public void appendColumnTitle(int column, String value) {
            if (mColumnTitles[column] == null) {
                mColumnTitles[column] = value;
            } else {
                mColumnTitles[column] = mColumnTitles[column] + " " + value;
            }
        }

        public String getColumnTitle(int column) {
            return mColumnTitles[column];
        }

        public HTMLBuilder.Tag getTag() {
            return mTag;
        }

        public boolean isTableHasBody() {
            return mTableHasBody;
        }

        public void setTableHasBody(boolean tableHasBody) {
            mTableHasBody = tableHasBody;
        }

        public TablePart getTablePart() {
            return mTablePart;
        }

        public void setTablePart(TablePart tablePart) {
            mTablePart = tablePart;
        }

        public int getColumnWidth(int column) {
            return mColumnWidths.getColumnWidth(column);
        }

        public ColumnsWidths getColumnWidths() {
            return mColumnWidths;
        }

        public int getCurrentColumn() {
            return mCurrentColumn;
        }

        public void setCurrentColumn(int currentColumn) {
            mCurrentColumn = currentColumn;
        }

        public HTMLBuilder.Tag getCurrentCell() {
            return mCurrentCell;
        }

        public void setCurrentCell(HTMLBuilder.Tag currentCell) {
            mCurrentCell = currentCell;
        }

        /**
         * The array itself is returned, so callers update row spans in place.
         */
        public int[] getRowSpans() {
            return mRowSpans;
        }

        public int[] getRowSpansColSpan() {
            return mRowSpansColSpan;
        }

        public int getCurrentCellIndex() {
            return mCurrentCellIndex;
        }

        public void setCurrentCellIndex(int currentCellIndex) {
            mCurrentCellIndex = currentCellIndex;
        }

        public int getNextCellIndex() {
            return mNextCellIndex;
        }

        public void setNextCellIndex(int nextCellIndex) {
            mNextCellIndex = nextCellIndex;
        }

        /**
         * Adds to the next index instead of replacing it, e.g. next index 2 plus a span of 3 gives
         * 5.
         */
        public void incrementNextCellIndex(int value) {
            mNextCellIndex += value;
        }
    }

    /**
     * Resets per-section state: the section font, region tags, region infos and case-correction
     * managers. Regions are collected from the first, front, default and back layouts in that
     * order, and a name found in several layouts keeps the page size and orientation of the
     * earliest. The current region, its width and its font are left as they were; calling
     * setCurrentRegion afterwards recomputes the width against the new regions.
     */
    public void startNewSection(String sectionId, PageLayouts pageLayouts, boolean responsiveLayouts) {
        mCurrentSectionId = sectionId;
        mCurrentSectionBaseFont = null; // set by genuine value see method setRegionBaseFont()
        mRegionTags.clear();
        mRegions.clear();

        mResponsiveLayouts = responsiveLayouts;

        mRegionCaseCorrection.clear();

        if(pageLayouts != null) {
            listRegions(pageLayouts.getFirst(), mRegions);
            listRegions(pageLayouts.getFront(), mRegions);
            listRegions(pageLayouts.getDefault(), mRegions);
            listRegions(pageLayouts.getBack(), mRegions);
        }

        // fall back to the regions of the default layout if none were found
        if(mRegions.isEmpty()) {
            // Runs when pageLayouts is null or its layouts listed no region.
            listRegions(PageLayout.getDefaultInstance(), mRegions);
        }
    }

    public boolean isResponsiveLayouts() {
        return mResponsiveLayouts;
    }

    /**
     * Lists merged regions plus the default body region; names already present are not
     * overwritten, which gives layouts listed earlier precedence.
     */
    private void listRegions(PageLayout pageLayout, final HashMap<String, RegionInfo> result) {
        if (pageLayout != null) {
            for (Region r : pageLayout.getRegions(new PageLayoutRegionFilterOptions(
                    PageLayoutRegionFilterOptions.RegionFilterOptions.MERGED_REGIONS,
                    PageLayoutRegionFilterOptions.RegionFilterOptions.INCLUDE_DEFAULT_BODY_REGION))) {
                if (!result.containsKey(r.getName())) {
                    result.put(r.getName(), new RegionInfo(r, pageLayout.getPageSize(), pageLayout.getLandscape()));
                }
            }
        }
    }

    public Region getRegion(String name) {
        RegionInfo regionInfo = mRegions.get(name);
        return regionInfo == null ? null : regionInfo.getRegion();
    }

    /**
     * The innermost pushed column width wins; otherwise the region width applies.
     */
    public int getCurrentWidth() {
        return mCurrentColumnWidth.isEmpty() ? mCurrentRegionWidth : mCurrentColumnWidth.peek();
    }

    public int getColumnWidth(int column) {
        return mCurrentTable.peek().getColumnWidth(column);
    }

    public ColumnsWidths getColumnWidths() {
        return mCurrentTable.peek().getColumnWidths();
    }

    public void pushColumnWidth(int width) {
        mCurrentColumnWidth.push(width);
    }

    public void popColumnWidth() {
        mCurrentColumnWidth.pop();
    }

    public void pushContainer() {
        mOpenContainers.push(new ContainerInfo());
    }

    /**
     * Closing the popped container's numbering lets the callback close list tags still open inside
     * that container.
     */
    public void popContainer(CloseNumberingTag closeCallback) throws IOException {
        ContainerInfo containerInfo = mOpenContainers.pop();
        containerInfo.closeNumbering(closeCallback);
    }

    /**
     * Only the innermost container's numbering is closed; outer containers keep theirs.
     */
    public void closeNumbering(CloseNumberingTag closeCallback) throws IOException {
        if (!mOpenContainers.isEmpty()) {
            mOpenContainers.peek().closeNumbering(closeCallback);
        }
    }

    public void setContainerTag(HTMLBuilder.Tag container) {
        mOpenContainers.peek().setContainerTag(container);
    }

    /**
     * The wrap setting is stored per container and is null outside any container, so a nested
     * container starts with none and the outer value is visible again after popping.
     */
    public WrapText getCurrentWrapText() {
        if (!mOpenContainers.isEmpty()) {
            ContainerInfo info = mOpenContainers.peek();
            if (info != null) {
                return info.mLastImageWrap;
            }
        }

        return null;
    }

    public void setCurrentWrapText(WrapText value) {
        if (!mOpenContainers.isEmpty()) {
            mOpenContainers.peek().mLastImageWrap = value;
        }
    }

    /**
     * Computes the region's usable width from its page width and its left and right anchors. Page
     * size and orientation come from the region's RegionInfo, or A4 portrait when the name is
     * unknown; landscape uses the page height as width. An anchor on the SAME side counts its
     * distance as the margin, any other side counts page width minus distance: with page width
     * 100000, left SAME 10000 and right on the other side at 80000, the margins are 10000 and
     * 20000 and the width is 70000.
     */
    public void setCurrentRegion(Region region) {
        RegionInfo regionInfo = mRegions.get(region.getName());
        PageSize pageSize = regionInfo == null ? PageSize.A4 : regionInfo.getPageSize();
        boolean landscape = regionInfo == null ? false : regionInfo.isLandscape();

        final int pageWidth = landscape ? pageSize.getHeight().getMpt() : pageSize.getWidth().getMpt();

        int leftMargin = 0;
        RegionAnchor leftAnchor = region.getLeft();
        if (leftAnchor != null) {
            leftMargin = leftAnchor.getAnchorSide() == AnchorSide.SAME ?
                    leftAnchor.getDistance().getMpt() :
                    pageWidth - leftAnchor.getDistance().getMpt();
        }

        int rightMargin = 0;
        RegionAnchor rightAnchor = region.getRight();
        if (rightAnchor != null) {
            rightMargin = rightAnchor.getAnchorSide() == AnchorSide.SAME ?
                    rightAnchor.getDistance().getMpt() :
                    pageWidth - rightAnchor.getDistance().getMpt();
        }

        mCurrentRegionWidth = pageWidth - leftMargin - rightMargin;

        mCurrentRegionName = region.getName();
        // Cleared so the next setRegionBaseFont call sets the region level anew and compares it
        // with the section font.
        mCurrentRegionBaseFont = null; // just use values from the hierarchy
    }

    public CaseCorrectionManager getCaseCorrection() {
        // One manager per region name, created on first use and dropped in startNewSection, so
        // case-correction state does not carry across sections.
        return mRegionCaseCorrection.computeIfAbsent(mCurrentRegionName, k -> new CaseCorrectionManager());
    }

    public String getCurrentRegionName() {
        return mCurrentRegionName;
    }

    public void setRegionTag(String id, HTMLBuilder.Tag value) {
        mRegionTags.put(id == null ? "" : id, value);
    }

    public HTMLBuilder.Tag getRegionTag(String id) {
        return mRegionTags.get(id == null ? "" : id);
    }

    public boolean isIgnoredRegion() {
        return mIgnoredRegion;
    }

    public void setIgnoredRegion(boolean value) {
        mIgnoredRegion = value;
    }

    /**
     * Registration gives no number; a note is numbered and listed only when addNoteRef first
     * references it. Registering an id again replaces its entry and counter.
     */
    public void addNote(Note note) {
        mNoteInfo.put(note.getId(), new NoteInfo(note));
    }

    public boolean hasNotes() {
        return !mNotes.isEmpty();
    }

    public Iterable<Note> getNotes() {
        return mNotes;
    }

    /**
     * Section of the first referenced note, or null when none has been referenced.
     */
    public Section getNoteSection() {
        if (mNotes.isEmpty()) {
            return null;
        } else {
            return mNotes.get(0).getSection();
        }
    }

    /**
     * Clearing both collections restarts numbering at 1 and forgets all registered notes.
     */
    public void clearNotes() {
        mNotes.clear();
        mNoteInfo.clear();
    }

    /**
     * Returns the note's 1-based number, assigning the next one on first reference. With notes A
     * and B registered, referencing B gives 1, then A gives 2, then B again gives 1. An unknown id
     * returns 0 and lists nothing.
     */
    public int addNoteRef(String id) {
        NoteInfo note = mNoteInfo.get(id);
        if (note == null) {
            return 0;
        }

        if (note.getNoteCounter() == 0) {
            mNotes.add(note.getNote());
            note.setNoteCounter(mNotes.size()); // reference is 1-based
        }

        return note.getNoteCounter();
    }

    public Note getNote(String id) {
        NoteInfo note = mNoteInfo.get(id);
        return note == null ? null : note.getNote();
    }

    public void addNumbering(Numbering value) {
        NumberingValues numberingValues = new NumberingValues(value);
        mNumberings.put(value.getId(), numberingValues);
    }

    /**
     * Needs an open container, since it peeks the container stack. Attaching the numbering first
     * closes a different numbering that container was using. Returns the list tag for the level,
     * or null for an unknown id or a level outside 1 to 10.
     */
    public Tag enterNumberingLevel(String id, int level, OpenNumberingTag openCallback, CloseNumberingTag closeCallback)
            throws IOException, ImageException {
        NumberingValues numbering = mNumberings.get(id);
        if (numbering != null) {
            ContainerInfo currentContainer = mOpenContainers.peek();
            currentContainer.addNumbering(numbering, closeCallback);
            return numbering.enterNumberingLevel(level, openCallback, closeCallback, currentContainer.getContainerTag());
        } else {
            return null;
        }
    }

    public Level getNumberingLevel(String id, int level) {
        NumberingValues numbering = mNumberings.get(id);
        if (numbering != null) {
            return numbering.getLevel(level);
        } else {
            return null;
        }
    }

    /**
     * Looks only at the innermost container; null when it has no active numbering or its current
     * level is below 1.
     */
    public Level getCurrentNumberingLevel() {
        if (mOpenContainers.isEmpty()) {
            return null;
        }

        NumberingValues values = mOpenContainers.peek().mNumbering;
        return values == null ? null : values.getCurrentLevel();
    }

    public String getCurrentNumberingId() {
        if (mOpenContainers.isEmpty()) {
            return null;
        }

        NumberingValues values = mOpenContainers.peek().mNumbering;
        return values == null ? null : values.mNumbering.getId();
    }

    public String formatNumberingLevelValue(String id, int level) {
        NumberingValues numbering = mNumberings.get(id);
        if (numbering != null) {
            return numbering.formatValue(level);
        } else {
            return null;
        }
    }

    public String getCurrentNumberingValue() {
        return mCurrentNumberingValue;
    }

    public void setCurrentNumberingValue(String currentNumberingValue) {
        mCurrentNumberingValue = currentNumberingValue;
    }

    /**
     * Creates the list tag for one level; it gets the last list item of the parent level's tag
     * (null for level 1 or when that tag has no "li" child), the numbering, its id, the level
     * definition and that level's counter when it is opened.
     */
    public interface OpenNumberingTag {

        Tag open(Tag parentListItem, Numbering numbering, String id, Level level, int value)
                throws IOException, ImageException;

    }

    /**
     * Counters and open tags for one numbering, indexed by level minus 1, covering levels 1 to 10.
     */
    private static class NumberingValues {
        private final Numbering mNumbering;

        /**
         * tags for levels
         */
        private final Tag[] mTags = new Tag[10];

        /**
         * numbers for levels
         */
        private final int[] mValues = new int[10];
        /**
         * Last level given to enterNumberingLevel, stored even when out of range; getCurrentLevel
         * treats values below 1 as no level.
         */
        private int mCurrentLevel;

        public NumberingValues(Numbering numbering) {
            mNumbering = numbering;
        }

        public Level getLevel(int level) {
            Levels levels = mNumbering.getStyle().getLevels();
            return levels.getLevel(level);
        }

        public Level getCurrentLevel() {
            return mCurrentLevel < 1 ? null : mNumbering.getStyle().getLevels().getLevel(mCurrentLevel);
        }

        /**
         * Moves to the given level: deeper tags are closed and their counters reset to 0, each
         * level up to the target starts at 1 if unset, and otherwise only the target level is
         * incremented. Entering 1, 2, 2, then 1 gives counters [1], [1,1], [1,2], then closes
         * level 2's tag, zeroes it and leaves [2]. Missing tags up to the target are opened from
         * level 1 downward, and the target level's tag is returned.
         */
        public Tag enterNumberingLevel(int level, OpenNumberingTag openCallback, CloseNumberingTag closeCallback,
                                       Tag currentContainer)
                throws IOException, ImageException {
            mCurrentLevel = level;

            if (level < 1 || level > mTags.length) {
                return null;
            }

            final int levelIndex = level - 1;

            // Walks from the deepest slot so inner lists are closed before their parents.
            for (int i = mTags.length - 1; i > levelIndex; i--) {
                if (mTags[i] != null) {
                    closeCallback.close(currentContainer, mTags[i]);
                    mTags[i] = null;
                }
                mValues[i] = 0;
            }

            Tag result = null;
            for (int i = 0; i <= levelIndex; i++) {
                if (mValues[i] == 0) {
                    mValues[i] = 1;
                } else if (i == levelIndex) {
                    mValues[i]++;
                }

                if (mTags[i] == null) {
                    Tag parentListItem = null;
                    if (i > 0) {
                        Tag parent = mTags[i - 1];
                        // The parent level's tag exists here, because lower indexes are opened
                        // earlier in this same loop.
                        List<Tag> listItems = parent.getChildren("li");
                        if (!listItems.isEmpty()) {
                            parentListItem = listItems.get(listItems.size() - 1); // last is current
                        }

                    }
                    mTags[i] = openCallback.open(parentListItem, mNumbering, mNumbering.getId(), getLevel(i + 1),
                            mValues[i]);
                }

                result = mTags[i];
            }

            return result;
        }

        /**
         * Builds the display text for a level only when its definition is a TextDefinition,
         * otherwise null. Without a pattern, one is compiled from "%" plus the level, e.g. "%3"
         * for level 3. Each level the pattern needs contributes its counter converted with that
         * level's format, or its fixed text representation when that level is not a
         * TextDefinition.
         */
        public String formatValue(int level) {
            Level levelDef = getLevel(level);
            if (levelDef.getDefinition() instanceof TextDefinition) {
                TextDefinition td = (TextDefinition) levelDef.getDefinition();
                NumberingPattern pattern = td.getPattern();
                if (pattern == null) {
                    pattern = NumberingPattern.compile("%" + level);
                }

                List<Integer> nums = pattern.getLevelsNeeded();
                List<String> values = new ArrayList<>(nums.size());
                for (int i = 0; i < nums.size(); i++) {
                    int idx = nums.get(i) - 1;
                    int value = idx < mValues.length ? mValues[idx] : 1; // no value, then just use 1
                    Level nlevel = getLevel(idx + 1);
                    if (nlevel.getDefinition() instanceof TextDefinition) {
                        TextDefinition ntd = (TextDefinition) nlevel.getDefinition();
                        values.add(NumberingValueConverter.convert(ntd.getFormat(), null, value));
                    } else {
                        values.add(nlevel.getDefinition().getNumberingTextRepresentation());
                    }
                }

                return pattern.build(values);
            }

            return null;
        }

        /**
         * Closes from the deepest level up and forgets only tags the callback reports as closed,
         * so a tag for which close returns false stays and is offered again on the next call.
         */
        public void close(CloseNumberingTag closeCallback, Tag currentContainer) throws IOException {
            for (int i = mTags.length - 1; i >= 0; i--) {
                if (mTags[i] != null) {
                    if (closeCallback.close(currentContainer, mTags[i])) {
                        mTags[i] = null;
                    }
                }
            }
        }

    }

    /**
     * Returns whether the tag was closed; NumberingValues.close keeps a tag when false is
     * returned, while entering a shallower level drops deeper tags whatever it returns.
     */
    public interface CloseNumberingTag {

        boolean close(Tag container, Tag tag) throws IOException;

    }

    /**
     * classNotId is true only for the generated classes of mapInlineStyle and false for the body
     * and id selectors written by setRegionBaseFont.
     */
    public interface CreateEmbeddedStyle {

        void create(String selector, String style, boolean classNotId) throws IOException;

    }

    /**
     * State for one open container: its tag, which is passed as the container to close callbacks,
     * the one numbering active inside it, and the last image wrap setting.
     */
    private static class ContainerInfo {
        private Tag mContainerTag;
        private NumberingValues mNumbering;
        private WrapText mLastImageWrap;

        public ContainerInfo() {
        }

        public Tag getContainerTag() {
            return mContainerTag;
        }

        public void setContainerTag(Tag containerTag) {
            mContainerTag = containerTag;
        }

        void addNumbering(NumberingValues numbering, CloseNumberingTag closeCallback) throws IOException {
            // Compared by identity: entering the same numbering keeps its open tags and counters,
            // while switching closes the old numbering's tags first.
            if (numbering != mNumbering) {
                closeNumbering(closeCallback);
                mNumbering = numbering;
            }
        }

        public void closeNumbering(CloseNumberingTag closeCallback) throws IOException {
            if (mNumbering != null) {
                mNumbering.close(closeCallback, mContainerTag);
                mNumbering = null;
            }
        }

    }

    /**
     * Page size and orientation of the layout the region was first found in, needed to turn its
     * anchors into a width.
     */
    public static class RegionInfo {
        private final Region mRegion;
        private final PageSize mPageSize;
        private final boolean mLandscape;

        public RegionInfo(Region region, PageSize pageSize, boolean landscape) {
            mRegion = region;
            mPageSize = pageSize;
            mLandscape = landscape;
        }

        public Region getRegion() {
            return mRegion;
        }

        public PageSize getPageSize() {
            return mPageSize;
        }

        public boolean isLandscape() {
            return mLandscape;
        }

    }

    /**
     * Pairs a note with its 1-based reference number; 0 means not referenced since it was
     * registered.
     */
    public static class NoteInfo {
        private final Note mNote;
        private int mNoteCounter;

        public NoteInfo(Note note) {
            mNote = note;
        }

        public int getNoteCounter() {
            return mNoteCounter;
        }

        public void setNoteCounter(int noteCounter) {
            mNoteCounter = noteCounter;
        }

        public Note getNote() {
            return mNote;
        }

    }

}
