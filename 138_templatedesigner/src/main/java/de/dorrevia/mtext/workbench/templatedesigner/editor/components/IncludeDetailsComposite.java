/*
 * Edits the file that an include object points to and wires up the open model dialog action. The
 * file entry's dialog is limited to models, documents and templates in the edited file's project,
 * and each confirmed selection is turned into a DocumentName, stored on the IncludeObject and
 * reported as a property change. While the text field has focus, a key binding context is
 * activated and the registered handlers are switched on; losing focus or disposing turns both off
 * again. The action is enabled only once an object has been loaded.
 */
package de.dorrevia.mtext.workbench.templatedesigner.editor.components;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.common.dialogs.ModelDialogFilter;
import de.dorrevia.mtext.workbench.common.dialogs.ResourceTypeFileDialogFilter;
import de.dorrevia.mtext.workbench.common.swt.FileSelectionChangeListener;
import de.dorrevia.mtext.workbench.common.swt.FileSelectionEntry;
import de.dorrevia.mtext.workbench.templatedesigner.Messages;
import de.dorrevia.mtext.workbench.templatedesigner.editor.TemplateDesignerContentEditor;
import de.dorrevia.mtext.workbench.templatedesigner.editor.actions.AbstractAction;
import de.dorrevia.mtext.workbench.templatedesigner.editor.actions.OpenModelDialogAction;
import de.dorrevia.mtext.workbench.templatedesigner.model.AbstractDesignerObject;
import de.dorrevia.mtext.workbench.templatedesigner.model.IncludeObject;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.contexts.IContextActivation;
import org.eclipse.ui.contexts.IContextService;

public class IncludeDetailsComposite extends AbstractEditorComposite implements FileSelectionChangeListener,
	AbstractAction.IContentActionListener
{

	/**
	 * Context id activated only while the file text field has focus.
	 */
	private static final String MODEL_EDITOR_PAGE = "de.dorrevia.mtext.workbench.templatedesigner.modelEditorPage";

	/**
	 * Command id under which the open model dialog action's handler is registered.
	 */
	public static final String OPEN_MODEL_DIALOG_ID = "de.dorrevia.mtext.workbench.templatedesigner.modeleditor.opendialog";

	private IncludeObject mIncludeObject;
	private FileSelectionEntry mFileSelectionComposite;
	private IContextActivation mModelEditorContext;
	private OpenModelDialogAction mOpenModelDialog;

	/**
	 * Constructor
	 * 
	 * @param parent
	 * @param editor
	 */
	public IncludeDetailsComposite(Composite parent, TemplateDesignerContentEditor editor)
	{
		super(parent, editor);
	}

	protected void createContent()
	{
		String label = Messages.getString("LabelIncludeFile");
		mFileSelectionComposite = new FileSelectionEntry(this, SWT.NONE, mFormToolkit, label + ":", null,
			ResourceType.INCLUDE_DOCUMENT, true)
		{
			// Limits the file dialog to model, document and template resources of the project
			// holding the edited file.
			protected ResourceTypeFileDialogFilter createResourceTypeFileDialogFilter()
			{
				ResourceTypeFileDialogFilter filter =
					new ModelDialogFilter(
						getEditedFile().getProject(), false, new WorkbenchResourceType[] { WorkbenchResourceType.MODEL,
								WorkbenchResourceType.DOCUMENT, WorkbenchResourceType.TEMPLATE });
				return filter;
			}
		};
		mFileSelectionComposite.getTextWidget().addFocusListener(new FocusListener()
		{

			public void focusLost(FocusEvent e)
			{
				IContextService contextService = (IContextService) mEditor.getSite().getService(
					IContextService.class);
				// Deactivates the activation stored by focusGained, the same one that dispose
				// releases.
				contextService.deactivateContext(mModelEditorContext);
				deactivateHandlers();
				updateActions();
			}

			public void focusGained(FocusEvent e)
			{
				IContextService contextService = (IContextService) mEditor.getSite().getService(
					IContextService.class);
				// The activation is kept so that focusLost and dispose can deactivate exactly this
				// one.
				mModelEditorContext = contextService.activateContext(MODEL_EDITOR_PAGE);
				activateHandlers();
				updateActions();
			}

		});
		mFileSelectionComposite.setFileSelectionChangeListener(this);
	}

	/**
	 * Releases the context and handlers and unhooks this listener before the widgets go away.
	 */
	public void dispose()
	{
		IContextService contextService = (IContextService) mEditor.getSite().getService(IContextService.class);
		contextService.deactivateContext(mModelEditorContext);

		deactivateHandlers();

		mFileSelectionComposite.removeFileSelectionChangeListener(this);
		super.dispose();
	}

	/**
	 * Two columns for the file entry's label and field.
	 */
	protected int getColumns()
	{
		return 2;
	}

	protected void doLoad(AbstractDesignerObject deo)
	{
		mIncludeObject = (IncludeObject) deo;
		DocumentName includeFile = mIncludeObject.getIncludeFile();
		// Shows the include's full name as the starting value of the entry.
		mFileSelectionComposite.setDefaultEditValue(includeFile.getFullName());
		updateActions();
	}

	public void fileSelectionChanged(boolean fromDialog)
	{
		// For example, "Letters/Offer.MTXM" becomes "Letters/Offer", because the check ignores
		// case.
		String selectedFileName = mFileSelectionComposite.getSelectedFileName();

		// Remove extension ".mtxm" if currently present
		if (selectedFileName.toLowerCase().endsWith(".mtxm".toLowerCase()))
		{
			selectedFileName = selectedFileName.substring(0, selectedFileName.length() - ".mtxm".length());
		}

		DocumentName documentName = DocumentName.fromResourceName(selectedFileName);

		mIncludeObject.setIncludeFile(documentName);
		updateActions();
		// Notifies the editor only after the object and the actions are up to date.
		fireObjectPropertyChange();
	}

	protected void createActions()
	{
		mOpenModelDialog = new OpenModelDialogAction();
		mOpenModelDialog.setActionDefinitionId(OPEN_MODEL_DIALOG_ID);
		// The action's handler is registered under OPEN_MODEL_DIALOG_ID; whether it is active
		// follows the focus listener's activate and deactivate calls.
		registerHandler(mOpenModelDialog.getActionHandler());
		mOpenModelDialog.addContentActionListener(this);
		mOpenModelDialog.setEditor(mEditor);
	}

	protected void updateActions()
	{
		mOpenModelDialog.setSelectedObjects(new Object[] { mIncludeObject });
		// Before the first doLoad mIncludeObject is null, so the action stays disabled.
		mOpenModelDialog.setEnabled(mIncludeObject != null);
	}

	public void actionExecuted(Object changedObject,
		AbstractAction.IContentActionListener.DesignerObjectChangeType changeType)
	{
		// There is no need to react here as the event listener of the entry will ensure that any changes made
		// will create a property change notification in the editor.
	}
}
