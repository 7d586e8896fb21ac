/*
 * Completion proposal for a variable, shown by the variable's original name with a hint, keeping
 * the VariableName object so callers can read it back.
 */
package de.dorrevia.mtext.workbench.common.editor;

import de.dorrevia.mtext.editor.model.VariableName;

public class VariableProposal extends ISyntaxProposalExtension.Proposal 
{
	private final VariableName mVariableName;

	public VariableProposal(VariableName variable, String hint)
	{
		super(variable.getOriginalName(), hint);
		mVariableName = variable;
	}

	public VariableName getVariableName()
	{
		return mVariableName;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() 
	{
		return "Proposal: " + mVariableName;
	}
}
