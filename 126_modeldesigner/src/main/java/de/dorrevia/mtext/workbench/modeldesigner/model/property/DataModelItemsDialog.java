package de.dorrevia.mtext.workbench.modeldesigner.model.property;

import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.mtext.format.datamapping.DataModelNode;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.IDataModelResolver;
import de.dorrevia.mtext.workbench.common.dialogs.StatusLineDialog;
import de.dorrevia.mtext.workbench.common.editor.contentassist.AutoCompleteTextHelper;
import de.dorrevia.mtext.workbench.common.editor.contentassist.SyntaxElementContentProposalProvider;
import de.dorrevia.mtext.workbench.common.editor.contentassist.SyntaxElementContentProposalProviderFactory;
import de.dorrevia.mtext.workbench.common.syntax.AtomUsesSyntax;
import de.dorrevia.mtext.workbench.common.syntax.DataModelItemsValue;
import de.dorrevia.mtext.workbench.common.syntax.MTextSyntaxCheckCompilator;
import de.dorrevia.mtext.workbench.common.syntax.UsesData;
import de.dorrevia.mtext.workbench.common.syntax.UsesDataState;
import de.dorrevia.mtext.workbench.modeldesigner.Messages;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.internal.LegacyResourceSupport;
import org.eclipse.ui.internal.Workbench;

/**
 * Dialog to choose the data provider for the item values and an optional one for the display
 * texts. OK is enabled only while validateProviders() finds no problem.
 */
public class DataModelItemsDialog extends StatusLineDialog implements ListItemsValuesDialog
{

	/**
	 * Text field for the data provider of the items' values.
	 */
	private Text mValuesTextWidget;

	/**
	 * Contains the data provider to provide the items' values.
	 */
	private DataModelItemsValue mValue;

	/**
	 * Text field for the data provider of the items' display texts.
	 */
	private Text mDisplayTextWidget;

	public DataModelItemsDialog(Shell parent)
	{
		super(parent);
		setTitle(Messages.getString("DataModelItemsPropertyDescriptor.CAPTION"));
	}

	/**
	 * Contains <code>UsesCommands</code> to resolve global data-provider.
	 */
	private UsesDataState mUsesData = new UsesDataState();

	/////////////////////////////////////////////////
	// Implementation of the DataModelItemsDialog //
	///////////////////////////////////////////////

	protected void computeResult()
	{
		// Keeps the syntax element of the loaded value, so the new value stays bound to the same
		// place in the template. It is null if no value is loaded.
		ISyntaxElement element = mValue == null ? null : mValue.getElement();
		VariableName values = null;
		VariableName displayTexts = null;
		// An empty field gives a null provider name, not one built from an empty string.
		if (mValuesTextWidget.getText().length() > 0)
			values = VariableName.newDataProviderName(mValuesTextWidget.getText());

		if (mDisplayTextWidget.getText().length() > 0)
			displayTexts = VariableName.newDataProviderName(mDisplayTextWidget.getText());

		// mValue is replaced only here, and only through prepareValues(). Until then getValue()
		// returns the loaded value.
		mValue = new DataModelItemsValue(values, displayTexts, element);
	}

	@Override
	protected Control createDialogArea(Composite parent)
	{
		// The widgets and the status line must exist before updateOKStatus(), because validation
		// reads the text fields and updateStatus writes to the status line.
		Composite composite = (Composite) super.createDialogArea(parent);
		createContentComposite(composite);
		createStatusLine(composite);
		applyDialogFont(composite);
		updateOKStatus();
		return composite;
	}

	/**
	 * Creates the widgets for this dialog.
	 * @param parent Composite, holding the widgets.
	 */
	private void createContentComposite(Composite parent)
	{
		Composite contentComposite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(/* column count */2, /* same width? */false);
		GridData layoutData = new GridData(GridData.FILL_BOTH);
		layoutData.heightHint = 110;
		contentComposite.setLayout(layout);
		contentComposite.setLayoutData(layoutData);

		// 1st row
		Label label = new Label(contentComposite, SWT.NONE);
		label.setText(Messages.getString("DataModelItemsDialog.Value"));
		label.setLayoutData(new GridData(/* horiz. alignment */GridData.BEGINNING, /* vert. alignment */GridData.CENTER, /* grab excess horiz. space? */false, /* grab excess vert. space? */false));

		// mValue must already be set by load() before the dialog area is built, because its
		// element is dereferenced here and just below.
		AutoCompleteTextHelper valueTextHelper = new AutoCompleteTextHelper(contentComposite, null, true, true, null, true, new SyntaxElementContentProposalProviderFactory());
		mValuesTextWidget = valueTextHelper.getTextWidget();
		((SyntaxElementContentProposalProvider) valueTextHelper.getProposalProvider()).connect(mValue.getElement(), getEditedFile(), SyntaxElementContentProposalProvider.DATA_PROVIDERS, /* add in-built compounds? */false);
		mValuesTextWidget.setText(mValue.getValues() == null ? "" : mValue.getValues().toString());
		((GridData) mValuesTextWidget.getLayoutData()).widthHint = 250;
		// Revalidates on every edit, so the OK button and the status line always match the current
		// text.
		mValuesTextWidget.addModifyListener(new ModifyListener()
		{
			public void modifyText(ModifyEvent e)
			{
				updateOKStatus();
			}
		});

		// 2nd row
		label = new Label(contentComposite, SWT.NONE);
		label.setText(Messages.getString("DataModelItemsDialog.DisplayText"));
		label.setLayoutData(new GridData(/* horiz. alignment */GridData.BEGINNING, /* vert. alignment */GridData.CENTER, /* grab excess horiz. space? */false, /* grab excess vert. space? */false));

		AutoCompleteTextHelper displayTextHelper = new AutoCompleteTextHelper(contentComposite, null, true, true, null, true, new SyntaxElementContentProposalProviderFactory());
		mDisplayTextWidget = displayTextHelper.getTextWidget();
		((SyntaxElementContentProposalProvider) displayTextHelper.getProposalProvider()).connect(mValue.getElement(), getEditedFile(), SyntaxElementContentProposalProvider.DATA_PROVIDERS, /* add in-built compounds? */false);
		mDisplayTextWidget.setText(mValue.getDisplayTexts() == null ? "" : mValue.getDisplayTexts().toString());
		((GridData) mDisplayTextWidget.getLayoutData()).widthHint = 250;
		mDisplayTextWidget.addModifyListener(new ModifyListener()
		{
			public void modifyText(ModifyEvent e)
			{
				updateOKStatus();
			}
		});
	}

	/**
	 * Returns the file that is edited or <code>null</code> if no editor is open for the MText template.
	 * An open editor is required to support the content-assist for variables within the MText-elements.
	 * @return File of the currently edited MText-template, may be <code>null</code>.
	 */
	private static IFile getEditedFile()
	{
		// Returns null when there is no active editor, or when its input does not adapt to a file.
		// Callers then work with a null project.
		IWorkbench workbench = Workbench.getInstance();
		IWorkbenchPage page = workbench.getActiveWorkbenchWindow().getActivePage();
		IEditorPart part = page.getActiveEditor();
		if (part != null)
		{
			IEditorInput input = part.getEditorInput();
			Class fileClass = LegacyResourceSupport.getFileClass();
			if ((input != null) && (fileClass != null))
				return (IFile) Adapters.adapt(input, fileClass, true);
		}
		return null;
	}

	/**
	 * Updates this dialog's status line and enables/disables the OK button depending on the validation result.
	 */
	protected void updateOKStatus()
	{
		// A null message means valid. Any non-null message, even an empty one, gives an ERROR
		// status and disables OK.
		String message = validateProviders();
		Status status;
		if (message == null)
			status = new Status(IStatus.OK, "org.eclipse.ui", IStatus.OK, "", null);
		else
			status = new Status(IStatus.ERROR, "org.eclipse.ui", IStatus.ERROR, message, null);

		updateStatus(status);
	}

	/**
	 * Checks if the data-providers entered in the dialog are valid.
	 * @return Either a message to be shown in the status line or <code>null</code> if no error occurred.
	 */
	private String validateProviders()
	{
		String valuesTextWidgetText = mValuesTextWidget.getText();
		if (StringUtilities.isEmpty(valuesTextWidgetText))
			return "";	// don't show a message

		String displayTextWidgetText = mDisplayTextWidget.getText();
		IDataModelResolver resolver = CommonPlugin.getInstance().getDataModelResolver();
		IFile editedFile = getEditedFile();
		IProject project = (editedFile == null ? null : editedFile.getProject());

		// The project may be null if no editor is open. The lookup only searches providers
		// collected from the loaded template's uses commands.
		VariableName values = VariableName.newDataProviderName(valuesTextWidgetText);
		UsesData valData = mUsesData .findDataProvider(project, values);
		if (valData == null)
		{
			// Focus moves to the field that caused the error, so the user can correct it at once.
			mValuesTextWidget.setFocus();
			return de.dorrevia.mtext.workbench.common.Messages.format("MTextSyntaxCheckCompilator.UNKNOWN_DATA_PROVIDER", new Object[]{values});
		}
		DataModelNode valNode = resolver.getDataModelNode(project, valData.getModelResource(), valData.getModelPath());
		boolean valIsLeaf = false;
		DataModelNode valMultipleNode = null;
		if (valNode != null)
		{
			valIsLeaf = (valNode.getChildLength() == 0);
			valMultipleNode = valNode.isMultiple() ? valNode :
				MTextSyntaxCheckCompilator.findNearestMultipleParentNode(valNode);
		}
		// The values provider must be a leaf that is a multiple node itself or has a multiple
		// ancestor. That multiple node is the list the items repeat over.
		if ((!valIsLeaf) || (valMultipleNode == null))
		{
			mValuesTextWidget.setFocus();
			return de.dorrevia.mtext.workbench.common.Messages.format("MTextSyntaxCheckCompilator.INVALID_ITEMS_VALUE_PROVIDER", new Object[]{values});
		}

		// The display-text provider is optional. When it is empty, a valid values provider is
		// enough.
		if (StringUtilities.isEmpty(displayTextWidgetText))
			return null;	// no error

		VariableName desc = VariableName.newDataProviderName(mDisplayTextWidget.getText());
		UsesData descData = mUsesData.findDataProvider(project, desc);
		if (descData == null)
		{
			mDisplayTextWidget.setFocus();
			return de.dorrevia.mtext.workbench.common.Messages.format("MTextSyntaxCheckCompilator.UNKNOWN_DATA_PROVIDER", new Object[]{desc});
		}
		DataModelNode descNode = resolver.getDataModelNode(project, descData.getModelResource(), descData.getModelPath());
		boolean descIsLeaf = false;
		DataModelNode descParent = null;
		if (descNode != null)
		{
			descIsLeaf = (descNode.getChildLength() == 0);
			descParent = descNode.isMultiple() ? descNode : MTextSyntaxCheckCompilator.findNearestMultipleParentNode(descNode);
		}
		// The display-text provider must also be a leaf. It, or its nearest multiple ancestor,
		// must be the same multiple node as the values provider, so both come from the same
		// repeated entry.
		if ((!descIsLeaf) || (!(valMultipleNode.equals(descNode) || valMultipleNode.equals(descParent))))
		{
			if (!mValuesTextWidget.isFocusControl())
				mDisplayTextWidget.setFocus();
			return de.dorrevia.mtext.workbench.common.Messages.format("MTextSyntaxCheckCompilator.INVALID_ITEMS_DISPLAY_TEXT_PROVIDER", new Object[]{desc, valMultipleNode.getPath()});
		}

		return null;
	}

	/**
	 * Loads the data from the given <code>DataModelItemsValue</code> into this dialog's fields.
	 * @param value DataModelItemsValue with the data to be loaded.
	 */
	public void load(DataModelItemsValue value)
	{
		// Must be called before open(). It also reloads the providers that validation resolves
		// against.
		mValue = value;
		collectUsesCommands();
	}

	/**
	 * Collects the <code>UsesCommand</code>s of the loaded data provider.
	 */
	private void collectUsesCommands()
	{
		// Cleared first so providers from an earlier load do not stay in the lookup.
		mUsesData.clear();

		ISyntaxElement element = mValue.getElement();
		// Without an element or a root, no providers are known, so any non-empty values field
		// fails as unknown.
		if ((element != null) && (element.getRoot() != null))
			visitSyntaxElement(element.getRoot());
	}

	/**
	 * Walks through the syntax-tree and collects all <code>UsesCommand</code>s.
	 * @param parent Root to walk through.
	 */
	private void visitSyntaxElement(ISyntaxElement parent)
	{
		// Depth-first walk over the whole tree. It also descends into children of uses commands.
		for (int i = 0; i < parent.getChildCount(); i++)
		{
			ISyntaxElement child = parent.getChild(i);
			if (child instanceof AtomUsesSyntax)
			{
				AtomUsesSyntax uses = (AtomUsesSyntax) child;
				mUsesData.add(new UsesData(uses.getModelResourceName(), uses.getModelPath(), uses.getProvider(), uses.getKind()));
			}
			visitSyntaxElement(child);
		}
	}

	/**
	 * Returns the provider currently being edited with this dialog.
	 * @return The <code>DataModelItemsValue</code> currently selected.
	 */
	public DataModelItemsValue getValue()
	{
		// Returns the loaded value until prepareValues() has been called, and the newly built
		// value after that.
		return mValue;
	}

	////////////////////////////////////////////////////////////
	// Implementation of the ListItemsValuesDialog //
	///////////////////////////////////////////////

	/**
	 * Prepares the result of the dialog before returning to the caller.
	 */
	public void prepareValues()
	{
		// Builds the new value from the text fields. Empty fields become null providers.
		computeResult();
	}
}
