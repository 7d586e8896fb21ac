/*
 * Edits the script of a part's visible-if marker. Reading returns the marker's script, or null
 * when the part has no marker. Writing always replaces the marker with a newly built one. The
 * result of setVisibleIfMarker is returned unchanged, with no check for null. The factory creates
 * one contributor for each part, and the id uses the VISIBLE_IF_MARKER postfix.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.script;

import de.dorrevia.mtext.tonic.data.script.ScriptIdPostfix;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.AbstractPart;
import de.dorrevia.mtext.tonic.dom.part.VisibleIfMarker;

import java.util.Collections;
import java.util.List;

public class PartVisibleIfMarkerScriptContributor extends AbstractPartScriptContributor<AbstractPart>
{
	public static class Factory extends AbstractPartScriptContributor.Factory<AbstractPart>
	{
		@SuppressWarnings("unchecked")
		@Override
		public List<? extends ScriptContributor> createContributor(AbstractPart element, int index, Element superiorElement)
		{
			return Collections.singletonList(new PartVisibleIfMarkerScriptContributor(element));
		}
	}
	
	
	protected PartVisibleIfMarkerScriptContributor(AbstractPart part)
    {
	    super(part);
    }

	
	@Override
	protected String getPropertyScript()
	{
		VisibleIfMarker visibleIfMarker = mElement.getVisibleIfMarker();
		
		if (visibleIfMarker != null)
			return visibleIfMarker.getScript();
		
		// Null is returned here, not an empty string as the for-each and switch contributors give.
		return null;
	}

	
	@Override
    protected Object setPropertyScript(String script) throws OperationFailedException
    {
		VisibleIfMarker visibleIfMarker = mElement.getVisibleIfMarker();
		if (visibleIfMarker == null)
		{
			// With no existing marker, the new one carries only the script.
			visibleIfMarker = (VisibleIfMarker) VisibleIfMarker.builder().setScript(script).build();
		}
		else
		{
			// Copying the name reference, scope and occurrence means that editing the script
			// leaves the marker's other settings as they were.
			visibleIfMarker = (VisibleIfMarker) VisibleIfMarker.builder().setScript(script).setNameRef(visibleIfMarker.getNameRef()).setScope(visibleIfMarker.getScope()).setOccurrence(visibleIfMarker.getOccurrence()).build();
		}
		return mElement.setVisibleIfMarker(visibleIfMarker);
	}

	
	@Override
	protected ScriptContribution.IScriptContributionId getPropertyId()
    {
	    return new ScriptContribution.ElementScriptContributionId(mElement, null, ScriptIdPostfix.VISIBLE_IF_MARKER);
    }

	
	@Override
	public String getPropertyDescription()
	{
		return "ContentDesignerScriptEditor.VisibleIfMarker";
	}
	
}
