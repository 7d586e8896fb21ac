package de.dorrevia.mtext.tonic.editor.controller;
import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.data.ScriptType;
import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.Image;
import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.TextSelection;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.ComplexOperation;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.style.AbstractStyle;
import de.dorrevia.mtext.tonic.dom.style.ParStyle;
import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.PropertyValues;
import de.dorrevia.mtext.tonic.dom.style.SpanStyle;
import de.dorrevia.mtext.tonic.dom.style.propgroup.AccessibilityProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.AlignIndentProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.HyphenationSpellcheckingProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.StretchProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.StretchPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.TextFontProperties;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Font;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontFamily;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontSize;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontStyleValue;
import de.dorrevia.mtext.tonic.dom.style.proptypes.LineSpacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.LineSpacingType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Spacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Stretch;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.editor.controller.event.ControllerEventListener;
import de.dorrevia.mtext.tonic.format.FormatterFactory;
import de.dorrevia.mtext.tonic.module.ActionCode;
import de.dorrevia.mtext.tonic.module.ModuleController;
import de.dorrevia.mtext.tonic.view.ContentView;
import de.dorrevia.mtext.tonic.view.PageView;
import de.dorrevia.mtext.tonic.view.ViewPropertiesHandler;
import java.util.List;

public class Controller implements ModuleController<ControllerEventListener>, PartInstanceProvider, RuntimeErrorHandler,
		UndoManager.UndoAffectedRefResourcesProvider
{
	// Managers
	protected final ActionStateManager mActionManager;

	// Data
	protected Document mDocument;
	private final FormatterFactory mFormatterFactory;
	private final Caret mCaret = new Caret();
	private ContentView mCurrentView; // Current view (null if no view exists)
	private AbstractEditor mEditor;

	// Temp data
	/* Span style preserved during change sequence
	 * changeStyleValue == null:            No change sequence (first change)
	 */
	private SpanStyle.Builder mChangeStyleValue;

	protected final TextSelectionHandler mTextSelectionHandler = new TextSelectionHandler(this);

	private void changeSpanStyle(ActionCode actionCode, Object data, boolean addRemoveFontProperty)
		throws OperationFailedException
	{
		if (mTextSelectionHandler.isSelected()) {
			changeSpanStyleOnTextSelection(mTextSelectionHandler.getTextSelection(), actionCode, data);
		} else {
			// Get span at caret position
			showCaret(true);
			// Without a span at the caret nothing is changed.
			Span span = getCurrentSpan();
			if (span == null) {
				return;
			}

			// Initialize span style change value
			if (mChangeStyleValue == null) {
				// The builder is created only on the first change of a sequence and then reused,
				// so repeated changes at the caret build on each other instead of restarting from
				// the span's style.
				mChangeStyleValue = getSpanStyleBuilderFromCurrentPosition();
				extractSpanFontProperties(span, mChangeStyleValue);
			}

			// Update span style
			if (!addRemoveFontProperty) {
				updateSpanStyleChangeValue(actionCode, data, true, mChangeStyleValue.getBuiltInstance().getLocalPropertyValues());
			}

			// Update font
			updateFont(actionCode, data);

			// Notify action manager
			mActionManager.updateProperties(mChangeStyleValue.getBuiltInstance().getLocalPropertyValues(),
				ActionStateManager.WatchedStyle.SPAN_STYLE);
		}
	}

	private void updateFont(ActionCode fontChangeAction, Object data) throws OperationFailedException {
		// Update font style change value
		boolean increaseFontStyleValue = true;
		if (fontChangeAction==ActionCode.CHANGE_FONT_STYLE) {
			// Font style button pushed -> Check whether to add or remove font style
			FontStyleValue fontStyleValue = mChangeStyleValue.getBuiltInstance().getFontStyle();
			// Toggle: if the pending style already has the pushed font style it is removed,
			// otherwise it is added.
			increaseFontStyleValue = !fontStyleValue.hasStyle((FontStyle)data);
		}
		updateSpanStyleChangeValue(fontChangeAction, data, increaseFontStyleValue,
			mChangeStyleValue.getBuiltInstance().getLocalPropertyValues());

		// Resolve active font and pass it to the action manager
		Font font = new Font(mChangeStyleValue.getBuiltInstance().getFontSize(), mChangeStyleValue.getBuiltInstance().getFontFamily(),
			mChangeStyleValue.getBuiltInstance().getFontStyle(), mChangeStyleValue.getBuiltInstance().getBaseFontSize());
		// The action manager receives the font resolved through the font metrics aliases, not the
		// raw style values.
		Font activeFont = mFormatterFactory.getFontMetricsManager().getFontWithAlias(font);
		mActionManager.setSelectionFont(activeFont);
	}

	/**
	 * Copies the four font properties from the span's style into the builder's style.
	 */
	private void extractSpanFontProperties(Span span, SpanStyle.Builder result) {
		SpanStyle style = span.getStyle();
		result.getBuiltInstance().setProperty(TextFontProperties.FONT_SIZE, style.getFontSize());
		result.getBuiltInstance().setProperty(TextFontProperties.FONT_FAMILY, style.getFontFamily());
		result.getBuiltInstance().setProperty(TextFontProperties.FONT_STYLE, style.getFontStyle());
		result.getBuiltInstance().setProperty(TextFontProperties.BASE_FONT_SIZE, style.getBaseFontSize());
	}

	/**
	 * Same as the builder variant, but writes into a plain property value map.
	 */
	private void extractSpanFontProperties(Span span, PropertyValues result) {
		SpanStyle style = span.getStyle();
		result.put(TextFontProperties.FONT_SIZE, style.getFontSize());
		result.put(TextFontProperties.FONT_FAMILY, style.getFontFamily());
		result.put(TextFontProperties.FONT_STYLE, style.getFontStyle());
		result.put(TextFontProperties.BASE_FONT_SIZE, style.getBaseFontSize());
	}

	private void changeSpanStyleOnTextSelection(TextSelection selection, ActionCode actionCode, Object data)
		throws OperationFailedException
	{
		TextSelection current = selection;
		boolean curIncreaseFontStyleValue = true;

		// Check whether to add or remove font style
		if (actionCode==ActionCode.CHANGE_FONT_STYLE) {
			// Toggle on a selection: the style is removed only if all selected text already shares
			// it, otherwise it is added everywhere.
			curIncreaseFontStyleValue = !mTextSelectionHandler.haveSameFontStyle((FontStyle)data);
		}

		// Split text as required
		ComplexOperation operation = null;
		fireBeforeOperationExecute();
		try {
			// Split text
			if (current.isTableSelection(mDocument)) {
				// Table selections are not split; an empty composite is executed so the span
				// changes below can still be collected into one executed operation.
				operation = new ComplexOperation(false, current, current);
				operation.execute(mDocument); // No operation executed...
			} else {
				operation = getElementOperator().splitText(current);
			}
			// Splitting moves positions, so the selection must be re-read from the split operation
			// before looking up spans.
			current = operation.getTextSelection();

			// Change style of selected spans
			List<Span> spanList = mTextSelectionHandler.getSelectedSpans(current, true);
			// Nothing to style: any split done above is reverted and the document reformatted,
			// since paragraphs may have been merged or split.
			if (spanList.isEmpty()) {
				// No changes to be done..
				if (!operation.isEmpty()){
					// Undo text split operation (maybe paragraphs have been merged/splitted as required, this needs to be recalculated)
					operation.undo(mDocument);
					reformatDocument(true, false);
				}
				return;
			}

			// One value map is reused for all spans; the four font properties are overwritten from
			// each span before the action is applied.
			PropertyValues props = new PropertyValues();
			for (Span span : spanList) {
				// Extract original property values and update if applicable
				extractSpanFontProperties(span, props);
				updateSpanStyleChangeValue(actionCode, data, curIncreaseFontStyleValue, props);

				// Get style change operation for the span
				Operation subOperation = span.getStyleChangeOperation(props);

				// Execute and collect the style change
				if (subOperation != null) {
					// Sub-operations run immediately and are added afterwards, which is why the
					// composite is registered as already executed rather than passed to
					// executeOperation.
					subOperation.execute(mDocument);
					operation.addOperation(subOperation);
				}
			}

			// Register executed operation
			addExecutedOperation(operation, null);

		} catch(OperationFailedException ex) {
			// Reverts the split and any span changes already added before the failure.
			if (operation != null) {
				// Undo text split
				operation.undo(mDocument);
			}

			// Re-throw exception
			throw ex;
		} finally {
			// Paired with fireBeforeOperationExecute; it fires on every exit path, including the
			// early return and a rethrown exception.
			fireAfterOperationExecute();
		}
	}

	private <T, X extends PropertyGroup, E extends ContentElement> void changeStyleProperty(Class<E> cls, AbstractStyle.BuilderFactory builderFactory,
		Property<T, X> property, T value) throws OperationFailedException
	{
		changeStyleProperty(cls, builderFactory, property, value, false);
	}

	private <T, X extends PropertyGroup, E extends ContentElement> void changeStyleProperty(Class<E> cls, AbstractStyle.BuilderFactory builderFactory,
		Property<T, X> property, T value, boolean allowNullValue) throws OperationFailedException
	{
		// A null value is ignored unless the caller explicitly allows null to clear the property.
		if (value==null && !allowNullValue) {
			return;
		}

		// If there is no current view, don't apply change...
		if (mCurrentView==null && !mCaret.isImageSelected(mDocument)) {
			return;
		}

		// Change style property of selected elements (if element type matches)
		List<E> elements = mTextSelectionHandler.getSelectedElements(cls);
		TextSelection selection = mTextSelectionHandler.getTextSelection();
		ComplexOperation operation = new ComplexOperation(false, selection, selection);
		for (E element : elements) {
			operation.addOperation(element.changeStyleProperty(mCaret.getPosition(), builderFactory, property, value));
		}

		// Execute operation (unwound if there is no selection)
		executeOperation((selection==null) ? operation.unwind() : operation);
		// When nothing was executed, the toggle parameters of the indent actions are refreshed
		// from the current paragraph style.
		if (!operation.isExecuted()) {
			checkRevertedChangeStylePropertyOperation(property);
		}
	}

	/**
	 * Update watched action parameters of actions that can be reverted via toggle
	 */
	private <T, X extends PropertyGroup> void checkRevertedChangeStylePropertyOperation(Property<T, X> property) {
		if (AlignIndentProperties.FIRST_INDENT==property) {
			UnitValue value = mTextSelectionHandler.getSelectionParStyle().getFirstIndent();
			mActionManager.setActionParameter(ActionCode.CHANGE_PAR_FIRST_INDENT, value);
		}
		else if (AlignIndentProperties.LEFT_INDENT==property) {
			UnitValue value = mTextSelectionHandler.getSelectionParStyle().getLeftIndent();
			mActionManager.setActionParameter(ActionCode.CHANGE_PAR_LEFT_INDENT, value);
		}
		else if (AlignIndentProperties.RIGHT_INDENT==property) {
			UnitValue value = mTextSelectionHandler.getSelectionParStyle().getRightIndent();
			mActionManager.setActionParameter(ActionCode.CHANGE_PAR_RIGHT_INDENT, value);
		}
	}

	private <E extends ContentElement> void changeStyleProperties(Class<E> cls, Property[] properties, Object[] values)
		throws OperationFailedException
	{
		// If there is no current view, don't apply change...
		if (mCurrentView==null && !mCaret.isImageSelected(mDocument)) {
			return;
		}

		// Change style property of selected elements (if element type matches)
		List<E> elements = mTextSelectionHandler.getSelectedElements(cls);
		TextSelection selection = mTextSelectionHandler.getTextSelection();
		ComplexOperation operation = new ComplexOperation(false, selection, selection);
		for (E element : elements) {
			// Properties and values are paired by index; values must hold at least as many entries
			// as properties.
			for (int i=0; i < properties.length; i++) {
				operation.addOperation(element.changeStyleProperty(mCaret.getPosition(), null, properties[i], values[i]));
			}
		}

		// Execute operation (unwound if there is no selection)
		executeOperation((selection==null) ? operation.unwind() : operation);
		if (!operation.isExecuted()) {
			for (Property property : properties) {
				checkRevertedChangeStylePropertyOperation(property);
			}
		}
	}

	private void insertHyperlink(Object data) throws OperationFailedException {
		// The link text is wrapped in double quotes to form a string script; for example, abc
		// becomes "abc" including the quotes.
		String hyperlinkText = "\"" + data.toString() + "\"";
		if (mCaret.isImageSelected(mDocument)) {
			ContentElement element = (ContentElement)mCaret.getPosition().resolve(mDocument);
			if (element instanceof Image) {
				Operation operation = ((Image)element).setHyperlink(new Script(hyperlinkText, null, ScriptType.STRING));
				executeOperation(operation);
			}
		} else {
			// Text link
			setSpanHyperlink(hyperlinkText);
		}
	}

	private void setSpanHyperlink(String hyperlinkText) throws OperationFailedException {
		if (mTextSelectionHandler.isSelected()) {
			// Split text as required
			TextSelection selection = mTextSelectionHandler.getTextSelection();
			ComplexOperation operation = null;
			fireBeforeOperationExecute();
			try {
				// Split text
				if (selection.isTableSelection(mDocument)) {
					operation = new ComplexOperation(false, selection, selection);
					operation.execute(mDocument); // No operation executed...
				} else {
					operation = getElementOperator().splitText(selection);
				}
				selection = operation.getTextSelection();

				// Change hyperlink of selected spans
				List<Span> spanList = mTextSelectionHandler.getSelectedSpans(selection, true);
				if (spanList.isEmpty()) {
					// No changes to be done..
					if (!operation.isEmpty()){
						// Undo text split operation (maybe paragraphs have been merged/splitted as required, this needs to be recalculated)
						operation.undo(mDocument);
						reformatDocument(true, false);
					}
					return;
				}

				for (Span span : spanList) {
					// Set hyperlink of span
					Operation subOperation = span.setHyperlink(new Script(hyperlinkText, null, ScriptType.STRING));
					if (subOperation != null) {
						subOperation.execute(mDocument);
						operation.addOperation(subOperation);
					}
				}

				// Register executed operation
				addExecutedOperation(operation, null);
			} catch(OperationFailedException ex) {
				if (operation != null) {
					// Undo text split
					operation.undo(mDocument);
				}

				// Re-throw exception
				throw ex;
			} finally {
				fireAfterOperationExecute();
			}
		} else {
			// Get span at caret position
			Span span = getCurrentSpan();
			if (span != null) {
				Operation operation = span.setHyperlink(new Script(hyperlinkText, null, ScriptType.STRING));
				executeOperation(operation);
			}
		}
	}

	private <T, X extends PropertyGroup, E extends ContentElement> void changeImageStyle(Property<T, X> property, T value, boolean allowNullValue)
		throws OperationFailedException
	{
		// Only acts on a selected image; a null value is ignored unless allowNullValue is set.
		if (!mCaret.isImageSelected(mDocument) || (!allowNullValue && value==null)) {
			return;
		}

		ContentElement element = (ContentElement)mCaret.getPosition().resolve(mDocument);
		executeOperation(element.changeStyleProperty(mCaret.getPosition(), null, property, value));
	}

	private void setImageOriginalSizeProperty() throws OperationFailedException {
		TreePosition position = mCaret.getPosition();
		ContentElement element = (ContentElement)position.resolve(mDocument);
		TextSelection selection = mTextSelectionHandler.getTextSelection();
		ComplexOperation operation = new ComplexOperation(false, selection, selection);
		// Original size is set together with clearing explicit width and height, all in one
		// undoable operation.
		operation.addOperation(element.changeStyleProperty(mCaret.getPosition(), null, StretchProperties.STRETCH,
			Stretch.ORIGINAL_SIZE));
		operation.addOperation(element.changeStyleProperty(mCaret.getPosition(), null, StretchProperties.HEIGHT, null));
		operation.addOperation(element.changeStyleProperty(mCaret.getPosition(), null, StretchProperties.WIDTH, null));
		executeOperation(operation);
	}

	private void setImageWidthOrHeightProperty(Property property, UnitValue data) throws OperationFailedException {
		TreePosition position = mCaret.getPosition();
		ContentElement element = (ContentElement)position.resolve(mDocument);
		TextSelection selection = mTextSelectionHandler.getTextSelection();
		ComplexOperation operation = new ComplexOperation(false, selection, selection);
		// A missing style is treated like no stretch mode.
		Stretch stretch = (element.getStyle() != null) ? ((StretchPropertyGroup)element.getStyle()).getStretch() : null;
		// Leaving original size: a given dimension switches to keeping the aspect ratio, while a
		// null dimension keeps the original size.
		if (stretch==null || stretch==Stretch.ORIGINAL_SIZE) {
			stretch = (data != null) ? Stretch.KEEP_ASPECT_RATIO : Stretch.ORIGINAL_SIZE;
			operation.addOperation(element.changeStyleProperty(mCaret.getPosition(), null, StretchProperties.STRETCH, stretch));
		}
		operation.addOperation(element.changeStyleProperty(mCaret.getPosition(), null, property, data));
		executeOperation(operation.unwind());
	}

	private void changeParStyle(ActionCode actionCode, Object data) throws OperationFailedException {
		// Change style of selected paragraphs
		TextSelection selection = mTextSelectionHandler.getTextSelection();
		ComplexOperation operation = new ComplexOperation(false, selection, selection);
		List<Par> pars = mTextSelectionHandler.getSelectedPars();
		for (Par par : pars) {
			operation.addOperation(par.getStyleChangeOperation(mCaret.getPosition(), getParStyleChangeValue(actionCode, par, data)));
		}

		// Execute operation (unwound if there is no selection)
		executeOperation((selection==null) ? operation.unwind() : operation);
	}

	private PropertyValues getParStyleChangeValue(ActionCode actionCode, Par par, Object data) {
		ParStyle style = par.getStyle();
		Property property;
		Object newValue;
		switch ($SWITCH_TABLE$de$dorrevia$mtext$tonic$module$ActionCode()[actionCode.ordinal()]) {
			case 61:
				property = AlignIndentProperties.LEFT_INDENT;
				UnitValue value = style.getLeftIndent();
				// Increases the left indent by one in its own unit, for example 5 becomes 6.
				newValue = UnitValue.valueOf(value.getValue(value.getUnit()) + 1, value.getUnit());
				break;
			case 62:
				property = AlignIndentProperties.LEFT_INDENT;
				value = style.getLeftIndent();
				// Decreasing never goes below zero; 0.5 becomes 0.
				newValue = UnitValue.valueOf(Math.max(0, value.getValue(value.getUnit()) - 1), value.getUnit());
				break;
			case 251:
				// Update paragraph accessibility role
				property = AccessibilityProperties.ROLE;
				newValue = data;
				break;
			case 63:
				property = BackgroundBorderProperties.SPACE_BEFORE;
				newValue = createSpacing((UnitValue)data, style.getSpaceBefore());
				break;
			case 64:
				property = BackgroundBorderProperties.SPACE_AFTER;
				newValue = createSpacing((UnitValue)data, style.getSpaceAfter());
				break;
			case 65:
				property = AlignIndentProperties.LINE_SPACING;
				LineSpacing spacing = (LineSpacing)data;
				// A line spacing that has a type but no value is completed with a default value
				// for that type.
				if (data!=null && spacing.getValue()==null && spacing.getType()!=null) {
					switch ($SWITCH_TABLE$de$dorrevia$mtext$tonic$dom$style$proptypes$LineSpacingType()[spacing.getType().ordinal()]) {
						case 1:
						  spacing = new LineSpacing(LineSpacingType.PROPORTIONAL, UnitValue.valueOf(100.0, UnitValue.Unit.RELATIVE));
							break;
						case 2:
						case 3:
							spacing = new LineSpacing(spacing.getType(), UnitValue.valueOf(0.0, UnitValue.Unit.PT));
							break;
						case 4:
							Font font = mTextSelectionHandler.getSelectionFont();
							// Uses the selection font size converted to points by dividing by
							// 1000, or 12 pt when there is no selection font.
							spacing = new LineSpacing(LineSpacingType.FIXED, UnitValue.valueOf((font==null) ? 12 : font.getSize()/1000.0, UnitValue.Unit.PT));
							break;
					}
				}
				newValue = spacing;
				break;
			default:
				property = null;
				newValue = null;
				break;
		}

		// A null result means no change value for this action code.
		return (newValue==null) ? null : PropertyValues.singletonPropertyValues(property, newValue);
	}

	private Spacing createSpacing(UnitValue newDistance, Spacing originalPattern) {
		Spacing newSpacing;
		// Keeps the resolution of the existing spacing when there is one.
		if (originalPattern != null) {
			newSpacing = new Spacing(newDistance, originalPattern.getResolution());
		} else {
			newSpacing = new Spacing(newDistance);
		}
		return newSpacing;
	}

	private void updateSpanStyleChangeValue(ActionCode actionCode, Object data, boolean increaseFontStyleValue, PropertyValues values) {
		Property property;
		Object newValue;
		switch ($SWITCH_TABLE$de$dorrevia$mtext$tonic$module$ActionCode()[actionCode.ordinal()]) {
			case 105:
				property = TextFontProperties.FONT_SIZE;
				UnitValue value = (UnitValue)data;
				newValue = FontSize.getNormalizedSize(value);
				break;
			case 106:
				property = TextFontProperties.FONT_SIZE;
				FontSize current = values.get(TextFontProperties.FONT_SIZE);
				// Font sizes change in steps of 1000 units; for example, 12000 becomes 13000.
				newValue = new FontSize(current.getSize() + 1000);
				break;
			case 107:
				property = TextFontProperties.FONT_SIZE;
				FontSize current2 = values.get(TextFontProperties.FONT_SIZE);
				newValue = new FontSize(current2.getSize() - 1000);
				break;
			case 104:
				property = TextFontProperties.FONT_STYLE;
				FontStyleValue current3 = values.get(TextFontProperties.FONT_STYLE);
				newValue = new FontStyleValue(current3.getFontStyleValueChange((FontStyle)data, increaseFontStyleValue));
				break;
			case 103:
				property = TextFontProperties.FONT_FAMILY;
				newValue = new FontFamily((String)data);
				break;
			case 251:
				property = AccessibilityProperties.ROLE;
				newValue = data;
				break;
			case 109:
				property = HyphenationSpellcheckingProperties.LANGUAGE;
				newValue = data;
				break;
			case 108:
				property = TextFontProperties.TEXT_COLOR;
				newValue = data;
				break;
			case 257:
				property = HyphenationSpellcheckingProperties.SPELLCHECKING;
				newValue = false;
				break;
			default:
				property = null;
				newValue = null;
		}

		// Update value
		if (newValue != null) {
			values.put(property, newValue);
		}
	}

	/**
	 * Calculates the horizontal offset within a page from the given horizontal editor offset.
	 * @param page Page to calculate horizontal offset for
	 * @param xEditorOffsetMPT Horizontal offset within the editor
	 * @return Horizontal offset within page (not negative)
	 */
	int getHorizontalOffsetOnPage(PageView page, int xEditorOffsetMPT) {
		// The page is centred in the editor, so half the free width is subtracted. Example: editor
		// width 100000, page width 60000 gives 20000; an editor offset of 25000 maps to 5000, and
		// an offset of 10000 is clamped to 0.
		int xOffset = xEditorOffsetMPT - (mEditor.getWidth() - ViewPropertiesHandler.getSizeProperty(page).getX())/2;
		return xOffset < 0 ? 0 : xOffset;
	}
}
