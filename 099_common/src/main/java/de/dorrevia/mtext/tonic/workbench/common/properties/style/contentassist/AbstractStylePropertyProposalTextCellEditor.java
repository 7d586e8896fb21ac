/*
 * Extends a text cell editor with a content proposal popup, built by a factory the subclass
 * supplies for one style element, and commits a proposal's content rather than its label. A caller
 * must call init after construction, because the focus, key and apply handling use the helper it
 * creates. While the popup is open, focus loss, Escape and deactivation act on the popup first. An
 * accepted proposal sets the value, applies it and ends the edit at once.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.contentassist;

import de.dorrevia.mtext.tonic.dom.style.IStyleElement;
import de.dorrevia.mtext.workbench.common.editor.contentassist.AbstractContentProposalProvider;
import de.dorrevia.mtext.workbench.common.editor.contentassist.AutoCompleteTextHelper;
import de.dorrevia.mtext.workbench.common.editor.contentassist.IContentProposalProviderFactory;

import org.eclipse.jface.bindings.keys.KeyStroke;
import org.eclipse.jface.fieldassist.ContentProposalAdapter;
import org.eclipse.jface.fieldassist.IContentProposal;
import org.eclipse.jface.fieldassist.IContentProposalListener;
import org.eclipse.jface.fieldassist.IContentProposalProvider;
import org.eclipse.jface.fieldassist.TextContentAdapter;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * This class is a {@link TextCellEditor} which provides a
 * {@link AutoCompleteTextHelper} with a {@link ContentProposalAdapter} to show
 * content proposals.
 */
public abstract class AbstractStylePropertyProposalTextCellEditor<T extends IStyleElement> extends TextCellEditor {

	private AutoCompleteTextHelper mHelper;
	
	/**
	 * True only while an accepted proposal's value is being applied, so that fireApplyEditorValue
	 * skips its label-to-content lookup.
	 */
	private boolean mProposalAccepted = false;

	/**
	 * Creates a new CellEditor parented under the given control.
	 * 
	 * @param parent
	 *            the parent control
	 */
	public AbstractStylePropertyProposalTextCellEditor(Composite parent) {
		super(parent);
	}
	
	protected abstract IContentProposalProviderFactory createContentProposalProviderFactory(T content);

	protected void init(T content) {
		// The helper is subclassed anonymously so that its proposal adapter is an
		// OpenableContentProposalAdapter with the acceptance handling below.
		mHelper = new AutoCompleteTextHelper(text.getParent(), text, null, true, false, null, true,
				createContentProposalProviderFactory(content)) {

			protected ContentProposalAdapter createProposalAdapter(Text widget,
					TextContentAdapter contentAdapter,
					AbstractContentProposalProvider proposalProvider, KeyStroke autoAcceptKeyStroke,
					char[] autoActivationCharacters) {
				
				OpenableContentProposalAdapter result = new OpenableContentProposalAdapter(
						widget, contentAdapter, proposalProvider, autoAcceptKeyStroke,
						autoActivationCharacters);
				
				// The adapter does not write into the text itself; the listener sets the editor
				// value instead.
				result.setProposalAcceptanceStyle(ContentProposalAdapter.PROPOSAL_IGNORE);
				result.addContentProposalListener(new IContentProposalListener() {
					
					@Override
					public void proposalAccepted(IContentProposal proposal) {
						// The flag is reset in finally so that a failure while applying cannot
						// leave later applies skipping the lookup. deactivate then closes the
						// popup and ends the edit.
						mProposalAccepted = true;
						try {
							setValue(proposal.getContent());
							fireApplyEditorValue();
						} finally {
							mProposalAccepted = false;
						}
						deactivate();
					}
				});
				
				return result;
			}
		};
		
		text.addTraverseListener(new TraverseListener() {

			public void keyTraversed(TraverseEvent e) {
				// Arrow down moves keyboard focus from the text into the proposal popup.
				if (e.keyCode == SWT.ARROW_DOWN) {
					mHelper.getAdapter().setProposalPopupFocus();
				}
			}			
		});
		
		text.addFocusListener(new FocusAdapter() {

			public void focusGained(FocusEvent e) {
				// Gaining focus opens the popup straight away, so proposals show before anything
				// is typed.
				if (!mHelper.isProposalPopupOpened()) {
					ContentProposalAdapter adapter = mHelper.getAdapter();
					if (adapter instanceof OpenableContentProposalAdapter) {
						((OpenableContentProposalAdapter)adapter).openProposalPopup();
					}
				}
			}
		});
	}
	
	@Override
	protected void focusLost() {
		// Focus passes to the popup while a proposal is being chosen, so losing it then must not
		// end the edit.
		if (!mHelper.isProposalPopupOpened()) {
			super.focusLost();
		}
	}

	protected boolean dependsOnExternalFocusListener() {
		return false;
	}
	
	@Override
	protected void keyReleaseOccured(KeyEvent keyEvent) {
		// With the popup open, Escape only closes the popup. Otherwise the default handling runs,
		// which cancels the edit on Escape.
		if (keyEvent.character == SWT.ESC && mHelper.isProposalPopupOpened()) {
			ContentProposalAdapter adapter = mHelper.getAdapter();
			if (adapter instanceof OpenableContentProposalAdapter) {
				((OpenableContentProposalAdapter)adapter).closeProposalPopup();
			} else {
				super.keyReleaseOccured(keyEvent);
			}
		} else {
			super.keyReleaseOccured(keyEvent);
		}
	}
	
	@Override
	public void deactivate() {
		// The null check covers deactivation before init has created the helper.
		if (mHelper != null && mHelper.isProposalPopupOpened()) {
			ContentProposalAdapter adapter = mHelper.getAdapter();
			if (adapter instanceof OpenableContentProposalAdapter) {
				((OpenableContentProposalAdapter)adapter).closeProposalPopup();
			}
		}
		super.deactivate();
	}
	
	
	@Override
	protected void fireApplyEditorValue() {
		if (!mProposalAccepted) {
			// A label left in the text is replaced by the content of the proposal with exactly
			// that label, when the provider is a StylePropertyContentProposalProvider and one
			// matches. Any other text is applied as typed.
			Object value = doGetValue();
			if (value instanceof String) {
				// Use proposal content instead of proposal label
				IContentProposalProvider contentProposalProvider = mHelper.getAdapter().getContentProposalProvider();
				if (contentProposalProvider instanceof StylePropertyContentProposalProvider) {
					IContentProposal proposal = ((StylePropertyContentProposalProvider)contentProposalProvider).getProposalByLabel((String)value);
					if (proposal != null) {
						setValue(proposal.getContent());
					}
				}
			}
		}
		super.fireApplyEditorValue();
	}
	
}
