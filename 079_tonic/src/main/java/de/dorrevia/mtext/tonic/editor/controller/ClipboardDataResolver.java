/*
 * Builds tonic document elements from pasted HTML, one resolve call per container, paragraph,
 * span, table part or list. The fields track the current position: the current parent element, the
 * table, row and cell container being filled, a stack of enclosing tables, the open list numbering
 * and the last span. Top-level results collect in one list, and children attach to their parent
 * through the builders. init must run before the first resolve call, and the reset methods and
 * tableEnded are called as elements close. finish tidies the list before getElements is read.
 */
package de.dorrevia.mtext.tonic.editor.controller;

import com.google.gwt.dom.client.OListElement;
import com.google.gwt.dom.client.TableCellElement;
import com.google.gwt.dom.client.TableElement;
import com.google.gwt.dom.client.TableRowElement;
import com.google.gwt.dom.client.TableSectionElement;
import com.google.gwt.dom.client.UListElement;

import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.data.ScriptType;
import de.dorrevia.mtext.tonic.dom.Cell;
import de.dorrevia.mtext.tonic.dom.Container;
import de.dorrevia.mtext.tonic.dom.ContainerElement;
import de.dorrevia.mtext.tonic.dom.ContainerParent;
import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.Numbering;
import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.ParElement;
import de.dorrevia.mtext.tonic.dom.Root;
import de.dorrevia.mtext.tonic.dom.Row;
import de.dorrevia.mtext.tonic.dom.RowElement;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.SpanItemParent;
import de.dorrevia.mtext.tonic.dom.Table;
import de.dorrevia.mtext.tonic.dom.TableFooter;
import de.dorrevia.mtext.tonic.dom.TableHeader;
import de.dorrevia.mtext.tonic.dom.Text;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.style.AbstractStyle;
import de.dorrevia.mtext.tonic.dom.style.ContainerStyle;
import de.dorrevia.mtext.tonic.dom.style.NumberingStyle;
import de.dorrevia.mtext.tonic.dom.style.ParStyle;
import de.dorrevia.mtext.tonic.dom.style.PropertyValues;
import de.dorrevia.mtext.tonic.dom.style.SpanStyle;
import de.dorrevia.mtext.tonic.dom.style.css.ColorPropertyConverter;
import de.dorrevia.mtext.tonic.dom.style.css.FontSizePropertyConverter;
import de.dorrevia.mtext.tonic.dom.style.css.FontStylePropertyConverter;
import de.dorrevia.mtext.tonic.dom.style.css.TextAlignPropertyConverter;
import de.dorrevia.mtext.tonic.dom.style.propgroup.HyperlinkStyleProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.NumberingProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.TextFontProperties;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Align;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Font;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.BulletSymbol;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.Level;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.Levels;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingFormat;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingRef;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.SeparatorType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.SymbolDefinition;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.TextDefinition;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFinder;
import de.dorrevia.mtext.tonic.dom.visitor.PartInstancePath;
import de.dorrevia.mtext.tonic.module.Action;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.utils.shared.UUID;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.utils.shared.font.FontSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

public class ClipboardDataResolver
{
    /**
     * Top-level results; nested elements are reached only through these. Numberings are inserted
     * at the front and everything else is appended.
     */
    private List<Element> mElements;

    /**
     * Parent for the next element: a container, paragraph, table, row or cell container. Null
     * means the next element is top-level.
     */
    private Element mCurrent;

    private Action mFontAction;

    private FontSet mFonts;

    private ContentElement mCurrentRow;

    private ContentElement mCurrentTable;

    /**
     * Enclosing tables, or their header or footer, while a nested table is being filled;
     * tableEnded pops back to them.
     */
    private Stack<ContentElement> mOutterTables = new Stack<ContentElement>();

    private ContentElement mCurrentCellContainer;

    /**
     * CSS properties of the last container, reused by resolveSpanElement to style the paragraph it
     * creates inside that container.
     */
    private Map<String, Object> mContainerStyleProperties;

    /**
     * Last span built; newline-only text that follows is added to it instead of starting a new
     * span.
     */
    private Span mCurrentSpan;

    /**
     * Numbering of the open list. While it is set, new containers are not made current and
     * paragraphs get a reference to it.
     */
    private Numbering mCurrentNubering;

    /**
     * Its parameter is the fallback family when a pasted font family is unknown, so it must be set
     * before such a span is resolved.
     */
    void setFontAction(Action fontAction)
    {
        mFontAction = fontAction;
    }

    void setFonts(FontSet fonts)
    {
        mFonts = fonts;
    }

    /**
     * Starts a fresh result. Numbering, table and cell state are not cleared here and have their
     * own reset methods.
     */
    public void init()
    {
        mElements = new ArrayList<Element>();
        mCurrent = null;
        resetCurrentSpan();
    }

    public List<Element> getElements()
    {
        return mElements;
    }

    public void resolveContainer(Map<String, Object> properties)
    {
        resetCurrentSpan();
        // A background colour that is present but yields no Color is left unset, so the style
        // keeps its default; an absent one passes null to the builder.
        String backgroundColorProperty = (String) properties.get("background-color");
        Color backgroundColor = (new ColorPropertyConverter("background-color"))
            .deconvert(backgroundColorProperty);
        ContainerStyle.Builder styleBuilder = ContainerStyle.builder();
        if (backgroundColor != null || backgroundColorProperty == null)
        {
            styleBuilder.setBackgroundColor(backgroundColor);
        }

        // Containers nest only in a ContainerParent; under anything else the new container starts
        // at top level.
        if (mCurrent != null && !(mCurrent instanceof ContainerParent))
        {
            mCurrent = null;
        }
        Container.Builder builder;
        if (mCurrent == null)
        {
            builder = Container.builder((ContainerParent) null);
        }
        else
        {
            builder = Container.builder((ContainerParent) mCurrent);
        }
        styleBuilder.setElement(builder.getBuiltInstance());
        ContainerStyle style = styleBuilder.build();
        Container container = builder.setStyle(style).build();

        // Inside an open list the container is neither added to the result nor made current.
        if (mCurrentNubering == null)
        {
            if (mCurrent == null)
            {
                mElements.add(container);
            }
            mCurrent = container;
        }
        // Following paragraphs go into this element; with a list open it is the previous current
        // element, not the new container.
        mCurrentCellContainer = (ContentElement) mCurrent;
        mContainerStyleProperties = properties;
    }

    public void resolveParElement(Map<String, Object> properties)
    {
        resetCurrentSpan();
        Par.Builder parBuilder = null;
        // Paragraphs inside a cell or container attach through the builder and are not added to
        // the top-level list.
        boolean inCell = mCurrentCellContainer != null;
        if (inCell)
        {
            parBuilder = Par.builder((ContainerElement) mCurrentCellContainer);
        }
        else
        {
            parBuilder = Par.builder((ContainerElement) null);
        }
        ParStyle style = handleParStyle(properties, parBuilder);

        // Writes the open numbering into the caller's map so resolveNumbering links the paragraph
        // to it; because it equals mCurrentNubering it is not inserted again.
        if (mCurrentNubering != null)
        {
            properties.put("data-num", mCurrentNubering);
            properties.put("data-num-id", mCurrentNubering.getId());
        }
        mCurrent = parBuilder.setStyle(style).setNumberingRef(resolveNumbering(properties)).build();
        if (!inCell)
        {
            mElements.add(mCurrent);
        }
    }

    /**
     * With null properties the style keeps its defaults and is not tied to the paragraph;
     * alignment is set only when it converts.
     */
    private ParStyle handleParStyle(Map<String, Object> properties, Par.Builder parBuilder)
    {
        ParStyle.Builder styleBuilder = ParStyle.builder();
        if (properties != null)
        {
            String textAlignProperty = (String) properties.get("text-align");
            String backgroundColorProperty = (String) properties.get("background-color");
            Align align = (new TextAlignPropertyConverter())
                .deconvert(textAlignProperty);
            Color backgroundColor = (new ColorPropertyConverter("background-color"))
                .deconvert(backgroundColorProperty);
            if (align != null)
            {
                styleBuilder.setAlign(align);
            }
            if (backgroundColor != null || backgroundColorProperty == null)
            {
                styleBuilder.setBackgroundColor(backgroundColor);
            }
            styleBuilder.setElement(parBuilder.getBuiltInstance());
        }
        ParStyle style = styleBuilder.build();
        return style;
    }

    private NumberingRef resolveNumbering(Map<String, Object> properties)
    {
        // A numbering in the map that is not the open one is new to the result, so it goes to the
        // front, ahead of the paragraphs that refer to it.
        Numbering numbering = (Numbering) properties.get("data-num");
        if (numbering != null && !numbering.equals(mCurrentNubering))
        {
            mElements.add(0, numbering);
        }
        String value = (String) properties.get("data-num-id");
        if (!Utils.isEmpty(value))
        {
            String level = (String) properties.get("data-num-level");
            // A missing level means level 1; for example, data-num-level "2" gives
            // NumberingRef(id, 2). A non-numeric level makes parseInt throw NumberFormatException.
            return new NumberingRef(value, Utils.isEmpty(level) ? 1 : Integer.parseInt(level));
        }
        else
        {
            return null;
        }
    }

    /**
     * Afterwards the next element is top-level, and no container style is carried into new
     * paragraphs.
     */
    public void resetParentPar()
    {
        mCurrent = null;
        mContainerStyleProperties = null;
        resetCurrentSpan();
    }

    public void resetCurrentSpan()
    {
        mCurrentSpan = null;
    }

    public void resolveSpanElement(Map<String, String> properties, String content)
    {
        // Empty text is dropped outside tables; inside a table it still produces a span.
        if (mCurrentTable == null && (content == null || content.length() == 0))
        {
            return;
        }
        // Loose text after top-level non-span elements gets its own unstyled top-level paragraph.
        // When the list is empty or starts with a span, spans stay top-level and finish wraps them
        // later.
        if (mCurrent == null && !mElements.isEmpty() && !(mElements.get(0) instanceof Span))
        {
            mCurrent = Par.builder((ContainerElement) null).setStyle(ParStyle.builder().build()).build();
            mElements.add(mCurrent);
            resetCurrentSpan();
        }
        else if (mCurrent instanceof Container)
        {
            // Text directly inside a container needs a paragraph, which takes its alignment and
            // background from that container's CSS.
            Par.Builder builder = Par.builder((ContainerElement) mCurrent);
            ParStyle parStyle = this.handleParStyle(mContainerStyleProperties, builder);
            mCurrent = builder.setStyle(parStyle).build();
            resetCurrentSpan();
        }
        Span result;
        // A line break right after a span becomes text of that span rather than a new styled span.
        if ("\n".equals(content) && mCurrentSpan != null)
        {
            result = mCurrentSpan;
        }
        else
        {
            Span.Builder spanBuilder = Span.builder((ParElement) mCurrent);
            SpanStyle style = resolveSpanStyle(spanBuilder.getBuiltInstance(), properties);
            String hyperlink = properties.get("hyperlink");
            // Hyperlinks are underlined and carry the link text as a plain string script.
            if (hyperlink != null)
            {
                style.setProperty(HyperlinkStyleProperties.HYPERLINK_UNDERLINE, true);
                spanBuilder.setHyperlinkScript(new Script(hyperlink, null, ScriptType.STRING));
            }
            Font.setFontAttributes(style, resolveFont(properties));
            result = spanBuilder.setStyle(style).build();
            // Without a parent the span is itself top-level; checkCompatibleElements may wrap it
            // in a paragraph later.
            if (mCurrent == null)
            {
                mElements.add(result);
            }
        }
        // The text is built with the span as its parent in both branches, including a reused span.
        Text.builder(result).setText(content).build();
        mCurrentSpan = result;
    }

    public void addElement(Element element)
    {
        mElements.add(element);
    }

    public void resolveTableElement(com.google.gwt.dom.client.Element element)
    {
        resetCurrentSpan();
        // The three checks are separate ifs; a GWT element matches at most one of table, row or
        // cell.
        if (TableElement.is(element))
        {
            // The table nests under the current element, which must be a ContainerElement or null.
            mCurrent = Table.builder((ContainerElement) mCurrent).build();
            // For a nested table the outer one is saved so tableEnded can return to it. A table
            // with no parent is top-level and is kept in the result.
            if (mCurrentTable != null)
            {
                mOutterTables.add(mCurrentTable);
            }
            else if (mCurrent.getParent() == null)
            {
                mElements.add(mCurrent);
            }
            mCurrentTable = (ContentElement) mCurrent;
        }
        if (TableRowElement.is(element))
        {
            // Rows go into the current table, or into its header or footer while a thead or tfoot
            // is open.
            mCurrent = Row.builder((de.dorrevia.mtext.tonic.dom.TableElement) mCurrentTable).build();
            mCurrentRow = (ContentElement) mCurrent;
        }
        if (TableCellElement.is(element))
        {
            // Each cell gets one container, which becomes both the current element and the target
            // for paragraphs in that cell.
            mCurrent = Cell.builder((RowElement) mCurrentRow).build();
            mCurrent = Container.builder((ContainerParent) mCurrent).build();
            mCurrentCellContainer = (ContentElement) mCurrent;
        }
    }

    public void resolveListElement(com.google.gwt.dom.client.Element element,
        InsertionContextProvider insertionContextProvider, Root root)
    {
        // IF "UL" or "OL" element - check if numbering is present
        resetCurrentSpan();
        if (UListElement.is(element) || OListElement.is(element))
        {
            // A parentless numbering, used only as the child element when looking up inherited
            // style properties below.
            mCurrentNubering = Numbering.builder((ContainerElement) null).build();
            Element caretElement = insertionContextProvider.getCaretPosition().resolve(root);
            ContainerElement parentContainerElement = ElementFinder.getParentContainerElement(caretElement);
            // If the caret already sits in a numbering, the pasted list joins the first of them
            // instead of creating a new one.
            List<de.dorrevia.mtext.tonic.dom.Numbering> numberings = ElementFinder.getNumberingsFor(caretElement);
            NumberingStyle numberingStyle = null;
            if (numberings.isEmpty())
            {
                try
                {
                    // The style lookup reads the part instance from this context. The finally
                    // block pops it even when the lookup throws.
                    ContextRegistry.getInstance().push(PartInstancePath.class,
                        new PartInstancePath(insertionContextProvider.getInstance()));
                    PropertyValues values = new PropertyValues();
                    AbstractStyle.getChildElementStyleProperties(values, (AbstractElement) parentContainerElement,
                        mCurrentNubering);
                    // With no inherited levels, a one-level default is built: "%1." with arabic
                    // numerals for ol, a bullet for ul, a tab separator and a 0 cm value.
                    // Otherwise the style stays null.
                    if (values.get(NumberingProperties.LEVELS) == null)
                    {
                        // create default numbering
                        Levels levels = new Levels();
                        if (OListElement.is(element))
                        {
                            levels.addLevel(new Level(1, new TextDefinition("%1.", NumberingFormat.ARABIC_NUMERALS),
                                SeparatorType.TAB, null, UnitValue.valueOf(0d, UnitValue.Unit.CM), null, null, null,
                                null, null));
                        }
                        else
                        {
                            levels.addLevel(new Level(1, new SymbolDefinition(BulletSymbol.BULLET), SeparatorType.TAB,
                                null, UnitValue.valueOf(0d, UnitValue.Unit.CM), null, null, null, null, null));
                        }
                        numberingStyle = NumberingStyle.builder().setLevels(levels).build();
                    }
                    // Each new numbering gets a fresh UUID as its id, which paragraphs reference
                    // through data-num-id.
                    mCurrentNubering = Numbering.builder((ContainerElement) mCurrent).setId(UUID.uuid()).setStyle(
                        numberingStyle).build();
                    if (mCurrent == null)
                    {
                        // Top-level numberings go to the front of the result, ahead of the
                        // paragraphs.
                        mElements.add(0, mCurrentNubering);
                    }
                }
                finally
                {
                    ContextRegistry.getInstance().pop(PartInstancePath.class);
                }
            }
            else
            {
                mCurrentNubering = numberings.get(0);
            }
        }
    }

    /**
     * Text and background colours come from the CSS color and background-color values through
     * their converters.
     */
    protected SpanStyle resolveSpanStyle(Span span, Map<String, String> properties)
    {
        return SpanStyle.builder().setTextColor(resolveTextColor(properties.get("color")))
            .setBackgroundColor(
                (new ColorPropertyConverter("background-color"))
                    .deconvert(properties.get("background-color"))).setElement(span).build();
    }

    protected Color resolveTextColor(String converted)
    {
        return (new ColorPropertyConverter("color"))
            .deconvert(converted);
    }

    private Font resolveFont(Map<String, String> properties)
    {
        String family = resolveFontFamily(properties.get("font-family"));
        Integer sizeMpt = (new FontSizePropertyConverter()).deconvert(properties
            .get("font-size"));
        // Styles are gathered from weight, style, decoration and vertical alignment, and the set
        // drops duplicates.
        Set<FontStyle> styles = EnumSet.noneOf(FontStyle.class);
        FontStylePropertyConverter converter = new FontStylePropertyConverter();
        addNotNull(styles, converter.deconvert(properties.get("font-weight")));
        addNotNull(styles, converter.deconvert(properties.get("font-style")));
        addNotNull(styles, converter.deconvert(properties.get("text-decoration")));
        addNotNull(styles, converter.deconvert(properties.get("vertical-align")));
        // A null size from the converter falls back to 12 * 1000 = 12000.
        return new Font(sizeMpt == null ? 12 * 1000 : sizeMpt.intValue(), family, styles.toArray(
            new FontStyle[styles.size()]));
    }

    private String resolveFontFamily(String family)
    {
        // A family is kept only if it names an available font or equals the alias mapped to one.
        // For example, with available {A} and aliases {A -> B}, both "A" and "B" are kept.
        if (family != null && mFonts != null)
        {
            Set<String> available = mFonts.getAvailable();
            for (String item : available)
            {
                if (item.equals(family)
                    || family.equals(mFonts.getAliases().get(item)))
                {
                    return family;
                }
            }
        }
        // Otherwise the font action's current parameter is used, then the FONT_FAMILY default;
        // mFontAction must be set by this point.
        String current = (String) mFontAction.getParameter();
        if (current == null)
        {
            return TextFontProperties.FONT_FAMILY.getDefaultValue().getFamily();
        }
        else
        {
            return current;
        }
    }

    private void addNotNull(Collection<FontStyle> collection, Integer value)
    {
        if (value != null)
        {
            // Adds every FontStyle whose hasStyle accepts the converted value, so one value can
            // yield several styles.
            for (FontStyle fs : FontStyle.values())
            {
                if (fs.hasStyle(value))
                {
                    collection.add(fs);
                }
            }
        }
    }

    /**
     * Empty elements are removed before grouping, so removed elements no longer separate runs of
     * spans.
     */
    public void finish()
    {
        checkEmptyElements();
        checkCompatibleElements();
    }

    private void checkEmptyElements()
    {
        Iterator<Element> iterator = mElements.iterator();
        while (iterator.hasNext())
        {
            Element element = iterator.next();
            // Numberings have no content of their own but are kept, because paragraphs refer to
            // them.
            if (!ElementFinder.hasContent(element, true) && !(element instanceof Numbering))
            {
                // An empty paragraph is kept and gets an empty span with a text child.
                if (element instanceof Par)
                {
                    // ensure par has valid structure
                    Text.builder((SpanItemParent) Span.builder((ParElement) element).build()).build();
                }
                else
                {
                    // remove whitespace elements or elements without any chance to show content
                    iterator.remove();
                }
            }
        }
    }

    private void checkCompatibleElements()
    {
        // A single element, or a result made only of spans, stays as it is. Otherwise each run of
        // adjacent top-level spans is moved into one new paragraph.
        if (mElements.size() > 1)
        {
            List<Span> spans = new ArrayList<Span>();
            boolean parElement = false;
            for (Element element : mElements)
            {
                if (element instanceof Span)
                {
                    spans.add((Span) element);
                }
                else
                {
                    parElement = true;
                }
            }
            if (parElement)
            {
                Par par = null;
                // Starting at MIN_VALUE makes the first span always open a new paragraph. Trace
                // [s1, P, s2, s3]: s1 at 0 becomes paragraph A at 0. s2 at 2 is not 0+1, so
                // paragraph B goes in at 2. s3, now at 3 = 2+1, joins B and is removed, leaving
                // [A, P, B].
                int index = Integer.MIN_VALUE;
                for (Span span : spans)
                {
                    int i = mElements.indexOf(span);
                    if (i != index + 1)
                    {
                        par = Par.builder((ContainerElement) null).build();
                    }
                    mElements.remove(span);
                    Span.builder(par).setElement(span).build();
                    if (par != null)
                    {
                        // Only a paragraph holding its first span is inserted; later spans join it
                        // through the builder without another insert.
                        if (par.getChildCount() == 1)
                        {
                            mElements.add(i, par);
                            index = i;
                        }
                    }
                }
            }
        }
    }

    public void tableEnded()
    {
        resetCurrentSpan();
        mCurrentRow = null;
        // Leaving any open header or footer first makes mCurrentTable the table itself, so
        // getParent below gives the table's parent.
        leaveTableSection();
        if (mOutterTables.isEmpty())
        {
            // For an outermost table the current element returns to the table's parent, which is
            // null for a top-level table.
            mCurrent = (mCurrentTable != null) ? (ContentElement) mCurrentTable.getParent() : mCurrent;
            mCurrentTable = null;
            mCurrentCellContainer = null;
        }
        else
        {
            // For a nested table, its parent is the outer cell's container. Container, then cell,
            // then row gives the outer row, and the outer table or section is popped.
            mCurrent = (ContentElement) mCurrentTable.getParent();
            mCurrentCellContainer = (ContentElement) mCurrent;
            mCurrentRow = (ContentElement) mCurrentCellContainer.getParent().getParent();
            mCurrentTable = mOutterTables.pop();
        }
    }

    public void resolveSectionElement(TableSectionElement elem)
    {
        resetCurrentSpan();
        // A new section closes the previous header or footer. tbody adds nothing, so its rows go
        // straight into the table.
        leaveTableSection();
        if (elem.getTagName().equalsIgnoreCase("thead"))
        {
            mCurrentTable = (ContentElement) TableHeader.builder((Table) mCurrentTable).build();
        }
        else if (elem.getTagName().equalsIgnoreCase("tfoot"))
        {
            mCurrentTable = (ContentElement) TableFooter.builder((Table) mCurrentTable).build();
        }
    }

    /**
     * A table header or footer that is still current is left for its table.
     */
    private void leaveTableSection()
    {
        if (mCurrentTable instanceof TableFooter || mCurrentTable instanceof TableHeader)
        {
            mCurrentTable = (ContentElement) ((de.dorrevia.mtext.tonic.dom.TableElement) mCurrentTable).getParent();
        }
    }

    /**
     * Closes the open list, so later containers become current again and paragraphs get no
     * numbering.
     */
    public void resetCurrentNumbering()
    {
        mCurrentNubering = null;
    }

    /**
     * Later paragraphs are top-level again instead of going into the last container or cell.
     */
    public void resetParentContainer()
    {
        mCurrentCellContainer = null;
    }
}
