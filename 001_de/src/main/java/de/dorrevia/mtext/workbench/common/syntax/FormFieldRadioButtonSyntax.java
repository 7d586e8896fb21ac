/*
 * Wraps one radio-button atom as a form field whose id is the atom's name. The constructor hands
 * the field's snippet over to the atom. childAdded removes the current atom whenever any child is
 * added and keeps only a newly added radio-button atom. getId can generate a name and store it
 * when none is set.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.UnitValue;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.source.ISourceCode;
import de.dorrevia.mtext.util.source.ISyntaxElement;

public class FormFieldRadioButtonSyntax extends AbstractFormFieldSyntax {
	public FormFieldRadioButtonSyntax(ISyntaxElement parent, ISourceCode sourceCode, AtomFormFieldRadiobuttonSyntax radiobutton) {
		super(parent, sourceCode);
		transferSnippet(radiobutton);
		mRadioButton = radiobutton;
	}

	public FormFieldRadioButtonSyntax() {
		// The default atom sits at zero centimetres, and every other setting is left null.
		this(null, null, new AtomFormFieldRadiobuttonSyntax(null, null, new UnitValue(0.0,UnitValue.CM), new UnitValue(0.0,UnitValue.CM), null, null, null, null, null, null, null, null, null, null, null,
				null, null, null, null, null, null, null, null, null, null, null));
	}

	public String getId(boolean forceGenerate) {
		String id = null;
		if (mRadioButton != null) {
			id = mRadioButton.getName();
			// A generated id is written back as the atom's name, so later calls with forceGenerate
			// false return the same value.
			if (StringUtilities.isEmpty(id) && forceGenerate) {
				id = SyntaxElementIdGenerator.generateId(this);
				mRadioButton.setName(id);
			}
		}
		return id;
	}
	
	public void setId(String id) {
		if (mRadioButton != null)
			mRadioButton.setName(id);
	}

	protected void childAdded(ISyntaxElement command) {
		super.childAdded(command);
		
		if (mRadioButton != null) {
			// Runs for every added child, before the type check below.
			remove(mRadioButton, true);
		}

		if (command instanceof AtomFormFieldRadiobuttonSyntax) {
			mRadioButton = (AtomFormFieldRadiobuttonSyntax)command;
			transferSnippet(command);
		}
	}
	
	protected void childRemoved(ISyntaxElement command) {
		super.childRemoved(command);
		
		if (command == mRadioButton)
			mRadioButton = null;
	}
	
	public String getGeneratedIdBase() {
		// Base text for the ids generated for this field type.
		return "radiobutton";
	}

	public IAtomFormFieldSyntax getAtom() {
		return mRadioButton;
	}
	
	public AtomFormFieldRadiobuttonSyntax getRadioButton() {
		return mRadioButton;
	}

	private AtomFormFieldRadiobuttonSyntax mRadioButton;
}
