/*
 * Walks a document tree through visitor callbacks and writes the matching HTML through an
 * HTMLBuilder, which keeps a current tag that each start callback opens into and each end callback
 * leaves with parent(). Tables, numbering, notes, regions and containers are tracked in a shared
 * HTMLRendererDOMVisitorState, and marker values and references in a MarkerManager whose scopes
 * open and close with document, section, page and table. Styles follow the configured
 * StyleLocation: IGNORE emits none, PRODUCE_INLINE writes style attributes, and PRODUCE_EMBEDDED
 * turns each inline style into a class whose rule is appended to the head style element. The call
 * order matters: visitRootStart installs a font tracker, visitDocumentStart builds the head and
 * records two style insertion points, and section, container, paragraph and span callbacks build
 * the body. visitDocumentEnd adds non-inline external CSS, and visitRootEnd adds inline external
 * CSS and applies custom attributes to the finished tree.
 */
package de.dorrevia.mtext.tonic.render.html;

import de.dorrevia.mtext.css.CssBuilder;
import de.dorrevia.mtext.css.CssFormatter;
import de.dorrevia.mtext.css.CssGroupBuilder;
import de.dorrevia.mtext.css.CssStyleBuilder;
import de.dorrevia.mtext.css.FilterableFormatter;
import de.dorrevia.mtext.css.SimpleFormatter;
import de.dorrevia.mtext.css.tonic.CssFiller;
import de.dorrevia.mtext.css.tonic.Filters;
import de.dorrevia.mtext.css.tonic.PropertyGroupFiller;
import de.dorrevia.mtext.css.tonic.fill.CSSFontFamilyMapper;
import de.dorrevia.mtext.css.tonic.fill.NumberingPropertyGroupFiller;
import de.dorrevia.mtext.css.tonic.fill.ResponsiveLayoutFiller;
import de.dorrevia.mtext.css.tonic.fill.TableColumnPropertyGroupFiller;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.tonic.data.AbstractDataNodeDef;
import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.data.DataType;
import de.dorrevia.mtext.tonic.data.ExtensionAware;
import de.dorrevia.mtext.tonic.data.LanguageContext;
import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.data.expression.Expression;
import de.dorrevia.mtext.tonic.data.expression.ExpressionContext;
import de.dorrevia.mtext.tonic.data.expression.ExpressionUtil;
import de.dorrevia.mtext.tonic.data.format.AbstractValueFormat;
import de.dorrevia.mtext.tonic.data.format.DateValueFormat;
import de.dorrevia.mtext.tonic.data.validation.DataNodeValidation;
import de.dorrevia.mtext.tonic.data.validation.ValidationValue;
import de.dorrevia.mtext.tonic.dom.AbstractContainer;
import de.dorrevia.mtext.tonic.dom.AbstractImage;
import de.dorrevia.mtext.tonic.dom.AbstractInlineField;
import de.dorrevia.mtext.tonic.dom.AbstractSection;
import de.dorrevia.mtext.tonic.dom.AttachmentSection;
import de.dorrevia.mtext.tonic.dom.Cell;
import de.dorrevia.mtext.tonic.dom.Column;
import de.dorrevia.mtext.tonic.dom.Container;
import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.GeneratedMarkerResolver;
import de.dorrevia.mtext.tonic.dom.Image;
import de.dorrevia.mtext.tonic.dom.InlineField;
import de.dorrevia.mtext.tonic.dom.InlineImage;
import de.dorrevia.mtext.tonic.dom.InlinePushButton;
import de.dorrevia.mtext.tonic.dom.InlineRadioButton;
import de.dorrevia.mtext.tonic.dom.Numbering;
import de.dorrevia.mtext.tonic.dom.OptionalContainer;
import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.Root;
import de.dorrevia.mtext.tonic.dom.Row;
import de.dorrevia.mtext.tonic.dom.ScriptableData;
import de.dorrevia.mtext.tonic.dom.Section;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.SpanItem;
import de.dorrevia.mtext.tonic.dom.StaticContainer;
import de.dorrevia.mtext.tonic.dom.Table;
import de.dorrevia.mtext.tonic.dom.TableFooter;
import de.dorrevia.mtext.tonic.dom.TableHeader;
import de.dorrevia.mtext.tonic.dom.Text;
import de.dorrevia.mtext.tonic.dom.additional.ImageDetails;
import de.dorrevia.mtext.tonic.dom.additional.Pages;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.ElementList;
import de.dorrevia.mtext.tonic.dom.marker.Marker;
import de.dorrevia.mtext.tonic.dom.marker.MarkerNumberingRef;
import de.dorrevia.mtext.tonic.dom.marker.MarkerPageRef;
import de.dorrevia.mtext.tonic.dom.marker.MarkerRef;
import de.dorrevia.mtext.tonic.dom.marker.MarkerScope;
import de.dorrevia.mtext.tonic.dom.marker.Note;
import de.dorrevia.mtext.tonic.dom.marker.NoteRef;
import de.dorrevia.mtext.tonic.dom.marker.PageNumberScope;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.RootPart;
import de.dorrevia.mtext.tonic.dom.style.AbstractStyle;
import de.dorrevia.mtext.tonic.dom.style.CellStyle;
import de.dorrevia.mtext.tonic.dom.style.DynamicStyleRef;
import de.dorrevia.mtext.tonic.dom.style.HTMLEvent;
import de.dorrevia.mtext.tonic.dom.style.HTMLEvents;
import de.dorrevia.mtext.tonic.dom.style.InlineFieldStyle;
import de.dorrevia.mtext.tonic.dom.style.InlinePushButtonStyle;
import de.dorrevia.mtext.tonic.dom.style.InlineRadioButtonStyle;
import de.dorrevia.mtext.tonic.dom.style.NoteStyle;
import de.dorrevia.mtext.tonic.dom.style.ParStyle;
import de.dorrevia.mtext.tonic.dom.style.RowStyle;
import de.dorrevia.mtext.tonic.dom.style.SpanStyle;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.dom.style.StyleCollection;
import de.dorrevia.mtext.tonic.dom.style.TableFooterStyle;
import de.dorrevia.mtext.tonic.dom.style.TableHeaderStyle;
import de.dorrevia.mtext.tonic.dom.style.TableStyle;
import de.dorrevia.mtext.tonic.dom.style.propgroup.CommonProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.RegionPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.StretchProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.TableColumnProperties;
import de.dorrevia.mtext.tonic.dom.style.proptypes.AnchorSide;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ColumnWidth;
import de.dorrevia.mtext.tonic.dom.style.proptypes.InlineImageParams;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageLayouts;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Region;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RegionAnchor;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RegionProduceOnLastPage;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ResponsiveLayoutRef;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RoleType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Rotation;
import de.dorrevia.mtext.tonic.dom.style.proptypes.TableFooterOccurrence;
import de.dorrevia.mtext.tonic.dom.style.proptypes.TableHeaderOccurrence;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.dom.style.proptypes.WrapText;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.Level;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.LevelDefinition;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingRef;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.SeparatorType;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorAdapter;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.format.helper.CellsVisitor;
import de.dorrevia.mtext.tonic.format.helper.FormatterUtils;
import de.dorrevia.mtext.tonic.format.intermediate.BarcodeImageObjFactory;
import de.dorrevia.mtext.tonic.format.numbering.NumberingValueConverter;
import de.dorrevia.mtext.tonic.render.html.config.AttachmentHandling;
import de.dorrevia.mtext.tonic.render.html.config.AttributeConfig;
import de.dorrevia.mtext.tonic.render.html.config.AttributeModificationConfig;
import de.dorrevia.mtext.tonic.render.html.config.CSSKey;
import de.dorrevia.mtext.tonic.render.html.config.CustomAttributesConfig;
import de.dorrevia.mtext.tonic.render.html.config.ExternalCSSConfig;
import de.dorrevia.mtext.tonic.render.html.config.ProduceCssClasses;
import de.dorrevia.mtext.tonic.render.html.config.RegionConfig;
import de.dorrevia.mtext.tonic.render.html.config.RegionType;
import de.dorrevia.mtext.tonic.render.html.config.StyleLocation;
import de.dorrevia.mtext.tonic.render.html.config.TagConfig;
import de.dorrevia.mtext.tonic.render.html.config.TonicHTMLRendererConfiguration;
import de.dorrevia.mtext.tonic.render.html.ftl.DataCollector;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoaderException;
import de.dorrevia.mtext.tonic.responsive.MediaQuery;
import de.dorrevia.mtext.tonic.responsive.PixelValue;
import de.dorrevia.mtext.tonic.responsive.ResponsiveLayout;
import de.dorrevia.mtext.tonic.responsive.ResponsiveLayouts;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.view.proptypes.ColumnsWidths;
import de.dorrevia.mtext.util.escapers.CSSEscaper;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;

import javax.xml.transform.URIResolver;

import org.apache.xmlgraphics.image.loader.ImageException;

/**
 * Most builder IOExceptions are rethrown as DOMVisitorException through mapException; font
 * tracking instead wraps them in HTMLRendererRuntimeException. Because the builder position is
 * shared, any callback that opens a tag relies on its matching end callback, or a later region or
 * section close, to step back out of it.
 */
class HTMLRendererDOMVisitor extends DOMVisitorAdapter {

    /**
     * Appended as its own node of the head style element in embedded mode; its node index is kept
     * in mGeneratedStylePos so later generated rules land after the template styles.
     */
    private static final String GENERATED_STYLES ="/* Generated styles */\n";

    /**
     * Appended between the default and the template styles; its node index is kept in
     * mGeneratedChildStylePos so ":where" child-element rules are inserted before template rules.
     */
    private static final String GENERATED_CHILD_ELEMENT_STYLES = "/* Generated child element styles */\n";

    private final HTMLBuilder mBuilder;

    private final HTMLRendererDOMVisitorState mState;

    private final MarkerManager mMarkerManager;

    private final TonicHTMLRendererConfiguration mConfig;

    private final InlineStyleFactory mInlineStyleFactory;

    private final AttachmentManager mAttachmentManager;

    /**
     * Depth of open Container, StaticContainer and note divs; a region is only opened when this
     * goes from 0 to 1, and returning to 0 flushes notes and closes the region.
     */
    private int mContainerNesting;

    /**
     * One-based count of sections seen, including skipped and ignored attachment sections, so
     * generated ids like "Section3" and the zero-based mProduceSections filter stay aligned with
     * the document order.
     */
    private int mSectionCounter;

    /**
     * Set only once a section tag was really opened, so endSection does nothing for sections that
     * the filter skipped.
     */
    private boolean mSectionStarted;

    private final DataCollector mDataCollector;

    /**
     * Null means every section is produced; otherwise it holds zero-based section indexes, checked
     * against mSectionCounter - 1.
     */
    private final List<Integer> mProduceSections;

    private final URIResolver mURIResolver;

    private final FolderName mBase;

    private final String mDocumentName;

    private final HashSet<String> mUsedFonts = new HashSet<String>();

    /**
     * Prefixed class name per style as produced by mapStyleName; findStyleNames adds both this and
     * the original style name, and the map is cleared at document end.
     */
    private final HashMap<Style<?>,String> mStyleNames = new HashMap<Style<?>,String>();

    /**
     * Ids generated for elements that have none, so repeated mapStyleName calls for the same
     * element reuse one prefix; cleared at document end.
     */
    private final HashMap<Element<?,?>,String> mGeneratedElementIds = new HashMap<Element<?,?>,String>();

    /**
     * Stays -1 unless visitDocumentStart ran in embedded mode, and appendStyle uses the negative
     * value to skip ":where" splitting.
     */
    private int mGeneratedChildStylePos = -1;

    private int mGeneratedStylePos =  -1;

    /**
     * Fed at every span start and cleared at every paragraph end, so generated marker state never
     * crosses paragraphs.
     */
    private GeneratedMarkerResolver mGeneratedMarkerResolver;

    /**
     * The state, marker manager and inline style factory are created here, not passed in; the
     * factory receives mState and is told whether styles go inline.
     */
    public HTMLRendererDOMVisitor(HTMLBuilder builder,
                                  TonicHTMLRendererConfiguration config,
                                  AttachmentManager attachmentManager,
                                  List<Integer> produceSections,
                                  DataCollector dataCollect,
                                  URIResolver resolver,
                                  FolderName base,
                                  String documentName) {
        mState = new HTMLRendererDOMVisitorState();
        mMarkerManager = new MarkerManager();
        mInlineStyleFactory =
            new InlineStyleFactory(mState, config.getStyleLocation() == StyleLocation.PRODUCE_INLINE, config.getFontFamilyMapper());
        mBuilder = builder;
        mConfig = config;
        mAttachmentManager = attachmentManager;
        mProduceSections = produceSections;
        mDataCollector = dataCollect;
        mURIResolver = resolver;
        mBase = base;
        mDocumentName = documentName;
        mGeneratedMarkerResolver = new GeneratedMarkerResolver();
    }

    @Override
    public DOMVisitorResult visitRootStart(Root element, Map userData) throws DOMVisitorException {
        CSSFontFamilyMapper ffm = mConfig.getFontFamilyMapper();
        if (ffm instanceof FontFamilyMapper) {
            ((FontFamilyMapper)ffm).setFontUsageTracker(this::trackFontUsage);
        }
        return super.visitRootStart(element, userData);
    }

    /**
     * Passed to CssFiller as the name mapper, so embedded CSS and element class lists share names
     * of the form "id-elementName-styleName". Example: a RootPart id
     * "\library\forms\Letter.template" is cut to "forms\Letter", then becomes "forms_Letter",
     * giving "forms_Letter-<element name>-Heading". Anonymous styles (null name) and
     * non-AbstractElement parents other than null return the plain name and record nothing.
     */
    public String mapStyleName(Element<?,?> parentElement, Style<?> style) {
        String styleName = style.getName();
        if (styleName != null) {
            String type = null;
            String id = null;
            if (parentElement instanceof AbstractElement) {
                id = ((AbstractElement)parentElement).getId();
                if (id != null && parentElement instanceof RootPart) {
                    // Produce template id without path and extension:
                    if (id.startsWith("\\library\\")) {
                        id = id.substring("\\library\\".length());
                    }
                    if (id.endsWith(".template")) {
                        id = id.substring(0, id.length()-".template".length());
                    }
                    id = id.replace('\\','_');
                }
                // Elements without an id get a stable generated one: sections use the current
                // section counter, others the class name plus the map size plus one, so with two
                // ids already stored a Table becomes "Table3".
                if (id == null || id.length() == 0) {
                    id = mGeneratedElementIds.get(parentElement);
                    if (id == null) {
                        if (parentElement instanceof AbstractSection) {
                            id = "Section" + mSectionCounter;
                        } else {
                            // Generated id from class name and the number of ids generated so far
                            id = parentElement.getClass().getSimpleName() + (mGeneratedElementIds.size()+1);
                        }
                        mGeneratedElementIds.put(parentElement,id);
                    }
                }
            } else if (parentElement == null) {
                // A null parent stands for the default style collection, so its styles are
                // prefixed "defaults".
                id = "defaults";
            }
            if (id != null) {
                type = CssFiller.styleToElementName(style,false);
                String result = id + "-" + type + "-" +styleName;
                // Recorded so findStyleNames can put the prefixed name on elements that use this
                // style.
                mStyleNames.put(style, result);
                return result;
            }
        }
        return styleName;
    }

    @Override
    public DOMVisitorResult visitRootEnd(Root element, DOMVisitorResult currentResult) throws DOMVisitorException {
        CSSFontFamilyMapper ffm = mConfig.getFontFamilyMapper();
        if (ffm instanceof FontFamilyMapper) {
            ((FontFamilyMapper)ffm).setFontUsageTracker(null);
        }
        // Inline external CSS is added here at the very end, while non-inline entries are handled
        // in visitDocumentEnd; each entry is filtered by isMatchingCSSConfig.
        if (mConfig.getExternalCSS().size() > 0) {
            RootPart rootPart = element.getRootPart();
            for (ExternalCSSConfig css : mConfig.getExternalCSS()) {
                if (css.isInline() && isMatchingCSSConfig(css, rootPart, mDocumentName)) {
                    try {
                        mBuilder.produceInlineStyles(css.getContent(mURIResolver, mBase));
                    } catch (IOException e) {
                        mapException(e);
                    }
                }
            }
        }

        // Each config's query selects tags in the finished tree and every listed attribute is
        // written to them. APPEND puts the existing value first and the configured value after it,
        // PREPEND the other way round, so an existing class "a" with APPEND " b" yields "a b"; any
        // other modification writes the configured value as is.
        for (CustomAttributesConfig attrConfig : mConfig.getCustomAttributes()) {
            Collection<HTMLBuilder.Tag> tags = mBuilder.getRoot().select(attrConfig.getQuery());
            for (HTMLBuilder.Tag tag : tags) {
                for (AttributeModificationConfig attr : attrConfig.getAttributes()) {
                    String value = attr.getValue();
                    switch (attr.getModification()) {
                        case APPEND:
                            String prefix = tag.getAttributeValue(attr.getName());
                            if (prefix != null) {
                                value = prefix + value;
                            }
                            break;
                        case PREPEND:
                            String postfix = tag.getAttributeValue(attr.getName());
                            if (postfix != null) {
                                value = value + postfix;
                            }
                            break;
                    }
                    mBuilder.appendAttribute(tag, attr.getName(), value);
                }
            }
        }

        return super.visitRootEnd(element, currentResult);
    }

    /**
     * Picks the string a CSS entry's pattern is tested against: DOCUMENT_NAME uses the document
     * name, TEMPLATE_ID the root part's document id, TEMPLATE_NAME the root part id, and title or
     * description their localized value. A null key counts as USE_ALWAYS. The whole string must
     * match, and a null input never matches, so a pattern "Invoice.*" matches "InvoiceA" but not
     * "MyInvoice".
     */
    private boolean isMatchingCSSConfig(ExternalCSSConfig css, RootPart rootPart, String docName) {
        String templateId = rootPart.getId();
        String templateTitle = rootPart.getTitle() == null ? null : rootPart.getTitle().getValue();
        String templateDesc = rootPart.getDescription() == null ? null : rootPart.getDescription().getValue();
        String docId = rootPart.getDocument().getId();
        String input = null;
        CSSKey key = css.getKey();
        if (key == null) {
            key = CSSKey.USE_ALWAYS;
        }
        switch (key) {
            case USE_ALWAYS:
                return true;
            case DOCUMENT_NAME:
                input = docName;
                break;
            case TEMPLATE_ID:
                input = docId;
                break;
            case TEMPLATE_NAME:
                input = templateId;
                break;
            case TEMPLATE_TITLE:
                input = templateTitle;
                break;
            case TEMPLATE_DESCRIPTION:
                input = templateDesc;
                break;
        }
        if (input != null) {
            Matcher matcher = css.getPattern().matcher(input);
            return matcher.matches();
        }
        return false;
    }


    @Override
    public DOMVisitorResult visitDocumentStart(Document element, Map userData) throws DOMVisitorException {
        // Without a document name a fixed default title is used, and only if no title header is
        // configured.
        String title = mDocumentName;
        if (title == null) {
            title = "M/TEXT TONIC Document";
        }
        mMarkerManager.openScope(MarkerScope.DOCUMENT);
        try {
            mBuilder.html();
            boolean titleSet = false;
            TagConfig charsetSet = null;
            boolean viewportSet = false;
            for (TagConfig headerTag : mConfig.getHeaders()) {
                String name = headerTag.getName();
                if ("meta".equals(name)) {
                    // The break stops scanning a meta once its charset attribute is found, since
                    // that tag was just produced.
                    for (AttributeConfig attr : headerTag.getAttributes()) {
                        if ("charset".equals(attr.getName())) {
                            produceHeaderTag(headerTag, name, headerTag.getContent());
                            charsetSet = headerTag;
                            break;
                        }
                        if ("name".equals(attr.getName()) && "viewport".equals(attr.getValue())) {
                            viewportSet = true;
                        }
                    }

                } else if ("title".equals(name)) {
                    titleSet = true;
                }
            }
            if (charsetSet == null) {
                mBuilder.appendAttribute(mBuilder.headTag("meta"), "charset", "UTF-8");
            }
            if (!titleSet) {
                mBuilder.title(title);
            }
            if (!viewportSet) {
                HTMLBuilder.Tag viewportMeta = mBuilder.headTag("meta");
                mBuilder.appendAttribute(viewportMeta,"name", "viewport");
                mBuilder.appendAttribute(viewportMeta,"content", "width=device-width, initial-scale=1.0");
            }
            // A noscript header with content goes into the body after it opens; one with empty
            // content is written into the head like any other header.
            String noScriptContent = null;
            for (TagConfig headerTag : mConfig.getHeaders()) {
                String name = headerTag.getName();
                String content = headerTag.getContent();
                if ("noscript".equals(name)) {
                    if (!Utils.isEmpty(content)) {
                        noScriptContent = content;
                        continue;
                    }
                }
                if (headerTag == charsetSet) {
                    continue;
                }
                produceHeaderTag(headerTag, name, content);
            }
            // Builds one style element in four nodes: default styles, the child-element marker,
            // template styles, and the generated marker. The later style() calls add nodes to the
            // same tag, so the sub-node count minus one after each marker is that marker's index,
            // used by appendStyle.
            if (mConfig.getStyleLocation() == StyleLocation.PRODUCE_EMBEDDED) {
                ArrayList<String> anonymousStyles = new ArrayList<String>();
                for (StyleCollection sc : element.getRoot().getRootPart().getDefaultStyles()) {
                    for (Style<?> style : sc.getAnonymousStyles()) {
                        // Anonymous default styles are rendered by the inline style factory with
                        // ".tonic" as placeholder; a rule starting ".tonic {" is narrowed to the
                        // element type, e.g. ".tonic {color:red}" becomes ".tonic p {color:red}"
                        // when the element name is p.
                        String inlineStyle = mInlineStyleFactory.getInlineStyle(element,(AbstractStyle)style);
                        if (inlineStyle != null) {
                            inlineStyle = InlineStyleFactory.replacePlaceholder(inlineStyle, ".tonic");
                            if (inlineStyle.startsWith(".tonic {")) {
                                inlineStyle = ".tonic " + CssFiller.styleToElementName(style, true) + inlineStyle.substring(".tonic".length());
                            }
                            anonymousStyles.add(inlineStyle);
                        }
                    }
                }
                CssBuilder builder = new CssBuilder();
                // Using mapStyleName as mapper makes the generated selectors match the class names
                // findStyleNames later puts on elements.
                CssFiller filler = new CssFiller(builder,mConfig.getFontFamilyMapper(),true,this::mapStyleName,false);
                filler.fill(element.getRoot().getRoot(),".tonic",".tonic",".tonic");

                // Inserts the collected anonymous styles right before the group named "Styles from
                // Default.styleCollection", leaving all other groups as the base formatter writes
                // them.
                CssFormatter formatter = new SimpleFormatter("    ") {
                    @Override
                    public String format(CssGroupBuilder groupBuilder) {
                        StringBuilder inserted = null;
                        if (!anonymousStyles.isEmpty() && "Styles from Default.styleCollection".equals(groupBuilder.getName())) {
                            inserted = new StringBuilder("\n/* Anonymous styles from Default.styleCollection */\n");
                            for (String value : anonymousStyles) {
                                inserted.append(value);
                                inserted.append("\n");
                            }
                        }
                        String original = super.format(groupBuilder);
                        return inserted == null  ? original : inserted + original;
                    }
                };
                FilterableFormatter filtered = new FilterableFormatter(formatter,Filters.DEFAULT);
                String style = filtered.format(builder);
                // Splits the formatted CSS at the template styles comment so the child-element
                // marker sits between default and template rules.
                int cut = style.indexOf("/* Styles from templates */");
                HTMLBuilder.Tag styleTag = mBuilder.style(style.substring(0,cut));
                mBuilder.style(GENERATED_CHILD_ELEMENT_STYLES );
                mGeneratedChildStylePos = styleTag.getSubNodeCount() -1;
                mBuilder.style(style.substring(cut));
                mBuilder.style(GENERATED_STYLES);
                mGeneratedStylePos = styleTag.getSubNodeCount() -1;
            }
            // The body gets class "tonic", which every ".tonic" selector above depends on.
            mBuilder.body(null, "tonic");
            if (noScriptContent !=null) {
                mBuilder.noscript(noScriptContent);
            }
        } catch (IOException e) {
            mapException(e);
        }
        return DOMVisitorResult.CONTINUE;
    }

    /**
     * Copies the configured attributes in order; non-empty content becomes CDATA for a script tag
     * (name compared case-insensitively) and text for any other tag, while null or empty content
     * adds no child.
     */
    public HTMLBuilder.Tag produceHeaderTag(TagConfig headerTag, String name, String content) throws IOException {
        HTMLBuilder.Tag t = mBuilder.headTag(name);
        for (AttributeConfig attr : headerTag.getAttributes()) {
            mBuilder.appendAttribute(t, attr.getName(), attr.getValue());
        }
        if (content != null && content.length() > 0) {
            if ((name).equalsIgnoreCase("script")) {
                mBuilder.appendCDATA(t, content);
            } else {
                mBuilder.appendText(t, content);
            }
        }
        return t;
    }

    @Override
    public DOMVisitorResult visitDocumentEnd(Document element, DOMVisitorResult currentResult) throws DOMVisitorException {
        mMarkerManager.closeScope(mBuilder, MarkerScope.DOCUMENT);
        mStyleNames.clear();
        mGeneratedElementIds.clear();
        try {
            if (mConfig.getExternalCSS().size() > 0) {
                RootPart rootPart = element.getParent();
                for (ExternalCSSConfig css : mConfig.getExternalCSS()) {
                    if (!css.isInline()&& isMatchingCSSConfig(css, rootPart, mDocumentName)) {
                        if (css.isEmbedded()) {
                            String cssContent = css.getContent(mURIResolver, mBase);
                            if (cssContent != null) {
                                mBuilder.style(cssContent);
                            }
                        } else {
                            HTMLBuilder.Tag t = mBuilder.headTag("link");
                            mBuilder.appendAttribute(t, "rel", "stylesheet");
                            mBuilder.appendAttribute(t, "href", css.getUri());
                        }
                    }
                }
            }
        } catch (IOException e) {
            mapException(e);
        }
        return DOMVisitorResult.CONTINUE;
    }

    @Override
    public DOMVisitorResult visitSectionStart(Section element, Map userData) throws DOMVisitorException {
        PageLayouts pageLayouts = element.getStyle().getPageLayouts();
        ResponsiveLayoutRef responsiveLayoutRef = element.getStyle().getResponsiveLayoutRef();
        ResponsiveLayouts responsiveLayouts = null;
        if ( responsiveLayoutRef != null) {
            responsiveLayouts = responsiveLayoutRef.getReferencedResponsiveLayouts();
        }
        if (!startSection(element, pageLayouts, responsiveLayouts)) {
            return DOMVisitorResult.SKIP_CHILDREN;
        }
        if (mDataCollector != null) {
            mDataCollector.collect(getCurrentInstancePath(),element);
        }
        return DOMVisitorResult.CONTINUE;
    }

    /**
     * The counter grows before the filter check so skipped sections still count; with
     * produceSections [0, 2] only the first and third sections are written. Returns false without
     * opening anything for filtered sections.
     */
    private boolean startSection(AbstractSection element, PageLayouts pageLayouts, ResponsiveLayouts responsiveLayouts) throws DOMVisitorException {
        mSectionCounter++;
        if (mProduceSections != null) {
            if (!mProduceSections.contains(mSectionCounter-1)) {
                return false;
            }
        }
        String sectionId = element.getId();
        if (Utils.isEmpty(sectionId)) {
            sectionId = "Section" + mSectionCounter;
        }
        // Responsive CSS grid rules are only produced in embedded mode, since they need a style
        // element. RegionSearch collects the regions used in the section, and each layout
        // contributes one media-query block for them.
        if (mConfig.getStyleLocation() == StyleLocation.PRODUCE_EMBEDDED) {
            if (responsiveLayouts != null) {
                RegionSearch regionSearch = new RegionSearch(getCurrentInstancePath());
                element.accept(regionSearch,null);

                ResponsiveLayoutFiller filler = new ResponsiveLayoutFiller();
                CssBuilder cssBuilder = new CssBuilder();
                CssGroupBuilder block = cssBuilder.startLogicalBlock("CSS Grid Layout");
                List<ResponsiveLayout> layouts = responsiveLayouts.getLayouts();
                // Layouts without a minimum media width sort first, the rest by ascending width,
                // so [768, none, 480] becomes [none, 480, 768].
                layouts.sort(new Comparator<ResponsiveLayout>() {
                    @Override
                    public int compare(ResponsiveLayout layout1, ResponsiveLayout layout2) {
                        MediaQuery mediaQuery1 = layout1.getMediaQuery();
                        MediaQuery mediaQuery2 = layout2.getMediaQuery();
                        if(mediaQuery1 == null || mediaQuery1.getMinMediaWidth() == null ) {
                            return mediaQuery2 == null || mediaQuery2.getMinMediaWidth() == null ? 0 : -1;
                        }
                        if(mediaQuery2 == null || mediaQuery2.getMinMediaWidth() == null) {
                            return 1;
                        }
                        PixelValue minMediaWidth1 = mediaQuery1.getMinMediaWidth();
                        PixelValue  minMediaWidth2 = mediaQuery2.getMinMediaWidth();
                        return (minMediaWidth1.getValue() ==  minMediaWidth2.getValue()) ? 0 : minMediaWidth1.getValue() < minMediaWidth2.getValue() ? -1 : 1;
                    }
                });
                // Each layout but the last gets a maximum width of the next distinct minimum width
                // minus one. Example: sorted minimums [none, 480, 768, 768] give 479, 767, none
                // and none; the first 768 finds only an equal width ahead, so it stays open-ended
                // like the last.
                for (int i = 0; i < layouts.size(); i++) {
                    PixelValue maxWidth = null;
                    ResponsiveLayout currentLayout = layouts.get(i);
                    // The last layout needs no max width
                    if (i < layouts.size() - 1) {
                        if (currentLayout.getMediaQuery() != null&& currentLayout.getMediaQuery().getMinMediaWidth() != null) {
                            //If two layouts have same minWidth value, calculate the max range width accordingly
                            //e.g. first layout's maxWidth = second layout's minWidth - 1
                            double currentMinWidth = currentLayout.getMediaQuery().getMinMediaWidth().getValue();
                            int indexIncrease = 1;
                            while( i + indexIncrease < layouts.size() ) {
                                ResponsiveLayout nextLayout = layouts.get(i + indexIncrease);
                                double nextMinWidth = nextLayout.getMediaQuery().getMinMediaWidth().getValue();
                                if (currentMinWidth != nextMinWidth) {
                                    maxWidth = new PixelValue(nextLayout.getMediaQuery().getMinMediaWidth().getValue() - 1);
                                    break;
                                }
                                indexIncrease++;
                            }
                        }
                        else{
                            //If mediaQuery is null or mediaQuery min width is null, and also there are also other layouts
                            //we need to calculate the max range width based on following layouts' minWidth
                            //e.g. the default row size layout's calculation depends on the second layout's minWidth
                            //And the third layout's mediaQuery may be on tablet width, so take its minWidth - 1 as layout's max range width
                            int indexIncrease = 1;
                            while( i + indexIncrease < layouts.size() ) {
                                ResponsiveLayout nextLayout = layouts.get(i + indexIncrease);
                                if(nextLayout.getMediaQuery() != null && nextLayout.getMediaQuery().getMinMediaWidth() != null) {
                                    maxWidth = new PixelValue(nextLayout.getMediaQuery().getMinMediaWidth().getValue() - 1);
                                    break;
                                }
                                indexIncrease++;
                            }
                        }
                    }
                    // A null maxWidth means the layout's range has no upper bound.
                    filler.fill(block,currentLayout,sectionId,regionSearch.getResult(),maxWidth);
                }
                try {
                    mBuilder.style(cssBuilder.toString());
                } catch (IOException e) {
                    mapException(e);
                }
            }
        }
        // SECTION and PAGE scopes are opened here and closed in endSection; the state records the
        // section id, its page layouts and whether responsive layouts apply, which startRegion
        // uses to decide about artifact regions.
        mMarkerManager.openScope(MarkerScope.SECTION);
        mMarkerManager.openScope(MarkerScope.PAGE);
        mState.startNewSection(sectionId, pageLayouts, responsiveLayouts != null);
        try {

            // The section tag only gets class names, never inline style, and stays current until
            // endSection.
            mBuilder.section(sectionId,findStyleNames(element.getStyle(), element.getAllVisibleDynamicStyleReferences(), null),null);
        }catch (IOException e) {
            mapException(e);
        }
        mSectionStarted = true;
        return true;
    }

    @Override
    public DOMVisitorResult visitSectionEnd(Section element, DOMVisitorResult currentResult) throws DOMVisitorException {
        endSection();
        return DOMVisitorResult.CONTINUE;
    }

    /**
     * Skips sections that were never started; otherwise closes both marker scopes and steps out of
     * the section tag.
     */
    private void endSection() throws DOMVisitorException {
        if (!mSectionStarted) {
            return;
        }
        mSectionStarted = false;
        mMarkerManager.closeScope(mBuilder, MarkerScope.SECTION);
        mMarkerManager.closeScope(mBuilder, MarkerScope.PAGE);
        try {
            mBuilder.parent();
        } catch (IOException e) {
            mapException(e);
        }
    }

    /**
     * Renders the notes collected while the outermost container was open. On the first note a
     * wrapper div is opened, using the note container's id, style and children when one is given.
     * Each note gets its own div with the note id, numbered 1, 2, 3 in order, and the number
     * travels as "NoteNumber" in userData so the note's first span prints it. With no notes
     * nothing is written.
     */
    private void processNotes(Section section,AbstractContainer noteContainer) throws IOException, DOMVisitorException {
        boolean containerCreated = false;
        int noteValue = 0;
        Map userData = new HashMap();
        for (Note note : mState.getNotes()) {
            if (!containerCreated) {
                containerCreated = true;
                String id = null;
                String classes = null;
                String inlineStyle = null;
                if (noteContainer != null) {
                    id = noteContainer.getId();
                    inlineStyle = mInlineStyleFactory.getInlineStyle(noteContainer,(AbstractStyle)noteContainer.getStyle());
                    if (inlineStyle != null) {
                        // In embedded mode the inline style is turned into a class rule; in inline
                        // mode it stays as the style attribute.
                        inlineStyle = mState.mapInlineStyle("container", inlineStyle, this::appendStyle);
                    }
                    classes = findStyleNames(noteContainer.getStyle(), null,inlineStyle);
                }
                mBuilder.div(id,classes,null);
                mState.pushContainer();
                mContainerNesting++;
                if (noteContainer != null) {
                    noteContainer.visitChildren(this,null);
                }
            }
            NoteStyle noteStyle = note.getStyle();
            mBuilder.div(note.getId(),findStyleNames(noteStyle, null,null),null);
            noteValue++;
            mContainerNesting++;
            mState.pushContainer();
            // The running count is formatted with the note's numbering format and pattern, so the
            // third note with a decimal format gives "3", plus a trailing space unless the
            // separator is NONE.
            String text = NumberingValueConverter.convert(noteStyle.getNumberingFormat(),noteStyle.getNumberingPattern(),noteValue);
            if (noteStyle.getSeparator() != SeparatorType.NONE) {
                text = text + " ";
            }
            userData.put("NoteNumber",text);
            note.visitChildren(this, userData);
            // Closes list tags opened by numbered paragraphs inside the note before leaving its
            // div.
            mState.popContainer((n,b) -> closeNumberingTag(n,b));
            mContainerNesting--;
            mBuilder.parent();
        }
        if (containerCreated) {
            mState.popContainer(this::closeNumberingTag);
            mContainerNesting--;
            mBuilder.parent();
        }
    }

    @Override
    protected DOMVisitorResult contentElementStart(DOMVisitor visitor, ContentElement element, Map userData) throws DOMVisitorException {
        try {
            InlineStyleValue inlineStyle = findInlineStyle("div",element,(AbstractStyle)element.getStyle());
            mBuilder.div(element.getId(),findStyleNames(element.getStyle(), element.getAllVisibleDynamicStyleReferences(), inlineStyle.getCssClass()),inlineStyle.getStyle());
        } catch (IOException e) {
            mapException(e);
        }
        return DOMVisitorResult.CONTINUE;
    }

    @Override
    protected DOMVisitorResult contentElementEnd(DOMVisitor visitor, ContentElement element, DOMVisitorResult currentResult) throws DOMVisitorException {
        try {
            mBuilder.parent();
        } catch (IOException e) {
            mapException(e);
        }
        return DOMVisitorResult.CONTINUE;
    }

    /**
     * Called through mState.enterNumberingLevel when a list tag has to open. Before opening, the
     * builder moves to parentTag unless the current tag already lies inside it without crossing an
     * li. NUMBERING levels become an ol starting at value, others a ul; only level 1 carries the
     * numbering id, and "NumberingLevelN" leads the class list.
     */
    private HTMLBuilder.Tag startNumbering(HTMLBuilder.Tag parentTag, Par element, String numberingId, Numbering numbering, Level level, int value) throws IOException,ImageException {
        LevelDefinition definition = level.getDefinition();
        InlineStyleValue inlineStyle = findNumberingInlineStyle("list", numbering, level);
        String elementClass = findStyleNames(element.getStyle(), element.getAllVisibleDynamicStyleReferences(), inlineStyle.getCssClass());
        String levelClass = "NumberingLevel" + level.getNumber();
        elementClass = elementClass == null ? levelClass : levelClass + " " + elementClass;
        StringBuilder style = new StringBuilder();
        if (inlineStyle.getStyle() != null) {
            style.append(inlineStyle.getStyle());
        }
        // Walks up from the current tag: reaching parentTag means already inside, while an li
        // stops the walk without moving so a nested list stays in its item.
        if (parentTag!=null) {
            HTMLBuilder.Tag current = mBuilder.getCurrent();
            boolean changeCurrent = true;
            while (current != null) {
                if (current.equals(parentTag) ) {
                    // Already there:
                    changeCurrent = false;
                    break;
                }
                if ("li".equals(current.getName())) {
                    // Do not step out of list item:
                    break;
                }
                current = current.getParent();
            }
            if (changeCurrent) {
                mBuilder.setCurrent(parentTag);
            }
        }
        // Because && binds tighter than ||, embedded mode resets the counter for every level
        // definition while inline mode does so only for a simple format. Example: escaped id "n1",
        // level 2 and start value 5 give "counter-reset: cntn12 4;".
        if (definition.getNumberingType() == NumberingType.NUMBERING) {
            if (value > 1) {
                // Use counter
                if (mConfig.getStyleLocation() == StyleLocation.PRODUCE_EMBEDDED
                    || mConfig.getStyleLocation()== StyleLocation.PRODUCE_INLINE
                && NumberingPropertyGroupFiller.isSimpleFormat(level.getDefinition())) {
                    String counterName = "cnt" + CSSEscaper.normalizeCSSId(numberingId) + level.getNumber();
                    style.append("counter-reset: " + counterName + " " + (value -1) +";");
                }
            }
            return mBuilder.ol(level.getNumber() ==1 ? numberingId : null,elementClass,style.toString(),value);

        } else {
            return mBuilder.ul(level.getNumber() ==1 ? numberingId : null,elementClass,style.toString());
        }
    }

    /**
     * Same three-way choice as findInlineStyle, but the style comes from a numbering level, which
     * may also reference attachments such as bullet images.
     */
    private InlineStyleValue findNumberingInlineStyle(String prefix, Numbering numbering, Level level) throws IOException, ImageException {
        StyleLocation cfg = mConfig.getStyleLocation();
        if (cfg == StyleLocation.IGNORE) {
            return NO_STYLE;
        }
        String inlineStyle = mInlineStyleFactory.getInlineStyle(numbering,level,mAttachmentManager);
        if (inlineStyle == null) {
            return NO_STYLE;
        }
        if (cfg == StyleLocation.PRODUCE_INLINE) {
            return new InlineStyleValue(inlineStyle, null);
        }
        return new InlineStyleValue(null, mState.mapInlineStyle(prefix,inlineStyle,this::appendStyle));
    }

    @Override
    public DOMVisitorResult visitParStart(Par element, Map userData) throws DOMVisitorException {
        NumberingRef numberingRef =  element.getNumberingRef();
        ParStyle style = element.getStyle();
        mState.getCaseCorrection().registerParagraph(element);
        try {
            InlineStyleValue inlineStyle = findInlineStyle("p",element,style);
            // Passing null for an unnumbered paragraph lets closeNumberingIfNeeded close lists
            // that are not continued by an enclosing li.
            closeNumberingIfNeeded(numberingRef==null? null: numberingRef.getNumberingId());
            if (numberingRef!=null) {
                // When the state returns a list tag, the builder moves into it so the li is
                // created there.
                HTMLBuilder.Tag list = mState.enterNumberingLevel(numberingRef.getNumberingId(),numberingRef.getLevel(),(tag,numbering, numberingId,numberingLevel,value) -> startNumbering(tag,element,numberingId,numbering,numberingLevel,value),this::closeNumberingTag);
                if (list!=null) {
                    mBuilder.setCurrent(list);
                }
                String inlineProps = inlineStyle.getStyle();
                // In inline mode image bullets cannot come from a stylesheet, so the bullet
                // properties are appended to the li's own style attribute.
                if (mConfig.getStyleLocation() == StyleLocation.PRODUCE_INLINE) {
                    Level level = mState.getNumberingLevel(numberingRef.getNumberingId(), numberingRef.getLevel());
                    if (level != null && level.getDefinition().getNumberingType() == NumberingType.IMAGE) {
                        CssStyleBuilder builder = new CssStyleBuilder(new InlineStyleFormatter(),"",0);
                        mInlineStyleFactory.produceListItemBullet(level, mAttachmentManager, builder);
                        inlineProps = inlineProps==null? builder.toString() : inlineProps + " " + builder.toString();
                    }
                }
                mBuilder.li(element.getId(),findStyleNames(element.getStyle(), element.getAllVisibleDynamicStyleReferences(),inlineStyle.getCssClass()),inlineProps);
                String numberingValue = mState.formatNumberingLevelValue(numberingRef.getNumberingId(),numberingRef.getLevel());
                mState.setCurrentNumberingValue(numberingValue);
                if (mConfig.getStyleLocation() == StyleLocation.PRODUCE_INLINE) {
                    if (numberingValue != null) {
                        // Generate inline text because the stylesheet is unknown and generated
                        // counters like 1) or counter(cntid1,decimal-leading-zero)"). are not working.
                        mBuilder.span(null,null,null,null,null);
                        mBuilder.text(numberingValue + " ");
                        mBuilder.parent();
                    }
                }
            } else {
                mBuilder.par(element.getId(),findStyleNames(element.getStyle(), element.getAllVisibleDynamicStyleReferences(),inlineStyle.getCssClass()),inlineStyle.getStyle(),style.getRole());
            }
        } catch (IOException|ImageException e) {
            mapException(e);
        }
        return DOMVisitorResult.CONTINUE;
    }

    /**
     * Decides whether the open list survives: it is kept when the builder is in an li, in a list
     * that has li children (moving into the last one), or below an li ancestor. A switch to a
     * different numbering at level 1 whose type is not NUMBERING skips that search, so such a list
     * is always closed. The current numbering value is reset first in every case.
     */
    private void closeNumberingIfNeeded(String numberingId) throws IOException {
        mState.setCurrentNumberingValue(null);
        Level currentLevel = mState.getCurrentNumberingLevel();
        if (currentLevel != null) {
            // No auto close for a different numbering at level 1 unless it is a NUMBERING type
            boolean autoClose = true;
            if (!Objects.equals(numberingId, mState.getCurrentNumberingId())
                && currentLevel.getNumber() == 1
                && currentLevel.getDefinition().getNumberingType() != NumberingType.NUMBERING) {
                autoClose = false;
            }
            boolean liFound = false;
            if (autoClose) {
                HTMLBuilder.Tag current = mBuilder.getCurrent();
                if ("li".equals(current.getName())) {
                    // Current is already the li
                    liFound = true;
                } else if ("ol".equals(current.getName()) || "ul".equals(current.getName())) {
                    // Par follows numbering not inside li of above numbering
                    // reset current to last li of current:
                    List<HTMLBuilder.Tag> li= current.getChildren("li");
                    if (!li.isEmpty()) {
                        mBuilder.setCurrent(li.get(li.size() - 1));
                        liFound = true;
                    }
                } else {
                    // Check if numbering exists:
                    while(current != null) {
                        if ("li".equals(current.getName())) {
                            liFound = true;
                            break;
                        }
                        current = current.getParent();
                    }
                }
            }
            if (!liFound) {
                mState.closeNumbering((tag,b) -> closeNumberingTag(tag,b));
            }
        }
    }

    @Override
    public DOMVisitorResult visitParEnd(Par element, DOMVisitorResult currentResult) throws DOMVisitorException {
        DOMVisitorResult result = super.visitParEnd(element, currentResult);
        mGeneratedMarkerResolver.clear();
        return result;
    }

    /**
     * Callback used by mState.mapInlineStyle to place class rules. Raw rules with ":where" in
     * embedded mode are split at the last ".tonic" before it: the tail goes after the
     * child-element marker, the head after the generated marker. Example: ".s1{color:red}\n.tonic
     * :where(.s1) p{margin:0}" sends the first rule to the generated node and the ":where" rule to
     * the child node. Non-raw values become ".name{value}".
     */
    public HTMLBuilder.Tag appendStyle(String name, String value, boolean raw) throws IOException{
        if (raw) {
            int where = mGeneratedChildStylePos < 0? -1 : value.indexOf(":where");
            if (where > -1) {
                int cut = value.lastIndexOf(".tonic",where);
                HTMLBuilder.Tag ret = mBuilder.modifyStyle(mGeneratedChildStylePos,(original ->{
                    StringBuilder result = new StringBuilder(original);
                    result.append(value.substring(cut));
                    return result.toString();
                }));
                if (cut > 0) {
                    ret = mBuilder.modifyStyle(mGeneratedStylePos,(original ->{
                        StringBuilder result = new StringBuilder(original);
                        result.append(value.substring(0,cut));
                        return result.toString();
                    }));
                }
                return ret;
            }
            return mBuilder.style(value);
        }
        return appendStyle(".",name,value);
    }

    /**
     * Wraps the rule in newlines so consecutive rules stay on separate lines.
     */
    public HTMLBuilder.Tag appendStyle(String namePrefix,String name, String value) throws IOException {
        return mBuilder.style("\n" + namePrefix + name + "{" +value+ "}\n");
    }

    @Override
    public DOMVisitorResult visitNoteStart(Note element, Map userData) throws DOMVisitorException {
        mState.addNote(element);
        return DOMVisitorResult.SKIP_CHILDREN;
    }

    @Override
    public DOMVisitorResult visitNoteEnd(Note element, DOMVisitorResult currentResult) throws DOMVisitorException {
        return DOMVisitorResult.CONTINUE;
    }

    @Override
    public DOMVisitorResult visitContainerStart(AbstractContainer element, Map userData) throws DOMVisitorException {
        if (element instanceof Container) {
            if (!startContainer((RegionPropertyGroup) element.getStyle())) {
                return DOMVisitorResult.SKIP_CHILDREN;

            }
        }
        super.visitContainerStart(element, userData);
        mState.setContainerTag(mBuilder.getCurrent());
        return DOMVisitorResult.CONTINUE;
    }

    @Override
    public DOMVisitorResult visitStaticContainerStart(StaticContainer element, Map userData) throws DOMVisitorException {
        if (!startContainer(element.getStyle())) {
            return DOMVisitorResult.SKIP_CHILDREN;
        }
        return super.visitStaticContainerStart(element, userData);
    }

    @Override
    public DOMVisitorResult visitStaticContainerEnd(StaticContainer element, DOMVisitorResult currentResult) throws DOMVisitorException {
        if (!endContainer()) {
            return DOMVisitorResult.CONTINUE;
        }
        return super.visitStaticContainerEnd(element, currentResult);
    }

    @Override
    public DOMVisitorResult visitOptionalContainerStart(OptionalContainer element, Map userData) throws DOMVisitorException {
        return DOMVisitorResult.SKIP_CHILDREN;
    }

    @Override
    public DOMVisitorResult visitOptionalContainerEnd(OptionalContainer element, DOMVisitorResult currentResult) throws DOMVisitorException {
        return DOMVisitorResult.CONTINUE;
    }

    /**
     * Closes open lists, since they cannot span a container boundary, and pushes container state.
     * Only the outermost container opens a region; the nesting count grows even for an ignored
     * region so endContainer stays balanced. Returns false when the region is ignored.
     */
    private boolean startContainer(RegionPropertyGroup style) throws DOMVisitorException {
        boolean result = true;
        try {
            closeNumberingIfNeeded(null);
        } catch (IOException e) {
            mapException(e);
        }
        mState.pushContainer();
        if (mContainerNesting == 0) {
            result = startRegion(style);
        }
        mContainerNesting++;
        return result;
    }

    /**
     * Closes an open image wrap div, pops container state closing its lists, and at the outermost
     * level writes pending notes into the endnote container, falling back to the footnote
     * container. Unless the region was ignored, it then leaves every tag up to the section.
     * Returns false at the outermost level so callers skip super, true when nested.
     */
    private boolean endContainer() throws DOMVisitorException {
        mContainerNesting--;
        try {
            if (mState.getCurrentWrapText() !=null) {
                mBuilder.parent();
            }
            mState.popContainer((container,level)->closeNumberingTag(container,level));
        } catch (IOException e) {
            mapException(e);
        }
        if (mContainerNesting == 0) {
            if (mState.hasNotes()) {
                Section element = mState.getNoteSection();
                try {
                    AbstractContainer noteContainer = element.getEndnoteContainer();
                    if (noteContainer == null) {
                        noteContainer = element.getFootnoteContainer();
                    }
                    processNotes(element,noteContainer);
                } catch (IOException e) {
                    mapException(e);
                }
                mState.clearNotes();
            }
            try {
                if (mState.isIgnoredRegion()) {
                    mState.setIgnoredRegion(false);
                } else {
                    // Calls parent() at least twice and keeps going until the returned tag is a
                    // section, which also leaves divs created for parent region mappings.
                    HTMLBuilder.Tag tag = mBuilder.parent();
                    // Close all divs up to the enclosing section:
                    tag=mBuilder.parent();
                    while(tag != null && !"section".equals(tag.getName())) {
                        tag=mBuilder.parent();
                    }
                }
            } catch (IOException e) {
                mapException(e);
            }
            return false;
        }
        return true;
    }

    /**
     * Nearest div at or above the tag, or null when none exists.
     */
    private HTMLBuilder.Tag getParentContainer(HTMLBuilder.Tag tag) {
        while(tag != null) {
            if ("div".equals(tag.getName())) {
                return tag;
            }
            tag = tag.getParent();
        }
        return null;
    }

    /**
     * Callback for mState when a list must close. A list nested in an li is treated as that li,
     * and it is closed only when its nearest div is the given container tag, so lists belonging to
     * another container stay open; two nulls also count as equal. The return value reports whether
     * anything was closed.
     */
    public boolean closeNumberingTag(HTMLBuilder.Tag containerTag,HTMLBuilder.Tag numberingTag) throws IOException {
        HTMLBuilder.Tag parent = numberingTag.getParent();
        if ("li".equals(parent.getName())) {
            numberingTag = parent;
        }
        HTMLBuilder.Tag parentContainer = getParentContainer(numberingTag);
        if (Objects.equals(parentContainer,containerTag)) {
            mBuilder.parent(numberingTag);
            return true;
        }
        return false;
    }

    /**
     * Fallback region with 1 cm anchors on every side, no rotation, and section page numbering
     * scope.
     */
    private static Region createDefaultRegion(String name) {
        RegionAnchor anchor = new RegionAnchor(UnitValue.valueOf(1.0, UnitValue.Unit.CM), AnchorSide.SAME);
        return new Region(name,anchor,anchor,anchor,anchor, null, Rotation.NONE,
                RegionProduceOnLastPage.DEFAULT, PageNumberScope.SECTION);
    }

    /**
     * Resolves the region: the style's own region, else the one named by its region ref (default
     * "Body"), else a default region. Artifact regions are ignored outside responsive layouts, as
     * are regions mapped to IGNORE. A mapping can replace the id, classes, inline style and parent
     * region. Returns false for ignored regions.
     */
    private boolean startRegion(RegionPropertyGroup style) throws DOMVisitorException {
        Region region = null;
        String regionName = null;
        if (style != null) {
            region = style.getRegion();
            if (region == null) {
                regionName = style.getRegionRef();
                if (regionName==null) {
                    regionName = "Body";
                }
                region = mState.getRegion(regionName);
            }
        }
        if (region == null) {
            // Default region handling:
            region = createDefaultRegion(regionName == null? "Body" : regionName);
        }
        if (regionName == null) {
            regionName = region.getName();
        }
        mState.setCurrentRegion(region);
        if (!mState.isResponsiveLayouts() && region.getRole() == RoleType.ARTIFACT) {
            mState.setIgnoredRegion(true);
            return false;
        }
        try {
            String classes = null;
            String id = regionName;
            String inlineStyle = null;
            String parent = null;
            RegionType type = "body".equalsIgnoreCase(regionName) ? RegionType.MAIN : RegionType.DIV;
            if (regionName != null) {
                RegionConfig regionMapping = mConfig.getRegionMapping(regionName);
                if (regionMapping != null) {
                    if (regionMapping.getRegionType()==RegionType.IGNORE) {
                        mState.setIgnoredRegion(true);
                        return false;
                    }
                    classes = regionMapping.getClasses();
                    if (regionMapping.getId() !=null) {
                        id = regionMapping.getId();
                    }
                    inlineStyle = regionMapping.getStyle();
                    parent = regionMapping.getParentId();
                }
            }
            createRegionTag(classes,id,inlineStyle,type,parent);
        } catch (IOException e) {
            mapException(e);
        }
        return true;
    }

    /**
     * Region divs are reused by id, so containers in the same region write into one div by moving
     * the builder to it. A new region with a mapped parent first creates or enters the parent's
     * div, recursively, so its own div is nested there.
     */
    private void createRegionTag(String classes, String id, String inlineStyle, RegionType type, String parent) throws IOException {
        HTMLBuilder.Tag regionTag = mState.getRegionTag(id);
        if (regionTag == null) {
            if (parent!=null) {
                RegionConfig parentRegion = mConfig.getRegionMapping(parent);
                if (parentRegion != null) {
                    createRegionTag(parentRegion.getClasses(), parentRegion.getId(), parentRegion.getStyle(), parentRegion.getRegionType(), parentRegion.getParentId());
                }
            }
            regionTag =mBuilder.div(id,classes,inlineStyle);
            mState.setRegionTag(id, regionTag);
        } else {
            mBuilder.setCurrent(regionTag);
        }
    }

    @Override
    public DOMVisitorResult visitContainerEnd(AbstractContainer element, DOMVisitorResult currentResult) throws DOMVisitorException {
        if (element instanceof Container) {
            if (!endContainer()) {
                return DOMVisitorResult.CONTINUE;
            }
        }
        return super.visitContainerEnd(element, currentResult);
    }

    /**
     * Collects cell widths from headers, body rows and footers, in that order, through one
     * CellsVisitor; without a last row instance the current instance is used.
     */
    private ColumnsWidths loadCellWidths(Table element) throws DOMVisitorException {
        CellsVisitor cellsVisitor = new CellsVisitor(element.getColumns());
        for (TableHeader header : element.getHeaders()) {
            header.accept(cellsVisitor, null);
        }
        element.accept(cellsVisitor, null);
        for (TableFooter footer : element.getFooters()) {
            footer.accept(cellsVisitor, null);
        }
        AbstractPartInstance lastRowInstance = cellsVisitor.getLastRowInstance();
        if (lastRowInstance == null) {
            lastRowInstance = getCurrentInstance();
        }
        return new ColumnsWidths(cellsVisitor.getWidths(),cellsVisitor.getLastRow(),lastRowInstance);
    }

    @Override
    public DOMVisitorResult visitTableStart(Table element, Map userData) throws DOMVisitorException {
        ColumnsWidths widths = loadCellWidths(element);
        widths.initialize(mState.getCurrentWidth());
        try {
            closeNumberingIfNeeded(null);
            InlineStyleValue inlineStyle = findInlineStyle("table",element,(AbstractStyle)element.getStyle());
            TableStyle style = element.getStyle();
            HTMLBuilder.Tag table = mBuilder.table(element.getId(), findStyleNames(style, element.getAllVisibleDynamicStyleReferences(),inlineStyle.getCssClass()), inlineStyle.getStyle());
            mState.startTable(widths, table);
            mMarkerManager.openScope(MarkerScope.TABLE);
            ElementList<Column> columns = element.getColumns();
            if (!columns.isEmpty()) {
                TableColumnPropertyGroupFiller filler = new TableColumnPropertyGroupFiller(mState.getCurrentWidth(), columns);
                for (Column column: columns) {
                    String visibleIf = column.getVisibleIf();
                    if (!Utils.isEmpty(visibleIf)) {
                        ExpressionContext expressionContext =
                                getCurrentInstance().getDataContainer().getExpressionContext(element);
                        Boolean evalVisibleIf = ExpressionUtil.execute(new Expression(visibleIf, Boolean.class), expressionContext,Boolean.TRUE);
                        if (!evalVisibleIf) {
                            column.getStyle().setProperty(TableColumnProperties.COLUMN_WIDTH, ColumnWidth.ZERO);
                        }
                    }
                    InlineStyleValue inline = findInlineStyle("col", column,(AbstractStyle)column.getStyle(),filler);
                    mBuilder.col(null, inline.getCssClass(), inline.getStyle());
                }
            }
        } catch (IOException e) {
            mapException(e);
        }
        return DOMVisitorResult.CONTINUE;
    }

    @Override
    public DOMVisitorResult visitTableEnd(Table element, DOMVisitorResult currentResult) throws DOMVisitorException {
        closeTableBodyIfNeeded();
        mState.endTable();
        mMarkerManager.closeScope(mBuilder, MarkerScope.TABLE);
        return super.visitTableEnd(element, currentResult);
    }

    @Override
    public DOMVisitorResult visitImageStart(Image element, Map userData) throws DOMVisitorException {
        WrapText imageWrap = element.getStyle().getWrapText();
        if (imageWrap == WrapText.START || imageWrap == WrapText.END) {
            try {
                WrapText previousImageWrap = mState.getCurrentWrapText();
                // Same wrap position as the previous image closes the previous wrapper
                if (previousImageWrap == imageWrap) {
                    mBuilder.parent();
                }
                if (previousImageWrap == null || previousImageWrap == imageWrap) {
                    mState.setCurrentWrapText(imageWrap);
                    InlineStyleValue style = findInlineStyle("div","overflow: auto", ".\uF020:after {content: \"\";\n" +
                            "  clear: both;\n" +
                            "  display: table;\n" +
                            "}\n");
                    mBuilder.div(null, style.getCssClass(), style.getStyle());
                }
            } catch (IOException ioe) {
                mapException(ioe);
            }
        }
        handleImage(element);
        return DOMVisitorResult.CONTINUE;
    }

    @Override
    public DOMVisitorResult visitImageEnd(Image element, DOMVisitorResult currentResult) throws DOMVisitorException {
        return DOMVisitorResult.CONTINUE;
    }

    /**
     * A non-null hyperlink script wraps the image in an a tag. The attachment manager decides
     * whether the image is embedded as data (createStream with its mime type) or referenced
     * (createRef); both callbacks look up id, classes, style and the resolved alt text only then.
     */
    public void handleImage(ContentElement element,String uri,Script alt, Script hyperlink, String id, Object inlineImageData) throws DOMVisitorException {
        String hyperlinkValue = resolveStringExpression(element,hyperlink);
        try {
            if (hyperlink != null) {
                mBuilder.a(hyperlinkValue);
            }
            String finalAlt = resolveStringExpression(element,alt);
            mAttachmentManager.writeImageStream(uri,inlineImageData,new AttachmentManager.WriteImageTarget() {

                @Override
                public OutputStream createStream(String mime) throws IOException {
                    InlineStyleValue inlineStyle = findInlineStyle("img",element,(AbstractStyle)element.getStyle());
                    return mBuilder.imageData(mime,id,findStyleNames(element.getStyle(), element.getAllVisibleDynamicStyleReferences(),inlineStyle.getCssClass()),inlineStyle.getStyle(), finalAlt);
                }

                @Override
                public void createRef(String ref) throws IOException {
                    InlineStyleValue inlineStyle = findInlineStyle("img",element,(AbstractStyle)element.getStyle());
                    mBuilder.imageRef(ref,id,findStyleNames(element.getStyle(), element.getAllVisibleDynamicStyleReferences(),inlineStyle.getCssClass()),inlineStyle.getStyle(), finalAlt);
                }
            });
            if (hyperlink!=null) {
                mBuilder.parent();
            }
        } catch (IOException|ImageException e) {
            mapException(e);
        }
    }

    /**
     * Returns null for a missing or empty script and for a blank result, so callers can test for
     * null alone.
     */
    public String resolveStringExpression(ExtensionAware element, Script expression) {
        if (expression != null && !Utils.isEmpty(expression.getScript())) {
            AbstractPartInstance instance = getCurrentInstance();
            ExpressionContext expressionContext = instance.getDataContainer().getExpressionContext(element);
            String result =ExpressionUtil.executeStringExpresion(expression, expressionContext);
            return result == null || result.trim().length() == 0 ? null : result;
        }
        return null;
    }

    /**
     * A tbody is only opened after a header, so it is only closed when one was opened and the
     * table is still in its body part.
     */
    private void closeTableBodyIfNeeded() throws DOMVisitorException {
        if (mState.isTableHasBody() && mState.getTablePart() == HTMLRendererDOMVisitorState.TablePart.BODY) {
            try {
                mBuilder.parent();
            } catch (IOException ioe) {
                mapException(ioe);
            }
        }
    }

    @Override
    public DOMVisitorResult visitRowStart(Row element, Map userData) throws DOMVisitorException {
        try {
            if (mState.isTableHasHeader() && !mState.isTableHasBody() && mState.getTablePart() == HTMLRendererDOMVisitorState.TablePart.BODY) {
                mBuilder.tbody(null,null,null);
                mState.setTableHasBody(true);
            }
            RowStyle style = element.getStyle();
            InlineStyleValue inlineStyle = findInlineStyle("tr",element,style);
            mBuilder.row(element.getId(),findStyleNames(element.getStyle(), element.getAllVisibleDynamicStyleReferences(),inlineStyle.getCssClass()),inlineStyle.getStyle());
            mState.setCurrentCellIndex(0);
            mState.setNextCellIndex(0);
        } catch (IOException e) {
            mapException(e);
        }
        return DOMVisitorResult.CONTINUE;
    }

    @Override
    public DOMVisitorResult visitRowEnd(Row element, DOMVisitorResult currentResult) throws DOMVisitorException {
        for (int i=0; i < mState.getRowSpans().length; i++) {
            if (mState.getRowSpans()[i] > 0) {
                mState.getRowSpans()[i]--;
            }
        }
        return contentElementEnd(this,element,currentResult);
    }

    @Override
    public DOMVisitorResult visitCellStart(Cell element, Map userData) throws DOMVisitorException {
        currentCellIndexUpdate(element);
        int currentCellIndex = mState.getCurrentCellIndex();
        int columnWidth = mState.getColumnWidth(currentCellIndex);
        mState.pushColumnWidth(columnWidth);
        mState.setTableColumn(currentCellIndex);
        ColumnsWidths columnsWidths = mState.getColumnWidths();
        boolean invisibleCell = columnsWidths.getColumnWidthDefinition(currentCellIndex) == ColumnWidth.ZERO;
        int colSpan = invisibleCell ? 1 : element.getColSpan(getCurrentInstance());

        // Row span and its column span are stored at the cell's column for visitRowEnd and
        // currentCellIndexUpdate.
        if (element.getRowSpan(getCurrentInstance()) > 1) {
            mState.getRowSpans()[currentCellIndex] = element.getRowSpan(getCurrentInstance());
            mState.getRowSpansColSpan()[currentCellIndex] = element.getColSpan(getCurrentInstance());
        }
        if (columnsWidths.getColumnWidthDefinition(currentCellIndex) == ColumnWidth.ZERO) {
            mState.incrementNextCellIndex(colSpan);
            return DOMVisitorResult.SKIP_CHILDREN;
        }

        int cellColSpan = colSpan;
        if (colSpan>1) {
            int[] rowSpans = mState.getRowSpans();
            for (int i = 1; i < colSpan; i++) {
                int columnIndex = currentCellIndex + i;
                // Only columns within both the row span array and the width definitions are
                // checked.
                if (columnIndex < rowSpans.length && columnIndex < columnsWidths.getSize()) {
                    if (columnsWidths.getColumnWidthDefinition(columnIndex) == ColumnWidth.ZERO) {
                        cellColSpan--;
                    }
                }
            }
        }
        try {
            InlineStyleValue inlineStyle = findInlineStyle("td",element,(AbstractStyle)element.getStyle());
            CellStyle style = element.getStyle();
            HTMLBuilder.Tag cell = mBuilder.cell(element.getHeaderCellIds(),cellColSpan,element.getRowSpan(getCurrentInstance()), element.getId(), findStyleNames(style, element.getAllVisibleDynamicStyleReferences(),inlineStyle.getCssClass()), inlineStyle.getStyle());
            mState.setTableCell(cell);
            mState.incrementNextCellIndex(colSpan);
        } catch (IOException e) {
            mapException(e);
        }
        return DOMVisitorResult.CONTINUE;
    }

    /**
     * Takes the index returned by applyCurrentCellIndex; while that column is still held by a row
     * span from an earlier row, advances by the stored column span and retries. The resulting next
     * index becomes the cell's computed index, used for header titles in visitCellEnd.
     */
    private void currentCellIndexUpdate(Cell cell) {
        while (true) {
            int currentCellIndex = mState.applyCurrentCellIndex();
            boolean isUpperRowspanAvailable = mState.getRowSpans()[currentCellIndex] > 0;
            if (isUpperRowspanAvailable) {
                mState.incrementNextCellIndex(mState.getRowSpansColSpan()[currentCellIndex]);
            } else {
                break;
            }
        }
        cell.setComputedIndex(mState.getNextCellIndex());
    }

    @Override
    public DOMVisitorResult visitCellEnd(Cell element, DOMVisitorResult currentResult) throws DOMVisitorException {
        if (mState.getCurrentWidth() == 0) {
            mState.popColumnWidth();
            return DOMVisitorResult.CONTINUE;
        }
        if (mState.isTableHasHeader() && mState.getTablePart() != HTMLRendererDOMVisitorState.TablePart.HEADER) {
            String title = mState.getTableColumnTitle(element.getComputedIndex());
            if (title != null) {
                HTMLBuilder.Tag cell = mState.getTableCell();
                if (cell.hasTextContent()) {
                    mBuilder.appendAttribute(cell, "coltitle", title);
                }
            }
        }
        mState.popColumnWidth();
        return super.visitCellEnd(element, currentResult);
    }

    @Override
    public DOMVisitorResult visitTableHeaderStart(TableHeader element, Map userData) throws DOMVisitorException {
        if (element.getOccurrence() == TableHeaderOccurrence.ALL_BUT_FIRST) {
            return DOMVisitorResult.SKIP_CHILDREN;
        }
        try {
            InlineStyleValue inlineStyle = findInlineStyle("thead",element,(AbstractStyle)element.getStyle());
            TableHeaderStyle style = element.getStyle();
            mBuilder.thead(element.getId(), findStyleNames(style, element.getAllVisibleDynamicStyleReferences(), inlineStyle.getCssClass()), inlineStyle.getStyle());
            mState.setTableHasHeader(true);
            mState.setTablePart(HTMLRendererDOMVisitorState.TablePart.HEADER);
        } catch (IOException e) {
            mapException(e);
        }
        return DOMVisitorResult.CONTINUE;
    }

    @Override
    public DOMVisitorResult visitTableHeaderEnd(TableHeader element, DOMVisitorResult currentResult) throws DOMVisitorException {
        if (element.getOccurrence() != TableHeaderOccurrence.ALL_BUT_FIRST) {
            mState.setTablePart(HTMLRendererDOMVisitorState.TablePart.BODY);
            try {
                mBuilder.parent();
            } catch (IOException e) {
                mapException(e);
            }
        }
        return DOMVisitorResult.CONTINUE;
    }

    @Override
    public DOMVisitorResult visitTableFooterStart(TableFooter element, Map userData) throws DOMVisitorException {
        if (element.getOccurrence() != TableFooterOccurrence.ALL_BUT_LAST) {
            closeTableBodyIfNeeded();
            mState.setTablePart(HTMLRendererDOMVisitorState.TablePart.FOOTER);
            try {
                InlineStyleValue inlineStyle = findInlineStyle("tfoot",element,(AbstractStyle)element.getStyle());
                TableFooterStyle style = element.getStyle();
                mBuilder.tfoot(element.getId(), findStyleNames(style, element.getAllVisibleDynamicStyleReferences(), inlineStyle.getCssClass()), inlineStyle.getStyle());
            } catch (IOException e) {
                mapException(e);
            }
            return DOMVisitorResult.CONTINUE;
        }
        return DOMVisitorResult.SKIP_CHILDREN;
    }

    @Override
    public DOMVisitorResult visitTableFooterEnd(TableFooter element, DOMVisitorResult currentResult) throws DOMVisitorException {
        if (element.getOccurrence() != TableFooterOccurrence.ALL_BUT_LAST) {
            try {
                mBuilder.parent();
            } catch (IOException e) {
                mapException(e);
            }
        }
        return DOMVisitorResult.CONTINUE;
    }

    @Override
    public DOMVisitorResult visitNumberingStart(Numbering element, Map userData) throws DOMVisitorException {
        mState.addNumbering(element);
        return DOMVisitorResult.CONTINUE;
    }

    @Override
    public DOMVisitorResult visitNumberingEnd(Numbering element, DOMVisitorResult currentResult) throws DOMVisitorException {
        return DOMVisitorResult.CONTINUE;
    }

    /**
     * Builds the class attribute. In ALL mode it takes the inline class, the style and its
     * parents, applied child element styles and dynamic styles with their parents; in any mode it
     * adds the additional CSS classes of the common property group. Outside ALL mode the inline
     * class passed in is not used. Names are inserted at the front, so inline "c1", style "Body"
     * and parent "Base" give "Base Body c1"; the result is normalized, or null when empty.
     */
    private String findStyleNames(Style<?> style, List<DynamicStyleRef> dynaStyles, String inline) {
        StringBuilder cssClasses = null;
        HashSet<String> included = new HashSet<>();

        if (mConfig.getProduceCssClasses() == ProduceCssClasses.ALL) {
            if (inline != null && inline.length() > 0) {
                cssClasses = new StringBuilder();
                cssClasses.append(inline);
            }
            cssClasses = appendParentStyleNames(style,cssClasses,included);
            // Also append all applied child element styles:
            for (Style<?> s: style.getProperty(AbstractStyle.APPLIED_CHILD_ELEMENT_STYLES)) {
                cssClasses = appendParentStyleNames(s,cssClasses,included);
            }
            if (dynaStyles != null) {
                for (DynamicStyleRef ref : dynaStyles) {
                    cssClasses = appendStyleName(ref.getStyle(), cssClasses,included);
                    cssClasses = appendParentStyleNames(ref.getStyle(), cssClasses,included);
                }
            }
        }
        if (style.isPropertyGroupSupported("CommonPropertyGroup")) {
            cssClasses = appendCssClass(cssClasses, style.getProperty(CommonProperties.ADDITIONAL_CSS_CLASSES),false,included);
        }
        return cssClasses == null ? null : CSSEscaper.normalizeStyleName(cssClasses.toString());
    }

    /**
     * Adds the style, then each ancestor up the parent chain; the final null parent is ignored by
     * appendStyleName.
     */
    private StringBuilder appendParentStyleNames(Style<?> style, StringBuilder cssClasses, HashSet<String> included) {
        cssClasses = appendStyleName(style, cssClasses, included);
        // Also append parents of all parents
        Style<?> loop= style;
        while(loop != null) {
            Style<?> parent = loop.getParent();
            cssClasses = appendStyleName(parent,cssClasses,included);
            loop = parent;
        }
        return cssClasses;
    }

    /**
     * Adds the prefixed name from mapStyleName if any, plus the original style name when it
     * differs, with blanks turned into underscores.
     */
    private StringBuilder appendStyleName(Style<?> style, StringBuilder cssClasses, HashSet<String> included) {
        if (style != null) {
            // Check if mapped:
            String prefixedParentName = mStyleNames.get(style);
            cssClasses = appendCssClass(cssClasses,prefixedParentName,true,included);
            // Check if original:
            String originalParentName = style.getName();
            if (prefixedParentName == null || !prefixedParentName.equals(originalParentName)) {
                cssClasses = appendCssClass(cssClasses,originalParentName,true,included);
            }

        }
        return cssClasses;
    }

    /**
     * Skips null, blank and already added names, comparing the unescaped name, and prepends the
     * rest with a separating space.
     */
    private StringBuilder appendCssClass(StringBuilder cssClasses, String styleName, boolean escapeBlanks, HashSet<String> included) {
        if (styleName != null && !styleName.isBlank() && !included.contains(styleName)) {
            included.add(styleName);
            if (cssClasses == null) {
                cssClasses = new StringBuilder();
            } else {
                cssClasses.insert(0," ");
            }
            if (escapeBlanks) {
                styleName = styleName.replace(' ' , '_');
            }
            cssClasses.insert(0, styleName);
        }
        return cssClasses;
    }

    /**
     * Drops the font-size declaration from the ".tonic * {" rule once a relative base font for the
     * body applies. Example: ".tonic * {\n    font-size: 10pt;\n    color: black;\n}" loses the
     * line from its start through the semicolon and the following character, leaving ".tonic * {\n
     * color: black;\n}".
     */
    public String removeTonicDefaultFontSize(String style) {
        int start = style.indexOf(".tonic * {");
        if (start > -1) {
            int end = style.indexOf("}",start);
            int fsStart = style.indexOf("font-size:", start);
            if (fsStart > -1 && fsStart < end) {
                // Remove font-size:
                int fsEnd = style.indexOf(";",fsStart);
                while (fsStart > start && style.charAt(fsStart -1) != '\n') {
                    fsStart--;
                }
                // Don't care about newlines:
                style = style.substring(0,fsStart) + style.substring(fsEnd + 2);
            }
        }
        return style;
    }

    @Override
    public DOMVisitorResult visitSpanStart(Span element, Map userData) throws DOMVisitorException {
        try {
            mState.getCaseCorrection().registerSpan(element);
            String hyperlink = resolveStringExpression(element, element.getHyperlinkScript());
            SpanStyle style = element.getStyle();
            if (style.getFontSize().isRelative() && mConfig.getStyleLocation() != StyleLocation.IGNORE) {
                mState.setRegionBaseFont(style.getBaseFontSize(),(name,content, raw) ->{
                    appendStyle("",name,content);
                    if (name.contains("body")) {
                        mBuilder.modifyStyle(0,this::removeTonicDefaultFontSize);
                    }
                });
            }
            InlineStyleValue inlineStyle = findInlineStyle("span",element,style);
            String altText =resolveStringExpression(element,element.getAltScript());
            SpanTextAppender appender = new SpanTextAppender(style,element.getAllVisibleDynamicStyleReferences(),inlineStyle,element.getId(),altText);
            // "NoteNumber" is removed from userData, so only a note's first span prints the
            // number, in a span of its own.
            if (userData != null) {
                // NoteNumber starts the span:
                String prefix = (String)userData.remove("NoteNumber");
                if (prefix != null) {
                    appender.appendText(prefix,null,null);
                    // NoteNumber does not continue to append in same span
                    appender.closeSpan();
                }
            }
            // A generated marker that starts here gets a unique id; the current span is closed and
            // a new one opened with that id so the marker value is tied to it.
            mGeneratedMarkerResolver.spanStart(element,getCurrentInstance());
            Marker generatedMarker = element.getGeneratedMarker();
            if (generatedMarker != null && !generatedMarker.isContinuation(getCurrentInstance())) {
                String markerId = generatedMarker.getName() + mMarkerManager.nextMarkerIndex(generatedMarker.getName());
                String text = generatedMarker.resolveText(getCurrentInstance(),LanguageContext.get());
                mMarkerManager.addMarkerValue(mBuilder,getCurrentInstance(),getCurrentInstancePath(),generatedMarker,text,LanguageContext.get(),markerId,mState.getCurrentNumberingValue());
                appender.closeSpan();
                appender.startSpan(markerId);
            }
            // Case correction is applied once, to the first item where it takes effect, after
            // leading whitespace.
            boolean needCaseCorrection = mState.getCaseCorrection().hasCaseCorrection();
            for (SpanItem si : element.getItems()) {
                String text = si.resolveText(getCurrentInstance(),LanguageContext.get());
                if (needCaseCorrection) {

                    StringBuilder caseCorrection =new StringBuilder(text);
                    int startAt = 0;
                    while (startAt < text.length() && Utils.isWhitespace(text.charAt(startAt))) {
                        startAt++;
                    }
                    boolean applied =mState.getCaseCorrection().applyCaseCorrection(caseCorrection,startAt);
                    if (applied) {
                        text = caseCorrection.toString();
                        needCaseCorrection = false;
                    }
                }
                boolean produceText = text.length() > 0;
                if (!(si instanceof Text)) {
                    if (si instanceof MarkerRef) {
                        MarkerRef markerRef = (MarkerRef)si;
                        // Loop-scoped marker references are resolved now; with a hyperlink they
                        // are written linked to the marker's id, otherwise as plain text below.
                        // Other scopes get an empty placeholder tag registered with the marker
                        // manager.
                        if (markerRef.getScope() == MarkerScope.LOOP) {
                            // Special loop scope handling to resolve values of other spans in this loop:
                            text = mMarkerManager.resolveLoopMarkerRef(markerRef,getCurrentInstance(),LanguageContext.get());
                            if (markerRef.isProduceHyperlink()) {
                                appender.appendText(text,mMarkerManager.resolveLoopMarkerId(markerRef,getCurrentInstance()),null);
                                produceText = false;
                            }
                        } else {
                            HTMLBuilder.Tag markerRefTag = appender.appendEmptyTag(markerRef.isProduceHyperlink());
                            mMarkerManager.addMarkerRef(mBuilder,markerRef,markerRefTag);
                            produceText = false;
                        }
                    } else if (si instanceof MarkerPageRef) {
                        // Page references produce no text in HTML.
                        produceText = false;
                    } else if (si instanceof MarkerNumberingRef) {
                        MarkerNumberingRef markerRef = (MarkerNumberingRef)si;
                        if (markerRef.getScope() == MarkerScope.LOOP) {
                            HTMLBuilder.Tag markerRefTag = appender.appendEmptyTag(markerRef.isProduceHyperlink());
                            mMarkerManager.addLoopMarkerNumberingRef(mBuilder, markerRef,getCurrentInstance(), markerRefTag);
                        } else {
                            HTMLBuilder.Tag markerRefTag = appender.appendEmptyTag(markerRef.isProduceHyperlink());
                            mMarkerManager.addMarkerRef(mBuilder,markerRef,markerRefTag);
                        }
                        produceText = false;
                    } else if (si instanceof Marker) {
                        Marker marker = (Marker)si;
                        produceText &= marker.isRendered() != Boolean.FALSE;
                        String markerId = marker.getName() + mMarkerManager.nextMarkerIndex(marker.getName());
                        appender.appendText(produceText? text : null,hyperlink,markerId);
                        produceText=false;
                        mMarkerManager.addMarkerValue(mBuilder,getCurrentInstance(),getCurrentInstancePath(),marker,text,LanguageContext.get(),markerId,mState.getCurrentNumberingValue());
                    } else if (si instanceof AbstractInlineField) {
                        produceText = false;
                        if (!appender.mSpanStarted) {
                            appender.appendText(null,null,null);
                        }
                        if (si instanceof InlineField) {
                            handleInlineField((InlineField)si,element);
                        } else if (si instanceof InlinePushButton) {
                            handleInlineButton((InlinePushButton)si,element);
                        } else if (si instanceof InlineRadioButton) {
                            handleInlineRadiobutton((InlineRadioButton)si,element);
                        }
                    } else if (si instanceof NoteRef) {
                        NoteRef nr = (NoteRef)si;
                        int noteValue = mState.addNoteRef(nr.getId());
                        if (noteValue > 0) {
                            Note note = mState.getNote(nr.getId());
                            NoteStyle noteStyle = note.getStyle();
                            text = NumberingValueConverter.convert(noteStyle.getNumberingFormat(), noteStyle.getNumberingPattern(), noteValue);
                            appender.appendText(text,nr.isProduceHyperlink() ? "#" + nr.getId() : null, null);
                        }
                        produceText=false;
                    }
                    else if (si instanceof InlineImage) {
                        appender.startSpan(element.getId());
                        if (hyperlink != null) {
                            appender.startHyperlink(hyperlink,null);
                        }
                        handleImage((InlineImage)si);
                    }
                }
                if (produceText) {
                    appender.appendText(text, hyperlink, null);
                }
            }
            appender.closeSpan();
        } catch (IOException ioe) {
            mapException(ioe);
        }
        return DOMVisitorResult.SKIP_CHILDREN;
    }

    @Override
    public DOMVisitorResult visitAttachmentSectionStart(AttachmentSection element, Map userData) throws DOMVisitorException {
        AttachmentSection.AttachmentResourceKey key = element.createResourceKey(getCurrentInstance(), LanguageContext.get());
        AttachmentMapping attachmentMapping = mAttachmentManager.getAttachmentMapping(key);
        AttachmentHandling attachmentHandling = attachmentMapping.getAttachmentHandling();
        if (attachmentHandling == AttachmentHandling.IGNORE) {
            mSectionCounter++;
            return DOMVisitorResult.SKIP_CHILDREN;
        }
        if (!startSection(element, element.getStyle().getPageLayouts(), null)) {
            return DOMVisitorResult.SKIP_CHILDREN;
        }
        if (attachmentHandling == AttachmentHandling.LINK) {
            try {
                mBuilder.a(attachmentMapping.getLink());
                // Keeps the part after the last slash or backslash and cuts at "#" then "?", so
                // "docs/report.pdf?x=1#p2" becomes "report.pdf".
                String attName = key.getURL();
                int idx = attName.lastIndexOf('/');
                if (idx < 0) {
                    idx = attName.lastIndexOf('\\');
                }
                if (idx > -1) {
                    attName = attName.substring(idx +1);
                }
                // Remove hash fragment:
                idx = attName.indexOf('#');
                if (idx > -1) {
                    attName = attName.substring(0,idx);
                }
                // Remove parameters:
                idx = attName.indexOf('?');
                if (idx > -1) {
                    attName = attName.substring(0,idx);
                }
                mBuilder.text(attName);
                mBuilder.parent();
            } catch (IOException ioe) {
                mapException(ioe);
            }
            return DOMVisitorResult.SKIP_CHILDREN;
        }
        Pages attachmentPages = null;
        try {
            attachmentPages = mAttachmentManager.getPages(key);
        } catch (ResourceLoaderException ex) {
            mapException(ex);
            // error case
            return DOMVisitorResult.ABORT;
        }
        for (ImageDetails page : attachmentPages.getImages()) {
           Integer pageNumber  = page.getPageNumber();
           handleImage(element,element.getResovedPageURL(getCurrentInstance(),pageNumber == null ? 1 : pageNumber),null,null,null,null);
        }
        return DOMVisitorResult.CONTINUE;
    }

    @Override
    public DOMVisitorResult visitAttachmentSectionEnd(AttachmentSection element, DOMVisitorResult currentResult) throws DOMVisitorException {
        endSection();
        return DOMVisitorResult.CONTINUE;
    }

    /**
     * Runs as the mapper's tracker. Fonts are skipped when styles are ignored or no resources are
     * configured; the first CSS name keys the family, and up to four faces are written once per
     * family: normal, bold, italic and bold italic. IOExceptions are rethrown unchecked as
     * HTMLRendererRuntimeException.
     */
    public void trackFontUsage(FontFamilyMapper.FontFamilyConfig font) {
        StyleLocation cfg = mConfig.getStyleLocation();
        if (cfg == StyleLocation.IGNORE || !font.isResourcesConfigured()) {
            return;
        }
        String fontFamily = font.getCSSNames()[0];
        if (!mUsedFonts.contains(fontFamily)) {
            mUsedFonts.add(fontFamily);
            try {
                addFontSource(fontFamily, font, false, false);
                addFontSource(fontFamily, font, true, false);
                addFontSource(fontFamily, font, false, true);
                addFontSource(fontFamily, font, true, true);
            } catch (IOException e) {
                throw new HTMLRendererRuntimeException(e.getMessage(), e);
            }
        }
    }

    /**
     * Writes nothing for a variant without a resource. A configured resource base is prefixed as
     * plain text, so base "fonts/" and "Sans-Bold.ttf" give "url(fonts/Sans-Bold.ttf)".
     */
    private void addFontSource(String fontFamily, FontFamilyMapper.FontFamilyConfig font, boolean bold, boolean italics) throws IOException {
        String resource = font.getResource(bold, italics);
        if (resource != null) {
            String resourceBase = ((FontFamilyMapper)mConfig.getFontFamilyMapper()).getResourceBase();
            if (resourceBase != null) {
                resource = resourceBase + resource;
            }
            CssStyleBuilder style = new CssStyleBuilder(SimpleFormatter.DEFAULT,"@font-face",0);
            style.addProperty("font-family",CSSEscaper.escapeCSSString(fontFamily));
            style.addProperty("font-weight", bold ? "bold" : "normal");
            style.addProperty("font-style", italics ? "italic" : "normal");
            style.addProperty("src", "url(" + resource + ")");
            mBuilder.style(style.toString());
        }
    }

    /**
     * Returns NO_STYLE when styles are ignored or none exist, the style text in inline mode, or in
     * embedded mode the class that mapInlineStyle creates from the prefix and the style text.
     * Exactly one field of the result is set otherwise.
     */
    private InlineStyleValue findInlineStyle(String prefix, ContentElement element, AbstractStyle style, PropertyGroupFiller... additionalFillers) throws IOException {
        StyleLocation cfg = mConfig.getStyleLocation();
        if (cfg == StyleLocation.IGNORE) {
            return NO_STYLE;
        }
        String inlineStyle = mInlineStyleFactory.getInlineStyle(element,style,additionalFillers);
        if (inlineStyle == null)  {
            return NO_STYLE;
        }
        if (cfg == StyleLocation.PRODUCE_INLINE) {
            return new InlineStyleValue(inlineStyle,null);
        }
        return new InlineStyleValue(null,mState.mapInlineStyle(prefix,inlineStyle,this::appendStyle));
    }

    /**
     * Variant for fixed style text: inline mode uses the first value, embedded mode maps the
     * second into a class.
     */
    private InlineStyleValue findInlineStyle(String prefix ,String inlineStyleValue, String embedStyleValue) throws IOException {
        StyleLocation cfg = mConfig.getStyleLocation();
        if (cfg == StyleLocation.IGNORE) {
            return NO_STYLE;
        }
        if (cfg == StyleLocation.PRODUCE_INLINE) {
            return new InlineStyleValue(inlineStyleValue,null);
        }
        return new InlineStyleValue(null,mState.mapInlineStyle(prefix,embedStyleValue,this::appendStyle));
    }

    @Override
    public DOMVisitorResult visitSpanEnd(Span element, DOMVisitorResult currentResult) throws DOMVisitorException {
        return currentResult;
    }

    /**
     * The button value is the list validation value at the button's index, and it is selected when
     * that value equals the data node's value; with values A, B, C and index 1, the value is "B",
     * selected if the node holds "B". Without a data node or a matching value the button has no
     * value and is unselected.
     */
    private void handleInlineRadiobutton(InlineRadioButton element,Span span) throws DOMVisitorException {
        InlineRadioButtonStyle elementStyle = element.getStyle();
        String buttonValue = null;
        Boolean selected = Boolean.FALSE;
        if (element.getDataNode() != null) {
            String elementDataNode = element.getDataNode() ;
            String scriptID =  AbstractElement.generateScriptID(element);
            DataNode dataNode = getCurrentInstance().getDataContainer().resolveDataNodeReference(elementDataNode,element,scriptID);
            if (dataNode != null) {
                int idx = element.getValueIndex();
                if (idx > -1) {
                    ValidationValue[] validationValues = DataNodeValidation.findValidationValues(dataNode,false,null);
                    if (validationValues != null && idx < validationValues.length) {
                        Object v = validationValues[idx].getValue(LanguageContext.get());
                        if (v != null) {
                            buttonValue = v.toString();
                            selected = v.equals(dataNode.getValue());
                        }
                    }
                }
            }
        }
        try {
            InlineStyleValue inlineStyle = findInlineStyle("input",element,elementStyle);
            String groupId = FormatterUtils.resolveFieldId(element.getGroupId(), span, getCurrentInstance());
            String cssClasses = inlineStyle.getCssClass();
            cssClasses = findStyleNames(elementStyle, null, cssClasses);
            mBuilder.input(element.getFormId(),element.getId(),groupId, HTMLBuilder.InputType.radio,selected,buttonValue,cssClasses,inlineStyle.getStyle(),HTMLBuilder.InputProperties.forRadioButtonStyle(elementStyle));
        } catch (IOException e) {
            mapException(e);
        }
    }

    /**
     * Adds the form once, then writes a submit input when the onclick event is a submit event and
     * a plain button otherwise, labeled with the localized title.
     */
    private void handleInlineButton(InlinePushButton element, Span span) throws DOMVisitorException {
        checkInsertForm(element);
        InlinePushButtonStyle elementStyle = element.getStyle();
        HTMLEvents events = elementStyle.getHTMLEvents();
        try {
            InlineStyleValue inlineStyle = findInlineStyle("inline",element,elementStyle);
            HTMLBuilder.InputType inputType = HTMLBuilder.InputType.button;
            if (events != null) {
                HTMLEvent onClick = events.get("onclick");
                if (onClick != null && onClick.isOnClickSubmitEvent()) {
                    inputType = HTMLBuilder.InputType.submit;
                }
            }
            String fieldId = FormatterUtils.resolveFieldId(element.getFieldId(),span,getCurrentInstance());
            findInlineStyle("inline",element,elementStyle);
            String cssClasses = inlineStyle.getCssClass();
            cssClasses = findStyleNames(elementStyle,null,cssClasses);
            mBuilder.input(element.getFormId(),element.getId(),fieldId,inputType,null,element.getTitle().getValue(LanguageContext.get()),cssClasses,inlineStyle.getStyle(),HTMLBuilder.InputProperties.forPushButtonStyle(elementStyle));
        } catch (IOException e) {
            mapException(e);
        }
    }

    /**
     * The form id is recorded even when no form is configured for it, so each id is looked up once
     * per document state.
     */
    private void checkInsertForm(AbstractInlineField field) throws DOMVisitorException {
        String formId = field.getFormId();
        if (formId != null && !mState.isFormIncluded(formId)) {
            mState.addIncludedForm(formId);
            HTMLForm form = mConfig.getForm(formId);
            if (form != null) {
                try {
                    mBuilder.form(form);
                } catch (IOException e) {
                    mapException(e);
                }
            }
        }
    }

    /**
     * Derives the input from the bound data node: type from the data type, value formatted with
     * the output format, choices from a list validation and length limits from a text length
     * validation. A password style clears the value, and the style's maximum length overrides the
     * computed one when not negative. A text field with choices becomes a select, a multiline
     * field a textarea, everything else an input.
     */
    private void handleInlineField(InlineField element, Span span) throws DOMVisitorException {
        checkInsertForm(element);
        HTMLBuilder.InputType type = HTMLBuilder.InputType.text;
        ValidationValue[] validationValues = null;
        String formattedValue = null;
        Object value = null;
        Integer maxLength =null;
        Integer minLength=null;
        if (element.getDataNode() != null) {
            String elementDataNode = element.getDataNode();
            String scriptID = AbstractElement.generateScriptID(element);
            DataNode dataNode = getCurrentInstance().getDataContainer().resolveDataNodeReference(elementDataNode,element,scriptID);
            if (dataNode != null) {
                AbstractDataNodeDef definition = dataNode.getDefinition();
                value = dataNode.getValue();
                if (value != null) {
                    formattedValue = definition.getOutputFormat(LanguageContext.get()).format(value, LanguageContext.get());
                }
                DataType dataType = definition.getDataType();
                if (dataType != null) {
                    switch (dataType) {
                        case NUMBER:
                            type = HTMLBuilder.InputType.number;
                            break;
                        case DATETIME:
                            AbstractValueFormat format = definition.getOutputFormatValue();
                            type = HTMLBuilder.InputType.date;
                            if (format instanceof DateValueFormat) {
                                DateValueFormat.DateValueType dvt = ((DateValueFormat)format).getType();
                                if (dvt == DateValueFormat.DateValueType.TIME) {
                                    type = HTMLBuilder.InputType.time;
                                } else if (dvt==DateValueFormat.DateValueType.BOTH) {
                                    type = HTMLBuilder.InputType.datetime;
                                }
                            }
                            break;
                        case BOOLEAN:
                            type = HTMLBuilder.InputType.checkbox;
                            // A checkbox's value is TRUE formatted with the output format, or "on"
                            // when that is empty.
                            formattedValue = definition.getOutputFormat(LanguageContext.get()).format(Boolean.TRUE, LanguageContext.get());
                            if (formattedValue== null || formattedValue.isEmpty()) {
                                formattedValue= "on";
                            }
                            break;
                        default:
                            type = HTMLBuilder.InputType.text;
                            break;
                    }
                }
                DataNodeValidation validation = definition.getValidation();
                if (validation != null) {
                    if (validation.isListValidation()) {
                        validationValues = DataNodeValidation.findValidationValues(dataNode, true, null);
                    } else {
                        switch (validation.getValidationType()) {
                            case TEXT_LENGTH:
                                ValidationValue[] values = validation._getValues();
                                // LESS 10 gives maximum 9, GREATER 3 gives minimum 4, EQUAL 5
                                // gives 5 for both, and BETWEEN 2 and 8 gives minimum 2 and
                                // maximum 8.
                                switch (validation.getValidationOperator()) {
                                    case EQUAL:
                                        minLength = getValidationValue(values, 0);
                                        maxLength = minLength;
                                        break;
                                    case LESS:
                                        maxLength = getValidationValue(values, 0);
                                        if (maxLength != null) { maxLength = maxLength.intValue() - 1; }
                                        break;
                                    case LESS_OR_EQUAL:
                                        maxLength = getValidationValue(values,0);
                                        break;
                                    case GREATER:
                                        minLength = getValidationValue(values, 0);
                                        if (minLength != null) { minLength = minLength.intValue() +1; }
                                        break;
                                    case GREATER_OR_EQUAL:
                                        minLength = getValidationValue(values,0);
                                        break;
                                    case BETWEEN:
                                        minLength = getValidationValue(values, 0);
                                        maxLength = getValidationValue(values, 1);
                                        break;
                                }
                                break;
                        }
                    }
                }
            }
        }
        InlineFieldStyle elementStyle = element.getStyle();
        if (elementStyle.isPassword()) {
            type = HTMLBuilder.InputType.password;
            value = null;
            formattedValue = null;
        }
        // Sets a default width on the element's own style, so later style lookups for this field
        // include it.
        if (type != HTMLBuilder.InputType.checkbox && elementStyle.getWidth() == null) {
            elementStyle.setProperty(StretchProperties.WIDTH, InlineStyleFactory.DEFAULT_FIELD_WIDTH);
        }
        // Style values override computed values:
        Integer styleMaxLen = elementStyle.getMaxLength();
        if (styleMaxLen != null && styleMaxLen.intValue() > -1) {
            maxLength = styleMaxLen;
        }
        String id = element.getId();
        Boolean multiline = elementStyle.isMultiline();
        try {
            InlineStyleValue inlineStyle = findInlineStyle("input",element,(AbstractStyle)element.getStyle());
            HTMLBuilder.InputProperties inputProps = HTMLBuilder.InputProperties.forInlineFieldStyle(minLength,maxLength,elementStyle);
            String fieldId = FormatterUtils.resolveFieldId(element.getFieldId(),span,getCurrentInstance());
            String cssClasses = inlineStyle.getCssClass();
            cssClasses = findStyleNames(elementStyle,null,cssClasses);
            // Choices only turn into a select for text inputs; numbers, dates, checkboxes and
            // passwords keep their input type.
            if (validationValues == null || validationValues.length == 0 || type != HTMLBuilder.InputType.text) {
                if (multiline != null && multiline) {
                    mBuilder.textarea(element.getFormId(),id,fieldId,formattedValue,cssClasses,inlineStyle.getStyle(),inputProps);
                } else {
                    mBuilder.input(element.getFormId(), id, fieldId, type, value, formattedValue, cssClasses, inlineStyle.getStyle(), inputProps);
                }
            } else {
                String[] values = new String[validationValues.length];
                String[] descriptions =  new String[validationValues.length];
                for (int i= 0; i < validationValues.length; i++) {
                    ValidationValue v = validationValues[i];
                    values[i] = v.getValue(LanguageContext.get()).toString();
                    Localizable dsc = v.getDescription();
                    if (dsc!=null) {
                        descriptions[i] = dsc.getValue(LanguageContext.get());
                    }
                }
                mBuilder.select(element.getFormId(),id,fieldId,formattedValue,values,descriptions,cssClasses,inlineStyle.getStyle(),inputProps);
            }
        } catch (IOException e) {
            mapException(e);
        }
    }

    /**
     * Returns the value at index i as an int, truncating fractions (5.9 gives 5), or null when it
     * is missing or not a number.
     */
    private Integer getValidationValue(ValidationValue[] values, int i) {
        if (values != null && values.length > i ) {
            if (values[i] != null) {
                Object val = values[i].getValue();
                return val instanceof Number ? Integer.valueOf(((Number) val).intValue()) : null;
            }
        }
        return null;
    }

    /**
     * Always throws, wrapping the cause, so code after a call never runs.
     */
    private void mapException(Exception e) throws DOMVisitorException {
        throw new DOMVisitorException(e);
    }

    private void handleImage(AbstractImage element) throws DOMVisitorException {
        // Computes image data when it is scriptable, and for the barcode type parses the string
        // data with its resolved parameters into a barcode object. Only block images carry a
        // hyperlink script.
        String uri = element.resolveDataUri(getCurrentInstance(), LanguageContext.get());
        Script alt = element.getAltScript();
        String id = element.getId();
        String imageType = element.getType();
        Object inlineImageData = element.getInlineImageDataObj();
        if (inlineImageData instanceof ScriptableData) {
            inlineImageData =((ScriptableData)inlineImageData).getComputed(getCurrentInstance());
        }
        else if (inlineImageData instanceof String && "de.dorrevia.mtext.tonic.barcode".equals(imageType)) {
            String data = (String)inlineImageData;
            InlineImageParams imageParams = element.getInlineImageParams();
            Map<String, String> params = null;
            if (imageParams != null) {
                params = imageParams.getResolvedParams(getCurrentInstance(),element);
            }
            inlineImageData = BarcodeImageObjFactory.getBarcodeFromXml(data, params);
        }
        Script hyperlink = element instanceof Image ? ((Image)element).getHyperlinkScript() : null;
        handleImage(element,uri,alt,hyperlink,id,inlineImageData);
    }

    /**
     * Lets the font tracking callback report IOExceptions without declaring them.
     */
    public static class HTMLRendererRuntimeException extends RuntimeException {
        public HTMLRendererRuntimeException(String message,Exception cause) {
            super(message,cause);
        }
    }

    /**
     * Holds the result of a style lookup: style text for inline mode or a class name for embedded
     * mode.
     */
    private static class InlineStyleValue {
        private final String mStyle;
        private final String mCssClass;

        public InlineStyleValue(String style, String cssClass) {
            mStyle = style;
            mCssClass = cssClass;
        }

        public String getStyle() {
            return mStyle;
        }

        public String getCssClass() {
            return mCssClass;
        }
    }

    /**
     * Keeps track of the span and a tags it opened, so callers can keep appending text to one span
     * and close everything in the right order; an a is always closed before its span.
     */
    private class SpanTextAppender {
        private final SpanStyle mStyle;
        private final List<DynamicStyleRef> mDynamicStyles;
        private final InlineStyleValue mInlineStyle;
        private final String mSpanId;
        private final String mAltText;
        private boolean mSpanStarted;
        private String mHyperlink;

        public SpanTextAppender(SpanStyle style, List<DynamicStyleRef> dynamicStyles, InlineStyleValue inlineStyle, String spanId, String altText) {
            mStyle = style;
            mDynamicStyles = dynamicStyles;
            mInlineStyle = inlineStyle;
            mSpanId = spanId;
            mAltText =altText;
        }

        /**
         * Text with its own id is written in a separate span with that id, closed before and
         * after. While inside a header row the text is also recorded as the column's title.
         */
        void appendText(String text, String href, String textId) throws IOException {
            String spanId = mSpanId;
            if (textId != null) {
                closeSpan();
                spanId = textId;
            }
            startSpan(spanId);
            startHyperlink(href,textId);
            if (text != null) {
                mBuilder.text(text);
            }
            if (mState.getTablePart() == HTMLRendererDOMVisitorState.TablePart.HEADER && mState.isTableHasHeader()) {
                 mState.appendTableColumnTitle(text);
            }
            if (textId != null) {
                closeSpan();
            }
        }

        /**
         * A different href closes the open link; a new a is only opened when none is open, so
         * consecutive text with the same href shares one link.
         */
        void startHyperlink(String href, String textId) throws IOException {
            if (mHyperlink != null && !mHyperlink.equals(href)) {
                closeHyperlink();
            }
            if (href != null && mHyperlink==null) {
                HTMLBuilder.Tag a = mBuilder.a(href);
                if (textId != null) {
                    mBuilder.appendAttribute(a, "id", textId);
                }
                mHyperlink = href;
            }
        }

        /**
         * Opens the span only once; returns the builder's current tag, which is the span only when
         * nothing was opened inside it.
         */
        HTMLBuilder.Tag startSpan(String spanId) throws IOException {
            if (!mSpanStarted) {
                mBuilder.span(spanId,findStyleNames(mStyle, mDynamicStyles,mInlineStyle.getCssClass()),mInlineStyle.getStyle(),mAltText,mStyle.getRole());
                mSpanStarted= true;
            }
            return mBuilder.getCurrent();
        }

        /**
         * Creates an empty placeholder for later content. Without a hyperlink it is a fresh empty
         * span with the span id, closed at once; with one it is an empty a inside the span, also
         * left at once, and that a is returned.
         */
        HTMLBuilder.Tag appendEmptyTag(boolean hyperlink) throws IOException {
            if (hyperlink) {
                closeHyperlink();
            }
            if (mSpanStarted && !hyperlink) {
                closeSpan();
            }
            HTMLBuilder.Tag result = startSpan(mSpanId);
            if (hyperlink) {
                result = mBuilder.a(null);
                mBuilder.parent();
            } else {
                closeSpan();
            }
            return result;
        }

        void closeHyperlink() throws IOException {
            if (mHyperlink != null) {
                mBuilder.parent();
                mHyperlink = null;
            }
        }

        /**
         * Closes an open link first, then the span if one is open.
         */
        void closeSpan() throws  IOException {
            closeHyperlink();
            if (mSpanStarted) {
                mBuilder.parent();
            }
            mSpanStarted = false;
        }
    }

    /**
     * Shared empty result for ignored styles or elements without inline style.
     */
    private static final InlineStyleValue NO_STYLE = new InlineStyleValue(null, null);
}
