package de.dorrevia.mtext.editor.ui;
import de.dorrevia.mtext.api.editor.OperationAbortedException;
import de.dorrevia.mtext.api.editor.OperationFailedException;
import de.dorrevia.mtext.editor.model.Border;
import de.dorrevia.mtext.editor.model.BulletType;
import de.dorrevia.mtext.editor.model.CommandList;
import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.editor.model.Document;
import de.dorrevia.mtext.editor.model.DocumentOperation;
import de.dorrevia.mtext.editor.model.DocumentSection;
import de.dorrevia.mtext.editor.model.DocumentUserInformation;
import de.dorrevia.mtext.editor.model.Drift;
import de.dorrevia.mtext.editor.model.Element;
import de.dorrevia.mtext.editor.model.ElementType;
import de.dorrevia.mtext.editor.model.FieldElement;
import de.dorrevia.mtext.editor.model.MTextDateFormat;
import de.dorrevia.mtext.editor.model.ParagraphIndents;
import de.dorrevia.mtext.editor.model.Signature;
import de.dorrevia.mtext.editor.model.SignatureType;
import de.dorrevia.mtext.editor.model.SpellcheckerEngine;
import de.dorrevia.mtext.editor.model.TableCell;
import de.dorrevia.mtext.editor.model.UndoManager;
import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.mtext.editor.model.VisibilityFilter;
import de.dorrevia.mtext.editor.ui.dialog.CellBordersDialogValues;
import de.dorrevia.mtext.editor.ui.dialog.ColumnsDialogInput;
import de.dorrevia.mtext.editor.ui.dialog.ColumnsDialogResults;
import de.dorrevia.mtext.editor.ui.dialog.IConfigurationDialog;
import de.dorrevia.mtext.editor.ui.dialog.IFieldDialog;
import de.dorrevia.mtext.editor.ui.dialog.ISpellcheckDialog;
import de.dorrevia.mtext.editor.ui.dialog.ISpellcheckDialogListener;
import de.dorrevia.mtext.editor.ui.dialog.TriState;
import de.dorrevia.mtext.editor.view.Caret;
import de.dorrevia.mtext.editor.view.MultiSelection;
import de.dorrevia.mtext.editor.view.Selection;
import de.dorrevia.mtext.util.gui.SwingUIUpdate;
import de.dorrevia.mtext.util.options.OptionStorage;
import java.util.ArrayList;
import java.util.HashMap;

public abstract class Editor extends AbstractWindow implements IEditorWindow,
                                                               IProgressParent,
                                                               IFavouritesLoadedListener
{
   /**
    * Two default character widths, in twips.
    */
   private static final int DEFAULT_RIGHT_INDENT = 2 * Constants.DEFAULT_CHAR_WIDTH_TWIPS;

   private IFieldDialog mFieldDialog;

   EditorOptions mOptions;

   private SpellcheckerEngine mSpellcheckerEngine;

   /** The spellcheck dialog if opened. */
   private ISpellcheckDialog mSpellCheckDialog;

   private static final ElementType[] ALL_ELEMENTS;

   /**
    * Holds the dialog's choice so that it can be read after the runnable has been run through
    * SwingUIUpdate.
    */
   private class SignDocumentDialogRunnable implements Runnable
   {
      private SignatureType mResult;
      private final SignatureType mDefaultType;
      private final DocumentUserInformation mUserInfo;

      public SignDocumentDialogRunnable(DocumentUserInformation userInfo, SignatureType defaultType)
      {
         mUserInfo = userInfo;
         mDefaultType = defaultType;
      }

      @Override
      public void run()
      {
         mResult = getDialogFactory().showSignatureDialog(getWindow(), mUserInfo, mDefaultType,
               getUI().isSignaturePasswordRequired(getMTextClient()));
      }

      public SignatureType getResult()
      {
         return mResult;
      }
   }

   private void setFilterValue(VisibilityFilter filter, ElementType what, boolean hidden)
   {
      if (hidden)
      {
         filter.addHidden(what);
         // Include marks follow model marks in both directions, so the two are never left in
         // different states by this method.
         if (ElementType.MODEL_MARK.equals(what))
            filter.addHidden(ElementType.INCLUDE_MARK);
      }
      else
      {
         filter.removeHidden(what);
         if (ElementType.MODEL_MARK.equals(what))
            filter.removeHidden(ElementType.INCLUDE_MARK);
      }
      // A selected per-type action means the type is visible.
      selectAction(EditorAction.TOGGLE_VISIBILITY, what, !hidden);
   }

   /**
    * Toggle the visibility of elements of the given type. If <code>what</code>
    * equals <code>null</code>, then all elements get toggled.
    * 
    * @param what The element type to be toggled, or <code>null</code>.
    */
   private void performToggleVisibility(ElementType what) throws OperationFailedException
   {
      Document document = getDocument();

      // Every return in the try block still runs endUpdate in finally, so the document update is
      // always closed.
      document.beginUpdate();
      try
      {
         VisibilityFilter filter = document.getVisibilityFilter();
         if (what == null)
         {
            // Toggle-all rule: if any type is hidden, everything is shown. Everything is hidden
            // only when no type is hidden yet.
            boolean value = true;
            for (int i = 0; i < ALL_ELEMENTS.length; i++)
            {
               ElementType t = ALL_ELEMENTS[i];
               if (filter.isHidden(t))
               {
                  value = false;
                  break;
               }
            }
            for (int i = 0; i < ALL_ELEMENTS.length; i++)
            {
               setFilterValue(filter, ALL_ELEMENTS[i], value);
            }
            selectAction(EditorAction.TOGGLE_VISIBILITY, null, !value);
            return;
         }
         else
         {
            boolean newValue = !filter.isHidden(what);
            setFilterValue(filter, what, newValue);

            // The toggle-all action is selected only while no type in ALL_ELEMENTS is hidden.
            boolean value = true;
            for (int i = 0; i < ALL_ELEMENTS.length; i++)
            {
               ElementType t = ALL_ELEMENTS[i];
               if (filter.isHidden(t))
               {
                  value = false;
                  break;
               }
            }
            selectAction(EditorAction.TOGGLE_VISIBILITY, null, value);
            return;
         }
      }
      finally
      {
         document.endUpdate();
      }
   }

   /**
    * Toggle the online spellcheck property.
    */
   private void performToggleOnlineSpellcheck()
   {
      setOnlineSpellcheck(!mOptions.isOnlineSpellcheck());
   }

   private void setOnlineSpellcheck(boolean value)
   {
      Document document = getDocument();
      if (value != mOptions.isOnlineSpellcheck())
      {
         mOptions.setOnlineSpellcheck(value);
         // The option is persisted only when its value actually changes.
         getOptionStorage().saveOption(mOptions.getOption("OnlineSpellcheck"));
      }
      if (value != document.isOnlineSpelling())
         document.setOnlineSpelling(value && mSpellcheckerEngine.isInitialized());
      selectAction(EditorAction.TOGGLE_ONLINE_SPELLCHECK, null, value);
   }

   private boolean isPreviousNumbering()
   {
      return getEditorInput().isPreviousNumbering();
   }

   /**
    * Toggle the paragraph's bullet style to <code>type</code>.
    * 
    * @param type the bullet type
    */
   private void performToggleBullet(BulletType type)
   {
      getEditorInput().toggleBullet(type);
   }

   /**
    * Increase indents for all marked paragraphs.
    */
   private void performIncreaseIndents()
   {
      getEditorInput().increaseIndents();
   }

   /**
    * Decrease indents for all marked paragraphs.
    */
   private void performDecreaseIndents()
   {
      getEditorInput().decreaseIndents();
   }

   private void performEditCurrentField()
   {
      Caret caret = getCaret();
      // With a selection, the field is looked up at the selection start instead of the caret
      // position.
      int pos = caret.isSomethingSelected() ? caret.getSelectionStart() : caret.getDocumentPosition();
      Document document = getDocument();
      Element element = document.getElementAt(pos);
      if (element instanceof FieldElement)
      {
         // One field dialog is created lazily and shared by editing and inserting fields.
         if (mFieldDialog == null)
            mFieldDialog = getDialogFactory().newFieldDialog(getWindow(),
                  getUI().getOptionStorage());
         CommandList vars = (CommandList) getDocument().getVariableValues();
         mFieldDialog.setPosition(pos, document.getPartAtPosition(pos));
         mFieldDialog.setVariables(vars);
         if (mFieldDialog.execute() == 1)
         {
            VariableName[] varName = mFieldDialog.getResult();
            // Only the first chosen variable replaces the field. An empty result changes nothing.
            if (varName != null && varName.length > 0)
            {
               getEditorInput().replaceVariable(pos, varName[0]);
            }
         }
      }
   }

   private void performInsertField() throws OperationAbortedException
   {
      Caret caret = getCaret();
      int pos = caret.isSomethingSelected() ? caret.getSelectionStart() : caret.getDocumentPosition();
      if (mFieldDialog == null)
         mFieldDialog = getDialogFactory().newFieldDialog(getWindow(),
               getUI().getOptionStorage());
      CommandList vars = (CommandList) getDocument().getVariableValues();
      mFieldDialog.setPosition(pos, getDocument().getPartAtPosition(pos));
      mFieldDialog.setVariables(vars);
      mFieldDialog.setTreeContent(getDocument().getDataProviderManager());
      if (mFieldDialog.execute() == 1)
      {
         VariableName[] varName = mFieldDialog.getResult();
         if (varName != null)
         {
            for (int i = 0; i < varName.length; i++)
            {
               // Several variables are separated by single spaces, with none before the first.
               if (i > 0)
                  getEditorInput().input(' ', 0);
               getEditorInput().insertVariable(varName[i]);
            }
         }
      }
   }

   private void performConfigurationDialog()
   {
      IConfigurationDialog dialog = getDialogFactory().newConfigurationDialog(getWindow());
      UI ui = getUI();
      OptionStorage stg = ui.getOptionStorage().getSubStorage("list");
      DocumentListOptions documentListOptions = new DocumentListOptions();
      documentListOptions.load(stg);
      dialog.setOptions(getUIOptions(), getOptions(), null, documentListOptions, ui.getPrinterOptions());
      if (dialog.execute() == 1)
      {
         setOptions(dialog.getEditorOptions());
         DocumentListWindow documentListWindow = ui.findDocumentListWindow();
         // An open list window takes the new list options. Otherwise they are stored directly in
         // the "list" sub-storage.
         if (documentListWindow != null)
            documentListWindow.setOptions(dialog.getDocumentListOptions());
         else
            dialog.getDocumentListOptions().store(stg);
         ui.setUIOptions(dialog.getUIOptions());
         ui.setPrinterOptions(dialog.getPrinterOptions());
         ui.storePrinterOptions(true);
      }
   }

   private void performSpellcheckDialog(boolean showOnlyBlackListErrors)
   {
      // An existing visible dialog is reused only to hide it; otherwise a new one is created.
      if (mSpellCheckDialog != null && mSpellCheckDialog.isVisible())
      {
         // An open dialog is hidden again, so the action toggles it.
         mSpellCheckDialog.setVisible(false);
      }
      else
      {
         mSpellCheckDialog = getDialogFactory().newSpellcheckDialog(getWindow(),
               mSpellcheckerEngine, getOptionStorage(), showOnlyBlackListErrors);
         mSpellCheckDialog.setDocument(new SpellDocumentAdapter(getDocument()));
         mSpellCheckDialog.setCaret(new SpellCaretAdapter(getCaret()));
         mSpellCheckDialog.addSpellcheckDialogListener(new ISpellcheckDialogListener()
         {
            @Override
            public void windowClosed(ISpellcheckDialog window)
            {
               // The action state is not touched while the editor itself is closing.
               if (!isClosing())
                  setActionProperty(false, EditorAction.SPELLCHECK_DIALOG, null, ActionDependentComponents.ALL,
                        "selected", Boolean.FALSE);
               // The listener detaches itself and clears the field, so the next call builds a
               // fresh dialog.
               window.removeSpellcheckDialogListener(this);
               mSpellCheckDialog = null;
            }

            @Override
            public void windowOpened(ISpellcheckDialog window)
            {
               setActionProperty(false, EditorAction.SPELLCHECK_DIALOG, null, ActionDependentComponents.ALL,
                     "selected", Boolean.TRUE);
            }
         });
         // Any result other than 1 is reported as a finished check, and the dialog reference is
         // dropped.
         if (mSpellCheckDialog.execute() != 1)
         {
            mSpellCheckDialog = null;
            showMessage(formatMessage("MESSAGE_SPELLCHECK_FINISHED"), "spellchecknoerrorsfound.htm");
         }
      }
   }

   private void performHelp(String topic)
   {
      getDialogFactory().showHelpWindow(getWindow(), "diearbeitsumgebung.htm");
   }

   private void performSignDocumentDialog(SignatureType defaultType) throws OperationFailedException
   {
      DocumentUserInformation userInfo = getUserInformation().getCurrent();
      SignDocumentDialogRunnable r = new SignDocumentDialogRunnable(userInfo, defaultType);
      SwingUIUpdate.modifyUI(r, true);
      SignatureType type = r.getResult();
      // A null result means the signature dialog was cancelled, which aborts the operation.
      if (type == null)
         throw new OperationAbortedException();
      Signature signature = new Signature(userInfo.getLoginName(), userInfo.getPresentationName(), type,
            MTextDateFormat.fromDateFormat(getGlobalSettings().getDateFormat()));
      performSignDocument(signature);
   }

   private void performSignDocument(Signature signature) throws OperationFailedException
   {
      Document document = getDocument();
      // Permission to sign is checked at document offset 0.
      if (document.isOperationAllowed(0, DocumentOperation.INSERT_SIGNATURE, null))
      {
         getDocument().insertSignature(signature, true);
         performRefresh(true, null);
      }
      else
         throw new OperationFailedException("Cannot sign document", formatMessage("ERROR_SIGN_DOCUMENT")); //$NON-NLS-1$
   }

   private void performColumnSetupDialog() throws OperationFailedException
   {
      int pos = getCaret().getActivePosition();

      // Get the current value from the document.
      ParagraphIndents indents = new ParagraphIndents();
      Document document = getDocument();
      document.getIndentsAt(pos, pos, -1, indents);

      // The whole-document target is offered only if section changes are allowed across the entire
      // text, from 0 to length - 1.
      boolean allowWholeDocument = document.isOperationAllowed(0, document.getLength() - 1,
            DocumentOperation.MODIFY_SECTION, null);

      // Build the initial Dialog values.
      int enabledButtons, selectedTarget;
      if (getCaret().isSomethingSelected())
      {
         // The button masks use the same values as the use-on choices below: 1 is the whole
         // document, 2 the current section and 4 the selection. So 7 enables all three, 3 enables
         // document and section, and 2 enables the section only.
         enabledButtons = 7;
         selectedTarget = 4;
         if (!allowWholeDocument)
         {
            // Going from 7 to 6 removes only the whole-document bit (1), leaving section and
            // selection.
            enabledButtons--;
         }
      }
      else if (allowWholeDocument)
      {
         enabledButtons = 3;
         selectedTarget = 1;
      }
      else
      {
         enabledButtons = 2;
         selectedTarget = 2;
      }

      // Open Dialog.
      ColumnsDialogInput initialValues = new ColumnsDialogInput(
            document.getColumnCount(pos),
            selectedTarget, enabledButtons);
      ColumnsDialogResults res = getDialogFactory().showColumnDialog(getWindow(), initialValues);

      // And process the user input.
      if (res != null)
      {
         // Count columns and calculate them.
         document.beginUpdate();
         try
         {
            int colCount = res.getColumnCount();
            int[] cols = new int[colCount];
            int width = indents.getSectionWidth();
            // The dialog must return at least one column; a count of 0 would throw
            // ArithmeticException here.
            int step = width / colCount;
            int val = 0;
            for (int i = 0; i < colCount; i++)
            {
               cols[i] = val;
               val += step;
            }

            // Since the width cannot be divided exactly,
            // the remainder of the division is kept apart
            int remainder = 0;
            if (colCount > 1)
            {
               // The width covered by the evenly spaced columns
               int roundedWidth = 2 * cols[colCount - 1] - cols[colCount - 2];
               remainder = width - roundedWidth;
               width = roundedWidth;
            }

            // Do the actual work.
            UndoManager undoManager = document.getUndoManager();
            undoManager.beginUpdate();
            try
            {
               switch (res.getUseOn())
               {
                  case 1:
                  {
                     // For the whole document we set the right indent accordingly.
                     int oldColCount = document.getColumnCount(pos);
                     // Sections are ignored, the column count applies to the
                     // whole document.
                     document.setColumnCount(0, document.getLength() - 1, colCount, cols,
                           true);
                     // Indents are reset only when the column count grows. Shrinking keeps the
                     // existing indents.
                     if (oldColCount < colCount)
                     {
                        document.setIndentAt(0, document.getLength() - 1,
                              getDefaultIndentsAfterColumnNumberChange(width, remainder), true);
                     }
                     break;
                  }
                  case 2:
                  {
                     // For only the current section.
                     insertMulticolumnSection(pos, document, colCount, cols, width,
                           remainder, false);
                     break;
                  }
                  case 4:
                  {
                     // For the selected region we are mostly like in the section
                     // case, but a new section is inserted at the end of the
                     // selection if it does not end there already.
                     int end = getCaret().getActivePositionEnd();
                     // The section holding the last selected character is used. A section break is
                     // inserted at the selection end unless that section already ends there, so
                     // the change stops at the selection.
                     DocumentSection section = document.getSectionAtPosition(end - 1);
                     int endOffset = section.getEndOffset();
                     if (endOffset != end)
                     {
                        document.insertDocumentSection(end, true);
                     }
                     insertMulticolumnSection(pos, document, colCount, cols, width,
                           remainder, true);
                     break;
                  }
               }
            }
            finally
            {
               undoManager.endUpdate();
            }
         }
         finally
         {
            document.endUpdate();
         }
      }
   }

   private ParagraphIndents getDefaultIndentsAfterColumnNumberChange(int sectionWidth,
         int remainder)
   {
      ParagraphIndents indents = new ParagraphIndents();
      // The leftover width that the columns cannot cover is taken off the default right indent.
      indents.setRight(DEFAULT_RIGHT_INDENT - remainder);
      // A negative section width leaves the section width and the column untouched, so only the
      // right indent is applied.
      if (sectionWidth > -1)
      {
         indents.setSectionWidth(sectionWidth);
         indents.setColumn(-1);
      }
      return indents;
   }

   private void insertMulticolumnSection(int pos, Document document, int colCount, int[] cols,
         int sectionWidth, int remainder, boolean selectResult)
   {
      // This nests inside the caller's undo update, so the section insert and the column change
      // undo as one step.
      getUndoManager().beginUpdate();
      try
      {
         DocumentSection section = document.getSectionAtPosition(pos);
         // Columns apply from a section start. If pos lies inside a section, a new section is
         // split off at pos and pos moves to its start.
         if (section.getStartOffset() != pos)
         {
            section = document.insertDocumentSection(pos, true);
            pos = section.getStartOffset();
         }
         int oldColCount = document.getColumnCount(pos);
         document.setColumnCount(pos, pos, colCount, cols, true);
         if (oldColCount < colCount)
         {
            document.setIndentAt(section.getStartOffset(), section.getEndOffset() - 1,
                  getDefaultIndentsAfterColumnNumberChange(sectionWidth, remainder), true);
         }
         else if (colCount == 1)
         {
            // When going back to one column, the right indent absorbs the difference between the
            // section's inner width and the width being used. Example: an inner width of 10000
            // with a width of 10000 leaves exactly DEFAULT_RIGHT_INDENT.
            int right = section.getInnerWidth() - sectionWidth + DEFAULT_RIGHT_INDENT;
            ParagraphIndents indents = new ParagraphIndents();
            indents.setRight(right);
            document.setIndentAt(section.getStartOffset(), section.getEndOffset() - 1, indents, true);
         }
         // If "selectResult" is true, then select the inserted multicolumn
         // section and scroll to view. Otherwise put the cursor and scroll
         // to view too.
         if (selectResult)
            getCaret().setDocumentPosition(section.getEndOffset(), Drift.BOTTOM);
         getCaret().setDocumentPosition(pos, Drift.BOTTOM, selectResult);
         getCaret().scrollToView(true);
      }
      finally
      {
         getUndoManager().endUpdate();
      }
   }

   /**
    * SET and CLEAR pick their border with the given inset. Any other state yields null.
    */
   private Border getBorderValue(Border set, Border clear, TriState which, int inset)
   {
      if (TriState.SET.equals(which))
         return Border.getBorder(set, inset);
      if (TriState.CLEAR.equals(which))
         return Border.getBorder(clear, inset);
      return null;
   }

   private Border getBorder(TableCell cell, CellBordersDialogValues.CellSide cellBorderIndex)
   {
      switch (cellBorderIndex)
      {
         case LEFT:
            return cell.getBorders().getLeft();
         case RIGHT:
            return cell.getBorders().getRight();
         case TOP:
            return cell.getBorders().getTop();
         case BOTTOM:
            return cell.getBorders().getBottom();
         default:
            return null;
      }
   }

   /**
    * The first value for a name is stored. A later different value replaces it with null to mark a
    * mixed value. Once null, the entry stays null, and a null first value also stays null.
    */
   private void setCellProperty(HashMap<String, Object> props, String name, Object value)
   {
      if (!props.containsKey(name))
      {
         props.put(name, value);
      }
      else
      {
         Object oldValue = props.get(name);
         if (oldValue != null && !oldValue.equals(value))
         {
            props.put(name, null);
         }
      }
   }

   private void performMergeTableCells() throws OperationFailedException
   {
      Document document = getDocument();
      Caret caret = getCaret();
      if (caret.isSomethingSelected())
      {
         MultiSelection multiselection = caret.getSelection();
         ArrayList<TableCell> cells = new ArrayList<TableCell>();
         for (int i = 0; i < multiselection.getSelectionCount(); i++)
         {
            Selection selection = multiselection.getSelection(i);
            TableCell cell = getSelectedTableCell(document, selection);
            // Selections outside a table are skipped, so the merge can receive an empty array.
            if (cell != null)
               cells.add(cell);
         }
         document.mergeTableCells(cells.toArray(new TableCell[cells.size()]), true);
      }
   }

   private void performSplitTableCell() throws OperationFailedException
   {
      Document document = getDocument();
      Caret caret = getCaret();
      if (caret.isSomethingSelected())
      {
         ArrayList<TableCell> cells = new ArrayList<TableCell>();
         MultiSelection multiselection = caret.getSelection();
         for (int i = 0; i < multiselection.getSelectionCount(); i++)
         {
            Selection selection = multiselection.getSelection(i);
            TableCell cell = getSelectedTableCell(document, selection);
            // Cells reporting Integer.MIN_VALUE as outer width are not split.
            if (cell != null && cell.getOuterWidth() != Integer.MIN_VALUE)
               cells.add(cell);
         }
         // A single cell is split with the caret's insertion font. With several cells, each one
         // uses the font found at its own start offset.
         if (cells.size() == 1)
         {
            document.splitCell(getFontManager().getFont(caret.getInsertionFont()),
                  cells.get(0), true);
         }
         else if (cells.size() > 1)
         {
            UndoManager um = document.getUndoManager();
            // Both updates are opened so that all splits form one document update and one undo
            // step. They are closed in reverse order below.
            document.beginUpdate();
            um.beginUpdate();
            try
            {
               for (int i = 0; i < cells.size(); i++)
               {
                  TableCell cell = cells.get(i);
                  document.splitCell(getFontManager().getFont(document.getFontAt(cell.getStartOffset())),
                        cell, true);
               }
            }
            finally
            {
               um.endUpdate();
               document.endUpdate();
            }
         }
      }
      else
      {
         // Without a selection, the cell under the caret is split, if there is one.
         TableCell cell = document.getTableCellAtPosition(caret.getActivePosition());
         if (cell != null)
         {
            document.splitCell(getFontManager().getFont(caret.getInsertionFont()), cell,
                  true);
         }
      }
   }

}
