package de.dorrevia.mtext.tonic.editor.controller;
import de.dorrevia.mtext.tonic.dom.AbstractSectionContainer;
import de.dorrevia.mtext.tonic.dom.Container;
import de.dorrevia.mtext.tonic.dom.ContainerElement;
import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.Numbering;
import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.Table;
import de.dorrevia.mtext.tonic.dom.TextSelection;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.ComplexOperation;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.style.AbstractStyle;
import de.dorrevia.mtext.tonic.dom.style.NumberingStyle;
import de.dorrevia.mtext.tonic.dom.style.ParStyle;
import de.dorrevia.mtext.tonic.dom.style.PropertyValues;
import de.dorrevia.mtext.tonic.dom.style.SpanStyle;
import de.dorrevia.mtext.tonic.dom.style.TableStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Font;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontFamily;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontSize;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontStyleValue;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Tab;
import de.dorrevia.mtext.tonic.dom.style.proptypes.TableHeaderFooterDefinition;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingType;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFinder;
import de.dorrevia.mtext.tonic.editor.controller.action.ColumnDefinitionStyleChange;
import de.dorrevia.mtext.tonic.editor.controller.action.ColumnsDefinitionStyleChange;
import de.dorrevia.mtext.tonic.editor.controller.action.LineSpacingStyleChange;
import de.dorrevia.mtext.tonic.editor.controller.action.NumberingIndentsChange;
import de.dorrevia.mtext.tonic.editor.controller.action.NumberingLevelFontFamilyChange;
import de.dorrevia.mtext.tonic.editor.controller.action.NumberingLevelFontSizeChange;
import de.dorrevia.mtext.tonic.editor.controller.action.NumberingLevelFontStyleChange;
import de.dorrevia.mtext.tonic.editor.controller.action.NumberingLevelImageStyleChange;
import de.dorrevia.mtext.tonic.editor.controller.action.NumberingLevelIndentsStyleChange;
import de.dorrevia.mtext.tonic.editor.controller.action.NumberingLevelPatternStyleChange;
import de.dorrevia.mtext.tonic.editor.controller.action.NumberingLevelSymbolStyleChange;
import de.dorrevia.mtext.tonic.editor.controller.action.NumberingLevelTextColorChange;
import de.dorrevia.mtext.tonic.editor.controller.action.StyleChangeAction;
import de.dorrevia.mtext.tonic.editor.controller.action.TabStyleChange;
import de.dorrevia.mtext.tonic.editor.controller.action.TabsStyleChange;
import de.dorrevia.mtext.tonic.editor.controller.event.ControllerEventListener;
import de.dorrevia.mtext.tonic.format.FormatterFactory;
import de.dorrevia.mtext.tonic.i18n.DOMMessagesService;
import de.dorrevia.mtext.tonic.module.ActionCode;
import de.dorrevia.mtext.tonic.module.DialogCode;
import de.dorrevia.mtext.tonic.module.ModuleController;
import de.dorrevia.mtext.tonic.ui.common.GridActionParameter;
import de.dorrevia.mtext.tonic.ui.tool.TableInsertionToolController;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.utils.shared.logger.Logger;
import de.dorrevia.mtext.tonic.view.ContainerView;
import de.dorrevia.mtext.tonic.view.ContentView;
import de.dorrevia.mtext.tonic.view.DocumentView;
import de.dorrevia.mtext.tonic.view.ParView;
import de.dorrevia.mtext.tonic.view.ParentedView;
import java.util.List;

/**
 * Turns editor actions into document operations on the caret position or the text selection, and
 * executes them.
 */
public class Controller implements ModuleController<ControllerEventListener>, PartInstanceProvider, RuntimeErrorHandler,
		UndoManager.UndoAffectedRefResourcesProvider
{

	private Logger mLogger;

	protected Document mDocument;

	private DocumentView mDocumentView;

	private final FormatterFactory mFormatterFactory;

	private final Caret mCaret = new Caret();

	private ContentView mCurrentView;

	private SpanStyle.Builder mChangeStyleValue;

	protected final TextSelectionHandler mTextSelectionHandler = new TextSelectionHandler(this);

	protected final ActionStateManager mActionManager;

	/**
	 * Maps a style action to the property values it would give the element. Returns NO_CHANGE for
	 * actions not listed here and when the needed context, a laid-out view or a current span, is
	 * missing. The casts of element and data depend on the action.
	 */
	@SuppressWarnings("unchecked")
	private <E extends ContentElement> PropertyValues getElementStyleChangeValue(ActionCode action, E element,
		Object data)
	{
		StyleChangeAction styleAction;
		// case labels are the action ordinals plus one
		switch ($SWITCH_TABLE$de$dorrevia$mtext$tonic$module$ActionCode()[action.ordinal()])
		{
			case 66:
			{
				Font selectionFont = mTextSelectionHandler.getSelectionFont();
				// When the selection reports no font, 12000 is passed as the size so the spacing
				// change still has a reference size.
				styleAction = new LineSpacingStyleChange((Par) element, (UnitValue) data,
					selectionFont == null ? 12000 : selectionFont.getSize());
				break;
			}
			case 73:
			{
				// The tab change is computed against the width of the paragraph's first view.
				// Without a view there is no width, so nothing changes.
				List<ParView> views = (List<ParView>) getElementViews(element);
				if (Utils.isEmpty(views))
				{
					return PropertyValues.NO_CHANGE;
				}
				styleAction = new TabStyleChange((Par) element, (GridActionParameter) data,
					views.get(0).getSize().getX());
				break;
			}
			case 74:
			case 75:
				// These two actions take no paragraph width, so -1 is passed in its place.
				styleAction = new TabStyleChange((Par) element, (GridActionParameter) data, -1);
				break;
			case 76:
			{
				List<ParView> views = (List<ParView>) getElementViews(element);
				if (Utils.isEmpty(views))
				{
					return PropertyValues.NO_CHANGE;
				}
				styleAction = new TabsStyleChange((Par) element, (Tab) data, views.get(0).getSize().getX());
				break;
			}
			case 77:
				styleAction = new TabsStyleChange((Par) element, ((Integer) data).intValue());
				break;
			case 84:
			{
				Span span = getCurrentSpan();
				if (span == null)
				{
					return PropertyValues.NO_CHANGE;
				}
				// In the end-user editor image numbering is not applied. Only the numbering action
				// states are updated from the current paragraph.
				if (data == NumberingType.IMAGE && isEndUserEditor())
				{
					mActionManager.updateNumberingActions(span.getParentContentElement());
					return PropertyValues.NO_CHANGE;
				}
				Par par = span.getParentContentElement();
				// Level changes target the numbering level of the current span's paragraph, not a
				// level taken from the element itself.
				styleAction = new NumberingLevelSymbolStyleChange(((Numbering) element).getStyle().getLevels(),
					par.getNumberingRef().getLevel(), data);
				break;
			}
			case 85:
			{
				Par par = getCurrentSpan().getParentContentElement();
				styleAction = new NumberingLevelImageStyleChange(((Numbering) element).getStyle().getLevels(),
					par.getNumberingRef().getLevel(), (String) data);
				break;
			}
			case 86:
			case 87:
			case 88:
			{
				Span span = getCurrentSpan();
				if (span == null)
				{
					return PropertyValues.NO_CHANGE;
				}
				Par par = span.getParentContentElement();
				// The action is passed on so one change class serves all three indent actions.
				styleAction = new NumberingLevelIndentsStyleChange(((Numbering) element).getStyle().getLevels(),
					par.getNumberingRef().getLevel(), (UnitValue) data, action);
				break;
			}
			case 89:
			{
				Span span = getCurrentSpan();
				if (span == null)
				{
					return PropertyValues.NO_CHANGE;
				}
				Par par = span.getParentContentElement();
				styleAction = new NumberingLevelPatternStyleChange(((Numbering) element).getStyle().getLevels(),
					par.getNumberingRef().getLevel(), (Boolean) data);
				break;
			}
			case 90:
			{
				Span span = getCurrentSpan();
				if (span == null)
				{
					return PropertyValues.NO_CHANGE;
				}
				Par par = span.getParentContentElement();
				styleAction = new NumberingLevelFontFamilyChange(((Numbering) element).getStyle().getLevels(),
					par.getNumberingRef().getLevel(), new FontFamily((String) data));
				break;
			}
			case 91:
			{
				Span span = getCurrentSpan();
				if (span == null)
				{
					return PropertyValues.NO_CHANGE;
				}
				Par par = span.getParentContentElement();
				UnitValue value = (UnitValue) data;
				// The raw unit value is normalized to a FontSize before the change is built.
				FontSize newValue = FontSize.getNormalizedSize(value);
				par = span.getParentContentElement();
				styleAction = new NumberingLevelFontSizeChange(((Numbering) element).getStyle().getLevels(),
					par.getNumberingRef().getLevel(), newValue);
				break;
			}
			case 92:
			{
				Span span = getCurrentSpan();
				if (span == null)
				{
					return PropertyValues.NO_CHANGE;
				}
				Par par = span.getParentContentElement();
				// The current span's font style is passed as the default for the level's font
				// style.
				FontStyleValue defaultFontStyle = getCurrentSpan().getStyle().getFontStyle();
				styleAction = new NumberingLevelFontStyleChange(((Numbering) element).getStyle().getLevels(),
					par.getNumberingRef().getLevel(), (FontStyle) data, defaultFontStyle);
				break;
			}
			case 93:
			{
				Span span = getCurrentSpan();
				if (span == null)
				{
					return PropertyValues.NO_CHANGE;
				}
				Par par = span.getParentContentElement();
				styleAction = new NumberingLevelTextColorChange(((Numbering) element).getStyle().getLevels(),
					par.getNumberingRef().getLevel(), (Color) data);
				break;
			}
			case 95:
				// Applies to all levels at once, so no current span is needed.
				styleAction = new NumberingIndentsChange(((Numbering) element).getStyle().getLevels(), (Boolean) data);
				break;
			case 99:
				styleAction = new ColumnsDefinitionStyleChange((AbstractSectionContainer) element, (Integer) data);
				break;
			case 101:
			case 102:
				styleAction = new ColumnDefinitionStyleChange((Container) element, (GridActionParameter) data);
				break;
			default:
				styleAction = null;
				break;
		}
		// Also reached by the default branch for every action not handled above.
		if (styleAction == null)
		{
			return PropertyValues.NO_CHANGE;
		}
		return styleAction.evaluateStyle();
	}

	public boolean isActionEnabled(Enum action, Object parameter)
	{
		return mActionManager.isActionEnabled(action, parameter);
	}

	public boolean isEditEnabled()
	{
		return mActionManager.isEditEnabled();
	}

	protected boolean isApplyDataProvisioning()
	{
		return true;
	}

	protected void showExecuteProvisioningButton(boolean show)
	{
		// Visibility and enabled state are always set together, so a hidden button is never left
		// enabled.
		mActionManager.setActionVisibleState(ActionCode.EXECUTE_DATA_PROVISIONING, show);
		mActionManager.setActionEnabledState(ActionCode.EXECUTE_DATA_PROVISIONING, show);
	}

	public void showProperties(Boolean shown)
	{
		// A null argument counts as hidden.
		boolean value = (shown == null) ? false : shown.booleanValue();
		firePropertiesShown(value);
	}

	private void changeTableStyle(TableStyle data)
	{
		TreePosition caretPosition = mCaret.getPosition();
		// Nothing happens when the caret is not inside a table.
		Table table = ElementFinder.getParentElement(caretPosition.resolve(getDocument()), Table.class);
		if ((table != null))
		{
			if (data != null)
			{
				String currentName = table.getStyle().getParentName();
				if ((currentName != null) && currentName.equals(data.getName()))
				{
					// Picking the style the table already references passes null, the value used
					// elsewhere for the none style, so picking it again clears the reference.
					data = null;
				}
			}
			Operation op = ((TableStyle) table.getStyle()).changeReferencedStyle(new TreePosition(table), caretPosition,
				mTextSelectionHandler.getTextSelection(), data, true);
			executeOperation(op);
		}
	}

	private void changeTableHFIncludeAt(TableHeaderFooterDefinition data)
	{
		// The table is taken from the header or footer's parent, not from the caret.
		Operation operation = ((Table) data.getHeaderFooter().getParent()).includeAt(mCaret.getPosition(), data);
		executeOperation(operation);
	}

	private void addTableHeaderFooter(boolean isHeader, int newElementIndex) throws OperationFailedException
	{
		Table table = ElementFinder.getParentElement(mCaret.getPosition().resolve(mDocument), Table.class);
		addTableHeaderFooter(isHeader, table, newElementIndex);
	}

	protected void addTableHeaderFooter(boolean isHeader, Table table, int newElementIndex)
		throws OperationFailedException
	{
		Operation operation;
		if (isHeader)
			operation = table.insertHeader(mCaret.getPosition(), newElementIndex, getCurrentInstance());
		else
			operation = table.insertFooter(mCaret.getPosition(), newElementIndex, getCurrentInstance());
		executeOperation(operation);
	}

	private void removeTableHeaderFooter(TableHeaderFooterDefinition headerFooter) throws OperationFailedException
	{
		Table table = (Table) headerFooter.getHeaderFooter().getParent();
		Operation operation = table.removeTableElement(mCaret.getPosition(), headerFooter.getHeaderFooter(),
			getCurrentInstance());
		executeOperation(operation);
	}

	private void changeTableHeaderFooterRowCount(TableHeaderFooterDefinition data)
	{
		Table table = ElementFinder.getParentElement(mCaret.getPosition().resolve(mDocument), Table.class);
		// Failures are logged as warnings and not rethrown, unlike the add and remove methods for
		// headers and footers.
		try
		{
			Operation operation = table.changeHeaderFooterRowCount(data.getHeaderFooter(), data.getRowsNumber(),
				getCurrentInstance());
			executeOperation(operation);
		} catch (OperationFailedException e)
		{
			mLogger.warn(e.getMessage(), e);
		}
	}

	private void changeParStyle(ParStyle data)
	{
		List<Par> elements = mTextSelectionHandler.getSelectedElements(Par.class);
		TextSelection selection = mTextSelectionHandler.getTextSelection();
		// All per-paragraph changes go into one complex operation so they are executed together.
		ComplexOperation operation = new ComplexOperation(false, selection, selection);
		// The none placeholder is recognized by identity and mapped to null.
		ParStyle value = data == ActionStateManager.PAR_STYLE_NONE ? null : data;
		for (Par p : elements)
		{
			operation.addOperation(((ParStyle) p.getStyle()).changeReferencedStyle(new TreePosition(p),
				mCaret.getPosition(), mTextSelectionHandler.getTextSelection(), value, true));
		}
		executeOperation(operation.unwind());
	}

	/**
	 * Starts from a copy of the current span's properties, so a style set at the caret keeps the
	 * existing formatting. With no current span the builder stays empty.
	 */
	private SpanStyle.Builder getSpanStyleBuilderFromCurrentPosition()
	{
		SpanStyle.Builder builder = SpanStyle.builder();
		Span currentSpan = getCurrentSpan();
		if (currentSpan != null)
		{
			builder.getBuiltInstance().copyProperties((AbstractStyle) currentSpan.getStyle());
		}
		return builder;
	}

	private void changeSpanStyle(SpanStyle styles) throws OperationFailedException
	{
		// With a selection the style is applied at once. Without one, only the parent name on
		// mChangeStyleValue changes and no operation is executed here.
		if (mTextSelectionHandler.isSelected())
			changeSpanStyleOnSelection(styles);
		else
		{
			showCaret(true);
			// The builder is created once and reused. Later calls only replace its parent name.
			if (mChangeStyleValue == null)
				mChangeStyleValue = getSpanStyleBuilderFromCurrentPosition();
			mChangeStyleValue.setParentName((styles == ActionStateManager.SPAN_STYLE_NONE) ? null : styles.getName());
		}
	}

	/**
	 * Change text style of the current document position or the selected text.
	 * 
	 * @param style The new par style or one of the none style wrapper instances.
	 * @throws OperationFailedException If the changes could not be applied.
	 */
	private void changeTextStyle(ParStyle style) throws OperationFailedException
	{
		// Identity comparison with the shared none value.
		if (ActionStateManager.StyleNoneUIPropertyValue.PAR_STYLE_NONE_VALUE.getPropertyValue() == style)
		{
			changeParStyle(style);
			//in case the style to apply is "none" then the span style should be changed to "none" as well
			changeSpanStyle((SpanStyle) ActionStateManager.StyleNoneUIPropertyValue.SPAN_STYLE_NONE_VALUE.getPropertyValue());
		}
		else if (Utils.isEmpty(style.getName()))//the ui template for none style includes the span style, thus it should also be applied
		{
			// A nameless style only applies its first child span style. The paragraph style is
			// left unchanged.
			Iterable<?> it = style.getChildElementsStyles();
			if (it.iterator().hasNext())
			{
				SpanStyle spanStyle = (SpanStyle) it.iterator().next();
				changeSpanStyle(spanStyle);
			}
		}
		else
		{
			changeParStyle(style);
		}
	}

	/**
	 * Splits the text at the selection borders so styles can be set on whole spans. Listeners get
	 * the before event first and always get the after event, even on failure.
	 */
	private void changeSpanStyleOnSelection(SpanStyle styles) throws OperationFailedException
	{
		TextSelection selection = mTextSelectionHandler.getTextSelection();
		ComplexOperation operation = null;
		fireBeforeOperationExecute();
		try
		{
			if (selection.isTableSelection(mDocument))
			{
				// A table selection needs no split. An empty complex operation is executed so the
				// steps below work the same way for both cases.
				operation = new ComplexOperation(false, selection, selection);
				operation.execute(mDocument);
			}
			else
			{
				operation = getElementOperator().splitText(selection);
			}
			selection = operation.getTextSelection();
			List<Span> spanList = mTextSelectionHandler.getSelectedSpans(selection, true);
			// With no spans selected, the split is undone and the document is reformatted. No
			// change remains and nothing is recorded.
			if (spanList.isEmpty())
			{
				if (!operation.isEmpty())
				{
					operation.undo(mDocument);
					reformatDocument(true, false);
				}
				return;
			}
			SpanStyle value = styles == ActionStateManager.SPAN_STYLE_NONE ? null : styles;
			for (Span s : spanList)
			{
				// A null result means the span needs no change.
				Operation subOperation = ((SpanStyle) s.getStyle()).changeReferencedStyle(s, value, true);
				if (subOperation != null)
				{
					// Each sub-operation runs before it is added. The group is therefore recorded
					// as already executed.
					subOperation.execute(mDocument);
					operation.addOperation(subOperation);
				}
			}
			addExecutedOperation(operation, null);
		} catch (OperationFailedException e)
		{
			// On failure the split and any sub-operations already added are undone before
			// rethrowing.
			if (operation != null)
			{
				operation.undo(mDocument);
			}
			throw e;
		} finally
		{
			fireAfterOperationExecute();
		}
	}

	private void changeNumberingStyle(NumberingStyle style)
	{
		List<Par> pars = mTextSelectionHandler.getSelectedPars();
		Operation operation = getElementOperator().changeNumberingStyle(style, pars,
			mTextSelectionHandler.getTextSelection(), mCaret.getPosition());
		executeOperation(operation);
	}

	private void changeNumberingLevel(Object data)
	{
		List<Par> pars = mTextSelectionHandler.getSelectedPars();
		TextSelection selection = mTextSelectionHandler.getTextSelection();
		ComplexOperation operation = new ComplexOperation(false, selection, selection);
		// True raises the level, false lowers it, and an Integer sets an absolute level. Any other
		// data gives an empty operation.
		if (data instanceof Boolean)
		{
			pars.forEach(par -> operation.addOperation(Boolean.TRUE.equals(data) ? par.increaseNumberingRefLevel() : par
				.decreaseNumberingRefLevel()));
		}
		else if (data instanceof Integer)
		{
			pars.forEach(par -> operation.addOperation(par.changeNumberingRefLevel(((Integer) data).intValue())));
		}
		executeOperation(operation.unwind());
	}

	private void handleTableInsertion(Object data) throws OperationFailedException
	{
		// A null argument only prepares the insertion tool parameter from the current span and
		// view. A model argument performs the insertion.
		if (data == null)
		{
			checkPartResolveOperation();
			TableInsertionToolController.TableInsertParameter parameter = new TableInsertionToolController.TableInsertParameter(
				getCurrentSpan(), mCurrentView, mFormatterFactory.getFontMetricsManager());
			mActionManager.setActionParameter(ActionCode.INSERT_TABLE, parameter);
		}
		else
		{
			insertTable((TableInsertionToolController.Model) data);
		}
	}

	public void handleTableInsertionDialog(Object data) throws OperationFailedException
	{
		checkPartResolveOperation();
		ContainerElement container = ElementFinder.getParentContainerElement(mCaret.getPosition().resolve(mDocument));
		// Used when the container or view cannot be resolved or the computation throws.
		int columnCount = 20;	// set some default
		try
		{
			ParentedView parentedView = mCaret.getViewPosition().resolve(mDocumentView);
			ContainerView containerView = ViewFinder.getParentView(parentedView, ContainerView.class);
			if ((container != null) && (containerView != null))
				columnCount = TableInsertionToolController.columnCount(container, containerView,
					mFormatterFactory.getFontMetricsManager());
		} catch (RuntimeException e)
		{
			// keep the default column count
		}
		// A passed dialog parameter is reused and only its maximum column count is updated.
		// Otherwise a new one is created.
		if ((data != null) && (data instanceof InsertTableDialogParameter))
		{
			((InsertTableDialogParameter) data).setMaxColumnCount(columnCount);
		}
		else
		{
			data = new InsertTableDialogParameter(columnCount);
		}
		showDialog(DialogCode.INSERT_TABLE, data);	// open dialog
	}

	private void handleTableInsertionWithDialog(Object data) throws OperationFailedException
	{
		// Anything that is not a dialog result is ignored.
		if ((data == null) || !(data instanceof InsertTableDialogResult))
			return;
		insertTable((InsertTableDialogResult) data);
	}

	public void insertTable(InsertTableDialogResult data)
	{
		// An explicit target position wins over the caret.
		TreePosition position = data.getTargetPosition()!=null ? data.getTargetPosition() : getCaret().getPosition();
		Operation op = insertTable(data.getRowsNumber(), data.getColsNumber(), data.getHeadersNumber(),
			data.getFootersNumber(), position, data.isWithoutBorders(), data.isWithoutPadding());
		executeOperation(op);
	}

	private void insertTable(TableInsertionToolController.Model model)
	{
		TreePosition position = getCaret().getPosition();
		// The quick tool inserts tables with no headers or footers and with borders and padding.
		// The properties are shown afterwards.
		Operation op = insertTable(model.getSelectedRows(), model.getSelectedCols(), 0, 0, position, false, false);
		executeOperation(op);
		showProperties(true);
	}

	protected void insertTable(int rows, int cols, int headers, int footers, Operation deleteOperation)
		throws OperationFailedException
	{
		// Zero rows or columns is rejected before anything changes.
		if ((rows == 0) || (cols == 0))
			throw new OperationFailedException(DOMMessagesService.Instance.get().tableWithNoColumnOrNoRows());
		ComplexOperation operation = new ComplexOperation(false);
		Operation insertOperation = null;
		TreePosition start = mCaret.getPosition();
		AbstractPartInstance currentInstance = getCurrentInstance();
		TextSelection selection = mTextSelectionHandler.getTextSelection();
		// When there is a selection and no delete operation was given, the selection is deleted
		// first and the table goes where the deletion leaves the caret.
		if ((deleteOperation == null) && (selection != null))
		{
			deleteOperation = getTextSelectionDeleteOperation();
			// The fallback position is computed before the deletion runs, because it is derived
			// from the current selection.
			TreePosition after = TreePosition.fromPartPosition(new TreePosition(currentInstance.getPart()),
				mTextSelectionHandler.getPositionAfterSelectionDeletion(null), currentInstance);
			start = executeOperationQuietly(deleteOperation);
			// If executing the deletion returns no position, the precomputed one is used.
			if (start == null)
			{
				start = after;
			}
			operation.addOperation(deleteOperation);
			mCaret.setPosition(start);
		}
		insertOperation = insertTable(rows, cols, headers, footers, start, false, false);
		handleInsertionExecution(deleteOperation, insertOperation, selection, false);
	}

}
