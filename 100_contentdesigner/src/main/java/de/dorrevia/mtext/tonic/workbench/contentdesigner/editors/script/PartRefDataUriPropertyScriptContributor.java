/*
 * Edits a part reference's data URI as if it were a script. Reading shows the current URI, and
 * writing builds a fresh DataUri and applies it through changeDataUri. A null operation from that
 * call becomes an OperationFailedException. The factory always wraps a single contributor for the
 * reference, and contributions are identified by the element with the DATA_URI postfix.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.script;

import de.dorrevia.mtext.tonic.data.script.ScriptIdPostfix;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.ref.DataUri;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;

import java.util.Collections;
import java.util.List;

public class PartRefDataUriPropertyScriptContributor extends PartRefScriptContributor<PartRef>
{
	public static class Factory extends PartRefScriptContributor.Factory
	{
		@SuppressWarnings("unchecked")
		@Override
		public List<? extends ScriptContributor> createContributor(PartRef element, int index, Element superiorElement)
		{
			return Collections.singletonList(new PartRefDataUriPropertyScriptContributor(element));
		}
	}
	
	public PartRefDataUriPropertyScriptContributor(PartRef element)
	{
		super(element);
	}

	@Override
	protected String getPropertyScript()
	{
		// This guards the case where there is no DataUri at all, for example a reference with no
		// data URI gives "" here without calling getUri.
		String dataUri = mElement.getDataUri() != null ? mElement.getDataUri().getUri() : "";
		
		// A DataUri whose own URI is null also yields an empty string, so the editor never sees
		// null.
		return dataUri != null ? dataUri : "";
	}




	@Override
	protected Object setPropertyScript(String script) throws OperationFailedException
	{
		
		// A new DataUri replaces the old one. Its alternative URI and if-not-exist setting are
		// copied, so only the URI changes. Without an existing data URI, only the URI is set.
		DataUri oldDataUri = mElement.getDataUri();
		// The script text becomes the new URI exactly as typed, with no trimming or checking at
		// this point.
		DataUri dataUri = oldDataUri != null
				? (DataUri) DataUri.builder().setUri(script).setAlternativeUri(oldDataUri.getAlternativeUri()).setIfNotExist(oldDataUri.getIfNotExist()).build()
				: (DataUri) DataUri.builder().setUri(script).build();
		Operation setDataUriOperation = mElement.changeDataUri(dataUri);
		// Callers receive either a non-null operation or an exception, never null.
		if (setDataUriOperation != null)
		{
			return setDataUriOperation;
		}
		throw new OperationFailedException("Operation SetDataUri failed. operation is null");
		
	}

	@Override
	protected ScriptContribution.IScriptContributionId getPropertyId()
	{
		return new ScriptContribution.ElementScriptContributionId(mElement, null, ScriptIdPostfix.DATA_URI);
		
	}




	@Override
	public String getPropertyDescription()
	{
		return "ContentDesignerScriptEditor.DataUri";
	}
	
}
