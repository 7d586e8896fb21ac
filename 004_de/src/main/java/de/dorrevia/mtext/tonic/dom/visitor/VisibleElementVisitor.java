package de.dorrevia.mtext.tonic.dom.visitor;

import de.dorrevia.mtext.tonic.dom.part.AbstractPart;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.PartInstanceIndex;

import java.util.List;
import java.util.Map;

/**
 * Visits all visible DOM elements.
 */
public abstract class VisibleElementVisitor extends DOMVisitorAdapter
{

	protected VisibleElementVisitor(boolean visitPartInstances, PartInstancePath currentInstance)
	{
		super(visitPartInstances, currentInstance);
	}


	/**
	 * Abstract Parts are not visible.
	 * If the visitor does not visit instances:
	 * A part is visible if one of the instances is visible.
	 * If the visitor visits instances:
	 * Instances are visited; a part is not visible.
	 */
	@Override
	protected DOMVisitorResult abstractPartStart(DOMVisitor visitor, AbstractPart part, @SuppressWarnings("rawtypes") Map userData) throws DOMVisitorException
	{
		// When instances are visited, the base handling applies and the part itself is not treated
		// as visible.
		if (isVisitPartInstances())
			return super.abstractPartStart(visitor, part, userData);
		
		if (hasVisibleInstance(part))
			return DOMVisitorResult.CONTINUE;
		else
			return DOMVisitorResult.SKIP_CHILDREN;
	}


	/**
	 * A part without an instance index has no visible instance, so its children are skipped.
	 */
	protected boolean hasVisibleInstance(AbstractPart part)
	{
		PartInstanceIndex index = part.getPartInstanceIndex();
		if (index != null)
		{
			List<AbstractPartInstance> instances = index.getPartInstanceList(part);
			for (AbstractPartInstance instance : instances)
				if (instance.isVisible())
					return true;
		}
		return false;
	}

}
