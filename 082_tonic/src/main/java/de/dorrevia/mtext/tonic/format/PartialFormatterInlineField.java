/*
 * Lays out one inline form field (an input field, signature, radio button or push button) inside a
 * text line. Size checks run first, then the field view is created, then its properties are set,
 * and optional comb or underline strokes can be drawn. The constructor registers the element for
 * reformatting, and fullFormatting runs the property, validation and view-building steps in that
 * order. finishFormatting raises the parent line's height, and finishFormatter hands the content
 * size to the parent and leaves the formatter stack. mDimensions, mFieldView and
 * mAboveLabelContentSizeIncrement are shared across these steps, so the view must exist before
 * comb lines are drawn, and label heights must be added before finishing.
 */
package de.dorrevia.mtext.tonic.format;

import de.dorrevia.mtext.tonic.data.AbstractDataNodeDef;
import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.data.DataNodeRef;
import de.dorrevia.mtext.tonic.data.DataType;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.data.format.AbstractValueFormat;
import de.dorrevia.mtext.tonic.data.format.DateValueFormat;
import de.dorrevia.mtext.tonic.data.validation.DataNodeValidation;
import de.dorrevia.mtext.tonic.data.validation.ValidationValue;
import de.dorrevia.mtext.tonic.dom.AbstractContainer;
import de.dorrevia.mtext.tonic.dom.AbstractInlineField;
import de.dorrevia.mtext.tonic.dom.InlineField;
import de.dorrevia.mtext.tonic.dom.InlineLabelContainer;
import de.dorrevia.mtext.tonic.dom.InlinePushButton;
import de.dorrevia.mtext.tonic.dom.InlineRadioButton;
import de.dorrevia.mtext.tonic.dom.InlineSignature;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.ElementException;
import de.dorrevia.mtext.tonic.dom.element.FieldValidationException;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.dom.style.propgroup.HyphenationSpellcheckingProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PDFEventsProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PDFFieldProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PDFPushButtonProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PDFTextFieldProperties;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.CombType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.InlineFieldType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Tab;
import de.dorrevia.mtext.tonic.dom.style.proptypes.TabType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Tabs;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnderlineStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.format.action.DelayedAction;
import de.dorrevia.mtext.tonic.format.action.SimpleDelayedAction;
import de.dorrevia.mtext.tonic.format.action.alternative.ElementAlternativeBreakInfo;
import de.dorrevia.mtext.tonic.format.border.BoundaryCommandsProvider;
import de.dorrevia.mtext.tonic.format.border.LineSegment;
import de.dorrevia.mtext.tonic.format.configuration.LineFormatterContext;
import de.dorrevia.mtext.tonic.format.dimension.DimensionsContainer;
import de.dorrevia.mtext.tonic.format.dimension.ImageDimensionHandler;
import de.dorrevia.mtext.tonic.format.dimension.ImageDimensionUtils;
import de.dorrevia.mtext.tonic.format.exception.FormatterException;
import de.dorrevia.mtext.tonic.format.helper.BreakContainerOptions;
import de.dorrevia.mtext.tonic.format.helper.FormatterUtils;
import de.dorrevia.mtext.tonic.format.helper.FormattingDetails;
import de.dorrevia.mtext.tonic.format.helper.InlineImageParentContentAware;
import de.dorrevia.mtext.tonic.format.line.helpers.FontMetricsContainer;
import de.dorrevia.mtext.tonic.format.line.loader.SpanOffsetContext;
import de.dorrevia.mtext.tonic.i18n.FormatterMessagesService;
import de.dorrevia.mtext.tonic.view.BoxView;
import de.dorrevia.mtext.tonic.view.ContainerView;
import de.dorrevia.mtext.tonic.view.ImageBoxView;
import de.dorrevia.mtext.tonic.view.InlineFieldView;
import de.dorrevia.mtext.tonic.view.VectorLineView;
import de.dorrevia.mtext.tonic.view.ViewPropertiesHandler;
import de.dorrevia.mtext.tonic.view.propgroup.InlineFieldProperties;
import de.dorrevia.mtext.tonic.view.propgroup.VectorProperties;
import de.dorrevia.mtext.tonic.view.proptypes.MultiSegments;
import de.dorrevia.mtext.tonic.view.proptypes.Orientation;
import de.dorrevia.mtext.tonic.view.proptypes.Point;
import de.dorrevia.mtext.util.wordwrap.WordWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * Formats a single AbstractInlineField into an ImageBoxView. Several methods cast the parent
 * formatter to PartialFormatterLine, so this formatter must run with a line formatter as its
 * parent.
 */
public class PartialFormatterInlineField extends AbstractContentFlowPartialFormatter<AbstractInlineField, ImageBoxView, AbstractPartialFormatter<?, ?>> {
    /**
     * Returned by getName to identify this formatter.
     */
    private static final String NAME = "PFInlineField";

    /**
     * The parent's dimensions. They give the allowed width and height for the fit checks, and the
     * position whose Y value is compared with the above-label increment in finishFormatting.
     */
    private final DimensionsContainer mAllowedDimensions;
    /**
     * Image box and image sizes. validate and elementTooBig may narrow or shrink them, and
     * applyProperties then copies the image position and size into the field view.
     */
    private final ImageDimensionHandler mDimensions;
    private final SpanOffsetContext mSpanContext;
    /**
     * Total height of labels placed above the field. It starts at 0, grows through
     * addAboveLabelContentSizeIncrement, and is subtracted as a vertical offset in
     * finishFormatting and createBorderBoxDimensions.
     */
    private int mAboveLabelContentSizeIncrement;
    /**
     * Stays null until applyProperties runs. The comb and underline drawing code uses it without a
     * null check, so setupCombFieldLines must only be called after applyProperties.
     */
    private InlineFieldView mFieldView;

    public PartialFormatterInlineField(final TonicFormatter pFormatter,
                                       final AbstractPartialFormatter pParentFormatter,
                                       final AbstractInlineField pElement,
                                       final ImageBoxView pView,
                                       final DimensionsContainer pParentDimension,
                                       final SpanOffsetContext pSpanContext,
                                       final ImageDimensionHandler pImageDimensions)
        throws FormatterException {
        super(pFormatter, pParentFormatter, pElement, pView, pParentDimension, null);
        mAllowedDimensions = pParentDimension;
        addElementReformat();
        mDimensions = pImageDimensions;
        mSpanContext = pSpanContext;
    }

    /**
     * validate must run before applyProperties, because the view takes its position and size from
     * mDimensions, which validate may narrow or shrink.
     */
    public void fullFormatting() throws DOMVisitorException {
        contentFlowPropertiesBefore();
        validate();
        applyProperties();
    }

    @Override
    void finishFormatting() {
        // Swaps the line's dimension handler before the base finishing step runs, so that step
        // already sees the line through InlineImageParentContentAware.
        PartialFormatterLine lineFormatter = (PartialFormatterLine) getParentFormatter();
        lineFormatter.updateDimensionHandler(new InlineImageParentContentAware(lineFormatter));

        super.finishFormatting();

        ImageBoxView imageBoxView = getView();
        // The view is confirmed to the view factory only when reformatting is enabled.
        if (getFormatter().isReformatEnabled()) {
            getViewFactory().fireViewConfirmed(getElement(), imageBoxView, getCurrentInstance());
        }

        final LineFormatterContext lineContext = lineFormatter.getLineContext();
        // The line must be at least as tall as the field's size plus the vertical margin, border
        // and padding of the enclosing span element.
        lineContext.updateLineHeightIfNeeded(
            getSize() + mSpanContext.getElementHandler().getMBPIn(Orientation.VERTICAL));

        // Only the part of the label height that does not fit above the field's Y position is
        // added to the line. Example: increment 5000 at Y 3000 raises the line's above-label
        // increment by 2000 and gives the field view the full 5000. At Y 6000 the difference is
        // not positive, so the box is moved up by 5000 instead.
        if (mAboveLabelContentSizeIncrement > 0) {
            final int aboveLabelContentSizeIncrement = mAboveLabelContentSizeIncrement
                - mAllowedDimensions.getPosition().getY();
            if (aboveLabelContentSizeIncrement > 0) {
                lineContext.updateInlineFieldAboveLabelIncrementIfNeeded(aboveLabelContentSizeIncrement);

                if (mFieldView != null) {
                    mFieldView.setAboveLabelContentSizeIncrement(mAboveLabelContentSizeIncrement);
                }
            } else {
                imageBoxView.setPosition(imageBoxView.getPosition().translate(0, - mAboveLabelContentSizeIncrement));
            }
        }
    }

    public void finishFormatter() {
        // Reports the content size increment together with break info for this element, so the
        // parent can break at it. Then the formatter removes itself from the stack.
        final ElementAlternativeBreakInfo breakInfo = new ElementAlternativeBreakInfo(getElement(), this);
        getParentFormatter().addContentSize(getContentSizeIncrement(), breakInfo);
        popPartialFormatter();
    }

    @Override
    public void validate() throws DOMVisitorException {
        // If the base validation fails, the view already created for this field is removed from
        // the view factory before the exception is rethrown.
        try {
            super.validate();
        } catch (DOMVisitorException e) {
            getViewFactory().remove(getView());
            throw e;
        }
        // The height is checked first, because elementTooBig may shrink the dimensions before the
        // box height becomes the content size.
        validateHeight();
        setContentSize(mDimensions.getImageBoxHeight(false, false));

        // When the box is wider than allowed, a field without an explicit width that is not a
        // checkbox or radio button is narrowed. Example: allowed width 100000 and margin 4000 give
        // a box width of 96000, and the image width is set to the new box width. Other fields keep
        // their width and are reported through elementTooBig.
        int allowedWidth = mAllowedDimensions.getAllowedWidth();
        if (mDimensions.getImageBoxWidth(true, true) > allowedWidth) {
            if (!mDimensions.isExplicitWidth() && !isSquareElement(mSpanContext, getElement(), mDimensions.getBreakDimension())) {
                // width too big
                mDimensions.setImageBoxWidth(allowedWidth - mDimension.getMargin(Orientation.HORIZONTAL));
                mDimensions.setImageWidth(mDimensions.getImageBoxWidth(false, false));
            } else {
                elementTooBig(false, mAllowedDimensions.getSize());
            }
        }
        setContentWidth(mDimensions.getImageBoxWidth(false, false));
    }

    /**
     * Reports the field as too big when its box height, queried with both flags true, exceeds the
     * allowed height. Any reduction happens only through elementTooBig.
     */
    public void validateHeight() {
        if (mDimensions.getImageBoxHeight(true, true) > mAllowedDimensions.getAllowedHeight()) {
            elementTooBig(false, mAllowedDimensions.getSize());
        }
    }

    /**
     * biggerThanRegion selects the message that names the current region. Both sizes are formatted
     * in centimetres and joined with " x ". The dimensions are shrunk before the exception reaches
     * the global handler, so the shrink is in place whatever the handler does.
     */
    private void elementTooBig(boolean biggerThanRegion, Point available) {
        String fieldId = getFieldId();
        String message;
        if (biggerThanRegion) {
            message = FormatterMessagesService.Instance.get().inlineFieldTooBig(
                fieldId,
                getFormatter().getFormattingDetails().getCurrentRegionName(),
                mDimensions.getImageBoxSize().format(UnitValue.Unit.CM, " x "),
                available.format(UnitValue.Unit.CM, " x ")
            );
        } else {
            message = FormatterMessagesService.Instance.get().inlineFieldTooBig2(
                fieldId,
                mDimensions.getImageBoxSize().format(UnitValue.Unit.CM, " x "),
                available.format(UnitValue.Unit.CM, " x ")
            );
        }
        mDimensions.shrinkToFit();
        ElementException.globalHandler(new ElementException(getElement(), message));
    }

    /**
     * Uses the field id, falls back to the element id, and ends with an empty string, so the error
     * message never receives null.
     */
    private String getFieldId() {
        String fieldId = getElement().getFieldId();
        if (fieldId == null) {
            fieldId = getElement().getId();
        }

        return fieldId == null ? "" : fieldId;
    }

    @Override
    protected void elementSpecificValidation() throws ElementException {
        super.elementSpecificValidation();
        regionDimensionsFitValidation();
    }

    /**
     * Takes the larger bottom extent of the box and image sizes. A null result skips the check,
     * and a size that does not fit the region size is reported as bigger than the region.
     */
    protected void regionDimensionsFitValidation() throws ElementException {
        Point elementSize = FormatterUtils.getMaxBottomPosition(mDimensions.getImageBoxSize(), mDimensions.getImageSize());
        if (elementSize != null) {
            final FormattingDetails formattingDetails = getFormatter().getFormattingDetails();
            final Point regionSize = formattingDetails.getRegionSize();
            if (!ImageDimensionUtils.isValidSize(regionSize, elementSize)) {
                elementTooBig(true, regionSize);
            }
        }
    }

    /**
     * Returns null when there is no node name or no part instance. A reference result is replaced
     * by its root target, but the reference itself is kept when that target is null.
     */
    private static DataNode resolveDataNode(String dataNode, AbstractPartInstance currentInstance, Element element) {
        if (dataNode == null) {
            return null;
        }

        if (currentInstance != null) {
            String scriptID = AbstractElement.generateScriptID(element);
            DataNode result = currentInstance.getDataContainer().
                resolveDataNodeReference(dataNode, element, scriptID);
            if (result instanceof DataNodeRef) {
                //noinspection ConstantConditions
                DataNode resolved = ((DataNodeRef)result).getRootResolvedReference();
                if (resolved != null) {
                    result = resolved;
                }
            }

            return result;
        }

        return null;
    }

    /**
     * Returns true for an InlineField whose computed type is CHECKBOX and for every
     * InlineRadioButton. validate uses this to keep such fields at their width rather than
     * narrowing them.
     */
    public static boolean isSquareElement(SpanOffsetContext spanContext, AbstractInlineField element, Point breakDimension) {
        if (element instanceof InlineField) {

            DataNode dataNode = ((InlineField)element).resolveDataNode(
                spanContext.getCurrentInstance());
            InlineFieldType fieldType = element.computeFieldType(dataNode);
            if (InlineFieldType.CHECKBOX.equals(fieldType)) {
                return true;
            }
        }

        if (element instanceof InlineRadioButton) {
            return true;
        }

        return false;
    }


    /**
     * Creates the field view from mDimensions. The field id is resolved against the span and the
     * part instance and is set only when it is non-null. After the type-specific branch, event
     * properties are added only outside editor mode, and the general PDF field properties are
     * always added.
     */
    private void applyProperties() throws DOMVisitorException {
        AbstractInlineField element = getElement();
        mFieldView = getViewFactory().appendInlineField(mSpanContext, getView(), element);
        mFieldView.setPosition(mDimensions.getImagePosition());
        mFieldView.setSize(mDimensions.getImageSize());

        String fieldId = FormatterUtils.resolveFieldId(element.getFieldId(), mSpanContext.getSpan(), mSpanContext.getCurrentInstance());
        if (fieldId != null) {
            mFieldView.setProperty(InlineFieldProperties.FIELD_ID, fieldId);
        }

        Style<?> style = element.getStyle();
        if (element instanceof InlineField) {
            setupInlineField(mFieldView, style, (InlineField)element);
        } else if (element instanceof InlineSignature) {
            // Localized signature reasons are written only when there is at least one. The
            // optional flag is written only when it is false.
            mFieldView.setProperty(InlineFieldProperties.FIELD_TYPE, InlineFieldType.SIGNATURE);

            final Iterable<Localizable> reasons = ((InlineSignature)element).getReasons();
            final ArrayList<String> reasonStrings = new ArrayList<>();

            for (Localizable reason : reasons) {
                reasonStrings.add(reason.getValue(mSpanContext.getLanguage()));
            }
            if (!reasonStrings.isEmpty()) {
                mFieldView.setProperty(
                    InlineFieldProperties.SIGNATURE_REASONS,
                    reasonStrings.toArray(new String[reasonStrings.size()]));
            }
            if (!((InlineSignature)element).isReasonOptional()) {
                mFieldView.setProperty(InlineFieldProperties.SIGNATURE_REASON_OPTIONAL, Boolean.FALSE);
            }
            setupTitle(mFieldView, element.getDescription(), null);
        } else if (element instanceof InlineRadioButton) {
            // A radio button gets its value, selection state, title and group from its data node,
            // if it has one.
            mFieldView.setProperty(InlineFieldProperties.FIELD_TYPE, InlineFieldType.RADIOBUTTON);
            InlineRadioButton radioButton = (InlineRadioButton)element;
            DataNode dataNode = resolveDataNode(radioButton.getDataNode(), mSpanContext.getCurrentInstance(), getElement());
            mFieldView.setProperty(InlineFieldProperties.DATA_NODE, dataNode);
            setupTitle(mFieldView, radioButton.getDescription(), null);
            Boolean selected = Boolean.FALSE;

            if (dataNode != null) {
                AbstractDataNodeDef definition = dataNode.getDefinition();
                // For a boolean node, value index 0 is the false button and every other index is a
                // true button. Index 1 takes its default title from the output format, falling
                // back to "true". Indexes above 1 keep the input area label as their title.
                if (DataType.BOOLEAN.equals(definition.getDataType())) {
                    boolean trueButton = false;
                    String defaultTitle = definition.getInputAreaLabel(mSpanContext.getLanguage());
                    if (radioButton.getValueIndex() == 0) {
                        // false radio button
                        selected = Boolean.FALSE.equals(dataNode.getValue());
                        defaultTitle = definition.getOutputFormat(mSpanContext.getLanguage()).format(Boolean.FALSE, mSpanContext.getLanguage());
                        if (defaultTitle.isEmpty()) {
                            defaultTitle = "false";
                        }
                    } else {
                        // true radio button
                        selected = Boolean.TRUE.equals(dataNode.getValue());
                        if (radioButton.getValueIndex() == 1) {
                            defaultTitle = definition.getOutputFormat(mSpanContext.getLanguage()).format(Boolean.TRUE, mSpanContext.getLanguage());
                            if (defaultTitle.isEmpty()) {
                                defaultTitle = "true";
                            }
                        }
                        trueButton = true;
                    }

                    // The default title applies only if setupTitle set no title from the
                    // description.
                    if (mFieldView.getProperty(InlineFieldProperties.TITLE) == null) {
                        mFieldView.setProperty(InlineFieldProperties.TITLE, defaultTitle);
                    }
                    mFieldView.setProperty(InlineFieldProperties.RADIO_BUTTON_VALUE, trueButton ? Boolean.TRUE : Boolean.FALSE);
                } else {
                    // For a non-boolean node, the validation value at the button's index becomes
                    // the button value. The button is selected when the node's current value
                    // equals that value, and the title comes from the value's description or else
                    // from the value's string form. An index outside the array leaves the value
                    // and title unset.
                    DataNodeValidation validation = definition.getValidation();
                    if (validation != null) {
                        ValidationValue[] values = DataNodeValidation.findValidationValues(dataNode, false, null);
                        if (values != null) {
                            int idx = radioButton.getValueIndex();
                            if (idx > -1 && idx < values.length) {
                                Object value = values[idx].getValue(mSpanContext.getLanguage());
                                mFieldView.setProperty(InlineFieldProperties.RADIO_BUTTON_VALUE, value);
                                Object current = dataNode.getValue();
                                if (current != null && current.equals(value)) {
                                    selected = Boolean.TRUE;
                                }
                                if (mFieldView.getProperty(InlineFieldProperties.TITLE) == null) {
                                    String title = null;
                                    Localizable description = values[idx].getDescription();
                                    if (description != null) {
                                        title = description.getValue(mSpanContext.getLanguage());
                                    }
                                    if (title == null) {
                                        if (value != null) {
                                            title = value.toString();
                                        }
                                    }
                                    if (title != null && !title.isEmpty()) {
                                        mFieldView.setProperty(InlineFieldProperties.TITLE, title);
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // Without a data node the button value is false and the button is never selected.
                mFieldView.setProperty(InlineFieldProperties.RADIO_BUTTON_VALUE, Boolean.FALSE);
            }
            // VALUE holds the selection state as the string "true" or "false", not the button
            // value.
            mFieldView.setProperty(InlineFieldProperties.VALUE, selected.toString());
            // Without an explicit group id, buttons sharing a data node are grouped by that node's
            // path. Buttons with no node all share "nogroup". The result is normalized in either
            // case.
            String groupId = FormatterUtils.resolveFieldId(radioButton.getGroupId(), mSpanContext.getSpan(), mSpanContext.getCurrentInstance());
            if (groupId == null) {
                groupId = dataNode == null ? "nogroup" : dataNode.getPath(false, true);
            }
            groupId = FormatterUtils.normalizeFieldId(groupId);
            mFieldView.setProperty(InlineFieldProperties.RADIO_GROUP_ID, groupId);
        } else if (element instanceof InlinePushButton) {
            // A push button's localized title is used as both value and title, and is empty when
            // no title exists.
            mFieldView.setProperty(InlineFieldProperties.FIELD_TYPE, InlineFieldType.PUSHBUTTON);
            Localizable title = ((InlinePushButton)element).getTitle();
            String localizedTitle = title == null ? "" : title.getValue(mSpanContext.getLanguage());
            mFieldView.setProperty(InlineFieldProperties.VALUE, localizedTitle);
            mFieldView.setProperty(InlineFieldProperties.TITLE, localizedTitle);
            for (Property p : PDFPushButtonProperties.ALL) {
                addProperty(mFieldView, style, p);
            }
        }

        if (!getFormatter().isEditorMode()) {
            for (Property p : PDFEventsProperties.ALL) {
                addProperty(mFieldView, style, p);
            }
        }

        for (Property p : PDFFieldProperties.ALL) {
            addProperty(mFieldView, style, p);
        }
    }

    @Override
    protected boolean bordersFormatting() {
        if (super.bordersFormatting()) {
            ViewPropertiesHandler.setParToxic(getView());
            return true;
        }

        return false;
    }

    @Override
    protected BoundaryCommandsProvider createBoundariesProvider() {
        PartialFormatterLine lineFormatter = (PartialFormatterLine) getParentFormatter();
        LineFormatterContext lineContext = lineFormatter.getLineContext();

        return new BoundaryCommandsProvider(lineContext.
                                                getBoundaryHandler().getBoundariesRegister(),
                                            false);
    }

    @Override
    protected DimensionsContainer createBorderBoxDimensions() {
        PartialFormatterLine lineFormatter = (PartialFormatterLine) getParentFormatter();

        DimensionsContainer result = BoundaryCommandsProvider.calculateBoundaryBoxDimensions(this, lineFormatter.getBoundariesAwareParent());

        result.setPosition(result.getPosition().translate(0, -mAboveLabelContentSizeIncrement));

        return result;
    }

    /**
     * The field type is computed from the resolved data node. A checkbox with a node shows the
     * node value as a string, and "false" when that value is null. Every other case uses the part
     * instance's formatted expression value.
     */
    private void setupInlineField(InlineFieldView fieldView, Style<?> style, InlineField fieldElement) throws DOMVisitorException {
        DataNode dataNode = fieldElement.resolveDataNode(mSpanContext.getCurrentInstance());
        InlineFieldType fieldType = fieldElement.computeFieldType(dataNode);
        fieldView.setProperty(InlineFieldProperties.FIELD_TYPE, fieldType);
        fieldView.setProperty(InlineFieldProperties.DATA_NODE, dataNode);
        setupTitle(fieldView, fieldElement.getDescription(), dataNode);
        Language language = mSpanContext.getLanguage();
        String text;
        if (InlineFieldType.CHECKBOX.equals(fieldType) && dataNode != null) {
            Object value = dataNode.getValue();
            text = value == null ? "false" : value.toString();
        } else {
            text = mSpanContext.getCurrentInstance().getExpressionFormattedValue(fieldElement.getDataNode(), language, fieldElement);
        }
        fieldView.setProperty(InlineFieldProperties.VALUE, text);
        fieldView.setProperty(HyphenationSpellcheckingProperties.LANGUAGE, language);

        ValidationValue[] values = null;
        // Each type adds its own extras. Combo boxes get suggestions, which are an empty array
        // when there is no validation. Date and time fields get a date pattern. Edit fields get
        // spellchecking and the multiline fit check. Date-time fields get separate date and time
        // patterns.
        switch (fieldType) {
            case COMBOBOX:
            case EDITABLE_COMBOBOX:
                if (dataNode != null) {
                    final DataNodeValidation validation = dataNode.getDefinition().getValidation();
                    if (validation != null) {
                        values = DataNodeValidation.findValidationValues(dataNode, true, null);
                    }
                }

                fieldView.setProperty(InlineFieldProperties.SUGGESTIONS, values == null ? new ValidationValue[0] : values);
                break;
            case DATEFIELD:
            case TIMEFIELD:
                if (dataNode != null) {
                    AbstractValueFormat format = chooseFieldFormat(dataNode, language);
                    if (format instanceof DateValueFormat) {
                        String dateFormatPattern = ((DateValueFormat)format).getDateFormat(language);
                        fieldView.setProperty(InlineFieldProperties.FORMAT_PATTERN, dateFormatPattern);
                    }
                }
                break;
            case EDITFIELD:
                fieldView.setProperty(HyphenationSpellcheckingProperties.SPELLCHECKING, fieldElement.isSpellchecking());
                validateMultilineEditField(style, fieldView.getWidth(), fieldView.getHeight(), text, dataNode);
                break;
            case DATETIMEFIELD:
                if (dataNode != null) {
                    AbstractValueFormat format = chooseFieldFormat(dataNode, language);
                    if (format instanceof DateValueFormat) {
                        // clone the format to ensure that the formatting type of the original instance is not changed
                        DateValueFormat dateFormat = (DateValueFormat)format.clone();
                        DateValueFormat timeFormat = (DateValueFormat)format.clone();
                        dateFormat.setType(DateValueFormat.DateValueType.DATE);
                        timeFormat.setType(DateValueFormat.DateValueType.TIME);
                        String dateFormatPattern = dateFormat.extractDatePattern(language);
                        fieldView.setProperty(InlineFieldProperties.FORMAT_PATTERN, dateFormatPattern);
                        String timeFormatPattern = timeFormat.extractTimePattern(language);
                        fieldView.setProperty(InlineFieldProperties.TIME_FORMAT, timeFormatPattern);
                    }
                }
                break;
            default:
                break;
        }

        // These text field properties are copied for every field type, but only where the style
        // has a non-null value.
        addProperty(fieldView, style, PDFTextFieldProperties.ALIGN);
        addProperty(fieldView, style, PDFTextFieldProperties.MAX_LENGTH);
        addProperty(fieldView, style, PDFTextFieldProperties.COMB);
        addProperty(fieldView, style, PDFTextFieldProperties.MULTILINE);
        addProperty(fieldView, style, PDFTextFieldProperties.PASSWORD);
        addProperty(fieldView, style, PDFTextFieldProperties.SUPPRESS_SCROLLBAR);
        addProperty(fieldView, style, PDFTextFieldProperties.PRODUCE_VALIDATION_IN_PDF);
    }

    /**
     * Prefers the definition's edit format and falls back to its output format for the language. A
     * null node gives null.
     */
    private AbstractValueFormat chooseFieldFormat(DataNode node, Language language) {
        AbstractValueFormat format = null;
        if (node != null) {
            AbstractDataNodeDef definition = node.getDefinition();
            format = definition.getEditFormat();
            if (format == null) {
                format = definition.getOutputFormat(language);
            }
        }
        return format;
    }

    /**
     * The check runs only when multiline and scrollbar suppression are both TRUE. A failure is
     * passed to the global handler as a FieldValidationException rather than thrown here.
     */
    private void validateMultilineEditField(Style<?> style, int viewWidth, int viewHeight, String text, DataNode dataNode) throws DOMVisitorException {
        Boolean multiline = style.getPropertyValue(PDFTextFieldProperties.MULTILINE);
        Boolean noScroll = style.getPropertyValue(PDFTextFieldProperties.SUPPRESS_SCROLLBAR);
        if (Boolean.TRUE.equals(multiline) && Boolean.TRUE.equals(noScroll)) {
            FontMetricsContainer fm = mSpanContext.getFontMetrics();

            final String errorMessage = validateMultilineEditFieldTextFits(viewWidth, viewHeight, text, fm);
            if (errorMessage != null) {
                ElementException.globalHandler(new FieldValidationException(getElement(), dataNode, errorMessage));
            }
        }
    }

    /**
     * Word-wraps the text to the view width, measuring each string as the sum of its character
     * widths. It returns a message when there are more wrapped lines than fit, and null when they
     * fit. A font size of 0 or less skips the check.
     */
    public static String validateMultilineEditFieldTextFits(int viewWidth, int viewHeight, String text, FontMetricsContainer fm) {
        final int fontSize = fm.getFontSize();
        if (fontSize > 0) {
            int maxLineCount = getMaxLineCount(viewHeight, fontSize);
            List<String> lines = WordWrapper.wordwrap(text, viewWidth, s -> {
                int res = 0;
                for (int i = 0; i < s.length(); i++) {
                    res += fm.getCharWidth(s.charAt(i));
                }
                return res;
            });
            if (lines.size() > maxLineCount) {
                return FormatterMessagesService.Instance.get().multilineFieldContentTooLong(
                        Integer.toString(lines.size()), Integer.toString(maxLineCount)
                );
            }
        }
        return null;
    }

    /**
     * Reserves 2000 of the view height and allows 1.2 times the font size per line, rounded down.
     * Example: height 30000 and font 10000 give 28000 / 12000 = 2.33, so 2 lines.
     */
    public static int getMaxLineCount(int viewHeight, int fontSize) {
        return (int) Math.floor((viewHeight - 2000) / (1.2 * fontSize));
    }

    /**
     * Draws only for InlineField elements and only when the formatter is set to draw comb fields.
     * COMB draws the full comb, UNDERLINE draws just the bottom stroke, and other types draw
     * nothing.
     */
    public void setupCombFieldLines() {
        AbstractInlineField element = getElement();
        Style<?> style = element.getStyle();
        if (element instanceof InlineField && getFormatter().isDrawCombFields()) {
            CombType combType = style.getProperty(PDFTextFieldProperties.COMB);
            switch (combType) {
                case COMB:
                    drawCombLines(style);
                    break;
                case UNDERLINE:
                    drawUnderline(style);
                    break;
                default:
                    // nothing to do
                    break;
            }
        }
    }

    /**
     * Draws nothing unless the comb line width is positive. Otherwise it draws a single bottom
     * segment.
     */
    private void drawUnderline(Style<?> style) {
        UnitValue combLineWidth = style.getPropertyValue(PDFTextFieldProperties.COMB_LINE_WIDTH);
        if (combLineWidth != null && combLineWidth.getMpt() > 0) {
            VectorLineView line = createLineView(style);
            ArrayList<LineSegment> seg = drawHorizontalLine(combLineWidth, line);
            line.setProperty(VectorProperties.SEGMENTS, new MultiSegments<>(seg.toArray(new LineSegment[seg.size()]), seg.size()));
        }
    }

    /**
     * Needs a positive maximum length and a positive line width. Middle heights default to the
     * field height, and the first, last and zone sizes default to the middle ones.
     */
    private void drawCombLines(Style<?> style) {
        Integer charCount = style.getPropertyValue(PDFTextFieldProperties.MAX_LENGTH);
        if (charCount != null && charCount > 0) {
            UnitValue combLineWidth = style.getPropertyValue(PDFTextFieldProperties.COMB_LINE_WIDTH);
            if (combLineWidth != null && combLineWidth.getMpt() > 0) {
                int middleWidth = combLineWidth.getMpt();
                int middleHeight = getLineDimensionProperty(style, PDFTextFieldProperties.COMB_LINE_HEIGHT, mFieldView.getHeight());

                int firstWidth = getLineDimensionProperty(style, PDFTextFieldProperties.COMB_FIRST_LINE_WIDTH, middleWidth);
                int firstHeight = getLineDimensionProperty(style, PDFTextFieldProperties.COMB_FIRST_LINE_HEIGHT, middleHeight);

                int lastWidth = getLineDimensionProperty(style, PDFTextFieldProperties.COMB_LAST_LINE_WIDTH, middleWidth);
                int lastHeight = getLineDimensionProperty(style, PDFTextFieldProperties.COMB_LAST_LINE_HEIGHT, middleHeight);

                int zoneWidth = getLineDimensionProperty(style, PDFTextFieldProperties.COMB_ZONE_LINE_WIDTH, middleWidth);
                int zoneHeight = getLineDimensionProperty(style, PDFTextFieldProperties.COMB_ZONE_LINE_HEIGHT, middleHeight);

                // horizontal comb line
                VectorLineView line = createLineView(style);
                ArrayList<LineSegment> seg = drawHorizontalLine(combLineWidth, line);

                // vertical comb lines
                int charWidth = (mFieldView.getWidth() - firstWidth / 2 - lastWidth / 2) / charCount;

                drawVerticalLines(seg, charCount + 1, charWidth, mFieldView.getHeight(), style.getProperty(PDFTextFieldProperties.COMB_ZONES), firstHeight, firstWidth, lastHeight, lastWidth, middleHeight, middleWidth, zoneHeight, zoneWidth);

                line.setProperty(VectorProperties.SEGMENTS, new MultiSegments<>(seg.toArray(new LineSegment[seg.size()]), seg.size()));
            }
        }
    }

    /**
     * The line view covers the whole field box, and segment coordinates are relative to it. The
     * stroke is raised by half its width to stay inside the box. Example: height 20000 and width
     * 400 give y 19800.
     */
    private ArrayList<LineSegment> drawHorizontalLine(UnitValue combLineWidth, VectorLineView line) {
        ArrayList<LineSegment> seg = new ArrayList<>();
        int lineWidth = combLineWidth.getMpt();
        int x = 0;
        int y = mFieldView.getHeight() - lineWidth / 2;

        line.setPosition(mFieldView.getLeft(), mFieldView.getPosition().getY());

        int width = mFieldView.getWidth();
        line.setSize(width, mFieldView.getHeight());

        seg.add(new LineSegment(x, y, width, y, lineWidth));
        return seg;
    }

    /**
     * The line view is inserted into the field's parent at the field's child index, and a colour
     * is set only when the style defines one.
     */
    private VectorLineView createLineView(Style<?> style) {
        BoxView parent = (BoxView) mFieldView.getParent();
        VectorLineView line = new VectorLineView(parent);
        Color color = style.getPropertyValue(PDFTextFieldProperties.COMB_LINE_COLOR);
        if (color != null) {
            line.setProperty(VectorProperties.LINE_COLOR, color);
        }

        parent.addChild(parent.getChildIndex(mFieldView), line);
        return line;
    }

    /**
     * Returns the style value in millipoints, or the default when the property is unset.
     */
    private int getLineDimensionProperty(Style<?> style, Property<UnitValue, ?> prop, int defaultValue) {
        UnitValue result = style.getProperty(prop);
        return result == null ? defaultValue : result.getMpt();
    }

    /**
     * Zones are line indexes that get zone sizing, matched in array order, so each zone must be
     * larger than the one before it. The first and last lines take their own sizes before zones
     * are checked, so a zone at either end is never consumed and the zones after it are never
     * reached. Heights are clipped to the comb height, and zero-sized lines are skipped. x starts
     * at half the first width and advances by charDist.
     */
    private void drawVerticalLines(List<LineSegment> seg, int lineCount, int charDist, int combHeight, Integer[] zones, int firstHeight, int firstWidth, int lastHeight, int lastWidth, int middleHeight, int middleWidth, int zoneHeight, int zoneWidth) {
        int nextZone = -1;
        int zonePos = 0;
        if (zones != null && zones.length > 0) {
            nextZone = zones[0];
        }

        int width;
        int height;
        int charPos = firstWidth / 2;
        for (int i = 0; i < lineCount; i++) {
            if (i == 0) {
                width = firstWidth;
                height = firstHeight;
            } else if (i == lineCount - 1) {
                width = lastWidth;
                height = lastHeight;
            } else if (i == nextZone) {
                // zone line
                width = zoneWidth;
                height = zoneHeight;
                zonePos++;
                if (zones != null && zones.length > zonePos) {
                    nextZone = zones[zonePos];
                }
            } else {
                width = middleWidth;
                height = middleHeight;
            }

            if (height > combHeight) {
                height = combHeight;
            }
            if (width > 0 && height > 0) {
                seg.add(new LineSegment(charPos, combHeight - height, charPos, combHeight - middleWidth, width));
            }
            charPos += charDist;
        }
    }

    /**
     * Copies only non-null style values, so unset properties leave the view's own values
     * unchanged.
     */
    private void addProperty(InlineFieldView fieldView, Style style, Property p) {
        Object value = style.getProperty(p);
        if (value != null) {
            fieldView.setProperty(p, value);
        }
    }

    /**
     * The localized description comes first, then the validation label of the data node. An empty
     * or missing title leaves TITLE unset, which callers test with getProperty.
     */
    private void setupTitle(InlineFieldView fieldView, Localizable description, DataNode dataNode) {
        String title = description == null ? null : description.getValue(mSpanContext.getLanguage());
        if (title == null && dataNode != null) {
            DataNodeValidation validation = dataNode.getDefinition().getValidation();
            if (validation != null) {
                final Localizable label = validation.getLabel();
                if (label != null) {
                    title = label.getValue(mSpanContext.getLanguage());
                }
            }
        }
        if (title != null && !title.isEmpty()) {
            fieldView.setProperty(InlineFieldProperties.TITLE, title);
        }
    }

    @Override
    public DOMVisitorResult breakContainer(Stack<DelayedAction> actions, BreakContainerOptions options) throws DOMVisitorException {

        popPartialFormatter();

        actions.push(wrap(new SimpleDelayedAction(getElement(), null, SimpleDelayedAction.VisitType.START)));
        contentFlowIntegrityCheckOnBreak(options);

        return super.breakContainer(actions, options);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public DOMVisitorResult visitInlineLabelContainerStart(InlineLabelContainer element, Map userData) throws DOMVisitorException {
        final DimensionsContainer dim = prepareChildDimensions(element);
        final ContainerView containerView = getViewFactory().appendInlineLabelContainer(getView(), (AbstractContainer) element, dim, null);

        try {
            final AbstractPartialFormatter labelFormatter = new PartialFormatterInlineLabel(
                getFormatter(), this, element, dim, userData, containerView);
            pushPartialFormatter(labelFormatter);

            final Tabs combFieldLabelTabs = calculateInlineCombFieldTabStops();
            if (combFieldLabelTabs != null) {
                getFormatter().setInlineCombFieldTabStops(combFieldLabelTabs);
            }
        } catch (Exception e) {
            throw new DOMVisitorException(e);
        }
        return super.visitInlineLabelContainerStart(element, userData);
    }

    /**
     * Places a left tab at each comb zone, using content width divided by maximum length as the
     * character width. Example: width 100000, length 10 and zones {3, 6} give tabs at 30000 and
     * 60000 millipoints. It returns null unless the element is an InlineField with a positive
     * maximum length and at least one zone.
     */
    private Tabs calculateInlineCombFieldTabStops() {
        final AbstractInlineField field = getElement();
        if (field instanceof InlineField) {
            final Integer maxLength = (Integer) field.getStyle().getProperty(PDFTextFieldProperties.MAX_LENGTH);
            final Integer[] zones = (Integer[])field.getStyle().getProperty(PDFTextFieldProperties.COMB_ZONES);
            if (maxLength != null && maxLength.intValue() > 0 && zones != null && zones.length > 0) {
                final int charWidth = getContentWidth() / maxLength;
                final List<Tab> tabs = new ArrayList<>();
                for (int i = 0; i < zones.length; i++) {
                    tabs.add(new Tab(UnitValue.valueOf(zones[i] * charWidth, UnitValue.Unit.MPT), TabType.LEFT, UnderlineStyle.DEFAULT));
                }
                return new Tabs(tabs);
            }
        }
        return null;
    }

    /**
     * Increments add up across calls. They affect the result only when they are added before
     * finishFormatting and createBorderBoxDimensions read the total.
     */
    public void addAboveLabelContentSizeIncrement(int height) {
        mAboveLabelContentSizeIncrement += height;
    }
}
