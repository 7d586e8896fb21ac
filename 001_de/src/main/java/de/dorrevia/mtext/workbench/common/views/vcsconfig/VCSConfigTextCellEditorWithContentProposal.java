/*
 * Text cell editor that does not commit or cancel an edit while its content proposal popup is
 * open.
 */
package de.dorrevia.mtext.workbench.common.views.vcsconfig;

import de.dorrevia.mtext.contenthubsupport.vcsconfig.VCSConfigVariableResolver;

import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.widgets.Composite;

/**
 * TextCellEditor with content proposal support
 *
 */
public class VCSConfigTextCellEditorWithContentProposal extends TextCellEditor {

	private VCSConfigContentProposalProvider mContentProposal;
	
	public VCSConfigTextCellEditorWithContentProposal(Composite parent, VCSConfigVariableResolver resolver) {
		super(parent);
		// text is the editor's own Text widget, created by the super constructor, so the provider
		// can only be attached after that call.
		mContentProposal = new VCSConfigContentProposalProvider(text, resolver);
	}
	@Override
	protected void focusLost() { 
		// Focus moving into the popup must not end the edit, and Return or Escape pressed in the
		// popup must not apply or cancel the cell value.
		if (!mContentProposal.getPopupOpen()) {
			super.focusLost();
		}
	}
	@Override
	protected void keyReleaseOccured(KeyEvent keyEvent) { 
		if (!mContentProposal.getPopupOpen()) {
			super.keyReleaseOccured(keyEvent);
		}
	}
	@Override
	protected boolean dependsOnExternalFocusListener() {
		return false;
	}
}
