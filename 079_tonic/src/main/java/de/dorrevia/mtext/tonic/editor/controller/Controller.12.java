package de.dorrevia.mtext.tonic.editor.controller;
import de.dorrevia.mtext.tonic.dom.AbstractSectionContainer;
import de.dorrevia.mtext.tonic.dom.Container;
import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.Numbering;
import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.Table;
import de.dorrevia.mtext.tonic.dom.TextSelection;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.ComplexOperation;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.style.AbstractStyle;
import de.dorrevia.mtext.tonic.dom.style.NumberingStyle;
import de.dorrevia.mtext.tonic.dom.style.ParStyle;
import de.dorrevia.mtext.tonic.dom.style.PropertyValues;
import de.dorrevia.mtext.tonic.dom.style.SpanStyle;
import de.dorrevia.mtext.tonic.dom.style.TableStyle;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PropertyGroup;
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
import de.dorrevia.mtext.tonic.module.ActionCode;
import de.dorrevia.mtext.tonic.module.ModuleController;
import de.dorrevia.mtext.tonic.ui.common.GridActionParameter;
import de.dorrevia.mtext.tonic.ui.tool.TableInsertionToolController;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.utils.shared.logger.Logger;
import de.dorrevia.mtext.tonic.view.ContentView;
import de.dorrevia.mtext.tonic.view.ParView;
import java.util.List;

/**
 * Turns editor actions into document operations, applied at the caret position or to the text
 * selection.
 */
public class Controller
  implements ModuleController<ControllerEventListener>,
             PartInstanceProvider,
             RuntimeErrorHandler,
             UndoManager.UndoAffectedRefResourcesProvider
{
  private Logger mLogger;

  protected Document mDocument;

  private final FormatterFactory mFormatterFactory;

  private final Caret mCaret = new Caret();

  private ContentView mCurrentView;

  private SpanStyle.Builder mChangeStyleValue;

  protected final TextSelectionHandler mTextSelectionHandler = new TextSelectionHandler(this);

  protected final ActionStateManager mActionManager;

  private <T, X extends PropertyGroup, E extends ContentElement> void changeElementStyle(Class<E> elementClass, ActionCode actionCode,
                                                                                        Object data) throws OperationFailedException
  {
    TextSelection selection = mTextSelectionHandler.getTextSelection();
    // The current selection is used as both the before and after selection of the composite.
    ComplexOperation operation = new ComplexOperation(false, selection, selection);

    List<E> elements = mTextSelectionHandler.getSelectedElements(elementClass);
    for (E element : elements)
      operation.addOperation(element.getStyleChangeOperation(mCaret.getPosition(), getElementStyleChangeValue(actionCode, element, data)));

    // With a selection, the composite built with that selection is executed whole. Without one, it
    // is passed through unwind() first.
    executeOperation(selection == null ? operation.unwind() : operation);
  }

  private <E extends ContentElement> PropertyValues getElementStyleChangeValue(ActionCode action, E element, Object data)
  {
    StyleChangeAction styleAction;

    switch (action)
    {
      case CHANGE_PAR_LINE_SPACING_VALUE:
        Font selectionFont = mTextSelectionHandler.getSelectionFont();
        // Falls back to 12000 when the selection has no font.
        styleAction = new LineSpacingStyleChange((Par)element, (UnitValue)data, selectionFont == null ? 12000 : selectionFont.getSize());
        break;
      case CHANGE_PAR_TAB_POSITION:
      {
        List<ParView> views = (List<ParView>)getElementViews(element);
        // The tab position depends on the width of the first view, so a paragraph without a view
        // is left unchanged.
        if (Utils.isEmpty(views))
          return PropertyValues.NO_CHANGE;
        styleAction = new TabStyleChange((Par)element, (GridActionParameter)data, views.get(0).getSize().getX());
        break;
      }
      case CHANGE_PAR_TAB_TYPE:
      case CHANGE_PAR_TAB_STYLE:
        // -1 is passed in place of a view width, so type and style changes also work for a
        // paragraph that has no view.
        styleAction = new TabStyleChange((Par)element, (GridActionParameter)data, -1);
        break;
      case CHANGE_PAR_TAB_ADD:
      {
        List<ParView> views = (List<ParView>)getElementViews(element);
        // The new tab also needs the width of the first view. Without one the paragraph is left
        // unchanged.
        if (Utils.isEmpty(views))
          return PropertyValues.NO_CHANGE;
        styleAction = new TabsStyleChange((Par)element, (Tab)data, views.get(0).getSize().getX());
        break;
      }
      case CHANGE_PAR_TAB_REMOVE:
        // Unboxing the data means a null tab index throws a NullPointerException.
        styleAction = new TabsStyleChange((Par)element, (int)data);
        break;
      case CHANGE_PAR_NUMBERING_LEVEL_SYMBOL:
      {
        Span span = getCurrentSpan();
        if (span == null)
          return PropertyValues.NO_CHANGE;
        if (data == NumberingType.IMAGE && isEndUserEditor())
        {
          // image numbering symbols are not applied in the end-user editor; only the actions are refreshed
          mActionManager.updateNumberingActions((Par)span.getParentContentElement());
          return PropertyValues.NO_CHANGE;
        }
        Par par = (Par)span.getParentContentElement();
        // The level comes from the paragraph of the current span, not from the element, so every
        // selected numbering gets the level of the caret's paragraph changed.
        styleAction = new NumberingLevelSymbolStyleChange(((NumberingStyle)((Numbering)element).getStyle()).getLevels(), par.getNumberingRef().getLevel(), data);
        break;
      }
      case CHANGE_PAR_NUMBERING_LEVEL_IMAGE_URI:
      {
        Span span = getCurrentSpan();
        if (span == null)
          return PropertyValues.NO_CHANGE;

        Par par = (Par)span.getParentContentElement();
        styleAction = new NumberingLevelImageStyleChange(((NumberingStyle)((Numbering)element).getStyle()).getLevels(), par.getNumberingRef().getLevel(), (String)data);
        break;
      }
      case CHANGE_PAR_NUMBERING_LEVEL_SYMBOL_INDENT:
      case CHANGE_PAR_NUMBERING_LEVEL_FIRST_INDENT:
      case CHANGE_PAR_NUMBERING_LEVEL_TEXT_INDENT:
      {
        Span span = getCurrentSpan();
        if (span == null)
          return PropertyValues.NO_CHANGE;

        Par par = (Par)span.getParentContentElement();
        styleAction = new NumberingLevelIndentsStyleChange(((NumberingStyle)((Numbering)element).getStyle()).getLevels(), par.getNumberingRef().getLevel(), (UnitValue)data, action);
        break;
      }
      case CHANGE_PAR_NUMBERING_LEVEL_INCLUDE_PREVIOUS:
      {
        Span span = getCurrentSpan();
        if (span == null)
          return PropertyValues.NO_CHANGE;

        Par par = (Par)span.getParentContentElement();
        styleAction = new NumberingLevelPatternStyleChange(((NumberingStyle)((Numbering)element).getStyle()).getLevels(), par.getNumberingRef().getLevel(), (Boolean)data);
        break;
      }
      case CHANGE_NUMBERING_INDENTS:
        styleAction = new NumberingIndentsChange(((NumberingStyle)((Numbering)element).getStyle()).getLevels(), (Boolean)data);
        break;
      case CHANGE_PAR_NUMBERING_LEVEL_FONT_FAMILY:
      {
        Span span = getCurrentSpan();
        if (span == null)
          return PropertyValues.NO_CHANGE;

        Par par = (Par)span.getParentContentElement();
        styleAction = new NumberingLevelFontFamilyChange(((NumberingStyle)((Numbering)element).getStyle()).getLevels(), par.getNumberingRef().getLevel(), new FontFamily((String)data));
        break;
      }
      case CHANGE_PAR_NUMBERING_LEVEL_FONT_SIZE:
      {
        Span span = getCurrentSpan();
        if (span == null)
          return PropertyValues.NO_CHANGE;

        Par par = (Par)span.getParentContentElement();

        UnitValue value = (UnitValue)data;
        // The size is normalized before it goes into the numbering level.
        FontSize newValue = FontSize.getNormalizedSize(value);

        par = (Par)span.getParentContentElement();
        styleAction = new NumberingLevelFontSizeChange(((NumberingStyle)((Numbering)element).getStyle()).getLevels(), par.getNumberingRef().getLevel(), newValue);
        break;
      }
      case CHANGE_PAR_NUMBERING_LEVEL_FONT_STYLE:
      {
        Span span = getCurrentSpan();
        if (span == null)
          return PropertyValues.NO_CHANGE;

        Par par = (Par)span.getParentContentElement();
        // The current span's own font style is passed as the default for the numbering level.
        FontStyleValue defaultFontStyle = ((SpanStyle)getCurrentSpan().getStyle()).getFontStyle();
        styleAction = new NumberingLevelFontStyleChange(((NumberingStyle)((Numbering)element).getStyle()).getLevels(), par.getNumberingRef().getLevel(), (FontStyle)data, defaultFontStyle);
        break;
      }
      case CHANGE_PAR_NUMBERING_LEVEL_TEXT_COLOR:
      {
        Span span = getCurrentSpan();
        if (span == null)
          return PropertyValues.NO_CHANGE;

        Par par = (Par)span.getParentContentElement();
        styleAction = new NumberingLevelTextColorChange(((NumberingStyle)((Numbering)element).getStyle()).getLevels(), par.getNumberingRef().getLevel(), (Color)data);
        break;
      }
      case CHANGE_COLUMN_COUNT:
        styleAction = new ColumnsDefinitionStyleChange((AbstractSectionContainer)element, (Integer)data);
        break;
      case CHANGE_COLUMN_WIDTH:
      case CHANGE_COLUMN_GAP:
        styleAction = new ColumnDefinitionStyleChange((Container)element, (GridActionParameter)data);
        break;
      // Action codes not listed here leave the element unchanged.
      default:
        styleAction = null;
        break;
    }

    if (styleAction == null)
      return PropertyValues.NO_CHANGE;

    return styleAction.evaluateStyle();
  }

  @Override
  public boolean isActionEnabled(Enum action, Object parameter)
  {
    return mActionManager.isActionEnabled(action, parameter);
  }

  @Override
  public boolean isEditEnabled()
  {
    return mActionManager.isEditEnabled();
  }

  protected boolean isApplyDataProvisioning()
  {
    // default implementation
    return true;
  }

  protected void showExecuteProvisioningButton(boolean show)
  {
    // The provisioning action is shown and enabled together, so it is never visible while
    // disabled, or the reverse.
    mActionManager.setActionVisibleState(ActionCode.EXECUTE_DATA_PROVISIONING, show);
    mActionManager.setActionEnabledState(ActionCode.EXECUTE_DATA_PROVISIONING, show);
  }

  @Override
  public void showProperties(Boolean shown)
  {
    // A null flag counts as hidden.
    boolean value = shown == null ? false : shown.booleanValue();
    firePropertiesShown(value);
  }

  private void changeTableStyle(TableStyle data)
  {
    TreePosition caretPosition = mCaret.getPosition();
    Element element = caretPosition.resolve(getDocument());
    Table table = ElementFinder.getParentElement(element, Table.class);
    if (table != null)
    {
      if (data != null)
      {
        String currentName = ((TableStyle)table.getStyle()).getParentName();
        // Choosing the style the table already references clears the reference, so the same action
        // toggles the style on and off.
        if (currentName != null && currentName.equals(data.getName()))
          data = null;
      }
      Operation op = ((TableStyle)table.getStyle()).changeReferencedStyle(new TreePosition(table),
        caretPosition, mTextSelectionHandler.getTextSelection(), data, true);
      executeOperation(op);
    }
  }

  private void changeTableHFIncludeAt(TableHeaderFooterDefinition data)
  {
    // The table is taken from the header/footer's parent, not from the caret position.
    Operation operation = ((Table)data.getHeaderFooter().getParent()).includeAt(mCaret.getPosition(), data);
    executeOperation(operation);
  }

  private void addTableHeaderFooter(boolean isHeader, int newElementIndex) throws OperationFailedException
  {
    // The caret must be inside a table. Otherwise table is null and the overload throws a
    // NullPointerException.
    Table table = ElementFinder.getParentElement(mCaret.getPosition().resolve(mDocument), Table.class);
    addTableHeaderFooter(isHeader, table, newElementIndex);
  }

  protected void addTableHeaderFooter(boolean isHeader, Table table, int newElementIndex) throws OperationFailedException
  {
    Operation operation = isHeader ? table.insertHeader(mCaret.getPosition(), newElementIndex, getCurrentInstance()) :
      table.insertFooter(mCaret.getPosition(), newElementIndex, getCurrentInstance());
    executeOperation(operation);
  }

  private void removeTableHeaderFooter(TableHeaderFooterDefinition headerFooter) throws OperationFailedException
  {
    Table table = (Table)headerFooter.getHeaderFooter().getParent();
    Operation operation = table.removeTableElement(mCaret.getPosition(), headerFooter.getHeaderFooter(), getCurrentInstance());
    executeOperation(operation);
  }

  private void changeTableHeaderFooterRowCount(TableHeaderFooterDefinition data)
  {
    // The caret must be inside a table. Only OperationFailedException is caught, and it is logged
    // rather than rethrown.
    Table table = ElementFinder.getParentElement(mCaret.getPosition().resolve(mDocument), Table.class);
    try
    {
      Operation operation = table.changeHeaderFooterRowCount(data.getHeaderFooter(), data.getRowsNumber(), getCurrentInstance());
      executeOperation(operation);
    }
    catch (OperationFailedException e)
    {
      mLogger.warn(e.getMessage(), e);
    }
  }

  private void changeParStyle(ParStyle data)
  {
    List<Par> elements = mTextSelectionHandler.getSelectedElements(Par.class);
    TextSelection selection = mTextSelectionHandler.getTextSelection();
    ComplexOperation operation = new ComplexOperation(false, selection, selection);
    // The "none" entry is matched by identity and becomes null, which clears the paragraph's style
    // reference.
    ParStyle value = (data == ActionStateManager.PAR_STYLE_NONE) ? null : data;
    for (Par p : elements)
    {
      operation.addOperation((((ParStyle)p.getStyle()).changeReferencedStyle(new TreePosition(p),
        mCaret.getPosition(), mTextSelectionHandler.getTextSelection(), value, true)));
    }
    // The composite is always unwound here, whether or not there is a selection.
    executeOperation(operation.unwind());
  }

  private SpanStyle.Builder getSpanStyleBuilderFromCurrentPosition()
  {
    SpanStyle.Builder builder = SpanStyle.builder();
    Span currentSpan = getCurrentSpan();
    // Without a current span, the builder starts from an empty style.
    if (currentSpan != null)
      builder.getBuiltInstance().copyProperties(currentSpan.getStyle());
    return builder;
  }

  private void changeSpanStyle(SpanStyle styles) throws OperationFailedException
  {
    if (mTextSelectionHandler.isSelected())
    {
      changeSpanStyleOnSelection(styles);
    }
    else
    {
      showCaret(true);
      // Without a selection the style is not applied to text. It is kept as a pending builder,
      // seeded once from the current span's style, and later calls only replace its parent name.
      if (mChangeStyleValue == null)
        mChangeStyleValue = getSpanStyleBuilderFromCurrentPosition();
      mChangeStyleValue.setParentName(styles == ActionStateManager.SPAN_STYLE_NONE ? null : styles.getName());
    }
  }

  private void changeTextStyle(ParStyle style) throws OperationFailedException
  {
    // Matched by identity: "none" clears both the paragraph style and the span style.
    if (ActionStateManager.StyleNoneUIPropertyValue.PAR_STYLE_NONE_VALUE.getPropertyValue() == style)
    {
      changeParStyle(style);
      changeSpanStyle((SpanStyle)ActionStateManager.StyleNoneUIPropertyValue.SPAN_STYLE_NONE_VALUE.getPropertyValue());
    }
    else if (Utils.isEmpty(style.getName()))
    {
      // A style without a name is applied through its first child span style. If it has no
      // children, nothing changes.
      Iterable it = style.getChildElementsStyles();
      if (it.iterator().hasNext())
      {
        SpanStyle spanStyle = (SpanStyle)it.iterator().next();
        changeSpanStyle(spanStyle);
      }
    }
    else
    {
      changeParStyle(style);
    }
  }

  private void changeSpanStyleOnSelection(SpanStyle styles) throws OperationFailedException
  {
    TextSelection selection = mTextSelectionHandler.getTextSelection();

    ComplexOperation operation = null;

    // The before and after events are always paired, because the after event is fired in finally
    // even when an exception is thrown.
    fireBeforeOperationExecute();
    try
    {
      if (selection.isTableSelection((Document)mDocument))
      {
        // we do not semantically change the structure of the document, but nevertheless
        // an operation is created to be able to undo the style change
        operation = new ComplexOperation(false, selection, selection);
        operation.execute(mDocument);
      }
      else
      {
        operation = getElementOperator().splitText(selection);
      }

      // The split can change the span boundaries, so the selection is taken from the operation
      // rather than the original one.
      selection = operation.getTextSelection();

      List<Span> spanList = mTextSelectionHandler.getSelectedSpans(selection, true);
      // If no spans are selected, any text split is reverted and nothing is added to the undo
      // history.
      if (spanList.isEmpty())
      {
        // no spans selected: revert the text split, if any
        if (!operation.isEmpty())
        {
          operation.undo(mDocument);
          // reformat after the undo
          reformatDocument(true, false);
        }
      }
      else
      {
        // The "none" style is matched by identity and becomes null to clear the span's style
        // reference.
        SpanStyle value = styles == ActionStateManager.SPAN_STYLE_NONE ? null : styles;
        for (Span s : spanList)
        {
          // Spans whose style needs no change return null and are skipped.
          Operation subOperation = s.getStyle().changeReferencedStyle(s, value, true);
          if (subOperation != null)
          {
            subOperation.execute((Document)mDocument);
            operation.addOperation(subOperation);
          }
        }
        // Each sub-operation has already run, so the composite is recorded as executed instead of
        // being run again.
        addExecutedOperation(operation, null);
      }
    }
    catch (OperationFailedException e)
    {
      // On failure, the steps already applied (split plus sub-operations) are undone before the
      // exception is rethrown, so the document is left as it was.
      if (operation != null)
        operation.undo((Document)mDocument);
      throw e;
    }
    finally
    {
      fireAfterOperationExecute();
    }
  }

  private void changeNumberingStyle(NumberingStyle style)
  {
    List<Par> pars = mTextSelectionHandler.getSelectedPars();
    Operation operation = getElementOperator().changeNumberingStyle(style, pars, mTextSelectionHandler.getTextSelection(), mCaret.getPosition());
  	executeOperation(operation);
  }

  private void changeNumberingLevel(Object data)
  {
    List<Par> pars = mTextSelectionHandler.getSelectedPars();
    TextSelection selection = mTextSelectionHandler.getTextSelection();
    ComplexOperation operation = new ComplexOperation(false, selection, selection);
    if (data instanceof Boolean)
    {
      // TRUE raises the level and FALSE lowers it. Any other data type leaves the composite empty
      // before it is executed.
      pars.forEach(par -> operation.addOperation(Boolean.TRUE.equals(data) ? par.increaseNumberingRefLevel() : par.decreaseNumberingRefLevel()));
    }
    else if (data instanceof Integer)
    {
      // An Integer sets an absolute level on every selected paragraph.
      pars.forEach(par -> operation.addOperation(par.changeNumberingRefLevel((Integer)data)));
    }
    executeOperation(operation.unwind());
  }

  private void handleTableInsertion(Object data) throws OperationFailedException
  {
    // Without data, the insertion tool is given a parameter built from the caret span, the current
    // view and the font metrics. With data, the table is inserted from the tool's model.
    if (data == null)
    {
      checkPartResolveOperation();

      TableInsertionToolController.TableInsertParameter parameter = new TableInsertionToolController.TableInsertParameter(getCurrentSpan(),
                                                                                                                          mCurrentView,
                                                                                                                          mFormatterFactory.getFontMetricsManager());
      mActionManager.setActionParameter(ActionCode.INSERT_TABLE, parameter);
    }
    else
    {
      insertTable((TableInsertionToolController.Model)data);
    }
  }
}
