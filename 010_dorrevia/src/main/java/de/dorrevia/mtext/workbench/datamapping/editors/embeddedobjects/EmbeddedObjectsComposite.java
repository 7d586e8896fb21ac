/*
 * Shows the embedded test objects of one scenario as a two-column table (alias, file name), with
 * add, remove and edit offered through toolbar items, a context menu, double-click and Enter.
 * doLoad reads the objects from the data-binding properties for the current scenario name into
 * mEmbeddedObjectList, which the content provider hands to the viewer. The actions report each
 * change back through actionExecuted, which updates that list, refreshes the viewer and writes the
 * whole list back to the properties. Column widths are kept as a semicolon-separated persistent
 * property on the edited file, written on each column resize and on dispose, while table focus
 * switches a context and the registered handlers on and off.
 */
package de.dorrevia.mtext.workbench.datamapping.editors.embeddedobjects;

import de.dorrevia.mtext.resource.IProperties;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.property.DataBindingProperties;
import de.dorrevia.mtext.workbench.common.property.EmbeddedObjectData;
import de.dorrevia.mtext.workbench.common.swt.SWTUtils;
import de.dorrevia.mtext.workbench.datamapping.Messages;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.contexts.IContextActivation;
import org.eclipse.ui.contexts.IContextService;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.part.WorkbenchPart;

public class EmbeddedObjectsComposite extends
		AbstractItemsComposite implements AbstractEmbeddedObjectsAction.IContentActionListener
{
	private final static int DEFAULT_COLUMN_WIDTH = 150;

	private final static String COLUMN_WIDTHS_SEPARATOR = ";";

	/**
	 * Width string used when the file holds no stored widths: 150 for the alias column and twice
	 * that for the file name column, giving "150;300".
	 */
	private final static String DEFAULT_COLUMN_WIDTH_PROPERTY_VALUE = 
		DEFAULT_COLUMN_WIDTH + COLUMN_WIDTHS_SEPARATOR + DEFAULT_COLUMN_WIDTH * 2;
	
	/**
	 * Column indices used by the label provider; they must follow the order of the titles created
	 * in createTableComposite.
	 */
	private final int COLUMN_ALIAS = 0;
	private final int COLUMN_FILENAME = 1;

    private final static String EMBEDDED_OBJECTS_COMPOSITE_CONTEXT = "";
    
	/**
	 * Key of the persistent resource property on the edited file that holds one width per column,
	 * in table order.
	 */
	private static QualifiedName COLUMN_WIDTHS = new QualifiedName(
		"de.dorrevia.mtext.workbench", 
		"templatedesigner.embeddedobjectseditor.columnwidths");

	/**
	 * Command ids given to the actions in createActions, next to registering each action's handler
	 * with the composite.
	 */
	private static final String ADD_ACTION_DEFINITION_ID = 
		"de.dorrevia.mtext.workbench.templatedesigner.embeddedobjects.add";
	
	private static final String REMOVE_ACTION_DEFINITION_ID = 
		"de.dorrevia.mtext.workbench.templatedesigner.embeddedobjects.remove";
	
	private static final String EDIT_ACTION_DEFINITION_ID = 
		"de.dorrevia.mtext.workbench.templatedesigner.embeddedobjects.edit";

	private ToolItem mButtonAdd;
	private ToolItem mButtonRemove;
	private ToolItem mButtonEdit;

	protected AddEmbeddedObjectsAction mActionAdd;
	protected RemoveEmbeddedObjectsAction mActionRemove;
	protected EditEmbeddedObjectsAction mActionEdit;

	private TableViewer mTableViewer;
	private Table mTable;
	
	/**
	 * Model behind the table; the content provider returns a new array from it on each call, so
	 * changes appear only after a viewer refresh.
	 */
	List<EmbeddedObjectData> mEmbeddedObjectList = new ArrayList<EmbeddedObjectData>();
	
	/**
	 * Last width string built by calculateColumnWidths; it stays null until the first resize event
	 * on a column.
	 */
	private String mColumnWidths;

	/**
	 * Context activation handle held while the table has focus; null otherwise, which makes
	 * deactivateContext a no-op.
	 */
	private IContextActivation mEmbeddedObjectsEditorContext;
	
	private boolean mReadOnly = false;
	/**
	 * Source and target of the object list; when null, loadProperties leaves the list empty.
	 */
	private IProperties mDataBindingProperties;
	private String mScenarioName;
	
	/**
	 * Constructor EmbeddedObjectsComposite
	 * 
	 */
	public EmbeddedObjectsComposite(Composite parent, WorkbenchPart workbenchPart,
			FormToolkit formToolkit, IFile editedFile, IProperties dataBindingProperties)
	{
		// The properties are assigned only after super(...) returns, so any code run from the
		// superclass constructor still sees this field as null.
		super(parent, workbenchPart, formToolkit, editedFile);
		
		mDataBindingProperties = dataBindingProperties;
	}
	
	@Override
	protected void createContent()
	{
		// The toolbar composite is created first so it precedes the table among this composite's
		// children, and the popup menu needs both mTable and the actions to exist already.
		createButtonsComposite();
		createTableComposite();
		createTablePopupMenu();
	}
	
	@Override
	protected void doLoad()
	{
		// The list is reloaded before it is set as input and refreshed, so the viewer fetches the
		// new entries; enablement is recomputed last because the old selection may be gone.
		loadProperties();
		mTableViewer.setInput(mEmbeddedObjectList);
		mTableViewer.refresh();
        updateActions();
	}
	
	private void createButtonsComposite() {
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 1;
		SWTUtils.resetMarginsGridLayout(gridLayout);

		GridData gridData = new GridData();
		gridData.horizontalAlignment = SWT.FILL;
		gridData.grabExcessHorizontalSpace = true;
		gridData.verticalAlignment = SWT.FILL;
		gridData.verticalIndent = 5;

		Composite compositeButtons;
		if (mFormToolkit != null)
			compositeButtons = mFormToolkit.createComposite(this, SWT.NONE);
		else
			compositeButtons = new Composite(this, SWT.NONE);
		
		compositeButtons.setLayoutData(gridData);
		compositeButtons.setLayout(gridLayout);
		
        // Each tool item only calls run on its action; updateActions copies each action's enabled
        // state onto its item, so items and actions stay in step.
        final ToolBar toolBar = new ToolBar(compositeButtons, SWT.FLAT);
        toolBar.setLayoutData(new GridData(GridData.FILL_BOTH));
        
        mButtonAdd = new ToolItem(toolBar, SWT.NONE);
        mButtonAdd.setImage(CommonPlugin.getImage("icons/add.gif"));
        mButtonAdd.setToolTipText(Messages.getString("EmbeddedObjects.Action.ADD"));
        mButtonAdd.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				mActionAdd.run();
			}
		});
        
        mButtonRemove = new ToolItem(toolBar, SWT.NONE);
        mButtonRemove.setImage(CommonPlugin.getImage("icons/delete.gif"));
        mButtonRemove.setToolTipText(Messages.getString("EmbeddedObjects.Action.REMOVE"));
        mButtonRemove.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				mActionRemove.run();
			}
		});
        
        new ToolItem(toolBar, SWT.SEPARATOR);
        
        mButtonEdit = new ToolItem(toolBar, SWT.NONE);
        mButtonEdit.setImage(CommonPlugin.getImage("icons/edit.gif"));
        mButtonEdit.setToolTipText(Messages.getString("EmbeddedObjects.Action.EDIT"));
        mButtonEdit.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				mActionEdit.run();
			}
		});
	}
	
	private void createTableComposite()
	{
		GridData gridData = new GridData();
		gridData.grabExcessHorizontalSpace = true;
		gridData.grabExcessVerticalSpace = true;
		gridData.horizontalAlignment = GridData.FILL;
		gridData.verticalAlignment = GridData.FILL;
		
		GridLayout gridLayout = new GridLayout();
		SWTUtils.setMarginsGridLayout(gridLayout, 0);
		Composite tableComposite;
		if (mFormToolkit != null)
			tableComposite = mFormToolkit.createComposite(this, SWT.NONE);
		else
			tableComposite = new Composite(this, SWT.NONE);
		
		tableComposite.setLayout(gridLayout);
		tableComposite.setLayoutData(gridData);
		GridData gridDataTable = new GridData(GridData.FILL_BOTH);
		// SINGLE selection means getSelectedObjects returns at most one object here.
		int style = SWT.SINGLE | SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL;
		if (mFormToolkit != null)
			mTable = mFormToolkit.createTable(tableComposite, style);
		else
			mTable = new Table(tableComposite, style | SWT.BORDER);
		
		mTableViewer = new TableViewer(mTable);
		mTableViewer.setLabelProvider(new EmbeddedObjectsLabelProvider());
		mTableViewer.setContentProvider(new EmbeddedObjectsContentProvider());
		
		mTable.setLayoutData(gridDataTable);
		mTable.setLinesVisible(false);
		mTable.setHeaderVisible(true);
		
		// Enablement is recomputed on each selection change so buttons and menu entries match the
		// current row.
		mTable.addListener(SWT.Selection, new Listener()
		{
			public void handleEvent(Event event)
			{
				updateActions();
			}
		});

		// updateActions runs before run so the edit action holds the current row and its enabled
		// state when it starts.
		mTable.addListener(SWT.MouseDoubleClick, new Listener()
		{
			public void handleEvent(Event event)
			{
				updateActions();
				mActionEdit.run();
			}
		});
		
		mTable.addListener(SWT.KeyDown, new Listener()
		{
			public void handleEvent(Event event)
			{
				// Only Enter opens the edit action; other keys keep the table's default handling.
				if (event.character == SWT.CR)
				{
					updateActions();
					mActionEdit.run();
				}
			}
		});
		
		// Gaining focus activates the context and handlers, losing it releases both; dispose
		// releases them too in case the composite is disposed while focused.
		mTable.addFocusListener(new FocusListener()
		{
			public void focusLost(FocusEvent e)
			{
				deactivateContext();
				deactivateHandlers();
			}

			public void focusGained(FocusEvent e)
			{
				activateContext();
				activateHandlers();
			}
		});
		
		// Titles are in COLUMN_ALIAS, COLUMN_FILENAME order, which the label provider's switch
		// depends on.
		String[] columnTitles = {
				Messages.getString("EmbeddedObjects.Column.Alias"), 
				Messages.getString("EmbeddedObjects.Column.AttachmentFileName")};
		
		// create columns
		for (int i=0; i<columnTitles.length;i++)
		{
			String columnTitle = columnTitles[i];
			TableColumn column = new TableColumn(mTable, SWT.PUSH);
			column.setText(columnTitle);
			// 200 is only an initial width; loadColumnWidths after the loop replaces it with the
			// stored or default width.
			column.setWidth(200);
			// Each resize of any column rebuilds the width string for all columns and writes it to
			// the file at once.
			column.addListener(SWT.Resize, new Listener()
			{
				public void handleEvent(Event event)
				{
					calculateColumnWidths();
				}
			});
		}
		loadColumnWidths();
	}

	private void createTablePopupMenu()
	{
		MenuManager popupMenu = new MenuManager();

		// The menu holds the same action objects whose enablement updateActions sets, so menu
		// entries follow it; the actions must already exist, so createActions has to run before
		// createContent.
		popupMenu.add(mActionAdd);
		popupMenu.add(mActionRemove);
		popupMenu.add(new Separator());
		popupMenu.add(mActionEdit);

		Menu menu = popupMenu.createContextMenu(mTable);
		mTable.setMenu(menu);
	}
	
	@Override
	protected void createActions()
	{
		mActionAdd = new AddEmbeddedObjectsAction();
		mActionAdd.setActionDefinitionId(ADD_ACTION_DEFINITION_ID);
		// Each action gets its command id, has its handler registered with the composite, and
		// reports executed changes to actionExecuted through the listener added last.
		registerHandler(mActionAdd.getActionHandler());
		mActionAdd.setText(Messages.getString("EmbeddedObjects.Action.ADD"));
		mActionAdd.setImageDescriptor(CommonPlugin.getImageDescriptor("icons/add.gif"));
		mActionAdd.addContentActionListener(this);
		
		mActionRemove = new RemoveEmbeddedObjectsAction();
		mActionRemove.setActionDefinitionId(REMOVE_ACTION_DEFINITION_ID);
		registerHandler(mActionRemove.getActionHandler());
		mActionRemove.setText(Messages.getString("EmbeddedObjects.Action.REMOVE"));
		mActionRemove.setImageDescriptor(CommonPlugin.getImageDescriptor("icons/delete.gif"));
		mActionRemove.addContentActionListener(this);
		
		mActionEdit = new EditEmbeddedObjectsAction();
		mActionEdit.setActionDefinitionId(EDIT_ACTION_DEFINITION_ID);
		registerHandler(mActionEdit.getActionHandler());
		mActionEdit.setText(Messages.getString("EmbeddedObjects.Action.EDIT"));
		mActionEdit.setImageDescriptor(CommonPlugin.getImageDescriptor("icons/edit.gif"));
		mActionEdit.addContentActionListener(this);
	}

	private EmbeddedObjectData[] getSelectedObjects()
	{
		// Items that are not EmbeddedObjectData are skipped, so the result can be shorter than the
		// selection and is empty when nothing is selected.
		IStructuredSelection selection = (IStructuredSelection) mTableViewer.getSelection();
		List<EmbeddedObjectData> result = new ArrayList<EmbeddedObjectData>(selection.size());
		for (Object item : selection.toList())
		{
			if (item instanceof EmbeddedObjectData)
				result.add((EmbeddedObjectData) item);
		}
		return result.toArray(new EmbeddedObjectData[result.size()]);
	}
	
	@Override
	protected void updateActions()
	{
		EmbeddedObjectData[] selection = getSelectedObjects();

		// Add needs only write access, edit needs exactly one selected object, remove needs at
		// least one. Example: writable with one row selected enables all three; writable with no
		// row selected enables only add; read-only disables all.
		mActionAdd.setEnabled(!mReadOnly);
		mButtonAdd.setEnabled(mActionAdd.isEnabled());
		
		mActionEdit.setEnabled(!mReadOnly && 
			selection.length == 1 && selection[0] instanceof EmbeddedObjectData);
		// The selection is passed even when the action is disabled, so the action's selection
		// matches the table each time this method runs.
		mActionEdit.setSelectedObjects(selection);
		mButtonEdit.setEnabled(mActionEdit.isEnabled());
		
		mActionRemove.setEnabled(!mReadOnly && selection.length > 0);
		mActionRemove.setSelectedObjects(selection);
		mButtonRemove.setEnabled(mActionRemove.isEnabled());
	}
	
	private void loadColumnWidths()
	{
		// When reading fails or the stored value is empty, the default "150;300" is used instead.
		String columnWidths = "";
		try
		{
			IFile editedFile = getEditedFile();
			if (editedFile != null)
				columnWidths = editedFile.getPersistentProperty(COLUMN_WIDTHS);
		}
		catch (CoreException e)
		{
			columnWidths = "";
		}
		
		if (StringUtilities.isEmpty(columnWidths))
			columnWidths = DEFAULT_COLUMN_WIDTH_PROPERTY_VALUE;
		
		if (!StringUtilities.isEmpty(columnWidths))
		{
			// Widths are matched to columns by position; a missing, empty or non-numeric entry
			// gives that column 150 and extra entries are ignored. Example: "120;abc" yields 120
			// and 150, "80" yields 80 and 150.
			String[] widths = columnWidths.split(COLUMN_WIDTHS_SEPARATOR);
			for (int i = 0; i < mTable.getColumnCount(); i++)
			{
				int width;
				if (widths.length > i && widths[i].length() >0)
				{
					try
					{
						width = Integer.valueOf(widths[i]);
					}
					catch (Exception e)
					{
						width = DEFAULT_COLUMN_WIDTH;
					}
				}
				else
					width = DEFAULT_COLUMN_WIDTH;
				mTable.getColumn(i).setWidth(width);
			}
		}
		else
		{
			for (int i = 0; i < mTable.getColumnCount(); i++)
			{
				mTable.getColumn(i).setWidth(DEFAULT_COLUMN_WIDTH);
			}
		}
	}

	private void storeColumnWidths()
	{
		// A CoreException while writing is swallowed, so the widths are simply not kept for that
		// call.
		try
		{
			IFile editedFile = getEditedFile();
			if (editedFile != null)
				editedFile.setPersistentProperty(COLUMN_WIDTHS, mColumnWidths);
		}
		catch (CoreException e)
		{
			// do nothing ...
		}
	}
	
	@Override
	public void dispose()
	{
		// Widths are stored first, then the context and handlers are released and the three
		// listeners added in createActions are removed before the superclass disposes the widget.
		storeColumnWidths();
		deactivateContext();
		deactivateHandlers();
		mActionAdd.removeContentActionListener(this);
		mActionRemove.removeContentActionListener(this);
		mActionEdit.removeContentActionListener(this);
		super.dispose();
	}

	public void setReadOnly(boolean readOnly)
	{
		// updateActions touches the buttons and actions, so this may only be called once
		// createContent and createActions have built them.
		mReadOnly  = readOnly;
		updateActions();
	}
	
	/**
	 * Returns the readOnly.
	 * @return boolean
	 */
	public boolean isReadOnly()
	{
		return mReadOnly;
	}

	public Table getTable() { return mTable; }
	
	// IContentActionListener
	@Override
	public void actionExecuted(Object changedObject,
			AbstractEmbeddedObjectsAction.IContentActionListener.EmbeddedObjectsChangeType changeType)
	{
		// ADD appends and REMOVE removes the object from the list, and both refresh the whole
		// viewer; EDIT only relabels the changed object because the list itself is unchanged. Any
		// other change type returns without saving. After each handled change the whole list is
		// written back for the current scenario and enablement is recomputed, e.g. after removing
		// the only row, edit and remove turn disabled.
		switch (changeType)
		{
			case ADD:
				mEmbeddedObjectList.add((EmbeddedObjectData) changedObject);
				mTableViewer.refresh();
				break;
			case EDIT:
				mTableViewer.refresh(changedObject);
				break;
			case REMOVE:
				mEmbeddedObjectList.remove(changedObject);
				mTableViewer.refresh();
				break;
			default:
				return;
		}
		saveProperties();
		updateActions();
	}

	private void loadProperties()
	{
		// The list is cleared first so a reload replaces the entries instead of appending to them.
		mEmbeddedObjectList.clear();
		if (mDataBindingProperties != null)
		{
			String scenarioName = getScenarioName();
			List<EmbeddedObjectData> testEmbeddedObjects = 
				DataBindingProperties.getTestEmbeddedObjects(scenarioName, 
					mDataBindingProperties);
			mEmbeddedObjectList.addAll(testEmbeddedObjects);
		}
	}
	
	private void saveProperties()
	{
		String scenarioName = getScenarioName();
		// Saves use the scenario name current at the time of the change and always write the
		// complete list.
		DataBindingProperties.setTestEmbeddedObjects(mEmbeddedObjectList, scenarioName, mDataBindingProperties);
	}
	
	// <<< IContentActionListener


	public void setProject(IProject project)
	{
		// Null checks allow calls before createActions has created the actions; the project is
		// then not passed on.
		if (mActionAdd != null)
			mActionAdd.setProject(project);
		if (mActionEdit != null)
			mActionEdit.setProject(project);
		if (mActionRemove != null)
			mActionRemove.setProject(project);
	}


    public IProperties getDataBindingProperties()
    {
		return mDataBindingProperties;
	}


	public void setDataBindingProperties(IProperties properties)
	{
		// fix column widths for (maybe) previously used data binding 
		if (mDataBindingProperties != null)
			storeColumnWidths();

		mDataBindingProperties = properties;
		
		if (mDataBindingProperties != null)
			load();
	}

	private void calculateColumnWidths()
	{
		// Joins the current widths with ";" in column order, e.g. widths 150 and 300 give
		// "150;300", the same format loadColumnWidths parses.
		String value = "";
		for (int j = 0; j < mTable.getColumnCount(); j++)
		{
			if (value.length() > 0)
				value += COLUMN_WIDTHS_SEPARATOR;
			value += "" + mTable.getColumn(j).getWidth();
		}
		mColumnWidths = value;
		storeColumnWidths();
	}

	public String getScenarioName()
	{
		return mScenarioName;
	}

	public void setScenarioName(String scenarioName)
	{
		// Only stores the name; the list is re-read for it on the next load, while the next save
		// already uses it.
		mScenarioName = scenarioName;
	}
	
	private void deactivateContext()
	{
		if (mEmbeddedObjectsEditorContext != null)
		{
			mEmbeddedObjectsEditorContext.getContextService().deactivateContext(mEmbeddedObjectsEditorContext);
			// Cleared after deactivation so a second focus loss or dispose does nothing.
			mEmbeddedObjectsEditorContext = null;
		}
	}
	
	private void activateContext()
	{
        WorkbenchPart workbenchPart = getWorkbenchPart();
        // Without a workbench part no context is activated and the handle stays null.
        if (workbenchPart != null)
        {
	        IContextService contextService = (IContextService) workbenchPart.getSite().getService(IContextService.class);
	        mEmbeddedObjectsEditorContext = contextService.activateContext(EMBEDDED_OBJECTS_COMPOSITE_CONTEXT);
        }
	}
		
    //************************************************************************
    // Inner class EmbeddedObjectsContentProvider
    //************************************************************************

    private class EmbeddedObjectsContentProvider implements IStructuredContentProvider
    {
        @Override
        public void dispose() {}

        @Override
        public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
        {}

        @Override
        public Object[] getElements(Object inputElement)
        {
            // The input argument is ignored; the viewer always gets the current entries of
            // mEmbeddedObjectList.
            return mEmbeddedObjectList.toArray();
        }
    }

    //************************************************************************
    // Inner class EmbeddedObjectsLabelProvider
    //************************************************************************

    private class EmbeddedObjectsLabelProvider implements ITableLabelProvider
    {
        @Override
        public void dispose() {}

        @Override
        public void addListener(ILabelProviderListener listener) {}

        @Override
        public boolean isLabelProperty(Object element, String property)
        {
            return false;
        }

        @Override
        public void removeListener(ILabelProviderListener listener) {}

        @Override
        public Image getColumnImage(Object element, int columnIndex)
        {
            return null;
        }

        @Override
        public String getColumnText(Object element, int columnIndex)
        {
        	// The cast holds because the content provider only returns entries of the list; column
        	// indices other than the two known ones give null.
        	EmbeddedObjectData data = (EmbeddedObjectData) element;
            
            switch (columnIndex)
            {
	            case COLUMN_ALIAS: return data.getAlias();
	            case COLUMN_FILENAME: return data.getEmbeddedObjectFileName();
	            default: return null;
            }
        }
    }
}
