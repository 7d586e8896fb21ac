package de.dorrevia.mtext.editor.model;
import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.FontStyle;
import de.dorrevia.mtext.util.debug.Debug;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

public class Paragraph extends AbstractSectionContent
        implements Element, DocumentSectionElement, ParagraphProperties, ResolvedParagraphProperties, HasBindProperties {
    /**
     * list of the properties not copied inside the paragraph<br>
     * tab stops are not in the list
     */
    private static final HashMap<String, String> NOT_COPY_STYLES = new HashMap<>();

    /**
     * Alignment of the paragraph. Can be values like left, center, right or blocksatz. If no explicit
     * alignment is set the value is <code>ParagraphAlign.ALIGN_NONE</code>
     */
    private ParagraphAlign mAlign;

    /**
     * The paragraph properties.
     */
    private HashMap<String, Object> mProperties = null;

    /**
     * the properties set from model data
     */
    private HashMap mPropertiesSetFromModel = null;

    /**
     * The paragraph style this paragraph uses. If <code>null</code> then no paragraph style is used,
     * formatting is done by the paragraph properties only
     */
    private ParagraphStyle mStyle = null;

    private static final String EMPTY_PROPS_STR;

    /**
     * contains an undo object in case of the paragraph style and properties are cleared when splitting
     * the paragraph. Needed to restore the values after an undo operation
     */
    private UndoRestoreParagraphVisibility mUndoClearPropertiesAfterSplit;

    /**
     * processLetter and processOther return false to stop the loop. getCorrection adjusts the
     * returned position.
     */
    private interface LetterOperation {
        boolean processLetter(int position, Letter letter);

        boolean processOther(int position, Element element);

        void close();

        int getCorrection();
    }

    private int splitParagraphForInsertion(int position,
                                           boolean fireEvent,
                                           boolean splitAtParagraphEnd,
                                           boolean splitBeforeParagraphStartMark,
                                           AbstractDocumentSection parent,
                                           int insertAt,
                                           boolean isInModel) {
        int inserted = 0;
        int startOffset = getStartOffset();
        IncrementalVisitorHandler visitorHandler = getDocument().getVisitorHandler();
        boolean loading = mDocument.isLoading();
        Paragraph newPar = null;
        boolean splitLoading = loading;
        if (loading && isAtParagraphStart(startOffset, position, splitBeforeParagraphStartMark) &&
                this.isInvisibleParagraph()) {
            // this check is necessary when inserting a new paragraph inside an invisible paragraph
            // we must verify whether we now split the common paragraph with the image
            int childIndex = this.getParent().getChildIndex(this);
            // Splitting is skipped only when the preceding sibling is an Image. The first child of
            // the parent is always split.
            splitLoading = childIndex == 0 || !(this.getParent().getChild(childIndex - 1) instanceof Image);
            if (!splitLoading) {
                // we don't split the paragraph so place the splitted text in the last paragraph
                position = startOffset;
            }
        }
        if ((position > startOffset) || splitLoading) {
            // The last offset of the paragraph is its end mark. A position on it is split only if
            // splitAtParagraphEnd is set. Otherwise the paragraph stays whole, but 1 is still
            // returned.
            if (splitAtParagraphEnd || position < startOffset + this.getLength() - 1) {
                newPar = splitParagraph(position, null, parent, insertAt + 1, fireEvent);
                clearPropertiesAfterSplit(position, startOffset, loading, true);
                // The new paragraph is cleared using its own offsets, which are only valid after
                // splitParagraph has attached it at insertAt + 1.
                newPar.clearPropertiesAfterSplit(newPar.getEndOffset() - 1, newPar.getStartOffset(), loading, false);
                if (loading && isInModel) {
                    newPar.setModelAligned(true);
                }
            }
            inserted = 1;
            // The visitor is told about a split only when one actually happened. The count of 1
            // above does not depend on it.
            if (newPar != null && visitorHandler != null) { // newPar is null if the paragraph was not split
                visitorHandler.endParagraph(this);
                visitorHandler.pushSplittedParagraph(newPar);
            }
        }
        return inserted;
    }

    private boolean isAtParagraphStart(int startOffset,
                                       int position,
                                       boolean splitBeforeParagraphStartMark) {
        if (!splitBeforeParagraphStartMark) {
            return false;
        }
        if (startOffset == position) {
            return true;
        }
        // This is true only if every child between the paragraph start and position is a
        // ParagraphStartMarker. For example, with start 20 and position 22, children 0 and 1 must
        // both be markers.
        for (int i = 0; i < position - startOffset; i++) {
            if (!(this.getChild(i) instanceof ParagraphStartMarker)) {
                return false;
            }
        }
        return true;
    }

    /**
     * splits the paragraph at the passed position, if position is greater than the start offset
     * of the paragraph
     */
    int splitParagraphForInsertion(
            int position) throws DocumentOperationException {
        AbstractDocumentSection parent = this.getDocumentSection();
        int inserted = splitParagraphForInsertion(position, false, true, false, parent, parent.getChildIndex(this), false);
        return inserted;
    }

    /**
     * copies the style, alignment, properties and tab stops of another paragraph to this paragraph.
     * The properties listed in NOT_COPY_STYLES are not copied but reset.
     */
    void copyStyles(Paragraph fromPar) {
        mAlign = fromPar.mAlign;
        // An unset alignment is not inherited. The copy is explicitly left aligned.
        if (ParagraphAlign.ALIGN_NONE.equals(mAlign)) {
            mAlign = ParagraphAlign.ALIGN_LEFT; // no alignment set, so use left aligned
        }
        mStyle = fromPar.mStyle;
        if (fromPar.mProperties != null) {
            Set entries = fromPar.mProperties.entrySet();
            for (Iterator it = entries.iterator(); it.hasNext(); ) {
                Map.Entry e = (Map.Entry) it.next();
                String key = (String) e.getKey();
                if (!NOT_COPY_STYLES.containsKey(key)) {
                    this.setPropertyValue(key, e.getValue());
                }
            }
        }
        // The keys in NOT_COPY_STYLES are reset even if the source paragraph never had them, so
        // values already on this paragraph are removed too.
        for (Iterator it = NOT_COPY_STYLES.keySet().iterator(); it.hasNext(); ) {
            this.resetPropertyValue((String) it.next(), true); // clear not copied properties
        }
        // Tab stops are added to the ones already present. Existing tab stops are not removed
        // first.
        int cnt = fromPar.getTabStopCount();
        for (int i = 0; i < cnt; i++) {
            intAddTabStop(fromPar.getTabStop(i));
        }
    }

    /**
     * A null map on either side makes this a no-op. Keys already in dest are overwritten, and keys
     * in NOT_COPY_STYLES are never copied.
     */
    public static void copyProperties(Map<String, Object> src, Map<String, Object> dest) {
        if (src == null || dest == null) {
            return;
        }
        Set entries = src.entrySet();
        for (Iterator it = entries.iterator(); it.hasNext(); ) {
            Map.Entry e = (Map.Entry) it.next();
            if (NOT_COPY_STYLES.containsKey(e.getKey())) {
                continue;
            }
            String key = (String) e.getKey();
            dest.put(key, e.getValue());
        }
    }

    @Override
    public UndoRedoOperation newUndoDeleteOperation(int position) {
        return newUndoDeleteOperation(position, BreakType.PARAGRAPH_BREAK);
    }

    UndoRedoOperation newUndoDeleteOperation(int position, BreakType breakType) {
        UndoGroup group = new UndoGroup();
        int initialPropertiesPosition = position;
        // When the parent has more than one child, the initial properties are restored one offset
        // further on.
        if (getParent().getChildCount() != 1) {
            initialPropertiesPosition = position + 1;
        }
        group.add(new UndoSetInitialParagraphProperties(true, initialPropertiesPosition, this));
        // BreakType.NONE would reinsert no break at all, so it is treated as a paragraph break.
        if (BreakType.NONE.equals(breakType)) {
            breakType = BreakType.PARAGRAPH_BREAK;
        }
        group.add(new UndoInsertBreak(true, position, breakType, false,
                null, 1, null, getParentClass()));
        return group;
    }

    @SuppressWarnings("unchecked")
    private Class<? extends AbstractDocumentSection> getParentClass() {
        AbstractDocumentPart parent = this.getParent();
        // Returns null when the parent is not a document section.
        return (AbstractDocumentSection.class.isAssignableFrom(parent.getClass()
        ) ? (Class<? extends AbstractDocumentSection>) parent.getClass() : null
        );
    }

    @Override
    public String toString() {
        StringBuffer result = new StringBuffer();
        result.append("<p ");
        result.append(getStartOffset());
        result.append(',');
        result.append(getLength());
        result.append(',');
        result.append(getModelAligned());
        result.append(", Loaded: ");
        result.append(isLoaded());
        result.append(", Expl: ");
        result.append(isExplicit());
        result.append(',');
        result.append("style=");
        ParagraphStyle style = getStyle(false);
        result.append(style == null ? "null" : style.getName());
        result.append(',');
        if (mProperties != null) {
            result.append(mProperties);
        } else {
            result.append(EMPTY_PROPS_STR);
        }
        result.append('>');
        for (int i = 0; i < getChildCount(); i++) {
            result.append(getChild(i).toString());
        }
        result.append("</p");
        // mElement is cast to Letter as the paragraph end mark. Its font decides whether the
        // closing tag is marked protected.
        if (((Letter) mElement).getFont().isProtected()) {
            result.append(" protected");
        }
        result.append(">");
        return result.toString();
    }

    void debugDocumentContent(int errorLevel) {
        StringBuffer result = new StringBuffer();
        result.append("<p ");
        result.append(getStartOffset());
        result.append(' ');
        result.append(getLength());
        result.append(',');
        result.append(getModelAligned());
        result.append(',');
        result.append(mAlign);
        result.append(", Loaded: ");
        result.append(isLoaded());
        result.append(", Expl: ");
        result.append(isExplicit());
        result.append(',');
        result.append("style=");
        ParagraphStyle style = getStyle(false);
        result.append(style == null ? "null" : style.getName());
        if (mProperties != null) {
            result.append(',');
            result.append(mProperties);
        }
        result.append('>');
        Debug.message(result.toString(), errorLevel);
        result.setLength(0);
        for (int i = 0; i < getChildCount(); i++) {
            // Child output is collected in the buffer until it contains a line break. Each line is
            // then logged as its own message, with a trailing '\r' removed and empty lines
            // skipped.
            String next = getChild(i).toString();
            result.append(next);
            int pos = -1;
            if (next.indexOf('\n') > -1) {
                pos = result.indexOf("\n");
            }
            int prev = 0;
            boolean reset = false;
            while (pos > -1 && (pos < result.length())) {
                int cut = pos;
                if (cut > 0 && result.charAt(cut - 1) == '\r') {
                    cut--;
                }
                if (cut > prev) {
                    Debug.message(result.substring(prev, cut), errorLevel);
                }
                prev = pos + 1;
                pos = result.indexOf("\n", prev);
                reset = true;
            }
            if (reset) {
                if (prev < result.length()) {
                    // Text after the last line break is logged at once instead of being joined
                    // with the next child.
                    Debug.message(result.substring(prev), errorLevel);
                }
                result.setLength(0);
                reset = false;
            }
        }
        if (result.length() > 0) {
            Debug.message(result.toString(), errorLevel);
            result.setLength(0);
        }

        result.append("</p");
        if (((Letter) mElement).getFont().isProtected()) {
            result.append(" protected");
        }
        result.append(">");
        Debug.message(result.toString(), errorLevel);
    }

    private FontData filterBulletFontStyles(FontData bulletFont) {
        int style = bulletFont.getStyle();
        // Only the two lowest style bits are kept. For example, style 22 keeps 2 and passes 20 as
        // the bits to remove.
        if (style != (style & 3)) {
            int removeStyle = style - (style & 3); // keep only font styles
            bulletFont = bulletFont.getModifiedStyle(0, removeStyle);
        }
        return bulletFont;
    }

    @Override
    public void setStyleAt(int from, int to, ParagraphStyle style, boolean checkModelAligned, StyleDisplayInfo info, Predicate<Paragraph> condition, UndoStyleChange undo) {
        // A non-empty range that ends exactly at the paragraph start touches only the previous
        // paragraph's end mark, so this paragraph is left alone.
        if (from < to) {
            if (to == getStartOffset()) {
                return; // only the paragraph end mark would be styled, so do nothing
            }
        }
        if (condition != null && !condition.test(this)) {
            return;
        }
        // The undo entry captures style, properties and indents before anything is modified. An
        // absent property map is stored as an empty map.
        if (undo != null) {
            ParagraphIndents indents = new ParagraphIndents();
            int startOffset = getStartOffset();
            getIndentsAt(startOffset, getEndOffset(), 0, indents);
            HashMap paragraphProperties = getProperties();
            if (paragraphProperties == null) {
                paragraphProperties = new HashMap();
            }
            undo.addUndoStyle(startOffset, getStyle(false), paragraphProperties, indents);
        }
        // font properties:
        boolean inline = (undo != null && style != null && info != null && info.isInline());
        if (style != null) {
            // we don't change style properties but only direct properties
            // so we fetch the style stuff here ourself
            ParagraphStyle previousStyle = getStyle(false);
            FontData previousStyleFont = null;
            Color previousStyleColor = null;
            Color previousBgColor = null;
            if (!inline) {
                if (previousStyle != null) {
                    previousStyleFont = (FontData) previousStyle.getPropertyValue("DEFAULT_FONT");
                    previousStyleColor = (Color) previousStyle.getPropertyValue("DEFAULT_COLOR");
                    previousBgColor = (Color) previousStyle.getPropertyValue("BACKGROUND_COLOR");
                } else {
                    previousStyleFont = getDefaultFont(); // may be null
                    previousStyleColor = getDefaultColor();
                    previousBgColor = getBackgroundColor();
                }
                if (previousStyleFont == null) {
                    previousStyleFont = getFont();
                }
            }
            UndoFontChange fontChangeUndo = (undo == null ? null : undo.getUndoFontChange());
            // Outside inline mode the font is applied to the whole paragraph, not just to
            // from..to.
            if (info == null || info.isApplyFont()) {
                FontData font = (FontData) style.getPropertyValue("DEFAULT_FONT", style.isBuiltIn());
                if (font != null) {
                    FontInformation fi = new FontInformation(font);
                    fi.setColor(null);
                    fi.setBackgroundColor(null);
                    int styleMask = fi.getStyle();
                    if (inline) {
                        styleMask = 3567;
                        // force all font styles
                    }
                    if (previousStyleFont != null) {
                        // update style mask
                        styleMask |= previousStyleFont.getStyle();
                        // don't set default fonts if they haven't changed
                        if (previousStyleFont.getFontName().equals(fi.getFontName())) {
                            // Unchanged font names and point size are cleared (point size to -1)
                            // so that directly formatted text keeps its own name and size.
                            fi.setFontNames(null, null, null);
                        }
                        if (previousStyleFont.getPointSize() == fi.getPointSize()) {
                            fi.setPointSize(-1d);
                            fi.setLineSpacing(-1);
                        }
                    }
                    setFontAt(inline ? from : getStartOffset(),
                            inline ? to : getEndOffset(),
                            fi,
                            styleMask,
                            fontChangeUndo);
                }
            }
            if (info == null || info.isApplyColor()) {
                Color color = (Color) style.getPropertyValue("DEFAULT_COLOR", true);
                Color bgColor = (Color) style.getPropertyValue("BACKGROUND_COLOR", true);
                if (color != null || bgColor != null) {
                    if (fontChangeUndo == null) {
                        fontChangeUndo = (undo == null ? null : undo.getUndoFontChange());
                    }
                    this.setColorAt(inline ? from : getStartOffset(),
                            inline ? to : getEndOffset(),
                            color,
                            bgColor,
                            false,
                            previousStyleColor,
                            previousBgColor,
                            fontChangeUndo);
                }
            }
        }
        // In inline mode only the text range is reformatted; the paragraph keeps its style.
        if (!inline) {
            setStyle(style, checkModelAligned);
        }
        // Fired even when nothing was changed.
        firePartChanged();
    }

    private void setColorAt(int from, int to, Color color, Color bgColor, boolean changeProtected, Color modifyColor, Color modifyBgColor, UndoFontChange undo) {
        FontData bulletFont = (FontData) getPropertyValue("BULLET_FONT");
        if (bulletFont == null) {
            bulletFont = filterBulletFontStyles(getFont());
        }
        int size = getChildCount();
        int start = getStartOffset();
        LetterCache lc = getDocument().getLetterCache();
        boolean changed = false;
        int loopStart = Math.max(from - start, 0);
        int loopEnd = Math.min(to - start, size);
        for (int i = loopStart; i < loopEnd; i++) {
            Element part = getChild(i);
            if (!changeProtected) {
                if (part.isProtected()) {
                    if (part instanceof ModelEndMark) {
                        continue;
                    }
                    // For a protected part, getModelEnd returns an index greater than i only while
                    // a model range continues past it. Such parts are skipped.
                    int pos = getModelEnd(i); // get the end offset
                    if (pos > i) {
                        continue; // end offset greater than start offset means we are _inside_ from a protection and the current part ist _not_ inside the range from-to !!!
                    }
                }
            }
            ParagraphElement newPart = null;
            FontData oldFont = null;
            if (part instanceof Letter) {
                Letter l = (Letter) part;
                oldFont = l.getFont();
                if (oldFont.isProtected() && !changeProtected) {
                    continue;
                }
                FontData newFont = oldFont;
                boolean modified = false;
                // A color is replaced only where the letter still has the previous style color, or
                // unconditionally when no previous color is given. Letters with their own color
                // keep it.
                if (color != null && (modifyColor == null || modifyColor.colorEquals(oldFont.getColor()))) {
                    newFont = newFont.getModifiedColor(color);
                    modified = true;
                }
                if (bgColor != null && (modifyBgColor == null || modifyBgColor.colorEquals(oldFont.getBackgroundColor()))) {
                    newFont = newFont.getModifiedBgColor(bgColor);
                    modified = true;
                }
                if (modified) {
                    // Letters are not changed in place. A letter with the new font is taken from
                    // the letter cache and replaces the child at the same index.
                    newPart = lc.getElement(part.getType(), l.getCharacter(), newFont);
                }
            } else if (part instanceof ParentedLeafElement) {
                oldFont = ((ParentedLeafElement) part).getFont();
                newPart = ((ParentedLeafElement) part).changeFont(this, color, bgColor);
            }
            if (oldFont != null && newPart != null) {
                if (undo != null) {
                    undo.addUndoFont(i + start, new FontInformation(oldFont));
                }
                internalRemove(i);
                internalAdd(i, newPart, false);
                changed = true;
            }
        }
        // The end mark is recolored only when the range covers every child. Unlike the letters, it
        // gets the new colors without comparing against the previous colors.
        if (from <= start && to >= start + size) {
            // we have modified the paragraph end mark so we must save the font information
            Letter cr = (Letter) mElement;
            FontData newFont = cr.getFont();
            if (color != null) {
                newFont = newFont.getModifiedColor(color);
            }
            if (bgColor != null) {
                newFont = newFont.getModifiedBgColor(bgColor);
            }
            updatePartElementFont(lc, '\n', newFont);
            bulletFont = bulletFont.getModifiedColor(color);
            bulletFont = filterBulletFontStyles(bulletFont);
            changed = true;
            BulletType bt = (BulletType) getPropertyValue("BULLET_TYPE");
            // BULLET_FONT is stored only when the bullet type ident is not 0.
            if (bt != null && bt.getIdent() != 0) {
                setPropertyValue("BULLET_FONT", bulletFont);
            }
        }
        if (changed) {
            firePartChanged();
        }
    }

    @Override
    public ParagraphStyle getStyleAt(int position) {
        HashMap propertyBackup = mProperties;
        ParagraphStyle result;
        // While a cleared-after-split state is pending, the style is judged from the saved style
        // and properties instead of the current, cleared ones.
        if (mUndoClearPropertiesAfterSplit != null) {
            result = mUndoClearPropertiesAfterSplit.getStyle();
        } else {
            result = getStyle(true);
        }
        if (result != null) {
            try {
                if (mUndoClearPropertiesAfterSplit != null) {
                    mStyle = result;
                    if (mProperties != null) {
                        // The map is cloned so that setting the saved properties below does not
                        // change the map still referenced by propertyBackup.
                        mProperties = (HashMap) mProperties.clone();
                    }
                    setParagraphProperties(this.getStartOffset(), this.getStartOffset(),
                            mUndoClearPropertiesAfterSplit.getProperties(), null, false,
                            false); // set the properties _without_ an undo object
                    // and _without_ firing events
                }

                // The named style is returned only if the paragraph matches it with no extra
                // properties. Otherwise an automatic style is built from the effective properties
                // on top of the default style.
                if (result.compare(this, Collections.EMPTY_MAP)) {
                    return result;
                }
                return ParagraphStyle.createFromParagraphProperties("AutomaticStyle", this,
                        getDocument().getStyle("default"), false);
            } finally {
                // Restores the cleared state even when the comparison throws. mStyle is set back
                // to null, not to the value read before the try.
                if (mUndoClearPropertiesAfterSplit != null) {
                    mStyle = null;
                    mProperties = propertyBackup;
                }

            }
        }
        return null;
    }

    @Override
    ParagraphStyle getStyleAt(int from, int to) {
        return getStyleAt(from);
    }

    private int getModelEnd(int pos) {
        int startOffset = this.getStartOffset();
        // The model is looked up with an absolute offset, but the result is relative. For example,
        // with start 100 and a model ending at 108, this returns 8. Without a model, pos itself is
        // returned.
        ModelRange model = this.getDocument().getModelAt(pos + startOffset);
        if (model == null) {
            return pos;
        }
        return model.getY() - startOffset;
    }

    @Override
    public void setFontAt(int from, int to, FontInformation font, int changeStyles, UndoFontChange undo) {
        FontData bulletFont = (FontData) getPropertyValue("BULLET_FONT");
        if (bulletFont == null) {
            bulletFont = filterBulletFontStyles(getFont());
        }
        int size = getChildCount();
        int start = getStartOffset();
        LetterCache lc = getDocument().getLetterCache();
        boolean changed = false;
        int loopStart = Math.max(from - start, 0);
        int loopEnd = Math.min(to - start, size);
        // Protected parts are changed only when changeStyles contains the flag 16.
        boolean changeProtected = FontStyle.hasStyle(changeStyles, 16);
        for (int i = loopStart; i < loopEnd; i++) {
            Element part = getChild(i);
            if (!changeProtected) {
                if (part.isProtected()) {
                    if (part instanceof ModelEndMark) {
                        continue;
                    }
                    int pos = getModelEnd(i); // get the end offset
                    if (pos > i) {
                        continue; // end offset greater than start offset means we are _inside_ from a protection and the current part ist _not_ inside the range from-to !!!
                    }
                }
            }
            ParagraphElement newPart = null;
            FontInformation oldFont = null;
            if (part instanceof Letter) {
                Letter l = (Letter) part;
                oldFont = l.getFontInformation();
                if (oldFont.isProtected() && !changeProtected) {
                    continue;
                }
                // Each letter keeps its own font except for the style bits selected by
                // changeStyles and the values set in font.
                FontData newFont = l.getFont().getModified(font, changeStyles);
                newPart = lc.getElement(part.getType(), l.getCharacter(), newFont);
            } else if (part instanceof ParentedLeafElement) {
                oldFont = ((ParentedLeafElement) part).getFontInformation();
                newPart = ((ParentedLeafElement) part).changeFont(this, font, changeStyles);
            }
            if (newPart != null && oldFont != null) {
                if (undo != null) {
                    undo.addUndoFont(i + start, oldFont);
                }
                internalRemove(i);
                internalAdd(i, newPart, false);
                changed = true;
            }
        }
        // As in setColorAt, the end mark font and bullet font are only updated when the whole
        // paragraph is covered.
        if (from <= start && to >= start + size) {
            // we have modified the paragraph end mark so we must save the font information
            Letter cr = (Letter) mElement;
            FontData newFont = cr.getFont().getModified(font, changeStyles);
            updatePartElementFont(lc, '\n', newFont);
            bulletFont = bulletFont.getModified(font, changeStyles);
            bulletFont = filterBulletFontStyles(bulletFont);
            changed = true;
            BulletType bt = (BulletType) getPropertyValue("BULLET_TYPE");
            if (bt != null && bt.getIdent() != 0) {
                setPropertyValue("BULLET_FONT", bulletFont);
            }
        }
        if (changed) {
            firePartChanged();
        }
    }

    @Override
    void setAlignment(int from, int to, ParagraphAlign align, boolean undoable) {
        if (from < to) {
            if (to == getStartOffset()) {
                return; // only the paragraph end mark would be styled, so do nothing
            }
        }
        // The undo entry records the current mAlign, so it must be created before setAlign
        // replaces it.
        if (undoable) {
            mDocument.getUndoManager().addUndo(new UndoSetAlignment(false, this.getStartOffset(), mAlign, align));
        }
        setAlign(align);
    }

    @Override
    void setBox(int from, int to, ParagraphBox box, boolean undoable) {
        if (from < to) {
            if (to == getStartOffset()) {
                return; // only the paragraph end mark would be styled, so do nothing
            }
        }
        // A box with neither start nor end set means no change.
        if (box.getBoxStart() == null && box.getBoxEnd() == null) {
            return; // null values means no change so stop at this point
        }
        CommandBox boxStartCmd = null;
        CommandBox boxEndCmd = null;
        if (box.isBoxStart()) {
            int paramCnt = box.getParamCount();
            int[] parameters = new int[paramCnt];
            for (int i = 0; i < paramCnt; i++) {
                parameters[i] = box.getParamAt(i);
            }
            boxStartCmd = new CommandBox(this, getFont(), CommandBox.BOX_LINE, parameters, null);
        }
        if (box.isBoxEnd()) {
            boxEndCmd = new CommandBox(this, getFont(), CommandBox.BOX_END, null, null);
        }
        if (undoable) {
            // The undo entry covers only the box sides that are actually being set.
            HashMap properties = new HashMap();
            if (box.getBoxStart() != null) {
                properties.put("BOX_START", boxStartCmd);
            }
            if (box.getBoxEnd() != null) {
                properties.put("BOX_END", boxEndCmd);
            }
            UndoSetParagraphProperties undo = new UndoSetParagraphProperties(false, this.getStartOffset(), this.getEndOffset() - 1, mProperties, properties, mPropertiesSetFromModel, null);
            this.getDocument().getUndoManager().addUndo(undo);
        }
        // we have to set the boxes in any case to be sure they're
        // correct
        if (box.getBoxStart() != null) {
            setBoxStart(boxStartCmd);
        }
        if (box.getBoxEnd() != null) {
            setBoxEnd(boxEndCmd);
        }
    }

    private abstract static class AbstractLetterOperation implements LetterOperation {
        private int mCorrection;

        @Override
        public void close() {
            // Resetting the correction lets the same operation instance be used for another loop.
            mCorrection = 0;
        }

        @Override
        public int getCorrection() {
            return mCorrection;
        }

        void setCorrection(int cCorrection) {
            mCorrection = cCorrection;
        }
    }

    /**
     * calls the given operation for each element between the passed offsets, going backwards.
     * Elements of type 3 and 4 are passed as letters, all others as other elements.<br>
     * The operation returns true to continue with the loop or false to stop.<br>
     * The offsets are absolute values (so this method subtracts the start offset of the paragraph
     * from the passed values). If <code>from</code> lies behind the paragraph, the paragraph end
     * mark is processed first.<br>
     * If the operation returns false, the method returns the absolute position of the last processed
     * element, otherwise <code>to</code>. In any case the correction of the operation is added.
     *
     * @param from the offset above the higher element, the loop starts below this offset
     * @param to   the offset of the lower element, the loop stops at this offset
     * @return the index of the last processed element plus the correction
     */
    private int forEachLetterBwd(int from, int to, LetterOperation op) {
        try {
            int size = getChildCount();
            int start = getStartOffset();
            // The paragraph end mark sits at absolute offset start + size, one past the last
            // child. For example, with start 10, size 5 and from 16, the end mark at 15 is
            // processed first and then children 4 down to 0. Its return value is ignored, so it
            // cannot stop the loop.
            if (from - start > size) {
                // at end of paragraph
                Letter cr = (Letter) mElement;
                op.processLetter(size + start, cr);
            }
            // Both bounds are clamped to the children, so offsets outside the paragraph process
            // nothing rather than indexing out of range.
            for (int i = Math.min(from - start, size) - 1; i >= Math.max(to - start, 0); i--) {
                Element part = getChild(i);
                int type = part.getType().getIdent();
                if (type == 3 || type == 4) {
                    Letter l = (Letter) part;
                    if (!op.processLetter(i + start, l)) {
                        // The return expression is evaluated before the finally block calls
                        // close(), so the correction set by the operation is still included here.
                        // The same holds for the forward loop.
                        return start + i + op.getCorrection();
                    }
                } else {
                    if (!op.processOther(i + start, part)) {
                        return start + i + op.getCorrection();
                    }
                }
            }
        } finally {
            op.close();
        }
        // This line is reached only after the finally block has run close(). For operations
        // derived from AbstractLetterOperation, the correction has already been reset to 0 at this
        // point.
        return to + op.getCorrection();
    }

    /**
     * calls the given operation for each element between the passed offsets, going forwards.
     * Elements of type 3 and 4 are passed as letters, all others as other elements.<br>
     * The operation returns true to continue with the loop or false to stop.<br>
     * The offsets are absolute values (so this method subtracts the start offset of the paragraph
     * from the passed values). If <code>to</code> lies behind the paragraph, the paragraph end
     * mark is processed last.<br>
     * If the operation returns false, the method returns the absolute position of the last processed
     * element plus 1, otherwise <code>to</code>. In any case the correction of the operation is subtracted.
     *
     * @param from the offset of the lower element, the loop starts at this offset
     * @param to   the offset above the higher element, the loop stops before this offset
     * @return the index above the last processed element minus the correction
     */
    private int forEachLetter(int from, int to, LetterOperation op) {
        try {
            int size = getChildCount();
            int start = getStartOffset();
            int loopStart = Math.max(from - start, 0);
            int loopEnd = Math.min(to - start, size);
            for (int i = loopStart; i < loopEnd; i++) {
                Element part = getChild(i);
                int type = part.getType().getIdent();
                if (type == 3 || type == 4) {
                    Letter l = (Letter) part;
                    if (!op.processLetter(i + start, l)) {
                        // The plus 1 makes the result point above the element that stopped the
                        // loop, matching the exclusive upper bound of this method.
                        return start + i + 1 - op.getCorrection();
                    }
                } else {
                    if (!op.processOther(i + start, part)) {
                        return start + i + 1 - op.getCorrection();
                    }
                }
            }
            // Counterpart of the backward case: the end mark is visited only when the loop ran
            // over all children without being stopped, and its result is ignored.
            if (to - start > size) {
                // at end of paragraph
                Letter cr = (Letter) mElement;
                op.processLetter(size + start, cr);
            }
        } finally {
            op.close();
        }
        return to - op.getCorrection();
    }

}
