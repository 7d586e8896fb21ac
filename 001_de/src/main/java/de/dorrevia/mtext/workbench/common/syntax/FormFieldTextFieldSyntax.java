/*
 * Wraps one text-field atom as a form field whose id is the atom's name. The constructor moves the
 * field's snippet to the atom. childAdded discards the held atom on every addition and adopts the
 * new child only if it is a text-field atom. getId may generate a name and write it to the atom.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.UnitValue;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.source.ISourceCode;
import de.dorrevia.mtext.util.source.ISyntaxElement;

public class FormFieldTextFieldSyntax extends AbstractFormFieldSyntax {
	public FormFieldTextFieldSyntax(ISyntaxElement parent, ISourceCode sourceCode, AtomFormFieldTextfieldSyntax textField) {
		super(parent, sourceCode);
		transferSnippet(textField);
		mTextField = textField;
	}

	public FormFieldTextFieldSyntax() {
		// The default atom is placed at zero centimetres, and every other setting is null.
		this(null, null, new AtomFormFieldTextfieldSyntax(null, null, new UnitValue(0.0,UnitValue.CM), new UnitValue(0.0,UnitValue.CM), null, null,
				null, null, null, null, null, null, null, null, null, null,
				null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null));
	}

	protected void childAdded(ISyntaxElement command) {
		super.childAdded(command);
		
		if (mTextField != null) {
			// Applies to every added child, before the type test that follows.
			remove(mTextField, true);
		}

		if (command instanceof AtomFormFieldTextfieldSyntax) {
			mTextField = (AtomFormFieldTextfieldSyntax)command;
			transferSnippet(command);
		}
	}
	
	protected void childRemoved(ISyntaxElement command) {
		super.childRemoved(command);
		
		// Clearing the reference leaves getAtom and getId answering null until another text-field
		// atom is added.
		if (command == mTextField)
			mTextField = null;
	}
	
	public AtomFormFieldTextfieldSyntax getTextField() {
		return mTextField;
	}
	
	public IAtomFormFieldSyntax getAtom() {
		return mTextField;
	}
	
	public String getId(boolean forceGenerate) {
		String id = null;
		if (mTextField != null) {
			id = mTextField.getName();
			// An empty name with forceGenerate set gets a generated id, which is stored as the
			// atom's name so that it persists.
			if (StringUtilities.isEmpty(id) && forceGenerate) {
				id = SyntaxElementIdGenerator.generateId(this);
				mTextField.setName(id);
			}
		}
		return id;
	}

	public void setId(String id) {
		if (mTextField != null)
			mTextField.setName(id);
	}
	
	public String getGeneratedIdBase() {
		// Base text for the ids generated for text fields.
		return "textfield";
	}
	
	private AtomFormFieldTextfieldSyntax mTextField;
}
