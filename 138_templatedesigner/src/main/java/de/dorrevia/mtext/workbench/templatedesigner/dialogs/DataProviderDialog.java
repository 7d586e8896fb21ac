/*
 * A dialog that edits one data provider declaration of a document template: the data model file,
 * the element path chosen in a model tree, the alias, the instance kind, an optional data binding
 * (data source plus either a mapping or direct use) and a table of "with" alias rows. The caller
 * constructs it and calls load before the dialog opens, because createDialogArea builds its
 * widgets from the fields load sets. While open, widget listeners write back into those fields and
 * call updateOKStatus, which runs validate. computeResult rebuilds mWithAliases from the table,
 * and save writes all fields back to the provider. The flags mDirectUse, mUserChange and
 * mForceChangeAlias decide when changeAliasName may overwrite the alias with a name taken from a
 * file.
 */
package de.dorrevia.mtext.workbench.templatedesigner.dialogs;

import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.editor.model.UsesInstance;
import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.mtext.editor.model.WithAlias;
import de.dorrevia.mtext.format.datamapping.DataModel;
import de.dorrevia.mtext.format.datamapping.DataModelNode;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.common.dialogs.ResourceTypeFileDialogFilter;
import de.dorrevia.mtext.workbench.common.dialogs.StatusLineDialog;
import de.dorrevia.mtext.workbench.common.dialogs.WorkspaceFileDialog;
import de.dorrevia.mtext.workbench.common.editor.DataProviderProposal;
import de.dorrevia.mtext.workbench.common.editor.contentassist.AbstractContentProposalProvider;
import de.dorrevia.mtext.workbench.common.editor.contentassist.AutoCompleteTextHelper;
import de.dorrevia.mtext.workbench.common.editor.contentassist.IContentProposalProviderFactory;
import de.dorrevia.mtext.workbench.common.editor.contentassist.SyntaxElementContentProposalProvider;
import de.dorrevia.mtext.workbench.common.provider.PathUtil;
import de.dorrevia.mtext.workbench.common.swt.FileSelectionChangeListener;
import de.dorrevia.mtext.workbench.common.swt.FileSelectionEntry;
import de.dorrevia.mtext.workbench.common.swt.SWTUtils;
import de.dorrevia.mtext.workbench.common.swt.SystemColor;
import de.dorrevia.mtext.workbench.common.syntax.SyntaxAnalysisHelper;
import de.dorrevia.mtext.workbench.common.syntax.UsesData;
import de.dorrevia.mtext.workbench.common.syntax.UsesDataState;
import de.dorrevia.mtext.workbench.common.syntax.WithAliases;
import de.dorrevia.mtext.workbench.common.util.DataModelLoader;
import de.dorrevia.mtext.workbench.common.util.FileUtils;
import de.dorrevia.mtext.workbench.datamapping.DataMappingPlugin;
import de.dorrevia.mtext.workbench.datamapping.editors.datamodel.DataModelInput;
import de.dorrevia.mtext.workbench.datamapping.editors.datamodel.DataModelTreeContentProvider;
import de.dorrevia.mtext.workbench.datamapping.util.DataBindingHelper;
import de.dorrevia.mtext.workbench.datamapping.util.DataBindingInfoAccess;
import de.dorrevia.mtext.workbench.datamapping.util.DataMappingUtils;
import de.dorrevia.mtext.workbench.datamapping.util.DataSourceSelectionEntry;
import de.dorrevia.mtext.workbench.templatedesigner.Messages;
import de.dorrevia.mtext.workbench.templatedesigner.TemplateDesignerPlugin;
import de.dorrevia.mtext.workbench.templatedesigner.model.DocumentTemplateObject;
import de.dorrevia.mtext.workbench.templatedesigner.model.UsesObject;
import de.dorrevia.mtext.workbench.templatedesigner.util.DocumentTemplateValidator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.events.ExpansionAdapter;
import org.eclipse.ui.forms.events.ExpansionEvent;
import org.eclipse.ui.forms.widgets.Section;
import org.xml.sax.SAXException;

/**
 * Dialog to edit the data provider attributes dataModel alias, dataModelElement, kind
 * and the WithAlias elements. 
 *
 */
public class DataProviderDialog extends StatusLineDialog
{

	/**
	 * Width in average characters, used as the width hint for both the model tree and the alias
	 * table.
	 */
	private static final int DEFAULT_DIALOG_WIDTH_IN_CHARS = 80;
	/**
	 * Data model name as load or the browse button leave it, with the data model extension
	 * removed.
	 */
	private String mDataModelFile = "";
	/**
	 * Dot-separated element path below the model root, as built by getPath; an empty path means
	 * the root itself.
	 */
	private String mDataModelPath = "";
	/**
	 * Alias of the edited provider; updateWithAliases adds a "$" prefix on its own, so this field
	 * need not carry one.
	 */
	private String mAlias = "";
	private Text mDataModelFileText;
	private Text mAliasText;
	private TreeViewer mViewer;
	protected Object mTreeSelection;
	/**
	 * May be null; it is passed to the provider-column proposal provider when that provider is
	 * connected.
	 */
	private IFile mEditedFile;
	private UsesObject mDataProvider;
	private UsesInstance mInstance;
	private WithAliases mWithAliases;
	private Table mAliasTable;
	/**
	 * Column positions in mAliasTable; every cell read and write in this class goes through these
	 * two indexes.
	 */
	private static final int ALIAS_TABLE_PROVIDER_INDEX = 0;
	private static final int ALIAS_TABLE_ALIAS_INDEX = 1;
	/**
	 * Action definition ids given to AddAction and RemoveAction in their constructors.
	 */
	public final static String ADD_ACTION_ID = 
		"de.dorrevia.mtext.workbench.templatedesigner.withalias.add";
	public final static String REMOVE_ACTION_ID = 
		"de.dorrevia.mtext.workbench.templatedesigner.withalias.remove";
	private ToolItem mButtonAdd;
	private ToolItem mButtonRemove;
	private AddAction mActionAdd;
	private RemoveAction mActionRemove;
	/**
	 * Created lazily by initEditor and reused for every cell edit, so at most one cell editor
	 * exists at a time.
	 */
	private TableEditor mTableEditor;
	/**
	 * Set when a provider-cell editor is built and cleared when an alias-cell editor is built; the
	 * cell listener checks it so that it never commits while a proposal popup is open.
	 */
	private AutoCompleteTextHelper mEditorHelper;
	private ISyntaxElement mSyntaxRoot;
	/**
	 * Starts as the default data source name; load replaces it from the binding info when one
	 * exists for the alias.
	 */
	private String mDataSource = DataBindingInfoAccess.DEFAULT_DATA_SOURCE_NAME;
	/**
	 * True when the alias is bound directly to the data source; this disables the alias text and
	 * the mapping entry, and changeAliasName then takes the alias from the data source.
	 */
	private boolean mDirectUse = false;
	private String mDataMapping = "";
	private DataSourceSelectionEntry mDataSourceEntry;
	private DataBindingHelper mDataBindingHelper;
	private DocumentTemplateObject mDocumentTemplate;
	/**
	 * Binding info found for the alias in load, possibly null; validate and save pass it on
	 * unchanged.
	 */
	private DataBindingInfoAccess.DataBindingInfo mInfo;
	/**
	 * True only while the data model text has focus and the alias was empty when that focus began;
	 * it lets edits to the model file rename the alias.
	 */
	protected boolean mForceChangeAlias;
	private IProject mProject;
	/**
	 * Becomes true once the alias is modified while its text has focus; changeAliasName clears it
	 * whenever it derives the alias from a file, and mapping changes override the alias only while
	 * it is false.
	 */
	protected boolean mUserChange;
	
	
	/**
	 * Creates the dialog.
	 * 
	 * @param parent The parent shell.
	 * @param editedFile The file of the edited template or <code>null</code>.
	 * @param project the project to which this template belongs, if
	 * <code>editedFile</code> is <code>null</code>.
	 * @param template The document template object,
	 *        which is needed by the validation methods.
	 * @param dataBindingHelper A helper which is needed for data binding.
	 */
	public DataProviderDialog(Shell parent, 
							  IFile editedFile, 
							  IProject project,
							  DocumentTemplateObject template,
							  DataBindingHelper dataBindingHelper)
	{
		super(parent);
		mEditedFile = editedFile;
		// An explicit project wins; otherwise the edited file's project is used; if both are null,
		// mProject stays null and path resolution below skips the project.
		mProject = project == null ? 
				editedFile == null ? null : editedFile.getProject() : project;
		mDocumentTemplate = template;
		// template must not be null, since its element becomes the syntax root used for provider
		// proposals.
		mSyntaxRoot = template.getElement();
		mDataBindingHelper = dataBindingHelper;
	}
	
	
	/**
	 * Compute the result of this dialog and update the 
	 * <code>mWithAliases</code> field.
	 */
	protected void computeResult() 
	{
		// Reset first so that an emptied table yields null rather than the aliases loaded earlier.
		mWithAliases = null;
		int itemCount = mAliasTable.getItemCount();
		if (itemCount > 0)
		{
			mWithAliases =  new WithAliases(null);
			for (int i = 0; i < itemCount; i++) 
			{
				TableItem item = mAliasTable.getItem(i);
				String provider = getProvider(item);
				String alias = getAlias(item);
				// Rows that fail validation are dropped without notice; a row ("$cust", "a b") is
				// left out because its alias contains a space.
				if (validateWithAlias(provider, alias))
				{
					mWithAliases.add(VariableName.newDataProviderName(provider), 
									 VariableName.newDataProviderName(alias));
				}
			}
		}
	}

	/**
	 * Get the value of the provider column of <code>item</code>.
	 * 
	 * @param item A table item of <code>mAliasTable</code>.
	 * 
	 * @return The provider column value of <code>item</code>.
	 */
	private String getProvider(TableItem item) 
	{
		return item.getText(ALIAS_TABLE_PROVIDER_INDEX);
	}

	/**
	 * Get the value of the alias column of <code>item</code>.
	 * 
	 * @param item A table item of <code>mAliasTable</code>.
	 * 
	 * @return The alias column value of <code>item</code>.
	 */
	private String getAlias(TableItem item) 
	{
		return item.getText(ALIAS_TABLE_ALIAS_INDEX);
	}

	/**
	 * Validate the given provider and alias.
	 * 
	 * @param provider The data provider variable name to be validated.
	 * @param alias The alias provider variable name to be validated.
	 * 
	 * @return <code>true</code> if provider and alias are valid,
	 *         otherwise <code>false</code>.
	 */
	private boolean validateWithAlias(String provider, String alias) 
	{
		boolean result = validateWithAliasProvider(provider) &&
						 validateWithAliasAlias(alias);
		return result;
	}

	/**
	 * Validate the given data provider variable name.
	 * 
	 * @param provider The data provider variable name to be validated.
	 * 
	 * @return <code>true</code> if <code>provider</code> is valid,
	 *         otherwise <code>false</code>.
	 */
	private boolean validateWithAliasProvider(String provider) 
	{
		boolean result = false;
		if (provider != null)
		{
			// Needs a "$" followed by at least one character: "$x" passes, while "$", "x" and null
			// fail.
			if (provider.length() > 1 && provider.startsWith("$"))
			{
				result = true;	
			}
		}
		return result;
	}

	/**
	 * Validate the given alias provider variable name.
	 * 
	 * @param alias The alias provider variable name to be validated.
	 * 
	 * @return <code>true</code> if <code>alias</code> is valid,
	 *         otherwise <code>false</code>.
	 */
	private boolean validateWithAliasAlias(String alias) 
	{
		// Needs a non-empty alias without spaces; unlike the provider column, no "$" prefix is
		// required, so "addr" passes.
		boolean result = 
			!StringUtilities.isEmpty(alias) && !alias.contains(" ");
		return result;
	}


	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected Control createDialogArea(Composite parent) 
	{
		// The order matters: createWithAliasSection creates mAliasTable, which is used further
		// down, and updateOKStatus runs last because validate reads the file text, the alias text
		// and the table.
		Composite composite = (Composite) super.createDialogArea(parent);
		
		GridData data;

		createDataModelFileComposite(composite);
		
		TreeViewer treeViewer = createTreeViewer(composite);
		
		data = new GridData(GridData.FILL_HORIZONTAL);
		// The tree is 80 characters wide and 15 lines high; the alias table further down gets 8
		// lines.
		data.widthHint = convertWidthInCharsToPixels(DEFAULT_DIALOG_WIDTH_IN_CHARS);
		data.heightHint = convertHeightInCharsToPixels(15);
		Tree treeWidget = treeViewer.getTree();
		treeWidget.setLayoutData(data);
		treeWidget.setFont(parent.getFont());
		// The binding section exists only when the helper supplies info access; validate and save
		// make the same check before they touch binding values.
		if (mDataBindingHelper.getInfoAccess() != null)
		{
			createDataBindingSection(composite);
		}
		createAliasComposite(composite);
		createKindComposite(composite);
		createWithAliasSection(composite);
		
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.widthHint = convertWidthInCharsToPixels(DEFAULT_DIALOG_WIDTH_IN_CHARS);
		data.heightHint = convertHeightInCharsToPixels(8);
		mAliasTable.setLayoutData(data);
		mAliasTable.setFont(parent.getFont());
		
		createStatusLine(composite);
		
		applyDialogFont(composite);		
		// Sets the initial status so that values loaded into the dialog are checked before the
		// user changes anything.
		updateOKStatus();
       	
		return composite;
	}

	/**
	 * Create the data model file composite.
	 * @param parent The parent composite.
	 */
	private void createDataModelFileComposite(Composite parent) 
	{
		Composite dataModelFileComposite = new Composite(parent, SWT.NONE);
		
		// Three columns: label, text field and browse button.
		GridLayout layout = new GridLayout(3, false);
		GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
		layoutData.verticalAlignment = SWT.BEGINNING;
		dataModelFileComposite.setLayout(layout);
		dataModelFileComposite.setLayoutData(layoutData);

		Label label = new Label(dataModelFileComposite, SWT.NONE);
		label.setText(Messages.getString("DataModelFile") + ":");
		
		GridData gridDataText = new GridData();
		gridDataText.horizontalAlignment = GridData.FILL;
		gridDataText.grabExcessHorizontalSpace = true;
		gridDataText.verticalAlignment = GridData.CENTER;
		mDataModelFileText = new Text(dataModelFileComposite, SWT.BORDER);
		mDataModelFileText.setLayoutData(gridDataText);
		// The text is set before the modify listener is attached, so loading does not call
		// changeAliasName while mAliasText does not exist yet.
		mDataModelFileText.setText(mDataModelFile);
		mDataModelFileText.addModifyListener(new ModifyListener() 
		{

			public void modifyText(ModifyEvent e) 
			{
				mDataModelFile = mDataModelFileText.getText();
				// In mapping mode the alias follows the model file only when forced or while the
				// alias is empty; in direct mode the alias comes from the data source instead, so
				// model edits leave it alone.
				if (!mDirectUse)
				{
					// Change of the alias name must be forced, but only, if it was not edited in.
					changeAliasName(mForceChangeAlias);
				}
				// Every keystroke reloads the tree; loadModelTree ignores an empty name and any
				// load failure, so partial names leave the tree as it was.
				loadModelTree();
				updateOKStatus();
			}
		});
		mDataModelFileText.addFocusListener(new FocusListener()
		{
			public void focusLost(FocusEvent e)
			{
				mForceChangeAlias = false;
			}
			
			public void focusGained(FocusEvent e)
			{
				// Change of the alias name must be forced, but only, if it was not edited in,
				// so we force it only, if the alias is still empty
				mForceChangeAlias  = StringUtilities.isEmpty(mAlias);
			}
		});

		Button browseButton = new Button(dataModelFileComposite, SWT.NONE);
		browseButton.setText("...");
		browseButton.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e) 
			{
				// The current text is turned into a workspace path with the extension added, so
				// the file dialog can preselect the existing model.
				String fileName = PathUtil.toWorkspacePath(mDataModelFileText.getText());
				fileName = addDataModelExtension(fileName);
				ResourceTypeFileDialogFilter filter = new ResourceTypeFileDialogFilter(
					mProject, WorkbenchResourceType.DATA_MODEL);
				WorkspaceFileDialog fileSelectionDialog = new WorkspaceFileDialog(
					getShell(), filter, fileName, false, false);
				fileSelectionDialog.setTitle(
					Messages.getString("DataProviderDialog_BrowseDataModelTitle"));
				if (fileSelectionDialog.open() == Window.OK)
				{
					Object[] selection = fileSelectionDialog.getResult();
					// Only the first result is used, and only when it is a file.
					if (selection.length > 0 && selection[0] instanceof IFile)
					{
						String modelName = PathUtil.toMTextPath(
								new Path(fileSelectionDialog.getResourceFileName()), true);
						// The chosen file is normalised against mProject and its extension is
						// removed; setText then fires the modify listener, which reloads the tree
						// and may rename the alias.
						modelName = removeDataModelExtension(fixDataModelPath(modelName));
						mDataModelFileText.setText(modelName);
					}
				}
			}
		});
	}

	/**
	 * Create the alias composite.
	 * @param parent The parent composite.
	 */
	private void createAliasComposite(Composite parent) 
	{
		Composite aliasComposite = new Composite(parent, SWT.NONE);
		
		GridLayout layout = new GridLayout(2, false);
		GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
		layoutData.verticalAlignment = SWT.END;
		aliasComposite.setLayout(layout);
		aliasComposite.setLayoutData(layoutData);

		Label label = new Label(aliasComposite, SWT.NONE);
		label.setText(Messages.getString("LabelAlias") + ":");
		
		mAliasText = new Text(aliasComposite, SWT.BORDER | SWT.SINGLE);
		mAliasText.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		// As with the model file text, the value is set before the listener exists, because
		// updateWithAliases would read mAliasTable, which is created later.
		mAliasText.setText(mAlias);
		// In direct use the alias comes from the data source name and cannot be typed.
		mAliasText.setEnabled(!mDirectUse);
		mAliasText.addModifyListener(new ModifyListener() 
		{

			public void modifyText(ModifyEvent e) 
			{
				String newAlias = mAliasText.getText();
				// Rows that refer to the old alias are renamed before mAlias changes, so the old
				// value is still available for matching.
				updateWithAliases(mAlias, newAlias);
				mAlias = newAlias;
				updateOKStatus();
				// Sticky: programmatic setText from changeAliasName while focus is elsewhere
				// leaves the flag unchanged, but any edit typed into the field sets it until a
				// derived name replaces it.
				mUserChange |= mAliasText.isFocusControl();
			}
		});
		mAliasText.addVerifyListener(new VerifyListener()
		{
			public void verifyText(VerifyEvent e) 
			{
				// Rejects a typed space; names that changeAliasName derives have spaces replaced
				// by underscores instead.
				e.doit = e.character != ' ';
			}
		});
	}

	/**
	 * If a WithAlias element uses the alias of this UsesData element
	 * and the alias name is changed, update the affected WithAlias elements.
	 * @param oldAlias The previous alias name.
	 * @param newAlias The new alias name.
	 */
	protected void updateWithAliases(String oldAlias, String newAlias) 
	{
		// Provider cells hold "$"-prefixed names, so both aliases are brought into that form
		// before matching.
		if (!oldAlias.startsWith("$"))
		{
			oldAlias = "$" + oldAlias;
		}
		if (!newAlias.startsWith("$"))
		{
			newAlias = "$" + newAlias;
		}
		for (TableItem item : mAliasTable.getItems()) 
		{
			updateWithAliasProvider(oldAlias, newAlias, item);
		}
	}

	private void updateWithAliasProvider(String oldAlias, String newAlias,
			TableItem item)
	{
		String provider = getProvider(item);
		if (provider != null)
		{
			// Matching ignores case: with old "$cust" and new "$client", a cell "$CUST" becomes
			// "$client".
			if (provider.equalsIgnoreCase(oldAlias))
			{
				item.setText(ALIAS_TABLE_PROVIDER_INDEX, newAlias);
			}
			else if (provider.toUpperCase().startsWith(
					        oldAlias.toUpperCase() + "."))
			{
				// The suffix is cut at the old alias length, so it keeps the leading dot and the
				// rest of the path unchanged.
				item.setText(ALIAS_TABLE_PROVIDER_INDEX, 
					newAlias + provider.substring(oldAlias.length()));
			}
		}
	}

	/**
	 * Create the data model instance composite.
	 * @param parent The parent composite.
	 */
	private void createKindComposite(Composite parent) 
	{
		Composite kindComposite = new Composite(parent, SWT.NONE);
		
		GridLayout layout = new GridLayout(2, false);
		GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
		layoutData.verticalAlignment = SWT.END;
		kindComposite.setLayout(layout);
		kindComposite.setLayoutData(layoutData);

		Label label = new Label(kindComposite, SWT.NONE);
		label.setText(Messages.getString("DataModelInstance") + ":");
		
		final Combo instanceCombo = new Combo(kindComposite, SWT.BORDER | SWT.READ_ONLY);
		GridData textLayoutData = new GridData(SWT.FILL, GridData.CENTER, true, false);
		instanceCombo.setLayoutData(textLayoutData);
		
		int index = 0;
		// OWNED is never offered; index counts only the entries actually added, so select() hits
		// the right combo position.
		for (UsesInstance inst : UsesInstance.values()) 
		{
			if (inst != UsesInstance.OWNED)
			{
			   instanceCombo.add(inst.toString());
			   if (inst == mInstance)
			   {
				   instanceCombo.select(index);
			   }
			   index++;
			}
		}
		// With no kind loaded, the first entry is shown while mInstance stays null; save then
		// stores REQUIRED.
		if (mInstance == null)
		{
			instanceCombo.select(0);
		}
		
		instanceCombo.addModifyListener(new ModifyListener() 
		{

			public void modifyText(ModifyEvent e) 
			{
				// The combo selection index is used directly as an index into
				// UsesInstance.values().
				mInstance = UsesInstance.values()[instanceCombo.getSelectionIndex()];
				updateOKStatus();
			}			
		});
		
	}
	
	/**
	 * Turns the message from validate into an OK or ERROR status for the inherited updateStatus; a
	 * null message gives OK with empty text.
	 */
	protected void updateOKStatus()
	{
		String message = validate();
    	IStatus status;
    	if (message == null)
    	{
    		status = new Status(IStatus.OK, PlatformUI.PLUGIN_ID, IStatus.OK, "", null);
    	} 
    	else
    	{
    		status = new Status(IStatus.ERROR, PlatformUI.PLUGIN_ID, IStatus.ERROR, message, null);
    	}
		updateStatus(status);
	}
	

	/**
	 * Validate this dialog.
	 * @return A validation error description, if fields of the dialog have invalid values,
	 * otherwise <code>null</code>.
	 */
	public String validate() 
	{
		// Checks run in a fixed order and the first failure wins: data model, alias, data binding
		// (only when info access exists), then each table row.
		DocumentTemplateValidator validator = new DocumentTemplateValidator(mDocumentTemplate,
				mDataBindingHelper, mProject);
		
		// Reads the widget texts, not the fields, so this may only run after createDialogArea has
		// built the widgets.
		String dataModel = mDataModelFileText.getText();
		String result = validator.validateDataModel(dataModel);
		if (!StringUtilities.isEmpty(result))
		{
			return result;
		}

		String alias = mAliasText.getText();
		result = validator.validateAlias(alias, mDataProvider);
		if (!StringUtilities.isEmpty(result))
		{
			return result;
		}
		DataBindingInfoAccess infoAccess = mDataBindingHelper.getInfoAccess();
		if (infoAccess != null)
		{
			result = validator.validateDataBinding(mInfo, mDataSource, mDataMapping, 
						mDirectUse, alias, dataModel, mInstance);
			if (!StringUtilities.isEmpty(result))
			{
				return result;
			}
		}

		// Valid rows turn black; the first invalid row turns red and ends the loop, so with rows
		// ok, bad, bad the third keeps whatever colour it had.
		for (TableItem item : mAliasTable.getItems()) 
		{
			String provider = getProvider(item);
			String withAlias = getAlias(item);
			String errorMsg = null;
			if (!validateWithAliasProvider(provider))
			{
				errorMsg = Messages.getString("DataProviderDialog.Error.InvalidWithAliasProviderName");
			}
			else if (!validateWithAliasAlias(withAlias))
			{
				errorMsg = Messages.getString("DataProviderDialog.Error.InvalidWithAliasAliasName");
			}
			if (errorMsg != null)
			{
				item.setForeground(SystemColor.RED);
				return errorMsg;
			}
			item.setForeground(SystemColor.BLACK);
		}
		
		return null;
	}


	/**
	 * Create the tree viewer.
	 * @param parent The parent composite.
	 * @return The tree viewer that has been created.
	 */
	protected TreeViewer createTreeViewer(Composite parent)
	{
		// The element section starts expanded only when load supplied a non-empty model path.
		Composite sectionComposite = createSection(parent, 
				Messages.getString("DataModelElement"), 
				mDataModelPath != null && mDataModelPath.length() > 0);
		
		DataModelTreeContentProvider provider = 
			new DataModelTreeContentProvider();

		mViewer = new TreeViewer(new Tree(sectionComposite, 
				SWT.BORDER | SWT.SINGLE));
		
		mViewer.setContentProvider(provider);
		mViewer.setLabelProvider(provider);
		mViewer.addSelectionChangedListener(new ISelectionChangedListener()
		{

			public void selectionChanged(SelectionChangedEvent event) 
			{
				// When the selection is cleared, the previous path is kept; choosing the root item
				// stores "" because getPath leaves the root out.
				if (mViewer.getTree().getSelectionCount() > 0)
				{
					mDataModelPath = getPath(mViewer.getTree().getSelection()[0]);
				}
				updateOKStatus();
			}
			
		});
		// Fills the tree from the loaded model file and reselects mDataModelPath.
		loadModelTree();
		
		return mViewer;
	}

	private void createDataBindingSection(Composite parent) 
	{
		Composite sectionComposite = createSection(parent, Messages.getString("DataBinding"), true);
		
		GridLayout layout = new GridLayout(2, false);
		sectionComposite.setLayout(layout);
		
		mDataSourceEntry = new DataSourceSelectionEntry(sectionComposite, SWT.BORDER, null,
				Messages.getString("DataSource"), mDataSource, ".datasource")
			{
				@Override
				protected IProject getProject()
				{
					return null;
				}
			};
		mDataSourceEntry.setFileSelectionChangeListener(new FileSelectionChangeListener()
		{
			public void fileSelectionChanged(boolean fromDialog) 
			{
				// In direct use each data source change renames the alias.
				mDataSource = mDataSourceEntry.getText();
				if (mDirectUse)
				{
					changeAliasName(true);
				}
				updateOKStatus();
			}			
		});
		
		// Mapping mode
		final Button mapping = new Button(sectionComposite, SWT.RADIO);
		mapping.setText(Messages.getString("Mapping"));
		GridData layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		layoutData.horizontalSpan = 2;
		mapping.setLayoutData(layoutData);
		// The two radio buttons start in the mode load read from the binding info.
		mapping.setSelection(!mDirectUse);
		Composite mappingDef = new Composite(sectionComposite, SWT.NONE);
		layout = new GridLayout(2, false);
		layout.marginWidth = 0;
		layout.marginLeft = 20;
		mappingDef.setLayout(layout);
		layoutData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		layoutData.horizontalSpan = 2;
		mappingDef.setLayoutData(layoutData);
		final FileSelectionEntry mappingEntry = new FileSelectionEntry(mappingDef, SWT.BORDER, null,
				Messages.getString("MappingDef"), mDataMapping, ".mapping") {
			@Override
			protected ResourceTypeFileDialogFilter createResourceTypeFileDialogFilter()
			{
				// Mapping files can be browsed only among simple and XSLT mapping types, filtered
				// by mProject.
				return new ResourceTypeFileDialogFilter(mProject, 
						new WorkbenchResourceType[] {WorkbenchResourceType.SIMPLE_MAPPING,
								WorkbenchResourceType.XSLT_MAPPING});
			}
		};
		mappingEntry.setFileSelectionChangeListener(new FileSelectionChangeListener()
		{
			public void fileSelectionChanged(boolean fromDialog) 
			{
				mDataMapping = mappingEntry.getSelectedFileName();
				// A new mapping renames the alias unless the user typed the current alias.
				changeAliasName(!mUserChange);					
				updateOKStatus();
			}
		});
		
		// Direct mode
		final Button direct = new Button(sectionComposite, SWT.RADIO);
		direct.setText(Messages.getString("DirectUse"));
		layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		layoutData.horizontalSpan = 2;
		direct.setLayoutData(layoutData);
		direct.setSelection(mDirectUse);
		
		mapping.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e) 
			{
				// SWT sends selection events to the radio being deselected as well, so only the
				// one now selected acts.
				if (mapping.getSelection())
				{
					mDirectUse = false;
					mappingEntry.setEnabled(true);
					mAliasText.setEnabled(true);
					changeAliasName(!mUserChange);
					updateOKStatus();
				}
			}
		});
		direct.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e) 
			{
				if (direct.getSelection())
				{
					mDirectUse = true;
					mappingEntry.setEnabled(false);
					// Leaving mapping mode clears both the entry's default value and mDataMapping,
					// so a stale mapping is neither validated nor saved.
					mappingEntry.setDefaultEditValue("");
					mDataMapping = "";
					mAliasText.setEnabled(false);
					// Direct use always forces the alias to the data source name.
					changeAliasName(true);
					updateOKStatus();
				}
			}
		});
	}

	private void changeAliasName(boolean forceChangeAlias)
	{
		// Starts from the current alias, so when nothing qualifies the alias is set to itself with
		// spaces turned into underscores.
		String dataSourceName = mAlias == null ? "" : mAlias;
		if (mDirectUse)
		{
			// mDataSourceEntry exists here: mDirectUse can only be true after load found binding
			// info, which needs the same info access that creates the binding section.
			dataSourceName = mDataSourceEntry.getText();
			IFile dataSourceFile = mDataSourceEntry.getSelectedFile();
			if (dataSourceFile != null)
			{
				// When the entry resolves to a file, its name without extension replaces the raw
				// entry text.
				dataSourceName = FileUtils.extractFilenameWithoutExt(dataSourceFile.getName());
			}
			mUserChange = false;
		}
		else 
		{
			// We force change of alias name, if its value was not edited by the user
			// or the last one was empty anyway
			if (forceChangeAlias || StringUtilities.isEmpty(mAlias))
			{
				// A mapping takes precedence over the model file as the source of the derived
				// alias.
				if (!StringUtilities.isEmpty(mDataMapping))
				{
					dataSourceName = FileUtils.extractFilenameWithoutExt(mDataMapping);
					mUserChange = false;
				}
				else if (!StringUtilities.isEmpty(mDataModelFile))
				{
					dataSourceName = FileUtils.extractFilenameWithoutExt(mDataModelFile);	
					mUserChange = false;
				}
			}
		}
		// Replaces spaces with underscores, e.g. a derived "Order Data" becomes "Order_Data";
		// setText fires the alias modify listener, which renames dependent rows.
		mAliasText.setText(dataSourceName.replace(' ', '_'));
	}


	private Composite createSection(Composite parent, String title, boolean expanded)
	{
		// Section with expansible composite allowing the visibility of the composite
		// to be toggled
		GridData sectionGridData = new GridData(GridData.FILL_HORIZONTAL);
		sectionGridData.grabExcessHorizontalSpace = true;
		// A twistie section can fold away; expanded decides its first state.
		int style = Section.TWISTIE;
		if (expanded)
		{
			style |= Section.EXPANDED;
		}
		Section section = new Section(parent, style);
		section.setText(title);
		section.setLayoutData(sectionGridData);
		GridLayout sectionGridLayout = new GridLayout();
		sectionGridLayout.numColumns = 1;
		final Composite sectionComposite = new Composite(section, SWT.NONE); 
		section.setClient(sectionComposite);
        sectionComposite.setLayout(sectionGridLayout);
        section.addExpansionListener(new ExpansionAdapter() 
		{
			public void expansionStateChanged(ExpansionEvent e) 
			{
				// Resize the shell by the height of the section composite
				super.expansionStateChanged(e);
				// Expanding or collapsing changes the shell height by the section's content
				// height, so the other controls keep their size.
				Point size = getShell().getSize();
				if (e.getState())
				{
					int height = sectionComposite.getSize().y;
					// On the first expansion the content has never been laid out and reports
					// height 0; a one-shot resize listener waits for the real height, grows the
					// shell once and then removes itself.
					if (height == 0)
					{
						sectionComposite.addControlListener(new ControlAdapter()
						{
							/* (non-Javadoc)
							 * @see org.eclipse.swt.events.ControlAdapter#controlResized(org.eclipse.swt.events.ControlEvent)
							 */
							@Override
							public void controlResized(ControlEvent e) 
							{
								int newHeight = sectionComposite.getSize().y;
								Point size = getShell().getSize();
								getShell().setSize(size.x, size.y + newHeight);
								sectionComposite.removeControlListener(this);
							}
							
						});
					}
					else
					{
						getShell().setSize(size.x, 
							size.y + sectionComposite.getSize().y);						
					}
				}
				else
				{
					// Collapsing subtracts the content's current height, which reverses an earlier
					// growth by that height.
					getShell().setSize(size.x, 
						size.y - sectionComposite.getSize().y);
				}
			}
        });
        return sectionComposite;
	}
	
	protected void createWithAliasSection(Composite parent) 
	{
		// The section starts expanded only when the loaded provider has at least one with alias.
		Composite sectionComposite = createSection(parent, Messages.getString("ColumnWith"), 
				mWithAliases != null && mWithAliases.size() > 0);

		ToolBar toolBar = new ToolBar(sectionComposite, SWT.FLAT);
		toolBar.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		createButtonAdd(toolBar);
		createButtonRemove(toolBar);

		// Multi-selection lets one delete remove several rows.
		mAliasTable = new Table(sectionComposite, SWT.FULL_SELECTION | SWT.MULTI | SWT.BORDER);
		mAliasTable.setHeaderVisible(true);
		mAliasTable.setLinesVisible(true);
		TableColumn columnProvider = new TableColumn(mAliasTable, SWT.NONE);
		columnProvider.setText(Messages.getString("LabelProvider"));
		columnProvider.setWidth(160);
		TableColumn columnAlias = new TableColumn(mAliasTable, SWT.NONE);
		columnAlias.setText(Messages.getString("LabelAlias"));
		columnAlias.setWidth(160);

		mAliasTable.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e) 
			{
				updateActions();
			};
		});

		mAliasTable.addListener(SWT.KeyDown, new Listener()
        {
            public void handleEvent(Event event)
            {
                // F2 edits the provider cell of a single selected row; Insert appends and edits a
                // new row; Del removes every selected row.
                if (event.keyCode == SWT.F2)
                {
                	if (mAliasTable.getSelectionCount() == 1)
                	{
                		editTableItem(mAliasTable.getSelection()[0], ALIAS_TABLE_PROVIDER_INDEX);
                	}
                }
                else if (event.keyCode == SWT.INSERT)
                {
                	insertTableItem();
                }
                else if (event.keyCode == SWT.DEL)
                {
                	if (mAliasTable.getSelectionCount() > 0)
                	{
                		deleteTableItem();
                    }
                }
            }

        });
        
		mAliasTable.addListener(SWT.MouseDoubleClick, new Listener()
		{
			public void handleEvent(Event event) 
			{
		        Rectangle clientArea = mAliasTable.getClientArea ();
		        Point pt = new Point (event.x, event.y);
		        // Hit-tests rows from the top visible one, checking the provider cell and then the
		        // alias cell, and stops at the first row lying outside the client area.
		        int index = mAliasTable.getTopIndex();
		        while (index < mAliasTable.getItemCount()) 
		        {
		            boolean visible = false;
		            final TableItem item = mAliasTable.getItem(index);
		            if (item != null) 
		            {
		                if (item.getBounds(ALIAS_TABLE_PROVIDER_INDEX).contains(pt)) 
		                {
		                	editTableItem(item, ALIAS_TABLE_PROVIDER_INDEX);
		                    return;
		                }
		                else if (item.getBounds(ALIAS_TABLE_ALIAS_INDEX).contains(pt)) 
		                {
		                	editTableItem(item, ALIAS_TABLE_ALIAS_INDEX);
		                	return;
		                }
		                if (!visible && item.getBounds().intersects(clientArea)) 
		                {
		                    visible = true;
		                }
		            }
		            if (!visible) 
		            {
		            	return;
		            }
		            index++;
		        }
		    }
		});
		
		SWTUtils.adjustMinimumTableRowHeight(mAliasTable);
		// Rows are filled only after both columns exist, because TableItem.setText needs the
		// column index.
		loadAliasTable();
	}


	private void createButtonAdd(ToolBar toolBar) 
	{
		mButtonAdd = new ToolItem(toolBar, SWT.FLAT);
		mButtonAdd.setImage(TemplateDesignerPlugin.getImage("icons/add.gif"));
		mButtonAdd.setToolTipText(Messages.getString("ActionAdd"));
		mButtonAdd.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e) 
			{
				// The button delegates to the action, so clicks and action runs share one code
				// path.
				mActionAdd.run();
			}
		});
		mActionAdd = new AddAction();
	}

	private void createButtonRemove(ToolBar toolBar) 
	{
		mButtonRemove = new ToolItem(toolBar, SWT.FLAT);
		mButtonRemove.setImage(DataMappingPlugin.getImage("icons/delete.gif"));
		mButtonRemove.setToolTipText(Messages.getString("ActionRemove"));
		mButtonRemove.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e) 
			{
				mActionRemove.run();
			}
		});
		mActionRemove = new RemoveAction();
	}
	

	private void loadAliasTable() 
	{
		if (mWithAliases != null)
		{
			for (WithAlias withAlias : mWithAliases) 
			{
				final TableItem item = new TableItem(mAliasTable, SWT.NONE);
				VariableName provider = withAlias.getProvider();
				// The provider shows in its original source form and the alias in its view form; a
				// missing part shows as an empty cell.
				item.setText(ALIAS_TABLE_PROVIDER_INDEX, 
						provider == null ? "" : provider.toOriginalMTextString());
				VariableName alias = withAlias.getAlias();
				item.setText(ALIAS_TABLE_ALIAS_INDEX, 
						alias == null ? "" : alias.toViewString());
			}
		}
		// Nothing is selected after loading, so Remove starts disabled.
		updateActions();		
	}
	
	
	/**
	 * Load the values of the given data provider into this dialog.
	 * @param dataProvider The data provider to be edited.
	 */
	public void load(UsesObject dataProvider) 
	{
		// Must run before the dialog opens: createDialogArea builds every widget from the fields
		// set here.
		mDataProvider = dataProvider;
		mAlias = mDataBindingHelper.getAliasName(dataProvider.getAlias());
		// Absolute paths inside mProject or a referenced project become project-relative, and the
		// stored name then loses its extension.
		mDataModelFile = removeDataModelExtension(fixDataModelPath(dataProvider.getDataModelFile()));
		mDataModelPath = dataProvider.getDataModelElement();
		mInstance = dataProvider.getKind();
		mWithAliases = dataProvider.getWithAliases();
		if (mDataBindingHelper.getInfoAccess() != null)
		{
			// Binding info is looked up by the resolved alias; when none exists, the defaults for
			// data source, mapping and mode remain.
			mInfo = mDataBindingHelper.getInfoAccess().getDataBindingInfo(mAlias);
			if (mInfo != null)
			{
				mDataMapping = "";
				if (mInfo.getDataMapping() != null && mInfo.getDataMapping().getMappingUrl() != null)
				{
					mDataMapping = mInfo.getDataMapping().getMappingUrl();
				}
				mDataSource = "";
				if (mInfo.getDataSource() != null)
				{
					// A data source resource name is preferred over the plain data source name;
					// with no data source at all, mDataSource stays "" and save then skips the
					// binding.
					if (StringUtilities.isEmpty(mInfo.getDataSource().getDataSourceResourceName()))
					{
						mDataSource = mInfo.getDataSource().getName();
					}
					else
					{
						mDataSource = mInfo.getDataSource().getDataSourceResourceName();
					}
				}
				mDirectUse = mInfo.isDirectUse();
			}
		}
	}

	/**
	 * Remove the project name prefix from the data model path,
	 * if this exists in the project and is the one we are editing.
	 * Add the data model extension if it is absent.
	 * 
	 * @param dataModelFile The path to fix.
	 * 
	 * @return The fixed path.
	 */
	private String fixDataModelPath(String dataModelFile) 
	{
		IPath path = new Path(dataModelFile);
		if (path.getFileExtension() == null)
		{
			// The extension is added only so that the workspace lookup finds the file.
			path = path.addFileExtension("datamodel");
		}
		// Only absolute paths with a known project are rewritten; relative paths and paths with no
		// workspace member come back unchanged, without the added extension.
		if (path.isAbsolute() && mProject != null)
		{
			IFile file = (IFile) ResourcesPlugin.getWorkspace().getRoot().
							findMember(path);
			if (file != null)
			{
				IPath projectRelativePath = file.getProjectRelativePath();
				// Three cases: same project gives a project-relative path; a referenced project
				// also gives one, provided mProject has no member at that relative path that would
				// shadow it; otherwise the full workspace path is kept.
				if (mProject.equals(file.getProject()))
				{
					return PathUtil.toMTextPath(projectRelativePath, true);
				}
				else if (isReferencedProject(file.getProject()) &&
						 mProject.findMember(projectRelativePath) == null)
				{
					return PathUtil.toMTextPath(projectRelativePath, true);
				}
				else
				{
					return PathUtil.toMTextPath(file.getFullPath(), true);						
				}
			}
		}
		return dataModelFile;
	}

	/**
	 * Check, if <code>mProject</code> references the other project
	 * given as parameter.
	 * @param reference The other project.
	 * @return <code>true</code>, if the current project directly references the 
	 * given other project, else <code>false</code>.
	 */
	private boolean isReferencedProject(IProject reference)
	{
		if (mProject != null && reference != null)
		{
			try
			{
				// Only direct references count; a project that is reached only through another
				// referenced project returns false.
				for (IProject ref : mProject.getReferencedProjects())
				{
					if (reference.equals(ref))
					{
						return true;
					}
				}
			}
			catch (CoreException e)
			{
				// The referenced projects are not accessible; treat as not referenced
			}
		}
		return false;
	}


	private void loadModelTree() 
	{
		// An empty name leaves the tree with whatever input it had before.
		if (mDataModelFile.length() > 0)
		{
			IPath editedFilePath = mProject == null ? null : mProject.getFullPath();
			IPath path = PathUtil.fromDocumentName(mDataModelFile,
									ResourceType.DATA_MODEL);
			// Relative names resolve under the project's full path; without a project they stay as
			// returned by PathUtil.
			if (editedFilePath != null && !path.isAbsolute())
			{
				path = editedFilePath.append(path);
			}
			if (path != null)
			{
				IFile file = ResourcesPlugin.getWorkspace().getRoot().getFile(path);
				IResourceProvider workbenchResourceProvider = CommonPlugin.getWorkbenchResourceProvider();
				DataModel dataModel;
				
				try 
				{
					dataModel = DataModelLoader.loadDataModel(file, workbenchResourceProvider);
				} 
				catch (CoreException|IOException|SAXException|ProviderException e) 
				{
					// Any load failure leaves the tree unchanged with no message; validate reports
					// problems with the model name separately.
					return;
				}
				
				mViewer.setInput(new DataModelInput(dataModel));
				// Three levels are expanded so that typical element paths exist as tree items
				// before the search for the stored path.
				mViewer.expandToLevel(3);
				
				selectModelPathInTree(mViewer.getTree().getItems());
			}
		}
	}

	
	private String getPath(TreeItem item) 
	{
		String result = "";
		// Walks up to, but not including, the root item: Root > Customer > Address gives
		// "Customer.Address", and the root itself gives "".
		while (item != null && item.getParentItem() != null)
		{
			if (result.length() > 0)
			{
				result = "." + result;
			}
			final DataModelNode elementItem = (DataModelNode) item.getData();
			result = elementItem.getName() + result;
			item = item.getParentItem();
		}
		return result;
	}


	private void selectModelPathInTree(TreeItem[] items) 
	{
		for (TreeItem item : items) 
		{
			// Depth-first search among the items the tree currently holds, ignoring case; a null
			// path never matches.
			if (getPath(item).equalsIgnoreCase(mDataModelPath ))
			{
				mViewer.getTree().setSelection(item);
				return;				
			}
			else
			{
				selectModelPathInTree(item.getItems());
			}
		}
	}

	
	public void save(UsesObject dataProvider) 
	{
		// Empty strings are stored as null, so an empty alias or model file clears the attribute.
		String alias = mAlias.length() == 0 ? null : mAlias;
		dataProvider.setAlias(alias); 
		String dataModel = mDataModelFile.length() == 0 ? null : removeDataModelExtension(mDataModelFile);
		dataProvider.setDataModelFile(dataModel); 
		dataProvider.setDataModelPath(mDataModelPath == null || mDataModelPath.length() == 0 ? null : mDataModelPath); 
		// A kind that was never chosen is saved as REQUIRED.
		dataProvider.setKind(mInstance == null ? UsesInstance.REQUIRED : mInstance); 
		// Stores mWithAliases as load or the latest computeResult left it.
		dataProvider.setWithAliases(mWithAliases); 
		DataBindingInfoAccess infoAccess = mDataBindingHelper.getInfoAccess();
		// Binding info is written only when info access exists and a data source is named.
		if (infoAccess != null && !StringUtilities.isEmpty(mDataSource))
		{
			infoAccess.setDataBindingInfo(mInfo, mDataSource, mDataMapping, mDirectUse,
				alias, dataModel);
		}
	}
	

	/**
	 * Edit the current selected <code>TabItem</code>.
	 * @param tableItem the table item to be edited.
	 * @param index the column index to be edited.
	 */
	private void editTableItem(final TableItem tableItem, final int index) 
	{
		// Disposes any open cell editor first, so only one cell is edited at a time.
		initEditor();
		final Text newEditor = getEditorWidget(tableItem, index);
		
		final Listener textListener = new Listener() 
		{
			public void handleEvent(final Event e) 
			{
				switch (e.type) 
				{
					case SWT.FocusOut:
						// Focus moves to the proposal popup when it opens, so the commit is held
						// back until the popup closes.
						if (mEditorHelper == null ||
							!mEditorHelper.isProposalPopupOpened())
						{
							setTableItemText(tableItem, index, newEditor);
							closeEditor();
						}
						break;
					case SWT.Traverse:
						switch (e.detail) 
						{
							// Escape closes the editor without writing its text into the cell.
							case SWT.TRAVERSE_ESCAPE:
								if (mEditorHelper == null ||
									!mEditorHelper.isProposalPopupOpened())
								{
									closeEditor();
								}
								break;
							case SWT.TRAVERSE_RETURN:
								if (mEditorHelper == null ||
									!mEditorHelper.isProposalPopupOpened())
								{
									setTableItemText(tableItem, index, newEditor);
									closeEditor();
								}
								break;
							// Tab commits and opens the other cell of the same row, column 0 going
							// to 1 and 1 going to 0.
							case SWT.TRAVERSE_TAB_NEXT:
							case SWT.TRAVERSE_TAB_PREVIOUS:
								if (mEditorHelper == null ||
									!mEditorHelper.isProposalPopupOpened())
								{
									setTableItemText(tableItem, index, newEditor);
									closeEditor();
									editTableItem(tableItem, index == 0 ? 1 : 0);
								}
								break;
							case SWT.TRAVERSE_ARROW_PREVIOUS:
								if (mEditorHelper == null ||
									!mEditorHelper.isProposalPopupOpened())
								{
									// Left and right arrows stay inside the text for caret
									// movement; doit = false stops them from leaving the cell.
									if (e.keyCode == SWT.ARROW_LEFT)
									{
										e.doit = false;
										return;
									}
									// Traverse to previous row?
									int itemIndex = mAliasTable.indexOf(tableItem);
									// Up moves to the same column of the previous row after
									// committing; on the first row nothing happens.
									if (itemIndex > 0)
									{
										setTableItemText(tableItem, index, newEditor);
										closeEditor();
										editTableItem(mAliasTable.getItem(itemIndex - 1), index);
									}
								}
								break;							
							case SWT.TRAVERSE_ARROW_NEXT:
								if (mEditorHelper == null ||
									!mEditorHelper.isProposalPopupOpened())
								{
									if (e.keyCode == SWT.ARROW_RIGHT)
									{
										e.doit = false;
										return;
									}
									// Traverse to next row?
									int itemIndex = mAliasTable.indexOf(tableItem);
									// Down moves to the same column of the next row after
									// committing; on the last row nothing happens.
									if (itemIndex < mAliasTable.getItemCount() - 1)
									{
										setTableItemText(tableItem, index, newEditor);
										closeEditor();
										editTableItem(mAliasTable.getItem(itemIndex + 1), index);
									}
								}
								break;							
						}
						break;
				}
			}

			private void closeEditor() 
			{
				newEditor.dispose();
				// The table may already be disposed when focus is lost because the dialog is
				// closing.
				if (!mAliasTable.isDisposed())	
				{
					mAliasTable.setSelection(tableItem);
					updateActions();	
				}
				// Every close revalidates, because the committed text may have fixed or broken a
				// row.
				updateOKStatus();
			}
		};
		newEditor.addListener(SWT.FocusOut, textListener);
		newEditor.addListener(SWT.Traverse, textListener);
		newEditor.selectAll();
		newEditor.setFocus();
		// Attaching the editor last positions it over the cell after focus and selection are set.
		mTableEditor.setEditor(newEditor, tableItem, index);
	}

	/**
	 * Set the text of <code>newEditor</code> as new text value of the given
	 * <code>column</code> of <code>tableItem</code>.
	 * Update all "With" alias row elements which are affected by the
	 * change of the provider name or alias name.
	 * @param tableItem The table item to be updated.
	 * @param column The column number to be updated.
	 * @param newEditor The editor with the new text value.
	 */
	private void setTableItemText(TableItem tableItem, int column, Text newEditor)
	{
		String oldText = tableItem.getText(column);
		String newText = newEditor.getText();
		tableItem.setText(column, newText);
		// Renaming an alias updates only the rows below it; for provider proposals a row sees only
		// aliases from earlier rows. For example, row 0 alias c renamed to k turns a row 1
		// provider "$c.addr" into "$k.addr".
		if (column == ALIAS_TABLE_ALIAS_INDEX)
		{
			Table table = tableItem.getParent();
			if (!oldText.startsWith("$"))
			{
				oldText = "$" + oldText;
			}
			if (!newText.startsWith("$"))
			{
				newText = "$" + newText;
			}
			int tableItemIndex = table.indexOf(tableItem);
			for (int i = tableItemIndex + 1; i < table.getItemCount(); i++) 
			{
				TableItem ti = table.getItem(i);
				updateWithAliasProvider(oldText, newText, ti);
			}
		}
	}

	/**
	 * Get the cell editor widget for <code>columnIndex</code> of <code>tableItem</code>.
	 * @param tableItem The row with the cell to be edited.
	 * @param columnIndex The column to be edited.
	 * @return the cell editor widget for <code>columnIndex</code> of <code>tableItem</code>.
	 */
	private Text getEditorWidget(TableItem tableItem, int columnIndex) 
	{
		Text newEditor;
		// The provider cell gets auto-completion of data provider names from the syntax root and
		// edited file; the alias cell gets a plain text field.
		if (columnIndex == ALIAS_TABLE_PROVIDER_INDEX)
		{
			mEditorHelper = new AutoCompleteTextHelper(
	    		  mAliasTable, null, false, false, null, true, 
	    		  createContentProposalProviderFactory(tableItem));
			((SyntaxElementContentProposalProvider) mEditorHelper.
								getProposalProvider()).
									connect(mSyntaxRoot, mEditedFile, 
									  SyntaxElementContentProposalProvider.DATA_PROVIDERS, false);
			newEditor = mEditorHelper.getTextWidget();
		}
		else
		{
			if (mEditorHelper != null)
			{
				// Clearing the helper makes the popup checks in the cell listener treat the alias
				// editor as having no popup.
				mEditorHelper = null;
			}
			newEditor = new Text(mAliasTable, SWT.BORDER);
		}
		String value = tableItem.getText(columnIndex);
		newEditor.setText(value);
		return newEditor;
	}

	private IContentProposalProviderFactory createContentProposalProviderFactory(
			final TableItem item) 
	{
		return new IContentProposalProviderFactory()
		{
			public char[] getAutoActivationCharacters() 
			{
				// Typing "$" opens the proposal popup.
				return new char[] { '$' };
			}
			
			public AbstractContentProposalProvider createContentProposalProvider(
					boolean filterProposals)
			{
				return new SyntaxElementContentProposalProvider(filterProposals)
				{
					@Override
					public Set<DataProviderProposal> getDataProviders(int lineNumber)
					{
						Set<DataProviderProposal> result = new TreeSet<DataProviderProposal>();
						SyntaxAnalysisHelper helper = CommonPlugin.getInstance().getSyntaxAnalysisHelper();
						helper.getDataProviders(getCurrentProject(), getSyntaxTree(), lineNumber, 
								result, true);
						// When an existing provider is edited, its saved alias and with-aliases
						// are removed and replaced by the values now in the dialog, so proposals
						// match the unsaved edits.
						if (mDataProvider != null)
						{
							// Make sure the providers of the edited data provider are not
							// contained in the proposals set, then the current values are added.
							removeCurrentlyEditedDataProviders(result);
							VariableName newAlias = VariableName.newDataProviderName(mAlias);
							VariableName oldAlias = VariableName.newDataProviderName(mDataProvider.getAlias());
							// First add the "currently active" value as a data provider
							result.add(new DataProviderProposal(newAlias, "", mDataModelFile, mDataModelPath));
							// Now add all "with" aliases defined in the rows before 'item'.
							// The old alias in the uses data state is renamed to the new alias.
							UsesDataState usesDataState = helper.getUsesDataState(getCurrentProject(), getSyntaxTree(), lineNumber);
							UsesData aliasUsesData = usesDataState.findDataProvider(getCurrentProject(), oldAlias);
							if (aliasUsesData != null)
							{
								aliasUsesData.setProvider(newAlias);
							}
							int index = item.getParent().indexOf(item);
							// Only rows above the edited row are offered, and only when both cells
							// are filled; each alias takes over the model of the provider it
							// aliases when that provider is known.
							for (int i = 0; i < index; i++)
							{
								TableItem ti = item.getParent().getItem(i);
								if (!StringUtilities.isEmpty(ti.getText(0)) && !StringUtilities.isEmpty(ti.getText(1)))
								{
									VariableName provider = VariableName.newDataProviderName(ti.getText(0));
									VariableName alias = VariableName.newDataProviderName(ti.getText(1));
									// Look up the model of the aliased provider and register
									// the alias with the same model
									UsesData uses = usesDataState.findDataProvider(getCurrentProject(), provider);
									String modelResource = null;
									String modelPath = null;
									if (uses != null)
									{
										modelResource = uses.getModelResource();
										modelPath = uses.getModelPath();
										usesDataState.add(new UsesData(modelResource, modelPath, alias, UsesInstance.REQUIRED));
									}
									result.add(new DataProviderProposal(alias, "", modelResource, modelPath));
								}
							}
						}
						else
						{
							// For a new provider, only its current alias and model are offered in
							// addition to the providers found.
							result.add(new DataProviderProposal(VariableName.newDataProviderName(mAlias), "", 
								mDataModelFile, mDataModelPath));
						}
						contributeToProposals(result);
						return result;
					}
					
					private void removeCurrentlyEditedDataProviders(Set<DataProviderProposal> proposals)
					{
						if (mDataProvider != null)
						{
							ArrayList<VariableName> providers = new ArrayList<VariableName>();
							providers.add(VariableName.newDataProviderName(mDataProvider.getAlias()));
							if (mDataProvider.getWithAliases() != null)
							{
								for (Iterator<WithAlias> withAliases = mDataProvider.getWithAliases().iterator();
									 withAliases.hasNext();)
								{
									WithAlias alias = withAliases.next();
									providers.add(alias.getAlias());
								}
							}
							List<DataProviderProposal> proposalsToRemove = new ArrayList<DataProviderProposal>();
							for (Iterator<DataProviderProposal> iterator = proposals.iterator();
								 iterator.hasNext();)
							{
								DataProviderProposal proposal = iterator.next();
								VariableName proposedVariableName = proposal.getVariableName();
								// Each listed name removes at most one proposal; the scan ends
								// early once every name is matched.
								if (providers.contains(proposedVariableName))
								{
									proposalsToRemove.add(proposal);
									providers.remove(proposedVariableName);
									if (providers.isEmpty())
									{
										break;
									}
								}
							}
							if (!proposalsToRemove.isEmpty())
							{
								// Removal happens after the iteration, so the set is not changed
								// while it is being iterated.
								proposals.removeAll(proposalsToRemove);
							}
						}
					}
				};
			}
		};
	}

	private void initEditor() 
	{
		if (mTableEditor == null)
		{
			mTableEditor = new TableEditor(mAliasTable);
			mTableEditor.horizontalAlignment = SWT.LEFT;
			mTableEditor.grabHorizontal = true;
			// Cells narrower than 50 pixels still get an editor wide enough to type in.
			mTableEditor.minimumWidth = 50;
		}
		// The editor of an earlier cell is disposed before a new one is attached.
		Control oldEditor = mTableEditor.getEditor();
		if (oldEditor != null) 
		{
			oldEditor.dispose();
		}		
	}

	public void updateActions() 
	{
		// Remove is enabled only while a row is selected; Add is always available.
		boolean enabled = mAliasTable.getSelectionCount() > 0;
		mActionRemove.setEnabled(enabled);
		mButtonRemove.setEnabled(enabled);
	}

	
	protected void insertTableItem()
	{
		// The new row starts empty; if editing is escaped it stays and validate marks it red,
		// because "" fails the provider check.
		final TableItem item = new TableItem(mAliasTable, SWT.NONE);
		editTableItem(item, 0);		
	}
	
	
	protected void deleteTableItem()
	{
		if (mAliasTable.getSelectionCount() > 0)
		{
    		// Revalidates afterwards, since the removed rows may have been the ones failing
    		// validation.
    		mAliasTable.remove(mAliasTable.getSelectionIndices());
    		updateActions();
    		updateOKStatus();
        }
	}

	
	protected class AddAction extends Action
	{
		public AddAction()
		{
			// Carries the add id so that commands bound to it can reach this action.
			setActionDefinitionId(ADD_ACTION_ID);
		}
		
		public void run() 
		{
			insertTableItem();
		}
	}

	protected class RemoveAction extends Action
	{
		public RemoveAction()
		{
			// Carries the remove id, paired with ADD_ACTION_ID.
			setActionDefinitionId(REMOVE_ACTION_ID);
		}
		
		public void run() 
		{
			deleteTableItem();
		}
	}


	/**
	 * @return the syntaxRoot
	 */
	public ISyntaxElement getSyntaxRoot() 
	{
		return mSyntaxRoot;
	}


	/**
	 * @param syntaxRoot the syntaxRoot to set
	 */
	public void setSyntaxRoot(ISyntaxElement syntaxRoot) 
	{
		// A new root affects only provider cell editors created afterwards.
		mSyntaxRoot = syntaxRoot;
	}	
	
	/**
	 * @param fileName A file name, possibly with data model extension.
	 * @return The file name without data model extension.
	 */
	private String removeDataModelExtension(String fileName)
	{
		// Delegates to DataMappingUtils; this dialog stores model names in the form this returns.
		return DataMappingUtils.removeDataModelExtension(fileName);
	}
	
	/**
	 * @param fileName A file name without extension.
	 * @return The file name with data model extension.
	 */
	private String addDataModelExtension(String fileName)
	{
		// Used only so that the browse dialog can preselect the existing model file.
		return DataMappingUtils.addDataModelExtension(fileName);
	}
}
