/*
 * Widens the proposal popup's open and close methods to public, so the style cell editors can show
 * or hide the popup themselves; each override only calls the inherited method.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.contentassist;

import org.eclipse.jface.bindings.keys.KeyStroke;
import org.eclipse.jface.fieldassist.ContentProposalAdapter;
import org.eclipse.jface.fieldassist.IContentProposalProvider;
import org.eclipse.jface.fieldassist.IControlContentAdapter;
import org.eclipse.swt.widgets.Control;

/**
 * Content proposal adapter whose proposal popup the style cell editors open and close themselves.
 */
public class OpenableContentProposalAdapter extends ContentProposalAdapter {

	/**
	 * The arguments go unchanged to the JFace adapter, which links the proposals to the control
	 * through the content adapter.
	 */
	public OpenableContentProposalAdapter(Control control, IControlContentAdapter controlContentAdapter,
			IContentProposalProvider proposalProvider, KeyStroke keyStroke, char[] autoActivationCharacters) {
		super(control, controlContentAdapter, proposalProvider, keyStroke, autoActivationCharacters);
	}

	@Override
	public void openProposalPopup() {
		super.openProposalPopup();
	}

	@Override
	public void closeProposalPopup() {
		super.closeProposalPopup();
	}
}
