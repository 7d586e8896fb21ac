package de.dorrevia.mtext.editor.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class Paragraph extends AbstractSectionContent implements Element, DocumentSectionElement,
        ParagraphProperties, ResolvedParagraphProperties, HasBindProperties
{
    enum IgnoreTextElement {
        fontCommand,
        protectionEnd
    }

    static final Object EXPLICIT_NULL = new Object();

    private ArrayList mChildren = new ArrayList<>();
    private HashMap<String,Object> mProperties = null;
    private List<TabStop> mTabStops = null;

    private final static Set<IgnoreTextElement> IGNORE_FONT_COMMAND;

    static final Set<IgnoreTextElement> IGNORE_ALL_COMMANDS;

    private interface LetterOperation {
        boolean processLetter(int position, Letter letter);
        boolean processOther(int position, Element element);
        void close();
        int getCorrection();
    };

    /**
     * Returning true keeps skipping. Non-printable letters and non-letter elements are passed
     * over, and a HyphenationHint stops the scan.
     */
    private class SkipBlanksOperation extends AbstractLetterOperation implements LetterOperation {
        @Override
        public boolean processLetter(int position, Letter letter) {
            char c = letter.getCharacter();
            return !Constants.isPrintableCharacter(c);
        }

        @Override
        public boolean processOther(int position, Element element) {
            if (element instanceof HyphenationHint)
                return false;

            // Skip any non-letter element
            return true;
        }
    }

    /**
     * Skips blanks backwards, moves to the start of that word, then walks forwards and keeps the
     * last word ending at or before startFrom. The returned Word starts at the end of the word
     * before it, or at getStartOffset()-1 at the paragraph start, not at its own first letter.
     */
    Word getPreviousWord(int startFrom, SpellcheckerEngine spell,
                         boolean forSpellcheck, boolean checkSentenceStart) {
        // With spellchecking off, an empty sentence-start word just before the paragraph is
        // returned, so nothing here is checked.
        if (forSpellcheck && OnOffType.OFF.equals(getSpellcheck())) {
            return new Word(getStartOffset()-1, getStartOffset(), "", 0, true,
                    getLocale());
        }

        LetterOperation op = new SkipBlanksOperation();
        int wordEnd = forEachLetterBwd(startFrom-1, getStartOffset(), op);

        op = new FindWordStartOperation(wordEnd, spell, getLocale(),
                false);
        int pos = forEachLetterBwd(wordEnd, getStartOffset(), op);
        int prevPos = (pos == getStartOffset()) ? getStartOffset()-1 : pos;
        Word lastFound = null;
        while (pos < startFrom) {
            Word result = getNextWord(pos, true, spell,
                    forSpellcheck, checkSentenceStart);
            if (result.length() == 0)
                break;
            int nextPos = result.getNextWordStart();
            // This forces progress when getNextWordStart does not move past pos, so the loop
            // cannot spin.
            pos = (nextPos > pos) ? nextPos : pos+1;
            if (result.getWordStart() + result.length() <= startFrom) {
                lastFound = new Word(prevPos, result.getWordStart() + result.length(),
                        result.getText(), result.length(),
                        result.isSentenceStart(), result.isURI(),
                        result.getLocale());
                if (pos >= startFrom)
                    return lastFound;
            }

            prevPos = result.getWordStart() + result.length();
        }

        if (lastFound != null)
            return lastFound;
        return new Word(getStartOffset()-1, getStartOffset(), "", 0, true,
                getLocale());
    }

    @Override
    public Locale getRealLocale() {
        Locale locale = getLocale();
        // A fake locale defers to the document locale.
        if (Constants.isFakeLocale(locale))
            locale = getDocument().getLocale();
        return locale;
    }

    public int getTabStopCount() {
        List tabStops = getTabStops(false);
        return (tabStops == null) ? 0 : tabStops.size();
    }

    public List<TabStop> getTabStops() {
        return getTabStops(true);
    }

    /**
     * Lookup order is the paragraph's own list, then getStyle(false), then getStyle(true). With
     * clone set, the own list is returned as a copy, so callers cannot alter mTabStops through it.
     */
    List<TabStop> getTabStops(boolean clone) {
        if (mTabStops != null)
            return (clone) ? (List<TabStop>)((ArrayList)mTabStops).clone() :
                    mTabStops;

        ParagraphStyle style = getStyle(false);
        List<TabStop> result = null;
        if (style != null)
            result = style.getTabStops();
        if (result == null) {
            style = getStyle(true);
            if (style != null)
                result = style.getTabStops(clone);
        }

        return result;
    }

    public TabStop getTabStop(int index) throws NullPointerException,
            IndexOutOfBoundsException {
        return (TabStop)(getTabStops().get(index));
    }

    /**
     * Only the paragraph's own stops are considered, never style stops. The maximum follows
     * TabStop's natural ordering.
     */
    TabStop getLastTabStop() {
        if (mTabStops == null)
            return null;
        if (mTabStops.isEmpty())
            return null;
        SortedSet<TabStop> sortedTabs = new TreeSet<TabStop>();
        sortedTabs.addAll(mTabStops);
        return sortedTabs.last();
    }

    private void checkTabStopList() {
        if (mTabStops == null)
            mTabStops = new ArrayList<TabStop>();
    }

    /**
     * Overwrites at most min(deleteCount, word.length()) children. Each new letter takes the font
     * of the element it replaces. The first child that is neither Letter nor HyphenationMark ends
     * the loop early, but the finally block still records undo.
     */
    @Override
    FontData replaceWord(int position, int deleteCount, String word, boolean undoable) {
        int index = position-getStartOffset();
        int size = getChildCount();
        LetterCache lc = getDocument().getLetterCache();
        int len = Math.min(deleteCount, word.length());
        FontData result = null;

        UndoGroup undoGroup = undoable ? new UndoGroup() : null;
        StringBuffer oldWord = new StringBuffer();
        try {
            for (int i=index, j=0; i < size && j < len; i++, j++) {
                Element e = getChild(i);
                if (e instanceof Letter l) {
                    oldWord.append(l.getCharacter());
                    result = l.getFont();
                }
                else if (e instanceof HyphenationMark m) {
                    result = m.getFont();
                    // A hyphenation mark is overwritten by a letter, so its removal is logged
                    // ahead of the replace in the same group and undone together with it.
                    if (undoGroup != null)
                        undoGroup.add(m.newUndoDeleteOperation(i + getStartOffset()));
                }
                else {
                    // No more letters
                    return result;
                }
                mChildren.set(i, lc.getElement(ElementType.LETTER, word.charAt(j),
                        result));
            }
        }
        finally {
            if (undoGroup != null) {
                UndoManager undoManager = getDocument().getUndoManager();
                UndoReplaceWord undoReplace = new UndoReplaceWord(position,
                        oldWord.toString(), word);
                if (undoGroup.isEmpty())
                    undoManager.addUndo(undoReplace);
                else {
                    undoGroup.add(undoReplace);
                    undoManager.addUndo(undoGroup);
                }
            }
        }
        // The damaged range uses deleteCount, which may be longer than the text actually written.
        damageWord(index, index+deleteCount);
        firePartChanged();
        return result;
    }

    private void intAddTabStop(TabStop value) {
        checkTabStopList();
        mTabStops.add(value);
    }

    void addTabStop(TabStop value) {
        intAddTabStop(value);
        firePartChanged();
    }

    void removeTabStop(TabStop value) {
        if (mTabStops != null)
            mTabStops.remove(value);
        firePartChanged();
    }

    /**
     * The emptied list stays non-null, so style tab stops remain hidden afterwards.
     */
    void removeAllTabStops() {
        if (mTabStops != null && mTabStops.size() > 0) {
            mTabStops.clear();
            firePartChanged();
        }
    }

    public boolean hasDecimalTabStop() {
        int count = getTabStopCount();
        for (int i=0; i < count; i++) {
            if (TabStop.DECIMAL.equals(getTabStop(i).getType()))
                return true;
        }

        return false;
    }

    private int getDefaultTabStop() {
        // The nearest ancestor section that has a default set wins. Sections without one are
        // skipped.
        for (AbstractDocumentPart parent=getParent(); parent != null; parent = parent.getParent()) {
            if (parent instanceof DocumentSection ds && ds.isDefaultTabStopSet())
                return ds.getDefaultTabStop();
        }

        return Constants.DEFAULT_TAB_WIDTH;
    }

    /**
     * Scanning starts at index. A stop is returned once the text still fits before it. A stop that
     * is ahead but too close yields a LEFT stop at currentPos, so the text does not move.
     */
    public TabStop getTabStopAt(int index, int currentPos, int[] wordWidth) {
        int count = getTabStopCount();
        if (count == 0) {
            // Use default tabulator widths
            int defaultTabWidth = getDefaultTabStop();
            // The next multiple of the default width lies strictly after currentPos. With width
            // 1250 and currentPos 3000, the result is 2*1250+1250 = 3750. At currentPos 2500 it is
            // also 3750.
            int prevTabPos = currentPos / defaultTabWidth;
            prevTabPos *= defaultTabWidth;
            return new TabStop(prevTabPos + defaultTabWidth,
                    TabStop.LEFT);
        }

        for (; index < count; index++) {
            TabStop tab = getTabStop(index);
            switch (tab.getType().getId()) {
                case 1:
                    if (currentPos <= tab.getPosition())
                        return tab;
                    break;

                case 2:
                    if (currentPos+wordWidth[0] <= tab.getPosition())
                        return tab;
                    if (currentPos <= tab.getPosition()) {
                        return new TabStop(currentPos, TabStop.LEFT);
                    }
                    break;

                case 3:
                    // Here only half of wordWidth[0] has to fit before the stop.
                    if (currentPos+wordWidth[0]/2 <= tab.getPosition())
                        return tab;
                    if (currentPos <= tab.getPosition()) {
                        return new TabStop(currentPos, TabStop.LEFT);
                    }
                    break;

                case 4:
                    // This case measures wordWidth[1] instead of wordWidth[0].
                    if (currentPos+wordWidth[1] <= tab.getPosition())
                        return tab;
                    if (currentPos <= tab.getPosition()) {
                        return new TabStop(currentPos, TabStop.LEFT);
                    }
                    break;
            }
        }

        // Use default tabulator widths
        int defaultTabWidth = getDefaultTabStop();
        int prevTabPos = currentPos / defaultTabWidth;
        prevTabPos *= defaultTabWidth;
        return new TabStop(prevTabPos + defaultTabWidth,
                TabStop.LEFT);
    }

    @Override
    public void getIndentsAt(int from, int to, int column, ParagraphIndents indents) {
        int start = getStartOffset(), end = getEndOffset();
        // A non-empty range that ends exactly at this paragraph's start does not include it.
        if (from != to && start == to)
            return;
        if (from >= start && from < end || to >= start && to < end ||
                from < start && to >= end) {
            indents.setLeft(getLeftIndent());
            indents.setFirst(getFirstIndent());
            indents.setRight(getRightIndent());
            // This must be read before any tabs are added, so the first paragraph of a
            // multi-selection does not mark itself as differing.
            boolean emptyIndents = indents.getTabCount() == 0;
            int tabCnt = getTabStopCount();
            indents.setTabSet(true);
            // With the range inside this paragraph, only tabs beyond those already collected are
            // appended.
            if (from >= start && to < end) {
                for (int i=indents.getTabCount(); i < tabCnt; i++) {
                    TabStop tabStop = getTabStop(i);
                    ParagraphIndents.TabValue tab = new ParagraphIndents.TabValue(
                            tabStop.getPosition(), tabStop.getType(),
                            tabStop.getUnderline()
                    );
                    indents.addTabulator(tab);
                }
                return;
            }

            if (testIntervalIntersection(from, to, start, end)) {
                if (to >= start && to < end && indents.getTabCount() != tabCnt)
                    indents.setDifferentInMultiselect(true);
                for (int i=0; i < tabCnt; i++) {
                    TabStop tabStop = getTabStop(i);
                    ParagraphIndents.TabValue tab = new ParagraphIndents.TabValue(
                            tabStop.getPosition(), tabStop.getType(),
                            tabStop.getUnderline()
                    );
                    // In a multi-paragraph range, tabs are indeterminate and are added once each.
                    // A tab missing from non-empty earlier indents flags the selection as
                    // differing.
                    tab.setIndeterminate(true);
                    int index = indents.indexOf(tab);
                    if (index == -1) {
                        if (!emptyIndents)
                            indents.setDifferentInMultiselect(true);
                        indents.addTabulator(tab);
                    }
                }
            }
        }
    }

    @Override
    public ParagraphIndents.SectionValuesUsed setIndentsAt(int from, int to, ParagraphIndents indents,
                                                    boolean undoable) {
        if (from < to && to == getStartOffset())
            return new ParagraphIndents.SectionValuesUsed();

        ParagraphIndents.Value first = indents.getFirstValue();
        ParagraphIndents.Value left = indents.getLeftValue();
        ParagraphIndents.Value right = indents.getRightValue();
        if (!first.isSet() && !left.isSet() && !right.isSet() && !indents.isTabSet())
            return new ParagraphIndents.SectionValuesUsed();

        // The old values are captured before anything changes, so the undo entry holds the state
        // prior to this call.
        if (undoable) {
            ParagraphIndents oldIndents = new ParagraphIndents();
            oldIndents.setFirst(getFirstIndent());
            oldIndents.setLeft(getLeftIndent());
            oldIndents.setRight(getRightIndent());
            List<TabStop> tabStops = getTabStops();
            if (tabStops != null) {
                for (TabStop tab : tabStops)
                    oldIndents.addTabulator(new ParagraphIndents.TabValue(tab.getPosition(),
                            tab.getType(), tab.getUnderline()));
            }
            oldIndents.setTabSet(true);
            UndoIndentChange undo = new UndoIndentChange(false,
                    getStartOffset(), getEndOffset()-1, oldIndents, indents);
            UndoManager undoManager = mDocument.getUndoManager();
            undoManager.addUndo(undo);
        }

        if (mDocument.isParagraphEditingAllowed()) {
            int cnt = getChildCount();
            for (int i=0; i < cnt; i++) {
                // Every ParagraphStartMarker child gets the same indents as the paragraph itself.
                if (getChild(i) instanceof ParagraphStartMarker) {
                    if (first.isSet())
                        ((ParagraphStartMarker)getChild(i)).setFirstIndent(first.getPosition());
                    if (left.isSet())
                        ((ParagraphStartMarker)getChild(i)).setLeftIndent(left.getPosition());
                    if (right.isSet())
                        ((ParagraphStartMarker)getChild(i)).setRightIndent(right.getPosition());
                }
            }
        }

        if (left.isSet())
            setLeftIndent(left.getPosition());
        // The first-line indent is written when it differs from either the current first or the
        // current left indent.
        if (first.isSet() && (first.getPosition() != getFirstIndent() ||
                first.getPosition() != getLeftIndent()))
            setFirstLineIndent(first.getPosition());
        if (right.isSet())
            setRightIndent(right.getPosition());
        // Tabs are replaced wholesale, not merged. addTabStop fires a change per tab, and one more
        // follows below.
        if (indents.isTabSet()) {
            checkTabStopList();
            int tabCnt = getTabStopCount();
            if (tabCnt > 0)
                mTabStops.clear();
            for (int i=0; i < indents.getTabCount(); i++) {
                ParagraphIndents.TabValue tv = indents.getTabulatorAt(i);
                addTabStop(new TabStop(tv.getPosition(), tv.getType(),
                        tv.getUnderline()));
            }
        }
        firePartChanged();

        return new ParagraphIndents.SectionValuesUsed();
    }

    @Override
    void setTabs(int from, int to, List<TabStop> tabs, boolean undoable) {
        if (undoable) {
            ParagraphIndents oldIndents = new ParagraphIndents();
            oldIndents.setFirst(getFirstIndent());
            oldIndents.setLeft(getLeftIndent());
            oldIndents.setRight(getRightIndent());
            List<TabStop> tabStops = getTabStops();
            if (tabStops != null) {
                for (TabStop tab : tabStops)
                    oldIndents.addTabulator(new ParagraphIndents.TabValue(tab.getPosition(), tab.getType(),
                            tab.getUnderline()));
            }
            oldIndents.setTabSet(true);
            ParagraphIndents indents = new ParagraphIndents();
            indents.setFirst(getFirstIndent());
            indents.setLeft(getLeftIndent());
            indents.setRight(getRightIndent());
            for (TabStop tab : tabs)
                indents.addTabulator(new ParagraphIndents.TabValue(tab.getPosition(), tab.getType(),
                        tab.getUnderline()));
            indents.setTabSet(true);
            UndoIndentChange undo = new UndoIndentChange(false,
                    getStartOffset(), getEndOffset()-1, oldIndents, indents);
            UndoManager undoManager = mDocument.getUndoManager();
            undoManager.addUndo(undo);
        }

        // Once the own list exists, even empty, getTabStops no longer falls back to style tab
        // stops. An empty tabs argument therefore leaves the paragraph with no tab stops at all.
        checkTabStopList();
        int tabCnt = getTabStopCount();
        if (tabCnt > 0)
            mTabStops.clear();
        for (int i=0; i < tabs.size(); i++)
            addTabStop(tabs.get(i));
    }

    /**
     * With allowFon set, font commands do not count as text.
     */
    boolean containsAnyText(boolean allowFon) {
        return containsAnyText(
                allowFon ? IGNORE_FONT_COMMAND : Collections.EMPTY_SET,
                0, getChildCount());
    }

    /**
     * An unloaded paragraph, or one with text, is hidden only directly inside a table or row, or
     * inside a cell of zero outer width.
     */
    public boolean isInvisibleParagraph() {
        boolean isVisible = !isLoaded() || containsAnyText(IGNORE_ALL_COMMANDS,
                0, getChildCount());
        if (isVisible) {
            AbstractDocumentPart parent = getParent();
            if (parent instanceof TableRow || parent instanceof Table)
                return true;
            if (parent instanceof TableCell tc)
                return tc.getOuterWidth() == 0;

            return false;
        }

        return !isVisibleEmptyParagraph();
    }

    boolean isVisibleEmptyParagraph() {
        if (!hasBoxLineProperties() && getTopLineDistance() == null &&
                (!getElementFont().isProtected() || paragraphEndsWithModelStart()) &&
                !isModelAligned() && !isLoaded())
            return true;

        return false;
    }

    /**
     * True only when the trailing children are one or more ParagraphStartMarkers directly after a
     * ModelStartMark. An empty paragraph, or one ending in the ModelStartMark itself, gives false.
     */
    private boolean paragraphEndsWithModelStart() {
        int cnt = getChildCount();
        boolean ps = false;
        for (int i=cnt-1; i >= 0; i--) {
            Element e = getChild(i);
            if (e instanceof ModelStartMark)
                return ps;
            else if (e instanceof ParagraphStartMarker)
                ps = true;
            else
                return false;
        }

        return false;
    }

    boolean containsNonProtectedElements() {
        // A bullet on a paragraph that is not model aligned counts as editable content even when
        // every child is protected.
        if (!BulletType.NONE.equals(getBulletType()) && !isModelAligned())
            return true;
        int cnt = getChildCount();
        for (int i=0; i < cnt; i++) {
            Element e = getChild(i);
            if (!e.isProtected())
                return true;
        }

        return false;
    }

    boolean containsAnyText(Set<IgnoreTextElement> ignore, int fromIndex, int toIndex) {
        for (int i=fromIndex; i < toIndex; i++) {
            Element e = getChild(i);
            if (isTextElement(e, ignore))
                return true;
        }

        return false;
    }

    void updateElementFont(FontData font) {
        updatePartElementFont(getDocument().getLetterCache(), '\n', font);
    }

    /**
     * The ignore set only affects protection-end elements and CommandFon elements. The other
     * listed types count as text regardless, some only when visible.
     */
    private boolean isTextElement(Element e, Set<IgnoreTextElement> ignore) {
        int typeId = e.getType().getIdent();
        switch (typeId) {
            case 3:
                if (e.isVisible())
                    return true;
                break;

            case 4:
            case 6:
            case 15:
                return true;

            case 5:
                if (e.isProtectionEnd() &&
                        !ignore.contains(IgnoreTextElement.protectionEnd))
                    return true;
                break;

            case 7:
                if (e instanceof CommandFon &&
                        !ignore.contains(IgnoreTextElement.fontCommand))
                    return true;
                break;

            case 23:
                return true;

            case 33:
                return true;

            default:
                break;
        }

        return false;
    }

    boolean containsNonBlankText() {
        int cnt = getChildCount();
        for (int i=0; i < cnt; i++) {
            Element e = getChild(i);
            // Only the space character counts as blank. Other visible letters, including control
            // characters, count as text.
            if (e instanceof Letter && e.isVisible() && ((Letter)e).getCharacter() != ' ')
                return true;
            if (e instanceof Variable && e.isVisible())
                return true;
        }

        return false;
    }

    boolean endsWithLineBreak() {
        // A paragraph of length 1 never counts as ending with a line break.
        if (getLength() > 1) {
            Element e = getChild(getChildCount()-1);
            if (e instanceof Letter l) {
                return l.getCharacter() == '\r';
            }
        }

        return false;
    }

    void setBreakAfterParagraph(BreakType value) {
        setPropertyValue("BREAK_AFTER", value);
        firePartChanged();
    }

    @Override
    public BreakType getBreakBefore() {
        return (BreakType)getPropertyValueOrDefault("BREAK_BEFORE");
    }

    @Override
    public BreakType getBreakAfter() {
        return (BreakType)getPropertyValueOrDefault("BREAK_AFTER");
    }

    /**
     * Get Paragraph property.
     */
    @Override
    public Object getPropertyValue(String name) {
        return getPropertyValue(name, true);
    }

    /**
     * Own values win over the style chain. A null in the map falls through to the styles, but a
     * stored EXPLICIT_NULL stops the lookup and comes back as null when checkExplicitNull is set,
     * so a property can be cleared against its style.
     */
    public Object getPropertyValue(String name, boolean checkExplicitNull) {
        Object result = null;
        if (mProperties != null)
            result = mProperties.get(name);
        if (result == null)
            result = getStyleProperty(name);

        if (checkExplicitNull && result == EXPLICIT_NULL)
            return null;
        else
            return result;
    }

    /**
     * The paragraph's own style comes first, then the parent style.
     */
    Object getStyleProperty(String name) {
        ParagraphStyle style = getStyle(false);
        Object result = null;
        if (style != null)
            result = style.getPropertyValue(name);
        if (result == null) {
            style = getParentStyle();
            if (style != null)
                result = style.getPropertyValue(name);
        }

        return result;
    }

    public ResolvedParagraphProperties getResolvedParagraphProperties() {
        return this;
    }

    /**
     * A property cleared with EXPLICIT_NULL therefore yields the built-in default, not the style
     * value.
     */
    private Object getPropertyValueOrDefault(String name) {
        Object result = getPropertyValue(name);
        return (result == null) ? ParagraphPropertiesMap.getDefaultValue(name) : result;
    }

    /**
     * Has the specified Paragraph property been set.
     */
    @Override
    public boolean isPropertySet(String name) {
        // This is true for a key mapped to EXPLICIT_NULL as well.
        return (mProperties == null) ? false : mProperties.containsKey(name);
    }

    private void initProperties() {
        if (mProperties == null)
            mProperties = new HashMap<>();
    }
}
