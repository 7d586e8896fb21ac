/*
 * Definition-backed node for script completion that also carries parameter names and a
 * documentation string; its name shows the parameters in parentheses, so display names, child
 * lookups and paths all include them.
 */
package de.dorrevia.mtext.tonic.workbench.common.dialogs.model;

import de.dorrevia.mtext.tonic.data.AbstractDataNodeDef;

import java.util.ArrayList;
import java.util.List;

public class JavaScriptProposalObject extends DataNodeDefDialogObject
{

	private List<String> mParameters = new ArrayList<>();
	private String mJSDoc;

	public JavaScriptProposalObject(AbstractDataNodeDef definition)
	{
		super(definition);
	}

	// overriding getName() to append the parameter list to its name
	@Override
	public String getName()
	{
		// For "format" with parameters [a, b] this yields "format(a, b)"; with none, the plain
		// definition name.
		StringBuilder paramsAsString = new StringBuilder();
		for (String param : mParameters) {
			paramsAsString.append(paramsAsString.length() == 0 ? param : ", " + param);
		}

		if (paramsAsString.length() > 0) {
			return super.getName() + "(" + paramsAsString + ")";
		} else {
			return super.getName();
		}
	}

	public List<String> getParameters()
	{
		// Returns the live list, so adding to it changes getName.
		return mParameters;
	}

	public void setJSDoc(String jSDoc) {
		this.mJSDoc = jSDoc;
	}

	public String getJSDoc() {
		return this.mJSDoc;
	}
}
