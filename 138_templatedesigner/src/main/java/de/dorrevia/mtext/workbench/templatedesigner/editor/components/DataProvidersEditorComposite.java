/*
 * Lists the data providers (uses objects) of a document template in a four-column table, with a
 * toolbar and a context menu for the add, remove and edit actions. doLoad binds the template,
 * hands it to the three actions and rebuilds one row per provider. The actions report back through
 * actionExecuted, which patches the table, tells the editor the data binding changed and refreshes
 * enablement. updateActions derives each action's and button's enabled state from read-only mode,
 * the bound template and the selection. Column widths are read from a persistent property of the
 * edited file when the table is built and written back on dispose.
 */
package de.dorrevia.mtext.workbench.templatedesigner.editor.components;

import de.dorrevia.mtext.editor.model.UsesInstance;
import de.dorrevia.mtext.workbench.common.swt.SWTUtils;
import de.dorrevia.mtext.workbench.common.syntax.WithAliases;
import de.dorrevia.mtext.workbench.datamapping.util.DataBindingHelper;
import de.dorrevia.mtext.workbench.templatedesigner.Messages;
import de.dorrevia.mtext.workbench.templatedesigner.TemplateDesignerPlugin;
import de.dorrevia.mtext.workbench.templatedesigner.editor.TemplateDesignerContentEditor;
import de.dorrevia.mtext.workbench.templatedesigner.editor.actions.AbstractAction;
import de.dorrevia.mtext.workbench.templatedesigner.editor.actions.AddDataProviderAction;
import de.dorrevia.mtext.workbench.templatedesigner.editor.actions.EditDataProviderAction;
import de.dorrevia.mtext.workbench.templatedesigner.editor.actions.RemoveDataProviderAction;
import de.dorrevia.mtext.workbench.templatedesigner.model.AbstractDesignerObject;
import de.dorrevia.mtext.workbench.templatedesigner.model.DocumentTemplateObject;
import de.dorrevia.mtext.workbench.templatedesigner.model.UsesObject;

import java.util.ArrayList;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.contexts.IContextActivation;
import org.eclipse.ui.contexts.IContextService;

/**
 * This composite contains the editor for the data providers of a document template.
 */
public class DataProvidersEditorComposite extends AbstractEditorComposite implements
   AbstractAction.IContentActionListener {
   private static final int DEFAULT_COLUMN_WIDTH = 200;
   private static final String SEPARATOR = ";";
   
   /**
    * Key of the persistent property on the edited file that holds the column widths, joined by
    * SEPARATOR, for example "250;200;120;200".
    */
   private static QualifiedName COLUMN_WIDTHS =
      new QualifiedName("de.dorrevia.mtext.workbench", "templatedesigner.dataproviderseditor.columnwidths");
   
   private static final String ADD_ACTION_DEFINITION_ID =
      "de.dorrevia.mtext.workbench.templatedesigner.dataproviders.add";
   private static final String REMOVE_ACTION_DEFINITION_ID =
      "de.dorrevia.mtext.workbench.templatedesigner.dataproviders.remove";
   private static final String EDIT_ACTION_DEFINITION_ID =
      "de.dorrevia.mtext.workbench.templatedesigner.dataproviders.edit";

   /**
    * Id of the context that the table activates while it has focus and deactivates when it loses
    * focus.
    */
   private static final String DATA_PROVIDER_EDITOR_PAGE =
      "de.dorrevia.mtext.workbench.templatedesigner.dataProviderEditorPage";

   private Table mTable;
   /**
    * Width string last built by a column resize listener; it stays null until a resize event
    * occurs and is what storeColumnWidths persists.
    */
   private String mColumnWidths;
      
   private ToolItem mButtonAdd;
   private ToolItem mButtonRemove;
   private ToolItem mButtonEdit;

   protected AddDataProviderAction mActionAdd;
   protected RemoveDataProviderAction mActionRemove;
   protected EditDataProviderAction mActionEdit;
   private DocumentTemplateObject mDocumentTemplate;
   private IContextActivation mDataProviderEditorContext;   
   /**
    * When true, updateActions disables all three actions, whatever the selection.
    */
   private boolean mReadOnly = false;

   private DataBindingHelper mDataBindingHelper;

   public DataProvidersEditorComposite(Composite parent, TemplateDesignerContentEditor editor, DataBindingHelper dataBindingHelper) {
      super(parent, editor);
      mDataBindingHelper = dataBindingHelper;
      // These fields are non-null here only if createActions ran during super(...). In that case
      // mDataBindingHelper was still null when createActions ran, since it is assigned after super
      // returns, so the helper is passed on again here.
      if (mActionAdd != null) {
         mActionAdd.setDataBindingHelper(mDataBindingHelper);
      }
      if (mActionEdit != null) {
         mActionEdit.setDataBindingHelper(mDataBindingHelper);
      }
      if (mActionRemove != null) {
         mActionRemove.setDataBindingHelper(mDataBindingHelper);
      }
   }
   
   /**
    * Each toolbar button only calls run on its matching action; the buttons' enabled state is
    * copied from the actions in updateActions.
    */
   private void createButtonsComposite() {
      GridLayout gridLayout = new GridLayout();
      gridLayout.numColumns = 1;
      SWTUtils.resetMarginsGridLayout(gridLayout);
      GridData gridData;

      gridData = new GridData();
      gridData.horizontalAlignment = GridData.FILL;
      gridData.grabExcessHorizontalSpace = true;
      gridData.verticalAlignment = GridData.FILL;
      gridData.verticalIndent = 5;
      Composite compositeButtons;
      // Without a form toolkit a plain composite is used, so this composite also works outside a
      // form.
      if(mFormToolkit != null) {
         compositeButtons = mFormToolkit.createComposite(this, SWT.NONE);
      }
      else {
         compositeButtons = new Composite(this, SWT.NONE);
      }
      compositeButtons.setLayoutData(gridData);
      compositeButtons.setLayout(gridLayout);
      
      ToolBar toolBar = new ToolBar(compositeButtons, SWT.FLAT);
      toolBar.setLayoutData(new GridData(GridData.FILL_BOTH));
      
      mButtonAdd = new ToolItem(toolBar, SWT.NONE);
      mButtonAdd.setImage(TemplateDesignerPlugin.getImage("icons/add.gif"));
      mButtonAdd.setToolTipText(Messages.getString("ActionAdd"));
      mButtonAdd.addSelectionListener(new SelectionAdapter() {
         @Override
         public void widgetSelected(SelectionEvent e) {
            mActionAdd.run();
         }
      });

      mButtonRemove = new ToolItem(toolBar, SWT.NONE);
      mButtonRemove.setImage(TemplateDesignerPlugin.getImage("icons/delete.gif"));
      mButtonRemove.setToolTipText(Messages.getString("ActionRemove"));
      mButtonRemove.addSelectionListener(new SelectionAdapter() {
         @Override
         public void widgetSelected(SelectionEvent e) {
            mActionRemove.run();
         }
      });

      /* separator */
      new ToolItem(toolBar, SWT.SEPARATOR);
      
      mButtonEdit = new ToolItem(toolBar, SWT.NONE);
      mButtonEdit.setImage(TemplateDesignerPlugin.getImage("icons/edit.gif"));
      mButtonEdit.setToolTipText(Messages.getString("ActionEdit"));
      mButtonEdit.addSelectionListener(new SelectionAdapter() {
         @Override
         public void widgetSelected(SelectionEvent e) {
            mActionEdit.run();
         }
      });
   }

   private void createTableComposite() {

      GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
      GridLayout gridLayout = new GridLayout();
      SWTUtils.setMarginsGridLayout(gridLayout, 1);

      Composite tableComposite;
      if(mFormToolkit != null) {
         tableComposite = mFormToolkit.createComposite(this, SWT.NONE);
      }
      else {
         tableComposite = new Composite(this, SWT.NONE);
      }
      tableComposite.setLayout(gridLayout);
      tableComposite.setLayoutData(gridData);

      GridData gridDataTable = new GridData(GridData.FILL_BOTH);
      int style = SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL | SWT.MULTI;
      if(mFormToolkit != null) {
         mTable = mFormToolkit.createTable(tableComposite, style);
      }
      else {
         // Without the toolkit the table is created directly and gets an explicit border.
         mTable = new Table(tableComposite, style | SWT.BORDER);
      }
      mTable.setLayoutData(gridDataTable);
      mTable.setLinesVisible(false);
      mTable.setHeaderVisible(true);

      mTable.addListener(SWT.Selection, new Listener() {
         public void handleEvent(Event event) {
            updateActions();
         }
      });

      // updateActions runs first so that the edit action holds the row that was just
      // double-clicked before run is called.
      mTable.addListener(SWT.MouseDoubleClick, new Listener() {
         public void handleEvent(Event event) {
            updateActions();
            mActionEdit.run();
         }
      });

      mTable.addListener(SWT.KeyDown, new Listener() {
         public void handleEvent(Event event) {
            // Only the Enter key (SWT.CR) opens the edit action; other keys pass through
            // unchanged.
            if (event.character == SWT.CR) {
               updateActions();
               mActionEdit.run();
            }
         }
      });
      
      mTable.addFocusListener(new FocusListener() {
         
         // On focus loss the context and the registered handlers are deactivated again, so the
         // add, remove and edit handlers apply only while the table has focus.
         public void focusLost(FocusEvent e) {
            if (mEditor != null) {
               IContextService contextService = (IContextService)mEditor.getSite().getService(IContextService.class);
               contextService.deactivateContext(mDataProviderEditorContext);
               deactivateHandlers();
            }
         }
         
         public void focusGained(FocusEvent e) {
            if (mEditor != null) {
               IContextService contextService = (IContextService)mEditor.getSite().getService(IContextService.class);
               mDataProviderEditorContext = 
                  contextService.activateContext(DATA_PROVIDER_EDITOR_PAGE);
               activateHandlers();
            }
         }
      });
      
      // The column order here must match the indexes 0 to 3 written in updateTableItem.
      String[] titles =
         { Messages.getString("DataModelFile"), Messages.getString("Alias"),
            Messages.getString("DataModelInstance"), Messages.getString("ColumnWith") };

      for(int i = 0; i < titles.length; i++) {
         TableColumn column = new TableColumn(mTable, SWT.PUSH);
         column.setText(titles[i]);
         // remember the current column widths so they can be stored on dispose
         column.addListener(SWT.Resize, new Listener() {
            public void handleEvent(Event event) {
               String value = "";
               for (int j=0; j < mTable.getColumnCount(); j++) {
                  if(value.length() > 0) {
                     value += SEPARATOR;
                  }
                  value += mTable.getColumn(j).getWidth();
               }                  
               mColumnWidths = value;
            }
         });
      }

      // This must come after the columns are created, because loadColumnWidths iterates over
      // getColumnCount.
      loadColumnWidths();
   }

   /**
    * The menu shares the action instances with the toolbar and key handlers, so enablement set in
    * updateActions shows up in all three places.
    */
   private void createTablePopupMenu() {
      MenuManager popupMenu = new MenuManager();
      popupMenu.add(mActionAdd);
      popupMenu.add(mActionRemove);
      popupMenu.add(new Separator());
      popupMenu.add(mActionEdit);

      Menu menu = popupMenu.createContextMenu(mTable);
      mTable.setMenu(menu);
   }

   @Override
   protected void createActions() {
      // Each action is registered as a handler, reports back to this composite through
      // actionExecuted and receives the data binding helper. Only the add and edit actions are
      // given the editor.
      mActionAdd = new AddDataProviderAction();
      mActionAdd.setActionDefinitionId(ADD_ACTION_DEFINITION_ID);
      mActionAdd.setDataBindingHelper(mDataBindingHelper);
      registerHandler(mActionAdd.getActionHandler());
      mActionAdd.addContentActionListener(this);
      mActionAdd.setEditor(mEditor);
      mActionAdd.setText(Messages.getString("ActionAdd"));
      mActionAdd.setImageDescriptor(TemplateDesignerPlugin.getImageDescriptor("icons/add.gif"));

      mActionRemove = new RemoveDataProviderAction();
      mActionRemove.setActionDefinitionId(REMOVE_ACTION_DEFINITION_ID);
      mActionRemove.setDataBindingHelper(mDataBindingHelper);
      registerHandler(mActionRemove.getActionHandler());
      mActionRemove.addContentActionListener(this);
      mActionRemove.setText(Messages.getString("ActionRemove"));
      mActionRemove.setImageDescriptor(TemplateDesignerPlugin.getImageDescriptor("icons/delete.gif"));

      mActionEdit = new EditDataProviderAction();
      mActionEdit.setActionDefinitionId(EDIT_ACTION_DEFINITION_ID);
      mActionEdit.setDataBindingHelper(mDataBindingHelper);
      registerHandler(mActionEdit.getActionHandler());
      mActionEdit.addContentActionListener(this);
      mActionEdit.setEditor(mEditor);
      mActionEdit.setText(Messages.getString("ActionEdit"));
      mActionEdit.setImageDescriptor(TemplateDesignerPlugin.getImageDescriptor("icons/edit.gif"));
   }

   private AbstractDesignerObject[] getSelectedObjects() {
      // Only rows whose data is an AbstractDesignerObject are returned; with no selection the
      // result is an empty array.
      TableItem[] selection = mTable.getSelection();
      ArrayList<AbstractDesignerObject> result = new ArrayList<AbstractDesignerObject>();
      for(TableItem item : selection) {
         if(item.getData() instanceof AbstractDesignerObject) {
            result.add((AbstractDesignerObject)item.getData());
         }
      }
      return result.toArray(new AbstractDesignerObject[result.size()]);
   }

   @Override
   protected void updateActions() {
      // This is called after every selection change, load, action run and read-only change, so
      // enablement always reflects the current state.
      AbstractDesignerObject[] selection = getSelectedObjects();

      mActionAdd.setEnabled(!mReadOnly && mDocumentTemplate != null);
      mButtonAdd.setEnabled(mActionAdd.isEnabled());
      // Edit needs exactly one selected row holding a UsesObject. Remove accepts any non-empty
      // selection, so selecting two rows enables remove but not edit.
      mActionEdit.setEnabled(
         !mReadOnly && mDocumentTemplate != null && selection.length == 1 && selection[0] instanceof UsesObject);
      // The actions receive the selection even when they are disabled, so a later run uses the
      // most recent one.
      mActionEdit.setSelectedObjects(selection);
      mButtonEdit.setEnabled(mActionEdit.isEnabled());
      mActionRemove.setEnabled(!mReadOnly && mDocumentTemplate != null && selection.length > 0);
      mActionRemove.setSelectedObjects(selection);
      mButtonRemove.setEnabled(mActionRemove.isEnabled());
   }

   @Override
   protected void createContent() {
      // The table must exist before the popup menu, because the menu is attached to mTable.
      createButtonsComposite();
      createTableComposite();
      createTablePopupMenu();
   }

   /**
    * Writes one provider into one row and does nothing if either argument is null. Column 0 shows
    * the model file and element, column 1 the alias, column 2 the kind and column 3 the
    * WithAliases text.
    */
   protected void updateTableItem(TableItem item, UsesObject dataProvider) {
      if(dataProvider != null && item != null) {
         String dataModelFile = dataProvider.getDataModelFile();
         String dataModelElement = dataProvider.getDataModelElement();
         String alias = dataProvider.getAlias();
         UsesInstance kind = dataProvider.getKind();

         // A null result from the helper's validation shows the normal icon, and anything else
         // shows the error icon. The REQUIRED kind is passed as a flag to that validation.
         if(mDataBindingHelper.validateDataModelAlias(alias, UsesInstance.REQUIRED.equals(kind)) == null) {
            item.setImage(TemplateDesignerPlugin.getImage("icons/datamodel.gif"));
         }
         else {
            item.setImage(TemplateDesignerPlugin.getImage("icons/datamodel_err.gif"));
         }

         dataModelFile = dataModelFile == null ? "" : dataModelFile;
         dataModelElement = dataModelElement == null ? "" : dataModelElement;
         // For example, file "model.xml" with element "Order" gives "model.xml:Order", while an
         // empty element gives just "model.xml" with no colon.
         item.setText(0, dataModelFile + (dataModelElement.length() > 0 ? ":" : "") + dataModelElement);

         // The displayed alias is whatever getAliasName maps the stored alias to, with null shown
         // as an empty cell.
         alias = mDataBindingHelper.getAliasName(alias);
         alias = alias == null ? "" : alias;
         item.setText(1, alias);

         item.setText(2, kind == null ? "" : kind.toString());

         WithAliases withAliases = dataProvider.getWithAliases();
         item.setText(3, withAliases == null ? "" : withAliases.toString());

         // The provider is stored on the row so that getSelectedObjects, updateItems and the
         // actions can recover it from the selection.
         item.setData(dataProvider);
      }
   }

   @Override
   protected void doLoad(AbstractDesignerObject object) {
      // The template is passed to all three actions before the rows are rebuilt. A null object
      // clears the table and leaves every action disabled.
      mDocumentTemplate = (DocumentTemplateObject)object;
      mActionAdd.setDocumentTemplate(mDocumentTemplate);
      mActionEdit.setDocumentTemplate(mDocumentTemplate);
      mActionRemove.setDocumentTemplate(mDocumentTemplate);

      // Clearing first means rows from a previously loaded template never remain in the table.
      mTable.removeAll();
      if(mDocumentTemplate != null) {

         for(UsesObject dataProvider : mDocumentTemplate.getDataProviders()) {
            updateTableItem(new TableItem(mTable, SWT.NONE), dataProvider);
         }
      }
      updateActions();
   }
   
   /**
    * Missing edited file, CoreException or an absent property all fall back to an empty string,
    * which gives every column DEFAULT_COLUMN_WIDTH.
    */
   private void loadColumnWidths() {
      String value = "";
      try {
         IFile editedFile = getEditedFile();
         if (editedFile != null) {
            value = editedFile.getPersistentProperty(COLUMN_WIDTHS);
         }
      }
      catch (CoreException e) {
         value = "";
      }
      if(value == null) {
         value = "";
      }
      String[] widths = value.split(SEPARATOR);
      for(int i=0; i < mTable.getColumnCount(); i++) {
         // Empty or missing entries use the default width. For example, "250;;120" splits into
         // three parts, so the four columns get 250, 200, 120 and 200.
         int width = (widths.length > i && widths[i].length() > 0) ? Integer.valueOf(widths[i]) : DEFAULT_COLUMN_WIDTH;
         mTable.getColumn(i).setWidth(width);
      }      
   }
   
   private void storeColumnWidths() {
      try {
         IFile editedFile = getEditedFile();
         if (editedFile != null) {
            // If no resize event ever set mColumnWidths, null is passed, which removes the
            // property from the file. A CoreException is ignored, so the widths are simply not
            // saved.
            editedFile.setPersistentProperty(COLUMN_WIDTHS, mColumnWidths);
         }
      }
      catch (CoreException e) {
      }
   }

   @Override
   public void dispose() {
      // The context and handlers are deactivated before the widgets go away, mirroring the
      // focusLost path.
      if (mEditor != null) {
         IContextService contextService = (IContextService)mEditor.getSite().getService(IContextService.class);
         contextService.deactivateContext(mDataProviderEditorContext);
         deactivateHandlers();
      }

      mActionAdd.removeContentActionListener(this);
      mActionRemove.removeContentActionListener(this);
      mActionEdit.removeContentActionListener(this);
      // Widths are stored before super.dispose runs.
      storeColumnWidths();
      super.dispose();
   }

   @Override
   public void actionExecuted(Object designerObject, DesignerObjectChangeType changeType) {
      if(changeType == DesignerObjectChangeType.ADD) {
         updateTableItem(new TableItem(mTable, SWT.NONE), (UsesObject)designerObject);
      }
      else if(changeType == DesignerObjectChangeType.REMOVE) {
         mTable.remove(mTable.getSelectionIndices());
      }
      else {
         updateTableItem(mTable.getSelection()[0], (UsesObject)designerObject);
      }
      
      if (mEditor != null) {
         // Every executed action marks the editor's data binding as changed.
         mEditor.dataBindingChanged();
      }
      
      updateActions();
   }

   public void setReadOnly(boolean readOnly) {
      mReadOnly = readOnly;
      updateActions();
   }

   public boolean isReadOnly() {
      return mReadOnly;
   }

   public Table getTable() {
      return mTable;
   }
   
   public void testDataBindingChanged(IFile testDataBindingFile) {
      // The guard skips the reload once the composite is disposed. Otherwise the binding file is
      // reloaded and every row is reformatted, since alias names and validity may have changed.
      if (!isDisposed()) {
         mDataBindingHelper.loadFromFile(testDataBindingFile);
         updateItems();
      }
   }

   public void saveDataBinding(IProgressMonitor monitor) {
      mDataBindingHelper.saveDataBinding(monitor);
   }

   public boolean isDataBindingDirty() {
      return mDataBindingHelper.isDataBindingDirty();
   }
   
   public DataBindingHelper getDataBindingHelper() {
      return mDataBindingHelper;
   }

   /**
    * The null checks allow a call before the actions exist; in that case the project is not passed
    * on.
    */
   public void setProject(IProject project) {
      if (mActionAdd != null) {
         mActionAdd.setProject(project);
      }
      if (mActionEdit != null) {
         mActionEdit.setProject(project);
      }
      if (mActionRemove != null) {
         mActionRemove.setProject(project);
      }
   }

   public void updateDataBindingFileBuffer() {
      mDataBindingHelper.updateDataBindingFileBuffer();
   }

   /**
    * Each row is re-rendered from the provider stored as its data, refreshing icons and aliases
    * without rebuilding the table.
    */
   public void updateItems() {
      for(TableItem item : mTable.getItems()) {
         updateTableItem(item, (UsesObject)item.getData());
      }
   }

   /**
    * Delegates to the add action, which creates the provider from these values.
    */
   public void createUsesObject(String mappingName, String dataModelFile, String dataModelPath) {
      mActionAdd.addUsesObject(mappingName, dataModelFile, dataModelPath);
   }
}
