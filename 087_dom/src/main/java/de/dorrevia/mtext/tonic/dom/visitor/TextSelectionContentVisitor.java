/*
 * Collects the content of a TextSelection as plain text and as an HTML fragment by walking the DOM
 * with a visitor. visitSelectedElements must be called first. Its init step resolves the start and
 * end elements and resets the flags. The walk then starts at the document root for a text
 * selection, or at the part holding the selected table for a cell selection. Span callbacks cut
 * the first and last span at the selection offsets and write to both builders, while paragraph and
 * table callbacks wrap the HTML in p, table, row and cell tags once the start is found. The
 * results are read afterwards with getSelectedTextContent and getSelectedHtmlContent.
 */
package de.dorrevia.mtext.tonic.dom.visitor;

import de.dorrevia.mtext.tonic.dom.Cell;
import de.dorrevia.mtext.tonic.dom.Column;
import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.Numbering;
import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.Row;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.SpanItem;
import de.dorrevia.mtext.tonic.dom.Table;
import de.dorrevia.mtext.tonic.dom.TableFooter;
import de.dorrevia.mtext.tonic.dom.TableHeader;
import de.dorrevia.mtext.tonic.dom.TextSelection;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.style.NumberingStyle;
import de.dorrevia.mtext.tonic.dom.style.ParStyle;
import de.dorrevia.mtext.tonic.dom.style.SpanStyle;
import de.dorrevia.mtext.tonic.dom.style.css.ColorPropertyConverter;
import de.dorrevia.mtext.tonic.dom.style.css.FontSizePropertyConverter;
import de.dorrevia.mtext.tonic.dom.style.css.TextAlignPropertyConverter;
import de.dorrevia.mtext.tonic.dom.style.propgroup.NumberingProperties;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Font;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.Levels;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingRef;
import de.dorrevia.mtext.tonic.serialize.indented.ToStringHelper;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TextSelectionContentVisitor extends DOMVisitorAdapter
{
    /**
     * Selection being extracted; its positions and part instances are compared against throughout
     * the walk.
     */
    private TextSelection mSelection;

    /**
     * Plain-text result; span text is appended unescaped, and paragraphs after the start add a
     * line separator.
     */
    private StringBuilder mBuilder;

    /**
     * HTML result, built in step with mBuilder.
     */
    private StringBuilder mHtmlBuilder;

    /**
     * True for a span-to-span selection and false for a cell selection; it also becomes false when
     * a table element is met after the start was found, so that table closing tags are written
     * from then on.
     */
    private boolean mSimpleSelection;

    /**
     * True when start and end spans share one paragraph and the selection does not run from its
     * start to its end; then no p tags are written and the fragment holds only span elements.
     */
    private boolean mSpansOnly;

    /**
     * Set once the first selected content is reached; most output is gated on it.
     */
    private boolean mStartFound;

    /**
     * Maintained by checkInstance: whether the walk is in the part instance of the selection
     * start, or, without instances, at the start element itself.
     */
    private boolean mStartInstanceFound;

    /**
     * Counterpart of mStartInstanceFound for the selection end.
     */
    private boolean mEndInstanceFound;

    /**
     * A Span for text selections, the element at the start position for cell selections.
     */
    private Element mStart;

    private Element mEnd;

    /**
     * Characters of spans ended since checkInstance last reset it; a selection offset minus this
     * gives an offset inside the current span.
     */
    private int mCurrentOffset = 0;

    /**
     * Numbering ids whose full definition was already written, so each definition appears once and
     * later paragraphs only reference it.
     */
    private List<String> mNumberings;

    /**
     * Set when the end cell closes, so the enclosing table end aborts even if the end instance was
     * not confirmed.
     */
    private boolean mLastCellFound;

    /**
     * True inside a thead or tfoot, making cells write th instead of td.
     */
    private boolean mInHeaderFooter;

    /**
     * Attribute on a p tag holding the XML form of a numbering definition.
     */
    public static final String NUMBERING_DATA_ATTRIBUTE = "data-num";

    public static final String NUMBERING_ID_DATA_ATTRIBUTE = "data-num-id";

    public static final String NUMBERING_LEVEL_DATA_ATTRIBUTE = "data-num-level";

    /**
     * Holds the levels XML when they are not defined locally on the numbering style.
     */
    public static final String NUMBERING_LEVELS_DATA_ATTRIBUTE = "data-num-levels";

    /**
     * Builders are replaced on each call, so results of an earlier call are lost. For a text
     * selection nothing is visited unless both positions resolve; for a table selection the walk
     * starts at the part containing the first selected cell's table, so content outside that part
     * is not visited.
     */
    public void visitSelectedElements(TextSelection selection, Document document)
            throws DOMVisitorException
    {
        init(selection, document);
        mBuilder = new StringBuilder();
        mHtmlBuilder = new StringBuilder();
        if (mSimpleSelection)
        {
            if ((mStart != null) && (mEnd != null))
            {
                document.getRoot().accept(this, null);
            }
        }
        else
        {
            // Requires at least one selected cell; get(0) throws on an empty list.
            Element cell = (Element)selection.getSelectedCells(document).get(0);
            Table table = ElementFinder.getParentElement(cell, Table.class);
            ElementFinder.getParentPart(table).accept(this, null);
        }
    }

    /**
     * Returns "" before visitSelectedElements has run or when nothing was selected.
     */
    public String getSelectedTextContent()
    {
        if((mBuilder == null) || (mBuilder.length() == 0))
        {
            return "";
        }
        else
        {
            return mBuilder.toString();
        }
    }

    @Override
    public DOMVisitorResult visitTableStart(Table element, Map userData) throws DOMVisitorException
    {
        if(isselectedTableStart(element))
        {
            mHtmlBuilder.append("<table>");
        }
        return super.visitTableStart(element, userData);
    }

    /**
     * Once the start has been found, any table element met switches to table mode by clearing
     * mSimpleSelection, which makes the matching end callbacks write closing tags. Before that,
     * only elements that TreePosition reports as in the parent tree of the selection start
     * qualify, so tables enclosing the start get their opening tag.
     */
    private boolean isselectedTableStart(Element element)
    {
        if(mStartFound)
        {
            mSimpleSelection = false;
            return true;
        }
        else
        {
            return new TreePosition(element).isInParentTreeOf(mSelection.getStartPosition());
        }
    }

    @Override
    public DOMVisitorResult visitTableHeaderStart(TableHeader element, Map userData) throws DOMVisitorException
    {
        // Entering a selected header makes its cells th until visitTableHeaderEnd clears the flag.
        if(isselectedTableStart(element))
        {
            mInHeaderFooter = true;
            mHtmlBuilder.append("<thead>");
        }
        return super.visitTableHeaderStart(element, userData);
    }

    @Override
    public DOMVisitorResult visitTableHeaderEnd(TableHeader element, DOMVisitorResult currentResult) throws DOMVisitorException
    {
        // Closing tags need both the start found and table mode, matching the tags opened through
        // isselectedTableStart.
        if(mStartFound && !mSimpleSelection)
        {
            mInHeaderFooter = false;
            mHtmlBuilder.append("</thead>");
        }
        return super.visitTableHeaderEnd(element, currentResult);
    }

    @Override
    public DOMVisitorResult visitTableFooterStart(TableFooter element, Map userData) throws DOMVisitorException
    {
        if(isselectedTableStart(element))
        {
            mInHeaderFooter = true;
            mHtmlBuilder.append("<tfoot>");
        }
        return super.visitTableFooterStart(element, userData);
    }

    @Override
    public DOMVisitorResult visitTableFooterEnd(TableFooter element, DOMVisitorResult currentResult) throws DOMVisitorException
    {
        if(mStartFound && !mSimpleSelection)
        {
            mInHeaderFooter = false;
            mHtmlBuilder.append("</tfoot>");
        }
        return super.visitTableFooterEnd(element, currentResult);
    }

    @Override
    public DOMVisitorResult visitRowStart(Row element, Map userData) throws DOMVisitorException
    {
        if(isselectedTableStart(element))
        {
            mHtmlBuilder.append("<tr>");
        }
        return super.visitRowStart(element, userData);        
    }
    
    @Override
    public DOMVisitorResult visitRowEnd(Row element, DOMVisitorResult currentResult) throws DOMVisitorException
    {
        if(mStartFound && !mSimpleSelection)
        {
            mHtmlBuilder.append("</tr>");
        }
        return super.visitRowEnd(element, currentResult);        
    }

    /**
     * Columns are written as col elements with explicit closing tags under the same rule as rows.
     */
    @Override
    public DOMVisitorResult visitColumnStart(Column element, Map userData)
            throws DOMVisitorException
    {
        if(isselectedTableStart(element))
        {
            mHtmlBuilder.append("<col>");
        }
        return super.visitColumnStart(element, userData);
    }
    
    @Override
    public DOMVisitorResult visitColumnEnd(Column element, DOMVisitorResult currentResult)
            throws DOMVisitorException
    {
        if(mStartFound && !mSimpleSelection)
        {
            mHtmlBuilder.append("</col>");
        }
        return super.visitColumnEnd(element, currentResult);
    }
    
    /**
     * Closes the th or td opened in visitCellStart. Reaching the end cell marks mLastCellFound;
     * the walk aborts here only if the end instance has also been seen, otherwise it stops at the
     * table end.
     */
    @Override
    public DOMVisitorResult visitCellEnd(Cell element, DOMVisitorResult currentResult) throws DOMVisitorException
    {
        if(mStartFound && !mSimpleSelection)
        {
            if(mInHeaderFooter)
            {
                mHtmlBuilder.append("</th>");                
            }
            else
            {
                mHtmlBuilder.append("</td>");
            }
        }
        if(mEnd == element)
        {
            mLastCellFound = true;
        }
        if((mEnd == element) && mEndInstanceFound)
        {
            return DOMVisitorResult.ABORT;
        }
        return super.visitCellEnd(element, currentResult);
    }

    /**
     * Aborting after the table that reached the end cell keeps later content out of the result.
     */
    @Override 
    public DOMVisitorResult visitTableEnd(Table element, DOMVisitorResult currentResult) throws DOMVisitorException
    {
        if(mStartFound && !mSimpleSelection)
        {
            mHtmlBuilder.append("</table>");
        }
        if(mLastCellFound)
        {
            return DOMVisitorResult.ABORT;
        }
        return super.visitTableEnd(element, currentResult);        
    }
    
    public String getSelectedHtmlContent()
    {
        if((mHtmlBuilder == null) || (mHtmlBuilder.length() == 0))
        {
            return "";
        }
        else
        {
            return mHtmlBuilder.toString();
        }
    }

    /**
     * Resets per-call state and resolves the endpoints. For a text selection both positions must
     * resolve to spans, or the casts throw. mSpansOnly example: start and end spans in the same
     * paragraph with isOnParStart false for the start offset give true; if the start is on the
     * paragraph start and the end on its end, it is false, so the paragraph keeps its p tag.
     */
    private void init(TextSelection selection, Document document)
    {
        mSelection = selection;
        mStartFound = false;
        mStartInstanceFound = false;
        mEndInstanceFound = false;
        mSpansOnly = false;
        mLastCellFound = false;
        mNumberings = new ArrayList<String>();
        if (selection.isTableSelection(document))
        {
            mSimpleSelection = false;
            mStart = selection.getStartPosition().resolve(document);
            mEnd = selection.getEndPosition().resolve(document);            
        }
        else
        {
            mStart = (Span)selection.getStartPosition().resolve(document);
            mEnd = (Span)selection.getEndPosition().resolve(document);
            mSimpleSelection = true;
            mSpansOnly = (((Span)mStart).getParentContentElement() == ((Span)mEnd)
                    .getParentContentElement())
                    && !(((Span)mStart).isOnParStart(selection.getStartPosition()
                            .getOffset()) && ((Span)mEnd).isOnParEnd(selection
                            .getEndPosition().getOffset(),
                            selection.getEndPositionInstance()));            
        }
    }

    /**
     * Order matters: instance flags are updated before comparing with mStart, so the start cell
     * only counts inside the start instance.
     */
    @Override
    public DOMVisitorResult visitCellStart(Cell element, Map userData) throws DOMVisitorException
    {
        if (!mSimpleSelection)
        {
            if(!mStartInstanceFound)    
            {
                checkInstance(element, getCurrentInstance());
            }
            if ((mStart == element) && mStartInstanceFound)
            {
                mStartFound = true;
            }
            List<Cell> cells = mSelection.getSelectedCells(element);
            // With null, when no part instances are involved, both flags fall back to false
            // because null never equals mStart or mEnd, and the offset restarts; with instances,
            // flags already set stay set.
            checkInstance(null, getCurrentInstance());
            // A cell gets an opening tag once the start is found or when it lies inside the
            // selection.
            if (mStartFound || mSelection.isInside(new TreePosition(element)))
            {
                if(mInHeaderFooter)
                {
                    mHtmlBuilder.append("<th>");                    
                }
                else
                {
                    mHtmlBuilder.append("<td>");
                }
            }
            // For a cell not in the selected list, children are skipped unless its table and the
            // selected table are nested one in the other, so nested tables around or inside the
            // selection are still walked.
            if ((cells != null) && !cells.isEmpty() && !cells.contains(element))
            {
                TreePosition selectedTable = new TreePosition(ElementFinder.getParentElement(cells.get(0), Table.class));
                TreePosition currentTable = new TreePosition(ElementFinder.getParentElement(element, Table.class));                
                if(selectedTable.isInParentTreeOf(currentTable) || currentTable.isInParentTreeOf(selectedTable))
                {
                    return DOMVisitorResult.CONTINUE;
                }
                return DOMVisitorResult.SKIP_CHILDREN;
            }
            return DOMVisitorResult.CONTINUE;
        }
        return super.visitCellStart(element, userData);
    }
    
    /**
     * Also called directly for the first span's paragraph, since that paragraph's own start
     * callback ran before mStartFound was set. The first paragraph of a numbering writes its
     * definition, later ones only id and level; a numbering that does not resolve writes neither.
     */
    @Override
    public DOMVisitorResult visitParStart(Par element, Map userData) throws DOMVisitorException
    {
        if(mStartFound)
        {
            mHtmlBuilder.append("<p style='");
            mHtmlBuilder.append(resolveParStyle(element));
            mHtmlBuilder.append("'");
            NumberingRef ref = element.getNumberingRef();
            if(ref != null)
            {
                if(mNumberings.contains(ref.getNumberingId()))
                {
                    appendNumberingRef(ref);
                }
                else
                {
                    Numbering numbering = element.getReferencedNumbering();
                    if(numbering != null)
                    {
                        mNumberings.add(ref.getNumberingId());
                        appendNumbering(numbering);
                        appendNumberingRef(ref);                        
                    }
                }
            }
            mHtmlBuilder.append(">");
        }        
        return super.visitParStart(element, userData);
    }
    
    /**
     * Levels get their own attribute only when the style has no local LEVELS value and getProperty
     * still returns one.
     */
    private void appendNumbering(Numbering numbering)
    {
        mHtmlBuilder.append(" ");
        mHtmlBuilder.append(NUMBERING_DATA_ATTRIBUTE);
        mHtmlBuilder.append("='");
        mHtmlBuilder.append(ToStringHelper.toXMLString(numbering));
        mHtmlBuilder.append("'");
        NumberingStyle style = numbering.getStyle();
        Levels levels = style.getLocalProperty(NumberingProperties.LEVELS);
        if (levels == null)
        {
            levels = style.getProperty(NumberingProperties.LEVELS);
            if(levels != null)
            {
                mHtmlBuilder.append(" ");
                mHtmlBuilder.append(NUMBERING_LEVELS_DATA_ATTRIBUTE);
                mHtmlBuilder.append("='");
                mHtmlBuilder.append(ToStringHelper.toXMLString(levels));
                mHtmlBuilder.append("'");                
            }
        }        
    }
    
    /**
     * Example: numbering id n1 at level 2 gives data-num-id='n1' data-num-level='2'.
     */
    private void appendNumberingRef(NumberingRef ref)
    {
        mHtmlBuilder.append(" ");
        mHtmlBuilder.append(NUMBERING_ID_DATA_ATTRIBUTE);
        mHtmlBuilder.append("='");
        mHtmlBuilder.append(ref.getNumberingId());
        mHtmlBuilder.append("' ");
        mHtmlBuilder.append(NUMBERING_LEVEL_DATA_ATTRIBUTE);
        mHtmlBuilder.append("='");
        mHtmlBuilder.append(ref.getLevel());
        mHtmlBuilder.append("'");        
    }
    
    /**
     * Concatenates the CSS text produced by the alignment and background-colour converters.
     */
    private String resolveParStyle(Par par)
    {
        StringBuilder builder = new StringBuilder();
        ParStyle style = par.getStyle();
        builder.append(new TextAlignPropertyConverter().convert(style.getAlign()));
        builder.append(new ColorPropertyConverter("background-color").convert(style.getBackgroundColor()));
        return builder.toString();
    }

    @Override
    public DOMVisitorResult visitParEnd(Par element, DOMVisitorResult currentResult) throws DOMVisitorException
    {
        if(mStartFound)
        {
            // In a text selection the paragraph holding the end span gets no separator, so the
            // text does not end with a newline; in table mode every paragraph gets one. The
            // short-circuit keeps the Span cast out of table mode.
            if(!mSimpleSelection || (((Span)mEnd).getParentContentElement() != element))
            {
                mBuilder.append(System.getProperty("line.separator", "\n"));
            }
            if(!mSpansOnly)
            {
                mHtmlBuilder.append("</p>");
            }
        }
        return super.visitParEnd(element, currentResult);
    }
    
    /**
     * In a text selection, checkInstance runs first so flags and offset reflect this span's
     * instance. Meeting mStart again after the start was found, as in a later instance of the same
     * part, treats it as a middle or last span. In table mode the first span after the start
     * instance opens its paragraph lazily and every span is copied whole.
     */
    @Override
    public DOMVisitorResult visitSpanStart(Span element, Map userData) throws DOMVisitorException
    {
        DOMVisitorResult result = DOMVisitorResult.CONTINUE;
        if(mSimpleSelection)
        {
            checkInstance(element, getCurrentInstance());
            if (element == mStart)
            {
                if (mStartFound)
                {
                    if (mStart == mEnd)
                    {
                        result = visitLastSpan(element);                        
                    }
                    else
                    {
                        result = visitSpan(element);                        
                    }
                }
                else
                {
                    result = visitFirstSpan(element);                    
                }
            }
            else if (mStartFound)
            {
                if (element == mEnd)
                {
                    result = visitLastSpan(element);                    
                }
                else
                {
                    result = visitSpan(element);                    
                }
            }
        }
        else if(mStartInstanceFound)
        {
            if(!mStartFound)
            {
                mStartFound = true;
                visitParStart(element.getParentContentElement(), null);
            }
            result = visitSpan(element);
            if((mEnd == element) && mEndInstanceFound)
            {
                return DOMVisitorResult.ABORT;
            }
        }
        return result;
    }
    
    @Override
    public DOMVisitorResult visitSpanEnd(Span element, DOMVisitorResult currentResult)
            throws DOMVisitorException
    {
        // Advances the offset by this span's text in the current instance; the result passes
        // through unchanged.
        mCurrentOffset += element.getText(getCurrentInstance()).length();
        return currentResult;
    }

    /**
     * Handles the span holding the selection start, with offsets made span-local and converted by
     * getTextOffset. Example: content "Hello world", start 6 and end 11 in the same span and end
     * instance give "world" and ABORT. If the start lies beyond the text, nothing is written and
     * mStartFound stays false.
     */
    private DOMVisitorResult visitFirstSpan(Span span) throws DOMVisitorException
    {
        DOMVisitorResult result = DOMVisitorResult.CONTINUE;
        if(mStartInstanceFound)
        {
            AbstractPartInstance instance = getCurrentInstance();
            String content = span.getText(instance);
            int startOffset = mSelection.getStartPosition().getOffset() - mCurrentOffset;
            int startTextOffset = getTextOffset(span, instance, startOffset);
            if (startTextOffset <= content.length())
            {
                mStartFound = true;
                if (!mSpansOnly)
                {
                    visitParStart(span.getParentContentElement(), null);
                }
                int endOffset = mSelection.getEndPosition().getOffset() - mCurrentOffset;
                int endTextOffset = ((mStart == mEnd) && mEndInstanceFound) ? 
                        getTextOffset(span, instance, endOffset) : endOffset;
                if ((mStart == mEnd) && mEndInstanceFound && (endTextOffset <= content.length()))
                {
                    result = DOMVisitorResult.ABORT;
                }
                else
                {
                    // The end lies elsewhere, so the rest of the span from the start is taken.
                    endOffset = endTextOffset = content.length();
                }
                String text = content.substring(startTextOffset, endTextOffset);
                buildSpan(span, text);
                if(result == DOMVisitorResult.ABORT)
                {
                    // Span items are visited individually only when the selection ends inside this
                    // span.
                    visitSpanItems(span, startOffset, endOffset);
                }
            }
        }
        return result;            
    }

    /**
     * Converts a position offset, which counts every item's length, into an index into getText by
     * subtracting items before it whose resolved text is empty. Example: offset 5 with a first
     * item of length 2 resolving to empty text gives 3. If getCharPosition throws, the offset is
     * returned unchanged.
     */
    private int getTextOffset(Span span, AbstractPartInstance instance, int offset)
    {
        int newOffset = offset;
        Span.CharPosition position;
        try
        {
            position = span.getCharPosition(offset, true, instance, null);
        }
        catch(Exception ex)
        {
            return offset;
        }        
        // A position at offset 0 of an item leaves that item out of the count; a position inside
        // an item counts that item too.
        int limit = (position.getItemOffset() == 0)
                ? position.getItemIndex() : position.getItemIndex() + 1;
        for(int i = 0; i < limit; i++)
        {
            SpanItem item = span.getItems().get(i);
            if(Utils.isEmpty(item.resolveText(instance, null)))
            {
                newOffset -= item.length(instance, null);
            }
        }
        return newOffset;
    }

    /**
     * An item in which the start falls at a non-zero offset is skipped, and when the end falls at
     * offset 0 of an item iteration stops before that item.
     */
    private void visitSpanItems(Span span, int startOffset, int endOffset) throws DOMVisitorException
    {
        Span.CharPosition start = span.getCharPosition(startOffset, false, getCurrentInstance(), null);
        Span.CharPosition end = span.getCharPosition(endOffset, true, getCurrentInstance(), null);
        int sIndex = (start.getItemOffset() == 0) ? start.getItemIndex() : start.getItemIndex() + 1;
        int eIndex = (end.getItemOffset() == 0) ? end.getItemIndex() - 1 : end.getItemIndex();
        for(int index = sIndex; index <= eIndex; index++)
        {
            span.getItems().get(index).accept(this, null);
        }        
    }
    
    private DOMVisitorResult visitSpan(Span span)
    {
        buildSpan(span, span.getText(getCurrentInstance()));
        return DOMVisitorResult.CONTINUE;
    }

    /**
     * Writes the text up to the end offset and stops the walk only when the end lies within this
     * span's text and the end instance has been seen; otherwise the whole span is written and the
     * walk goes on, as when the end lies in a later instance of the same part.
     */
    private DOMVisitorResult visitLastSpan(Span span) throws DOMVisitorException
    {
        DOMVisitorResult result = DOMVisitorResult.CONTINUE;
        AbstractPartInstance instance = getCurrentInstance();
        String content = span.getText(instance);
        int endOffset = mSelection.getEndPosition().getOffset() - mCurrentOffset;
        int endTextOffset = getTextOffset(span, instance, endOffset);
        if ((endTextOffset <= content.length()) && mEndInstanceFound)
        {
            buildSpan(span, content.substring(0, endTextOffset));
            visitSpanItems(span, 0, endOffset);
            result = DOMVisitorResult.ABORT;
        } 
        else 
        {
            result = visitSpan(span);
        }
        return result;
    }

    /**
     * Without part instances, or with no start instance recorded, each flag is true only when elem
     * is mStart or mEnd. In the start or end instance the flags become sticky, and once true they
     * stay true. Both branches restart the offset at 0; in any other instance nothing changes.
     */
    private void checkInstance(Element elem, AbstractPartInstance instance)
    {
        if((instance == null) || (mSelection.getStartPositionInstance() == null))
        {
            mStartInstanceFound = elem == mStart;
            mEndInstanceFound = elem == mEnd;
            mCurrentOffset = 0;            
        }
        else if((instance == mSelection.getStartPositionInstance()) 
                || (instance == mSelection.getEndPositionInstance()))
        {
            mStartInstanceFound = checkStartInstance(instance);
            mEndInstanceFound = checkEndInstance(instance);
            mCurrentOffset = 0;
        }
    }
    
    private boolean checkStartInstance(AbstractPartInstance instance)
    {
        return mStartInstanceFound ? true : (instance == mSelection.getStartPositionInstance());
    }
    
    private boolean checkEndInstance(AbstractPartInstance instance)
    {
        return mEndInstanceFound ? true : (instance == mSelection.getEndPositionInstance());
    }

    /**
     * Plain text gets the raw text; HTML gets the escaped text in a styled span, inside an a
     * element with an escaped href when the span has a hyperlink.
     */
    private void buildSpan(Span span, String text)
    {
        String hyperlink = span.getHyperlink();
        mBuilder.append(text);
        if(hyperlink != null)
        {
            mHtmlBuilder.append("<a href='");
            mHtmlBuilder.append(escapeHtml(hyperlink));
            mHtmlBuilder.append("'>");
        }
        mHtmlBuilder.append("<span style='");
        mHtmlBuilder.append(resolveSpanStyle(span));
        mHtmlBuilder.append("'>");
        mHtmlBuilder.append(escapeHtml(text));
        mHtmlBuilder.append("</span>");
        if(hyperlink != null)
        {
            mHtmlBuilder.append("</a>");            
        }
    }

    /**
     * Example: a<b & 'c' becomes a&lt;b &amp; &#39;c&#39;; null becomes "".
     */
    private static String escapeHtml(String value)
    {
        if (value == null)
        {
            return "";
        }
        StringBuilder escaped = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            switch (c)
            {
                case '&': escaped.append("&amp;"); break;
                case '<': escaped.append("&lt;"); break;
                case '>': escaped.append("&gt;"); break;
                case '\'': escaped.append("&#39;"); break;
                case '"': escaped.append("&quot;"); break;
                default: escaped.append(c);
            }
        }
        return escaped.toString();
    }

    private String resolveSpanStyle(Span span)
    {
        StringBuilder builder = new StringBuilder();
        SpanStyle style = span.getStyle();
        // The font part is added only when createFont returns a font; both colour converters'
        // output is always appended.
        Font font = Font.createFont(style);
        if (font != null)
        {
            builder.append(resolveFont(font));
        }
        builder.append(new ColorPropertyConverter("color").convert(style.getTextColor()));
        builder.append(new ColorPropertyConverter("background-color").convert(style.getBackgroundColor()));
        return builder.toString();
    }

    /**
     * Bold and italic are independent, but only the first of underline, strike-out, superscript
     * and subscript that applies is written, so underlined superscript text gets only
     * text-decoration:underline. The family name is written unquoted.
     */
    private String resolveFont(Font font)
    {
        StringBuilder builder = new StringBuilder();
        builder.append("font-family:" + font.getFamily() + ";");
        builder.append(new FontSizePropertyConverter().convert(Integer.valueOf(font.getSize())));
        if(font.isBold())
        {
            builder.append("font-weight:bold;");
        }
        if(font.isItalic())
        {
            builder.append("font-style:italic;");
        }
        if(font.isUnderlined())
        {
            builder.append("text-decoration:underline;");            
        }
        else if(font.isStrikeOut())
        {
            builder.append("text-decoration:line-through;");
        }
        else if(font.isSuperscript())
        {
            builder.append("vertical-align:super;");
        }
        else if(font.isSubscript())
        {
            builder.append("vertical-align:sub;");
        }
        return builder.toString();
    }
}
