/*
 * Edits a model reference in the template designer: the user picks a ".mtxm" model file, sees its
 * optional description, and edits its parameters in a two-column name/value table. doLoad binds a
 * ModelObject, and every later step reads or writes that object. File selection, in-cell edits and
 * the open-dialog action each write back to the object and then call fireObjectPropertyChange.
 * When the file field or the table gains focus, the model editor context and handlers are
 * activated. When it loses focus, or the composite is disposed, they are deactivated again.
 * updateActions keeps the open-dialog action and the hyperlink enabled together.
 */
package de.dorrevia.mtext.workbench.templatedesigner.editor.components;

import de.dorrevia.mtext.docstore.i18n.InternationalLabel;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.workbench.common.dialogs.ModelDialogFilter;
import de.dorrevia.mtext.workbench.common.dialogs.ResourceTypeFileDialogFilter;
import de.dorrevia.mtext.workbench.common.editor.contentassist.AutoCompleteTextHelper;
import de.dorrevia.mtext.workbench.common.editor.contentassist.SyntaxElementContentProposalProvider;
import de.dorrevia.mtext.workbench.common.editor.contentassist.SyntaxElementContentProposalProviderFactory;
import de.dorrevia.mtext.workbench.common.swt.FileSelectionChangeListener;
import de.dorrevia.mtext.workbench.common.swt.FileSelectionEntry;
import de.dorrevia.mtext.workbench.common.swt.SWTUtils;
import de.dorrevia.mtext.workbench.templatedesigner.Messages;
import de.dorrevia.mtext.workbench.templatedesigner.TemplateDesignerPlugin;
import de.dorrevia.mtext.workbench.templatedesigner.editor.TemplateDesignerContentEditor;
import de.dorrevia.mtext.workbench.templatedesigner.editor.actions.AbstractAction;
import de.dorrevia.mtext.workbench.templatedesigner.editor.actions.OpenModelDialogAction;
import de.dorrevia.mtext.workbench.templatedesigner.model.AbstractDesignerObject;
import de.dorrevia.mtext.workbench.templatedesigner.model.ModelObject;
import de.dorrevia.mtext.workbench.templatedesigner.model.ModelParameter;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.contexts.IContextActivation;
import org.eclipse.ui.contexts.IContextService;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.events.IHyperlinkListener;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

public class ModelDetailsComposite extends AbstractEditorComposite implements FileSelectionChangeListener, AbstractAction.IContentActionListener
{
	/**
	 * Context id that is active only while the file field or the parameter table has focus.
	 */
	private static final String MODEL_EDITOR_PAGE = "de.dorrevia.mtext.workbench.templatedesigner.modelEditorPage";

	/**
	 * Command id given to the open-dialog action in createActions, so that bindings for this
	 * command reach the action's handler.
	 */
	public static final String OPEN_MODEL_DIALOG_ID = "de.dorrevia.mtext.workbench.templatedesigner.modeleditor.opendialog"; //$NON-NLS-1$

	/**
	 * Set in doLoad; the file listener, action callbacks and cell editor all read it, so doLoad
	 * must run before any of them.
	 */
	private ModelObject mModelObject;

	private FileSelectionEntry mFileSelectionComposite;

	private Table mTable;

	/**
	 * Editing changes the entries of this list in place through each row's item data, and
	 * saveModelParameters writes the same list back to the model object.
	 */
	private List<ModelParameter> mModelParameters;

	/**
	 * Created on the first edit and reused for every later one.
	 */
	private TableEditor mTableEditor;

	private ImageHyperlink mHyperlink;

	/**
	 * Handle from the last focus gain; focusLost and dispose pass it back to deactivateContext.
	 */
	private IContextActivation mModelEditorContext;

	private OpenModelDialogAction mOpenModelDialog;

	/**
	 * Replaced on every call to editTableItem; the cell-edit listener asks it whether the proposal
	 * popup is open.
	 */
	private AutoCompleteTextHelper mEditorHelper;

	private Label mDescriptionLabel;


	/**
	 * Instantiate a new <code>ModelDetailsComposite</code>.
	 * @param parent the parent composite
	 * @param editor the editor showing this composite
	 */
	public ModelDetailsComposite(Composite parent, TemplateDesignerContentEditor editor)
	{
		super(parent, editor);
	}

	@Override
	protected void createContent()
	{
		String label = Messages.getString("LabelModelFile"); //$NON-NLS-1$
		mFileSelectionComposite = new FileSelectionEntry(this, 0, mFormToolkit, label, null, ".mtxm")
		{

			@Override
			protected ResourceTypeFileDialogFilter createResourceTypeFileDialogFilter()
			{
				// The dialog filter is bound to the project of the file being edited.
				ResourceTypeFileDialogFilter filter = new ModelDialogFilter(getEditedFile().getProject(), false);
				return filter;
			}
		};
		mFileSelectionComposite.getTextWidget().addFocusListener(new FocusListener()
		{

			@Override
			public void focusLost(FocusEvent e)
			{
				IContextService contextService = (IContextService) mEditor.getSite().getService(IContextService.class);
				contextService.deactivateContext(mModelEditorContext);
				deactivateHandlers();
				updateActions();
			}

			@Override
			public void focusGained(FocusEvent e)
			{
				IContextService contextService = (IContextService) mEditor.getSite().getService(IContextService.class);
				// The handle is stored so that focusLost or dispose can deactivate this exact
				// activation.
				mModelEditorContext = contextService.activateContext(MODEL_EDITOR_PAGE);
				activateHandlers();
				updateActions();
			}
		});
		mFileSelectionComposite.setFileSelectionChangeListener(this);

		mDescriptionLabel = mFormToolkit.createLabel(this, ""); //$NON-NLS-1$
		// The same GridData is changed after it is assigned; the span of 2 lets the label cover
		// both grid columns returned by getColumns.
		GridData layoutData = new GridData(GridData.FILL, GridData.BEGINNING, true, false);
		mDescriptionLabel.setLayoutData(layoutData);

		layoutData.horizontalSpan = 2;
		layoutData.verticalIndent = 8;

		Group group = new Group(this, SWT.NONE);
		group.setText(Messages.getString("LabelParameters")); //$NON-NLS-1$
		group.setLayout(new GridLayout());
		layoutData = new GridData(GridData.FILL, GridData.FILL, true, true);
		layoutData.verticalIndent = 8;
		layoutData.horizontalSpan = 2;
		group.setLayoutData(layoutData);
		mFormToolkit.adapt(group);

		createTableComposite(group);

		mHyperlink  = mFormToolkit.createImageHyperlink(this, SWT.NONE);
		mHyperlink.setText(Messages.getString("ExplainModel"));
		mHyperlink.setImage(TemplateDesignerPlugin.getImage("icons/run.gif"));
		mHyperlink.setLayout(new GridLayout());
		layoutData = new GridData(GridData.FILL, GridData.END, true, false);
		layoutData.verticalIndent = 5;
		layoutData.horizontalSpan = 2;
		mHyperlink.setLayoutData(layoutData);
		// Only activation does anything: it runs the same action as the command, and updateActions
		// enables the link only when that action is enabled.
		mHyperlink.addHyperlinkListener(new IHyperlinkListener()
		{
			
			@Override
			public void linkExited(HyperlinkEvent e)
			{
			}
			
			@Override
			public void linkEntered(HyperlinkEvent e)
			{
			}
			
			@Override
			public void linkActivated(HyperlinkEvent e)
			{
				mOpenModelDialog.run();
			}
		});
	}

	// Create the composite holding the parameter table
	private void createTableComposite(Composite parent)
	{
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 1;
		SWTUtils.resetMarginsGridLayout(gridLayout);
		GridData gridData = new GridData(GridData.FILL, GridData.FILL, true, true);

		Composite compositeTable = mFormToolkit.createComposite(parent, SWT.NULL);
		compositeTable.setLayoutData(gridData);
		compositeTable.setLayout(gridLayout);

		mTable = mFormToolkit.createTable(compositeTable, SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL
			| SWT.MULTI);
		createTableColumns();
		mTable.setLayout(new GridLayout());
		mTable.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
		// A double-click opens the editor only when it lands on a value cell. Rows are tested from
		// the top visible index, so for a click on the third visible row the loop checks that
		// row's value bounds and stops there.
		mTable.addListener(SWT.MouseDoubleClick, new Listener()
		{
			public void handleEvent(Event event)
			{
				Rectangle clientArea = mTable.getClientArea();
				Point pt = new Point(event.x, event.y);
				int index = mTable.getTopIndex();
				while (index < mTable.getItemCount())
				{
					boolean visible = false;
					final TableItem item = mTable.getItem(index);
					// Column 1 is the value column, so a double-click on a parameter name is
					// ignored.
					Rectangle rect = item.getBounds(1);
					if (rect.contains(pt))
					{
						editTableItem(item);
						return;
					}
					// Scanning stops at the first row whose value cell lies outside the client
					// area, so rows scrolled out of view are never tested.
					if (!visible && rect.intersects(clientArea))
					{
						visible = true;
					}
					if (!visible)
						return;
					index++;
				}
			}
		});
		mTable.addListener(SWT.KeyDown, new Listener()
		{
			public void handleEvent(Event e)
			{
				// F2 edits only when exactly one row is selected; with none or several it does
				// nothing.
				if (e.keyCode == SWT.F2 && mTable.getSelectionCount() == 1)
				{
					editTableItem(mTable.getSelection()[0]);
				}
			}
		});
		mTable.addFocusListener(new FocusListener()
		{
			
			@Override
			public void focusLost(FocusEvent e)
			{
				IContextService contextService = (IContextService) mEditor.getSite().getService(IContextService.class);
				contextService.deactivateContext(mModelEditorContext);
				deactivateHandlers();
				updateActions();
			}
			
			@Override
			public void focusGained(FocusEvent e)
			{
				IContextService contextService = (IContextService) mEditor.getSite().getService(IContextService.class);
				mModelEditorContext = contextService.activateContext(MODEL_EDITOR_PAGE);
				activateHandlers();
				updateActions();
			}
		});
	}


	// Create the columns on the table
	private void createTableColumns()
	{
		TableColumn column = new TableColumn(mTable, SWT.NONE);
		column.setText(Messages.getString("TableColumnName"));
		column.setWidth(150);

		column = new TableColumn(mTable, SWT.NONE);
		column.setText(Messages.getString("TableColumnValue"));
		column.setWidth(300);

		mTable.setHeaderVisible(true);
		mTable.setLinesVisible(true);
	}

	@Override
	public void dispose()
	{
		// The cell editor control belongs to the table editor, not to this composite's children
		// list, so it is disposed here explicitly.
		if (mTableEditor != null)
		{
			Control editor = mTableEditor.getEditor();
			if (editor != null)
				editor.dispose();
		}
		IContextService contextService = (IContextService) mEditor.getSite().getService(IContextService.class);
		contextService.deactivateContext(mModelEditorContext);
		deactivateHandlers();

		// The listener is unregistered before super.dispose, while the file entry still exists.
		mFileSelectionComposite.removeFileSelectionChangeListener(this);
		super.dispose();
	}

	@Override
	protected int getColumns()
	{
		// Two grid columns; the widgets built in createContent use a horizontal span of 2 so they
		// fill the full width.
		return 2;
	}

	@Override
	protected void doLoad(AbstractDesignerObject object)
	{
		// The object passed in must be a ModelObject, or the cast throws ClassCastException.
		mModelObject = (ModelObject) object;
		// The syntax is loaded first, before loadParameters reads the parameters from the same
		// object.
		mModelObject.loadModelSyntax(getEditedFile().getProject());

		// Model file text field
		String modelFileName = mModelObject.getModelFile();
		mFileSelectionComposite.setDefaultEditValue(modelFileName);
		loadParameters();

		updateActions();
		// A property change is fired on load only when the model has a description.
		if (mModelObject != null && mModelObject.getDescription() != null)
			fireObjectPropertyChange();
	}

	private void loadParameters()
	{
		mModelParameters = mModelObject.getModelParameters();
		loadTable(mModelParameters, null);
		
		String description = mModelObject.getDescription();
		// A description starting with "%" is treated as an international label, and its default
		// value is shown instead of the raw key.
		if (description != null && description.startsWith("%"))
		{
			InternationalLabel i18n = new InternationalLabel(description);
			description = i18n.getDefaultValue();
		}
		
		// An empty description hides the label and excludes it from the layout, so it leaves no
		// gap, and relayouting the parent reflows the remaining widgets.
		boolean emptyDescription = StringUtilities.isEmpty(description);
		mDescriptionLabel.setVisible(!emptyDescription);
		GridData data = (GridData) mDescriptionLabel.getLayoutData();
		data.exclude = emptyDescription;
		if (!emptyDescription)
		{
			mDescriptionLabel.setText(Messages.getString("Description") + ":  " + description);
		}
		mDescriptionLabel.getParent().layout();
	}

	private void loadTable(List<ModelParameter> modelParameters, ModelParameter selectedParameter)
	{
		// The table is rebuilt from scratch. A row is reselected only if its parameter equals
		// selectedParameter, and with null, as passed here, no row is selected.
		mTable.removeAll();
		for (ModelParameter param : modelParameters)
		{
			TableItem tableItem = new TableItem(mTable, SWT.NONE);
			updateItemFromElement(param, tableItem);
			if (param.equals(selectedParameter))
			{
				mTable.setSelection(tableItem);
			}
		}
	}

	private void updateItemFromElement(ModelParameter element, TableItem tableItem)
	{
		tableItem.setText(0, element.getName());
		String value = element.getValue();
		// A null or empty value shows a placeholder text in a dimmer system colour instead of a
		// blank cell.
		if (value == null || value.length() == 0)
		{
			tableItem.setText(1, Messages.getString("EmptyParam"));
			tableItem.setForeground(1, Display.getCurrent().getSystemColor(SWT.COLOR_WIDGET_DARK_SHADOW));
		}
		else
		{
			tableItem.setText(1, value);
			tableItem.setForeground(1, Display.getCurrent().getSystemColor(SWT.COLOR_WIDGET_FOREGROUND));
		}
		// The parameter is stored on the row so that editTableItem and the cell listener can
		// retrieve and change it.
		tableItem.setData(element);
		tableItem.setImage(TemplateDesignerPlugin.getImage("icons/parameter.gif"));
	}

	public void fileSelectionChanged(boolean fromDialog)
	{
		String selectedFileName = mFileSelectionComposite.getSelectedFileName();
		// The extension check ignores case, so "invoices/Customer.MTXM" becomes
		// "invoices/Customer" before it is turned into a DocumentName.
		if (selectedFileName.toLowerCase().endsWith(".mtxm".toLowerCase()))
		{
			selectedFileName = selectedFileName.substring(0, selectedFileName.length()
				- ".mtxm".length());
		}
		DocumentName documentName = DocumentName.fromResourceName(selectedFileName);
		mModelObject.setModelFile(documentName);
		// The previous model's parameters are cleared, and the new model's syntax is loaded before
		// the table is refilled.
		mModelObject.setModelParameters(""); //$NON-NLS-1$
		mModelObject.loadModelSyntax(getEditedFile().getProject());
		loadParameters();
		updateActions();
		fireObjectPropertyChange();
	}

	@Override
	protected void createActions()
	{
		mOpenModelDialog = new OpenModelDialogAction();
		mOpenModelDialog.setActionDefinitionId(OPEN_MODEL_DIALOG_ID);
		// Registering the handler and listening to the action lets actionExecuted receive its
		// results.
		registerHandler(mOpenModelDialog.getActionHandler());
		mOpenModelDialog.addContentActionListener(this);
		mOpenModelDialog.setEditor(mEditor);
	}

	@Override
	protected void updateActions()
	{
		mOpenModelDialog.setSelectedObjects(new Object[] { mModelObject });
		// The action is enabled only if a model is loaded and reports that the dialog can open;
		// the hyperlink follows the same state.
		mOpenModelDialog.setEnabled(mModelObject != null && mModelObject.canOpenDialog());
		mHyperlink.setEnabled(mOpenModelDialog.isEnabled());
	}

	@Override
	public void actionExecuted(Object changedObject, AbstractAction.IContentActionListener.DesignerObjectChangeType changeType)
	{
		// An EDIT result carries the full model line as a String. Any other change type simply
		// saves the current parameter list.
		if (changeType.equals(AbstractAction.IContentActionListener.DesignerObjectChangeType.EDIT))
		{
			updateModelParameters((String) changedObject);
		}
		else
		{
			saveModelParameters();
		}
		updateActions();
	}

	// Open the cell Editor for the selected Table Item.
	private void editTableItem(final TableItem tableItem)
	{
		if (mTableEditor == null)
		{
			mTableEditor = new TableEditor(mTable);
			mTableEditor.horizontalAlignment = SWT.LEFT;
			mTableEditor.grabHorizontal = true;
			mTableEditor.minimumWidth = 50;
		}
		// Clean up any previous editor control
		Control oldEditor = mTableEditor.getEditor();
		if (oldEditor != null)
			oldEditor.dispose();

		mEditorHelper = new AutoCompleteTextHelper(mTable, mFormToolkit, false, false, null, true,
			new SyntaxElementContentProposalProviderFactory());
		((SyntaxElementContentProposalProvider)mEditorHelper.getProposalProvider()).connect(mModelObject.getElement(), getEditedFile(), SyntaxElementContentProposalProvider.VARIABLES|SyntaxElementContentProposalProvider.DATA_PROVIDERS, true);
		
		final Text newEditor = mEditorHelper.getTextWidget();
		final ModelParameter modelParameter = (ModelParameter) tableItem.getData();
		newEditor.setText(modelParameter.getValue() != null ? modelParameter.getValue() : ""); //$NON-NLS-1$
		Listener textListener = new Listener()
		{
			public void handleEvent(final Event e)
			{
				switch (e.type)
				{
				case SWT.FocusOut:
					// Focus moves to the proposal popup while it is open, so this check keeps
					// choosing a proposal from committing the value and closing the editor.
					if (!mEditorHelper.isProposalPopupOpened())
					{
						modelParameter.setValue(newEditor.getText());
						updateItemFromElement((ModelParameter) tableItem.getData(), tableItem);
						saveModelParameters();
						closeEditor();
					}
					break;
				case SWT.Traverse:
					switch (e.detail)
					{
					// Return commits the value the same way focus loss does: model first, then row
					// text, then save, then close.
					case SWT.TRAVERSE_RETURN:
						if (!mEditorHelper.isProposalPopupOpened())
						{
							modelParameter.setValue(newEditor.getText());
							updateItemFromElement((ModelParameter) tableItem.getData(), tableItem);
							saveModelParameters();
							closeEditor();
						}
						break;
					// Escape closes the editor without writing the text, so the parameter keeps
					// its old value.
					case SWT.TRAVERSE_ESCAPE:
						if (!mEditorHelper.isProposalPopupOpened())
						{
							closeEditor();
						}
						break;
					}
					break;
				}
			}

			// After the text widget is disposed, the edited row is reselected so keyboard focus
			// stays on it.
			private void closeEditor()
			{
				newEditor.dispose();
				mTable.setSelection(tableItem);
				updateActions();
			}
		};
		newEditor.addListener(SWT.FocusOut, textListener);
		newEditor.addListener(SWT.Traverse, textListener);
		newEditor.selectAll();
		newEditor.setFocus();
		// The editor is attached to column 1, the value column.
		mTableEditor.setEditor(newEditor, tableItem, 1);
	}

	/**
	 * @param modelLine model line; the text after the first ';' holds the parameters
	 */
	public void updateModelParameters(String modelLine)
	{
		// The text after the first ';' becomes the parameter string; "m/a;x=1;y=2" yields
		// "x=1;y=2". If ';' is missing or at index 0, null is passed. A null or empty line changes
		// nothing.
		if (modelLine != null && modelLine.length() > 0)
		{
			int idx = modelLine.indexOf(';');
			String parameters = idx > 0 ? modelLine.substring(idx + 1) : null;
			mModelObject.setModelParameters(parameters);
			loadParameters();
			fireObjectPropertyChange();
		}
	}

	private void saveModelParameters()
	{
		// Writes back the same list that the cell editor changed in place.
		mModelObject.setModelParameters(mModelParameters);
		fireObjectPropertyChange();
	}
}
