/*
 * Base class for contributors that work on part references. Its factory accepts an element only
 * when the inherited check passes and the element is a PartRef. The object description defaults to
 * the PartRef label key.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.script;

import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;

public abstract class PartRefScriptContributor<E extends PartRef> extends AbstractPartScriptContributor<E>
{
	protected PartRefScriptContributor(E part)
	{
		super(part);
	}

	protected static abstract class Factory extends AbstractPartScriptContributor.Factory<PartRef>
	{
		@Override
		public boolean matchesElement(Object element)
		{
			if (super.matchesElement(element) && element instanceof PartRef)
			{
				return true;
			}
			return false;
		}
	}
	@Override
	public String getObjectDescription()
	{
		return "ContentDesignerScriptEditor.PartRef";
	}
}
