/*
 * Wraps one signature atom as a form field, with the atom's name serving as its id. The
 * constructor passes the field's snippet to the atom. Adding any child removes the held atom, and
 * only a signature atom then takes its place. getId fills in a generated name on request when the
 * name is empty.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.UnitValue;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.source.ISourceCode;
import de.dorrevia.mtext.util.source.ISyntaxElement;

public class FormFieldSignatureSyntax extends AbstractFormFieldSyntax {
	public FormFieldSignatureSyntax(ISyntaxElement parent, ISourceCode sourceCode, AtomFormFieldSignatureSyntax signature) {
		super(parent, sourceCode);
		transferSnippet(signature);
		mSignature = signature;
	}

	public FormFieldSignatureSyntax() {
		// Both the position pair and the later pair of unit values default to zero centimetres;
		// all other settings are null.
		this(null, null, new AtomFormFieldSignatureSyntax(null, null, new UnitValue(0.0, UnitValue.CM), new UnitValue(0.0, UnitValue.CM),
				null, null, null, null, null, null, null, null, null, null,
				null, null, null, null, null, null,
				new UnitValue(0.0, UnitValue.CM), new UnitValue(0.0, UnitValue.CM), null, null, null, null, null));
	}

	public String getId(boolean forceGenerate) {
		String id = null;
		if (mSignature != null) {
			id = mSignature.getName();
			// With forceGenerate, an empty name is replaced by a generated id stored on the atom,
			// so repeated calls return that id.
			if (StringUtilities.isEmpty(id) && forceGenerate) {
				id = SyntaxElementIdGenerator.generateId(this);
				mSignature.setName(id);
			}
		}
		return id;
	}
	
	public void setId(String id) {
		if (mSignature != null)
			mSignature.setName(id);
	}

	protected void childAdded(ISyntaxElement command) {
		super.childAdded(command);
		
		if (mSignature != null) {
			// Happens for any added child, whatever its type, before the signature check.
			remove(mSignature, true);
		}

		if (command instanceof AtomFormFieldSignatureSyntax) {
			mSignature = (AtomFormFieldSignatureSyntax)command;
			transferSnippet(command);
		}
	}
	
	protected void childRemoved(ISyntaxElement command) {
		super.childRemoved(command);
		
		if (command == mSignature)
			mSignature = null;
	}
	
	public String getGeneratedIdBase() {
		// Base text for the ids generated for signature fields.
		return "Signature";
	}

	public IAtomFormFieldSyntax getAtom() {
		return mSignature;
	}
	
	public AtomFormFieldSignatureSyntax getSignature() {
		return mSignature;
	}

	private AtomFormFieldSignatureSyntax mSignature;
}
