/*
 * Collects the script expressions found in a DOM element tree, or in an OutputSettings object,
 * into one list of ExpressionInfo. searchForExpression resets the shared list and then either
 * walks an Element with this visitor or scans output settings directly. Each visit hook reads the
 * expression strings of the node it receives, such as visibility conditions, loops, validations,
 * data nodes, span items, image sources, chart rows, cell spans and output targets. It passes each
 * string to the single ExpressionParser with a factory chosen by ExpressionType and the owning
 * element. Every hook appends to the shared list, so searchForExpression must create that list
 * before any hook runs.
 */
package de.dorrevia.mtext.tonic.expression;

import de.dorrevia.mtext.tonic.charts.Chart;
import de.dorrevia.mtext.tonic.charts.DataSeries;
import de.dorrevia.mtext.tonic.charts.DynamicDataRow;
import de.dorrevia.mtext.tonic.data.DataNodeDef;
import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.dom.AttachmentSection;
import de.dorrevia.mtext.tonic.dom.Cell;
import de.dorrevia.mtext.tonic.dom.Column;
import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.Data;
import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.Image;
import de.dorrevia.mtext.tonic.dom.InlineField;
import de.dorrevia.mtext.tonic.dom.InlineRadioButton;
import de.dorrevia.mtext.tonic.dom.OutputSettingsHolder;
import de.dorrevia.mtext.tonic.dom.Section;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.SpanItem;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.ItemList;
import de.dorrevia.mtext.tonic.dom.marker.Marker;
import de.dorrevia.mtext.tonic.dom.oms.OutputSettings;
import de.dorrevia.mtext.tonic.dom.oms.Replace;
import de.dorrevia.mtext.tonic.dom.oms.Target;
import de.dorrevia.mtext.tonic.dom.oms.TargetParamDef;
import de.dorrevia.mtext.tonic.dom.part.AbstractPart;
import de.dorrevia.mtext.tonic.dom.part.DocumentPart;
import de.dorrevia.mtext.tonic.dom.part.ForEach;
import de.dorrevia.mtext.tonic.dom.part.ModificationRight;
import de.dorrevia.mtext.tonic.dom.part.ModificationRights;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.part.VisibleIfMarker;
import de.dorrevia.mtext.tonic.dom.part.ref.DataUri;
import de.dorrevia.mtext.tonic.dom.part.ref.IsDataContentPartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.Param;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.dom.style.DynamicStyleRef;
import de.dorrevia.mtext.tonic.dom.style.proptypes.InlineImageParam;
import de.dorrevia.mtext.tonic.dom.style.proptypes.InlineImageParams;
import de.dorrevia.mtext.tonic.dom.ui.ActionLink;
import de.dorrevia.mtext.tonic.dom.ui.ContentLink;
import de.dorrevia.mtext.tonic.dom.ui.Field;
import de.dorrevia.mtext.tonic.dom.ui.Group;
import de.dorrevia.mtext.tonic.dom.ui.GuideContribution;
import de.dorrevia.mtext.tonic.dom.ui.GuideFolder;
import de.dorrevia.mtext.tonic.dom.ui.InputAreaContribution;
import de.dorrevia.mtext.tonic.dom.ui.UIContribution;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorAdapter;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Visitor that extends the adapter and overrides only the start hooks of nodes that carry
 * expressions, so every other node falls back to the adapter's default behaviour.
 */
public class ExpressionVisitor extends DOMVisitorAdapter
{
    /**
     * Result list shared by all hooks and returned as is by searchForExpression. Each search
     * replaces it with a new ArrayList, so a list handed out by an earlier search is not changed
     * by later searches.
     */
    List<ExpressionInfo> mParsedExpressionInfos;
    /**
     * Created on first use by init and reused for every later search, so all parse calls go
     * through this one parser instance.
     */
    private ExpressionParser mParser;

    /**
     * Lazy creation: the parser is built only once, no matter how many searches run on this
     * visitor.
     */
    private void init()
    {
        if (mParser == null)
            mParser = new ExpressionParser();
    }

    /**
     * Entry point. Only an Element or an OutputSettings produces results; any other object,
     * including null, gets the empty list that extractStarting just created. Results keep the
     * order in which the hooks meet the expressions.
     */
    public List<ExpressionInfo> searchForExpression(Object object)
    {
        // Must run before the walk, because every hook calls mParser and appends to
        // mParsedExpressionInfos; without it the first hook would hit a null field.
        extractStarting();
        if (object instanceof Element)
        {
            Element element = (Element) object;
            try
            {
                // Starts the visitor walk with null user data; none of the hooks here read
                // userData, they only forward it to the super calls.
                element.accept(this, null);
            }
            catch (DOMVisitorException e)
            {

            }
        }
        else if (object instanceof OutputSettings)
        {
            // Output settings are not walked as elements here; the helper reads their parameters
            // and targets directly.
            searchForExpressionInOutputSettings((OutputSettings) object);
        }
        // The same list object stays in the field until the next search replaces it.
        return mParsedExpressionInfos;
    }

    /**
     * Order matters: the parser must exist and the list must be fresh before any expression is
     * added.
     */
    private void extractStarting()
    {
        init();
        mParsedExpressionInfos = new ArrayList<>();
    }

    /**
     * Handles expressions common to all abstract parts, in a fixed order: visibleIf, visibility
     * marker script, forEach script, validation. Each non-empty one is parsed with a null parent
     * and the part itself as the expression object.
     */
    @Override
    protected DOMVisitorResult abstractPartStart(DOMVisitor visitor, AbstractPart element, Map userData) throws DOMVisitorException
    {
        String visibleIf;
        visibleIf = element.getVisibleIf();
        if (visibleIf != null && !visibleIf.isEmpty())
        {
            // Example: a part with visibleIf "a > 1" and validation "b" and nothing else adds the
            // infos for "a > 1" first, then those for "b".
            mParsedExpressionInfos.addAll(mParser.parse(visibleIf, ExpressionInfoFactories.getExpressionInfoFactory(ExpressionType.ABSTRACT_PART_VISIBLE_IF, null, element)));
        }

        VisibleIfMarker visibleIfMarker = element.getVisibleIfMarker();
        if (visibleIfMarker != null && !visibleIfMarker.getScript().isEmpty())
        {
            mParsedExpressionInfos.addAll(mParser.parse(visibleIfMarker.getScript(),
                    ExpressionInfoFactories.getExpressionInfoFactory(ExpressionType.ABSTRACT_PART_VISIBLE_IF_MARKER, null, element)));
        }

        // The forEach object and its script are both null-checked, because a part may have a
        // ForEach without a script.
        ForEach forEach = element.getForEach();
        if (forEach != null && forEach.getScript() != null && !forEach.getScript().isEmpty())
        {
            mParsedExpressionInfos.addAll(mParser.parse(forEach.getScript(),
                    ExpressionInfoFactories.getExpressionInfoFactory(ExpressionType.ABSTRACT_PART_FOR_EACH, null, element)));
        }

        String validation = element.getValidation();
        if (validation != null && !validation.isEmpty())
        {
            mParsedExpressionInfos.addAll(mParser.parse(validation,
                    ExpressionInfoFactories.getExpressionInfoFactory(ExpressionType.ABSTRACT_PART_VALIDATION, null, element)));
        }

        // CONTINUE lets the walk go on into the part's children, so nested parts get their own
        // pass through this hook.
        return DOMVisitorResult.CONTINUE;
    }


    /**
     * Only one source of expressions is read per part reference, chosen in this order: the
     * parameters if there are any, otherwise the data URI, otherwise the data content. For
     * example, a reference with two params and a data URI yields infos for the two param
     * expressions only.
     */
    @Override
    protected DOMVisitorResult partRefStart(DOMVisitor visitor, PartRef element, Map userData) throws DOMVisitorException
    {
        PartRef partRef = element;
        ItemList params = partRef.getParams();
        if (params != null && !params.isEmpty())
        {
            // Declared outside the loop but reassigned on each iteration, because each factory is
            // bound to a single Param.
            ExpressionInfoFactories.AbstractExpressionInfoFactory<Param> expressionInfoFactory = null;
            for (Object o : params)
            {
                Param param = (Param) o;
                // The reference is passed as parent and the Param as the object, so every info can
                // be traced back to both.
                expressionInfoFactory = ExpressionInfoFactories.getExpressionInfoFactory(ExpressionType.PART_REF_PARAM, partRef, param);
                // Sets the expression object on the factory again explicitly after creation,
                // before parsing.
                expressionInfoFactory.setExpressionObject(param);
                mParsedExpressionInfos.addAll(mParser.parse(param.getValueExpression(), expressionInfoFactory));
            }
        }
        else if (element.getDataUri() != null)
        {
            ExpressionInfoFactories.AbstractExpressionInfoFactory<PartRef> expressionInfoFactory = ExpressionInfoFactories.getExpressionInfoFactory(ExpressionType.PART_REF_DATA_URI, partRef, element);
            mParsedExpressionInfos.addAll(mParser.parse(element.getDataUri().getUri(), expressionInfoFactory));
        }
        else if (element.isDataContentPartRef())
        {
            ExpressionInfoFactories.AbstractExpressionInfoFactory<PartRef> expressionInfoFactory = ExpressionInfoFactories.getExpressionInfoFactory(ExpressionType.PART_REF_DATA_CONTENT, partRef, element);
            // The cast relies on isDataContentPartRef() being true only for objects that implement
            // IsDataContentPartRef; for any other object it would throw ClassCastException.
            mParsedExpressionInfos.addAll(mParser.parse(((IsDataContentPartRef) element).getDataContent(), expressionInfoFactory));
        }
        // The super call runs for its effects only; its result is ignored and the return value is
        // decided below.
        super.partRefStart(visitor, element, userData);

        // The walk enters the referenced content only for data-content references; all other
        // references stop here with SKIP_CHILDREN.
        return element.isDataContentPartRef()? DOMVisitorResult.CONTINUE : DOMVisitorResult.SKIP_CHILDREN;
    }

    /**
     * Gathers the expressions that belong to a Part specifically: UI guide and input
     * contributions, modification rights, data definitions, then the switch and case scripts. The
     * adapter's partStart decides whether the walk continues.
     */
    @Override
    protected DOMVisitorResult partStart(DOMVisitor visitor, Part element, Map userData) throws DOMVisitorException
    {
        Part part = element;
        UIContribution uiContribution = part.getUIContribution();
        if (uiContribution != null)
        {
            // Both areas are iterated without a null check, so a UIContribution is expected to
            // return non-null lists for both.
            searchGuideContrinutions(uiContribution.getGuideArea(), part);
            searchInputAreaContrinutions(uiContribution.getInputArea(), part);
        }

        ModificationRights modificationRights = part.getModificationRights();
        if (modificationRights != null)
        {
            searchModificationRights(modificationRights, part);
        }

        // Runs for every part, and getDataDefinition() is iterated directly, so it must not return
        // null.
        findExpressionsInDataDefinitions(part);

        Script switchScript = element.getSwitch();
        // Utils.isNotEmpty covers both null and empty script text, so a Script object with no text
        // adds nothing.
        if (switchScript != null && Utils.isNotEmpty(switchScript.getScript()))
        {
            mParsedExpressionInfos.addAll(mParser.parse(switchScript.getScript(),
                    ExpressionInfoFactories.getExpressionInfoFactory(ExpressionType.PART_SWITCH, null, element)));
        }

        Script caseScript = element.getCase();
        if (caseScript != null && Utils.isNotEmpty(caseScript.getScript()))
        {
            mParsedExpressionInfos.addAll(mParser.parse(caseScript.getScript(),
                    ExpressionInfoFactories.getExpressionInfoFactory(ExpressionType.PART_CASE, null, element)));
        }

        return super.partStart(visitor, element, userData);
    }

    /**
     * Walks the part's data definitions and parses the script of each DataNodeDef that has one;
     * definitions of any other type are ignored. The part is the parent and the definition is the
     * expression object.
     */
    private void findExpressionsInDataDefinitions(Part part)
    {
        part.getDataDefinition().forEach(d -> {
            if (d instanceof DataNodeDef)
            {
                DataNodeDef def = (DataNodeDef) d;
                String expression = def.getScript();
                if (Utils.isNotEmpty(expression))
                {
                    ExpressionInfoFactories.AbstractExpressionInfoFactory<DataNodeDef> factory = ExpressionInfoFactories
                            .getExpressionInfoFactory(ExpressionType.DATA_NODE_DEF_SCRIPT, part, def);
                    mParsedExpressionInfos.addAll(mParser.parse(expression, factory));
                }
            }
        });
    }

    /**
     * Looks at the direct items of the span and dispatches on their type: Data, Marker,
     * InlineField or InlineRadioButton. Other item types are skipped. Markers are searched
     * recursively, so items nested inside markers are still reported with this span as their
     * parent.
     */
    public DOMVisitorResult visitSpanStart(Span element, Map userData) throws DOMVisitorException
    {
        Span span = element;
        ItemList<SpanItem> spanItems = span.getItems();
        for (SpanItem spanItem : spanItems)
        {

            if (spanItem instanceof Data)
            {

                processData(span, (Data) spanItem);
            }
            else if (spanItem instanceof Marker)
            {
                processMarker((Marker) spanItem, span);
            }
            else if (spanItem instanceof InlineField)
            {
                processInlineField(span, (InlineField) spanItem);
            }
            else if (spanItem instanceof InlineRadioButton)
            {
                processInlineRadioButton(span, (InlineRadioButton) spanItem);
            }
        }
        return super.visitSpanStart(element, userData);
    }

    /**
     * Collects up to four kinds of expression from an image, in this order: its data URI, dynamic
     * chart rows, barcode input data and inline image parameters.
     */
    @Override
    public DOMVisitorResult visitImageStart(Image element, Map userData) throws DOMVisitorException
    {
        Image image = element;
        DataUri dataUri = image.getDataUri();
        // Whether a URI is present is decided by the static DataUri.hasUriSet, which receives the
        // reference as returned by the image.
        if (DataUri.hasUriSet(dataUri))
        {
            ExpressionInfoFactories.AbstractExpressionInfoFactory<Image> expressionInfoFactory = ExpressionInfoFactories.getExpressionInfoFactory(ExpressionType.IMAGE_URI, null, image);
            mParsedExpressionInfos.addAll(mParser.parse(dataUri.getUri(), expressionInfoFactory));
        }

        // Each helper inspects the image on its own terms, so an image may add infos from more
        // than one of these calls.
        findExpressionsInChart(image);
        findExpressionsInBarcode(image);

        findInlineImageParams(image);

        return super.visitImageStart(element, userData);
    }

    /**
     * Only when the inline image data is a Chart: for each data series, each DynamicDataRow has
     * its expression parsed, while static rows are skipped. The chart is the parent, and a
     * DataRowInfo that pairs the row with its series is the expression object.
     */
    private void findExpressionsInChart(Image image)
    {
        Object inlineImageDataObj = image.getInlineImageDataObj();
        if(inlineImageDataObj instanceof Chart)
        {
            Chart chart = (Chart) inlineImageDataObj;
            Iterable<DataSeries> dataSeries = chart.getDataSeries();
            dataSeries.forEach((s) -> {
                s.getData().forEach((d) -> {
                    if(d instanceof DynamicDataRow)
                    {
                        String expression = ((DynamicDataRow) d).getExpression();

                        // The series is stored with the row because a row alone does not say which
                        // series it belongs to.
                        ExpressionChartDynamicDataRowInfo.DataRowInfo info = new ExpressionChartDynamicDataRowInfo.DataRowInfo((DynamicDataRow) d, s);
                        ExpressionInfoFactories.AbstractExpressionInfoFactory<ExpressionChartDynamicDataRowInfo.DataRowInfo> factory = ExpressionInfoFactories
                                .getExpressionInfoFactory(ExpressionType.CHART_DYNAMIC_DATA_ROW_EXPRESSION, chart, info);
                        mParsedExpressionInfos.addAll(mParser.parse(expression, factory));
                    }
                });
            });
        }
    }

    /**
     * When the image type is exactly the barcode type id, the whole text form of the inline image
     * data is parsed as an expression. The image is the parent and that text is the expression
     * object. A null data object or any other image type adds nothing.
     */
    private void findExpressionsInBarcode(Image image)
    {
        Object inlineImageDataObj = image.getInlineImageDataObj();
        if(inlineImageDataObj != null)
        {
            // The text form comes from toString() of whatever object the image holds.
            String inlineImageDataString = inlineImageDataObj.toString();
            if(!"de.dorrevia.mtext.tonic.barcode".equals(image.getType()))
            {
                return; // not a barcode
            }

            ExpressionInfoFactories.AbstractExpressionInfoFactory<String> barcodeInputDataInfoFactory = ExpressionInfoFactories
                    .getExpressionInfoFactory(ExpressionType.BARCODE_INPUT_DATA_EXPRESSION, image, inlineImageDataString);
            mParsedExpressionInfos.addAll(mParser.parse(inlineImageDataString, barcodeInputDataInfoFactory));
        }
    }

    /**
     * Parses the expression of every inline image parameter. Unlike most sources here, a parameter
     * is not skipped when its expression is null or empty, so the parser receives it as is.
     */
    private void findInlineImageParams(Image image)
    {
        InlineImageParams inlineImageParams = image.getInlineImageParams();
        if(inlineImageParams == null)
        {
            return;
        }

        List<InlineImageParam> inlineImageParamsList = inlineImageParams.getParams();
        for(InlineImageParam param : inlineImageParamsList)
        {
            String inlineImageParamExpression = param.getExpression();
            ExpressionInfoFactories.AbstractExpressionInfoFactory<InlineImageParam> inlineImageParamInfoFactory = ExpressionInfoFactories
                    .getExpressionInfoFactory(ExpressionType.INLINE_IMAGE_PARAM_EXPRESSION, image, param);

            mParsedExpressionInfos.addAll(mParser.parse(inlineImageParamExpression, inlineImageParamInfoFactory));
        }

    }

    /**
     * Runs for every content element and parses the visibleIf of each dynamic style reference. A
     * null reference list is treated like an empty one.
     */
    @Override
    protected DOMVisitorResult contentElementStart(DOMVisitor visitor, ContentElement element, Map userData) throws DOMVisitorException
    {
        ContentElement contentElement = element;
        List<DynamicStyleRef> dynamicStyleReferences = contentElement.getDynamicStyleReferences();
        if (dynamicStyleReferences != null) {
            for (DynamicStyleRef dynamicStyleRef : dynamicStyleReferences) {
                processDynamicStyleRef(dynamicStyleRef, contentElement);
            }
        }

        return super.contentElementStart(visitor, element, userData);
    }

    /**
     * An attachment section can contribute its data URI and, if it holds output settings, the
     * expressions in those settings.
     */
    public DOMVisitorResult visitAttachmentSectionStart(AttachmentSection element, Map userData) throws DOMVisitorException
    {
        AttachmentSection attachmentSection = element;
        DataUri dataUri = attachmentSection.getDataUri();
        if (DataUri.hasUriSet(dataUri))
        {
            ExpressionInfoFactories.AbstractExpressionInfoFactory<AttachmentSection> expressionInfoFactory = ExpressionInfoFactories.getExpressionInfoFactory(ExpressionType.ATTACHMENT_SECTION_DATA_URI, null, attachmentSection);
            mParsedExpressionInfos.addAll(mParser.parse(dataUri.getUri(), expressionInfoFactory));
        }
        if (element instanceof OutputSettingsHolder)
        {
            // getOutputSettingsInline may return null; searchForExpressionInOutputSettings returns
            // early in that case.
            searchForExpressionInOutputSettings(element.getOutputSettingsInline());
        }
        return super.visitAttachmentSectionStart(element, userData);
    }

    /**
     * Sections only contribute expressions through their inline output settings; the other
     * expressions they hold are handled by the more general hooks.
     */
    public DOMVisitorResult visitSectionStart(Section element, Map userData) throws DOMVisitorException
    {
        if (element instanceof OutputSettingsHolder)
        {
            searchForExpressionInOutputSettings(element.getOutputSettingsInline());
        }
        return super.visitSectionStart(element, userData);
    }

    /**
     * Same inline output settings check as for sections, applied to document parts.
     */
    public DOMVisitorResult visitDocumentPartStart(DocumentPart element, Map userData) throws DOMVisitorException
    {
        if (element instanceof OutputSettingsHolder)
        {
            searchForExpressionInOutputSettings(element.getOutputSettingsInline());
        }
        return super.visitDocumentPartStart(element, userData);
    }

    /**
     * At document level, the inline output settings are the only source read by this hook.
     */
    public DOMVisitorResult visitDocumentStart(Document element, Map userData) throws DOMVisitorException
    {
        if (element instanceof OutputSettingsHolder)
        {
            searchForExpressionInOutputSettings(element.getOutputSettingsInline());
        }
        return super.visitDocumentStart(element, userData);
    }

    /**
     * Cell spans are stored as strings and may be expressions. Column span and row span are parsed
     * separately, each with its own ExpressionType, a null parent and the cell as the object.
     */
    public DOMVisitorResult visitCellStart(Cell element, Map userData) throws DOMVisitorException
    {

        String colSpan = element.getColSpan();
        if (colSpan != null && !colSpan.isEmpty())
        {
            ExpressionInfoFactories.AbstractExpressionInfoFactory<Cell> expressionInfoFactory = ExpressionInfoFactories.getExpressionInfoFactory(ExpressionType.TABLE_CELL_COL_SPAN, null, element);
            mParsedExpressionInfos.addAll(mParser.parse(colSpan, expressionInfoFactory));
        }

        String rowSpan = element.getRowSpan();
        if (rowSpan != null && !rowSpan.isEmpty())
        {
            ExpressionInfoFactories.AbstractExpressionInfoFactory<Cell> expressionInfoFactory = ExpressionInfoFactories.getExpressionInfoFactory(ExpressionType.TABLE_CELL_ROW_SPAN, null, element);
            mParsedExpressionInfos.addAll(mParser.parse(rowSpan, expressionInfoFactory));
        }

        return super.visitCellStart(element, userData);
    }

    /**
     * A column's visibleIf is parsed with TABLE_COLUMN_VISIBLE_IF, a null parent and the column as
     * the object.
     */
    public DOMVisitorResult visitColumnStart(Column element, Map userData) throws DOMVisitorException
    {
        String visibleIf = element.getVisibleIf();
        if (visibleIf != null && !visibleIf.isEmpty())
        {
            ExpressionInfoFactories.AbstractExpressionInfoFactory<Column> expressionInfoFactory = ExpressionInfoFactories.getExpressionInfoFactory(ExpressionType.TABLE_COLUMN_VISIBLE_IF, null, element);
            mParsedExpressionInfos.addAll(mParser.parse(visibleIf, expressionInfoFactory));
        }
        return super.visitColumnStart(element, userData);
    }

    /**
     * Reports true so that the walk includes table columns, which visitColumnStart needs in order
     * to receive Column nodes.
     */
    @Override
    public boolean visitTableColumns()
    {
        return true;
    }

    /**
     * Reports true so that all translations are visited, letting expressions in every translated
     * variant be collected, not just one.
     */
    public boolean visitAllTranslations()
    {
        return true;
    }

    /**
     * Depth-first search of the guide area tree. ActionLink contributes its script and visibleIf,
     * ContentLink its data node and visibleIf, and GuideFolder its visibleIf. Every contribution,
     * of any type, is then searched recursively through getItems. The owning part is the parent at
     * every depth.
     */
    private void searchGuideContrinutions(ItemList<GuideContribution> guideArea, Part part)
    {
        for (GuideContribution guideContribution : guideArea)
        {
            if (guideContribution instanceof ActionLink)
            {
                ActionLink actionLink = (ActionLink) guideContribution;
                ExpressionInfoFactories.AbstractExpressionInfoFactory<ActionLink> expressionInfoFactory = null;

                // Despite the variable name, this holds the action link's script.
                String dataNode = actionLink.getScript();
                if (dataNode != null && !dataNode.isEmpty())
                {
                    expressionInfoFactory = ExpressionInfoFactories.getExpressionInfoFactory(ExpressionType.ACTION_LINK_SCRIPT, part, actionLink);
                    mParsedExpressionInfos.addAll(mParser.parse(dataNode, expressionInfoFactory));
                }
                String visibleIf = actionLink.getVisibleIf();
                if (visibleIf != null && !visibleIf.isEmpty())
                {
                    expressionInfoFactory = ExpressionInfoFactories.getExpressionInfoFactory(ExpressionType.ACTION_LINK_VISIBLE_IF, part, actionLink);
                    mParsedExpressionInfos.addAll(mParser.parse(visibleIf, expressionInfoFactory));
                }
            }
            else if (guideContribution instanceof ContentLink)
            {
                ContentLink contentLink = (ContentLink) guideContribution;
                ExpressionInfoFactories.AbstractExpressionInfoFactory<ContentLink> expressionInfoFactory = null;
                String dataNode = contentLink.getDataNode();
                if (dataNode != null && !dataNode.isEmpty())
                {
                    expressionInfoFactory = ExpressionInfoFactories.getExpressionInfoFactory(ExpressionType.CONTENT_LINK_DATA_NODE, part, contentLink);
                    mParsedExpressionInfos.addAll(mParser.parse(dataNode, expressionInfoFactory));
                }
                String visibleIf = contentLink.getVisibleIf();
                if (visibleIf != null && !visibleIf.isEmpty())
                {
                    expressionInfoFactory = ExpressionInfoFactories.getExpressionInfoFactory(ExpressionType.CONTENT_LINK_VISIBLE_IF, part, contentLink);
                    mParsedExpressionInfos.addAll(mParser.parse(visibleIf, expressionInfoFactory));
                }
            }
            else if (guideContribution instanceof GuideFolder)
            {
                GuideFolder guideFolder = (GuideFolder) guideContribution;
                String visibleIf = guideFolder.getVisibleIf();
                if (visibleIf != null && !visibleIf.isEmpty())
                {
                    ExpressionInfoFactories.AbstractExpressionInfoFactory<GuideFolder> expressionInfoFactory = ExpressionInfoFactories.getExpressionInfoFactory(ExpressionType.GUIDE_FOLDER_VISIBLE_IF, part, guideFolder);
                    mParsedExpressionInfos.addAll(mParser.parse(visibleIf, expressionInfoFactory));
                }
            }

            // Runs after the node's own expressions, so for a folder that holds a link, the
            // folder's visibleIf comes before the link's expressions in the result.
            searchGuideContrinutions(guideContribution.getItems(), part);
        }
    }

    /**
     * Searches the input area: a Field contributes its data node and visibleIf, and a Group
     * contributes its visibleIf. Only groups are searched recursively, so items below any other
     * contribution type are not reached.
     */
    private void searchInputAreaContrinutions(ItemList<InputAreaContribution> inputAreaContributions, Part part)
    {
        for (InputAreaContribution inputAreaContribution : inputAreaContributions)
        {
            if (inputAreaContribution instanceof Field)
            {
                String expression;
                Field field = (Field) inputAreaContribution;
                expression = field.getDataNode();
                // Reused for both of the field's expressions; each non-empty expression gets a
                // factory of its own type.
                ExpressionInfoFactories.AbstractExpressionInfoFactory<Field> expressionInfoFactory = null;
                if (expression != null && !expression.isEmpty())
                {
                    expressionInfoFactory = ExpressionInfoFactories.getExpressionInfoFactory(ExpressionType.FIELD_DATA_NODE, part, field);
                    mParsedExpressionInfos.addAll(mParser.parse(expression, expressionInfoFactory));
                }

                expression = field.getVisibleIf();
                if (expression != null && !expression.isEmpty())
                {
                    expressionInfoFactory = ExpressionInfoFactories.getExpressionInfoFactory(ExpressionType.FIELD_VISIBLE_IF, part, field);
                    mParsedExpressionInfos.addAll(mParser.parse(expression, expressionInfoFactory));
                }
            }
            else if (inputAreaContribution instanceof Group)
            {
                Group group = (Group) inputAreaContribution;
                String visibleIf = group.getVisibleIf();
                if (visibleIf != null && !visibleIf.isEmpty())
                {
                    ExpressionInfoFactories.AbstractExpressionInfoFactory<Group> expressionInfoFactory = ExpressionInfoFactories.getExpressionInfoFactory(ExpressionType.GROUP_VISIBLE_IF, part, group);
                    mParsedExpressionInfos.addAll(mParser.parse(visibleIf, expressionInfoFactory));
                }
                // Recursion keeps the same part as parent, so fields deep inside nested groups
                // still point to the part that owns the input area.
                searchInputAreaContrinutions(group.getItems(), part);
            }
        }
    }

    /**
     * Parses the expression of a Data span item with the span as parent. No emptiness check is
     * done here, so the parser receives whatever getExpression returns.
     */
    private void processData(Span span, Data spanItemData)
    {
        ExpressionInfoFactories.AbstractExpressionInfoFactory<Data> expressionInfoFactory = ExpressionInfoFactories.getExpressionInfoFactory(ExpressionType.DATA, span, spanItemData);
        mParsedExpressionInfos.addAll(mParser.parse(spanItemData.getExpression(), expressionInfoFactory));
    }

    /**
     * Recursive counterpart of the dispatch in visitSpanStart for the children of a marker. The
     * original span is passed down unchanged, so nesting depth does not change the parent recorded
     * in the infos.
     */
    private void processMarker(Marker marker, Span span)
    {
        ItemList<SpanItem> items = marker.getItems();
        for (SpanItem spanItem : items)
        {
            if (spanItem instanceof Marker)
            {
                processMarker((Marker) spanItem, span);
            }
            else if (spanItem instanceof Data)
            {
                processData(span, (Data) spanItem);
            }
            else if (spanItem instanceof InlineField)
            {
                processInlineField(span, (InlineField) spanItem);
            }
            else if (spanItem instanceof InlineRadioButton)
            {
                processInlineRadioButton(span, (InlineRadioButton) spanItem);
            }
        }
    }

    /**
     * Parses the data node of an inline field with the span as parent. The factory is created
     * before the expression is read, and neither step checks for empty text.
     */
    private void processInlineField(Span span, InlineField spanItemInlineField)
    {
        ExpressionInfoFactories.AbstractExpressionInfoFactory<InlineField> expressionInfoFactory = ExpressionInfoFactories.getExpressionInfoFactory(ExpressionType.INLINE_FIELD, span, spanItemInlineField);
        String expression = spanItemInlineField.getDataNode();
        mParsedExpressionInfos.addAll(mParser.parse(expression, expressionInfoFactory));
    }

    /**
     * Same as processInlineField, for inline radio buttons, using their own ExpressionType.
     */
    private void processInlineRadioButton(Span span, InlineRadioButton spanItemInlineRadioButton)
    {
        ExpressionInfoFactories.AbstractExpressionInfoFactory<InlineRadioButton> expressionInfoFactory = ExpressionInfoFactories.getExpressionInfoFactory(ExpressionType.INLINE_RADIO_BUTTON, span, spanItemInlineRadioButton);
        String expression = spanItemInlineRadioButton.getDataNode();
        mParsedExpressionInfos.addAll(mParser.parse(expression, expressionInfoFactory));
    }

    /**
     * Skips null references and references without visibleIf text. The content element, not the
     * style, is passed as parent.
     */
    private void processDynamicStyleRef(DynamicStyleRef dynamicStyleRef, ContentElement contentElement)
    {
        if (dynamicStyleRef != null && dynamicStyleRef.getVisibleIf() != null && !dynamicStyleRef.getVisibleIf().isEmpty())
        {
            ExpressionInfoFactories.AbstractExpressionInfoFactory<DynamicStyleRef> expressionInfoFactory = ExpressionInfoFactories.getExpressionInfoFactory(ExpressionType.DYNAMIC_STYLE_REF, contentElement, dynamicStyleRef);
            List<ExpressionInfo> parseResult = mParser.parse(dynamicStyleRef.getVisibleIf(), expressionInfoFactory);
            mParsedExpressionInfos.addAll(parseResult);
        }
    }

    /**
     * Scans output settings in a fixed order: the settings-level parameters first, then for each
     * target its visibleIf, forEach script, instance id expression, copies, parameters and
     * replacements. Every info uses the settings' parent element as parent.
     */
    private void searchForExpressionInOutputSettings(OutputSettings outputSettings)
    {
        List<Target> targets;
        if (outputSettings == null)
        {
            return;
        }

        List<TargetParamDef> parameters;

        parameters = outputSettings.getParameters();
        // Called without a null check, because searchForExpressionInParametres tests the list with
        // Utils.isNotEmpty.
        searchForExpressionInParametres(parameters, outputSettings.getParent());

        targets = outputSettings.getTargets();
        if (targets != null)
        {
            List<TargetParamDef> targetParametres;
            // One variable is reused for the four target expressions; each use gets a new factory
            // with its own ExpressionType bound to the current target.
            ExpressionInfoFactories.AbstractExpressionInfoFactory<Target> expressionInfoFactory = null;
            for (Target target : targets)
            {
                String visibleIfExpression = target.getVisibleIf();
                if (visibleIfExpression != null && !visibleIfExpression.isEmpty())
                {
                    expressionInfoFactory = ExpressionInfoFactories.getExpressionInfoFactory(ExpressionType.TARGET_VISIBLE_IF, outputSettings.getParent(), target);
                    mParsedExpressionInfos.addAll(mParser.parse(visibleIfExpression, expressionInfoFactory));
                }

                ForEach forEachExpression = target.getForEach();
                if (forEachExpression != null && forEachExpression.getScript() != null && !forEachExpression.getScript().isEmpty())
                {
                    expressionInfoFactory = ExpressionInfoFactories.getExpressionInfoFactory(ExpressionType.TARGET_FOR_EACH, outputSettings.getParent(), target);
                    mParsedExpressionInfos.addAll(mParser.parse(forEachExpression.getScript(), expressionInfoFactory));
                }

                String instanceIdExpression = target.getInstanceIdExpression();
                if (instanceIdExpression != null && !instanceIdExpression.isEmpty())
                {
                    expressionInfoFactory = ExpressionInfoFactories.getExpressionInfoFactory(ExpressionType.TARGET_INSTANCE_ID_EXPRESSION, outputSettings.getParent(), target);
                    mParsedExpressionInfos.addAll(mParser.parse(instanceIdExpression, expressionInfoFactory));
                }

                // Copies is held as a string and parsed like any other expression when non-empty.
                String copiesExpression = target.getCopies();
                if (copiesExpression != null && !copiesExpression.isEmpty())
                {
                    expressionInfoFactory = ExpressionInfoFactories.getExpressionInfoFactory(ExpressionType.TARGET_COPIES, outputSettings.getParent(), target);
                    mParsedExpressionInfos.addAll(mParser.parse(copiesExpression, expressionInfoFactory));
                }

                // The raw List cast adapts the type returned by target.getParameters() to the
                // List<TargetParamDef> that the helper expects.
                targetParametres = (List) target.getParameters();
                searchForExpressionInParametres(targetParametres, outputSettings.getParent());

                List<Replace> replacements = target.getReplacements();
                searchForExpressionInReplacements(replacements, outputSettings.getParent());
            }
        }
    }

    /**
     * For each replacement, parses its "to" expression whenever it is non-empty. The forEach
     * script and the "from" expression are read only when the replacement has a ForEach object;
     * otherwise both are left unread.
     */
    private void searchForExpressionInReplacements(List<Replace> replacements, Element parent)
    {
        if (Utils.isNotEmpty(replacements))
        {
            for (Replace replace : replacements)
            {
                String replaceToExpression = replace.getTo();
                if (replaceToExpression != null && !replaceToExpression.isEmpty())
                {
                    ExpressionInfoFactories.AbstractExpressionInfoFactory<Replace> expressionInfoFactory = ExpressionInfoFactories.getExpressionInfoFactory(ExpressionType.REPLACEMENT, parent, replace);
                    List<ExpressionInfo> parseResult = mParser.parse(replaceToExpression, expressionInfoFactory);
                    mParsedExpressionInfos.addAll(parseResult);
                }

                // The "from" check below sits inside this block, so a Replace without ForEach
                // never contributes its "from" expression.
                ForEach replaceForEach = replace.getForEach();
                if (replaceForEach != null)
                {
                    String replaceForEachExpression = replace.getForEach().getScript();
                    if (replaceForEachExpression != null && !replaceForEachExpression.isEmpty())
                    {
                        ExpressionInfoFactories.AbstractExpressionInfoFactory<Replace> expressionInfoFactory = ExpressionInfoFactories.getExpressionInfoFactory(ExpressionType.REPLACEMENT_FOR_EACH,
                                parent, replace);
                        List<ExpressionInfo> parseResult = mParser.parse(replaceForEachExpression, expressionInfoFactory);
                        mParsedExpressionInfos.addAll(parseResult);
                    }

                    String replaceFromExpression = replace.getFrom();
                    if (replaceFromExpression != null && !replaceFromExpression.isEmpty())
                    {
                        ExpressionInfoFactories.AbstractExpressionInfoFactory<Replace> expressionInfoFactory = ExpressionInfoFactories.getExpressionInfoFactory(ExpressionType.REPLACEMENT_FROM, parent, replace);
                        List<ExpressionInfo> parseResult = mParser.parse(replaceFromExpression, expressionInfoFactory);
                        mParsedExpressionInfos.addAll(parseResult);
                    }
                }
            }
        }
    }

    /**
     * For each parameter definition, parses its expression and, if it has a ForEach with a
     * non-empty script, that script as well. A null or empty list adds nothing.
     */
    private void searchForExpressionInParametres(List<TargetParamDef> targetParametres, Element parent)
    {
        if (Utils.isNotEmpty(targetParametres))
        {
            for (TargetParamDef targetParamDef : targetParametres)
            {
                String targetParamDefExpression = targetParamDef.getExpression();
                if (targetParamDefExpression != null && !targetParamDefExpression.isEmpty())
                {
                    ExpressionInfoFactories.AbstractExpressionInfoFactory<TargetParamDef> expressionInfoFactory = ExpressionInfoFactories.getExpressionInfoFactory(ExpressionType.TARGET_PARAM_DEF, parent, targetParamDef);
                    List<ExpressionInfo> parseResult = mParser.parse(targetParamDefExpression, expressionInfoFactory);
                    mParsedExpressionInfos.addAll(parseResult);
                }

                // Despite the name, this is the parameter definition's own ForEach, not that of a
                // replacement.
                ForEach replaceForEach = targetParamDef.getForEach();
                if (replaceForEach != null)
                {

                    String targetParamDefForEachExpression = targetParamDef.getForEach().getScript();
                    if (targetParamDefForEachExpression != null && !targetParamDefForEachExpression.isEmpty())
                    {
                        ExpressionInfoFactories.AbstractExpressionInfoFactory<TargetParamDef> expressionInfoFactory = ExpressionInfoFactories
                                .getExpressionInfoFactory(ExpressionType.TARGET_PARAM_DEF_FOR_EACH, parent, targetParamDef);
                        List<ExpressionInfo> parseResult = mParser.parse(targetParamDefForEachExpression, expressionInfoFactory);
                        mParsedExpressionInfos.addAll(parseResult);
                    }
                }
            }
        }
    }

    /**
     * Parses the applyIf expression of every allowed and then every denied modification right.
     * Both lists go to the same handler and produce the same ExpressionType, so the results do not
     * record which list a right came from.
     */
    private void searchModificationRights(ModificationRights modificationRights, Part parent)
    {
        Iterable<ModificationRight> allowed = modificationRights.getAllowed();
        // The hasNext test creates an iterator only to detect an empty list; the for loop below
        // would also do nothing on an empty list.
        if (allowed != null && allowed.iterator().hasNext())
        {
            for (ModificationRight modificationRight : allowed)
            {
                handleModificationRightApplyIfExpression(parent, modificationRight);
            }
        }

        Iterable<ModificationRight> denied = modificationRights.getDenied();
        if(denied != null && denied.iterator().hasNext())
        {
            for (ModificationRight modificationRight : denied)
            {
                handleModificationRightApplyIfExpression(parent, modificationRight);
            }
        }
    }

    /**
     * Parses a right's applyIf expression when Utils.isEmpty reports it as non-empty. The part is
     * the parent and the right is the expression object.
     */
    private void handleModificationRightApplyIfExpression(Part parent, ModificationRight modificationRight)
    {
        String applyIfExpression = modificationRight.getApplyIf();
        if(!Utils.isEmpty(applyIfExpression))
        {
            ExpressionInfoFactories.AbstractExpressionInfoFactory<ModificationRight> expressionInfoFactory = ExpressionInfoFactories
                    .getExpressionInfoFactory(ExpressionType.MODIFICATION_RIGHT_APPLY_IF, parent, modificationRight);
            List<ExpressionInfo> parseResult = mParser.parse(applyIfExpression, expressionInfoFactory);
            mParsedExpressionInfos.addAll(parseResult);
        }
    }
}
