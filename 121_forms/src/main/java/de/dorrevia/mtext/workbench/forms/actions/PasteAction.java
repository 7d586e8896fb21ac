/*
 * Enables paste only on the forms designer, with contents loaded and a clipboard holding forms
 * entries. It runs a PasteCommand built on that editor through the command stack.
 */
package de.dorrevia.mtext.workbench.forms.actions;

import de.dorrevia.mtext.workbench.forms.FormsEditorPlugin;
import de.dorrevia.mtext.workbench.forms.Messages;
import de.dorrevia.mtext.workbench.forms.editors.FormsDesignerGraphicalEditor;
import de.dorrevia.mtext.workbench.forms.model.FormsDesignerCopyPasteEntry;
import de.dorrevia.mtext.workbench.forms.model.command.PasteCommand;

import java.util.List;

import org.eclipse.gef.ui.actions.Clipboard;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;

/**
 * Pastes the objects copied by the copy, cut or duplicate action into the current page.
 */
public class PasteAction extends SelectionAction {

	public PasteAction(IWorkbenchPart part) {
		super(part);
		setLazyEnablementCalculation(true);
	}

	@Override
	protected void init() {
		super.init();
		ISharedImages sharedImages = PlatformUI.getWorkbench().getSharedImages();
		setText(Messages.getString("PasteAction.CAPTION")); //$NON-NLS-1$
		setId(ActionFactory.PASTE.getId());
		setImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_PASTE));
		setDisabledImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_PASTE_DISABLED));
		setEnabled(false);
	}

	/**
	 * Only a non-empty list of forms clipboard entries can be pasted.
	 */
	private static boolean hasFormsClipboardContents() {
		Object contents = Clipboard.getDefault().getContents();
		// Anything other than a List, or an empty List, disables paste.
		if (!(contents instanceof List) || ((List<?>) contents).isEmpty()) {
			return false;
		}
		for (Object entry : (List<?>) contents) {
			// A single foreign entry rejects the whole clipboard, so a mixed list is never partly
			// pasted.
			if (!(entry instanceof FormsDesignerCopyPasteEntry)) {
				return false;
			}
		}
		return true;
	}

	@Override
	protected boolean calculateEnabled() {
		IWorkbenchPart part = getWorkbenchPart();
		// Contents are null before the viewer exists or while the input has no page, as
		// getContents and loadContents show.
		return part instanceof FormsDesignerGraphicalEditor
			&& ((FormsDesignerGraphicalEditor) part).getContents() != null && hasFormsClipboardContents();
	}

	@Override
	public void run() {
		// Run checks the same conditions again, because lazy enablement may have computed the
		// state before the clipboard or the part changed.
		if (!calculateEnabled()) {
			return;
		}
		try {
			execute(new PasteCommand((FormsDesignerGraphicalEditor) getWorkbenchPart()));
		}
		catch (ClassCastException e) {
			FormsEditorPlugin.logError(this.getClass(), e.getLocalizedMessage(), e);
		}
	}
}
