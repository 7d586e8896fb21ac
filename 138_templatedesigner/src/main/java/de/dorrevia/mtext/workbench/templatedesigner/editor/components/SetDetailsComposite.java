/*
 * Edits a set statement's target variable and value expression in the template designer's detail
 * area. createContent builds two rows. The variable row holds a label, an auto-complete text and a
 * browse button, and the expression row holds a label and an auto-complete text. doLoad binds a
 * SetObject, connects both proposal providers to its syntax element and the edited file, then
 * fills both texts. Each text's modify listener writes its content straight into the bound
 * SetObject and fires a property change, so doLoad must run before any edit. The browse button
 * runs SelectVariableAction, which picks a variable file and writes its name into the variable
 * text.
 */
package de.dorrevia.mtext.workbench.templatedesigner.editor.components;

import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.common.dialogs.ResourceTypeFileDialogFilter;
import de.dorrevia.mtext.workbench.common.dialogs.WorkspaceFileDialog;
import de.dorrevia.mtext.workbench.common.editor.contentassist.AutoCompleteTextHelper;
import de.dorrevia.mtext.workbench.common.editor.contentassist.SyntaxElementContentProposalProvider;
import de.dorrevia.mtext.workbench.common.editor.contentassist.SyntaxElementContentProposalProviderFactory;
import de.dorrevia.mtext.workbench.templatedesigner.Messages;
import de.dorrevia.mtext.workbench.templatedesigner.editor.TemplateDesignerContentEditor;
import de.dorrevia.mtext.workbench.templatedesigner.editor.contentassist.VariableNameContentProposalProviderFactory;
import de.dorrevia.mtext.workbench.templatedesigner.model.AbstractDesignerObject;
import de.dorrevia.mtext.workbench.templatedesigner.model.SetObject;

import org.eclipse.core.resources.IResource;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class SetDetailsComposite extends AbstractEditorComposite {
	private Text mVariableText;
	private Button mVariableBrowseButton;
	/**
	 * Created in createActions and run by the browse button; its run method does nothing while the
	 * action is disabled.
	 */
	protected IAction mSelectVariable;

	private Text mExpressionText;

	/**
	 * Bound by doLoad; both modify listeners dereference it, so it must be set before either text
	 * changes.
	 */
	private SetObject mSetObject;

	private AutoCompleteTextHelper mVariableTextHelper;
	private AutoCompleteTextHelper mExpressionTextHelper;

	public SetDetailsComposite(Composite parent, TemplateDesignerContentEditor editor) {
		super(parent, editor);
	}

	protected void createActions() {
		mSelectVariable = new SelectVariableAction();
	}

	protected void createContent() {
		// Create content panel
		GridData gridDataText;

		// VARIABLE
		{
			gridDataText = new GridData();
			gridDataText.horizontalAlignment = GridData.FILL;
			gridDataText.grabExcessHorizontalSpace = true;
			gridDataText.verticalAlignment = GridData.CENTER;
			gridDataText.horizontalIndent = 7;

			String label = Messages.getString("LabelVariable");
			mFormToolkit.createLabel(this, label, SWT.NONE);

			// The factory yields a VariableNameContentProposalProvider, a
			// SyntaxElementContentProposalProvider subtype, which is what makes the cast of this
			// helper's provider in doLoad hold.
			mVariableTextHelper = new AutoCompleteTextHelper(this, mFormToolkit, true, true, null, true, new VariableNameContentProposalProviderFactory());
			mVariableText = mVariableTextHelper.getTextWidget();
			mVariableText.setLayoutData(gridDataText);
			mVariableText.addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					// Fires for user typing and for every setText alike, including the calls in
					// doLoad and SelectVariableAction, so each path into the text ends up in the
					// SetObject.
					updateActions();
					mSetObject.setVariable(mVariableText.getText());
					fireObjectPropertyChange();
				}
			});

			String labelFileBrowse = Messages.getString("LabelBrowseFile");
			mVariableBrowseButton = mFormToolkit.createButton(this, labelFileBrowse, SWT.NONE);
			mVariableBrowseButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					mSelectVariable.run();
				}
			});
		}

		// EXPRESSION
		{
			String label = Messages.getString("LabelExpression");
			mFormToolkit.createLabel(this, label, SWT.NONE);

			gridDataText = new GridData();
			gridDataText.horizontalAlignment = GridData.FILL;
			gridDataText.grabExcessHorizontalSpace = true;
			gridDataText.verticalAlignment = GridData.BEGINNING;
			// With getColumns() at 3, the label takes one column and this span of 2 covers the
			// text and browse-button columns of the row above.
			gridDataText.horizontalSpan = 2;
			gridDataText.horizontalIndent = 7;

			mExpressionTextHelper = new AutoCompleteTextHelper(this, mFormToolkit, true, true, null, false, new SyntaxElementContentProposalProviderFactory());
			mExpressionText = mExpressionTextHelper.getTextWidget();
			mExpressionText.getParent().setLayoutData(gridDataText);
			mExpressionText.addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					mSetObject.setExpression(mExpressionText.getText());
					fireObjectPropertyChange();
				}
			});

		}

	}

	/**
	 * Three columns fit the variable row's label, text and browse button; the expression row fills
	 * the same width with a label and a text spanning two.
	 */
	protected int getColumns() {
		return 3;
	}

	class SelectVariableAction extends Action {
		public void run() {
			// A disabled action ignores clicks from the browse button.
			if (isEnabled()) {
				// The dialog offers only VARIABLE resources of the edited file's project and
				// starts from the name now in the variable text.
				ResourceTypeFileDialogFilter filter = new ResourceTypeFileDialogFilter(getEditedFile().getProject(),
						WorkbenchResourceType.VARIABLE);
				WorkspaceFileDialog fileSelectionDialog = new WorkspaceFileDialog(getShell(), filter,
						mVariableText.getText(), false, false);
				if (fileSelectionDialog.open() == Window.OK) {
					Object[] selection = fileSelectionDialog.getResult();
					// Only the first selected entry is used, and only when it is a workspace
					// resource; cancel or an empty result leaves the text unchanged.
					if (selection.length > 0 && selection[0] instanceof IResource) {
						String variableName = fileSelectionDialog.getResourceFileName();
						// Strips the extension case-insensitively by cutting the last four
						// characters, so "Total.VAR" becomes "Total"; a name without the extension
						// is kept whole.
						if (variableName.toLowerCase().endsWith(".var".toLowerCase())) {
							variableName = variableName.substring(0, variableName.length() - ".var".length());
						}
						// This setText fires the variable text's modify listener, which stores the
						// name in the SetObject and fires the property change.
						mVariableText.setText(variableName);
					}
				}
			}
		}
	}

	protected void doLoad(AbstractDesignerObject object) {
		mSetObject = (SetObject) object;
		// Providers are connected to the new element before the texts are filled; the variable
		// field proposes variables only, the expression field variables and data providers.
		ISyntaxElement element = mSetObject.getElement();

		// Variable
		((SyntaxElementContentProposalProvider) mVariableTextHelper.getProposalProvider()).connect(element,
				getEditedFile(), SyntaxElementContentProposalProvider.VARIABLES, false);
		// This setText triggers the modify listener, which writes the loaded value back into the
		// same SetObject and fires a property change.
		mVariableText.setText(mSetObject.getVariable());

		// Expression
		((SyntaxElementContentProposalProvider) mExpressionTextHelper.getProposalProvider()).connect(element,
				getEditedFile(), SyntaxElementContentProposalProvider.VARIABLES
						| SyntaxElementContentProposalProvider.DATA_PROVIDERS, true);
		mExpressionText.setText(mSetObject.getExpression());
	}
}
