/*
 * Creates a wizard page for new model files with the extension "mtxm" and the default prefix "#",
 * and offers a fixed table of implicit model names with their localized descriptions. At class
 * load, a static block pulls two placeholder patterns out of the localized done-model names. The
 * page builds the file-name composite from an anonymous subclass that sends its status messages to
 * this page. After the composite's own validation passes, that subclass checks any name starting
 * with "#done" for its dot structure and for placeholders the user has not yet replaced.
 */
package de.dorrevia.mtext.workbench.modeldesigner.wizards;

import de.dorrevia.mtext.workbench.common.wizard.FileNameSelectionComposite;
import de.dorrevia.mtext.workbench.common.wizard.SimpleNewFileWizardMainPage;
import de.dorrevia.mtext.workbench.modeldesigner.HelpIds;
import de.dorrevia.mtext.workbench.modeldesigner.Messages;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * The main page for the model designer wizard
 */
public class ModelDesignerNewWizardPage extends SimpleNewFileWizardMainPage {
	final static String DOCUMENT_DEFAULTS = "#DOCUMENT_DEFAULTS";
	
	final static String SGNEND = "#SGNEND";
	
	final static String INITIAL_DONE_MODEL = Messages.getString("ModelDesignerNewWizardPage.ImplicitModelName.INITIAL_DONE_MODEL");
	final static String DONE_MODEL = Messages.getString("ModelDesignerNewWizardPage.ImplicitModelName.DONE_MODEL");
	/**
	 * Unlike the other done-model names, this one is a fixed literal and is not looked up in
	 * Messages.
	 */
	final static String ONCLOSE_INITIAL_DONE_MODEL = "#done.Created.onclose";
	final static String ONCLOSE_DONE_MODEL = Messages.getString("ModelDesignerNewWizardPage.ImplicitModelName.ONCLOSE_DONE_MODEL");
	
	/**
	 * The state pattern of the done model; this could also be e.g. &lt;STATUS&gt;
	 */
	final static String STATUS_PATTERN;
	/**
	 * The suffix pattern of the done model; this could also be e.g. &lt;SUFFIX&gt;
	 */
	final static String SUFFIX_PATTERN;

	/**
	 * Each pattern is the text between the first '<' and the first '>' of its name. For example,
	 * "#done.<X>" yields "X". If there is no '<', or the first '>' comes before it, the pattern
	 * stays null.
	 */
	static
	{
		int start, end;
		String s;

		s = null;
		if ((start = INITIAL_DONE_MODEL.indexOf('<')) > -1 && (end = INITIAL_DONE_MODEL.indexOf('>')) > start)
			s = INITIAL_DONE_MODEL.substring(start + 1, end);
		SUFFIX_PATTERN = s;
		
		s = null;
		// STATUS_PATTERN comes from DONE_MODEL, while SUFFIX_PATTERN above comes from
		// INITIAL_DONE_MODEL.
		if ((start = DONE_MODEL.indexOf('<')) > -1 && (end = DONE_MODEL.indexOf('>')) > start)
			s = DONE_MODEL.substring(start + 1, end);
		STATUS_PATTERN = s;
	}
	
	/**
	 * The implicit model names with their descriptions.
	 */
	private static final String[][] IMPLICIT_MODELS = 
	{
		{ DOCUMENT_DEFAULTS, Messages.getString("ModelDesigner.ImplicitModelName.DOCUMENT_DEFAULTS.Desc") },
		{ SGNEND, Messages.getString("ModelDesigner.ImplicitModelName.SGNEND.Desc") },
		{ INITIAL_DONE_MODEL, Messages.getString("ModelDesignerNewWizardPage.ImplicitModelName.INITIAL_DONE_MODEL.Desc") },
		{ DONE_MODEL, Messages.getString("ModelDesignerNewWizardPage.ImplicitModelName.DONE_MODEL.Desc") },
		{ ONCLOSE_INITIAL_DONE_MODEL, Messages.getString("ModelDesignerNewWizardPage.ImplicitModelName.ONCLOSE_INITIAL_DONE_MODEL.Desc") },
		{ ONCLOSE_DONE_MODEL, Messages.getString("ModelDesignerNewWizardPage.ImplicitModelName.ONCLOSE_DONE_MODEL.Desc") },
	};

	/**
	 * constructor
	 * @param selection
	 *            the current selection
	 *            
	 * @see SimpleNewFileWizardMainPage
	 */
	public ModelDesignerNewWizardPage(ISelection selection)
	{
		super(selection);
		setTitle(Messages.getString("ModelDesignerNewWizardPage.MODEL_WIZARD_PAGE1_TITLE"));
		setDescription(Messages.getString("ModelDesignerNewWizardPage.MODEL_WIZARD_PAGE1_DESCRIPTION"));
	}

	@Override
	public void createControl(Composite parent)
	{
		// The label caption and the help id are set only after the base page has built its
		// controls.
		super.createControl(parent);
		setFileNameLabelCaption(Messages.getString("ModelDesignerNewWizardPage.MODEL_NAME_LABEL"));
		HelpIds.setHelpContextId(parent, "ID_NewModelWizardMainPage");
	}

	protected FileNameSelectionComposite createFileSelectionComposite(Composite parent, Object layoutData)
	{
		// The composite receives the extension, the allowed extensions, the prefix and the
		// implicit-name table, which it offers as choices.
		FileNameSelectionComposite filenameEditor = new FileNameSelectionComposite(parent, SWT.NONE, getExtension(), getAllowedExtensions(), getDefaultPrefix(), IMPLICIT_MODELS)
		{
			protected void updateStatus(String errorMessage)
			{
				ModelDesignerNewWizardPage.this.updateStatus(errorMessage);
			}

			@Override
			protected void valuesChanged()
			{
				super.valuesChanged();
				
				// The done-model checks run only when the base validation left no error, so they
				// do not replace an earlier message.
				if (ModelDesignerNewWizardPage.this.getErrorMessage() == null)
				{
					String s = getFileName();
					if (s.startsWith("#done"))
					{
						// The extension is removed first so that the dot checks see only the name
						// part. This literal must match getExtension().
						if (s.endsWith(".mtxm"))
							s = s.substring(0, s.length() - ".mtxm".length());
						boolean error = false;
						// "#done" has five characters, so the first dot must be at index 5, and a
						// second dot must follow it. "#done.Created.x" passes with dots at 5 and
						// 13. "#done.Created" fails because the second search returns -1, and
						// "#doneX.a" fails because its first dot is at 6.
						int idx = s.indexOf('.');
						if (idx == 5) idx = s.indexOf('.', 6);
						else error = true;
						if (!error)
							error = idx < 0;
						if (error)
							updateStatus(Messages.getString("ModelDesignerNewWizardPage.InvalidDoneModelNamePattern"));
						// The placeholder checks run even after a pattern error, and the status
						// placeholder is checked before the suffix placeholder.
						if (s.indexOf(STATUS_PATTERN) > -1)
							updateStatus(Messages.format("ModelDesignerNewWizardPage.ENTER_STATE", STATUS_PATTERN));
						else if (s.indexOf(SUFFIX_PATTERN) > -1)
							updateStatus(Messages.format("ModelDesignerNewWizardPage.ENTER_SUFFIX", SUFFIX_PATTERN));
					}
				}
			}
		};
		filenameEditor.setLayoutData(layoutData);
		return filenameEditor;
	}

	protected String getDefaultFileName()
	{
		return Messages.getString("ModelDesignerNewWizardPage.DEFAULT_MODEL_NAME");
	}

	/**
	 * @return "mtxm" as default file extension
	 */
	protected String getExtension() {
		// The composite uses this value at construction, and the done-model check removes it as
		// ".mtxm".
		return "mtxm";
	}

	@Override
	protected String getDefaultPrefix()
	{
		return "#";
	}
}
