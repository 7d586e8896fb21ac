/*
 * Edits a switch statement's condition in the template designer. createContent nests a two-column
 * composite holding a label and an auto-complete condition text, and records the edited file from
 * the editor input. doLoad binds a SwitchObject, fills the text from its condition source and
 * connects the proposal provider to its element. On each edit outside loading, the text is parsed
 * as a SWITCH command, and the resulting SwitchCondition is stored in the SwitchObject before a
 * property change fires.
 */
package de.dorrevia.mtext.workbench.templatedesigner.editor.components;

import de.dorrevia.mtext.editor.model.AbstractMTextDocumentSyntaxHandler;
import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.MTextDocumentSyntaxParser;
import de.dorrevia.mtext.editor.model.MTextFormatException;
import de.dorrevia.mtext.editor.model.SwitchCondition;
import de.dorrevia.mtext.workbench.common.editor.contentassist.AutoCompleteTextHelper;
import de.dorrevia.mtext.workbench.common.editor.contentassist.SyntaxElementContentProposalProvider;
import de.dorrevia.mtext.workbench.common.editor.contentassist.SyntaxElementContentProposalProviderFactory;
import de.dorrevia.mtext.workbench.templatedesigner.Messages;
import de.dorrevia.mtext.workbench.templatedesigner.editor.TemplateDesignerContentEditor;
import de.dorrevia.mtext.workbench.templatedesigner.model.AbstractDesignerObject;
import de.dorrevia.mtext.workbench.templatedesigner.model.SwitchObject;

import org.eclipse.core.resources.IFile;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.part.FileEditorInput;

/**
 * Editor composite to edit switch conditions.
 */
public class SwitchComposite extends AbstractEditorComposite {
	private SwitchObject mSwitchObject;
	private Text mConditionText;
	private AutoCompleteTextHelper mConditionHelper;

	private Composite mMainComposite;
	/**
	 * Taken once in createContent by casting the editor input to FileEditorInput, then handed to
	 * the proposal provider on every doLoad.
	 */
	private IFile mEditedFile;

	public SwitchComposite(Composite parent, TemplateDesignerContentEditor templateDesignerContentEditor) {
		super(parent, templateDesignerContentEditor);
	}

	protected void createContent() {
		// Zero margins keep the nested label and text flush with the surrounding grid.
		mMainComposite = new Composite(this, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		mMainComposite.setLayout(layout);
		mMainComposite.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

		String label = Messages.getString("ContentItemSwitch");
		mFormToolkit.createLabel(mMainComposite, label, SWT.NONE);

		mEditedFile = ((FileEditorInput) mEditor.getEditorInput()).getFile();
		createConditionText();
	}

	protected int getColumns() {
		return 2;
	}

	protected void doLoad(AbstractDesignerObject object) {
		// A null object leaves the previous binding and text as they are.
		if (object != null) {
			mSwitchObject = (SwitchObject) object;
			// The modify listener fired by this setText re-parses only when isLoading() reports
			// false.
			mConditionText.setText(mSwitchObject.getConditionSource());
			((SyntaxElementContentProposalProvider) mConditionHelper.getProposalProvider()).connect(
					mSwitchObject.getElement(), mEditedFile,
					SyntaxElementContentProposalProvider.DATA_PROVIDERS
							| SyntaxElementContentProposalProvider.VARIABLES, true);
		}
	}

	@Override
	public void dispose() {
		super.dispose();
	}

	private void createConditionText() {
		// Parented to mMainComposite so the text takes the second column next to the label.
		mConditionHelper = new AutoCompleteTextHelper(mMainComposite, null, true, true, null, false,
				new SyntaxElementContentProposalProviderFactory());
		mConditionText = mConditionHelper.getTextWidget();
		mConditionText.setText("");
		mConditionText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				if (!isLoading()) {
					SwitchHandler handler = new SwitchHandler();
					MTextDocumentSyntaxParser parser = new MTextDocumentSyntaxParser(handler);

					// Switch
					parser.parseCommand(MTextCommand.SWITCH, ".SWITCH  " + mConditionText.getText());
					// If the parser never calls handleSwitch, the handler's condition stays null
					// and null is stored.
					mSwitchObject.setCondition(handler.getCondition());
					fireObjectPropertyChange();
				}
			}
		});
	}

	/**
	 * Parse callback that only captures the switch condition; each edit uses a fresh handler, so
	 * no condition carries over from earlier text.
	 */
	private class SwitchHandler extends AbstractMTextDocumentSyntaxHandler {
		private SwitchCondition mCondition;

		public SwitchHandler() {
		}

		public SwitchCondition getCondition() {
			return mCondition;
		}

		/**
		 * Resolves nothing and returns null.
		 */
		public String resolveVariables(MTextCommand command, String line) throws MTextFormatException {
			return null;
		}

		public void handleSwitch(SwitchCondition condition) throws MTextFormatException {
			mCondition = condition;
		}

	}
}
