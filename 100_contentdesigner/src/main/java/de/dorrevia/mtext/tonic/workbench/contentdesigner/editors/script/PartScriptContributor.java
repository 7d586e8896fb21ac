/*
 * Base class for contributors on Part elements. Its factory matches any Part instance and does not
 * call the inherited matchesElement check.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.script;

import de.dorrevia.mtext.tonic.dom.part.Part;

public abstract class PartScriptContributor<T extends Part> extends AbstractPartScriptContributor<T>
{
	public PartScriptContributor(T part)
	{
		super(part);
	}

	public static abstract class Factory<E extends Part> extends AbstractPartScriptContributor.Factory<E>
	{
		@Override
		public boolean matchesElement(Object element)
		{
			return element instanceof Part;
		}
	}

}
