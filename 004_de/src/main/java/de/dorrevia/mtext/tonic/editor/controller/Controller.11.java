package de.dorrevia.mtext.tonic.editor.controller;
import de.dorrevia.mtext.tonic.dom.AbstractContainer;
import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.TextSelection;
import de.dorrevia.mtext.tonic.dom.element.ResolveOperator;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.AbstractOperation;
import de.dorrevia.mtext.tonic.dom.operation.ComplexOperation;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.AbstractPart;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.ContainerPart;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.style.ParStyle;
import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Indents;
import de.dorrevia.mtext.tonic.dom.style.proptypes.LineStyle;
import de.dorrevia.mtext.tonic.dom.ui.GuideContributionInstance;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFinder;
import de.dorrevia.mtext.tonic.editor.controller.action.SaveDocumentActionParameter;
import de.dorrevia.mtext.tonic.editor.controller.bordereditor.Border;
import de.dorrevia.mtext.tonic.editor.controller.bordereditor.CellProcessor;
import de.dorrevia.mtext.tonic.editor.controller.bordereditor.ParProcessor;
import de.dorrevia.mtext.tonic.editor.controller.bordereditor.cellhandlers.AdjacentBorderAplicator;
import de.dorrevia.mtext.tonic.editor.controller.bordereditor.cellhandlers.AdjacentCellHandler;
import de.dorrevia.mtext.tonic.editor.controller.bordereditor.cellhandlers.CellBorderAplicator;
import de.dorrevia.mtext.tonic.editor.controller.bordereditor.cellhandlers.CellHandler;
import de.dorrevia.mtext.tonic.editor.controller.event.ControllerEventListener;
import de.dorrevia.mtext.tonic.module.ActionCode;
import de.dorrevia.mtext.tonic.module.DialogCode;
import de.dorrevia.mtext.tonic.module.ModuleController;
import de.dorrevia.mtext.tonic.serialize.indented.ToStringHelper;
import de.dorrevia.mtext.tonic.ui.common.DialogUI;
import de.dorrevia.mtext.tonic.ui.tool.CloseDocumentParameter;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.utils.shared.logger.Logger;
import java.util.EnumMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

public class Controller implements ModuleController<ControllerEventListener>, PartInstanceProvider, RuntimeErrorHandler, UndoManager.UndoAffectedRefResourcesProvider
{
  private Logger mLogger;

  protected Document mDocument;

  /**
   * Zentrale Instanz, ueber die alle Aenderungen am Dokumentenmodell gefuehrt 
   * werden.
   */
  protected final UndoManager mUndoManager;

  private final Caret mCaret = new Caret();

  /**
   * Part, der das aktuelle Element enthält oder selbst ist.
   */
  private Part mCurrentPart;

  /** Editor-Instanz, in deren UI dieser Controller eingetragen ist */
  private AbstractEditor mEditor;

  protected final TextSelectionHandler mTextSelectionHandler = new TextSelectionHandler(this);

  protected AbstractUIContributionManager mUIContributionManager;
  protected AbstractValidationManager mValidationManager;

  private AbstractPart mSelectedPartElement;


  /**
   * Operation, welche die für das Anlegen eines Parts nötigen Elemente anlegt. 
   * Sie wird der Operation für den Part vorangestellt. 
   */
  protected Operation mPartResolveOperation;
  private RepeatedViewIndexInfo mResolveOperationRepeatedViewIndexInfo;
  
  private CellProcessor mCellProcessor;
  /**
   * Ein Paragraph Handler, welche bei Border-Maniplulationen eines Absatzes verwendet wird.
   */
  private ParProcessor mParProcessor;

  private boolean mDocumentNew = false;

  private Queue<GuideContributionInstance> mOnCloseActionLinkQueue;
  
  private boolean mAllowSaveAnywayInConflict;
  
  /**
   * Gibt an, ob nach dem Speichern die Dokumentvalidierung für die 
   * Anzeige in @EditorUI angestossen werden soll.
   */
  private boolean mRunValidationAfterAttachInEditorUI = true;

  /**
   * Behandelt ein Klick auf einen Menu-Eintrag "Einfügen aus der Modellverwaltungl (nicht in Favouriten)"
   */
  public void handleInsertModelMenu()
  {
    fireEditorAction(ActionCode.INSERT_MODEL_MENU, null);
  }
  
  /**
   * Behandelt ein Klick auf einen Menu-Eintrag "Einfügen aus der Favourites" 
   */
  public void handleInsertFavouriteMenu()
  {
    fireEditorAction(ActionCode.INSERT_FAVOURITE_MENU, null);
  }

	/**
	 * Behandelt ein Klick auf einen Menu-Eintrag "Favourites verwalten"
	 */
  public void handleOrganizeFavouriteMenu()
  {
    fireEditorAction(ActionCode.ORGANIZE_FAVOURITE_MENU, null);
  }
  
  /**
   * Meldet einen geänderten Wert der Dokumentenbeschreibung an das Modell weiter.
   */
  private void updateDocumentDescription(String newDescription)
  {
    Operation op = mDocument.getRoot().setDocumentDescription(newDescription, true);
    executeOperation(op);
  }

  /**
   * Setzt die Einzüge der selektierten Elemente des übergebenen Typs; 
   * nicht angegebene Werte bleiben unverändert.
   * 
   * @throws OperationFailedException
   */
  private <E extends ContentElement> void handleElementIndentsChange(Class<E> elementType, 
    Property<Indents, BackgroundBorderPropertyGroup> property, Indents indents) 
    throws OperationFailedException
  {
    List<E> selection = mTextSelectionHandler.getSelectedElements(elementType);
    TextSelection textSelection = mTextSelectionHandler.getTextSelection();
    ComplexOperation complexOperation = ComplexOperation.empty(textSelection, mCaret.getPosition());
    Indents existing;
    for (E element : selection)
    {
      existing = element.getStyle().getProperty(property);
      // Values left null in the given indents keep the element's current value. For example,
      // indents (5, null, null, null) over existing (1, 2, 3, 4) give (5, 2, 3, 4).
      complexOperation.addOperation(element.changeStyleProperty(TreePosition.EMPTY, null, property, 
          new Indents( indents.getLeft() != null ? indents.getLeft() : existing.getLeft(), 
                       indents.getTop() != null ? indents.getTop() : existing.getTop(), 
                       indents.getRight() != null ? indents.getRight() : existing.getRight(),
                       indents.getBottom() != null ? indents.getBottom() : existing.getBottom())));
    }
    executeOperation(complexOperation);
  }

  /** Entfernt die für Rahmen relevanten Style-Attribute */
  private void handleElementsStyleReset(ActionCode contextActionCode) throws OperationFailedException
  {
    TextSelection selection = mTextSelectionHandler.getTextSelection();

    if (contextActionCode == ActionCode.CHANGE_BORDER_SELECTION_CELL)
    {
      ComplexOperation cellResetOperation = new ComplexOperation(false, selection, selection);

      // All four sides are listed with a null line style, so the reset covers every side of the
      // selected cells and not only some of them.
      Map<Border, LineStyle> empty = new EnumMap<Border, LineStyle>(Border.class);
      empty.put(Border.LEFT, null);
      empty.put(Border.TOP, null);
      empty.put(Border.RIGHT, null);
      empty.put(Border.BOTTOM, null);

      // Zellen-Rahmen-Properties entfernen
      CellHandler cellStyleRemover = new CellHandler.CellBorderStyleRemover(cellResetOperation, mCaret.getPosition());
      // benachbarten Cellen-Rahmen-Properties entfernen
      AdjacentBorderAplicator adjacentCellBorderRemover = new AdjacentCellHandler.AdjacentCellBorderRemover(cellResetOperation, mCaret.getPosition());

      mCellProcessor.process(empty, cellStyleRemover, adjacentCellBorderRemover);
      // speichern
      executeOperation(cellResetOperation);
    }
    else
    {
      // Action codes other than the cell and paragraph border selections leave the document
      // unchanged.
      if (contextActionCode == ActionCode.CHANGE_BORDER_SELECTION_PAR)
      {
        ComplexOperation parResetOperation = new ComplexOperation(false, selection, selection);
        // Rahmen-Eigenschaften aus den Par-Styles entfernen und für jeden Par eine Operation generieren
        List<Par> selectedPars = mTextSelectionHandler.getSelectedPars();
        for (Par par : selectedPars)
        {
          // The style is cloned so that removing the border properties does not touch the
          // paragraph's current style object. The change reaches the paragraph only through the
          // operation built from the copy.
          ParStyle clone = (ParStyle) ((ParStyle) par.getStyle()).clone();
          ParStyle cleared = CellProcessor.removeBorderProperties(clone);
          parResetOperation.addOperation(par.changeStyle(mCaret.getPosition(), cleared));
        }
        // speichern
        executeOperation(parResetOperation);
      }
    }
  }

  /**
   * Setzt Rahmen um die selektierten Zellen.
   * 
   * @param borderModel das Editor-seitige Modell
   */
  private void handleCellBordersChange(Map<Border, LineStyle> borderModel) throws OperationFailedException
  {
    // A missing border model leaves the document unchanged, and no operation is executed.
    if (borderModel == null)
      return;

    TextSelection selection = mTextSelectionHandler.getTextSelection();
    ComplexOperation complexOperation = new ComplexOperation(false, selection, selection);

    CellBorderAplicator cellBorderAplicator = new CellBorderAplicator(complexOperation, mCaret.getPosition());
    AdjacentBorderAplicator adjacentHandler = new AdjacentBorderAplicator(complexOperation, mCaret.getPosition());

    // The processor applies the model to the selected cells and to the matching sides of
    // neighbouring cells, all collected in one operation so that a single undo reverts them
    // together.
    mCellProcessor.process(borderModel, cellBorderAplicator, adjacentHandler);
    // speichern
    executeOperation(complexOperation);
  }

  /**
   * Setzt Rahmen um die selektierten Paragraphen.
   * 
   * @param borderModel das Editor-seitige Modell
   */
  private void handleParBordersChange(Map<Border, LineStyle> borderModel) throws OperationFailedException
  {
    if (borderModel == null)
      return;

    TextSelection selection = mTextSelectionHandler.getTextSelection();
    ComplexOperation complexOperation = new ComplexOperation(false, selection, selection);

    mParProcessor.applyBorderModel(borderModel, complexOperation, mCaret.getPosition());
    // speichern
    executeOperation(complexOperation);
  }

  /**
   * Gibt an, ob das Dokument im CE-Modus geöffnet ist und die Modellelemente aufgelöst werden sollen.
   */
  protected boolean isResolvingEnabled()
  {
    // bei null wird nicht resolved
    if (mEditor != null && mEditor.isEndUserEditor()) 
      return true;
    return false;
  }
    

  /**
   * Generiert alle Operationen zur Anlage oder Verwaltung aller für eine 
   * Dokumentkonstruktion benötigten Modellelemente.
   * 
   * @throws OperationFailedException
   */
  private Operation resolveParts(ActionCode code, Object data) throws OperationFailedException
  {
    // For these two codes the data must be an Operation, because the cast fails for anything else.
    // A complex operation is resolved once per contained operation, at that operation's own
    // position and selection.
    if (code == ActionCode.REPLACE_ALL || code == ActionCode.CORRECT_ALL_MISSPELLED)
    {
      Operation replaceAll = (Operation) data;

      ComplexOperation result = new ComplexOperation(false);
      result.execute(null);
      
      // Im Fall komplexer Operation (Replace All) je Einzeloperation die Resolvierung durchführen
      if (replaceAll instanceof ComplexOperation)
      {
        for (Operation o : ((ComplexOperation) replaceAll).getOperationList())
        {
          Operation singleResolve = resolveParts(code, o.getPosition(), o.getTextSelection(), true);
          // If any single resolve needs instantiation, the combined result needs it too.
          if (singleResolve != null && singleResolve.isInstantiationRequired())
          {
            result.setInstantiate(true);
          }
          result.addOperation(singleResolve);
        }
        return result.unwind();
      }   
      return resolveParts(code, replaceAll.getPosition(), replaceAll.getTextSelection(), true);
    }
    return resolveParts(code, mCaret.getPosition(), mTextSelectionHandler.getTextSelection(), true);
  }

  /**
   * Generiert alle Operationen zur Anlage oder Verwaltung aller für eine 
   * Dokumentkonstruktion benötigten Modellelemente.
   * 
   * @throws OperationFailedException
   */
  private Operation resolveParts(ActionCode code, TreePosition position, TextSelection selection, boolean resolveForEach) 
    throws OperationFailedException
  {
    // Resizing a column never creates model elements, so no resolve operation is produced.
    if (code == ActionCode.RESIZE_COLUMN)
    {
      return null;
    }
    
    // Table elements are resolved only when a column is inserted or removed and the position lies
    // inside a table cell.
    boolean resolveTable = 
      (code == ActionCode.INSERT_COLUMN || code == ActionCode.REMOVE_COLUMN) 
      && ElementFinder.getParentCell(position.resolve(mDocument)) != null;

    AbstractPartInstance instance = getCurrentInstance();

    ResolveOperator operator = new ResolveOperator();
    // Repeated-view information and the caret position are taken before resolving, because the
    // result moves the caret. The earlier position is stored as the operation's "before" so that
    // checkPartResolveOperation can put the caret back.
    RepeatedViewIndexInfo info = RepeatedViewIndexInfo.save(instance, mCaret);
    TreePosition positionBefore = mCaret.getPosition();
    ComplexOperation operation = operator.resolve(
      mDocument, mCaret.getPosition(), position, 
      selection, resolveTable, resolveForEach, instance);
    if (operation != null)
    {
      operation.setBefore(positionBefore);
      updateTreePositions(mTextSelectionHandler.getTextSelection(), mCaret.getPosition(), info, operation);
    }
    return operation == null ? null : operation.unwind();
  }

  /**
   * Wenn eine PartResolveOperation vorliegt, wird sie mit der übergebenen 
   * Operation zu einer gemeinsamen Operation zusammengefasst.
   *  
   * @param operation Die auszuführende Operation aus Sicht des Benutzers
   */
  private Operation addPartResolveOperation(Operation operation)
  {
    // The pending resolve operation is consumed here exactly once. It is wrapped ahead of the
    // user's operation and the field is then cleared, so it cannot be prepended twice.
    if (mPartResolveOperation != null && operation != null && operation instanceof AbstractOperation)
    {
      AbstractOperation mainOperation = (AbstractOperation) operation;
      ComplexOperation result = 
        ComplexOperation.wrap((AbstractOperation) mPartResolveOperation, mainOperation);

      // Stored before the field is cleared, while the combined operation still describes the
      // resolve step.
      storeRepeatedViewIndexInfo(result);
      mPartResolveOperation = null;
      // A main operation that changed the extension forces instantiation even when the resolve
      // part does not need it.
      if (!result.isInstantiationRequired() && mainOperation.isExtensionChanged())
      {
        result.setInstantiate(true);
      }
      return result;
    }
    return operation;
  }

  /**
   * Macht eine noch ausstehende Part-Resolve-Operation rückgängig und stellt 
   * Textauswahl bzw. Cursor wieder her.
   * 
   * @throws OperationFailedException
   */
  private void checkPartResolveOperation() throws OperationFailedException
  {
    // Undoes a resolve that was prepared but never combined with a user operation. Without a
    // selection, the caret returns to the operation's position. With a selection, the caret
    // returns to the position recorded before resolving.
    if (mPartResolveOperation != null)
    {
      mPartResolveOperation.undo(mDocument);

      TextSelection selection = mPartResolveOperation.getTextSelection();
      if (selection == null)
      {
        TreePosition position1 = mPartResolveOperation.getPosition();
        if (position1 != null)
        {
          mCaret.setPosition(position1);
        }
      }
      else
      {
        mTextSelectionHandler.setTextSelection(selection);
        if (mPartResolveOperation instanceof ComplexOperation
          && ((ComplexOperation) mPartResolveOperation).getBefore() != null)
        {
          mCaret.setPosition(((ComplexOperation) mPartResolveOperation).getBefore());
        }
      }

      // Both fields are reset together so that no stale repeated-view information outlives its
      // resolve operation.
      mResolveOperationRepeatedViewIndexInfo = null;
      mPartResolveOperation = null;
    }
  }

  /**
   * Aktualisiert die Textauswahlen des Controllers für die aktuelle Cursorposition nach der Ausführung der übergebenen Operation 
   */
  private void updateTreePositions(TextSelection selection, TreePosition position, RepeatedViewIndexInfo info,
      ComplexOperation operation)
  {
    // Selection and caret are always taken from the operation's result. The selection and position
    // passed in are overwritten and never read.
    selection = operation.getTextSelection();
    getTextSelectionHandler().setTextSelection(selection);
    if (selection != null)
    {
      selection.setSelectedCells(ElementFinder.findSelectedCells(selection, mDocument));
    }
    mCaret.setPosition(operation.getAfterPosition());
    // The saved repeated-view indexes are applied to the new caret and kept for the pending
    // resolve operation.
    info.restore(mCaret);
    mResolveOperationRepeatedViewIndexInfo = info;
  }

  private void changePartVisibleIf(String visibleIf)
  {
    if (mSelectedPartElement != null)
    {
      Operation operation = mSelectedPartElement.setVisibleIf(visibleIf);
      executeOperation(operation);
    }
  }

  private void changePartForEach(String forEach)
  {
    if (mSelectedPartElement != null)
    {
      Operation operation = mSelectedPartElement.setForEach(forEach);
      executeOperation(operation);
    }
  }

  private void changeResolveLoopOnEdit(Boolean resolveLoopOnEdit)
  {
    if (mSelectedPartElement != null)
    {
      Operation operation = mSelectedPartElement.setResolveLoopOnEdit(resolveLoopOnEdit);
      executeOperation(operation);
    }
  }

  protected void documentClose(Object data)
  {
    GuideContributionInstance onCloseActionLink = null;
    
    if (mUIContributionManager != null) 
    {
      // The queue of run-on-close action links is built on the first close and rebuilt when the
      // close dialog was cancelled. Each call runs at most one link, and the document is closed
      // only after the queue is empty.
      if (mOnCloseActionLinkQueue == null || mUIContributionManager.isActionLinkCloseDialogCanceled())
      {
        mOnCloseActionLinkQueue = new LinkedList<GuideContributionInstance>(mUIContributionManager.getRunOnCloseActionLinkQueue());
        mUIContributionManager.setActionLinkCloseDialogCanceled(false);
      }
      onCloseActionLink = mOnCloseActionLinkQueue.poll();
    }
    
    if (onCloseActionLink != null)
    {
      mLogger.info("Executing runOnClose Action link: "+ onCloseActionLink.getContribution().getTitle());
      
      mUIContributionManager.executeActionLink(onCloseActionLink, true);
    }
    else
    {
      // A forced close skips the save dialog even when there are unsaved changes.
      boolean forced = CloseDocumentParameter.resolveForcedClose(data);
      if (forced || !isDocumentModified())
      {
        // Close "ungeschützt" ausführen:
        fireDocumentAction(ActionCode.DOCUMENT_CLOSE, data);
      }
      else
      {
        if (isDocumentModified())
        {
          onUnsavedChangesClose(data);
        }
      }
    }
  }

  /**
   * Wird beim Schließen ausgelöst, wenn das Dokument noch ungespeicherte 
   * Änderungen enthält.
   * 
   * @param data Parameter für den Speichern-Dialog
   */
  protected void onUnsavedChangesClose(Object data)
  {
    showDialog(DialogCode.SAVE, data);
  }

  /**
   * Führt eine Speicherung des Dokuments aus.
   * @param parameter Speicherparameter; bei null wird ein neuer angelegt, 
   * jedes andere Objekt wird als Fehler angezeigt.
   * @param autosave gibt an, ob es sich um eine automatische Speicherung handelt
   */
  protected void saveDocument(Object parameter, boolean autosave)
  {
    // Compared by identity. The EMPTY parameter only marks the document as saved, and no save
    // action is fired.
    if (parameter == SaveDocumentActionParameter.EMPTY)
    {
      onDocumentSaved();
    }
    else
    {
      if (parameter == null)
      {
        // Without a parameter, a new one is built from the current XML content with the autosave
        // and save-anyway-in-conflict settings.
        parameter = new SaveDocumentActionParameter(getDocumentContent());
        if (!mDocument.getRoot().getDocumentDescriptionChanged())
        {
          updateDocumentDescription(mDocument.getRoot().getDocumentDescription());
        }
        ((SaveDocumentActionParameter) parameter).setAutosave(autosave);
        ((SaveDocumentActionParameter) parameter).setAllowSaveAnywayInConflict(mAllowSaveAnywayInConflict);
      }
      if (parameter instanceof SaveDocumentActionParameter)
      {
        if (((SaveDocumentActionParameter) parameter).getContent() == null)
        {
          ((SaveDocumentActionParameter) parameter).setContent(getDocumentContent());
        }
        updateMetadata();
        // After an explicit save request, the editor does not run validation again when it is
        // attached.
        setRunValidationAfterAttachInEditorUI(false);
        fireDocumentAction(ActionCode.DOCUMENT_SAVE, parameter);
      }
      else
      {
        // Any other parameter must be a Throwable, because the cast fails otherwise.
        showDialog(DialogCode.ERROR, new DialogUI.ErrorDialogParameter((Throwable) parameter));
      }
    }
  }

  public void setRunValidationAfterAttachInEditorUI(boolean validateDocumentAfterSave)
  {
    mRunValidationAfterAttachInEditorUI = validateDocumentAfterSave;
  }
  
  public boolean isRunValidationAfterAttachInEditorUI()
  {
    return mRunValidationAfterAttachInEditorUI;
  }
  
  /**
   * Wird nach Ausführen der Speicheraktion aufgerufen.
   */
  protected void onDocumentSaved()
  {
    // Marks the current undo state as saved and records that the document is no longer new.
    mUndoManager.markSaved();
    mDocumentNew = false;
  }

  public String getDocumentContent()
  {
    return ToStringHelper.toXMLString(mDocument.getRoot());
  }

  /**
   * 
   * @param parameter muss eine @SaveDocumentActionParameter-Instanz sein.
   */
  protected void saveDocumentAs(Object parameter) throws OperationFailedException
  {
    if (parameter instanceof SaveDocumentActionParameter)
    {
      if (((SaveDocumentActionParameter) parameter).getContent() == null)
      {
        ((SaveDocumentActionParameter) parameter).setContent(getDocumentContent());
      }
      
      SaveDocumentActionParameter param = (SaveDocumentActionParameter) parameter;
      // Without a required confirmation, the save is always treated as explicit.
      if (!param.isConfirmRequired())
      {
        param.setExplicitSave(true);
      }
      
      // An explicit save may replace an existing document. Otherwise an existing document is
      // checked first through EXIST_DOCUMENT.
      if (param.isExplicitSave())
      {
        param.setReplaceAllowed(true);
        fireDocumentAction(ActionCode.DOCUMENT_SAVE_AS, param);
      }
      else if (param.isConfirmRequired())
      {
        fireDocumentAction(ActionCode.EXIST_DOCUMENT, parameter);
      }
      else
      {
        updateMetadata();
        if (Utils.isEmpty(param.getContent()))
        {
          param.setContent(getDocumentContent());
        }
        fireDocumentAction(ActionCode.DOCUMENT_SAVE_AS, param);
      }
    }
    else
    {
      // A parameter that is not a SaveDocumentActionParameter must be a Throwable.
      showDialog(DialogCode.ERROR, new DialogUI.ErrorDialogParameter((Throwable) parameter));
    }
  }

  /**
   * Aktualisiert den Validierungsstatus des Dokuments.
   */
  private void updateMetadata()
  {
    if (mValidationManager != null)
    {
      mValidationManager.updateValidationState(mDocument.getRoot());
    }
  }
  
  private void changeColumnCount(Object data) throws OperationFailedException
  {
    TextSelection selection = mTextSelectionHandler.getTextSelection();
    
    // The before and after events always come in pairs, and the finally block sends the after
    // event even when an operation fails.
    fireBeforeOperationExecute();
    try
    {
      // A missing selection counts like a table selection. In both cases the column count is set
      // directly on the selected containers, unless the caret lies in a container part.
      boolean hasSelection = selection == null || selection.isTableSelection(mDocument);
      boolean inPart = false;
      if (hasSelection)
      {
        AbstractContainer parentContainer = ElementFinder.getParentContainer(getCurrentSpan());
        boolean inParentTreeOf = new TreePosition(parentContainer).isInParentTreeOf(new TreePosition(mCurrentPart));
        // In a container part, the selection is widened to the whole part, from its first span to
        // the end of its last span. The containers are then split instead of being restyled in
        // place.
        if (inParentTreeOf && mCurrentPart instanceof ContainerPart)
        {
          inPart = true;
          
          TreePosition startPosition = new TreePosition(ElementFinder.findFirstSpan(mCurrentPart));
          Span findLastSpan = ElementFinder.findLastSpan(mCurrentPart);
          // The end lies after the last character of the last span, as measured for the current
          // instance.
          TreePosition endPosition = new TreePosition(findLastSpan, findLastSpan.length(getCurrentInstance()));
          selection =  new TextSelection(startPosition, endPosition, true, getCurrentInstance(), getCurrentInstance());
          hasSelection = false;
        }
      }
      if (hasSelection)
      {
        changeElementStyle(AbstractContainer.class, ActionCode.CHANGE_COLUMN_COUNT, data);
      }
      else
      {
        List<AbstractContainer> containers = mTextSelectionHandler.getSelectedContainers();
        ComplexOperation operation = getElementOperator().splitContainer(selection, containers);
        if (operation != null)
        {
          for (AbstractContainer container : containers)
          {
            Operation op = container.getStyleChangeOperation(mCaret.getPosition(), 
                getElementStyleChangeValue(ActionCode.CHANGE_COLUMN_COUNT, container, data));
            if (op != null)
            {
              // Each style change is executed at once and then added. The whole operation is
              // registered as already executed, so it is not run a second time.
              op.execute(mDocument);
              operation.addOperation(op);
            }
          }
          addExecutedOperation(operation, null);
          if (inPart)
          {
            TreePosition startPosition = operation.getTextSelection().getStartPosition();
            // After splitting a part, the caret moves to the start of the new selection.
            setCaretPosition(startPosition, false);
          }
        }
        else
        {
          // If the containers cannot be split, the column count is changed on them as a plain
          // style change.
          changeElementStyle(AbstractContainer.class, ActionCode.CHANGE_COLUMN_COUNT, data);
        }
      }
    }
    finally
    {
      fireAfterOperationExecute();
    }
  }

  private <T, X extends PropertyGroup, E extends ContentElement> void changeElementStyle(Class<E> elementClass, 
      ActionCode actionCode, Object data) throws OperationFailedException
  {
    TextSelection selection = mTextSelectionHandler.getTextSelection();
    ComplexOperation operation = new ComplexOperation(false, selection, selection);
    List<E> elements = mTextSelectionHandler.getSelectedElements(elementClass);
    for (E element : elements)
    {
      operation.addOperation(element.getStyleChangeOperation(mCaret.getPosition(), 
        getElementStyleChangeValue(actionCode, element, data)));
    }
    // Without a text selection, the unwound operation is executed instead of the wrapper.
    executeOperation(selection == null ? operation.unwind() : operation);
  }

}
