package de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model;

import de.dorrevia.mtext.tonic.workbench.core.property.AbstractProperties;
import de.dorrevia.mtext.tonic.workbench.core.property.BasicModel;
import de.dorrevia.mtext.tonic.workbench.core.property.Property;

import java.util.List;

/**
 * Base for designer models that can copy themselves. Each subclass's clone builds a fresh instance
 * and hands it to fireClone, which fills it from this model.
 */
public abstract class AbstractUIContributionModel<T extends AbstractUIContributionModel> extends BasicModel
{
	protected AbstractUIContributionModel(AbstractProperties properties)
	{
		super(properties);
	}

	public abstract AbstractUIContributionModel clone();

	/**
	 * Copies plain properties first, through set as read, then builds the child lists. Each child
	 * is copied with its own clone and added to the target. Every child property must hold a
	 * non-null List whose entries are AbstractUIContributionModel, or the casts fail.
	 */
	public T fireClone(T model)
	{
		for (Property property : getPropertyNames())
		{
			model.set(property, get(property));
		}

		for (Property property : getChildrenPropertyNames())
		{
			List children = (List) get(property);
			for (Object object : children)
			{
				AbstractUIContributionModel child = (AbstractUIContributionModel) object;
				model.add(property, child.clone());
			}
		}
		return model;
	}
}
