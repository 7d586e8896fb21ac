/*
 * Formats one inline form field inside a line (an input field, signature, radio button or push
 * button) and builds the InlineFieldView that carries its form properties. fullFormatting runs
 * first: it applies content-flow properties, checks the image box against the allowed width and
 * height and against the region, and then fills the view from the element's style and its resolved
 * data node. finishFormatting runs later, once the final position is known; it raises the line
 * height and settles the space needed above the line for labels. Labels inside the field are
 * formatted by a child PartialFormatterInlineLabel, and callers add to the above-label total
 * through addAboveLabelContentSizeIncrement. The parent formatter is cast to PartialFormatterLine
 * in several places, and mFieldView exists only after applyProperties has run, so comb and
 * underline drawing must come after it.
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

public class PartialFormatterInlineField extends
		AbstractContentFlowPartialFormatter<AbstractInlineField,ImageBoxView,AbstractPartialFormatter<?,?>> {

	private static final String NAME = "PFInlineField";
	
	/**
	 * Holds the same container passed to the superclass; it supplies the allowed width and height
	 * for validation and the element's Y position read in finishFormatting.
	 */
	private final DimensionsContainer mAllowedDimensions;
	/**
	 * Holds both image box and image sizes; validate may shrink its width, and its image position
	 * and size place the field view.
	 */
	private final ImageDimensionHandler mDimensions;
	/**
	 * Supplies the current part instance, language, span, font metrics and element handler used to
	 * resolve ids, data nodes, titles and line metrics.
	 */
	private final SpanOffsetContext mSpanContext;
	/**
	 * Running total of the height needed above the line for labels; starts at 0, only grows
	 * through addAboveLabelContentSizeIncrement, and is read by finishFormatting and
	 * createBorderBoxDimensions.
	 */
	private int mAboveLabelContentSizeIncrement;
	/**
	 * Null until applyProperties creates it; finishFormatting checks for null, but the comb
	 * drawing methods use it directly and so need applyProperties to have run.
	 */
	private InlineFieldView mFieldView;
	
	
	public PartialFormatterInlineField(TonicFormatter formatter,
			AbstractPartialFormatter parentFormatter, AbstractInlineField element,
			ImageBoxView view, DimensionsContainer dimensions, SpanOffsetContext spanContext,
			ImageDimensionHandler imageDimensions)
			throws FormatterException {
		// The same DimensionsContainer is handed to the superclass and kept as mAllowedDimensions.
		super(formatter, parentFormatter, element, view, dimensions, null);
		mAllowedDimensions = dimensions;
		addElementReformat();
		mDimensions = imageDimensions;
		mSpanContext = spanContext;
	}


	/**
	 * Validation runs before applyProperties, so when super.validate fails the view is removed and
	 * no field view is ever appended.
	 */
	public void fullFormatting() throws DOMVisitorException
    {
        // We must first process the content flow properties, which influence the position,
        // BEFORE the position of the element is read in the next steps!
        contentFlowPropertiesBefore();
        validate();
        applyProperties();
    }
	
	/**
	 * Swaps the parent line's dimension handler for an InlineImageParentContentAware before the
	 * superclass finishes, then updates line metrics with the element's final size and position.
	 */
	@Override
	void finishFormatting()
	{
		PartialFormatterLine lineFormatter = (PartialFormatterLine) getParentFormatter();
		lineFormatter.updateDimensionHandler(new InlineImageParentContentAware(lineFormatter));
		super.finishFormatting();
		
		ImageBoxView imageBoxView = (ImageBoxView) getView();

		// Mark image box view as valid head element for alternative formatting
		if (getFormatter().isReformatEnabled()) {
			// Only when reformatting is enabled is the image box view reported as confirmed for
			// the current instance.
			getViewFactory().fireViewConfirmed(getElement(), imageBoxView,
					getCurrentInstance());
		}

		LineFormatterContext lineContext = lineFormatter.getLineContext();
		// The line height must cover the field's size plus the vertical margin, border and padding
		// reported by the span's element handler.
		lineContext.updateLineHeightIfNeeded(getSize() +
				mSpanContext.getElementHandler().getMBPIn(Orientation.VERTICAL));
		// need to mark a need for expanding the above line area at top, according to the needs of this element
		if (mAboveLabelContentSizeIncrement > 0)
		{
			/*
			 * We now know the final vertical position of the field, which can be different from
			 * the position at fullFormatting(), so we subtract (as result could potentially
			 * change due to rotation, alignments) the allowed position Y (which is elements y
			 * position) to compute the final increment.
			 */
			int aboveLabelContentSizeIncrement = mAboveLabelContentSizeIncrement - mAllowedDimensions.getPosition().getY();
			// Example: an accumulated increment of 3000 with the element at Y 1000 gives 2000,
			// which goes to the line context while the view keeps the full 3000; at Y 4000 the
			// result is -1000, so instead the box view is moved by -3000.
			if (aboveLabelContentSizeIncrement > 0)
			{
				lineContext.updateInlineFieldAboveLabelIncrementIfNeeded(aboveLabelContentSizeIncrement);
				if (mFieldView != null)
					mFieldView.setAboveLabelContentSizeIncrement(mAboveLabelContentSizeIncrement);
			}
			else
			{
				// element rotated outside of label size, so we shift the element back inside the label
				imageBoxView.setPosition(imageBoxView.getPosition().translate(0, -mAboveLabelContentSizeIncrement));
			}
		}
	}

	/**
	 * Reports this field's content size increment, tagged with its alternative break info, to the
	 * parent before removing this formatter from the formatter stack.
	 */
	public void finishFormatter()
	{
		ElementAlternativeBreakInfo breakInfo = new ElementAlternativeBreakInfo(getElement(), this);
		getParentFormatter().addContentSize(getContentSizeIncrement(), breakInfo);
		popPartialFormatter();
	}
	
	@Override
	public void validate() throws DOMVisitorException
	{
		try {
			// A failing superclass check removes the view from the view factory and then rethrows
			// the same exception.
			super.validate();
		}
		catch (DOMVisitorException ex)
		{
			getViewFactory().remove(getView());
			throw ex;
		}
		
		// Height is checked first and only reported, never shrunk; the content size uses
		// getImageBoxHeight(false, false), while the fit checks use (true, true).
		validateHeight();
		setContentSize(mDimensions.getImageBoxHeight(false, false));
		
		// test for width
		int allowedWidth = mAllowedDimensions.getAllowedWidth();
		// Example: allowed width 50000, box width 60000 and horizontal margin 2000 give a new box
		// width of 48000 when no explicit width is set and the field is neither a checkbox nor a
		// radio button.
		if (mDimensions.getImageBoxWidth(true, true) > allowedWidth)
		{
			// size is too large, so validate against allowed width
			// we may try to auto-shrink the size if line width is bigger than block-width!
			if (!mDimensions.isExplicitWidth()
				&& !isSquareElement(mSpanContext, (AbstractInlineField) getElement(),
							mDimensions.getBreakDimension()))
			{
				mDimensions.setImageBoxWidth(allowedWidth - mDimension.getMargin(Orientation.HORIZONTAL));
				mDimensions.setImageWidth(mDimensions.getImageBoxWidth(false, false));
			}
			else
			{
				// Explicit widths and square fields are not shrunk; they are reported as too big
				// instead, and the content width below is still set from the current box width.
				elementTooBig(false, mAllowedDimensions.getSize());
			}
		}
		setContentWidth(mDimensions.getImageBoxWidth(false, false));
	}
	
	/**
	 * Reports an oversized field against the allowed height; unlike the width check in validate,
	 * it never tries to shrink the field.
	 */
	public void validateHeight()
	{
		if (mDimensions.getImageBoxHeight(true, true) > mAllowedDimensions.getAllowedHeight())
		{
			// size is too large, so validate against allowed height
			elementTooBig(false, mAllowedDimensions.getSize());
		}
	}
	
	/**
	 * Chooses the message variant: the region variant also names the current region. Both sizes
	 * are formatted in centimetres with " x " between the dimensions, and the dimensions are
	 * shrunk to fit before the exception is handed to the global handler.
	 */
	private void elementTooBig(boolean biggerThanRegion, Point available)
	{
		String fieldId = getFieldId();
		final String message;
		if (biggerThanRegion)
			message = FormatterMessagesService.Instance.get().inlineFieldTooBig(fieldId,
					getFormatter().getFormattingDetails().getCurrentRegionName(),
					mDimensions.getImageBoxSize().format(UnitValue.Unit.CM ," x "),
					available.format(UnitValue.Unit.CM, " x "));
		else
			message = FormatterMessagesService.Instance.get().inlineFieldTooBig2(fieldId,
					mDimensions.getImageBoxSize().format(UnitValue.Unit.CM ," x "),
					available.format(UnitValue.Unit.CM, " x "));
		// to prevent end loop of removal by padding...
		mDimensions.shrinkToFit();
		ElementException.globalHandler(new ElementException(getElement(), message));
	}
	
	/**
	 * Falls back from the field id to the element id, and then to an empty string, so messages
	 * never receive null.
	 */
	private String getFieldId()
	{
		String fieldId = getElement().getFieldId();
		if (fieldId == null)
			fieldId = getElement().getId();
		return fieldId == null ? "" : fieldId;
	}
	
	@Override
	protected void elementSpecificValidation() throws ElementException
	{
		super.elementSpecificValidation();
		// Adds the region fit check after the superclass's element-specific checks.
		regionDimensionsFitValidation();
	}

	/**
	 * Compares the larger bottom extent of the image box and the image with the region size; when
	 * FormatterUtils returns null, no check is made.
	 */
	protected void regionDimensionsFitValidation() throws ElementException
	{
		// we verify if the bottom part of the element is larger than the page
		// (we use the image for positioning within the region)
		Point elementSize = FormatterUtils.getMaxBottomPosition(
			mDimensions.getImageBoxSize(),
			mDimensions.getImageSize());
		if (elementSize != null)
		{
			FormattingDetails formattingDetails = getFormatter().getFormattingDetails();
			Point regionSize = formattingDetails.getRegionSize();
			if (!ImageDimensionUtils.isValidSize(regionSize, elementSize))
				elementTooBig(true, regionSize);
		}
	}
	
	/**
	 * Returns null for a null name or when there is no part instance. A DataNodeRef is followed to
	 * its root resolved reference, and the reference itself is kept when that resolves to null.
	 */
	private static DataNode resolveDataNode(String dataNode, AbstractPartInstance currentInstance, Element element)
	{
		if (dataNode == null)
			return null;
		if (currentInstance != null)
		{
			String scriptID = AbstractElement.generateScriptID(element);
			DataNode result = currentInstance.getDataContainer().resolveDataNodeReference(
					dataNode, element, scriptID);
			if (result instanceof DataNodeRef)
			{
				DataNode resolved = ((DataNodeRef) result).getRootResolvedReference();
				if (resolved != null)
					result = resolved;
			}
			return result;
		}
		return null;
	}

	// interprets if this element is a square element
	public static boolean isSquareElement(SpanOffsetContext spanContext, AbstractInlineField element,
			Point breakDimension)
	{
		if (element instanceof InlineField)
		{
			DataNode dataNode = ((InlineField) element).resolveDataNode(spanContext.getCurrentInstance());
			InlineFieldType fieldType = element.computeFieldType(dataNode);
			if (InlineFieldType.CHECKBOX.equals(fieldType))
				return true;
		}
		if (element instanceof InlineRadioButton)
			return true;
		return false;
	}
	
	
	/**
	 * Creates the field view at the image position and size, sets the resolved field id if there
	 * is one, applies type-specific setup, and then copies the PDF event properties (skipped in
	 * editor mode) and the PDF field properties that are set in the style.
	 */
	private void applyProperties() throws DOMVisitorException {
		AbstractInlineField element = (AbstractInlineField) getElement();
        
		mFieldView = getViewFactory().appendInlineField(mSpanContext, getView(), element);
		mFieldView.setPosition(mDimensions.getImagePosition());
		mFieldView.setSize(mDimensions.getImageSize());
		
		String fieldId = FormatterUtils.resolveFieldId(element.getFieldId(), mSpanContext.getSpan(),
				mSpanContext.getCurrentInstance());
		if (fieldId != null)
			mFieldView.setProperty(InlineFieldProperties.FIELD_ID, fieldId);
		
		Style<?> style = element.getStyle();
		if (element instanceof InlineField) {
			setupInlineField(mFieldView, style, (InlineField) element);
		} else if (element instanceof InlineSignature) {
			mFieldView.setProperty(InlineFieldProperties.FIELD_TYPE,
					InlineFieldType.SIGNATURE);
			// Each reason is localized to the span language; SIGNATURE_REASONS is set only when at
			// least one reason exists.
			Iterable<Localizable> reasons = ((InlineSignature) element)
					.getReasons();
			ArrayList<String> reasonStrings = new ArrayList<String>();
			for (Localizable reason : reasons)
				reasonStrings.add(reason.getValue(mSpanContext.getLanguage()));
			if (!reasonStrings.isEmpty())
				mFieldView.setProperty(
						InlineFieldProperties.SIGNATURE_REASONS,
						reasonStrings.toArray(new String[reasonStrings.size()]));
			// only a mandatory reason is set explicitly
			if (!((InlineSignature) element).isReasonOptional())
				mFieldView.setProperty(
						InlineFieldProperties.SIGNATURE_REASON_OPTIONAL,
						Boolean.FALSE);
			
			setupTitle(mFieldView, element.getDescription(), null);
		} else if (element instanceof InlineRadioButton) {
			mFieldView.setProperty(InlineFieldProperties.FIELD_TYPE,
					InlineFieldType.RADIOBUTTON);
			InlineRadioButton radioButton = (InlineRadioButton) element;
			DataNode dataNode = resolveDataNode(radioButton.getDataNode(),
					mSpanContext.getCurrentInstance(), getElement());
			mFieldView.setProperty(InlineFieldProperties.DATA_NODE, dataNode);
			
			setupTitle(mFieldView, radioButton.getDescription(), null);

			Boolean selected = Boolean.FALSE;
			if (dataNode != null) {
				AbstractDataNodeDef definition = dataNode.getDefinition();
				if (DataType.BOOLEAN.equals(definition.getDataType())) {
					// For a boolean node, value index 0 is the "false" button and is selected when
					// the value is FALSE; every other index is a "true" button. Only index 1
					// replaces the input area label with the formatted TRUE text; index 2, for
					// example, keeps the input area label as its title.
					boolean trueButton = false;
					String defaultTitle = definition.getInputAreaLabel(mSpanContext.getLanguage());
					if (radioButton.getValueIndex() == 0) {
						selected = Boolean.FALSE.equals(dataNode.getValue());
						defaultTitle = definition.getOutputFormat(mSpanContext.getLanguage())
								.format(Boolean.FALSE, mSpanContext.getLanguage());
						// An empty formatted text for the boolean falls back to the literal
						// "false" (and "true" for index 1 below).
						if (defaultTitle.isEmpty())
							defaultTitle = "false";
					} else {
						selected = Boolean.TRUE.equals(dataNode.getValue());
						if (radioButton.getValueIndex() == 1) {
							defaultTitle = definition.getOutputFormat(mSpanContext.getLanguage())
									.format(Boolean.TRUE, mSpanContext.getLanguage());
							if (defaultTitle.isEmpty())
								defaultTitle = "true";
						}
						trueButton = true;
					}
					if(mFieldView.getProperty(InlineFieldProperties.TITLE) == null)
						mFieldView.setProperty(InlineFieldProperties.TITLE,
							defaultTitle);
					mFieldView.setProperty(
							InlineFieldProperties.RADIO_BUTTON_VALUE,
							trueButton ? Boolean.TRUE : Boolean.FALSE);
				} else {
					// For other data types, the value index selects one of the validation values;
					// an index outside the array leaves RADIO_BUTTON_VALUE unset and the button
					// unselected.
					DataNodeValidation validation = definition
							.getValidation();
					if (validation != null) {
						ValidationValue[] values = DataNodeValidation
								.findValidationValues(dataNode, false, null);
						if (values != null) {
							int idx = radioButton.getValueIndex();
							if (idx > -1 && idx < values.length) {
								// the raw value is kept, it may be null
								Object value = values[idx].getValue(mSpanContext.getLanguage());
								mFieldView
										.setProperty(
												InlineFieldProperties.RADIO_BUTTON_VALUE,
												value);
								Object current = dataNode.getValue();
								// The button is selected only when the node's current value equals
								// the raw validation value, compared with equals.
								if (current != null && current.equals(value))
									selected = Boolean.TRUE;
								if(mFieldView.getProperty(InlineFieldProperties.TITLE) == null)
								{
									// Title fallback: the value's localized description, otherwise
									// the value's toString; an empty result sets no title.
									String title = null;
									Localizable description = values[idx]
											.getDescription();
									if (description != null)
										title = description
												.getValue(mSpanContext
														.getLanguage());
									if (title == null && value != null)
										title = value.toString();
									if (title != null && !title.isEmpty())
										mFieldView
												.setProperty(
														InlineFieldProperties.TITLE,
														title);
								}
							}
						}
					}
				}
			} else {
				// Without a data node, the button gets the value FALSE and stays unselected.
				mFieldView.setProperty(
						InlineFieldProperties.RADIO_BUTTON_VALUE,
						Boolean.FALSE);
			}
			// VALUE holds the selection as the string "true" or "false".
			mFieldView
					.setProperty(InlineFieldProperties.VALUE, selected.toString());
			String groupId = radioButton.getGroupId();
			// An explicit group id is resolved like field ids; when it is missing or resolves to
			// null, the data node path is used, or "nogroup" when there is no node; the result is
			// always normalized.
			groupId = FormatterUtils.resolveFieldId(groupId, mSpanContext.getSpan(),
					mSpanContext.getCurrentInstance());
			// no group specified, so we use the group ID from dataNode name
			if (groupId == null)
				groupId = dataNode == null ? "nogroup" : dataNode.getPath(false, true);
			groupId = FormatterUtils.normalizeFieldId(groupId);
			mFieldView.setProperty(InlineFieldProperties.RADIO_GROUP_ID, groupId);
		} else if (element instanceof InlinePushButton) {
			mFieldView.setProperty(InlineFieldProperties.FIELD_TYPE,
					InlineFieldType.PUSHBUTTON);
			// A missing title becomes an empty string, used for both VALUE and TITLE.
			Localizable title = ((InlinePushButton) element).getTitle();
			String localizedTitle = title == null ? ""
					: title.getValue(mSpanContext.getLanguage());
			mFieldView.setProperty(InlineFieldProperties.VALUE, localizedTitle);
			mFieldView.setProperty(InlineFieldProperties.TITLE, localizedTitle);
			for (Property<?, ?> p : PDFPushButtonProperties.ALL) {
				addProperty(mFieldView, style, p);
			}
		}
		
		// Event properties are left out in editor mode; the field properties below are copied for
		// every field type.
		if (!getFormatter().isEditorMode())
		{
			for (Property<?,?> p : PDFEventsProperties.ALL) {
				addProperty(mFieldView, style, p);
			}
		}
		
		for (Property<?,?> p : PDFFieldProperties.ALL) {
			addProperty(mFieldView, style, p);
		}
	}
	
	/**
	 * When the superclass formats borders, the view is additionally marked through
	 * ViewPropertiesHandler.setParToxic before true is returned.
	 */
	@Override
	protected boolean bordersFormatting()
	{
		if (super.bordersFormatting())
		{
			ViewPropertiesHandler.setParToxic(getView());
			return true;
		}
		else
			return false;
	}
	
	/**
	 * Uses the boundaries register of the parent line's boundary handler, so the field's borders
	 * are registered with that line.
	 */
	@Override
	protected BoundaryCommandsProvider createBoundariesProvider()
	{
		PartialFormatterLine lineFormatter = (PartialFormatterLine) getParentFormatter();
		LineFormatterContext lineContext = lineFormatter.getLineContext();
		return new BoundaryCommandsProvider(lineContext.getBoundaryHandler().getBoundariesRegister(), false);
	}

	/**
	 * Example: a border box at Y 5000 with an above-label increment of 2000 is moved to Y 3000, so
	 * the box starts at the top of the label area.
	 */
	@Override
	protected DimensionsContainer createBorderBoxDimensions()
	{
		PartialFormatterLine lineFormatter = (PartialFormatterLine) getParentFormatter();
		DimensionsContainer result = BoundaryCommandsProvider.calculateBoundaryBoxDimensions(this,
				lineFormatter.getBoundariesAwareParent());
		// need to subtract the corresponding above label value, to get the at-top border box
		result.setPosition(result.getPosition().translate(0, -mAboveLabelContentSizeIncrement));
		return result;
	}

	/**
	 * The field type is computed from the resolved data node. A checkbox with a node uses the
	 * node's raw value as text ("false" when null); every other case uses the instance's formatted
	 * expression value of the field's data node.
	 */
	private void setupInlineField(InlineFieldView fieldView,
			Style<?> style, InlineField fieldElement)
			throws DOMVisitorException {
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
			text = mSpanContext.getCurrentInstance()
					.getExpressionFormattedValue(fieldElement.getDataNode(), language, fieldElement);
		}
		fieldView.setProperty(InlineFieldProperties.VALUE, text);
		fieldView.setProperty(HyphenationSpellcheckingProperties.LANGUAGE, language);
		switch (fieldType) {
		case EDITFIELD:
			// Spellchecking applies only to edit fields, and the multiline check uses the view
			// size set by applyProperties.
			fieldView.setProperty(HyphenationSpellcheckingProperties.SPELLCHECKING, 
					fieldElement.isSpellchecking());
			validateMultilineEditField(style, fieldView.getWidth(), 
					fieldView.getHeight(),
					text, dataNode);
			break;
		case COMBOBOX :
		case EDITABLE_COMBOBOX:
			// Suggestions are always set: an empty array when there is no node, no validation or
			// no values found.
			ValidationValue[] values = null;
			if (dataNode != null) {
				DataNodeValidation validation = dataNode
						.getDefinition().getValidation();
				if (validation != null) {
					values = DataNodeValidation.findValidationValues(
							dataNode, true, null);
				}
			}
			fieldView.setProperty(InlineFieldProperties.SUGGESTIONS,
					values == null ? new ValidationValue[0]
							: values);
			break;
		case DATEFIELD :
		case TIMEFIELD :
			// For date or time fields, a format pattern is set only when the chosen format is a
			// DateValueFormat.
			if (dataNode != null)
			{
				AbstractValueFormat format = chooseFieldFormat(dataNode, language);
				if (format instanceof DateValueFormat)
				{
					String dateFormatPattern = ((DateValueFormat) format).getDateFormat(language);
					fieldView.setProperty(InlineFieldProperties.FORMAT_PATTERN, dateFormatPattern);
				}
			}
			break;
		case DATETIMEFIELD:
			if (dataNode != null)
			{
				AbstractValueFormat format = chooseFieldFormat(dataNode, language);
				if (format instanceof DateValueFormat)
				{
					/*
					 * Here we assume, that the format specifies a date and time,
					 * which we split into separate fields of date and time.
					 */
					AbstractValueFormat dateFormat = (AbstractValueFormat) format.clone();
					AbstractValueFormat timeFormat = (AbstractValueFormat) format.clone();
					((DateValueFormat) dateFormat).setType(DateValueFormat.DateValueType.DATE);
					((DateValueFormat) timeFormat).setType(DateValueFormat.DateValueType.TIME);
					String dateFormatPattern = ((DateValueFormat) dateFormat).extractDatePattern(language);
					fieldView.setProperty(InlineFieldProperties.FORMAT_PATTERN, dateFormatPattern);
					String timeFormatPattern = ((DateValueFormat) timeFormat).extractTimePattern(language);
					fieldView.setProperty(InlineFieldProperties.TIME_FORMAT, timeFormatPattern);
				}
			}
			break;
		default:
			break;
		}
		// Each text field property is copied only when the style gives it a non-null value.
		addProperty(fieldView, style, PDFTextFieldProperties.ALIGN);
		addProperty(fieldView, style, PDFTextFieldProperties.MAX_LENGTH);
		addProperty(fieldView, style, PDFTextFieldProperties.COMB);
		addProperty(fieldView, style, PDFTextFieldProperties.MULTILINE);
		addProperty(fieldView, style, PDFTextFieldProperties.PASSWORD);
		addProperty(fieldView, style, PDFTextFieldProperties.SUPPRESS_SCROLLBAR);
		addProperty(fieldView, style, PDFTextFieldProperties.PRODUCE_VALIDATION_IN_PDF);
	}


	/**
	 * Prefers the definition's edit format and falls back to its output format for the language;
	 * returns null for a null node.
	 */
	private AbstractValueFormat chooseFieldFormat(DataNode node, Language language)
	{
		AbstractValueFormat format = null;
		if (node != null)
		{
			AbstractDataNodeDef definition = node.getDefinition();
			format = definition.getEditFormat();
			if (format == null)
				format = definition.getOutputFormat(language);
		}
		return format;
	}

	
	
	/**
	 * Runs the fit check only when both MULTILINE and SUPPRESS_SCROLLBAR are TRUE; a null value
	 * counts as false. A failure is passed to the global handler as a FieldValidationException.
	 */
	private void validateMultilineEditField(Style<?> style,
			int viewWidth, int viewHeight, String text, DataNode dataNode) throws DOMVisitorException
	{
		Boolean multiline = style.getPropertyValue(PDFTextFieldProperties.MULTILINE);
		Boolean noScroll = style.getPropertyValue(PDFTextFieldProperties.SUPPRESS_SCROLLBAR);
		if (Boolean.TRUE.equals(multiline) && Boolean.TRUE.equals(noScroll))
		{
			FontMetricsContainer fm = mSpanContext.getFontMetrics();
			String errorMessage = validateMultilineEditFieldTextFits(viewWidth, viewHeight, text, fm);
			if (errorMessage != null)
				ElementException.globalHandler(
						new FieldValidationException(getElement(), dataNode, errorMessage));
		}
	}

	/**
	 * Wraps the text to the view width, measuring each piece as the sum of its characters' widths
	 * from the font metrics, and returns a message when there are more lines than fit; a font size
	 * of zero or less skips the check and returns null.
	 */
	public static String validateMultilineEditFieldTextFits(int viewWidth, int viewHeight,
			String text, FontMetricsContainer fm)
	{
		int fontSize = fm.getFontSize();
		if (fontSize > 0)
		{
			int maxLineCount = getMaxLineCount(viewHeight, fontSize);

			List<String> lines = WordWrapper.wordwrap(text, viewWidth, s ->
			{
				int res = 0;
				for (int i = 0; i < s.length(); i++)
					res += fm.getCharWidth(s.charAt(i));
				return res;
			});
			
			if (lines.size() > maxLineCount)
			{
				return FormatterMessagesService.Instance.get().multilineFieldContentTooLong(
						Integer.toString(lines.size()),
						Integer.toString(maxLineCount));
			}
		}
		return null;
	}

	
	/**
	 * Example: view height 14000 and font size 5000 give floor(12000 / 6000) = 2 lines; heights of
	 * 2000 or less give zero or a negative count.
	 */
	public static int getMaxLineCount(int viewHeight, int fontSize)
	{
		return (int) Math.floor((viewHeight - 2000) / (1.2 * fontSize));
	}
	
	
	/**
	 * Draws comb or underline lines only for InlineField elements and only when the formatter
	 * enables comb drawing; other comb types draw nothing.
	 */
	public void setupCombFieldLines()
	{
		AbstractInlineField element = (AbstractInlineField) getElement();
		Style<?> style = element.getStyle();
		if (element instanceof InlineField && getFormatter().isDrawCombFields()) {
			// setup comb content, if any
			CombType combType = style.getProperty(PDFTextFieldProperties.COMB);
			switch (combType) {
			case COMB:
				drawCombLines(style);
				break;
			case UNDERLINE:
				drawUnderline(style);
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Draws nothing when the comb line width is missing or not positive; otherwise adds one
	 * horizontal segment across the field.
	 */
	private void drawUnderline(Style<?> style)
	{
		UnitValue combLineWidth = style.getPropertyValue(PDFTextFieldProperties.COMB_LINE_WIDTH);
		if (combLineWidth == null || combLineWidth.getMpt() <= 0)
			return;
		VectorLineView line = createLineView(style);
		ArrayList<LineSegment> seg = drawHorizontalLine(combLineWidth, line);
		line.setProperty(VectorProperties.SEGMENTS, new MultiSegments<LineSegment>(seg.toArray(new LineSegment[seg.size()]), seg.size()));
	}

	/**
	 * Needs MAX_LENGTH of at least 1 and a positive comb line width. The first, last and zone
	 * dimensions default to the middle ones, and the middle height defaults to the field height.
	 */
	private void drawCombLines(Style<?> style)
	{
		Integer charCount = style.getPropertyValue(PDFTextFieldProperties.MAX_LENGTH);
		if (charCount == null || charCount < 1)
			return;
		UnitValue combLineWidth = style.getPropertyValue(PDFTextFieldProperties.COMB_LINE_WIDTH);
		if (combLineWidth == null || combLineWidth.getMpt() <= 0)
			return;
		
		int middleWidth = combLineWidth.getMpt();
		int middleHeight = getLineDimensionProperty(style, PDFTextFieldProperties.COMB_LINE_HEIGHT, mFieldView.getHeight());

		int firstWidth = getLineDimensionProperty(style, PDFTextFieldProperties.COMB_FIRST_LINE_WIDTH, middleWidth);
		int firstHeight = getLineDimensionProperty(style, PDFTextFieldProperties.COMB_FIRST_LINE_HEIGHT, middleHeight);

		int lastWidth = getLineDimensionProperty(style, PDFTextFieldProperties.COMB_LAST_LINE_WIDTH, middleWidth);
		int lastHeight = getLineDimensionProperty(style, PDFTextFieldProperties.COMB_LAST_LINE_HEIGHT, middleHeight);
		
		int zoneWidth = getLineDimensionProperty(style, PDFTextFieldProperties.COMB_ZONE_LINE_WIDTH, middleWidth);
		int zoneHeight = getLineDimensionProperty(style, PDFTextFieldProperties.COMB_ZONE_LINE_HEIGHT, middleHeight);

		// first draw horizontal line
		VectorLineView line = createLineView(style);
		ArrayList<LineSegment> seg = drawHorizontalLine(combLineWidth, line);
		
		// then draw vertical lines
		int charWidth = (mFieldView.getWidth() - firstWidth / 2 - lastWidth / 2) / charCount;
		drawVerticalLines(seg, charCount + 1, charWidth, mFieldView.getHeight(),
				style.getProperty(PDFTextFieldProperties.COMB_ZONES),
				firstHeight, firstWidth,
				lastHeight, lastWidth,
				middleHeight, middleWidth,
				zoneHeight, zoneWidth);
		line.setProperty(VectorProperties.SEGMENTS, new MultiSegments<LineSegment>(seg.toArray(new LineSegment[seg.size()]), seg.size()));
	}

	/**
	 * The line view covers the field's area, and the segment lies in its local coordinates at
	 * height minus half the stroke width, so the stroke stays inside the bottom edge; height 20000
	 * with stroke 1000 gives y 19500.
	 */
	private ArrayList<LineSegment> drawHorizontalLine(UnitValue combLineWidth,
			VectorLineView line)
	{
		ArrayList<LineSegment> seg = new ArrayList<>();
		int lineWidth = combLineWidth.getMpt();
		int x = 0;
		int y = mFieldView.getHeight() - (lineWidth / 2);
		line.setPosition(mFieldView.getLeft(), mFieldView.getPosition().getY());
		int width = mFieldView.getWidth();
		line.setSize(width, mFieldView.getHeight());
		seg.add(new LineSegment(x, y, width, y, lineWidth));
		return seg;
	}

	/**
	 * The line view is added to the field view's parent at the field view's current child index,
	 * with the comb line colour applied only when one is set.
	 */
	private VectorLineView createLineView(Style<?> style)
	{
		BoxView parent = (BoxView) mFieldView.getParent();
		VectorLineView line = new VectorLineView(parent);
		Color color = style.getPropertyValue(PDFTextFieldProperties.COMB_LINE_COLOR);
		if (color != null)
			line.setProperty(VectorProperties.LINE_COLOR, color);
		parent.addChild(parent.getChildIndex(mFieldView), line);
		return line;
	}

	/**
	 * Returns the property in mpt, or the given default when the style has no value.
	 */
	private int getLineDimensionProperty(Style<?> style, Property<UnitValue,?> prop, int defaultValue)
	{
		UnitValue result = style.getProperty(prop);
		return result == null ? defaultValue : result.getMpt();
	}
	
	private void drawVerticalLines(List<LineSegment> seg, int lineCount,
			int charDist, int combHeight, Integer[] zones,
			int firstHeight, int firstWidth,
			int lastHeight, int lastWidth,
			int middleHeight, int middleWidth,
			int zoneHeight, int zoneWidth)
	{
		int nextZone = -1, zonePos = 0;
		if (zones != null && zones.length > 0)
			nextZone = zones[0];
		int charPos = firstWidth / 2;
		for (int i=0; i < lineCount; ++i)
		{
			int width, height;
			// draw line
			if (i == 0)
			{
				width = firstWidth;
				height = firstHeight;
			}
			else if (i == lineCount - 1)
			{
				width = lastWidth;
				height = lastHeight;
			}
			else if (i == nextZone)
			{
				width = zoneWidth;
				height = zoneHeight;
				++zonePos;
				if (zones != null && zones.length > zonePos)
					nextZone = zones[zonePos];
			}
			else
			{
				width = middleWidth;
				height = middleHeight;
			}
			if (height > combHeight)
				height = combHeight;

			if (width > 0 && height > 0)
				seg.add(new LineSegment(charPos, combHeight - height, charPos, combHeight - middleWidth, width));
			
			charPos += charDist;
		}
	}

	/**
	 * Copies a style property to the view only when the style has a non-null value.
	 */
	private void addProperty(InlineFieldView fieldView, Style style, Property p) {
		Object value = style.getProperty(p);
		if (value != null) {
			fieldView.setProperty(p, value);
		}
	}
	
	/**
	 * The title comes from the localized description, or else from the data node's validation
	 * label; an empty or missing result leaves TITLE unset.
	 */
	private void setupTitle(InlineFieldView fieldView, Localizable description,
			DataNode dataNode)
	{
		String title = description == null ? null:
			description.getValue(mSpanContext.getLanguage());
		if (title == null && dataNode != null)
		{
			DataNodeValidation validation = dataNode.getDefinition().getValidation();
			if (validation != null)
			{
				Localizable label = validation.getLabel();
				if (label != null)
				{
					title = label.getValue(mSpanContext.getLanguage());
				}
			}
		}
		if (title != null && !title.isEmpty())
			fieldView.setProperty(InlineFieldProperties.TITLE, title);
	}
	
	/**
	 * Removes this formatter from the stack and queues a START visit of the element before the
	 * content-flow integrity check and the superclass break.
	 */
	@Override
	public DOMVisitorResult breakContainer(Stack<DelayedAction> delayedActions, BreakContainerOptions options)
			throws DOMVisitorException {
		popPartialFormatter();
		delayedActions.push(wrap(new SimpleDelayedAction(getElement(), null,
				SimpleDelayedAction.VisitType.START)));

		contentFlowIntegrityCheckOnBreak(options);
		
		return super.breakContainer(delayedActions, options);
	}
	
	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public DOMVisitorResult visitInlineLabelContainerStart(InlineLabelContainer element, Map userData)
			throws DOMVisitorException {
		// The label container view uses the prepared child dimensions; any failure while creating
		// or pushing the label formatter is wrapped in a DOMVisitorException.
		DimensionsContainer dim = prepareChildDimensions(element);
		ContainerView containerView = getViewFactory().appendInlineLabelContainer(getView(), element,
				dim, null);
		try {
			@SuppressWarnings("unchecked")
			AbstractPartialFormatter labelFormatter = new PartialFormatterInlineLabel(getFormatter(), this, element,
				dim, (Map<String,Object>) userData, containerView);
			pushPartialFormatter(labelFormatter);
			// Comb tab stops are computed after the label formatter is pushed and are handed to
			// the formatter only when they exist.
			Tabs combFieldLabelTabs = calculateInlineCombFieldTabStops();
			if (combFieldLabelTabs != null)
				getFormatter().setInlineCombFieldTabStops(combFieldLabelTabs);
		}
		catch (Exception e) {
			throw new DOMVisitorException(e);
		}
		return super.visitInlineLabelContainerStart(element, userData);
	}

	/**
	 * For an InlineField with a positive MAX_LENGTH and at least one zone, each zone becomes a
	 * left tab at zone index times the per-character width. Example: content width 90000 and
	 * MAX_LENGTH 9 give 10000 per character, so zones 3 and 6 become tabs at 30000 and 60000 mpt.
	 */
	private Tabs calculateInlineCombFieldTabStops()
	{
		AbstractInlineField field = (AbstractInlineField) getElement();
		if (field instanceof InlineField)
		{
			Integer maxLength = field.getStyle().getProperty(PDFTextFieldProperties.MAX_LENGTH);
			Integer[] zones = field.getStyle().getProperty(PDFTextFieldProperties.COMB_ZONES);
			if (maxLength != null && maxLength > 0
				&& zones != null && zones.length > 0)
			{
				int charWidth = getContentWidth() / maxLength;
				List<Tab> tabs = new ArrayList<>();
				for (int i = 0; i < zones.length; ++i)
					tabs.add(new Tab(
						UnitValue.valueOf(zones[i] * charWidth, UnitValue.Unit.MPT),
						TabType.LEFT, UnderlineStyle.DEFAULT));
				return new Tabs(tabs);
			}
		}
		return null;
	}
	
	/**
	 * Increments add up across calls; the total feeds finishFormatting and the border box shift.
	 */
	public void addAboveLabelContentSizeIncrement(int height)
	{
		mAboveLabelContentSizeIncrement += height;
	}
}
