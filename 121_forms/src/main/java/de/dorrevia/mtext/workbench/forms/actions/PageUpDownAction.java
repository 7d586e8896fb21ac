/*
 * Base for actions that move the paged layout one page up or down. Subclasses supply only the
 * direction and the id and resource keys. Enabling and running both consult the editor's model
 * request listener and do nothing when the editor or listener is missing. init sets the id, icons
 * and texts from the Localizator under "ac_" plus the resource key.
 */
package de.dorrevia.mtext.workbench.forms.actions;

import de.dorrevia.mtext.workbench.forms.FormsEditorPlugin;
import de.dorrevia.mtext.workbench.forms.Localizator;
import de.dorrevia.mtext.workbench.forms.editors.FormsDesignerGraphicalEditor;

import org.eclipse.gef.ui.actions.WorkbenchPartAction;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Base class for the actions which step up or down to the next page in the paged layout.
 * 
 *
 */
public abstract class PageUpDownAction extends WorkbenchPartAction {

	protected FormsDesignerGraphicalEditor mEditor;

	/**
	 * 
	 * @param editor
	 */
	public PageUpDownAction(FormsDesignerGraphicalEditor editor) {
		super(editor);
		mEditor = editor;
	}

	@Override
	protected boolean calculateEnabled() {
		// Both null checks run on every call, so the action follows the listener even if it is set
		// after construction; without one the action is disabled.
		if (mEditor != null && mEditor.getModelRequestListener() != null) {
			return mEditor.getModelRequestListener().canChangePage(getDirection());
		} else {
			return false;
		}
	}

	protected abstract FormsDesignerGraphicalEditor.IModelRequestListener.ChangePageDirection getDirection();

	@Override
	public void run() {
		// Same guard as calculateEnabled, so running without a listener does nothing instead of
		// failing.
		if (mEditor != null && mEditor.getModelRequestListener() != null) {
			mEditor.getModelRequestListener().changePage(getDirection());
		}
	}

	abstract String getActionId();

	abstract String getResourceId();

	@Override
	protected void init() {
		super.init();
		Localizator localizator = FormsEditorPlugin.getDefault().getLocalizator();

		setId(getActionId());

		String resourceId = "ac_" + getResourceId(); //$NON-NLS-1$
		
		ImageDescriptor imgDesc = localizator.getSmallIcon(resourceId);
		if (imgDesc != null) {
			setImageDescriptor(imgDesc);
		}
		ImageDescriptor disabledImgDesc = localizator.getDisabledIcon(resourceId);
		if (disabledImgDesc != null) {
			setDisabledImageDescriptor(disabledImgDesc);
		}
		
		setText(localizator.getLabel(resourceId));
		setToolTipText(localizator.getHint(resourceId));
		
		// Starts disabled; the real state comes from calculateEnabled when the action is
		// refreshed.
		setEnabled(false);
	}
}
