/*
 * Provides the template designer's editor panel for one condition, offered two ways: a design tab
 * with a table of condition elements and match-all/match-any radios, and a source tab with the raw
 * condition text. Design-side changes flow through the add, remove, edit and and/or actions into
 * the ConditionObject. The object then regenerates its source, which updateSourceText writes into
 * the text widget and re-parses via saveContent(false). Source-side typing is handed to
 * DelayedExecuteScheduler, whose runnable calls saveContent(true). That parses the text as an .IF
 * statement and either rebuilds the table or removes the design tab. doLoad must run before any
 * action or parse, since they all read mCondition.
 */
package de.dorrevia.mtext.workbench.templatedesigner.editor.components;

import de.dorrevia.mtext.editor.model.Condition;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.source.SourceCode;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.DelayedExecuteScheduler;
import de.dorrevia.mtext.workbench.common.editor.IndentedStyledText;
import de.dorrevia.mtext.workbench.common.swt.SWTUtils;
import de.dorrevia.mtext.workbench.common.swt.SystemFont;
import de.dorrevia.mtext.workbench.common.syntax.EnhancedConditionSyntax;
import de.dorrevia.mtext.workbench.common.syntax.MTextDocumentSyntax;
import de.dorrevia.mtext.workbench.common.syntax.MTextSyntaxTreeFactory;
import de.dorrevia.mtext.workbench.templatedesigner.Messages;
import de.dorrevia.mtext.workbench.templatedesigner.TemplateDesignerPlugin;
import de.dorrevia.mtext.workbench.templatedesigner.editor.TemplateDesignerContentEditor;
import de.dorrevia.mtext.workbench.templatedesigner.editor.actions.AbstractAction;
import de.dorrevia.mtext.workbench.templatedesigner.editor.actions.AddConditionAction;
import de.dorrevia.mtext.workbench.templatedesigner.editor.actions.EditConditionAction;
import de.dorrevia.mtext.workbench.templatedesigner.editor.actions.RemoveConditionAction;
import de.dorrevia.mtext.workbench.templatedesigner.model.AbstractDesignerObject;
import de.dorrevia.mtext.workbench.templatedesigner.model.ConditionElementObject;
import de.dorrevia.mtext.workbench.templatedesigner.model.ConditionObject;

import java.io.IOException;
import java.util.ArrayList;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.contexts.IContextActivation;
import org.eclipse.ui.contexts.IContextService;

/**
 * Also listens to its own three content actions, so actionExecuted can patch the table after each
 * one runs.
 */
public class ConditionDetailsComposite extends AbstractEditorComposite implements AbstractAction.IContentActionListener
{
   /**
    * Each action gets a command definition id before its handler is passed to registerHandler, so
    * the command is bound to that handler.
    */
   private static final String ADD_ACTION_DEFINITION_ID = "de.dorrevia.mtext.workbench.templatedesigner.conditions.add";
   private static final String REMOVE_ACTION_DEFINITION_ID = "de.dorrevia.mtext.workbench.templatedesigner.conditions.remove";
   private static final String EDIT_ACTION_DEFINITION_ID = "de.dorrevia.mtext.workbench.templatedesigner.conditions.edit";
   /**
    * Context id switched on while the condition table has focus and off when it loses it or the
    * panel is disposed.
    */
   protected static final String CONDITION_EDITOR_PAGE = "de.dorrevia.mtext.workbench.templatedesigner.conditionEditorPage";

   private CTabItem mDesignPage;
   private CTabItem mSourceCodePage;
   private IndentedStyledText mSourceText;

   private CTabFolder mTabFolder;
   private ToolItem mButtonAdd;
   private ToolItem mButtonRemove;
   private ToolItem mButtonEdit;
   private Button mButtonAnd;
   private Button mButtonOr;

   protected AddConditionAction mActionAdd;
   protected RemoveConditionAction mActionRemove;
   protected EditConditionAction mActionEdit;
   protected IAction mActionAndOr;

   private Table mConditionTable;
   /**
    * Assigned only in doLoad; saveContent, recreateModel and the and/or action dereference it, so
    * they need a prior load.
    */
   private ConditionObject mCondition;
   private SourceCode mSourceCode;
   /**
    * Built once when the object is constructed, so every modify event hands the scheduler the same
    * Runnable instance rather than a new one.
    */
   private final Runnable mRefreshRunnable = createRefreshRunnable();
   /**
    * Latest condition text, written by doLoad, the modify listener and updateSourceText;
    * saveContent parses this field, not the widget.
    */
   private String mConditionSource;
   protected IContextActivation mConditionEditorContext;

   // ----------------------------------------------------------------------

   public ConditionDetailsComposite(Composite parent, TemplateDesignerContentEditor editor)
   {
      super(parent, editor);
   }

   // ----------------------------------------------------------------------

   protected void createContent()
   {
      mTabFolder = new CTabFolder(this, SWT.NONE);
      // Tabs sit at the bottom, and the design tab is created first, so it is tab 0; recreateModel
      // relies on that when it re-inserts the tab at index 0.
      mTabFolder.setTabPosition(SWT.BOTTOM);
      mTabFolder.setSimple(true);
      mTabFolder.setLayout(new GridLayout(getColumns(), false));
      GridData layoutData = new GridData(GridData.FILL_BOTH);
      mTabFolder.setLayoutData(layoutData);

      mDesignPage = new CTabItem(mTabFolder, SWT.NONE);
      mDesignPage.setText(Messages.getString("ConditionDetailsComposite.DesignPage"));
      createDesignPageContent();

      mSourceCodePage = new CTabItem(mTabFolder, SWT.NONE);
      mSourceCodePage.setText(Messages.getString("TemplateDesignerEditor.SourcePage"));
      createSourcePageContent();

      mFormToolkit.adapt(mTabFolder);
      // The design tab is shown first; the source tab is reached only by switching tabs.
      mTabFolder.setSelection(mDesignPage);
   }

   // ----------------------------------------------------------------------

   private void createTablePopupMenu()
   {
      MenuManager popupMenu = new MenuManager();
      popupMenu.add(mActionAdd);
      popupMenu.add(mActionRemove);
      popupMenu.add(new Separator());
      popupMenu.add(mActionEdit);
      // Context menu offers the same three action objects as the toolbar, so their enabled state
      // set by updateActions also applies here.
      Menu menu = popupMenu.createContextMenu(mConditionTable);
      mConditionTable.setMenu(menu);
   }

   // ----------------------------------------------------------------------

   private void createDesignPageContent()
   {
      Composite parent = mFormToolkit.createComposite(mTabFolder, SWT.NONE);
      parent.setLayout(new GridLayout());
      parent.setLayoutData(new GridData(GridData.FILL_BOTH));
      mDesignPage.setControl(parent);

      createButtonsComposite(parent);
      createTableComposite(parent);
      createRadioButtonsComposite(parent);
      // Must follow createTableComposite, because the popup menu is attached to the
      // mConditionTable created there.
      createTablePopupMenu();
   }

   // ----------------------------------------------------------------------

   private void createRadioButtonsComposite(Composite parent)
   {
      GridLayout gridLayout = new GridLayout();
      gridLayout.numColumns = 2;
      SWTUtils.resetMarginsGridLayout(gridLayout);
      GridData gridData = new GridData();
      gridData.horizontalAlignment = GridData.FILL;
      gridData.grabExcessHorizontalSpace = true;
      gridData.verticalAlignment = GridData.END;

      Composite compositeButtons = mFormToolkit.createComposite(parent, SWT.NONE);
      compositeButtons.setLayoutData(gridData);
      compositeButtons.setLayout(gridLayout);

      mButtonAnd = new Button(compositeButtons, SWT.RADIO);
      mButtonAnd.setText(Messages.getString("ActionMatchAll"));
      // Both radios run the same action, which reads only mButtonAnd, so whichever radio fires,
      // the stored flag matches the and-radio's state.
      mButtonAnd.addSelectionListener(new SelectionAdapter()
        {
         public void widgetSelected(SelectionEvent e)
         {
            mActionAndOr.run();
         }
        });
      // Match-all is the initial state; recreateModel overwrites both radios from the loaded
      // condition.
      mButtonAnd.setSelection(true);

      mButtonOr = new Button(compositeButtons, SWT.RADIO);
      mButtonOr.setText(Messages.getString("ActionMatchAny"));
      mButtonOr.addSelectionListener(new SelectionAdapter()
        {
         public void widgetSelected(SelectionEvent e)
         {
            mActionAndOr.run();
         }
        });
   }

   // ----------------------------------------------------------------------

   private void createTableComposite(Composite parent)
   {
      GridLayout gridLayout = new GridLayout();
      gridLayout.numColumns = 1;
      SWTUtils.resetMarginsGridLayout(gridLayout);
      GridData gridData = new GridData(GridData.FILL_BOTH);
      gridData.grabExcessHorizontalSpace = true;
      gridData.grabExcessVerticalSpace = true;

      Composite compositeTable = mFormToolkit.createComposite(parent, SWT.NONE);
      compositeTable.setLayoutData(gridData);
      compositeTable.setLayout(gridLayout);

      // MULTI selection lets remove act on several rows, while edit is enabled only for a single
      // row.
      mConditionTable = mFormToolkit.createTable(compositeTable, SWT.MULTI | SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL);
      mConditionTable.setLayout(new GridLayout());
      mConditionTable.setLayoutData(new GridData(GridData.FILL_BOTH));
      // Keeps the enabled state of remove and edit in step with the current table selection.
      mConditionTable.addListener(SWT.Selection, new Listener()
        {
         public void handleEvent(Event event)
         {
            updateActions();
         }
        });
      mConditionTable.addListener(SWT.MouseDoubleClick, new Listener()
        {
         public void handleEvent(Event event)
         {
            // Actions are refreshed before running edit, so edit gets the row under the
            // double-click even if no selection event reached updateActions first.
            updateActions();
            mActionEdit.run();
         }
        });
      mConditionTable.addListener(SWT.KeyDown, new Listener()
        {
         public void handleEvent(Event event)
         {
            // Only Enter triggers edit; other keys pass through untouched.
            if (event.character == SWT.CR)
            {
               updateActions();
               mActionEdit.run();
            }
         }
        });
      mConditionTable.addFocusListener(new FocusListener()
        {
         public void focusLost(FocusEvent e)
         {
            // Losing focus drops the context and handlers, so the add, remove and edit key
            // bindings apply only while the table has focus.
            deactivateContext();
            deactivateHandlers();
         }

         public void focusGained(FocusEvent e)
         {
            activateContext();
            activateHandlers();
         }
      });
   }

   // ----------------------------------------------------------------------

   private void createSourcePageContent()
   {
      GridLayout gridLayout = new GridLayout();
      gridLayout.numColumns = 1;
      SWTUtils.resetMarginsGridLayout(gridLayout);
      gridLayout.marginHeight = 5;
      gridLayout.marginWidth = 5;
      GridData gridData = new GridData(GridData.FILL_BOTH);
      gridData.grabExcessHorizontalSpace = true;
      gridData.grabExcessVerticalSpace = true;

      Composite compositeText = mFormToolkit.createComposite(mTabFolder, SWT.NONE);
      compositeText.setLayoutData(gridData);
      compositeText.setLayout(gridLayout);

      mSourceText = new IndentedStyledText(compositeText, SWT.MULTI | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
      mSourceText.setFont(SystemFont.COURIER_NEW_10);
      mSourceText.setLayout(gridLayout);
      mSourceText.setLayoutData(gridData);
      mSourceText.addModifyListener(new ModifyListener()
        {
         public void modifyText(ModifyEvent e)
         {
            // updateSourceText sets the loading flag while it writes text, so generated source
            // does not schedule another parse of itself.
            if (!isLoading())
            {
               mConditionSource = mSourceText.getText();
               // Parsing is scheduled through DelayedExecuteScheduler instead of being done inside
               // this listener, so each keystroke only records the text and queues
               // mRefreshRunnable.
               DelayedExecuteScheduler.getInstance().add(ConditionDetailsComposite.this, mRefreshRunnable);
            }
         }
      });

      mSourceCodePage.setControl(compositeText);
   }

   // ----------------------------------------------------------------------

   private void createButtonsComposite(Composite parent)
   {
      GridLayout gridLayout = new GridLayout();
      gridLayout.numColumns = 1;
      SWTUtils.resetMarginsGridLayout(gridLayout);
      GridData gridData = new GridData();
      gridData.horizontalAlignment = GridData.FILL;
      gridData.grabExcessHorizontalSpace = true;
      gridData.verticalAlignment = GridData.BEGINNING;

      Composite compositeButtons = mFormToolkit.createComposite(parent, SWT.NONE);
      compositeButtons.setLayoutData(gridData);
      compositeButtons.setLayout(gridLayout);

      ToolBar toolBar = new ToolBar(compositeButtons, SWT.FLAT);
      toolBar.setLayoutData(new GridData(GridData.FILL_BOTH));

      mButtonAdd = new ToolItem(toolBar, SWT.NONE);
      mButtonAdd.setImage(TemplateDesignerPlugin.getImage("icons/add.gif"));
      mButtonAdd.setToolTipText(Messages.getString("ActionAdd"));
      mButtonAdd.addSelectionListener(new SelectionAdapter()
        {
         public void widgetSelected(SelectionEvent e)
         {
            mActionAdd.run();
         }
      });

      mButtonRemove = new ToolItem(toolBar, SWT.NONE);
      mButtonRemove.setImage(TemplateDesignerPlugin.getImage("icons/delete.gif"));
      mButtonRemove.setToolTipText(Messages.getString("ActionRemove"));
      mButtonRemove.addSelectionListener(new SelectionAdapter()
        {
         public void widgetSelected(SelectionEvent e)
         {
            mActionRemove.run();
         }
      });

      new ToolItem(toolBar, SWT.SEPARATOR);

      mButtonEdit = new ToolItem(toolBar, SWT.NONE);
      mButtonEdit.setImage(TemplateDesignerPlugin.getImage("icons/edit.gif"));
      mButtonEdit.setToolTipText(Messages.getString("ActionEdit"));
      mButtonEdit.addSelectionListener(new SelectionAdapter()
        {
         public void widgetSelected(SelectionEvent e)
         {
            mActionEdit.run();
         }
      });
   }

   // ----------------------------------------------------------------------

   protected void doLoad(AbstractDesignerObject object)
   {
      // Callers must pass a ConditionObject; any other designer object fails this cast with a
      // ClassCastException.
      mCondition = (ConditionObject) object;
      // Only add and remove receive the condition; edit works purely on the selected elements
      // given in updateActions.
      mActionAdd.setCondition(mCondition);
      mActionRemove.setCondition(mCondition);

      // Load in source text
      mConditionSource = mCondition.getConditionSource();
      mSourceText.setText(mConditionSource);

      // The table is built from the stored condition elements, not by parsing the source just
      // loaded.
      recreateModel();
      updateActions();
   }

   // ----------------------------------------------------------------------

   protected void createActions()
   {
      mActionAdd = new AddConditionAction();
      mActionAdd.setActionDefinitionId(ADD_ACTION_DEFINITION_ID);
      registerHandler(mActionAdd.getActionHandler());
      mActionAdd.addContentActionListener(this);
      mActionAdd.setEditor(mEditor);
      mActionAdd.setShell(getShell());
      mActionAdd.setText(Messages.getString("ActionAdd"));
      mActionAdd.setImageDescriptor(TemplateDesignerPlugin.getImageDescriptor("icons/add.gif"));

      mActionRemove = new RemoveConditionAction();
      mActionRemove.setActionDefinitionId(REMOVE_ACTION_DEFINITION_ID);
      registerHandler(mActionRemove.getActionHandler());
      mActionRemove.addContentActionListener(this);
      mActionRemove.setText(Messages.getString("ActionRemove"));
      mActionRemove.setImageDescriptor(TemplateDesignerPlugin.getImageDescriptor("icons/delete.gif"));

      mActionEdit = new EditConditionAction();
      mActionEdit.setActionDefinitionId(EDIT_ACTION_DEFINITION_ID);
      registerHandler(mActionEdit.getActionHandler());
      mActionEdit.addContentActionListener(this);
      mActionEdit.setEditor(mEditor);
      mActionEdit.setShell(getShell());
      mActionEdit.setText(Messages.getString("ActionEdit"));
      mActionEdit.setImageDescriptor(TemplateDesignerPlugin.getImageDescriptor("icons/edit.gif"));

      mActionAndOr = new Action()
        {
         public void run()
         {
            // The flag is read straight from the and-radio, then the source is regenerated and
            // listeners are told the object changed.
            mCondition.setMatchAll(mButtonAnd.getSelection());
            updateSourceText(mCondition.generateConditionSource());
            fireObjectPropertyChange();
         }
      };
   }

   // ----------------------------------------------------------------------

   protected void updateActions()
   {
      Object[] selection = getSelectedObjects();

      // Remove needs any selection and edit exactly one row: with three rows selected, remove is
      // enabled and edit disabled; with none, both are off.
      mActionRemove.setEnabled(selection.length > 0);
      mActionRemove.setSelectedObjects(selection);
      // Toolbar items are plain ToolItems, not contributed actions, so their enabled state is
      // copied from the actions by hand.
      mButtonRemove.setEnabled(mActionRemove.isEnabled());

      mActionEdit.setEnabled(selection.length == 1);
      mActionEdit.setSelectedObjects(selection);
      mButtonEdit.setEnabled(mActionEdit.isEnabled());
   }

   // ----------------------------------------------------------------------

   private Object[] getSelectedObjects()
   {
      TableItem[] selection = mConditionTable.getSelection();
      ArrayList<Object> result = new ArrayList<Object>();
      for (TableItem item : selection)
      {
         // Each row's data is the ConditionElementObject stored by updateItemFromElement, so the
         // array holds elements in table selection order.
         result.add(item.getData());
      }
      return result.toArray(new Object[result.size()]);
   }

   // ----------------------------------------------------------------------

   private Runnable createRefreshRunnable()
   {
      return new Runnable()
      {
         public void run()
         {
            // The run is deferred, so the panel may already be disposed by then; in that case the
            // parse is skipped.
            if (!isDisposed())
            {
               saveContent(true);
            }
         }
      };
   }

   // ----------------------------------------------------------------------

   protected void saveContent(boolean recreateModel)
   {
      // Check syntax of source code condition syntax and recreate model if needed
      if (mSourceCode == null)
      {
         // One SourceCode is created lazily and reused, cleared on every call, so it only ever
         // holds the current statement.
         mSourceCode = new SourceCode();
      }
      mSourceCode.clear();
      // The text is wrapped as a single .IF line, with line breaks replaced through
      // replaceLineBreaks, and tied to mCondition.
      mSourceCode.add(".IF " + ConditionObject.replaceLineBreaks(mConditionSource), mCondition);
      // Empty text clears the condition instead of parsing; the table is rebuilt only when
      // recreateModel is true.
      if (StringUtilities.isEmpty(mConditionSource))
      {
         // Remove condition
         mCondition.setCondition(null, recreateModel);
         if (recreateModel)
         {
            recreateModel();
         }
         return;
      }

      // Generate syntax tree from source
      MTextSyntaxTreeFactory syntaxFactory = new MTextSyntaxTreeFactory();
      try
      {
         DocumentName documentName = new DocumentName("dummy");
         // Parses the wrapped statement; failures surface as IOException or RuntimeException, both
         // handled below.
         MTextDocumentSyntax syntaxTree = syntaxFactory.buildSyntaxTree(documentName, mSourceCode);

         // Get condition from syntax tree
         if ((syntaxTree.getChildCount() == 1) && (syntaxTree.getChild(0) instanceof EnhancedConditionSyntax))
         {
            Condition condition = ((EnhancedConditionSyntax) syntaxTree.getChild(0)).getCondition().getCondition();
            mCondition.setCondition(condition, recreateModel);
            if (recreateModel)
            {
               recreateModel();
            }
         }
         else
         {
            // Any other parse shape removes the design tab when triggered from typing; mCondition
            // is left holding its previous condition.
            if (recreateModel)
            {
               hideDesignPage();
            }
         }
      }
      catch (IOException e)
      {
         // Parse errors are only logged; the model keeps its last condition and the user's text
         // stays in the editor.
         CommonPlugin.logError(ConditionDetailsComposite.class, "Error reading condition syntax element from source", e);
      }
      catch (RuntimeException e)
      {
         CommonPlugin.logError(ConditionDetailsComposite.class, "Error reading condition syntax element from source", e);
      }
   }

   // ----------------------------------------------------------------------

   private void hideDesignPage()
   {
      // Null check makes repeat calls harmless; the null field is what tells recreateModel to
      // build the tab again.
      if (mDesignPage != null)
      {
         mDesignPage.dispose();
         mDesignPage = null;
      }
   }

   // ----------------------------------------------------------------------

   private void updateSourceText(String source)
   {
      // The finally block clears the loading flag even if setText throws, so later typing still
      // reaches the modify listener.
      setLoading(true);
      try
      {
         mConditionSource = source;
         mSourceText.setText(mConditionSource);
      }
      finally
      {
         setLoading(false);
      }
      // Re-parses with recreateModel false: the table already shows the change, and rebuilding it
      // would drop the user's selection.
      saveContent(false);
   }

   // ----------------------------------------------------------------------

   private void recreateModel()
   {
      // Conditions the model says cannot be shown as a table get only the source tab.
      if (mCondition.canDesignCondition())
      {
         if (mDesignPage == null)
         {
            // Re-inserted at index 0 so it appears before the source tab; createDesignPageContent
            // creates a new table, toolbar, radios and menu.
            mDesignPage = new CTabItem(mTabFolder, SWT.NONE, 0);
            mDesignPage.setText(Messages.getString("ConditionDetailsComposite.DesignPage"));
            createDesignPageContent();
         }

         // Fill table
         mConditionTable.removeAll();
         for (ConditionElementObject element : mCondition.getConditionElements())
         {
            TableItem tableItem = new TableItem(mConditionTable, SWT.NONE);
            updateItemFromElement(element, tableItem);
         }

         // Update matchAll flag
         mButtonAnd.setSelection(mCondition.getMatchAll());
         mButtonOr.setSelection(!mCondition.getMatchAll());
      }
      else
      {
         hideDesignPage();
      }
   }

   // ----------------------------------------------------------------------

   private void updateItemFromElement(ConditionElementObject element, TableItem tableItem)
   {
      tableItem.setText(element.toDescription());
      tableItem.setData(element);
      tableItem.setImage(getImageByOperator(element.getOperator()));
   }

   // ----------------------------------------------------------------------

   private Image getImageByOperator(ConditionElementObject.ConditionOperator operator)
   {
      // IS_EMPTY and IS_NOT_EMPTY get their own icons; every other operator shows the equals icon.
      switch (operator)
      {
         case IS_EMPTY:
            return TemplateDesignerPlugin.getImage("icons/empty.gif");

         case IS_NOT_EMPTY:
            return TemplateDesignerPlugin.getImage("icons/not_empty.gif");

         default:
            return TemplateDesignerPlugin.getImage("icons/equals.gif");
      }
   }

   // ----------------------------------------------------------------------

   public void dispose()
   {
      // Context and handlers are released and listener registrations undone before the superclass
      // disposes the widgets.
      deactivateContext();
      deactivateHandlers();
      mActionAdd.removeContentActionListener(this);
      mActionRemove.removeContentActionListener(this);
      mActionEdit.removeContentActionListener(this);
      super.dispose();
   }

   // ----------------------------------------------------------------------

   public void actionExecuted(Object changedObject, DesignerObjectChangeType changeType)
   {
      // The table is patched in place rather than rebuilt: ADD appends a row at the end for the
      // new element.
      if (changeType == DesignerObjectChangeType.ADD)
      {
         updateItemFromElement((ConditionElementObject) changedObject, new TableItem(mConditionTable, SWT.NONE));
      }
      else if (changeType == DesignerObjectChangeType.EDIT)
      {
         // Edit is enabled only with exactly one selected row, so index 0 of the selection is the
         // row that was edited.
         updateItemFromElement((ConditionElementObject) changedObject, mConditionTable.getSelection()[0]);
      }
      else
      {
         // Any other change type is treated as a removal of all currently selected rows.
         mConditionTable.remove(mConditionTable.getSelectionIndices());
      }

      // After the table update, the source tab is regenerated from the model and the change is
      // broadcast, as the and/or action does.
      updateSourceText(mCondition.generateConditionSource());
      fireObjectPropertyChange();
   }

   // ----------------------------------------------------------------------

   private void activateContext()
   {
      // Any earlier activation is released first, so repeated focus gains never leave two
      // activations of the same context.
      deactivateContext();
      IContextService contextService = (IContextService) mEditor.getSite().getService(IContextService.class);
      mConditionEditorContext = contextService.activateContext(CONDITION_EDITOR_PAGE);
   }

   // ----------------------------------------------------------------------

   private void deactivateContext()
   {
      if (mConditionEditorContext != null)
      {
         // Deactivated through the context service returned by the activation itself, then cleared
         // so a second call does nothing.
         mConditionEditorContext.getContextService().deactivateContext(mConditionEditorContext);
         mConditionEditorContext = null;
      }
   }
}
